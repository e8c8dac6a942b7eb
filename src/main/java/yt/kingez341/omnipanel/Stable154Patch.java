/*
 * Cleans rank text and panel menus through reflection alone, with no direct calls to server types.
 * Rank strings are reduced to lowercase keys, pruned, then rebuilt as colored or plain labels.
 * Item and menu filters hide items whose material, name or lore match fixed phrases, and rewrite
 * lore in place. Every public entry point swallows failures, so a missing method or class leaves
 * input unchanged or yields an empty or default value.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Stable154Patch {
    /**
     * Holds the last non-null sender passed in; install always overwrites it, while refreshAll and
     * cleanRankFor keep the old value when given null.
     */
    private static volatile Object plugin;
    /**
     * Matches a section sign or ampersand followed by one format code, case-insensitively, so
     * strip removes both "§c" and "&C".
     */
    private static final Pattern COLOR = Pattern.compile("(?i)(§[0-9A-FK-ORX]|&[0-9A-FK-ORX])");

    private Stable154Patch() {}

    public static void install(Object sender) {
        plugin = sender;
        // Config cleanup errors are dropped so a failing config never stops install.
        try { cleanConfig(sender); } catch (Throwable ignored) {}
    }

    public static void refreshAll(Object sender) {
        plugin = sender != null ? sender : plugin;
        try {
            // Bukkit is reached by class name, and the returned collection is walked only if it
            // really is a Collection.
            Object players = invokeStatic("org.bukkit.Bukkit", "getOnlinePlayers");
            if (players instanceof Collection<?> col) for (Object player : col) refreshName(player);
        } catch (Throwable ignored) {}
    }

    public static String cleanRankFor(Object sender, Object player, boolean plain, boolean showPrefixes) {
        plugin = sender != null ? sender : plugin;
        return rankLabel(player, plain);
    }

    /**
     * Plain output is chosen when the name contains "plain" in any case, e.g. "rank_plain"; a null
     * name gives the colored form.
     */
    public static String placeholderRank(Object player, String apiName) { return rankLabel(player, apiName != null && apiName.toLowerCase(Locale.ROOT).contains("plain")); }

    public static String sanitizeRankDisplay(String rawRank) {
        // Example: "&c[admin] | 12 + default" strips to "[admin] | 12 + default", yields keys
        // admin and default (12 is dropped), clean removes default, and format gives "§c§lADMIN".
        LinkedHashSet<String> keys = extractKeys(rawRank);
        clean(keys);
        return format(keys, false);
    }
    public static String sanitizeRankPlain(String rawRank) {
        LinkedHashSet<String> keys = extractKeys(rawRank);
        clean(keys);
        return format(keys, true);
    }

    public static Object filterItem(Object item) {
        try {
            if (item == null) return null;
            // A null return tells the caller to drop the item; any thrown failure falls through
            // and returns the item unchanged.
            if (isRemovedItem(item)) return null;
            if (isBlockedPanelCreatedRank(item)) return null;
            cleanAllowedTestRankLore(item);
        } catch (Throwable ignored) {}
        return item;
    }

    public static void cleanMenu(Object inventory) {
        try {
            // One try wraps the whole loop, so a failure on one slot leaves the remaining slots
            // unprocessed.
            int size = ((Number) invoke(inventory, "getSize")).intValue();
            boolean rtpSelect = isMenu(inventory, "rtp_select");
            for (int i = 0; i < size; i++) {
                Object item = invoke(inventory, "getItem", i);
                if (item == null) continue;
                if (rtpSelect && isGlassPane(item)) invoke(inventory, "setItem", i, null);
                else if (isRemovedItem(item) || isBlockedPanelCreatedRank(item)) invoke(inventory, "setItem", i, null);
                else cleanAllowedTestRankLore(item);
            }
        } catch (Throwable ignored) {}
    }

    private static boolean isMenu(Object inventory, String id) {
        try {
            Object holder = invoke(inventory, "getHolder");
            if (holder == null) return false;
            // Only a field declared on the holder's own class is found, not one inherited; a
            // missing field makes this false.
            Field field = holder.getClass().getDeclaredField("id");
            field.setAccessible(true);
            return id.equalsIgnoreCase(String.valueOf(field.get(holder)));
        } catch (Throwable ignored) { return false; }
    }
    private static boolean isGlassPane(Object item) {
        String m = materialName(item).toLowerCase(Locale.ROOT);
        // Matches names ending in glass_pane, e.g. GLASS_PANE and RED_STAINED_GLASS_PANE.
        return m.contains("stained_glass_pane") || m.endsWith("glass_pane");
    }
    private static boolean isRemovedItem(Object item) {
        // Substring matching on the material plus the raw display name, so any name containing
        // "removed" counts.
        String text = (materialName(item) + " " + displayName(item)).toLowerCase(Locale.ROOT);
        return text.contains("removed") || text.contains("rollback tool") || text.contains("rollback browser") || text.contains("disabled tool") || text.contains("disabled browser") || text.contains("systems core") || text.contains("system core") || text.contains("advanced systems");
    }
    private static boolean isBlockedPanelCreatedRank(Object item) {
        // Lore arrives as a list's string form, e.g. "[line one, line two]", and codes are
        // stripped before matching.
        String all = (displayName(item) + " " + loreText(item));
        String clean = strip(all).toLowerCase(Locale.ROOT);
        return clean.contains("source: panel-created") || clean.contains("source: panel created");
    }
    private static void cleanAllowedTestRankLore(Object item) {
        try {
            Object meta = invoke(item, "getItemMeta");
            if (meta == null) return;
            Object value = invoke(meta, "getLore");
            if (!(value instanceof List<?> oldLore)) return;
            ArrayList<Object> clean = new ArrayList<>();
            boolean changed = false;
            for (Object raw : oldLore) {
                String line = String.valueOf(raw);
                String stripped = strip(line).toLowerCase(Locale.ROOT);
                if (stripped.contains("source: panel-created") || stripped.contains("source: panel created")) {
                    // Replace the panel-created source line with a test-rank label instead of dropping the item.
                    clean.add("§7Source: §dTest Rank");
                    changed = true;
                } else clean.add(line);
            }
            // Meta is written back only when a line was replaced, leaving untouched items alone.
            if (changed) {
                invoke(meta, "setLore", clean);
                // The item receives the edited meta through setItemMeta, so the new lore takes
                // effect on the item itself.
                invoke(item, "setItemMeta", meta);
            }
        } catch (Throwable ignored) {}
    }
    private static String loreText(Object item) {
        try {
            Object meta = invoke(item, "getItemMeta");
            if (meta == null) return "";
            return String.valueOf(invoke(meta, "getLore"));
        } catch (Throwable ignored) { return ""; }
    }

    private static void cleanConfig(Object plugin) throws Exception {
        Object cfg = invoke(plugin, "getConfig");
        for (String path : Arrays.asList(
                "panel-builder.buttons.disabled-route", "disabled-route", "disabledroute", "player-actions.disabled-route",
                "rollback-tool", "player-actions.rollback-tool",
                "panel-builder.buttons.advanced-systems", "advanced-systems",
                "system-core", "systems-core", "panel-builder.buttons.system-core")) {
            // Each key is cleared in its own try, so one bad path does not skip the rest; saving
            // follows once at the end.
            try { invoke(cfg, "set", path, null); } catch (Throwable ignored) {}
        }
        try { invoke(plugin, "saveConfig"); } catch (Throwable ignored) {}
    }

    private static String rankLabel(Object player, boolean plain) {
        // Rank text comes from Core159Support's "rank" or "rank_plain" placeholder; any failure
        // becomes an empty string.
        try { return Core159Support.placeholder(player, plain ? "rank_plain" : "rank"); }
        catch (Throwable ignored) { return ""; }
    }
    private static void refreshName(Object player) {
        try {
            String rank = rankLabel(player, false);
            String rankPlain = strip(rank);
            String name = String.valueOf(invoke(player, "getName"));
            // Example: rank "§c§lADMIN" and name "Steve" give "§c§lADMIN §fSteve"; a blank rank or
            // one stripping to "default" gives just "Steve".
            String display = rankPlain.equalsIgnoreCase("default") || rankPlain.isBlank() ? name : rank + " §f" + name;
            // Looked up reflectively; if the method is absent this throws and the display name is left unchanged.
            invoke(player, "__omnipanelLegacyTabDisabled", display.length() > 64 ? display.substring(0,64) : display);
            invoke(player, "setDisplayName", display);
        } catch (Throwable ignored) {}
    }

    private static LinkedHashSet<String> extractKeys(String raw) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (raw == null) return out;
        // Pipes, pluses and brackets become spaces so that "[vip]+mvp" splits into separate words.
        String s = strip(raw).replace('|', ' ').replace('+', ' ').replace('[', ' ').replace(']', ' ');
        for (String part : s.split("\\s+")) {
            // Characters other than a-z, digits, underscore, dot and hyphen are removed from each
            // word; a leading split blank and pure numbers are skipped.
            String key = part.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "");
            if (key.isBlank() || key.matches("\\d+")) continue;
            out.add(key);
        }
        return out;
    }
    private static void clean(LinkedHashSet<String> keys) {
        keys.removeIf(k -> k == null || k.isBlank() || k.matches("\\d+") || k.equals("null") || k.equals("none"));
        // Placeholder ranks are dropped only beside another key: {vip, member} becomes {vip}, but
        // {member} alone stays.
        if (keys.size() > 1) { keys.remove("default"); keys.remove("member"); keys.remove("player"); }
    }
    private static String format(Collection<String> keys, boolean plain) {
        // An empty set, e.g. from null or all-numeric input, falls back to Default.
        if (keys.isEmpty()) return plain ? "Default" : "§7Default";
        ArrayList<String> out = new ArrayList<>();
        for (String key : keys) out.add((plain ? "" : colorFor(key)) + labelFor(key));
        // Example: keys owner and vip give "§4§lOWNER §7+ §a§lVIP", or "OWNER + VIP" when plain.
        return String.join(plain ? " + " : " §7+ ", out);
    }
    private static String labelFor(String key) {
        if (key == null || key.isBlank()) return "Default";
        return switch (key) {
            case "owner" -> "OWNER";
            case "admin" -> "ADMIN";
            case "manager" -> "MANAGER";
            case "developer" -> "DEV";
            case "mod", "moderator" -> "MOD";
            case "helper" -> "HELPER";
            case "builder" -> "BUILDER";
            case "mvp" -> "MVP";
            case "vip" -> "VIP";
            case "live" -> "LIVE";
            case "youtube", "youtuber" -> "YOUTUBER";
            case "test" -> "TEST";
            case "default", "member", "player" -> "Default";
            // Unknown keys are uppercased with underscores turned into hyphens, e.g. "co_owner"
            // becomes "CO-OWNER".
            default -> key.toUpperCase(Locale.ROOT).replace('_', '-');
        };
    }
    private static String colorFor(String key) {
        if (key == null) return "§7";
        return switch (key) {
            case "owner" -> "§4§l";
            case "admin" -> "§c§l";
            case "manager" -> "§6§l";
            case "developer" -> "§b§l";
            case "mod", "moderator" -> "§2§l";
            case "helper" -> "§e§l";
            case "builder" -> "§3§l";
            case "mvp" -> "§b§l";
            case "vip" -> "§a§l";
            case "live" -> "§c§l";
            case "youtube", "youtuber" -> "§c§l";
            case "test" -> "§d§l";
            case "default" -> "§7";
            default -> "§6§l";
        };
    }
    private static String strip(String raw) { return COLOR.matcher(raw == null ? "" : raw).replaceAll(""); }
    private static String materialName(Object item) { try { return String.valueOf(invoke(invoke(item, "getType"), "name")); } catch (Throwable e) { return ""; } }
    private static String displayName(Object item) {
        try { Object meta = invoke(item, "getItemMeta"); if (meta == null) return ""; return String.valueOf(invoke(meta, "getDisplayName")); }
        catch (Throwable e) { return ""; }
    }
    private static Object invokeStatic(String className, String method, Object... args) throws Exception { return invoke(Class.forName(className), method, args); }
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call, so the receiver passed on is null.
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        Method method = find(type, name, args);
        if (method == null) throw new NoSuchMethodException(name);
        method.setAccessible(true);
        return method.invoke(target instanceof Class<?> ? null : target, args);
    }
    private static Method find(Class<?> type, String name, Object[] args) {
        int count = args == null ? 0 : args.length;
        // Matching uses only name and argument count, searching declared methods up the superclass
        // chain first; with overloads of equal count the first found wins, even if argument types
        // differ.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == count) return m;
        // Public methods, including inherited interface ones, are the fallback when no declared
        // method matched.
        for (Method m : type.getMethods()) if (m.getName().equals(name) && m.getParameterCount() == count) return m;
        return null;
    }
}
