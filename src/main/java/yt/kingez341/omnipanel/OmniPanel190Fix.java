/*
 * Toggles god mode for a player and plays a configured sound, reaching the server API only through
 * the reflective call helper, so plugin and player stay untyped Objects. GOD holds the ids of
 * players currently in god mode and is shared by all calls; toggleGodMode flips a player's
 * membership and pushes the new state to them. playAfkDisc reads the sound name, volume and pitch
 * through cfg and cfgDouble, which return their defaults on any failure, and normalizeSound turns
 * the name into a namespaced key. Errors are swallowed or reported to the player, never thrown.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OmniPanel190Fix {
    /**
     * Membership alone records who has god mode, and the set exists only in memory.
     */
    private static final Set<UUID> GOD = ConcurrentHashMap.newKeySet();

    private OmniPanel190Fix() {}

    public static void toggleGodMode(Object plugin, Object player) {
        try {
            UUID id = uuid(player);
            boolean enabled;
            if (GOD.contains(id)) { GOD.remove(id); enabled = false; }
            else { GOD.add(id); enabled = true; }
            call(player, "setInvulnerable", enabled);
            // Fire ticks and fall distance are reset whether god mode is being turned on or off.
            call(player, "setFireTicks", 0);
            call(player, "setFallDistance", 0.0f);
            send(player, "§6God Mode: §f" + (enabled ? "ON" : "OFF"));
            // A plugin without a log method that takes three Strings just skips the log entry.
            try { call(plugin, "log", name(player), "god_mode", String.valueOf(enabled)); } catch (Throwable ignored) {}
        } catch (Throwable t) {
            // Any failure, for example a null player, ends in a chat message that names the
            // exception type.
            send(player, "§cGod mode failed safely: §7" + t.getClass().getSimpleName());
        }
    }

    public static void playAfkDisc(Object plugin, Object player) {
        try {
            Object loc = call(player, "getLocation");
            String sound = cfg(plugin, "afk.sound.name", "minecraft:music_disc.otherside");
            // Config doubles are narrowed to float so that call can match a playSound method with
            // float parameters.
            float volume = (float) cfgDouble(plugin, "afk.sound.volume", 0.75D);
            float pitch = (float) cfgDouble(plugin, "afk.sound.pitch", 1.0D);
            call(player, "playSound", loc, normalizeSound(sound), volume, pitch);
        } catch (Throwable ignored) {}
    }

    private static String normalizeSound(String raw) {
        // A null or blank name falls back to the default key.
        String s = raw == null || raw.trim().isEmpty() ? "minecraft:music_disc.otherside" : raw.trim();
        // Each of these aliases maps to the same default key.
        if (s.equalsIgnoreCase("418") || s.equalsIgnoreCase("otherside") || s.equalsIgnoreCase("record_otherside") || s.equalsIgnoreCase("record.otherside")) return "minecraft:music_disc.otherside";
        // A namespaced key is already a sound key: "minecraft:music_disc.otherside" keeps its underscore.
        if (s.startsWith("minecraft:")) return s;
        // Tries Bukkit's Sound enum first, so "ui button click" is looked up as UI_BUTTON_CLICK
        // and its getKey() text is returned; an unknown constant lands in the catch.
        try { return String.valueOf(call(call(Class.forName("org.bukkit.Sound"), "valueOf", s.toUpperCase(Locale.ROOT).replace(' ', '_')), "getKey")); } catch (Throwable ignored) {}
        // In the last resort, "Foo_Bar baz" becomes "foo.bar.baz" with repeated dots collapsed,
        // and the result is "minecraft:foo.bar.baz".
        s = s.toLowerCase(Locale.ROOT).replace('_', '.').replace(' ', '.');
        while (s.contains("..")) s = s.replace("..", ".");
        return "minecraft:" + s;
    }

    private static UUID uuid(Object player) throws Exception {
        Object id = call(player, "getUniqueId");
        // Without a UUID, an id is built from the hash of the name, so the same name always maps
        // to the same entry.
        return id instanceof UUID ? (UUID) id : new UUID(0L, name(player).hashCode());
    }
    private static String name(Object player) { try { return String.valueOf(call(player, "getName")); } catch (Throwable ignored) { return "player"; } }
    private static void send(Object target, String message) { try { call(target, "sendMessage", message); } catch (Throwable ignored) {} }
    private static String cfg(Object plugin, String path, String def) { try { Object cfg = call(plugin, "getConfig"); Object v = call(cfg, "getString", path, def); return v == null ? def : String.valueOf(v); } catch (Throwable ignored) { return def; } }
    /**
     * The value is used directly when it is a Number and otherwise parsed from its text; a parse
     * failure returns the default.
     */
    private static double cfgDouble(Object plugin, String path, double def) { try { Object cfg = call(plugin, "getConfig"); Object v = call(cfg, "getDouble", path, def); return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v)); } catch (Throwable ignored) { return def; } }

    /**
     * Picks the first method with a matching name and argument count whose parameter types accept
     * each non-null argument after boxing, searching public methods (inherited ones included)
     * before declared ones. A null argument matches any parameter. A Class target makes the call
     * static, with a null receiver. If nothing matches, NoSuchMethodException is thrown.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> cls = target instanceof Class<?> ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] p = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < p.length; i++) if (args[i] != null && !wrap(p[i]).isAssignableFrom(args[i].getClass())) { ok = false; break; }
            if (ok) { m.setAccessible(true); return m.invoke(target instanceof Class<?> ? null : target, args); }
        }
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] p = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < p.length; i++) if (args[i] != null && !wrap(p[i]).isAssignableFrom(args[i].getClass())) { ok = false; break; }
            if (ok) { m.setAccessible(true); return m.invoke(target instanceof Class<?> ? null : target, args); }
        }
        throw new NoSuchMethodException(name);
    }
    /**
     * Only boolean, int, float, double and long are boxed; any other primitive type is returned
     * unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        return type;
    }
}
