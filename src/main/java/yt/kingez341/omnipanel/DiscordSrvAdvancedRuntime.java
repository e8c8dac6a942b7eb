package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Carries staff notices to Discord. Until its own issue lands, emit drops them; it never throws. */
final class DiscordSrvAdvancedRuntime {
    private DiscordSrvAdvancedRuntime() {
    }

    static void register(JavaPlugin plugin) {
    }

    static void emit(String category, String message) {
    }
}
