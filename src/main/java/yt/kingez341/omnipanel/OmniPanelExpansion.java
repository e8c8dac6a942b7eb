/*
 * Registers a PlaceholderAPI expansion under "omnipanel", sending every request, from online or
 * offline players, to Core171Support.placeholder; persist keeps it registered across
 * PlaceholderAPI reloads.
 */
package yt.kingez341.omnipanel;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class OmniPanelExpansion extends PlaceholderExpansion {
    @Override public String getIdentifier() { return "omnipanel"; }
    @Override public String getAuthor() { return "PanelAuthor"; }
    @Override public String getVersion() { return "18.5.185"; }
    @Override public boolean persist() { return true; }
    @Override public boolean canRegister() { return true; }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        return Core171Support.placeholder(offlinePlayer, params);
    }

    /**
     * Online-player entry point, sent to the same handler as onRequest.
     */
    public String onPlaceholderRequest(Player player, String params) {
        return Core171Support.placeholder(player, params);
    }
}
