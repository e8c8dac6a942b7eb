package yt.kingez341.omnipanel;

import org.bukkit.entity.Player;

/**
 * Chat-colour and rank styling of player names. The profiles (chat-color-ranks.properties), the
 * colours and the rank prefixes are RuntimeHardfix251's; the rank refreshers call applyNameStyle
 * and the TAB writer calls decorateTabPlayerName.
 */
final class ChatColorRankRuntime {
    private ChatColorRankRuntime() {
    }

    /** Nothing to start: the refreshers and the TAB writer call in. Safe to call twice. */
    static void register(Object plugin) {
    }

    /** Display name "rank prefix + styled name", capped at 64 characters as RuntimeHardfix251 does. */
    static void applyNameStyle(Player player) {
        player.setDisplayName(RuntimeHardfix251.trim(RuntimeHardfix251.resolveRankPrefix(player)
                + decorateTabPlayerName(player, player.getName()), 64));
    }

    /** The name in the colour of the player's chat-colour profile (white without one). */
    static String decorateTabPlayerName(Player player, String name) {
        return RuntimeHardfix251.styleName(RuntimeHardfix251.chatColorProfile(player.getUniqueId()), name);
    }
}
