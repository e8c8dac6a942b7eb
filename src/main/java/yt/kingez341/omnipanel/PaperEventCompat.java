/*
 * Gets the player behind an inventory click by calling getWhoClicked reflectively, and gives null
 * for a null event, a failed call, or a clicker that is not a Player.
 */
package yt.kingez341.omnipanel;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class PaperEventCompat {
    private PaperEventCompat() {}

    public static Player clickedPlayer(InventoryClickEvent event) {
        try {
            Object value = event == null ? null : event.getClass().getMethod("getWhoClicked").invoke(event);
            return value instanceof Player ? (Player) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
