// Stand-in server implementation of org.bukkit.inventory.PlayerInventory: 36 storage slots, 4 armour slots, off hand (41 slots).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftPlayerInventory extends CraftInventory implements PlayerInventory {
    private int heldSlot = 0;

    public CraftPlayerInventory(HumanEntity owner) { super(owner, InventoryType.PLAYER, 41, "Inventory"); }

    @Override protected int storageSize() { return 36; }

    @Override public ItemStack[] getStorageContents() { return slice(0, 36); }

    private ItemStack[] slice(int from, int len) {
        ItemStack[] out = new ItemStack[len];
        for (int i = 0; i < len; i++) out[i] = getItem(from + i);
        return out;
    }

    @Override public ItemStack[] getArmorContents() { return slice(36, 4); }
    @Override public ItemStack[] getExtraContents() { return slice(40, 1); }

    @Override public void setArmorContents(ItemStack[] armor) {
        if (armor.length > 4) throw new IllegalArgumentException("Invalid inventory size (" + armor.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(36 + i, i < armor.length ? armor[i] : null);
    }

    @Override public void setExtraContents(ItemStack[] extra) {
        if (extra.length > 1) throw new IllegalArgumentException("Invalid inventory size (" + extra.length + "); expected 1 or less");
        setItem(40, extra.length > 0 ? extra[0] : null);
    }

    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public void setHelmet(ItemStack s) { setItem(39, s); }
    @Override public void setChestplate(ItemStack s) { setItem(38, s); }
    @Override public void setLeggings(ItemStack s) { setItem(37, s); }
    @Override public void setBoots(ItemStack s) { setItem(36, s); }

    @Override public ItemStack getItemInMainHand() { ItemStack s = getItem(heldSlot); return s == null ? new ItemStack(org.bukkit.Material.AIR, 0) : s; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    @Override public ItemStack getItemInOffHand() { ItemStack s = getItem(40); return s == null ? new ItemStack(org.bukkit.Material.AIR, 0) : s; }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public int getHeldItemSlot() { return heldSlot; }

    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only the field changes in this stub, while CraftBukkit also sends the new held slot to
        // the player's client.
        heldSlot = slot;
    }

    @Override public HumanEntity getHolder() { return (HumanEntity) holder; }
}
