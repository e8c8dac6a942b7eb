// Stand-in for the Paper API type org.bukkit.event.entity.EntityToggleGlideEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private final boolean isGliding;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public EntityToggleGlideEvent(LivingEntity who, boolean isGliding) { super(who); this.isGliding = isGliding; }
    public boolean isGliding() { return isGliding; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
