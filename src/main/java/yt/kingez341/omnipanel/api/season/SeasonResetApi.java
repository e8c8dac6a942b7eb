/*
 * Static entry point that other plugins use to add or remove season-reset providers, list provider
 * ids and check whether a reset is running. Every call delegates to SeasonResetService and returns
 * its result unchanged.
 */
package yt.kingez341.omnipanel.api.season;

import java.util.Set;

import org.bukkit.plugin.Plugin;

import yt.kingez341.omnipanel.SeasonResetService;

public final class SeasonResetApi {
    private SeasonResetApi() {}
    public static String apiVersion() { return "1.0.0"; }
    public static boolean registerProvider(Plugin plugin, SeasonResetProvider provider) {
        return SeasonResetService.registerProvider(plugin, provider);
    }
    public static boolean unregisterProvider(Plugin plugin, String providerId) {
        return SeasonResetService.unregisterProvider(plugin, providerId);
    }
    public static Set<String> providerIds() { return SeasonResetService.providerIds(); }
    public static boolean isResetRunning() { return SeasonResetService.isResetRunning(); }
}
