/*
 * Runs /punish as a chest-menu wizard. A player picks a target, then an action, then a timer for
 * tempban and mute, then a reason, and finally confirms, which calls apply. Each screen is a Menu
 * inventory holder that carries the choices made so far, so onClick reads the next step from the
 * clicked menu instead of from per-player state. One INSTANCE serves as executor, tab completer
 * and listener. ensureBound must capture plugin before any menu opens or apply runs, because both
 * use it. Command forms other than a target and tab completion go to RuntimeHardfix246.
 */
package yt.kingez341.omnipanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * "Punishment X", the owner of /punish: a player, an action, its timer, a reason and a
 * confirmation, applied by RuntimeHardfix248's back-end (a warn by OmniPanel230RealFix, a jail by
 * the panel's jail menu) and recorded in the plug-in's timeline. /punish with a preset, list or
 * search is RuntimeHardfix246's text handler, which applies through here as well.
 */
final class PunishmentSystem implements CommandExecutor, TabCompleter, Listener {
    /**
     * ACTIONS, LABELS and ICONS are parallel lists, so index i in each describes the same action.
     * openActions and the LABELS.get(ACTIONS.indexOf(action)) lookup in step rely on the three
     * keeping the same length and order.
     */
    private static final List<String> ACTIONS = List.of("ban", "tempban", "ipban", "mute", "warn", "jail", "unban");
    private static final List<String> LABELS = List.of("Ban", "Temp-Ban", "IP Ban", "Mute", "Warn", "Jail", "Unban");
    private static final List<Material> ICONS = List.of(Material.BARRIER, Material.CLOCK, Material.REDSTONE_BLOCK,
            Material.WRITABLE_BOOK, Material.PAPER, Material.IRON_BARS, Material.LIME_DYE);
    /**
     * Each timer token is passed on unchanged as the duration; the nine tokens fill slots 9 to 17
     * of the timer menu.
     */
    private static final List<String> TIMERS = List.of("5m", "30m", "1h", "6h", "1d", "3d", "7d", "14d", "30d");
    /**
     * A single shared instance lets isRegistered test the command's executor by identity.
     */
    private static final PunishmentSystem INSTANCE = new PunishmentSystem();
    /**
     * Stays null until ensureBound first sees an OmniPanelPlugin host, and is never reassigned
     * after that.
     */
    private static OmniPanelPlugin plugin;

    private PunishmentSystem() {
    }

    static void register(JavaPlugin host) {
        ensureBound(host);
    }

    /** Takes /punish (back) from the classes that bind it later in the registration sequence. */
    static boolean ensureBound(JavaPlugin host) {
        // plugin is bound and the click listener registered only on the first call with an
        // OmniPanelPlugin host, so repeated calls don't register the listener twice. The executor
        // and tab completer, by contrast, are set again on every call, which takes /punish back.
        if (plugin == null && host instanceof OmniPanelPlugin owner) {
            plugin = owner;
            owner.getServer().getPluginManager().registerEvents(INSTANCE, owner);
        }
        PluginCommand command = host == null ? null : host.getCommand("punish");
        if (command != null) {
            command.setExecutor(INSTANCE);
            command.setTabCompleter(INSTANCE);
        }
        // The result checks the captured plugin's command, not host's, so a first call with any
        // other host type returns false.
        return isRegistered();
    }

    static boolean isRegistered() {
        PluginCommand command = plugin == null ? null : plugin.getCommand("punish");
        return command != null && command.getExecutor() == INSTANCE;
    }

    static boolean openForApi(Object actor) {
        if (!(actor instanceof Player player) || !allowed(player)) return false;
        openTargets(player, 0);
        return true;
    }

    /** The active bans with their expiry and time left; a click unbans after confirmation. */
    static boolean openActiveBansForPanel(Object viewer) {
        if (!(viewer instanceof Player player) || !allowed(player)) return false;
        List<RuntimeHardfix248.ActiveBan> bans = RuntimeHardfix248.listActiveBans(plugin);
        Menu menu = new Menu("bans", "", "", "", 0, 54, "&8Punishment X &7• &bActive Bans");
        // Only slots 0 to 44 hold bans, above the control row; this screen has no paging, so bans
        // past the 45th are not shown.
        for (int i = 0; i < Math.min(45, bans.size()); i++) {
            RuntimeHardfix248.ActiveBan ban = bans.get(i);
            // The time-left suffix is added only when expires is positive; for any other value,
            // only the formatted date is shown.
            String left = ban.expires > 0L ? " &8(&f" + RuntimeHardfix248.formatRemaining(ban.expires - System.currentTimeMillis()) + " left&8)" : "";
            // The slot value is ban.target, so a click on this screen runs step with "unban". That
            // goes straight to confirmation, because unban skips both the timer and the reason.
            menu.option(i, ban.target, ban.ip ? Material.REDSTONE_BLOCK : Material.PLAYER_HEAD, "&c" + ban.target,
                    "&7Reason: &f" + ban.reason, "&7Source: &f" + ban.source,
                    "&7Expires: &f" + RuntimeHardfix248.formatDate(ban.expires) + left, "&eClick to unban");
        }
        // This is drawn with set, not option, so a click on it picks nothing.
        if (bans.isEmpty()) menu.set(22, Material.LIME_DYE, "&aNo active bans");
        menu.set(49, Material.ARROW, "&7Back");
        player.openInventory(menu.inventory);
        return true;
    }

    static boolean openTargetForApi(Player moderator, String targetName) {
        return openTargetActionForApi(moderator, targetName, null);
    }

    /** Without an action, the action menu for the target; with one, that action's next step. */
    static boolean openTargetActionForApi(Player moderator, String targetName, String actionId) {
        // The action is lowercased so "TempBan" matches. An unknown action is rejected here,
        // because step would otherwise look up LABELS at index -1.
        String target = RuntimeHardfix248.cleanName(targetName);
        String action = actionId == null ? null : actionId.toLowerCase(Locale.ROOT);
        if (moderator == null || !allowed(moderator) || target.isBlank() || (action != null && !ACTIONS.contains(action))) return false;
        if (action == null) openActions(moderator, target);
        else step(moderator, target, action, "", "");
        return true;
    }

    static Set<String> getActionIdsForApi() {
        // A copy in ACTIONS order, so callers cannot change the list.
        return new LinkedHashSet<>(ACTIONS);
    }

    static Set<String> getKnownPlayerNamesForApi() {
        return new LinkedHashSet<>(RuntimeHardfix248.onlineAndOfflineNames("", false));
    }

    /**
     * A warn from a player goes through OmniPanel230RealFix; everything else through
     * RuntimeHardfix248, and what it applied into the timeline.
     */
    static void apply(Object sender, String target, String action, String duration, String reason, String note) {
        // A warn only takes this path when a player issues it. A warn from the console falls
        // through to applyPunishment like any other action.
        if ("warn".equalsIgnoreCase(action) && sender instanceof Player staff) {
            OmniPanel230RealFix.instance.applyWarn(staff, Bukkit.getOfflinePlayer(target), reason);
            return;
        }
        RuntimeHardfix248.PunishResult result = RuntimeHardfix248.applyPunishment(plugin, sender, target, action, duration, reason, note);
        // The sender is told the outcome either way, success or failure.
        send(sender, result.ok ? "&aPunishment applied: &f" + result.message : "&cPunishment failed: &7" + result.message);
        if (result.ok) {
            // A sender that is not a CommandSender is recorded in the timeline as "OmniPanel".
            String actor = sender instanceof CommandSender named ? named.getName() : "OmniPanel";
            // The timeline entry is keyed by the UUID looked up from the target's name. Its note
            // joins the reason and the back-end message with " | ".
            plugin.appendTimeline(Bukkit.getOfflinePlayer(target).getUniqueId(), target, action, actor, reason + " | " + result.message);
        }
    }

    /** A player with at most a target gets the menus; presets, list and search go to the text handler. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a player with no arguments, or with one argument that is not a keyword (any case),
        // gets the menus. "/punish Steve" opens the action menu; "/punish LIST" and "/punish Steve
        // 1d" go to the text handler.
        boolean menu = sender instanceof Player && (args.length == 0 || args.length == 1 && !args[0].matches("(?i)list|presets|search|history"));
        // If a menu cannot open (no permission, or a blank name), the command falls through to the
        // text handler instead of failing.
        if (menu && (args.length == 0 ? openForApi(sender) : openTargetForApi((Player) sender, args[0]))) return true;
        return RuntimeHardfix246.handlePunishmentCommand(plugin, sender, "punish", args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return RuntimeHardfix246.punishmentTabs("punish", args);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only screens whose holder is a Menu are handled. Every click there is cancelled,
        // including clicks in the player's own inventory below, whose raw slots match no option or
        // control slot.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu) || !(event.getWhoClicked() instanceof Player player)) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Control and decoration slots have no entry here, so picked is null and the slot-number
        // checks decide what happens.
        String picked = menu.options.get(slot);
        switch (menu.stage) {
            // openTargets clamps the page, so a click on an empty slot 45 on the first page just
            // reopens page 0.
            case "targets" -> {
                if (picked != null) openActions(player, picked);
                else if (slot == 45) openTargets(player, menu.page - 1);
                else if (slot == 49) openActiveBansForPanel(player);
                else if (slot == 53) openTargets(player, menu.page + 1);
            }
            case "bans" -> {
                if (picked != null) step(player, picked, "unban", "", "");
                else if (slot == 49) openTargets(player, 0);
            }
            case "actions" -> {
                if (picked != null) step(player, menu.target, picked, "", "");
                else if (slot == 22) openTargets(player, 0);
            }
            case "timer" -> {
                if (picked != null) step(player, menu.target, menu.action, picked, "");
                else if (slot == 22) openActions(player, menu.target);
            }
            case "reason" -> {
                if (picked != null) step(player, menu.target, menu.action, menu.duration, picked);
                else if (slot == 45) openActions(player, menu.target);
            }
            // The default branch handles the "confirm" stage. An empty duration becomes "perm" for
            // actions that skipped the timer, such as ban, ipban, warn and unban.
            default -> {
                if (slot == 11) {
                    player.closeInventory();
                    apply(player, menu.target, menu.action, menu.duration.isEmpty() ? "perm" : menu.duration, menu.reason, "punishment-x");
                } else if (slot == 15) {
                    openActions(player, menu.target);
                }
            }
        }
    }

    private static void openTargets(Player player, int page) {
        List<String> names = RuntimeHardfix248.onlineAndOfflineNames("", true);
        // This is ceiling division by 45 with a minimum of one page: 0 names gives 1 page, 45
        // gives 1, and 46 gives 2.
        int pages = Math.max(1, (names.size() + 44) / 45);
        int shown = Math.max(0, Math.min(page, pages - 1));
        Menu menu = new Menu("targets", "", "", "", shown, 54, "&8Punishment X &7(" + (shown + 1) + "/" + pages + ")");
        // With shown = 1 and 100 names, indices 45 to 89 fill slots 0 to 44.
        for (int i = shown * 45; i < Math.min(names.size(), shown * 45 + 45); i++) {
            menu.option(i - shown * 45, names.get(i), Material.PLAYER_HEAD, "&f" + names.get(i), "&eClick to choose an action");
        }
        if (shown > 0) menu.set(45, Material.ARROW, "&ePrevious Page");
        // A click on slot 49 on this screen opens the active bans list in onClick.
        menu.set(49, Material.CLOCK, "&bTemporary Ban Timers");
        if (shown + 1 < pages) menu.set(53, Material.ARROW, "&eNext Page");
        player.openInventory(menu.inventory);
    }

    private static void openActions(Player player, String target) {
        Menu menu = new Menu("actions", target, "", "", 0, 27, "&8Punishment X &7• &f" + target);
        // The seven actions sit in slots 10 to 16, with Back below them at 22.
        for (int i = 0; i < ACTIONS.size(); i++) menu.option(10 + i, ACTIONS.get(i), ICONS.get(i), "&c" + LABELS.get(i), "&7Target: &f" + target);
        menu.set(22, Material.ARROW, "&7Back");
        player.openInventory(menu.inventory);
    }

    /** Opens what the punishment still needs: the jail menu, a timer, a reason, then the confirmation. */
    private static void step(Player player, String target, String action, String duration, String reason) {
        // Callers have already checked that action is in ACTIONS, so indexOf never returns -1
        // here.
        String label = LABELS.get(ACTIONS.indexOf(action));
        if (action.equals("jail")) {
            // The target's UUID is stored in the moderator's session, creating the session if it
            // is absent. The jail menu then takes over; this wizard adds no timer, reason or
            // confirmation for jail.
            plugin.sessions.computeIfAbsent(player.getUniqueId(), id -> new OmniPanelPlugin.Session()).selectedTarget = Bukkit.getOfflinePlayer(target).getUniqueId();
            JailAuthorityRuntime.openCoreJailMenu(player);
            return;
        }
        Menu menu;
        // The branch order is timer, then reason, then confirm, and each click calls step again
        // with one more value filled. For mute: ("", "") opens the timer menu, ("1h", "") the
        // reason menu, and ("1h", "Spam") the confirmation.
        if (duration.isEmpty() && (action.equals("tempban") || action.equals("mute"))) {
            menu = new Menu("timer", target, action, "", 0, 27, "&8Punishment X &7• &f" + label + " Timer");
            for (int i = 0; i < TIMERS.size(); i++) menu.option(9 + i, TIMERS.get(i), Material.CLOCK, "&e" + TIMERS.get(i));
            menu.set(22, Material.ARROW, "&7Back");
        } else if (reason.isEmpty() && !action.equals("unban")) {
            menu = new Menu("reason", target, action, duration, 0, 54, "&8Punishment X &7• &f" + label + " Reason");
            // Preset reasons are deduplicated in their first-seen order, and at most 45 are shown.
            List<String> reasons = new ArrayList<>(new LinkedHashSet<>(RuntimeHardfix248.loadPresets(plugin).values().stream().map(preset -> preset.reason).toList()));
            for (int i = 0; i < Math.min(45, reasons.size()); i++) menu.option(i, reasons.get(i), Material.PAPER, "&f" + reasons.get(i));
            menu.set(45, Material.ARROW, "&7Back");
            // This slot's value is whatever a freshly built Preset holds as its reason.
            menu.option(49, new RuntimeHardfix248.Preset().reason, Material.BOOK, "&7No specific reason");
        } else {
            menu = new Menu("confirm", target, action, duration, 0, 27, "&8Punishment X &7• &cConfirm " + label);
            // reason is not a constructor parameter, so it is set afterwards; onClick reads it
            // when the player confirms.
            menu.reason = reason;
            // Slots 11 (confirm) and 15 (back) match the slot checks in the default branch of
            // onClick.
            menu.set(11, Material.RED_CONCRETE, "&c&lConfirm " + label, "&7Target: &f" + target,
                    "&7Timer: &f" + (duration.isEmpty() ? "none" : duration), "&7Reason: &f" + (reason.isEmpty() ? "none" : reason));
            menu.set(13, Material.PLAYER_HEAD, "&f" + target);
            menu.set(15, Material.LIME_CONCRETE, "&aGo Back");
        }
        player.openInventory(menu.inventory);
    }

    private static boolean allowed(Player player) {
        // Any one of the three permissions is enough.
        return player.hasPermission("omnipanel.punish") || player.hasPermission("omnipanel.admin") || player.hasPermission("omnipanel.owner.bypass");
    }

    private static void send(Object sender, String message) {
        // Nothing is sent to a sender that is not a CommandSender.
        if (sender instanceof CommandSender target) target.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    /** One Punishment X screen: its stage, the choices so far and what each slot picks. */
    private static final class Menu implements InventoryHolder {
        final String stage;
        final String target;
        final String action;
        final String duration;
        /**
         * The only mutable field. step fills it on the confirmation screen, and every other stage
         * leaves it empty.
         */
        String reason = "";
        final int page;
        /**
         * Maps slot to picked value, for option slots only.
         */
        final Map<Integer, String> options = new HashMap<>();
        final Inventory inventory;

        Menu(String stage, String target, String action, String duration, int page, int size, String title) {
            this.stage = stage;
            this.target = target;
            this.action = action;
            this.duration = duration;
            this.page = page;
            // Making this Menu the holder is what lets onClick recover the Menu from the top
            // inventory.
            this.inventory = Bukkit.createInventory(this, size, ChatColor.translateAlternateColorCodes('&', title));
        }

        /**
         * Records the slot's value and draws its item, so the slot becomes clickable as a choice.
         */
        void option(int slot, String value, Material material, String name, String... lore) {
            options.put(slot, value);
            set(slot, material, name, lore);
        }

        void set(int slot, Material material, String name, String... lore) {
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            List<String> lines = new ArrayList<>();
            for (String line : lore) lines.add(ChatColor.translateAlternateColorCodes('&', line));
            // Each lore line is colour-translated separately; an empty lore array gives an empty
            // lore list.
            meta.setLore(lines);
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
