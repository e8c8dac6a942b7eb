package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Start-up step "RuntimeHardfix249"; its issue gives it its work. */
final class RuntimeHardfix249 {
    private RuntimeHardfix249() {
    }

    static void install(JavaPlugin plugin) {
    }
}
