/*
 * Adds moderation and protection behaviour to a plugin object entirely through reflection, with no
 * compile-time server types. install writes the starting files, binds the anticheat command,
 * registers HIGHEST-priority event listeners and starts a repeating task. Every event passes
 * through handleEvent, which chooses by class-name suffix between rank refresh bursts, the unmute
 * confirmation flow and container-lock checks. Punishments go through applyPunishment, which
 * writes to the server ban lists with console commands as a fallback and records metadata in
 * punishments.properties. Unbans and the periodic expiry sweep later mark those records inactive.
 * Nearly every step swallows Throwable, so failures show up as false results or silent no-ops
 * rather than exceptions.
 */
package yt.kingez341.omnipanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reflection-based runtime patch: native bans, punishment search, container lock enforcement,
 * rank visual refresh and unmute action handling.
 */
public final class RuntimeHardfix246 {
    /**
     * Plugin captured by install and read by the repeating task and by tab completion. It is
     * volatile so the write is visible to readers on any thread.
     */
    private static volatile Object pluginRef;
    /**
     * Set before any wiring is done, so a second install call does nothing even if the first one
     * failed partway.
     */
    private static volatile boolean installed;

    private RuntimeHardfix246() {}

    /**
     * Runs at most once and ignores a null plugin. Files are ensured first so the data folder
     * exists before listeners or the task read properties. The repeating task starts after 100
     * ticks and then repeats every 200 ticks, which is 5 s and then every 10 s at 20 ticks per
     * second. It runs the expiry sweep and then the rank refresh, each in its own try so one
     * failure cannot skip the other.
     */
    public static synchronized void install(Object plugin) {
        if (plugin == null || installed) return;
        installed = true;
        pluginRef = plugin;
        ensureFiles(plugin);
        bindPunishmentCommands(plugin);
        bindAntiCheatCommand(plugin);
        // Each registration is tried on its own. An event class absent on this server, such as the
        // Paper-only AsyncChatEvent, is skipped silently inside registerEvent.
        registerEvent(plugin, "org.bukkit.event.player.PlayerCommandPreprocessEvent");
        registerEvent(plugin, "org.bukkit.event.player.AsyncPlayerChatEvent");
        registerEvent(plugin, "io.papermc.paper.event.player.AsyncChatEvent");
        registerEvent(plugin, "org.bukkit.event.player.PlayerJoinEvent");
        registerEvent(plugin, "org.bukkit.event.inventory.InventoryClickEvent");
        registerEvent(plugin, "org.bukkit.event.player.PlayerInteractEvent");
        registerEvent(plugin, "org.bukkit.event.block.BlockBreakEvent");
        scheduleRepeating(plugin, new Runnable() { public void run() { try { expireTempBans(pluginRef); } catch (Throwable ignored) {} try { refreshAllRankVisuals(pluginRef); } catch (Throwable ignored) {} } }, 100L, 200L);
        log(plugin, "info", "RuntimeHardfix246 installed: native bans, punishment search, lockbox hardening, rank visual sync, unmute/action hardfix.");
    }

    /**
     * For each of the anticheat and ac commands that the plugin defines, replaces the executor
     * with a proxy. Senders without omnipanel.owner.bypass get a refusal, and others get a fixed
     * status text. Both paths return true, so Bukkit never prints the command's usage line. A
     * command the plugin does not define returns null from getCommand and is skipped.
     */
    private static void bindAntiCheatCommand(Object plugin) {
        for (String name : Arrays.asList("anticheat", "ac")) {
            try {
                Object command = call(plugin, "getCommand", new Class[]{String.class}, new Object[]{name});
                if (command == null) continue;
                Class<?> executorType = Class.forName("org.bukkit.command.CommandExecutor");
                // CommandExecutor is only known by name at runtime, so the executor is a JDK proxy
                // over that interface.
                Object executor = Proxy.newProxyInstance(RuntimeHardfix246.class.getClassLoader(), new Class<?>[]{executorType}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (!"onCommand".equals(m.getName())) return null;
                        Object sender = a != null && a.length > 0 ? a[0] : null;
                        if (!hasOwnerBypass(sender)) {
                            send(sender, "&cAnti-Cheat controls are owner-only. OP does not bypass this.");
                            return true;
                        }
                        send(sender, "&b&lOmniPanel Anti-Cheat");
                        send(sender, "&7Access: &aOwner bypass confirmed");
                        send(sender, "&7Punishments now write through Minecraft's real ban lists.");
                        send(sender, "&7Config: &fplugins/OmniPanel/anticheat.config.yml");
                        return true;
                    }
                });
                call(command, "setExecutor", new Class[]{executorType}, new Object[]{executor});
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Tab completion for the punishment aliases. For /punish, the first argument completes to
     * online names and the second to preset ids that start with the lowercased text, sorted and
     * capped at 40. Later arguments complete to nothing. For ban, tempban, unban and pardon
     * (compared case-sensitively), only the first argument completes. Any error gives an empty
     * list. Example with the default presets: "/punish Steve x" offers only xray.
     */
    static List<String> punishmentTabs(String alias, String[] args) {
        try {
            if (args == null) args = new String[0];
            if ("punish".equalsIgnoreCase(alias)) {
                if (args.length == 1) return onlineNames(args[0]);
                if (args.length == 2) {
                    ArrayList<String> out = new ArrayList<String>();
                    // Uses pluginRef rather than a plugin parameter. Before install it is null, so
                    // dataFolder falls back to its default path.
                    for (String k : loadPresets(pluginRef).keySet()) if (k.startsWith(args[1].toLowerCase(Locale.ROOT))) out.add(k);
                    Collections.sort(out);
                    return out.size() > 40 ? out.subList(0, 40) : out;
                }
                return Collections.emptyList();
            }
            if (args.length == 1 && (alias.equals("ban") || alias.equals("tempban") || alias.equals("unban") || alias.equals("pardon"))) {
                return onlineNames(args[0]);
            }
        } catch (Throwable ignored) {}
        return Collections.emptyList();
    }

    /**
     * Shared entry point for every punishment alias. The sender passes if it holds any of four
     * permission nodes, one of which is omnipanel.<alias>. A null sender passes outright through
     * hasAny. The method always returns true, so Bukkit never prints usage text, and an alias that
     * matches no branch ends silently. Any Throwable is shown to the sender and logged as a
     * warning instead of propagating.
     */
    static boolean handlePunishmentCommand(Object plugin, Object sender, String alias, String[] args) {
        if (args == null) args = new String[0];
        // Lowercased once, so the branch tests and the omnipanel.<alias> permission node all use
        // the same form, for example BAN becomes ban.
        String a = alias.toLowerCase(Locale.ROOT);
        try {
            if (!hasAny(sender, "omnipanel.punish", "omnipanel." + a, "omnipanel.admin", "omnipanel.owner.bypass")) {
                send(sender, "&cNo permission for this punishment command."); return true;
            }
            if ("punish".equals(a)) {
                if (args.length == 0) {
                    send(sender, "&eUse: &f/punish <player> <preset> [extra reason]");
                    send(sender, "&7Search: &f/punish search <player> &8| &7Presets: &f/punish list");
                    return true;
                }
                // The list/presets and search/history keywords are checked before args[0] is
                // treated as a player name, so those words always act as subcommands.
                if (args[0].equalsIgnoreCase("list") || args[0].equalsIgnoreCase("presets")) {
                    ArrayList<String> names = new ArrayList<String>(loadPresets(plugin).keySet()); Collections.sort(names);
                    send(sender, "&bPunish presets &8(&f" + names.size() + "&8)&7: &f" + joinLimit(names, 80)); return true;
                }
                if (args[0].equalsIgnoreCase("search") || args[0].equalsIgnoreCase("history")) {
                    if (args.length < 2) { send(sender, "&eUse: &f/punish search <player>"); return true; }
                    showPunishmentSearch(plugin, sender, args[1]); return true;
                }
                if (args.length < 2) { send(sender, "&eUse: &f/punish <player> <preset> [extra reason]"); return true; }
                String target = cleanName(args[0]);
                // Preset ids are lowercased and hyphens become underscores to match loadPresets
                // keys, for example Ban-Evasion becomes ban_evasion.
                String presetId = args[1].toLowerCase(Locale.ROOT).replace('-', '_');
                Preset preset = loadPresets(plugin).get(presetId);
                if (preset == null) { send(sender, "&cUnknown preset &f" + presetId + "&c. Use &f/punish list&c."); return true; }
                String extra = args.length > 2 ? join(args, 2) : "";
                // Extra words follow the preset reason after " | ". Example: preset xray with the
                // extra words "seen twice" gives "Cheating: X-Ray | seen twice".
                String reason = preset.reason + (extra.isBlank() ? "" : " | " + extra);
                // Presets are applied through PunishmentSystem.apply rather than applyPunishment,
                // and the preset id is passed as the last argument.
                PunishmentSystem.apply(sender, target, preset.action, preset.duration, reason, presetId);
                return true;
            }
            if ("ban".equals(a)) {
                if (args.length < 1) { send(sender, "&eUse: &f/ban <player> [reason]"); return true; }
                // The action "ban" with duration "perm" leaves applyPunishment without an expiry,
                // so it takes the permanent profile-ban path.
                String reason = args.length > 1 ? join(args, 1) : "Banned by OmniPanel";
                PunishResult r = applyPunishment(plugin, sender, cleanName(args[0]), "ban", "perm", reason, "manual-ban");
                send(sender, r.ok ? "&aBanned &f" + cleanName(args[0]) : "&cBan failed: &7" + r.message); return true;
            }
            if ("tempban".equals(a)) {
                if (args.length < 2) { send(sender, "&eUse: &f/tempban <player> <time> [reason]"); return true; }
                String reason = args.length > 2 ? join(args, 2) : "Temporarily banned by OmniPanel";
                // The raw time token becomes the duration. For example, "3d12h" parses to
                // 302400000 ms, and a token with no digits falls back to seven days inside
                // applyPunishment.
                PunishResult r = applyPunishment(plugin, sender, cleanName(args[0]), "tempban", args[1], reason, "manual-tempban");
                send(sender, r.ok ? "&aTemp-banned &f" + cleanName(args[0]) + " &7for &f" + args[1] : "&cTempban failed: &7" + r.message); return true;
            }
            if ("banip".equals(a)) {
                if (args.length < 1) { send(sender, "&eUse: &f/banip <ip|onlinePlayer> [reason]"); return true; }
                String reason = args.length > 1 ? join(args, 1) : "IP banned by OmniPanel";
                // cleanName keeps dots and colons, so an IPv4 or IPv6 literal survives intact.
                // resolveIp then either uses it as given or looks up the named online player's
                // address.
                PunishResult r = applyPunishment(plugin, sender, cleanName(args[0]), "ipban", "perm", reason, "manual-ipban");
                send(sender, r.ok ? "&aIP-ban applied for &f" + args[0] : "&cIP-ban failed: &7" + r.message); return true;
            }
            if ("unban".equals(a) || "pardon".equals(a)) {
                if (args.length < 1) { send(sender, "&eUse: &f/unban <player|ip>"); return true; }
                // unbanTarget decides from the cleaned text alone whether to treat it as an
                // address or as a player name.
                PunishResult r = unbanTarget(plugin, cleanName(args[0]), sender);
                send(sender, r.ok ? "&aUnbanned &f" + args[0] + " &7(player/IP lookup complete)." : "&cUnban failed: &7" + r.message); return true;
            }
        } catch (Throwable t) {
            send(sender, "&cPunishment command failed safely: &7" + safe(t));
            log(plugin, "warning", "Punishment command failed: " + safe(t));
        }
        return true;
    }

    /**
     * Normalizes the action by lowercasing it and dropping underscores and hyphens, so "temp-ban"
     * becomes "tempban". It then picks one branch by substring in this order: "ip", then "mute" or
     * "silence", then "kick" without "ban", and otherwise a profile ban. An online target with
     * owner bypass is refused before any change is made. Each branch that goes on writes a record
     * with a fresh appeal code, and the record's active flag is the success of that branch's ban
     * or mute step.
     */
    private static PunishResult applyPunishment(Object plugin, Object sender, String rawTarget, String action, String duration, String reason, String preset) {
        String target = cleanName(rawTarget);
        String type = action == null ? "ban" : action.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        if (target.isBlank()) return PunishResult.fail("No target.");
        Object online = playerExact(target);
        if (online != null && hasOwnerBypass(online)) return PunishResult.fail("Target has owner bypass and cannot be punished.");
        String code = newAppealCode();
        Date expires = null;
        // An expiry is set for any temp action and for any duration other than perm or permanent,
        // with a minimum of one minute. Examples: "30s" becomes 60000 ms, "2h" becomes 7200000 ms,
        // and a token with no digits becomes seven days. With a temp action and a null duration,
        // parseDurationMillis returns 0, so the minimum applies.
        if (type.contains("temp") || (duration != null && !duration.equalsIgnoreCase("perm") && !duration.equalsIgnoreCase("permanent"))) {
            long ms = parseDurationMillis(duration, 7L * 24L * 60L * 60L * 1000L);
            expires = new Date(System.currentTimeMillis() + Math.max(60_000L, ms));
        }
        // The kick text is built before branching, so the IP, kick and ban paths all show the same
        // reason, appeal code and expiry.
        String kickMessage = banScreen(plugin, reason, code, expires);
        if (type.contains("ip")) {
            String ip = resolveIp(target);
            if (ip == null || ip.isBlank()) return PunishResult.fail("Could not resolve IP. Use an IP or an online player.");
            // sourceName uses the sender's name, or "OmniPanel" when the sender is null.
            boolean native1 = addIpBanNative(ip, reason, expires, sourceName(sender));
            if (!native1) {
                // Fallback through the console command when the native ban list call fails.
                native1 = dispatchConsole("ban-ip " + ip + " " + reason);
            }
            // The kick runs whether or not the ban was written. When the target was given as an
            // address, online is null and nobody is kicked.
            kickIfOnline(online, kickMessage);
            // The address is stored in the record so that lookupRecordedIps can later link it to
            // the name and the expiry sweep can lift it as an IP ban.
            recordPunishment(plugin, target, ip, type, duration, reason, preset, code, expires, native1);
            return native1 ? PunishResult.ok(target + " IP-banned. Appeal code " + code) : PunishResult.fail("Native IP ban failed.");
        }
        if (type.contains("mute") || type.contains("silence")) {
            // The mute is stored in mutes.properties, keyed by lowercased name, and its success
            // becomes the record's active flag.
            boolean ok = applyMute(plugin, target, reason, expires, code);
            recordPunishment(plugin, target, "", type, duration, reason, preset, code, expires, ok);
            return ok ? PunishResult.ok(target + " muted. Appeal code " + code) : PunishResult.fail("Mute failed.");
        }
        // An action containing both kick and ban falls through to the ban branch below.
        if (type.contains("kick") && !type.contains("ban")) {
            kickIfOnline(online, kickMessage);
            recordPunishment(plugin, target, "", type, duration, reason, preset, code, expires, true);
            return PunishResult.ok(target + " kicked. Appeal code " + code);
        }
        // The profile ban is tried first. On failure, console fallbacks run in order and stop at
        // the first one that reports success. A permanent ban tries minecraft:ban and then ban. A
        // timed ban tries tempban with the raw duration and then the same two commands, which
        // carry no duration.
        boolean native1 = addProfileBanNative(target, reason, expires, sourceName(sender));
        if (!native1 && expires == null) native1 = dispatchConsole("minecraft:ban " + target + " " + reason) || dispatchConsole("ban " + target + " " + reason);
        if (!native1 && expires != null) native1 = dispatchConsole("tempban " + target + " " + duration + " " + reason) || dispatchConsole("minecraft:ban " + target + " " + reason) || dispatchConsole("ban " + target + " " + reason);
        if (online != null) kickIfOnline(online, kickMessage);
        // The stored action is derived from the expiry, so every action that reaches this branch
        // is recorded as either ban or tempban.
        recordPunishment(plugin, target, "", expires == null ? "ban" : "tempban", duration, reason, preset, code, expires, native1);
        return native1 ? PunishResult.ok(target + " banned via Minecraft ban list. Appeal code " + code) : PunishResult.fail("Native profile ban failed.");
    }

    /**
     * Scans the ban list's class hierarchy for a four-argument addBan whose first parameter
     * accepts the resolved profile, or failing that a String. It calls the first match with the
     * reason, expiry and source. For each candidate the profile is preferred over the name, but
     * which candidate comes first depends on reflection order. Returns true once a call completes,
     * and false when the list is missing, no overload fits, or the call throws.
     */
    private static boolean addProfileBanNative(String target, String reason, Date expires, String source) {
        try {
            Object profile = profileFor(target);
            Object list = profileBanList();
            if (list == null) return false;
            for (Method m : allMethods(list.getClass())) {
                if (!m.getName().equals("addBan") || m.getParameterTypes().length != 4) continue;
                Class<?> p0 = m.getParameterTypes()[0];
                Object first = null;
                if (profile != null && p0.isInstance(profile)) first = profile;
                else if (p0 == String.class) first = target;
                if (first == null) continue;
                // The concrete list class may not be public, and reflective calls on such a class
                // need access enabled even for a public method.
                m.setAccessible(true);
                m.invoke(list, first, reason, expires, source);
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Uses the same overload search as addProfileBanNative, but offers an InetAddress first and
     * the address text second. getByName resolves the text before the search. If it throws, the
     * method returns false, so the caller falls back to console ban-ip.
     */
    private static boolean addIpBanNative(String ip, String reason, Date expires, String source) {
        try {
            Object list = ipBanList();
            if (list == null) return false;
            InetAddress addr = InetAddress.getByName(ip);
            for (Method m : allMethods(list.getClass())) {
                if (!m.getName().equals("addBan") || m.getParameterTypes().length != 4) continue;
                Class<?> p0 = m.getParameterTypes()[0];
                Object first = null;
                if (p0.isInstance(addr)) first = addr;
                else if (p0 == String.class) first = ip;
                if (first == null) continue;
                m.setAccessible(true);
                m.invoke(list, first, reason, expires, source);
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Addresses go straight to unbanIp. For a name, every one-argument pardon overload on the
     * profile list is invoked, not only the first. Console pardon commands follow, then IP bans
     * recorded for that name are lifted, and the name's records are marked inactive. The result is
     * success if any step reported success.
     */
    private static PunishResult unbanTarget(Object plugin, String target, Object sender) {
        boolean any = false;
        if (looksLikeIp(target)) return unbanIp(plugin, target, sender);
        try {
            Object profile = profileFor(target);
            Object list = profileBanList();
            if (list != null) {
                for (Method m : allMethods(list.getClass())) {
                    if (m.getName().equals("pardon") && m.getParameterTypes().length == 1) {
                        Class<?> p0 = m.getParameterTypes()[0];
                        Object first = null;
                        if (profile != null && p0.isInstance(profile)) first = profile;
                        else if (p0 == String.class) first = target;
                        if (first == null) continue;
                        m.setAccessible(true);
                        m.invoke(list, first);
                        any = true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        // The console pardon runs even after a native pardon. The plain pardon form runs only if
        // minecraft:pardon did not report success.
        if (dispatchConsole("minecraft:pardon " + target) || dispatchConsole("pardon " + target) || any) any = true;
        // Also lift IP bans recorded for this target.
        for (String ip : lookupRecordedIps(plugin, target)) {
            try { if (unbanIp(plugin, ip, sender).ok) any = true; } catch (Throwable ignored) {}
        }
        removeActivePunishment(plugin, target);
        return any ? PunishResult.ok("unbanned") : PunishResult.fail("Could not find/unban player or linked IP in Minecraft ban list.");
    }

    /**
     * Collects the distinct, non-blank addresses from every record whose target equals the name,
     * ignoring case. Example: the key "p.123.45.target" gives the prefix "p.123.45" by cutting the
     * 7 characters of ".target", and the address is then read from "p.123.45.ip".
     */
    private static List<String> lookupRecordedIps(Object plugin, String target) {
        ArrayList<String> out = new ArrayList<String>();
        try {
            Properties p = loadProps(new File(dataFolder(plugin), "punishments.properties"));
            for (String key : p.stringPropertyNames()) {
                if (!key.endsWith(".target")) continue;
                if (!p.getProperty(key, "").equalsIgnoreCase(target)) continue;
                String prefix = key.substring(0, key.length() - 7);
                String ip = p.getProperty(prefix + ".ip", "");
                if (!ip.isBlank() && !out.contains(ip)) out.add(ip);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Invokes every one-argument pardon on the IP list, giving each an InetAddress or the address
     * text. It then tries console pardon-ip in both forms and marks every record whose target or
     * ip equals the address as inactive. Success means any of these steps reported success.
     */
    private static PunishResult unbanIp(Object plugin, String ip, Object sender) {
        boolean any = false;
        try {
            Object list = ipBanList();
            if (list != null) {
                InetAddress addr = InetAddress.getByName(ip);
                for (Method m : allMethods(list.getClass())) {
                    if (m.getName().equals("pardon") && m.getParameterTypes().length == 1) {
                        Class<?> p0 = m.getParameterTypes()[0];
                        Object first = null;
                        if (p0.isInstance(addr)) first = addr;
                        else if (p0 == String.class) first = ip;
                        if (first == null) continue;
                        m.setAccessible(true);
                        m.invoke(list, first);
                        any = true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (dispatchConsole("minecraft:pardon-ip " + ip) || dispatchConsole("pardon-ip " + ip) || any) any = true;
        removeActivePunishment(plugin, ip);
        return any ? PunishResult.ok("ip unbanned") : PunishResult.fail("Could not find/unban IP in Minecraft ban list.");
    }

    private static Object profileBanList() throws Exception {
        return banList("PROFILE", "NAME");
    }

    private static Object ipBanList() throws Exception {
        return banList("IP");
    }

    /**
     * Calls Bukkit.getBanList with each named BanList.Type in turn and returns the first non-null
     * list. A name missing from the enum throws inside the loop and is skipped, so for profile
     * lists NAME is used only when PROFILE is absent or yields null.
     */
    private static Object banList(String... typeNames) throws Exception {
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        Class<?> type = Class.forName("org.bukkit.BanList$Type");
        Method m = bukkit.getMethod("getBanList", type);
        for (String n : typeNames) {
            try { Object out = m.invoke(null, Enum.valueOf((Class<Enum>) type.asSubclass(Enum.class), n)); if (out != null) return out; } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Tries, in order: an online player's own profile, the offline player's profile, a profile
     * built from the offline player's UUID and the name, and a profile built from the name alone.
     * Returns null when getOfflinePlayer throws or when the chosen createProfile route yields
     * nothing.
     */
    private static Object profileFor(String name) {
        try {
            Object online = playerExact(name);
            if (online != null) {
                for (String methodName : Arrays.asList("getPlayerProfile", "getProfile")) {
                    try { Object p = call(online, methodName); if (p != null) return p; } catch (Throwable ignored) {}
                }
            }
            Object offline = call(Class.forName("org.bukkit.Bukkit"), "getOfflinePlayer", new Class[]{String.class}, new Object[]{name});
            if (offline != null) {
                for (String methodName : Arrays.asList("getPlayerProfile", "getProfile")) {
                    try { Object p = call(offline, methodName); if (p != null) return p; } catch (Throwable ignored) {}
                }
                try {
                    Object uuid = call(offline, "getUniqueId");
                    return createProfile(uuid, name);
                } catch (Throwable ignored) {}
            }
            return createProfile(null, name);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Uses the first Bukkit.createProfile overload found that takes either (uuid, String) or a
     * single String. A null uuid is passed through unchanged to the two-argument form.
     */
    private static Object createProfile(Object uuid, String name) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            for (Method m : bukkit.getMethods()) {
                if (!m.getName().equals("createProfile")) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length == 2 && (pt[1] == String.class || pt[1].getName().equals("java.lang.String"))) { m.setAccessible(true); return m.invoke(null, uuid, name); }
                if (pt.length == 1 && pt[0] == String.class) { m.setAccessible(true); return m.invoke(null, name); }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Overwrites any earlier mute stored under the same lowercased name. An expiry of 0 means
     * permanent, the same convention used in punishments.properties. The online target is told the
     * reason and the appeal code. Returns false only when something before the return throws.
     * saveProps handles its own write errors internally.
     */
    private static boolean applyMute(Object plugin, String target, String reason, Date expires, String code) {
        try {
            Properties p = loadProps(new File(dataFolder(plugin), "mutes.properties"));
            String key = target.toLowerCase(Locale.ROOT);
            p.setProperty(key + ".name", target);
            p.setProperty(key + ".reason", reason);
            p.setProperty(key + ".appeal", code);
            p.setProperty(key + ".expires", expires == null ? "0" : String.valueOf(expires.getTime()));
            saveProps(p, new File(dataFolder(plugin), "mutes.properties"));
            Object online = playerExact(target);
            if (online != null) send(online, "&cYou have been muted. &7Reason: &f" + reason + " &7Appeal: &f" + code);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Sweeps records whose expiry has passed and that are still active; a missing active key
     * counts as true. A record with an address is lifted as an IP ban, otherwise a ban record is
     * lifted by target name; mute and kick records are only marked inactive.
     * Records with expiry 0 are permanent and never touched. A swept record is marked inactive
     * even if the unban itself failed.
     */
    private static void expireTempBans(Object plugin) {
        try {
            File pf = new File(dataFolder(plugin), "punishments.properties");
            Properties p = loadProps(pf);
            long now = System.currentTimeMillis();
            boolean changed = false;
            HashSet<String> keys = new HashSet<String>();
            // Each record is identified by its key prefix, found by cutting ".target" off a target
            // key.
            for (String k : p.stringPropertyNames()) if (k.endsWith(".target")) keys.add(k.substring(0, k.length() - 7));
            for (String prefix : keys) {
                // A missing or non-numeric expiry parses as 0 and is treated as permanent.
                long exp = parseLong(p.getProperty(prefix + ".expires", "0"), 0L);
                String active = p.getProperty(prefix + ".active", "true");
                if (exp > 0 && exp <= now && Boolean.parseBoolean(active)) {
                    String target = p.getProperty(prefix + ".target", "");
                    String ip = p.getProperty(prefix + ".ip", "");
                    String action = p.getProperty(prefix + ".action", "").toLowerCase(Locale.ROOT);
                    p.setProperty(prefix + ".active", "false");
                    p.setProperty(prefix + ".expired", String.valueOf(now));
                    // The inactive mark is written before the unban calls. Those calls reload and
                    // rewrite the same file, so a mark that existed only in memory would be lost
                    // when the file is read again below.
                    saveProps(p, pf);
                    // These calls save the same properties file themselves, so it is read again
                    // afterwards.
                    if (!ip.isBlank()) unbanIp(plugin, ip, null);
                    else if (!target.isBlank() && action.contains("ban")) unbanTarget(plugin, target, null);
                    p = loadProps(pf);
                    changed = true;
                }
            }
            if (changed) saveProps(p, pf);
        } catch (Throwable ignored) {}
    }

    /**
     * Adds one record under the key "p.<millis>.<random 0..99998>". The random part separates
     * records written in the same millisecond in most cases. Null fields become empty strings, and
     * an expiry of 0 marks a permanent punishment. active stores the success flag, so a failed ban
     * is still recorded but is never picked up by the expiry sweep.
     */
    private static void recordPunishment(Object plugin, String target, String ip, String action, String duration, String reason, String preset, String code, Date expires, boolean native1) {
        try {
            File f = new File(dataFolder(plugin), "punishments.properties");
            Properties p = loadProps(f);
            String key = "p." + System.currentTimeMillis() + "." + Math.abs(new Random().nextInt(99999));
            p.setProperty(key + ".target", target == null ? "" : target);
            p.setProperty(key + ".ip", ip == null ? "" : ip);
            p.setProperty(key + ".action", action == null ? "" : action);
            p.setProperty(key + ".duration", duration == null ? "" : duration);
            p.setProperty(key + ".reason", reason == null ? "" : reason);
            p.setProperty(key + ".preset", preset == null ? "" : preset);
            p.setProperty(key + ".appeal", code == null ? "" : code);
            p.setProperty(key + ".created", String.valueOf(System.currentTimeMillis()));
            p.setProperty(key + ".expires", expires == null ? "0" : String.valueOf(expires.getTime()));
            p.setProperty(key + ".active", String.valueOf(native1));
            p.setProperty(key + ".native-ban-list", "true");
            saveProps(p, f);
        } catch (Throwable ignored) {}
    }

    /**
     * Compares the query, ignoring case, with every .target and .ip value, and marks each matching
     * record inactive with an unbanned timestamp. The prefix is cut at the last dot, so this works
     * for both kinds of key. The file is saved only when something changed.
     */
    private static void removeActivePunishment(Object plugin, String query) {
        try {
            File f = new File(dataFolder(plugin), "punishments.properties");
            Properties p = loadProps(f);
            boolean changed = false;
            String q = query.toLowerCase(Locale.ROOT);
            for (String k : new ArrayList<String>(p.stringPropertyNames())) {
                if (!(k.endsWith(".target") || k.endsWith(".ip"))) continue;
                if (!(p.getProperty(k, "").equalsIgnoreCase(q) || p.getProperty(k, "").equalsIgnoreCase(query))) continue;
                String prefix = k.substring(0, k.lastIndexOf('.'));
                p.setProperty(prefix + ".active", "false");
                p.setProperty(prefix + ".unbanned", String.valueOf(System.currentTimeMillis()));
                changed = true;
            }
            if (changed) saveProps(p, f);
        } catch (Throwable ignored) {}
    }

    private static void showPunishmentSearch(Object plugin, Object sender, String query) {
        try {
            Properties p = loadProps(new File(dataFolder(plugin), "punishments.properties"));
            String q = query.toLowerCase(Locale.ROOT);
            ArrayList<String> lines = new ArrayList<String>();
            for (String k : p.stringPropertyNames()) {
                if (!k.endsWith(".target")) continue;
                String prefix = k.substring(0, k.length() - 7);
                String target = p.getProperty(k, "");
                String ip = p.getProperty(prefix + ".ip", "");
                if (!target.toLowerCase(Locale.ROOT).contains(q) && !ip.toLowerCase(Locale.ROOT).contains(q)) continue;
                lines.add("&7- &f" + target + " &8| &c" + p.getProperty(prefix + ".action", "?") + " &8| &7" + p.getProperty(prefix + ".reason", "") + " &8| &e" + p.getProperty(prefix + ".appeal", ""));
            }
            send(sender, "&bPunishment search for &f" + query + " &8(&f" + lines.size() + "&8)");
            int max = Math.min(8, lines.size());
            for (int i = Math.max(0, lines.size() - max); i < lines.size(); i++) send(sender, lines.get(i));
            if (lines.isEmpty()) send(sender, "&7No OmniPanel punishment metadata found. Native bans may still exist in Minecraft ban list.");
        } catch (Throwable t) { send(sender, "&cPunishment search failed safely."); }
    }

    /**
     * The appeal link comes from the plugin config with a built-in default. The expiry is
     * formatted in the server's default time zone, and & codes are turned into section signs.
     */
    private static String banScreen(Object plugin, String reason, String code, Date expires) {
        String discord = configString(plugin, "punishments.appeal.discord", "https://discord.example/invite/appeals");
        return color("&c&lYou are banned from this server\n\n&7Reason: &f" + reason + "\n&7Appeal Code: &e" + code + "\n&7Expires: &f" + (expires == null ? "Permanent" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expires)) + "\n\n&9Discord: &f" + discord);
    }

    /**
     * Parses presets with a small line reader rather than a YAML library. It reads
     * punish.config.yml, or else punishments.config.yml, and ignores lines before a "presets:"
     * line. A line indented exactly two spaces and ending in ":" starts a preset, with its id
     * lowercased. Lines indented four spaces as "key: value" set action, duration or reason, with
     * surrounding quotes removed. Tabs count as two spaces. Fields not given keep the Preset
     * defaults. If nothing is read or reading fails, the built-in presets are used.
     */
    private static Map<String, Preset> loadPresets(Object plugin) {
        LinkedHashMap<String, Preset> presets = new LinkedHashMap<String, Preset>();
        try {
            File f = new File(dataFolder(plugin), "punish.config.yml");
            if (!f.exists()) f = new File(dataFolder(plugin), "punishments.config.yml");
            if (!f.exists()) return defaultPresets();
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line; boolean inPresets = false; String current = null; Preset curP = null;
            while ((line = br.readLine()) != null) {
                line = line.replace("\t", "  ");
                String t = line.trim(); if (t.isEmpty() || t.startsWith("#")) continue;
                if (t.equals("presets:")) { inPresets = true; continue; }
                if (!inPresets) continue;
                if (line.startsWith("  ") && !line.startsWith("    ") && t.endsWith(":")) {
                    if (current != null && curP != null) presets.put(current, curP);
                    current = t.substring(0, t.length() - 1).toLowerCase(Locale.ROOT); curP = new Preset(); continue;
                }
                if (current != null && curP != null && line.startsWith("    ") && t.contains(":")) {
                    int idx = t.indexOf(':'); String k = t.substring(0, idx).trim(); String v = unquote(t.substring(idx + 1).trim());
                    if (k.equalsIgnoreCase("action")) curP.action = v;
                    else if (k.equalsIgnoreCase("duration")) curP.duration = v;
                    else if (k.equalsIgnoreCase("reason")) curP.reason = v;
                }
            }
            br.close(); if (current != null && curP != null) presets.put(current, curP);
        } catch (Throwable ignored) {}
        if (presets.isEmpty()) presets.putAll(defaultPresets());
        return presets;
    }

    /**
     * Built-in presets used when no config yields any. The ids are lowercase with underscores,
     * matching the normalization in handlePunishmentCommand.
     */
    private static Map<String, Preset> defaultPresets() {
        LinkedHashMap<String, Preset> out = new LinkedHashMap<String, Preset>();
        out.put("xray", new Preset("tempban", "14d", "Cheating: X-Ray"));
        out.put("esp", new Preset("tempban", "14d", "Cheating: ESP"));
        out.put("killaura", new Preset("tempban", "30d", "Cheating: Kill Aura"));
        out.put("ban_evasion", new Preset("ban", "perm", "Ban evasion"));
        out.put("dupe", new Preset("ban", "perm", "Duplication exploit"));
        out.put("griefing", new Preset("tempban", "14d", "Griefing / damaging another player build"));
        out.put("stealing", new Preset("tempban", "7d", "Stealing from another player"));
        out.put("team_grief", new Preset("tempban", "21d", "Team griefing / inside griefing"));
        out.put("racism", new Preset("ipban", "90d", "Racism / hate speech"));
        out.put("hate_speech", new Preset("ipban", "90d", "Hate speech / discriminatory abuse"));
        out.put("slurs", new Preset("tempban", "30d", "Slurs / discriminatory language"));
        return out;
    }

    /**
     * Single entry point for every registered event, chosen by the suffix of the event class's
     * simple name. Punishment and /rank commands schedule refresh bursts for all online players,
     * and /anticheat is cancelled for non-owners. Chat and join events refresh the speaking or
     * joining player. Inventory clicks handle the unmute action and rank menus. Interact and break
     * events go to the container-lock check.
     */
    private static void handleEvent(Object plugin, Object e) {
        try {
            if (e == null) return;
            String n = e.getClass().getSimpleName();
            if (n.endsWith("PlayerCommandPreprocessEvent")) {
                Object player = call(e, "getPlayer"); String msg = String.valueOf(call(e, "getMessage"));
                String low = msg == null ? "" : msg.toLowerCase(Locale.ROOT);
                if (low.startsWith("/rank ")) scheduleRankRefreshBursts(plugin, null);
                if (low.startsWith("/punish ") || low.startsWith("/ban ") || low.startsWith("/tempban ") || low.startsWith("/unban ") || low.startsWith("/pardon ") || low.startsWith("/banip ")) scheduleRankRefreshBursts(plugin, null);
                // "/anticheat" matches with or without arguments, while "/ac" matches only when
                // followed by a space. The executor bound in bindAntiCheatCommand also refuses
                // non-owners.
                if (low.startsWith("/anticheat") || low.startsWith("/ac ")) {
                    if (!hasOwnerBypass(player)) { cancel(e); send(player, "&cAnti-Cheat controls are owner-only. OP does not bypass this."); }
                    return;
                }
                return;
            }
            if (n.endsWith("AsyncPlayerChatEvent") || n.endsWith("AsyncChatEvent")) {
                Object p = null; try { p = call(e, "getPlayer"); } catch (Throwable ignored) {}
                if (p != null) scheduleRankRefreshBursts(plugin, p);
                return;
            }
            if (n.endsWith("PlayerJoinEvent")) { scheduleRankRefreshBursts(plugin, call(e, "getPlayer")); return; }
            if (n.endsWith("InventoryClickEvent")) {
                String title = viewTitle(e); int raw = rawSlot(e); Object clicker = null; try { clicker = call(e, "getWhoClicked"); } catch (Throwable ignored) {}
                String lowTitle = title == null ? "" : title.toLowerCase(Locale.ROOT);
                String itemName = itemName(call(e, "getCurrentItem")).toLowerCase(Locale.ROOT);
                // A matching click is cancelled first. handlePlayerActionsUnmute returns true on
                // every path, so the checks below never run for such a click.
                if (isUnmutePlayerActionClick(lowTitle, itemName, raw)) { cancel(e); if (handlePlayerActionsUnmute(plugin, clicker)) return; }
                // A click on slot 22 of a mute menu, other than an unmute menu, is left alone and
                // does not trigger a rank refresh.
                if (lowTitle.contains("mute") && !lowTitle.contains("unmute") && raw == 22) { return; }
                if (title.toLowerCase(Locale.ROOT).contains("rank")) scheduleRankRefreshBursts(plugin, null);
                return;
            }
            if (n.endsWith("PlayerInteractEvent")) { hardenLockedContainerEvent(plugin, e, true); return; }
            if (n.endsWith("BlockBreakEvent")) { hardenLockedContainerEvent(plugin, e, false); return; }
        } catch (Throwable ignored) {}
    }

    private static String itemName(Object item) { try { if (item == null) return ""; Object meta = call(item, "getItemMeta"); if (meta == null) return ""; Object dn = null; try { dn = call(meta, "getDisplayName"); } catch (Throwable ignored) {} return stripColor(String.valueOf(dn == null ? "" : dn)); } catch (Throwable ignored) { return ""; } }

    private static int rawSlot(Object e) { try { Object r = call(e, "getRawSlot"); return r instanceof Number ? ((Number) r).intValue() : -1; } catch (Throwable ignored) { return -1; } }

    /**
     * Returns true for any click on slot 22 of a player or staff actions menu, and for an
     * unmute-named item in such a menu. Outside those menus it also returns true for an
     * unmute-named item, unless the title contains "mute duration" or equals "mute". Example:
     * title "actions for steve" with slot 22 gives true whatever the item is.
     */
    private static boolean isUnmutePlayerActionClick(String guiTitle, String itemName, int raw) {
        String guiTitleLower = guiTitle == null ? "" : guiTitle.toLowerCase(Locale.ROOT);
        String itemNameLower = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        boolean playerActions = guiTitleLower.contains("player actions") || guiTitleLower.contains("staff actions") || guiTitleLower.contains("player action") || guiTitleLower.contains("actions for");
        if (playerActions && raw == 22) return true;
        if (playerActions && (itemNameLower.contains("unmute") || itemNameLower.contains("un-mute") || itemNameLower.contains("remove active mute") || itemNameLower.contains("remove mute"))) return true;
        return itemNameLower.contains("unmute") && !guiTitleLower.contains("mute duration") && !guiTitleLower.equals("mute");
    }

    /**
     * Finds the target through menuTargetFor. It uses the session's selectedTarget instead when
     * that gives no UUID or gives the clicker. It stores the target and an "unmute:<uuid>" payload
     * in the session, then opens the plugin's confirm menu immediately and again one tick later.
     * Errors are shown to the clicker, and the method returns true in every case.
     */
    private static boolean handlePlayerActionsUnmute(Object plugin, Object clicker) {
        try {
            Object target = menuTargetFor(clicker); UUID id = uuidOf(target); Object session = call(plugin, "session", clicker);
            UUID sender = uuidOf(clicker);
            if ((id == null || id.equals(sender)) && session != null) {
                UUID selected = sessionSelectedTarget(session);
                if (selected != null) { id = selected; target = call(Class.forName("org.bukkit.Bukkit"), "getOfflinePlayer", new Class[]{UUID.class}, new Object[]{selected}); }
            }
            String targetName = name(target);
            if (id == null) { send(clicker, "&cNo player target is selected for unmute. Reopen Player Actions from Player Browser."); return true; }
            if (targetName == null || targetName.isBlank()) targetName = String.valueOf(id);
            if (session != null) {
                try { findField(session.getClass(), "selectedTarget").set(session, id); } catch (Throwable ignored) {}
                // Unlike selectedTarget, this write has no try of its own, so a session without
                // the field ends in the error message before any menu opens.
                findField(session.getClass(), "confirmPayload").set(session, "unmute:" + id);
            }
            final Object p = plugin, s = clicker, t = "Unmute §f" + targetName + "§7?";
            call(p, "openConfirm", s, t);
            schedule(p, new Runnable() { public void run() { try { call(p, "openConfirm", s, t); } catch (Throwable ignored) {} } }, 1L);
            return true;
        } catch (Throwable t) { send(clicker, "&cCould not open unmute confirmation: &7" + safe(t)); return true; }
    }

    private static UUID sessionSelectedTarget(Object session) { try { if (session == null) return null; Object v = findField(session.getClass(), "selectedTarget").get(session); return v instanceof UUID ? (UUID) v : null; } catch (Throwable ignored) { return null; } }

    /**
     * Any failure, including a missing Core159Support class, returns the entity itself. The caller
     * then sees the clicker's own UUID and falls back to the session.
     */
    private static Object menuTargetFor(Object entity) { try { Class<?> cs = Class.forName("yt.kingez341.omnipanel.Core159Support"); Method m = cs.getDeclaredMethod("menuTargetFor", Object.class); m.setAccessible(true); return m.invoke(null, entity); } catch (Throwable ignored) { return entity; } }

    private static UUID uuidOf(Object entity) { try { Object o = call(entity, "getUniqueId"); return o instanceof UUID ? (UUID) o : null; } catch (Throwable ignored) { return null; } }

    private static void removeMuteState(Object plugin, UUID id, String name) {
        try { File f = new File(dataFolder(plugin), "muted.properties"); Properties p = loadProps(f); p.remove(id.toString()); if (name != null) p.remove(name.toLowerCase(Locale.ROOT)); saveProps(p, f); } catch (Throwable ignored) {}
        try { File f = new File(dataFolder(plugin), "mutes.properties"); Properties p = loadProps(f); if (name != null) { String low = name.toLowerCase(Locale.ROOT); p.remove(low + ".name"); p.remove(low + ".reason"); p.remove(low + ".appeal"); p.remove(low + ".expires"); } p.remove(id.toString()); saveProps(p, f); } catch (Throwable ignored) {}
        try { Field f = findField(plugin.getClass(), "mutedUntil"); Object val = f.get(plugin); if (val instanceof Map) ((Map<?, ?>) val).remove(id); } catch (Throwable ignored) {}
        try { call(plugin, "saveMuteState"); } catch (Throwable ignored) {}
    }

    /**
     * Walks up from the given class through its superclasses and returns the first declared field
     * with the name, made accessible. Throws NoSuchFieldException when none is found.
     */
    private static Field findField(Class<?> type, String name) throws Exception { Class<?> c = type; while (c != null) { try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } } throw new NoSuchFieldException(name); }

    /**
     * Checks only chests, trapped chests, barrels and shulker boxes. Lock entries are loaded fresh
     * from a properties file on each event and keyed "world;x;y;z". A non-owner is blocked unless
     * an unlock window is open for that block and player. Holding an anti-steal wand is rejected
     * for non-owners even inside a window. Every blocked attempt alerts the owner.
     */
    private static void hardenLockedContainerEvent(Object plugin, Object e, boolean interactMode) {
        try {
            Object player = interactMode ? call(e, "getPlayer") : call(e, "getPlayer");
            Object block = interactMode ? call(e, "getClickedBlock") : call(e, "getBlock");
            if (player == null || block == null || !isContainerBlock(block)) return;
            String key = blockKey(block); File lockFile = new File(dataFolder(plugin), "anti-steal-locks.disabledxx"); Properties p = loadProps(lockFile);
            String lock = p.getProperty(key, ""); if (lock.isBlank()) return;
            // The owner is the part before the first "|" and is compared, ignoring case, with the
            // player's UUID string.
            String owner = lock.split("\\|").length > 0 ? lock.split("\\|")[0] : ""; String uuid = String.valueOf(call(player, "getUniqueId")); boolean isOwner = owner.equalsIgnoreCase(uuid);
            boolean openWindow = isAntiStealSessionUnlocked(key, uuid);
            if (interactMode) {
                Object item = null; try { item = call(e, "getItem"); } catch (Throwable ignored) {}
                if (isAntiStealWand(item) && !isOwner) { cancel(e); send(player, "&cThis container is already locked by another player. You cannot re-lock it."); return; }
            }
            if (!isOwner && !openWindow) {
                cancel(e);
                send(player, interactMode ? "&cThis container is locked. OP does not bypass player locks." : "&cThis locked container cannot be broken. OP does not bypass player locks.");
                alertOwner(lock, player, key, interactMode ? "tried to access your locked container" : "tried to break your locked container");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the static unlocked map of StaffInvSeeAntiStealRuntime, keyed "world;x;y;z|uuid",
     * whose values are epoch-millisecond expiries. The window is open only while that value lies
     * in the future, and any reflection failure counts as locked.
     */
    private static boolean isAntiStealSessionUnlocked(String key, String uuid) { try { Class<?> c = Class.forName("yt.kingez341.omnipanel.StaffInvSeeAntiStealRuntime"); Field f = c.getDeclaredField("unlocked"); f.setAccessible(true); Object map = f.get(null); if (map instanceof Map) { Object exp = ((Map<?, ?>) map).get(key + "|" + uuid); return exp instanceof Number && ((Number) exp).longValue() > System.currentTimeMillis(); } } catch (Throwable ignored) {} return false; }

    /**
     * Finds the owner online by UUID, or else by the stored name. An owner who is offline receives
     * nothing.
     */
    private static void alertOwner(String lock, Object attacker, String key, String reason) {
        try {
            // Lock entry: owner UUID first, owner name at index 3.
            String[] parts = lock.split("\\|");
            Object owner = null;
            if (parts.length > 0 && !parts[0].isBlank()) {
                try { owner = call(Class.forName("org.bukkit.Bukkit"), "getPlayer", new Class[]{UUID.class}, new Object[]{UUID.fromString(parts[0])}); } catch (Throwable ignored) {}
            }
            if (owner == null && parts.length > 3 && !parts[3].isBlank()) owner = playerExact(parts[3]);
            // Example: the key "world;10;64;-5" is shown as "world 10 64 -5".
            if (owner != null) send(owner, "&cAnti-Steal Alert: &f" + name(attacker) + " &7" + reason + " at &f" + key.replace(';', ' '));
        } catch (Throwable ignored) {}
    }

    /**
     * The SHULKER_BOX suffix also matches every dyed shulker box variant.
     */
    private static boolean isContainerBlock(Object block) { try { String t = String.valueOf(call(call(block, "getType"), "name")); return t.equals("CHEST") || t.equals("TRAPPED_CHEST") || t.equals("BARREL") || t.endsWith("SHULKER_BOX"); } catch (Throwable ignored) { return false; } }

    /**
     * Example key: "world;10;64;-5" for the block at x 10, y 64, z -5 in the world named world.
     */
    private static String blockKey(Object block) throws Exception { Object world = call(block, "getWorld"); return call(world, "getName") + ";" + call(block, "getX") + ";" + call(block, "getY") + ";" + call(block, "getZ"); }

    /**
     * Treated as a wand when, after stripping colour codes and ignoring case, the display name or
     * any lore line contains "anti-steal".
     */
    private static boolean isAntiStealWand(Object item) { try { if (item == null) return false; Object meta = call(item, "getItemMeta"); if (meta == null) return false; Object dn = null; try { dn = call(meta, "getDisplayName"); } catch (Throwable ignored) {} if (dn != null && stripColor(String.valueOf(dn)).toLowerCase(Locale.ROOT).contains("anti-steal")) return true; Object lore = null; try { lore = call(meta, "getLore"); } catch (Throwable ignored) {} if (lore instanceof Iterable) for (Object l : (Iterable<?>) lore) if (stripColor(String.valueOf(l)).toLowerCase(Locale.ROOT).contains("anti-steal")) return true; } catch (Throwable ignored) {} return false; }

    /**
     * Schedules five refreshes at 0, 2, 10, 25 and 60 ticks, covering only the given player or,
     * when the player is null, everyone online. If scheduling fails, schedule runs each refresh
     * immediately.
     */
    private static void scheduleRankRefreshBursts(Object plugin, Object player) { for (long d : new long[]{0L, 2L, 10L, 25L, 60L}) { final Object p = player; schedule(plugin, new Runnable() { public void run() { try { if (p != null) refreshRankVisual(plugin, p); else refreshAllRankVisuals(plugin); } catch (Throwable ignored) {} } }, d); } }

    /**
     * getOnlinePlayers may return a collection or an array, and both are handled.
     * RankSyncRuntimeFix.refreshAll is called afterwards whether or not the per-player loop
     * succeeded.
     */
    private static void refreshAllRankVisuals(Object plugin) {
        try {
            Object online = call(Class.forName("org.bukkit.Bukkit"), "getOnlinePlayers", new Class[0], new Object[0]);
            if (online instanceof Iterable) for (Object p : (Iterable<?>) online) refreshRankVisual(plugin, p);
            else if (online != null && online.getClass().isArray()) for (Object p : (Object[]) online) refreshRankVisual(plugin, p);
        } catch (Throwable ignored) {}
        // Also call the dedicated runtime fix if present.
        try { call(Class.forName("yt.kingez341.omnipanel.RankSyncRuntimeFix"), "refreshAll", new Class[]{Object.class}, new Object[]{plugin}); } catch (Throwable ignored) {}
    }

    /**
     * Each helper call is isolated, so a missing class or method skips only that step.
     */
    private static void refreshRankVisual(Object plugin, Object player) {
        if (player == null) return;
        try {
            // Apply the chat name style first, then the tab list.
            try { Method m = Class.forName("yt.kingez341.omnipanel.ChatColorRankRuntime").getDeclaredMethod("applyNameStyle", Class.forName("org.bukkit.entity.Player")); m.setAccessible(true); m.invoke(null, player); } catch (Throwable ignored) {}
            try { call(Class.forName("yt.kingez341.omnipanel.Core171Support"), "applyTab", new Class[]{Object.class, Object.class}, new Object[]{plugin, player}); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * Calls the plugin manager's six-argument registerEvent. It passes a do-nothing listener proxy
     * as the handle and an executor proxy that forwards the event, execute's second argument, to
     * handleEvent. Priority is HIGHEST and ignoreCancelled is false, so events already cancelled
     * by others still arrive.
     */
    private static void registerEvent(final Object plugin, String className) { try { Class<?> eventClass = Class.forName(className); Class<?> listener = Class.forName("org.bukkit.event.Listener"); Class<?> executor = Class.forName("org.bukkit.plugin.EventExecutor"); Class<?> priorityClass = Class.forName("org.bukkit.event.EventPriority"); Class<?> pluginClass = Class.forName("org.bukkit.plugin.Plugin"); Object fake = Proxy.newProxyInstance(RuntimeHardfix246.class.getClassLoader(), new Class<?>[]{listener}, new InvocationHandler(){ public Object invoke(Object p, Method m, Object[] a){ return null; }}); Object exec = Proxy.newProxyInstance(RuntimeHardfix246.class.getClassLoader(), new Class<?>[]{executor}, new InvocationHandler(){ public Object invoke(Object p, Method m, Object[] a) throws Throwable { if ("execute".equals(m.getName()) && a != null && a.length >= 2) handleEvent(plugin, a[1]); return null; }}); Object pr = Enum.valueOf((Class<Enum>) priorityClass.asSubclass(Enum.class), "HIGHEST"); Object pm = call(Class.forName("org.bukkit.Bukkit"), "getPluginManager", new Class[0], new Object[0]); Method m = pm.getClass().getMethod("registerEvent", Class.class, listener, priorityClass, executor, pluginClass, boolean.class); m.invoke(pm, eventClass, fake, pr, exec, plugin, false); } catch (Throwable ignored) {} }

    /**
     * Creates the data folder, a default anticheat config only when it is absent, and an empty
     * punishments file only when it is absent, so existing files are never overwritten.
     */
    private static void ensureFiles(Object plugin) {
        try { File df = dataFolder(plugin); if (!df.exists()) df.mkdirs();
            File cfg = new File(df, "anticheat.config.yml"); if (!cfg.exists()) { FileWriter fw = new FileWriter(cfg); try { fw.write("# OmniPanel Anti-Cheat / moderation safety config\n"); fw.write("access-permission: omnipanel.owner.bypass\n"); fw.write("op-bypasses-anticheat: false\n"); fw.write("native-ban-lists: true\n"); fw.write("kick-screen:\n"); fw.write("  discord: 'https://discord.example/invite/appeals'\n"); fw.write("  appeal-code-prefix: 'OP'\n"); } finally { fw.close(); } }
            File pf = new File(df, "punishments.properties"); if (!pf.exists()) pf.createNewFile();
        } catch (Throwable ignored) {}
    }

    private static void bindPunishmentCommands(final Object plugin) { }

    /**
     * Uses the first three-argument runTaskLater whose second parameter accepts a Runnable, with
     * the delay in ticks. When none is found, or the lookup or the call throws, the task runs
     * immediately on the calling thread.
     */
    private static void schedule(Object plugin, Runnable task, long delay) {
        try {
            Object scheduler = call(Class.forName("org.bukkit.Bukkit"), "getScheduler", new Class[0], new Object[0]);
            for (Method m : scheduler.getClass().getMethods()) {
                if (!m.getName().equals("runTaskLater") || m.getParameterTypes().length != 3) continue;
                Class<?>[] pt = m.getParameterTypes();
                if ((pt[1].isAssignableFrom(Runnable.class) || pt[1] == Runnable.class)) { m.invoke(scheduler, plugin, task, delay); return; }
            }
            task.run();
        } catch (Throwable ignored) { try { task.run(); } catch (Throwable t) {} }
    }

    /**
     * Tries each four-argument runTaskTimer whose parameters fit, then scheduleSyncRepeatingTask,
     * and stops at the first call that succeeds. If none succeeds the task never runs. Only an
     * exception outside the per-method tries is logged.
     */
    private static void scheduleRepeating(Object plugin, Runnable task, long delay, long period) {
        try {
            Object scheduler = call(Class.forName("org.bukkit.Bukkit"), "getScheduler", new Class[0], new Object[0]);
            for (Method m : scheduler.getClass().getMethods()) {
                if (!m.getName().equals("runTaskTimer") || m.getParameterTypes().length != 4) continue;
                Object[] safe = coerceSchedulerArgs(m.getParameterTypes(), plugin, task, delay, period);
                if (safe != null) { try { m.invoke(scheduler, safe); return; } catch (Throwable ignored) {} }
            }
            for (Method m : scheduler.getClass().getMethods()) {
                if (!m.getName().equals("scheduleSyncRepeatingTask") || m.getParameterTypes().length != 4) continue;
                Object[] safe = coerceSchedulerArgs(m.getParameterTypes(), plugin, task, delay, period);
                if (safe != null) { try { m.invoke(scheduler, safe); return; } catch (Throwable ignored) {} }
            }
        } catch (Throwable t) { log(plugin, "warning", "v24.7 repeating task unavailable: " + safe(t)); }
    }

    /**
     * Places plugin, task, delay and period in the parameter order, converting delay and period to
     * int when the method takes int (for example 200L becomes 200). Returns null when any slot
     * does not fit, so the caller skips that overload.
     */
    private static Object[] coerceSchedulerArgs(Class<?>[] p, Object plugin, Runnable task, long delay, long period) {
        if (p.length != 4) return null;
        Object[] out = new Object[4];
        out[0] = p[0].isInstance(plugin) ? plugin : null; if (out[0] == null) return null;
        out[1] = p[1].isInstance(task) || p[1] == Runnable.class ? task : null; if (out[1] == null) return null;
        out[2] = p[2] == long.class || p[2] == Long.class ? Long.valueOf(delay) : (p[2] == int.class || p[2] == Integer.class ? Integer.valueOf((int) delay) : null); if (out[2] == null) return null;
        out[3] = p[3] == long.class || p[3] == Long.class ? Long.valueOf(period) : (p[3] == int.class || p[3] == Integer.class ? Integer.valueOf((int) period) : null); if (out[3] == null) return null;
        return out;
    }

    private static final Map<String, Long> COMMAND_COOLDOWN = new ConcurrentHashMap<String, Long>();

    /**
     * Collects declared methods from the class and each superclass, subclass first. Interface
     * methods are not included.
     */
    private static List<Method> allMethods(Class<?> type) { ArrayList<Method> out = new ArrayList<Method>(); Class<?> c = type; while (c != null) { out.addAll(Arrays.asList(c.getDeclaredMethods())); c = c.getSuperclass(); } return out; }
    private static Object call(Object target, String name, Object... args) throws Exception { return call(target, name, null, args); }
    /**
     * Calls statically when target is a Class and on the instance otherwise. With explicit types
     * it uses getMethod. Without types it takes the first public method with a matching name and
     * argument count, then tries declared methods. Among overloads of equal arity, the choice
     * follows reflection order. A null target throws NullPointerException.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object[] args) throws Exception { if (target == null) throw new NullPointerException("target"); Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); if (types != null) { Method m = c.getMethod(name, types); m.setAccessible(true); return m.invoke(target instanceof Class ? null : target, args); } Method chosen = null; for (Method m : c.getMethods()) if (m.getName().equals(name) && m.getParameterTypes().length == (args == null ? 0 : args.length)) { chosen = m; break; } if (chosen == null) for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterTypes().length == (args == null ? 0 : args.length)) { chosen = m; chosen.setAccessible(true); break; } if (chosen == null) throw new NoSuchMethodException(name); return chosen.invoke(target instanceof Class ? null : target, args); }
    /**
     * A null sender passes every check. Otherwise any single held permission is enough.
     */
    private static boolean hasAny(Object s, String... perms) { if (s == null) return true; for (String p : perms) if (hasPerm(s,p)) return true; return false; }
    private static boolean hasOwnerBypass(Object s) { return s != null && hasPerm(s, "omnipanel.owner.bypass"); }
    /**
     * Only a Boolean TRUE result counts, and any reflection failure denies.
     */
    private static boolean hasPerm(Object sender, String perm) { try { Object r = call(sender, "hasPermission", new Class[]{String.class}, new Object[]{perm}); return Boolean.TRUE.equals(r); } catch (Throwable ignored) { return false; } }
    private static void send(Object sender, String msg) { try { call(sender, "sendMessage", new Class[]{String.class}, new Object[]{color(msg)}); } catch (Throwable ignored) {} }
    private static void cancel(Object event) { try { call(event, "setCancelled", new Class[]{boolean.class}, new Object[]{Boolean.TRUE}); } catch (Throwable ignored) {} }
    private static String name(Object o) { try { return String.valueOf(call(o, "getName")); } catch (Throwable ignored) { return "unknown"; } }
    private static String sourceName(Object sender) { return sender == null ? "OmniPanel" : name(sender); }
    private static Object playerExact(String name) { try { return call(Class.forName("org.bukkit.Bukkit"), "getPlayerExact", new Class[]{String.class}, new Object[]{name}); } catch (Throwable ignored) { return null; } }
    /**
     * Case-insensitive prefix match over online player names. An empty query returns everyone.
     */
    private static List<String> onlineNames(String q) { ArrayList<String> out = new ArrayList<String>(); try { Object online = call(Class.forName("org.bukkit.Bukkit"), "getOnlinePlayers", new Class[0], new Object[0]); q = q == null ? "" : q.toLowerCase(Locale.ROOT); if (online instanceof Iterable) for (Object p : (Iterable<?>) online) { String n = name(p); if (n.toLowerCase(Locale.ROOT).startsWith(q)) out.add(n); } } catch (Throwable ignored) {} return out; }
    /**
     * Returns true only when dispatchCommand itself returns TRUE. Any error returns false, so
     * callers can chain alternatives with ||.
     */
    private static boolean dispatchConsole(String command) { try { Class<?> bukkit = Class.forName("org.bukkit.Bukkit"); Object sender = call(bukkit, "getConsoleSender", new Class[0], new Object[0]); Object ok = call(bukkit, "dispatchCommand", new Class[]{Class.forName("org.bukkit.command.CommandSender"), String.class}, new Object[]{sender, command}); return Boolean.TRUE.equals(ok); } catch (Throwable ignored) { return false; } }
    /**
     * If kickPlayer fails, a console kick is sent with newlines flattened to spaces, because the
     * message has to fit on a single command line.
     */
    private static void kickIfOnline(Object p, String msg) { if (p == null) return; try { call(p, "kickPlayer", new Class[]{String.class}, new Object[]{msg}); } catch (Throwable t) { try { dispatchConsole("kick " + name(p) + " " + msg.replace('\n', ' ')); } catch (Throwable ignored) {} } }
    /**
     * For a name, returns the host address of the online player's socket. An offline name makes
     * the chained call throw, which returns null.
     */
    private static String resolveIp(String targetOrIp) { if (looksLikeIp(targetOrIp)) return targetOrIp; Object p = playerExact(targetOrIp); try { Object addr = call(call(p, "getAddress"), "getAddress"); return String.valueOf(call(addr, "getHostAddress")); } catch (Throwable ignored) { return null; } }
    private static boolean looksLikeIp(String s) { return s != null && (s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || s.contains(":")); }
    /**
     * Removes every character except letters, digits, underscore, colon, dot and hyphen. Example:
     * "Steve!" becomes "Steve".
     */
    private static String cleanName(String s) { return s == null ? "" : s.replaceAll("[^A-Za-z0-9_:\\.-]", "").trim(); }
    private static String join(String[] a, int start) { StringBuilder sb = new StringBuilder(); for (int i = start; i < a.length; i++) { if (i > start) sb.append(' '); sb.append(a[i]); } return sb.toString(); }
    /**
     * Example: 85 names with a max of 80 gives the first 80 joined by ", " followed by " ...".
     */
    private static String joinLimit(List<String> list, int max) { return String.join(", ", list.size() > max ? list.subList(0, max) : list) + (list.size() > max ? " ..." : ""); }
    private static String unquote(String s) { if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) return s.substring(1, s.length()-1); return s; }
    /**
     * Sums every number-and-unit pair: s or no unit for seconds, m minutes, h hours, d days, w
     * weeks, M 30 days, y 365 days. The units are case-sensitive, so m and M differ. Example:
     * "1h30m" gives 5400000. Null, perm and permanent give 0, and text with no positive total
     * gives the fallback.
     */
    private static long parseDurationMillis(String raw, long fallback) { try { if (raw == null) return 0L; if (raw.equalsIgnoreCase("perm") || raw.equalsIgnoreCase("permanent")) return 0L; long total = 0L; Matcher m = Pattern.compile("(\\d+)([smhdwMy]?)").matcher(raw); while (m.find()) { long n = Long.parseLong(m.group(1)); String u = m.group(2); if (u.equals("s") || u.isEmpty()) total += n*1000L; else if (u.equals("m")) total += n*60000L; else if (u.equals("h")) total += n*3600000L; else if (u.equals("d")) total += n*86400000L; else if (u.equals("w")) total += n*7L*86400000L; else if (u.equals("M")) total += n*30L*86400000L; else if (u.equals("y")) total += n*365L*86400000L; } return total > 0L ? total : fallback; } catch (Throwable ignored) { return fallback; } }
    private static long parseLong(String s, long fallback) { try { return Long.parseLong(s); } catch (Throwable ignored) { return fallback; } }
    /**
     * Appeal codes look like OP-<base-36 millis>-<hex of a random value from 0 to 65534>, all
     * uppercase. Uniqueness depends on time plus the random part.
     */
    private static String newAppealCode() { return "OP-" + Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT) + "-" + Integer.toHexString(new Random().nextInt(0xFFFF)).toUpperCase(Locale.ROOT); }
    /**
     * Falls back to the relative path plugins/OmniPanel when the plugin is null or has no
     * getDataFolder.
     */
    private static File dataFolder(Object plugin) { try { return (File) call(plugin, "getDataFolder"); } catch (Throwable ignored) { return new File("plugins/OmniPanel"); } }
    /**
     * A missing file gives empty properties. A read error keeps whatever was loaded before the
     * failure.
     */
    private static Properties loadProps(File f) { Properties p = new Properties(); try { if (f.exists()) { FileInputStream in = new FileInputStream(f); try { p.load(in); } finally { in.close(); } } } catch (Throwable ignored) {} return p; }
    /**
     * Rewrites the whole file each time. Every caller loads, changes and saves, so the last save
     * wins.
     */
    private static void saveProps(Properties p, File f) { try { if (f.getParentFile()!=null) f.getParentFile().mkdirs(); FileOutputStream out = new FileOutputStream(f); try { p.store(out, "OmniPanel"); } finally { out.close(); } } catch (Throwable ignored) {} }
    private static String configString(Object plugin, String path, String def) { try { Object cfg = call(plugin, "getConfig"); Object v = call(cfg, "getString", new Class[]{String.class, String.class}, new Object[]{path, def}); return v == null ? def : String.valueOf(v); } catch (Throwable ignored) { return def; } }
    /**
     * The level string is the name of the logger method to call, for example info or warning.
     */
    private static void log(Object plugin, String level, String msg) { try { call(call(plugin, "getLogger"), level, new Class[]{String.class}, new Object[]{msg}); } catch (Throwable ignored) {} }
    private static String safe(Throwable t) { return t == null ? "unknown" : t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage(); }
    /**
     * Every ampersand becomes a section sign, including any ampersand typed in a reason.
     */
    private static String color(String s) { return s == null ? "" : s.replace('&', '§'); }
    /**
     * Removes a section sign or ampersand together with the following code character, ignoring
     * case.
     */
    private static String stripColor(String s) { return s == null ? "" : s.replaceAll("(?i)\\u00A7[0-9A-FK-ORX]", "").replaceAll("(?i)&[0-9A-FK-ORX]", ""); }
    private static String viewTitle(Object e) { try { return String.valueOf(call(call(e, "getView"), "getTitle")); } catch (Throwable ignored) { return ""; } }

    /**
     * The field defaults apply to any key a config preset leaves out.
     */
    private static final class Preset { String action = "tempban"; String duration = "7d"; String reason = "Punished by OmniPanel"; Preset() {} Preset(String a, String d, String r) { action = a; duration = d; reason = r; } }
    private static final class PunishResult { final boolean ok; final String message; private PunishResult(boolean ok, String message) { this.ok = ok; this.message = message; } static PunishResult ok(String m) { return new PunishResult(true,m);} static PunishResult fail(String m){return new PunishResult(false,m);} }
}
