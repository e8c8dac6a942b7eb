// Stand-in for the Paper API type org.bukkit.OfflinePlayer: only the members OmniPanel calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
    boolean isBanned();
    boolean hasPlayedBefore();
    Player getPlayer();
    int getStatistic(Statistic statistic);
}
