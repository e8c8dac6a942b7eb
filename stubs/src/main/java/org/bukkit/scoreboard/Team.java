// Stand-in for the Paper API type org.bukkit.scoreboard.Team.
package org.bukkit.scoreboard;

/**
 * Declares far fewer methods than the library's Team interface.
 */
public interface Team {
    String getName() throws IllegalStateException;
    String getDisplayName() throws IllegalStateException;
    void setDisplayName(String displayName) throws IllegalStateException;
    String getPrefix() throws IllegalStateException;
    void setPrefix(String prefix) throws IllegalStateException;
    int getSize() throws IllegalStateException;
    Scoreboard getScoreboard();
    void addEntry(String entry) throws IllegalStateException;
    boolean removeEntry(String entry) throws IllegalStateException;
    void unregister() throws IllegalStateException;
}
