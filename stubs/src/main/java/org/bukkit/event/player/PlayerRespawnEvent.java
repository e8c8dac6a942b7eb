// Stand-in for the Paper API type org.bukkit.event.player.PlayerRespawnEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    /**
     * Paper exposes this through isBedSpawn(); this stub keeps it with no getter.
     */
    private final boolean isBedSpawn;
    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn) { super(respawnPlayer); this.respawnLocation = respawnLocation; this.isBedSpawn = isBedSpawn; }
    public Location getRespawnLocation() { return respawnLocation; }
    public void setRespawnLocation(Location respawnLocation) {
        if (respawnLocation == null) throw new IllegalArgumentException("Respawn location can not be null");
        if (respawnLocation.getWorld() == null) throw new IllegalArgumentException("Respawn world can not be null");
        this.respawnLocation = respawnLocation;
    }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
