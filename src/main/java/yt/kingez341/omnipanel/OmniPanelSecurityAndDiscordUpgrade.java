package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Start-up step that sets the Discord bridge polling (OmniPanelPlugin.startDiscordBridge). */
final class OmniPanelSecurityAndDiscordUpgrade {
    private OmniPanelSecurityAndDiscordUpgrade() {
    }

    static void register(JavaPlugin plugin) {
        if (plugin instanceof OmniPanelPlugin omni) omni.startDiscordBridge();
    }
}
