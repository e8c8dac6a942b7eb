// Stand-in for the Paper API type org.bukkit.entity.Player: only the members OmniPanel calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.time.Duration;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    String getName();
    String getDisplayName();
    void setDisplayName(String name);
    String getPlayerListName();
    void setPlayerListName(String name);
    void setPlayerListHeaderFooter(String header, String footer);
    String getPlayerListHeader();
    InetSocketAddress getAddress();
    void kickPlayer(String message);
    boolean performCommand(String command);
    boolean isSneaking();
    void setSprinting(boolean sprinting);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    Duration getIdleDuration();
    void resetIdleDuration();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void resetTitle();
    @Deprecated void sendActionBar(String message);
    void updateInventory();
    void updateCommands();
    float getExp();
    void setExp(float exp);
    int getLevel();
    void setLevel(int level);
    void giveExp(int amount);
    void setTotalExperience(int exp);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    float getFlySpeed();
    void setFlySpeed(float value);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    int getPing();
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    void showDialog(io.papermc.paper.dialog.Dialog dialog);
    void spawnParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
    Player.Spigot spigot();

    /** Spigot extras: component chat. */
    class Spigot {
        /**
         * This throws just as Bukkit's own Player.Spigot base class does. On a server,
         * CraftPlayer's subclass delivers the components, so a stub player must override this to
         * send anything.
         */
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
