// Stand-in for the Paper API type org.bukkit.block.BlockState: only the members OmniPanel calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Block getBlock();
    Material getType();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    boolean update();
    boolean update(boolean force);
}
