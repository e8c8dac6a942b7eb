// Stand-in for the Paper API type org.bukkit.block.DoubleChest: the holder of a large chest.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Inventory inventory;
    private final InventoryHolder left, right;

    public DoubleChest(Inventory inventory, InventoryHolder left, InventoryHolder right) {
        this.inventory = inventory; this.left = left; this.right = right;
    }

    @Override public Inventory getInventory() { return inventory; }
    /**
     * Gives the left half's location, while the library gives the point midway between both
     * halves.
     */
    public Location getLocation() { return left instanceof BlockState s ? s.getLocation() : null; }
    public World getWorld() { Location l = getLocation(); return l == null ? null : l.getWorld(); }
}
