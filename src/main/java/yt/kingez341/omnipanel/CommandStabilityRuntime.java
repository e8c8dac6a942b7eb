/*
 * Runs the plugin's Bukkit-facing command and security layer as a single object that is at once
 * event listener, command executor and tab completer, created and wired up by register(). Command
 * labels flow through handleStableCommand and tabCompleteStable, which dispatch to per-command
 * handlers. Event handlers enforce jail restrictions, block logins from auto-banned IPs, and drive
 * chest menus for banning and unbanning whose per-player state lives in BAN_VIEWS and UNBAN_VIEWS.
 * State that outlives a restart is kept in properties files under the plugin data folder and in
 * the server's native ban lists. Nearly every server call goes through the reflective call and
 * staticCall helpers, and event handlers reach the plugin through the static pluginRef, which
 * register and every command or tab call refresh.
 */
package yt.kingez341.omnipanel;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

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
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One listener instance serves events, commands and tab completion. Shared state lives in static
 * fields so static entry points can reach it.
 *
 * Command/security runtime for OmniPanel.
 *
 * It makes /plugins safe-by-default and supports private email password-reset codes for
 * cracked-login users; reset codes are only compared by their hash.
 * /plugins does not auto-interrogate LuckPerms permission nodes or print suggested permissions.
 *
 * Handles the ban and unban commands, their tab completion and the paged inventory menus; open
 * menus are tracked per player UUID.
 *
 * Everything here reaches Bukkit and the plugin through reflection. Most failures are caught and
 * turned into defaults or empty results instead of being thrown.
 */
public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {
    /**
     * Becomes true only after registerEvents was found and invoked. While it stays false, any
     * later register call runs the full setup again, including command binding and writing
     * defaults.
     */
    private static volatile boolean registered;
    /**
     * Plugin object read by event handlers and by static helpers that take no plugin parameter.
     * register, handleStableCommand and tabCompleteStable each overwrite it with the plugin they
     * were given, so the latest caller's plugin is the one used.
     */
    private static volatile Object pluginRef;
    /**
     * Holds the runtime object that register created and handed both to registerEvents and to each
     * bound command.
     */
    private static volatile CommandStabilityRuntime instance;
    /**
     * Cap on the player-name suggestions returned for the second argument of /rank, /clear and
     * /inspect tab completion.
     */
    private static final int OFFLINE_TAB_LIMIT = 60;
    /**
     * Entries per menu page: five rows of nine in a 54-slot chest. The bottom row (slots 45-53) is
     * left for controls: 45 previous, 48 refresh, 49 close or back, 53 next.
     */
    private static final int BAN_PAGE_SIZE = 45;
    /**
     * Open unban menu per player UUID. An entry is removed by the close button, or on close only
     * when the stored inventory is still the one being closed.
     */
    private static final Map<UUID, UnbanView> UNBAN_VIEWS = new ConcurrentHashMap<>();
    /**
     * Open ban-wizard stage per player UUID. Each stage replaces the previous entry with a new
     * BanView before its inventory opens.
     */
    private static final Map<UUID, BanView> BAN_VIEWS = new ConcurrentHashMap<>();
    /**
     * Shared random source for verification codes, reset codes and password salts.
     */
    private static final SecureRandom EMAIL_RANDOM = new SecureRandom();
    /**
     * Epoch-millisecond time of the last jail warning sent to each player; throttledJailWarn uses
     * it to space messages out.
     */
    private static final Map<UUID, Long> JAIL_WARN_THROTTLE = new ConcurrentHashMap<>();

    /**
     * Which ban the menu flow builds. TEMPORARY adds the duration stage and makes a timed name
     * ban, IP sends the confirm step to the IP ban path, and PERMANENT bans the name with no
     * expiry.
     */
    private enum BanMode { PERMANENT, TEMPORARY, IP }
    /**
     * Menu stages in the order a player walks them: TARGET, then DURATION (temporary bans only),
     * then REASON, then CONFIRM. onBanInventoryClick branches on this value.
     */
    private enum BanStage { TARGET, DURATION, REASON, CONFIRM }

    /**
     * One page of the unban menu together with the list it was drawn from. Clicks index into this
     * stored list rather than re-reading the ban sources, so a slot always maps to the entry that
     * was shown in it.
     */
    private static final class UnbanView {
        final Object inventory;
        final List<BannedTarget> entries;
        final int page;
        UnbanView(Object inventory, List<BannedTarget> entries, int page) { this.inventory = inventory; this.entries = entries; this.page = page; }
    }

    /**
     * One banned name or IP merged from several ban sources. reason and source stay mutable so
     * putBannedTarget can fill in a blank reason and append more source labels when the same
     * target appears again.
     */
    private static final class BannedTarget {
        final String target;
        final boolean ip;
        String reason;
        String source;
        BannedTarget(String target, boolean ip, String reason, String source) { this.target = target; this.ip = ip; this.reason = reason == null ? "" : reason; this.source = source == null ? "" : source; }
    }

    /**
     * Only register creates an instance, so all shared state goes through the static fields.
     */
    private CommandStabilityRuntime() {}

    /**
     * Sets pluginRef on every call, even a repeated one, before the guard returns. It then
     * registers this runtime for events, binds six commands, writes missing jail and ban defaults,
     * creates the auto-ban file and starts the rank runtime. An exception escaping any step lands
     * in the single outer catch, which silently skips all later steps.
     */
    public static synchronized void register(Object plugin) {
        pluginRef = plugin;
        if (registered || plugin == null) return;
        try {
            // If the plugin manager cannot be obtained, pm is null and the next reflective access
            // throws; the outer catch absorbs it before anything is bound.
            Object pm = staticCall("org.bukkit.Bukkit", "getPluginManager");
            CommandStabilityRuntime runtime = new CommandStabilityRuntime();
            instance = runtime;
            // Looked up by name and two parameters rather than exact types, so it matches
            // registerEvents(Listener, Plugin) without naming those types.
            Method reg = find(pm.getClass(), "registerEvents", 2);
            if (reg != null) {
                reg.setAccessible(true);
                reg.invoke(pm, runtime, plugin);
                registered = true;
            }
            // Only these six labels are bound here. bindStableCommand logs its own failures, so
            // the next binding still runs.
            bindStableCommand(plugin, runtime, "plugins");
            bindStableCommand(plugin, runtime, "pl");
            bindStableCommand(plugin, runtime, "setloginemail");
            bindStableCommand(plugin, runtime, "verifyemail");
            bindStableCommand(plugin, runtime, "loginrecover");
            bindStableCommand(plugin, runtime, "loginreset");
            // The three default steps below only add keys that are missing, so values an owner
            // already set are kept.
            ensureJailSecurityDefaults(plugin);
            ensureBanSecurityDefaults(plugin);
            ensureAutoBanStorage(plugin);
            auditLuckPermsPermissions(plugin);
            try { ChatColorRankRuntime.register(plugin); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when the plugin is not a JavaPlugin; otherwise it hands the plugin to
     * PunishmentSystem.ensureBound.
     */
    public static synchronized void rebindModerationCommands(Object plugin) {
        if (plugin instanceof JavaPlugin) PunishmentSystem.ensureBound((JavaPlugin) plugin);
    }

    /**
     * Both API entries pass only the actor on to PunishmentSystem.openForApi and return its
     * result.
     */
    public static boolean openBanManagerForApi(Object actor, boolean permanent) { return PunishmentSystem.openForApi(actor); }
    public static boolean openUnbanManagerForApi(Object actor) { return PunishmentSystem.openForApi(actor); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The label is preferred so an alias such as "pl" reaches its own case in
        // handleStableCommand. A blank label falls back to the command's name; if both are
        // missing, the empty string reaches the default branch and the method returns false.
        String name = label != null && !label.isBlank() ? label : command != null && command.getName() != null ? command.getName() : "";
        // A null argument array becomes an empty one, so handlers can read args.length without a
        // null check.
        return handleStableCommand(pluginRef, sender, name, args == null ? new String[0] : args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Uses the same label resolution as onCommand, so completion and execution agree on which
        // handler applies.
        String name = label != null && !label.isBlank() ? label : command != null && command.getName() != null ? command.getName() : "";
        return tabCompleteStable(pluginRef, sender, name, args == null ? new String[0] : args);
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) { try { if (event != null && event.isSneaking()) cleanupSeat(event.getPlayer(), false); } catch (Throwable ignored) {} }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { try { if (event == null) return; Player player = event.getPlayer(); cleanupSeat(player, true); captureOfflineInspectSnapshot(player); } catch (Throwable ignored) {} }

    /**
     * Passing true makes enforceJailReturn schedule its checks for later ticks instead of acting
     * during the join event itself.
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
            // An address that could not be read yields an empty string, and the login proceeds
            // untouched.
            if (ip == null || ip.isEmpty()) return;
            String reason = autoBanReason(pluginRef, ip);
            if (reason == null || reason.isEmpty()) return;
            Object player = null;
            try { player = call(event, "getPlayer"); } catch (Throwable ignored) {}
            // When no player object is available the name is the literal "unknown", and the name
            // ban below is skipped.
            String name = player == null ? "unknown" : name(player);
            nativeIpBan(ip, reason, "OmniPanel AutoBan");
            // An expiry of 0 makes nativeNameBan pass a null date, which the ban list treats as
            // permanent.
            if (name != null && !name.equalsIgnoreCase("unknown")) nativeNameBan(name, reason, "OmniPanel AutoBan", 0L);
            disallowLogin(event, "&cYou are banned from this server.\n&7" + reason);
            audit(pluginRef, "[AutoBan] Blocked " + name + " from IP " + ip + " for: " + reason);
        } catch (Throwable ignored) {}
    }

    /**
     * Drives the ban wizard. The event is cancelled as soon as the clicked view's top inventory is
     * the one stored for this player, so no item can be taken at any stage. The raw slot is then
     * routed by the current stage.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBanInventoryClick(InventoryClickEvent event) {
        try {
            if (event == null || !(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            BanView view = BAN_VIEWS.get(player.getUniqueId());
            // The identity comparison leaves alone any click in some other chest, or in a menu
            // this map no longer tracks.
            if (view == null || event.getView() == null || event.getView().getTopInventory() != view.inventory) return;
            // Cancelling before the slot check also blocks clicks in the player's own inventory
            // below the menu.
            event.setCancelled(true);
            int slot = event.getRawSlot();
            // In a 54-slot menu, raw slots from 54 up lie in the player's inventory. In the
            // 27-slot confirm menu, slots 27-53 are also the player's inventory, and only 11 and
            // 15 act there.
            if (slot < 0 || slot >= 54) return;
            if (view.stage == BanStage.TARGET) {
                if (slot < BAN_PAGE_SIZE) {
                    // Index into the full name list: page 2, slot 3 gives 2 × 45 + 3 = 93, the
                    // 94th known name. The bounds check covers a partly filled last page.
                    int index = view.page * BAN_PAGE_SIZE + slot;
                    if (index >= 0 && index < view.targets.size()) {
                        String target = view.targets.get(index);
                        // Temporary bans go to the duration picker first. Permanent and IP bans
                        // skip it and carry "perm" or "ip" as the duration label into the reason
                        // menu.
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
                // The options map is keyed by slot, so any slot without a preset, including the
                // player's inventory slots, returns null and falls through.
                String duration = view.options.get(slot);
                if (duration != null) { openBanReasonGui(pluginRef, player, BanMode.TEMPORARY, view.target, duration); return; }
                // Back from durations always returns to page 0 of the temporary target picker, not
                // to the page the player came from.
                if (slot == 49) { openBanTargetGui(pluginRef, player, BanMode.TEMPORARY, 0); return; }
                return;
            }
            if (view.stage == BanStage.REASON) {
                String reason = view.options.get(slot);
                // A reason preset click carries the mode, target and duration forward into the
                // confirm menu.
                if (reason != null) { openBanConfirmGui(pluginRef, player, view.mode, view.target, view.duration, reason); return; }
                if (slot == 49) {
                    // Back from reasons returns to durations for temporary bans, and to page 0 of
                    // the target picker otherwise.
                    if (view.mode == BanMode.TEMPORARY) openBanDurationGui(pluginRef, player, view.target);
                    else openBanTargetGui(pluginRef, player, view.mode, 0);
                }
                return;
            }
            if (view.stage == BanStage.CONFIRM) {
                // Slot 11 applies the ban and slot 15 returns to the reason menu; every other slot
                // just stays cancelled.
                if (slot == 11) {
                    if (view.mode == BanMode.IP) applyUnifiedIpBan(pluginRef, player, view.target, view.reason);
                    else {
                        // The preset becomes an absolute time: "7d" gives 604,800,000 ms, which
                        // safeExpiry adds to now. Permanent bans use 0, and IP bans never reach
                        // this branch.
                        long expiry = view.mode == BanMode.TEMPORARY ? safeExpiry(durationToMillis(view.duration)) : 0L;
                        applyUnifiedBan(pluginRef, player, view.target, expiry, view.mode == BanMode.TEMPORARY, view.reason);
                    }
                    // The view is dropped and the menu closed whatever the apply methods reported,
                    // since they send their own success or failure message.
                    BAN_VIEWS.remove(player.getUniqueId());
                    player.closeInventory();
                } else if (slot == 15) openBanReasonGui(pluginRef, player, view.mode, view.target, view.duration);
            }
        } catch (Throwable ignored) {
            // Even when routing fails partway, the click stays cancelled so items cannot be moved
            // out of the menu.
            try { if (event != null) event.setCancelled(true); } catch (Throwable ignored2) {}
        }
    }

    /**
     * Drags are cancelled whenever a tracked ban menu is on top, because a drag can place items
     * into menu slots without raising a click event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBanInventoryDrag(InventoryDragEvent event) {
        try {
            if (event == null || !(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            BanView view = BAN_VIEWS.get(player.getUniqueId());
            if (view != null && event.getView() != null && event.getView().getTopInventory() == view.inventory) event.setCancelled(true);
        } catch (Throwable ignored) {}
    }

    /**
     * Each click on an entry runs a full unban for it and then reopens the same page. That
     * rebuilds the list from all ban sources, so the lifted entry disappears.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUnbanInventoryClick(InventoryClickEvent event) {
        try {
            if (event == null || !(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            UUID uuid = player.getUniqueId();
            UnbanView view = UNBAN_VIEWS.get(uuid);
            // Same identity check as the ban menu: the stored inventory must be the one on top.
            if (view == null || event.getView() == null || event.getView().getTopInventory() != view.inventory) return;
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= 54) return;
            if (slot < BAN_PAGE_SIZE) {
                int index = view.page * BAN_PAGE_SIZE + slot;
                if (index >= 0 && index < view.entries.size()) {
                    BannedTarget entry = view.entries.get(index);
                    // unbanUnified pardons the linked names and IPs and returns a summary message
                    // for the clicker.
                    send(player, unbanUnified(pluginRef, entry.target).message());
                    // If that entry was the only one on the last page, openUnbanGui clamps the
                    // page number down to the last page that still exists.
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

    /**
     * New menus are stored before they open, and opening one closes the previous one. The identity
     * check and the two-argument remove make that close event drop only the old view, never the
     * one just put in its place.
     */
    @EventHandler
    public void onUnbanInventoryClose(InventoryCloseEvent event) {
        try {
            if (event == null || !(event.getPlayer() instanceof Player)) return;
            Player player = (Player) event.getPlayer();
            UnbanView view = UNBAN_VIEWS.get(player.getUniqueId());
            if (view != null && event.getView() != null && event.getView().getTopInventory() == view.inventory) UNBAN_VIEWS.remove(player.getUniqueId(), view);
            BanView banView = BAN_VIEWS.get(player.getUniqueId());
            if (banView != null && event.getView() != null && event.getView().getTopInventory() == banView.inventory) BAN_VIEWS.remove(player.getUniqueId(), banView);
        } catch (Throwable ignored) {}
    }

    /**
     * Runs at highest priority and blocks every command a jailed player types while
     * commandsBlocked (or its older name noCommands) is true, which is the default. It then sends
     * the player back to jail if they are outside it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedCommand(PlayerCommandPreprocessEvent event) {
        try {
            if (event == null) return;
            Object player = call(event, "getPlayer");
            if (!isJailed(pluginRef, player) || !jailSetting(pluginRef, "commandsBlocked", true)) return;
            call(event, "setCancelled", Boolean.TRUE);
            send(player, "&cYou are jailed. &7No commands are allowed until staff releases you.");
            enforceJailReturn(pluginRef, player, false, "command-blocked");
        } catch (Throwable ignored) {}
    }

    /**
     * Movement lock is keyed on the rejoinTeleport setting. A move whose destination is outside
     * the jail cylinder is redirected to the jail location itself, not back to where the player
     * stood.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedMove(PlayerMoveEvent event) {
        try {
            if (event == null) return;
            Object player = call(event, "getPlayer");
            if (!isJailed(pluginRef, player) || !jailSetting(pluginRef, "rejoinTeleport", true)) return;
            Object to = call(event, "getTo");
            Object jail = jailLocation(pluginRef);
            if (jail == null || to == null) return;
            // With the default radius 2.5, a destination 3 blocks away horizontally gives 9 > 6.25
            // and is redirected, while 2 blocks gives 4 and is allowed.
            if (!withinJailBounds(pluginRef, to, jail)) {
                call(event, "setTo", jail);
                // Move events arrive many times a second, so the warning goes through the throttle
                // instead of being sent for each one.
                throttledJailWarn(player, "&cYou cannot leave jail.");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The getter name tells the shared helper where the acting player sits on each event type, and
     * the setting key names the jail toggle that governs it.
     */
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

    /**
     * Pickups read getEntity, and the isPlayer check in the helper ignores mobs picking items up.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedPickup(EntityPickupItemEvent event) {
        cancelJailedPlayerEvent(event, "getEntity", "pickupBlocked", "&cYou cannot pick up items while jailed.");
    }

    /**
     * Reading getDamager means only a jailed attacker is stopped; damage a jailed player takes
     * from others passes through.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJailedDamage(EntityDamageByEntityEvent event) {
        cancelJailedPlayerEvent(event, "getDamager", "damageBlocked", "&cYou cannot attack while jailed.");
    }

    /**
     * Static entry point used by onCommand and by outside callers. Unknown labels return false, so
     * Bukkit prints the command's usage. Any exception is reported to the sender by class name
     * only and counted as handled.
     */
    public static boolean handleStableCommand(Object plugin, Object sender, String commandName, String[] args) {
        // Updating pluginRef here lets event handlers work even when this path is reached before
        // register.
        pluginRef = plugin;
        String command = lower(commandName);
        if (args == null) args = new String[0];
        try {
            switch (command) {
                // Every legacy ban and unban label gets a pointer to /punish and is treated as
                // handled; none of them runs a ban action from this switch.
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
            send(sender, "&cOmniPanel command error: &7" + error.getClass().getSimpleName() + "&8. &7Check console if it repeats.");
            return true;
        }
    }

    /**
     * Returning null, either for an unhandled name or after an exception, lets Bukkit fall back to
     * its default suggestions of online player names. An empty list suppresses suggestions
     * entirely.
     */
    public static List<String> tabCompleteStable(Object plugin, Object sender, String name, String[] args) {
        pluginRef = plugin;
        if (args == null) args = new String[0];
        try {
            String n = lower(name);
            // An empty list gives no suggestions at all for /glue.
            if ("glue".equals(n)) return Collections.emptyList();
            if ("rank".equals(n)) return tabRank(plugin, args);
            if ("plugins".equals(n) || "pl".equals(n)) return tabPlugins(plugin, sender, args);
            // Email and recovery commands take codes, addresses and passwords, so nothing is
            // suggested.
            if ("setloginemail".equals(n) || "setemail".equals(n) || "authmail".equals(n) || "verifyemail".equals(n) || "loginrecover".equals(n) || "recoverlogin".equals(n) || "loginreset".equals(n)) return Collections.emptyList();
            if ("ban".equals(n) || "tempban".equals(n) || "banip".equals(n) || "ban-ip".equals(n) || "ipban".equals(n) || "autoban".equals(n) || "auto-ban".equals(n) || "unban".equals(n) || "unbanip".equals(n) || "pardon".equals(n) || "pardonip".equals(n) || "pardon-ip".equals(n) || "banlist".equals(n)) return Collections.emptyList();
            if ("clear".equals(n)) return tabClear(args);
            if ("inspect".equals(n)) return tabInspect(args);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Creates or completes jail-settings.properties with every block toggle set to true and a 2.5
     * block radius. The file is written only when at least one key was missing, so edited values
     * survive.
     */
    private static void ensureJailSecurityDefaults(Object plugin) {
        try {
            File file = new File(dataFolder(plugin), "jail-settings.properties");
            Properties p = loadProps(file);
            boolean changed = false;
            changed |= setDefault(p, "commandsBlocked", "true");
            // noCommands is the older alias that jailSetting falls back to when commandsBlocked is
            // absent.
            changed |= setDefault(p, "noCommands", "true");
            changed |= setDefault(p, "rejoinTeleport", "true");
            changed |= setDefault(p, "moveLock", "true");
            changed |= setDefault(p, "breakBlocked", "true");
            changed |= setDefault(p, "placeBlocked", "true");
            changed |= setDefault(p, "interactBlocked", "true");
            changed |= setDefault(p, "dropBlocked", "true");
            changed |= setDefault(p, "pickupBlocked", "true");
            changed |= setDefault(p, "damageBlocked", "true");
            // Stored as text; jailRadius parses it and clamps it between 1.5 and 12.
            changed |= setDefault(p, "jail-radius", "2.5");
            if (changed) saveProps(p, file);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds the ban-protection and watch settings to the plugin config when they are absent, and
     * saves the config only if something was added, so running it on an existing config changes
     * nothing.
     */
    private static void ensureBanSecurityDefaults(Object plugin) {
        try {
            Object config = call(plugin, "getConfig");
            boolean changed = false;
            changed |= configAddDefault(config, "security.ban-protection.enabled", Boolean.TRUE);
            changed |= configAddDefault(config, "security.ban-protection.protect-op-players", Boolean.TRUE);
            changed |= configAddDefault(config, "security.ban-protection.use-rank-database-fallback", Boolean.FALSE);
            changed |= configAddDefault(config, "security.ban-protection.message", "&cThat player is protected by OmniPanel staff-rank protection and cannot be banned in-game.");
            changed |= configAddDefault(config, "security.force-disable-op-watch.enabled", Boolean.TRUE);
            changed |= configAddDefault(config, "security.upwatch.enabled", Boolean.TRUE);
            if (changed) {
                try {
                    // The return value of options() is discarded. The call has its own catch so a
                    // failure there cannot stop saveConfig below.
                    call(config, "options");
                } catch (Throwable ignored) {
                }
                try {
                    call(plugin, "saveConfig");
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the value only when contains(path) did not report true, and then returns true so the
     * caller knows a save is needed. Any exception counts as nothing written.
     */
    private static boolean configAddDefault(Object config, String path, Object value) {
        if (config == null) return false;
        try {
            Object has = call(config, "contains", path);
            if (has instanceof Boolean && ((Boolean) has).booleanValue()) return false;
            call(config, "set", path, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Adds the key only when it is absent, and tells the caller whether the Properties object
     * changed.
     */
    private static boolean setDefault(Properties p, String key, String value) {
        if (p == null) return false;
        if (!p.containsKey(key)) {
            p.setProperty(key, value);
            return true;
        }
        return false;
    }

    /**
     * Reads a boolean jail toggle from the plugin's in-memory jailSettingsProps field, then from
     * jail-settings.properties, then falls back to the supplied default. Boolean.parseBoolean
     * turns any value other than "true", in any letter case, into false.
     */
    private static boolean jailSetting(Object plugin, String key, boolean def) {
        try {
            Object props = readField(plugin, "jailSettingsProps");
            if (props instanceof Properties) {
                String value = ((Properties) props).getProperty(key);
                if (value != null) return Boolean.parseBoolean(value);
                // "noCommands" is the older name of "commandsBlocked"
                if ("commandsBlocked".equals(key)) {
                    value = ((Properties) props).getProperty("noCommands");
                    if (value != null) return Boolean.parseBoolean(value);
                }
            }
            // When the in-memory properties are absent or lack the key, the file is read from disk
            // on every call, including every move event of a jailed player.
            Properties file = loadProps(new File(dataFolder(plugin), "jail-settings.properties"));
            String value = file.getProperty(key);
            if (value == null && "commandsBlocked".equals(key)) value = file.getProperty("noCommands");
            return value == null ? def : Boolean.parseBoolean(value);
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Expiry values are epoch milliseconds. An expired in-memory entry stays for JailAuthorityRuntime,
     * whose release sends the player back to the previous location. If the map holds no number for
     * this player, jailed.properties is read instead.
     */
    private static boolean isJailed(Object plugin, Object player) {
        // A null player, or one without a UUID, is never jailed.
        try {
            if (player == null) return false;
            UUID uuid = uuidObj(player);
            if (uuid == null) return false;
            long now = System.currentTimeMillis();
            Object map = readField(plugin, "jailedUntil");
            if (map instanceof Map) {
                Map<?, ?> cast = (Map<?, ?>) map;
                Object exp = cast.get(uuid);
                // When the in-memory map has a number for this UUID, that number decides alone;
                // the file is not consulted even if the map entry has expired.
                if (exp instanceof Number) return ((Number) exp).longValue() > now;
            }
            // File fallback: the value under the UUID string is an epoch-millisecond expiry. A
            // non-numeric value throws, and the catch reports the player as not jailed.
            Properties p = loadProps(new File(dataFolder(plugin), "jailed.properties"));
            String exp = p.getProperty(uuid.toString());
            if (exp == null) return false;
            if (Long.parseLong(exp.trim()) > now) return true;
            // An expired file entry is removed and the file rewritten, so a value such as 0 is
            // cleared the first time it is checked.
            p.remove(uuid.toString());
            saveProps(p, new File(dataFolder(plugin), "jailed.properties"));
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shared gate for the break, place, interact, drop, pickup and damage handlers. In order, the
     * actor must be a player, must be jailed, and the matching toggle must be on (default true);
     * only then is the event cancelled, a warning sent and a jail return run.
     */
    private static void cancelJailedPlayerEvent(Object event, String getter, String settingKey, String message) {
        try {
            Object player = call(event, getter);
            if (!isPlayer(player)) return;
            if (!isJailed(pluginRef, player)) return;
            if (!jailSetting(pluginRef, settingKey, true)) return;
            call(event, "setCancelled", Boolean.TRUE);
            throttledJailWarn(player, message);
            enforceJailReturn(pluginRef, player, false, settingKey);
        } catch (Throwable ignored) {
        }
    }

    /**
     * With delayed set, it schedules two undelayed runs 5 and 40 ticks later and returns at once.
     * The undelayed run re-checks jail status, teleports only when the player is outside the jail
     * bounds, and then reapplies the jail game mode through the console.
     */
    private static void enforceJailReturn(Object plugin, Object player, boolean delayed, String settingKey) {
        if (delayed) {
            // Each scheduled run calls isJailed again, so a player released in between is left
            // alone.
            runTaskLater(plugin, () -> enforceJailReturn(plugin, player, false, settingKey), 5L);
            runTaskLater(plugin, () -> enforceJailReturn(plugin, player, false, settingKey), 40L);
            return;
        }
        try {
            if (!isJailed(plugin, player)) return;
            Object loc = jailLocation(plugin);
            if (loc == null) {
                send(player, "&cJail is active but no jail location is set. Staff must set jail in the panel.");
                return;
            }
            // A null current location counts as outside, so the player is teleported.
            Object current = call(player, "getLocation");
            if (current == null || !withinJailBounds(plugin, current, loc)) {
                call(player, "teleport", loc);
                send(player, "&cYou are jailed. &7You were returned to the jail location.");
            }
            // The game mode comes from the plugin's jailGamemode field; a missing or blank value
            // falls back to ADVENTURE.
            String mode = safeString(readField(plugin, "jailGamemode"));
            if (mode == null || mode.isBlank()) mode = "ADVENTURE";
            if (jailSetting(plugin, "forceGamemode", true)) {
                // The command is rebuilt each time, for example "minecraft:gamemode adventure
                // Steve", and sent as the console. It therefore runs on every check while
                // forceGamemode is on, which is the default.
                dispatch("minecraft:gamemode " + mode.toLowerCase(Locale.ROOT) + " " + name(player));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the plugin's jailLocation object through its toLocation method. Only when that is
     * absent or returns null does it read the fallback text file.
     */
    private static Object jailLocation(Object plugin) {
        try {
            Object jailLocation = readField(plugin, "jailLocation");
            if (jailLocation != null) {
                Object loc = call(jailLocation, "toLocation");
                if (loc != null) return loc;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Fallback file format: world;x;y;z
            File file = new File(dataFolder(plugin), "jail-location.txt");
            if (!file.isFile()) return null;
            String raw = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
            String[] parts = raw.split(";");
            // Fewer than four parts, an unknown world or a non-numeric coordinate all give null,
            // which callers treat as no jail set.
            if (parts.length < 4) return null;
            Object world = staticCall("org.bukkit.Bukkit", "getWorld", parts[0]);
            if (world == null) return null;
            // X and Z get 0.5 added so the player stands in the middle of the block:
            // "world;10;64;-3" becomes (10.5, 64, -2.5).
            return Class.forName("org.bukkit.Location").getConstructor(Class.forName("org.bukkit.World"), double.class, double.class, double.class).newInstance(world, Double.parseDouble(parts[1]) + .5, Double.parseDouble(parts[2]), Double.parseDouble(parts[3]) + .5);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Inside means the same world by case-insensitive name, horizontal distance within the jail
     * radius, and height within 4 blocks. Squared distances avoid a square root: with radius 2.5,
     * dx = 1.5 and dz = 2 give 6.25 ≤ 6.25, so the point is still inside.
     */
    private static boolean withinJailBounds(Object plugin, Object current, Object jail) {
        try {
            if (!worldName(current).equalsIgnoreCase(worldName(jail))) return false;
            double dx = num(call(current, "getX")) - num(call(jail, "getX"));
            double dy = num(call(current, "getY")) - num(call(jail, "getY"));
            double dz = num(call(current, "getZ")) - num(call(jail, "getZ"));
            double radius = jailRadius(plugin);
            // The vertical allowance is fixed at 4 blocks whatever radius is configured.
            return dx * dx + dz * dz <= radius * radius && Math.abs(dy) <= 4.0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads jail-radius from memory or the file and clamps it: "20" gives 12 and "1" gives 1.5. A
     * missing value gives 2.5, and so does an unparsable one through the catch.
     */
    private static double jailRadius(Object plugin) {
        try {
            Object props = readField(plugin, "jailSettingsProps");
            String raw = null;
            if (props instanceof Properties) raw = ((Properties) props).getProperty("jail-radius");
            if (raw == null) raw = loadProps(new File(dataFolder(plugin), "jail-settings.properties")).getProperty("jail-radius");
            if (raw == null) return 2.5;
            return Math.max(1.5, Math.min(12.0, Double.parseDouble(raw)));
        } catch (Throwable ignored) {
            return 2.5;
        }
    }

    /**
     * Returns an empty string when the location has no world or its name cannot be read, so
     * withinJailBounds then compares "" with "".
     */
    private static String worldName(Object loc) {
        try {
            Object world = call(loc, "getWorld");
            Object name = world == null ? null : call(world, "getName");
            return name == null ? "" : String.valueOf(name);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Non-numeric or null values become 0.0, so a missing coordinate reads as the origin.
     */
    private static double num(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    /**
     * Null becomes the empty string, so callers can call isBlank without a null check.
     */
    private static String safeString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Walks from the object's class up through each superclass looking for a declared field of
     * that name, opening private fields. Returns null when no class in the chain declares it.
     */
    private static Object readField(Object obj, String name) throws Exception {
        if (obj == null) return null;
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Drops a repeat warning that comes within 1400 ms of the previous one for the same player.
     * Warned at 0 ms, an event at 1000 ms is silent, and one at 1500 ms is sent and restarts the
     * window. A player with no readable UUID is warned every time.
     */
    private static void throttledJailWarn(Object player, String message) {
        try {
            UUID uuid = uuidObj(player);
            long now = System.currentTimeMillis();
            if (uuid != null) {
                Long last = JAIL_WARN_THROTTLE.get(uuid);
                if (last != null && now - last < 1400L) return;
                JAIL_WARN_THROTTLE.put(uuid, now);
            }
            send(player, message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Schedules a runnable on the server thread after the given number of ticks, trying
     * runTaskLater and then scheduleSyncDelayedTask. When neither can be found, or scheduling
     * throws, the runnable runs at once on the current thread.
     */
    private static void runTaskLater(Object plugin, Runnable runnable, long delay) {
        try {
            Object scheduler = staticCall("org.bukkit.Bukkit", "getScheduler");
            if (scheduler == null) {
                runnable.run();
                return;
            }
            // call picks the method by the runtime argument types, so only an overload whose
            // second parameter accepts a Runnable matches the lambda passed here.
            Object task = call(scheduler, "runTaskLater", plugin, runnable, Long.valueOf(delay));
            if (task == null) {
                task = call(scheduler, "scheduleSyncDelayedTask", plugin, runnable, Long.valueOf(delay));
            }
            // Nothing could be scheduled: run right away
            if (task == null) {
                runnable.run();
            }
        } catch (Throwable ignored) {
            try {
                runnable.run();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Registers a recovery email for an existing cracked-login account. Players set their own
     * address and must confirm it with a mailed code. The console names a player and may add
     * --verified to store the address as verified at once. An account exists only if both the
     * .hash and .salt keys are present under the lowercased name.
     */
    private static boolean handleSetLoginEmail(Object plugin, Object sender, String[] args) {
        try {
            if (args == null) args = new String[0];
            String player;
            String email;
            boolean already = false;
            if (isPlayer(sender)) {
                if (!hasPermission(sender, "omnipanel.crackedlogin.email", "omnipanel.admin", "omnipanel.*")) {
                    send(sender, "&cNo permission. &7Missing &fomnipanel.crackedlogin.email&7."); return true;
                }
                player = name(sender);
                // Players give only the address, since the account is always their own name.
                if (args.length < 1) { send(sender, "&eUse: &f/setloginemail <email>"); return true; }
                email = args[0];
            } else {
                if (args.length < 2) { send(sender, "&eConsole use: &f/setloginemail <player> <email> [--verified]"); return true; }
                player = cleanPlayerArg(args[0]);
                email = args[1];
                already = args.length >= 3 && "--verified".equalsIgnoreCase(args[2]);
            }
            if (!validEmail(email)) { send(sender, "&cThat email address does not look valid."); return true; }
            File file = new File(dataFolder(plugin), "cracked-login-users.properties");
            Properties p = loadProps(file);
            // Entries are keyed by the lowercased player name, so "Steve" and "steve" share one
            // account.
            String key = lower(player);
            if (p.getProperty(key + ".hash") == null || p.getProperty(key + ".salt") == null) {
                send(sender, "&cNo cracked-login account exists for &f" + player + "&c yet."); return true;
            }
            String normalized = email.trim().toLowerCase(Locale.ROOT);
            if (already) {
                p.setProperty(key + ".email", normalized);
                p.setProperty(key + ".email-verified", "true");
                p.setProperty(key + ".email-updated", String.valueOf(System.currentTimeMillis()));
                saveProps(p, file);
                send(sender, "&aVerified recovery email saved for &f" + player + "&a.");
                return true;
            }
            // Six characters from a 32-symbol alphabet give 32^6 = 1,073,741,824 possible codes;
            // only the code's SHA-256 hash is stored.
            String code = newCode(6);
            p.setProperty(key + ".pending-email", normalized);
            p.setProperty(key + ".pending-email-code", sha256(code));
            // The lifetime is the configured minutes with a floor of 5: the default 10 gives now +
            // 600,000 ms.
            p.setProperty(key + ".pending-email-expires", String.valueOf(System.currentTimeMillis() + Math.max(5, configInt(plugin, "cracked-login.email.verification-expire-minutes", 10)) * 60000L));
            // Marking the account unverified makes /loginrecover reject the stored address until
            // the new one is confirmed, even though the old .email value stays in place.
            p.setProperty(key + ".email-verified", "false");
            p.setProperty(key + ".email-updated", String.valueOf(System.currentTimeMillis()));
            saveProps(p, file);
            boolean sent = sendEmail(plugin, normalized, "OmniPanel login email verification", "Your OmniPanel verification code for " + player + " is: " + code + "\n\nRun /verifyemail " + code + " in Minecraft. This code expires soon.");
            if (sent) {
                send(sender, "&aVerification email sent. &7Use &f/verifyemail <code>&7 to finish.");
            } else {
                send(sender, "&eEmail saved as pending, but SMTP is not configured or failed. &7Ask an owner to configure &fcracked-login.email.smtp&7.");
                // When SMTP is unavailable and the fallback is on (default true), the plain code
                // is written to the server log for the owner to pass on.
                if (configBool(plugin, "cracked-login.email.console-fallback-code", true)) {
                    audit(plugin, "[CrackedLogin] Email verification code for " + player + " <" + normalized + ">: " + code);
                    send(sender, "&7Fallback: the verification code was logged to console for setup/testing.");
                }
            }
            return true;
        } catch (Throwable ignored) {
            send(sender, "&cCould not save cracked-login email safely.");
            return true;
        }
    }

    /**
     * Confirms a pending email for the player running the command, keyed by their own name. The
     * typed code is hashed and compared with the stored hash. An empty pending address, an empty
     * hash or a past expiry all end with the same message. Codes are uppercase and hashing is
     * case-sensitive, so "abc123" does not match a code sent as "ABC123".
     */
    private static boolean handleVerifyEmail(Object plugin, Object sender, String[] args) {
        try {
            if (!isPlayer(sender)) { send(sender, "&eUse console set: &f/setloginemail <player> <email> --verified"); return true; }
            if (args == null || args.length < 1) { send(sender, "&eUse: &f/verifyemail <code>"); return true; }
            String key = lower(name(sender));
            File file = new File(dataFolder(plugin), "cracked-login-users.properties");
            Properties p = loadProps(file);
            String pending = p.getProperty(key + ".pending-email", "");
            String hash = p.getProperty(key + ".pending-email-code", "");
            // A missing or unparsable expiry becomes 0, which is always in the past.
            long exp = parseLong(p.getProperty(key + ".pending-email-expires", "0"), 0L);
            if (pending.isBlank() || hash.isBlank() || exp < System.currentTimeMillis()) { send(sender, "&cNo active email verification code. Use &f/setloginemail <email>&c again."); return true; }
            if (!constantEquals(hash, sha256(args[0]))) { send(sender, "&cWrong verification code."); return true; }
            // On success the pending address is promoted and all three pending keys are removed,
            // so the same code cannot be used twice.
            p.setProperty(key + ".email", pending);
            p.setProperty(key + ".email-verified", "true");
            p.setProperty(key + ".email-verified-at", String.valueOf(System.currentTimeMillis()));
            p.remove(key + ".pending-email"); p.remove(key + ".pending-email-code"); p.remove(key + ".pending-email-expires");
            saveProps(p, file);
            send(sender, "&aRecovery email verified and activated.");
            return true;
        } catch (Throwable ignored) {
            send(sender, "&cCould not verify email safely.");
            return true;
        }
    }

    /**
     * Starts a password reset for a named account. Any sender may run it, but the code goes only
     * to the verified address stored for that account. Both the given and the stored address are
     * trimmed and lowercased before they are compared, and a new code replaces any earlier reset
     * code.
     */
    private static boolean handleLoginRecover(Object plugin, Object sender, String[] args) {
        try {
            if (args == null || args.length < 2) { send(sender, "&eUse: &f/loginrecover <player> <email>"); return true; }
            String player = cleanPlayerArg(args[0]);
            String email = args[1].trim().toLowerCase(Locale.ROOT);
            if (!validEmail(email)) { send(sender, "&cThat email address does not look valid."); return true; }
            File file = new File(dataFolder(plugin), "cracked-login-users.properties");
            Properties p = loadProps(file);
            String key = lower(player);
            String stored = p.getProperty(key + ".email", "").trim().toLowerCase(Locale.ROOT);
            // An unverified address, a missing one and a different one all give the same message,
            // so the reply does not reveal which check failed.
            if (!Boolean.parseBoolean(p.getProperty(key + ".email-verified", "false")) || stored.isBlank() || !stored.equals(email)) {
                send(sender, "&cThat verified recovery email does not match the account."); return true;
            }
            // Eight characters give 32^8, about 1.1 trillion, possible codes.
            String code = newCode(8);
            p.setProperty(key + ".reset-code", sha256(code));
            p.setProperty(key + ".reset-code-expires", String.valueOf(System.currentTimeMillis() + Math.max(5, configInt(plugin, "cracked-login.email.recovery-expire-minutes", 10)) * 60000L));
            saveProps(p, file);
            boolean sent = sendEmail(plugin, stored, "OmniPanel login password reset", "Your OmniPanel password reset code for " + player + " is: " + code + "\n\nRun /loginreset " + code + " <newPassword> <newPassword> in Minecraft. This code expires soon.");
            if (sent) send(sender, "&aRecovery code sent to the verified email.");
            else {
                send(sender, "&eRecovery code generated, but SMTP is not configured or failed. Ask an owner to configure email SMTP.");
                if (configBool(plugin, "cracked-login.email.console-fallback-code", true)) audit(plugin, "[CrackedLogin] Password reset code for " + player + " <" + stored + ">: " + code);
            }
            return true;
        } catch (Throwable ignored) {
            send(sender, "&cCould not start recovery safely.");
            return true;
        }
    }

    /**
     * Finishes a reset for the account named after the player who types the command, so a code
     * only ever changes that player's own password. The checks run in this order: player sender,
     * argument count, optional repeat match, password strength, live code, code hash.
     */
    private static boolean handleLoginReset(Object plugin, Object sender, String[] args) {
        try {
            if (!isPlayer(sender)) { send(sender, "&cOnly the account owner can use /loginreset in-game."); return true; }
            if (args == null || args.length < 2) { send(sender, "&eUse: &f/loginreset <code> <newPassword> [newPassword]"); return true; }
            // The repeated password is optional; when it is given, it must match exactly.
            if (args.length >= 3 && !args[1].equals(args[2])) { send(sender, "&cNew passwords do not match."); return true; }
            if (!strongPassword(plugin, args[1])) { send(sender, "&cUse a stronger password: uppercase, lowercase, number, and symbol are recommended."); return true; }
            String player = lower(name(sender));
            File file = new File(dataFolder(plugin), "cracked-login-users.properties");
            Properties props = loadProps(file);
            String storedCode = props.getProperty(player + ".reset-code", "");
            long expiry = parseLong(props.getProperty(player + ".reset-code-expires", "0"), 0L);
            if (storedCode.isBlank() || expiry < System.currentTimeMillis()) { send(sender, "&cNo active reset code. Use &f/loginrecover <player> <email>&c first."); return true; }
            if (!constantEquals(storedCode, sha256(args[0]))) { send(sender, "&cWrong reset code."); return true; }
            // A fresh salt is generated for every reset, so the new hash never reuses the old
            // salt.
            String salt = newSalt();
            props.setProperty(player + ".salt", salt);
            props.setProperty(player + ".hash", passwordHash(plugin, args[1], salt));
            // Removing the reset code after use makes each code single-use.
            props.remove(player + ".reset-code");
            props.remove(player + ".reset-code-expires");
            props.setProperty(player + ".last-password-reset", String.valueOf(System.currentTimeMillis()));
            saveProps(props, file);
            send(sender, "&aPassword reset. Use &f/login <newPassword>&a now.");
            return true;
        } catch (Throwable ignored) { send(sender, "&cCould not reset password safely."); return true; }
    }

    private static boolean validEmail(String email) {
        if (email == null) return false;
        String s = email.trim().toLowerCase(Locale.ROOT);
        return s.length() >= 6 && s.length() <= 120 && s.matches("^[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}$");
    }

    /**
     * Builds an uppercase code from letters and digits, leaving out I, O, 0 and 1. Lengths below 4
     * are raised to 4.
     */
    static String newCode(int len) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.max(4, len); i++) out.append(chars.charAt(EMAIL_RANDOM.nextInt(chars.length()))); return out.toString();
    }
    /**
     * 18 random bytes encode to exactly 24 Base64 characters with no padding.
     */
    static String newSalt() { byte[] b = new byte[18]; EMAIL_RANDOM.nextBytes(b); return Base64.getEncoder().encodeToString(b); }
    /**
     * Hashes the UTF-8 bytes of the text and returns Base64. String.valueOf turns a null input
     * into the text "null" instead of failing.
     */
    private static String sha256(String value) throws Exception { MessageDigest md = MessageDigest.getInstance("SHA-256"); return Base64.getEncoder().encodeToString(md.digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8))); }
    /**
     * MessageDigest.isEqual compares every byte before answering, so the time taken does not
     * reveal how many leading characters matched. Null on either side gives false.
     */
    static boolean constantEquals(String a, String b) { if (a == null || b == null) return false; return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Requires the configured minimum length, never below 6. Complexity is checked only when
     * enforce-complexity is true: lowercase, uppercase, digit and other symbol each count as one
     * class. "abc123!" has three classes and passes the default minimum of 2.
     */
    static boolean strongPassword(Object plugin, String password) {
        if (password == null) return false;
        int minLen = Math.max(6, configInt(plugin, "cracked-login.min-password-length", 6));
        if (password.length() < minLen) return false;
        if (!configBool(plugin, "cracked-login.security.enforce-complexity", false)) return true;
        int classes = 0; if (password.matches(".*[a-z].*")) classes++; if (password.matches(".*[A-Z].*")) classes++; if (password.matches(".*[0-9].*")) classes++; if (password.matches(".*[^a-zA-Z0-9].*")) classes++;
        return classes >= Math.max(1, configInt(plugin, "cracked-login.security.password-min-classes", 2));
    }
    /**
     * PBKDF2 with HMAC-SHA256 over the decoded salt, using at least 60,000 iterations (210,000 by
     * default). It yields 256 bits, which encode to 44 Base64 characters.
     */
    static String passwordHash(Object plugin, String password, String saltBase64) throws Exception {
        byte[] salt = Base64.getDecoder().decode(saltBase64);
        int iterations = Math.max(60000, configInt(plugin, "cracked-login.password-hash-iterations", 210000));
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(hash);
    }

    /**
     * Sends one plain-text mail through a direct SMTP conversation: connect, read the greeting,
     * EHLO, optional STARTTLS with a second EHLO, AUTH LOGIN when a username is set, the envelope,
     * then DATA with headers and body, then QUIT. Returns false when SMTP is disabled, when host
     * or sender is blank, or when any reply starts with 4 or 5.
     */
    private static boolean sendEmail(Object plugin, String to, String subject, String body) {
        if (!configBool(plugin, "cracked-login.email.smtp.enabled", false)) return false;
        String host = configString(plugin, "cracked-login.email.smtp.host", "");
        int port = configInt(plugin, "cracked-login.email.smtp.port", 587);
        String username = configString(plugin, "cracked-login.email.smtp.username", "");
        String password = configString(plugin, "cracked-login.email.smtp.password", "");
        // The sender address defaults to the username, so an empty username with an empty from
        // leaves the sender blank and stops the send.
        String from = configString(plugin, "cracked-login.email.smtp.from", username);
        boolean ssl = configBool(plugin, "cracked-login.email.smtp.ssl", false);
        boolean startTls = configBool(plugin, "cracked-login.email.smtp.starttls", true);
        if (host.isBlank() || from.isBlank()) return false;
        Socket socket = null;
        try {
            // With ssl on, TLS starts immediately on connect. Both the plain and the TLS socket
            // pass through verifyHost.
            socket = verifyHost(ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port));
            // The read timeout has a floor of 3000 ms, so a silent server cannot hold the thread
            // longer than that for any one reply.
            socket.setSoTimeout(Math.max(3000, configInt(plugin, "cracked-login.email.smtp.timeout-ms", 8000)));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            smtpRead(in); smtpLine(out, in, "EHLO omnipanel.local");
            if (startTls && !ssl) {
                smtpLine(out, in, "STARTTLS");
                // Wraps the already connected socket once the server has accepted STARTTLS. The
                // true flag makes closing the TLS socket close the underlying one as well.
                Socket tls = verifyHost(((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true));
                // The reader and writer are rebuilt on the TLS socket, because the old ones still
                // point at the plain stream.
                socket = tls; in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)); out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                // EHLO is repeated because SMTP discards what was negotiated before the TLS
                // upgrade.
                smtpLine(out, in, "EHLO omnipanel.local");
            }
            if (!username.isBlank()) {
                smtpLine(out, in, "AUTH LOGIN");
                // AUTH LOGIN expects the username and the password as separate Base64 lines, each
                // answered by the server.
                smtpLine(out, in, Base64.getEncoder().encodeToString(username.getBytes(StandardCharsets.UTF_8)));
                smtpLine(out, in, Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
            }
            smtpLine(out, in, "MAIL FROM:<" + from + ">"); smtpLine(out, in, "RCPT TO:<" + to + ">"); smtpLine(out, in, "DATA");
            // Newlines in the subject become spaces so it stays one header line; the body's line
            // breaks are sent as CRLF, and a lone "." line ends DATA.
            out.print("From: " + from + "\r\n"); out.print("To: " + to + "\r\n"); out.print("Subject: " + subject.replace('\n',' ') + "\r\n"); out.print("Content-Type: text/plain; charset=UTF-8\r\n\r\n"); out.print(body.replace("\r", "").replace("\n", "\r\n") + "\r\n.\r\n"); out.flush(); smtpRead(in);
            // The reply to QUIT is not read; the server already accepted the mail in its reply to
            // the closing dot.
            out.print("QUIT\r\n"); out.flush(); try { socket.close(); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable first) {
            // A failure at any step is logged with its exception type and message, and the socket
            // is closed if it was opened.
            try { audit(plugin, "[CrackedLogin] SMTP email failed: " + first.getClass().getSimpleName() + ": " + first.getMessage()); } catch (Throwable ignored) {}
            try { if (socket != null) socket.close(); } catch (Throwable ignored) {}
            return false;
        }
    }
    /**
     * Writes one CRLF-terminated command and reads its whole reply, so a 4xx or 5xx answer throws
     * before the next command is sent.
     */
    private static void smtpLine(PrintWriter out, BufferedReader in, String line) throws IOException { out.print(line + "\r\n"); out.flush(); smtpRead(in); }
    // Reads one SMTP reply; "xyz-" lines are continuations of a multi-line reply.
    private static String smtpRead(BufferedReader in) throws IOException { StringBuilder sb = new StringBuilder(); String line; while ((line = in.readLine()) != null) { sb.append(line).append('\n'); if (line.length() >= 4 && line.charAt(3)=='-') continue; break; } String reply = sb.toString(); if (reply.isEmpty() || reply.charAt(0) == '4' || reply.charAt(0) == '5') throw new IOException("SMTP reply: " + reply.trim()); return reply; }
    /**
     * Setting the endpoint identification algorithm to HTTPS makes the TLS handshake check that
     * the certificate matches the host name. Plain sockets pass through unchanged.
     */
    private static Socket verifyHost(Socket s) {
        if (s instanceof SSLSocket) {
            SSLParameters params = ((SSLSocket) s).getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) s).setSSLParameters(params);
        }
        return s;
    }

    /**
     * Only logs whether LuckPerms is installed, and only when log-detection is true. With the
     * default settings it reads config and the plugin list but prints nothing.
     */
    private static void auditLuckPermsPermissions(Object plugin) {
        try {
            if (!configBool(plugin, "command-visibility.luckperms-audit.enabled", true)) return;
            Object server = call(plugin, "getServer");
            Object pm = call(server, "getPluginManager");
            Object luckPerms = null;
            try { luckPerms = call(pm, "getPlugin", "LuckPerms"); } catch (Throwable ignored) {}
            if (luckPerms == null) {
                if (configBool(plugin, "command-visibility.luckperms-audit.log-detection", false)) audit(plugin, "[Permission Audit] LuckPerms was not detected. Rank sync features need LuckPerms.");
                return;
            }
            if (configBool(plugin, "command-visibility.luckperms-audit.log-detection", false)) audit(plugin, "[Permission Audit] LuckPerms detected. Permission audit is quiet by default; no suggestion nodes are printed.");
        } catch (Throwable failure) { try { audit(plugin, "[Permission Audit] Failed safely: " + failure.getClass().getSimpleName()); } catch (Throwable ignored) {} }
    }

    /**
     * Shows the plugin list in one of two views. Senders with the view-all permission see every
     * plugin on the server; others see the configured list of approved names. Senders with neither
     * permission still get the approved list unless public-safe-list is false. The arguments are
     * never read.
     */
    private static boolean handlePluginList(Object plugin, Object sender, String[] args) {
        try {
            boolean full = hasPermission(sender, "omnipanel.plugins.viewall", "omnipanel.admin", "omnipanel.*");
            boolean safeAllowed = full || hasPermission(sender, "omnipanel.plugins.view", "omnipanel.commandvisibility.plugins", "omnipanel.view", "omnipanel.use");
            if (!safeAllowed && !configBool(plugin, "command-visibility.plugin-list.public-safe-list", true)) { send(sender, "&cThat command is not available to your rank."); return true; }
            List<String> names = collectPluginNames(plugin, full);
            String mode = full ? "full" : "safe";
            send(sender, "&6Plugins &8(&f" + names.size() + "&8, &7" + mode + " view&8): &a" + String.join("&7, &a", names));
            if (!full) send(sender, "&7Only approved public plugins are shown. Staff with &fomnipanel.plugins.viewall &7can see all plugins.");
            return true;
        } catch (Throwable t) { send(sender, "&cCould not read the plugin list safely."); return true; }
    }
    /**
     * Suggests view names that match the last typed argument, offering "all" only to senders
     * allowed to see every plugin.
     */
    private static List<String> tabPlugins(Object plugin, Object sender, String[] args) {
        ArrayList<String> out = new ArrayList<String>(); if (hasPermission(sender, "omnipanel.plugins.viewall", "omnipanel.admin", "omnipanel.*")) out.add("all"); out.add("safe"); out.add("public"); return starts(args == null || args.length == 0 ? "" : args[args.length-1], out);
    }
    /**
     * For the public view, returns the configured visible-plugins list or a built-in default; for
     * the full view, reads each server plugin's name. Names are deduplicated in insertion order
     * and sorted case-insensitively. The result is never empty, because an empty set is replaced
     * with "OmniPanel".
     */
    private static List<String> collectPluginNames(Object plugin, boolean full) {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        if (!full) {
            names.addAll(configStringList(plugin, "command-visibility.plugin-list.visible-plugins", Arrays.asList("OmniPanel", "ServerixCloud", "Ecomay", "ExampleCreator Combined")));
        } else {
            try {
                Object server = call(plugin, "getServer");
                Object pm = call(server, "getPluginManager");
                Object plugins = call(pm, "getPlugins");
                // getPlugins may come back as an array or a collection depending on the server, so
                // both shapes are walked.
                if (plugins != null && plugins.getClass().isArray()) for (int i=0;i<Array.getLength(plugins);i++) { Object p = Array.get(plugins,i); if (p != null) { String n = String.valueOf(call(p,"getName")); if(!n.isBlank()) names.add(n); } }
                else if (plugins instanceof Collection) for (Object p : (Collection<?>) plugins) { if (p != null) { String n = String.valueOf(call(p,"getName")); if(!n.isBlank()) names.add(n); } }
            } catch (Throwable ignored) { names.addAll(configStringList(plugin, "command-visibility.plugin-list.visible-plugins", Arrays.asList("OmniPanel"))); }
        }
        if (names.isEmpty()) names.add("OmniPanel");
        ArrayList<String> sorted = new ArrayList<String>(names); Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER); return sorted;
    }

    /**
     * Text form of ban and tempban. Players with no argument get the menu, an IP-looking target is
     * refused, and protected players are refused before anything else. Players who give only a
     * target, or a valid duration on tempban, are sent into the menu at the matching stage;
     * otherwise the arguments are parsed and the ban applied directly.
     */
    private static boolean handleBanCommand(Object plugin, Object sender, String[] args, boolean temporary) throws Exception {
        String base = temporary ? "omnipanel.tempban" : "omnipanel.ban";
        if (isPlayer(sender) && !hasPermission(sender, base, "omnipanel.ban", "omnipanel.punish", "omnipanel.moderation.ban", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Missing &f" + base + "&7."); return true;
        }
        if (args.length < 1) {
            if (isPlayer(sender)) return openBanTargetGui(plugin, sender, temporary ? BanMode.TEMPORARY : BanMode.PERMANENT, 0);
            if (temporary) send(sender, "&eUse: &f/tempban <player> <duration> [reason]"); else send(sender, "&eUse: &f/ban <player> [reason]");
            return true;
        }
        String target = cleanPlayerArg(args[0]);
        // IP-shaped names are rejected here so that IP bans only happen through the IP path.
        if (target.isEmpty() || isIp(target)) { send(sender, "&cInvalid player name. &7Use &f/banip <ip|onlinePlayer> [reason] &7for IP bans."); return true; }
        if (isFreshBanProtected(plugin, target)) {
            send(sender, configString(plugin, "security.ban-protection.message", "&cThat player is protected by OmniPanel staff-rank protection and cannot be banned in-game."));
            return true;
        }
        // A bare "/ban Steve" from a player opens the reason menu instead of banning with a
        // default reason.
        if (isPlayer(sender) && !temporary && args.length == 1) return openBanReasonGui(plugin, sender, BanMode.PERMANENT, target, "perm");
        if (isPlayer(sender) && temporary && args.length == 1) return openBanDurationGui(plugin, sender, target);
        // "/tempban Steve 7d" from a player skips the duration menu and goes straight to reasons
        // with "7d".
        if (isPlayer(sender) && temporary && args.length == 2 && durationToMillis(args[1]) > 0L) return openBanReasonGui(plugin, sender, BanMode.TEMPORARY, target, args[1]);
        long expires = 0L; boolean tempMode = temporary; String reason;
        if (temporary) {
            if (args.length < 2) { send(sender, "&eUse: &f/tempban <player> <duration> [reason]"); return true; }
            long dur = durationToMillis(args[1]); if (dur <= 0L) { send(sender, "&cInvalid duration. &7Examples: &f30m, 6h, 1d, 7d, 30d&7."); return true; }
            // Everything after the duration becomes the reason: "/tempban Steve 1d x ray use"
            // gives the reason "x ray use".
            expires = safeExpiry(dur); reason = args.length >= 3 ? joinFrom(args, 2) : "Temporarily banned by staff";
        } else {
            // On /ban, a duration word makes the ban temporary: "/ban Steve 7d griefing" parses to
            // 604,800,000 ms with the reason "griefing" and tempMode true. When no duration or
            // permanence word is recognized, the ban stays permanent and its reason is every word
            // after the target.
            TempBanParse parsed = args.length >= 2 ? parseTempBanArgs(args) : null; tempMode = parsed != null && !parsed.permanent;
            if (parsed != null) { expires = parsed.permanent ? 0L : safeExpiry(parsed.millis); reason = parsed.reason != null && !parsed.reason.isBlank() ? parsed.reason : (tempMode ? "Temporarily banned by staff" : "Banned by staff"); }
            else reason = args.length >= 2 ? joinFrom(args, 1) : "Banned by staff";
        }
        return applyUnifiedBan(plugin, sender, target, expires, tempMode, reason);
    }

    /**
     * Writes the name ban to the native ban list and, for permanent bans, also runs vanilla /ban
     * as the console. A timed ban counts only if the native write worked; a permanent one counts
     * if either route worked. On success the record goes into bans.properties, the target is
     * kicked if online, and the sender is told.
     */
    private static boolean applyUnifiedBan(Object plugin, Object sender, String target, long expires, boolean temporary, String reason) throws Exception {
        String issuer = name(sender);
        boolean nativeSaved = nativeNameBan(target, reason, issuer, expires);
        // Permanent bans are also sent through the vanilla /ban command; timed bans rely on the native backend only.
        boolean vanillaDispatched = false;
        if (!temporary) {
            // The target is quoted when it contains characters other than letters, digits,
            // underscore, dash and dot, so the console command keeps it as one argument.
            vanillaDispatched = dispatch("minecraft:ban " + quoteCommandArg(target) + " " + reason);
        }
        if (!nativeSaved && temporary) { send(sender, "&cThe timed ban could not be written to Minecraft's ban database. &7No fake success was recorded."); return true; }
        if (!nativeSaved && !vanillaDispatched) { send(sender, "&cThe ban could not be written to Minecraft's ban database. &7No fake success was recorded."); return true; }
        saveBanRecord(plugin, target, reason, issuer, expires, temporary ? "tempban" : "ban");
        kickIfOnline(target, temporary ? "&cYou are temporarily banned.\n&7" + reason : "&cYou are banned.\n&7" + reason);
        send(sender, (temporary ? "&aTemporarily banned " : "&aBanned ") + "&f" + target + " &athrough the unified Minecraft ban backend for: &f" + reason);
        return true;
    }

    /**
     * IP form of banning. The argument may be an address or a player whose address is known, and
     * the resolved address must be a dotted quad with every part in 0-255. The ban goes to the
     * native IP list and to vanilla /ban-ip and counts if either worked. It then kicks every
     * online player on that address and is recorded both in ip-bans.properties and in the auto-ban
     * file that onAutoBanLogin checks.
     */
    private static boolean handleIpBanCommand(Object plugin, Object sender, String[] args) throws Exception {
        if (isPlayer(sender) && !hasPermission(sender, "omnipanel.banip", "omnipanel.punish", "omnipanel.moderation.banip", "omnipanel.admin", "omnipanel.*")) { send(sender, "&cNo permission. &7Missing &fomnipanel.banip&7."); return true; }
        if (args.length < 1) { if (isPlayer(sender)) return openBanTargetGui(plugin, sender, BanMode.IP, 0); send(sender, "&eUse: &f/banip <ip|player> [reason]"); return true; }
        String value = cleanPlayerArg(args[0]); String reason = args.length >= 2 ? joinFrom(args, 1) : "IP banned by staff";
        // For a name, knownPlayerIp tries the online address first, then the cracked-login last
        // IP, then an existing IP ban record for that name.
        String ip = isIp(value) ? value : knownPlayerIp(plugin, value);
        if (ip == null || ip.isEmpty()) {
            send(sender, "&cNo known IP was found for &f" + value + "&c. &7Use &f/banip <ip> [reason]&7 after confirming the address.");
            return true;
        }
        if (!validIp(ip)) { send(sender, "&cInvalid IP address: &f" + ip); return true; }
        String issuer = name(sender);
        boolean nativeIpSaved = nativeIpBan(ip, reason, issuer);
        boolean dispatched = dispatch("minecraft:ban-ip " + ip + " " + reason);
        if (!nativeIpSaved && !dispatched) { send(sender, "&cThe IP ban could not be written to Minecraft's IP ban database. &7No fake success was recorded."); return true; }
        // Every online player sharing the address is kicked, so the count can exceed one.
        int kicked = kickIp(ip, "&cYour IP is banned.\n&7" + reason);
        saveIpBanRecord(plugin, value, ip, reason, issuer, "banip");
        // The auto-ban entry keeps blocking later logins from this address even if the native IP
        // ban is removed some other way.
        saveAutoBanRecord(plugin, ip, reason, issuer);
        send(sender, "&aIP banned &f" + ip + " &athrough the unified Minecraft + OmniPanel AutoBan backend. &7Kicked: &f" + kicked + "&7. Reason: &f" + reason);
        return true;
    }

    /**
     * Menu confirm path for IP bans. Resolves the value to an address and re-enters the command
     * handler with the address and the reason as two arguments, so the permission check and every
     * recording step run there once more.
     */
    private static boolean applyUnifiedIpBan(Object plugin, Object sender, String value, String reason) throws Exception {
        String ip = isIp(value) ? value : knownPlayerIp(plugin, value);
        if (!validIp(ip)) { send(sender, "&cNo known IP was found for &f" + value + "&c. &7Ban the player while online or use /banip <ip>."); return true; }
        return handleIpBanCommand(plugin, sender, new String[]{ip, reason});
    }

    /**
     * Text form of unban. A player with no arguments gets the unban menu; any target is passed to
     * unbanUnified, which also clears linked names and addresses.
     */
    private static boolean handleUnbanCommand(Object plugin, Object sender, String[] args) throws Exception {
        // Only players need an unban permission; the console is always allowed.
        if (isPlayer(sender) && !hasPermission(sender, "omnipanel.unban", "omnipanel.punish", "omnipanel.moderation.unban", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Missing &fomnipanel.unban&7."); return true;
        }
        if (args.length < 1) {
            if (isPlayer(sender)) return openUnbanGui(plugin, sender, 0);
            send(sender, "&eUse: &f/unban <player|ip>&7. Players can use &f/unban &7to open the banned-player GUI."); return true;
        }
        String target = cleanPlayerArg(args[0]);
        if (target.isEmpty()) { send(sender, "&cInvalid target."); return true; }
        send(sender, unbanUnified(plugin, target).message());
        return true;
    }

    /**
     * Decides whether a name is exempt from in-game bans. With protection on, an operator is
     * protected (when protect-op-players is true), and an online player holding any protected
     * permission is protected; otherwise the LuckPerms primary group is checked against the
     * protected ranks. Any failure means not protected.
     */
    private static boolean isFreshBanProtected(Object plugin, String name) {
        try {
            if (!configBool(plugin, "security.ban-protection.enabled", true)) return false;
            Object player = staticCall("org.bukkit.Bukkit", "getPlayerExact", name);
            // getOfflinePlayer is tried when nobody by that exact name is online.
            if (player == null) player = staticCall("org.bukkit.Bukkit", "getOfflinePlayer", name);
            if (player == null) return false;
            if (configBool(plugin, "security.ban-protection.protect-op-players", true)) {
                Object op = call(player, "isOp");
                if (op instanceof Boolean && (Boolean) op) return true;
            }
            // Permission checks need a live player, so offline targets are judged only by operator
            // status and their LuckPerms primary group.
            if (isPlayer(player)) {
                for (String permission : configStringList(plugin, "security.ban-protection.protected-permissions", Arrays.asList("omnipanel.staff.protected", "group.owner", "group.manager", "group.admin", "group.developer", "group.moderator", "group.helper", "group.staff"))) {
                    Object allowed = call(player, "hasPermission", permission);
                    if (allowed instanceof Boolean && (Boolean) allowed) return true;
                }
                String group = luckPermsPrimaryGroup(uuidObj(player));
                return isProtectedRank(plugin, group);
            }
            return isProtectedRank(plugin, luckPermsPrimaryGroup(uuidObj(player)));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Fetches the LuckPerms API from the services manager and loads the user by UUID, waiting on
     * the returned future with join, so the calling thread blocks until the user is loaded.
     * Returns "" when LuckPerms is absent or anything fails.
     */
    private static String luckPermsPrimaryGroup(UUID uuid) {
        if (uuid == null) return "";
        try {
            Object server = staticCall("org.bukkit.Bukkit", "getServer");
            Object services = call(server, "getServicesManager");
            Class<?> api = Class.forName("net.luckperms.api.LuckPerms");
            Method load = services.getClass().getMethod("load", Class.class);
            Object lp = load.invoke(services, api);
            if (lp == null) return "";
            Object users = lp.getClass().getMethod("getUserManager").invoke(lp);
            Object future = users.getClass().getMethod("loadUser", UUID.class).invoke(users, uuid);
            Object user = future.getClass().getMethod("join").invoke(future);
            if (user == null) return "";
            Object primary = user.getClass().getMethod("getPrimaryGroup").invoke(user);
            return primary == null ? "" : String.valueOf(primary);
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Normalizes a group name by lowercasing it and removing "group.", then compares it with each
     * configured protected rank. "group.Admin" becomes "admin" and matches the default list.
     */
    private static boolean isProtectedRank(Object plugin, String rawGroup) {
        if (rawGroup == null || rawGroup.trim().isEmpty()) return false;
        String group = lower(rawGroup).replace("group.", "").trim();
        for (String protectedRank : configStringList(plugin, "security.ban-protection.protected-ranks", Arrays.asList("owner", "manager", "admin", "developer", "moderator", "helper", "staff"))) {
            if (group.equals(lower(protectedRank))) return true;
        }
        return false;
    }

    // ===== In-panel ban target picker =====

    private static boolean openBanTargetGui(Object plugin, Object sender, BanMode mode, int page) {
        // Builds one page of the target picker from up to 5000 known names, with heads shown green
        // for online players and grey otherwise, plus the controls row. It then stores a TARGET
        // view holding the full name list for click routing.
        try {
            if (!isPlayer(sender)) return false;
            Player player = (Player) sender;
            List<String> names = knownPlayerNames(plugin, "", 5000);
            // Ceiling division with at least one page: 46 names give (46 + 44) / 45 = 2 pages, and
            // no names still give 1 page.
            int maxPage = Math.max(1, (names.size() + BAN_PAGE_SIZE - 1) / BAN_PAGE_SIZE);
            // Clamps the requested page, so a stale or negative page number opens the nearest page
            // that exists.
            int safePage = Math.max(0, Math.min(page, maxPage - 1));
            String title = mode == BanMode.TEMPORARY ? "§8TempBan Player" : mode == BanMode.IP ? "§8IP Ban Player" : "§8Ban Player";
            Inventory inv = PaperApiCompat.createInventory(54, title + " §7(" + (safePage + 1) + "/" + maxPage + ")");
            // If the inventory cannot be created, the method still reports the command as handled,
            // with nothing opened.
            if (inv == null) return true;
            int start = safePage * BAN_PAGE_SIZE;
            for (int slot = 0; slot < BAN_PAGE_SIZE; slot++) {
                int idx = start + slot; if (idx >= names.size()) break;
                String name = names.get(idx);
                // getPlayer also accepts partial names, so a known name that is a prefix of an
                // online player's name is shown as online.
                boolean online = getPlayer(name) != null;
                call(inv, "setItem", slot, guiItem("PLAYER_HEAD", (online ? "&a" : "&7") + name, Arrays.asList(online ? "&aCurrently online" : "&7Offline / known player", "", "&eClick to choose this player")));
            }
            if (names.isEmpty()) call(inv, "setItem", 22, guiItem("BARRIER", "&cNo known players", Arrays.asList("&7No online, offline, CRACK, or cached names were found.")));
            if (safePage > 0) call(inv, "setItem", 45, guiItem("ARROW", "&ePrevious Page", Collections.emptyList()));
            call(inv, "setItem", 48, guiItem("CLOCK", "&bRefresh Player Directory", Arrays.asList("&7Reload online, offline and CRACK names.")));
            call(inv, "setItem", 49, guiItem("BARRIER", "&cClose", Collections.emptyList()));
            if ((safePage + 1) * BAN_PAGE_SIZE < names.size()) call(inv, "setItem", 53, guiItem("ARROW", "&eNext Page", Collections.emptyList()));
            // The view is stored before the inventory opens; that is what lets the close handler
            // tell the replaced menu from the new one.
            BAN_VIEWS.put(player.getUniqueId(), BanView.targets(inv, mode, safePage, names));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) {
            send(sender, "&cUnable to open the ban GUI: &7" + t.getClass().getSimpleName());
            return true;
        }
    }

    /**
     * Lays out the duration presets from slot 9 onward, one per slot, and records slot-to-preset
     * in the view's options map. The 24 presets fill slots 9 through 32.
     */
    private static boolean openBanDurationGui(Object plugin, Object sender, String target) {
        try {
            Player player = (Player) sender;
            Inventory inv = PaperApiCompat.createInventory(54, "§8TempBan Duration: " + target);
            Map<Integer, String> actions = new LinkedHashMap<>();
            List<String> presets = banDurationPresets();
            int slot = 9;
            for (String preset : presets) {
                // Stops before the bottom row, so presets never collide with the back button at
                // slot 49.
                if (slot >= 45) break;
                actions.put(slot, preset);
                call(inv, "setItem", slot, guiItem("CLOCK", "&e" + preset, Arrays.asList("&7Length: &f" + describeDuration(preset), "", "&eClick to select this duration.")));
                slot++;
            }
            call(inv, "setItem", 4, guiItem("PLAYER_HEAD", "&cTarget: &f" + target, Arrays.asList("&7Select how long the ban should last.")));
            call(inv, "setItem", 49, guiItem("ARROW", "&eBack to Players", Collections.emptyList()));
            // The duration is left empty in the view, because the chosen preset is read from the
            // options map by slot.
            BAN_VIEWS.put(player.getUniqueId(), BanView.options(inv, BanStage.DURATION, BanMode.TEMPORARY, target, "", actions));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) { send(sender, "&cUnable to open duration presets."); return true; }
    }

    /**
     * Places twelve fixed reason presets at slots 10-16 and 19-23 and stores slot-to-reason in the
     * view. Mode, target and duration are carried unchanged into the next stage.
     */
    private static boolean openBanReasonGui(Object plugin, Object sender, BanMode mode, String target, String duration) {
        try {
            Player player = (Player) sender;
            Inventory inv = PaperApiCompat.createInventory(54, "§8Ban Reason: " + target);
            Map<Integer, String> actions = new LinkedHashMap<>();
            String[][] presets = {
                {"10", "Cheating / hacked client", "DIAMOND_SWORD"},
                {"11", "X-Ray / resource ESP", "DIAMOND_ORE"},
                {"12", "Griefing another player", "TNT"},
                {"13", "Stealing from another player", "CHEST"},
                {"14", "Exploiting / duplication", "REDSTONE"},
                {"15", "Ban evasion", "ENDER_EYE"},
                {"16", "Harassment / severe toxicity", "WRITABLE_BOOK"},
                {"19", "Spam / disruption", "PAPER"},
                {"20", "Staff disrespect / obstruction", "SHIELD"},
                {"21", "Inappropriate content", "BARRIER"},
                {"22", "Advertising", "OAK_SIGN"},
                {"23", "Rule violation", "BOOK"}
            };
            for (String[] preset : presets) {
                // The first element of each preset row is its slot number, so the layout and the
                // click map come from the same table.
                int s = Integer.parseInt(preset[0]); actions.put(s, preset[1]);
                call(inv, "setItem", s, guiItem(preset[2], "&c" + preset[1], Arrays.asList("&7Click to use this reason preset.")));
            }
            List<String> lore = new ArrayList<>(); lore.add("&7Mode: &f" + modeLabel(mode, duration)); lore.add("&7Choose a reason preset below.");
            call(inv, "setItem", 4, guiItem("PLAYER_HEAD", "&cTarget: &f" + target, lore));
            call(inv, "setItem", 49, guiItem("ARROW", "&eBack", Collections.emptyList()));
            BAN_VIEWS.put(player.getUniqueId(), BanView.options(inv, BanStage.REASON, mode, target, duration, actions));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) { send(sender, "&cUnable to open reason presets."); return true; }
    }

    /**
     * A smaller three-row menu with confirm at 11, the target at 13 and back at 15, matching the
     * slots onBanInventoryClick checks at this stage.
     */
    private static boolean openBanConfirmGui(Object plugin, Object sender, BanMode mode, String target, String duration, String reason) {
        try {
            Player player = (Player) sender;
            Inventory inv = PaperApiCompat.createInventory(27, "§8Confirm Ban: " + target);
            call(inv, "setItem", 11, guiItem("RED_CONCRETE", mode == BanMode.IP ? "&c&lConfirm IP Ban" : "&c&lConfirm Ban", Arrays.asList("&7Target: &f" + target, "&7Type: &f" + modeLabel(mode, duration), "&7Reason: &f" + reason, "", "&cClick to apply now.")));
            call(inv, "setItem", 13, guiItem("PLAYER_HEAD", "&f" + target, Arrays.asList("&7Final review before applying the ban.")));
            call(inv, "setItem", 15, guiItem("LIME_CONCRETE", "&aGo Back", Arrays.asList("&7Return without banning.")));
            BAN_VIEWS.put(player.getUniqueId(), BanView.confirm(inv, mode, target, duration, reason));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) { send(sender, "&cUnable to open ban confirmation."); return true; }
    }

    /**
     * Builds one page of the unban menu from every merged ban source: player bans as heads and IP
     * bans as redstone blocks, each with its reason and sources, plus the controls row. It stores
     * the list so clicks map back to entries.
     */
    private static boolean openUnbanGui(Object plugin, Object sender, int page) {
        try {
            if (!isPlayer(sender)) return false;
            Player player = (Player) sender;
            List<BannedTarget> entries = collectBannedTargets(plugin);
            int maxPage = Math.max(1, (entries.size() + BAN_PAGE_SIZE - 1) / BAN_PAGE_SIZE);
            int safePage = Math.max(0, Math.min(page, maxPage - 1));
            Inventory inv = PaperApiCompat.createInventory(54, "§8Unban Manager §7(" + (safePage + 1) + "/" + maxPage + ")");
            if (inv == null) {
                // Point the player to the text command when the GUI cannot be created.
                send(player, "&cThe unban GUI could not be created. Use &f/unban <player|ip>&c.");
                return true;
            }
            int start = safePage * BAN_PAGE_SIZE;
            for (int i = 0; i < BAN_PAGE_SIZE; i++) {
                int index = start + i;
                if (index >= entries.size()) break;
                BannedTarget entry = entries.get(index);
                // Player entries sort before IP entries, so one page can hold both kinds.
                String material = entry.ip ? "REDSTONE_BLOCK" : "PLAYER_HEAD";
                String label = (entry.ip ? "&cIP: &f" : "&cPlayer: &f") + entry.target;
                List<String> lore = new ArrayList<>();
                lore.add(entry.ip ? "&7Type: &cIP / AutoBan" : "&7Type: &cPlayer ban");
                if (!entry.reason.isBlank()) lore.add("&7Reason: &f" + entry.reason);
                if (!entry.source.isBlank()) lore.add("&7Source: &f" + entry.source);
                lore.add(""); lore.add("&eClick to fully unban"); lore.add("&8Clears linked player, IP and AutoBan records.");
                call(inv, "setItem", i, guiItem(material, label, lore));
            }
            if (entries.isEmpty()) call(inv, "setItem", 22, guiItem("LIME_DYE", "&aNo active bans found", Arrays.asList("&7Minecraft and OmniPanel ban sources are clear.")));
            if (safePage > 0) call(inv, "setItem", 45, guiItem("ARROW", "&ePrevious page", Arrays.asList("&7Page " + safePage)));
            call(inv, "setItem", 48, guiItem("CLOCK", "&bRefresh banned players", Arrays.asList("&7Reloads Minecraft, IP and AutoBan records.")));
            call(inv, "setItem", 49, guiItem("BARRIER", "&cClose", Collections.emptyList()));
            if ((safePage + 1) * BAN_PAGE_SIZE < entries.size()) call(inv, "setItem", 53, guiItem("ARROW", "&eNext page", Arrays.asList("&7Page " + (safePage + 2))));
            // The whole merged list is stored, not just this page, so the page buttons and the
            // index arithmetic use the same list that was drawn.
            UNBAN_VIEWS.put(player.getUniqueId(), new UnbanView(inv, entries, safePage));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) {
            send(sender, "&cUnable to open the unban GUI: &7" + t.getClass().getSimpleName());
            return true;
        }
    }

    /**
     * Creates a display item by material name. A name the server does not know falls back to
     * PAPER, so menus still build on servers that lack a material. "&" codes in the name and lore
     * are converted to section-sign colors.
     */
    private static Object guiItem(String materialName, String name, List<String> lore) throws Exception {
        Class<?> materialClass = Class.forName("org.bukkit.Material");
        Object material;
        try { material = Enum.valueOf(materialClass.asSubclass(Enum.class), materialName); }
        catch (Throwable ignored) { material = Enum.valueOf(materialClass.asSubclass(Enum.class), "PAPER"); }
        Object item = Class.forName("org.bukkit.inventory.ItemStack").getConstructor(materialClass).newInstance(material);
        Object meta = call(item, "getItemMeta");
        if (meta != null) {
            call(meta, "setDisplayName", color(name));
            List<String> colored = new ArrayList<>();
            if (lore != null) for (String line : lore) colored.add(color(line));
            call(meta, "setLore", colored);
            call(item, "setItemMeta", meta);
        }
        return item;
    }

    /**
     * Merges every ban source into one list keyed by kind and lowercase target. The sources are
     * the native profile, name and IP lists, the server's banned-players.json and banned-ips.json,
     * then the plugin's ban, IP-ban and auto-ban files. The result lists player bans first, then
     * IP bans, each sorted alphabetically ignoring case.
     */
    private static List<BannedTarget> collectBannedTargets(Object plugin) {
        Map<String, BannedTarget> out = new LinkedHashMap<>();
        collectNativeBanEntries("PROFILE", false, out);
        collectNativeBanEntries("NAME", false, out);
        collectNativeBanEntries("IP", true, out);
        try {
            File serverRoot = serverRoot(plugin);
            collectJsonBanEntries(new File(serverRoot, "banned-players.json"), false, out);
            collectJsonBanEntries(new File(serverRoot, "banned-ips.json"), true, out);
        } catch (Throwable ignored) {}
        try {
            Properties players = loadProps(new File(dataFolder(plugin), "bans.properties"));
            // bans.properties stores "name.<lowercase>" with the original spelling as its value
            // and the reason under "reason.<lowercase>", so the key suffix finds the matching
            // reason.
            for (String key : players.stringPropertyNames()) if (key.startsWith("name.")) {
                String name = key.substring(5);
                putBannedTarget(out, players.getProperty(key, name), false, players.getProperty("reason." + name, ""), "OmniPanel player database");
            }
            Properties ips = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for (String key : ips.stringPropertyNames()) if (key.startsWith("ip.") && key.endsWith(".target")) {
                String ip = key.substring(3, key.length() - 7); putBannedTarget(out, ip, true, ips.getProperty("ip." + ip + ".reason", ""), "OmniPanel IP database");
            }
            Properties auto = loadProps(autoBanFile(plugin));
            for (String key : auto.stringPropertyNames()) if (key.startsWith("ip.") && key.endsWith(".reason")) {
                // ".reason" is also seven characters, so the same substring arithmetic extracts
                // the address.
                String ip = key.substring(3, key.length() - 7); putBannedTarget(out, ip, true, auto.getProperty(key, ""), "AutoBan");
            }
        } catch (Throwable ignored) {}
        List<BannedTarget> list = new ArrayList<>(out.values());
        // Within one kind, targets compare ignoring case; across kinds, a name always sorts before
        // an IP.
        list.sort((a, b) -> a.ip == b.ip ? a.target.compareToIgnoreCase(b.target) : (a.ip ? 1 : -1));
        return list;
    }

    /**
     * Reads one native ban list by type name. A type name the server's enum lacks throws, and that
     * list contributes nothing.
     */
    private static void collectNativeBanEntries(String listName, boolean ip, Map<String, BannedTarget> out) {
        try {
            Object list = banList(listName);
            Object entries = call(list, "getBanEntries");
            if (!(entries instanceof Iterable)) return;
            for (Object entry : (Iterable<?>) entries) {
                // Entries may hold a plain string or an object with getName, and banTargetText
                // handles both.
                String target = banTargetText(call(entry, "getTarget"));
                if (target.isBlank()) continue;
                Object reason = call(entry, "getReason");
                putBannedTarget(out, target, ip, reason == null ? "" : String.valueOf(reason), "Minecraft " + listName + " ban list");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Pulls entries from a vanilla JSON ban file with a flat pattern that matches each brace pair
     * containing no nested braces. It then reads the "ip" or "name" field and the reason from each
     * object's text.
     */
    private static void collectJsonBanEntries(File file, boolean ip, Map<String, BannedTarget> out) {
        try {
            if (file == null || !file.isFile()) return;
            String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Matcher object = Pattern.compile("\\{([^{}]*)\\}").matcher(content);
            String primaryKey = ip ? "ip" : "name";
            while (object.find()) {
                String body = object.group(1);
                String target = jsonField(body, primaryKey);
                if (target.isBlank()) continue;
                putBannedTarget(out, target, ip, jsonField(body, "reason"), ip ? "Minecraft banned-ips.json" : "Minecraft banned-players.json");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Finds the first "key": "value" pair in an object body. The value runs up to the next double
     * quote and is then unescaped.
     */
    private static String jsonField(String body, String key) {
        if (body == null) return "";
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return matcher.find() ? unescapeJson(matcher.group(1)) : "";
    }

    /**
     * Strings are trimmed and used as they are. Other objects use getName when it gives a
     * non-blank value, and their string form otherwise.
     */
    private static String banTargetText(Object target) {
        if (target == null) return "";
        if (target instanceof String) return ((String) target).trim();
        try {
            Object name = call(target, "getName");
            if (name != null && !String.valueOf(name).isBlank()) return String.valueOf(name);
        } catch (Throwable ignored) {}
        return String.valueOf(target).trim();
    }

    /**
     * Carries the counts of names and addresses pardoned plus the text shown to the staff member;
     * the click handler and the unban command only use the text.
     */
    private static final class UnbanResult {
        final int names;
        final int ips;
        final String text;

        UnbanResult(int names, int ips, String text) {
            this.names = names;
            this.ips = ips;
            this.text = text;
        }

        String message() {
            return text;
        }
    }

    /**
     * Result of reading the words after a ban target: whether the ban is permanent, its length in
     * milliseconds when it is not, and the leftover words as the reason.
     */
    private static final class TempBanParse {
        final boolean permanent;
        final long millis;
        final String reason;

        TempBanParse(boolean permanent, long millis, String reason) {
            this.permanent = permanent;
            this.millis = millis;
            this.reason = reason;
        }
    }

    /**
     * Adds a target, or merges it into an earlier one with the same kind and lowercase name. The
     * first non-blank reason sticks, and each new source label is appended once. A name found
     * first in the native list and then in bans.properties ends with the source "Minecraft NAME
     * ban list, OmniPanel player database".
     */
    private static void putBannedTarget(final Map<String, BannedTarget> out, final String target, final boolean ip, String reason, String source) {
        if (target == null || target.isBlank()) return;
        final String key = (ip ? "ip:" : "name:") + lower(target.trim());
        BannedTarget old = out.get(key);
        if (old == null) {
            out.put(key, new BannedTarget(target.trim(), ip, reason, source));
        } else {
            if (old.reason.isBlank() && reason != null) old.reason = reason;
            if (source != null && !source.isBlank() && !old.source.contains(source)) old.source = old.source.isBlank() ? source : old.source + ", " + source;
        }
    }

    private static UnbanResult unbanUnified(final Object plugin, final String input) {
        final String target = input == null ? "" : input.trim();
        if (target.isBlank()) return new UnbanResult(0, 0, "&cInvalid unban target.");

        LinkedHashSet<String> names = new LinkedHashSet<>();
        LinkedHashSet<String> ips = new LinkedHashSet<>();
        boolean ipTarget = isIp(target);

        if (ipTarget) ips.add(target); else names.add(target);

        try {
            Properties ipProps = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for (String key : ipProps.stringPropertyNames()) {
                if (!key.startsWith("ip.") || !key.endsWith(".target")) continue;
                String ip = key.substring(3, key.length() - 7);
                String name = ipProps.getProperty(key, "");
                if (ipTarget && ip.equalsIgnoreCase(target)) {
                    // For an IP target, names recorded against that address are unbanned too, but
                    // a recorded target that is itself an address is skipped.
                    if (!name.isBlank() && !isIp(name)) names.add(name);
                } else if (!ipTarget && name.equalsIgnoreCase(target)) {
                    ips.add(ip);
                }
            }

            if (!ipTarget) {
                String online = onlinePlayerIp(target);
                if (validIp(online)) ips.add(online);

                // Cracked-login entries are matched by their ".name" value; the same key prefix
                // holds the account's last IP.
                Properties crackedProps = loadProps(new File(dataFolder(plugin), "cracked-login-users.properties"));
                for (String key : crackedProps.stringPropertyNames()) {
                    if (!key.endsWith(".name")) continue;
                    if (crackedProps.getProperty(key, "").equalsIgnoreCase(target)) {
                        String prefix = key.substring(0, key.length() - 5);
                        String lastIp = crackedProps.getProperty(prefix + ".last-ip", "").trim();
                        if (validIp(lastIp)) ips.add(lastIp);
                    }
                }
            }
        } catch (Throwable ignored) {}

        int nameRemoved = 0;
        int ipRemoved = 0;

        for (String name : names) {
            boolean nativeOk = nativePardonName(name);
            boolean dispatchOk = dispatch("minecraft:pardon " + quoteCommandArg(name));
            // A name counts as removed when either route reported success.
            if (nativeOk || dispatchOk) nameRemoved++;
        }

        for (String ip : ips) {
            boolean nativeOk = nativePardonIp(ip);
            boolean dispatchOk = dispatch("minecraft:pardon-ip " + ip);
            if (nativeOk || dispatchOk) ipRemoved++;
        }

        // Records are cleared even when both pardon routes failed, and any failure while clearing
        // is ignored.
        try { removeUnifiedBanRecords(plugin, names, ips); } catch (Throwable ignored) {}

        // The message reports how many names and addresses were targeted, not the success counts
        // held in the result object.
        String label = ipTarget ? "IP &f" + target : "player &f" + target;
        return new UnbanResult(nameRemoved, ipRemoved, "&aFully unbanned " + label + "&a. &7Player records cleared: &f" + names.size() + "&7, linked IP/AutoBan records cleared: &f" + ips.size() + "&7.");
    }

    /**
     * Clears plugin-side records for every given name and address: the six per-name keys in
     * bans.properties, and the five per-address keys in ip-bans.properties for addresses that were
     * listed or are linked to a listed name. It also removes the three per-address keys in the
     * auto-ban file. Each file is rewritten even if nothing changed.
     */
    private static void removeUnifiedBanRecords(final Object plugin, final Collection<String> names, final Collection<String> ips) throws Exception {
        File names_file = new File(dataFolder(plugin), "bans.properties");
        Properties names_props = loadProps(names_file);
        for (String name : names) {
            String k = lower(name);
            names_props.remove("name." + k);
            names_props.remove("reason." + k);
            names_props.remove("staff." + k);
            names_props.remove("time." + k);
            names_props.remove("expires." + k);
            names_props.remove("type." + k);
        }
        saveProps(names_props, names_file);

        File ip_file = new File(dataFolder(plugin), "ip-bans.properties");
        Properties ip_props = loadProps(ip_file);
        // Collected prefixes have the form "ip.<address>", so the loop below appends each field
        // suffix to them.
        LinkedHashSet<String> keys_to_remove = new LinkedHashSet<>();
        for (String key : ip_props.stringPropertyNames()) {
            if (!key.startsWith("ip.")) continue;
            for (String ip : ips) {
                // Requiring the dot after the address keeps "ip.1.2.3.4" from matching keys such
                // as "ip.1.2.3.40.target".
                if (key.startsWith("ip." + ip + ".") || key.equals("ip." + ip)) keys_to_remove.add("ip." + ip);
            }
            if (key.endsWith(".target")) {
                String target = ip_props.getProperty(key, "");
                for (String name : names) {
                    if (target.equalsIgnoreCase(name)) {
                        // Dropping ".target" leaves the "ip.<address>" prefix of the record whose
                        // target was this name.
                        String ipParsed = key.substring(0, key.length() - 7);
                        keys_to_remove.add(ipParsed);
                    }
                }
            }
        }
        for (String ip : keys_to_remove) {
            ip_props.remove(ip + ".target");
            ip_props.remove(ip + ".reason");
            ip_props.remove(ip + ".staff");
            ip_props.remove(ip + ".time");
            ip_props.remove(ip + ".type");
        }
        saveProps(ip_props, ip_file);

        Properties auto_props = loadProps(autoBanFile(plugin));
        for (String ip : ips) {
            auto_props.remove("ip." + ip + ".reason");
            auto_props.remove("ip." + ip + ".staff");
            auto_props.remove("ip." + ip + ".time");
        }
        saveProps(auto_props, autoBanFile(plugin));
    }

    /**
     * Writes the three auto-ban keys for an address. autoBanReason reads the ".reason" key at each
     * login, so that key alone is enough to block the address.
     */
    private static void saveAutoBanRecord(final Object plugin, final String ip, final String reason, final String staff) throws Exception {
        Properties p = loadProps(autoBanFile(plugin));
        p.setProperty("ip." + ip + ".reason", reason == null ? "IP banned by staff" : reason);
        p.setProperty("ip." + ip + ".staff", staff == null ? "OmniPanel" : staff);
        p.setProperty("ip." + ip + ".time", String.valueOf(System.currentTimeMillis()));
        saveProps(p, autoBanFile(plugin));
    }

    /**
     * Stores one name ban under six keys suffixed by the lowercase name. expires holds epoch
     * milliseconds, with 0 for permanent bans, and type is "ban" or "tempban".
     */
    private static void saveBanRecord(final Object plugin, final String name, final String reason, final String staff, final long expire, final String type) throws Exception {
        File file = new File(dataFolder(plugin), "bans.properties");
        Properties p = loadProps(file);
        String k = lower(name);
        p.setProperty("name." + k, name);
        p.setProperty("reason." + k, reason);
        p.setProperty("staff." + k, staff);
        p.setProperty("time." + k, String.valueOf(System.currentTimeMillis()));
        p.setProperty("expires." + k, String.valueOf(expire));
        p.setProperty("type." + k, type);
        saveProps(p, file);
    }

    /**
     * Applies removeBanRecordFile to both the name-ban file and the IP-ban file with the same
     * candidate keys.
     */
    private static void removeBanRecords(final Object plugin, final String name, final String ip, final String lower) throws Exception {
        File file = new File(dataFolder(plugin), "bans.properties");
        removeBanRecordFile(file, name, ip, lower);
        File ipFile = new File(dataFolder(plugin), "ip-bans.properties");
        removeBanRecordFile(ipFile, name, ip, lower);
    }

    /**
     * Removes the name-ban fields and "ip." keys for each given spelling and its lowercase form,
     * skipping blank or null spellings, then rewrites the file.
     */
    private static void removeBanRecordFile(final File file, final String name, final String ip, final String lower) throws Exception {
        Properties p = loadProps(file);
        ArrayList<String> keys = new ArrayList<>();
        if (name != null) { keys.add(name); keys.add(lower(name)); }
        if (ip != null) keys.add(ip);
        if (lower != null) { keys.add(lower); keys.add(lower(lower)); }
        for (String key : keys) {
            if (key == null || key.isEmpty()) continue;
            String k = lower(key);
            p.remove("name." + k);
            p.remove("reason." + k);
            p.remove("staff." + k);
            p.remove("time." + k);
            p.remove("expires." + k);
            p.remove("type." + k);
            p.remove("ip." + key);
            p.remove("ip." + k);
        }
        if (ip != null && !ip.isEmpty()) p.remove("ip." + ip);
        saveProps(p, file);
    }

    /**
     * An address is returned unchanged. A name is looked up under "name.<lowercase>" in
     * ip-bans.properties, and a missing entry or any failure gives "".
     */
    private static String lookupKnownIp(final Object plugin, final String player) {
        try {
            if (isIp(player)) return player;
            Properties p = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            String ip = p.getProperty("name." + lower(player), "");
            if (ip.isEmpty()) return "";
            return ip;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the original spelling stored for a banned name, or "" when none is recorded.
     */
    private static String lookupKnownBanName(final Object plugin, final String player) {
        try {
            File file = new File(dataFolder(plugin), "bans.properties");
            Properties p = loadProps(file);
            String name = p.getProperty("name." + lower(player), "");
            if (name.isEmpty()) return "";
            return name;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isIp(final String value) {
        return value != null && value.matches("(?i)^[0-9]{1,3}(\\.[0-9]{1,3}){3}$");
    }

    /**
     * After trimming, strips leading "@" signs and every single or double quote: "@'Steve'"
     * becomes "Steve".
     */
    private static String cleanPlayerArg(final String value) {
        if (value == null) return "";
        String str = value.trim();
        while (str.startsWith("@")) str = str.substring(1);
        return str.replace("\"", "").replace("'", "");
    }

    /**
     * Joins the arguments from start onward with single spaces; a start beyond the array gives "".
     */
    private static String joinFrom(final String[] args, final int start) {
        if (args == null || args.length <= start) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString().trim();
    }

    /**
     * Parses a number with an optional unit (s, m, h, d, w, mo for 30 days, y for 365 days) and
     * defaults to minutes: "90" is 5,400,000 ms and "2h" is 7,200,000 ms. BigInteger keeps huge
     * inputs from overflowing. Zero or malformed input gives 0, which callers treat as invalid.
     */
    private static long durationToMillis(final String input) {
        try {
            if (input == null) return 0L;
            String raw = input.trim().toLowerCase(Locale.ROOT);
            Matcher matcher = Pattern.compile("^([0-9]+)\\s*(mo|s|m|h|d|w|y)?$").matcher(raw);
            if (!matcher.matches()) return 0L;
            BigInteger value = new BigInteger(matcher.group(1));
            String unit = matcher.group(2) == null ? "m" : matcher.group(2);
            BigInteger multiplier;
            switch (unit) {
                case "s": multiplier = BigInteger.valueOf(1_000L); break;
                case "m": multiplier = BigInteger.valueOf(60_000L); break;
                case "h": multiplier = BigInteger.valueOf(3_600_000L); break;
                case "d": multiplier = BigInteger.valueOf(86_400_000L); break;
                case "w": multiplier = BigInteger.valueOf(604_800_000L); break;
                case "mo": multiplier = BigInteger.valueOf(2_592_000_000L); break;
                case "y": multiplier = BigInteger.valueOf(31_536_000_000L); break;
                default: multiplier = BigInteger.valueOf(60_000L); break;
            }
            BigInteger millis = value.multiply(multiplier);
            // The cap leaves a day of room, so adding the result to the current time cannot
            // overflow a long.
            BigInteger maxSafe = BigInteger.valueOf(Long.MAX_VALUE - System.currentTimeMillis() - 86_400_000L);
            if (millis.signum() <= 0) return 0L;
            // Even the largest preset, "100000000y", is about 3.15 × 10^18 ms and stays below the
            // cap; a value ten times larger would be clamped to it.
            if (millis.compareTo(maxSafe) > 0) millis = maxSafe;
            return millis.longValue();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Turns a duration into an absolute epoch-millisecond expiry. Non-positive durations give 0,
     * meaning permanent, and sums that would overflow are pinned one day below Long.MAX_VALUE.
     */
    private static long safeExpiry(final long durationMillis) {
        if (durationMillis <= 0) return 0L;
        long now = System.currentTimeMillis();
        // Overflowing expiries are capped one day below Long.MAX_VALUE.
        if (durationMillis >= Long.MAX_VALUE - now) return Long.MAX_VALUE - 86_400_000L;
        return now + durationMillis;
    }

    /**
     * Turns a preset into words for menu lore: "1d" gives "1 day" and "30m" gives "30 minutes".
     * Text the pattern does not match is returned unchanged.
     */
    private static String describeDuration(final String input) {
        if (input == null || input.isBlank()) return "Unknown";
        Matcher matcher = Pattern.compile("^([0-9]+)(mo|s|m|h|d|w|y)?$").matcher(input.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) return input;
        String value = matcher.group(1);
        String unit = matcher.group(2) == null ? "m" : matcher.group(2);
        String word = unit.equals("s") ? "second" : unit.equals("m") ? "minute" : unit.equals("h") ? "hour" : unit.equals("d") ? "day" : unit.equals("w") ? "week" : unit.equals("mo") ? "month" : unit.equals("y") ? "year" : "minute";
        return value + " " + word + ("1".equals(value) ? "" : "s");
    }

    private static String modeLabel(final BanMode mode, final String duration) {
        if (mode == BanMode.IP) return "IP + AutoBan";
        if (mode == BanMode.TEMPORARY) return "Temporary (" + duration + ")";
        return "Permanent";
    }

    /**
     * Reads the words after the target on /ban. It checks the first word for a permanence word or
     * a duration, then does the same for the last word, and the words in between become the
     * reason. ["Steve","hacking","perm"] is permanent with the reason "hacking";
     * ["Steve","x","ray","1d"] is one day with the reason "x ray"; ["Steve","spam"] has no
     * duration and returns null.
     */
    private static TempBanParse parseTempBanArgs(final String[] args) {
        try {
            if (args == null || args.length < 2) return null;
            String first = args.length >= 2 ? args[1] : "";
            if (isPermanentToken(first)) {
                String reason = args.length >= 3 ? joinFrom(args, 2) : "Permanently banned by staff";
                return new TempBanParse(true, 0L, reason);
            }
            long parsedFirst = durationToMillis(first);
            if (parsedFirst > 0L) {
                String reason = args.length >= 3 ? joinFrom(args, 2) : "Temporarily banned by staff";
                return new TempBanParse(false, parsedFirst, reason);
            }
            String last = args[args.length - 1];
            if (isPermanentToken(last)) {
                String reason = args.length >= 3 ? joinRange(args, 1, args.length - 1) : first;
                return new TempBanParse(true, 0L, reason);
            }
            long parsedLast = durationToMillis(last);
            if (parsedLast <= 0L) return null;
            String reason = args.length >= 3 ? joinRange(args, 1, args.length - 1) : "Temporarily banned by staff";
            return new TempBanParse(false, parsedLast, reason);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Words that mark a ban as permanent, matched ignoring case and surrounding spaces.
     */
    private static boolean isPermanentToken(final String value) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return raw.equals("perm") || raw.equals("permanent") || raw.equals("forever") || raw.equals("never");
    }

    /**
     * Joins the arguments in [start, endExclusive) with single spaces, clamping both ends to the
     * array.
     */
    private static String joinRange(final String[] args, final int start, final int endExclusive) {
        if (args == null || start >= endExclusive) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, start); i < Math.min(args.length, endExclusive); i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString().trim();
    }

    /**
     * Kicks only a player online under the exact name; partial name matches are not used here.
     */
    private static void kickIfOnline(final String player, final String reason) {
        try {
            Object target = staticCall("org.bukkit.Bukkit", "getPlayerExact", player);
            if (target != null) call(target, "kickPlayer", color(reason));
        } catch (Throwable ignored) {}
    }

    /**
     * Stops at the first command the console accepted.
     */
    private static boolean dispatchAny(final String[] commands) {
        if (commands == null) return false;
        for (String cmd : commands) if (dispatch(cmd)) return true;
        return false;
    }

    /**
     * A missing config or a non-Boolean result falls back to the default.
     */
    private static boolean configBool(final Object plugin, final String path, final boolean def) {
        try {
            Object value = call(call(plugin, "getConfig"), "getBoolean", path, def);
            return value instanceof Boolean ? (Boolean) value : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * The value is read through getInt with the default, and any failure also gives the default.
     */
    private static int configInt(final Object plugin, final String path, final int def) {
        try {
            Object value = call(call(plugin, "getConfig"), "getInt", path, def);
            return value instanceof Number ? ((Number) value).intValue() : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Null becomes the text "null", which fails to parse and yields the fallback.
     */
    private static long parseLong(final String value, final long fallback) {
        try { return Long.parseLong(String.valueOf(value).trim()); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Writes to the plugin's logger at info level; failures are dropped.
     */
    private static void audit(final Object plugin, final String message) {
        try { call(call(plugin, "getLogger"), "info", String.valueOf(message)); } catch (Throwable ignored) {}
    }

    /**
     * A null result from getString falls back to the default.
     */
    private static String configString(final Object plugin, final String path, final String def) {
        try {
            Object value = call(call(plugin, "getConfig"), "getString", path, def);
            return value == null ? def : String.valueOf(value);
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * An empty or missing list gives the default list, so a config cannot switch such a list off
     * by leaving it empty.
     */
    private static List<String> configStringList(final Object plugin, final String path, final List<String> def) {
        try {
            Object value = call(call(plugin, "getConfig"), "getStringList", path);
            if (!(value instanceof List) || ((List<?>) value).isEmpty()) return def;
            @SuppressWarnings("unchecked") List<String> raw = (List<String>) value;
            return raw;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Filters values by lowercase prefix; an empty prefix keeps everything, because every string
     * starts with "".
     */
    private static List<String> starts(final String input, final List<String> values) {
        String lowered = lower(input);
        ArrayList<String> out = new ArrayList<>();
        if (values == null) return out;
        for (String value : values) if (value != null && lower(value).startsWith(lowered)) out.add(value);
        return out;
    }

    /**
     * Completion for ban-style commands. The first argument suggests known names; after that come
     * durations and then reason keys for temporary bans, or reason keys for permanent ones.
     */
    private static List<String> tabBanLike(final String[] args, final boolean temp) {
        if (args == null || args.length <= 1) return knownPlayerNames(pluginRef, args == null || args.length == 0 ? "" : args[0], 5000);
        if (temp) {
            if (args.length == 2) return starts(args[1], banDurationPresets());
            if (args.length == 3) return starts(args[2], banReasonKeys());
        } else {
            if (args.length == 2) return starts(args[1], banReasonKeys());
        }
        return Collections.emptyList();
    }

    /**
     * Only the first argument gets suggestions, drawn from known player names.
     */
    private static List<String> tabBanIp(final String[] args) {
        if (args != null && args.length > 1) return Collections.emptyList();
        return knownPlayerNames(pluginRef, args == null || args.length == 0 ? "" : args[0], 5000);
    }

    /**
     * Twenty-four presets from 5 minutes upward. Their order sets the slot order in the duration
     * menu, starting at slot 9.
     */
    private static List<String> banDurationPresets() {
        return Arrays.asList("5m", "30m", "1h", "6h", "12h", "1d", "3d", "7d", "14d", "30d", "60d", "90d", "180d", "365d", "2y", "5y", "10y", "25y", "50y", "100y", "1000y", "1000000y", "10000000y", "100000000y");
    }

    private static List<String> banReasonKeys() {
        return Arrays.asList("Cheating", "Xray", "Griefing", "Stealing", "Exploiting", "Ban-evasion", "Harassment", "Spam", "Advertising", "Rule-violation");
    }

    /**
     * Suggests targets that are currently banned in any merged source, filtered by the typed
     * prefix; only the first argument is completed.
     */
    private static List<String> tabUnban(final Object plugin, final String[] args) {
        if (args == null || args.length == 0) return Collections.emptyList();
        if (args.length > 1) return Collections.emptyList();
        String prefix = args[0] == null ? "" : args[0];
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        for (BannedTarget target : collectBannedTargets(plugin)) {
            if (target == null || target.target == null || target.target.isBlank()) continue;
            candidates.add(target.target);
        }
        ArrayList<String> out = new ArrayList<>(candidates);
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return starts(prefix, out);
    }

    /**
     * Subcommands offered for the first argument only.
     */
    private static List<String> tabAntiLag(final String[] args) {
        if (args != null && args.length > 1) return Collections.emptyList();
        return starts(args == null || args.length == 0 ? "" : args[0], Arrays.asList("status", "scan", "clean", "force", "optimize", "on", "off"));
    }

    /**
     * Display data for one configured rank. A weight of Integer.MIN_VALUE means none was
     * configured, and the weight is then left out of the listing.
     */
    private static final class RankInfo {
        String key;
        String display;
        int weight = Integer.MIN_VALUE;
    }

    /**
     * Counters filled by scanLagEntities in one pass over all loaded worlds.
     */
    private static final class AntiLagStats {
        int total;
        int items;
        int xp;
        int projectiles;
        int removable;
        int protectedItems;
    }

    /**
     * Entity cleanup command. "on", "off" and "optimize" change the config and save it, and "scan"
     * counts entities. "clean", "run" and "cleanup" remove what the config allows, while "force"
     * ignores the named-item protection and the orb and projectile toggles. Removal passes no
     * minimum-age check, so fresh drops are removed too.
     */
    private static boolean handleAntiLagStable(Object plugin, Object sender, String[] args) {
        try {
            if (isPlayer(sender) && !hasPermission(sender, "omnipanel.antilag", "omnipanel.admin", "omnipanel.*")) {
                send(sender, "&cNo permission. &7Missing &fomnipanel.antilag&7.");
                return true;
            }
            String mode = args == null || args.length == 0 ? "status" : lower(args[0]);
            if (mode.equals("on") || mode.equals("enable")) {
                configSet(plugin, "anti-lag.enabled", true);
                saveConfig(plugin);
                send(sender, "&aAntiLag enabled.");
                return true;
            }
            if (mode.equals("off") || mode.equals("disable")) {
                configSet(plugin, "anti-lag.enabled", false);
                saveConfig(plugin);
                send(sender, "&cAntiLag disabled.");
                return true;
            }
            if (mode.equals("optimize") || mode.equals("defaults")) {
                configSet(plugin, "anti-lag.enabled", true);
                configSet(plugin, "anti-lag.cleanup-interval-seconds", 15);
                configSet(plugin, "anti-lag.minimum-item-age-seconds", 15);
                configSet(plugin, "anti-lag.max-items-per-run", 2000);
                configSet(plugin, "anti-lag.clear-experience-orbs", true);
                configSet(plugin, "anti-lag.clear-old-projectiles", true);
                configSet(plugin, "anti-lag.broadcast-cleanups", false);
                saveConfig(plugin);
                send(sender, "&aAntiLag optimized defaults applied.");
                return true;
            }
            if (mode.equals("scan")) {
                AntiLagStats stats = scanLagEntities(plugin, false);
                send(sender, "&bAntiLag Scan &8• &7Loaded entities: &f" + stats.total + " &8| &7Dropped items: &f" + stats.items + " &8| &7XP orbs: &f" + stats.xp + " &8| &7Projectiles: &f" + stats.projectiles);
                send(sender, "&7Removable now: &a" + stats.removable + " &8| &7Protected skipped: &e" + stats.protectedItems + " &8| &7Enabled: " + (configBool(plugin, "anti-lag.enabled", true) ? "&aYES" : "&cNO"));
                return true;
            }
            if (mode.equals("clean") || mode.equals("force") || mode.equals("run") || mode.equals("cleanup")) {
                AntiLagStats before = scanLagEntities(plugin, false);
                // force is true only for the literal "force" mode.
                int removed = removeLagEntities(plugin, mode.equals("force"));
                AntiLagStats after = scanLagEntities(plugin, false);
                if (removed <= 0) {
                    send(sender, "&eAntiLag scanned &f" + before.total + " &eentities but found nothing safe/removable.");
                } else {
                    send(sender, "&aAntiLag removed &f" + removed + " &aentity/entities. &7Removable now: &f" + after.removable);
                }
                return true;
            }
            send(sender, "&bAntiLag &8• &7Enabled: " + (configBool(plugin, "anti-lag.enabled", true) ? "&aYES" : "&cNO"));
            send(sender, "&7Use &f/antilag scan&7, &f/antilag clean&7, &f/antilag force&7, &f/antilag optimize&7, &f/antilag on&7, &f/antilag off&7.");
            return true;
        } catch (Throwable t) {
            send(sender, "&cAntiLag failed safely: &7" + t.getClass().getSimpleName());
            return true;
        }
    }

    /**
     * Rank management through LuckPerms console commands. "apply" creates the group if needed,
     * assigns it permanently or with addtemp, sets a weighted prefix on both group and user, and
     * records the change locally; "remove" drops one group or resets to default. "/rank apply
     * Steve vip 30d" sends "lp user Steve parent addtemp vip 30d".
     */
    private static boolean handleRank(Object plugin, Object sender, String[] args) throws Exception {
        if (!hasPermission(sender, "omnipanel.rank", "omnipanel.rank.use", "omnipanel.rank.manage", "omnipanel.rank.apply", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Give yourself &fomnipanel.rank &7in LuckPerms.");
            return true;
        }
        if (args.length == 0 || any(lower(args[0]), "presets", "preset", "help", "list", "ranks", "menu")) {
            sendRankPresets(plugin, sender);
            return true;
        }
        String sub = lower(args[0]);
        if (any(sub, "inspect", "check", "info", "status")) {
            send(sender, "&c/rank inspect was removed from the rank menu. &7Use &f/inspect <player> &7for inventory/ender/offline checks.");
            send(sender, "&eRank commands: &f/rank apply <player> <rank> [perm|30m|1h|1d] &7or &f/rank remove <player> <rank|all>&7.");
            return true;
        }
        if (any(sub, "apply", "give", "set")) {
            if (!hasPermission(sender, "omnipanel.rank.apply", "omnipanel.rank.manage", "omnipanel.admin", "omnipanel.*")) {
                send(sender, "&cNo permission. &7Missing &fomnipanel.rank.apply&7.");
                return true;
            }
            if (args.length < 3) {
                send(sender, "&cUse: &f/rank apply <player> <rank> [perm|30m|1h|1d]");
                send(sender, "&7Ranks: &f" + String.join("&7, &f", rankKeys(plugin)));
                return true;
            }
            String target = resolveOfflineName(args[1]);
            String rank = normalizeRank(args[2]);
            // An unknown rank only produces a notice; the LuckPerms commands are still sent.
            if (!rankKeys(plugin).isEmpty() && !rankKeys(plugin).contains(rank)) {
                send(sender, "&eThat rank is not in timed-ranks, but I will still try LuckPerms. &7Known: &f" + String.join("&7, &f", rankKeys(plugin)));
            }
            String duration = args.length >= 4 ? args[3] : "perm";
            // These words, and a missing duration, make the assignment permanent.
            boolean permanent = any(lower(duration), "perm", "permanent", "forever", "default");
            dispatch("lp creategroup " + rank);
            // Stackable ranks use "parent add" and keep the player's other groups; every other
            // rank uses "parent set", which replaces them.
            boolean stackHighRank = isStackableRank(rank);
            boolean ok = permanent
                    ? dispatch("lp user " + target + (stackHighRank ? " parent add " : " parent set ") + rank)
                    : dispatch("lp user " + target + " parent addtemp " + rank + " " + duration);
            // Set a weighted prefix for the rank on both the group and the user.
            dispatch("lp group " + rank + " meta setprefix " + rankWeight(rank) + " " + rankPrefix(plugin, rank));
            // The weight orders prefixes when a user has several. With no configured prefix, vip
            // gives "meta setprefix 700 &e&lVIP &r".
            dispatch("lp user " + target + " meta setprefix " + rankWeight(rank) + " " + rankPrefix(plugin, rank));
            // The local record stores "perm" for permanent assignments and the typed duration
            // otherwise.
            saveRankDatabaseSafe(plugin, target, rank, permanent ? "perm" : duration);
            try {
                Stable154Patch.refreshAll(plugin);
            } catch (Throwable ignored) {}
            send(sender, (ok ? "&a" : "&e") + "Rank apply sent: &f" + target + " &7-> &b" + rank + " &8(" + duration + ")");
            send(sender, "&7If LuckPerms is installed, it will apply even when the player is offline.");
            return true;
        }
        if (any(sub, "remove", "delete", "clear", "reset")) {
            if (!hasPermission(sender, "omnipanel.rank.remove", "omnipanel.rank.manage", "omnipanel.admin", "omnipanel.*")) {
                send(sender, "&cNo permission. &7Missing &fomnipanel.rank.remove&7.");
                return true;
            }
            if (args.length < 3) {
                send(sender, "&cUse: &f/rank remove <player> <rank|all>");
                return true;
            }
            String target = resolveOfflineName(args[1]);
            String rank = normalizeRank(args[2]);
            boolean ok;
            // normalizeRank has already turned "default" into "member", so that input is matched
            // here through "member".
            if (any(rank, "all", "reset", "default", "member")) {
                ok = dispatch("lp user " + target + " parent set default");
                saveRankDatabaseSafe(plugin, target, "default", "reset");
                send(sender, (ok ? "&a" : "&e") + "Rank reset sent for &f" + target + "&7.");
            } else {
                ok = dispatch("lp user " + target + " parent remove " + rank);
                saveRankDatabaseSafe(plugin, target, "removed:" + rank, "remove");
                send(sender, (ok ? "&a" : "&e") + "Rank remove sent: &f" + target + " &7x &c" + rank);
            }
            return true;
        }
        sendRankPresets(plugin, sender);
        return true;
    }

    /**
     * Lists usage and then each configured rank, numbered from 1, with its display name and its
     * weight when one is configured.
     */
    private static void sendRankPresets(Object plugin, Object sender) throws Exception {
        send(sender, "&8&m--------------------------------------------------");
        send(sender, "&6&lOmniPanel Rank Presets &8- &7LuckPerms guided command");
        send(sender, "&e1. &f/rank apply <player> <rank> [perm|30m|1h|1d] &7- give rank");
        send(sender, "&e2. &f/rank remove <player> <rank|all> &7- remove/reset rank");
        send(sender, "&7This is the rank system only. Use &f/inspect <player> &7for inventory checks.");
        List<String> keys = rankKeys(plugin);
        if (keys.isEmpty()) {
            send(sender, "&cNo ranks found in &ftimed-ranks&c. Add ranks in the panel/config first.");
        } else {
            send(sender, "&bAvailable panel ranks:");
            int i = 1;
            for (String key : keys) {
                RankInfo info = rankInfo(plugin, key);
                String label = info.display == null || info.display.isBlank() ? key : info.display;
                send(sender, "&e" + (i++) + ". &f" + key + " &7- " + label + (info.weight == Integer.MIN_VALUE ? "" : " &8(weight " + info.weight + ")"));
            }
        }
        send(sender, "&aLuckPerms permission to use this: &fomnipanel.rank");
        send(sender, "&8&m--------------------------------------------------");
    }

    /**
     * Inventory and floor clearing. Subcommands are tried in order: presets, floor, search,
     * online, offline. Anything else is read as a player name, whose inventory is cleared now if
     * they are online or queued for their next join otherwise.
     */
    private static boolean handleClear(Object plugin, Object sender, String[] args) throws Exception {
        if (!hasPermission(sender, "omnipanel.clear", "omnipanel.commandroute.clear", "omnipanel.lockbox.action.player.clear", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Missing &fomnipanel.clear&7.");
            return true;
        }
        if (args.length == 0 || any(lower(args[0]), "presets", "preset", "help", "menu")) {
            send(sender, "&6&lClear Presets");
            send(sender, "&e/clear floor &7- clear dropped items nearby/world and reward XP");
            send(sender, "&e/clear online <player> &7- clear an online inventory now");
            send(sender, "&e/clear offline <player> &7- queue inventory clear for next join");
            send(sender, "&e/clear search <name> &7- find online/offline matches");
            send(sender, "&e/clear <player> &7- auto-detect online/offline safely");
            return true;
        }
        String first = lower(args[0]);
        if ("floor".equals(first) || "ground".equals(first) || "drops".equals(first)) {
            int removed = clearDroppedItems(sender);
            // Cleanup XP is removed / 3 + 3, clamped to 1..50: 0 items give 3, 30 give 13, and 150
            // give 53, which is capped to 50.
            giveExp(sender, Math.max(1, Math.min(50, removed / 3 + 3)));
            send(sender, "&aCleared &f" + removed + " &adropped floor items and gave cleanup XP.");
            return true;
        }
        if ("search".equals(first)) {
            List<String> matches = searchNames(args.length >= 2 ? args[1] : "", 25);
            send(sender, "&eKnown player matches: &f" + (matches.isEmpty() ? "none" : String.join("&7, &f", matches)));
            return true;
        }
        if ("online".equals(first)) {
            if (args.length < 2) { send(sender, "&cUse: &f/clear online <player>"); return true; }
            Object p = getPlayer(args[1]);
            if (p == null) { send(sender, "&cThat player is not online."); return true; }
            clearInventory(p);
            send(p, "&cYour inventory was cleared by staff.");
            send(sender, "&aCleared online inventory for &f" + name(p));
            return true;
        }
        if ("offline".equals(first)) {
            if (args.length < 2) { send(sender, "&cUse: &f/clear offline <player>"); return true; }
            // resolveOfflineName may turn a partial online name into the full one before the
            // online check.
            String target = resolveOfflineName(args[1]);
            Object online = getPlayer(target);
            if (online != null) {
                clearInventory(online);
                send(online, "&cYour inventory was cleared by staff.");
                send(sender, "&aCleared online inventory for &f" + name(online));
            } else {
                queueOfflineClearSafe(plugin, target);
                send(sender, "&aQueued offline inventory clear for &f" + target + "&7. It will apply on next join.");
            }
            return true;
        }
        // Fallback when the first word is not a subcommand: it is treated as the player name.
        String target = resolveOfflineName(args[0]);
        Object online = getPlayer(target);
        if (online != null) {
            clearInventory(online);
            send(online, "&cYour inventory was cleared by staff.");
            send(sender, "&aCleared online inventory for &f" + name(online));
        } else {
            queueOfflineClearSafe(plugin, target);
            send(sender, "&aQueued offline inventory clear for &f" + target + "&7. It will apply on next join.");
        }
        return true;
    }

    /**
     * Opens another player's inventory or ender chest. Online targets open their live containers
     * unless "offline" was given. Otherwise a copy built from the saved snapshot in the file
     * store, or from the runtime map, is opened.
     */
    private static boolean handleInspect(Object plugin, Object sender, String[] args) throws Exception {
        if (!hasPermission(sender, "omnipanel.inspect", "omnipanel.commandroute.inspect", "omnipanel.lockbox.action.player.inspect", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Missing &fomnipanel.inspect&7.");
            return true;
        }
        if (!isPlayer(sender)) {
            send(sender, "&cOnly players can use /inspect because it opens inventories.");
            return true;
        }
        if (args.length == 0 || any(lower(args[0]), "presets", "preset", "help", "menu")) {
            send(sender, "&6&lInspect Presets");
            send(sender, "&e/inspect <player> &7- online inventory, or offline inventory snapshot");
            send(sender, "&e/inspect inventory <player> &7- inspect inventory");
            send(sender, "&e/inspect ender <player> &7- inspect ender chest");
            send(sender, "&e/inspect offline <player> &7- open last saved offline inventory snapshot");
            send(sender, "&7Offline snapshots are saved on player logout and can be opened after restart.");
            return true;
        }
        String first = lower(args[0]);
        boolean ender = any(first, "ender", "ec", "enderchest");
        boolean inventory = any(first, "inventory", "inv");
        boolean forceOffline = any(first, "offline", "off");
        // With no subcommand the first word is the player; with one, the second word is.
        String target = args[0];
        if (ender || inventory || forceOffline) {
            if (args.length < 2) { send(sender, "&cUse: &f/inspect " + first + " <player>"); return true; }
            target = args[1];
        }
        String resolved = resolveOfflineName(target);
        Object online = getPlayer(resolved);
        if (online != null && !forceOffline) {
            if (ender) {
                Object inv = call(online, "getEnderChest");
                call(sender, "openInventory", inv);
                send(sender, "&aInspecting online ender chest for &f" + name(online));
            } else {
                Object inv = call(online, "getInventory");
                call(sender, "openInventory", inv);
                send(sender, "&aInspecting online inventory for &f" + name(online));
            }
            return true;
        }
        // Offline lookups need a UUID, tried from the name store, then from online players, then
        // from the server's offline-player record.
        UUID uuid = offlineUuid(resolved);
        if (uuid == null) { send(sender, "&cCould not resolve offline player &f" + resolved + "&c."); return true; }
        if (ender) {
            if (!openOfflineSnapshotFromStore(plugin, sender, resolved, uuid, true)) {
                send(sender, "&cNo saved ender snapshot exists for &f" + resolved + "&c yet.");
                send(sender, "&7The player must join/logout once after this build so OmniPanel can save it.");
            }
        } else {
            if (!openOfflineSnapshotFromStore(plugin, sender, resolved, uuid, false)) {
                send(sender, "&cNo saved inventory snapshot exists for &f" + resolved + "&c yet.");
                send(sender, "&7The player must join/logout once after this build so OmniPanel can save it.");
            }
        }
        return true;
    }

    /**
     * Completes /rank: subcommands first, then known names, then rank keys (with "all" first for
     * removal), then durations for apply.
     */
    private static List<String> tabRank(Object plugin, String[] args) throws Exception {
        if (args.length <= 1) return match(args.length == 0 ? "" : args[0], Arrays.asList("presets", "apply", "remove", "list"));
        String sub = lower(args[0]);
        if (args.length == 2 && any(sub, "apply", "give", "set", "remove", "delete", "clear", "reset")) return searchNames(args[1], OFFLINE_TAB_LIMIT);
        if (args.length == 3 && any(sub, "apply", "give", "set", "remove", "delete", "clear", "reset")) {
            ArrayList<String> out = new ArrayList<>(rankKeys(plugin));
            if (any(sub, "remove", "delete", "clear", "reset")) out.add(0, "all");
            return match(args[2], out);
        }
        if (args.length == 4 && any(sub, "apply", "give", "set")) return match(args[3], Arrays.asList("perm", "30m", "1h", "1d", "7d", "30d"));
        return Collections.emptyList();
    }

    /**
     * Completes /clear: subcommands first, then known names for online, offline and search.
     */
    private static List<String> tabClear(String[] args) {
        if (args.length <= 1) return match(args.length == 0 ? "" : args[0], Arrays.asList("presets", "floor", "online", "offline", "search"));
        if (args.length == 2 && any(lower(args[0]), "online", "offline", "search")) return searchNames(args[1], OFFLINE_TAB_LIMIT);
        return Collections.emptyList();
    }

    /**
     * Mixes subcommands and known names for the first argument, both filtered by the typed prefix.
     */
    private static List<String> tabInspect(String[] args) {
        if (args.length <= 1) {
            ArrayList<String> out = new ArrayList<>(Arrays.asList("presets", "inventory", "ender", "offline"));
            out.addAll(searchNames(args.length == 0 ? "" : args[0], 25));
            return match(args.length == 0 ? "" : args[0], out);
        }
        if (args.length == 2 && any(lower(args[0]), "inventory", "inv", "ender", "ec", "enderchest", "offline", "off")) return searchNames(args[1], OFFLINE_TAB_LIMIT);
        return Collections.emptyList();
    }

    /**
     * Saves a player's inventory and ender chest contents to disk at logout so /inspect can open
     * them later, and records the name-to-UUID pair. The contents arrays are cloned before they
     * are handed on.
     */
    private static void captureOfflineInspectSnapshot(Object player) {
        if (player == null) return;
        try {
            UUID uuid = uuidObj(player);
            if (uuid == null) return;
            String name = name(player);
            Object inv = call(call(player, "getInventory"), "getContents");
            Object ender = call(call(player, "getEnderChest"), "getContents");
            if (inv instanceof Object[]) saveSnapshot(uuid, name, false, ((Object[]) inv).clone());
            if (ender instanceof Object[]) saveSnapshot(uuid, name, true, ((Object[]) ender).clone());
            saveNameRecord(uuid, name);
        } catch (Throwable ignored) {}
    }

    /**
     * Opens a saved snapshot in a fresh inventory of 54 slots, or 27 for ender chests; items past
     * that size are not shown. The file store is tried first, then the runtime map.
     */
    private static boolean openOfflineSnapshotFromStore(Object plugin, Object sender, String name, UUID uuid, boolean ender) {
        try {
            Object[] contents = loadSnapshot(uuid, ender);
            if (contents == null) contents = runtimeSnapshot(uuid, ender);
            if (contents == null) return false;
            String title = (ender ? "§5Inspect Ender Snapshot §8" : "§6Inspect Inventory Snapshot §8") + name;
            Object inv = createInventory(ender ? 27 : 54, title);
            if (inv == null) return false;
            for (int i = 0; i < Math.min(contents.length, ender ? 27 : 54); i++) {
                Object item = contents[i];
                if (item == null) continue;
                call(inv, "setItem", i, item);
            }
            call(sender, "openInventory", inv);
            send(sender, "&aOpened saved offline " + (ender ? "ender chest" : "inventory") + " snapshot for &f" + name + "&a.");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the last-logout contents from RuntimeCommandSupport's static maps, first invoking its
     * restoreOfflinePlayerRecord method for the UUID when that method exists.
     */
    private static Object[] runtimeSnapshot(UUID uuid, boolean ender) {
        try {
            Class<?> type = Class.forName("yt.kingez341.omnipanel.RuntimeCommandSupport");
            Method record = declared(type, "restoreOfflinePlayerRecord", UUID.class);
            if (record != null) {
                record.setAccessible(true);
                record.invoke(null, uuid);
            }
            Field field = type.getDeclaredField(ender ? "LAST_LOGOUT_ENDER" : "LAST_LOGOUT_INVENTORIES");
            field.setAccessible(true);
            Object value = field.get(null);
            if (!(value instanceof Map)) return null;
            Map<?, ?> map = (Map<?, ?>) value;
            Object contents = map.get(uuid);
            return contents instanceof Object[] ? (Object[]) contents : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the Bukkit Item interface when it can be loaded; otherwise falls back to class names
     * ending in ".item" or containing "craftitem".
     */
    private static boolean isDroppedItem(Object entity) {
        if (entity == null) return false;
        try {
            Class<?> item = Class.forName("org.bukkit.entity.Item");
            if (item.isInstance(entity)) return true;
        } catch (Throwable ignored) {
        }
        String n = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".item") || n.contains("craftitem");
    }

    /**
     * updateInventory has its own catch, so a failure there does not undo the clear.
     */
    private static void clearInventory(Object player) {
        try {
            call(call(player, "getInventory"), "clear");
            try { call(player, "updateInventory"); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }

    /**
     * Age in ticks (20 per second). It is 0 when unavailable, so a projectile of unknown age never
     * counts as old enough.
     */
    private static long entityTicksLived(Object entity) {
        try {
            Object value = call(entity, "getTicksLived");
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * When protection is on, a dropped stack with a custom display name or any lore counts as
     * protected.
     */
    private static boolean itemProtected(Object item, boolean protectNamed) {
        if(!protectNamed) return false;
        try {
            Object stack = call(item, "getItemStack");
            if(stack == null) return false;
            Object meta = call(stack, "getItemMeta");
            if(meta == null) return false;
            Object hasName = call(meta, "hasDisplayName");
            if(hasName instanceof Boolean && ((Boolean) hasName).booleanValue()) return true;
            Object hasLore = call(meta, "hasLore");
            return hasLore instanceof Boolean && ((Boolean) hasLore).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * getWorlds may return a collection or an array; anything else gives an empty list.
     */
    private static Collection<?> worlds() {
        try {
            Object result = staticCall("org.bukkit.Bukkit", "getWorlds");
            if(result instanceof Collection) return (Collection<?>) result;
            if(result instanceof Object[]) return Arrays.asList((Object[]) result);
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    /**
     * Creates an inventory with no holder, falling back to any three-argument createInventory when
     * the exact signature is missing.
     */
    private static Object createInventory(int size, String title) throws Exception {
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        Class<?> holder = Class.forName("org.bukkit.inventory.InventoryHolder");
        try {
            return bukkit.getMethod("createInventory", holder, int.class, String.class).invoke(null, null, size, title);
        } catch (NoSuchMethodException ignored) {
            Method m = find(bukkit, "createInventory", 3);
            return m == null ? null : m.invoke(null, null, Integer.valueOf(size), title);
        }
    }

    /**
     * Serializes the item array with Bukkit's object stream when present, which can write item
     * stacks, or with a plain object stream otherwise. The result is stored as Base64 text in
     * "<uuid>-inventory.bin" or "<uuid>-ender.bin", and each logout overwrites the previous file.
     */
    private static void saveSnapshot(UUID uuid, String name, boolean ender, Object[] items) throws Exception {
        File folder = new File(dataFolder(pluginRef), "offline-inspect-snapshots");
        if(!folder.exists()) folder.mkdirs();
        File file = new File(folder, uuid + (ender ? "-ender.bin" : "-inventory.bin"));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        ObjectOutputStream out;
        try {
            out = (ObjectOutputStream) Class.forName("org.bukkit.util.io.BukkitObjectOutputStream").getConstructor(OutputStream.class).newInstance(raw);
        } catch (Throwable ignored) {
            out = new ObjectOutputStream(raw);
        }
        out.writeObject(items);
        out.close();
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(Base64.getEncoder().encodeToString(raw.toByteArray()));
        }
        saveNameRecord(uuid, name);
    }

    /**
     * Reverses saveSnapshot. A missing or empty file gives null, and so does a decoded value that
     * is not an array.
     */
    private static Object[] loadSnapshot(UUID uuid, boolean ender) throws Exception {
        File file = new File(new File(dataFolder(pluginRef), "offline-inspect-snapshots"), uuid + (ender ? "-ender.bin" : "-inventory.bin"));
        if(!file.isFile()) return null;
        String encoded = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        if(encoded.isEmpty()) return null;
        byte[] data = Base64.getDecoder().decode(encoded);
        ObjectInputStream in;
        try {
            in = (ObjectInputStream) Class.forName("org.bukkit.util.io.BukkitObjectInputStream").getConstructor(InputStream.class).newInstance(new ByteArrayInputStream(data));
        } catch (Throwable ignored) {
            in = new ObjectInputStream(new ByteArrayInputStream(data));
        }
        Object value = in.readObject();
        in.close();
        return value instanceof Object[] ? (Object[]) value : null;
    }

    /**
     * Keeps a two-way record: "<uuid>.name" maps to the name and "name.<lowercase>" to the UUID.
     * If another UUID later uses the same name, the name entry points to the newer UUID.
     */
    private static void saveNameRecord(UUID uuid, String name) {
        try {
            if(uuid == null || name == null || name.isBlank()) return;
            File file = new File(dataFolder(pluginRef), "offline-inspect-names.properties");
            Properties p = loadProps(file);
            p.setProperty(uuid.toString() + ".name", name);
            p.setProperty("name." + lower(name), uuid.toString());
            saveProps(p, file);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up the UUID last recorded for a name; a blank or malformed value gives null.
     */
    private static UUID uuidFromNameStore(String name) {
        try {
            Properties p = loadProps(new File(dataFolder(pluginRef), "offline-inspect-names.properties"));
            String uuid = p.getProperty("name." + lower(name), "");
            if(uuid.isBlank()) return null;
            return UUID.fromString(uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Adds an entry to the native name ban list with the given reason, source and expiry; an
     * expiry of 0 passes a null date, meaning permanent. A true result only means the call
     * returned without throwing.
     */
    private static boolean nativeNameBan(String name, String reason, String source, long millis) {
        try {
            Object list = banList("NAME");
            if(list == null) return false;
            Date expiry = millis > 0L ? new Date(millis) : null;
            Method add = findMethodCompatible(list.getClass(), "addBan", String.class, String.class, Date.class, String.class);
            if(add == null) return false;
            add.setAccessible(true);
            add.invoke(list, name, reason, expiry, source == null ? "OmniPanel" : source);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * IP bans are always added without an expiry.
     */
    private static boolean nativeIpBan(String ip, String reason, String source) {
        try {
            Object list = banList("IP");
            if(list == null) return false;
            Method add = findMethodCompatible(list.getClass(), "addBan", String.class, String.class, Date.class, String.class);
            if(add == null) return false;
            add.setAccessible(true);
            add.invoke(list, ip, reason, null, source == null ? "OmniPanel" : source);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean nativePardonName(String name) {
        return nativePardon("NAME", name);
    }

    private static boolean nativePardonIp(String ip) {
        return nativePardon("IP", ip);
    }

    /**
     * Pardons a target on the named native list. A true result means the pardon call returned
     * without throwing, whether or not the target was banned.
     */
    private static boolean nativePardon(String type, String target) {
        try {
            Object list = banList(type);
            if(list == null) return false;
            Method pardon = findMethodCompatible(list.getClass(), "pardon", String.class);
            if(pardon == null) return false;
            pardon.setAccessible(true);
            pardon.invoke(list, target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object banList(String type) throws Exception {
        Class<?> enumType = Class.forName("org.bukkit.BanList$Type");
        Enum<?> value = Enum.valueOf((Class) enumType.asSubclass(Enum.class), type);
        return Class.forName("org.bukkit.Bukkit").getMethod("getBanList", enumType).invoke(null, value);
    }

    /**
     * Uses the exact public signature when it exists; otherwise returns the first public method
     * with the same name and parameter count.
     */
    private static Method findMethodCompatible(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (Throwable ignored) {
            // Fall back to any public method with the same name and parameter count
            for(Method m : type.getMethods()) {
                if(m.getName().equals(name) && m.getParameterCount() == params.length) return m;
            }
            return null;
        }
    }

    /**
     * Leaves simple names bare. Anything else is wrapped in double quotes with backslashes and
     * quotes escaped, so a b becomes "a b".
     */
    private static String quoteCommandArg(String value) {
        if(value == null) return "";
        if(value.matches("^[A-Za-z0-9_\\-.]+$")) return value;
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Finds an address for a player name: the online connection first, then the cracked-login
     * account's last IP, then an IP-ban record whose target is that name. Returns "" when none of
     * them gives a valid address.
     */
    private static String knownPlayerIp(Object plugin, String name) {
        String online = onlinePlayerIp(name);
        if(validIp(online)) return online;
        try {
            if(plugin == null || name == null) return "";
            Properties crackedUsers = loadProps(new File(dataFolder(plugin), "cracked-login-users.properties"));
            for(String key : crackedUsers.stringPropertyNames()) {
                if(key.endsWith(".name") && crackedUsers.getProperty(key, "").equalsIgnoreCase(name)) {
                    String uuid = key.substring(0, key.length() - ".name".length());
                    String ip = crackedUsers.getProperty(uuid + ".last-ip", "").trim();
                    if(validIp(ip)) return ip;
                }
            }
            Properties ipBans = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for(String key : ipBans.stringPropertyNames()) {
                if(key.startsWith("ip.") && key.endsWith(".target") && ipBans.getProperty(key, "").equalsIgnoreCase(name)) {
                    String ip = key.substring("ip.".length(), key.length() - ".target".length());
                    if(validIp(ip)) return ip;
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static String onlinePlayerIp(String name) {
        try {
            Object player = getPlayer(name);
            if(player == null) return "";
            return playerIp(player);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String playerIp(Object player) {
        try {
            Object address = call(player, "getAddress");
            if(address == null) return "";
            Object inet = call(address, "getAddress");
            if(inet != null) {
                Object value = call(inet, "getHostAddress");
                return value == null ? "" : String.valueOf(value);
            }
            String text = String.valueOf(address).replace("/", "");
            return text.split(":")[0];
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Kicks every online player whose address text equals the given one and returns how many were
     * kicked.
     */
    private static int kickIp(String ip, String reason) {
        int count = 0;
        try {
            for(Object player : onlinePlayers()) {
                String pip = playerIp(player);
                if(!ip.equals(pip)) continue;
                try {
                    call(player, "kickPlayer", color(reason));
                    count++;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return count;
    }

    /**
     * Stores one IP ban under five "ip.<address>.*" keys. target holds the name or address the ban
     * was requested for, which lets unbanUnified link a name back to its address.
     */
    private static void saveIpBanRecord(Object plugin, String target, String ip, String reason, String staff, String command) {
        try {
            File file = new File(dataFolder(plugin), "ip-bans.properties");
            Properties p = loadProps(file);
            String key = "ip." + ip;
            p.setProperty(key + ".target", target == null ? ip : target);
            p.setProperty(key + ".reason", reason == null ? "" : reason);
            p.setProperty(key + ".staff", staff == null ? "OmniPanel" : staff);
            p.setProperty(key + ".time", String.valueOf(System.currentTimeMillis()));
            p.setProperty(key + ".type", command == null ? "banip" : command);
            saveProps(p, file);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to a file in the working directory when the data folder cannot be resolved.
     */
    private static File autoBanFile(Object plugin) {
        try {
            return new File(dataFolder(plugin), "auto-bans.properties");
        } catch (Throwable ignored) {
            return new File("auto-bans.properties");
        }
    }

    /**
     * Creates the auto-ban file containing only an info line when it is missing; an existing file
     * is left alone.
     */
    private static void ensureAutoBanStorage(Object plugin) {
        try {
            File file = autoBanFile(plugin);
            if(!file.exists()) {
                Properties p = new Properties();
                p.setProperty("_info", "Use /autoban add <ip> <reason>. Only IPs are accepted.");
                saveProps(p, file);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the stored reason for a valid IPv4 address, or ""; addresses in any other format
     * never match.
     */
    private static String autoBanReason(Object plugin, String ip) {
        try {
            if(!validIp(ip)) return "";
            Properties p = loadProps(autoBanFile(plugin));
            return p.getProperty("ip." + ip + ".reason", "").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the connecting address's host text, or "" when it cannot be read.
     */
    private static String loginIp(PlayerLoginEvent event) {
        try {
            Object address = call(event, "getAddress");
            if(address == null) return "";
            Object host = call(address, "getHostAddress");
            return host == null ? "" : String.valueOf(host);
        } catch (Throwable ignored) {
            return "";
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void disallowLogin(PlayerLoginEvent event, String message) {
        try {
            Class<?> resultType = Class.forName("org.bukkit.event.player.PlayerLoginEvent$Result");
            Enum<?> deny = Enum.valueOf((Class) resultType.asSubclass(Enum.class), "KICK_BANNED");
            Method disallow = event.getClass().getMethod("disallow", resultType, String.class);
            disallow.invoke(event, deny, color(message));
        } catch (Throwable ignored) {
        }
    }

    private static boolean validIp(String value) {
        if(!isIp(value)) return false;
        try {
            for(String part : value.split("\\.")) {
                int n = Integer.parseInt(part);
                if(n < 0 || n > 255) return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sets a config path in memory only; saveConfig writes it to disk.
     */
    private static void configSet(Object plugin, String path, Object value) {
        try {
            call(call(plugin, "getConfig"), "set", path, value);
        } catch (Throwable ignored) {
        }
    }

    private static void saveConfig(Object plugin) {
        try {
            call(plugin, "saveConfig");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Counts loaded entities by kind and how many would be removable; items that are not removable
     * are counted as protected.
     */
    private static AntiLagStats scanLagEntities(Object plugin, boolean respectMinimumAge) {
        AntiLagStats stats = new AntiLagStats();
        try {
            for(Object world : worlds()) {
                Object values = call(world, "getEntities");
                if(!(values instanceof Iterable)) continue;
                for(Object entity : (Iterable<?>) values) {
                    stats.total++;
                    String kind = entityKind(entity);
                    if(kind.equals("item")) stats.items++;
                    if(kind.equals("xp")) stats.xp++;
                    if(kind.equals("projectile")) stats.projectiles++;
                    if(isLagRemovable(plugin, entity, respectMinimumAge, false)) {
                        stats.removable++;
                    } else if(kind.equals("item")) {
                        stats.protectedItems++;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return stats;
    }

    /**
     * Removes removable entities across all worlds, at most max-items-per-run in total (default
     * 2000). Each world's entities are copied into a list first, so removing them does not disturb
     * the iteration.
     */
    private static int removeLagEntities(Object plugin, boolean force) {
        int removed = 0;
        int limit = configInt(plugin, "anti-lag.max-items-per-run", 2000);
        try {
            for(Object world : worlds()) {
                Object values = call(world, "getEntities");
                if(!(values instanceof Iterable)) continue;
                ArrayList<Object> snapshot = new ArrayList<Object>();
                for(Object entity : (Iterable<?>) values) snapshot.add(entity);
                for(Object entity : snapshot) {
                    if(removed >= limit) return removed;
                    if(!isLagRemovable(plugin, entity, false, force)) continue;
                    try {
                        call(entity, "remove");
                        removed++;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return removed;
    }

    /**
     * Items are removable unless protected by name or lore (ignored on force) and, when asked,
     * only once older than the minimum age. Orbs follow their toggle. Projectiles follow their
     * toggle and must be older than 600 ticks, 30 seconds. Other entities are never removed.
     */
    private static boolean isLagRemovable(Object plugin, Object entity, boolean respectMinimumAge, boolean force) {
        String kind = entityKind(entity);
        if(kind.isEmpty()) return false;
        if(kind.equals("item")) {
            if(!force && itemProtected(entity, configBool(plugin, "anti-lag.skip-named-items", true))) return false;
            if(respectMinimumAge) {
                // Seconds to ticks: the default 15 seconds becomes 300 ticks.
                int minimum = Math.max(0, configInt(plugin, "anti-lag.minimum-item-age-seconds", 15)) * 20;
                return entityTicksLived(entity) >= minimum;
            }
            return true;
        }
        if(kind.equals("xp")) return force || configBool(plugin, "anti-lag.clear-experience-orbs", true);
        if(kind.equals("projectile")) {
            long age = entityTicksLived(entity);
            // && binds tighter than ||, so force alone is enough; without it, both the toggle and
            // the age must hold.
            return force || configBool(plugin, "anti-lag.clear-old-projectiles", true) && age > 600L;
        }
        return false;
    }

    /**
     * Classifies by class name, testing orbs before projectiles and items last.
     */
    private static String entityKind(Object entity) {
        if(entity == null) return "";
        String n = entity.getClass().getName().toLowerCase(Locale.ROOT);
        if(n.contains("experienceorb") || n.endsWith(".experienceorb")) return "xp";
        if(n.contains("arrow") || n.contains("projectile") || n.contains("snowball") || n.contains("trident") || n.contains("fireball")) return "projectile";
        if(isDroppedItem(entity)) return "item";
        return "";
    }

    /**
     * Sets this runtime as executor and tab completer for one command from plugin.yml. A missing
     * command or binding method is logged instead of thrown.
     */
    private static void bindStableCommand(Object plugin, CommandStabilityRuntime self, String name) {
        try {
            Object command = call(plugin, "getCommand", name);
            if(command == null) {
                audit(plugin, "[Moderation] Command is missing from plugin.yml: /" + name);
                return;
            }
            Method setExecutor = findMethodCompatible(command.getClass(), "setExecutor", CommandExecutor.class);
            Method setTab = findMethodCompatible(command.getClass(), "setTabCompleter", TabCompleter.class);
            if(setExecutor == null || setTab == null) throw new NoSuchMethodException("PluginCommand binding methods");
            setExecutor.setAccessible(true);
            setTab.setAccessible(true);
            setExecutor.invoke(command, self);
            setTab.invoke(command, self);
        } catch (Throwable ex) {
            audit(plugin, "[Moderation] Failed to bind /" + name + " to canonical runtime: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Removes the seat entity recorded for the player in Core159Support's SITTING_ENTITIES map,
     * removing the player as a passenger and ejecting before the seat itself is removed. Nothing
     * happens when no seat is recorded.
     */
    private static void cleanupSeat(Object player, boolean quiet) {
        try {
            if(player == null) return;
            UUID uuid = uuidObj(player);
            if(uuid == null) return;
            Field f = Class.forName("yt.kingez341.omnipanel.Core159Support").getDeclaredField("SITTING_ENTITIES");
            f.setAccessible(true);
            Object map = f.get(null);
            if(!(map instanceof Map)) return;
            // Removing the map entry first means a second call for the same player finds nothing.
            Object seat = ((Map<?, ?>) map).remove(uuid);
            if(seat == null) return;
            call(seat, "removePassenger", player);
            call(seat, "eject");
            call(seat, "remove");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes all dropped items in the player's world, or in every world when the argument is not
     * a player, and returns the count.
     */
    private static int clearDroppedItems(Object playerOrWorld) {
        int removed = 0;
        try {
            Object world = null;
            if(isPlayer(playerOrWorld)) world = call(playerOrWorld, "getWorld");
            if(world != null) {
                Object values = call(world, "getEntities");
                if(values instanceof Iterable) {
                    for(Object entity : (Iterable<?>) values) {
                        if(isDroppedItem(entity)) {
                            call(entity, "remove");
                            removed++;
                        }
                    }
                }
            } else {
                Object worlds = staticCall("org.bukkit.Bukkit", "getWorlds");
                if(worlds instanceof Iterable) {
                    for(Object w : (Iterable<?>) worlds) {
                        Object values = call(w, "getEntities");
                        if(!(values instanceof Iterable)) continue;
                        for(Object entity : (Iterable<?>) values) {
                            if(isDroppedItem(entity)) {
                                call(entity, "remove");
                                removed++;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return removed;
    }

    /**
     * Only players receive experience.
     */
    private static void giveExp(Object player, int amount) {
        try {
            if(isPlayer(player)) call(player, "giveExp", amount);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rank keys come from the timed-ranks config section, normalized and deduplicated in order.
     * When none are configured, eleven built-in keys are used.
     */
    private static List<String> rankKeys(Object plugin) throws Exception {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        Object config = call(plugin, "getConfig");
        Object section = config == null ? null : call(config, "getConfigurationSection", "timed-ranks");
        Object keysRaw = section == null ? null : call(section, "getKeys", false);
        if (keysRaw instanceof Iterable<?>) {
            for (Object key : (Iterable<?>) keysRaw) {
                if (key == null) continue;
                out.add(normalizeRank(String.valueOf(key)));
            }
        }
        if (out.isEmpty()) out.addAll(Arrays.asList("owner", "admin", "manager", "developer", "moderator", "helper", "builder", "mvp", "vip", "youtuber", "member"));
        return new ArrayList<>(out);
    }

    /**
     * Ranks added alongside a player's existing groups instead of replacing them.
     */
    private static boolean isStackableRank(String rank) {
        return "vip".equals(rank) || "mvp".equals(rank) || "youtuber".equals(rank) || "test".equals(rank);
    }

    /**
     * Prefix weights used with setprefix. Unknown ranks get 100, so every listed rank has a higher
     * weight than them.
     */
    private static int rankWeight(String rank) {
        if ("owner".equals(rank)) return 1000;
        if ("manager".equals(rank)) return 900;
        if ("admin".equals(rank)) return 850;
        if ("developer".equals(rank)) return 825;
        if ("moderator".equals(rank)) return 800;
        if ("helper".equals(rank)) return 750;
        if ("builder".equals(rank)) return 725;
        if ("mvp".equals(rank)) return 720;
        if ("youtuber".equals(rank)) return 710;
        if ("vip".equals(rank)) return 700;
        if ("test".equals(rank)) return 705;
        return 100;
    }

    /**
     * A configured prefix wins and has "&" turned into "§" here; the built-in prefixes keep their
     * "&" codes.
     */
    private static String rankPrefix(Object plugin, String rank) {
        try {
            Object value = call(call(plugin, "getConfig"), "getString", "timed-ranks." + rank + ".prefix", null);
            if (value != null && !String.valueOf(value).isBlank()) return String.valueOf(value).replace('&', '§');
        } catch (Throwable ignored) { }
        switch (rank) {
            case "owner": return "&c&lOWNER &r";
            case "admin": return "&4&lADMIN &r";
            case "manager": return "&6&lMANAGER &r";
            case "developer": return "&b&lDEV &r";
            case "moderator": return "&2&lMOD &r";
            case "helper": return "&a&lHELPER &r";
            case "builder": return "&3&lBUILDER &r";
            case "mvp": return "&d&lMVP &r";
            case "vip": return "&e&lVIP &r";
            case "youtuber": return "&c&lYT &r";
            default: return "&7" + rank.toUpperCase(Locale.ROOT) + " &r";
        }
    }

    /**
     * Reads display-name and weight under timed-ranks.<key>. On a read failure the key stays as
     * the display name and no weight is set.
     */
    private static RankInfo rankInfo(Object plugin, String key) {
        RankInfo info = new RankInfo();
        info.key = key; info.display = key; info.weight = Integer.MIN_VALUE;
        try {
            Object config = call(plugin, "getConfig");
            String path = "timed-ranks." + key + ".";
            Object display = call(config, "getString", path + "display-name", key);
            if (display != null) info.display = String.valueOf(display);
            Object weight = call(config, "getInt", path + "weight", Integer.MIN_VALUE);
            if (weight instanceof Number) info.weight = ((Number) weight).intValue();
        } catch (Throwable ignored) { }
        return info;
    }

    /**
     * Lowercases the value and drops every character other than letters, digits, underscore and
     * dash, so "Mod!" becomes "mod". Three spellings map to "builder", and "default" maps to
     * "member".
     */
    private static String normalizeRank(String value) {
        String key = lower(value).replaceAll("[^a-z0-9_\\-]+", "");
        if ("bold".equals(key) || "bolder".equals(key) || "boulder".equals(key)) return "builder";
        if ("default".equals(key)) return "member";
        return key;
    }

    /**
     * Hands the clear to Core159Support's queueOfflineClear when that method exists. Otherwise it
     * records the time in pending-clear.properties under the lowercase name and, when known, under
     * the UUID.
     */
    private static void queueOfflineClearSafe(Object plugin, String name) throws Exception {
        try {
            Class<?> support = Class.forName("yt.kingez341.omnipanel.Core159Support");
            Method m = declared(support, "queueOfflineClear", Object.class, String.class);
            if (m != null) { m.setAccessible(true); m.invoke(null, plugin, name); return; }
        } catch (Throwable ignored) { }
        File file = new File(dataFolder(plugin), "pending-clear.properties");
        Properties p = loadProps(file);
        p.setProperty(lower(name), Long.toString(System.currentTimeMillis()));
        UUID id = offlineUuid(name);
        if (id != null) p.setProperty(id.toString(), Long.toString(System.currentTimeMillis()));
        saveProps(p, file);
    }

    /**
     * Writes into the plugin's own rankDatabaseProps object when the field holds one, so the
     * in-memory copy sees the change, then saves that object to the file.
     */
    private static void saveRankDatabaseSafe(Object plugin, String name, String rank, String duration) {
        try {
            File file = new File(dataFolder(plugin), "rank-database.properties");
            Object held = readField(plugin, "rankDatabaseProps");
            Properties p = held instanceof Properties ? (Properties) held : loadProps(file);
            String key = lower(name);
            p.setProperty(key + ".rank", rank);
            p.setProperty(key + ".duration", duration);
            p.setProperty(key + ".updated", Long.toString(System.currentTimeMillis()));
            saveProps(p, file);
        } catch (Throwable ignored) { }
    }

    /**
     * Gathers names from online and offline players, the server's cache, ban, op and whitelist
     * JSON files, and several plugin properties files. It keeps only valid player names,
     * deduplicates them ignoring case, and returns those starting with the typed prefix, in
     * alphabetical order, up to the limit.
     */
    private static List<String> knownPlayerNames(Object plugin, String typed, int limit) {
        String prefix = lower(typed);
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try {
            for (Object p : onlinePlayers()) addPlayerName(names, name(p));
        } catch (Throwable ignored) { }

        try {
            Object offline = staticCall("org.bukkit.Bukkit", "getOfflinePlayers");
            if (offline instanceof Object[]) {
                for (Object p : (Object[]) offline) addPlayerName(names, name(p));
            } else if (offline instanceof Iterable<?>) {
                for (Object p : (Iterable<?>) offline) addPlayerName(names, name(p));
            }
        } catch (Throwable ignored) { }

        if (plugin != null) {
            try {
                File root = serverRoot(plugin);
                addJsonFieldValues(new File(root, "usercache.json"), "name", names);
                addJsonFieldValues(new File(root, "banned-players.json"), "name", names);
                addJsonFieldValues(new File(root, "ops.json"), "name", names);
                addJsonFieldValues(new File(root, "whitelist.json"), "name", names);
            } catch (Throwable ignored) { }
            String[] files = new String[]{
                    "offline-inspect-names.properties",
                    "cracked-login-users.properties",
                    "known-players.properties",
                    "player-data.properties",
                    "rank-database.properties",
                    "multi-ranks.properties",
                    "bans.properties",
                    "homes.properties",
                    "linked.properties",
                    "warns.properties",
                    "mutes.properties",
                    "kit-auto-grants.properties"
            };
            for (String path : files) {
                try {
                    File file = new File(dataFolder(plugin), path);
                    Properties p = loadProps(file);
                    for (String key : p.stringPropertyNames()) {
                        String value = p.getProperty(key, "").trim();
                        // Names are read from keys ending in ".name", named "name" or starting
                        // with "name.", and from "player.*.username" keys.
                        if (key.endsWith(".name") || key.equals("name") || key.startsWith("name.")) addPlayerName(names, value);
                        if (key.startsWith("player.") && key.endsWith(".username")) addPlayerName(names, value);
                    }
                } catch (Throwable ignored) { }
            }
        }

        ArrayList<String> out = new ArrayList<>();
        for (String n : names) {
            if (!prefix.isEmpty() && !lower(n).startsWith(prefix)) continue;
            out.add(n);
            if (limit > 0 && out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Keeps only 1-16 characters of letters, digits and underscore; the case-insensitive set keeps
     * the first spelling it sees.
     */
    private static void addPlayerName(Set<String> names, String value) {
        if (value == null) return;
        value = value.trim();
        if (!value.matches("[A-Za-z0-9_]{1,16}")) return;
        names.add(value);
    }

    /**
     * The server root is taken to be the data folder's grandparent, so server/plugins/OmniPanel
     * gives server; failing that, the working directory is used.
     */
    private static File serverRoot(Object plugin) throws Exception {
        File data = dataFolder(plugin);
        File plugins = data == null ? null : data.getParentFile();
        File root = plugins == null ? null : plugins.getParentFile();
        return root == null ? new File(".") : root;
    }

    /**
     * Adds every string value stored under the field name anywhere in the file, nested or not,
     * through addPlayerName.
     */
    private static void addJsonFieldValues(File file, String field, Set<String> names) {
        try {
            if (file == null || !file.isFile()) return;
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            while (m.find()) addPlayerName(names, unescapeJson(m.group(1)));
        } catch (Throwable ignored) { }
    }

    /**
     * Only escaped quotes and escaped backslashes are restored.
     */
    private static String unescapeJson(String text) {
        return text == null ? "" : text.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static List<String> searchNames(String typed, int limit) {
        return knownPlayerNames(pluginRef, typed, limit);
    }

    /**
     * The online-player list may be a collection or an array depending on the server; anything
     * else gives an empty list.
     */
    private static Collection<?> onlinePlayers() throws Exception {
        Object value = staticCall("org.bukkit.Bukkit", "getOnlinePlayers");
        if (value instanceof Collection<?>) return (Collection<?>) value;
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        return Collections.emptyList();
    }

    /**
     * Tries the exact name first, then Bukkit's getPlayer, which also matches by name prefix, so
     * "Ste" can find Steve.
     */
    private static Object getPlayer(String name) {
        try {
            Object exact = staticCall("org.bukkit.Bukkit", "getPlayerExact", name);
            if (exact != null) return exact;
        } catch (Throwable ignored) { }
        try { return staticCall("org.bukkit.Bukkit", "getPlayer", name); } catch (Throwable ignored) { return null; }
    }

    private static Object offlinePlayer(String name) {
        try { return staticCall("org.bukkit.Bukkit", "getOfflinePlayer", name); } catch (Throwable ignored) { return null; }
    }


    /**
     * Returns the canonical name of an online or known offline player, or the input unchanged;
     * blank input gives "unknown".
     */
    private static String resolveOfflineName(String input) {
        if (input == null || input.isBlank()) return "unknown";
        Object online = getPlayer(input);
        if (online != null) return name(online);
        Object offline = offlinePlayer(input);
        String resolved = name(offline);
        return resolved == null || resolved.isBlank() ? input : resolved;
    }

    private static UUID offlineUuid(String name) {
        UUID cached = uuidFromNameStore(name);
        if (cached != null) return cached;
        UUID online = uuidObj(getPlayer(name));
        if (online != null) return online;
        return uuidObj(offlinePlayer(name));
    }


    /**
     * Runs a command as the console and reports its boolean result; a non-Boolean result counts as
     * success.
     */
    private static boolean dispatch(String cmd) {
        try {
            Object console = staticCall("org.bukkit.Bukkit", "getConsoleSender");
            Object server = staticCall("org.bukkit.Bukkit", "getServer");
            Method m = find(server.getClass(), "dispatchCommand", 2);
            if (m == null) return false;
            m.setAccessible(true);
            Object ok = m.invoke(server, console, cmd);
            return !(ok instanceof Boolean) || (boolean) ok;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Grants access to senders whose class name marks them as console, remote console or command
     * block, then to operators, then to anyone holding any one of the listed nodes.
     */
    private static boolean hasPermission(Object sender, String... nodes) {
        if (sender == null) return false;

        // Console/remote-console/command-block usage should never be blocked accidentally.
        try {
            String cls = sender.getClass().getName().toLowerCase(Locale.ROOT);
            if (cls.contains("console") || cls.contains("remoteconsole") || cls.contains("commandblock")) return true;
        } catch (Throwable ignored) { }

        try {
            Object op = call(sender, "isOp");
            if (op instanceof Boolean && (Boolean) op) return true;
        } catch (Throwable ignored) { }

        for (String node : nodes) {
            try {
                Object result = call(sender, "hasPermission", node);
                if (result instanceof Boolean && (Boolean) result) return true;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    /**
     * Invokes a method chosen by the runtime types of the arguments. A null target, or no matching
     * method, returns null instead of throwing, so callers cannot tell a missing method from a
     * null result.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        if (target == null) return null;
        Method m = findCompatible(target.getClass(), name, args);
        if (m == null) return null;
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /**
     * Same as call, but for a static method on a class loaded by name.
     */
    private static Object staticCall(String cls, String name, Object... args) throws Exception {
        Class<?> type = Class.forName(cls);
        Method m = findCompatible(type, name, args);
        if (m == null) return null;
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Searches declared methods, private ones included, from the class up through its
     * superclasses, then the public methods, which include inherited interface ones. The first
     * method matching by name and compatible arguments wins.
     */
    private static Method findCompatible(Class<?> type, String name, Object... args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && compatible(m.getParameterTypes(), args)) return m;
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && compatible(m.getParameterTypes(), args)) return m;
        }
        return null;
    }

    /**
     * A null argument matches any parameter type. Otherwise the parameter type, boxed if
     * primitive, must accept the argument's boxed type.
     */
    private static boolean compatible(Class<?>[] params, Object[] args) {
        if (params.length != (args == null ? 0 : args.length)) return false;
        for (int i = 0; i < params.length; i++) {
            Object a = args[i];
            if (a == null) continue;
            Class<?> p = wrap(params[i]);
            Class<?> c = wrap(a.getClass());
            if (!p.isAssignableFrom(c)) return false;
        }
        return true;
    }

    /**
     * Boxes primitive types so that, for example, Integer arguments match int parameters in
     * compatible.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Matches by name and parameter count only, with the same search order as findCompatible.
     */
    private static Method find(Class<?> cls, String name, int args) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args) return m;
        }
        for (Method m : cls.getMethods()) if (m.getName().equals(name) && m.getParameterCount() == args) return m;
        return null;
    }

    private static Method declared(Class<?> cls, String name, Class<?>... args) {
        try { return cls.getDeclaredMethod(name, args); } catch (Throwable ex) { return null; }
    }

    /**
     * Falls back to the object's string form when getName is missing or returns null.
     */
    private static String name(Object player) {
        if (player == null) return "";
        try {
            Object value = call(player, "getName");
            if (value != null) return String.valueOf(value);
        } catch (Throwable ignored) { }
        return String.valueOf(player);
    }


    /**
     * When the Player class cannot be loaded, any object with a one-argument openInventory and a
     * no-argument getUniqueId counts as a player.
     */
    private static boolean isPlayer(Object value) {
        if (value == null) return false;
        try { return Class.forName("org.bukkit.entity.Player").isInstance(value); }
        catch (Throwable ignored) { return hasMethod(value.getClass(), "openInventory", 1) && hasMethod(value.getClass(), "getUniqueId", 0); }
    }

    private static boolean hasMethod(Class<?> cls, String name, int args) {
        return find(cls, name, args) != null;
    }

    private static UUID uuidObj(Object player) {
        try { Object value = call(player, "getUniqueId"); return value instanceof UUID ? (UUID) value : null; }
        catch (Throwable ignored) { return null; }
    }

    /**
     * Locale.ROOT makes lowercasing give the same result whatever the server's locale.
     */
    private static String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    /**
     * Null-aware equality test against each candidate.
     */
    private static boolean any(String a, String... values) { for (String v : values) if (Objects.equals(a, v)) return true; return false; }

    /**
     * Like starts, but keeps the original order and skips the test entirely for an empty prefix.
     */
    private static List<String> match(String token, List<String> values) {
        String prefix = lower(token);
        ArrayList<String> out = new ArrayList<>();
        for (String value : values) if (prefix.isEmpty() || lower(value).startsWith(prefix)) out.add(value);
        return out;
    }

    private static void send(Object sender, String message) {
        try { call(sender, "sendMessage", color(message)); } catch (Throwable ignored) { }
    }

    /**
     * Every "&" becomes "§", including ones meant as a literal ampersand.
     */
    private static String color(String text) { return text == null ? "" : text.replace('&', '§'); }

    /**
     * Without a plugin or a data folder, the relative path plugins/OmniPanel is used.
     */
    private static File dataFolder(Object plugin) throws Exception {
        Object folder = plugin == null ? null : call(plugin, "getDataFolder");
        if (folder instanceof File) return (File) folder;
        return new File("plugins/OmniPanel");
    }
    /**
     * A missing file gives an empty Properties object, so readers see their defaults instead of an
     * error.
     */
    static Properties loadProps(File file) throws IOException { Properties p = new Properties(); if (file != null && file.isFile()) try (FileInputStream in = new FileInputStream(file)) { p.load(in); } return p; }
    /**
     * Creates the parent folder if needed and rewrites the whole file each time.
     */
    static void saveProps(Properties p, File file) throws IOException { if (file.getParentFile() != null && !file.getParentFile().exists()) file.getParentFile().mkdirs(); try (FileOutputStream out = new FileOutputStream(file)) { p.store(out, "OmniPanel"); } }
    /**
     * One immutable snapshot of a ban-wizard stage. The factories below fill the fields a stage
     * does not use with empty values, so click handling never sees null.
     */
    private static final class BanView {
        final Object inventory;
        final BanStage stage;
        final BanMode mode;
        final int page;
        final List<String> targets;
        final Map<Integer, String> options;
        final String target;
        final String duration;
        final String reason;

        private BanView(Object inventory, BanStage stage, BanMode mode, int page,
                        List<String> targets, Map<Integer, String> options,
                        String target, String duration, String reason) {
            this.inventory = inventory;
            this.stage = stage;
            this.mode = mode;
            this.page = page;
            this.targets = targets == null ? Collections.emptyList() : targets;
            this.options = options == null ? Collections.emptyMap() : options;
            this.target = target == null ? "" : target;
            this.duration = duration == null ? "" : duration;
            this.reason = reason == null ? "" : reason;
        }

        /**
         * Target stage: keeps the whole name list and the page number for index arithmetic.
         */
        static BanView targets(Object inventory, BanMode mode, int page, List<String> targets) {
            return new BanView(inventory, BanStage.TARGET, mode, page, targets, null, "", "", "");
        }

        /**
         * Duration and reason stages: keep the slot-to-option map and the choices made so far.
         */
        static BanView options(Object inventory, BanStage stage, BanMode mode, String target, String duration, Map<Integer, String> options) {
            return new BanView(inventory, stage, mode, 0, null, options, target, duration, "");
        }

        /**
         * Confirm stage: keeps everything needed to apply the ban when the confirm slot is
         * clicked.
         */
        static BanView confirm(Object inventory, BanMode mode, String target, String duration, String reason) {
            return new BanView(inventory, BanStage.CONFIRM, mode, 0, null, null, target, duration, reason);
        }
    }
}
