// Stand-in server implementation of org.bukkit.Chunk: coordinates and a loaded flag.
package org.bukkit.craftbukkit;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class CraftChunk implements Chunk {
    private final CraftWorld world;
    private final int x, z;
    private boolean loaded = true;

    public CraftChunk(CraftWorld world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Block getBlock(int bx, int y, int bz) { return world.getBlockAt((x << 4) | (bx & 15), y, (z << 4) | (bz & 15)); }

    @Override public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
    }

    @Override public boolean isLoaded() { return loaded; }
    /**
     * The generate flag is ignored and the result is always true, where the server returns false
     * if generate is false and the chunk was never generated.
     */
    @Override public boolean load(boolean generate) { loaded = true; return true; }
    @Override public boolean load() { return load(true); }
    @Override public boolean equals(Object o) { return o instanceof CraftChunk c && c.world == world && c.x == x && c.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(world.getName(), x, z); }
    @Override public String toString() { return "CraftChunk{x=" + x + ",z=" + z + "}"; }
}
