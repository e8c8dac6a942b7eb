// Stand-in server implementation of org.bukkit.entity.Item: a dropped stack lying in a world.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class CraftItem extends CraftEntity implements Item {
    private ItemStack stack;
    private int pickupDelay = 10;

    public CraftItem(Location location, ItemStack stack) {
        super(EntityType.ITEM, location);
        this.stack = stack == null ? new ItemStack(org.bukkit.Material.STONE) : stack.clone();
    }

    @Override public ItemStack getItemStack() { return stack.clone(); }
    /**
     * Unnamed items give "item." plus the lower-case material name, for example "item.stone",
     * rather than the item's display name.
     */
    @Override public String getName() { return customName != null ? customName : "item." + stack.getType().name().toLowerCase(java.util.Locale.ROOT); }
}
