// Stand-in for the Paper API type org.bukkit.scoreboard.Score.
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score) throws IllegalStateException;
    boolean isScoreSet() throws IllegalStateException;
}
