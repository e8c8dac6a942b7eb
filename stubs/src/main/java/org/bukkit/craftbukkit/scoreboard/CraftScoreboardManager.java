// Stand-in server implementation of org.bukkit.scoreboard.ScoreboardManager and its scoreboards, teams and objectives.
package org.bukkit.craftbukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class CraftScoreboardManager implements ScoreboardManager {
    private final Scoreboard main = new CraftScoreboard();

    @Override public Scoreboard getMainScoreboard() { return main; }
    @Override public Scoreboard getNewScoreboard() { return new CraftScoreboard(); }

    public static class CraftScoreboard implements Scoreboard {
        private final Map<String, CraftTeam> teams = new LinkedHashMap<>();
        private final Map<String, CraftObjective> objectives = new LinkedHashMap<>();

        @Override public synchronized Team registerNewTeam(String name) {
            if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            CraftTeam t = new CraftTeam(this, name);
            teams.put(name, t);
            return t;
        }

        @Override public synchronized Team getTeam(String name) { return teams.get(name); }
        @Override public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

        /**
         * The criteria and display name arguments are ignored in this stub, while a CraftBukkit
         * objective keeps both.
         */
        @Override public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
            if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            CraftObjective o = new CraftObjective(this);
            objectives.put(name, o);
            return o;
        }

        @Override public synchronized Objective getObjective(DisplaySlot slot) {
            for (CraftObjective o : objectives.values()) if (o.slot == slot) return o;
            return null;
        }
    }

    /** An objective keeps its display slot and each entry's score. */
    public static class CraftObjective implements Objective {
        private final CraftScoreboard board;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private DisplaySlot slot;

        CraftObjective(CraftScoreboard board) { this.board = board; }

        @Override public void setDisplaySlot(DisplaySlot slot) {
            synchronized (board) { for (CraftObjective o : board.objectives.values()) if (o.slot == slot) o.slot = null; }
            this.slot = slot;
        }

        @Override public Score getScore(String entry) {
            return new Score() {
                @Override public void setScore(int score) { scores.put(entry, score); }
                @Override public boolean isScoreSet() { return scores.containsKey(entry); }
            };
        }
    }

    public static class CraftTeam implements Team {
        private final CraftScoreboard board;
        private final String name;
        private String displayName, prefix = "", suffix = "";
        private final Set<String> entries = new LinkedHashSet<>();
        private boolean registered = true;

        CraftTeam(CraftScoreboard board, String name) { this.board = board; this.name = name; this.displayName = name; }

        private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }
        @Override public String getName() { check(); return name; }
        @Override public String getDisplayName() { check(); return displayName; }
        @Override public void setDisplayName(String displayName) { check(); this.displayName = displayName; }
        @Override public String getPrefix() { check(); return prefix; }
        /**
         * A null prefix is stored as "" in this stub, while CraftBukkit rejects it with
         * IllegalArgumentException.
         */
        @Override public void setPrefix(String prefix) { check(); this.prefix = prefix == null ? "" : prefix; }
        @Override public int getSize() { check(); return entries.size(); }
        @Override public org.bukkit.scoreboard.Scoreboard getScoreboard() { return registered ? board : null; }

        @Override public void addEntry(String entry) {
            check();
            synchronized (board) { for (Team t : board.getTeams()) ((CraftTeam) t).entries.remove(entry); }
            entries.add(entry);
        }

        @Override public boolean removeEntry(String entry) { check(); return entries.remove(entry); }
        @Override public void unregister() { check(); synchronized (board) { board.teams.remove(name); } registered = false; }
    }
}
