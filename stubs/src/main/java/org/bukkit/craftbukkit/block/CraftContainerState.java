// Stand-in server implementation of org.bukkit.block.Container (chests, barrels, shulker boxes...): the block's inventory.
package org.bukkit.craftbukkit.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/**
 * Every container type, including barrels, hoppers and furnaces, becomes a Chest here, while the
 * real server gives each its own state type.
 */
public class CraftContainerState extends CraftBlockState implements Chest {
    private final CraftInventory inventory;

    public CraftContainerState(Block block, Material type) {
        super(block, type);
        this.inventory = block instanceof CraftBlock && block.getWorld() instanceof CraftWorld w
                ? w.getContainerInventory(block.getX(), block.getY(), block.getZ(), type, this)
                : newInventory(type, this);
    }

    public static boolean isContainer(Material type) { return inventoryType(type) != null; }

    public static InventoryType inventoryType(Material type) {
        if (type == null) return null;
        String n = type.name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) return InventoryType.CHEST;
        if (n.equals("BARREL")) return InventoryType.BARREL;
        if (n.endsWith("SHULKER_BOX")) return InventoryType.SHULKER_BOX;
        if (n.equals("HOPPER")) return InventoryType.HOPPER;
        if (n.equals("DROPPER")) return InventoryType.DROPPER;
        if (n.equals("DISPENSER")) return InventoryType.DISPENSER;
        if (n.equals("FURNACE")) return InventoryType.FURNACE;
        return null;
    }

    public static CraftInventory newInventory(Material type, CraftContainerState holder) {
        InventoryType t = inventoryType(type);
        if (t == null) t = InventoryType.CHEST;
        return new CraftInventory(holder, t, t.getDefaultSize(), t.getDefaultTitle());
    }

    @Override public Inventory getInventory() { return inventory; }
    /**
     * This returns the live inventory itself, not a copy that update() would apply as on the real
     * server, so edits show at once.
     */
    @Override public Inventory getSnapshotInventory() { return inventory; }
}
