package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Start-up step "RankDisplayNameManager"; its issue gives it its work. */
final class RankDisplayNameManager {
    private RankDisplayNameManager() {
    }

    static void register(JavaPlugin plugin) {
    }
}
