package yt.kingez341.omnipanel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Listener;

/**
 * Everything here reaches Bukkit and the plugin through reflection. Most failures are caught and
 * turned into defaults or empty results instead of being thrown.
 */
public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {

    /**
     * Volatile so a value set on one thread is seen by tab completion on another. While it is
     * null, searchNames skips every file-based name source.
     */
    private static volatile Object pluginRef;
    private enum BanMode { PERMANENT, TEMPORARY, IP }
    private enum BanStage { TARGET, DURATION, REASON, CONFIRM }

    /**
     * Keys are normalized and deduplicated in config order, so "Builder" and "bold" both collapse
     * to one "builder" entry. The built-in list is used only when the section yields no keys.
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
     * Only these exact lowercase keys match, so callers must pass normalized keys.
     */
    private static boolean isStackableRank(String rank) {
        return "vip".equals(rank) || "mvp".equals(rank) || "youtuber".equals(rank) || "test".equals(rank);
    }

    /**
     * Higher means more senior, and unknown ranks get 100. "test" is 705, between vip (700) and
     * youtuber (710), so the order of the checks is not the order of the weights.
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
     * A configured prefix comes back with & already turned into §. The built-in ones keep & codes,
     * which color() converts later. Any config error falls through to the built-ins. Unlisted
     * ranks, "test" included, get a grey upper-cased key.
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
     * A weight of Integer.MIN_VALUE marks "no weight configured". The display name defaults to the
     * key.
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
     * Lowercases in the root locale and strips everything except a-z, 0-9, underscore and hyphen,
     * so "&6VIP!" becomes "6vip" and colour codes are not removed. The aliases are checked after
     * stripping.
     */
    private static String normalizeRank(String value) {
        String key = lower(value).replaceAll("[^a-z0-9_\\-]+", "");
        if ("bold".equals(key) || "bolder".equals(key) || "boulder".equals(key)) return "builder";
        if ("default".equals(key)) return "member";
        return key;
    }

    /**
     * Prefers a static queueOfflineClear(Object, String) on Core159Support. The return after
     * invoking it stops the request being queued twice. Otherwise the current time in millis is
     * written under the lower-cased name and, when it resolves, the UUID.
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
     * Rewrites the whole file with three keys under the lower-cased name. Any error is silently
     * dropped.
     */
    private static void saveRankDatabaseSafe(Object plugin, String name, String rank, String duration) {
        try {
            File file = new File(dataFolder(plugin), "rank-database.properties");
            Properties p = loadProps(file);
            String key = lower(name);
            p.setProperty(key + ".rank", rank);
            p.setProperty(key + ".duration", duration);
            p.setProperty(key + ".updated", Long.toString(System.currentTimeMillis()));
            saveProps(p, file);
        } catch (Throwable ignored) { }
    }

    /**
     * Sources are online players, Bukkit's offline list, the server's JSON files and the plugin's
     * property files. Each source fails on its own without stopping the rest. The case-insensitive
     * set keeps the first spelling seen, so an online player's spelling wins. Matching is a
     * case-insensitive prefix, an empty prefix returns everything, and a limit of zero or less
     * means no limit.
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
                        // Only keys shaped like "x.name", "name", "name.x" or "player.x.username"
                        // are read as player names.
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
     * Only 1 to 16 letters, digits or underscores are accepted after trimming, so blank values and
     * UUID strings are dropped.
     */
    private static void addPlayerName(Set<String> names, String value) {
        if (value == null) return;
        value = value.trim();
        if (!value.matches("[A-Za-z0-9_]{1,16}")) return;
        names.add(value);
    }

    /**
     * Assumes the data folder sits at root/plugins/name and walks up two levels. Otherwise the
     * working directory is used.
     */
    private static File serverRoot(Object plugin) throws Exception {
        File data = dataFolder(plugin);
        File plugins = data == null ? null : data.getParentFile();
        File root = plugins == null ? null : plugins.getParentFile();
        return root == null ? new File(".") : root;
    }

    /**
     * Uses a regex scan, not a JSON parser. Every "field": "value" pair anywhere in the file is
     * collected, whatever its nesting. A missing or unreadable file adds nothing.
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
     * Only escaped quotes and backslashes are undone. Other JSON escapes stay as written.
     */
    private static String unescapeJson(String text) {
        return text == null ? "" : text.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static List<String> searchNames(String typed, int limit) {
        return knownPlayerNames(pluginRef, typed, limit);
    }

    /**
     * Accepts either a collection or an array from getOnlinePlayers.
     */
    private static Collection<?> onlinePlayers() throws Exception {
        Object value = staticCall("org.bukkit.Bukkit", "getOnlinePlayers");
        if (value instanceof Collection<?>) return (Collection<?>) value;
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        return Collections.emptyList();
    }

    /**
     * An exact name match is tried before Bukkit's partial match, so "Ste" reaches an online
     * "Steve" only when nobody is named exactly "Ste".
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
     * Prefers the online name, then the stored offline name, then the input unchanged. Blank input
     * becomes "unknown".
     */
    private static String resolveOfflineName(String input) {
        if (input == null || input.isBlank()) return "unknown";
        Object online = getPlayer(input);
        if (online != null) return name(online);
        Object offline = offlinePlayer(input);
        String resolved = name(offline);
        return resolved == null || resolved.isBlank() ? input : resolved;
    }

    /**
     * The name store is consulted first, then the online player, then the offline player.
     */
    private static UUID offlineUuid(String name) {
        UUID cached = uuidFromNameStore(name);
        if (cached != null) return cached;
        UUID online = uuidObj(getPlayer(name));
        if (online != null) return online;
        return uuidObj(offlinePlayer(name));
    }


    /**
     * Runs the command as the console sender. A non-Boolean result counts as success. Any failure
     * yields false instead of an exception.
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
     * Checks run in order: console-like sender class, then operator, then each node. Any one
     * granted node is enough. With no nodes, only console-like senders and operators pass. A
     * reflection failure counts as not granted for that check only.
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
     * A null result means either a null target, no fitting method, or a method that returned null.
     * Exceptions from the invoked method propagate.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        if (target == null) return null;
        Method m = findCompatible(target.getClass(), name, args);
        if (m == null) return null;
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static Object staticCall(String cls, String name, Object... args) throws Exception {
        Class<?> type = Class.forName(cls);
        Method m = findCompatible(type, name, args);
        if (m == null) return null;
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Declared methods, private ones included, are searched from the class up through its
     * superclasses before public methods. The first name-and-argument match wins, so overloads
     * that both fit are chosen by declaration order, not by specificity.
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
     * A null argument matches any parameter. Primitive parameters are compared through their
     * wrappers, so an Integer fits an int. There is no widening, so an Integer does not fit a
     * long.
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
     * Matches only on name and parameter count, ignoring parameter types.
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
     * Returns "" for null, or toString() when getName is missing or returns null.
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
     * If the Player class cannot be loaded, falls back to checking for openInventory(1 arg) and
     * getUniqueId().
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

    private static String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    private static boolean any(String a, String... values) { for (String v : values) if (Objects.equals(a, v)) return true; return false; }

    /**
     * Case-insensitive prefix match that keeps the input order. An empty token returns every
     * value.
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
     * Every & is converted, including literal ones.
     */
    private static String color(String text) { return text == null ? "" : text.replace('&', '§'); }

    /**
     * Falls back to the relative path plugins/OmniPanel when there is no plugin or no File result.
     */
    private static File dataFolder(Object plugin) throws Exception {
        Object folder = plugin == null ? null : call(plugin, "getDataFolder");
        if (folder instanceof File) return (File) folder;
        return new File("plugins/OmniPanel");
    }
    /**
     * A missing file gives empty properties, not an error.
     */
    private static Properties loadProps(File file) throws IOException { Properties p = new Properties(); if (file != null && file.isFile()) try (FileInputStream in = new FileInputStream(file)) { p.load(in); } return p; }
    /**
     * Creates missing parent folders and overwrites the whole file.
     */
    private static void saveProps(Properties p, File file) throws IOException { if (file.getParentFile() != null && !file.getParentFile().exists()) file.getParentFile().mkdirs(); try (FileOutputStream out = new FileOutputStream(file)) { p.store(out, "OmniPanel"); } }
    /**
     * A snapshot of one ban menu screen. The constructor turns null lists, maps and strings into
     * empty ones.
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

        static BanView targets(Object inventory, BanMode mode, int page, List<String> targets) {
            return new BanView(inventory, BanStage.TARGET, mode, page, targets, null, "", "", "");
        }

        /**
         * Option screens always use page 0 and an empty reason.
         */
        static BanView options(Object inventory, BanStage stage, BanMode mode, String target, String duration, Map<Integer, String> options) {
            return new BanView(inventory, stage, mode, 0, null, options, target, duration, "");
        }

        static BanView confirm(Object inventory, BanMode mode, String target, String duration, String reason) {
            return new BanView(inventory, BanStage.CONFIRM, mode, 0, null, null, target, duration, reason);
        }
    }

    private static final class UnbanView {
        final Object inventory;
        final List<BannedTarget> entries;
        final int page;
        UnbanView(Object inventory, List<BannedTarget> entries, int page) {
            this.inventory = inventory;
            this.entries = entries;
            this.page = page;
        }
    }

    private static final class BannedTarget {
        final String target;
        final boolean ip;
        String reason;
        String source;
        BannedTarget(String target, boolean ip, String reason, String source) {
            this.target = target;
            this.ip = ip;
            this.reason = reason == null ? "" : reason;
            this.source = source == null ? "" : source;
        }
    }

    private static final class UnbanResult {
        final int names;
        final int ips;
        final String text;
        UnbanResult(int names, int ips, String text) {
            this.names = names;
            this.ips = ips;
            this.text = text;
        }
        String message() { return text; }
    }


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

    private static final class AntiLagStats {
        int total;
        int items;
        int xp;
        int projectiles;
        int removable;
        int protectedItems;
    }

    /**
     * Integer.MIN_VALUE means the weight is unset.
     */
    private static final class RankInfo {
        String key;
        String display;
        int weight = Integer.MIN_VALUE;
    }
}
