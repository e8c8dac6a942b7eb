/*
 * Keeps the shared player state of the runtime commands and a few helpers around it. install has
 * to run first: it stores the owning plugin, adopts the owner's own mute map when it has one,
 * loads offline-database.properties and seeds LAST_KNOWN_NAMES from its name keys, then registers
 * the instance as a listener. From then on join and quit events update the names, and quit also
 * records the inventories and logout location; after each event the whole properties file is
 * written again. The other helpers take Object parameters and cast them to Bukkit types, so
 * callers must pass a JavaPlugin, a Player, an Inventory or an ItemStack where each one is
 * expected.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared runtime state of the runtime commands, which the API and the menus read by field name:
 * known names, mutes, logout snapshots and the offline database (offline-database.properties).
 * Its listener fills them on join and quit; Core159Support.installRuntimeServices starts it.
 */
final class RuntimeCommandSupport implements Listener {
    /**
     * Only ever added to, from the offline database at install and on every join and quit, so a
     * player keeps the name they last used.
     */
    static final Map<UUID, String> LAST_KNOWN_NAMES = new ConcurrentHashMap<>();
    /** Epoch-millis mute expiry; the plug-in's mutedUntil map once installed, when it has one. */
    static Map<UUID, Long> MUTED_UNTIL = new ConcurrentHashMap<>();
    /**
     * Holds only the most recent logout per player: each quit overwrites the earlier entry with
     * the array from getContents.
     */
    static final Map<UUID, ItemStack[]> LAST_LOGOUT_INVENTORIES = new ConcurrentHashMap<>();
    static final Map<UUID, ItemStack[]> LAST_LOGOUT_ENDER = new ConcurrentHashMap<>();
    /** offline.<uuid>.name, offline.<uuid>.logout (world|x|y|z|yaw|pitch), offline.<uuid>.reports. */
    static final Properties OFFLINE_DB_PROPS = new Properties();
    static final Map<UUID, UUID> LAST_SELECTED_TARGETS = new ConcurrentHashMap<>();
    /** The lock ids of AdvancedPlayerActionsService.lockboxAction. */
    private static final Set<String> ADVANCED_PLAYER_ACTION_IDS = Set.of(
            "player.inspect.inventory", "player.inspect.ender", "player.teleport", "player.bring", "player.heal",
            "player.feed", "player.clear-effects", "player.extinguish", "player.reset-velocity", "player.reset-damage",
            "player.gamemode.survival", "player.gamemode.creative", "player.gamemode.adventure", "player.gamemode.spectator",
            "player.clear-screen", "player.staff-alert", "player.evidence");
    /**
     * Set by install; getPlugin, offlineDbFile and saveOfflineDb all read it, so calling them
     * before install fails.
     */
    private static JavaPlugin plugin;

    private RuntimeCommandSupport() {
    }

    @SuppressWarnings("unchecked")
    static void install(JavaPlugin owner) {
        plugin = owner;
        try {
            // getDeclaredField looks only at the plugin's concrete class, so a mutedUntil
            // inherited from a superclass is not found and the map declared here stays in use.
            Field field = owner.getClass().getDeclaredField("mutedUntil");
            field.setAccessible(true);
            // Mutes now go through the plugin's own map, which is shared rather than copied. A
            // null value or one that is not a Map leaves the map declared here in place.
            if (field.get(owner) instanceof Map<?, ?> map) MUTED_UNTIL = (Map<UUID, Long>) map;
        } catch (ReflectiveOperationException ignored) {
            // No plug-in mute map yet: the own empty map stands in.
        }
        File file = offlineDbFile();
        if (file.isFile()) {
            // A failed read is only logged. Start-up goes on with whatever keys were loaded, and
            // the next save overwrites the file.
            try (FileInputStream in = new FileInputStream(file)) { OFFLINE_DB_PROPS.load(in); } catch (IOException e) {
                owner.getLogger().warning("Could not read " + file.getName() + ": " + e.getMessage());
            }
        }
        for (String key : OFFLINE_DB_PROPS.stringPropertyNames()) {
            if (key.startsWith("offline.") && key.endsWith(".name")) {
                // "offline." is 8 characters and ".name" is 5, so "offline.<uuid>.name" yields the
                // bare UUID. A key whose middle is not a UUID makes fromString throw, which is not
                // caught here and stops install before the listener is registered.
                LAST_KNOWN_NAMES.put(UUID.fromString(key.substring(8, key.length() - 5)), OFFLINE_DB_PROPS.getProperty(key));
            }
        }
        // Registered last, after the maps and properties are filled, so the first join already
        // sees the loaded names.
        Bukkit.getPluginManager().registerEvents(new RuntimeCommandSupport(), owner);
    }

    static JavaPlugin getPlugin() {
        return plugin;
    }

    /** Command Center slot 2 hands on to the plug-in's /repairitems. */
    static void repairPlayerEquipment(Object plugin, Object player) {
        try {
            // The method is looked up on the runtime class. A missing method, no access, or an
            // exception thrown inside it (wrapped as InvocationTargetException) all end in the
            // "unavailable" message to the player.
            java.lang.reflect.Method repair = plugin.getClass().getDeclaredMethod("handleRepairItemsCommand", Player.class);
            repair.setAccessible(true);
            repair.invoke(plugin, player);
        } catch (ReflectiveOperationException e) {
            ((Player) player).sendMessage(color("&cRepair is unavailable."));
        }
    }

    static Set<String> getAdvancedPlayerActionIds() {
        return ADVANCED_PLAYER_ACTION_IDS;
    }

    /**
     * Returns false when the service has no instance yet, so the caller can tell that no menu was
     * opened.
     */
    static boolean openAdvancedPlayerActionsFromPanel(JavaPlugin plugin, Player viewer, Player target) {
        AdvancedPlayerActionsService service = AdvancedPlayerActionsService.instance;
        if (service == null) return false;
        service.openActions(viewer, target);
        return true;
    }

    static Boolean isFeatureEnabled(Object plugin, String featureId) {
        // A feature counts as enabled unless its id is in the disabled list. A missing path gives
        // an empty list, so every feature is then enabled.
        return !configStringListPath(plugin, "feature-controls.disabled-features").contains(featureId);
    }

    static List<String> configStringListPath(Object plugin, String path) {
        return ((JavaPlugin) plugin).getConfig().getStringList(path);
    }

    /** The server's own statistics, which it keeps for offline players too; playtime in seconds. */
    static Number runtimeStat(UUID playerId, String key) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        // Any key other than these four returns 0 instead of failing.
        return switch (key) {
            case "playerkills" -> player.getStatistic(Statistic.PLAYER_KILLS);
            case "mobkills" -> player.getStatistic(Statistic.MOB_KILLS);
            case "deaths" -> player.getStatistic(Statistic.DEATHS);
            // PLAY_ONE_MINUTE counts game ticks, and the server runs 20 of them per second. For
            // example, 72000 ticks / 20 = 3600 seconds.
            case "playtime" -> player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L;
            default -> 0;
        };
    }

    /** Appends a line to the player's reports in the offline database. */
    static Boolean appendRuntimePlayerReport(UUID target, String note) {
        // When reports already hold "first" and the note is "second", the stored value becomes
        // "first\nsecond". The result is whether the whole file could be written.
        if (target == null || note == null || note.isBlank()) return Boolean.FALSE;
        String key = "offline." + target + ".reports";
        String reports = OFFLINE_DB_PROPS.getProperty(key);
        OFFLINE_DB_PROPS.setProperty(key, reports == null ? note : reports + "\n" + note);
        return saveOfflineDb();
    }

    static String offlineDisplayName(UUID playerId) {
        String name = LAST_KNOWN_NAMES.get(playerId);
        // Lookup order is the remembered name, then the server's name for that UUID, then the UUID
        // text itself, so the result is never null.
        if (name == null) name = Bukkit.getOfflinePlayer(playerId).getName();
        return name == null ? String.valueOf(playerId) : name;
    }

    static UUID uuidOf(Object player) {
        return player instanceof OfflinePlayer offline ? offline.getUniqueId() : null;
    }

    /** An unknown material gives PAPER; name and lore take &amp; colour codes. */
    static ItemStack namedItem(String material, String name, List<?> lore) {
        // matchMaterial is lenient about case and prefixes. Each lore entry goes through
        // String.valueOf, so a null entry shows as "null".
        Material type = Material.matchMaterial(material);
        ItemStack item = new ItemStack(type == null ? Material.PAPER : type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color(name));
        List<String> lines = new ArrayList<>();
        for (Object line : lore) lines.add(color(String.valueOf(line)));
        meta.setLore(lines);
        item.setItemMeta(meta);
        return item;
    }

    static void setItem(Object inventory, int slot, Object item) {
        ((Inventory) inventory).setItem(slot, (ItemStack) item);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        remember(event.getPlayer());
        // Saved straight away, so a name change survives a crash before the player quits.
        saveOfflineDb();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        remember(player);
        LAST_LOGOUT_INVENTORIES.put(id, player.getInventory().getContents());
        LAST_LOGOUT_ENDER.put(id, player.getEnderChest().getContents());
        Location at = player.getLocation();
        // Stored as world|x|y|z|yaw|pitch using Java's default number text, e.g.
        // "world|0.5|64.0|-3.2|90.0|0.0".
        OFFLINE_DB_PROPS.setProperty("offline." + id + ".logout", at.getWorld().getName() + "|" + at.getX() + "|" + at.getY() + "|" + at.getZ()
                + "|" + at.getYaw() + "|" + at.getPitch());
        saveOfflineDb();
    }

    private static void remember(Player player) {
        LAST_KNOWN_NAMES.put(player.getUniqueId(), player.getName());
        OFFLINE_DB_PROPS.setProperty("offline." + player.getUniqueId() + ".name", player.getName());
    }

    private static File offlineDbFile() {
        return new File(plugin.getDataFolder(), "offline-database.properties");
    }

    private static boolean saveOfflineDb() {
        File file = offlineDbFile();
        // Creates the data folder if it is missing, so the first save also works on a fresh
        // install. store always writes the full property set.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            OFFLINE_DB_PROPS.store(out, "OmniPanel");
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }

    private static String color(String text) {
        // Turns & codes into the § codes the client renders, e.g. "&cRed" becomes "§cRed".
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
