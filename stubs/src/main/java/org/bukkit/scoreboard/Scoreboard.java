// Stand-in for the Paper API type org.bukkit.scoreboard.Scoreboard: teams and objectives.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team registerNewTeam(String name) throws IllegalArgumentException;
    Team getTeam(String teamName) throws IllegalArgumentException;
    Set<Team> getTeams();
    Objective registerNewObjective(String name, String criteria, String displayName) throws IllegalArgumentException;
    Objective getObjective(DisplaySlot slot) throws IllegalArgumentException;
}
