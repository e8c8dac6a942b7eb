// Stand-in server implementation of org.bukkit.OfflinePlayer: a player known by UUID/name who is not online.
package org.bukkit.craftbukkit;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class CraftOfflinePlayer implements OfflinePlayer {
    private final CraftServer server;
    private final UUID uuid;
    private final String name;

    public CraftOfflinePlayer(CraftServer server, UUID uuid, String name) { this.server = server; this.uuid = uuid; this.name = name; }

    private CraftPlayer known() { return server.getKnownPlayer(uuid); }
    @Override public boolean isOnline() { CraftPlayer p = known(); return p != null && p.isOnline(); }
    @Override public String getName() { CraftPlayer p = known(); return p != null ? p.getName() : name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isBanned() { return getName() != null && server.isNameBanned(getName()); }
    /**
     * True once this server has known the player since it started, held only in memory, where the
     * server checks the player's saved data on disk.
     */
    @Override public boolean hasPlayedBefore() { return known() != null; }
    @Override public Player getPlayer() { CraftPlayer p = known(); return p != null && p.isOnline() ? p : null; }
    @Override public int getStatistic(Statistic statistic) { CraftPlayer p = known(); return p == null ? 0 : p.getStatistic(statistic); }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "CraftOfflinePlayer[UUID=" + uuid + ",name=" + name + "]"; }
}
