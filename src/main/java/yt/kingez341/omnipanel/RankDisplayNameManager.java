package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Start-up step "RankDisplayNameManager", only the entry point: the rank refreshers
 * (RankSyncRuntimeFix, Stable154Patch, RuntimeHardfix246/248/251, OmniPanelAdvancedRuntime) already
 * keep display names in step with ranks, and nothing in the files names more work for it.
 */
final class RankDisplayNameManager {
    private RankDisplayNameManager() {
    }

    static void register(JavaPlugin plugin) {
    }
}
