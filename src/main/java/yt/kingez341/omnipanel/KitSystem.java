package yt.kingez341.omnipanel;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

/** The kit subsystem. Until its own issue lands it holds no kits and opens nothing. */
final class KitSystem {
    private KitSystem() {
    }

    static void register(JavaPlugin plugin) {
    }

    static boolean isRegisteredForApi() { return false; }
    static Set<String> getKitIdsForApi() { return Collections.emptySet(); }
    static Map<String, Object> getKitInfoForApi(String kitId) { return Collections.emptyMap(); }
    static boolean openForApi(Object player) { return false; }
    static boolean openClaimMenuForApi(Object player) { return false; }
    static boolean openPreviewMenuForApi(Object player) { return false; }
    static boolean openManagerForPanel(Object player) { return false; }
    static String getAutoDefaultKitForApi() { return ""; }
    static boolean previewForApi(Object player, String kitId) { return false; }
    static boolean canUseForApi(Object player, String kitId) { return false; }
    static boolean claimForApi(Object player, String kitId) { return false; }
    static boolean grantForApi(Object targetUuidOrName, String kitId, boolean force, boolean open) { return false; }
}
