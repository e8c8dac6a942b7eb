/*
 * Fills the top inventory a player has open with the command center buttons and routes clicks on
 * those slots to actions, all through reflection, so no server or plugin types appear at compile
 * time. polish writes items into slots 0 to 5, 20 and 21, with labels read from the plugin's
 * config. handle maps the same slot numbers to actions, so the two must change together when a
 * button moves. Each reflective call goes through invoke or staticInvoke, which pick a method by
 * name, argument count and argument types via find and compatible. Failures are swallowed in
 * polish and reported as a chat message in handle.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CommandCenterCore167 {
    private CommandCenterCore167() {}

    /**
     * Draws nothing when the top inventory can't be reached; an exception part way through stops
     * drawing and leaves the slots already written in place.
     */
    public static void polish(Object plugin, Object player) {
        try {
            Object inv = topInventory(player);
            if (inv == null) return;
            // Maintenance counts as on when either the config flag maintenance.enabled is true or
            // the plugin object has a boolean field maintenanceMode set; a missing field reads as
            // false.
            boolean maintenance = bool(plugin, "maintenance.enabled", false) || boolField(plugin, "maintenanceMode");

            setItem(inv, 0, "IRON_BARS",
                    "&cPunishment X",
                    "&7Open the full player moderation panel.",
                    "&7Players, presets, reasons, durations and history.",
                    "&eClick: &fOpen Punishment X");
            setItem(inv, 1, "CLOCK",
                    "&bTemporary Ban Timers",
                    "&7View active temporary and permanent bans.",
                    "&7Timed bans show exact expiry and remaining time.",
                    "&eClick: &fOpen active ban timers");
            setItem(inv, 2, "ANVIL",
                    "&bRepair Equipment",
                    "&7Repair every damaged item that supports durability.",
                    "&7Tools, weapons, bows, shields, elytra and armor are supported.",
                    "&7Mending is not required.",
                    "&bClick: &fRepair all eligible equipment");

            // Spacer panes.
            setItem(inv, 3, "BLUE_STAINED_GLASS_PANE", " ", " ");
            setItem(inv, 4, "LIGHT_BLUE_STAINED_GLASS_PANE", " ", " ");

            // Config values are read again on each redraw, e.g. with no anti-lag keys set the
            // interval line shows "Interval: 15s | Age: 15s" once colour codes are converted.
            setItem(inv, 5, "HOPPER",
                    "&bLag Control",
                    "&7Advanced cleanup, safety and entity controls.",
                    "&bClick: &fOpen the single Lag Control GUI",
                    "&7Interval: &f" + intCfg(plugin, "anti-lag.cleanup-interval-seconds", 15) + "s &8| &7Age: &f" + intCfg(plugin, "anti-lag.minimum-item-age-seconds", 15) + "s",
                    "&7Status: " + (bool(plugin, "anti-lag.enabled", true) ? "&aEnabled" : "&cDisabled"));

            setItem(inv, 20, maintenance ? "REDSTONE_TORCH" : "LEVER",
                    "&bMaintenance Mode",
                    maintenance ? "&cStatus: ON" : "&aStatus: OFF",
                    "&eClick: &fOpen maintenance settings",
                    "&7Reason: &f" + str(plugin, "maintenance.reason", "Server maintenance"),
                    "&7Discord: &b" + str(plugin, "maintenance.discord", "not set"));
            setItem(inv, 21, "CAULDRON",
                    "&bQuick Drop Cleanup",
                    "&7Run a safe dropped-item cleanup.",
                    "&bClick: &fClear eligible drops now");
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true when the slot belongs to a command center button, including spacer slots 3 and
     * 4, which do nothing; returns false for any other slot or when an action throws.
     */
    public static boolean handle(Object plugin, Object player, int slot) {
        try {
            if (slot == 0) {
                // A false result from openForApi, whether from missing permission or any other
                // cause, is reported with one combined message.
                if (!PunishmentSystem.openForApi(player)) msg(plugin, player, "&cPunishment X is unavailable or you do not have permission.");
                return true;
            }
            if (slot == 1) {
                if (!PunishmentSystem.openActiveBansForPanel(player)) {
                    msg(plugin, player, "&cTemporary-ban timers are unavailable or you do not have permission.");
                }
                return true;
            }
            if (slot == 2) {
                RuntimeCommandSupport.repairPlayerEquipment(plugin, player);
                return true;
            }
            if (slot == 3 || slot == 4) {
                return true;
            }
            if (slot == 5) {
                Core159Support.openAntiLagConfig(plugin, player);
                return true;
            }
            if (slot == 20) {
                Core159Support.openMaintenanceConfig(plugin, player);
                return true;
            }
            if (slot == 21) {
                // The count comes from clearDrops and is zero when nothing was removed or every
                // lookup failed.
                int count = clearDrops(plugin, true);
                msg(plugin, player, "&bLag Control removed &f" + count + " &bdropped items.");
                // Re-opens the command center through the plugin after the message; if that call
                // fails, the player keeps the current view.
                open(plugin, player);
                return true;
            }
            return false;
        } catch (Throwable e) {
            // Only the exception's simple class name is shown; if sending that message also fails,
            // the failure is ignored.
            try { msg(plugin, player, "&cCommand Center error: &7" + e.getClass().getSimpleName()); } catch (Throwable ignored2) {}
            return false;
        }
    }

    /**
     * A failure in getOpenInventory propagates to the caller, while a failure in getTopInventory
     * yields null.
     */
    private static Object topInventory(Object player) throws Exception {
        Object view = invoke(player, "getOpenInventory");
        try { return invoke(view, "getTopInventory"); } catch (Throwable ignored) { return null; }
    }

    private static void open(Object plugin, Object player) {
        try { invoke(plugin, "openCommandCenter", player); } catch (Throwable ignored) {}
    }

    private static void msg(Object plugin, Object player, String text) {
        // Prefers the plugin's actorMessage(player, text) and falls back to player.sendMessage
        // only when that call throws; colour codes are converted before either send.
        try { invoke(plugin, "actorMessage", player, color(text)); } catch (Throwable ignored) { try { invoke(player, "sendMessage", color(text)); } catch (Throwable ignored2) {} }
    }

    /**
     * Delegates to Core159Support.clearDrops first. The world entity scan below runs only when
     * that reflective call throws, so a successful call that returns a non-number yields 0 without
     * scanning.
     */
    private static int clearDrops(Object plugin, boolean dropped) {
        try {
            Method m = Core159Support.class.getDeclaredMethod("clearDrops", Object.class, boolean.class);
            m.setAccessible(true);
            Object v = m.invoke(null, plugin, dropped);
            return v instanceof Number ? ((Number) v).intValue() : 0;
        } catch (Throwable ignored) {}
        // Fallback: remove dropped item entities directly.
        int count = 0;
        try {
            Iterable<?> worlds = (Iterable<?>) staticInvoke("org.bukkit.Bukkit", "getWorlds");
            for (Object world : worlds) {
                // Entities are matched by runtime class name, and each removed entity adds one to
                // the count; an exception in any world stops the scan and returns the count
                // reached so far.
                for (Object entity : (Iterable<?>) invoke(world, "getEntities")) {
                    String cls = entity.getClass().getName();
                    if (cls.equals("org.bukkit.entity.Item") || cls.endsWith("CraftItem")) {
                        invoke(entity, "remove");
                        count++;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return count;
    }

    private static void setItem(Object inv, int slot, String material, String name, String... loreLines) throws Exception {
        Object mat = material(material);
        Object item = makeItem(mat, name, Arrays.asList(loreLines));
        invoke(inv, "setItem", slot, item);
    }

    private static Object material(String name) throws Exception {
        Class<?> cls = Class.forName("org.bukkit.Material");
        // A material name the running Material enum lacks falls back to PAPER, so the button still
        // appears with its name and lore but with a paper icon.
        try { return Enum.valueOf(cls.asSubclass(Enum.class), name); }
        catch (Throwable ignored) { return Enum.valueOf(cls.asSubclass(Enum.class), "PAPER"); }
    }

    private static Object makeItem(Object material, String name, List<String> lore) throws Exception {
        Object stack = Class.forName("org.bukkit.inventory.ItemStack").getConstructor(Class.forName("org.bukkit.Material")).newInstance(material);
        Object meta = invoke(stack, "getItemMeta");
        // When getItemMeta returns null, the stack is returned bare, without a display name or
        // lore.
        if (meta != null) {
            invoke(meta, "setDisplayName", color(name));
            ArrayList<String> l = new ArrayList<String>();
            for (String row : lore) l.add(color(row));
            invoke(meta, "setLore", l);
            invoke(stack, "setItemMeta", meta);
        }
        return stack;
    }

    private static boolean bool(Object plugin, String path, boolean def) {
        // The default is passed to getBoolean and also returned on any failure to reach the
        // config; intCfg and str below follow the same pattern.
        try { Object v = invoke(invoke(plugin, "getConfig"), "getBoolean", path, def); return v instanceof Boolean ? (Boolean) v : def; } catch (Throwable ignored) { return def; }
    }

    private static int intCfg(Object plugin, String path, int def) {
        try { Object v = invoke(invoke(plugin, "getConfig"), "getInt", path, def); return v instanceof Number ? ((Number) v).intValue() : def; } catch (Throwable ignored) { return def; }
    }

    private static String str(Object plugin, String path, String def) {
        // A null from getString also falls back to the default, so a missing maintenance.discord
        // key shows "not set".
        try { Object v = invoke(invoke(plugin, "getConfig"), "getString", path, def); return v == null ? def : String.valueOf(v); } catch (Throwable ignored) { return def; }
    }

    private static boolean boolField(Object target, String name) {
        try {
            Field f = findField(target.getClass(), name);
            f.setAccessible(true);
            return f.getBoolean(target);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Walks from the given class up through its superclasses, so a field declared in a parent
     * class is found; throws NoSuchFieldException when no class in the chain declares it.
     */
    private static Field findField(Class<?> cls, String name) throws Exception {
        Class<?> c = cls;
        while (c != null) {
            try { return c.getDeclaredField(name); } catch (Throwable ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object staticInvoke(String cls, String name, Object... args) throws Exception {
        Method m = find(Class.forName(cls), name, args);
        if (m == null) throw new NoSuchMethodException(name);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        Method m = find(target.getClass(), name, args);
        if (m == null) throw new NoSuchMethodException(name);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /**
     * First searches the declared methods of each class in the superclass chain, so private and
     * protected methods are found, then the public methods, which adds interface methods the chain
     * does not declare. The first match wins, and reflection does not fix the order in which
     * same-named methods are returned.
     */
    private static Method find(Class<?> cls, String name, Object[] args) {
        Class<?> c = cls;
        while (c != null) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) return m;
            }
            c = c.getSuperclass();
        }
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) return m;
        }
        return null;
    }

    /**
     * Callers must already have checked that the parameter count equals the argument count,
     * because values is indexed up to types.length. A null argument matches any parameter, and a
     * primitive parameter accepts only its exact wrapper, so an Integer does not match a long
     * parameter.
     */
    private static boolean compatible(Class<?>[] types, Object[] values) {
        for (int i = 0; i < types.length; i++) {
            if (values[i] == null) continue;
            Class<?> t = types[i];
            if (t.isPrimitive()) {
                if (t == int.class && values[i] instanceof Integer) continue;
                if (t == long.class && values[i] instanceof Long) continue;
                if (t == boolean.class && values[i] instanceof Boolean) continue;
                if (t == double.class && values[i] instanceof Double) continue;
                if (t == float.class && values[i] instanceof Float) continue;
                if (t == short.class && values[i] instanceof Short) continue;
                if (t == byte.class && values[i] instanceof Byte) continue;
                if (t == char.class && values[i] instanceof Character) continue;
                return false;
            }
            if (!t.isInstance(values[i])) return false;
        }
        return true;
    }

    /**
     * Turns every '&' into the section sign used for colour codes, e.g. "&bClick" becomes
     * "§bClick"; null becomes the empty string.
     */
    private static String color(String s) { return s == null ? "" : s.replace('&', '§'); }
}
