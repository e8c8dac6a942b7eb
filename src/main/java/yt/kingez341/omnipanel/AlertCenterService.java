package yt.kingez341.omnipanel;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The Alert Center menu. Until its own issue lands it opens nothing. */
final class AlertCenterService {
    private AlertCenterService() {
    }

    static boolean open(JavaPlugin plugin, Player player, int page, String filter) {
        return false;
    }
}
