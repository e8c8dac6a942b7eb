/*
 * Keeps a configured set of command names in each player's client command list by adding back any
 * that are missing but exist on the server, and logs one line when register is called.
 * CommandVisibilityGuardian handles the send event, reads its on/off switch from the plugin's
 * config and checks that each name exists. Its reflective calls go through call, which finds a
 * method by name and assignable argument types across the class hierarchy.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collection;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

public final class FinalSystemsPatch implements InvocationHandler {
    /**
     * Looks up the plugin's logger twice by reflection and logs a fixed line; a null plugin or any
     * failure does nothing.
     */
    public static void register(Object plugin) {
        try {
            if (plugin == null) return;
            plugin.getClass().getMethod("getLogger").invoke(plugin).getClass().getMethod("info", String.class)
                    .invoke(plugin.getClass().getMethod("getLogger").invoke(plugin), "OmniPanel final systems guard loaded safely.");
        } catch (Throwable ignored) {}
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return null;
    }

    /** Re-adds existing allowed commands to the client's command list. */
    public static final class CommandVisibilityGuardian implements Listener {
        private final Object plugin;
        public CommandVisibilityGuardian(Object plugin) { this.plugin = plugin; }

        /**
         * MONITOR priority makes this handler run after lower-priority listeners, so names they
         * removed from the list can be added back here.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
        public void onCommandSend(PlayerCommandSendEvent event) {
            try {
                if (event == null) return;
                // The guardian is on unless command-visibility.guardian-enabled is set to false.
                if (!getBool("command-visibility.guardian-enabled", true)) return;
                Collection<String> raw = event.getCommands();
                if (raw == null) return;
                String[] required = allowedArray();
                for (int i = 0; i < required.length; i++) {
                    String command = required[i];
                    // A name is added only when it is absent from the list and commandExists
                    // agrees. The comparison is exact string equality, so "Panel" would not match
                    // "panel". Any exception ends the loop and keeps the names already added.
                    if (!raw.contains(command) && commandExists(command)) {
                        raw.add(command);
                    }
                }
            } catch (Throwable ignored) {}
        }

        private boolean getBool(String path, boolean fallback) {
            try {
                Object cfg = call(plugin, "getConfig");
                Object value = call(cfg, "getBoolean", new Object[]{path, fallback});
                return value instanceof Boolean ? (Boolean) value : fallback;
            } catch (Throwable ignored) { return fallback; }
        }

        /**
         * Checks the plugin command registry first, then the known-commands map of the server's
         * command map; any reflective failure counts as existing, so the name is still added.
         */
        private boolean commandExists(String name) {
            try {
                Object server = call(plugin, "getServer");
                if (call(server, "getPluginCommand", new Object[]{name}) != null) return true;
                Object map = call(server, "getCommandMap");
                Object known = call(map, "getKnownCommands");
                return known != null && Boolean.TRUE.equals(call(known, "containsKey", new Object[]{name}));
            } catch (Throwable ignored) { return true; }
        }
    }

    /**
     * A null target raises a NullPointerException carrying the method name, which the callers here
     * catch.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException(name);
        Method m = findCompatible(target.getClass(), name, args);
        if (m == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static Method findCompatible(Class<?> type, String name, Object[] args) {
        Class<?> c = type;
        while (c != null) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && compatible(m.getParameterTypes(), args)) return m;
            }
            c = c.getSuperclass();
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && compatible(m.getParameterTypes(), args)) return m;
        }
        return null;
    }

    /**
     * Arity must match exactly. Null arguments match any parameter, and primitive parameters are
     * compared through their wrapper, e.g. getBoolean(String, boolean) accepts {"path",
     * Boolean.TRUE}.
     */
    private static boolean compatible(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) continue;
            Class<?> t = wrap(types[i]);
            if (!t.isAssignableFrom(args[i].getClass())) return false;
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
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Builds a new array on each call; every entry is lower case and is checked separately against
     * the client list.
     */
    private static String[] allowedArray() {
        return new String[]{
                "omnipanel", "panel", "command", "commands", "admin", "report", "reports", "player", "players", "target", "staff", "punish",
                "inventory", "inventorysearch", "search", "menu", "lang", "language", "language_pack", "pack", "gui", "staffmode", "sm", "chatcontrol",
                "chat", "knock", "knockback", "environment", "env", "lag", "lagcontrol", "explosive", "repair", "tp", "tphere", "tpall", "back", "weather",
                "openinv", "invsee", "whowas", "entityfilter", "filter", "permgui", "permissions", "notify", "mutechatfilter", "bridge", "discord"
        };
    }
}
