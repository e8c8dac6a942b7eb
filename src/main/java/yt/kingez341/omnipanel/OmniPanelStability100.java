package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Retained as a no-op that only logs that it is disabled.
 */
public final class OmniPanelStability100 {
    private OmniPanelStability100() {}

    public static void register(JavaPlugin plugin) {
        // Throwable is caught so a logging failure never propagates to the caller.
        try {
            plugin.getLogger().info("OmniPanelStability100 disabled safely in 18.5.123: removed Anti-Lag runtime and overlapping legacy hooks.");
        } catch (Throwable ignored) {}
    }
}
