package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The first router of every routed command and the command core's runtime: /spawn and /lobby, the
 * chat mute, the periodic anti-lag cleanup and its menu, the Advanced Actions gate, rank labels and
 * the region welcome flag. Its listener is registered once by installRuntimeServices.
 */
final class Core159Support implements Listener {
    private static final List<String> DISCORD_SUBCOMMANDS = List.of("start", "stop", "restart", "test", "status");
    /** Set while SourceFixSupport serves a discord route, because it asks this router first. */
    private static final ThreadLocal<Boolean> IN_DISCORD_ROUTE = new ThreadLocal<>();
    private static volatile boolean chatMuted;
    /** The seat of each sitting player (OmniPanel230RealFix's /sit); CommandStabilityRuntime removes it on sneak or quit. */
    static final Map<UUID, Entity> SITTING_ENTITIES = new ConcurrentHashMap<>();
    private static BukkitTask antiLagTask;
    private final JavaPlugin plugin;

    private Core159Support(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    static void installRuntimeServices(JavaPlugin plugin) {
        RuntimeCommandSupport.install(plugin);
        Bukkit.getPluginManager().registerEvents(new Core159Support(plugin), plugin);
    }

    /**
     * Serves the routed names that have no branch of their own in PanelCommand, for players and
     * the console alike. Every other name returns false so the caller's own branch runs.
     */
    static boolean handlePanelCommand(Object plugin, Object sender, String command, String[] args) {
        if (!(plugin instanceof JavaPlugin owner) || !(sender instanceof CommandSender from) || command == null) return false;
        String sub = args != null && args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        if ("mutechat".equals(command)) {
            if (!canMuteChat(from)) { from.sendMessage(color("&cNo permission.")); return true; }
            chatMuted = !chatMuted;
            Bukkit.broadcastMessage(color(chatMuted ? "&cChat has been muted by &f" + from.getName() + "&c." : "&aChat has been unmuted by &f" + from.getName() + "&a."));
            return true;
        }
        // The console's /broadcast, which Event Studio's preset commands run, takes the plug-in's own handler.
        if ("broadcast".equals(command) && !(from instanceof Player) && owner instanceof OmniPanelPlugin panel) {
            panel.handleBroadcastCommand(from, args == null ? new String[0] : args);
            return true;
        }
        if ("automod".equals(command)) {
            if (!hasAny(from, "omnipanel.automod", "omnipanel.lockbox.open.automod", "omnipanel.admin", "omnipanel.*")) { from.sendMessage(color("&cNo permission.")); return true; }
            if (!"status".equals(sub)) { from.sendMessage(color("&eUse: &f/automod status")); return true; }
            FileConfiguration cfg = owner.getConfig();
            from.sendMessage(color("&bAutoMod &8| &7enabled=&f" + cfg.getBoolean("automod.enabled", true)
                    + " &7blocked words=&f" + cfg.getStringList("automod.blocked-words").size()
                    + " &7mute=&f" + cfg.getLong("automod.actions.mute-seconds", 3600L) + "s"));
            return true;
        }
        // discordtheme has no branch in PanelCommand, and its branch for discordpanel, discordbridge
        // and discordautomod only prints their feature card: SourceFixSupport serves the theme and
        // their start|stop|status|... (any sender) and calls this router first, which the flag
        // answers with false.
        boolean bridgeSwitch = ("discordpanel".equals(command) || "discordbridge".equals(command) || "discordautomod".equals(command))
                && (args != null && args.length > 0 || !(sender instanceof Player));
        if (("discordtheme".equals(command) || bridgeSwitch) && IN_DISCORD_ROUTE.get() == null) {
            IN_DISCORD_ROUTE.set(Boolean.TRUE);
            try { return SourceFixSupport.handlePanelCommand(plugin, sender, command, args); }
            finally { IN_DISCORD_ROUTE.remove(); }
        }
        return false;
    }

    /** Saved by /setspawn and /setlobby under locations.<key>. */
    static boolean teleportSavedLocation(JavaPlugin plugin, Player player, String key) {
        FileConfiguration cfg = plugin.getConfig();
        String path = "locations." + key;
        String worldName = cfg.getString(path + ".world");
        if (worldName == null) {
            player.sendMessage(color("&cThe " + key + " has not been set yet."));
            return true;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            player.sendMessage(color("&cThe saved world &f" + worldName + " &cis not loaded."));
            return true;
        }
        player.teleport(new Location(world, cfg.getDouble(path + ".x"), cfg.getDouble(path + ".y"), cfg.getDouble(path + ".z"),
                (float) cfg.getDouble(path + ".yaw"), (float) cfg.getDouble(path + ".pitch")));
        player.sendMessage(color("&aTeleported to " + key + "."));
        return true;
    }

    /** Null leaves the name to the caller's local lists. */
    static List<String> tabCompleteCommand(Object plugin, Object sender, String name, String[] args) {
        String typed = args == null || args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        boolean first = args == null || args.length <= 1;
        if ("automod".equals(name)) return first && "status".startsWith(typed) ? List.of("status") : Collections.emptyList();
        if ("discordtheme".equals(name)) return first ? DISCORD_SUBCOMMANDS.stream().filter(s -> s.startsWith(typed)).toList() : Collections.emptyList();
        if ("mutechat".equals(name)) return Collections.emptyList();
        return null;
    }

    /**
     * Restarts the periodic cleanup with the configured interval; while anti-lag is disabled no
     * timer runs.
     */
    static synchronized void ensureAntiLagRuntime(JavaPlugin plugin) {
        if (antiLagTask != null) antiLagTask.cancel();
        antiLagTask = null;
        if (!plugin.getConfig().getBoolean("anti-lag.enabled", true)) return;
        long ticks = Math.max(5, plugin.getConfig().getInt("anti-lag.cleanup-interval-seconds", 60)) * 20L;
        antiLagTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> AntiLagConfigStore.runCleanup(true), ticks, ticks);
    }

    static int runAntiLagNow(JavaPlugin plugin, boolean manual) {
        return AntiLagConfigStore.runCleanup(!manual);
    }

    /** The Command Center's quick cleanup: the safe manual pass, which only removes dropped items. */
    static int clearDrops(Object plugin, boolean dropped) {
        return AntiLagConfigStore.runCleanup(false);
    }

    /** Its clicks are handled by CoreSystems175X, which matches "antilag" in the title. */
    static void openAntiLagConfig(Object plugin, Object player) {
        if (!(plugin instanceof JavaPlugin owner) || !(player instanceof Player viewer)) return;
        FileConfiguration cfg = owner.getConfig();
        boolean enabled = cfg.getBoolean("anti-lag.enabled", true);
        Inventory inv = Bukkit.createInventory(null, 27, color("&8OmniPanel &7» &aAntiLag Config"));
        inv.setItem(10, item(enabled ? "LIME_DYE" : "GRAY_DYE", "&aAntiLag", "&7Click to toggle.", "&7Currently: &f" + (enabled ? "ON" : "OFF")));
        inv.setItem(12, item("CLOCK", "&bCleanup Interval", "&7Current: &f" + cfg.getInt("anti-lag.cleanup-interval-seconds", 60) + "s", "&7Left-click -5s, right-click +5s."));
        inv.setItem(14, item("HOPPER", "&bMinimum Item Age", "&7Current: &f" + cfg.getInt("anti-lag.minimum-item-age-seconds", 60) + "s", "&7Left-click -5s, right-click +5s."));
        inv.setItem(16, item("CAULDRON", "&cRun Cleanup Now", "&7Remove eligible dropped items now."));
        inv.setItem(26, item("ARROW", "&aBack", "&7Return to Command Center."));
        PaperApiCompat.openInventory(viewer, inv);
    }

    static void openMaintenanceConfig(Object plugin, Object player) {
        if (CoreSystems175X.instance != null && player instanceof Player viewer) CoreSystems175X.instance.openMaintenance(viewer);
    }

    /** The plug-in's own Player Actions menu; false when it has none, so the caller falls back. */
    static boolean openOriginalPlayerActions(JavaPlugin plugin, Player actor, Player target) {
        try {
            java.lang.reflect.Method open = plugin.getClass().getDeclaredMethod("openPlayerActions", Player.class, UUID.class);
            open.setAccessible(true);
            open.invoke(plugin, actor, target.getUniqueId());
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Admins pass every lock; anyone else needs omnipanel.lockbox.action.<id>. */
    static boolean allowAdvancedPlayerAction(JavaPlugin plugin, Player actor, String lockboxActionId) {
        String node = "omnipanel.lockbox.action." + lockboxActionId;
        if (hasAny(actor, node, "omnipanel.owner", "omnipanel.owner.bypass", "omnipanel.admin", "omnipanel.full", "omnipanel.lockbox.admin", "omnipanel.*")) return true;
        actor.sendMessage(color("&cNo permission. &7Missing &f" + node + "&7."));
        return false;
    }

    /** Runs the action as the admin's command, e.g. "mute Steve spam". */
    static void applyAutoModAction(Object admin, Object offlinePlayer, String action, String reason) {
        String name = offlinePlayer instanceof org.bukkit.OfflinePlayer target ? target.getName() : String.valueOf(offlinePlayer);
        Bukkit.dispatchCommand(admin instanceof CommandSender sender ? sender : Bukkit.getConsoleSender(), action + " " + name + " " + reason);
    }

    /** Core171Support answers rank keys on its own; OmniPanelAPI.resolve would lead back here. */
    static String placeholder(Object player, String key) {
        return Core171Support.placeholder(player, key);
    }

    static boolean shouldShowRegionWelcome(Object plugin, Object player, String regionKey) {
        return ((JavaPlugin) plugin).getConfig().getBoolean(welcomePath(regionKey), true);
    }

    /** The caller saves the config. */
    static void setRegionWelcomeFlag(Object plugin, String regionKey, boolean enabled) {
        ((JavaPlugin) plugin).getConfig().set(welcomePath(regionKey), enabled);
    }

    /** The region part is cleaned as the /welcome editor cleans it, so both use one key. */
    private static String welcomePath(String regionKey) {
        return "region-welcome.regions." + regionKey.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_") + ".enabled";
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (!chatMuted || canMuteChat(event.getPlayer())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(color("&cChat is currently muted."));
    }

    /** Applies a clear that /clear queued in pending-clear.properties by name or UUID. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) throws IOException {
        Player player = event.getPlayer();
        File file = new File(plugin.getDataFolder(), "pending-clear.properties");
        if (!file.isFile()) return;
        Properties pending = new Properties();
        try (FileInputStream in = new FileInputStream(file)) { pending.load(in); }
        Object byName = pending.remove(player.getName().toLowerCase(Locale.ROOT));
        Object byId = pending.remove(player.getUniqueId().toString());
        if (byName == null && byId == null) return;
        player.getInventory().clear();
        player.sendMessage(color("&cYour inventory was cleared by staff."));
        try (FileOutputStream out = new FileOutputStream(file)) { pending.store(out, "OmniPanel"); }
    }

    private static boolean canMuteChat(CommandSender sender) {
        return hasAny(sender, "omnipanel.mutechat", "omnipanel.admin", "omnipanel.*");
    }

    private static boolean hasAny(CommandSender sender, String... nodes) {
        for (String node : nodes) if (sender.hasPermission(node)) return true;
        return false;
    }

    private static ItemStack item(String material, String name, String... lore) {
        return RuntimeCommandSupport.namedItem(material, name, List.of(lore));
    }

    private static String color(String text) {
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', text);
    }
}
