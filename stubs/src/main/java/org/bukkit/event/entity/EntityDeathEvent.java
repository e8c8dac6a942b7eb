// Stand-in for the Paper API type org.bukkit.event.entity.EntityDeathEvent.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private final List<ItemStack> drops;
    private int dropExp;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public EntityDeathEvent(LivingEntity what, List<ItemStack> drops, int droppedExp) { super(what); this.drops = drops; this.dropExp = droppedExp; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    /**
     * Unlike Paper, getDroppedExp is absent, so a value set here cannot be read back.
     */
    public void setDroppedExp(int exp) { this.dropExp = exp; }
    public List<ItemStack> getDrops() { return drops; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
