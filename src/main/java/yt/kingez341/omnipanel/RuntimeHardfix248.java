/*
 * Applies, lists and lifts punishments for a Bukkit or Paper server plugin. It reaches the server,
 * the plugin object and sibling support classes only through reflection helpers that swallow
 * failures. install runs once: it prepares config files, sweeps expired temporary bans, re-arms
 * timers stored in bans.properties and registers proxy event executors that feed handleEvent.
 * applyPunishment turns an action string into a warning, AutoBan, IP ban, mute or player ban,
 * writing native ban lists or console commands, properties files in the data folder and an audit
 * row. Temporary bans end through token-checked delayed tasks and a repeating sweep, both ending
 * in cleanupExpiredTempBans.
 */
package yt.kingez341.omnipanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runtime hardening for OmniPanel punishments: restart-safe temporary-ban timers, native ban and
 * unban routing for names, IP targets and saved AutoBan records, Player Actions unmute routing and
 * repeated rank/tab syncing.
 */
public final class RuntimeHardfix248 {
    /**
     * Guards install so that only the first call does any work. It is set before any file or
     * scheduler work, so a failure partway through still blocks a second install.
     */
    private static volatile boolean installed;
    /**
     * The repeating rank-sync task reads the plugin from this field rather than from the install
     * parameter; it holds the same object that install received.
     */
    private static volatile Object pluginRef;

    private RuntimeHardfix248() {
    }

    /**
     * The steps run in a fixed order. Files are ensured first so the preset file exists. The
     * startup sweep then pardons bans that lapsed while the server was down, so only future
     * expiries are re-armed as delayed tasks; schedulePersistedTempBans also skips past expiries
     * on its own.
     */
    public static synchronized void install(Object plugin) {
        if (plugin == null || installed) return;
        installed = true;
        pluginRef = plugin;
        ensureFiles(plugin);
        cleanupExpiredTempBans(plugin, true);
        schedulePersistedTempBans(plugin);

        // The sweep interval comes from config seconds times 20 ticks, with a floor of 20 ticks.
        // The default 5 gives 100 ticks, while 0 or a negative value gives 20 ticks (one second at
        // the normal 20 ticks per second).
        long intervalTicks = Math.max(20L, configLong(plugin, "punishments.temp-ban.cleanup-interval-seconds", 5) * 20L);
        scheduleRepeating(plugin, () -> cleanupExpiredTempBans(plugin, false), intervalTicks, intervalTicks);

        // Each event class is looked up by name inside registerEvent's own try block. A class the
        // server lacks, such as the Paper-only AsyncChatEvent on plain Bukkit, is skipped without
        // affecting the other registrations.
        registerEvent(plugin, "org.bukkit.event.player.PlayerCommandPreprocessEvent");
        registerEvent(plugin, "org.bukkit.event.player.PlayerCommandSendEvent");
        registerEvent(plugin, "org.bukkit.event.inventory.InventoryClickEvent");
        registerEvent(plugin, "org.bukkit.event.player.AsyncPlayerChatEvent");
        registerEvent(plugin, "io.papermc.paper.event.player.AsyncChatEvent");
        registerEvent(plugin, "org.bukkit.event.player.PlayerJoinEvent");
        registerEvent(plugin, "org.bukkit.event.player.PlayerQuitEvent");

        // Every 80 ticks (four seconds at 20 ticks per second) the name style and tab entry of all
        // online players are refreshed. Errors are dropped so the repeating task keeps running.
        scheduleRepeating(plugin, new Runnable() { public void run() { try { finalRankSyncAll(pluginRef); } catch (Exception | LinkageError ignored) {} } }, 80L, 80L);
        log(plugin, "info", "RuntimeHardfix248 installed: restart-safe temporary-ban timers, native bans/offline unban, Punishment X audit, unmute routing and rank-tab stability.");
    }
    /**
     * Outcome returned to the caller of applyPunishment: a success flag plus the message to show
     * the staff member.
     */
    static final class PunishResult {
        final boolean ok; final String message;
        PunishResult(boolean ok, String message) { this.ok = ok; this.message = message; }
        static PunishResult ok(String m) { return new PunishResult(true,m); }
        static PunishResult fail(String m) { return new PunishResult(false,m); }
    }

    /**
     * Routes one punishment request. The action is normalised by lowercasing and removing '-' and
     * '_', so "Temp-Ban" becomes "tempban" and "ip_ban" becomes "ipban". Branches are then chosen
     * by substring, and their order matters: unban and pardon are checked before anything
     * containing "ban", warn returns early, the IP branch runs before the mute branch, and any
     * action left over falls through to a player ban.
     */
    static PunishResult applyPunishment(Object plugin, Object sender, String rawTarget, String rawAction, String duration, String reason, String staffNote) {
        String target = cleanName(rawTarget);
        if (target.isBlank()) return PunishResult.fail("No target supplied.");
        Object targetPlayer = playerExact(target);
        // The owner-bypass check applies only to a player who is online under the exact name;
        // offline targets are not checked.
        if (targetPlayer != null && hasOwnerBypass(targetPlayer)) return PunishResult.fail("Target has owner bypass.");

        String action = rawAction == null ? "ban" : rawAction.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        if (action.contains("unban") || action.contains("pardon")) return unbanTarget(plugin, target);
        // A bare kick becomes "tempban", which makes the request timed. A kick sent with no
        // duration or with "perm" therefore fails at the duration check below instead of kicking.
        if (action.contains("kick") && !action.contains("ban")) action = "tempban";
        if (action.contains("warn")) {
            String message = reason == null || reason.isBlank() ? "Warned by staff" : reason;
            // The warning is delegated to the console "warn" command. The audit row is written
            // whether or not the command succeeded, with its active flag set to the dispatch
            // result.
            boolean ok = dispatchConsole("warn " + quoteIfNeeded(target) + " " + message);
            recordPunishment(plugin, target, "", "warn", "perm", message, staffNote, "", null, ok);
            return ok ? PunishResult.ok("Warning issued through OmniPanel's existing warning system.") : PunishResult.fail("warning command failed");
        }

        Date expires = null;
        // A request is timed when the action contains "temp" or when the duration is anything
        // other than null, "perm" or "permanent". For example, action "ban" with duration "7d"
        // becomes a temporary ban.
        boolean timed = action.contains("temp") || durationIsTimed(duration);
        if (timed) {
            long millis = parseDurationMillis(duration, -1L);
            // The minimum is the configured number of seconds times 1000, with a floor of 1000 ms.
            // The maximum is the configured number of days times 86,400,000 ms, saturated against
            // overflow; the default 36500 days gives 3,153,600,000,000 ms.
            long minimum = Math.max(1000L, configLong(plugin, "punishments.temp-ban.minimum-duration-seconds", 1) * 1000L);
            long maximum = saturatingMultiply(Math.max(1L, configLong(plugin, "punishments.temp-ban.maximum-duration-days", 36500L)), 86400000L);
            // parseDurationMillis returns the -1 fallback for anything it cannot parse, so
            // unparseable text and zero totals are rejected here before the range checks.
            if (millis <= 0L) return PunishResult.fail("Invalid duration. Use values such as 30m, 12h, 7d, 2w, 3mo or 1y.");
            if (millis < minimum) return PunishResult.fail("Duration is below the configured minimum of " + formatRemaining(minimum) + ".");
            if (maximum > 0L && millis > maximum) return PunishResult.fail("Duration exceeds the configured maximum of " + formatRemaining(maximum) + ".");
            // saturatingAdd keeps a huge duration from wrapping the expiry time into a negative
            // number.
            expires = new Date(saturatingAdd(System.currentTimeMillis(), millis));
        }
        // Every branch below this point issues an appeal code, and it appears on the kick screen
        // and in the audit row even when the ban later fails.
        String appeal = newAppealCode(plugin);
        String screen = banScreen(plugin, reason, appeal, expires);
        String records = "";

        // An AutoBan never touches the native ban list. It stores the IP in auto-bans.properties
        // and ip-bans.properties, kicks every online account on that address, and audits as
        // permanent even if a duration was supplied. Success depends only on the AutoBan write.
        if (action.contains("autoban")) {
            String ip = resolveIp(plugin, target);
            if (ip.isBlank()) return PunishResult.fail("Could not resolve a trusted current or saved IP for this target.");
            // resolveIp has already turned a player name into an address, so both records are
            // keyed by the address and not by the name.
            boolean saved = saveAutoBanRecord(plugin, ip, reason, sourceName(sender));
            saveIpBanRecord(plugin, target, ip, reason, sourceName(sender), "autoban");
            int kicked = kickIpPlayers(ip, color("&cYour network address was added to AutoBan.\n&7" + reason));
            recordPunishment(plugin, target, ip, "autoban", "perm", reason, staffNote, appeal, null, saved);
            return saved ? PunishResult.ok("AutoBan saved for IP " + ip + ". Kicked " + kicked + " connected account(s). Appeal code " + appeal) : PunishResult.fail("AutoBan storage write failed");
        }
        // Any action containing "ip" lands here, including "tempipban", which keeps the expiry
        // computed above. The native addBan call is tried first; the console ban-ip command is
        // used only when it fails.
        if (action.contains("ip")) {
            String ip = resolveIp(plugin, target);
            if (ip.isBlank()) return PunishResult.fail("Could not resolve IP. Use an IP or an online player.");
            boolean ok = addIpBanNative(ip, reason, expires, sourceName(sender));
            if (!ok) ok = dispatchConsole("ban-ip " + quoteIfNeeded(ip) + " " + reason);
            // The named target is kicked even when neither ban route reported success; other
            // accounts on the same address are kicked only after a successful ban.
            kickIfOnline(targetPlayer, screen);
            if (ok) kickIpPlayers(ip, screen);
            // The plugin's IP and AutoBan records have no expiry, so they are written only for a
            // permanent ban that some ban route reported as successful.
            if (ok && expires == null) { saveIpBanRecord(plugin, target, ip, reason, sourceName(sender), "ipban"); saveAutoBanRecord(plugin, ip, reason, sourceName(sender)); }
            // The audit row keeps the raw duration text and the computed expiry so that
            // markExpiredPunishments can later close it.
            recordPunishment(plugin, target, ip, "ipban", duration, reason, staffNote, appeal, expires, ok);
            return ok ? PunishResult.ok("IP ban saved to Minecraft" + (expires == null ? " and enrolled in AutoBan" : "") + ". Appeal code " + appeal) : PunishResult.fail("native IP ban failed");
        }
        if (action.contains("mute") || action.contains("silence")) {
            // applyMute writes the mutes file and the plugin's in-memory mute map; its result
            // decides both the audit flag and the message.
            boolean ok = applyMute(plugin, target, reason, expires, appeal);
            recordPunishment(plugin, target, "", action, duration, reason, staffNote, appeal, expires, ok);
            return ok ? PunishResult.ok("Mute saved" + (expires == null ? "." : " until " + formatDate(expires.getTime()) + ".") + " Appeal code " + appeal) : PunishResult.fail("mute failed");
        }

        // The native profile ban carries the expiry. The console commands carry none, so after a
        // console fallback a temporary ban ends only because the stored timer and the sweep pardon
        // it later.
        boolean bukkitOk = addProfileBanNative(target, reason, expires, sourceName(sender));
        boolean consoleOk = false;
        if (!bukkitOk) {
            consoleOk = dispatchConsole("minecraft:ban " + quoteIfNeeded(target) + " " + reason)
                    || dispatchConsole("ban " + quoteIfNeeded(target) + " " + reason);
        }
        boolean ok = bukkitOk || consoleOk;
        if (ok) {
            // The returned token is stored with the record. A re-ban of the same name writes a new
            // token, and the delayed task from the earlier ban then finds a mismatch and does
            // nothing.
            String persistedBanToken = savePlayerBanRecord(plugin, target, reason, sourceName(sender), expires, expires == null ? "ban" : "tempban");
            // The timer is armed only when some ban route succeeded, so a failed ban leaves no
            // record and no task.
            if (expires != null) scheduleTempBanExpiry(plugin, target, expires.getTime(), persistedBanToken);
        }
        // The kick comes after the ban is stored, so the player cannot simply reconnect.
        if (targetPlayer != null) kickIfOnline(targetPlayer, screen);
        recordPunishment(plugin, target, "", expires == null ? "ban" : "tempban", duration, reason, staffNote, appeal, expires, ok);
        if (!ok) return PunishResult.fail("native player ban failed");
        // The remaining time is measured from now and clamped at zero. For a 7d ban it shows "6d
        // 23h 59m" or "7d", depending on the milliseconds already spent since the expiry was
        // computed.
        if (expires != null) return PunishResult.ok("Temporary ban saved through the " + (bukkitOk ? "native timed-ban route" : "fallback timer route") + ". Expires " + formatDate(expires.getTime()) + " (" + formatRemaining(Math.max(0L, expires.getTime() - System.currentTimeMillis())) + "). Appeal code " + appeal);
        return PunishResult.ok("Permanent ban saved to Minecraft banned-players.json route. Appeal code " + appeal);
    }

    private static PunishResult unbanTarget(Object plugin, String rawName) {
        if (rawName == null || rawName.isBlank()) return PunishResult.fail("No target.");
        String target = cleanName(rawName);
        LinkedHashSet<String> names = new LinkedHashSet<>();
        LinkedHashSet<String> ips = new LinkedHashSet<>();
        // looksLikeIp treats any text with a colon as an address, so the target's kind decides
        // which set it seeds and which direction each file is searched.
        boolean targetIsIp = looksLikeIp(target);
        if (targetIsIp) ips.add(target); else names.add(target);

        boolean found = false;
        try {
            // Login records are pairs of keys, "<prefix>.name" and "<prefix>.last-ip"; removing 5
            // characters strips ".name" to get the prefix. This file only adds linked entries and
            // never sets found.
            Properties known = loadProps(new File(dataFolder(plugin), "cracked-login-users.properties"));
            for (String key : known.stringPropertyNames()) {
                if (!key.endsWith(".name")) continue;
                String name = known.getProperty(key, "");
                String storedIp = known.getProperty(key.substring(0, key.length() - 5) + ".last-ip", "").trim();
                if (!targetIsIp && name.equalsIgnoreCase(target) && looksLikeIp(storedIp)) ips.add(storedIp);
                if (targetIsIp && storedIp.equalsIgnoreCase(target) && !name.isBlank()) names.add(name);
            }
            Properties ipBans = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for (String key : ipBans.stringPropertyNames()) {
                if (!key.startsWith("ip.") || !key.endsWith(".target")) continue;
                String ip = key.substring(3, key.length() - 7);
                String t = ipBans.getProperty(key, "");
                if (targetIsIp && ip.equalsIgnoreCase(target)) { found = true; if (!t.isBlank() && !looksLikeIp(t)) names.add(t); }
                if (!targetIsIp && t.equalsIgnoreCase(target)) { found = true; if (looksLikeIp(ip)) ips.add(ip); }
            }
            Properties punishments = loadProps(new File(dataFolder(plugin), "punishments.properties"));
            for (String key : punishments.stringPropertyNames()) {
                if (!key.endsWith(".target")) continue;
                // Audit rows are "<id>.target" with a sibling "<id>.ip". A match on either side
                // adds both the name and the address to the sets.
                String prefix = key.substring(0, key.length() - 7);
                String punishedTarget = punishments.getProperty(key, "");
                String ip = punishments.getProperty(prefix + ".ip", "").trim();
                if ((!targetIsIp && punishedTarget.equalsIgnoreCase(target)) || (targetIsIp && ip.equalsIgnoreCase(target))) {
                    found = true;
                    if (!punishedTarget.isBlank() && !looksLikeIp(punishedTarget)) names.add(punishedTarget);
                    if (looksLikeIp(ip)) ips.add(ip);
                }
            }
        } catch (Exception | LinkageError ignored) {}

        int unbannedNames = 0;
        for (String name : names) {
            boolean nativeOk = pardonProfileNative(name);
            // The console pardons run even after a native success. Either result counts, and since
            // dispatchConsole reports what dispatchCommand returns, a dispatched command counts as
            // success.
            boolean consoleOk = dispatchConsole("minecraft:pardon " + quoteIfNeeded(name)) || dispatchConsole("pardon " + quoteIfNeeded(name));
            if (nativeOk || consoleOk) { unbannedNames++; }
            // Audit rows are marked inactive for every gathered name, whether or not any pardon
            // route reported success.
            removeActivePunishment(plugin, name);
        }
        int unbannedIps = 0;
        for (String ip : ips) {
            boolean nativeOk = pardonIpNative(ip);
            boolean consoleOk = dispatchConsole("minecraft:pardon-ip " + ip) || dispatchConsole("pardon-ip " + ip);
            if (nativeOk || consoleOk) { unbannedIps++; }
            removeActivePunishment(plugin, ip);
        }
        boolean stored = clearUnifiedBanStorage(plugin, names, ips);
        // found combines record matches, deleted storage and pardon results, so one successful
        // console pardon makes the call report success.
        found = found || stored || unbannedNames > 0 || unbannedIps > 0;
        String type = targetIsIp ? "IP " + target : "player " + target;
        if (!found) return PunishResult.fail("No matching active Minecraft, OmniPanel or AutoBan record was found");
        // The counts are the sizes of the gathered sets, not the number of successful pardons.
        return PunishResult.ok("Fully unbanned " + type + ". Player records: " + names.size() + ", linked IP/AutoBan records: " + ips.size());
    }

    /**
     * Bans a player through the Bukkit ban list without compiling against it. banList prefers the
     * PROFILE type and falls back to NAME. The first four-argument addBan, searched through the
     * list class and its superclasses, whose first parameter accepts the profile or a String is
     * invoked with reason, expiry and source. It returns true as soon as that call does not throw.
     * A null list gives an empty method list and returns false.
     */
    private static boolean addProfileBanNative(String name, String reason, Date expires, String source) {
        try {
            Object profile = profileFor(name);
            Object list = banList("PROFILE", "NAME");
            for (Method method : allMethods(list == null ? null : list.getClass())) {
                if (!method.getName().equals("addBan") || method.getParameterTypes().length != 4) continue;
                Object first = argumentForProfile(method.getParameterTypes()[0], profile, name);
                if (first == null) continue;
                method.setAccessible(true);
                method.invoke(list, first, reason, expires, source);
                return true;
            }
        } catch (Exception | LinkageError ignored) {}
        return false;
    }

    private static boolean addIpBanNative(String ip, String reason, Date expires, String source) {
        try {
            Object list = banList("IP");
            // getByName on a literal address parses it rather than looking up a host name. Text
            // that is not a valid address throws here, and the method returns false.
            InetAddress address = InetAddress.getByName(ip);
            for (Method method : allMethods(list == null ? null : list.getClass())) {
                if (!method.getName().equals("addBan") || method.getParameterTypes().length != 4) continue;
                Class<?> type = method.getParameterTypes()[0];
                // Overloads taking InetAddress get the parsed address, String overloads get the
                // original text, and any other parameter type skips that overload.
                Object first = type.isInstance(address) ? address : type == String.class ? ip : null;
                if (first == null) continue;
                method.setAccessible(true);
                method.invoke(list, first, reason, expires, source);
                return true;
            }
        } catch (Exception | LinkageError ignored) {}
        return false;
    }

    /**
     * Mirrors addProfileBanNative: the first one-argument pardon that accepts the profile or a
     * String is invoked, and it returns true when that call does not throw.
     */
    private static boolean pardonProfileNative(String name) {
        try {
            Object profile = profileFor(name);
            Object list = banList("PROFILE", "NAME");
            for (Method method : allMethods(list == null ? null : list.getClass())) {
                if (!method.getName().equals("pardon") || method.getParameterTypes().length != 1) continue;
                Object first = argumentForProfile(method.getParameterTypes()[0], profile, name);
                if (first == null) continue;
                method.setAccessible(true);
                method.invoke(list, first);
                return true;
            }
        } catch (Exception | LinkageError ignored) {}
        return false;
    }

    /**
     * Mirrors addIpBanNative for pardon, choosing the InetAddress or String overload in the same
     * way.
     */
    private static boolean pardonIpNative(String ip) {
        try {
            Object list = banList("IP");
            InetAddress address = InetAddress.getByName(ip);
            for (Method method : allMethods(list == null ? null : list.getClass())) {
                if (!method.getName().equals("pardon") || method.getParameterTypes().length != 1) continue;
                Class<?> type = method.getParameterTypes()[0];
                Object first = type.isInstance(address) ? address : type == String.class ? ip : null;
                if (first == null) continue;
                method.setAccessible(true);
                method.invoke(list, first);
                return true;
            }
        } catch (Exception | LinkageError ignored) {}
        return false;
    }

    /**
     * Picks the argument for a reflected ban-list method. The profile object is used if the
     * parameter type accepts it, the plain name for a String parameter, and null tells the caller
     * to skip that overload.
     */
    private static Object argumentForProfile(Class<?> type, Object profile, String name) {
        if (profile != null && type.isInstance(profile)) return profile;
        if (type == String.class) return name;
        return null;
    }

    /**
     * Enum.valueOf throws for a constant the running server lacks, so each name is tried in turn:
     * "PROFILE", then "NAME". It returns null when none resolves, and it throws if the Bukkit
     * classes themselves are missing; every caller catches that.
     */
    private static Object banList(String... enumNames) throws Exception {
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        Class<?> type = Class.forName("org.bukkit.BanList$Type");
        Method method = bukkit.getMethod("getBanList", type);
        for (String enumName : enumNames) {
            try { return method.invoke(null, Enum.valueOf(type.asSubclass(Enum.class), enumName)); }
            catch (Exception | LinkageError ignored) {}
        }
        return null;
    }

    /**
     * Dispatches by the suffix of the event's simple class name, because all events arrive through
     * one proxy executor. The order of checks matters only where names overlap;
     * "AsyncPlayerChatEvent" does not end with "AsyncChatEvent", so both chat checks are listed.
     */
    private static void handleEvent(Object plugin, Object event) {
        try {
            if (event == null) return;
            String name = event.getClass().getSimpleName();
            if (name.endsWith("PlayerCommandPreprocessEvent")) {
                call(event, "getPlayer");
                // baseCommand turns "/luckperms:lp user x" into "lp", so namespaced and plain
                // forms of the rank commands both trigger a resync of all online players.
                String command = baseCommand(String.valueOf(call(event, "getMessage")));
                if (command.equals("rank") || command.equals("lp") || command.equals("luckperms")) finalRankSyncLater(plugin, null);
                return;
            }
            if (name.endsWith("PlayerCommandSendEvent")) {
                call(event, "getPlayer");
                return;
            }
            if (name.endsWith("InventoryClickEvent")) {
                Object viewer = call(event, "getWhoClicked");
                String title = viewTitle(event).toLowerCase(Locale.ROOT);
                String item = itemName(call(event, "getCurrentItem")).toLowerCase(Locale.ROOT);
                // A raw slot of -1 comes back when the event has no slot or the call fails, so the
                // slot-22 rule cannot match.
                int slot = intCall(event, "getRawSlot", -1);
                // Unmute clicks in the Player Actions menu go straight to the unmute confirmation.
                if (isUnmutePlayerActionClick(title, item, slot)) {
                    // The click is cancelled before the confirmation opens, so the item is not
                    // taken and other handlers see a cancelled event.
                    cancel(event);
                    directUnmuteFromPlayerActions(plugin, viewer);
                    return;
                }
                // Other inventory clicks matter only in views whose title mentions ranks or chat
                // colours; those clicks resync all online players.
                if (!(title.contains("rank") || title.contains("chat color"))) return;
                finalRankSyncLater(plugin, null);
                return;
            }
            if (name.endsWith("AsyncPlayerChatEvent") || name.endsWith("AsyncChatEvent")) {
                Object player = null;
                // A failed getPlayer leaves player null, and then the resync covers every online
                // player instead of one.
                try { player = call(event, "getPlayer"); } catch (Exception | LinkageError ignored) {}
                finalRankSyncLater(plugin, player);
                return;
            }
            if (name.endsWith("PlayerJoinEvent")) {
                Object player = call(event, "getPlayer");
                // The expired-ban sweep also runs on every join, in addition to its repeating
                // timer.
                cleanupExpiredTempBans(plugin, false);
                finalRankSyncLater(plugin, player);
                return;
            }
            if (name.endsWith("PlayerQuitEvent")) {
                staffQuitFeed(plugin, call(event, "getPlayer"));
            }
        } catch (Exception | LinkageError ignored) {}
    }

    private static boolean requiresStaffMode(String command) {
        return false;
    }

    /**
     * Decides whether a click means unmute. There are three rules: slot 22 in any player-actions
     * view; an unmute-style item name in such a view; or an item name containing "unmute" in any
     * view except the mute-duration picker or a view titled exactly "mute". For example, title
     * "mute duration" with item "Unmute" gives false.
     */
    private static boolean isUnmutePlayerActionClick(String titleLower, String itemLower, int slot) {
        String title = titleLower == null ? "" : titleLower.toLowerCase(Locale.ROOT);
        String item = itemLower == null ? "" : itemLower.toLowerCase(Locale.ROOT);
        boolean playerActionsView = title.contains("player actions") || title.contains("staff actions")
                || title.contains("player action") || title.contains("actions for");
        if (playerActionsView && slot == 22) return true;
        if (playerActionsView && (item.contains("unmute") || item.contains("un-mute")
                || item.contains("remove active mute") || item.contains("remove mute"))) return true;
        return item.contains("unmute") && !title.contains("mute duration") && !title.equals("mute");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void directUnmuteFromPlayerActions(Object plugin, Object viewer) {
        try {
            Target target = menuTarget(viewer);
            Object session = call(plugin, "session", viewer);
            UUID selected = sessionSelectedTarget(session);
            if (target.uuid == null || target.uuid.equals(uuidOf(viewer))) {
                if (selected != null) {
                    target.uuid = selected;
                    // When the name still points at the viewer or is empty after switching to the
                    // session target, it is replaced by the offline name for that UUID.
                    if (target.name == null || target.name.isBlank() || target.name.equalsIgnoreCase(name(viewer))) {
                        target.name = safeOfflineName(selected);
                    }
                }
            }
            // Target.name starts as "" and is only ever replaced by non-null text, so isBlank here
            // cannot meet a null name.
            if (target.uuid == null && target.name.isBlank()) {
                send(viewer, "&cNo target is selected for unmute. Reopen Player Actions from Player Browser.");
                return;
            }
            if (session != null && target.uuid != null) {
                // A missing selectedTarget field is ignored, but a failure to set confirmPayload
                // goes to the outer catch and the viewer gets the error message.
                try { findField(session.getClass(), "selectedTarget").set(session, target.uuid); } catch (Exception | LinkageError ignored) {}
                findField(session.getClass(), "confirmPayload").set(session, "unmute:" + target.uuid);
            }
            // This is reached only with a UUID or a non-blank name, so the UUID fallback is used
            // only when the name is blank and the UUID is present.
            String label = target.name == null || target.name.isBlank() ? target.uuid.toString() : target.name;
            Object io = plugin, viewerRef = viewer;
            String confirmation = "Unmute \u00a7f" + label + "\u00a77?";
            call(io, "openConfirm", viewerRef, confirmation);
            schedule(io, new Runnable() { public void run() { try { call(io, "openConfirm", viewerRef, confirmation); } catch (Exception | LinkageError ignored) {} } }, 1L);
        } catch (Exception | LinkageError e) {
            send(viewer, "&cCould not open unmute confirmation: &7" + safe(e));
        }
    }

    /**
     * Reads the plugin session's selectedTarget field by reflection. A missing session, a missing
     * field or a non-UUID value all give null.
     */
    private static UUID sessionSelectedTarget(Object session) {
        try {
            if (session == null) return null;
            Object value = findField(session.getClass(), "selectedTarget").get(session);
            return value instanceof UUID ? (UUID) value : null;
        } catch (Exception | LinkageError ignored) { return null; }
    }

    /**
     * Asks Bukkit for the offline player by UUID and returns its name. When there is no usable
     * name it falls back to the UUID text, or to "Unknown" when the UUID itself is null.
     */
    private static String safeOfflineName(UUID uuid) {
        try {
            Object offline = call(call(Class.forName("org.bukkit.Bukkit"), "getOfflinePlayer", new Class[]{UUID.class}, new Object[]{uuid}), "getName");
            if (offline != null && !String.valueOf(offline).isBlank()) return String.valueOf(offline);
        } catch (Exception | LinkageError ignored) {}
        return uuid == null ? "Unknown" : uuid.toString();
    }

    /**
     * Looks the viewer's UUID up in the MENU_TARGETS and OFFLINE_MENU_TARGETS maps of two support
     * classes, in that order, and returns on the first entry that yields a UUID or name. Otherwise
     * it merges the result of Core159Support.menuTargetFor. If a support class cannot be loaded,
     * the outer catch ends the search and returns what was merged so far.
     */
    private static Target menuTarget(Object viewer) {
        Target target = new Target();
        try {
            UUID viewerId = uuidOf(viewer);
            for (String className : Arrays.asList("yt.kingez341.omnipanel.Core159Support", "yt.kingez341.omnipanel.RuntimeCommandSupport")) {
                Class<?> owner = Class.forName(className);
                for (String fieldName : Arrays.asList("MENU_TARGETS", "OFFLINE_MENU_TARGETS")) {
                    try {
                        Object field = findField(owner, fieldName).get(null);
                        if (!(field instanceof Map)) continue;
                        mergeTarget(target, ((Map<?, ?>) field).get(viewerId));
                        if (target.uuid != null || !target.name.isBlank()) return target;
                    } catch (Exception | LinkageError ignored) {}
                }
            }
            try {
                Method method = Class.forName("yt.kingez341.omnipanel.Core159Support").getDeclaredMethod("menuTargetFor", Object.class);
                method.setAccessible(true);
                mergeTarget(target, method.invoke(null, viewer));
            } catch (Exception | LinkageError ignored) {}
        } catch (Exception | LinkageError ignored) {}
        return target;
    }

    /**
     * Accepts either a bare UUID or any object with getUniqueId and getName, such as a player or
     * offline player. The string "null" from String.valueOf counts as no name. Missing names are
     * filled from the offline player afterwards.
     */
    private static void mergeTarget(Target target, Object source) {
        if (source == null) return;
        if (source instanceof UUID) { target.uuid = (UUID) source; fillOfflineName(target); return; }
        try { Object uuid = call(source, "getUniqueId"); if (uuid instanceof UUID) target.uuid = (UUID) uuid; } catch (Exception | LinkageError ignored) {}
        try { Object name = call(source, "getName"); if (name != null && !String.valueOf(name).equals("null")) target.name = String.valueOf(name); } catch (Exception | LinkageError ignored) {}
        fillOfflineName(target);
    }

    /**
     * Only fills an empty name, and only when a UUID is known; an existing name is never
     * overwritten.
     */
    private static void fillOfflineName(Target target) {
        try {
            if (!target.name.isBlank() || target.uuid == null) return;
            Object offline = call(Class.forName("org.bukkit.Bukkit"), "getOfflinePlayer", new Class[]{UUID.class}, new Object[]{target.uuid});
            Object name = call(offline, "getName");
            if (name != null && !String.valueOf(name).equals("null")) target.name = String.valueOf(name);
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Clears a mute wherever it may be stored. In each of three files it removes keys equal to the
     * UUID or name ignoring case, keys starting with "<key>.", and keys whose value equals the
     * key. For applyMute's "playerone.name", "playerone.reason" and similar keys, the name
     * PlayerOne matches through the "playerone." prefix. Then the UUID is removed from the
     * plugin's mutedUntil map and saveMuteState is called.
     */
    static void removeMuteState(Object plugin, Target target) {
        for (String fileName : Arrays.asList("muted.properties", "mutes.properties", "automod-mutes.properties")) {
            try {
                File file = new File(dataFolder(plugin), fileName);
                Properties props = loadProps(file);
                boolean changed = false;
                ArrayList<String> keys = new ArrayList<>();
                // The name is added in its original and lowercased forms, but every comparison
                // below ignores case, so the second form only repeats the first.
                if (target.uuid != null) keys.add(target.uuid.toString());
                if (!target.name.isBlank()) { keys.add(target.name); keys.add(target.name.toLowerCase(Locale.ROOT)); }
                for (String key : keys) {
                    // A snapshot of the key set is iterated so that props.remove inside the loop
                    // does not change the collection being walked.
                    for (String stored : new ArrayList<>(props.stringPropertyNames())) {
                        if (stored.equalsIgnoreCase(key) || stored.toLowerCase(Locale.ROOT).startsWith(key.toLowerCase(Locale.ROOT) + ".") || props.getProperty(stored, "").equalsIgnoreCase(key)) {
                            props.remove(stored); changed = true;
                        }
                    }
                }
                if (changed) saveProps(props, file);
            } catch (Exception | LinkageError ignored) {}
        }
        try {
            Field field = findField(plugin.getClass(), "mutedUntil");
            Object map = field == null ? null : field.get(plugin);
            if (target.uuid != null && map instanceof Map) ((Map<?, ?>) map).remove(target.uuid);
        } catch (Exception | LinkageError ignored) {}
        try { call(plugin, "saveMuteState"); } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Refreshes the style of every online player one by one, then lets
     * RankSyncRuntimeFix.refreshAll do its own pass. Each step has its own try, so a missing class
     * does not stop the other.
     */
    private static void finalRankSyncAll(Object plugin) {
        try {
            Object online = call(Class.forName("org.bukkit.Bukkit"), "getOnlinePlayers");
            if (online instanceof Iterable) for (Object player : (Iterable<?>) online) finalRankSync(plugin, player);
        } catch (Exception | LinkageError ignored) {}
        try {
            call(Class.forName("yt.kingez341.omnipanel.RankSyncRuntimeFix"), "refreshAll", new Class[]{Object.class}, new Object[]{plugin});
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Queues four refreshes at 1, 5, 20 and 60 ticks, which is about 0.05 s to 3 s at 20 ticks per
     * second. With a null player, each run refreshes everyone.
     */
    private static void finalRankSyncLater(Object plugin, Object player) {
        for (long delay : new long[]{1L, 5L, 20L, 60L}) {
            schedule(plugin, () -> { if (player != null) finalRankSync(plugin, player); else finalRankSyncAll(plugin); }, delay);
        }
    }

    /**
     * Applies the chat-colour name style and then the tab entry for one player. Each step is tried
     * separately, so either support class can be absent.
     */
    private static void finalRankSync(Object plugin, Object player) {
        if (player == null) return;
        try {
            Method method = Class.forName("yt.kingez341.omnipanel.ChatColorRankRuntime").getDeclaredMethod("applyNameStyle", Class.forName("org.bukkit.entity.Player"));
            method.setAccessible(true);
            method.invoke(null, player);
        } catch (Exception | LinkageError ignored) {}
        try {
            call(Class.forName("yt.kingez341.omnipanel.Core171Support"), "applyTab", new Class[]{Object.class, Object.class}, new Object[]{plugin, player});
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Sends a "left the server" line, showing the name and the first matching rank, to every
     * online player who is in staff mode.
     */
    private static void staffQuitFeed(Object plugin, Object player) {
        try {
            String message = color("&8[&bStaff Incognito&8] &f" + name(player) + " &7(" + rankName(player) + "&7) left the server.");
            Object online = call(Class.forName("org.bukkit.Bukkit"), "getOnlinePlayers");
            if (online instanceof Iterable) for (Object viewer : (Iterable<?>) online) if (isStaffMode(plugin, viewer)) sendRaw(viewer, message);
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Staff mode is read from the plugin's staffModeEnabled set. The RuntimeCommandSupport set is
     * consulted only if reading that field throws, not when the player is simply absent from it.
     */
    private static boolean isStaffMode(Object plugin, Object player) {
        try {
            Object set = findField(plugin.getClass(), "staffModeEnabled").get(plugin);
            return set instanceof Set && ((Set<?>) set).contains(uuidOf(player));
        } catch (Exception | LinkageError e) {
            try {
                Object set = findField(Class.forName("yt.kingez341.omnipanel.RuntimeCommandSupport"), "STAFF_MODE_PLAYERS").get(null);
                return set instanceof Set && ((Set<?>) set).contains(uuidOf(player));
            } catch (Exception | LinkageError e2) { return false; }
        }
    }

    /**
     * Starts from the built-in presets and lets punish.config.yml override them by key. The reader
     * is a small line parser, not YAML: after "presets:", a line with exactly two leading spaces
     * ending in ':' opens a preset, and four-space "key: value" lines fill its action, duration
     * and reason. An overriding entry replaces the built-in preset entirely, so a missing key
     * takes Preset's own defaults of ban, perm and "Rule violation".
     */
    static Map<String, Preset> loadPresets(Object plugin) {
        LinkedHashMap<String, Preset> presets = new LinkedHashMap<>();
        presets.putAll(defaultPresets());
        try {
            File file = new File(dataFolder(plugin), "punish.config.yml");
            if (!file.exists()) return presets;
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line, current = null; Preset preset = null;
            boolean inPresets = false;
            while ((line = reader.readLine()) != null) {
                String trim = line.trim();
                if (trim.isEmpty() || trim.startsWith("#")) continue;
                if (trim.equals("presets:")) { inPresets = true; continue; }
                if (!inPresets) continue;
                // "  spam:" opens a preset. "    action: ban" fails the test because it starts
                // with four spaces, and it is handled below as a field.
                if (line.startsWith("  ") && !line.startsWith("    ") && trim.endsWith(":")) {
                    // Opening a new preset stores the one being filled; the last preset is stored
                    // after the loop ends.
                    if (current != null && preset != null) presets.put(current, preset);
                    // normalizePreset makes "Team-Grief" and "team_grief" the same key.
                    current = normalizePreset(trim.substring(0, trim.length() - 1));
                    preset = new Preset();
                    continue;
                }
                if (current == null || preset == null || !line.startsWith("    ") || !trim.contains(":")) continue;
                // The split is at the first colon, so "reason: 'Spam: links'" gives the key
                // "reason" and, after unquote, the value "Spam: links".
                int c = trim.indexOf(':');
                String key = trim.substring(0, c).trim();
                String value = unquote(trim.substring(c + 1).trim());
                if (key.equalsIgnoreCase("action")) preset.action = value;
                if (key.equalsIgnoreCase("duration")) preset.duration = value;
                if (key.equalsIgnoreCase("reason")) preset.reason = value;
            }
            reader.close();
            if (current != null && preset != null) presets.put(current, preset);
        } catch (Exception | LinkageError ignored) {}
        return presets;
    }

    /**
     * The built-in preset table. A LinkedHashMap keeps the insertion order so that new preset
     * files list them in this order. Each duration later goes through parseDurationMillis; "perm"
     * entries are permanent, and an "ipban" with "90d" becomes a timed IP ban in applyPunishment.
     */
    private static Map<String, Preset> defaultPresets() {
        LinkedHashMap<String, Preset> m = new LinkedHashMap<>();
        put(m,"hacking","tempban","30d","Hacking / hacked client usage");
        put(m,"xray","tempban","14d","Cheating: X-Ray resource pack/client");
        put(m,"esp","tempban","14d","Cheating: ESP / player finder");
        put(m,"killaura","tempban","30d","Cheating: Kill Aura");
        put(m,"reach","tempban","21d","Cheating: Reach");
        put(m,"fly","tempban","30d","Cheating: Fly hack");
        put(m,"speed","tempban","14d","Cheating: Speed hack");
        put(m,"phase","tempban","30d","Cheating: Phase/no-clip");
        put(m,"dupe","tempban","30d","Duplication exploit");
        put(m,"ban_evasion","tempban","60d","Ban evasion");
        put(m,"griefing","tempban","14d","Griefing / damaging another player build");
        put(m,"stealing","tempban","7d","Stealing from another player");
        put(m,"team_grief","tempban","21d","Team griefing / inside griefing");
        put(m,"team_griefing","tempban","21d","Team griefing / inside griefing");
        put(m,"flaming","tempban","3d","Flaming / hostile chat behaviour");
        put(m,"racism","ipban","90d","Racism / hate speech");
        put(m,"hate_speech","ipban","90d","Hate speech / discriminatory abuse");
        put(m,"slurs","tempban","30d","Slurs / discriminatory language");
        put(m,"harassment","tempban","7d","Harassment / targeted abuse");
        put(m,"threats","tempban","30d","Threats or severe harassment");
        put(m,"nsfw_content","tempban","30d","NSFW / sexual content");
        put(m,"inappropriate_name","tempban","7d","Inappropriate username/display name");
        put(m,"inappropriate_skin","tempban","7d","Inappropriate skin/cape");
        put(m,"inappropriate_signs","tempban","14d","Inappropriate signs");
        put(m,"inappropriate_boards","tempban","14d","Inappropriate boards/maps/text");
        put(m,"inappropriate_statues","tempban","14d","Inappropriate statue/build");
        put(m,"inappropriate_build","tempban","14d","Inappropriate build");
        put(m,"npc_nsfw","tempban","30d","NSFW NPC/board/statue content");
        put(m,"advertising","tempban","7d","Advertising another server");
        put(m,"scam","tempban","14d","Scam / phishing attempt");
        put(m,"lag_machine","tempban","30d","Lag machine / server attack");
        put(m,"illegal_items","tempban","14d","Illegal items / exploit items");
        put(m,"multi_accounting","tempban","30d","Multi-accounting / alternate-account abuse");
        put(m,"doxxing","ipban","perm","Doxxing / sharing private personal information");
        put(m,"ddos_threats","ipban","perm","DDoS, network attack or server attack threats");
        put(m,"real_life_threats","ban","perm","Credible real-life threats or intimidation");
        put(m,"staff_impersonation","tempban","30d","Impersonating staff or the server owner");
        put(m,"exploit_abuse","tempban","30d","Abusing a server or Minecraft exploit");
        put(m,"bug_abuse","tempban","14d","Knowingly abusing an unreported server bug");
        put(m,"account_compromise","tempban","30d","Compromised account or account-sharing abuse");
        put(m,"mute_evasion","tempban","14d","Mute evasion using alternate accounts or signs/books");
        put(m,"repeated_offences","tempban","60d","Repeated rule violations after prior punishments");
        put(m,"spam","tempban","3d","Spam, repeated messages or disruptive chat flooding");
        put(m,"sexual_harassment","tempban","30d","Sexual harassment or targeted sexual comments");
        return m;
    }
    /**
     * Adds one built-in preset under key k with action a, duration d and reason r.
     */
    private static void put(Map<String, Preset> m,String k,String a,String d,String r) { m.put(k,new Preset(a,d,r)); }

    /**
     * Creates the data folder, refreshes the preset file and writes staffmode.config.yml only when
     * it does not exist, so edits to an existing staff-mode file are kept. All errors are dropped.
     */
    private static void ensureFiles(Object plugin) {
        try {
            File folder = dataFolder(plugin);
            if (!folder.exists()) folder.mkdirs();
            ensurePunishConfig(new File(folder, "punish.config.yml"));
            File staff = new File(folder, "staffmode.config.yml");
            if (!staff.exists()) try (FileWriter w = new FileWriter(staff)) {
                w.write("# OmniPanel Staff Mode command gate\n");
                w.write("require-staffmode-for-admin-commands: false\n");
                w.write("hide-admin-commands-until-staffmode: false\n");
                w.write("owner-bypass-still-requires-staffmode: false\n");
                w.write("quit-feed-to-staffmode: true\n");
                w.write("commands:\n");
                // The command list comes from STAFFMODE_REQUIRED, and its insertion order is kept.
                for (String c : STAFFMODE_REQUIRED) w.write("  - " + c + "\n");
            }
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Files larger than 50 bytes are patched in place, while smaller or missing files are
     * rewritten from scratch. For example, a 40-byte file holding only a comment is replaced by
     * the full default layout.
     */
    private static void ensurePunishConfig(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        if (file.exists() && file.length() > 50L) {
            // Existing files keep their custom presets; the default presets are rewritten in place.
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The header is prepended when "presets:" is absent, because loadPresets ignores every
            // line before that marker.
            if (!content.contains("presets:")) content = "# OmniPanel punishment presets. Bans write through Minecraft native ban lists.\npresets:\n" + content;
            for (Map.Entry<String, Preset> entry : defaultPresets().entrySet()) {
                if (!forcePresetRefresh(entry.getKey()) && hasPresetBlock(content, entry.getKey())) continue;
                content = upsertPresetBlock(content, entry.getKey(), entry.getValue());
            }
            try (FileWriter writer = new FileWriter(file, false)) { writer.write(content); }
            return;
        }
        try (FileWriter w = new FileWriter(file)) {
            w.write("# OmniPanel punishment presets. Bans write through Minecraft native ban lists.\n");
            w.write("presets:\n");
            Map<String, Preset> defaults = defaultPresets();
            for (Map.Entry<String, Preset> entry : defaults.entrySet()) writePresetBlock(w, entry.getKey(), entry.getValue());
        }
    }

    private static boolean forcePresetRefresh(String key) { return key != null && defaultPresets().containsKey(key.toLowerCase(Locale.ROOT)); }

    /**
     * Matches a preset header line made of exactly two spaces, the key and a colon, with only
     * trailing whitespace allowed. Pattern.quote makes characters in the key such as '.' literal.
     */
    private static boolean hasPresetBlock(String content, String key) {
        if (content == null || key == null) return false;
        return Pattern.compile("(?m)^  " + Pattern.quote(key) + ":\\s*$").matcher(content).find();
    }

    private static String upsertPresetBlock(String content, String key, Preset preset) {
        String block = presetBlock(key, preset);
        try {
            // Matches the header line plus every following line indented by four spaces; \R
            // accepts any line break, so files with CRLF endings also match. quoteReplacement
            // stops a '$' or '\' in the block from being read as a group reference. When no block
            // is found, the new block is appended to the trimmed content.
            Matcher matcher = Pattern.compile("(?m)^  " + Pattern.quote(key) + ":\\R(?:    .*\\R)*").matcher(content == null ? "" : content);
            if (matcher.find()) return matcher.replaceFirst(Matcher.quoteReplacement(block));
        } catch (Exception | LinkageError ignored) {}
        return (content == null ? "presets:\n" : content.trim() + "\n") + block;
    }

    private static String presetBlock(String key, Preset preset) {
        // Single quotes are removed from the reason so it stays one single-quoted scalar; "Don't
        // spam" is written as 'Dont spam'.
        return "  " + key + ":\n    action: " + preset.action + "\n    duration: " + preset.duration + "\n    reason: '" + preset.reason.replace("'", "") + "'\n";
    }

    private static void writePresetBlock(FileWriter w, String key, Preset p) throws IOException {
        w.write(presetBlock(key, p));
    }

    /**
     * Shows at most 12 audit rows, newest first, whose target, IP, appeal code or reason contains
     * the query.
     */
    private static void showPunishmentSearch(Object plugin, Object sender, String query) {
        List<String> rows = punishmentRows(plugin, query, 12);
        send(sender, "&6&lPunishment Search &8» &f" + query + " &8(&f" + rows.size() + " shown&8)");
        if (rows.isEmpty()) send(sender, "&7No OmniPanel audit rows found. Native bans may still exist in banned-players.json/banned-ips.json.");
        for (String row : rows) send(sender, row);
    }

    private static void showPunishmentRecent(Object plugin, Object sender, int limit) {
        // The limit is clamped to 1..30, so 0 shows one row and 50 shows 30.
        List<String> rows = punishmentRows(plugin, "", Math.max(1,Math.min(30,limit)));
        send(sender, "&6&lRecent Punishments &8» &f" + rows.size() + " shown");
        for (String row : rows) send(sender, row);
    }

    /**
     * Audit ids have the form "p.<millis>.<random>". The ids are sorted as text and walked from
     * the end, so newer rows come first as long as the timestamps have the same number of digits.
     * Matching is a case-insensitive substring test over target, IP, appeal and reason, and an
     * empty query matches every row.
     */
    private static List<String> punishmentRows(Object plugin, String query, int max) {
        ArrayList<String> out = new ArrayList<>();
        try {
            Properties p = loadProps(new File(dataFolder(plugin), "punishments.properties"));
            ArrayList<String> ids = new ArrayList<>();
            for (String key : p.stringPropertyNames()) if (key.endsWith(".target")) ids.add(key.substring(0, key.length() - 7));
            Collections.sort(ids);
            String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
            for (int i = ids.size() - 1; i >= 0 && out.size() < max; i--) {
                String id = ids.get(i);
                String target = p.getProperty(id + ".target", "");
                String ip = p.getProperty(id + ".ip", "");
                String appeal = p.getProperty(id + ".appeal", "");
                String body = (target + " " + ip + " " + appeal + " " + p.getProperty(id + ".reason", "")).toLowerCase(Locale.ROOT);
                if (!q.isBlank() && !body.contains(q)) continue;
                out.add("&7- &f" + target + (ip.isBlank()?"":" &8(" + ip + ")") + " &8| &c" + p.getProperty(id + ".action", "?") + " &8| &e" + appeal + " &8| &7" + p.getProperty(id + ".reason", ""));
            }
        } catch (Exception | LinkageError ignored) {}
        return out;
    }

    /**
     * Collects native PROFILE, NAME and IP ban targets that start with the query, without
     * duplicates, and returns them sorted.
     */
    private static List<String> bannedNamesAndIps(String query) {
        ArrayList<String> out = new ArrayList<>(); String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        try {
            addBanEntries(out, "PROFILE", q); addBanEntries(out, "NAME", q); addBanEntries(out, "IP", q);
        } catch (Exception | LinkageError ignored) {}
        Collections.sort(out); return out;
    }

    /**
     * q is already lowercased by the caller. An empty q matches every entry, and a target already
     * in out is not added again.
     */
    private static void addBanEntries(List<String> out, String name, String q) {
        try {
            Object list = banList(name); if (list == null) return;
            Object entries = call(list, "getBanEntries"); if (!(entries instanceof Iterable)) return;
            for (Object e : (Iterable<?>) entries) {
                String target = banEntryName(e); if (target.isBlank() || !target.toLowerCase(Locale.ROOT).startsWith(q) || out.contains(target)) continue; out.add(target);
            }
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Prefers the name of a profile ban target and falls back to the target's text form. Any
     * failure gives "", which callers skip.
     */
    private static String banEntryName(Object entry) {
        try { Object target = call(entry, "getBanTarget"); if (target == null) return ""; try { Object n = call(target, "getName"); if (n != null) return String.valueOf(n); } catch (Exception | LinkageError ignored) {} return String.valueOf(target); } catch (Exception | LinkageError e) { return ""; }
    }

    /**
     * Lists names starting with the query ignoring case: online players first, then offline
     * players not already listed, then ban targets when requested. The final sort means this order
     * only decides which duplicate is kept.
     */
    static List<String> onlineAndOfflineNames(String query, boolean includeBanned) {
        ArrayList<String> out = new ArrayList<>(); String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        try {
            Object online = call(Class.forName("org.bukkit.Bukkit"), "getOnlinePlayers");
            if (online instanceof Iterable) for (Object p : (Iterable<?>) online) { String n = name(p); if (!n.toLowerCase(Locale.ROOT).startsWith(q)) continue; out.add(n); }
        } catch (Exception | LinkageError ignored) {}
        try {
            Object result = call(Class.forName("org.bukkit.Bukkit"), "getOfflinePlayers");
            Object[] array = result instanceof Object[] ? (Object[]) result : new Object[0];
            // String.valueOf turns a null offline name into "null", which is why that text is
            // excluded.
            for (Object p : array) { String n = String.valueOf(call(p, "getName")); if (n == null || n.equals("null") || !n.toLowerCase(Locale.ROOT).startsWith(q) || out.contains(n)) continue; out.add(n); }
        } catch (Exception | LinkageError ignored) {}
        if (includeBanned) for (String e : bannedNamesAndIps(query)) if (!out.contains(e)) out.add(e);
        Collections.sort(out); return out;
    }

    /**
     * Builds the ban-list argument for a name. It tries the online player's profile
     * (getPlayerProfile, then getProfile), then the offline player's profile, then a new profile
     * from the offline UUID and the name, and finally a profile from the name alone. It returns
     * null when every step fails.
     */
    private static Object profileFor(String name) {
        try {
            Object online = playerExact(name);
            if (online != null) for (String m : Arrays.asList("getPlayerProfile","getProfile")) try { Object p = call(online, m); if (p != null) return p; } catch (Exception | LinkageError ignored) {}
            Object offline = call(Class.forName("org.bukkit.Bukkit"), "getOfflinePlayer", new Class[]{String.class}, new Object[]{name});
            if (offline != null) for (String m : Arrays.asList("getPlayerProfile","getProfile")) try { Object p = call(offline, m); if (p != null) return p; } catch (Exception | LinkageError ignored) {}
            if (offline != null) try { Object uuid = call(offline, "getUniqueId"); return createProfile(uuid, name); } catch (Exception | LinkageError ignored) {}
            return createProfile(null, name);
        } catch (Exception | LinkageError ignored) { return null; }
    }

    /**
     * Uses the first createProfile overload found that takes two arguments (UUID and name) or a
     * single String. getMethods gives no fixed order, so when both exist either one may be used.
     */
    private static Object createProfile(Object uuid, String name) {
        try {
            for (Method m : Class.forName("org.bukkit.Bukkit").getMethods()) {
                if (!m.getName().equals("createProfile")) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 2) { m.setAccessible(true); return m.invoke(null, uuid, name); }
                if (p.length == 1 && p[0] == String.class) { m.setAccessible(true); return m.invoke(null, name); }
            }
        } catch (Exception | LinkageError ignored) {}
        return null;
    }

    @SuppressWarnings("unchecked")
    private static boolean applyMute(Object plugin, String target, String reason, Date expires, String appeal) {
        try {
            Properties p = loadProps(new File(dataFolder(plugin), "mutes.properties"));
            String key = target.toLowerCase(Locale.ROOT);
            p.setProperty(key + ".name", target); p.setProperty(key + ".reason", reason); p.setProperty(key + ".appeal", appeal); p.setProperty(key + ".expires", expires == null ? "0" : String.valueOf(expires.getTime()));
            saveProps(p, new File(dataFolder(plugin), "mutes.properties")); Object online = playerExact(target);
            if (online != null) send(online, "&cYou were muted. &7Reason: &f" + reason + " &7Appeal: &f" + appeal);
            // The plug-in's mute checks read its mutedUntil map, so the mute goes there too, as
            // removeMuteState clears both.
            Object uuid = call(call(Class.forName("org.bukkit.Bukkit"), "getOfflinePlayer", new Class[]{String.class}, new Object[]{target}), "getUniqueId");
            Object map = findField(plugin.getClass(), "mutedUntil").get(plugin);
            if (uuid instanceof UUID && map instanceof Map) ((Map<UUID, Long>) map).put((UUID) uuid, expires == null ? Long.MAX_VALUE : expires.getTime());
            call(plugin, "saveMuteState");
            return true;
        } catch (Exception | LinkageError ignored) { return false; }
    }

    /**
     * Appends one audit row with the id "p.<millis>.<0..99998>". The staff note is stored under
     * ".preset", ".active" takes the ban outcome, and ".expires" uses 0 for permanent.
     * markExpiredPunishments, removeActivePunishment, punishmentRows and unbanTarget all read
     * these fields.
     */
    private static void recordPunishment(Object plugin, String target, String ip, String action, String duration, String reason, String staffNote, String appeal, Date expires, boolean success) {
        try {
            File file = new File(dataFolder(plugin), "punishments.properties");
            Properties p = loadProps(file); String id = "p." + System.currentTimeMillis() + "." + Math.abs(new Random().nextInt(99999));
            p.setProperty(id + ".target", target == null ? "" : target); p.setProperty(id + ".ip", ip == null ? "" : ip); p.setProperty(id + ".action", action == null ? "" : action); p.setProperty(id + ".duration", duration == null ? "" : duration);
            p.setProperty(id + ".reason", reason == null ? "" : reason); p.setProperty(id + ".preset", staffNote == null ? "" : staffNote); p.setProperty(id + ".appeal", appeal == null ? "" : appeal); p.setProperty(id + ".created", String.valueOf(System.currentTimeMillis())); p.setProperty(id + ".expires", expires==null?"0":String.valueOf(expires.getTime())); p.setProperty(id + ".active", String.valueOf(success)); p.setProperty(id + ".native-ban-list", "true"); saveProps(p, file);
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Writes the flat player-ban record keyed by the lowercased name, such as "name.playerone" and
     * "expires.playerone". It returns a fresh token built from nanoTime and a random int, both in
     * base 36, and the timers compare against that token. A write failure is logged and the token
     * is still returned.
     */
    private static String savePlayerBanRecord(Object plugin, String target, String reason, String staff, Date expires, String type) {
        String token = Long.toUnsignedString(System.nanoTime(), 36) + "-" + Integer.toUnsignedString(new Random().nextInt(), 36);
        try {
            File file = new File(dataFolder(plugin), "bans.properties");
            Properties p = loadProps(file); String key = target.toLowerCase(Locale.ROOT); long now = System.currentTimeMillis();
            p.setProperty("name." + key, target); p.setProperty("reason." + key, reason == null ? "" : reason); p.setProperty("staff." + key, staff == null ? "OmniPanel" : staff);
            p.setProperty("time." + key, String.valueOf(now)); p.setProperty("expires." + key, expires == null ? "0" : String.valueOf(expires.getTime())); p.setProperty("type." + key, type == null ? (expires == null ? "ban" : "tempban") : type); p.setProperty("token." + key, token); saveProps(p, file);
        } catch (Exception | LinkageError ex) { log(plugin, "warning", "Could not persist punishment timer for " + target + ": " + safe(ex)); }
        return token;
    }

    /**
     * Converts the remaining milliseconds to ticks of 50 ms, rounding up, with at least one tick.
     * Seven days (604,800,000 ms) gives 12,096,000 ticks, and 125 ms gives 3 ticks.
     */
    private static void scheduleTempBanExpiry(Object plugin, String target, long expiresAt, String token) {
        long delayMillis = Math.max(1L, expiresAt - System.currentTimeMillis());
        long delayTicks = Math.max(1L, (delayMillis + 49L) / 50L);
        // Integer.MAX_VALUE ticks is about 107,374,182 seconds, roughly 1,242 days, so longer bans
        // get no delayed task.
        if (delayTicks > Integer.MAX_VALUE) return; // The repeating recovery sweep remains authoritative.
        schedule(plugin, () -> expireTempBanIfCurrent(plugin, target, expiresAt, token), delayTicks);
    }

    /**
     * Runs when a delayed expiry task fires. If the stored expiry or token differs, a re-ban or
     * unban has replaced the record and the task does nothing. If the stored expiry is still in
     * the future, it re-arms itself. Otherwise it runs the full sweep, which closes every expired
     * record and not only this one.
     */
    private static void expireTempBanIfCurrent(Object plugin, String target, long expiresAt, String token) {
        try {
            File file = new File(dataFolder(plugin), "bans.properties");
            Properties p = loadProps(file);
            String key = target.toLowerCase(Locale.ROOT);
            long current = parseLongSafe(p.getProperty("expires." + key, "0"), 0L);
            String activeToken = p.getProperty("token." + key, "");
            if (current != expiresAt || token == null || !token.equals(activeToken)) return;
            if (current > System.currentTimeMillis()) { scheduleTempBanExpiry(plugin, target, current, activeToken); return; }
            cleanupExpiredTempBans(plugin, false);
        } catch (Exception | LinkageError ex) { log(plugin, "warning", "Temporary-ban expiry check failed for " + target + ": " + safe(ex)); }
    }

    /**
     * Re-arms delayed tasks after a restart for every stored ban whose expiry is still in the
     * future; permanent records with expiry 0 are skipped by the same check.
     */
    private static void schedulePersistedTempBans(Object plugin) {
        try {
            Properties p = loadProps(new File(dataFolder(plugin), "bans.properties"));
            long now = System.currentTimeMillis();
            for (String rawKey : p.stringPropertyNames()) {
                if (!rawKey.startsWith("name.")) continue;
                String key = rawKey.substring(5);
                long until = parseLongSafe(p.getProperty("expires." + key, "0"), 0L);
                if (until <= now) continue;
                String target = p.getProperty(rawKey, key);
                String token = p.getProperty("token." + key, "");
                if (token.isBlank()) continue; // Records without a token are left to the repeating cleanup.
                scheduleTempBanExpiry(plugin, target, until, token);
            }
        } catch (Exception | LinkageError ex) { log(plugin, "warning", "Could not restore temporary-ban schedules: " + safe(ex)); }
    }

    /**
     * Reports whether a name is still natively banned: 1 if it appears in either the PROFILE or
     * the NAME list, 0 if at least one list could be read and the name was absent, and -1 if
     * neither list could be read. Names are compared ignoring case through banEntryName.
     */
    private static int profileBanStateNative(String target) {
        boolean listSeen = false;
        for (String type : new String[]{"PROFILE", "NAME"}) {
            try {
                Object list = banList(type); if (list == null) continue;
                Object entries = call(list, "getBanEntries"); if (!(entries instanceof Iterable)) continue;
                listSeen = true;
                for (Object entry : (Iterable<?>) entries) if (target.equalsIgnoreCase(banEntryName(entry))) return 1;
            } catch (Exception | LinkageError ignored) {}
        }
        return listSeen ? 0 : -1;
    }

    /**
     * Closes expired temporary bans in bans.properties. Being static synchronized, it never
     * overlaps with itself whether called from the repeating timer, a join, a delayed task or a
     * listing. Records with expiry 0 or in the future are left alone. Each expired name is
     * pardoned natively, or by console if that fails, and the record is closed unless the native
     * list still shows the ban or cannot be read.
     */
    private static synchronized int cleanupExpiredTempBans(Object plugin, boolean startup) {
        int removed = 0;
        try {
            File file = new File(dataFolder(plugin), "bans.properties");
            Properties p = loadProps(file); long now = System.currentTimeMillis(); boolean changed=false;
            ArrayList<String> keys = new ArrayList<>();
            for (String key : p.stringPropertyNames()) if (key.startsWith("name.")) keys.add(key.substring(5));
            for (String key : keys) {
                long until = parseLongSafe(p.getProperty("expires." + key, "0"), 0L);
                if (until <= 0L || until > now) continue;
                String target = p.getProperty("name." + key, key);
                // Native pardon first; the console commands run only when it fails.
                boolean nativeRemoved = pardonProfileNative(target);
                if (!nativeRemoved) nativeRemoved = dispatchConsole("minecraft:pardon " + quoteIfNeeded(target)) || dispatchConsole("pardon " + quoteIfNeeded(target));
                int nativeState = profileBanStateNative(target);
                // There are three outcomes. A pardon reported as done closes the record. A failed
                // pardon with the name confirmed absent (state 0) also closes it. A failed pardon
                // with the name still listed or the lists unreadable (1 or -1) keeps it for the
                // next sweep.
                if (!nativeRemoved && nativeState != 0) {
                    // Keep the timer so the next sweep retries the pardon.
                    int attempts = (int) parseLongSafe(p.getProperty("retry." + key, "0"), 0L) + 1;
                    p.setProperty("retry." + key, String.valueOf(attempts));
                    p.setProperty("retry-time." + key, String.valueOf(now));
                    changed = true;
                    log(plugin, "warning", "Temporary ban expired for " + target + " but the native ban could not be confirmed removed. Timer retained for automatic retry (attempt " + attempts + ").");
                    continue;
                }
                removePlayerBanRecord(p, key);
                // After the stored record is closed, the matching audit rows are marked expired.
                markExpiredPunishments(plugin, target, until);
                changed = true; removed++;
                log(plugin, "info", "Temporary ban expired for " + target + " at " + formatDate(until) + (nativeRemoved ? ". Native ban removed." : ". Native entry was already absent; timer closed safely."));
            }
            // All changes from this sweep are written in one save at the end.
            if (changed) saveProps(p, file);
            if (startup && removed > 0) log(plugin, "info", "Recovered and expired " + removed + " temporary ban timer(s) after startup.");
        } catch (Exception | LinkageError ex) { log(plugin, "warning", "Temporary-ban cleanup failed: " + safe(ex)); }
        return removed;
    }

    /**
     * Removes all nine keys of one player-ban record, including the retry counters, so a later ban
     * under the same name starts clean.
     */
    private static void removePlayerBanRecord(Properties p, String key) {
        p.remove("name." + key); p.remove("reason." + key); p.remove("staff." + key); p.remove("time." + key); p.remove("expires." + key); p.remove("type." + key); p.remove("token." + key); p.remove("retry." + key); p.remove("retry-time." + key);
    }

    /**
     * Marks every audit row for the target, compared ignoring case, whose own recorded expiry has
     * passed. Rows with expiry 0, such as permanent bans, warnings and AutoBans, keep their state.
     */
    private static void markExpiredPunishments(Object plugin, String target, long expiresAt) {
        try {
            File file = new File(dataFolder(plugin), "punishments.properties");
            Properties p = loadProps(file); boolean changed=false; long now=System.currentTimeMillis();
            for (String key : new ArrayList<>(p.stringPropertyNames())) {
                if (!key.endsWith(".target") || !p.getProperty(key,"").equalsIgnoreCase(target)) continue;
                String prefix = key.substring(0,key.length()-7); long recorded = parseLongSafe(p.getProperty(prefix+".expires","0"),0L);
                if (recorded > 0L && recorded <= now) { p.setProperty(prefix+".active","false"); p.setProperty(prefix+".expired","true"); p.setProperty(prefix+".completed",String.valueOf(now)); changed=true; }
            }
            if (changed) saveProps(p,file);
        } catch (Exception | LinkageError ignored) {}
    }

    private static void removeActivePunishment(Object plugin, String value) {
        // Matches the value against each row's ".target" or ".ip" field ignoring case, and keeps
        // the row with active=false and an unbanned timestamp, so searches still show it.
        try { Properties p=loadProps(new File(dataFolder(plugin),"punishments.properties")); boolean changed=false; for(String key:new ArrayList<>(p.stringPropertyNames())) { if(!(key.endsWith(".target")||key.endsWith(".ip"))||!p.getProperty(key,"").equalsIgnoreCase(value)) continue; String prefix=key.substring(0,key.lastIndexOf('.')); p.setProperty(prefix+".active","false"); p.setProperty(prefix+".unbanned",String.valueOf(System.currentTimeMillis())); changed=true; } if(changed) saveProps(p,new File(dataFolder(plugin),"punishments.properties")); } catch(Exception | LinkageError ignored) {}
    }

    private static List<String> lookupRecordedIps(Object plugin, String target) {
        // Returns the distinct non-blank IPs from audit rows whose target matches ignoring case,
        // in the file's iteration order.
        ArrayList<String> ips=new ArrayList<>(); try{Properties p=loadProps(new File(dataFolder(plugin),"punishments.properties")); for(String key:p.stringPropertyNames()) if(key.endsWith(".target")&&p.getProperty(key,"").equalsIgnoreCase(target)){ String prefix=key.substring(0,key.length()-7); String ip=p.getProperty(prefix+".ip",""); if(!ip.isBlank()&&!ips.contains(ip)) ips.add(ip); }}catch(Exception | LinkageError ignored){} return ips;
    }

    private static boolean saveAutoBanRecord(Object plugin, String ip, String reason, String staff) {
        // Writes "ip.<address>.reason", ".staff" and ".time" into auto-bans.properties, with
        // "AutoBan by staff" and "OmniPanel" standing in for null values. It returns false only if
        // an exception reaches this method.
        try{Properties p=loadProps(new File(dataFolder(plugin),"auto-bans.properties")); p.setProperty("ip."+ip+".reason", reason==null?"AutoBan by staff":reason); p.setProperty("ip."+ip+".staff", staff==null?"OmniPanel":staff); p.setProperty("ip."+ip+".time", String.valueOf(System.currentTimeMillis())); saveProps(p,new File(dataFolder(plugin),"auto-bans.properties")); return true;}catch(Exception | LinkageError ex){return false;}
    }


    private static boolean saveIpBanRecord(Object plugin, String target, String ip, String reason, String staff, String action) {
        // Writes one "ip.<address>.*" record into ip-bans.properties. A null target is stored as
        // the address itself, and a null type as "ipban".
        try{Properties p=loadProps(new File(dataFolder(plugin),"ip-bans.properties")); String prefix="ip."+ip; p.setProperty(prefix+".target", target==null?ip:target); p.setProperty(prefix+".reason", reason==null?"":reason); p.setProperty(prefix+".staff", staff==null?"OmniPanel":staff); p.setProperty(prefix+".time", String.valueOf(System.currentTimeMillis())); p.setProperty(prefix+".type", action==null?"ipban":action); saveProps(p,new File(dataFolder(plugin),"ip-bans.properties")); return true;}catch(Exception | LinkageError ex){return false;}
    }

    private static int kickIpPlayers(String ip, String message) {
        // Compares each online player's host-address text with ip by exact string equality, kicks
        // each match, and returns how many were kicked.
        int count=0; try{Object online=call(Class.forName("org.bukkit.Bukkit"),"getOnlinePlayers"); if(online instanceof Iterable) for(Object p:(Iterable<?>)online) if(ip.equals(playerIp(p))) { kickIfOnline(p,message); count++; }}catch(Exception | LinkageError ignored){} return count;
    }

    private static boolean clearUnifiedBanStorage(Object plugin, Collection<String> names, Collection<String> ips) {
        boolean changed=false;
        // For bans.properties, a change is detected by comparing the property count before and
        // after the removals.
        try{File f=new File(dataFolder(plugin),"bans.properties"); Properties p=loadProps(f); int size=p.size(); for(String name:names){String key=name.toLowerCase(Locale.ROOT); p.remove("name."+key);p.remove("reason."+key);p.remove("staff."+key);p.remove("time."+key);p.remove("expires."+key);p.remove("type."+key);p.remove("token."+key);p.remove("retry."+key);p.remove("retry-time."+key);} if(p.size()!=size){saveProps(p,f);changed=true;}
        f=new File(dataFolder(plugin),"ip-bans.properties"); p=loadProps(f); ArrayList<String> remove=new ArrayList<>(); for(String key:p.stringPropertyNames()){ boolean hit=false; for(String ip:ips) if(key.startsWith("ip."+ip+".")||key.equals("ip."+ip)) hit=true; if(key.endsWith(".target")){String t=p.getProperty(key,""); for(String name:names) if(t.equalsIgnoreCase(name)) hit=true;} if(!hit)continue; String prefix=key.endsWith(".target")?key.substring(0,key.length()-7):key.substring(0,key.lastIndexOf('.')); remove.add(prefix+".target"); remove.add(prefix+".reason"); remove.add(prefix+".staff"); remove.add(prefix+".time"); remove.add(prefix+".type"); } for(String key:remove) if(p.remove(key)!=null) changed=true; if(!remove.isEmpty()){saveProps(p,f);}
        // For auto-bans.properties, only the three AutoBan fields per IP are removed, and the file
        // is saved only if one of them existed.
        f=new File(dataFolder(plugin),"auto-bans.properties"); p=loadProps(f); boolean auto=false; for(String ip:ips){auto|=p.remove("ip."+ip+".reason")!=null; auto|=p.remove("ip."+ip+".staff")!=null; auto|=p.remove("ip."+ip+".time")!=null;} if(auto){saveProps(p,f);changed=true;}
        }catch(Exception | LinkageError ignored){}
        return changed;
    }

    /**
     * Builds the ban list shown to staff. It sweeps expired timers first, then merges native
     * PROFILE, NAME and IP entries with stored player, IP and AutoBan records through
     * putActiveBan. The result is sorted with names before IPs, each group ordered
     * case-insensitively by target.
     */
    static List<ActiveBan> listActiveBans(Object plugin) {
        cleanupExpiredTempBans(plugin, false);
        LinkedHashMap<String, ActiveBan> out = new LinkedHashMap<>();
        collectNativeActiveBans(out, "PROFILE", false);
        collectNativeActiveBans(out, "NAME", false);
        collectNativeActiveBans(out, "IP", true);
        try {
            Properties player = loadProps(new File(dataFolder(plugin), "bans.properties"));
            long now = System.currentTimeMillis();
            for (String key : player.stringPropertyNames()) {
                if (!key.startsWith("name.")) continue;
                String slug = key.substring(5);
                String target = player.getProperty(key, slug);
                long expires = 0L;
                // An unparseable expiry stays 0 and is listed as permanent.
                try { expires = Long.parseLong(player.getProperty("expires." + slug, "0")); } catch (Exception | LinkageError ignored) {}
                if (expires > 0L && expires <= now) continue;
                long created = parseLongSafe(player.getProperty("time." + slug, "0"), 0L);
                // Stored records show their total length, not what remains: created at T and
                // expiring at T+7d gives "7d", whatever the current time.
                String duration = expires > 0L ? formatRemaining(Math.max(0L, expires - Math.max(0L, created))) : "perm";
                putActiveBan(out, target, false, player.getProperty("reason." + slug, ""), "OmniPanel player database", expires, created, duration);
            }
            Properties ip = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for (String key : ip.stringPropertyNames()) {
                if (!key.startsWith("ip.") || !key.endsWith(".target")) continue;
                String address = key.substring(3, key.length() - 7);
                // IP and AutoBan records carry no expiry, so they go through the permanent
                // overload.
                putActiveBan(out, address, true, ip.getProperty("ip." + address + ".reason", ""), "OmniPanel IP database");
            }
            Properties auto = loadProps(new File(dataFolder(plugin), "auto-bans.properties"));
            for (String key : auto.stringPropertyNames()) {
                if (!key.startsWith("ip.") || !key.endsWith(".reason")) continue;
                String address = key.substring(3, key.length() - 7);
                putActiveBan(out, address, true, auto.getProperty(key, ""), "AutoBan");
            }
        } catch (Exception | LinkageError ignored) {}
        ArrayList<ActiveBan> result = new ArrayList<>(out.values());
        result.sort((a, b) -> { if (a.ip != b.ip) return a.ip ? 1 : -1; return a.target.compareToIgnoreCase(b.target); });
        return result;
    }

    /**
     * Reads one native ban list. Entries whose expiry has passed are removed from the list and
     * skipped. For the rest, the time left is measured from the later of creation and now, so a
     * 7-day entry created two days ago shows "5d".
     */
    private static void collectNativeActiveBans(Map<String, ActiveBan> out, String type, boolean ipTarget) {
        try {
            Object list = banList(type); if (list == null) return;
            Object entries = call(list, "getBanEntries"); if (!(entries instanceof Iterable)) return;
            long now = System.currentTimeMillis();
            for (Object entry : (Iterable<?>) entries) {
                String target = banEntryName(entry);
                String reason = "";
                long expires = 0L;
                long created = 0L;
                try { Object value = call(entry, "getReason"); reason = value == null ? "" : String.valueOf(value); } catch (Exception | LinkageError ignored) {}
                try { Object value = call(entry, "getExpiration"); if (value instanceof Date) expires = ((Date) value).getTime(); } catch (Exception | LinkageError ignored) {}
                try { Object value = call(entry, "getCreated"); if (value instanceof Date) created = ((Date) value).getTime(); } catch (Exception | LinkageError ignored) {}
                if (expires > 0L && expires <= now) {
                    try { call(entry, "remove"); } catch (Exception | LinkageError ignored) {}
                    continue;
                }
                putActiveBan(out, target, ipTarget, reason, "Minecraft " + type + " ban list", expires, created,
                        expires > 0L ? formatRemaining(Math.max(0L, expires - Math.max(created, now))) : "perm");
            }
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Shortcut for records without timing, which are shown as permanent.
     */
    private static void putActiveBan(Map<String, ActiveBan> out, String target, boolean ip, String reason, String source) {
        putActiveBan(out, target, ip, reason, source, 0L, 0L, "perm");
    }

    /**
     * Merges entries by kind and lowercased target, for example "name:playerone". The first
     * entry's spelling is kept. A blank reason is filled. Sources are joined with ", " without
     * repeats. The earliest positive expiry and creation time win. A "perm" or blank duration
     * gives way to a timed one: a native permanent entry plus a stored 7d record becomes one entry
     * with both sources and "7d".
     */
    private static void putActiveBan(Map<String, ActiveBan> out, String target, boolean ip, String reason, String source,
                                    long expires, long created, String duration) {
        if (target == null || target.isBlank()) return;
        String key = (ip ? "ip:" : "name:") + target.toLowerCase(Locale.ROOT);
        ActiveBan existing = out.get(key);
        if (existing == null) {
            out.put(key, new ActiveBan(target, ip, reason, source, expires, created, duration));
            return;
        }
        if (existing.reason.isBlank() && reason != null) existing.reason = reason;
        if (source != null && !source.isBlank() && !existing.source.contains(source))
            existing.source = existing.source.isBlank() ? source : existing.source + ", " + source;
        if (expires > 0L && (existing.expires <= 0L || expires < existing.expires)) existing.expires = expires;
        if (created > 0L && (existing.created <= 0L || created < existing.created)) existing.created = created;
        if (duration != null && !duration.isBlank() && (existing.duration == null || existing.duration.isBlank() || existing.duration.equals("perm")))
            existing.duration = duration;
    }

    /**
     * Builds the kick screen from '&' colour codes. The expiry is shown in the server's default
     * time zone as yyyy-MM-dd HH:mm:ss, and the appeal link is read from config with a built-in
     * fallback.
     */
    private static String banScreen(Object plugin, String reason, String appeal, Date expires) {
        String discord = configString(plugin, "punishments.appeal.discord", "https://appeals.example/discord");
        return color("&4&lYou are banned from this server\n\n&cReason: &f" + reason + "\n&eAppeal Code: &f" + appeal + "\n&6Expires: &f" + (expires == null ? "Permanent" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expires)) + "\n\n&9Appeal on Discord: &f" + discord + "\n&7Keep this code for staff.");
    }

    /**
     * Returns the first rank in this fixed order for which the player has "group.<rank>" or
     * "omnipanel.rank.<rank>", so a player holding both admin and helper shows as admin; "member"
     * is used when none matches.
     */
    private static String rankName(Object player) { for(String r:Arrays.asList("owner","ceo","co-owner","manager","admin","builder","moderator","helper","youtuber","mvp","vip")) if(hasPerm(player,"group."+r)||hasPerm(player,"omnipanel.rank."+r)) return r; return "member"; }

    /**
     * Registers one event class without a compiled listener. A Listener proxy serves only as the
     * registration handle, and an EventExecutor proxy forwards the event, its second argument, to
     * handleEvent. The registration uses HIGHEST priority with ignoreCancelled false, so events
     * already cancelled by others still arrive.
     */
    private static void registerEvent(Object plugin, String className) {
        try { Class<?> event = Class.forName(className); Class<?> listener = Class.forName("org.bukkit.event.Listener"); Class<?> exec = Class.forName("org.bukkit.plugin.EventExecutor"); Class<?> pl = Class.forName("org.bukkit.plugin.Plugin"); Class<?> priorityType = Class.forName("org.bukkit.event.EventPriority"); Object executor = Proxy.newProxyInstance(RuntimeHardfix248.class.getClassLoader(), new Class[]{exec}, new InvocationHandler(){public Object invoke(Object p,Method m,Object[] a){if("execute".equals(m.getName())&&a!=null&&a.length>=2)handleEvent(plugin,a[1]); return null;}}); Object listen = Proxy.newProxyInstance(RuntimeHardfix248.class.getClassLoader(), new Class[]{listener}, (p,m,a)->Boolean.FALSE); Object pm=call(Class.forName("org.bukkit.Bukkit"),"getPluginManager"); pm.getClass().getMethod("registerEvent", Class.class, listener, priorityType, exec, pl, boolean.class).invoke(pm,event,listen,Enum.valueOf(priorityType.asSubclass(Enum.class),"HIGHEST"),executor,plugin,false); } catch(Exception | LinkageError ignored) {}
    }

    /**
     * Looks for a three-argument runTaskLater that accepts this plugin and a Runnable, passing the
     * delay as long or int to match. If no such method exists or the call throws, the runnable
     * runs immediately on the calling thread instead.
     */
    private static void schedule(Object plugin, Runnable runnable, long delay) { try { Object s=call(Class.forName("org.bukkit.Bukkit"),"getScheduler"); for(Method m:s.getClass().getMethods()) if(m.getName().equals("runTaskLater")&&m.getParameterTypes().length==3){Class<?>[] p=m.getParameterTypes(); if(p[0].isInstance(plugin)&&(p[1].isInstance(runnable)||p[1]==Runnable.class)){m.invoke(s,plugin,runnable,(p[2]==long.class||p[2]==Long.class)?delay:(int)delay); return;}}} catch(Exception | LinkageError ignored) {} try { runnable.run(); } catch(Exception | LinkageError ignored) {} }

    /**
     * Accepts runTaskTimer or scheduleSyncRepeatingTask with four parameters and stops at the
     * first successful call. Unlike schedule it has no fallback, so if no match works the task
     * never runs.
     */
    private static void scheduleRepeating(Object plugin, Runnable runnable, long delay, long period) { try { Object s=call(Class.forName("org.bukkit.Bukkit"),"getScheduler"); for(Method m:s.getClass().getMethods()) if((m.getName().equals("runTaskTimer")||m.getName().equals("scheduleSyncRepeatingTask"))&&m.getParameterTypes().length==4){Class<?>[] p=m.getParameterTypes(); if(p[0].isInstance(plugin)&&(p[1].isInstance(runnable)||p[1]==Runnable.class)){try{m.invoke(s,plugin,runnable,(p[2]==long.class||p[2]==Long.class)?delay:(int)delay,(p[3]==long.class||p[3]==Long.class)?period:(int)period); return;}catch(Exception | LinkageError ignored){}}} } catch(Exception | LinkageError ignored) {} }

    private static Object call(Object target, String method, Object... args) throws Exception { return call(target, method, null, args); }

    /**
     * Invokes a method by reflection. A Class target means a static call. With explicit types the
     * exact overload is used. Without them, the first public method with the right name and
     * argument count is chosen, then a declared non-public one. Overloads of equal arity are
     * therefore picked in getMethods order, which is why callers pass types for calls such as
     * getOfflinePlayer(UUID) and getOfflinePlayer(String). A null target throws, and callers catch
     * it.
     */
    private static Object call(Object target, String method, Class<?>[] types, Object[] args) throws Exception {
        if (target == null) throw new NullPointerException("target");
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        if (types != null) { Method m = type.getMethod(method, types); m.setAccessible(true); return m.invoke(target instanceof Class ? null : target, args); }
        Method m = null; int length = args == null ? 0 : args.length;
        for (Method candidate : type.getMethods()) if (candidate.getName().equals(method) && candidate.getParameterTypes().length == length) { m = candidate; break; }
        if (m == null) for (Method candidate : type.getDeclaredMethods()) if (candidate.getName().equals(method) && candidate.getParameterTypes().length == length) { m = candidate; m.setAccessible(true); break; }
        if (m == null) throw new NoSuchMethodException(method);
        return m.invoke(target instanceof Class ? null : target, args);
    }

    /**
     * Gathers the declared methods of a class and all its superclasses, subclass first and
     * including non-public and overridden ones, so the ban-list searches can reach methods on
     * implementation classes.
     */
    private static List<Method> allMethods(Class<?> type) {
        ArrayList<Method> out = new ArrayList<>();
        while (type != null) { out.addAll(Arrays.asList(type.getDeclaredMethods())); type = type.getSuperclass(); }
        return out;
    }

    /**
     * Walks up the superclasses until a declared field with that name is found, makes it
     * accessible, and throws NoSuchFieldException if none exists.
     */
    private static Field findField(Class<?> type, String name) throws Exception { Class<?> c=type; while(c!=null){ try{Field f=c.getDeclaredField(name); f.setAccessible(true); return f;}catch(NoSuchFieldException ignored){} c=c.getSuperclass(); } throw new NoSuchFieldException(name); }
    private static boolean isPlayer(Object sender) { try { return sender != null && Class.forName("org.bukkit.entity.Player").isInstance(sender); } catch(Exception | LinkageError e2){return false;} }
    private static UUID uuidOf(Object p){ try { Object u=call(p,"getUniqueId"); return u instanceof UUID ? (UUID)u : null; } catch(Exception | LinkageError e) { return null; } }
    private static String name(Object p){ try { return String.valueOf(call(p,"getName")); } catch(Exception | LinkageError e) { return "unknown"; } }
    private static Object playerExact(String name){ try { return call(Class.forName("org.bukkit.Bukkit"),"getPlayerExact",new Class[]{String.class},new Object[]{name}); } catch(Exception | LinkageError e) { return null; } }
    private static boolean hasAny(Object sender, String... perms){ if(sender==null) return true; for(String p:perms) if(hasPerm(sender,p)) return true; return false; }
    private static boolean hasOwnerBypass(Object p) { return p!=null&&hasPerm(p,"omnipanel.owner.bypass"); }
    /**
     * Only a Boolean.TRUE result counts; any failure, including a null sender, means no
     * permission.
     */
    private static boolean hasPerm(Object sender, String permission){ try { return Boolean.TRUE.equals(call(sender,"hasPermission",new Class[]{String.class},new Object[]{permission})); } catch(Exception | LinkageError e) { return false; } }
    private static void send(Object sender, String message){ sendRaw(sender,color(message)); }
    private static void sendRaw(Object sender, String message){ try { call(sender,"sendMessage",new Class[]{String.class},new Object[]{message}); } catch(Exception | LinkageError ignored){} }
    private static void cancel(Object event){ try { call(event,"setCancelled",new Class[]{boolean.class},new Object[]{Boolean.TRUE}); } catch(Exception | LinkageError ignored){} }
    /**
     * Removes the leading slash, the arguments and any "namespace:" prefix, then lowercases, so
     * "/Minecraft:Ban x" gives "ban".
     */
    private static String baseCommand(String message){ if(message==null) return ""; String s=message.trim(); if(s.startsWith("/")) s=s.substring(1); int sp=s.indexOf(' '); if(sp>=0)s=s.substring(0,sp); int colon=s.indexOf(':'); if(colon>=0)s=s.substring(colon+1); return s.toLowerCase(Locale.ROOT); }
    private static int intCall(Object e,String m,int f){ try{Object v=call(e,m); return v instanceof Number?((Number)v).intValue():f;}catch(Exception | LinkageError ex){return f;} }
    private static String viewTitle(Object event){ try { return stripColor(String.valueOf(call(call(event,"getView"),"getTitle"))); } catch(Exception | LinkageError e) { return ""; } }
    private static String itemName(Object item){ try { if(item==null) return ""; Object meta=call(item,"getItemMeta"); return stripColor(String.valueOf(call(meta,"getDisplayName"))); } catch(Exception | LinkageError e) { return ""; } }
    /**
     * Runs a command as the console and returns exactly what dispatchCommand returned, so false
     * also covers an unknown command.
     */
    private static boolean dispatchConsole(String command){ try { Class<?> bukkit=Class.forName("org.bukkit.Bukkit"); Object console=call(bukkit,"getConsoleSender"); Object result=call(bukkit,"dispatchCommand",new Class[]{Class.forName("org.bukkit.command.CommandSender"),String.class},new Object[]{console,command}); return Boolean.TRUE.equals(result); } catch(Exception | LinkageError e) { return false; } }
    private static void kickIfOnline(Object player,String reason){ if(player==null)return; try{call(player,"kickPlayer",new Class[]{String.class},new Object[]{reason});}catch(Exception | LinkageError ignored){} }
    private static String sourceName(Object sender){ return sender==null?"OmniPanel":name(sender); }
    /**
     * "perm" and "permanent" ignoring case, or null, mean permanent; any other text, "7d" for
     * instance, counts as timed and is then parsed.
     */
    private static boolean durationIsTimed(String duration){ return duration!=null&&!duration.equalsIgnoreCase("perm")&&!duration.equalsIgnoreCase("permanent"); }
    /**
     * Resolves an address for a name or address, stopping at the first address-like result. Order:
     * the text itself if it looks like an IP, an online exact-name player, an online Floodgate
     * player, a login record's last-ip, an IP-ban record's target, and an audit row's ip. Stored
     * names are compared through samePlayerName, and "" comes back when nothing matches.
     */
    private static String resolveIp(Object plugin, String nameOrIp) {
        if (looksLikeIp(nameOrIp)) return nameOrIp;
        Object exact = playerExact(nameOrIp);
        if (exact == null) exact = findOnlineBedrockPlayer(nameOrIp);
        String current = playerIp(exact);
        if (looksLikeIp(current)) return current;
        // Only Exception is caught here, so a LinkageError from a lookup reaches the caller.
        try {
            Properties known = loadProps(new File(dataFolder(plugin), "cracked-login-users.properties"));
            for (String key : known.stringPropertyNames()) {
                if (key.endsWith(".name") && samePlayerName(known.getProperty(key, ""), nameOrIp)) {
                    String ip = known.getProperty(key.substring(0, key.length() - 5) + ".last-ip", "").trim();
                    if (looksLikeIp(ip)) return ip;
                }
            }
            Properties ips = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for (String key : ips.stringPropertyNames()) {
                if (key.startsWith("ip.") && key.endsWith(".target") && samePlayerName(ips.getProperty(key, ""), nameOrIp)) {
                    String ip = key.substring(3, key.length() - 7);
                    if (looksLikeIp(ip)) return ip;
                }
            }
            Properties bans = loadProps(new File(dataFolder(plugin), "punishments.properties"));
            for (String key : bans.stringPropertyNames()) {
                if (key.endsWith(".target") && samePlayerName(bans.getProperty(key, ""), nameOrIp)) {
                    String ip = bans.getProperty(key.substring(0, key.length() - 7) + ".ip", "").trim();
                    if (looksLikeIp(ip)) return ip;
                }
            }
        } catch (Exception ex) {
            log(plugin, "warning", "Could not resolve stored punishment IP for " + nameOrIp + ": " + ex.getClass().getSimpleName());
        }
        return "";
    }

    /**
     * Finds an online Bedrock player through the Floodgate API. A player matches when any of three
     * username getters equals the expected name after normalisation. Its UUID comes from
     * getCorrectUniqueId, else getJavaUniqueId, and is mapped to the online Bukkit player.
     */
    private static Object findOnlineBedrockPlayer(String expectedName) {
        if (expectedName == null || expectedName.isBlank()) return null;
        try {
            Object api = call(Class.forName("org.geysermc.floodgate.api.FloodgateApi"), "getInstance");
            Object players = call(api, "getPlayers");
            if (!(players instanceof Iterable)) return null;
            for (Object floodPlayer : (Iterable<?>) players) {
                boolean matches = samePlayerName(optionalStringCall(floodPlayer, "getUsername"), expectedName)
                        || samePlayerName(optionalStringCall(floodPlayer, "getJavaUsername"), expectedName)
                        || samePlayerName(optionalStringCall(floodPlayer, "getCorrectUsername"), expectedName);
                if (!matches) continue;
                Object uuid = optionalCall(floodPlayer, "getCorrectUniqueId");
                if (!(uuid instanceof UUID)) uuid = optionalCall(floodPlayer, "getJavaUniqueId");
                if (!(uuid instanceof UUID)) continue;
                Object bukkitPlayer = call(Class.forName("org.bukkit.Bukkit"), "getPlayer", new Class[]{UUID.class}, new Object[]{uuid});
                if (bukkitPlayer != null) return bukkitPlayer;
            }
        } catch (Exception | LinkageError ignored) {
            // Floodgate is optional.
        }
        return null;
    }

    /**
     * Calls a no-argument method and turns a null target or any failure into null.
     */
    private static Object optionalCall(Object target, String method) {
        if (target == null) return null;
        try { return call(target, method); } catch (Exception | LinkageError ignored) { return null; }
    }

    private static String optionalStringCall(Object target, String method) {
        Object value = optionalCall(target, method);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Names match when they are equal after colour stripping, trimming, lowercasing, removing
     * leading '.' or '*', and replacing spaces with underscores.
     */
    private static boolean samePlayerName(String actual, String expected) {
        return normalizePlayerName(actual).equals(normalizePlayerName(expected));
    }

    private static String normalizePlayerName(String value) {
        if (value == null) return "";
        // For example, "§a.Some Name" becomes "some_name" once the colour code, the leading dot
        // and the space are handled.
        String out = stripColor(value).trim().toLowerCase(Locale.ROOT);
        while (out.startsWith(".") || out.startsWith("*")) out = out.substring(1);
        return out.replace(" ", "_");
    }

    /**
     * Reads player.getAddress().getAddress().getHostAddress(), and returns "" for an offline
     * player, a null at any step or a failure.
     */
    private static String playerIp(Object player){ if(player==null) return ""; try { Object address=call(player,"getAddress"); if(address==null) return ""; Object inet=call(address,"getAddress"); if(inet==null) return ""; Object value=call(inet,"getHostAddress"); return value==null?"":String.valueOf(value); } catch(Exception | LinkageError e) { return ""; } }
    private static boolean looksLikeIp(String value){ return value != null && (value.matches("\\d{1,3}(\\.\\d{1,3}){3}") || value.contains(":")); }
    /**
     * Keeps only letters, digits, '_', ':', '.' and '-', so " PlayerOne! " becomes "PlayerOne" and
     * a space inside a name is dropped.
     */
    static String cleanName(String value){ return value == null ? "" : value.replaceAll("[^A-Za-z0-9_:\\.-]", "").trim(); }
    private static String normalizePreset(String value){ return cleanName(value).toLowerCase(Locale.ROOT).replace('-', '_'); }
    /**
     * Joins the array from index start with single spaces; a start past the end gives "".
     */
    private static String join(String[] parts,int start){ StringBuilder b=new StringBuilder(); for(int i=start;i<parts.length;i++){ if(i>start)b.append(' '); b.append(parts[i]); } return b.toString(); }
    /**
     * Lists at most max values and adds " ..." when more exist: ["a","b","c"] with max 2 gives "a,
     * b ...".
     */
    private static String joinLimit(List<String> values,int max){ return String.join(", ", values.size()>max?values.subList(0,max):values)+(values.size()>max?" ...":""); }
    /**
     * Returns the same list when it is within max, otherwise a copy of its first max elements.
     */
    private static List<String> cut(List<String> source,int max){ return source.size()>max?new ArrayList<>(source.subList(0,max)):source; }
    /**
     * Returns a new sorted list of the entries starting with prefix, ignoring case; a null prefix
     * matches everything.
     */
    private static List<String> starts(List<String> source,String prefix){ ArrayList<String> out=new ArrayList<>(); String p=prefix==null?"":prefix.toLowerCase(Locale.ROOT); for(String s:source) if(s.toLowerCase(Locale.ROOT).startsWith(p)) out.add(s); Collections.sort(out); return out; }
    /**
     * Sums number-plus-unit terms, where the gaps between terms may be empty, whitespace, commas
     * or '+'. A bare number is seconds, "m" is minutes, "mo" is 30 days and "y" is 365 days. "1d
     * 12h" gives 86,400,000 + 43,200,000 = 129,600,000, and "3mo" gives 7,776,000,000. Leftover
     * text ("1d and 2h"), a number too long for a long, or a zero total returns fallback, and the
     * arithmetic saturates at Long.MAX_VALUE.
     */
    private static long parseDurationMillis(String raw, long fallback){ if(raw==null)return fallback; String text=raw.trim().toLowerCase(Locale.ROOT).replace(",", " "); if(text.isBlank()||text.equals("perm")||text.equals("permanent")||text.equals("forever"))return fallback; Matcher m=Pattern.compile("(\\d+)\\s*(months?|mons?|mo|years?|yrs?|yr|y|weeks?|w|days?|d|hours?|hrs?|hr|h|minutes?|mins?|min|m|seconds?|secs?|sec|s)?").matcher(text); long total=0; int last=0; boolean any=false; while(m.find()){ String gap=text.substring(last,m.start()).trim(); if(!gap.isEmpty()&&!gap.equals("+"))return fallback; long amount; try{amount=Long.parseLong(m.group(1));}catch(NumberFormatException e) {return fallback;} String unit=m.group(2); long mult; if(unit==null||unit.isBlank()||unit.startsWith("s"))mult=1000L; else if(unit.equals("m")||unit.startsWith("min"))mult=60000L; else if(unit.startsWith("h"))mult=3600000L; else if(unit.startsWith("d"))mult=86400000L; else if(unit.startsWith("w"))mult=604800000L; else if(unit.equals("mo")||unit.startsWith("mon"))mult=2592000000L; else if(unit.startsWith("y")||unit.startsWith("yr"))mult=31536000000L; else return fallback; total = saturatingAdd(total, saturatingMultiply(amount,mult)); last=m.end(); any=true; } if(!any||!text.substring(last).trim().isEmpty())return fallback; return total>0?total:fallback; }
    /**
     * Adds with clamping, returning Long.MAX_VALUE or Long.MIN_VALUE where plain addition would
     * overflow.
     */
    private static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        if (right < 0L && left < Long.MIN_VALUE - right) return Long.MIN_VALUE;
        return left + right;
    }

    /**
     * Multiplies with clamping by sign: 36,500 × 86,400,000 fits, while 200,000,000,000 ×
     * 86,400,000 returns Long.MAX_VALUE.
     */
    private static long saturatingMultiply(long left, long right) {
        if (left == 0L || right == 0L) return 0L;
        if (left > 0L && right > 0L && left > Long.MAX_VALUE / right) return Long.MAX_VALUE;
        if (left < 0L && right < 0L && left < Long.MAX_VALUE / right) return Long.MAX_VALUE;
        if (left > 0L && right < 0L && right < Long.MIN_VALUE / left) return Long.MIN_VALUE;
        if (left < 0L && right > 0L && left < Long.MIN_VALUE / right) return Long.MIN_VALUE;
        return left * right;
    }
    /**
     * An unparseable or null value gives the fallback; callers pass 0 so a missing expiry reads as
     * permanent.
     */
    private static long parseLongSafe(String value, long fallback){ try{return Long.parseLong(value);}catch(Exception | LinkageError e){return fallback;} }
    /**
     * Non-positive values mean no expiry and print as "Never"; others print in the server's
     * default time zone.
     */
    static String formatDate(long value){ return value <= 0L ? "Never" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(value)); }
    /**
     * Rounds down to whole seconds, with at least 1 second. Seconds are shown only when there are
     * no days or hours, so 90,061,000 ms gives "1d 1h 1m" and 500 ms gives "1s".
     */
    static String formatRemaining(long millis){ if(millis<=0L)return "expired"; long s=Math.max(1L,millis/1000L); long d=s/86400L; s%=86400L; long h=s/3600L; s%=3600L; long m=s/60L; s%=60L; StringBuilder b=new StringBuilder(); if(d>0)b.append(d).append("d "); if(h>0)b.append(h).append("h "); if(m>0)b.append(m).append("m "); if(d==0&&h==0&&s>0)b.append(s).append("s"); return b.toString().trim(); }
    private static int parseInt(String value,int fallback){ try{return Integer.parseInt(value);}catch(Exception | LinkageError e){return fallback;} }
    /**
     * The code is the configured prefix, the current millis in uppercase base 36, and a random
     * 0..65534 in uppercase hex, joined by hyphens.
     */
    private static String newAppealCode(Object plugin){ return configString(plugin,"punishments.appeal.code-prefix","OP") + "-" + Long.toString(System.currentTimeMillis(),36).toUpperCase(Locale.ROOT) + "-" + Integer.toHexString(new Random().nextInt(65535)).toUpperCase(Locale.ROOT); }
    /**
     * No quoting is done: line breaks become spaces so the console command stays on one line.
     */
    private static String quoteIfNeeded(String value){ return value==null?"":value.replace("\n"," ").replace("\r"," "); }
    /**
     * If the plugin gives no data folder, a relative plugins/OmniPanel path under the working
     * directory is used.
     */
    private static File dataFolder(Object plugin){ try { return (File) call(plugin, "getDataFolder"); } catch (Exception | LinkageError e) { return new File("plugins/OmniPanel"); } }
    /**
     * A missing or unreadable file gives an empty Properties, so callers treat it as having no
     * records.
     */
    private static Properties loadProps(File file){ Properties p=new Properties(); try { if(file.exists()) try (FileInputStream in=new FileInputStream(file)){p.load(in);} } catch(Exception | LinkageError ignored){} return p; }
    /**
     * Rewrites the whole file from the in-memory set, creating parent folders first; write errors
     * are dropped.
     */
    private static void saveProps(Properties props,File file){ try { if(file.getParentFile()!=null)file.getParentFile().mkdirs(); try (FileOutputStream out=new FileOutputStream(file)){props.store(out,"OmniPanel");} } catch(Exception | LinkageError ignored) {} }
    /**
     * Reads getConfig().getLong(path, fallback), using fallback for a non-numeric result or a
     * failure.
     */
    private static long configLong(Object plugin,String path,long fallback){ try { Object v=call(call(plugin,"getConfig"),"getLong",new Class[]{String.class,long.class},new Object[]{path,fallback}); return v instanceof Number?((Number)v).longValue():fallback; } catch(Exception | LinkageError e) { return fallback; } }
    private static String configString(Object plugin,String path,String fallback){ try { Object v=call(call(plugin,"getConfig"),"getString",new Class[]{String.class,String.class},new Object[]{path,fallback}); return String.valueOf(v); } catch(Exception | LinkageError e) { return fallback; } }
    /**
     * Every '&' becomes the section sign, including any inside reasons entered by staff.
     */
    private static String color(String value){ return value==null?"":value.replace('&','§'); }
    /**
     * Removes each section sign followed by one colour or format code character (0-9, a-f, k-o or
     * r, in either case).
     */
    private static String stripColor(String value){ return value==null?"":value.replaceAll("§[0-9A-FK-ORa-fk-or]",""); }
    /**
     * Strips one pair of matching single or double quotes after trimming; a lone quote at one end
     * is kept.
     */
    private static String unquote(String value){ if(value==null)return ""; String v=value.trim(); if((v.startsWith("'")&&v.endsWith("'"))||(v.startsWith("\"")&&v.endsWith("\"")))return v.substring(1,v.length()-1); return v; }
    private static String safe(Throwable t){ return t==null?"unknown":t.getClass().getSimpleName()+": "+t.getMessage(); }
    /**
     * level is the Logger method name, "info" or "warning", called with the message.
     */
    private static void log(Object plugin,String level,String message){ try { call(call(plugin,"getLogger"),level,new Class[]{String.class},new Object[]{message}); } catch(Exception | LinkageError ignored) {} }

    /**
     * Menu target being resolved; name starts as "" so callers can test it with isBlank.
     */
    static final class Target { UUID uuid; String name = ""; }

    /**
     * A parsed punishment preset. The no-argument constructor's values are what a file-defined
     * preset keeps for any key it omits.
     */
    static final class Preset { String action="ban"; String duration="perm"; String reason="Rule violation"; Preset(){} Preset(String a,String d,String r){action=a;duration=d;reason=r;} }
    /**
     * One merged row of the ban listing. Target and kind are fixed, while reason, source, timing
     * and duration are updated as more sources report the same target.
     */
    static final class ActiveBan {
        final String target; final boolean ip; String reason; String source;
        long expires; long created; String duration;
        ActiveBan(String target, boolean ip, String reason, String source) {
            this(target, ip, reason, source, 0L, 0L, "perm");
        }
        ActiveBan(String target, boolean ip, String reason, String source, long expires, long created, String duration) {
            this.target = target == null ? "" : target; this.ip = ip;
            this.reason = reason == null ? "" : reason; this.source = source == null ? "" : source;
            this.expires = expires; this.created = created;
            // A blank duration becomes "timed" when an expiry exists, otherwise "perm".
            this.duration = duration == null || duration.isBlank() ? (expires > 0L ? "timed" : "perm") : duration;
        }
    }

    /**
     * Commands listed in a new staffmode.config.yml; the set's insertion order sets the order of
     * that list.
     */
    private static final Set<String> STAFFMODE_REQUIRED = new LinkedHashSet<>(Arrays.asList(
            "panel", "omni", "rank", "punish", "mute", "unmute", "warn", "checkhomes", "invsee", "gm", "gamemodefast",
            "heal", "repairitems", "flyspeed", "clear", "anticheat", "ac", "automod", "antilag", "lagcleaner",
            "case", "timeline", "trust", "watch", "voicegroup", "voicegroups", "voiceinspect",
            "broadcast", "chatclear", "mutechat", "discordbridge", "omnievent", "eventsetup"));
}
