// Stand-in server implementation of org.bukkit.WorldBorder: a centre and a size.
package org.bukkit.craftbukkit;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public class CraftWorldBorder implements WorldBorder {
    private final World world;
    private double centerX, centerZ, size = 5.9999968E7;

    public CraftWorldBorder(World world) { this.world = world; }

    @Override public Location getCenter() { return new Location(world, centerX, 0, centerZ); }
    @Override public double getSize() { return size; }
    @Override public void setSize(double size) { this.size = size; }
}
