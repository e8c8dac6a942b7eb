// Stand-in for the Paper API type org.bukkit.BanList: only the members OmniPanel calls.
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList<T> {
    BanEntry<T> getBanEntry(String target);
    BanEntry<T> addBan(String target, String reason, Date expires, String source);
    Set<BanEntry> getBanEntries();
    boolean isBanned(String target);
    void pardon(String target);

    enum Type { NAME, IP, PROFILE }
}
