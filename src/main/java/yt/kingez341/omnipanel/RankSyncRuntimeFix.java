/*
 * Keeps OmniPanel's stored ranks in line with each player's LuckPerms primary group. install runs
 * Stable154Patch.install, forces LuckPerms read-only and panel-rank settings into the plugin
 * config, clears panel-created rank storage and saves, then starts one repeating task calling
 * refreshAll. refreshAll runs reconcilePlayer for each online player, which drops stored entries
 * naming a group other than the live one, rewrites the caches and asks the plugin to refresh rank
 * visuals. The plugin, its config, its logger and LuckPerms are all reached through the reflective
 * helpers call, field and staticCall, which find members by name and argument runtime types.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * LuckPerms-authoritative rank visuals.
 *
 * Stored OmniPanel ranks that no longer match the player's current LuckPerms
 * primary group are cleared, and the rank visuals are refreshed.
 */
public final class RankSyncRuntimeFix {
    /**
     * Set only after the timer is scheduled, inside the synchronized starter, so a failed start
     * can be retried while a successful one is never repeated.
     */
    private static volatile boolean reconciliationTaskStarted;

    private RankSyncRuntimeFix() {
    }

    /**
     * Order matters: the config is rewritten before the reconciler reads its interval, so that
     * interval is normally the 100 ticks just written.
     */
    public static void install(Object plugin) {
        Stable154Patch.install(plugin);
        enforceLuckPermsReadOnlyRankSync(plugin);
        startAuthoritativeReconciliation(plugin);
    }

    private static synchronized void startAuthoritativeReconciliation(Object plugin) {
        if (plugin == null || reconciliationTaskStarted) {
            return;
        }
        try {
            Object scheduler = staticCall("org.bukkit.Bukkit", "getScheduler");
            // The interval is floored at 40 ticks: a configured 20 becomes 40, while the default
            // 100 stays 100. The first run comes after 40 ticks.
            long intervalTicks = Math.max(40L, configLong(plugin,
                    "integrations.luckperms.rank-reconcile-interval-ticks", 100L));
            SchedulerCompat.runTaskTimer(scheduler, plugin, () -> refreshAll(plugin),
                    40L, intervalTicks);
            reconciliationTaskStarted = true;
            log(plugin, "info", "LuckPerms-authoritative rank reconciliation is active.");
        } catch (Throwable failure) {
            log(plugin, "warning", "Could not start live rank reconciliation: " + safeMessage(failure));
        }
    }

    private static void enforceLuckPermsReadOnlyRankSync(Object plugin) {
        if (plugin == null) {
            return;
        }
        try {
            // Each set calls the config's set method through call; the first failure skips the
            // rest of this block and is only logged.
            Object config = call(plugin, "getConfig");
            set(config, "integrations.luckperms.panel-ranks-create-missing-luckperms-groups", false);
            set(config, "integrations.luckperms.hide-panel-created-ranks", true);
            set(config, "integrations.luckperms.read-existing-groups-only", true);
            set(config, "integrations.luckperms.primary-group-authoritative", true);
            set(config, "integrations.luckperms.rank-reconcile-interval-ticks", 100L);
            set(config, "integrations.luckperms.create-group-command", "");
            set(config, "integrations.luckperms.set-group-prefix-command", "");
            set(config, "integrations.luckperms.set-group-weight-command", "");
            set(config, "integrations.luckperms.delete-group-command", "");

            // Panel-created custom ranks are disabled and hidden.
            set(config, "rank-system.panel-created-ranks.enabled", false);
            set(config, "rank-system.panel-created-ranks.hide-in-gui", true);
            set(config, "rank-system.panel-created-ranks.block-create-button", true);
            set(config, "rank-system.panel-created-ranks.block-sync-create-groups", true);

            // Runs the plugin's private built-in rank pruning when that method exists; any failure
            // is ignored so storage removal and saving still happen.
            try {
                Method pruneBuiltIns = plugin.getClass().getDeclaredMethod("pruneBuiltInPanelRanksExceptOwner");
                pruneBuiltIns.setAccessible(true);
                pruneBuiltIns.invoke(plugin);
            } catch (Throwable ignored) {
                // Optional cleanup.
            }

            removePanelCreatedRankStorage(plugin);
            callQuiet(plugin, "saveConfig");
        } catch (Throwable failure) {
            log(plugin, "warning", "LuckPerms read-only rank sync hardening skipped safely: " + safeMessage(failure));
        }
    }

    /**
     * Empties the in-memory custom rank properties, then deletes their file; if deletion fails,
     * the file is truncated to zero bytes by opening it without append.
     */
    private static void removePanelCreatedRankStorage(Object plugin) {
        try {
            Object storage = field(plugin, "customRankProps");
            if (storage instanceof Properties properties) {
                properties.clear();
            }
        } catch (Throwable ignored) {
            // The field may not exist.
        }
        try {
            Object file = field(plugin, "customRanksFile");
            if (file instanceof File storage && storage.exists() && !storage.delete()) {
                new FileOutputStream(storage, false).close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Searches the target's class and then each superclass for a declared field of this name, so
     * private and inherited fields are both found. It throws NoSuchFieldException when none
     * matches.
     */
    private static Object field(Object target, String fieldName) throws Exception {
        if (target == null) {
            throw new NullPointerException("target");
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }


    private static void set(Object target, String path, Object value) throws Exception {
        call(target, "set", path, value);
    }

    /**
     * Resolution has two passes. The first covers declared methods up the superclass chain, which
     * reaches private ones. The second covers public methods, which adds interface methods the
     * chain does not list. A candidate needs the same name, argument count and compatible types;
     * when several overloads fit, whichever the reflection API lists first is used.
     */
    private static Object call(Object target, String methodName, Object... args) throws Exception {
        if (target == null) {
            throw new NullPointerException("target");
        }
        Method method = null;
        Class<?> type = target.getClass();
        while (type != null && method == null) {
            for (Method candidate : type.getDeclaredMethods()) {
                if (candidate.getName().equals(methodName)
                        && candidate.getParameterCount() == args.length
                        && parametersCompatible(candidate.getParameterTypes(), args)) {
                    candidate.setAccessible(true);
                    method = candidate;
                    break;
                }
            }
            type = type.getSuperclass();
        }
        if (method == null) {
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(methodName)
                        && candidate.getParameterCount() == args.length
                        && parametersCompatible(candidate.getParameterTypes(), args)) {
                    method = candidate;
                    break;
                }
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(methodName + "/" + args.length);
        }
        return method.invoke(target, args);
    }


    /**
     * Null fits any reference parameter but no primitive one. A primitive parameter accepts only
     * its own wrapper, so a Long argument matches long or Object but not int.
     */
    private static boolean parametersCompatible(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            Class<?> target = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (!target.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A type that is not one of the eight primitives listed, such as void, is returned unchanged.
     */
    private static Class<?> box(Class<?> primitive) {
        if (primitive == boolean.class) {
            return Boolean.class;
        }
        if (primitive == byte.class) {
            return Byte.class;
        }
        if (primitive == short.class) {
            return Short.class;
        }
        if (primitive == int.class) {
            return Integer.class;
        }
        if (primitive == long.class) {
            return Long.class;
        }
        if (primitive == float.class) {
            return Float.class;
        }
        if (primitive == double.class) {
            return Double.class;
        }
        if (primitive == char.class) {
            return Character.class;
        }
        return primitive;
    }

    private static Object callQuiet(Object target, String methodName, Object... args) {
        try {
            return call(target, methodName, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The level is the Logger method name, so "info" calls info(String) and "warning" calls
     * warning(String); any failure while logging is swallowed.
     */
    private static void log(Object plugin, String level, String message) {
        try {
            call(call(plugin, "getLogger"), level, message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the message, then the exception's simple class name, and gives "unknown" for null.
     */
    private static String safeMessage(Throwable failure) {
        return failure == null ? "unknown"
                : failure.getMessage() == null ? failure.getClass().getSimpleName()
                : failure.getMessage();
    }

    /**
     * Every failure is caught and logged here, so one player cannot stop the loop in refreshAll.
     */
    public static void reconcilePlayer(Object plugin, Object player) {
        if (plugin == null || player == null) {
            return;
        }
        try {
            UUID uuid = (UUID) call(player, "getUniqueId");
            if (uuid == null) {
                return;
            }
            // A blank live group leaves the player untouched. It results from LuckPerms being
            // absent, the user not being loaded, or any lookup error.
            String livePrimary = normalizeGroup(luckPermsPrimaryGroup(uuid));
            if (livePrimary.isBlank()) {
                return;
            }

            Properties active = propertiesField(plugin, "activeRankProps");
            Properties oficial = propertiesField(plugin, "rankDatabaseProps");
            String uuidText = uuid.toString();
            String activeValue = active == null ? "" : active.getProperty(uuidText, "");
            String oficialValue = oficial == null ? "" : oficial.getProperty(uuidText, "");
            // The rank database entry wins; the active rank entry is used only when the database
            // one is missing or blank.
            String oldValue = oficialValue == null || oficialValue.isBlank() ? activeValue : oficialValue;
            String storedPrimary = normalizeGroup(groupFromStoredRank(oldValue));
            // An entry is stale only when a stored group exists and differs from the live one.
            // Stored "vip" against live "admin" is stale, while an entry with no readable group is
            // not.
            boolean stale = !storedPrimary.isBlank() && !storedPrimary.equalsIgnoreCase(livePrimary);

            if (stale) {
                String name = safeName(player);
                if (active != null) {
                    active.remove(uuidText);
                }
                if (oficial != null) {
                    oficial.remove(uuidText);
                    // Name-keyed entries use the lower-cased player name; /rank's entry for the live group stays.
                    String lowerName = name.toLowerCase(Locale.ROOT);
                    // A missing name entry normalizes to empty, which never equals the non-blank
                    // live group, so its removal runs and changes nothing.
                    if (!normalizeGroup(oficial.getProperty(lowerName + ".rank")).equals(livePrimary)) {
                        oficial.remove(lowerName + ".rank");
                        oficial.remove(lowerName + ".duration");
                        oficial.remove(lowerName + ".updated");
                    }
                }
                // Multi-rank entries for the old group are dropped too, then all three caches are
                // written back to their files.
                removeStaleMultiRank(plugin, uuidText, storedPrimary);
                savePropertiesField(plugin, active, "activeRanksFile");
                savePropertiesField(plugin, oficial, "rankDatabaseFile");
                log(plugin, "info", "LuckPerms-authoritative rank reconciliation cleared stale OmniPanel rank for "
                        + name + ": stored=" + storedPrimary + ", current=" + livePrimary);
            }

            // When the stored group is stale or missing, the plugin may fill the visual from
            // LuckPerms; visuals are refreshed on every call.
            if (stale || storedPrimary.isBlank()) {
                callQuiet(plugin, "syncRankVisualFromLuckPermsIfMissing", player);
            }
            callQuiet(plugin, "refreshPlayerRankVisuals", player);
        } catch (Throwable failure) {
            log(plugin, "warning", "Rank reconciliation skipped safely: " + safeMessage(failure));
        }
    }

    /**
     * Timer body. Stable154Patch.refreshAll runs after the per-player pass, even when plugin is
     * null or that pass fails.
     */
    public static void refreshAll(Object plugin) {
        if (plugin != null) {
            try {
                Object players = staticCall("org.bukkit.Bukkit", "getOnlinePlayers");
                if (players instanceof Collection<?> online) {
                    for (Object player : online) {
                        reconcilePlayer(plugin, player);
                    }
                }
            } catch (Throwable failure) {
                log(plugin, "warning", "Live LuckPerms rank reconciliation skipped safely: " + safeMessage(failure));
            }
        }
        Stable154Patch.refreshAll(plugin);
    }

    /**
     * Multi-rank values are entries joined by ";;", each pipe-separated with the group in the
     * fourth field. With primaryGroup "vip", "a|b|c|vip;;a|b|c|admin" becomes "a|b|c|admin".
     * Entries with fewer than four fields have no group and are kept, and an emptied list removes
     * the key.
     */
    private static void removeStaleMultiRank(Object plugin, String uuidText, String primaryGroup) {
        if (plugin == null || uuidText == null || primaryGroup == null || primaryGroup.isBlank()) {
            return;
        }
        Properties multi = propertiesField(plugin, "multiRanksProps");
        if (multi == null) {
            return;
        }
        String packed = multi.getProperty(uuidText, "");
        if (packed.isBlank()) {
            return;
        }
        List<String> kept = new ArrayList<>();
        for (String entry : packed.split(";;")) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            // The limit of 5 keeps any further pipes inside the fifth part instead of splitting
            // them off.
            String[] parts = entry.split("\\|", 5);
            String group = parts.length >= 4 ? normalizeGroup(parts[3]) : "";
            if (!group.equalsIgnoreCase(primaryGroup)) {
                kept.add(entry);
            }
        }
        if (kept.isEmpty()) {
            multi.remove(uuidText);
        } else {
            multi.setProperty(uuidText, String.join(";;", kept));
        }
        // Written back whenever the player had a non-blank value, even if no entry was dropped.
        savePropertiesField(plugin, multi, "multiRanksFile");
    }

    /**
     * Calls getLong(String, long) on the config, where the boxed fallback matches the primitive
     * parameter. Any failure or non-number result yields the fallback.
     */
    private static long configLong(Object plugin, String path, long fallback) {
        try {
            Object config = call(plugin, "getConfig");
            Object value = call(config, "getLong", path, fallback);
            return value instanceof Number number ? number.longValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Returns null when the field is missing, unreadable or not a Properties, which callers treat
     * as nothing stored.
     */
    private static Properties propertiesField(Object plugin, String fieldName) {
        try {
            Object value = field(plugin, fieldName);
            return value instanceof Properties properties ? properties : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Hands the properties to the plugin's saveProps(Properties, File) only when the named field
     * holds a File; failures are logged, not thrown.
     */
    private static void savePropertiesField(Object plugin, Properties properties, String fieldName) {
        if (plugin == null || properties == null) {
            return;
        }
        try {
            Object file = field(plugin, fieldName);
            if (file instanceof File) {
                call(plugin, "saveProps", properties, file);
            }
        } catch (Throwable failure) {
            log(plugin, "warning", "Could not persist reconciled rank cache " + fieldName
                    + ": " + safeMessage(failure));
        }
    }

    /**
     * LuckPermsProvider is looked up by name, so this class loads without LuckPerms. A user that
     * getUser does not return (not loaded) yields empty, as does any exception.
     */
    private static String luckPermsPrimaryGroup(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        try {
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = providerClass.getMethod("get").invoke(null);
            Object userManager = call(api, "getUserManager");
            Object user = call(userManager, "getUser", uuid);
            if (user == null) {
                return "";
            }
            Object primary = call(user, "getPrimaryGroup");
            return primary == null ? "" : String.valueOf(primary);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads the group from a pipe-separated stored rank: the fourth field if non-blank, otherwise
     * a third field starting with "lp:" in any case, minus that prefix. "x|y|LP:Vip" gives "Vip",
     * "x|y|z|admin" gives "admin", and anything else gives empty.
     */
    private static String groupFromStoredRank(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String[] parts = value.split("\\|", 5);
        if (parts.length >= 4 && parts[3] != null && !parts[3].isBlank()) {
            return parts[3];
        }
        if (parts.length >= 3 && parts[2] != null && parts[2].toLowerCase(Locale.ROOT).startsWith("lp:")) {
            return parts[2].substring(3);
        }
        return "";
    }

    /**
     * Trims, lower-cases, turns underscores and spaces into hyphens, and maps "coowner" to
     * "co-owner". So " Co_Owner " and "CoOwner" both become "co-owner", and null becomes empty.
     */
    private static String normalizeGroup(String value) {
        if (value == null) {
            return "";
        }
        String group = value.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
        if (group.equals("coowner")) {
            group = "co-owner";
        }
        if (group.equals("default") || group.equals("member")) {
            return group;
        }
        return group;
    }

    /**
     * Falls back to "unknown" so log lines and lower-casing always have a string to work with.
     */
    private static String safeName(Object player) {
        try {
            Object name = call(player, "getName");
            return name == null ? "unknown" : String.valueOf(name);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Only public methods of the named class are searched, with the same argument matching as
     * call; it throws when none fits.
     */
    private static Object staticCall(String className, String methodName, Object... args) throws Exception {
        Class<?> type = Class.forName(className);
        Method method = null;
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(methodName)
                    && candidate.getParameterCount() == args.length
                    && parametersCompatible(candidate.getParameterTypes(), args)) {
                method = candidate;
                break;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(className + "." + methodName + "/" + args.length);
        }
        return method.invoke(null, args);
    }

    /**
     * This and the next method pass their arguments straight through to Stable154Patch.
     */
    public static String cleanRankFor(Object plugin, Object player, boolean preserveOpTag, boolean allowPermissionFallback) {
        return Stable154Patch.cleanRankFor(plugin, player, preserveOpTag, allowPermissionFallback);
    }

    public static String sanitizeRankDisplay(String prefix) {
        return Stable154Patch.sanitizeRankDisplay(prefix);
    }
}
