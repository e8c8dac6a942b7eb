// Stand-in for the Paper API type org.bukkit.inventory.InventoryView: the top/bottom pair a player sees.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    void setItem(int slot, ItemStack item);
    ItemStack getItem(int slot);
    ItemStack getCursor();
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    InventoryType.SlotType getSlotType(int slot);
    void close();
    int countSlots();
    String getTitle();
}
