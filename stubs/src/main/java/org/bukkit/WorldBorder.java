// Stand-in for the Paper API type org.bukkit.WorldBorder: only the members OmniPanel calls.
package org.bukkit;

public interface WorldBorder {
    Location getCenter();
    double getSize();
    void setSize(double size);
}
