package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Start-up step "OmniPanel225CommandFix", only the entry point: nothing in the files says what it does. */
final class OmniPanel225CommandFix {
    private OmniPanel225CommandFix() {
    }

    static void register(JavaPlugin plugin) {
    }
}
