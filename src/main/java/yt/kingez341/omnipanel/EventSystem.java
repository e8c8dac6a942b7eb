/*
 * Builds a chest-inventory control panel for server events on top of state the host plugin keeps
 * in its own fields and methods, which it reaches by reflection: config.yml event sections, a
 * Properties store of custom templates, a live map of running events and a set of players with the
 * event board on. Each open* method renders one screen and records a ViewState for the player, and
 * onClick routes clicks to the handle* method for that view type. Text input goes through chat:
 * begin* methods park a PendingEdit or a search flag, and onChat consumes it and applies the
 * change.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A single listener instance, created only through register. It keeps all per-player UI state in
 * concurrent collections, so the asynchronous chat handler and the other handlers can share them.
 */
public final class EventSystem implements Listener {
    /**
     * Twenty-one item slots: the inner seven columns of the second, third and fourth rows of a
     * 54-slot chest, whose rows start at 9, 18 and 27. This length is the page size, so 22
     * templates give maxPage (22 - 1) / 21 = 1, which is two pages, with the 22nd template on page
     * two in slot 10.
     */
    private static final int[] TEMPLATE_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    /**
     * The live list and the preset library reuse the same array, so all three grids share one
     * layout and one page size. A change to TEMPLATE_SLOTS changes all of them and must stay clear
     * of the control slots 36 to 53 that the click handlers switch on.
     */
    private static final int[] ACTIVE_SLOTS = TEMPLATE_SLOTS;
    private static final int[] PRESET_SLOTS = TEMPLATE_SLOTS;

    /**
     * Holds the screen each player has open. The click and drag handlers act only when the top
     * inventory is the very Inventory object stored here, which ties each click to the view that
     * built it.
     */
    @SuppressWarnings("rawtypes")
    private final Map<UUID, ViewState> views = new ConcurrentHashMap<>();

    /**
     * Holds the chat input a player owes after clicking an edit control. onChat removes the entry
     * as it reads it, so each prompt is answered once.
     */
    @SuppressWarnings("rawtypes")
    private final Map<UUID, PendingEdit> pendingEdits = new ConcurrentHashMap<>();

    /**
     * Players whose next chat line is a search query. beginSearch and beginEdit each clear the
     * other collection, so a player normally waits on only one kind of input.
     */
    private final Set<UUID> pendingSearches = ConcurrentHashMap.newKeySet();

    /**
     * Holds the time in milliseconds of a player's first Stop All click. A second click within
     * 5000 ms of it fires the stop.
     */
    @SuppressWarnings("rawtypes")
    private final Map<UUID, Long> stopAllConfirmations = new ConcurrentHashMap<>();

    /**
     * Holds first-click times for the double-click quick controls, keyed as player UUID, action
     * and event ID joined by colons, so a pending confirmation for one control or event never
     * confirms another. onQuit removes these keys by their UUID prefix.
     */
    @SuppressWarnings("rawtypes")
    private final Map<String, Long> quickConfirmations = new ConcurrentHashMap<>();

    private final JavaPlugin plugin;

    private EventSystem(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Volatile so that the static API methods, which read it without locking, see the instance
     * published by the synchronized register.
     */
    private static volatile EventSystem instance;

    /**
     * Creates and registers the listener on the first call with a non-null plugin. That plugin is
     * then used for config, logging and reflection for the rest of the run.
     */
    public static synchronized void register(JavaPlugin plugin) {
        if (plugin == null) return;

        // EventSystem must be registered only once.
        if (instance != null) return;

        EventSystem system = new EventSystem(plugin);
        Bukkit.getPluginManager().registerEvents(system, plugin);
        // Published only after registerEvents returns, so isReady turns true only once the
        // listener is hooked up.
        instance = system;
        plugin.getLogger().info("OmniPanel Event Studio enabled with one panel route and the existing event scheduler backend.");
    }

    /**
     * Entry point for the main panel. It accepts any object and returns false when the system is
     * not registered, when the object is not a Player, or when the player lacks every manage
     * permission. Otherwise it opens the first page of templates with no search and returns true.
     */
    public static boolean openForPanel(Object pluginObject) {
        EventSystem current = instance;
        if (current == null || !(pluginObject instanceof Player)) return false;

        Player player = (Player) pluginObject;
        if (!current.canManage(player)) {
            player.sendMessage(color("&cYou do not have permission to manage events."));
            return false;
        }

        current.openMain(player, 0, "");
        return true;
    }

    public static boolean isReady() {
        return instance != null;
    }

    /**
     * Reads the merged config and custom templates fresh on each call. The LinkedHashSet keeps the
     * order that templates returns, which is by color-free display name, ignoring case.
     */
    public static Set<String> getTemplateIdsForApi() {
        EventSystem current = instance;
        if (current == null) return Collections.emptySet();

        Set<String> ids = new LinkedHashSet<>();
        for (EventTemplate template : current.templates("")) {
            ids.add(template.id);
        }
        return Collections.unmodifiableSet(ids);
    }

    /**
     * Copies the keys of the plugin's live event map at call time, so later starts and stops do
     * not appear in a set that was already returned.
     */
    public static Set<String> getActiveEventIdsForApi() {
        EventSystem current = instance;
        if (current == null) return Collections.emptySet();
        return Collections.unmodifiableSet(new LinkedHashSet<>(current.activeEvents().keySet()));
    }

    /**
     * Gate for opening the studio at all. It accepts omnipanel.events and omnipanel.event, which
     * canAction does not, so a player with only those can browse while each guarded action still
     * needs its own node or one of the broad ones.
     */
    private boolean canManage(Player player) {
        return player != null && (
                player.hasPermission("omnipanel.owner.bypass")
                        || player.hasPermission("omnipanel.owner")
                        || player.hasPermission("omnipanel.admin")
                        || player.hasPermission("omnipanel.events")
                        || player.hasPermission("omnipanel.event")
                        || player.hasPermission("omnipanel.events.manage")
        );
    }

    /**
     * Passes a player holding any of the four broad permissions or the given specific one, such as
     * omnipanel.events.edit. A null player always fails.
     */
    private boolean canAction(Player player, String permission) {
        return player != null && (
                player.hasPermission("omnipanel.owner.bypass")
                        || player.hasPermission("omnipanel.owner")
                        || player.hasPermission("omnipanel.admin")
                        || player.hasPermission("omnipanel.events.manage")
                        || player.hasPermission(permission)
        );
    }

    /**
     * Checks canAction and, when it refuses, tells the player which permission node was missing.
     * Callers stop when this returns false.
     */
    private boolean requireAction(Player player, String permission, String action) {
        if (canAction(player, permission)) return true;
        player.sendMessage(color("&cYou do not have permission to " + action + ". &7Required: &f" + permission));
        return false;
    }

    /**
     * Renders the template grid for the requested page and search. Templates are reloaded and
     * filtered on every open, and the page is clamped to 0..maxPage, so a Next or Previous click
     * past either end just reopens the nearest valid page. Each template slot is recorded in a
     * slot-to-ID map stored in the ViewState, and handleMainClick consults that map before its
     * fixed control slots.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void openMain(Player player, int requestedPage, String rawQuery) {
        String query = sanitizeSearch(rawQuery);
        List<EventTemplate> filtered = templates(query);
        // Integer division gives the last page index: 21 templates give 0, 42 give 1 and 43 give
        // 2. An empty list still yields one page.
        int maxPage = filtered.isEmpty() ? 0 : (filtered.size() - 1) / TEMPLATE_SLOTS.length;
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        Inventory inventory = PaperApiCompat.createInventory(
                54,
                "§8Event Studio §7• §6Templates §7(" + (page + 1) + "/" + (maxPage + 1) + ")"
        );
        // PaperApiCompat.createInventory can return null. In that case no view is opened or
        // recorded.
        if (inventory == null) {
            player.sendMessage(color("&cEvent Studio could not create its inventory. Check the console for API compatibility errors."));
            return;
        }
        // Every slot starts as a blank pane so unused positions show filler. Template and control
        // items then overwrite their own slots.
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        Map<Integer, String> slots = new HashMap<>();
        Map<String, Object> active = activeEvents();
        int start = page * TEMPLATE_SLOTS.length;
        // Stops at the slot count or at the end of the filtered list, whichever comes first, so
        // the last page can be partly filled.
        for (int i = 0; i < TEMPLATE_SLOTS.length && start + i < filtered.size(); i++) {
            EventTemplate template = filtered.get(start + i);
            int slot = TEMPLATE_SLOTS[i];
            // Live state is matched by the exact ID key in the plugin's active map, while template
            // lookups elsewhere ignore case.
            boolean live = active.containsKey(template.id);

            List<String> lore = new ArrayList<>();
            lore.add("§7ID: §f" + template.id);
            lore.add("§7Source: §f" + (template.custom ? "Custom/overridden" : "config.yml"));
            lore.add("§7Duration: §f" + formatDuration(template.durationSeconds));
            lore.add("§7Start commands: §f" + template.startCommands.size());
            lore.add("§7End commands: §f" + template.endCommands.size());
            lore.add(live ? "§a● LIVE NOW" : "§8○ Not running");
            lore.add("");
            lore.add("§eClick to open full event controls.");

            inventory.setItem(slot, item(live ? Material.LIME_DYE : template.material,
                    (live ? "&a&l" : "&6&l") + template.displayName, lore));
            slots.put(slot, template.id);
        }

        // Control items sit in fixed slots 36 to 53. These numbers must match the cases in
        // handleMainClick.
        inventory.setItem(36, item(Material.ANVIL, "&aCreate Event Template", Arrays.asList(
                "§7Create a reusable event without editing files.",
                "§eClick, then type: §fname | duration | material"
        )));
        inventory.setItem(37, item(Material.BEACON, "&aLive Event Monitor", Arrays.asList(
                "§7Currently active: §f" + active.size(),
                "§eOpen running events and stop them individually."
        )));
        inventory.setItem(38, item(Material.LODESTONE, "&bSet Event Arena Here", Collections.singletonList(
                "§7Save your current location as the shared event arena."
        )));
        inventory.setItem(39, item(Material.RESPAWN_ANCHOR, "&bSet Event Lobby Here", Collections.singletonList(
                "§7Save your current location as the shared event lobby."
        )));
        inventory.setItem(40, item(Material.COMPASS, "&eTeleport to Arena", locationLore("event-manager.locations.arena")));
        inventory.setItem(41, item(Material.ENDER_PEARL, "&eTeleport to Event Lobby", locationLore("event-manager.locations.lobby")));
        inventory.setItem(42, item(Material.MAP, "&dToggle Live Event Board", Arrays.asList(
                "§7Your board: §f" + (eventBoardEnabled(player) ? "ON" : "OFF"),
                "§eClick to toggle the existing OmniPanel board."
        )));
        inventory.setItem(43, item(Material.OAK_SIGN, query.isBlank() ? "&eSearch Events" : "&eChange Event Search", Arrays.asList(
                query.isBlank() ? "§7Search by ID, name, material or command." : "§7Current search: §f" + query,
                "§eClick, then type in chat."
        )));
        inventory.setItem(44, item(Material.REPEATER, "&bRefresh Event Studio", Collections.singletonList(
                "§7Reload templates and live state."
        )));

        // The arrows at 45 and 53 are drawn only when a neighbouring page exists. The click
        // handler still reacts to those slots and relies on the page clamp above to keep the page
        // in range.
        if (page > 0) {
            inventory.setItem(45, item(Material.ARROW, "&ePrevious Page", Collections.emptyList()));
        }
        inventory.setItem(46, item(Material.BOOKSHELF, "&6Event Preset Library", Arrays.asList(
                "§7Create a ready-to-edit event from",
                "§740 advanced event starting points.",
                "§eClick to browse presets."
        )));
        inventory.setItem(47, item(Material.EMERALD, "&aHow to Play an Event", Arrays.asList(
                "§71. Choose or create a template.",
                "§72. Customize duration and commands.",
                "§73. Click Start and confirm the launch."
        )));
        inventory.setItem(48, item(Material.BOOK, "&6Event Studio", Arrays.asList(
                "§7Templates shown: §f" + filtered.size(),
                "§7Active events: §f" + active.size(),
                "§7Arena: §f" + locationStatus("event-manager.locations.arena"),
                "§7Lobby: §f" + locationStatus("event-manager.locations.lobby"),
                "§8Uses the current OmniPanel event scheduler."
        )));
        inventory.setItem(49, item(Material.ARROW, "&7Back to OmniPanel", Collections.emptyList()));
        inventory.setItem(51, item(Material.NETHER_STAR, "&dAdvanced Quick Controls", Arrays.asList(
                "§7Live event controls, announcements,",
                "§7teleports, rewards and timer changes.",
                "§eClick to open the live monitor."
        )));
        // The clear button appears only while a search is active. A click on slot 50 reopens page
        // one with no query either way.
        if (!query.isBlank()) {
            inventory.setItem(50, item(Material.REDSTONE, "&cClear Event Search", Arrays.asList(
                    "§7Show every configured event again."
            )));
        }
        inventory.setItem(52, item(Material.TNT, "&cStop All Active Events", Arrays.asList(
                "§7Cancels every running event task.",
                "§cClick twice within five seconds to confirm."
        )));
        if (page < maxPage) inventory.setItem(53, item(Material.ARROW, "&eNext Page", Collections.emptyList()));

        // The view is recorded after the inventory opens. onClose drops a view only when the
        // closed inventory is the stored one, so the close event for the screen being replaced can
        // only remove the old entry.
        PaperApiCompat.openInventory(player, inventory);
        views.put(player.getUniqueId(), ViewState.main(page, query, slots, inventory));
    }

    /**
     * Shows the controls for one template, looked up by ID ignoring case. If the template has been
     * removed since the last screen, the player goes back to page one of the main grid. The view
     * stores only the template ID, so each click re-reads the template and picks up edits made
     * elsewhere.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void openDetail(Player player, String eventId) {
        EventTemplate template = findTemplate(eventId);
        if (template == null) {
            player.sendMessage(color("&cThat event template no longer exists."));
            openMain(player, 0, "");
            return;
        }

        // Checked once while rendering. Both the Start/Stop button at slot 10 and the
        // quick-controls entry at slot 28 depend on it.
        boolean live = activeEvents().containsKey(template.id);
        Inventory inventory = PaperApiCompat.createInventory(45, "§8Event Studio §7• §e" + trim(template.displayName, 24));
        if (inventory == null) {
            player.sendMessage(color("&cEvent Studio could not create the event controls inventory."));
            return;
        }
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        inventory.setItem(4, item(live ? Material.LIME_DYE : template.material,
                (live ? "&a&l" : "&6&l") + template.displayName, Arrays.asList(
                "§7ID: §f" + template.id,
                "§7State: §f" + (live ? "LIVE" : "Stopped"),
                "§7Duration: §f" + formatDuration(template.durationSeconds),
                "§7Source: §f" + (template.custom ? "Custom/overridden" : "config.yml")
        )));

        inventory.setItem(10, item(live ? Material.REDSTONE_BLOCK : Material.EMERALD_BLOCK,
                live ? "&cStop This Event" : "&aStart This Event",
                Collections.singletonList(live
                        ? "§7Cancel this event task and remove it from live state."
                        : "§7Run the configured start commands and scheduler.")));
        inventory.setItem(11, item(Material.CLOCK, "&eEdit Duration", Arrays.asList(
                "§7Current: §f" + formatDuration(template.durationSeconds),
                "§eClick, then type for example: §f30m, 2h, 1d"
        )));
        inventory.setItem(12, item(Material.COMMAND_BLOCK, "&aEdit Start Commands",
                commandLore(template.startCommands, "§eSeparate multiple commands with §f;;")));
        inventory.setItem(13, item(Material.CHAIN_COMMAND_BLOCK, "&cEdit End Commands",
                commandLore(template.endCommands, "§eSeparate multiple commands with §f;;")));
        inventory.setItem(14, item(Material.NAME_TAG, "&bEdit Name and Icon", Arrays.asList(
                "§7Current icon: §f" + template.material.name(),
                "§eType: §fname | material"
        )));
        inventory.setItem(15, item(Material.CHEST, "&bCopy Event ID", Arrays.asList(
                "§7Stable ID: §f" + template.id,
                "§eClick to print all event details in chat."
        )));
        inventory.setItem(16, item(Material.REPEATER, "&eReload This Event", Collections.singletonList(
                "§7Re-read config and custom event data."
        )));

        inventory.setItem(19, item(Material.LODESTONE, "&bSet Arena Here", Collections.singletonList(
                "§7Update the shared event arena.")));
        inventory.setItem(20, item(Material.COMPASS, "&eTeleport to Arena", locationLore("event-manager.locations.arena")));
        inventory.setItem(21, item(Material.RESPAWN_ANCHOR, "&bSet Lobby Here", Collections.singletonList(
                "§7Update the shared event lobby.")));
        inventory.setItem(22, item(Material.ENDER_PEARL, "&eTeleport to Lobby", locationLore("event-manager.locations.lobby")));
        inventory.setItem(23, item(Material.MAP, "&dToggle Event Board", Collections.singletonList(
                "§7Current: §f" + (eventBoardEnabled(player) ? "ON" : "OFF"))));

        inventory.setItem(24, item(Material.CHEST_MINECART, "&aDuplicate Event", Arrays.asList(
                "§7Copy this complete event into a new template.",
                "§7Duration, icon and commands are preserved."
        )));
        inventory.setItem(25, item(Material.DAYLIGHT_DETECTOR, "&eCycle Quick Duration", Arrays.asList(
                "§7Current: §f" + formatDuration(template.durationSeconds),
                "§7Cycles: 5m, 10m, 15m, 30m, 1h, 2h."
        )));
        inventory.setItem(26, item(Material.WRITABLE_BOOK, "&bLaunch Summary", Arrays.asList(
                "§7Start commands: §f" + template.startCommands.size(),
                "§7End commands: §f" + template.endCommands.size(),
                "§7Duration: §f" + formatDuration(template.durationSeconds),
                "§eClick to print the full launch plan."
        )));

        if (live) {
            inventory.setItem(28, item(Material.NETHER_STAR, "&dLive Quick Controls", Arrays.asList(
                    "§7Announcements, timer controls, teleports,",
                    "§7reward bursts and safe event shutdown.",
                    "§eClick to control this live event."
            )));
        }

        // Slot 31 means something different for each source: a custom record can be deleted, while
        // a config template is copied into custom storage under the same ID.
        if (template.custom) {
            inventory.setItem(31, item(Material.LAVA_BUCKET, "&cDelete Custom Template", Arrays.asList(
                    "§7Deletes the custom record.",
                    "§7A config.yml event with the same ID will become visible again."
            )));
        } else {
            inventory.setItem(31, item(Material.WRITABLE_BOOK, "&6Create Editable Override", Arrays.asList(
                    "§7Copies this config event into custom storage.",
                    "§7The original config.yml entry is not removed."
            )));
        }
        inventory.setItem(40, item(Material.ARROW, "&7Back to Event Studio", Collections.emptyList()));
        inventory.setItem(44, item(Material.BARRIER, "&cClose", Collections.emptyList()));

        PaperApiCompat.openInventory(player, inventory);
        views.put(player.getUniqueId(), ViewState.detail(template.id, inventory));
    }

    private void openPresetLibrary(Player player) {
        openPresetLibrary(player, 0);
    }

    /**
     * Shows a paged list of the built-in blueprints, with the same 21-slot layout and page clamp
     * as the main grid. Each slot maps to a blueprint ID, not a template ID, and a click on it
     * creates a new custom template.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void openPresetLibrary(Player player, int requestedPage) {
        List<EventBlueprint> blueprints = eventBlueprints();
        int maxPage = blueprints.isEmpty() ? 0 : (blueprints.size() - 1) / PRESET_SLOTS.length;
        int page = Math.max(0, Math.min(requestedPage, maxPage));

        Inventory inventory = PaperApiCompat.createInventory(
                54,
                "§8Event Studio §7• §6Preset Library §7(" + (page + 1) + "/" + (maxPage + 1) + ")"
        );
        if (inventory == null) {
            player.sendMessage(color("&cEvent Studio could not create the preset library."));
            return;
        }
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        Map<Integer, String> slots = new HashMap<>();
        int start = page * PRESET_SLOTS.length;
        for (int i = 0; i < PRESET_SLOTS.length && start + i < blueprints.size(); i++) {
            EventBlueprint blueprint = blueprints.get(start + i);
            int slot = PRESET_SLOTS[i];
            inventory.setItem(slot, item(blueprint.material, "&6&l" + blueprint.name, Arrays.asList(
                    "§7Duration: §f" + formatDuration(blueprint.durationSeconds),
                    "§7Start commands: §f" + blueprint.startCommands.size(),
                    "§7End commands: §f" + blueprint.endCommands.size(),
                    "",
                    "§eClick to create an editable event."
            )));
            slots.put(slot, blueprint.id);
        }

        if (page > 0) inventory.setItem(45, item(Material.ARROW, "&ePrevious Presets", Collections.emptyList()));
        inventory.setItem(48, item(Material.BOOK, "&6Preset Library", Arrays.asList(
                "§7" + blueprints.size() + " advanced starting points.",
                "§7Presets create editable templates and",
                "§7continue using the one current scheduler."
        )));
        inventory.setItem(49, item(Material.ARROW, "&7Back to Event Studio", Collections.emptyList()));
        if (page < maxPage) inventory.setItem(53, item(Material.ARROW, "&eNext Presets", Collections.emptyList()));

        PaperApiCompat.openInventory(player, inventory);
        views.put(player.getUniqueId(), ViewState.presets(page, slots, inventory));
    }

    /**
     * The confirmation step before a start. It shows what the launch will run, and only slot 11 in
     * handleLaunchClick calls the plugin's start method.
     */
    private void openLaunchConfirm(Player player, EventTemplate template) {
        Inventory inventory = PaperApiCompat.createInventory(27, "§8Event Studio §7• §aLaunch");
        if (inventory == null) {
            player.sendMessage(color("&cEvent Studio could not create the launch confirmation."));
            return;
        }
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        inventory.setItem(11, item(Material.LIME_CONCRETE, "&aConfirm Event Launch", Arrays.asList(
                "§7Event: §f" + template.displayName,
                "§7Duration: §f" + formatDuration(template.durationSeconds),
                "§7Start commands: §f" + template.startCommands.size(),
                "§7End commands: §f" + template.endCommands.size(),
                "§aClick to start this event now."
        )));
        inventory.setItem(13, item(template.material, "&6" + template.displayName, Arrays.asList(
                "§7ID: §f" + template.id,
                "§7Uses the existing OmniPanel scheduler."
        )));
        inventory.setItem(15, item(Material.BARRIER, "&cCancel Launch", Collections.singletonList(
                "§7Return without starting the event."
        )));

        PaperApiCompat.openInventory(player, inventory);
        views.put(player.getUniqueId(), ViewState.launch(template.id, inventory));
    }

    /**
     * Lists running events from the plugin's live map, sorted by ID ignoring case. The display
     * name and end time are read reflectively from each entry. When those fields are missing, the
     * name falls back to a prettified ID and the end time to 0.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void openActive(Player player, int requestedPage) {
        Map<String, Object> active = activeEvents();
        ArrayList<String> ids = new ArrayList<>(active.keySet());
        ids.sort(String.CASE_INSENSITIVE_ORDER);
        int maxPage = ids.isEmpty() ? 0 : (ids.size() - 1) / ACTIVE_SLOTS.length;
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        Inventory inventory = PaperApiCompat.createInventory(54, "§8Event Studio §7• §aLive §7(" + (page + 1) + "/" + (maxPage + 1) + ")");
        if (inventory == null) {
            player.sendMessage(color("&cEvent Studio could not create the live events inventory."));
            return;
        }
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        Map<Integer, String> slots = new HashMap<>();
        int start = page * ACTIVE_SLOTS.length;
        for (int i = 0; i < ACTIVE_SLOTS.length && start + i < ids.size(); i++) {
            String id = ids.get(start + i);
            Object eventInfo = active.get(id);
            // Remaining seconds are (endAt - now) / 1000, floored at 0. An entry 90 500 ms from
            // its end shows 90s, and an entry without an endAt field shows 0s.
            long remaining = Math.max(0L, (longField(eventInfo, "endAt", 0L) - System.currentTimeMillis()) / 1000L);
            String name = stringField(eventInfo, "displayName", pretty(id));
            int slot = ACTIVE_SLOTS[i];
            inventory.setItem(slot, item(Material.LIME_DYE, "&a&l" + name, Arrays.asList(
                    "§7ID: §f" + id,
                    "§7Remaining: §f" + formatDuration(remaining),
                    "§eClick to open controls."
            )));
            slots.put(slot, id);
        }
        // Slot 22 is inside the grid, so this placeholder appears only when no event was placed
        // there.
        if (ids.isEmpty()) {
            inventory.setItem(22, item(Material.GRAY_DYE, "&7No Active Events", Collections.singletonList(
                    "§7Start an event from the template library."
            )));
        }
        if (page > 0) inventory.setItem(45, item(Material.ARROW, "&ePrevious Page", Collections.emptyList()));
        inventory.setItem(48, item(Material.REPEATER, "&bRefresh", Collections.singletonList(
                "§7Refresh remaining times and live state.")));
        inventory.setItem(49, item(Material.ARROW, "&7Back to Templates", Collections.emptyList()));
        inventory.setItem(52, item(Material.TNT, "&cStop All Active Events", Collections.singletonList(
                "§cClick twice within five seconds to confirm."
        )));
        if (page < maxPage) inventory.setItem(53, item(Material.ARROW, "&eNext Page", Collections.emptyList()));

        PaperApiCompat.openInventory(player, inventory);
        views.put(player.getUniqueId(), ViewState.active(page, slots, inventory));
    }

    /**
     * Needs both a template and a live entry for the ID. If either is gone, the player lands on
     * the live list instead. The buttons marked for two clicks go through confirmQuick in
     * handleQuickClick.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void openQuickControls(Player player, String eventId) {
        EventTemplate template = findTemplate(eventId);
        Object eventInfo = activeEvents().get(eventId);
        if (template == null || eventInfo == null) {
            player.sendMessage(color("&eThat event is no longer active."));
            openActive(player, 0);
            return;
        }
        long remaining = Math.max(0L, (longField(eventInfo, "endAt", 0L) - System.currentTimeMillis()) / 1000L);
        Inventory inventory = PaperApiCompat.createInventory(54, "§8Event Studio §7• §dQuick Controls");
        if (inventory == null) {
            player.sendMessage(color("&cCould not create the quick controls inventory."));
            return;
        }
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        inventory.setItem(4, item(Material.NETHER_STAR, "&d&l" + template.displayName, Arrays.asList(
                "§7ID: §f" + template.id,
                "§7Remaining: §f" + formatDuration(remaining),
                "§7Arena: §f" + locationStatus("event-manager.locations.arena"),
                "§7Lobby: §f" + locationStatus("event-manager.locations.lobby")
        )));
        inventory.setItem(10, item(Material.BELL, "&6Announce Event Live", Collections.singletonList(
                "§7Broadcast the live event and arena direction.")));
        inventory.setItem(11, item(Material.CLOCK, "&eAnnounce 60-Second Warning", Collections.singletonList(
                "§7Broadcast a one-minute event warning.")));
        inventory.setItem(12, item(Material.COMPASS, "&bTeleport Yourself to Arena", locationLore("event-manager.locations.arena")));
        inventory.setItem(13, item(Material.ENDER_EYE, "&bTeleport Everyone to Arena", Arrays.asList(
                "§7Moves all online players to the arena.", "§cClick twice within five seconds.")));
        inventory.setItem(14, item(Material.ENDER_PEARL, "&bTeleport Everyone to Lobby", Arrays.asList(
                "§7Moves all online players to the event lobby.", "§cClick twice within five seconds.")));

        inventory.setItem(19, item(Material.LIME_DYE, "&aExtend by 5 Minutes", Collections.singletonList(
                "§7Reschedules the existing event end task.")));
        inventory.setItem(20, item(Material.EMERALD, "&aExtend by 15 Minutes", Collections.singletonList(
                "§7Reschedules the existing event end task.")));
        inventory.setItem(21, item(Material.REDSTONE, "&cShorten by 5 Minutes", Collections.singletonList(
                "§7Never reduces below twenty seconds.")));
        inventory.setItem(22, item(Material.COMMAND_BLOCK, "&eReplay Start Commands", Arrays.asList(
                "§7Runs this template's start commands again.", "§cClick twice within five seconds.")));
        inventory.setItem(23, item(Material.DROPPER, "&6Run Reward / Drop Burst", Arrays.asList(
                "§7Runs configured reward commands for all", "§7online players using safe placeholders.")));
        inventory.setItem(24, item(Material.CHAIN_COMMAND_BLOCK, "&eGraceful End", Arrays.asList(
                "§7Runs end commands, broadcasts the ending,", "§7then removes the active event.")));
        inventory.setItem(25, item(Material.TNT, "&cForce Stop", Arrays.asList(
                "§7Stops without running end commands.", "§cClick twice within five seconds.")));

        inventory.setItem(28, item(Material.MAP, "&dToggle Your Event Board", Collections.singletonList(
                "§7Current: §f" + (eventBoardEnabled(player) ? "ON" : "OFF"))));
        inventory.setItem(31, item(Material.WRITABLE_BOOK, "&bEvent Details", Collections.singletonList(
                "§7Print complete commands and timing in chat.")));
        inventory.setItem(40, item(Material.ARROW, "&7Back to Event", Collections.emptyList()));
        inventory.setItem(44, item(Material.BARRIER, "&cClose", Collections.emptyList()));

        PaperApiCompat.openInventory(player, inventory);
        views.put(player.getUniqueId(), ViewState.quick(eventId, inventory));
    }

    /**
     * Runs at HIGHEST priority. Once the top inventory matches the stored view, it cancels the
     * whole click, including clicks in the player's own inventory below, so no item can be taken
     * or placed. Only raw slots inside the top inventory are passed on to the per-view handler.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        ViewState state = views.get(player.getUniqueId());
        // Comparing by reference ties the click to the Inventory object built for this view. Any
        // other open inventory is left alone.
        if (state == null || state.inventory == null || event.getView().getTopInventory() != state.inventory) return;

        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or above the top inventory's size belong to the player's own inventory, and
        // negative values come from clicks outside the window.
        if (slot < 0 || slot >= state.inventory.getSize()) return;

        if (state.type == ViewType.MAIN) {
            handleMainClick(player, state, slot);
        } else if (state.type == ViewType.DETAIL) {
            handleDetailClick(player, state, slot);
        } else if (state.type == ViewType.ACTIVE) {
            handleActiveClick(player, state, slot);
        } else if (state.type == ViewType.PRESETS) {
            handlePresetClick(player, state, slot);
        } else if (state.type == ViewType.LAUNCH) {
            handleLaunchClick(player, state, slot);
        } else if (state.type == ViewType.QUICK) {
            handleQuickClick(player, state, slot);
        }
    }

    /**
     * Template slots are checked first, through the map saved at render time, and any other slot
     * falls through to the fixed controls. Most actions then reopen the same page and query so
     * that counts and toggles redraw.
     */
    private void handleMainClick(Player player, ViewState state, int slot) {
        String eventId = state.slots.get(slot);
        if (eventId != null) {
            openDetail(player, eventId);
            return;
        }

        switch (slot) {
            case 36:
                // Creation starts a chat prompt with an empty event ID. applyEdit handles CREATE
                // on its own path and does not look up a template.
                if (requireAction(player, "omnipanel.events.edit", "create event templates")) {
                    beginEdit(player, "", EditType.CREATE,
                            "&eType: &fname | duration | material &7(example: &fDrop Party | 15m | CHEST&7). Type &fcancel &7to stop.");
                }
                break;
            case 37: openActive(player, 0); break;
            case 38:
                if (requireAction(player, "omnipanel.events.edit", "change event locations")) {
                    saveLocation(player, "event-manager.locations.arena");
                    openMain(player, state.page, state.query);
                }
                break;
            case 39:
                if (requireAction(player, "omnipanel.events.edit", "change event locations")) {
                    saveLocation(player, "event-manager.locations.lobby");
                    openMain(player, state.page, state.query);
                }
                break;
            case 40: teleportToLocation(player, "event-manager.locations.arena"); break;
            case 41: teleportToLocation(player, "event-manager.locations.lobby"); break;
            case 42:
                // The board toggle is a plugin method reached by reflection. If it fails, the
                // failure is only logged and the screen is still redrawn.
                invokeBackend("toggleEventBoard", new Class<?>[]{Player.class}, player);
                openMain(player, state.page, state.query);
                break;
            case 43: beginSearch(player); break;
            case 44: openMain(player, state.page, state.query); break;
            case 45: openMain(player, state.page - 1, state.query); break;
            case 46: openPresetLibrary(player, 0); break;
            case 47:
                player.sendMessage(color("&aChoose an event template, customize it, then use Start This Event and confirm the launch."));
                break;
            case 49: openOmniPanel(player); break;
            case 50: openMain(player, 0, ""); break;
            case 51: openActive(player, 0); break;
            case 52:
                if (requireAction(player, "omnipanel.events.quickcontrol", "stop all events")) {
                    // The refresh runs on both the first click and the confirming click, so the
                    // panel redraws either way.
                    confirmStopAll(player, () -> openMain(player, state.page, state.query));
                }
                break;
            case 53: openMain(player, state.page + 1, state.query); break;
            default: break;
        }
    }

    /**
     * Re-reads the template on every click so that a deletion or an edit made elsewhere is seen. A
     * missing template sends the player back to the main grid.
     */
    private void handleDetailClick(Player player, ViewState state, int slot) {
        EventTemplate template = findTemplate(state.eventId);
        if (template == null) {
            openMain(player, 0, "");
            return;
        }

        switch (slot) {
            case 10:
                // Slot 10 acts on the live state at click time, not at render time. A stopped
                // event goes to the launch confirmation with no permission check here, while a
                // running one is force-stopped without its end commands.
                if (!activeEvents().containsKey(template.id)) {
                    openLaunchConfirm(player, template);
                    break;
                }
                if (requireAction(player, "omnipanel.events.quickcontrol", "stop events")) {
                    stopEvent(player, template.id);
                    openDetail(player, template.id);
                }
                break;
            case 11:
                if (requireAction(player, "omnipanel.events.edit", "edit event durations")) {
                    beginEdit(player, template.id, EditType.DURATION,
                            "&eType the new duration, for example &f30m, 2h, 1d&e. Type &fcancel &eto stop.");
                }
                break;
            case 12:
                if (requireAction(player, "omnipanel.events.edit", "edit event start commands")) {
                    beginEdit(player, template.id, EditType.START_COMMANDS,
                            "&eType start commands separated by &f;;&e. Do not include /. Type &fnone &eto clear.");
                }
                break;
            case 13:
                if (requireAction(player, "omnipanel.events.edit", "edit event end commands")) {
                    beginEdit(player, template.id, EditType.END_COMMANDS,
                            "&eType end commands separated by &f;;&e. Do not include /. Type &fnone &eto clear.");
                }
                break;
            case 14:
                if (requireAction(player, "omnipanel.events.edit", "edit event names and icons")) {
                    beginEdit(player, template.id, EditType.NAME_ICON,
                            "&eType &fname | material&e, for example &fPvP Night | IRON_SWORD&e.");
                }
                break;
            case 15: printDetails(player, template); break;
            case 16: openDetail(player, template.id); break;
            case 19:
                if (requireAction(player, "omnipanel.events.edit", "change event locations")) {
                    saveLocation(player, "event-manager.locations.arena");
                    openDetail(player, template.id);
                }
                break;
            case 20: teleportToLocation(player, "event-manager.locations.arena"); break;
            case 21:
                if (requireAction(player, "omnipanel.events.edit", "change event locations")) {
                    saveLocation(player, "event-manager.locations.lobby");
                    openDetail(player, template.id);
                }
                break;
            case 22: teleportToLocation(player, "event-manager.locations.lobby"); break;
            case 23:
                invokeBackend("toggleEventBoard", new Class<?>[]{Player.class}, player);
                openDetail(player, template.id);
                break;
            case 24:
                if (requireAction(player, "omnipanel.events.edit", "duplicate events")) {
                    beginEdit(player, template.id, EditType.DUPLICATE,
                            "&eType the name for the duplicated event, or type &fcancel&e.");
                }
                break;
            case 25:
                if (requireAction(player, "omnipanel.events.edit", "change event durations")) {
                    // Cycles through fixed preset durations: a 15-minute template becomes 30
                    // minutes, and anything at or above 2 hours wraps around to 5 minutes. The
                    // result is stored as a custom record.
                    saveTemplate(template.asCustom().withDuration(nextQuickDuration(template.durationSeconds)));
                    openDetail(player, template.id);
                }
                break;
            case 26:
                printDetails(player, template);
                openDetail(player, template.id);
                break;
            case 28: openQuickControls(player, template.id); break;
            case 31:
                if (requireAction(player, "omnipanel.events.edit", "delete or override event templates")) {
                    // Deleting removes only the custom Properties entry. A config.yml event with
                    // the same ID shows again on the next load.
                    if (template.custom) {
                        deleteCustomTemplate(player, template.id);
                        openMain(player, 0, "");
                    } else {
                        saveTemplate(template.asCustom());
                        player.sendMessage(color("&aCreated an editable custom override for &f" + template.displayName + "&a."));
                        openDetail(player, template.id);
                    }
                }
                break;
            case 40: openMain(player, 0, ""); break;
            case 44: player.closeInventory(); break;
            default: break;
        }
    }

    /**
     * The navigation slots are handled before the slot map, so clicks at 45, 49 and 53 still page
     * or go back even when they only show filler. A blueprint click creates a custom template
     * whose ID comes from the blueprint's display name, not its blueprint ID, and is made unique
     * against the existing templates.
     */
    private void handlePresetClick(Player player, ViewState state, int slot) {
        if (slot == 45) {
            openPresetLibrary(player, state.page - 1);
            return;
        }
        if (slot == 49) {
            openMain(player, 0, "");
            return;
        }
        if (slot == 53) {
            openPresetLibrary(player, state.page + 1);
            return;
        }

        String blueprintId = state.slots.get(slot);
        if (blueprintId == null) return;
        if (!requireAction(player, "omnipanel.events.edit", "create event presets")) return;
        EventBlueprint blueprint = findBlueprint(blueprintId);
        if (blueprint == null) {
            openPresetLibrary(player, state.page);
            return;
        }

        // "Drop Party" normalizes to drop_party. If that ID already exists, uniqueId tries
        // drop_party_2, then drop_party_3, and so on.
        String id = uniqueId(normalizeId(blueprint.name));
        EventTemplate template = new EventTemplate(
                id,
                blueprint.name,
                blueprint.material,
                blueprint.durationSeconds,
                true,
                blueprint.startCommands,
                blueprint.endCommands
        );
        saveTemplate(template);
        recordEventAction(player, "event_preset_create", id, "Created from preset " + blueprint.id, "info");
        player.sendMessage(color("&aCreated event &f" + template.displayName + " &afrom the preset library."));
        openDetail(player, template.id);
    }

    /**
     * Slot 11 needs omnipanel.events.launch, and the start itself is the plugin's
     * startConfiguredEvent. The audit record is written only when the event appears in the live
     * map afterwards, so a start the backend refused leaves no launch entry.
     */
    private void handleLaunchClick(Player player, ViewState state, int slot) {
        EventTemplate template = findTemplate(state.eventId);
        if (template == null) {
            openMain(player, 0, "");
            return;
        }
        if (slot == 11) {
            if (!requireAction(player, "omnipanel.events.launch", "launch events")) return;
            invokeBackend("startConfiguredEvent", new Class<?>[]{Player.class, String.class}, player, template.id);
            if (activeEvents().containsKey(template.id)) {
                recordEventAction(player, "event_launch", template.id, "Launched " + stripColor(template.displayName), "info");
            }
            openDetail(player, template.id);
        } else if (slot == 15) {
            openDetail(player, template.id);
        }
    }

    /**
     * A running-event slot leads to the detail screen for the same ID. Slot 48 reloads the current
     * page to refresh the remaining times.
     */
    private void handleActiveClick(Player player, ViewState state, int slot) {
        String eventId = state.slots.get(slot);
        if (eventId != null) {
            openDetail(player, eventId);
            return;
        }
        switch (slot) {
            case 45: openActive(player, state.page - 1); break;
            case 48: openActive(player, state.page); break;
            case 49: openMain(player, 0, ""); break;
            case 52:
                if (requireAction(player, "omnipanel.events.quickcontrol", "stop all events")) {
                    confirmStopAll(player, () -> openActive(player, 0));
                }
                break;
            case 53: openActive(player, state.page + 1); break;
            default: break;
        }
    }

    /**
     * Checks first that the event is still running. Controls labelled for a double click pass a
     * runnable to confirmQuick, and the permission check sits inside that runnable, so it is made
     * on the confirming click.
     */
    private void handleQuickClick(Player player, ViewState state, int slot) {
        EventTemplate template = findTemplate(state.eventId);
        if (template == null || !activeEvents().containsKey(state.eventId)) {
            openActive(player, 0);
            return;
        }

        switch (slot) {
            case 10:
                if (requireAction(player, "omnipanel.events.quickcontrol", "announce events")) {
                    OmniCompat.broadcastMessage(color("&6[Event] &f" + stripColor(template.displayName)
                            + " &ais live now! &7Use the event arena."));
                    recordEventAction(player, "event_announce", template.id, "Live announcement", "info");
                }
                break;
            case 11:
                if (requireAction(player, "omnipanel.events.quickcontrol", "announce events")) {
                    OmniCompat.broadcastMessage(color("&6[Event] &e" + stripColor(template.displayName)
                            + " starts or closes in about 60 seconds!"));
                    recordEventAction(player, "event_warning", template.id, "60-second warning", "info");
                }
                break;
            case 12:
                teleportToLocation(player, "event-manager.locations.arena");
                break;
            case 13:
                confirmQuick(player, "tp_arena", template.id, () -> {
                    if (requireAction(player, "omnipanel.events.teleportall", "teleport all players")) {
                        teleportAll(player, "event-manager.locations.arena", template.id);
                    }
                });
                break;
            case 14:
                confirmQuick(player, "tp_lobby", template.id, () -> {
                    if (requireAction(player, "omnipanel.events.teleportall", "teleport all players")) {
                        teleportAll(player, "event-manager.locations.lobby", template.id);
                    }
                });
                break;
            case 19:
                if (requireAction(player, "omnipanel.events.quickcontrol", "change live event timers")) adjustLiveTimer(player, template, 300L);
                break;
            case 20:
                if (requireAction(player, "omnipanel.events.quickcontrol", "change live event timers")) adjustLiveTimer(player, template, 900L);
                break;
            case 21:
                if (requireAction(player, "omnipanel.events.quickcontrol", "change live event timers")) adjustLiveTimer(player, template, -300L);
                break;
            case 22:
                confirmQuick(player, "replay_start", template.id, () -> {
                    if (requireAction(player, "omnipanel.events.quickcontrol", "replay event commands")) {
                        dispatchEventCommands(template.startCommands, template, null);
                        recordEventAction(player, "event_replay_start", template.id,
                                "Replayed " + template.startCommands.size() + " start commands", "warning");
                    }
                });
                break;
            case 23:
                if (requireAction(player, "omnipanel.events.rewards", "run event reward bursts")) runRewardBurst(player, template);
                break;
            case 24:
                if (requireAction(player, "omnipanel.events.quickcontrol", "end events")) stopEvent(player, template.id, true);
                break;
            case 25:
                confirmQuick(player, "force_stop", template.id, () -> {
                    if (requireAction(player, "omnipanel.events.quickcontrol", "force-stop events")) stopEvent(player, template.id, false);
                });
                break;
            case 28:
                invokeBackend("toggleEventBoard", new Class<?>[]{Player.class}, player);
                break;
            case 31: printDetails(player, template); break;
            case 40: openDetail(player, template.id); break;
            case 44: player.closeInventory(); break;
            default: return;
        }

        // After a handled action, the next screen depends on the outcome. If the event is still
        // running, quick controls reopen unless Back or Close was clicked; if the action ended it,
        // the detail screen opens unless Close was clicked. The default case returned early, so
        // filler clicks do nothing.
        if (activeEvents().containsKey(template.id) && slot != 40 && slot != 44) openQuickControls(player, template.id);
        else if (!activeEvents().containsKey(template.id) && slot != 44) openDetail(player, template.id);
    }

    /**
     * Cancels a drag as soon as any dragged slot lies in the top inventory of a tracked view.
     * Drags that stay wholly inside the player's own inventory are allowed.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        ViewState state = views.get(player.getUniqueId());
        if (state == null || event.getView().getTopInventory() != state.inventory) return;
        for (Integer slot : event.getRawSlots()) {
            if (slot < state.inventory.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Drops the view only if the closed inventory is the stored one. The two-argument remove
     * leaves the entry alone if a different ViewState has replaced it in the meantime.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getPlayer();
        ViewState state = views.get(player.getUniqueId());
        if (state != null && event.getInventory() == state.inventory) {
            views.remove(player.getUniqueId(), state);
        }
    }

    /**
     * Both pending collections are cleared in one pass, so any chat line after a prompt consumes
     * it, valid or not. The message is cancelled so the reply is not broadcast. The follow-up work
     * is handed to SchedulerCompat.runTask with the plugin instead of being run inside the
     * asynchronous chat event.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        PendingEdit edit = pendingEdits.remove(playerId);
        boolean search = pendingSearches.remove(playerId);
        if (edit == null && !search) return;

        event.setCancelled(true);
        // Read and trimmed before scheduling, so the task works on a fixed copy of the text.
        String input = event.getMessage() == null ? "" : event.getMessage().trim();
        SchedulerCompat.runTask(Bukkit.getScheduler(), plugin, () -> {
            // cancel, in any case, works for both searches and edits and always returns to the
            // first page of the main grid.
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage(color("&7Event Studio input cancelled."));
                openMain(player, 0, "");
                return;
            }
            if (search) {
                // clear and none reset the filter. Any other text becomes the query, which
                // openMain sanitizes again.
                openMain(player, 0, input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("none") ? "" : input);
            } else {
                applyEdit(player, edit, input);
            }
        });
    }

    /**
     * Clears every per-player entry so nothing stale waits for a player who reconnects. Quick
     * confirmations are found by the UUID-and-colon prefix of their keys.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        views.remove(playerId);
        pendingEdits.remove(playerId);
        pendingSearches.remove(playerId);
        stopAllConfirmations.remove(playerId);
        String prefix = playerId.toString() + ":";
        quickConfirmations.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Closing the inventory lets the player type. The pending edit is removed so that the next
     * chat line is read only as a search.
     */
    private void beginSearch(Player player) {
        pendingSearches.add(player.getUniqueId());
        pendingEdits.remove(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(color("&eType an event ID, name, material or command in chat. Type &fclear &eto remove the filter, or &fcancel&e."));
    }

    /**
     * A later call replaces any earlier pending edit, so only the most recent prompt is answered.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void beginEdit(Player player, String eventId, EditType type, String prompt) {
        pendingEdits.put(player.getUniqueId(), new PendingEdit(eventId, type));
        pendingSearches.remove(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(color(prompt));
    }

    /**
     * Runs after the player's chat reply, so the edit permission is checked again at reply time.
     * CREATE builds a fresh template. Every other type reloads the target by ID and starts from a
     * custom copy, so saving a config template creates an override under the same ID.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void applyEdit(Player player, PendingEdit edit, String input) {
        if (!requireAction(player, "omnipanel.events.edit", "edit event templates")) {
            openMain(player, 0, "");
            return;
        }
        if (edit.type == EditType.CREATE) {
            // Splits on at most two bars. "Drop Party | 15m | CHEST" gives the name Drop Party,
            // 900 seconds and CHEST. A third bar stays inside the material text, and a missing or
            // unknown material falls back to AMETHYST_SHARD.
            String[] parts = input.split("\\|", 3);
            if (parts.length < 2 || parts[0].trim().isBlank()) {
                player.sendMessage(color("&cUse: &fname | duration | material"));
                openMain(player, 0, "");
                return;
            }
            long duration = parseDuration(parts[1]);
            if (duration <= 0) {
                player.sendMessage(color("&cInvalid duration. Examples: 15m, 2h, 1d."));
                openMain(player, 0, "");
                return;
            }
            Material material = parts.length >= 3
                    ? Material.matchMaterial(parts[2].trim()) : Material.AMETHYST_SHARD;
            if (material == null) material = Material.AMETHYST_SHARD;
            String name = stripColor(parts[0].trim());
            String id = uniqueId(normalizeId(name));
            saveTemplate(new EventTemplate(id, name, material, duration, true,
                    Collections.emptyList(), Collections.emptyList()));
            player.sendMessage(color("&aCreated event template &f" + name + " &7(&f" + id + "&7)&a."));
            openDetail(player, id);
            return;
        }

        EventTemplate current = findTemplate(edit.eventId);
        if (current == null) {
            player.sendMessage(color("&cThat event template no longer exists."));
            openMain(player, 0, "");
            return;
        }

        EventTemplate updated = current.asCustom();
        if (edit.type == EditType.DUPLICATE) {
            // Bars become slashes because saveTemplate stores the name as the first bar-separated
            // field of the Properties value.
            String name = stripColor(input.trim()).replace('|', '/');
            if (name.isBlank()) {
                player.sendMessage(color("&cThe duplicated event name cannot be blank."));
                openDetail(player, current.id);
                return;
            }

            // The copy gets a fresh ID from its new name and keeps the source's icon, duration and
            // both command lists.
            String id = uniqueId(normalizeId(name));
            EventTemplate copy = new EventTemplate(
                    id, name, current.material, current.durationSeconds,
                    true, current.startCommands, current.endCommands
            );
            saveTemplate(copy);
            player.sendMessage(color("&aDuplicated &f" + current.displayName
                    + " &aas &f" + copy.displayName + "&a."));
            openDetail(player, copy.id);
            return;
        }
        if (edit.type == EditType.DURATION) {
            long duration = parseDuration(input);
            if (duration <= 0) {
                player.sendMessage(color("&cInvalid duration. Examples: 30m, 2h, 1d."));
                openDetail(player, current.id);
                return;
            }
            updated = updated.withDuration(duration);
        } else if (edit.type == EditType.START_COMMANDS) {
            // none, in any case, empties the list. Any other input is split on ;; with leading
            // slashes removed.
            updated = updated.withStartCommands(input.equalsIgnoreCase("none") ? Collections.emptyList() : splitCommands(input));
        } else if (edit.type == EditType.END_COMMANDS) {
            updated = updated.withEndCommands(input.equalsIgnoreCase("none") ? Collections.emptyList() : splitCommands(input));
        } else if (edit.type == EditType.NAME_ICON) {
            // Only the first bar splits, so "PvP Night | IRON_SWORD" renames the event and changes
            // its icon, while a name on its own keeps the current icon.
            String[] parts = input.split("\\|", 2);
            String name = stripColor(parts[0].trim());
            if (name.isBlank()) {
                player.sendMessage(color("&cEvent name cannot be empty."));
                openDetail(player, current.id);
                return;
            }
            Material material = parts.length >= 2 ? Material.matchMaterial(parts[1].trim()) : current.material;
            // An unknown material does not abort the edit. The new name is still saved, with the
            // old icon.
            if (material == null) {
                player.sendMessage(color("&cUnknown material. The previous icon was kept."));
                material = current.material;
            }
            updated = updated.withNameIcon(name, material);
        }

        saveTemplate(updated);
        player.sendMessage(color("&aUpdated event template &f" + updated.displayName + "&a."));
        openDetail(player, updated.id);
    }

    /**
     * The first click records a time and asks for a second one. A second click within 5000 ms,
     * inclusive, clears the record and calls the plugin's stopAllEvents. A click after the window
     * only starts the window again.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void confirmStopAll(Player player, Runnable refresh) {
        long now = System.currentTimeMillis();
        Long previous = stopAllConfirmations.get(player.getUniqueId());
        if (previous != null && now - previous <= 5000L) {
            stopAllConfirmations.remove(player.getUniqueId());
            invokeBackend("stopAllEvents", new Class<?>[]{Player.class}, player);
            refresh.run();
        } else {
            stopAllConfirmations.put(player.getUniqueId(), now);
            player.sendMessage(color("&cClick Stop All again within five seconds to confirm."));
            refresh.run();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void stopEvent(Player player, String eventId) {
        stopEvent(player, eventId, false);
    }

    /**
     * The entry is removed from the live map before its task is cancelled, so the scheduled end
     * task, which returns when it finds no entry, cannot also run the end commands. End commands
     * and the ended broadcast run only for a graceful end with a known template. The board refresh
     * and the audit record happen in both cases.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void stopEvent(Player player, String eventId, boolean runEndCommands) {
        Map<String, Object> active = activeEvents();
        Object eventInfo = active.remove(eventId);
        if (eventInfo == null) {
            player.sendMessage(color("&eThat event is no longer active."));
            return;
        }
        // taskId is read reflectively. A missing field gives -1, which cancelTask ignores.
        cancelTask((int) longField(eventInfo, "taskId", -1L));
        EventTemplate template = findTemplate(eventId);
        if (runEndCommands && template != null) {
            dispatchEventCommands(template.endCommands, template, null);
            OmniCompat.broadcastMessage(color("&6[OmniPanel] Event ended: &f"
                    + stripColor(template.displayName)));
        }
        invokeBackend("refreshEventBoards", new Class<?>[0]);
        recordEventAction(player,
                runEndCommands ? "event_graceful_end" : "event_force_stop",
                eventId,
                runEndCommands ? "End commands executed" : "Stopped without end commands",
                runEndCommands ? "info" : "warning");
        player.sendMessage(color((runEndCommands ? "&eEnded event &f" : "&cForce-stopped event &f") + eventId + "."));
    }

    /**
     * Uses the same five-second double-click rule as Stop All, but the key carries the action and
     * the event ID, so both clicks must hit the same control for the same event. Only the
     * confirming click runs the action.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void confirmQuick(Player player, String action, String eventId, Runnable runnable) {
        String key = player.getUniqueId() + ":" + action + ":" + eventId;
        long now = System.currentTimeMillis();
        Long previous = quickConfirmations.get(key);
        if (previous != null && now - previous <= 5000L) {
            quickConfirmations.remove(key);
            runnable.run();
        } else {
            quickConfirmations.put(key, now);
            player.sendMessage(color("&cClick that control again within five seconds to confirm."));
        }
    }

    /**
     * Moves a running event's end by deltaSeconds, but never closer than 20 seconds from now. The
     * new end task is scheduled and its state object built before anything old is touched, and if
     * either step fails the new task is cancelled while the old task and entry stay in place. Only
     * after both succeed is the old task cancelled and the entry swapped.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void adjustLiveTimer(Player player, EventTemplate template, long deltaSeconds) {
        Map<String, Object> active = activeEvents();
        Object existing = active.get(template.id);
        if (existing == null) {
            player.sendMessage(color("&eThat event is no longer active."));
            return;
        }
        long now = System.currentTimeMillis();
        // Example: with 100 seconds left and a delta of -300, the old end plus -300 000 ms lies in
        // the past, so the floor of now + 20 000 ms wins. A missing endAt field counts as now + 20
        // seconds before the delta is added.
        long newEndAt = Math.max(now + 20_000L,
                longField(existing, "endAt", now + 20_000L) + deltaSeconds * 1000L);
        // The tick delay rounds the remaining milliseconds up to whole seconds at 20 ticks each:
        // 20 000 ms gives 400 ticks, and 20 001 ms gives 420.
        int newTaskId = scheduleEventEnd(
                template,
                newEndAt,
                Math.max(1L, ((newEndAt - now + 999L) / 1000L) * 20L)
        );
        if (newTaskId < 0) {
            player.sendMessage(color("&cThe live timer could not be rescheduled. The original timer remains active."));
            return;
        }

        // The replacement is built from the existing entry's own class, so the live map keeps
        // holding the plugin's type.
        Object replacement = newActiveEvent(
                existing.getClass(),
                newTaskId,
                newEndAt,
                stringField(existing, "displayName", stripColor(template.displayName))
        );
        if (replacement == null) {
            cancelTask(newTaskId);
            player.sendMessage(color("&cThe live timer state could not be replaced. The original timer remains active."));
            return;
        }

        cancelTask((int) longField(existing, "taskId", -1L));
        active.put(template.id, replacement);
        invokeBackend("refreshEventBoards", new Class<?>[0]);
        // The remaining time reported to the player is floored at 20 seconds, matching the floor
        // on the end time.
        long remaining = Math.max(20L, (newEndAt - now) / 1000L);
        recordEventAction(player, "event_timer_change", template.id,
                "Timer changed by " + deltaSeconds + "s; remaining=" + remaining + "s", "info");
        player.sendMessage(color("&aLive event timer updated. Remaining: &f" + formatDuration(remaining)));
    }

    /**
     * Returns the Bukkit task ID, or -1 on failure. The task ends the event only if the live entry
     * still has the endAt it was scheduled with, so a task replaced by a later timer change does
     * nothing even if it is never cancelled.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private int scheduleEventEnd(EventTemplate template, long endAt, long delayTicks) {
        Runnable task = () -> {
            Map<String, Object> active = activeEvents();
            Object current = active.get(template.id);
            if (current == null || longField(current, "endAt", 0L) != endAt) return;
            dispatchEventCommands(template.endCommands, template, null);
            // The two-argument remove deletes only the entry this task checked, not one put in its
            // place meanwhile.
            active.remove(template.id, current);
            OmniCompat.broadcastMessage(color("&6[OmniPanel] Event ended: &f" + stripColor(template.displayName)));
            invokeBackend("refreshEventBoards", new Class<?>[0]);
            recordEventAction(null, "event_natural_end", template.id, "Scheduled event completed", "info");
        };
        try {
            BukkitScheduler scheduler = Bukkit.getScheduler();
            // Looked up at runtime on the scheduler's class by name and parameter count. The first
            // match that passes the check below is invoked with the plugin, the task and the delay
            // in ticks.
            for (java.lang.reflect.Method method : scheduler.getClass().getMethods()) {
                if (!method.getName().equals("scheduleSyncDelayedTask")
                        || method.getParameterCount() != 3) continue;
                Class<?>[] parameters = method.getParameterTypes();
                // Accepts only a second parameter that the lambda task can be passed as, so the
                // task-object overload is skipped.
                if (!parameters[1].isInstance(task)) continue;
                Object id = method.invoke(scheduler, plugin, task, delayTicks);
                // A non-numeric return is reported as -1, which callers treat as a failed
                // schedule.
                return id instanceof Number ? ((Number) id).intValue() : -1;
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Could not schedule event end task: "
                    + exception.getClass().getSimpleName());
        }
        return -1;
    }

    /**
     * Builds a live-entry object through a declared constructor of the given class taking (int
     * taskId, long endAt, String displayName). Returns null when that constructor is absent or
     * throws.
     */
    private Object newActiveEvent(Class<?> eventClass, int taskId, long endAt, String displayName) {
        try {
            Constructor<?> constructor = eventClass.getDeclaredConstructor(int.class, long.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(taskId, endAt, displayName);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Could not create updated live event state: "
                    + exception.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Negative IDs mean there is no task and are skipped. Otherwise Bukkit's scheduler
     * cancelTask(int) is called by reflection, and any failure is only logged.
     */
    private void cancelTask(int taskId) {
        if (taskId < 0) return;
        try {
            Bukkit.getScheduler().getClass().getMethod("cancelTask", int.class)
                    .invoke(Bukkit.getScheduler(), taskId);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Could not cancel event task " + taskId + ": "
                    + exception.getClass().getSimpleName());
        }
    }

    /**
     * Runs each non-blank command as the console after stripping leading slashes and filling
     * placeholders: {event} becomes the ID and {event_name} the color-free display name, so "say
     * {event} over" for drop_party runs "say drop_party over". {player} is filled only when a
     * recipient is given, so start, end and replay commands keep it as typed.
     */
    private void dispatchEventCommands(List<String> commands, EventTemplate template, Player recipient) {
        for (String command : commands) {
            if (command == null || command.isBlank()) continue;
            String dispatch = command.replaceFirst("^/+", "");
            dispatch = dispatch.replace("{event}", template.id)
                    .replace("{event_name}", stripColor(template.displayName));
            if (recipient != null) dispatch = dispatch.replace("{player}", recipient.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), dispatch);
        }
    }

    /**
     * Reads the reward list from config on each call and runs the whole list once per online
     * player, with {player} set to that player; three commands and ten players make thirty console
     * commands. An empty or missing list stops the burst before anything runs.
     */
    private void runRewardBurst(Player player, EventTemplate template) {
        List<String> rewards = plugin.getConfig().getStringList("event-manager.quick-controls.reward-commands");
        if (rewards == null || rewards.isEmpty()) {
            player.sendMessage(color("&eNo reward commands are configured at &fevent-manager.quick-controls.reward-commands&e."));
            return;
        }
        int distributed = 0;
        for (Object object : PaperApiCompat.onlinePlayers()) {
            if (object instanceof Player) {
                dispatchEventCommands(rewards, template, (Player) object);
                distributed++;
            }
        }
        recordEventAction(player, "event_reward_burst", template.id,
                "Executed " + rewards.size() + " reward commands for " + distributed + " players", "warning");
        player.sendMessage(color("&aReward burst executed for &f" + distributed + " &aonline players."));
    }

    /**
     * Moves every online player, the caller included, to the saved location. Nobody moves when the
     * location is disabled or its world is not loaded.
     */
    private void teleportAll(Player player, String location, String eventId) {
        Location target = savedLocation(location);
        if (target == null) {
            player.sendMessage(color("&cThat event location is not configured or its world is not loaded."));
            return;
        }
        int moved = 0;
        for (Object object : PaperApiCompat.onlinePlayers()) {
            if (object instanceof Player) {
                ((Player) object).teleport(target);
                moved++;
            }
        }
        recordEventAction(player, "event_teleport_all", eventId,
                "Teleported " + moved + " players to " + location, "warning");
        player.sendMessage(color("&aTeleported &f" + moved + " &aonline players."));
    }

    /**
     * Reads the layout that saveLocation writes: an enabled flag, a world name defaulting to
     * "world", coordinates, and yaw and pitch. Returns null when the location is disabled or its
     * world is not loaded, so callers report a single error.
     */
    private Location savedLocation(String path) {
        if (!plugin.getConfig().getBoolean(path + ".enabled", false)) return null;
        String worldName = plugin.getConfig().getString(path + ".world", "world");
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        return new Location(
                world,
                plugin.getConfig().getDouble(path + ".x"),
                plugin.getConfig().getDouble(path + ".y"),
                plugin.getConfig().getDouble(path + ".z"),
                (float) plugin.getConfig().getDouble(path + ".yaw"),
                (float) plugin.getConfig().getDouble(path + ".pitch")
        );
    }

    /**
     * Writes one audit line, with the same text, to both event-studio-audit.log and alerts.log in
     * the plugin data folder. A null actor is recorded as SYSTEM, as it is for natural ends. Line
     * breaks in the details become spaces and bars become slashes, so each record stays on one
     * line with its fields split by " | ".
     */
    private void recordEventAction(Player actor, String action, String target,
                                   String details, String severity) {
        long now = System.currentTimeMillis();
        String actorName = actor == null ? "SYSTEM" : actor.getName();
        String safeDetails = details == null ? "" : details
                .replace('\n', ' ').replace('\r', ' ').replace('|', '/');
        String line = now + " | level=" + severity
                + " | type=" + action
                + " | actor=" + actorName
                + " | target=" + target
                + " | message=" + safeDetails + System.lineSeparator();
        appendAuditLine(new File(plugin.getDataFolder(), "event-studio-audit.log"), line);
        appendAuditLine(new File(plugin.getDataFolder(), "alerts.log"), line);
    }

    /**
     * Creates the data folder if needed and writes with CREATE and APPEND, so the file is made on
     * first use and is never truncated. A write failure reported as IOException is logged and does
     * not interrupt the action that is being recorded.
     */
    private void appendAuditLine(File file, String line) {
        try {
            File parent = file.getParentFile();
            if (parent != null) Files.createDirectories(parent.toPath());
            Files.writeString(file.toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not write Event Studio audit: " + exception.getMessage());
        }
    }

    /**
     * Prints to chat only. Commands are joined with " ;; ", so the listing mirrors the input
     * format the command edit prompts accept.
     */
    private void printDetails(Player player, EventTemplate template) {
        player.sendMessage(color("&8&m---------------- &6Event Details &8&m----------------"));
        player.sendMessage(color("&7ID: &f" + template.id));
        player.sendMessage(color("&7Name: &f" + template.displayName));
        player.sendMessage(color("&7Duration: &f" + formatDuration(template.durationSeconds)));
        player.sendMessage(color("&7Material: &f" + template.material.name()));
        player.sendMessage(color("&7Start: &f" + (template.startCommands.isEmpty() ? "none" : String.join(" ;; ", template.startCommands))));
        player.sendMessage(color("&7End: &f" + (template.endCommands.isEmpty() ? "none" : String.join(" ;; ", template.endCommands))));
    }

    /**
     * Returns the first preset strictly greater than current, wrapping around to 300 when there is
     * none: 600 gives 900, 1000 gives 1800, and 7200 gives 300.
     */
    private long nextQuickDuration(long current) {
        long[] presets = {300, 600, 900, 1800, 3600, 7200};
        for (long preset : presets) {
            if (preset > current) return preset;
        }
        return presets[0];
    }

    /**
     * Builds the 40 presets fresh on each call, in display order, and returns them unmodifiable.
     * Each has a fixed ID, name, icon, duration in seconds and one broadcast command each for
     * start and end. The EventTemplate constructor copies these command lists when a preset is
     * chosen.
     */
    private List<EventBlueprint> eventBlueprints() {
        ArrayList<EventBlueprint> list = new ArrayList<>();
        list.add(new EventBlueprint("drop_party", "Drop Party", Material.CHEST, 900, Collections.singletonList("broadcast &6Drop Party started! Head to the event arena."), Collections.singletonList("broadcast &eThe Drop Party has ended.")));
        list.add(new EventBlueprint("ticket_time", "Ticket Time", Material.TRIPWIRE_HOOK, 600, Collections.singletonList("broadcast &dTicket Time is live! Staff are opening rapid support and prize tickets."), Collections.singletonList("broadcast &eTicket Time has ended.")));
        list.add(new EventBlueprint("key_all", "Key All", Material.TRIPWIRE_HOOK, 300, Collections.singletonList("broadcast &6Key All event started! Configure your crate key command before launch."), Collections.singletonList("broadcast &eKey All event finished.")));
        list.add(new EventBlueprint("vote_party", "Vote Party", Material.SUNFLOWER, 900, Collections.singletonList("broadcast &aVote Party is live! Vote and help unlock the server goal."), Collections.singletonList("broadcast &eVote Party ended.")));
        list.add(new EventBlueprint("double_xp", "Double XP", Material.EXPERIENCE_BOTTLE, 1800, Collections.singletonList("broadcast &aDouble XP event is now active!"), Collections.singletonList("broadcast &eDouble XP event ended.")));
        list.add(new EventBlueprint("double_money", "Double Money", Material.GOLD_INGOT, 1800, Collections.singletonList("broadcast &6Double Money event is now active!"), Collections.singletonList("broadcast &eDouble Money event ended.")));
        list.add(new EventBlueprint("auction_rush", "Auction Rush", Material.CHEST_MINECART, 1200, Collections.singletonList("broadcast &eAuction Rush started! List and bid before time runs out."), Collections.singletonList("broadcast &eAuction Rush ended.")));
        list.add(new EventBlueprint("crate_rush", "Crate Rush", Material.ENDER_CHEST, 900, Collections.singletonList("broadcast &dCrate Rush is live at the event arena!"), Collections.singletonList("broadcast &eCrate Rush ended.")));
        list.add(new EventBlueprint("pvp_tournament", "PvP Tournament", Material.IRON_SWORD, 1800, Collections.singletonList("broadcast &cThe PvP Tournament is now live!"), Collections.singletonList("broadcast &eThe PvP Tournament has ended.")));
        list.add(new EventBlueprint("survival_games", "Survival Games", Material.BOW, 1800, Collections.singletonList("broadcast &cSurvival Games has begun!"), Collections.singletonList("broadcast &eSurvival Games has ended.")));
        list.add(new EventBlueprint("last_player_standing", "Last Player Standing", Material.TOTEM_OF_UNDYING, 1200, Collections.singletonList("broadcast &cLast Player Standing is live!"), Collections.singletonList("broadcast &eLast Player Standing has ended.")));
        list.add(new EventBlueprint("manhunt", "Manhunt", Material.COMPASS, 1800, Collections.singletonList("broadcast &cManhunt has started! Track the runner."), Collections.singletonList("broadcast &eManhunt has ended.")));
        list.add(new EventBlueprint("capture_the_flag", "Capture the Flag", Material.WHITE_BANNER, 1800, Collections.singletonList("broadcast &bCapture the Flag has started!"), Collections.singletonList("broadcast &eCapture the Flag has ended.")));
        list.add(new EventBlueprint("king_of_hill", "King of the Hill", Material.GOLDEN_HELMET, 1200, Collections.singletonList("broadcast &6King of the Hill is live!"), Collections.singletonList("broadcast &eKing of the Hill has ended.")));
        list.add(new EventBlueprint("king_of_ladder", "King of the Ladder", Material.LADDER, 900, Collections.singletonList("broadcast &6King of the Ladder is live!"), Collections.singletonList("broadcast &eKing of the Ladder has ended.")));
        list.add(new EventBlueprint("spleef", "Spleef", Material.DIAMOND_SHOVEL, 900, Collections.singletonList("broadcast &bSpleef has started!"), Collections.singletonList("broadcast &eSpleef has ended.")));
        list.add(new EventBlueprint("parkour_race", "Parkour Race", Material.FEATHER, 1200, Collections.singletonList("broadcast &bThe Parkour Race has started!"), Collections.singletonList("broadcast &eThe Parkour Race has ended.")));
        list.add(new EventBlueprint("elytra_race", "Elytra Race", Material.ELYTRA, 1200, Collections.singletonList("broadcast &bThe Elytra Race has started!"), Collections.singletonList("broadcast &eThe Elytra Race has ended.")));
        list.add(new EventBlueprint("boat_race", "Boat Race", Material.OAK_BOAT, 1200, Collections.singletonList("broadcast &bThe Boat Race has started!"), Collections.singletonList("broadcast &eThe Boat Race has ended.")));
        list.add(new EventBlueprint("horse_race", "Horse Race", Material.SADDLE, 1200, Collections.singletonList("broadcast &6The Horse Race has started!"), Collections.singletonList("broadcast &eThe Horse Race has ended.")));
        list.add(new EventBlueprint("maze_run", "Maze Run", Material.RECOVERY_COMPASS, 1200, Collections.singletonList("broadcast &dMaze Run has started!"), Collections.singletonList("broadcast &eMaze Run has ended.")));
        list.add(new EventBlueprint("red_light_green_light", "Red Light Green Light", Material.REDSTONE_TORCH, 900, Collections.singletonList("broadcast &cRed Light Green Light has started!"), Collections.singletonList("broadcast &eRed Light Green Light has ended.")));
        list.add(new EventBlueprint("build_battle", "Build Battle", Material.CRAFTING_TABLE, 1800, Collections.singletonList("broadcast &dBuild Battle started!"), Collections.singletonList("broadcast &eBuild Battle time is up.")));
        list.add(new EventBlueprint("build_sprint", "Build Sprint", Material.BRICKS, 600, Collections.singletonList("broadcast &dBuild Sprint started! You have ten minutes."), Collections.singletonList("broadcast &eBuild Sprint time is up.")));
        list.add(new EventBlueprint("screenshot_contest", "Screenshot Contest", Material.SPYGLASS, 1800, Collections.singletonList("broadcast &dScreenshot Contest has started!"), Collections.singletonList("broadcast &eScreenshot Contest submissions are closed.")));
        list.add(new EventBlueprint("treasure_hunt", "Treasure Hunt", Material.COMPASS, 1800, Collections.singletonList("broadcast &6The Treasure Hunt is now active!"), Collections.singletonList("broadcast &eThe Treasure Hunt has ended.")));
        list.add(new EventBlueprint("scavenger_hunt", "Scavenger Hunt", Material.BUNDLE, 1800, Collections.singletonList("broadcast &6The Scavenger Hunt is live!"), Collections.singletonList("broadcast &eThe Scavenger Hunt has ended.")));
        list.add(new EventBlueprint("nether_hunt", "Nether Hunt", Material.BLAZE_ROD, 1800, Collections.singletonList("broadcast &cThe Nether Hunt has started!"), Collections.singletonList("broadcast &eThe Nether Hunt has ended.")));
        list.add(new EventBlueprint("end_raid", "End Raid", Material.END_CRYSTAL, 1800, Collections.singletonList("broadcast &5The End Raid has begun!"), Collections.singletonList("broadcast &eThe End Raid has ended.")));
        list.add(new EventBlueprint("boss_fight", "Boss Fight", Material.DRAGON_EGG, 1200, Collections.singletonList("broadcast &4A Boss Fight has begun!"), Collections.singletonList("broadcast &eThe Boss Fight has ended.")));
        list.add(new EventBlueprint("wave_defense", "Wave Defense", Material.SHIELD, 1800, Collections.singletonList("broadcast &cWave Defense has started!"), Collections.singletonList("broadcast &eWave Defense has ended.")));
        list.add(new EventBlueprint("mob_arena", "Mob Arena", Material.SHIELD, 1800, Collections.singletonList("broadcast &cMob Arena has started!"), Collections.singletonList("broadcast &eMob Arena has ended.")));
        list.add(new EventBlueprint("fishing_contest", "Fishing Contest", Material.FISHING_ROD, 1200, Collections.singletonList("broadcast &bThe Fishing Contest has started!"), Collections.singletonList("broadcast &eThe Fishing Contest has ended.")));
        list.add(new EventBlueprint("mining_rush", "Mining Rush", Material.DIAMOND_PICKAXE, 900, Collections.singletonList("broadcast &aMining Rush is now live!"), Collections.singletonList("broadcast &eMining Rush has ended.")));
        list.add(new EventBlueprint("sky_drop", "Sky Drop", Material.FIREWORK_ROCKET, 900, Collections.singletonList("broadcast &bSky Drop has started! Watch the arena for rewards."), Collections.singletonList("broadcast &eSky Drop has ended.")));
        list.add(new EventBlueprint("lucky_block_rush", "Lucky Block Rush", Material.GOLD_BLOCK, 900, Collections.singletonList("broadcast &6Lucky Block Rush has started!"), Collections.singletonList("broadcast &eLucky Block Rush has ended.")));
        list.add(new EventBlueprint("hide_and_seek", "Hide and Seek", Material.SPYGLASS, 1200, Collections.singletonList("broadcast &dHide and Seek has begun!"), Collections.singletonList("broadcast &eHide and Seek has ended.")));
        list.add(new EventBlueprint("trivia_night", "Trivia Night", Material.BOOK, 900, Collections.singletonList("broadcast &6Trivia Night is now live!"), Collections.singletonList("broadcast &eTrivia Night has ended.")));
        list.add(new EventBlueprint("quiz_blitz", "Quiz Blitz", Material.KNOWLEDGE_BOOK, 600, Collections.singletonList("broadcast &6Quiz Blitz has started!"), Collections.singletonList("broadcast &eQuiz Blitz has ended.")));
        list.add(new EventBlueprint("creative_minute", "Creative Minute", Material.BEACON, 60, Collections.singletonList("broadcast &dCreative Minute has started!"), Collections.singletonList("broadcast &eCreative Minute has ended.")));
        return Collections.unmodifiableList(list);
    }

    /**
     * A linear, case-insensitive match on blueprint ID. Returns null when the ID is no longer in
     * the list.
     */
    private EventBlueprint findBlueprint(String id) {
        for (EventBlueprint blueprint : eventBlueprints()) {
            if (blueprint.id.equalsIgnoreCase(id)) return blueprint;
        }
        return null;
    }

    /**
     * Merges two sources by ID into one map: config.yml events under the events section first,
     * then custom records from the Properties store. A custom entry replaces a config event stored
     * under the exact same key. The merged list is filtered by a case-insensitive substring match
     * over ID, plain name, material and all commands, then sorted by plain display name ignoring
     * case.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<EventTemplate> templates(String rawQuery) {
        LinkedHashMap<String, EventTemplate> templates = new LinkedHashMap<>();

        ConfigurationSection eventsSection = plugin.getConfig().getConfigurationSection("events");
        if (eventsSection != null) {
            ArrayList<String> ids = new ArrayList<>(eventsSection.getKeys(false));
            ids.sort(String.CASE_INSENSITIVE_ORDER);
            for (String id : ids) {
                ConfigurationSection section = eventsSection.getConfigurationSection(id);
                if (section == null) continue;
                // Missing keys default to AMETHYST_SHARD, a prettified ID as the name, and 900
                // seconds. Durations under 1 are raised to 1.
                Material material = Material.matchMaterial(section.getString("material", "AMETHYST_SHARD"));
                if (material == null) material = Material.AMETHYST_SHARD;
                String name = color(section.getString("display-name", pretty(id)));
                long duration = Math.max(1L, section.getLong("duration-seconds", 900L));
                templates.put(id, new EventTemplate(
                        id, name, material, duration, false,
                        cleanCommands(section.getStringList("start-commands")),
                        cleanCommands(section.getStringList("end-commands"))
                ));
            }
        }

        Properties customProperties = customProperties();
        ArrayList<String> customIds = new ArrayList<>(customProperties.stringPropertyNames());
        customIds.sort(String.CASE_INSENSITIVE_ORDER);
        for (String id : customIds) {
            EventTemplate template = parseStoredTemplate(id, customProperties.getProperty(id, ""));
            if (template != null) templates.put(id, template);
        }

        String query = sanitizeSearch(rawQuery);
        ArrayList<EventTemplate> filtered = new ArrayList<>();
        for (EventTemplate template : templates.values()) {
            // The query "diamond" matches an event whose end command is "give {player} diamond"
            // even when neither its name nor its ID mentions it.
            String searchable = (template.id + " " + stripColor(template.displayName) + " "
                    + template.material.name() + " " + String.join(" ", template.startCommands) + " "
                    + String.join(" ", template.endCommands)).toLowerCase(Locale.ROOT);
            if (query.isBlank() || searchable.contains(query)) filtered.add(template);
        }
        filtered.sort(Comparator.comparing(event -> stripColor(event.displayName), String.CASE_INSENSITIVE_ORDER));
        return filtered;
    }

    /**
     * Reloads and scans every template on each call, matching the ID ignoring case. A blank or
     * null ID returns null without loading anything.
     */
    private EventTemplate findTemplate(String id) {
        if (id == null || id.isBlank()) return null;
        for (EventTemplate template : templates("")) {
            if (template.id.equalsIgnoreCase(id)) return template;
        }
        return null;
    }

    /**
     * Decodes name|duration|material|start|end, the layout that saveTemplate writes. The split
     * limit of 5 keeps any extra bars inside the last field. Missing fields default to a
     * prettified ID, 900 seconds, AMETHYST_SHARD and no commands, and an unparsable duration also
     * becomes 900. Example: "Drop Party|900|CHEST|say go;;say hi|" gives two start commands and no
     * end commands.
     */
    private EventTemplate parseStoredTemplate(String id, String raw) {
        String[] parts = (raw == null ? "" : raw).split("\\|", 5);
        String name = parts.length > 0 && !parts[0].isBlank() ? parts[0].trim() : pretty(id);
        long duration = parts.length > 1 ? parseLong(parts[1], 900L) : 900L;
        Material material = parts.length > 2 ? Material.matchMaterial(parts[2].trim()) : Material.AMETHYST_SHARD;
        if (material == null) material = Material.AMETHYST_SHARD;
        List<String> start = parts.length > 3 ? splitStoredCommands(parts[3]) : Collections.emptyList();
        List<String> end = parts.length > 4 ? splitStoredCommands(parts[4]) : Collections.emptyList();
        return new EventTemplate(id, name, material, Math.max(1L, duration), true, start, end);
    }

    /**
     * Writes the template into the plugin's Properties store under its ID, then persists the whole
     * store. The name is stored without color codes, and the command lists are joined with ;;,
     * which splitCommands splits again on load.
     */
    @SuppressWarnings("rawtypes")
    private void saveTemplate(EventTemplate template) {
        Properties properties = customProperties();
        properties.setProperty(template.id,
                stripColor(template.displayName) + "|"
                        + Math.max(1L, template.durationSeconds) + "|"
                        + template.material.name() + "|"
                        + joinCommands(template.startCommands) + "|"
                        + joinCommands(template.endCommands));
        saveCustomProperties(properties);
    }

    /**
     * Saves and reports only when an entry was actually removed. Deleting an ID that exists only
     * in config.yml does nothing visible.
     */
    @SuppressWarnings("rawtypes")
    private void deleteCustomTemplate(Player player, String id) {
        Properties properties = customProperties();
        if (properties.remove(id) != null) {
            saveCustomProperties(properties);
            player.sendMessage(color("&aDeleted custom event template &f" + id + "&a."));
        }
    }

    /**
     * Returns the plugin's own customEventProps object, so changes made to it are shared with the
     * plugin. If that field is missing or is not a Properties, a new empty one is returned.
     */
    private Properties customProperties() {
        try {
            Object value = fieldValue(plugin, "customEventProps");
            if (value instanceof Properties) return (Properties) value;
        } catch (Exception | LinkageError ignored) {
        }
        return new Properties();
    }

    /**
     * Prefers the plugin's saveProps(Properties, File) method. If that call fails, it writes the
     * store directly to the same file with Properties.store. Nothing is written when
     * customEventsFile is not a File.
     */
    @SuppressWarnings("rawtypes")
    private void saveCustomProperties(Properties properties) {
        try {
            Object file = fieldValue(plugin, "customEventsFile");
            if (file instanceof File && invokeBackend("saveProps", new Class<?>[]{Properties.class, File.class}, properties, (File) file)) return;
            if (file instanceof File) {
                try (FileOutputStream output = new FileOutputStream((File) file)) {
                    properties.store(output, "OmniPanel custom event templates");
                }
            }
        } catch (Exception | LinkageError exception) {
            plugin.getLogger().warning("Could not save custom event templates: " + exception.getClass().getSimpleName());
        }
    }

    /**
     * Returns the plugin's live map itself, so the remove and put calls here change running state
     * directly. Keys are event IDs, and values are plugin objects read through their taskId, endAt
     * and displayName fields. Falls back to an empty map when the field cannot be read.
     */
    @SuppressWarnings("rawtypes")
    private Map<String, Object> activeEvents() {
        try {
            Object value = fieldValue(plugin, "activeEvents");
            if (value instanceof Map) return (Map) value;
        } catch (Exception | LinkageError exception) {
            plugin.getLogger().warning("Could not read active event state: " + exception.getClass().getSimpleName());
        }
        return Collections.emptyMap();
    }

    /**
     * True only when the plugin's eventBoardEnabled field is a Set that contains this player's
     * UUID. Any read failure counts as off.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean eventBoardEnabled(Player player) {
        try {
            Object value = fieldValue(plugin, "eventBoardEnabled");
            return value instanceof Set && ((Set) value).contains(player.getUniqueId());
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Stores the player's position under the given path and saves config.yml. The arena or lobby
     * wording depends on whether the path ends in arena. A location with no world is saved under
     * the default name "world".
     */
    private void saveLocation(Player player, String path) {
        Location location = player.getLocation();
        plugin.getConfig().set(path + ".enabled", true);
        plugin.getConfig().set(path + ".world", location.getWorld() == null ? "world" : location.getWorld().getName());
        plugin.getConfig().set(path + ".x", location.getX());
        plugin.getConfig().set(path + ".y", location.getY());
        plugin.getConfig().set(path + ".z", location.getZ());
        plugin.getConfig().set(path + ".yaw", location.getYaw());
        plugin.getConfig().set(path + ".pitch", location.getPitch());
        plugin.saveConfig();
        player.sendMessage(color("&aSaved " + (path.endsWith("arena") ? "event arena" : "event lobby") + " at your current location."));
    }

    /**
     * Reads the same fields as savedLocation, but reports separately whether the location is unset
     * or its world is not loaded.
     */
    private void teleportToLocation(Player player, String path) {
        if (!plugin.getConfig().getBoolean(path + ".enabled", false)) {
            player.sendMessage(color("&cThat event location has not been set yet."));
            return;
        }
        String worldName = plugin.getConfig().getString(path + ".world", "world");
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            player.sendMessage(color("&cThe saved world &f" + worldName + " &cis not loaded."));
            return;
        }
        player.teleport(new Location(
                world,
                plugin.getConfig().getDouble(path + ".x"),
                plugin.getConfig().getDouble(path + ".y"),
                plugin.getConfig().getDouble(path + ".z"),
                (float) plugin.getConfig().getDouble(path + ".yaw"),
                (float) plugin.getConfig().getDouble(path + ".pitch")
        ));
        player.sendMessage(color("&aTeleported to the saved event location."));
    }

    /**
     * Shows coordinates to one decimal place. Yaw and pitch are saved but not shown.
     */
    private List<String> locationLore(String path) {
        if (!plugin.getConfig().getBoolean(path + ".enabled", false)) {
            return Collections.singletonList("§cLocation not set yet.");
        }
        return Arrays.asList(
                "§7World: §f" + plugin.getConfig().getString(path + ".world", "world"),
                "§7XYZ: §f" + round(plugin.getConfig().getDouble(path + ".x")) + ", "
                        + round(plugin.getConfig().getDouble(path + ".y")) + ", "
                        + round(plugin.getConfig().getDouble(path + ".z")),
                "§eClick to teleport."
        );
    }

    private String locationStatus(String path) {
        if (!plugin.getConfig().getBoolean(path + ".enabled", false)) return "not set";
        return plugin.getConfig().getString(path + ".world", "world") + " @ "
                + round(plugin.getConfig().getDouble(path + ".x")) + ", "
                + round(plugin.getConfig().getDouble(path + ".y")) + ", "
                + round(plugin.getConfig().getDouble(path + ".z"));
    }

    /**
     * Calls the plugin's openMain(Player). If that call fails, the inventory is closed so the
     * player is not left on a screen that does nothing.
     */
    private void openOmniPanel(Player player) {
        if (!invokeBackend("openMain", new Class<?>[]{Player.class}, player)) {
            player.closeInventory();
            player.sendMessage(color("&cCould not return to the main panel. Use &f/panel&c."));
        }
    }

    /**
     * Finds a method by exact name and parameter types on the plugin class or a superclass,
     * private ones included, and invokes it on the plugin. Returns true only if the call
     * completes. A missing method, or any exception it throws, is logged by class name and gives
     * false.
     */
    private boolean invokeBackend(String name, Class<?>[] parameterTypes, Object... arguments) {
        try {
            Method method = findMethod(plugin.getClass(), name, parameterTypes);
            if (method == null) throw new NoSuchMethodException(name);
            method.setAccessible(true);
            method.invoke(plugin, arguments);
            return true;
        } catch (Exception | LinkageError exception) {
            plugin.getLogger().warning("Event Studio action " + name + " failed: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * getDeclaredMethod sees private methods, but only on the class it is called on. The loop
     * therefore walks up the superclasses until it finds a match or reaches null above Object.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }

        return null;
    }

    /**
     * Does the same superclass walk for fields and returns the value after making the field
     * accessible. Throws NoSuchFieldException when no class in the chain declares the field, and
     * callers catch it.
     */
    private static Object fieldValue(Object object, String name) throws Exception {
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }

        throw new NoSuchFieldException(name);
    }

    /**
     * Reads a numeric field by name from a plugin object. A null object, a missing field or a
     * non-number all give the fallback.
     */
    private static long longField(Object object, String name, long fallback) {
        if (object == null) return fallback;
        try {
            Object value = fieldValue(object, name);
            return value instanceof Number ? ((Number) value).longValue() : fallback;
        } catch (Exception | LinkageError ignored) {
            return fallback;
        }
    }

    /**
     * Returns String.valueOf of the field, or the fallback when the object or the value is null or
     * the field cannot be read.
     */
    private static String stringField(Object object, String name, String fallback) {
        if (object == null) return fallback;
        try {
            Object value = fieldValue(object, name);
            return value == null ? fallback : String.valueOf(value);
        } catch (Exception | LinkageError ignored) {
            return fallback;
        }
    }

    /**
     * Each slot gets its own item named with a single space, so filler panes show no visible
     * label.
     */
    private static void fill(Inventory inventory, Material material) {
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, item(material, " ", Collections.emptyList()));
        }
    }

    /**
     * A null material becomes BOOK. Only the display name goes through color; the lore lines are
     * expected to carry § codes already, as every caller here passes them.
     */
    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material == null ? Material.BOOK : material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            meta.setLore(lore == null ? Collections.emptyList() : lore);
            PaperApiCompat.setItemMeta(item, meta);
        }
        return item;
    }

    /**
     * Lists at most four commands, each cut to 38 visible characters, then a count of the rest, so
     * six commands show four lines and "... and 2 more". The post-increment check is false for the
     * first four commands and true on the fifth.
     */
    private static List<String> commandLore(List<String> commands, String action) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add("§7Commands: §f" + commands.size());
        int shown = 0;
        for (String command : commands) {
            if (shown++ >= 4) {
                lore.add("§8... and " + (commands.size() - 4) + " more");
                break;
            }
            lore.add("§8- §f" + trim(command, 38));
        }
        if (commands.isEmpty()) lore.add("§8- none");
        lore.add("");
        lore.add(action);
        return lore;
    }

    /**
     * One value per screen; onClick dispatches on it.
     */
    private enum ViewType { MAIN, DETAIL, ACTIVE, PRESETS, LAUNCH, QUICK }

    /**
     * An immutable snapshot of an open screen. page and query matter for paged screens, eventId
     * for the detail, launch and quick screens, and slots maps grid slots to template, blueprint
     * or live IDs. The constructor replaces nulls with empty values, so handlers can call
     * slots.get and use eventId without null checks.
     */
    private static final class ViewState {
        private final ViewType type;
        private final int page;
        private final String query;
        private final String eventId;
        private final Map<Integer, String> slots;
        private final Inventory inventory;

        private ViewState(ViewType type, int page, String query, String eventId, Map<Integer, String> slots, Inventory inventory) {
            this.type = type;
            this.page = page;
            this.query = query == null ? "" : query;
            this.eventId = eventId == null ? "" : eventId;
            this.slots = slots == null ? Collections.emptyMap() : slots;
            this.inventory = inventory;
        }

        private static ViewState main(int page, String query, Map<Integer, String> slots, Inventory inventory) {
            return new ViewState(ViewType.MAIN, page, query, "", slots, inventory);
        }

        private static ViewState detail(String eventId, Inventory inventory) {
            return new ViewState(ViewType.DETAIL, 0, "", eventId, null, inventory);
        }

        private static ViewState active(int page, Map<Integer, String> slots, Inventory inventory) {
            return new ViewState(ViewType.ACTIVE, page, "", "", slots, inventory);
        }

        private static ViewState presets(int page, Map<Integer, String> slots, Inventory inventory) {
            return new ViewState(ViewType.PRESETS, page, "", "", slots, inventory);
        }

        private static ViewState quick(String eventId, Inventory inventory) {
            return new ViewState(ViewType.QUICK, 0, "", eventId, null, inventory);
        }

        private static ViewState launch(String eventId, Inventory inventory) {
            return new ViewState(ViewType.LAUNCH, 0, "", eventId, null, inventory);
        }
    }

    /**
     * Tells applyEdit how to read the next chat reply.
     */
    private enum EditType { CREATE, DURATION, START_COMMANDS, END_COMMANDS, NAME_ICON, DUPLICATE }

    /**
     * Records what a chat reply should change: the edit kind and the target template ID, which is
     * empty for CREATE.
     */
    private static final class PendingEdit {
        private final String eventId;
        private final EditType type;

        private PendingEdit(String eventId, EditType type) {
            this.eventId = eventId == null ? "" : eventId;
            this.type = type;
        }
    }

    /**
     * An immutable template used for both config and custom events; custom marks whether the
     * Properties store holds it. Every with* method returns a copy marked custom, so any edited
     * template is saved as a custom record.
     */
    private static final class EventTemplate {
        private final String id;
        private final String displayName;
        private final Material material;
        private final long durationSeconds;
        private final boolean custom;
        private final List<String> startCommands;
        private final List<String> endCommands;

        /**
         * Normalizes its inputs: a null material becomes AMETHYST_SHARD, the duration is raised to
         * at least 1, and the command lists are copied, so later changes to the caller's lists do
         * not reach the template.
         */
        private EventTemplate(String id, String displayName, Material material,
                              long durationSeconds, boolean custom,
                              List<String> startCommands, List<String> endCommands) {
            this.id = id;
            this.displayName = displayName;
            this.material = material == null ? Material.AMETHYST_SHARD : material;
            this.durationSeconds = Math.max(1L, durationSeconds);
            this.custom = custom;
            this.startCommands = startCommands == null ? Collections.emptyList() : new ArrayList<>(startCommands);
            this.endCommands = endCommands == null ? Collections.emptyList() : new ArrayList<>(endCommands);
        }

        private EventTemplate asCustom() { return new EventTemplate(id, displayName, material, durationSeconds, true, startCommands, endCommands); }
        private EventTemplate withDuration(long seconds) { return new EventTemplate(id, displayName, material, seconds, true, startCommands, endCommands); }
        private EventTemplate withStartCommands(List<String> commands) { return new EventTemplate(id, displayName, material, durationSeconds, true, commands, endCommands); }
        private EventTemplate withEndCommands(List<String> commands) { return new EventTemplate(id, displayName, material, durationSeconds, true, startCommands, commands); }
        private EventTemplate withNameIcon(String name, Material material) { return new EventTemplate(id, name, material, durationSeconds, true, startCommands, endCommands); }
    }

    /**
     * Preset data with no custom flag and no clamping. Values are stored exactly as given and only
     * become a template through handlePresetClick.
     */
    private static final class EventBlueprint {
        private final String id;
        private final String name;
        private final Material material;
        private final long durationSeconds;
        private final List<String> startCommands;
        private final List<String> endCommands;

        private EventBlueprint(String id, String name, Material material,
                               long durationSeconds, List<String> startCommands,
                               List<String> endCommands) {
            this.id = id;
            this.name = name;
            this.material = material;
            this.durationSeconds = durationSeconds;
            this.startCommands = startCommands;
            this.endCommands = endCommands;
        }
    }

    /**
     * Turns & codes into the section-sign codes the client displays. A null becomes an empty
     * string.
     */
    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /**
     * Null-safe on both input and output, so callers always get a string.
     */
    private static String stripColor(String text) {
        String plain = ChatColor.stripColor(text == null ? "" : text);
        return plain == null ? "" : plain;
    }

    /**
     * Turns an ID into a title: dashes and underscores split words, and each word's first letter
     * is upper-cased, so "king-of_hill" becomes "King Of Hill". Blank input, or input made only of
     * separators, gives "Event".
     */
    private static String pretty(String id) {
        if (id == null || id.isBlank()) return "Event";
        StringBuilder builder = new StringBuilder();
        for (String part : id.replace('-', '_').split("_")) {
            if (part.isBlank()) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.length() == 0 ? "Event" : builder.toString();
    }

    /**
     * Lower-cases, replaces each run of non-alphanumerics with one underscore and trims
     * underscores at the edges, so "Drop Party!" gives drop_party. If nothing remains, the ID
     * becomes event_ followed by the current time in milliseconds.
     */
    private static String normalizeId(String input) {
        String id = stripColor(input).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return id.isBlank() ? "event_" + System.currentTimeMillis() : id;
    }

    /**
     * Appends _2, _3 and so on until no template, config or custom, matches ignoring case. Each
     * probe reloads all templates through findTemplate.
     */
    private String uniqueId(String baseId) {
        String id = baseId;
        int suffix = 2;
        while (findTemplate(id) != null) id = baseId + "_" + suffix++;
        return id;
    }

    /**
     * Produces color-free, trimmed text lower-cased with the root locale, which matches the
     * lower-cased text that templates searches.
     */
    private static String sanitizeSearch(String query) {
        return query == null ? "" : stripColor(query).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Cuts color-free text to max characters, counting the trailing ellipsis, so a 30-character
     * name with max 24 keeps 23 characters plus the ellipsis.
     */
    private static String trim(String text, int max) {
        String stripped = stripColor(text);
        return stripped.length() <= max ? stripped : stripped.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Accepts a whole number with an optional s, m, h or d suffix, with spaces removed and case
     * ignored; a bare number counts as seconds. Returns -1 for blank, non-numeric, zero, negative
     * or overflowing input. Examples: "15m" gives 900, "2 h" gives 7200, "1d" gives 86400, and
     * "1.5h" gives -1.
     */
    private static long parseDuration(String input) {
        if (input == null) return -1;
        String value = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (value.isBlank()) return -1;
        long multiplier = 1L;
        if (value.endsWith("s")) value = value.substring(0, value.length() - 1);
        else if (value.endsWith("m")) { multiplier = 60L; value = value.substring(0, value.length() - 1); }
        else if (value.endsWith("h")) { multiplier = 3600L; value = value.substring(0, value.length() - 1); }
        else if (value.endsWith("d")) { multiplier = 86400L; value = value.substring(0, value.length() - 1); }
        try {
            long parsed = Long.parseLong(value);
            // The division check rejects values whose product would exceed Long.MAX_VALUE, before
            // the multiplication happens.
            return parsed <= 0 || parsed > Long.MAX_VALUE / multiplier ? -1 : parsed * multiplier;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Breaks seconds into days, hours, minutes and seconds and leaves out zero parts: 3725 gives
     * "1h 2m 5s", 86400 gives "1d", and 0 or less gives "0s".
     */
    private static String formatDuration(long seconds) {
        if (seconds <= 0) return "0s";
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long remaining = seconds % 60;
        StringBuilder builder = new StringBuilder();
        if (days > 0) builder.append(days).append('d').append(' ');
        if (hours > 0) builder.append(hours).append('h').append(' ');
        if (minutes > 0) builder.append(minutes).append('m').append(' ');
        // Whole-minute values drop the seconds part, so 120 prints 2m; the seconds part is kept
        // only when nonzero or when it is the only part.
        if (remaining > 0 || builder.length() == 0) builder.append(remaining).append('s');
        return builder.toString().trim();
    }

    /**
     * Splits on ;;, trims each part and strips any number of leading slashes; blank parts are
     * dropped. " /say hi ;; ;; //give x " gives [say hi, give x].
     */
    private static List<String> splitCommands(String input) {
        if (input == null || input.isBlank()) return Collections.emptyList();
        ArrayList<String> commands = new ArrayList<>();
        for (String command : input.split(";;")) {
            command = command.trim();
            while (command.startsWith("/")) command = command.substring(1);
            if (!command.isBlank()) commands.add(command);
        }
        return commands;
    }

    /**
     * Stored records use the same ;; separator as chat input, so decoding reuses splitCommands.
     */
    private static List<String> splitStoredCommands(String input) {
        return splitCommands(input);
    }

    /**
     * Gives config lists the same trimming and slash stripping as chat input, skipping null and
     * blank entries.
     */
    private static List<String> cleanCommands(List<String> commands) {
        if (commands == null || commands.isEmpty()) return Collections.emptyList();
        ArrayList<String> cleaned = new ArrayList<>();
        for (String command : commands) {
            if (command == null || command.trim().isBlank()) continue;
            String value = command.trim();
            while (value.startsWith("/")) value = value.substring(1);
            cleaned.add(value);
        }
        return cleaned;
    }

    /**
     * The inverse of splitCommands, used for saving. An empty list becomes an empty field.
     */
    private static String joinCommands(List<String> commands) {
        return commands == null || commands.isEmpty() ? "" : String.join(";;", commands);
    }

    /**
     * Trims before parsing. The broad catch also covers a null value, which returns the fallback.
     */
    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception | LinkageError ignored) {
            return fallback;
        }
    }

    /**
     * The root locale forces a dot as the decimal separator whatever the server's locale, so
     * 12.345 shows as 12.3.
     */
    private static String round(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
