package yt.kingez341.omnipanel;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One listener instance serves events, commands and tab completion. Shared state lives in static
 * fields so static entry points can reach it.
 */
public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {
    private static volatile boolean registered;
    private static volatile Object pluginRef;
    private static volatile CommandStabilityRuntime instance;
    private static final int OFFLINE_TAB_LIMIT = 60;
    private static final int BAN_PAGE_SIZE = 45;
    /**
     * Keyed by player UUID: at most one open unban view and one ban view per player.
     */
    private static final Map<UUID, UnbanView> UNBAN_VIEWS = new ConcurrentHashMap<>();
    private static final Map<UUID, BanView> BAN_VIEWS = new ConcurrentHashMap<>();
    private static final SecureRandom EMAIL_RANDOM = new SecureRandom();
    private static final Map<UUID, Long> JAIL_WARN_THROTTLE = new ConcurrentHashMap<>();

    private enum BanMode { PERMANENT, TEMPORARY, IP }
    private enum BanStage { TARGET, DURATION, REASON, CONFIRM }

    private static final class UnbanView {
        final Object inventory;
        final List<BannedTarget> entries;
        final int page;
        UnbanView(Object inventory, List<BannedTarget> entries, int page) { this.inventory = inventory; this.entries = entries; this.page = page; }
    }

    private static final class BannedTarget {
        final String target;
        final boolean ip;
        String reason;
        String source;
        /**
         * Null reason and source are stored as empty strings, so readers never see null.
         */
        BannedTarget(String target, boolean ip, String reason, String source) { this.target = target; this.ip = ip; this.reason = reason == null ? "" : reason; this.source = source == null ? "" : source; }
    }

    private CommandStabilityRuntime() {}

    public static synchronized void register(Object plugin) {
        // The plugin reference is stored before the once-only check, so later calls always see the
        // newest plugin. A null plugin clears it and returns.
        pluginRef = plugin;
        if (registered || plugin == null) return;
        try {
            Object pm = staticCall("org.bukkit.Bukkit", "getPluginManager");
            CommandStabilityRuntime runtime = new CommandStabilityRuntime();
            instance = runtime;
            Method reg = find(pm.getClass(), "registerEvents", 2);
            if (reg != null) {
                reg.setAccessible(true);
                reg.invoke(pm, runtime, plugin);
                // Marked registered only when registerEvents was found and invoked. Otherwise a
                // later register call runs the whole sequence again.
                registered = true;
            }
            bindStableCommand(plugin, runtime, "plugins");
            bindStableCommand(plugin, runtime, "pl");
            bindStableCommand(plugin, runtime, "setloginemail");
            bindStableCommand(plugin, runtime, "verifyemail");
            bindStableCommand(plugin, runtime, "loginrecover");
            bindStableCommand(plugin, runtime, "loginreset");
            ensureJailSecurityDefaults(plugin);
            ensureBanSecurityDefaults(plugin);
            ensureAutoBanStorage(plugin);
            auditLuckPermsPermissions(plugin);
            // A failure here is swallowed on its own. A failure in any earlier step lands in the
            // outer catch and skips every step after it.
            try { ChatColorRankRuntime.register(plugin); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }

    public static synchronized void rebindModerationCommands(Object plugin) {
        if (plugin instanceof JavaPlugin) PunishmentSystem.ensureBound((JavaPlugin) plugin);
    }

    public static boolean openBanManagerForApi(Object actor, boolean permanent) { return PunishmentSystem.openForApi(actor); }
    public static boolean openUnbanManagerForApi(Object actor) { return PunishmentSystem.openForApi(actor); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The label is preferred so aliases such as "pl" route by the name typed. A blank label
        // falls back to the command name, and with neither the empty name matches no case.
        String name = label != null && !label.isBlank() ? label : command != null && command.getName() != null ? command.getName() : "";
        // Null args become an empty array so handlers can index safely.
        return handleStableCommand(pluginRef, sender, name, args == null ? new String[0] : args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        String name = label != null && !label.isBlank() ? label : command != null && command.getName() != null ? command.getName() : "";
        return tabCompleteStable(pluginRef, sender, name, args == null ? new String[0] : args);
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) { try { if (event != null && event.isSneaking()) cleanupSeat(event.getPlayer(), false); } catch (Throwable ignored) {} }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { try { if (event == null) return; Player player = event.getPlayer(); cleanupSeat(player, true); captureOfflineInspectSnapshot(player); } catch (Throwable ignored) {} }

    /**
     * HIGHEST priority with ignoreCancelled = false runs late and still sees events other
     * listeners cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedJoin(PlayerJoinEvent event) {
        try {
            if (event == null) return;
            Object player = call(event, "getPlayer");
            if (isJailed(pluginRef, player)) enforceJailReturn(pluginRef, player, true, "rejoin");
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onAutoBanLogin(PlayerLoginEvent event) {
        try {
            if (event == null || pluginRef == null) return;
            String ip = loginIp(event);
            if (ip == null || ip.isEmpty()) return;
            String reason = autoBanReason(pluginRef, ip);
            if (reason == null || reason.isEmpty()) return;
            Object player = null;
            try { player = call(event, "getPlayer"); } catch (Throwable ignored) {}
            String name = player == null ? "unknown" : name(player);
            // The IP ban is applied first. A name ban with expiry 0 is added only when a real
            // player name was obtained.
            nativeIpBan(ip, reason, "OmniPanel AutoBan");
            if (name != null && !name.equalsIgnoreCase("unknown")) nativeNameBan(name, reason, "OmniPanel AutoBan", 0L);
            // Login is refused after the bans are recorded, with the reason on the kick screen.
            disallowLogin(event, "&cYou are banned from this server.\n&7" + reason);
            audit(pluginRef, "[AutoBan] Blocked " + name + " from IP " + ip + " for: " + reason);
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBanInventoryClick(InventoryClickEvent event) {
        try {
            if (event == null || !(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            BanView view = BAN_VIEWS.get(player.getUniqueId());
            // Compares the top inventory by identity, so only the GUI recorded for this player is
            // handled and other inventories pass through.
            if (view == null || event.getView() == null || event.getView().getTopInventory() != view.inventory) return;
            // The click is cancelled before the slot range check. Clicks in the player's own
            // inventory (raw slot 54 and up) are therefore also blocked while this GUI is on top.
            event.setCancelled(true);
            int slot = event.getRawSlot();
            // Raw slots 0-53 are the six-row top inventory. Anything else is ignored after
            // cancelling.
            if (slot < 0 || slot >= 54) return;
            if (view.stage == BanStage.TARGET) {
                if (slot < 45) {
                    // Slots 0-44 map to list entries on the current page. For example, page 2,
                    // slot 3 gives index 2 * 45 + 3 = 93.
                    int index = view.page * BAN_PAGE_SIZE + slot;
                    if (index >= 0 && index < view.targets.size()) {
                        String target = view.targets.get(index);
                        if (view.mode == BanMode.TEMPORARY) openBanDurationGui(pluginRef, player, target);
                        else openBanReasonGui(pluginRef, player, view.mode, target, view.mode == BanMode.IP ? "ip" : "perm");
                    }
                } else if (slot == 45 && view.page > 0) openBanTargetGui(pluginRef, player, view.mode, view.page - 1);
                else if (slot == 48) openBanTargetGui(pluginRef, player, view.mode, view.page);
                else if (slot == 49) { BAN_VIEWS.remove(player.getUniqueId()); player.closeInventory(); }
                else if (slot == 53 && (view.page + 1) * BAN_PAGE_SIZE < view.targets.size()) openBanTargetGui(pluginRef, player, view.mode, view.page + 1);
                return;
            }
            if (view.stage == BanStage.DURATION) {
                // Duration options are keyed by slot; a null lookup means that slot holds no
                // option.
                String duration = view.options.get(slot);
                if (duration != null) { openBanReasonGui(pluginRef, player, BanMode.TEMPORARY, view.target, duration); return; }
                if (slot == 49) { openBanTargetGui(pluginRef, player, BanMode.TEMPORARY, 0); return; }
                return;
            }
            if (view.stage == BanStage.REASON) {
                String reason = view.options.get(slot);
                if (reason != null) { openBanConfirmGui(pluginRef, player, view.mode, view.target, view.duration, reason); return; }
                if (slot == 49) {
                    if (view.mode == BanMode.TEMPORARY) openBanDurationGui(pluginRef, player, view.target);
                    else openBanTargetGui(pluginRef, player, view.mode, 0);
                }
                return;
            }
            if (view.stage == BanStage.CONFIRM) {
                if (slot == 11) {
                    if (view.mode == BanMode.IP) applyUnifiedIpBan(pluginRef, player, view.target, view.reason);
                    else {
                        // A permanent ban is passed an expiry of 0; only temporary bans compute
                        // one from the chosen duration.
                        long expiry = view.mode == BanMode.TEMPORARY ? safeExpiry(durationToMillis(view.duration)) : 0L;
                        applyUnifiedBan(pluginRef, player, view.target, expiry, view.mode == BanMode.TEMPORARY, view.reason);
                    }
                    // The view is removed before closing, so the close handler finds nothing to
                    // remove.
                    BAN_VIEWS.remove(player.getUniqueId());
                    player.closeInventory();
                } else if (slot == 15) openBanReasonGui(pluginRef, player, view.mode, view.target, view.duration);
            }
        } catch (Throwable ignored) {
            // Any failure still cancels the click, so an error never lets an item move in or out
            // of the GUI.
            try { if (event != null) event.setCancelled(true); } catch (Throwable ignored2) {}
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBanInventoryDrag(InventoryDragEvent event) {
        try {
            if (event == null || !(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            BanView view = BAN_VIEWS.get(player.getUniqueId());
            if (view != null && event.getView() != null && event.getView().getTopInventory() == view.inventory) event.setCancelled(true);
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUnbanInventoryClick(InventoryClickEvent event) {
        try {
            if (event == null || !(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            UUID uuid = player.getUniqueId();
            UnbanView view = UNBAN_VIEWS.get(uuid);
            if (view == null || event.getView() == null || event.getView().getTopInventory() != view.inventory) return;
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= 54) return;
            if (slot < 45) {
                int index = view.page * BAN_PAGE_SIZE + slot;
                if (index >= 0 && index < view.entries.size()) {
                    BannedTarget entry = view.entries.get(index);
                    send(player, unbanUnified(pluginRef, entry.target).message());
                    // The same page is reopened after each unban so the list is rebuilt.
                    openUnbanGui(pluginRef, player, view.page);
                }
            } else if (slot == 45 && view.page > 0) openUnbanGui(pluginRef, player, view.page - 1);
            else if (slot == 48) openUnbanGui(pluginRef, player, view.page);
            else if (slot == 49) { UNBAN_VIEWS.remove(uuid); player.closeInventory(); }
            else if (slot == 53 && (view.page + 1) * BAN_PAGE_SIZE < view.entries.size()) openUnbanGui(pluginRef, player, view.page + 1);
        } catch (Throwable ignored) {
            try { if (event != null) event.setCancelled(true); } catch (Throwable ignored2) {}
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUnbanInventoryDrag(InventoryDragEvent event) {
        try {
            if (event == null || !(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            UnbanView view = UNBAN_VIEWS.get(player.getUniqueId());
            if (view != null && event.getView() != null && event.getView().getTopInventory() == view.inventory) event.setCancelled(true);
        } catch (Throwable ignored) {}
    }

    @EventHandler
    public void onUnbanInventoryClose(InventoryCloseEvent event) {
        try {
            if (event == null || !(event.getPlayer() instanceof Player)) return;
            Player player = (Player) event.getPlayer();
            UnbanView view = UNBAN_VIEWS.get(player.getUniqueId());
            // remove(key, value) drops the entry only if it still maps to this exact view. Opening
            // a new GUI closes the old inventory first, so a plain remove here would discard the
            // view that was just stored.
            if (view != null && event.getView() != null && event.getView().getTopInventory() == view.inventory) UNBAN_VIEWS.remove(player.getUniqueId(), view);
            BanView banView = BAN_VIEWS.get(player.getUniqueId());
            if (banView != null && event.getView() != null && event.getView().getTopInventory() == banView.inventory) BAN_VIEWS.remove(player.getUniqueId(), banView);
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedCommand(PlayerCommandPreprocessEvent event) {
        try {
            if (event == null) return;
            Object player = call(event, "getPlayer");
            // Command blocking defaults to on when the setting is absent.
            if (!isJailed(pluginRef, player) || !jailSetting(pluginRef, "commandsBlocked", true)) return;
            call(event, "setCancelled", Boolean.TRUE);
            send(player, "&cYou are jailed. &7No commands are allowed until staff releases you.");
            enforceJailReturn(pluginRef, player, false, "command-blocked");
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedMove(PlayerMoveEvent event) {
        try {
            if (event == null) return;
            Object player = call(event, "getPlayer");
            // Movement confinement is governed by the "rejoinTeleport" setting, defaulting to on.
            if (!isJailed(pluginRef, player) || !jailSetting(pluginRef, "rejoinTeleport", true)) return;
            Object to = call(event, "getTo");
            Object jail = jailLocation(pluginRef);
            if (jail == null || to == null) return;
            if (!withinJailBounds(pluginRef, to, jail)) {
                // The destination is rewritten to the jail location instead of cancelling, so the
                // player is put back inside the bounds.
                call(event, "setTo", jail);
                // Move events fire constantly, so the warning is throttled per player.
                throttledJailWarn(player, "&cYou cannot leave jail.");
            }
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedBreak(BlockBreakEvent event) {
        cancelJailedPlayerEvent(event, "getPlayer", "breakBlocked", "&cYou cannot break blocks while jailed.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedPlace(BlockPlaceEvent event) {
        cancelJailedPlayerEvent(event, "getPlayer", "placeBlocked", "&cYou cannot place blocks while jailed.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedInteract(PlayerInteractEvent event) {
        cancelJailedPlayerEvent(event, "getPlayer", "interactBlocked", "&cYou cannot interact while jailed.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedDrop(PlayerDropItemEvent event) {
        cancelJailedPlayerEvent(event, "getPlayer", "dropBlocked", "&cYou cannot drop items while jailed.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedPickup(EntityPickupItemEvent event) {
        // The jailed party is the actor: the picking-up entity here, the damager below.
        cancelJailedPlayerEvent(event, "getEntity", "pickupBlocked", "&cYou cannot pick up items while jailed.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedDamage(EntityDamageByEntityEvent event) {
        cancelJailedPlayerEvent(event, "getDamager", "damageBlocked", "&cYou cannot attack while jailed.");
    }

    public static boolean handleStableCommand(Object plugin, Object sender, String commandName, String[] args) {
        // Every command call refreshes the shared plugin reference.
        pluginRef = plugin;
        String command = lower(commandName);
        if (args == null) args = new String[0];
        try {
            switch (command) {
                // Legacy commands return true after the notice so Bukkit shows no usage text.
                case "ban", "tempban", "banip", "ban-ip", "ipban", "autoban", "auto-ban", "unban", "unbanip", "pardon", "pardonip", "pardon-ip", "banlist": send(sender, "&cThat legacy moderation command is disabled. &eUse &f/punish &eto open Punishment X."); return true;
                case "rank": return handleRank(plugin, sender, args);
                case "plugins", "pl": return handlePluginList(plugin, sender, args);
                case "setloginemail", "setemail", "authmail": return handleSetLoginEmail(plugin, sender, args);
                case "verifyemail": return handleVerifyEmail(plugin, sender, args);
                case "loginrecover", "recoverlogin": return handleLoginRecover(plugin, sender, args);
                case "loginreset": return handleLoginReset(plugin, sender, args);
                case "clear": return handleClear(plugin, sender, args);
                case "inspect": return handleInspect(plugin, sender, args);
                case "glue": send(sender, "&c/glue has been fully removed from OmniPanel. &7No route, no presets, no action."); return true;
                default: return false;
            }
        } catch (Throwable error) {
            // Only the exception's class name reaches the sender; returning true suppresses the
            // usage message.
            send(sender, "&cOmniPanel command error: &7" + error.getClass().getSimpleName() + "&8. &7Check console if it repeats.");
            return true;
        }
    }

}
