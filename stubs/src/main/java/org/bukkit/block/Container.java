// Stand-in for the Paper API type org.bukkit.block.Container: a block state holding an inventory.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

public interface Container extends BlockState, BlockInventoryHolder {
    Inventory getInventory();
    Inventory getSnapshotInventory();
}
