// Stand-in for the PlaceholderAPI plug-in (main class me.clip.placeholderapi.PlaceholderAPIPlugin, name "PlaceholderAPI"): holds the expansion registry.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    private static volatile PlaceholderAPIPlugin instance;
    private final LocalExpansionManager localExpansionManager = new LocalExpansionManager();

    public PlaceholderAPIPlugin() { instance = this; }

    public static PlaceholderAPIPlugin getInstance() { return instance; }
    public LocalExpansionManager getLocalExpansionManager() { return localExpansionManager; }

    @Override public void onEnable() { instance = this; }
    @Override public void onDisable() {
        for (var e : localExpansionManager.getExpansions()) if (!e.persist()) localExpansionManager.unregister(e);
    }
}
