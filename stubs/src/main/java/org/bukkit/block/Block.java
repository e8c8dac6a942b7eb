// Stand-in for the Paper API type org.bukkit.block.Block: only the members OmniPanel calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Block getRelative(int modX, int modY, int modZ);
    Block getRelative(BlockFace face);
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Chunk getChunk();
    BlockState getState();
    Biome getBiome();
    boolean breakNaturally(ItemStack tool);
}
