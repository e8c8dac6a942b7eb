package yt.kingez341.omnipanel;

import java.util.Collections;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Shared runtime state of the runtime commands. Until its own issue lands it holds nothing. */
final class RuntimeCommandSupport {
    private RuntimeCommandSupport() {
    }

    static void repairPlayerEquipment(Object plugin, Object player) {
    }

    static Set<String> getAdvancedPlayerActionIds() { return Collections.emptySet(); }

    static boolean openAdvancedPlayerActionsFromPanel(JavaPlugin plugin, Player viewer, Player target) { return false; }
}
