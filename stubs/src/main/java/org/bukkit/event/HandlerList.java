// Stand-in for the Paper API type org.bukkit.event.HandlerList: the registry itself lives in the stand-in SimplePluginManager.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public class HandlerList {
    public HandlerList() {}

    public static void unregisterAll(Listener listener) {
        SimplePluginManager pm = SimplePluginManager.current();
        if (pm != null) pm.unregisterListener(listener);
    }
    public static void unregisterAll(Plugin plugin) {
        SimplePluginManager pm = SimplePluginManager.current();
        if (pm != null) pm.unregisterPlugin(plugin);
    }
}
