// Stand-in server implementation of org.bukkit.BanList (the IP list, and the one list NAME and PROFILE share): entries kept in memory.
package org.bukkit.craftbukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

public class CraftBanList implements BanList<Object> {
    private final BanList.Type type;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public CraftBanList(BanList.Type type) { this.type = type; }

    private String key(String target) { return type == BanList.Type.IP ? target.trim() : target.trim().toLowerCase(Locale.ROOT); }

    private synchronized void expire() {
        long now = System.currentTimeMillis();
        entries.values().removeIf(e -> e.expiration != null && e.expiration.getTime() <= now);
    }

    @Override public synchronized BanEntry<Object> getBanEntry(String target) { expire(); return entries.get(key(target)); }

    @Override
    public synchronized BanEntry<Object> addBan(String target, String reason, Date expires, String source) {
        if (target == null) throw new IllegalArgumentException("Ban target cannot be null");
        Entry e = new Entry(target, reason, expires, source);
        entries.put(key(target), e);
        return e;
    }

    @Override public synchronized Set<BanEntry> getBanEntries() { expire(); return new LinkedHashSet<>(entries.values()); }
    @Override public synchronized boolean isBanned(String target) { expire(); return entries.containsKey(key(target)); }
    @Override public synchronized void pardon(String target) { entries.remove(key(target)); }
    public BanList.Type getType() { return type; }

    public class Entry implements BanEntry<Object> {
        private final String target;
        private String reason, source;
        private Date created = new Date(), expiration;

        Entry(String target, String reason, Date expiration, String source) {
            this.target = target; this.reason = reason; this.expiration = expiration; this.source = source == null ? "(Unknown)" : source;
        }

        @Override public Object getBanTarget() { return target; }
        @Override public String getTarget() { return target; }
        @Override public Date getCreated() { return (Date) created.clone(); }
        @Override public void setCreated(Date created) { this.created = created; }
        @Override public String getSource() { return source; }
        @Override public void setSource(String source) { this.source = source; }
        @Override public Date getExpiration() { return expiration == null ? null : (Date) expiration.clone(); }
        @Override public void setExpiration(Date expiration) { this.expiration = expiration; }
        @Override public String getReason() { return reason; }
        @Override public void setReason(String reason) { this.reason = reason; }
        /**
         * save only puts this entry back into the in-memory map, and nothing is written to disk,
         * unlike the server, where saving a ban entry also writes the ban list file.
         */
        @Override public void save() { synchronized (CraftBanList.this) { entries.put(key(target), this); } }
        @Override public void remove() { pardon(target); }
        @Override public String toString() { return "BanEntry{" + type + ":" + target + ",reason=" + reason + ",expires=" + expiration + "}"; }
    }
}
