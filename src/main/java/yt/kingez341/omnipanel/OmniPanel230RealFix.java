/*
 * Adds a group of staff and player commands to a Bukkit plugin through one shared object that
 * serves as command executor, tab completer and event listener. register creates that object once,
 * binds the commands, writes the default punishment presets file if it is absent and starts a
 * repeating broadcast scan, so it must run before any command or click reaches this code. Chest
 * menus are built with no holder and remembered per player in maps keyed by UUID, and their clicks
 * come back through onInventoryClick, which matches on the menu title. Settings live in the plugin
 * config and in properties and YAML files in the data folder. Homes, mutes, timelines, sessions
 * and native menus of the host plugin are reached through reflection on its declared members, and
 * many of those reflective failures are swallowed.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared instance created by register; register only assigns it while it is still null.
 */
public final class OmniPanel230RealFix implements Listener, CommandExecutor, TabCompleter {
    static OmniPanel230RealFix instance;
    private final JavaPlugin plugin;
    /**
     * Last Check Homes view opened by each viewer. It holds the target and the exact list of homes
     * drawn into the menu, so a clicked slot maps back to the entry that was shown even if the
     * homes file changes meanwhile.
     */
    private final Map<UUID, HomesView> homeViews = new ConcurrentHashMap<>();
    /**
     * Region whose welcome editor each player last opened; handleWelcomeClick does nothing for a
     * player with no entry here.
     */
    private final Map<UUID, String> welcomeViews = new ConcurrentHashMap<>();
    /**
     * Seats created by /sit, keyed by the rider's UUID. This is the same map object as
     * Core159Support.SITTING_ENTITIES, so entries put or removed here are seen through that field
     * too.
     */
    private final Map<UUID, Entity> sitSeats = Core159Support.SITTING_ENTITIES;
    /**
     * Set to true only after the scheduler call succeeds, so a failed start can be retried through
     * /autobroadcast reload; volatile so a write is seen by other threads.
     */
    private volatile boolean autoBroadcastTaskStarted;

    private OmniPanel230RealFix(JavaPlugin plugin) { this.plugin = plugin; }

    /**
     * Synchronized and guarded by the null check, so a second call or a call with a null plugin
     * does nothing. Command names the plugin does not declare are skipped inside bind instead of
     * stopping registration. The listener is registered last and its failure is only logged, so
     * commands still work when clicks, sneaking and quitting are not received.
     */
    public static synchronized void register(JavaPlugin plugin) {
        if (plugin == null || instance != null) return;
        instance = new OmniPanel230RealFix(plugin);
        instance.bind("checkhomes");
        instance.bind("welcome");
        instance.bind("sit");
        instance.bind("hat");
        instance.bind("head");
        instance.bind("hash");
        instance.bind("autobroadcast");
        instance.bind("punish");
        instance.ensurePunishConfig();
        instance.startAutoBroadcastTask();
        try { plugin.getServer().getPluginManager().registerEvents(instance, plugin); }
        catch (Throwable t) { log(plugin, "18.5.232 listener failed", t); }
    }

    /**
     * plugin.getCommand returns null for names missing from the plugin description; such names are
     * skipped, and any other error is logged so later names are still bound.
     */
    private void bind(String name) {
        try {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) { command.setExecutor(this); command.setTabCompleter(this); }
        } catch (Throwable t) { log(plugin, "Could not bind " + name, t); }
    }

    /**
     * Routing uses the command's registered name, so every alias reaches the same branch; the
     * label is used only when no Command object is passed. Every path returns true, so Bukkit
     * never prints the usage text, and any exception becomes a chat reply plus a warning in the
     * log.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            String name = lower(command == null ? label : command.getName());
            if ("checkhomes".equals(name)) return checkHomes(sender, args);
            if ("welcome".equals(name)) return welcomeCommand(sender, args);
            if ("warn".equals(name)) return openPunishmentGui(sender, args, true);
            if ("mute".equals(name)) return openPunishmentGui(sender, args, false);
            if ("unmute".equals(name)) return unmute(sender, args);
            if ("sit".equals(name) || "siton".equals(name)) return sit(sender, args);
            if ("hash".equals(name) || "hat".equals(name) || "head".equals(name)) return setHelmet(sender);
            if ("autobroadcast".equals(name)) return autoBroadcastCommand(sender, args);
            if ("punish".equals(name)) return punishCommand(sender, args);
            return true;
        } catch (Throwable t) {
            msg(sender, "&cCommand failed safely: &7" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            log(plugin, "/" + label + " failed", t);
            return true;
        }
    }

    /**
     * Each branch filters a fixed or computed candidate list by the typed prefix through starts.
     * Argument positions without a branch, null arguments and any exception all give an empty
     * list.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        try {
            String name = lower(command == null ? label : command.getName());
            // Player suggestions merge online and offline players known to the server, with names
            // that differ only in case listed once.
            if (args != null && args.length == 1 && ("warn".equals(name) || "mute".equals(name) || "unmute".equals(name) || "checkhomes".equals(name))) return starts(args[0], knownPlayerNames());
            if (args != null && args.length == 1 && "welcome".equals(name)) return starts(args[0], Arrays.asList("gui", "status", "test", "on", "off", "join", "enter", "starterkit", "region", "preset", "presets", "message", "title", "subtitle", "actionbar"));
            if (args != null && args.length == 2 && "welcome".equals(name) && ("join".equalsIgnoreCase(args[0]) || "enter".equalsIgnoreCase(args[0]) || "starterkit".equalsIgnoreCase(args[0]))) return starts(args[1], Arrays.asList("on", "off"));
            if (args != null && args.length == 1 && "autobroadcast".equals(name)) return starts(args[0], Arrays.asList("add", "list", "remove", "toggle", "run", "reload", "help"));
            if (args != null && args.length == 1 && "punish".equals(name)) return starts(args[0], knownPlayerNames());
            // The second /punish argument suggests preset names read from punish.config.yml, or a
            // short built-in list when the file cannot be parsed.
            if (args != null && args.length == 2 && "punish".equals(name)) return starts(args[1], punishPresetNames());
            if (args != null && args.length == 2 && "autobroadcast".equals(name) && "add".equalsIgnoreCase(args[0])) return starts(args[1], Arrays.asList("1m", "5m", "15m", "30m", "1h", "daily"));
        } catch (Throwable ignored) { }
        return Collections.emptyList();
    }

    /**
     * Console senders are refused before the permission check because every branch talks to a
     * player. Subcommands that change a value save the config at once. Anything unrecognised, or a
     * known subcommand with too few arguments, falls through and opens the editor for the global
     * region.
     */
    private boolean welcomeCommand(CommandSender sender, String[] args) throws Exception {
        if (!(sender instanceof Player player)) { msg(sender, "&cOnly players can use the welcome editor GUI."); return true; }
        if (!anyPerm(player, "omnipanel.welcome", "omnipanel.admin", "omnipanel.*")) { msg(player, "&cNo permission for /welcome."); return true; }
        if (args != null && args.length >= 1) {
            String action = lower(args[0]);
            if ("on".equals(action) || "enable".equals(action)) { plugin.getConfig().set("region-welcome.enabled", true); plugin.saveConfig(); msg(player, "&aRegion welcome messages are enabled."); return true; }
            if ("off".equals(action) || "disable".equals(action)) { plugin.getConfig().set("region-welcome.enabled", false); plugin.saveConfig(); msg(player, "&cRegion welcome messages are disabled."); return true; }
            if ("status".equals(action)) { sendWelcomeStatus(player); return true; }
            // Without a region argument the preview uses the global texts.
            if ("test".equals(action)) { previewWelcome(player, args.length >= 2 ? cleanRegion(args[1]) : "global"); return true; }
            if (("join".equals(action) || "enter".equals(action) || "starterkit".equals(action)) && args.length >= 2) {
                Boolean enabled = parseToggle(args[1]);
                if (enabled == null) { msg(player, "&eUse: &f/welcome " + action + " <on|off>"); return true; }
                // Example: "/welcome starterkit off" writes false to
                // region-welcome.starter-kit.enabled; "join" and "enter" map to on-join and
                // on-enter. The other flags are only toggled from the menu.
                String path = "join".equals(action) ? "region-welcome.on-join" : "enter".equals(action) ? "region-welcome.on-enter" : "region-welcome.starter-kit.enabled";
                plugin.getConfig().set(path, enabled); plugin.saveConfig();
                msg(player, (enabled ? "&aEnabled " : "&cDisabled ") + "&f" + action + " &7welcome handling.");
                return true;
            }
            if ("region".equals(action) && args.length >= 2) { openWelcomeEditor(player, cleanRegion(args[1])); return true; }
            // Both names pass through cleanRegion, so "/welcome preset Main-Hall Arena" writes the
            // arena preset into region main-hall.
            if (("preset".equals(action) || "presets".equals(action)) && args.length >= 3) {
                String region = cleanRegion(args[1]); String preset = cleanRegion(args[2]);
                if (applyWelcomePreset(region, preset)) { plugin.saveConfig(); msg(player, "&aApplied welcome preset &f" + preset + " &ato region &f" + region + "&a."); openWelcomeEditor(player, region); }
                else msg(player, "&cUnknown welcome preset. Try &fspawn&c, &fmarket&c, &farena&c, &fnether&c, &fend&c, &flobby&c, or &fstaff&c.");
                return true;
            }
            if (("message".equals(action) || "title".equals(action) || "subtitle".equals(action) || "actionbar".equals(action)) && args.length >= 3) {
                // Everything from the third argument on is joined with single spaces into the
                // stored text, under the key welcomeKey gives for the action's name.
                String region = cleanRegion(args[1]); String value = join(args, 2); String path = "message".equals(action) ? "message" : action;
                plugin.getConfig().set(welcomeKey(region, path), value); plugin.saveConfig();
                msg(player, "&aUpdated welcome &f" + path + " &afor region &f" + region + "&a.");
                return true;
            }
        }
        openWelcomeEditor(player, "global");
        return true;
    }

    /**
     * The region is recorded in welcomeViews before the menu opens, since handleWelcomeClick reads
     * it to know which region a clicked slot edits. The slot numbers used here must stay in step
     * with those tested in handleWelcomeClick.
     */
    private void openWelcomeEditor(Player player, String regionRaw) {
        String region = cleanRegion(regionRaw == null ? "global" : regionRaw);
        welcomeViews.put(player.getUniqueId(), region);
        Inventory inv = Bukkit.createInventory(null, 54, color("&8OmniPanel &7» &aWelcome Editor"));
        // Global settings sit directly under region-welcome, any other region under
        // region-welcome.regions.<name>.
        String base = globalRegion(region) ? "region-welcome." : "region-welcome.regions." + region + ".";
        inv.setItem(4, item(Material.COMPASS, "&aWelcome Editor: &f" + region, "&7Edits welcome messages for the selected region.", "&7Use &f/welcome region <name>&7 to switch region.", "&7Placeholders: &f{player} {region} {world}"));
        inv.setItem(10, item(plugin.getConfig().getBoolean("region-welcome.enabled", true) ? Material.LIME_DYE : Material.GRAY_DYE, "&aGlobal Welcome System", "&7Current: &f" + (plugin.getConfig().getBoolean("region-welcome.enabled", true) ? "ON" : "OFF"), "&eClick to toggle globally."));
        inv.setItem(11, item(plugin.getConfig().getBoolean(base + "enabled", true) ? Material.LIME_DYE : Material.GRAY_DYE, "&bThis Region Enabled", "&7Region: &f" + region, "&7Current: &f" + (plugin.getConfig().getBoolean(base + "enabled", true) ? "ON" : "OFF"), "&eClick to toggle this region."));
        // The shown message falls back from the region's own message to
        // region-welcome.default-message and then to a built-in text.
        inv.setItem(12, item(plugin.getConfig().getBoolean("region-welcome.chat.enabled", true) ? Material.WRITABLE_BOOK : Material.BARRIER, "&eChat Lines", "&7Global: &f" + (plugin.getConfig().getBoolean("region-welcome.chat.enabled", true) ? "ON" : "OFF"), "&7Region message: &f" + plugin.getConfig().getString(base + "message", plugin.getConfig().getString("region-welcome.default-message", "&aWelcome to &f{region}&a, &f{player}&a!")), "&eClick to toggle chat messages.", "&7Command: &f/welcome message " + region + " <text>"));
        // The title is read through welcomeKey because the global title lives in title.title,
        // while the subtitle for both global and named regions is read at base plus "subtitle".
        inv.setItem(14, item(plugin.getConfig().getBoolean("region-welcome.title.enabled", true) ? Material.NAME_TAG : Material.BARRIER, "&6Title/SubTitle", "&7Title: &f" + plugin.getConfig().getString(welcomeKey(region, "title"), plugin.getConfig().getString("region-welcome.title.title", "&6&lWelcome to {region}")), "&7Subtitle: &f" + plugin.getConfig().getString(base + "subtitle", plugin.getConfig().getString("region-welcome.title.subtitle", "&fEnjoy your stay, &e{player}&f!")), "&eClick to toggle titles.", "&7Commands: &f/welcome title " + region + " <text>", "&7          &f/welcome subtitle " + region + " <text>"));
        inv.setItem(16, item(plugin.getConfig().getBoolean("region-welcome.actionbar.enabled", true) ? Material.AMETHYST_SHARD : Material.BARRIER, "&dAction Bar", "&7Current: &f" + plugin.getConfig().getString(welcomeKey(region, "actionbar"), plugin.getConfig().getString("region-welcome.actionbar.message", "&e&l{player}&7 entered &6{region}")), "&eClick to toggle actionbar.", "&7Command: &f/welcome actionbar " + region + " <text>"));
        inv.setItem(19, item(plugin.getConfig().getBoolean("region-welcome.on-join", true) ? Material.LIME_DYE : Material.GRAY_DYE, "&aJoin Welcome", "&7Send a welcome when a player joins.", "&7Current: &f" + (plugin.getConfig().getBoolean("region-welcome.on-join", true) ? "ON" : "OFF"), "&eClick to toggle."));
        inv.setItem(20, item(plugin.getConfig().getBoolean("region-welcome.on-enter", true) ? Material.LIME_DYE : Material.GRAY_DYE, "&bRegion Enter Welcome", "&7Send a welcome when entering a region.", "&7Current: &f" + (plugin.getConfig().getBoolean("region-welcome.on-enter", true) ? "ON" : "OFF"), "&eClick to toggle."));
        inv.setItem(21, item(plugin.getConfig().getBoolean("region-welcome.starter-kit.enabled", true) ? Material.CHEST : Material.BARRIER, "&6Starter Kit Welcome", "&7Connect the first-join kit message to this system.", "&7Current: &f" + (plugin.getConfig().getBoolean("region-welcome.starter-kit.enabled", true) ? "ON" : "OFF"), "&eClick to toggle."));
        inv.setItem(22, item(plugin.getConfig().getBoolean("region-welcome.sound.enabled", true) ? Material.NOTE_BLOCK : Material.BARRIER, "&9Sound", "&7Sound: &f" + plugin.getConfig().getString(welcomeKey(region, "sound"), plugin.getConfig().getString("region-welcome.sound.name", "minecraft:entity.player.levelup")), "&eClick to toggle sounds."));
        inv.setItem(23, item(Material.SPYGLASS, "&ePreview Welcome", "&7Preview the configured welcome for &f" + region + "&7.", "&eClick to test without changing anything."));
        // Slots 28 to 34 hold the seven presets in the same order as the array in
        // handleWelcomeClick.
        inv.setItem(28, item(Material.GRASS_BLOCK, "&aPreset: Spawn", "&7Friendly safe-zone welcome.", "&eClick to apply to &f" + region));
        inv.setItem(29, item(Material.EMERALD, "&aPreset: Market", "&7Shop/trading region welcome.", "&eClick to apply to &f" + region));
        inv.setItem(30, item(Material.DIAMOND_SWORD, "&cPreset: Arena", "&7PvP/event arena warning style.", "&eClick to apply to &f" + region));
        inv.setItem(31, item(Material.NETHER_BRICKS, "&4Preset: Nether", "&7Nether danger region style.", "&eClick to apply to &f" + region));
        inv.setItem(32, item(Material.END_STONE, "&5Preset: End", "&7End dimension region style.", "&eClick to apply to &f" + region));
        inv.setItem(33, item(Material.BEACON, "&bPreset: Lobby", "&7Clean network lobby style.", "&eClick to apply to &f" + region));
        inv.setItem(34, item(Material.NETHER_STAR, "&dPreset: Staff", "&7Staff-only/admin area style.", "&eClick to apply to &f" + region));
        inv.setItem(49, item(Material.ARROW, "&aClose", "&7Close this editor."));
        openInventory(player, inv);
    }

    /**
     * Permission is checked on every click, not only when the menu opens. Slot 49 closes and slot
     * 23 previews without saving. Toggles and presets fall through to a config save and a reopen
     * so the lore shows the new values, and any other slot returns without writing.
     */
    private void handleWelcomeClick(Player player, int slot) {
        String region = welcomeViews.get(player.getUniqueId()); if (region == null) return;
        if (!anyPerm(player, "omnipanel.welcome", "omnipanel.admin", "omnipanel.*")) { msg(player, "&cNo permission for /welcome."); return; }
        String base = globalRegion(region) ? "region-welcome." : "region-welcome.regions." + region + ".";
        if (slot == 49) { player.closeInventory(); return; }
        if (slot == 10) toggleConfigBool("region-welcome.enabled", true);
        else if (slot == 11) toggleConfigBool(base + "enabled", true);
        else if (slot == 12) toggleConfigBool("region-welcome.chat.enabled", true);
        else if (slot == 14) toggleConfigBool("region-welcome.title.enabled", true);
        else if (slot == 16) toggleConfigBool("region-welcome.actionbar.enabled", true);
        else if (slot == 19) toggleConfigBool("region-welcome.on-join", true);
        else if (slot == 20) toggleConfigBool("region-welcome.on-enter", true);
        else if (slot == 21) toggleConfigBool("region-welcome.starter-kit.enabled", true);
        else if (slot == 22) toggleConfigBool("region-welcome.sound.enabled", true);
        else if (slot == 23) { previewWelcome(player, region); return; }
        else if (slot >= 28 && slot <= 34) {
            // Example: slot 31 gives index 3, the nether preset.
            String[] presets = {"spawn", "market", "arena", "nether", "end", "lobby", "staff"};
            applyWelcomePreset(region, presets[slot - 28]);
        } else return;
        plugin.saveConfig();
        openWelcomeEditor(player, region);
    }

    /**
     * A missing path reads as the default and is stored inverted, so an absent key with default
     * true becomes false on the first click.
     */
    private void toggleConfigBool(String path, boolean defaultValue) { plugin.getConfig().set(path, !plugin.getConfig().getBoolean(path, defaultValue)); }
    private boolean globalRegion(String region) { return "global".equalsIgnoreCase(region); }
    /**
     * Config path of a region's welcome text. The global region keeps its texts directly under
     * region-welcome, where the join welcome reads them; its title, actionbar and sound sit inside
     * the title, actionbar and sound sections. Other regions use region-welcome.regions.<name>.<key>.
     */
    private String welcomeKey(String region, String key) {
        if (!globalRegion(region)) return "region-welcome.regions." + region + "." + key;
        return "title".equals(key) ? "region-welcome.title.title" : "actionbar".equals(key) ? "region-welcome.actionbar.message" : "sound".equals(key) ? "region-welcome.sound.name" : "region-welcome." + key;
    }
    /**
     * Lowercases and turns every run of characters outside a-z, 0-9, underscore and hyphen into
     * one underscore. Example: "My Spawn!" becomes "my_spawn_"; null or a result that is blank
     * gives "global".
     */
    private String cleanRegion(String value) { String out = value == null ? "global" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_"); return out.isBlank() ? "global" : out; }

    /**
     * Only players may open the menu. The target is resolved by name, and the view opens in normal
     * teleport mode rather than delete mode.
     */
    private boolean checkHomes(CommandSender sender, String[] args) throws Exception {
        if (!(sender instanceof Player viewer)) { msg(sender, "&cOnly players can use /checkhomes."); return true; }
        if (!anyPerm(viewer, "omnipanel.checkhomes", "omnipanel.admin", "omnipanel.*")) { msg(viewer, "&cMissing &fomnipanel.checkhomes&c."); return true; }
        if (args == null || args.length < 1 || isHelp(args[0])) { msg(viewer, "&eUse: &f/checkhomes <online/offline player>"); return true; }
        OfflinePlayer target = resolveOffline(args[0]);
        if (target == null || target.getUniqueId() == null) { msg(viewer, "&cUnknown player: &f" + args[0]); return true; }
        openCheckHomes(viewer, target, false);
        return true;
    }

    /**
     * Reads the homes file afresh on each opening. Homes fill slots from 9 upward, one per entry,
     * and stop before 45, so at most 36 are shown; 45 holds the summary head, 49 the delete-mode
     * switch and 53 the close button. The view is stored after the menu is built and replaces any
     * earlier view of this viewer.
     */
    private void openCheckHomes(Player viewer, OfflinePlayer target, boolean deleteMode) throws Exception {
        Properties homes = loadProps(homesFile());
        List<HomeEntry> entries = collectHomes(homes, target.getUniqueId());
        String playerName = safeName(target, "offline");
        String uuid = target.getUniqueId() == null ? "unknown" : target.getUniqueId().toString();
        Inventory inv = Bukkit.createInventory(null, 54, TITLE_CHECK_HOMES);
        inv.setItem(4, item(Material.COMPASS, "&bBase Info: &f" + playerName, "&7Checking: &f" + playerName, "&7Checked by: &f" + viewer.getName(), "&7UUID: &f" + uuid, "&7Homes database: &f" + homesFile().getName(), "&8Homes below show world + exact XYZ + yaw/pitch.", "&aHover a bed to see all saved home information."));
        int slot = 9;
        for (HomeEntry e : entries) {
            if (slot >= 45) break;
            while (slot == 49 || slot == 53 || slot == 45 || slot == 4) slot++;
            Material mat = deleteMode ? Material.REDSTONE_BLOCK : Material.RED_BED;
            String world = worldName(e.loc);
            int x = block(e.loc.getX()), y = block(e.loc.getY()), z = block(e.loc.getZ());
            String title = (deleteMode ? "&cDelete Home #" : "&aHome #") + e.slot + " &8- &f" + strip(e.name);
            inv.setItem(slot++, item(mat, title, "&8&m------------------------------", "&7This is a real saved /homes entry.", "&7Owner: &f" + playerName, "&7Home Name: &f" + strip(e.name), "&7Home Slot: &f" + e.slot, "&7World/Base: &b" + world, "&7Exact Coordinates:", " &8• &7X: &f" + x, " &8• &7Y: &f" + y, " &8• &7Z: &f" + z, "&7Yaw/Pitch: &f" + Math.round(e.loc.getYaw()) + "&7 / &f" + Math.round(e.loc.getPitch()), "&8&m------------------------------", deleteMode ? "&cClick to permanently delete this home from /homes." : "&eClick to teleport to this base/home."));
        }
        // The barrier at slot 22 is only placed when the list is empty, so it never covers a home.
        if (entries.isEmpty()) inv.setItem(22, item(Material.BARRIER, "&cNo Homes Found", "&7No saved homes found for &f" + playerName, "&7Checked database: &f" + homesFile().getName(), "&7UUID: &f" + uuid));
        inv.setItem(45, item(Material.PLAYER_HEAD, "&bHomes of &f" + playerName, "&7Homes loaded: &f" + entries.size(), "&7Delete Mode: " + (deleteMode ? "&aON" : "&cOFF"), "&7This is only a viewer/control GUI."));
        inv.setItem(49, item(deleteMode ? Material.LIME_DYE : Material.RED_DYE, deleteMode ? "&aDelete Mode: ON" : "&cDelete Mode: OFF", "&7Click to toggle delete mode.", "&7When ON, clicking a home removes it from the real /homes database."));
        inv.setItem(53, item(Material.ARROW, "&aClose", "&7Press Esc or click to close."));
        // The list stored here is the same one drawn above, so the index from homeIndexFromSlot
        // points at the entry under the cursor.
        homeViews.put(viewer.getUniqueId(), new HomesView(target.getUniqueId(), playerName, entries, deleteMode));
        openInventory(viewer, inv);
    }

    /**
     * Runs at HIGHEST priority. Menus are recognised by their title with color codes stripped and
     * lowercased, so changing a title's colors does not break matching but changing its words
     * does. Each matched menu cancels the click first, so items cannot be moved even when the
     * click is not handled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        try {
            if (!(PaperEventCompat.clickedPlayer(event) instanceof Player)) return;
            Player player = PaperEventCompat.clickedPlayer(event);
            String title = event.getView() == null ? "" : strip(event.getView().getTitle()).toLowerCase(Locale.ROOT);
            if (title.contains("check homes")) {
                event.setCancelled(true);
                // Menus built here are created with no holder; an inventory that has one is left
                // unhandled after the click is cancelled.
                if (event.getInventory().getHolder() != null) return;
                handleCheckHomesClick(player, event.getRawSlot());
                return;
            }
            if (title.contains("welcome editor")) {
                event.setCancelled(true);
                if (event.getInventory().getHolder() != null) return;
                handleWelcomeClick(player, event.getRawSlot());
                return;
            }
            // Player Actions menus are matched by a title containing both "player" and "action".
            // The clicked item's display name decides the route, and "warn" is tested before
            // "mute". Only items in the menu itself count.
            if (!title.contains("player") || !title.contains("action") || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;
            // Only items carrying a display name are routed; itemName returns an empty string
            // otherwise, which matches neither branch.
            String name = itemName(event.getCurrentItem()).toLowerCase(Locale.ROOT);
            if (name.contains("warn") || name.contains("staff warning")) {
                event.setCancelled(true);
                // The native menu is a private method of the host plugin, found by its declared
                // name and a single Player parameter; failures reach the outer catch and are
                // logged.
                invokePrivate("openWarnMenu", new Class[]{Player.class}, new Object[]{player});
                msg(player, "&aOpened the native Player Actions warning GUI.");
            } else if (name.contains("mute")) {
                event.setCancelled(true);
                invokePrivate("openMuteMenu", new Class[]{Player.class}, new Object[]{player});
                msg(player, "&aOpened the native Player Actions mute GUI.");
            }
        } catch (Throwable t) { log(plugin, "18.5.232 click route failed", t); }
    }

    /**
     * Slot 49 reopens the same target with delete mode flipped, which also replaces the stored
     * view. In delete mode a home click needs omnipanel.checkhomes.remove, and the menu is redrawn
     * after deleting so the list is reread from disk. Example: raw slot 11 gives index 2, the
     * third home listed.
     */
    private void handleCheckHomesClick(Player player, int slot) throws Exception {
        HomesView view = homeViews.get(player.getUniqueId()); if (view == null) return;
        if (slot == 49) { openCheckHomes(player, Bukkit.getOfflinePlayer(view.target), !view.deleteMode); return; }
        if (slot == 53) { player.closeInventory(); return; }
        int index = homeIndexFromSlot(slot); if (index < 0 || index >= view.homes.size()) return;
        HomeEntry entry = view.homes.get(index);
        if (view.deleteMode) {
            if (!anyPerm(player, "omnipanel.checkhomes.remove", "omnipanel.admin", "omnipanel.*")) { msg(player, "&cMissing &fomnipanel.checkhomes.remove&c."); return; }
            // entry.slot is the home's number in the homes file, not the menu slot.
            deleteHome(view.target, entry.slot);
            msg(player, "&cDeleted &f" + view.playerName + "&c's home &f" + strip(entry.name) + "&c from the real /homes system.");
            openCheckHomes(player, Bukkit.getOfflinePlayer(view.target), true);
            return;
        }
        // Entries whose location has no world are rejected here before the menu closes.
        if (entry.loc == null || entry.loc.getWorld() == null) { msg(player, "&cThat home location could not be loaded."); return; }
        player.closeInventory();
        safeTeleport(player, entry.loc);
        msg(player, "&aTeleported to &f" + view.playerName + "&a's home &f" + strip(entry.name) + "&a at &f" + locText(entry.loc) + "&a.");
    }
    /**
     * Example: slot 9 gives 0, slot 44 gives 35; any slot outside 9 to 44 gives -1, which the
     * caller ignores.
     */
    private int homeIndexFromSlot(int slot) { return slot >= 9 && slot < 45 ? slot - 9 : -1; }

    /**
     * Loads the target chunk first, ignoring any failure there. teleportAsync is looked up on the
     * player's runtime class and used when present; if it is missing or the call throws, the plain
     * teleport is used. Any other failure becomes a chat message instead of an exception.
     */
    private void safeTeleport(Player player, Location location) {
        try {
            if (player == null || location == null || location.getWorld() == null) return;
            try { location.getWorld().getChunkAt(location).load(true); } catch (Throwable ignored) { }
            try {
                Method m = player.getClass().getMethod("teleportAsync", Location.class);
                m.invoke(player, location);
            } catch (Throwable ignored) {
                player.teleport(location);
            }
        } catch (Throwable t) { msg(player, "&cTeleport failed safely: &7" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())); }
    }

    /**
     * Three steps: ask the host plugin's private clearHome to clear the slot, then remove the keys
     * from its cached homesProps when that field holds a Properties, or from a fresh copy of the
     * file otherwise, then write that copy to disk. Non-positive slots and a null UUID do nothing.
     * When the field exists but held no Properties, the freshly loaded copy is placed into it.
     */
    private void deleteHome(UUID uuid, int slot) throws Exception {
        if (uuid == null || slot <= 0) return;
        try {
            Method clear = plugin.getClass().getDeclaredMethod("clearHome", UUID.class, int.class);
            clear.setAccessible(true);
            clear.invoke(plugin, uuid, slot);
        } catch (Throwable ignored) { }
        // Example: slot 2 of a player gives the prefix "<uuid>.home.2", covering the plain key and
        // its dotted subkeys.
        String prefix = uuid.toString() + ".home." + slot;
        Properties cached = null;
        try {
            Field f = plugin.getClass().getDeclaredField("homesProps");
            f.setAccessible(true);
            Object v = f.get(plugin);
            if (v instanceof Properties) cached = (Properties) v;
        } catch (Throwable ignored) { }
        File file = homesFile();
        Properties homes = cached != null ? cached : loadProps(file);
        removeHomeKeys(homes, prefix);
        saveProps(homes, file);
        if (cached == null) {
            try {
                Field f = plugin.getClass().getDeclaredField("homesProps");
                f.setAccessible(true);
                f.set(plugin, homes);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Matching the exact key or the key followed by a dot means removing home.1 leaves home.10
     * untouched. Keys are gathered first and removed afterwards, since changing a Hashtable while
     * iterating its key set makes the fail-fast iterator throw.
     */
    private static void removeHomeKeys(Properties props, String prefix) {
        if (props == null || prefix == null) return;
        ArrayList<Object> remove = new ArrayList<>();
        for (Object key : props.keySet()) {
            String value = String.valueOf(key);
            if (value.equals(prefix) || value.startsWith(prefix + ".")) remove.add(key);
        }
        for (Object key : remove) props.remove(key);
    }

    /**
     * Returns homes in ascending slot order. A null table or UUID gives an empty list.
     */
    private List<HomeEntry> collectHomes(Properties homes, UUID uuid) {
        ArrayList<HomeEntry> out = new ArrayList<>();
        if (homes == null || uuid == null) return out;
        String prefix = uuid.toString() + ".home.";
        // Slots are taken from plain keys (uuid.home.N = world,x,y,z,yaw,pitch)
        // as well as dotted subkeys such as uuid.home.N.location and uuid.home.N.name.
        TreeSet<Integer> slots = new TreeSet<>();
        for (Object k : homes.keySet()) {
            String key = String.valueOf(k);
            if (!key.startsWith(prefix)) continue;
            // Example: key "<uuid>.home.3.name" leaves "3.name", cut to "3"; a key such as
            // "<uuid>.home.main" fails the number parse and is skipped.
            String rest = key.substring(prefix.length());
            int dot = rest.indexOf('.');
            if (dot >= 0) rest = rest.substring(0, dot);
            try { slots.add(Integer.parseInt(rest)); } catch (Throwable ignored) { }
        }
        // The TreeSet counts a slot once even when several keys name it and yields slots in
        // ascending order, which sets the order of the menu.
        for (Integer slot : slots) {
            String base = prefix + slot;
            // The plain key is preferred; the .location subkey is used only when the plain key is
            // missing or blank.
            String packed = firstNonBlank(homes.getProperty(base), homes.getProperty(base + ".location"));
            Location parsed = parseLocation(packed);
            // Homes whose text does not parse or whose world is not loaded are left out, so they
            // neither appear in the menu nor can be deleted from it.
            if (parsed == null || parsed.getWorld() == null) continue;
            // Without a custom name the home is labelled "Home" plus its slot, for example "Home
            // 3".
            String customName = firstNonBlank(homes.getProperty(base + ".name"), "Home " + slot);
            out.add(new HomeEntry(slot, color(customName), parsed));
        }
        return out;
    }


    private File autoBroadcastFile() { return new File(plugin.getDataFolder(), "auto-broadcasts.properties"); }

    /**
     * The broadcast file is read once per command; every subcommand that writes saves the whole
     * table back. Subcommands other than help and reload use the file's keys as <id>.enabled,
     * .interval, .last and .message.
     */
    private boolean autoBroadcastCommand(CommandSender sender, String[] args) throws Exception {
        if (!anyPerm(sender, "omnipanel.broadcast", "omnipanel.autobroadcast", "omnipanel.admin", "omnipanel.*")) {
            msg(sender, "&cMissing &fomnipanel.autobroadcast&c or &fomnipanel.broadcast&c.");
            return true;
        }
        if (args == null || args.length == 0 || isHelp(args[0])) {
            msg(sender, "&6&lAuto Broadcast Setup");
            msg(sender, "&e/setbrodup add <1m|5m|1h|daily> <message>");
            msg(sender, "&e/setbrodup list &7- show all automatic broadcasts");
            msg(sender, "&e/setbrodup toggle <id> &7- enable/disable one broadcast");
            msg(sender, "&e/setbrodup remove <id> &7- delete one broadcast");
            msg(sender, "&e/setbrodup run <id> &7- test-send one now");
            return true;
        }
        String action = lower(args[0]);
        Properties props = loadProps(autoBroadcastFile());
        if ("add".equals(action) || "create".equals(action)) {
            if (args.length < 3) { msg(sender, "&cUse: &f/setbrodup add <1m|5m|1h|daily> <message>"); return true; }
            // Example: "5m" gives 300000 ms; "daily" gives 86400000 ms.
            long interval = parseIntervalMillis(args[1]);
            // Anything under one minute is refused, including text that parses to 0.
            if (interval < 60_000L) { msg(sender, "&cInterval too small. Minimum is &f1m&c."); return true; }
            String message = join(args, 2);
            // The word filter runs on the stored text before saving, and again when the broadcast
            // is sent.
            String blocked = blockedBroadcastWord(message);
            if (blocked != null) { msg(sender, "&cAuto Broadcast blocked by OmniPanel AutoMod. &7Bad word: &f" + blocked); return true; }
            // Ids are generated, never typed by the user, so "add" cannot overwrite an existing
            // entry.
            String id = nextBroadcastId(props);
            props.setProperty(id + ".enabled", "true");
            props.setProperty(id + ".interval", Long.toString(interval));
            // A last-sent time of 0 makes the new entry due on the next scan.
            props.setProperty(id + ".last", "0");
            props.setProperty(id + ".message", message);
            saveProps(props, autoBroadcastFile());
            msg(sender, "&aAuto broadcast &f" + id + " &asaved every &f" + formatInterval(interval) + "&a.");
            return true;
        }
        if ("list".equals(action) || "all".equals(action)) {
            Set<String> ids = broadcastIds(props);
            if (ids.isEmpty()) { msg(sender, "&7No auto broadcasts saved yet. Use &f/setbrodup add 1m <message>&7."); return true; }
            msg(sender, "&6&lAuto Broadcasts &7(" + ids.size() + ")");
            for (String id : ids) {
                boolean enabled = Boolean.parseBoolean(props.getProperty(id + ".enabled", "true"));
                long interval = parseLong(props.getProperty(id + ".interval"), 60_000L);
                String message = props.getProperty(id + ".message", "");
                msg(sender, "&e" + id + " &8| " + (enabled ? "&aON" : "&cOFF") + " &8| &f" + formatInterval(interval) + " &8| &7" + message);
            }
            return true;
        }
        if ("remove".equals(action) || "delete".equals(action)) {
            if (args.length < 2) { msg(sender, "&cUse: &f/setbrodup remove <id>"); return true; }
            // Ids are lowercased to match broadcastIds, which lowercases the part before the first
            // dot.
            String id = args[1].toLowerCase(Locale.ROOT);
            removeBroadcast(props, id);
            saveProps(props, autoBroadcastFile());
            msg(sender, "&cRemoved auto broadcast &f" + id + "&c.");
            return true;
        }
        if ("toggle".equals(action)) {
            if (args.length < 2) { msg(sender, "&cUse: &f/setbrodup toggle <id>"); return true; }
            String id = args[1].toLowerCase(Locale.ROOT);
            // A missing enabled key counts as enabled, so the first toggle of such an entry turns
            // it off.
            boolean now = !Boolean.parseBoolean(props.getProperty(id + ".enabled", "true"));
            props.setProperty(id + ".enabled", Boolean.toString(now));
            saveProps(props, autoBroadcastFile());
            msg(sender, "&aAuto broadcast &f" + id + " &ais now " + (now ? "&aON" : "&cOFF") + "&a.");
            return true;
        }
        if ("run".equals(action) || "test".equals(action)) {
            if (args.length < 2) { msg(sender, "&cUse: &f/setbrodup run <id>"); return true; }
            String id = args[1].toLowerCase(Locale.ROOT);
            String message = props.getProperty(id + ".message", "");
            String blocked = blockedBroadcastWord(message);
            if (blocked != null) { msg(sender, "&cAuto Broadcast blocked by OmniPanel AutoMod. &7Bad word: &f" + blocked); return true; }
            // A blank message is reported as an unknown id. The filter check comes first, but a
            // blank text contains no listed word and passes it.
            if (message.isBlank()) { msg(sender, "&cUnknown auto broadcast id: &f" + id); return true; }
            sendAutoBroadcast(id, message);
            // Recording the manual send as the last-sent time delays the next scheduled send by a
            // full interval.
            props.setProperty(id + ".last", Long.toString(System.currentTimeMillis()));
            saveProps(props, autoBroadcastFile());
            msg(sender, "&aSent auto broadcast &f" + id + "&a.");
            return true;
        }
        if ("reload".equals(action)) {
            // Only starts the scheduler when it is not already running; broadcast settings need no
            // reload because each scan reads the file again.
            startAutoBroadcastTask();
            msg(sender, "&aAuto broadcast scheduler checked and config reloaded from disk.");
            return true;
        }
        msg(sender, "&cUnknown subcommand. Use &f/setbrodup help&c.");
        return true;
    }

    /**
     * The scheduler is reached through reflection. A four-parameter runTaskTimer whose second
     * parameter accepts a Runnable is preferred, otherwise the first four-parameter overload found
     * is used. With a delay of 100 ticks and a period of 400, at the usual 20 ticks per second the
     * first scan runs after 5 seconds and then every 20 seconds.
     */
    private void startAutoBroadcastTask() {
        if (autoBroadcastTaskStarted) return;
        // Errors thrown by a scan are caught inside the task and logged.
        Runnable task = () -> {
            try { tickAutoBroadcasts(); } catch (Throwable t) { log(plugin, "auto broadcast tick failed", t); }
        };
        try {
            Server server = plugin.getServer();
            Object scheduler = server.getClass().getMethod("getScheduler").invoke(server);
            Method best = null;
            for (Method m : scheduler.getClass().getMethods()) {
                if (!"runTaskTimer".equals(m.getName()) || m.getParameterCount() != 4) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 4 && p[1].isAssignableFrom(Runnable.class)) { best = m; break; }
                if (best == null) best = m;
            }
            if (best == null) throw new NoSuchMethodException("runTaskTimer(Plugin,Runnable,long,long)");
            best.setAccessible(true);
            best.invoke(scheduler, plugin, task, 100L, 400L);
            autoBroadcastTaskStarted = true;
            logInfo(plugin, "Auto broadcast scheduler started; optimized scan every 20 seconds.");
        } catch (Throwable t) {
            autoBroadcastTaskStarted = false;
            log(plugin, "auto broadcast scheduler failed", t);
        }
    }

    /**
     * Reads the file on every scan, so edits on disk or by command apply on the next one.
     * Intervals below one minute are raised to one minute, disabled and blank entries are skipped,
     * and the file is written once, only if something was sent.
     */
    private void tickAutoBroadcasts() throws Exception {
        Properties props = loadProps(autoBroadcastFile());
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (String id : broadcastIds(props)) {
            if (!Boolean.parseBoolean(props.getProperty(id + ".enabled", "true"))) continue;
            long interval = Math.max(60_000L, parseLong(props.getProperty(id + ".interval"), 60_000L));
            long last = parseLong(props.getProperty(id + ".last"), 0L);
            String message = props.getProperty(id + ".message", "");
            if (message.isBlank()) continue;
            // Example: interval 300000, last 1000000 and now 1200000 give 200000 < 300000, so
            // nothing is sent yet; at now 1300000 it is sent and last becomes 1300000.
            if (now - last < interval) continue;
            sendAutoBroadcast(id, message);
            props.setProperty(id + ".last", Long.toString(now));
            changed = true;
        }
        if (changed) saveProps(props, autoBroadcastFile());
    }

    /**
     * Filters the text again, so both scheduled and manual sends are checked.
     * broadcast-config.properties is read on each call; the server name falls back to
     * server-list.name in the plugin config and then to "Server". Example: with the default
     * format, server "Hub" and message "Vote!" the colored text is "[Hub] Vote!".
     */
    private void sendAutoBroadcast(String id, String message) {
        String blocked = blockedBroadcastWord(message);
        if (blocked != null) { logInfo(plugin, "Auto broadcast " + id + " blocked by AutoMod word: " + blocked); return; }
        Properties config = loadProps(new File(plugin.getDataFolder(), "broadcast-config.properties"));
        String serverName = config.getProperty("server-name", plugin.getConfig().getString("server-list.name", "Server"));
        if (serverName == null || serverName.isBlank()) serverName = "Server";
        String format = config.getProperty("auto.chat.format", "&8[&b&l{server}&8] &f{message}");
        String finalText = color(format.replace("{server}", serverName).replace("{server_name}", serverName).replace("{id}", id == null ? "broadcast" : id).replace("{message}", message == null ? "" : message));
        int recipients = OmniCompat.broadcastMessage(finalText);
        // A returned count of zero or less is only logged; the entry's last-sent time is still
        // updated by the caller.
        if (recipients <= 0) logInfo(plugin, "Auto broadcast " + id + " had no online recipients.");
    }

    /**
     * The id is the part of a key before its first dot, lowercased; keys with no dot or a leading
     * dot are skipped. Ids sort as strings, so "broadcast10" comes before "broadcast2".
     */
    private Set<String> broadcastIds(Properties props) {
        TreeSet<String> ids = new TreeSet<>();
        if (props == null) return ids;
        for (String key : props.stringPropertyNames()) {
            int dot = key.indexOf('.');
            if (dot <= 0) continue;
            ids.add(key.substring(0, dot).toLowerCase(Locale.ROOT));
        }
        return ids;
    }

    /**
     * Matches the id followed by a dot, case-insensitively, so removing broadcast1 leaves
     * broadcast10 alone. Names are copied into a HashSet before removal so the table can be
     * changed while looping.
     */
    private void removeBroadcast(Properties props, String id) {
        if (props == null || id == null) return;
        String prefix = id.toLowerCase(Locale.ROOT) + ".";
        for (String key : new HashSet<>(props.stringPropertyNames())) {
            if (key.toLowerCase(Locale.ROOT).startsWith(prefix)) props.remove(key);
        }
    }

    /**
     * Picks the smallest unused number: with broadcast1 and broadcast3 saved, the result is
     * broadcast2.
     */
    private String nextBroadcastId(Properties props) {
        int i = 1;
        Set<String> ids = broadcastIds(props);
        while (ids.contains("broadcast" + i)) i++;
        return "broadcast" + i;
    }

    /**
     * Lowercases, drops spaces and reads a number plus suffix. Examples: "30s" gives 30000, "5m"
     * 300000, "2mins" 120000, "10min" 600000, "1hr" 3600000, "2d" 172800000, "500ms" 500. A bare
     * number such as "90" is taken as milliseconds, and text that does not parse gives 0.
     */
    private long parseIntervalMillis(String raw) {
        String in = lower(raw).replace(" ", "");
        if (in.equals("daily") || in.equals("day") || in.equals("1d")) return 24L * 3600L * 1000L;
        // A leading "h" is moved to the end, so "h2" is read as "2h".
        if (in.startsWith("h") && in.length() > 1) in = in.substring(1) + "h";
        long multiplier = 1L;
        String number = in;
        if (in.endsWith("ms")) { number = in.substring(0, in.length() - 2); return Math.max(0L, parseLong(number, 0L)); }
        // The "mins" exclusion keeps "2mins" out of the seconds branch so the minutes branch below
        // can take it.
        if (in.endsWith("s") && !in.endsWith("mins")) { multiplier = 1000L; number = in.substring(0, in.length() - 1); }
        else if (in.endsWith("m") || in.endsWith("min") || in.endsWith("mins")) { multiplier = 60_000L; number = in.replace("mins", "").replace("min", "").replace("m", ""); }
        else if (in.endsWith("h") || in.endsWith("hr") || in.endsWith("hour")) { multiplier = 60L * 60L * 1000L; number = in.replace("hour", "").replace("hr", "").replace("h", ""); }
        else if (in.endsWith("d")) { multiplier = 24L * 60L * 60L * 1000L; number = in.substring(0, in.length() - 1); }
        long n = parseLong(number, 0L);
        // Negative results are clamped to 0; "-5m" gives 0 rather than -300000.
        return Math.max(0L, n * multiplier);
    }

    /**
     * Trims the text and returns the fallback for null, empty or non-numeric input.
     */
    private long parseLong(String raw, long fallback) {
        try { return Long.parseLong(raw == null ? "" : raw.trim()); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Uses the largest unit that divides exactly. Examples: 86400000 gives "1d", 5400000 gives
     * "90m", 90000 gives "90s", and 500 gives "1s" because the result is raised to at least one
     * second.
     */
    private String formatInterval(long ms) {
        if (ms >= 24L * 60L * 60L * 1000L && ms % (24L * 60L * 60L * 1000L) == 0) return (ms / (24L * 60L * 60L * 1000L)) + "d";
        if (ms >= 60L * 60L * 1000L && ms % (60L * 60L * 1000L) == 0) return (ms / (60L * 60L * 1000L)) + "h";
        if (ms >= 60_000L && ms % 60_000L == 0) return (ms / 60_000L) + "m";
        return Math.max(1L, ms / 1000L) + "s";
    }

    /**
     * Joins from index start onward with single spaces; a start past the end or null args gives an
     * empty string.
     */
    private String join(String[] args, int start) { StringBuilder sb = new StringBuilder(); for (int i = start; args != null && i < args.length; i++) { if (sb.length() > 0) sb.append(' '); sb.append(args[i]); } return sb.toString(); }


    /**
     * Uses the host plugin's own homesFile field when it holds a File, so both sides edit the same
     * file; otherwise homes.properties in the data folder.
     */
    private File homesFile() {
        try {
            Field f = plugin.getClass().getDeclaredField("homesFile");
            f.setAccessible(true);
            Object v = f.get(plugin);
            if (v instanceof File) return (File) v;
        } catch (Throwable ignored) {
        }
        return new File(plugin.getDataFolder(), "homes.properties");
    }

    /**
     * A missing file gives an empty table. Read errors are swallowed, keeping whatever was loaded
     * before the error.
     */
    private Properties loadProps(File file) {
        Properties props = new Properties();
        if (file == null || !file.exists()) return props;
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Throwable ignored) {
        }
        return props;
    }

    /**
     * Creates missing parent folders first. Every file written here gets the same header comment,
     * and write errors propagate to the caller.
     */
    private void saveProps(Properties props, File file) throws IOException {
        if (file == null || props == null) return;
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "OmniPanel homes - edited by checkhomes GUI");
        }
    }

    /**
     * Fields are split on "|" when present, otherwise on ",", as world, x, y, z and optional yaw
     * and pitch. Example: "world|10|64|-5" gives yaw and pitch 0. Fewer than four fields, a world
     * that is not loaded or a bad number all give null.
     */
    private Location parseLocation(String packed) {
        if (packed == null || packed.trim().isEmpty()) return null;
        String[] p = packed.contains("|") ? packed.split("\\|") : packed.split(",");
        if (p.length < 4) return null;
        try {
            World world = Bukkit.getWorld(p[0]);
            if (world == null) return null;
            double x = Double.parseDouble(p[1]);
            double y = Double.parseDouble(p[2]);
            double z = Double.parseDouble(p[3]);
            float yaw = p.length > 4 ? Float.parseFloat(p[4]) : 0f;
            float pitch = p.length > 5 ? Float.parseFloat(p[5]) : 0f;
            return new Location(world, x, y, z, yaw, pitch);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only players with the matching command-route permission may use it. With no target it prints
     * help. With a target it stores the selection, then either applies the action directly when
     * more arguments follow or opens the host plugin's native menu.
     */
    private boolean openPunishmentGui(CommandSender sender, String[] args, boolean warn) throws Exception {
        if (!(sender instanceof Player staff)) { msg(sender, "&cOnly players can open the panel punishment GUI."); return true; }
        String node = warn ? "omnipanel.commandroute.warn" : "omnipanel.commandroute.mute";
        if (!anyPerm(staff, node, "omnipanel.admin", "omnipanel.*")) { msg(staff, "&cMissing &f" + node + "&c."); return true; }
        if (args == null || args.length == 0 || isHelp(args[0])) {
            msg(staff, warn ? "&6&lWarn GUI &7→ &f/warn <player> &7opens the native panel warning GUI." : "&6&lMute GUI &7→ &f/mute <player> &7opens the native panel mute GUI.");
            return true;
        }
        OfflinePlayer target = resolveOffline(args[0]);
        if (target == null || target.getUniqueId() == null) { msg(staff, "&cUnknown player: &f" + args[0]); return true; }
        // The selection is stored before any branch, so it is set even when the warn or mute is
        // applied directly.
        setSelectedTarget(staff, target.getUniqueId());
        if (warn && args.length >= 2) return applyWarn(staff, target, join(args, 1));
        // For mute the second argument is the duration and the rest is the reason. Example: "/mute
        // Steve 10m spam" mutes for ten minutes with reason "spam".
        if (!warn && args.length >= 2) return applyMute(staff, target, args[1], args.length >= 3 ? join(args, 2) : "Muted by staff");
        String method = warn ? "openWarnMenu" : "openMuteMenu";
        invokePrivate(method, new Class[]{Player.class}, new Object[]{staff});
        msg(staff, (warn ? "&aOpened native panel warning GUI for &f" : "&aOpened native panel mute GUI for &f") + safeName(target, args[0]));
        return true;
    }

    /**
     * Removes the target's entry from the host plugin's mutedUntil map and asks it to persist mute
     * state; reflective errors are swallowed and the reply is still sent.
     */
    private boolean unmute(CommandSender sender, String[] args) throws Exception {
        if (!anyPerm(sender, "omnipanel.commandroute.unmute", "omnipanel.admin", "omnipanel.*")) { msg(sender, "&cMissing &fomnipanel.commandroute.unmute&c."); return true; }
        if (args == null || args.length == 0) { msg(sender, "&eUse: &f/unmute <player>"); return true; }
        OfflinePlayer target = resolveOffline(args[0]);
        if (target == null || target.getUniqueId() == null) { msg(sender, "&cUnknown player: &f" + args[0]); return true; }
        try {
            Field f = plugin.getClass().getDeclaredField("mutedUntil");
            f.setAccessible(true);
            Object o = f.get(plugin);
            if (o instanceof Map) ((Map<?, ?>) o).remove(target.getUniqueId());
            Method save = plugin.getClass().getDeclaredMethod("saveMuteState"); save.setAccessible(true); save.invoke(plugin);
        } catch (Throwable ignored) { }
        msg(sender, "&aUnmuted &f" + safeName(target, args[0]));
        return true;
    }

    /**
     * Ensures the presets file exists, resolves the target and preset, builds a console command
     * and dispatches it, trying fallback commands if that one is not accepted. The outcome is
     * recorded in the timeline, told to the target when online and reported to the sender.
     */
    private boolean punishCommand(CommandSender sender, String[] args) throws Exception {
        if (!anyPerm(sender, "omnipanel.punish", "omnipanel.admin", "omnipanel.*")) { msg(sender, "&cMissing &fomnipanel.punish&c."); return true; }
        ensurePunishConfig();
        if (args == null || args.length < 2 || isHelp(args[0])) {
            msg(sender, "&eUse: &f/punish <player> <preset> [extra reason]");
            msg(sender, "&7Examples: &f/punish Steve xray &7or &f/punish Steve fly_hack repeated offense");
            msg(sender, "&7Presets: &f" + String.join(", ", firstPunishPresets(12)) + " &8(...100 in punish.config.yml)");
            return true;
        }
        OfflinePlayer target = resolveOffline(args[0]);
        if (target == null || target.getUniqueId() == null) { msg(sender, "&cUnknown player: &f" + args[0]); return true; }
        // Preset names pass through cleanRegion, so "XRAY" becomes "xray".
        String presetKey = cleanRegion(args[1]);
        PunishPreset preset = loadPunishPreset(presetKey);
        if (preset == null) { msg(sender, "&cUnknown preset &f" + presetKey + "&c. Check &fplugins/OmniPanel/punish.config.yml&c."); return true; }
        String extra = args.length >= 3 ? join(args, 2) : "";
        // Example: preset reason "Cheating: xray" with extra "repeated offense" gives "Cheating:
        // xray | repeated offense".
        String reason = preset.reason + (extra == null || extra.isBlank() ? "" : " | " + extra);
        String staff = sender == null ? "Console" : sender.getName();
        String command = buildPunishConsoleCommand(target.getName() == null ? args[0] : target.getName(), preset, reason);
        boolean dispatched = dispatchPunishCommand(command);
        if (!dispatched) dispatched = dispatchPunishFallback(target, args[0], preset, reason);
        // The timeline note records the preset, reason, command and whether any command was
        // accepted, so it is written even when nothing was applied.
        appendTimelineCompat(target.getUniqueId(), safeName(target, args[0]), preset.action, staff, presetKey + " | " + reason + " | command=" + command + " | applied=" + dispatched);
        Player online = Bukkit.getPlayer(target.getUniqueId());
        if (online != null && online.isOnline()) {
            online.sendMessage(color("&cYou were punished for &f" + reason + "&c."));
            // A ban-type preset that no command accepted still removes an online target by kicking
            // them.
            if (("ban".equalsIgnoreCase(preset.action) || "permaban".equalsIgnoreCase(preset.action) || "tempban".equalsIgnoreCase(preset.action)) && !dispatched) {
                try { online.kickPlayer(color("&cPunished: &f" + reason)); } catch (Throwable ignored) { }
            }
        }
        msg(sender, (dispatched ? "&aPunishment applied: &f" : "&cPunishment recorded, but no compatible ban/mute/kick command accepted: &f") + command);
        return true;
    }

    /**
     * A false return from the console dispatch or any exception counts as not applied.
     */
    private boolean dispatchPunishCommand(String command) {
        try { return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Builds an ordered list of alternative commands for the preset's action and stops at the
     * first one the console accepts. Unknown actions use the tempban list, and a missing duration
     * defaults to 7d.
     */
    private boolean dispatchPunishFallback(OfflinePlayer target, String fallbackName, PunishPreset preset, String reason) {
        String who = target != null && target.getName() != null ? target.getName() : fallbackName;
        String action = preset == null || preset.action == null ? "tempban" : preset.action.toLowerCase(Locale.ROOT);
        String duration = preset == null || preset.duration == null ? "7d" : preset.duration;
        // Line breaks are turned into spaces so the reason stays within one command line.
        String safeReason = reason == null || reason.isBlank() ? "Punishment issued" : reason.replace('\n', ' ').replace('\r', ' ');
        ArrayList<String> fallback = new ArrayList<>();
        if ("ban".equals(action) || "permaban".equals(action)) {
            fallback.add("minecraft:ban " + who + " " + safeReason);
            fallback.add("bukkit:ban " + who + " " + safeReason);
            fallback.add("ban " + who + " " + safeReason);
        } else if ("kick".equals(action)) {
            fallback.add("minecraft:kick " + who + " " + safeReason);
            fallback.add("bukkit:kick " + who + " " + safeReason);
            fallback.add("kick " + who + " " + safeReason);
        } else if ("mute".equals(action)) {
            fallback.add("mute " + who + " " + duration + " " + safeReason);
            fallback.add("tempmute " + who + " " + duration + " " + safeReason);
        } else if ("jail".equals(action)) {
            fallback.add("jail " + who + " " + duration + " " + safeReason);
        } else if ("warn".equals(action)) {
            fallback.add("warn " + who + " " + safeReason);
        } else {
            fallback.add("tempban " + who + " " + duration + " " + safeReason);
            fallback.add("ban " + who + " " + safeReason);
            fallback.add("minecraft:ban " + who + " " + safeReason);
        }
        for (String command : fallback) {
            if (dispatchPunishCommand(command)) return true;
        }
        return false;
    }

    /**
     * Example: target Steve with preset action "tempban", duration "14d" and reason "Cheating:
     * xray" gives "tempban Steve 14d Cheating: xray". ban, permaban, kick and warn omit the
     * duration.
     */
    private String buildPunishConsoleCommand(String who, PunishPreset preset, String reason) {
        String safeWho = who == null ? "unknown" : who;
        String safeReason = reason == null ? preset.reason : reason.replace('\n', ' ').replace('\r', ' ');
        String action = preset.action == null ? "tempban" : preset.action.toLowerCase(Locale.ROOT);
        if ("ban".equals(action) || "permaban".equals(action)) return "ban " + safeWho + " " + safeReason;
        if ("kick".equals(action)) return "kick " + safeWho + " " + safeReason;
        if ("mute".equals(action)) return "mute " + safeWho + " " + preset.duration + " " + safeReason;
        if ("jail".equals(action)) return "jail " + safeWho + " " + preset.duration + " " + safeReason;
        if ("warn".equals(action)) return "warn " + safeWho + " " + safeReason;
        return "tempban " + safeWho + " " + preset.duration + " " + safeReason;
    }

    /**
     * Color codes are applied and then stripped, so "&cGrief" is stored as "Grief". Only an online
     * target is messaged and passed to escalation, but the timeline and security log are written
     * for offline targets as well.
     */
    boolean applyWarn(Player staff, OfflinePlayer target, String reasonRaw) {
        String reason = reasonRaw == null || reasonRaw.isBlank() ? "Warning issued" : strip(color(reasonRaw));
        String targetName = safeName(target, "unknown");
        Player online = Bukkit.getPlayer(target.getUniqueId());
        if (online != null && online.isOnline()) {
            online.sendMessage(color("&eYou have been warned by &f" + staff.getName() + "&e. Reason: &f" + reason));
            callMaybeEscalateWarn(staff, online, reason);
        }
        appendTimelineCompat(target.getUniqueId(), targetName, "warn", staff.getName(), reason);
        securityLogCompat("warn", staff.getName(), targetName, reason);
        msg(staff, "&aWarned &f" + targetName + " &afor &f" + reason);
        return true;
    }

    /**
     * The duration goes through parseIntervalMillis; a result of 0, as from unreadable text,
     * becomes 30 minutes. Example: "10m" puts now plus 600000 into mutedUntil and reports "10m".
     */
    private boolean applyMute(Player staff, OfflinePlayer target, String durationRaw, String reasonRaw) {
        String reason = reasonRaw == null || reasonRaw.isBlank() ? "Muted by staff" : strip(color(reasonRaw));
        String targetName = safeName(target, "unknown");
        long millis = parseIntervalMillis(durationRaw == null ? "30m" : durationRaw);
        if (millis <= 0L) millis = 30L * 60L * 1000L;
        try {
            Field f = plugin.getClass().getDeclaredField("mutedUntil");
            f.setAccessible(true);
            Object o = f.get(plugin);
            if (o instanceof Map) ((Map<Object, Object>) o).put(target.getUniqueId(), System.currentTimeMillis() + millis);
            Method save = plugin.getClass().getDeclaredMethod("saveMuteState"); save.setAccessible(true); save.invoke(plugin);
        } catch (Throwable ignored) { }
        Player online = Bukkit.getPlayer(target.getUniqueId());
        if (online != null && online.isOnline()) online.sendMessage(color("&cYou have been muted for &f" + formatInterval(millis) + "&c. Reason: &f" + reason));
        appendTimelineCompat(target.getUniqueId(), targetName, "mute", staff.getName(), reason + " | " + formatInterval(millis));
        securityLogCompat("mute", staff.getName(), targetName, reason);
        msg(staff, "&aMuted &f" + targetName + " &afor &f" + formatInterval(millis) + "&a.");
        return true;
    }

    /**
     * Escalation is handled by the host plugin's private maybeEscalateWarn; when it cannot be
     * found or fails, the warn still completes.
     */
    private void callMaybeEscalateWarn(Player staff, Player target, String reason) {
        try {
            Method m = plugin.getClass().getDeclaredMethod("maybeEscalateWarn", Player.class, Player.class, String.class);
            m.setAccessible(true);
            m.invoke(plugin, staff, target, reason);
        } catch (Throwable ignored) { }
    }

    /**
     * Timeline entries go through the host plugin's private appendTimeline; failures are ignored
     * so the punishment flow continues.
     */
    private void appendTimelineCompat(UUID uuid, String name, String action, String staff, String note) {
        try {
            Method m = plugin.getClass().getDeclaredMethod("appendTimeline", UUID.class, String.class, String.class, String.class, String.class);
            m.setAccessible(true);
            m.invoke(plugin, uuid, name, action, staff, note);
        } catch (Throwable ignored) { }
    }

    /**
     * Security entries go through the host plugin's private securityLog with category, actor,
     * target and detail; failures are ignored.
     */
    private void securityLogCompat(String category, String actor, String target, String detail) {
        try {
            Method m = plugin.getClass().getDeclaredMethod("securityLog", String.class, String.class, String.class, String.class);
            m.setAccessible(true);
            m.invoke(plugin, category, actor, target, detail);
        } catch (Throwable ignored) { }
    }

    private static final class UserEntry { final String name; final UUID uuid; UserEntry(String name, UUID uuid) { this.name = name; this.uuid = uuid; } }

    /**
     * Writes the generated defaults only when the file is missing, so an edited file is never
     * overwritten by this method.
     */
    private void ensurePunishConfig() {
        File configFile = new File(plugin.getDataFolder(), "punish.config.yml");
        if (configFile.exists()) return;
        try {
            File parent = configFile.getParentFile(); if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(configFile)) { out.write(defaultPunishConfig().getBytes(StandardCharsets.UTF_8)); }
        } catch (Throwable t) { log(plugin, "Could not create punish.config.yml", t); }
    }

    /**
     * An unknown key gives null from the parsed map, while a file that cannot be read makes any
     * key return a generated tempban preset.
     */
    private PunishPreset loadPunishPreset(String key) {
        String wanted = cleanRegion(key);
        File configFile = new File(plugin.getDataFolder(), "punish.config.yml");
        try { return parsePunishConfig(configFile).get(wanted); } catch (Throwable ignored) { return defaultPunishPreset(wanted); }
    }

    /**
     * Names come back in file order because the parser fills a LinkedHashMap.
     */
    private List<String> punishPresetNames() {
        try { return new ArrayList<>(parsePunishConfig(new File(plugin.getDataFolder(), "punish.config.yml")).keySet()); }
        catch (Throwable ignored) { return Arrays.asList("xray", "esp", "kill_aura", "fly_hack", "reach", "speed", "phase", "auto_totem", "scaffold", "baritone"); }
    }

    /**
     * The count is clamped to at least 1 and at most the list size; the result is a view of the
     * names list.
     */
    private List<String> firstPunishPresets(int count) { List<String> names = punishPresetNames(); return names.subList(0, Math.min(Math.max(1, count), names.size())); }

    /**
     * Reads a small YAML subset line by line instead of using a YAML library. A line indented by
     * exactly two spaces and ending in ":" starts a preset; four-space lines give its action,
     * duration and reason. Missing fields default to tempban, 7d and the preset's own name.
     * Example: "  reach:" followed by "    duration: 3d" gives tempban, 3d, reason "reach".
     */
    private Map<String, PunishPreset> parsePunishConfig(File file) throws IOException {
        LinkedHashMap<String, PunishPreset> out = new LinkedHashMap<>();
        if (file == null || !file.exists()) {
            for (String id : defaultPresetIds()) out.put(id, defaultPunishPreset(id));
            return out;
        }
        List<String> lines = Files.readAllLines(file.toPath());
        String current = null; String action = null, duration = null, reason = null;
        for (String raw : lines) {
            String line = raw == null ? "" : raw;
            String trimmed = line.trim();
            // The unindented "presets:" line matches neither pattern and is skipped.
            if (line.startsWith("  ") && !line.startsWith("    ") && trimmed.endsWith(":")) {
                // The previous preset is stored when the next header starts; the last one is
                // stored after the loop.
                if (current != null) out.put(current, new PunishPreset(action == null ? "tempban" : action, duration == null ? "7d" : duration, reason == null ? current : reason));
                current = cleanRegion(trimmed.substring(0, trimmed.length() - 1)); action = duration = reason = null;
                continue;
            }
            if (current != null && line.startsWith("    ")) {
                int colon = trimmed.indexOf(':'); if (colon <= 0) continue;
                String key = trimmed.substring(0, colon).trim();
                String value = trimmed.substring(colon + 1).trim();
                // One pair of matching single or double quotes around a value is removed.
                if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) value = value.substring(1, value.length() - 1);
                if ("action".equalsIgnoreCase(key)) action = value;
                if ("duration".equalsIgnoreCase(key)) duration = value;
                if ("reason".equalsIgnoreCase(key)) reason = value;
            }
        }
        if (current != null) out.put(current, new PunishPreset(action == null ? "tempban" : action, duration == null ? "7d" : duration, reason == null ? current : reason));
        // A file with no recognisable presets yields the built-in defaults.
        if (out.isEmpty()) for (String id : defaultPresetIds()) out.put(id, defaultPunishPreset(id));
        return out;
    }

    /**
     * Names containing xray, esp, killaura or kill_aura get 14d and every other name 7d; for
     * example "storage_esp" gets 14d because it contains "esp". The reason replaces underscores
     * with spaces, as in "Cheating: fly hack".
     */
    private PunishPreset defaultPunishPreset(String key) {
        String k = cleanRegion(key);
        String pretty = k.replace('_', ' ');
        String duration = (k.contains("xray") || k.contains("esp") || k.contains("killaura") || k.contains("kill_aura")) ? "14d" : "7d";
        return new PunishPreset("tempban", duration, "Cheating: " + pretty);
    }

    private List<String> defaultPresetIds() {
        return Arrays.asList("xray", "esp", "kill_aura", "aimbot", "triggerbot", "reach", "velocity", "antikb", "fly_hack", "speed", "timer", "phase", "noclip", "jesus", "waterwalk", "spider", "step", "highjump", "longjump", "bhop", "scaffold", "tower", "safe_walk", "auto_clicker", "fast_place", "fast_break", "nuker", "baritone", "auto_mine", "auto_farm", "auto_fish", "auto_totem", "auto_armor", "auto_crystal", "crystal_aura", "bed_aura", "anchor_aura", "surround", "burrow", "packet_fly", "blink", "freecam", "radar", "tracers", "nametags", "chams", "storage_esp", "player_esp", "mob_esp", "cave_finder", "seed_cracker", "dupe_attempt", "bug_abuse", "ghost_hand", "inventory_move", "chest_stealer", "auto_loot", "fast_eat", "regen", "no_slow", "no_fall", "criticals", "boat_fly", "elytra_fly", "entity_speed", "horse_speed", "anti_afk", "macro_abuse", "script_abuse", "vpn_evading_ban", "alt_evading_ban", "griefing", "stealing", "base_finder", "portal_trap", "combat_log", "spawn_kill", "team_grief", "staff_impersonation", "threats", "doxxing", "advertising", "spam_bot", "chat_flood", "filter_bypass", "racism", "slurs", "sexual_content", "scam", "phishing", "malicious_links", "lag_machine", "redstone_lag", "entity_cram_lag", "chunk_ban", "book_ban", "illegal_items", "creative_abuse", "worldedit_abuse", "permission_abuse", "economy_exploit", "crate_exploit", "auction_exploit");
    }

    /**
     * Writes the layout parsePunishConfig reads: two-space headers, four-space fields and reasons
     * in double quotes with inner double quotes turned into single quotes.
     */
    private String defaultPunishConfig() {
        StringBuilder sb = new StringBuilder();
        sb.append("# OmniPanel punishment presets. Edit durations/reasons/actions here.\n");
        sb.append("# Usage: /punish <player> <preset> [extra reason]\n");
        sb.append("presets:\n");
        for (String id : defaultPresetIds()) {
            PunishPreset p = defaultPunishPreset(id);
            sb.append("  ").append(id).append(":\n");
            sb.append("    action: ").append(p.action).append("\n");
            sb.append("    duration: ").append(p.duration).append("\n");
            sb.append("    reason: \"").append(p.reason.replace("\"", "'")).append("\"\n");
        }
        return sb.toString();
    }

    private static final class PunishPreset { final String action, duration, reason; PunishPreset(String action, String duration, String reason) { this.action = action; this.duration = duration; this.reason = reason; } }


    /**
     * Returns false for unknown preset names without touching the config. Texts are written
     * through welcomeKey, so for the global region they land in the global keys, and the caller
     * must save the config. Spawn, market and lobby keep the level-up sound.
     */
    private boolean applyWelcomePreset(String regionRaw, String presetRaw) {
        String region = cleanRegion(regionRaw); String preset = cleanRegion(presetRaw);
        String title; String subtitle; String message; String actionbar; String sound = "minecraft:entity.player.levelup";
        if ("spawn".equals(preset)) { title = "&a&lWelcome to Spawn"; subtitle = "&fStay safe, &e{player}&f!"; message = "&aWelcome to spawn, &f{player}&a!"; actionbar = "&aSafe zone &7• &f{region}"; }
        else if ("market".equals(preset)) { title = "&a&lMarket"; subtitle = "&fBuy, sell, and trade fairly."; message = "&a{player} entered the market."; actionbar = "&2Market &7• &fNo scams, trade safely"; }
        else if ("arena".equals(preset)) { title = "&c&lArena"; subtitle = "&fPvP rules apply here."; message = "&c{player} entered the arena."; actionbar = "&cCombat zone &7• &fBe ready"; sound = "minecraft:entity.ender_dragon.growl"; }
        else if ("nether".equals(preset)) { title = "&4&lNether Zone"; subtitle = "&cDanger ahead, &f{player}&c."; message = "&4{player} entered a Nether region."; actionbar = "&4Nether &7• &cWatch your step"; sound = "minecraft:entity.blaze.ambient"; }
        else if ("end".equals(preset)) { title = "&5&lEnd Region"; subtitle = "&dVoid danger active."; message = "&5{player} entered the End region."; actionbar = "&5End &7• &dDo not fall"; sound = "minecraft:entity.enderman.teleport"; }
        else if ("lobby".equals(preset)) { title = "&b&lServer Lobby"; subtitle = "&fChoose where to go next."; message = "&bWelcome to the lobby, &f{player}&b!"; actionbar = "&bLobby &7• &fUse NPCs or menus"; }
        else if ("staff".equals(preset)) { title = "&d&lStaff Area"; subtitle = "&fAuthorized staff only."; message = "&d{player} entered a staff region."; actionbar = "&dStaff zone &7• &fConfidential"; sound = "minecraft:block.note_block.pling"; }
        else return false;
        // For the global region this path is region-welcome.enabled, so applying a preset there
        // also switches the whole welcome system on.
        plugin.getConfig().set(welcomeKey(region, "enabled"), true);
        plugin.getConfig().set(welcomeKey(region, "message"), message);
        plugin.getConfig().set(welcomeKey(region, "title"), title);
        plugin.getConfig().set(welcomeKey(region, "subtitle"), subtitle);
        plugin.getConfig().set(welcomeKey(region, "actionbar"), actionbar);
        plugin.getConfig().set(welcomeKey(region, "sound"), sound);
        return true;
    }

    /**
     * Acts as a toggle: "off" or "stand", or a seat already recorded, makes the player stand.
     * Otherwise an invisible marker armor stand is spawned under the player, who is added as its
     * passenger and recorded in sitSeats.
     */
    private boolean sit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { msg(sender, "&cOnly players can use /sit."); return true; }
        if (!anyPerm(player, "omnipanel.sit", "omnipanel.admin", "omnipanel.*")) { msg(player, "&cMissing &fomnipanel.sit&c."); return true; }
        try {
            if (args != null && args.length > 0) {
                String action = lower(args[0]);
                if ("off".equals(action) || "stand".equals(action)) { unsit(player, true); return true; }
            }
            if (sitSeats.containsKey(player.getUniqueId())) { unsit(player, true); return true; }
            Location loc = safeSitLocation(player);
            if (loc == null) { msg(player, "&cYou can only /sit on solid ground. &7No sitting in the air, water, lava, or void."); return true; }
            Entity seat = player.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
            if (seat instanceof ArmorStand stand) {
                stand.setVisible(false); stand.setGravity(false); stand.setMarker(true); stand.setInvulnerable(true); stand.setSmall(true);
                try { stand.setCustomNameVisible(false); } catch (Throwable ignored) { }
            }
            seat.addPassenger(player);
            sitSeats.put(player.getUniqueId(), seat);
            msg(player, "&aYou are now sitting. &7Sneak or use &f/sit off&7 to stand.");
        } catch (Throwable t) { msg(player, "&cSit failed safely. Try again on solid ground."); log(plugin, "/sit failed", t); }
        return true;
    }

    /**
     * Sitting needs a player who is on the ground and not flying, a solid block below, a feet
     * block that is neither solid nor water or lava, and no solid block above. Example: standing
     * at (10.7, 64.0, -3.2) gives a seat at (10.5, 63.35, -3.5), centred on the block and lowered
     * 0.65 so the rider sits near floor height.
     */
    private Location safeSitLocation(Player player) {
        try {
            Location loc = player.getLocation(); if (loc == null || loc.getWorld() == null) return null;
            if (player.isFlying() || !player.isOnGround()) return null;
            Block feet = loc.getBlock();
            Material below = feet.getRelative(0, -1, 0).getType();
            Material current = feet.getType();
            Material above = feet.getRelative(0, 1, 0).getType();
            if (below == null || !below.isSolid()) return null;
            if (current == Material.WATER || current == Material.LAVA || current.isSolid() || above.isSolid()) return null;
            Location seat = loc.clone(); seat.setX(Math.floor(loc.getX()) + 0.5); seat.setZ(Math.floor(loc.getZ()) + 0.5); seat.setY(Math.floor(loc.getY()) - 0.65); seat.setYaw(loc.getYaw()); seat.setPitch(0f); return seat;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Dismounts before removing the seat; each step ignores its own errors so one failure does not
     * block the other.
     */
    private void unsit(Player player, boolean message) {
        try { player.leaveVehicle(); } catch (Throwable ignored) { }
        try { Entity seat = sitSeats.remove(player.getUniqueId()); if (seat != null) seat.remove(); } catch (Throwable ignored) { }
        if (message) msg(player, "&aYou are no longer sitting.");
    }

    /**
     * Only the start of sneaking stands a player up; releasing sneak does nothing.
     */
    @EventHandler public void onSneak(PlayerToggleSneakEvent event) { try { if (event.isSneaking()) unsit(event.getPlayer(), false); } catch (Throwable ignored) { } }
    /**
     * Removing the seat on quit keeps no armor stand behind in the world for a player who is gone.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { try { unsit(event.getPlayer(), false); } catch (Throwable ignored) { } }

    /**
     * Swaps the held item with the helmet: the held item goes on the head and the old helmet, or
     * air, goes to the main hand. Helmet access is looked up reflectively on the inventory's
     * runtime class, and any failure is reported in chat and logged.
     */
    private boolean setHelmet(CommandSender sender) {
        if (!(sender instanceof Player player)) { msg(sender, "&cOnly players can use /hat."); return true; }
        if (!anyPerm(player, "omnipanel.hash", "omnipanel.hat", "omnipanel.admin", "omnipanel.*")) { msg(player, "&cMissing &fomnipanel.hash&c or &fomnipanel.hat&c."); return true; }
        try {
            PlayerInventory inv = player.getInventory();
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held == null || held.getType() == null || held.getType() == Material.AIR) { msg(player, "&cHold the item you want to wear, then run &f/hat&c."); return true; }
            Object oldHelmet = null;
            // When getHelmet cannot be read, the hand is emptied after the swap.
            try { oldHelmet = inv.getClass().getMethod("getHelmet").invoke(inv); } catch (Throwable ignored) { }
            Method setHelmet = null;
            for (Method m : inv.getClass().getMethods()) {
                if ("setHelmet".equals(m.getName()) && m.getParameterCount() == 1) { setHelmet = m; break; }
            }
            if (setHelmet == null) { msg(player, "&cYour server API does not expose helmet editing here."); return true; }
            setHelmet.invoke(inv, held);
            if (oldHelmet instanceof ItemStack old) player.getInventory().setItemInMainHand(old); else player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            try { player.updateInventory(); } catch (Throwable ignored) { }
            msg(player, "&aHelmet updated. &7Your old helmet was moved to your hand if you had one.");
        } catch (Throwable t) { msg(player, "&c/hat failed safely. Check console."); log(plugin, "/hat failed", t); }
        return true;
    }

    /**
     * Calls the host plugin's private session(Player) and writes selectedTarget into the returned
     * object; any reflective error leaves the selection unchanged.
     */
    private void setSelectedTarget(Player staff, UUID uuid) {
        try {
            Object ps = call(plugin, "session", new Class[]{Player.class}, new Object[]{staff});
            if (ps == null) return;
            Field f = ps.getClass().getDeclaredField("selectedTarget");
            f.setAccessible(true);
            f.set(ps, uuid);
        } catch (Throwable ignored) { }
    }

    /**
     * getDeclaredMethod only finds methods declared on the plugin's runtime class, not inherited
     * ones; errors are thrown to the caller.
     */
    private Object invokePrivate(String methodName, Class<?>[] types, Object[] args) throws Exception {
        Method m = plugin.getClass().getDeclaredMethod(methodName, types);
        m.setAccessible(true);
        return m.invoke(plugin, args);
    }

    /**
     * Same lookup on any object; it is used to reach the host plugin's session objects.
     */
    private static Object call(Object owner, String methodName, Class<?>[] types, Object[] args) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(methodName, types);
        m.setAccessible(true);
        return m.invoke(owner, args);
    }

    /**
     * Tries an exact online name first, then a case-insensitive match among known offline players,
     * then the server's own name lookup.
     */
    private OfflinePlayer resolveOffline(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        Player online = Bukkit.getPlayerExact(raw); if (online != null) return online;
        try { for (OfflinePlayer p : Bukkit.getOfflinePlayers()) if (p != null && p.getName() != null && p.getName().equalsIgnoreCase(raw)) return p; } catch (Throwable ignored) { }
        try { return Bukkit.getOfflinePlayer(raw); } catch (Throwable ignored) { return null; }
    }

    private List<String> knownPlayerNames() {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try { for (Player p : PaperApiCompat.onlinePlayers()) if (p.getName() != null) names.add(p.getName()); } catch (Throwable ignored) { }
        try { for (OfflinePlayer p : Bukkit.getOfflinePlayers()) if (p != null && p.getName() != null) names.add(p.getName()); } catch (Throwable ignored) { }
        return new ArrayList<>(names);
    }

    /**
     * Filters case-insensitively but returns the candidates in their original case and order; an
     * empty or null prefix keeps all of them.
     */
    private static List<String> starts(String prefix, List<String> values) {
        String p = lower(prefix); ArrayList<String> out = new ArrayList<>();
        for (String v : values) if (lower(v).startsWith(p)) { out.add(v); if (out.size() >= 40) { } }
        return out;
    }

    /**
     * Operators pass without a permission check; a permission check that throws is skipped and the
     * next node is tried.
     */
    private static boolean anyPerm(CommandSender sender, String... perms) {
        if (sender == null) return false;
        try { if (sender.isOp()) return true; } catch (Throwable ignored) { }
        for (String perm : perms) try { if (sender.hasPermission(perm)) return true; } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Null or empty text counts as a help request, as do "help" and "?".
     */
    private static boolean isHelp(String s) { String x = lower(s); return x.isEmpty() || x.equals("help") || x.equals("?"); }
    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
    private static String safeName(OfflinePlayer player, String fallback) { try { return player.getName() == null || player.getName().isBlank() ? fallback : player.getName(); } catch (Throwable t) { return fallback; } }
    /**
     * Returns the first value that is not blank without trimming it, or null when none is.
     */
    private static String firstNonBlank(String... values) { for (String v : values) if (v != null && !v.trim().isEmpty()) return v; return null; }
    private static String worldName(Location loc) { return loc == null || loc.getWorld() == null ? "unknown" : loc.getWorld().getName(); }
    private static String locText(Location loc) { if (loc == null) return "unknown"; return worldName(loc) + " " + block(loc.getX()) + ", " + block(loc.getY()) + ", " + block(loc.getZ()); }
    /**
     * Floors instead of truncating, so -0.5 gives -1 and the block matches the one the location is
     * inside.
     */
    private static int block(double value) { return (int) Math.floor(value); }
    private static String color(String s) { return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s); }
    private static String strip(String s) { return ChatColor.stripColor(s == null ? "" : s); }
    /**
     * Every reply gets the OmniPanel prefix and & color codes translated.
     */
    private static void msg(CommandSender sender, String s) { if (sender != null) sender.sendMessage(color("&8[&bOmniPanel&8] " + s)); }
    private static void log(JavaPlugin plugin, String message, Throwable t) { try { plugin.getLogger().warning(message + ": " + t); } catch (Throwable ignored) { } }
    private static void logInfo(JavaPlugin plugin, String message) { try { plugin.getLogger().info(message); } catch (Throwable ignored) { } }


    /**
     * One saved home: its number in the homes file, its colored display name and its parsed
     * location.
     */
    private static final class HomeEntry {
        final int slot; final String name; final Location loc;
        HomeEntry(int slot, String name, Location loc) { this.slot=slot; this.name=name; this.loc=loc; }
    }
    /**
     * Snapshot taken when the Check Homes menu is drawn; clicks use it and never reread the file.
     */
    private static final class HomesView {
        final UUID target; final String playerName; final List<HomeEntry> homes; final boolean deleteMode;
        HomesView(UUID target, String playerName, List<HomeEntry> homes, boolean deleteMode) { this.target=target; this.playerName=playerName; this.homes=homes; this.deleteMode=deleteMode; }
    }

    /**
     * Strips color codes, lowercases and drops everything but letters and digits before matching,
     * so a listed word split by spaces, symbols or color codes is still found. Matching is by
     * substring, so a listed entry inside a longer word also counts; the first entry found is
     * returned, or null.
     */
    private static String blockedBroadcastWord(String text) {
        String clean = lower(strip(text)).replaceAll("[^a-z0-9]+", "");
        if (clean.isEmpty()) return null;
        String[] blocked = new String[]{"gooning", "goon", "poo6", "po06", "fuck", "fuk", "porn", "porno", "pornhub", "sex", "nude", "nudes"};
        for (String word : blocked) if (clean.contains(word)) return word;
        return null;
    }

    /**
     * onInventoryClick finds this menu by the words "check homes" in its stripped title, so those
     * words must stay in it.
     */
    private static final String TITLE_CHECK_HOMES = color("&8OmniPanel &7» &bCheck Homes");
    private void openInventory(Player player, Inventory inv) { PaperApiCompat.openInventory(player, inv); }
    /**
     * Builds a named item with colored lore, using STONE for a null material. If setting the meta
     * fails, the name and lore are set again through reflection before the meta is applied once
     * more.
     */
    private ItemStack item(Material material, String name, String... lore) { ItemStack stack = new ItemStack(material == null ? Material.STONE : material); try { ItemMeta meta = stack.getItemMeta(); if (meta != null) { ArrayList<String> out = new ArrayList<>(); if (lore != null) for (String line : lore) if (line != null) out.add(color(line)); meta.setDisplayName(color(name == null ? "&fOmniPanel Item" : name)); meta.setLore(out); PaperApiCompat.setItemMeta(stack, meta); } } catch (Throwable t) { try { ItemMeta meta = stack.getItemMeta(); if (meta != null) { Method namem = meta.getClass().getMethod("setDisplayName", String.class); Method lorem = meta.getClass().getMethod("setLore", List.class); ArrayList<String> out = new ArrayList<>(); if (lore != null) for (String line : lore) if (line != null) out.add(color(line)); namem.invoke(meta, color(name == null ? "&fOmniPanel Item" : name)); lorem.invoke(meta, out); PaperApiCompat.setItemMeta(stack, meta); } } catch (Throwable ignored) { log(plugin, "checkhomes item metadata failed", t); } } return stack; }
    /**
     * Returns the display name without color codes, or an empty string when the item, its meta or
     * its name is missing.
     */
    private String itemName(ItemStack stack) { try { if (stack == null || stack.getItemMeta() == null || !stack.getItemMeta().hasDisplayName()) return ""; return strip(stack.getItemMeta().getDisplayName()); } catch (Throwable t) { return ""; } }

    /**
     * Returns true or false for the accepted words and null for anything else, which callers
     * answer with a usage hint.
     */
    private Boolean parseToggle(String raw) {
        if (raw == null) return null;
        String v = lower(raw);
        if ("on".equals(v) || "enable".equals(v) || "enabled".equals(v) || "true".equals(v)) return true;
        if ("off".equals(v) || "disable".equals(v) || "disabled".equals(v) || "false".equals(v)) return false;
        return null;
    }

    /**
     * Reads the same keys as the editor, replaces placeholders and shows the result only to this
     * player, without writing any config. The global region shows as "server" and other names have
     * underscores turned into spaces.
     */
    private void previewWelcome(Player player, String region) {
        region = cleanRegion(region == null ? "global" : region);
        boolean global = globalRegion(region);
        String base = global ? "region-welcome." : "region-welcome.regions." + region + ".";
        String regionName = global ? "server" : region.replace('_', ' ');
        String message = plugin.getConfig().getString(base + "message", plugin.getConfig().getString("region-welcome.default-message", "&aWelcome to &f{region}&a, &f{player}&a!"));
        String title = plugin.getConfig().getString(welcomeKey(region, "title"), plugin.getConfig().getString("region-welcome.title.title", "&6&lWelcome to {region}"));
        String subtitle = plugin.getConfig().getString(base + "subtitle", plugin.getConfig().getString("region-welcome.title.subtitle", "&fEnjoy your stay, &e{player}&f!"));
        String action = plugin.getConfig().getString(welcomeKey(region, "actionbar"), plugin.getConfig().getString("region-welcome.actionbar.message", "&e&l{player}&7 entered &6{region}"));
        message = replaceWelcomePlaceholders(message, player, regionName);
        title = replaceWelcomePlaceholders(title, player, regionName);
        subtitle = replaceWelcomePlaceholders(subtitle, player, regionName);
        action = replaceWelcomePlaceholders(action, player, regionName);
        msg(player, "&8[&aWelcome Preview&8] " + message);
        try {
            // Fade-in 10, stay 50 and fade-out 10 ticks; when this sendTitle signature is missing,
            // title and subtitle are sent as chat.
            player.getClass().getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class).invoke(player, color(title), color(subtitle), 10, 50, 10);
        } catch (Throwable ignored) {
            msg(player, "&6Title: " + title + " &8| &7" + subtitle);
        }
        msg(player, "&dActionbar preview: " + action);
    }

    /**
     * Replaces {player}, {region} and {world}, using "Player", "server" and "world" when values
     * are missing.
     */
    private String replaceWelcomePlaceholders(String text, Player player, String region) {
        return (text == null ? "" : text)
                .replace("{player}", player == null ? "Player" : player.getName())
                .replace("{region}", region == null ? "server" : region)
                .replace("{world}", player == null || player.getWorld() == null ? "world" : player.getWorld().getName());
    }

    /**
     * Prints only the global switches; each unset key reads as ON because every lookup defaults to
     * true.
     */
    private void sendWelcomeStatus(Player player) {
        msg(player, "&aWelcome System &8• &7Global: &f" + (plugin.getConfig().getBoolean("region-welcome.enabled", true) ? "ON" : "OFF"));
        msg(player, "&7Join: &f" + (plugin.getConfig().getBoolean("region-welcome.on-join", true) ? "ON" : "OFF") + " &8| &7Region enter: &f" + (plugin.getConfig().getBoolean("region-welcome.on-enter", true) ? "ON" : "OFF") + " &8| &7Starter kit: &f" + (plugin.getConfig().getBoolean("region-welcome.starter-kit.enabled", true) ? "ON" : "OFF"));
        msg(player, "&7Chat: &f" + (plugin.getConfig().getBoolean("region-welcome.chat.enabled", true) ? "ON" : "OFF") + " &8| &7Title: &f" + (plugin.getConfig().getBoolean("region-welcome.title.enabled", true) ? "ON" : "OFF") + " &8| &7Actionbar: &f" + (plugin.getConfig().getBoolean("region-welcome.actionbar.enabled", true) ? "ON" : "OFF") + " &8| &7Sound: &f" + (plugin.getConfig().getBoolean("region-welcome.sound.enabled", true) ? "ON" : "OFF"));
    }


}
