package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Start-up step "OmniPanelSecurityAndDiscordUpgrade"; its issue gives it its work. */
final class OmniPanelSecurityAndDiscordUpgrade {
    private OmniPanelSecurityAndDiscordUpgrade() {
    }

    static void register(JavaPlugin plugin) {
    }
}
