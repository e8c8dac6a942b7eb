// Stand-in for the Paper API type org.bukkit.event.player.PlayerLoginEvent, with its nested Result.
package org.bukkit.event.player;

import java.net.InetAddress;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    private final InetAddress address;
    /**
     * Paper's getHostname is absent, so the hostname is stored but never readable here.
     */
    private final String hostname;
    private Result result = Result.ALLOWED;
    private String message = "";

    public PlayerLoginEvent(Player player, String hostname, InetAddress address) { super(player); this.hostname = hostname; this.address = address; }
    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }
    public String getKickMessage() { return message; }
    public void allow() { result = Result.ALLOWED; message = ""; }
    public void disallow(Result result, String message) { this.result = result; this.message = message; }
    public InetAddress getAddress() { return address; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
