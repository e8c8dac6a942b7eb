package yt.kingez341.omnipanel;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Carries staff notices (anti-lag, anti-steal, jail) to Discord: to the DiscordSRV plug-in's main
 * channel when it runs, otherwise to the bridge's console channel (or its module-mode outbox)
 * through OmniPanelPlugin.queueDiscordConsoleMessage. emit never throws.
 */
final class DiscordSrvAdvancedRuntime {
    private static JavaPlugin plugin;

    private DiscordSrvAdvancedRuntime() {
    }

    static void register(JavaPlugin owner) {
        plugin = owner;
    }

    static void emit(String category, String message) {
        String line = "[" + category + "] " + message;
        try {
            Plugin srv = Bukkit.getPluginManager().getPlugin("DiscordSRV");
            if (srv != null && srv.isEnabled()) {
                // DiscordSRV's own API: DiscordSRV#getMainTextChannel, DiscordUtil.sendMessage(TextChannel, String).
                Object channel = srv.getClass().getMethod("getMainTextChannel").invoke(srv);
                Class<?> util = Class.forName("github.scarsz.discordsrv.util.DiscordUtil", true, srv.getClass().getClassLoader());
                for (Method m : util.getMethods()) {
                    if (channel != null && m.getName().equals("sendMessage") && m.getParameterCount() == 2 && m.getParameterTypes()[1] == String.class) {
                        m.invoke(null, channel, line);
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Falls back to the bridge.
        }
        try {
            if (plugin instanceof OmniPanelPlugin omni) omni.queueDiscordConsoleMessage(line);
        } catch (Throwable ignored) {
        }
    }
}
