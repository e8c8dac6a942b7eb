// Stand-in for the Paper API type org.bukkit.event.entity.FoodLevelChangeEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private int level;
    private final ItemStack item;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public FoodLevelChangeEvent(HumanEntity what, int level) { this(what, level, null); }
    public FoodLevelChangeEvent(HumanEntity what, int level, ItemStack item) { super(what); this.level = level; this.item = item; }
    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }
    public ItemStack getItem() { return item == null ? null : item.clone(); }
    public int getFoodLevel() { return level; }
    /**
     * Raises negatives to 0 but, unlike Paper, does not cap at 20: 25 stays 25.
     */
    public void setFoodLevel(int level) { this.level = Math.max(0, level); }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
