// Stand-in for the Paper API type org.bukkit.event.player.PlayerTeleportEvent, with its nested TeleportCause.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private TeleportCause cause = TeleportCause.UNKNOWN;
    public PlayerTeleportEvent(Player player, Location from, Location to) { super(player, from, to); }
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { this(player, from, to); this.cause = cause; }
    public TeleportCause getCause() { return cause; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }

    public enum TeleportCause {
        ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, SPECTATE, END_GATEWAY, CONSUMABLE_EFFECT, DISMOUNT,
        EXIT_BED, UNKNOWN
    }
}
