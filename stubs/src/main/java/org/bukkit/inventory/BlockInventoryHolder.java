// Stand-in for the Paper API type org.bukkit.inventory.BlockInventoryHolder.
package org.bukkit.inventory;

import org.bukkit.block.Block;

public interface BlockInventoryHolder extends InventoryHolder {
    Block getBlock();
}
