// Stand-in for the Paper API type org.bukkit.event.player.PlayerInteractAtEntityEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    /**
     * Paper's getClickedPosition is absent, so this position is never readable here.
     */
    private final Vector position;
    public PlayerInteractAtEntityEvent(Player who, Entity clickedEntity, Vector position) { super(who, clickedEntity); this.position = position; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
