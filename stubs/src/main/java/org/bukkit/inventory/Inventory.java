// Stand-in for the Paper API type org.bukkit.inventory.Inventory: only the members OmniPanel calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.ListIterator;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;
    ItemStack[] getContents();
    void setContents(ItemStack[] items) throws IllegalArgumentException;
    ItemStack[] getStorageContents();
    boolean contains(Material material);
    int first(Material material);
    boolean isEmpty();
    void remove(Material material);
    void clear(int index);
    void clear();
    InventoryType getType();
    InventoryHolder getHolder();
    ListIterator<ItemStack> iterator();
    Location getLocation();
}
