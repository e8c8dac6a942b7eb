/*
 * Forwards an auto-moderation action, with its admin, player, action and reason, unchanged to
 * Core159Support.
 */
package yt.kingez341.omnipanel;

public final class AdvancedAutoModBridge {
    private AdvancedAutoModBridge() {
    }

    public static void applyAutoModAction(Object admin, Object offlinePlayer, String action, String reason) {
        Core159Support.applyAutoModAction(admin, offlinePlayer, action, reason);
    }
}
