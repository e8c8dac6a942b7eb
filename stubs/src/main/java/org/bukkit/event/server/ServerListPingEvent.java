// Stand-in for the Paper API type org.bukkit.event.server.ServerListPingEvent.
package org.bukkit.event.server;

import java.net.InetAddress;
import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends ServerEvent {
    private final String hostname;
    private final InetAddress address;
    private String motd;
    /**
     * Paper also has getNumPlayers and setMaxPlayers; this stub has neither, so counts cannot
     * change.
     */
    private final int numPlayers;
    private int maxPlayers;

    public ServerListPingEvent(String hostname, InetAddress address, String motd, int numPlayers, int maxPlayers) {
        super(true);
        this.hostname = hostname; this.address = address; this.motd = motd; this.numPlayers = numPlayers; this.maxPlayers = maxPlayers;
    }
    public InetAddress getAddress() { return address; }
    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }
    public int getMaxPlayers() { return maxPlayers; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
