/*
 * Runs a group of server features as one Bukkit listener and command handler: a per-player homes
 * browser that teleports on click, an inventory inspector, a hostile-mob purge, maintenance-mode
 * login blocking and server-list text, and an append-only activity log. register creates the
 * single instance, and install then sets up folders, config defaults, listeners, command bindings
 * and the anti-lag runtime, in that order. Menus are plain inventories without a holder, so
 * onClick recognises them by their stripped, lower-cased titles and passes the raw slot to a
 * per-menu handler. State that must last from an open until a later click or chat line lives in
 * per-player maps keyed by UUID: homeViews for the homes menu and maintenancePrompts for pending
 * text edits. Nearly every step is wrapped so that a failure is swallowed or reported instead of
 * reaching the server.
 */
package yt.kingez341.omnipanel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class CoreSystems175X implements Listener, CommandExecutor, TabCompleter {

    /**
     * Set once by register; while it is non-null, later register calls do nothing, so only the
     * first plugin passed in is used.
     */
    static CoreSystems175X instance;
    private final JavaPlugin plugin;
    /**
     * Plugin data folder; it holds homes.properties and is where the log falls back to when the
     * logger folder cannot be used.
     */
    private final File data;
    private final File loggerDir;
    /**
     * Per-viewer snapshot of the last homes menu opened, so a click can map its raw slot back to
     * the home shown there; opening another homes menu replaces the entry.
     */
    private final Map<UUID, HomesView> homeViews = new ConcurrentHashMap<UUID, HomesView>();
    private final Map<UUID, String> disabledstatViews = new ConcurrentHashMap<UUID, String>();
    /**
     * Players whose next chat line should become a config value, mapped to the config path to
     * write; an entry is removed as soon as that line arrives.
     */
    private final Map<UUID, String> maintenancePrompts = new ConcurrentHashMap<UUID, String>();
    /**
     * SimpleDateFormat keeps internal state, and log can run on the async chat thread, so each use
     * goes through a synchronized block on this object.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Number of the log file being appended to; it starts at 1 on each load and only moves up as
     * full files are found.
     */
    private final AtomicInteger logIndex = new AtomicInteger(1);
    private volatile long lastAntiLagRun;
    private volatile int lastAntiLagRemoved;
    private volatile Object antiLagTask;
    /**
     * 1 GiB (1,073,741,824 bytes); a log file at or above this size is skipped and the next
     * numbered file is used.
     */
    private static final long MAX_LOG_DB_BYTES = 1024L * 1024L * 1024L;

    private CoreSystems175X(JavaPlugin plugin) {
        this.plugin = plugin;
        this.data = plugin.getDataFolder();
        this.loggerDir = new File(data, "logger");
    }

    /**
     * Entry point the plugin calls; a null plugin or an existing instance makes this a no-op.
     */
    public static void register(JavaPlugin plugin) {
        if (plugin == null || instance != null) return;
        instance = new CoreSystems175X(plugin);
        instance.install();
    }

    /**
     * Order matters: folders come first so the log file can be created, and defaults are written
     * before anything reads config.
     */
    private void install() {
        try { if (!data.exists()) data.mkdirs(); } catch (Throwable ignored) {}
        try { if (!loggerDir.exists()) loggerDir.mkdirs(); } catch (Throwable ignored) {}
        ensureDefaults();
        try { plugin.getServer().getPluginManager().registerEvents(this, plugin); }
        catch (Throwable error) { warn("Listener install failed: " + error.getMessage()); }
        bind("disabledstat");
        bind("inspect");
        bind("hostilekill");
        startAntiLag();
        log("SYSTEM", "OmniPanel core systems enabled: descriptor-safe clicks, checkhomes GUI, canonical AntiLag runtime, hostile kill");
    }

    /**
     * Only commands the plugin declares get this object as executor and completer; a name it does
     * not declare is skipped without error.
     */
    private void bind(String name) {
        try {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) {
                command.setExecutor(this);
                command.setTabCompleter(this);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Writes only missing keys through def, then repairs a few existing values, and saves once at
     * the end; a throwable before the save leaves the file on disk untouched.
     */
    private void ensureDefaults() {
        try {
            FileConfiguration config = plugin.getConfig();
            def(config, "logger.enabled", true);
            def(config, "logger.max-database-bytes", MAX_LOG_DB_BYTES);
            def(config, "logger.max-databases", 20);
            def(config, "anti-lag.enabled", true);
            def(config, "anti-lag.cleanup-interval-seconds", 60);
            def(config, "anti-lag.minimum-item-age-seconds", 60);
            def(config, "anti-lag.broadcast-cleanups", true);
            def(config, "anti-lag.clear-dropped-items", true);
            def(config, "anti-lag.max-items-per-run", 1500);
            def(config, "anti-lag.max-items-per-cleanup", 1500);
            def(config, "anti-lag.safe-mode", true);
            def(config, "anti-lag.protect-named-items", true);
            def(config, "anti-lag.skip-lored-items", true);
            try {
                // Intervals outside 5..300 seconds and ages outside 0..300 are reset to 60; for
                // example, an interval of 2 or 600 becomes 60.
                int interval = config.getInt("anti-lag.cleanup-interval-seconds", 60);
                if (interval < 5 || interval > 300) config.set("anti-lag.cleanup-interval-seconds", 60);
                int minAge = config.getInt("anti-lag.minimum-item-age-seconds", 60);
                if (minAge < 0 || minAge > 300) config.set("anti-lag.minimum-item-age-seconds", 60);
            } catch (Throwable ignored) {}
            if (!config.contains("anti-lag.protected-item-materials")) {
                config.set("anti-lag.protected-item-materials", Arrays.asList("DIAMOND", "NETHERITE_INGOT", "EMERALD"));
            }
            def(config, "region-welcome.sound.name", "minecraft:entity.player.levelup");
            try {
                // The stored sound name is rewritten only when normalising changes it;
                // "ENTITY_PLAYER_LEVELUP" is replaced by its namespaced key, while an already
                // normalised value causes no write.
                String cfgSound = config.getString("region-welcome.sound.name", "minecraft:entity.player.levelup");
                String normalizedSound = normalizeSoundKey(cfgSound);
                if (normalizedSound == null || normalizedSound.isEmpty()) normalizedSound = "minecraft:entity.player.levelup";
                if (cfgSound == null || !cfgSound.equals(normalizedSound)) {
                    config.set("region-welcome.sound.name", normalizedSound);
                }
            } catch (Throwable ignored) {}

            def(config, "maintenance.enabled", false);
            def(config, "maintenance.reason", "Server improvements and updates");
            def(config, "maintenance.discord", "https://discord.gg/PUT_YOUR_INVITE_HERE");
            def(config, "maintenance.motd.enabled", true);
            def(config, "maintenance.motd.line-1", "&c&lMaintenance Mode");
            def(config, "maintenance.motd.line-2", "&7Reason: &f{reason} &8| &b{discord}");
            def(config, "server-list.enabled", true);
            def(config, "server-list.name", "&b&lYouTuberSMP Network");
            def(config, "server-list.content", "&7Powered by &fOmniPanel &8| &aJoin now!");
            def(config, "server-list.use-during-maintenance", true);
            // A single save after all defaults and repairs, so a partial set is never written by
            // this method.
            plugin.saveConfig();
        } catch (Throwable ignored) {}
    }

    /**
     * Normalizes a sound key to the namespaced dotted form. Null or blank input gives the level-up
     * key. A Sound constant name gives that sound's key: "BLOCK_NOTE_BLOCK_PLING" becomes
     * "minecraft:block.note_block.pling". Otherwise, for example, " Block_Note Pling " becomes
     * "minecraft:block.note.pling": underscores and spaces turn into dots, and runs of dots
     * collapse to one.
     */
    private static String normalizeSoundKey(String raw) {
        if (raw == null) return "minecraft:entity.player.levelup";
        String s = raw.trim();
        if (s.isEmpty()) return "minecraft:entity.player.levelup";
        // The namespace is removed first so that "minecraft:entity.player.levelup" and
        // "entity.player.levelup" go through the same lookups.
        if (s.startsWith("minecraft:")) s = s.substring("minecraft:".length());
        // Tries the text as an enum constant name, so "entity player levelup" becomes
        // "ENTITY_PLAYER_LEVELUP"; an unknown name throws IllegalArgumentException and drops
        // through to the text clean-up below.
        try { return Sound.valueOf(s.toUpperCase(Locale.ROOT).replace(' ', '_')).getKey().toString(); } catch (IllegalArgumentException ignored) {}
        s = s.toLowerCase(Locale.ROOT).replace('_', '.').replace(' ', '.');
        while (s.contains("..")) s = s.replace("..", ".");

        // Any key starting with the level-up sound collapses to the canonical name.
        if (s.startsWith("entity.player.levelup") || s.startsWith("entity.player.level_up")) {
            s = "entity.player.levelup";
        }

        return "minecraft:" + s;
    }

    /**
     * Never overwrites an existing value, so settings edited on the server survive each load.
     */
    private static void def(FileConfiguration config, String path, Object value) {
        try { if (!config.contains(path)) config.set(path, value); } catch (Throwable ignored) {}
    }

    private void startAntiLag() {
        Core159Support.ensureAntiLagRuntime(plugin);
    }

    private int runAntiLag(boolean manual) {
        return Core159Support.runAntiLagNow(plugin, manual);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // command.getName() is the registered name, so aliases route the same way as the main
        // name; the label is used only when no Command object is given.
        String name = command == null ? label : command.getName();
        name = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // An exception from any subcommand is reported to the sender and the log, and true is
        // returned so the server does not also print usage.
        try {
            if (name.equals("checkhomex")) return checkHomes(sender, args);
            if (name.equals("disabledstat") || name.equals("disabledlb") || name.equals("disabledstats")) return disabledstat(sender, args);
            if (name.equals("inspect")) return inspect(sender, args);
            if (name.equals("hostilekill") || name.equals("killhostiles") || name.equals("hostilemobs")) return killHostiles(sender);
            if (name.equals("antilag") || name.equals("lagclean")) {
                // A first argument of "clean", "run", "clear" or "now" runs a cleanup at once for
                // any sender; without one, players get the config menu and other senders get a
                // cleanup.
                if (args != null && args.length > 0 && (args[0].equalsIgnoreCase("clean") || args[0].equalsIgnoreCase("run") || args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("now"))) {
                    sender.sendMessage(color("&8[&aAntiLag&8] &7Manual cleanup removed &f" + runAntiLag(true) + " &7old dropped item(s)."));
                    return true;
                }
                if (sender instanceof Player) openAntiLag((Player) sender);
                else sender.sendMessage(color("&8[&aAntiLag&8] &7Manual cleanup removed &f" + runAntiLag(true) + " &7old dropped item(s)."));
                return true;
            }
            // Returning false lets the server print the command's usage text.
            return false;
        } catch (Throwable error) {
            sender.sendMessage(color("&cOmniPanel command failed safely: &7" + error.getMessage()));
            warn("Command " + name + " failed safely: " + error.getMessage());
            return true;
        }
    }

    private boolean killHostiles(CommandSender sender) {
        // Either permission passes, and has also lets operators through.
        if (!has(sender, "omnipanel.hostilekill") && !has(sender, "omnipanel.admin")) {
            sender.sendMessage(color("&cThat command is not available to your rank."));
            return true;
        }
        int killed = 0;
        // Compared with EntityType names as strings, so a name the running server does not know
        // simply never matches instead of failing to load.
        HashSet<String> hostile = new HashSet<String>(Arrays.asList(
                "ZOMBIE","SKELETON","CREEPER","SPIDER","CAVE_SPIDER","ENDERMAN","WITCH","SLIME","MAGMA_CUBE","BLAZE","GHAST","GUARDIAN","ELDER_GUARDIAN","WITHER_SKELETON","PIGLIN_BRUTE","HOGLIN","ZOGLIN","DROWNED","HUSK","STRAY","PHANTOM","PILLAGER","VINDICATOR","EVOKER","RAVAGER","VEX","SHULKER","SILVERFISH","ENDERMITE","BREEZE","BOGGED","WARDEN"));
        for (World world : Bukkit.getWorlds()) {
            // The try around each world means a failure partway through one world skips that
            // world's remaining entities but not the other worlds.
            try {
                for (Entity entity : world.getEntities()) {
                    // Players are excluded even though they are living entities.
                    if (!(entity instanceof LivingEntity) || entity instanceof Player) continue;
                    String type = "";
                    try { type = entity.getType().name(); } catch (Throwable ignored) {}
                    if (!hostile.contains(type)) continue;
                    // Setting health to zero kills through normal death handling; if that throws,
                    // the entity is removed instead, and either way it counts once toward the
                    // total.
                    try { ((LivingEntity) entity).setHealth(0.0D); killed++; }
                    catch (Throwable ignored) { try { entity.remove(); killed++; } catch (Throwable ignored2) {} }
                }
            } catch (Throwable ignored) {}
        }
        sender.sendMessage(color("&8[&bOmniPanel&8] &aKilled &f" + killed + " &ahostile mob(s)."));
        log("HOSTILEKILL", sender.getName() + " killed " + killed + " hostile mob(s)");
        return true;
    }

    private boolean disabledstat(CommandSender sender, String[] args) {
        sender.sendMessage("§cThe old Removed Board GUI was removed because it was not operational.");
        return true;
    }

    private boolean checkHomes(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { sender.sendMessage("Only players can use /checkhomes."); return true; }
        Player player = (Player) sender;
        if (!has(player, "omnipanel.checkhomes") && !has(player, "omnipanel.admin")) {
            player.sendMessage(color("&cYou do not have permission to check homes."));
            return true;
        }
        // One argument, the target's name, is required.
        if (args == null || args.length == 0) {
            player.sendMessage(color("&eUsage: &f/checkhomes <player>"));
            return true;
        }
        // findOffline checks online players by exact name and known offline players ignoring case
        // before its last lookup.
        OfflinePlayer target = findOffline(args[0]);
        if (target == null) {
            player.sendMessage(color("&cThat player was not found in known online/offline players."));
            return true;
        }
        openCheckHomes(player, target);
        return true;
    }

    private boolean inspect(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { sender.sendMessage("Only players can use /inspect."); return true; }
        Player sourcePlayer = (Player) sender;
        if (!has(sender, "omnipanel.inspect") && !has(sender, "omnipanel.admin")) {
            sender.sendMessage(color("&cYou do not have permission to inspect players."));
            return true;
        }
        // Arguments are the view and then the target's exact name; the target must be online.
        if (args == null || args.length < 2) {
            sourcePlayer.sendMessage(color("&eUsage: &f/inspect <inventory|ender> <player>"));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sourcePlayer.sendMessage(color("&cThat player must be online for /inspect."));
            return true;
        }
        // "ender" or "enderchest" in any case picks the ender chest; any other first argument
        // opens the main inventory.
        Inventory inventory = args[0].equalsIgnoreCase("ender") || args[0].equalsIgnoreCase("enderchest")
                ? target.getEnderChest()
                : target.getInventory();
        PaperApiCompat.openInventory(sourcePlayer, inventory);
        log("INSPECT", sourcePlayer.getName() + " inspected " + target.getName() + " " + args[0]);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        String name = command == null ? label : command.getName();
        name = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Suggests known player names for the first argument and, for the inspect command, view
        // names first and online names second.
        if (name.equals("checkhomex")) {
            if (args.length == 1) return match(args[0], knownPlayerNames());
        } else if (name.equals("inspect")) {
            if (args.length == 1) return match(args[0], Arrays.asList("inventory", "ender"));
            if (args.length == 2) return match(args[1], onlineNames());
        }
        return Collections.emptyList();
    }

    private void openDisabledStatRoot(Player player) {
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 27, color("&8OmniPanel &7» &cRemoved Board"));
        inv.setItem(11, item(Material.DIAMOND_SWORD, "&bKills", "&7Click to view top kills."));
        inv.setItem(13, item(Material.SKELETON_SKULL, "&bDeaths", "&7Click to view top deaths."));
        inv.setItem(15, item(Material.CLOCK, "&bPlaytime", "&7Click to view top playtime."));
        PaperApiCompat.openInventory(player, inv);
    }

    /**
     * Reads homes.properties fresh each time, so edits to the file show on the next open without a
     * reload.
     */
    private void openCheckHomes(Player viewer, OfflinePlayer target) {
        File file = new File(data, "homes.properties");
        Properties props = loadProps(file);
        UUID uuid = target == null ? null : target.getUniqueId();
        String name = safeName(target);
        List<HomeEntry> homes = collectHomes(props, uuid);
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, color("&8OmniPanel &7» &bCheck Homes"));
        int slot = 0;
        for (HomeEntry home : homes) {
            // Slots 0..44 hold up to 45 homes in ascending home-number order; the bottom row,
            // slots 45..53, is kept for navigation, with Back at 49.
            if (slot >= 45) break;
            inv.setItem(slot++, item(Material.COMPASS, "&b" + home.name,
                    "&7Player: &f" + name,
                    "&7World: &f" + (home.loc.getWorld() == null ? "unknown" : home.loc.getWorld().getName()),
                    "&7Location: &f" + locText(home.loc),
                    "&aClick to teleport."));
        }
        // With no homes, a barrier in slot 22 says so; clicks on it do nothing because the stored
        // home list is empty.
        if (homes.isEmpty()) {
            inv.setItem(22, item(Material.BARRIER, "&cNo homes found", "&7This player has no saved OmniPanel homes.", "&7Player: &f" + name));
        }
        inv.setItem(49, item(Material.ARROW, "&aBack", "&7Return to Command Center."));
        // The view is stored before the menu opens so the first click already finds it; each
        // home's list index equals the slot of its compass.
        homeViews.put(viewer.getUniqueId(), new HomesView(uuid, name, homes));
        PaperApiCompat.openInventory(viewer, inv);
        log("CHECKHOMES", viewer.getName() + " opened homes for " + name + " homes=" + homes.size());
    }

    /**
     * Keys look like "<uuid>.home.<n>", "<uuid>.home.<n>.location" or "<uuid>.home.<n>.name". For
     * "…home.3.name", removing ".name" leaves 3; for "…home.12.location", cutting at the first dot
     * leaves 12. Suffixes that are not numbers are ignored.
     */
    private List<HomeEntry> collectHomes(Properties props, UUID uuid) {
        List<HomeEntry> out = new ArrayList<HomeEntry>();
        if (props == null || uuid == null) return out;
        String prefix = uuid.toString() + ".home.";
        TreeSet<Integer> slots = new TreeSet<Integer>();
        for (Object keyObject : props.keySet()) {
            String key = String.valueOf(keyObject);
            if (!key.startsWith(prefix)) continue;
            String rest = key.substring(prefix.length());
            if (rest.endsWith(".name")) rest = rest.substring(0, rest.length() - 5);
            if (rest.contains(".")) rest = rest.substring(0, rest.indexOf('.'));
            try { slots.add(Integer.parseInt(rest)); } catch (Throwable ignored) {}
        }
        // Numbers 1..54 are always tried as well, and the TreeSet removes duplicates and sorts, so
        // homes come out in ascending number order.
        for (int i = 1; i <= 54; i++) slots.add(i);
        for (Integer slot : slots) {
            // A bare "<uuid>.home.<n>" value wins over "<uuid>.home.<n>.location" when both are
            // non-blank.
            String locationRaw = firstNonBlank(props.getProperty(prefix + slot), props.getProperty(prefix + slot + ".location"));
            Location loc = null;
            if (locationRaw != null && !locationRaw.trim().isEmpty()) loc = parseLocation(locationRaw);
            // A home whose location is missing, malformed or in a world that is not loaded gets no
            // entry.
            if (loc == null) continue;
            // Without a stored name the label is "Home <n>", e.g. "Home 7"; names are
            // colour-translated before they are stored.
            String name = firstNonBlank(props.getProperty(prefix + slot + ".name"), "Home " + slot);
            out.add(new HomeEntry(slot, color(name), loc));
        }
        return out;
    }

    private void openAntiLag(Player player) {
        Core159Support.openAntiLagConfig(plugin, player);
    }

    void openMaintenance(Player player) {
        // The slot layout must match handleMaintenanceClick: 10 toggles maintenance, 12 to 15
        // start chat edits, 16 toggles the server list, 18 previews and 26 goes back.
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 27, color("&8OmniPanel &7» &eMaintenance Config"));
        inv.setItem(10, item(cfgBool("maintenance.enabled", false) ? Material.LIME_DYE : Material.GRAY_DYE, "&eMaintenance Mode", "&7Click to toggle.", "&7Currently: &f" + (cfgBool("maintenance.enabled", false) ? "ON" : "OFF")));
        inv.setItem(12, item(Material.OAK_SIGN, "&bServer List Line 1", "&7Current: &f" + cfg("server-list.name", cfg("maintenance.motd.line-1", "&c&lMaintenance Mode")), "&7Click, then type it in chat."));
        inv.setItem(13, item(Material.OAK_SIGN, "&bServer List Line 2", "&7Current: &f" + cfg("server-list.content", cfg("maintenance.motd.line-2", "&7Reason: &f{reason} &8| &b{discord}")), "&7Click, then type it in chat."));
        inv.setItem(14, item(Material.WRITABLE_BOOK, "&bReason", "&7Current: &f" + cfg("maintenance.reason", "Server updates"), "&7Click, then type it in chat."));
        inv.setItem(15, item(Material.NAME_TAG, "&bDiscord Link", "&7Current: &f" + cfg("maintenance.discord", ""), "&7Click, then type it in chat."));
        inv.setItem(16, item(cfgBool("server-list.enabled", true) ? Material.LIME_DYE : Material.GRAY_DYE, "&bServer List", "&7Click to toggle.", "&7Currently: &f" + (cfgBool("server-list.enabled", true) ? "ON" : "OFF")));
        inv.setItem(18, item(Material.SPYGLASS, "&bPreview", "&7Show both server list lines."));
        inv.setItem(26, item(Material.ARROW, "&aBack", "&7Return to Command Center."));
        PaperApiCompat.openInventory(player, inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        try {
            // Only clicks made by players are handled.
            if (!(PaperEventCompat.clickedPlayer(event) instanceof Player)) return;
            Player player = PaperEventCompat.clickedPlayer(event);
            String title = "";
            try { title = event.getView() == null ? "" : event.getView().getTitle(); } catch (Throwable ignored) {}
            title = title == null ? "" : title;
            InventoryHolder holder = null;
            try { holder = event.getView() == null ? null : event.getView().getTopInventory().getHolder(); } catch (Throwable ignored) {}
            // Menus of this class are created without a world holder; placed containers and entities can carry any custom name.
            if (holder instanceof BlockState || holder instanceof Entity || holder instanceof DoubleChest) return;
            // Titles are compared after colour codes are stripped and letters lower-cased, so
            // "§8OmniPanel §7» §bCheck Homes" matches "check homes".
            String clean = stripColor(title).toLowerCase(Locale.ROOT);
            if (clean.contains("check homes")) {
                // The whole view is cancelled, the player's own inventory included, so no item can
                // be moved into or out of the homes menu.
                event.setCancelled(true);
                handleCheckHomesClick(player, event.getRawSlot());
                return;
            }
            if (clean.contains("antilag")) {
                event.setCancelled(true);
                // Raw slots below the top inventory's size belong to the menu; higher ones are the
                // player's inventory and are ignored once the click is cancelled.
                if (event.getRawSlot() < event.getView().getTopInventory().getSize()) handleAntiLagClick(player, event.getRawSlot(), event.isRightClick());
                return;
            }
            if (clean.contains("maintenance")) {
                event.setCancelled(true);
                if (event.getRawSlot() < event.getView().getTopInventory().getSize()) handleMaintenanceClick(player, event.getRawSlot());
                return;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A left click lowers a value by 5 and a right click raises it. The interval never drops below
     * 5: at 5, a left click gives max(5, 0) = 5; at 60, a right click gives 65. Minimum age never
     * drops below 1: at 3, a left click gives max(1, -2) = 1. startAntiLag runs again after the
     * toggle and interval changes; an age change only redraws the menu.
     */
    private void handleAntiLagClick(Player player, int slot, boolean right) {
        FileConfiguration config = plugin.getConfig();
        if (slot == 10) {
            config.set("anti-lag.enabled", !cfgBool("anti-lag.enabled", true));
            plugin.saveConfig();
            startAntiLag();
            openAntiLag(player);
        } else if (slot == 12) {
            int current = cfgInt("anti-lag.cleanup-interval-seconds", 60);
            config.set("anti-lag.cleanup-interval-seconds", Math.max(5, current + (right ? 5 : -5)));
            plugin.saveConfig();
            startAntiLag();
            openAntiLag(player);
        } else if (slot == 14) {
            int current = cfgInt("anti-lag.minimum-item-age-seconds", 60);
            config.set("anti-lag.minimum-item-age-seconds", Math.max(1, current + (right ? 5 : -5)));
            plugin.saveConfig();
            openAntiLag(player);
        } else if (slot == 16) {
            player.sendMessage(color("&aAntiLag cleaned &f" + runAntiLag(true) + " &aitem(s)."));
        } else if (slot == 26 || slot == 49) {
            openCommandCenterOrMain(player);
        }
    }

    private void handleMaintenanceClick(Player player, int slot) {
        if (slot == 10) {
            // The toggle is saved and the menu reopened so the dye and ON/OFF text show the new
            // state.
            plugin.getConfig().set("maintenance.enabled", !cfgBool("maintenance.enabled", false));
            plugin.saveConfig();
            openMaintenance(player);
        } else if (slot == 12) {
            promptMaintenance(player, "server-list.name", "&eType the server list NAME / line 1. Use &f{reason}&e or &f{discord}&e if needed. Type &ccancel&e to stop.");
        } else if (slot == 13) {
            promptMaintenance(player, "server-list.content", "&eType the server list CONTENT / line 2. Use &f{reason}&e or &f{discord}&e if needed. Type &ccancel&e to stop.");
        } else if (slot == 14) {
            promptMaintenance(player, "maintenance.reason", "&eType the maintenance reason. Type &ccancel&e to stop.");
        } else if (slot == 15) {
            promptMaintenance(player, "maintenance.discord", "&eType the Discord link. Type &ccancel&e to stop.");
        } else if (slot == 16) {
            plugin.getConfig().set("server-list.enabled", !cfgBool("server-list.enabled", true));
            plugin.saveConfig();
            openMaintenance(player);
        } else if (slot == 18) {
            player.sendMessage(color("&8[&bServer List&8] &fLine 1: &r" + formatServerListLine(cfg("server-list.name", cfg("maintenance.motd.line-1", "&c&lMaintenance Mode")))));
            player.sendMessage(color("&8[&bServer List&8] &fLine 2: &r" + formatServerListLine(cfg("server-list.content", cfg("maintenance.motd.line-2", "&7Reason: &f{reason} &8| &b{discord}")))));
        } else if (slot == 26 || slot == 49) {
            openCommandCenterOrMain(player);
        }
    }

    /**
     * Records which path the next chat line should fill, then closes the menu so the player can
     * type; maintenanceChatInput consumes the record.
     */
    private void promptMaintenance(Player player, String key, String message) {
        try {
            maintenancePrompts.put(player.getUniqueId(), key);
            player.closeInventory();
            player.sendMessage(color(message));
        } catch (Throwable ignored) {}
    }

    private void handleCheckHomesClick(Player player, int slot) {
        // Slots 49 and 53 lead back; any other raw slot is used as an index into the stored home
        // list, so a slot past the list's end does nothing.
        if (slot == 49 || slot == 53) {
            openCommandCenterOrMain(player);
            return;
        }
        HomesView view = homeViews.get(player.getUniqueId());
        if (view == null || slot < 0 || slot >= view.homes.size()) return;
        HomeEntry home = view.homes.get(slot);
        // The world is checked again because it may have been unloaded since the menu was built.
        if (home == null || home.loc == null || home.loc.getWorld() == null) {
            player.sendMessage(color("&cThat home location could not be loaded."));
            return;
        }
        player.closeInventory();
        safeTeleport(player, home.loc);
        player.sendMessage(color("&aTeleported to &f" + view.playerName + "&a's home &f" + home.name + "&a."));
        log("CHECKHOMES", player.getName() + " teleported to " + view.playerName + " home " + home.name + " at " + locText(home.loc));
    }

    /**
     * Loads the target chunk, then teleports through teleportAsync when the player's class has
     * that method, or the blocking teleport otherwise; the async result is not waited for, so the
     * caller's success message goes out right away.
     */
    private void safeTeleport(Player player, Location loc) {
        try {
            if (player == null || loc == null || loc.getWorld() == null) return;
            // load(true) allows the chunk to be generated if it does not exist yet.
            try { loc.getWorld().getChunkAt(loc).load(true); } catch (Throwable ignored) {}
            // Prefer Paper's teleportAsync when the server provides it.
            try {
                Method async = player.getClass().getMethod("teleportAsync", Location.class);
                async.invoke(player, loc);
                return;
            } catch (Throwable ignored) {}
            // Reached only when the reflective lookup or call throws.
            player.teleport(loc);
        } catch (Throwable error) {
            player.sendMessage(color("&cTeleport failed safely: &7" + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage())));
        }
    }

    /**
     * Each logging handler reads its own logger.* switch, which counts as on when the key is
     * missing, and swallows its own errors so logging cannot break the event.
     */
    @EventHandler public void logBreak(BlockBreakEvent e) { try { if (cfgBool("logger.log-block-break", true)) log("BREAK", e.getPlayer().getName() + " broke " + blockText(e.getBlock())); } catch (Throwable ignored) {} }
    @EventHandler public void logPlace(BlockPlaceEvent e) { try { if (cfgBool("logger.log-block-place", true)) log("PLACE", e.getPlayer().getName() + " placed " + blockText(e.getBlock())); } catch (Throwable ignored) {} }
    @EventHandler public void logExplode(EntityExplodeEvent e) { try { if (cfgBool("logger.log-explosions", true)) log("EXPLOSION", e.getEntityType() + " at " + locText(e.getLocation())); } catch (Throwable ignored) {} }
    @EventHandler public void logBlockExplode(BlockExplodeEvent e) { try { if (cfgBool("logger.log-explosions", true)) log("EXPLOSION", "Block explosion at " + blockText(e.getBlock())); } catch (Throwable ignored) {} }
    @EventHandler public void logCmd(PlayerCommandPreprocessEvent e) { try { if (cfgBool("logger.log-commands", true)) log("COMMAND", e.getPlayer().getName() + ": " + e.getMessage()); } catch (Throwable ignored) {} }

    @EventHandler
    public void maintenanceChatInput(AsyncPlayerChatEvent event) {
        try {
            Player player = event.getPlayer();
            if (player == null) return;
            // remove, not get, makes each prompt single-use: the next chat message after this one
            // is ordinary chat again.
            String key = maintenancePrompts.remove(player.getUniqueId());
            if (key == null) return;
            // Cancelling keeps the typed value out of public chat.
            event.setCancelled(true);
            String value = event.getMessage() == null ? "" : event.getMessage().trim();
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override public void run() {
                    try {
                        // "cancel" in any case stops the edit and an empty line is refused; both
                        // reopen the menu without writing anything.
                        if (value.equalsIgnoreCase("cancel")) {
                            player.sendMessage(color("&cServer list edit cancelled."));
                            openMaintenance(player);
                            return;
                        }
                        if (value.isEmpty()) {
                            player.sendMessage(color("&cThat value cannot be empty."));
                            openMaintenance(player);
                            return;
                        }
                        plugin.getConfig().set(key, value);
                        // Edits to the two server-list keys are copied into the MOTD keys, because
                        // maintenanceMotd reads only maintenance.motd.line-1 and line-2.
                        if (key.equals("server-list.name")) plugin.getConfig().set("maintenance.motd.line-1", value);
                        if (key.equals("server-list.content")) plugin.getConfig().set("maintenance.motd.line-2", value);
                        plugin.saveConfig();
                        player.sendMessage(color("&aSaved &f" + key + "&a."));
                        openMaintenance(player);
                    } catch (Throwable ignored) { player.sendMessage(color("&cCould not save that server list setting.")); }
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * A line from a player who still has a recorded prompt is not logged.
     */
    @EventHandler public void logChat(AsyncPlayerChatEvent e) { try { if (maintenancePrompts.containsKey(e.getPlayer().getUniqueId())) return; if (cfgBool("logger.log-chat", true)) log("CHAT", e.getPlayer().getName() + ": " + e.getMessage()); } catch (Throwable ignored) {} }
    @EventHandler public void logJoin(PlayerJoinEvent e) { try { if (cfgBool("logger.log-joins", true)) log("JOIN", e.getPlayer().getName()); } catch (Throwable ignored) {} }
    /**
     * Quits share the logger.log-joins switch with joins.
     */
    @EventHandler public void logQuit(PlayerQuitEvent e) { try { if (cfgBool("logger.log-joins", true)) log("QUIT", e.getPlayer().getName()); } catch (Throwable ignored) {} }
    @EventHandler public void logDeath(PlayerDeathEvent e) { try { if (cfgBool("logger.log-deaths", true)) log("DEATH", e.getEntity().getName() + ": " + e.getDeathMessage()); } catch (Throwable ignored) {} }

    @EventHandler
    public void maintenanceLogin(PlayerLoginEvent e) {
        try {
            if (!cfgBool("maintenance.enabled", false)) return;
            Player p = e.getPlayer();
            if (p != null && (p.hasPermission("omnipanel.maintenance.bypass") || p.hasPermission("omnipanel.admin"))) return;
            e.disallow(PlayerLoginEvent.Result.KICK_OTHER, color(cfg("maintenance.kick-message", "&cServer is in maintenance mode.\n&7Reason: &f{reason}\n&7Discord: &b{discord}").replace("{reason}", cfg("maintenance.reason", "updates")).replace("{discord}", cfg("maintenance.discord", ""))));
        } catch (Throwable ignored) {}
    }

    @EventHandler
    public void maintenanceMotd(ServerListPingEvent e) {
        try {
            if (!cfgBool("maintenance.enabled", false) || !cfgBool("maintenance.motd.enabled", true)) return;
            // The two lines are joined with a newline into one MOTD, and placeholders are filled
            // in before colours are translated.
            e.setMotd(color((cfg("maintenance.motd.line-1", "&c&lMaintenance Mode") + "\n" + cfg("maintenance.motd.line-2", "&7Reason: &f{reason} &8| &b{discord}")).replace("{reason}", cfg("maintenance.reason", "updates")).replace("{discord}", cfg("maintenance.discord", ""))));
        } catch (Throwable ignored) {}
    }

    /**
     * Fills in placeholders but leaves colour codes for the caller to translate; on any failure
     * the raw text comes back unchanged.
     */
    private String formatServerListLine(String raw) {
        try {
            String s = raw == null ? "" : raw;
            s = s.replace("{reason}", cfg("maintenance.reason", "updates"));
            s = s.replace("{discord}", cfg("maintenance.discord", ""));
            return s;
        } catch (Throwable ignored) { return raw == null ? "" : raw; }
    }

    /**
     * Static, so it works without the instance. Keys are case-insensitive; an unknown key gives
     * "", and a non-Player argument gives zero values or "Unknown". PLAY_ONE_MINUTE is counted in
     * ticks, so 72000 ticks / 20 = 3600 seconds, which formats as "1h 0m".
     */
    public static String placeholder(Object rawPlayer, String key) {
        try {
            if (key == null) return "";
            Player player = rawPlayer instanceof Player ? (Player) rawPlayer : null;
            String name = key.toLowerCase(Locale.ROOT);
            if (name.equals("ping")) return String.valueOf(player == null ? 0 : safePing(player));
            if (name.equals("world")) return player == null || player.getWorld() == null ? "Unknown" : worldDisplay(player.getWorld());
            if (name.equals("playtime") || name.equals("playtime_short")) return formatDurationSeconds((player == null ? 0L : statOf(player, Statistic.PLAY_ONE_MINUTE)) / 20L);
            if (name.equals("playtime_ticks")) return String.valueOf(player == null ? 0L : statOf(player, Statistic.PLAY_ONE_MINUTE));
            if (name.equals("playtime_seconds")) return String.valueOf((player == null ? 0L : statOf(player, Statistic.PLAY_ONE_MINUTE)) / 20L);
            if (name.equals("kills") || name.equals("player_kills")) return String.valueOf(player == null ? 0L : statOf(player, Statistic.PLAYER_KILLS));
            if (name.equals("mob_kills") || name.equals("total_kills")) return String.valueOf(player == null ? 0L : statOf(player, Statistic.MOB_KILLS));
            if (name.equals("deaths")) return String.valueOf(player == null ? 0L : statOf(player, Statistic.DEATHS));
            return "";
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Tries the plugin's openCommandCenter, then openMain, and if both fail just closes the
     * inventory.
     */
    private void openCommandCenterOrMain(Player player) {
        try {
            callPrivate("openCommandCenter", player);
            return;
        } catch (Throwable ignored) {}
        try { callPrivate("openMain", player); }
        catch (Throwable ignored) { try { player.closeInventory(); } catch (Throwable ignored2) {} }
    }

    /**
     * getDeclaredMethod looks only at the plugin's own class, not its superclasses, and
     * setAccessible allows a private method to be called; any exception passes to the caller's
     * fallback chain.
     */
    private Object callPrivate(String name, Player player) throws Exception {
        Method method = plugin.getClass().getDeclaredMethod(name, Player.class);
        method.setAccessible(true);
        return method.invoke(plugin, player);
    }

    /**
     * Appends one tab-separated line of timestamp, type and detail; line breaks in the detail
     * become spaces so each entry stays on one line. Any error, a null detail included, is
     * dropped.
     */
    private void log(String type, String detail) {
        if (!cfgBool("logger.enabled", true)) return;
        try {
            File logFile = currentLogFile();
            try (FileWriter writer = new FileWriter(logFile, true); BufferedWriter buffered = new BufferedWriter(writer)) {
                String line;
                synchronized (time) { line = time.format(new Date()) + "\t" + type + "\t" + detail.replace('\n', ' ').replace('\r', ' '); }
                buffered.write(line);
                buffered.newLine();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Starting from the current index, skips each existing file of at least MAX_LOG_DB_BYTES; with
     * logger-001.db full and logger-002.db absent, the index becomes 2 and logger-002.db is
     * returned for FileWriter to create. Numbers are padded to three digits. Any error falls back
     * to logger-fallback.db in the data folder.
     */
    private File currentLogFile() {
        try {
            if (!loggerDir.exists()) loggerDir.mkdirs();
            int idx = Math.max(1, logIndex.get());
            File current = new File(loggerDir, String.format(Locale.ROOT, "logger-%03d.db", idx));
            while (current.exists() && current.length() >= MAX_LOG_DB_BYTES) {
                idx = logIndex.incrementAndGet();
                current = new File(loggerDir, String.format(Locale.ROOT, "logger-%03d.db", idx));
            }
            return current;
        } catch (Throwable ignored) { return new File(data, "logger-fallback.db"); }
    }

    private void warn(String message) {
        try { plugin.getLogger().warning(message); } catch (Throwable ignored) {}
    }

    /**
     * The given default is used when the stored value comes back null or reading fails.
     */
    private String cfg(String path, String def) { try { String v = plugin.getConfig().getString(path); return v == null ? def : v; } catch (Throwable ignored) { return def; } }
    private boolean cfgBool(String path, boolean def) { try { return plugin.getConfig().getBoolean(path, def); } catch (Throwable ignored) { return def; } }
    private int cfgInt(String path, int def) { try { return plugin.getConfig().getInt(path, def); } catch (Throwable ignored) { return def; } }
    /**
     * Null becomes "", so config values can be passed in directly.
     */
    private static String color(String text) { return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text); }
    /**
     * Codes are translated first, so both "&" and "§" forms are stripped.
     */
    private static String stripColor(String text) { return ChatColor.stripColor(color(text)); }
    private static Set<String> upperSet(List<String> values) { HashSet<String> out = new HashSet<String>(); if (values != null) for (String value : values) if (value != null) out.add(value.toUpperCase(Locale.ROOT)); return out; }
    private void sendAll(String message) { try { for (Player p : PaperApiCompat.onlinePlayers()) p.sendMessage(message); } catch (Throwable ignored) {} }

    /**
     * A null material becomes stone; the name and each lore line are colour-translated, and a
     * stack without meta is returned plain.
     */
    private static ItemStack item(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material == null ? Material.STONE : material);
        try {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(color(name));
                List<String> out = new ArrayList<String>();
                if (lore != null) for (String line : lore) out.add(color(line));
                meta.setLore(out);
                PaperApiCompat.setItemMeta(stack, meta);
            }
        } catch (Throwable ignored) {}
        return stack;
    }

    static List<String> onlineNames() {
        ArrayList<String> names = new ArrayList<String>();
        try { for (Player p : PaperApiCompat.onlinePlayers()) names.add(p.getName()); } catch (Throwable ignored) {}
        return names;
    }

    /**
     * Online and offline names go into a case-insensitive sorted set, so names that differ only in
     * case appear once, in alphabetical order.
     */
    private static List<String> knownPlayerNames() {
        TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        try { for (Player p : PaperApiCompat.onlinePlayers()) names.add(p.getName()); } catch (Throwable ignored) {}
        try { for (OfflinePlayer p : Bukkit.getOfflinePlayers()) if (p.getName() != null) names.add(p.getName()); } catch (Throwable ignored) {}
        return new ArrayList<String>(names);
    }

    /**
     * Case-insensitive prefix filter that keeps the original casing; a null or empty input matches
     * every non-null value.
     */
    private static List<String> match(String input, List<String> values) {
        String lower = input == null ? "" : input.toLowerCase(Locale.ROOT);
        ArrayList<String> out = new ArrayList<String>();
        for (String value : values) if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(value);
        return out;
    }

    /**
     * Exact online name first, then a case-insensitive scan of known offline players, then
     * whatever Bukkit.getOfflinePlayer returns for the name; blank input gives null.
     */
    private OfflinePlayer findOffline(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        try { Player online = Bukkit.getPlayerExact(name); if (online != null) return online; } catch (Throwable ignored) {}
        try { for (OfflinePlayer p : Bukkit.getOfflinePlayers()) if (p.getName() != null && p.getName().equalsIgnoreCase(name)) return p; } catch (Throwable ignored) {}
        try { return Bukkit.getOfflinePlayer(name); } catch (Throwable ignored) { return null; }
    }

    /**
     * Falls back to the UUID text for a player whose name is unknown.
     */
    private static String safeName(OfflinePlayer player) {
        if (player == null) return "unknown";
        String name = player.getName();
        return name == null ? player.getUniqueId().toString() : name;
    }

    /**
     * A missing or unreadable file gives empty Properties instead of an error.
     */
    private static Properties loadProps(File file) { Properties props = new Properties(); try { if (file.exists()) try (FileInputStream in = new FileInputStream(file)) { props.load(in); } } catch (Throwable ignored) {} return props; }
    /**
     * Returns the first value with non-whitespace content, or null if there is none.
     */
    private static String firstNonBlank(String... values) { if (values == null) return null; for (String v : values) if (v != null && !v.trim().isEmpty()) return v; return null; }

    /**
     * The format is world, x, y, z and optional yaw and pitch, split on "|" or, when that gives
     * fewer than four parts, on ","; "world|10.5|64|-3" gives yaw and pitch 0. A world that is not
     * loaded, a bad number or too few parts gives null.
     */
    static Location parseLocation(String raw) {
        try {
            if (raw == null || raw.trim().isEmpty()) return null;
            String[] parts = raw.split("\\|");
            if (parts.length < 4) parts = raw.split(",");
            if (parts.length < 4) return null;
            World world = Bukkit.getWorld(parts[0]);
            if (world == null) return null;
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            float yaw = parts.length > 4 ? Float.parseFloat(parts[4]) : 0f;
            float pitch = parts.length > 5 ? Float.parseFloat(parts[5]) : 0f;
            return new Location(world, x, y, z, yaw, pitch);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Uses block coordinates, so x 10.7 shows as 10 and x -0.5 as -1.
     */
    private static String locText(Location loc) { if (loc == null) return "unknown"; return (loc.getWorld() == null ? "unknown" : loc.getWorld().getName()) + " " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ(); }
    private static String blockText(Block block) { try { return block.getType().name() + " at " + locText(block.getLocation()); } catch (Throwable ignored) { return "unknown block"; } }
    /**
     * "nether" is checked before "end", so "world_nether" gives Nether and "world_the_end" gives
     * The End; any other name shows as Overworld.
     */
    private static String worldDisplay(World world) { if (world == null) return "Unknown"; String raw = world.getName().toLowerCase(Locale.ROOT); if (raw.contains("nether")) return "Nether"; if (raw.contains("end")) return "The End"; return "Overworld"; }
    private static int safePing(Player player) { try { return player.getPing(); } catch (Throwable ignored) { return 0; } }
    private static long statOf(OfflinePlayer player, Statistic statistic) { try { return player == null ? 0L : player.getStatistic(statistic); } catch (Throwable ignored) { return 0L; } }
    /**
     * Minutes alone below an hour: 3725 s gives "1h 2m" and 59 s gives "0m".
     */
    private static String formatDurationSeconds(long seconds) { long hours = seconds / 3600L; long minutes = (seconds % 3600L) / 60L; return hours > 0L ? hours + "h " + minutes + "m" : minutes + "m"; }
    /**
     * Operators pass every check; a sender whose check throws counts as denied.
     */
    private static boolean has(CommandSender sender, String permission) { try { return sender.hasPermission(permission) || sender.isOp(); } catch (Throwable ignored) { return false; } }

    /**
     * One home: the number from its key, its colour-translated label and its parsed location.
     */
    private static final class HomeEntry {
        final int slot;
        final String name;
        final Location loc;
        HomeEntry(int slot, String name, Location loc) { this.slot = slot; this.name = name; this.loc = loc; }
    }

    /**
     * Snapshot kept per viewer until their next homes menu replaces it; homes is indexed by menu
     * slot.
     */
    private static final class HomesView {
        final UUID target;
        final String playerName;
        final List<HomeEntry> homes;
        HomesView(UUID target, String playerName, List<HomeEntry> homes) { this.target = target; this.playerName = playerName; this.homes = homes; }
    }
}
