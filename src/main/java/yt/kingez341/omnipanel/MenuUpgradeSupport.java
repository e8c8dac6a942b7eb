/*
 * Draws extra buttons into the command center and history menus and finds a player's selected
 * target. Item building, slot writes and player lookups are delegated to static methods of
 * RuntimeCommandSupport, reached by reflection. The target lookup first checks that class's static
 * LAST_SELECTED_TARGETS map; on a miss it reads the selectedTarget field of the plugin's session
 * for the player and caches the result in the map. Calls with an explicit parameter list go
 * through findExact, the rest through findCompatible, and field reads both instance and static
 * fields.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MenuUpgradeSupport {
    private MenuUpgradeSupport() {}

    /**
     * Returns null for a null player, when there is no session or no selected UUID, or when any
     * step throws.
     */
    public static UUID selectedTargetUuidFor(Object player) {
        try {
            if (player == null) return null;
            UUID actorId = uuidOf(player);
            Map<UUID, UUID> map = lastSelectedTargets();
            // Once a target is cached for an actor, the session is not consulted again here, so a
            // later change to the session's selection is not seen through this method.
            UUID cached = map.get(actorId);
            if (cached != null) return cached;
            Object plugin = rts("getPlugin");
            if (plugin == null) return null;
            Object session = invoke(plugin, "session", player);
            if (session == null) return null;
            Object selected = field(session, "selectedTarget");
            if (!(selected instanceof UUID)) return null;
            // Caches the session value under the actor's UUID in the shared map, so later calls
            // for the same player return it directly.
            map.put(actorId, (UUID) selected);
            return (UUID) selected;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Overwrites slots 0 through 8, the first row of a nine-wide inventory, with world-management
     * buttons. A null inventory is left alone, and any reflective failure propagates to the
     * caller.
     */
    public static void ensureCommandCenterButtons(Object inventory) throws Exception {
        if (inventory == null) return;
        setItem(inventory, 0, namedItem("MAP", "&6World Regions", lore(
                "&7Open region management.",
                "&7Fast path into region detail + flags."
        )));
        setItem(inventory, 1, namedItem("REDSTONE", "&6World Rules", lore(
                "&7Open advanced world rule controls.",
                "&7PvP, build, weather, and runtime world logic."
        )));
        setItem(inventory, 2, namedItem("COMPASS", "&6World Locations", lore(
                "&7Teleport, warps, lobby points, and admin travel.",
                "&7Quick route into saved world locations."
        )));
        setItem(inventory, 3, namedItem("CLOCK", "&6Tick Speed", lore(
                "&7Cycle random tick speed for the current world.",
                "&7Useful for farms, testing, and admin events."
        )));
        setItem(inventory, 4, namedItem("CRAFTING_TABLE", "&6Save World", lore(
                "&7Run a manual save-all from Command Center.",
                "&7Useful before region edits, world actions, and admin tests."
        )));
        setItem(inventory, 5, namedItem("HOPPER", "&6Clear Dropped Items", lore(
                "&7Remove dropped item entities in loaded worlds.",
                "&7Useful before lag spikes or events."
        )));
        setItem(inventory, 6, namedItem("IRON_SWORD", "&6Hostile Cleanup", lore(
                "&7Remove hostile mobs in loaded worlds.",
                "&7Quick world cleanup action."
        )));
        setItem(inventory, 7, namedItem("BOOK", "&6History", lore(
                "&7Open the upgraded history center.",
                "&7Bottom row tools + selected-target history actions."
        )));
        setItem(inventory, 8, namedItem("BELL", "&6Alert Center", lore(
                "&7Open live alerts and moderation follow-up.",
                "&7Linked with history and selected target flow."
        )));
    }

    public static void ensureHistoryExtensionButtons(Object context, Object player, Object inventory) throws Exception {
        if (inventory == null) return;
        UUID selectedId = selectedTargetUuidFor(player);
        // With no selected target the lore shows "None"; otherwise the name comes from
        // RuntimeCommandSupport.offlineDisplayName, or from the UUID text if that call fails.
        String selectedName = selectedId == null ? "None" : offlineDisplayName(selectedId);
        // Fills slots 45 to 48 and 50 to 53, the bottom row of a 54-slot inventory; slot 49 is
        // left unchanged.
        setItem(inventory, 45, namedItem("BOOK", "&6History Overview", lore(
                "&7Authoritative timeline and staff-note tools.",
                "&7Selected target: &f" + selectedName
        )));
        setItem(inventory, 46, namedItem("WRITABLE_BOOK", "&eSelected Player History", lore(
                "&7Open the selected player's persistent timeline.",
                "&7Select a player in Player Browser first."
        )));
        setItem(inventory, 47, namedItem("ORANGE_BANNER", "&6Add Staff Note", lore(
                "&7Write a persistent staff note for the selected target.",
                "&7The note is captured through the existing editor."
        )));
        setItem(inventory, 48, namedItem("COMPASS", "&bOpen Player Browser", lore(
                "&7Pick a target for history and notes."
        )));
        setItem(inventory, 50, namedItem("BELL", "&6Open Alert Center", lore(
                "&7Review warnings, alerts, and moderation signals."
        )));
        setItem(inventory, 51, namedItem("BOOKSHELF", "&eAll History", lore(
                "&7Open the authoritative global history view."
        )));
        setItem(inventory, 52, namedItem("CLOCK", "&6Recent History", lore(
                "&7Open the selected player's recent timeline."
        )));
        setItem(inventory, 53, namedItem("ORANGE_GLAZED_TERRACOTTA", "&6History Tools", lore(
                "&7Use timeline, cases, and persistent staff notes."
        )));
    }

    public static void openWorldInventoryHub(Object player) throws Exception {}

    private static long runtimeStat(UUID actorId, String key) {
        try {
            Object value = rts("runtimeStat", new Class<?>[]{UUID.class, String.class}, actorId, key);
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static boolean hasSelectedSnapshot(UUID actorId, boolean flag) {
        return false;
    }

    private static String safeName(Object player) {
        try { return String.valueOf(invoke(player, "getName")); } catch (Throwable ignored) { return String.valueOf(player); }
    }

    private static String offlineDisplayName(UUID uuid) {
        try {
            return String.valueOf(rts("offlineDisplayName", new Class<?>[]{UUID.class}, uuid));
        } catch (Throwable ignored) {
            return uuid == null ? "None" : uuid.toString();
        }
    }

    private static Map<UUID, UUID> lastSelectedTargets() throws Exception {
        Object fieldValue = field(runtimeClass(), "LAST_SELECTED_TARGETS");
        // Only checks that the field holds a Map; the key and value types are not checked.
        if (!(fieldValue instanceof Map<?, ?>)) throw new IllegalStateException("LAST_SELECTED_TARGETS missing");
        @SuppressWarnings("unchecked")
        Map<UUID, UUID> map = (Map<UUID, UUID>) fieldValue;
        return map;
    }

    private static UUID uuidOf(Object player) {
        // Wraps any failure in a RuntimeException, so callers get an unchecked exception rather
        // than null.
        try { return (UUID) rts("uuidOf", new Class<?>[]{Object.class}, player); }
        catch (Throwable e) { throw new RuntimeException(e); }
    }

    private static Object namedItem(String material, String name, List<String> lore) throws Exception {
        return rts("namedItem", new Class<?>[]{String.class, String.class, List.class}, material, name, lore);
    }

    private static void setItem(Object inventory, int slot, Object item) throws Exception {
        // The varargs call boxes the slot to an Integer, and Method.invoke unboxes it for the int
        // parameter.
        rts("setItem", new Class<?>[]{Object.class, int.class, Object.class}, inventory, slot, item);
    }

    private static List<String> lore(String... lines) {
        return Arrays.asList(lines);
    }

    private static String safeString(Object value) { return String.valueOf(value); }

    private static String yesNo(boolean value) { return value ? "Yes" : "No"; }

    private static Class<?> runtimeClass() throws Exception {
        return Class.forName("yt.kingez341.omnipanel.RuntimeCommandSupport");
    }

    /**
     * With no parameter list, the method is chosen by argument compatibility; a lone Class<?>[] as
     * the second argument selects the overload below instead.
     */
    private static Object rts(String methodName, Object... args) throws Exception {
        return call(runtimeClass(), null, methodName, null, args);
    }

    private static Object rts(String methodName, Class<?>[] sig, Object... args) throws Exception {
        return call(runtimeClass(), null, methodName, sig, args);
    }

    private static Object invoke(Object target, String methodName, Object... args) throws Exception {
        return call(target.getClass(), target, methodName, null, args);
    }

    /**
     * A non-null sig requires an exact parameter-type match; otherwise the first compatible method
     * is used. A null target is passed for static calls.
     */
    private static Object call(Class<?> type, Object target, String methodName, Class<?>[] sig, Object... args) throws Exception {
        Method method = sig != null ? findExact(type, methodName, sig) : findCompatible(type, methodName, args);
        if (method == null) throw new NoSuchMethodException(type.getName() + "." + methodName);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Walks the superclass chain with getDeclaredMethod, so private methods are found but
     * interface methods are not; returns null when no class declares the exact signature.
     */
    private static Method findExact(Class<?> type, String name, Class<?>[] sig) {
        Class<?> c = type;
        while (c != null) {
            try { return c.getDeclaredMethod(name, sig); } catch (NoSuchMethodException ignored) {}
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Searches declared methods up the superclass chain first, then public methods, including
     * those from interfaces; the first match found is returned.
     */
    private static Method findCompatible(Class<?> type, String name, Object[] args) {
        Class<?> c = type;
        while (c != null) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && compatible(method.getParameterTypes(), args)) return method;
            }
            c = c.getSuperclass();
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && compatible(method.getParameterTypes(), args)) return method;
        }
        return null;
    }

    /**
     * Arity must match; a null argument matches any parameter, and primitive parameters accept
     * their wrapper type.
     */
    private static boolean compatible(Class<?>[] sig, Object[] args) {
        if (sig.length != args.length) return false;
        for (int i = 0; i < sig.length; i++) {
            if (args[i] == null) continue;
            Class<?> p = sig[i];
            Class<?> w = wrap(p);
            if (!w.isAssignableFrom(args[i].getClass())) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> p) {
        if (!p.isPrimitive()) return p;
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == boolean.class) return Boolean.class;
        if (p == double.class) return Double.class;
        if (p == float.class) return Float.class;
        if (p == byte.class) return Byte.class;
        if (p == short.class) return Short.class;
        if (p == char.class) return Character.class;
        return p;
    }

    private static Object field(Object target, String name) throws Exception {
        // A Class target means a static field, read with a null owner; any other object is
        // searched from its runtime class upward. Throws NoSuchFieldException when no class in the
        // chain declares the name.
        Class<?> c = target instanceof Class<?> ? (Class<?>) target : target.getClass();
        Object owner = target instanceof Class<?> ? null : target;
        while (c != null) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(owner); }
            catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
}
