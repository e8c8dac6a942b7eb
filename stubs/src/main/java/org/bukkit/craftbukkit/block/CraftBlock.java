// Stand-in server implementation of org.bukkit.block.Block: a position in a CraftWorld whose type the world keeps.
package org.bukkit.craftbukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.inventory.ItemStack;

public class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x, y, z;

    public CraftBlock(CraftWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    @Override public Material getType() { return world.getType(x, y, z); }
    @Override public void setType(Material type) { setType(type, true); }
    /**
     * The applyPhysics flag is ignored here and only the world's stored type changes, whereas the
     * real server runs block physics when it is true.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    @Override public BlockState getState() {
        Material t = getType();
        return CraftContainerState.isContainer(t) ? new CraftContainerState(this, t) : new CraftBlockState(this, t);
    }

    /**
     * The biome depends only on the world's environment: nether worlds give NETHER_WASTES, the end
     * gives THE_END, and everything else gives PLAINS. The real server reads the biome stored at
     * this position.
     */
    @Override public Biome getBiome() {
        return switch (world.getEnvironment()) { case NETHER -> Biome.NETHER_WASTES; case THE_END -> Biome.THE_END; default -> Biome.PLAINS; };
    }

    /**
     * The tool is ignored, and a block whose material is an item drops exactly one of itself from
     * its centre. The real server drops what that block yields for the given tool.
     */
    @Override public boolean breakNaturally(ItemStack tool) {
        Material t = getType();
        if (t.isAir()) return false;
        setType(Material.AIR);
        if (t.isItem()) world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(t));
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof CraftBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "CraftBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
