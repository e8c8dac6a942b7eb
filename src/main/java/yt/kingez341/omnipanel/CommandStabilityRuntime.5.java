package yt.kingez341.omnipanel;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Listener;

public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {
    private static volatile Object pluginRef;

    private enum BanMode {
        PERMANENT,
        TEMPORARY,
        IP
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

        String message() {
            return text;
        }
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

    /**
     * Keys are prefixed with "ip:" or "name:" and lower-cased, so a name and an IP with the same
     * text stay separate and case variants merge. On a merge, the first non-blank reason is kept
     * and new sources are appended with ", " unless already contained.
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

    /**
     * Collects every name and IP linked to the target and pardons all of them. An IP target pulls
     * in names recorded against it; a name target pulls in recorded IPs, its current online IP and
     * its last cracked-login IP.
     */
    private static UnbanResult unbanUnified(final Object plugin, final String input) {
        final String target = input == null ? "" : input.trim();
        if (target.isBlank()) return new UnbanResult(0, 0, "&cInvalid unban target.");

        LinkedHashSet<String> names = new LinkedHashSet<>();
        LinkedHashSet<String> ips = new LinkedHashSet<>();
        boolean ipTarget = isIp(target);

        if (ipTarget) ips.add(target); else names.add(target);

        // Lookup failures are swallowed so the target itself, already in the sets, is still
        // pardoned.
        try {
            Properties ipProps = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for (String key : ipProps.stringPropertyNames()) {
                if (!key.startsWith("ip.") || !key.endsWith(".target")) continue;
                String ip = key.substring(3, key.length() - 7);
                String name = ipProps.getProperty(key, "");
                if (ipTarget && ip.equalsIgnoreCase(target)) {
                    // Names that look like IPs are not added, so they are never sent to the name
                    // pardon.
                    if (!name.isBlank() && !isIp(name)) names.add(name);
                } else if (!ipTarget && name.equalsIgnoreCase(target)) {
                    ips.add(ip);
                }
            }

            if (!ipTarget) {
                String online = onlinePlayerIp(target);
                if (validIp(online)) ips.add(online);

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
            // Both the native pardon and the vanilla command are always attempted; a record counts
            // as removed if either reports success.
            boolean nativeOk = nativePardonName(name);
            boolean dispatchOk = dispatch("minecraft:pardon " + quoteCommandArg(name));
            if (nativeOk || dispatchOk) nameRemoved++;
        }

        for (String ip : ips) {
            boolean nativeOk = nativePardonIp(ip);
            boolean dispatchOk = dispatch("minecraft:pardon-ip " + ip);
            if (nativeOk || dispatchOk) ipRemoved++;
        }

        try { removeUnifiedBanRecords(plugin, names, ips); } catch (Throwable ignored) {}

        String label = ipTarget ? "IP &f" + target : "player &f" + target;
        // The message reports how many names and IPs were processed, not how many pardons
        // succeeded; those counts are nameRemoved and ipRemoved.
        return new UnbanResult(nameRemoved, ipRemoved, "&aFully unbanned " + label + "&a. &7Player records cleared: &f" + names.size() + "&7, linked IP/AutoBan records cleared: &f" + ips.size() + "&7.");
    }

    /**
     * bans.properties stores each field under "<field>.<lower-cased name>"; ip-bans.properties
     * stores "ip.<ip>.<field>", where the target field holds the banned name.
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
        LinkedHashSet<String> keys_to_remove = new LinkedHashSet<>();
        for (String key : ip_props.stringPropertyNames()) {
            if (!key.startsWith("ip.")) continue;
            for (String ip : ips) {
                if (key.startsWith("ip." + ip + ".") || key.equals("ip." + ip)) keys_to_remove.add("ip." + ip);
            }
            if (key.endsWith(".target")) {
                String target = ip_props.getProperty(key, "");
                for (String name : names) {
                    if (target.equalsIgnoreCase(name)) {
                        // Drops ".target", leaving the "ip.<ip>" prefix that the removal loop
                        // below extends with each field suffix.
                        String ipParsed = key.substring(0, key.length() - 7);
                        keys_to_remove.add(ipParsed);
                    }
                }
            }
        }
        // Removal happens only after the full scan, so a single pass collects every prefix.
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

    private static void saveAutoBanRecord(final Object plugin, final String ip, final String reason, final String staff) throws Exception {
        Properties p = loadProps(autoBanFile(plugin));
        // A null reason or staff falls back to the defaults written here.
        p.setProperty("ip." + ip + ".reason", reason == null ? "IP banned by staff" : reason);
        p.setProperty("ip." + ip + ".staff", staff == null ? "OmniPanel" : staff);
        p.setProperty("ip." + ip + ".time", String.valueOf(System.currentTimeMillis()));
        saveProps(p, autoBanFile(plugin));
    }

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

    private static void removeBanRecords(final Object plugin, final String name, final String ip, final String lower) throws Exception {
        File file = new File(dataFolder(plugin), "bans.properties");
        removeBanRecordFile(file, name, ip, lower);
        File ipFile = new File(dataFolder(plugin), "ip-bans.properties");
        removeBanRecordFile(ipFile, name, ip, lower);
    }

    /**
     * Each key is tried both as given and lower-cased, because entries may have been written under
     * either form.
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
        // Also removes a bare "ip.<ip>" entry when one exists.
        if (ip != null && !ip.isEmpty()) p.remove("ip." + ip);
        saveProps(p, file);
    }

    /**
     * An IP input is returned as is. Otherwise this returns the "name.<lower-cased player>" value
     * from ip-bans.properties, or "" when it is missing or on any error.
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
     * Returns "" when there is no record or reading fails, never null.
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

    /**
     * Matches four dot-separated groups of one to three digits; the group values are not
     * range-checked.
     */
    private static boolean isIp(final String value) {
        return value != null && value.matches("(?i)^[0-9]{1,3}(\\.[0-9]{1,3}){3}$");
    }

    /**
     * Strips any number of leading "@" and every quote character anywhere in the value.
     */
    private static String cleanPlayerArg(final String value) {
        if (value == null) return "";
        String str = value.trim();
        while (str.startsWith("@")) str = str.substring(1);
        return str.replace("\"", "").replace("'", "");
    }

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
     * Parses a count with an optional unit (s, m, h, d, w, mo, y) into milliseconds; a bare number
     * means minutes, so "90" gives 5,400,000. Zero, a negative result, a non-matching string or
     * any error all give 0, which callers treat as "not a duration".
     */
    private static long durationToMillis(final String input) {
        try {
            if (input == null) return 0L;
            String raw = input.trim().toLowerCase(Locale.ROOT);
            // "mo" is listed before "m" so that "3mo" is read as months and not as "3m" followed
            // by a stray "o". Whitespace between number and unit is allowed here but not in
            // describeDuration.
            Matcher matcher = Pattern.compile("^([0-9]+)\\s*(mo|s|m|h|d|w|y)?$").matcher(raw);
            if (!matcher.matches()) return 0L;
            // BigInteger keeps huge inputs such as "100000000y" from wrapping negative before the
            // cap below is applied.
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
            // For example "2h" becomes 2 × 3,600,000 = 7,200,000 ms.
            BigInteger millis = value.multiply(multiplier);
            // The cap leaves room for now plus one day, so adding this result to the current time
            // can never overflow a long.
            BigInteger maxSafe = BigInteger.valueOf(Long.MAX_VALUE - System.currentTimeMillis() - 86_400_000L);
            if (millis.signum() <= 0) return 0L;
            if (millis.compareTo(maxSafe) > 0) millis = maxSafe;
            return millis.longValue();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * A non-positive duration maps to 0, the same value durationToMillis uses for "no duration".
     */
    private static long safeExpiry(final long durationMillis) {
        if (durationMillis <= 0) return 0L;
        long now = System.currentTimeMillis();
        // Overflowing expiries are capped one day below Long.MAX_VALUE.
        if (durationMillis >= Long.MAX_VALUE - now) return Long.MAX_VALUE - 86_400_000L;
        return now + durationMillis;
    }

    private static String describeDuration(final String input) {
        if (input == null || input.isBlank()) return "Unknown";
        // Only an exact "1" is singular: "1d" gives "1 day", while "01d" gives "01 days". Input
        // that does not match is returned unchanged.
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
     * args[0] is the target. A permanent token or duration is looked for first in args[1], then in
     * the last argument, and everything between is the reason. "Steve 7d Xray" and "Steve Xray 7d"
     * both give 7 days with reason "Xray". Returns null when neither end parses.
     */
    private static TempBanParse parseTempBanArgs(final String[] args) {
        try {
            // A single argument, with no duration or reason, cannot form a temporary ban.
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

    private static boolean isPermanentToken(final String value) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return raw.equals("perm") || raw.equals("permanent") || raw.equals("forever") || raw.equals("never");
    }

    private static String joinRange(final String[] args, final int start, final int endExclusive) {
        if (args == null || start >= endExclusive) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, start); i < Math.min(args.length, endExclusive); i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString().trim();
    }

    private static void kickIfOnline(final String player, final String reason) {
        try {
            Object target = staticCall("org.bukkit.Bukkit", "getPlayerExact", player);
            if (target != null) call(target, "kickPlayer", color(reason));
        } catch (Throwable ignored) {}
    }

    /**
     * Stops at the first command that dispatches successfully.
     */
    private static boolean dispatchAny(final String[] commands) {
        if (commands == null) return false;
        for (String cmd : commands) if (dispatch(cmd)) return true;
        return false;
    }

    private static boolean configBool(final Object plugin, final String path, final boolean def) {
        try {
            Object value = call(call(plugin, "getConfig"), "getBoolean", path, def);
            return value instanceof Boolean ? (Boolean) value : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static int configInt(final Object plugin, final String path, final int def) {
        try {
            Object value = call(call(plugin, "getConfig"), "getInt", path, def);
            return value instanceof Number ? ((Number) value).intValue() : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * A null value becomes the string "null", which fails to parse and returns the fallback.
     */
    private static long parseLong(final String value, final long fallback) {
        try { return Long.parseLong(String.valueOf(value).trim()); } catch (Throwable ignored) { return fallback; }
    }

    private static void audit(final Object plugin, final String message) {
        try { call(call(plugin, "getLogger"), "info", String.valueOf(message)); } catch (Throwable ignored) {}
    }

    private static String configString(final Object plugin, final String path, final String def) {
        try {
            Object value = call(call(plugin, "getConfig"), "getString", path, def);
            return value == null ? def : String.valueOf(value);
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static List<String> configStringList(final Object plugin, final String path, final List<String> def) {
        try {
            Object value = call(call(plugin, "getConfig"), "getStringList", path);
            // An empty list also falls back to def, so a configured empty list cannot clear the
            // defaults.
            if (!(value instanceof List) || ((List<?>) value).isEmpty()) return def;
            @SuppressWarnings("unchecked") List<String> raw = (List<String>) value;
            return raw;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * The prefix match ignores case, but values are returned with their original casing.
     */
    private static List<String> starts(final String input, final List<String> values) {
        String lowered = lower(input);
        ArrayList<String> out = new ArrayList<>();
        if (values == null) return out;
        for (String value : values) if (value != null && lower(value).startsWith(lowered)) out.add(value);
        return out;
    }

    /**
     * With one argument, suggests player names. For temporary bans a duration is suggested next,
     * then a reason; for other bans a reason comes directly after the name.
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

    private static List<String> tabBanIp(final String[] args) {
        if (args != null && args.length > 1) return Collections.emptyList();
        return knownPlayerNames(pluginRef, args == null || args.length == 0 ? "" : args[0], 5000);
    }

    private static List<String> banDurationPresets() {
        return Arrays.asList("5m", "30m", "1h", "6h", "12h", "1d", "3d", "7d", "14d", "30d", "60d", "90d", "180d", "365d", "2y", "5y", "10y", "25y", "50y", "100y", "1000y", "1000000y", "10000000y", "100000000y");
    }

    private static List<String> banReasonKeys() {
        return Arrays.asList("Cheating", "Xray", "Griefing", "Stealing", "Exploiting", "Ban-evasion", "Harassment", "Spam", "Advertising", "Rule-violation");
    }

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
        // Duplicates are removed first and the list is sorted case-insensitively, so suggestions
        // come out in a stable order.
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return starts(prefix, out);
    }

    private static List<String> tabAntiLag(final String[] args) {
        if (args != null && args.length > 1) return Collections.emptyList();
        return starts(args == null || args.length == 0 ? "" : args[0], Arrays.asList("status", "scan", "clean", "force", "optimize", "on", "off"));
    }

}
