package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Start-up step "RuntimeHardfix249", only the entry point: nothing in the files says what it does. */
final class RuntimeHardfix249 {
    private RuntimeHardfix249() {
    }

    static void install(JavaPlugin plugin) {
    }
}
