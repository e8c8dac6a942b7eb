// Stand-in for the Paper API type org.bukkit.Server: only the members OmniPanel (and the host) call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    String getName();
    Logger getLogger();
    Collection<? extends Player> getOnlinePlayers();
    int getMaxPlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer[] getOfflinePlayers();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID uid);
    Inventory createInventory(InventoryHolder owner, InventoryType type);
    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);
    Inventory createInventory(InventoryHolder owner, int size);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    <T extends BanList<?>> T getBanList(BanList.Type type);
    int broadcastMessage(String message);
    ScoreboardManager getScoreboardManager();
    double[] getTPS();
    PluginCommand getPluginCommand(String name);
    CommandMap getCommandMap();
    boolean isPrimaryThread();
}
