// Stand-in for the Paper API type org.bukkit.scoreboard.Objective.
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;
    Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;
}
