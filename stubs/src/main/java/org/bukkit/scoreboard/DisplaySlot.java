// Stand-in for the Paper API type org.bukkit.scoreboard.DisplaySlot: the sidebar only.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
