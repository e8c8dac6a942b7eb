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
    @Override public void setCenter(Location l) { centerX = l.getX(); centerZ = l.getZ(); }
    @Override public double getSize() { return size; }
    @Override public void setSize(double size) { this.size = size; }

    @Override public boolean isInside(Location l) {
        double r = size / 2;
        return l.getWorld() == world && Math.abs(l.getX() - centerX) <= r && Math.abs(l.getZ() - centerZ) <= r;
    }
}
