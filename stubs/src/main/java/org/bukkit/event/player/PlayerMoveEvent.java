// Stand-in for the Paper API type org.bukkit.event.player.PlayerMoveEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Paper's class, this stub has no setFrom, so listeners cannot change the origin location.
 */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private Location from;
    private Location to;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { validate(to); this.to = to; }
    private static void validate(Location loc) {
        if (loc == null) throw new IllegalArgumentException("Cannot use null location!");
        if (loc.getWorld() == null) throw new IllegalArgumentException("Cannot use null location with null world!");
    }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
