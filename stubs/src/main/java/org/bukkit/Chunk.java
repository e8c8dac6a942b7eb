// Stand-in for the Paper API type org.bukkit.Chunk: only the members OmniPanel calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Block getBlock(int x, int y, int z);
    Entity[] getEntities();
    boolean isLoaded();
    boolean load(boolean generate);
    boolean load();
}
