// Stand-in server implementation of org.bukkit.inventory.InventoryView: top inventory over the player's own, raw slot numbering as on a server.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final String originalTitle;
    private String title;

    public CraftInventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) {
        this.player = player; this.top = top; this.bottom = bottom; this.originalTitle = title; this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public String getTitle() { return title; }
    @Override public int countSlots() { return top.getSize() + (isCrafting() ? 41 : 36); }
    @Override public void close() { player.closeInventory(); }
    @Override public ItemStack getCursor() { return player.getItemOnCursor(); }

    private boolean isCrafting() { return top.getType() == InventoryType.CRAFTING; }

    @Override public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override public int convertSlot(int rawSlot) {
        int n = top.getSize();
        if (rawSlot < n) return rawSlot;
        int k = rawSlot - n;
        if (isCrafting()) {
            if (k < 4) return 39 - k;            // raw 5..8: helmet..boots
            if (k < 31) return k + 5;            // raw 9..35: main inventory
            if (k < 40) return k - 31;           // raw 36..44: hotbar
            return 40;                           // raw 45: off hand
        }
        return k < 27 ? k + 9 : k - 27;
    }

    @Override public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0) return InventoryType.SlotType.OUTSIDE;
        if (rawSlot < top.getSize()) {
            if (isCrafting()) return rawSlot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
            // Every top slot of a non-crafting view is CONTAINER here, while Bukkit reports
            // RESULT, FUEL and similar types for furnaces and other workstation inventories.
            return InventoryType.SlotType.CONTAINER;
        }
        int slot = convertSlot(rawSlot);
        if (slot >= 36 && slot <= 39) return InventoryType.SlotType.ARMOR;
        return slot < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    @Override public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }
}
