// Stand-in server implementation of org.bukkit.inventory.Inventory: an array of slots with holder, type and title.
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory {
    protected final ItemStack[] items;
    protected final InventoryType type;
    protected final InventoryHolder holder;
    protected String title;
    protected final List<HumanEntity> viewers = new ArrayList<>();
    private int maxStack = 64;

    public CraftInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0))
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    /** Stand-in helper: the title the view of this inventory shows. */
    public String getTitle() { return title; }

    @Override public int getSize() { return items.length; }

    @Override public ItemStack getItem(int index) {
        ItemStack s = items[index];
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Stores the caller's own stack, so later changes to that object show up in the slot, while
     * Bukkit stores a copy.
     */
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.isEmpty() ? null : item; }

    protected int storageSize() { return items.length; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack item = stacks[i];
            if (item == null) throw new IllegalArgumentException("ItemStack cannot be null");
            int remaining = item.getAmount();
            int max = Math.min(maxStack, item.getMaxStackSize());
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack s = getItem(slot);
                if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                    int move = Math.min(max - s.getAmount(), remaining);
                    s.setAmount(s.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack s = item.clone();
                    int move = Math.min(max, remaining);
                    s.setAmount(move);
                    setItem(slot, s);
                    remaining -= move;
                }
            }
            if (remaining > 0) { ItemStack rest = item.clone(); rest.setAmount(remaining); leftover.put(i, rest); }
        }
        return leftover;
    }

    @Override public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override public ItemStack[] getStorageContents() { return getContents(); }

    @Override public boolean contains(Material material) { return first(material) >= 0; }

    @Override public int first(Material material) {
        for (int i = 0; i < items.length; i++) { ItemStack s = getItem(i); if (s != null && s.getType() == material) return i; }
        return -1;
    }

    @Override public boolean isEmpty() {
        for (int i = 0; i < items.length; i++) if (getItem(i) != null) return false;
        return true;
    }

    @Override public void remove(Material material) {
        for (int i = 0; i < items.length; i++) { ItemStack s = getItem(i); if (s != null && s.getType() == material) setItem(i, null); }
    }

    @Override public void clear(int index) { setItem(index, null); }
    @Override public void clear() { for (int i = 0; i < items.length; i++) setItem(i, null); }
    public void addViewer(HumanEntity h) { if (!viewers.contains(h)) viewers.add(h); }
    public void removeViewer(HumanEntity h) { viewers.remove(h); }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }

    /**
     * Iterates over a copied list, so set() through this iterator leaves the inventory unchanged,
     * unlike Bukkit's iterator, which writes set() back to the slot.
     */
    @Override public ListIterator<ItemStack> iterator() {
        List<ItemStack> l = new ArrayList<>(java.util.Arrays.asList(getContents()));
        return l.listIterator();
    }

    @Override public Location getLocation() {
        if (holder instanceof BlockState s) return s.getLocation();
        if (holder instanceof BlockInventoryHolder b) return b.getBlock().getLocation();
        if (holder instanceof DoubleChest d) return d.getLocation();
        if (holder instanceof Entity e) return e.getLocation();
        return null;
    }

    @Override public String toString() { return "CraftInventory{type=" + type + ",size=" + items.length + ",title=" + title + "}"; }
}
