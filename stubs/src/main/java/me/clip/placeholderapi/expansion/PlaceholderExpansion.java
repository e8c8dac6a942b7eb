// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.expansion.PlaceholderExpansion: registers itself with the stand-in PlaceholderAPI plug-in.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.clip.placeholderapi.PlaceholderHook;

public abstract class PlaceholderExpansion extends PlaceholderHook {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public String getName() { return getIdentifier(); }
    public String getRequiredPlugin() { return null; }
    public boolean persist() { return false; }
    public boolean canRegister() {
        String required = getRequiredPlugin();
        return required == null || org.bukkit.Bukkit.getPluginManager().getPlugin(required) != null;
    }
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.getLocalExpansionManager().register(this);
    }
    public final boolean unregister() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.getLocalExpansionManager().unregister(this);
    }
    @Override public String toString() { return "PlaceholderExpansion{name: `" + getName() + "`, author: `" + getAuthor() + "`, identifier: `" + getIdentifier() + "`, version: `" + getVersion() + "`}"; }
}
