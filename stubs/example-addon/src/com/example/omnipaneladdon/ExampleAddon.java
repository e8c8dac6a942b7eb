// Example addon, not part of OmniPanel: a second plug-in (its own plugin.yml beside this folder) that uses OmniPanel's
// API as another plug-in would. Built by plugin/pom.xml into plugin/target/example-addon; the stand-in host loads it
// after OmniPanel with --with plugin/target/example-addon.
package com.example.omnipaneladdon;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

import yt.kingez341.omnipanel.OmniPanelDeveloperAPI;
import yt.kingez341.omnipanel.OmniPanelService;
import yt.kingez341.omnipanel.OmniPanelServices;
import yt.kingez341.omnipanel.api.season.SeasonResetApi;
import yt.kingez341.omnipanel.api.season.SeasonResetContext;
import yt.kingez341.omnipanel.api.season.SeasonResetProvider;
import yt.kingez341.omnipanel.api.season.SeasonResetResult;

public final class ExampleAddon extends JavaPlugin {
    @Override
    public void onEnable() {
        OmniPanelServices.ConnectionResult connection = OmniPanelServices.connect(this, new OmniPanelService.AddonDescriptor(
                "example-addon", "Example Addon", getDescription().getVersion(), getDescription().getDescription(), Material.BOOK, "",
                Set.of("main-panel-buttons", "external-alerts", "presence", "region-query", "protected-item-rules")));
        getLogger().info(connection.state() + ": " + connection.message());
        if (!connection.connected()) return;
        OmniPanelService omniPanel = connection.provider();

        omniPanel.registerMainPanelButton(this, OmniPanelService.PanelButton.simple("status", "&aMy Status", Material.CLOCK,
                "Your AFK and LIVE state and the PvP flag where you stand."), player -> {
            OmniPanelService.PresenceSnapshot presence = omniPanel.getPlayerPresence(player);
            player.sendMessage("AFK: " + presence.afk() + ", LIVE: " + presence.live()
                    + ", PvP here: " + omniPanel.getRegionFlagStates(player.getLocation()).get("pvp"));
        });
        omniPanel.registerMainPanelCommandButton(this, OmniPanelService.PanelButton.simple("afk", "&eGo AFK", Material.RED_BED,
                "Runs /afk."), "afk", false);
        omniPanel.publishAlert(this, OmniPanelService.AlertSeverity.INFO, "Example Addon", "Connected to OmniPanel.", "example-addon");
        omniPanel.registerProtectedItemRule(this, "addon-tools", item -> item.getType() == Material.BLAZE_ROD);

        // The key OmniPanel generated at its start, read from its config as the server owner hands it on.
        String key = getServer().getPluginManager().getPlugin("OmniPanel").getConfig().getString("api.key");
        getLogger().info("Developer API panel buttons with the key: " + OmniPanelDeveloperAPI.getPanelButtonIds(key));
        getLogger().info("Developer API panel buttons with a wrong key: " + OmniPanelDeveloperAPI.getPanelButtonIds("omni_wrong"));

        SeasonResetApi.registerProvider(this, new SeasonResetProvider() {
            @Override
            public String id() {
                return "example-addon";
            }

            @Override
            public CompletableFuture<SeasonResetResult> reset(SeasonResetContext context) {
                getLogger().info("Season reset: example data cleared for " + context.playerIds().size() + " players.");
                return CompletableFuture.completedFuture(SeasonResetResult.success(context.playerIds().size(), "Example data cleared."));
            }
        });
    }
}
