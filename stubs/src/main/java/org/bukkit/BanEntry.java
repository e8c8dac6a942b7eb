// Stand-in for the Paper API type org.bukkit.BanEntry: one ban (target, reason, source, dates).
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    T getBanTarget();
    String getTarget();
    Date getCreated();
    void setCreated(Date created);
    String getSource();
    void setSource(String source);
    Date getExpiration();
    void setExpiration(Date expiration);
    String getReason();
    void setReason(String reason);
    void save();
    void remove();
}
