/*
 * Adds extra behaviour to a host plugin's staff mode and keeps its on/off switches in a properties
 * file in the plugin data folder. Whether a player is in staff mode is read by reflection from a
 * staffModeEnabled set on the plugin object. register loads the settings, fills in defaults, hooks
 * up the listener and the /playerjoins command, and schedules syncAll. syncAll compares each
 * online player's staff state against ACTIVE_LAST_TICK and runs the enter, apply, exit or restore
 * step. Entering snapshots flight, invulnerability, night vision, food and saturation into
 * SAVED_STATES so that leaving or quitting can put them back. All state is static, so register
 * must run first; several methods return early while plugin is null.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Additive Staff Mode refinements.
 *
 * The original plugin remains the source of truth for Staff Mode itself. This
 * service layers vanish enforcement, fake join/quit presence messages, flight,
 * invulnerability, no-hunger, item-pickup blocking and a dedicated settings
 * screen on top of it.
 */
public final class StaffModeService implements Listener, CommandExecutor, TabCompleter {

    /**
     * Name of the settings file, resolved inside the owner's data folder by register and used in
     * log messages.
     */
    private static final String SETTINGS_FILE = "staff-mode-settings.properties";
    /**
     * Player attributes captured before any enhancement is applied. computeIfAbsent keeps the
     * first snapshot, and restoreEnhancements removes the entry. As a result, repeated apply runs
     * never overwrite the pre-staff values with enhanced ones.
     */
    private static final Map<UUID, PlayerState> SAVED_STATES = new ConcurrentHashMap<>();
    /**
     * Ids that were in Staff Mode at the previous syncAll run or rejoined silently in it. Comparing against this set is how
     * syncAll detects entering and leaving.
     */
    private static final Set<UUID> ACTIVE_LAST_TICK = ConcurrentHashMap.newKeySet();
    /**
     * Ids of players whose quit event has fired. The set is cleared on join and pruned of offline
     * ids by syncAll. exitEnhancements skips the fake join message for these ids.
     */
    private static final Set<UUID> QUITTING = ConcurrentHashMap.newKeySet();
    /**
     * Time in epoch milliseconds of the last drop-blocked message per player. onDrop uses it to
     * throttle that message.
     */
    private static final Map<UUID, Long> LAST_DROP_NOTICE = new ConcurrentHashMap<>();

    /**
     * Guards the one-time hookup of the listener, command and scheduled task. A later register
     * call only reloads settings and the join/quit flag.
     */
    private static volatile boolean registered;
    /**
     * Cached copy of join-quit-messages.enabled, so event handlers need not parse the properties
     * each time. It is updated only by register and setJoinQuitMessagesEnabled.
     */
    private static volatile boolean joinQuitMessagesEnabled = true;
    private static JavaPlugin plugin;
    private static File settingsFile;
    /**
     * In-memory settings. Every reader goes through bool or string, and every change is followed
     * by saveSettings.
     */
    private static Properties settings;

    private StaffModeService() {
    }

    /**
     * Safe to call more than once. Each call rebinds plugin and the settings file, reloads the
     * properties and re-reads the join/quit flag. Only the first call registers the listener,
     * wires /playerjoins (when the command is declared), and hands syncAll to
     * SchedulerCompat.runTaskTimer with 2L and 10L.
     */
    public static synchronized void register(JavaPlugin owner) {
        if (owner == null) {
            return;
        }
        plugin = owner;
        settingsFile = new File(owner.getDataFolder(), SETTINGS_FILE);
        settings = loadSettings();
        // Defaults must be filled before the flag is read, so that a fresh file yields true from
        // the stored value rather than only from the fallback.
        installDefaults();
        joinQuitMessagesEnabled = bool("join-quit-messages.enabled", true);
        if (!registered) {
            registered = true;
            StaffModeService service = new StaffModeService();
            owner.getServer().getPluginManager().registerEvents(service, owner);
            PluginCommand command = owner.getCommand("playerjoins");
            if (command != null) {
                command.setExecutor(service);
                command.setTabCompleter(service);
            }
            SchedulerCompat.runTaskTimer(owner.getServer().getScheduler(), owner, StaffModeService::syncAll, 2L, 10L);
        }
        owner.getLogger().info("Staff Mode upgraded with vanish enforcement, fake presence, flight, night vision, invulnerability, hunger and inventory-tool protection.");
    }

    public static boolean areJoinQuitMessagesEnabled() {
        return joinQuitMessagesEnabled;
    }

    /**
     * Rebuilds the whole screen from the current settings on every call. onInventoryClick calls it
     * after each toggle to redraw. The toggle slots used here must match the slot-to-key switch in
     * onInventoryClick, or a click flips the wrong key.
     */
    public static void openSettings(Player player) {
        if (player == null || plugin == null) {
            return;
        }
        if (!canManageStaffMode(player)) {
            player.sendMessage(color("&cYou cannot manage Staff Mode settings."));
            return;
        }
        // The holder is created before the inventory and bound afterwards, so that getInventory
        // returns the screen. The holder type is also how onInventoryClick recognises this screen.
        StaffSettingsHolder holder = new StaffSettingsHolder(player.getUniqueId());
        Inventory inventory = plugin.getServer().createInventory(holder, 54, color("&3Staff Mode Settings"));
        holder.bind(inventory);

        // Fills all 54 slots with a blank pane first; the controls set afterwards overwrite their
        // slots.
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }

        // Header
        inventory.setItem(4, item(Material.NETHER_STAR, color("&bAdvanced Staff Mode"), List.of(
                color("&7The normal Staff Mode toggle remains authoritative."),
                color("&7These controls configure its extra safety features."))));

        // Functional settings
        inventory.setItem(10, toggleItem("features.auto-flight", true, Material.FEATHER, "Automatic Flight"));
        inventory.setItem(11, toggleItem("features.night-vision", true, Material.ENDER_EYE, "Night Vision"));
        inventory.setItem(12, toggleItem("features.invulnerable", true, Material.TOTEM_OF_UNDYING, "Damage Protection"));
        inventory.setItem(13, toggleItem("features.no-hunger", true, Material.COOKED_BEEF, "No Hunger"));
        inventory.setItem(14, toggleItem("features.block-item-pickup", true, Material.HOPPER, "Block Item Pickup"));
        inventory.setItem(15, toggleItem("features.block-item-drop", true, Material.BARRIER, "Protect Staff Tools"));
        inventory.setItem(16, toggleItem("presence.fake-leave-join", true, Material.OAK_SIGN, "Fake Leave / Join"));
        inventory.setItem(19, toggleItem("features.enforce-vanish", true, Material.ENDER_PEARL, "Enforce Vanish"));
        inventory.setItem(20, toggleItem("features.settings-tool", true, Material.COMPARATOR, "Settings Hotbar Tool"));
        inventory.setItem(21, toggleItem("presence.suppress-real-join-quit", true, Material.OAK_DOOR, "Silent Real Join / Quit"));

        // Global join/quit policy, intentionally isolated from staff-mode settings.
        inventory.setItem(22, item(joinQuitMessagesEnabled ? Material.LIME_DYE : Material.RED_DYE,
                color("&ePlayer Join/Quit Messages"), List.of(
                color("&7Server-wide: &f" + (joinQuitMessagesEnabled ? "ON" : "OFF")),
                color("&7Default: &aON"),
                color("&7Managed only from the server console."),
                color("&8/playerjoins <on|off|toggle|status>"))));

        // Informational items in slots 31, 49 and 53 have no key; only 49 (back) and 53 (close)
        // react to clicks.
        inventory.setItem(31, item(Material.COMPASS, color("&bStaff Presence Rules"), List.of(
                color("&7Entering Staff Mode can show a plain leave message."),
                color("&7Leaving Staff Mode can show a plain join message."),
                color("&7No rank is included in either message."))));
        inventory.setItem(49, item(Material.ARROW, color("&7Back to Staff Hub"), List.of()));
        inventory.setItem(53, item(Material.BARRIER, color("&cClose"), List.of()));
        PaperApiCompat.openInventory(player, inventory);
    }

    /**
     * Only the console can change the server-wide join/quit flag. With no argument the command
     * reports the status. Only on, off and toggle fall through to the confirmation line after the
     * switch; status and unknown words return early. For example, "/playerjoins toggle" while ON
     * saves false and replies with OFF.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(color("&c/playerjoins is console-only and is hidden from every in-game command list."));
            return true;
        }
        String action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "on" -> setJoinQuitMessagesEnabled(true, "console");
            case "off" -> setJoinQuitMessagesEnabled(false, "console");
            case "toggle" -> setJoinQuitMessagesEnabled(!joinQuitMessagesEnabled, "console");
            case "status" -> {
                sender.sendMessage(color("&7Player join/quit messages: &f" + (joinQuitMessagesEnabled ? "ON" : "OFF")));
                return true;
            }
            default -> {
                sender.sendMessage(color("&eUse: &f/playerjoins <on|off|toggle|status>"));
                return true;
            }
        }
        sender.sendMessage(color("&aPlayer join/quit messages are now &f" + (joinQuitMessagesEnabled ? "ON" : "OFF") + "&a."));
        return true;
    }

    /**
     * Suggests options only to the console and only for the first argument, filtered
     * case-insensitively by prefix. For example, "o" gives on and off, and "T" gives toggle.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof ConsoleCommandSender) || args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return List.of("on", "off", "toggle", "status").stream()
                .filter(option -> option.startsWith(prefix))
                .toList();
    }

    /**
     * Runs at MONITOR so that it adds to an already built menu. It places the settings button in
     * slot 41 of any inventory whose holder has an id field equal to "staff". The size check skips
     * inventories without a slot 41; for example, a 36-slot menu is left alone, while a 45- or
     * 54-slot one is changed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryOpen(InventoryOpenEvent event) {
        Inventory inventory = event.getInventory();
        if (!"staff".equalsIgnoreCase(holderId(inventory)) || inventory.getSize() <= 41) {
            return;
        }
        inventory.setItem(41, settingsButton());
    }

    /**
     * Cancels every click while this screen is the top inventory, including clicks in the player's
     * own inventory below. Their raw slots are 54 or higher, so they match no case and simply
     * return.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof StaffSettingsHolder)) {
            return;
        }
        event.setCancelled(true);
        Player player = PaperEventCompat.clickedPlayer(event);
        if (player == null) {
            return;
        }
        int slot = event.getRawSlot();
        if (slot == 53) {
            player.closeInventory();
            return;
        }
        if (slot == 49) {
            openStaffHub(player);
            return;
        }
        if (slot == 22) {
            player.sendMessage(color("&ePlayer join/quit messages can only be changed from the server console."));
            return;
        }
        String key = switch (slot) {
            case 10 -> "features.auto-flight";
            case 11 -> "features.night-vision";
            case 12 -> "features.invulnerable";
            case 13 -> "features.no-hunger";
            case 14 -> "features.block-item-pickup";
            case 15 -> "features.block-item-drop";
            case 16 -> "presence.fake-leave-join";
            case 19 -> "features.enforce-vanish";
            case 20 -> "features.settings-tool";
            case 21 -> "presence.suppress-real-join-quit";
            default -> null;
        };
        if (key == null) {
            return;
        }
        // Permission is checked again at click time, because it may have changed since the screen
        // was opened.
        if (!canManageStaffMode(player)) {
            player.sendMessage(color("&cYou cannot change Staff Mode settings."));
            return;
        }
        // A missing key counts as true, so the first click on an unset key stores false. syncAll
        // then applies the change to every staff player at once, and openSettings redraws the
        // icons.
        settings.setProperty(key, Boolean.toString(!bool(key, true)));
        saveSettings();
        syncAll();
        openSettings(player);
    }

    /**
     * Lets a staff player open the settings screen by using any held item whose colour-stripped
     * display name is "Staff Mode Settings", ignoring case.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Air clicks arrive cancelled, so only a cancelled block click is skipped.
        if (!isStaffMode(player) || (event.isCancelled() && event.getClickedBlock() != null)) {
            return;
        }
        ItemStack stack = event.getItem();
        if (stack == null || !stack.hasItemMeta()) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : "";
        if (name != null && name.equalsIgnoreCase("Staff Mode Settings")) {
            event.setCancelled(true);
            openSettings(player);
        }
    }

    /**
     * ignoreCancelled skips events another plugin has already cancelled. The pickup block applies
     * only to players currently in staff mode with the feature on.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isStaffMode(player) || !bool("features.block-item-pickup", true)) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Cancels drops for staff when tool protection is on. The warning appears at most once per
     * 2000 ms per player. For example, drops at 1000 and 2500 ms give one message, because 1500 is
     * not more than 2000; a third drop at 3001 ms gives a second message, because 2001 is.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!isStaffMode(player) || !bool("features.block-item-drop", true)) {
            return;
        }
        event.setCancelled(true);
        long now = System.currentTimeMillis();
        if (now - LAST_DROP_NOTICE.getOrDefault(player.getUniqueId(), 0L) > 2_000L) {
            LAST_DROP_NOTICE.put(player.getUniqueId(), now);
            player.sendMessage(color("&eYour temporary Staff Mode tools are protected. Exit Staff Mode before dropping items."));
        }
    }

    /**
     * Cancels every damage cause for a staff player while invulnerability is enabled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isStaffMode(player) || !bool("features.invulnerable", true)) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Besides cancelling the change, this resets food to the maximum of 20, so hunger lost before
     * the event is refilled too.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isStaffMode(player) || !bool("features.no-hunger", true)) {
            return;
        }
        event.setCancelled(true);
        player.setFoodLevel(20);
    }

    /**
     * Clears the real join message when server-wide messages are off, or when a staff player
     * rejoins with suppression on. Adding a silently rejoining staff player to ACTIVE_LAST_TICK
     * makes the next syncAll treat them as already active. That skips enterEnhancements and its
     * fake leave broadcast, while applyEnhancements still runs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        QUITTING.remove(event.getPlayer().getUniqueId());
        if (!joinQuitMessagesEnabled || (isStaffMode(event.getPlayer()) && bool("presence.suppress-real-join-quit", true))) {
            event.setJoinMessage(null);
        }
        if (isStaffMode(event.getPlayer()) && bool("presence.suppress-real-join-quit", true)) {
            ACTIVE_LAST_TICK.add(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Marks the player as quitting and clears the quit message under the same rule as onJoin. The
     * player is then dropped from ACTIVE_LAST_TICK, so exitEnhancements is not run for them, and
     * their saved attributes are restored and the hotbar tool removed as they leave.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        QUITTING.add(player.getUniqueId());
        if (!joinQuitMessagesEnabled || (isStaffMode(player) && bool("presence.suppress-real-join-quit", true))) {
            event.setQuitMessage(null);
        }
        ACTIVE_LAST_TICK.remove(player.getUniqueId());
        restoreEnhancements(player);
        LAST_DROP_NOTICE.remove(player.getUniqueId());
    }

    /**
     * Shared by the staff hub (slot 41) and the hotbar tool. Its stripped name, "Staff Mode
     * Settings", is what isSettingsTool and onInteract match on.
     */
    static ItemStack settingsButton() {
        return item(Material.ENDER_EYE, color("&bStaff Mode Settings"), List.of(
                color("&7Advanced vanish, presence and safety controls."),
                color("&7Central advanced staff controls."),
                color("&eClick to open")));
    }

    /**
     * Reconciles every online player with the host's staff set. A player newly in staff mode (add
     * returns true) gets enterEnhancements and then applyEnhancements. A player still in staff
     * mode gets only applyEnhancements, which re-asserts flight, food and vanish. A player who
     * left staff mode (remove returns true) gets exitEnhancements. Everyone else gets
     * restoreEnhancements, which clears any leftover snapshot and any hotbar item named "Staff
     * Mode Settings".
     */
    private static void syncAll() {
        if (plugin == null) {
            return;
        }
        Set<UUID> online = new HashSet<>();
        for (Object value : PaperApiCompat.onlinePlayers()) {
            if (!(value instanceof Player player)) {
                continue;
            }
            UUID id = player.getUniqueId();
            online.add(id);
            if (isStaffMode(player)) {
                if (ACTIVE_LAST_TICK.add(id)) {
                    enterEnhancements(player);
                }
                applyEnhancements(player);
            } else if (ACTIVE_LAST_TICK.remove(id)) {
                exitEnhancements(player);
            } else {
                restoreEnhancements(player);
            }
        }
        // Drops offline ids so a returning player is seen as entering Staff Mode again, unless the rejoin was silent.
        ACTIVE_LAST_TICK.removeIf(id -> !online.contains(id));
        // QUITTING is pruned the same way, so an id stays marked only while that player still
        // appears online.
        QUITTING.removeIf(id -> !online.contains(id));
    }

    /**
     * Takes the snapshot before applying anything, so the saved values are the pre-staff ones. The
     * fake leave message needs server-wide messages, presence.fake-leave-join and
     * presence.leave-message-enabled to all be true.
     */
    private static void enterEnhancements(Player player) {
        SAVED_STATES.computeIfAbsent(player.getUniqueId(), id -> new PlayerState(
                player.getAllowFlight(), player.isFlying(), player.isInvulnerable(),
                player.hasPotionEffect(PotionEffectType.NIGHT_VISION), player.getFoodLevel(), player.getSaturation()));
        applyEnhancements(player);
        if (joinQuitMessagesEnabled && bool("presence.fake-leave-join", true)) {
            broadcastPresence(player, bool("presence.leave-message-enabled", true),
                    string("presence.leave-message", "&e{player} left the game"));
        }
    }

    /**
     * Restores attributes and makes the player visible to everyone before any join message is
     * sent. The fake join message is withheld for a player in QUITTING and follows the same three
     * switches as the leave message.
     */
    private static void exitEnhancements(Player player) {
        restoreEnhancements(player);
        showToAll(player);
        if (!QUITTING.contains(player.getUniqueId()) && joinQuitMessagesEnabled && bool("presence.fake-leave-join", true)) {
            broadcastPresence(player, bool("presence.join-message-enabled", true),
                    string("presence.join-message", "&e{player} joined the game"));
        }
    }

    /**
     * Called on every syncAll run for staff, so each branch must be idempotent. A disabled feature
     * falls back to the snapshot instead of leaving the last enhanced value in place, which is
     * what lets a settings toggle take effect mid-session.
     */
    private static void applyEnhancements(Player player) {
        PlayerState state = SAVED_STATES.computeIfAbsent(player.getUniqueId(), id -> new PlayerState(
                player.getAllowFlight(), player.isFlying(), player.isInvulnerable(),
                player.hasPotionEffect(PotionEffectType.NIGHT_VISION), player.getFoodLevel(), player.getSaturation()));

        if (bool("features.auto-flight", true)) {
            player.setAllowFlight(true);
            player.setFlying(true);
            player.setFallDistance(0.0F);
        } else {
            player.setAllowFlight(state.allowFlight);
            // Flying is only restored together with allowFlight. A snapshot of flying with
            // allowFlight false therefore ends up not flying.
            player.setFlying(state.flying && state.allowFlight);
        }

        if (bool("features.night-vision", true)) {
            if (!player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) {
                // The effect lasts 260 ticks with particles and icon hidden. It is re-added only
                // once it is missing, so an existing effect is not replaced on each run.
                player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 260, 0, false, false, false));
            }
        } else if (!state.hadNightVision) {
            // A night vision effect the player already had before staff mode is left alone.
            player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        }

        // Keeps prior invulnerability. For example, a snapshot with invulnerable true stays
        // invulnerable even after the feature is switched off.
        player.setInvulnerable(bool("features.invulnerable", true) || state.invulnerable);

        if (bool("features.no-hunger", true)) {
            player.setFoodLevel(20);
            player.setSaturation(20F);
        } else {
            player.setFoodLevel(state.foodLevel);
            player.setSaturation(state.saturation);
        }

        if (bool("features.enforce-vanish", true)) {
            enforceVanish(player);
        } else {
            showToAll(player);
        }

        if (bool("features.settings-tool", true)) {
            ensureSettingsTool(player);
        } else {
            removeSettingsTool(player);
        }
    }

    /**
     * Removes the snapshot before using it, so a second call is a no-op apart from the hotbar
     * sweep. flight restoring can be switched off through features.restore-flight-on-exit, a key
     * set only by file edit. The other saved attributes are always written back.
     */
    private static void restoreEnhancements(Player player) {
        PlayerState state = SAVED_STATES.remove(player.getUniqueId());
        removeSettingsTool(player);
        if (state == null) {
            return;
        }
        if (bool("features.restore-flight-on-exit", true)) {
            player.setAllowFlight(state.allowFlight);
            player.setFlying(state.flying && state.allowFlight);
        }
        player.setInvulnerable(state.invulnerable);
        player.setFoodLevel(state.foodLevel);
        player.setSaturation(state.saturation);
        if (!state.hadNightVision) {
            player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        }
    }

    /**
     * Sets visibility per viewer: holders of any see-hidden permission keep seeing the staff
     * player, and all others have the staff player hidden. The staff player is never processed
     * against themselves.
     */
    private static void enforceVanish(Player staff) {
        if (plugin == null) {
            return;
        }
        for (Object value : PaperApiCompat.onlinePlayers()) {
            if (!(value instanceof Player viewer) || viewer.getUniqueId().equals(staff.getUniqueId())) {
                continue;
            }
            if (canSeeHidden(viewer)) {
                viewer.showPlayer(plugin, staff);
            } else {
                viewer.hidePlayer(plugin, staff);
            }
        }
    }

    private static void showToAll(Player staff) {
        if (plugin == null) {
            return;
        }
        for (Object value : PaperApiCompat.onlinePlayers()) {
            if (!(value instanceof Player viewer) || viewer.getUniqueId().equals(staff.getUniqueId())) {
                continue;
            }
            viewer.showPlayer(plugin, staff);
        }
    }

    /**
     * Places the tool in hotbar slot 7 only when that slot is empty or air. An occupied slot is
     * never overwritten, so the tool can be absent.
     */
    private static void ensureSettingsTool(Player player) {
        ItemStack slotItem = player.getInventory().getItem(7);
        if (isSettingsTool(slotItem)) {
            return;
        }
        if (slotItem == null || slotItem.getType() == Material.AIR) {
            player.getInventory().setItem(7, settingsButtonForHotbar());
        }
    }

    /**
     * Sweeps all nine hotbar slots, not only slot 7, and clears every item matching the tool name.
     */
    private static void removeSettingsTool(Player player) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isSettingsTool(stack)) {
                player.getInventory().setItem(slot, null);
            }
        }
    }

    private static boolean isSettingsTool(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : "";
        return name != null && name.equalsIgnoreCase("Staff Mode Settings");
    }

    /**
     * Replaces both {player} and {name} with the player's name before colouring. For example,
     * "&e{player} left the game" for a player named Alex becomes a yellow "Alex left the game".
     * Viewers who can see hidden players, and the player themselves, are skipped, since for them
     * the staff player never disappeared.
     */
    private static void broadcastPresence(Player player, boolean enabled, String format) {
        if (!enabled || format == null || format.isBlank()) {
            return;
        }
        String message = color(format.replace("{player}", player.getName()).replace("{name}", player.getName()));
        for (Object value : PaperApiCompat.onlinePlayers()) {
            if (value instanceof Player viewer && !viewer.getUniqueId().equals(player.getUniqueId()) && !canSeeHidden(viewer)) {
                viewer.sendMessage(message);
            }
        }
    }

    private static boolean canSeeHidden(Player player) {
        return player.hasPermission("omnipanel.owner.bypass")
                || player.hasPermission("omnipanel.staffmode.seehidden")
                || player.hasPermission("omnipanel.admin");
    }

    private static boolean canManageStaffMode(Player player) {
        return player.hasPermission("omnipanel.owner.bypass")
                || player.hasPermission("omnipanel.staffmode")
                || player.hasPermission("omnipanel.admin");
    }

    /**
     * Walks up the plugin's class hierarchy looking for a field named staffModeEnabled. The player
     * counts as staff only if that field holds a Set containing the player's UUID. A field of
     * another type, an inaccessible field or no such field all give false.
     */
    private static boolean isStaffMode(Player player) {
        if (player == null || plugin == null) {
            return false;
        }
        UUID id = player.getUniqueId();
        Class<?> type = plugin.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("staffModeEnabled");
                if (!field.trySetAccessible()) {
                    return false;
                }
                Object value = field.get(plugin);
                return value instanceof Set<?> enabled && enabled.contains(id);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (IllegalAccessException exception) {
                plugin.getLogger().warning("Could not read authoritative staff mode state: " + exception.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * getDeclaredMethod searches only the plugin's own runtime class, not its superclasses. Any
     * reflective failure, including an exception thrown inside the method, closes the screen and
     * runs the panel command as the player instead.
     */
    private static void openStaffHub(Player player) {
        try {
            Method method = plugin.getClass().getDeclaredMethod("openStaffHub", Player.class);
            method.setAccessible(true);
            method.invoke(plugin, player);
        } catch (ReflectiveOperationException exception) {
            player.closeInventory();
            plugin.getServer().dispatchCommand(player, "panel");
        }
    }

    /**
     * Reads a field named id from the holder or its superclasses and turns it into a string. It
     * returns null when there is no holder, no such field or the value is null, and callers
     * compare the result null-safely.
     */
    private static String holderId(Inventory inventory) {
        if (inventory == null || inventory.getHolder() == null) {
            return null;
        }
        InventoryHolder holder = inventory.getHolder();
        Class<?> type = holder.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("id");
                if (!field.trySetAccessible()) {
                    return null;
                }
                Object value = field.get(holder);
                return value == null ? null : String.valueOf(value);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }
        return null;
    }

    private static ItemStack settingsButtonForHotbar() {
        return settingsButton();
    }

    /**
     * An enabled setting shows as a lime dye with a green title, while a disabled one shows its
     * own icon with a red title.
     */
    private static ItemStack toggleItem(String key, boolean fallback, Material icon, String title) {
        boolean enabled = bool(key, fallback);
        return item(enabled ? Material.LIME_DYE : icon, color((enabled ? "&a" : "&c") + title), List.of(
                color("&7Current: &f" + (enabled ? "ON" : "OFF")),
                color("&eClick to toggle")));
    }

    /**
     * A null material falls back to paper and a null name to a single space. The meta is only
     * written back when the material provides one.
     */
    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack stack = new ItemStack(material == null ? Material.PAPER : material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name == null ? " " : name);
            meta.setLore(lore == null ? List.of() : lore);
            PaperApiCompat.setItemMeta(stack, meta);
        }
        return stack;
    }

    /**
     * Besides the flag, this records who made the change and when, in epoch milliseconds, then
     * saves at once.
     */
    private static void setJoinQuitMessagesEnabled(boolean enabled, String changedBy) {
        joinQuitMessagesEnabled = enabled;
        settings.setProperty("join-quit-messages.enabled", Boolean.toString(enabled));
        settings.setProperty("join-quit-messages.last-changed-by", changedBy == null ? "console" : changedBy);
        settings.setProperty("join-quit-messages.last-changed-at", Long.toString(System.currentTimeMillis()));
        saveSettings();
    }

    /**
     * Writes only keys that are absent, so edited values survive. Saving afterwards means the
     * first register call creates the full file.
     */
    private static void installDefaults() {
        setDefault("join-quit-messages.enabled", "true");
        setDefault("features.auto-flight", "true");
        setDefault("features.restore-flight-on-exit", "true");
        setDefault("features.night-vision", "true");
        setDefault("features.invulnerable", "true");
        setDefault("features.no-hunger", "true");
        setDefault("features.block-item-pickup", "true");
        setDefault("features.block-item-drop", "true");
        setDefault("features.enforce-vanish", "true");
        setDefault("features.settings-tool", "true");
        setDefault("presence.fake-leave-join", "true");
        setDefault("presence.suppress-real-join-quit", "true");
        setDefault("presence.leave-message-enabled", "true");
        setDefault("presence.join-message-enabled", "true");
        setDefault("presence.leave-message", "&e{player} left the game");
        setDefault("presence.join-message", "&e{player} joined the game");
        saveSettings();
    }

    private static void setDefault(String key, String value) {
        if (!settings.containsKey(key)) {
            settings.setProperty(key, value);
        }
    }

    /**
     * Boolean.parseBoolean treats anything other than "true" in any case as false. For example,
     * "yes" or "1" reads as false, and only a missing key falls back.
     */
    private static boolean bool(String key, boolean fallback) {
        return Boolean.parseBoolean(settings.getProperty(key, Boolean.toString(fallback)));
    }

    private static String string(String key, String fallback) {
        return settings.getProperty(key, fallback);
    }

    /**
     * Creates the data folder if needed and returns empty properties when the file does not exist
     * yet. On a read error it logs and returns whatever was loaded, possibly nothing, and
     * installDefaults then fills the gaps.
     */
    private static Properties loadSettings() {
        Properties loaded = new Properties();
        File parent = settingsFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (!settingsFile.exists()) {
            return loaded;
        }
        try (FileInputStream input = new FileInputStream(settingsFile)) {
            loaded.load(input);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not load " + SETTINGS_FILE + ": " + exception.getMessage());
        }
        return loaded;
    }

    /**
     * Writes to a .tmp sibling first and then moves it over the real file, so a failed write
     * leaves the existing file untouched. If an atomic move is not supported, a plain replacing
     * move is tried.
     */
    private static void saveSettings() {
        File parent = settingsFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temp = new File(parent, settingsFile.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            settings.store(output, "OmniPanel staff mode and join/quit settings");
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save " + SETTINGS_FILE + ": " + exception.getMessage());
            return;
        }
        try {
            Files.move(temp.toPath(), settingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            try {
                Files.move(temp.toPath(), settingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not replace " + SETTINGS_FILE + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Translates & colour codes into chat colours, treating null as an empty string.
     */
    private static String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    /**
     * Marks the settings screen, so onInventoryClick can tell it apart by holder type. It also
     * records the id of the player it was built for.
     */
    private static final class StaffSettingsHolder implements InventoryHolder {
        private final UUID viewer;
        private Inventory inventory;

        private StaffSettingsHolder(UUID viewer) {
            this.viewer = viewer;
        }

        private void bind(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Snapshot of the attributes that staff mode changes, stored in SAVED_STATES from entry until
     * restoreEnhancements.
     */
    private record PlayerState(boolean allowFlight, boolean flying, boolean invulnerable,
                               boolean hadNightVision, int foodLevel, float saturation) {
    }
}
