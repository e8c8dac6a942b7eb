package yt.kingez341.omnipanel;

import java.util.Collections;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** "Punishment X", the owner of /punish. Until its own issue lands it owns nothing and opens nothing. */
final class PunishmentSystem {
    private PunishmentSystem() {
    }

    static void register(JavaPlugin plugin) {
    }

    static boolean ensureBound(JavaPlugin plugin) { return false; }
    static boolean isRegistered() { return false; }
    static boolean openForApi(Object actor) { return false; }
    static boolean openActiveBansForPanel(Object viewer) { return false; }
    static boolean openTargetForApi(Player moderator, String targetName) { return false; }
    static boolean openTargetActionForApi(Player moderator, String targetName, String actionId) { return false; }
    static Set<String> getActionIdsForApi() { return Collections.emptySet(); }
    static Set<String> getKnownPlayerNamesForApi() { return Collections.emptySet(); }
}
