package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Start-up step "OmniPanel225CommandFix"; its issue gives it its work. */
final class OmniPanel225CommandFix {
    private OmniPanel225CommandFix() {
    }

    static void register(JavaPlugin plugin) {
    }
}
