package yt.kingez341.omnipanel;

import org.bukkit.entity.Player;

/** Chat-colour and rank styling of player names. Until its own issue lands names stay as they are. */
final class ChatColorRankRuntime {
    private ChatColorRankRuntime() {
    }

    static void register(Object plugin) {
    }

    static String decorateTabPlayerName(Player player, String name) {
        return name;
    }
}
