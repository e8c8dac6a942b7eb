/*
 * Static facade that third-party plugins call without linking to Bukkit, LuckPerms or OmniPanel
 * internals. Lookups of Bukkit, LuckPerms and the OmniPanel plugin instance are done by reflection
 * on every call, and those reflective paths catch Throwable and return null, false or 0. resolve
 * answers a fixed set of placeholder keys itself, from player statistics, RankSyncRuntimeFix and
 * LuckPerms, and falls back to the plugin's resolveApiPlaceholder. Menu openers invoke plugin
 * methods by name, and region-flag calls reach SourceFixSupport only on the primary thread. Kit,
 * event and punishment calls go straight to OmniPanelRuntimeAPI.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Stable public API for OmniPanel.
 *
 * Keep third-party plugins linked to this class instead of OmniPanel internals.
 */
public final class OmniPanelAPI {
    private OmniPanelAPI() {}

    /**
     * True only when the Bukkit plugin manager can be reached and returns a plugin registered as
     * "OmniPanel"; outside a Bukkit server the lookup throws and this is false.
     */
    public static boolean isAvailable() {
        return getPlugin() != null;
    }

    /** Returns the OmniPanel plugin instance, or null. */
    public static Object getPlugin() {
        // Bukkit is looked up by name on every call, so this class loads and runs without Bukkit
        // on the classpath; any reflective failure yields null.
        try {
            Object pm = Class.forName("org.bukkit.Bukkit").getMethod("getPluginManager").invoke(null);
            return pm.getClass().getMethod("getPlugin", String.class).invoke(pm, "OmniPanel");
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Gates the region-flag calls; if Bukkit is absent or the call fails this is false, so those
     * calls report false.
     */
    private static boolean isPrimaryThread() {
        try {
            return Boolean.TRUE.equals(Class.forName("org.bukkit.Bukkit").getMethod("isPrimaryThread").invoke(null));
        } catch (ReflectiveOperationException ignored) { return false; }
    }

    /** Resolves built-in placeholders directly, with reflection fallback to OmniPanel internals. */
    public static String resolve(Object player, String key) {
        // A null key becomes the empty string, which matches no case and goes to the plugin
        // fallback; trimming and lowercasing make " PING " and "ping" the same key.
        String clean = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        try {
            // An exception in any built-in case is caught below and falls through to the plugin
            // lookup instead of failing the request.
            switch (clean) {
                case "ping": case "tab_ping": case "tablist_ping": case "accurate_ping": return Integer.toString(accuratePing(player));
                // A non-blank RankSyncRuntimeFix result wins; otherwise the LuckPerms prefix has &
                // turned into § and is passed through sanitizeRankDisplay. The _plain cases pass
                // true as the first flag and the multiranks cases pass true as the second.
                case "rank": case "primary_rank": case "luckperms_prefix": case "prefix": { String r = RankSyncRuntimeFix.cleanRankFor(getPlugin(), livePlayer(player), false, false); return r != null && !r.isBlank() ? r : cleanRankDisplay(color(luckPermsPrefix(player))); }
                // Same fallback as the rank case, with color codes then removed by strip.
                case "rank_plain": case "primary_rank_plain": case "prefix_plain": { String r = RankSyncRuntimeFix.cleanRankFor(getPlugin(), livePlayer(player), true, false); return r != null && !r.isBlank() ? r : strip(cleanRankDisplay(color(luckPermsPrefix(player)))); }
                case "multiranks": case "multi_ranks": return RankSyncRuntimeFix.cleanRankFor(getPlugin(), livePlayer(player), false, true);
                case "multiranks_plain": case "multi_ranks_plain": return RankSyncRuntimeFix.cleanRankFor(getPlugin(), livePlayer(player), true, true);
                // stat returns a double, so counts are rounded; a missing player or statistic
                // gives 0.
                case "kills": case "kill": case "playerkills": case "player_kills": return Long.toString(Math.round(stat(player, "PLAYER_KILLS")));
                case "mobkills": case "mob_kills": case "mobkill": return Long.toString(Math.round(stat(player, "MOB_KILLS")));
                case "deaths": case "death": return Long.toString(Math.round(stat(player, "DEATHS")));
                case "playtime_dhms": case "playtime_full": case "playtime_formatted": return formatPlaytime(totalPlaytimeSeconds(player));
                // Each field is one component, not a total: for 93784 seconds, days is 1, hours is
                // 7384 / 3600 = 2, minutes is 184 / 60 = 3, and seconds is 93784 % 60 = 4.
                case "playtime_days": return Long.toString(totalPlaytimeSeconds(player) / 86400L);
                case "playtime_hours": return Long.toString((totalPlaytimeSeconds(player) % 86400L) / 3600L);
                case "playtime_minutes": return Long.toString((totalPlaytimeSeconds(player) % 3600L) / 60L);
                case "playtime_seconds": return Long.toString(totalPlaytimeSeconds(player) % 60L);
                default: break;
            }
        } catch (Throwable ignored) {}
        // Handles keys not matched above and built-ins that threw; the original, untrimmed key is
        // what resolveApiPlaceholder receives.
        try {
            Object plugin = getPlugin();
            if (plugin == null) return null;
            Object out = plugin.getClass().getMethod("resolveApiPlaceholder", Object.class, String.class).invoke(plugin, player, key);
            if (out == null) return null;
            String s = out.toString();
            // The check uses the cleaned key; rank or prefix results get the same & to §
            // conversion and sanitizing as the built-in rank path.
            if (clean.contains("rank") || clean.contains("prefix")) return RankSyncRuntimeFix.sanitizeRankDisplay(color(s));
            return s;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Each opener returns true once the reflective call returns, whatever the plugin method did;
     * false if the plugin or a public method with exactly those parameter types is missing.
     * openReports passes null as its second argument and openAlertCenter passes int 0.
     */
    public static boolean openMain(Object sender) { return invokePluginBoolean("openMain", new Class[]{Object.class}, sender); }
    public static boolean openWorldManager(Object sender) { return invokePluginBoolean("openWorldManager", new Class[]{Object.class}, sender); }
    public static boolean openReports(Object sender) { return invokePluginBoolean("openReports", new Class[]{Object.class, Object.class}, sender, null); }
    public static boolean openAlertCenter(Object sender) { return invokePluginBoolean("openAlertCenter", new Class[]{Object.class, int.class}, sender, 0); }

    /**
     * Returns false off the primary thread or when OmniPanel is not loaded; the API takes flagId
     * first, but SourceFixSupport receives regionName first.
     */
    public static boolean setRuntimeRegionFlag(String flagId, String regionName, boolean value) {
        Object plugin = getPlugin();
        return plugin != null && isPrimaryThread() && SourceFixSupport.setRegionFlagForApi(plugin, regionName, flagId, value);
    }

    public static boolean getRuntimeRegionFlag(String flagId, String regionName) {
        Object plugin = getPlugin();
        return plugin != null && isPrimaryThread() && SourceFixSupport.getRegionFlagForApi(plugin, regionName, flagId);
    }

    /**
     * Unlike the getter and setter, this has no plugin or thread check.
     */
    public static Set<String> getRuntimeRegionFlagKeys() {
        return SourceFixSupport.getRegionFlagIdsForApi();
    }

    /** Returns the saved offline logout location, or null. */
    public static String getOfflineLogoutLocation(UUID uuid) {
        // Reads the private static OFFLINE_DB_PROPS field directly; the value is whatever is
        // stored under "offline.<uuid>.logout", and a null uuid gives the key
        // "offline.null.logout".
        try {
            Field f = Class.forName("yt.kingez341.omnipanel.RuntimeCommandSupport").getDeclaredField("OFFLINE_DB_PROPS");
            f.setAccessible(true);
            Object props = f.get(null);
            if (!(props instanceof Properties)) return null;
            return ((Properties) props).getProperty("offline." + uuid + ".logout");
        } catch (Throwable ignored) { return null; }
    }

    /** Returns the last known offline player name, or null. */
    public static String getKnownOfflineName(UUID uuid) {
        try {
            // Reflective, so a missing class or method gives null rather than an error.
            Object out = Class.forName("yt.kingez341.omnipanel.OmniPanelRuntimeAPI").getMethod("getKnownOfflineName", UUID.class).invoke(null, uuid);
            return out == null ? null : out.toString();
        } catch (Throwable ignored) { return null; }
    }

    /** Adds a report entry safely. */
    public static boolean addRuntimePlayerReport(UUID target, String note) {
        // Calls the non-public appendRuntimePlayerReport; true only when it returns Boolean.TRUE,
        // false for any other return value or exception.
        try {
            java.lang.reflect.Method m = Class.forName("yt.kingez341.omnipanel.RuntimeCommandSupport").getDeclaredMethod("appendRuntimePlayerReport", UUID.class, String.class);
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(null, target, note));
        } catch (Throwable ignored) { return false; }
    }


    /**
     * The kit, event, punishment and player-name calls below link directly to OmniPanelRuntimeAPI
     * with no reflection or catch, so its exceptions reach the caller.
     */
    public static boolean isKitSystemReady() { return OmniPanelRuntimeAPI.isKitSystemReady(); }
    public static java.util.Set<String> getKitIds() { return OmniPanelRuntimeAPI.getKitIds(); }
    public static java.util.Map<String, Object> getKitInfo(String kitId) { return OmniPanelRuntimeAPI.getKitInfo(kitId); }
    public static boolean openKits(Object sender) { return OmniPanelRuntimeAPI.openKits(sender); }
    public static boolean openKitClaimMenu(Object sender) { return OmniPanelRuntimeAPI.openKitClaimMenu(sender); }
    public static boolean openKitPreviewMenu(Object sender) { return OmniPanelRuntimeAPI.openKitPreviewMenu(sender); }
    public static boolean openKitManager(Object sender) { return OmniPanelRuntimeAPI.openKitManager(sender); }

    public static boolean openPunishmentX(Object sender) { return OmniPanelRuntimeAPI.openPunishmentX(sender); }




    public static boolean isEventSystemReady() { return OmniPanelRuntimeAPI.isEventSystemReady(); }
    public static boolean openEventStudio(Object sender) { return OmniPanelRuntimeAPI.openEventStudio(sender); }
    public static java.util.Set<String> getEventTemplateIds() { return OmniPanelRuntimeAPI.getEventTemplateIds(); }
    public static java.util.Set<String> getActiveEventIds() { return OmniPanelRuntimeAPI.getActiveEventIds(); }
    public static java.util.Set<String> getPunishmentXActions() { return OmniPanelRuntimeAPI.getPunishmentXActions(); }
    /**
     * Both deprecated ban entries ignore their extra arguments and open the PunishmentX menu.
     */
    @Deprecated public static boolean openBanManager(Object sender, boolean unban) { return openPunishmentX(sender); }
    @Deprecated public static boolean openUnbanManager(Object sender) { return openPunishmentX(sender); }
    public static String getAutoDefaultKit() { return OmniPanelRuntimeAPI.getAutoDefaultKit(); }
    public static boolean previewKit(Object sender, String kitId) { return OmniPanelRuntimeAPI.previewKit(sender, kitId); }
    public static boolean canUseKit(Object sender, String kitId) { return OmniPanelRuntimeAPI.canUseKit(sender, kitId); }
    public static boolean claimKit(Object sender, String kitId) { return OmniPanelRuntimeAPI.claimKit(sender, kitId); }
    public static java.util.Set<String> getKnownPlayerNames() { return OmniPanelRuntimeAPI.getKnownPlayerNames(); }

    /**
     * getMethod finds public methods only, including inherited ones, and needs the exact parameter
     * types given.
     */
    private static boolean invokePluginBoolean(String method, Class<?>[] types, Object... args) {
        try {
            Object plugin = getPlugin();
            if (plugin == null) return false;
            plugin.getClass().getMethod(method, types).invoke(plugin, args);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Resolves a live player first, then tries the getPing() and ping() methods, then the latency
     * and ping public fields of the getHandle() object. Negative values clamp to 0, and 0 is also
     * returned when nothing works, including for a null player, whose dereference is caught.
     */
    private static int accuratePing(Object player) {
        Object live = livePlayer(player);
        if (live == null) live = player;
        for (String m : new String[]{"getPing", "ping"}) {
            try {
                Object r = live.getClass().getMethod(m).invoke(live);
                if (r instanceof Number) return Math.max(0, ((Number) r).intValue());
            } catch (Throwable ignored) {}
        }
        for (String f : new String[]{"latency", "ping"}) {
            try {
                Object handle = live.getClass().getMethod("getHandle").invoke(live);
                Object r = handle.getClass().getField(f).get(handle);
                if (r instanceof Number) return Math.max(0, ((Number) r).intValue());
            } catch (Throwable ignored) {}
        }
        return 0;
    }

    /**
     * Returns an object's non-null getPlayer() result; otherwise looks up the online player by
     * getUniqueId(). If that lookup throws, the original object is returned, but if it finds no
     * online player the result is null.
     */
    private static Object livePlayer(Object player) {
        if (player == null) return null;
        try {
            Object p = player.getClass().getMethod("getPlayer").invoke(player);
            if (p != null) return p;
        } catch (Throwable ignored) {}
        try {
            Object uuid = player.getClass().getMethod("getUniqueId").invoke(player);
            return Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class).invoke(null, uuid);
        } catch (Throwable ignored) { return player; }
    }

    /**
     * Prefers the LuckPerms cached meta prefix; when that is blank, builds one from the primary
     * group with a fallback color and a title-cased name. The primary-group read has its own
     * catch, so a failure there still lets the prefix be tried; a missing player or user, or any
     * failure, gives null.
     */
    private static String luckPermsPrefix(Object player) {
        Object p = livePlayer(player);
        if (p == null) return null;
        try {
            UUID uuid = (UUID) p.getClass().getMethod("getUniqueId").invoke(p);
            Object provider = Class.forName("net.luckperms.api.LuckPermsProvider").getMethod("get").invoke(null);
            Object userManager = call(provider, "getUserManager");
            Object user = call(userManager, "getUser", uuid);
            if (user == null) return null;
            String primary = "";
            try {
                Object rv = call(user, "getPrimaryGroup");
                primary = rv == null ? "" : rv.toString();
            } catch (Throwable ignored) {}
            Object cached = call(user, "getCachedData");
            Object meta = call(cached, "getMetaData");
            Object prefixObj = call(meta, "getPrefix");
            String raw = prefixObj == null ? "" : prefixObj.toString();
            if (!raw.isBlank()) return raw;
            if (!primary.isBlank()) return fallbackRankColor(primary) + prettyGroupName(primary);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Picks the first public method with a matching name and argument count whose non-primitive
     * parameters accept the arguments, so getUser(UUID) is told apart from getUser(String). A null
     * target returns null, so a chain of calls ends in null instead of throwing.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        if (target == null) return null;
        // setAccessible lets a public method declared on a non-public implementation class be
        // invoked; with no matching method the result is null, as for a null target.
        for (java.lang.reflect.Method m : target.getClass().getMethods()) if (m.getName().equals(method) && m.getParameterCount() == args.length && PerformanceOptimizer96.accepts(m, args)) { m.setAccessible(true); return m.invoke(target, args); }
        return null;
    }

    /**
     * PLAY_ONE_MINUTE is read as ticks and divided by 20 ticks per second, rounded to nearest:
     * 72030 ticks gives 3601.5, which rounds to 3602 seconds.
     */
    private static long totalPlaytimeSeconds(Object player) {
        double ticks = stat(player, "PLAY_ONE_MINUTE");
        return Math.round(ticks / 20.0D);
    }

    /**
     * 93784 seconds gives "1d 2h 3m 4s"; all four parts are always present, so 0 gives "0d 0h 0m
     * 0s".
     */
    private static String formatPlaytime(long totalSeconds) {
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return days + "d " + hours + "h " + minutes + "m " + seconds + "s";
    }

    /**
     * The Statistic constant is looked up by name; any exception, such as an unknown name or a
     * null player, and any non-number result give 0.
     */
    private static double stat(Object player, String name) {
        try {
            Class<?> cls = Class.forName("org.bukkit.Statistic");
            Object stat = Enum.valueOf(cls.asSubclass(Enum.class), name);
            Object v = player.getClass().getMethod("getStatistic", cls).invoke(player, stat);
            return v instanceof Number ? ((Number) v).doubleValue() : 0D;
        } catch (Throwable ignored) { return 0D; }
    }

    /**
     * Matching ignores case; null is treated as "default", and any unlisted group gets "&7". Codes
     * stay in & form here and are converted later by color.
     */
    private static String fallbackRankColor(String group) {
        String g = group == null ? "default" : group.toLowerCase(java.util.Locale.ROOT);
        if (g.equals("owner")) return "&c&l"; if (g.equals("admin")) return "&4&l"; if (g.equals("staff")) return "&6&l";
        if (g.equals("mod") || g.equals("moderator")) return "&2&l"; if (g.equals("helper")) return "&a&l";
        if (g.equals("vip")) return "&e&l"; if (g.equals("vip+") || g.equals("vipplus")) return "&6&l"; if (g.equals("mvp")) return "&b&l";
        if (g.equals("youtuber") || g.equals("youtube") || g.equals("streamer") || g.equals("live")) return "&c&l"; if (g.equals("media")) return "&d&l"; if (g.equals("booster")) return "&d&l"; return "&7";
    }

    /**
     * Underscores and hyphens become spaces, and each word gets an upper-case first letter and a
     * lower-case rest: "SENIOR_mod-team" becomes "Senior Mod Team". Null, blank or separator-only
     * input such as "___" gives "Default".
     */
    private static String prettyGroupName(String group) {
        if (group == null || group.isBlank()) return "Default";
        String clean = group.replace('_', ' ').replace('-', ' '); StringBuilder out = new StringBuilder();
        for (String part : clean.split(" ")) { if (part.isBlank()) continue; if (out.length() > 0) out.append(' '); out.append(Character.toUpperCase(part.charAt(0))); if (part.length() > 1) out.append(part.substring(1).toLowerCase(java.util.Locale.ROOT)); }
        if (out.length() == 0) return "Default"; return out.toString();
    }

    /**
     * Replaces every &, not only those before a valid code, and maps null to the empty string.
     */
    private static String color(String text) { return text == null ? "" : text.replace('&', '§'); }
    /**
     * Case-insensitively removes six-digit hex sequences and then single codes, in both § and &
     * forms; null gives the empty string.
     */
    private static String strip(String text) { return text == null ? "" : text.replaceAll("(?i)§x(§[0-9A-F]){6}", "").replaceAll("(?i)§[0-9A-FK-ORX]", "").replaceAll("(?i)&x(&[0-9A-F]){6}", "").replaceAll("(?i)&[0-9A-FK-ORX]", ""); }
    private static String cleanRankDisplay(String text) { return RankSyncRuntimeFix.sanitizeRankDisplay(text); }
}
