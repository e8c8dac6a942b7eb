package yt.kingez341.omnipanel;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The first router of every routed command and the command core's runtime. Until its own issue
 * lands, each entry point answers "not handled" so the callers' own branches and fallbacks run.
 */
final class Core159Support {
    private Core159Support() {
    }

    static boolean handlePanelCommand(Object plugin, Object sender, String command, String[] args) {
        return false;
    }

    static boolean teleportSavedLocation(Object plugin, Object player, String key) {
        return false;
    }

    static List<String> tabCompleteCommand(Object plugin, Object sender, String name, String[] args) {
        return null;
    }

    static void installRuntimeServices(JavaPlugin plugin) {
    }

    static void ensureAntiLagRuntime(JavaPlugin plugin) {
    }

    static int runAntiLagNow(JavaPlugin plugin, boolean manual) {
        return 0;
    }

    static void openAntiLagConfig(Object plugin, Object player) {
    }

    static void openMaintenanceConfig(Object plugin, Object player) {
    }

    static boolean openOriginalPlayerActions(JavaPlugin plugin, Player actor, Player target) {
        return false;
    }

    static boolean allowAdvancedPlayerAction(JavaPlugin plugin, Player actor, String lockboxActionId) {
        return true;
    }

    static void applyAutoModAction(Object admin, Object offlinePlayer, String action, String reason) {
    }

    static String placeholder(Object player, String key) {
        return "";
    }

    static boolean shouldShowRegionWelcome(Object plugin, Object player, String regionKey) {
        return true;
    }

    static void setRegionWelcomeFlag(Object plugin, String regionKey, boolean enabled) {
    }
}
