// Stand-in server implementation of org.bukkit.block.BlockState: a snapshot of a block's type.
package org.bukkit.craftbukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class CraftBlockState implements BlockState {
    protected final Block block;
    protected Material type;

    public CraftBlockState(Block block, Material type) { this.block = block; this.type = type; }

    @Override public Block getBlock() { return block; }
    @Override public Material getType() { return type; }
    @Override public World getWorld() { return block == null ? null : block.getWorld(); }
    @Override public int getX() { return block == null ? 0 : block.getX(); }
    @Override public int getY() { return block == null ? 0 : block.getY(); }
    @Override public int getZ() { return block == null ? 0 : block.getZ(); }
    @Override public Location getLocation() { return block == null ? null : block.getLocation(); }
    @Override public boolean update() { return update(false); }

    /**
     * Only the material is compared and written back, because this snapshot holds no block data
     * beyond the type.
     */
    @Override public boolean update(boolean force) {
        if (block == null) return false;
        if (block.getType() != type) { if (!force) return false; block.setType(type); }
        return true;
    }
}
