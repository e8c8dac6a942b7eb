package yt.kingez341.omnipanel;

import java.util.Collections;
import java.util.Set;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import yt.kingez341.omnipanel.api.season.SeasonResetProvider;

/** The season reset behind SeasonResetApi. Until its own issue lands it keeps no providers. */
public final class SeasonResetService {
    private SeasonResetService() {
    }

    public static void register(JavaPlugin plugin) {
    }

    public static boolean registerProvider(Plugin plugin, SeasonResetProvider provider) { return false; }
    public static boolean unregisterProvider(Plugin plugin, String providerId) { return false; }
    public static Set<String> providerIds() { return Collections.emptySet(); }
    public static boolean isResetRunning() { return false; }
}
