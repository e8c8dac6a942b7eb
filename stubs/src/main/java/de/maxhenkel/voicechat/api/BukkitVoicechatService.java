// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.BukkitVoicechatService (the Bukkit service plug-ins register with).
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
