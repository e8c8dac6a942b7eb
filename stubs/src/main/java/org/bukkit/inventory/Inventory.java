// Stand-in for the Paper API type org.bukkit.inventory.Inventory: only the members OmniPanel calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    int getMaxStackSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;
    HashMap<Integer, ItemStack> removeItem(ItemStack... items) throws IllegalArgumentException;
    ItemStack[] getContents();
    void setContents(ItemStack[] items) throws IllegalArgumentException;
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items) throws IllegalArgumentException;
    boolean contains(Material material);
    boolean containsAtLeast(ItemStack item, int amount);
    int first(Material material);
    int firstEmpty();
    boolean isEmpty();
    void remove(Material material);
    void clear(int index);
    void clear();
    List<HumanEntity> getViewers();
    InventoryType getType();
    InventoryHolder getHolder();
    ListIterator<ItemStack> iterator();
    Location getLocation();
}
