package yt.kingez341.omnipanel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {
    private static volatile Object pluginRef;

    /**
     * The Bukkit Item interface is checked first. If it cannot be loaded, class name matching
     * decides.
     */
    private static boolean isDroppedItem(Object entity) {
        if (entity == null) return false;
        try {
            Class<?> item = Class.forName("org.bukkit.entity.Item");
            if (item.isInstance(entity)) return true;
        } catch (Throwable ignored) {
        }
        String n = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".item") || n.contains("craftitem");
    }

    private static void clearInventory(Object player) {
        try {
            call(call(player, "getInventory"), "clear");
            try { call(player, "updateInventory"); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }

    private static long entityTicksLived(Object entity) {
        try {
            Object value = call(entity, "getTicksLived");
            // A non-number or a failed call reads as age 0, so an unknown age counts as the
            // youngest.
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static boolean itemProtected(Object item, boolean protectNamed) {
        // With protection off, no item is protected. Otherwise an item with either a display name
        // or lore is protected.
        if(!protectNamed) return false;
        try {
            Object stack = call(item, "getItemStack");
            if(stack == null) return false;
            Object meta = call(stack, "getItemMeta");
            if(meta == null) return false;
            Object hasName = call(meta, "hasDisplayName");
            if(hasName instanceof Boolean && ((Boolean) hasName).booleanValue()) return true;
            Object hasLore = call(meta, "hasLore");
            return hasLore instanceof Boolean && ((Boolean) hasLore).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Collection<?> worlds() {
        try {
            Object result = staticCall("org.bukkit.Bukkit", "getWorlds");
            if(result instanceof Collection) return (Collection<?>) result;
            // The result is accepted as a collection or an array. Anything else, or a failure,
            // gives an empty list.
            if(result instanceof Object[]) return Arrays.asList((Object[]) result);
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    private static final class AntiLagStats {
        int total;
        int items;
        int xp;
        int projectiles;
        int removable;
        int protectedItems;
    }

    private static Object createInventory(int size, String title) throws Exception {
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        Class<?> holder = Class.forName("org.bukkit.inventory.InventoryHolder");
        try {
            // The exact signature with a null holder is tried first. The fallback takes any
            // three-argument createInventory, and null is returned if none exists.
            return bukkit.getMethod("createInventory", holder, int.class, String.class).invoke(null, null, size, title);
        } catch (NoSuchMethodException ignored) {
            Method m = find(bukkit, "createInventory", 3);
            return m == null ? null : m.invoke(null, null, Integer.valueOf(size), title);
        }
    }

    private static void saveSnapshot(UUID uuid, String name, boolean ender, Object[] items) throws Exception {
        File folder = new File(dataFolder(pluginRef), "offline-inspect-snapshots");
        if(!folder.exists()) folder.mkdirs();
        File file = new File(folder, uuid + (ender ? "-ender.bin" : "-inventory.bin"));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        ObjectOutputStream out;
        try {
            // The Bukkit object stream is used when present so item stacks can be serialized. The
            // plain stream is the fallback, and loading picks its stream the same way.
            out = (ObjectOutputStream) Class.forName("org.bukkit.util.io.BukkitObjectOutputStream").getConstructor(OutputStream.class).newInstance(raw);
        } catch (Throwable ignored) {
            out = new ObjectOutputStream(raw);
        }
        out.writeObject(items);
        out.close();
        // The file holds Base64 text despite the .bin name, and loadSnapshot trims and decodes it.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(Base64.getEncoder().encodeToString(raw.toByteArray()));
        }
        // The name record is written only after the snapshot file succeeded, since any earlier
        // exception propagates.
        saveNameRecord(uuid, name);
    }

    private static Object[] loadSnapshot(UUID uuid, boolean ender) throws Exception {
        File file = new File(new File(dataFolder(pluginRef), "offline-inspect-snapshots"), uuid + (ender ? "-ender.bin" : "-inventory.bin"));
        if(!file.isFile()) return null;
        String encoded = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        if(encoded.isEmpty()) return null;
        byte[] data = Base64.getDecoder().decode(encoded);
        ObjectInputStream in;
        try {
            in = (ObjectInputStream) Class.forName("org.bukkit.util.io.BukkitObjectInputStream").getConstructor(InputStream.class).newInstance(new ByteArrayInputStream(data));
        } catch (Throwable ignored) {
            in = new ObjectInputStream(new ByteArrayInputStream(data));
        }
        Object value = in.readObject();
        in.close();
        return value instanceof Object[] ? (Object[]) value : null;
    }

    private static void saveNameRecord(UUID uuid, String name) {
        try {
            // Null or blank names are not recorded.
            if(uuid == null || name == null || name.isBlank()) return;
            File file = new File(dataFolder(pluginRef), "offline-inspect-names.properties");
            Properties p = loadProps(file);
            p.setProperty(uuid.toString() + ".name", name);
            // A two-way index: <uuid>.name maps to the name, and name.<lower(name)> maps to the
            // uuid. A later player saved with the same name overwrites the reverse entry.
            p.setProperty("name." + lower(name), uuid.toString());
            saveProps(p, file);
        } catch (Throwable ignored) {
        }
    }

    private static UUID uuidFromNameStore(String name) {
        try {
            Properties p = loadProps(new File(dataFolder(pluginRef), "offline-inspect-names.properties"));
            String uuid = p.getProperty("name." + lower(name), "");
            // An unknown name yields null, and so does a malformed stored uuid, via the catch.
            if(uuid.isBlank()) return null;
            return UUID.fromString(uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean nativeNameBan(String name, String reason, String source, long millis) {
        try {
            Object list = banList("NAME");
            if(list == null) return false;
            // millis of 0 or less gives a null expiry, which the Bukkit ban list treats as
            // permanent.
            Date expiry = millis > 0L ? new Date(millis) : null;
            Method add = findMethodCompatible(list.getClass(), "addBan", String.class, String.class, Date.class, String.class);
            if(add == null) return false;
            add.setAccessible(true);
            add.invoke(list, name, reason, expiry, source == null ? "OmniPanel" : source);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean nativeIpBan(String ip, String reason, String source) {
        try {
            Object list = banList("IP");
            if(list == null) return false;
            Method add = findMethodCompatible(list.getClass(), "addBan", String.class, String.class, Date.class, String.class);
            if(add == null) return false;
            add.setAccessible(true);
            // IP bans here are always added with a null expiry.
            add.invoke(list, ip, reason, null, source == null ? "OmniPanel" : source);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean nativePardonName(String name) {
        return nativePardon("NAME", name);
    }

    private static boolean nativePardonIp(String ip) {
        return nativePardon("IP", ip);
    }

    private static boolean nativePardon(String type, String target) {
        try {
            Object list = banList(type);
            if(list == null) return false;
            Method pardon = findMethodCompatible(list.getClass(), "pardon", String.class);
            if(pardon == null) return false;
            pardon.setAccessible(true);
            pardon.invoke(list, target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object banList(String type) throws Exception {
        Class<?> enumType = Class.forName("org.bukkit.BanList$Type");
        // Enum.valueOf throws for an unknown type name. Callers catch this and report false.
        Enum<?> value = Enum.valueOf((Class) enumType.asSubclass(Enum.class), type);
        return Class.forName("org.bukkit.Bukkit").getMethod("getBanList", enumType).invoke(null, value);
    }

    /**
     * The fallback ignores parameter types and returns the first public method with a matching
     * name and count. With overloads of the same arity, which one is returned depends on
     * getMethods order.
     */
    private static Method findMethodCompatible(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (Throwable ignored) {
            // Fall back to any public method with the same name and parameter count
            for(Method m : type.getMethods()) {
                if(m.getName().equals(name) && m.getParameterCount() == params.length) return m;
            }
            return null;
        }
    }

    private static String quoteCommandArg(String value) {
        if(value == null) return "";
        // Letters, digits, _, - and . pass through unquoted. Anything else is quoted with
        // backslashes and quotes escaped, e.g. a"b becomes "a\"b". The empty string fails the +
        // and becomes "".
        if(value.matches("^[A-Za-z0-9_\\-.]+$")) return value;
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String knownPlayerIp(Object plugin, String name) {
        // Lookup order is the online player's address, then the last-ip of a cracked-login user
        // with that name (case-insensitive), then an IP ban whose target is that name. "" is
        // returned when none is valid.
        String online = onlinePlayerIp(name);
        if(validIp(online)) return online;
        try {
            if(plugin == null || name == null) return "";
            Properties crackedUsers = loadProps(new File(dataFolder(plugin), "cracked-login-users.properties"));
            for(String key : crackedUsers.stringPropertyNames()) {
                if(key.endsWith(".name") && crackedUsers.getProperty(key, "").equalsIgnoreCase(name)) {
                    String uuid = key.substring(0, key.length() - ".name".length());
                    String ip = crackedUsers.getProperty(uuid + ".last-ip", "").trim();
                    if(validIp(ip)) return ip;
                }
            }
            Properties ipBans = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for(String key : ipBans.stringPropertyNames()) {
                if(key.startsWith("ip.") && key.endsWith(".target") && ipBans.getProperty(key, "").equalsIgnoreCase(name)) {
                    // For the key ip.1.2.3.4.target this yields 1.2.3.4.
                    String ip = key.substring("ip.".length(), key.length() - ".target".length());
                    if(validIp(ip)) return ip;
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static String onlinePlayerIp(String name) {
        try {
            Object player = getPlayer(name);
            if(player == null) return "";
            return playerIp(player);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String playerIp(Object player) {
        try {
            Object address = call(player, "getAddress");
            if(address == null) return "";
            Object inet = call(address, "getAddress");
            if(inet != null) {
                Object value = call(inet, "getHostAddress");
                return value == null ? "" : String.valueOf(value);
            }
            String text = String.valueOf(address).replace("/", "");
            return text.split(":")[0];
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static int kickIp(String ip, String reason) {
        int count = 0;
        try {
            for(Object player : onlinePlayers()) {
                String pip = playerIp(player);
                if(!ip.equals(pip)) continue;
                try {
                    call(player, "kickPlayer", color(reason));
                    // Counted only if the kick call did not throw.
                    count++;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return count;
    }

    private static void saveIpBanRecord(Object plugin, String target, String ip, String reason, String staff, String command) {
        try {
            File file = new File(dataFolder(plugin), "ip-bans.properties");
            Properties p = loadProps(file);
            // One record per IP, so banning the same IP again overwrites every field.
            String key = "ip." + ip;
            p.setProperty(key + ".target", target == null ? ip : target);
            p.setProperty(key + ".reason", reason == null ? "" : reason);
            p.setProperty(key + ".staff", staff == null ? "OmniPanel" : staff);
            p.setProperty(key + ".time", String.valueOf(System.currentTimeMillis()));
            p.setProperty(key + ".type", command == null ? "banip" : command);
            saveProps(p, file);
        } catch (Throwable ignored) {
        }
    }

    private static File autoBanFile(Object plugin) {
        try {
            return new File(dataFolder(plugin), "auto-bans.properties");
        } catch (Throwable ignored) {
            // If the data folder cannot be resolved, the file is relative to the working
            // directory.
            return new File("auto-bans.properties");
        }
    }

    private static void ensureAutoBanStorage(Object plugin) {
        try {
            File file = autoBanFile(plugin);
            // The file is seeded only when missing, and an existing file is never rewritten here.
            if(!file.exists()) {
                Properties p = new Properties();
                p.setProperty("_info", "Use /autoban add <ip> <reason>. Only IPs are accepted.");
                saveProps(p, file);
            }
        } catch (Throwable ignored) {
        }
    }

    private static String autoBanReason(Object plugin, String ip) {
        try {
            if(!validIp(ip)) return "";
            Properties p = loadProps(autoBanFile(plugin));
            return p.getProperty("ip." + ip + ".reason", "").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String loginIp(PlayerLoginEvent event) {
        try {
            Object address = call(event, "getAddress");
            if(address == null) return "";
            Object host = call(address, "getHostAddress");
            return host == null ? "" : String.valueOf(host);
        } catch (Throwable ignored) {
            return "";
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void disallowLogin(PlayerLoginEvent event, String message) {
        try {
            Class<?> resultType = Class.forName("org.bukkit.event.player.PlayerLoginEvent$Result");
            // Any failure is swallowed, leaving the login result unchanged.
            Enum<?> deny = Enum.valueOf((Class) resultType.asSubclass(Enum.class), "KICK_BANNED");
            Method disallow = event.getClass().getMethod("disallow", resultType, String.class);
            disallow.invoke(event, deny, color(message));
        } catch (Throwable ignored) {
        }
    }

    private static boolean validIp(String value) {
        if(!isIp(value)) return false;
        try {
            // Each dot-separated part must parse and lie in 0..255. A non-numeric part returns
            // false through the catch.
            for(String part : value.split("\\.")) {
                int n = Integer.parseInt(part);
                if(n < 0 || n > 255) return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void configSet(Object plugin, String path, Object value) {
        try {
            call(call(plugin, "getConfig"), "set", path, value);
        } catch (Throwable ignored) {
        }
    }

    private static void saveConfig(Object plugin) {
        try {
            call(plugin, "saveConfig");
        } catch (Throwable ignored) {
        }
    }

    private static AntiLagStats scanLagEntities(Object plugin, boolean respectMinimumAge) {
        AntiLagStats stats = new AntiLagStats();
        try {
            for(Object world : worlds()) {
                Object values = call(world, "getEntities");
                if(!(values instanceof Iterable)) continue;
                for(Object entity : (Iterable<?>) values) {
                    stats.total++;
                    String kind = entityKind(entity);
                    if(kind.equals("item")) stats.items++;
                    if(kind.equals("xp")) stats.xp++;
                    if(kind.equals("projectile")) stats.projectiles++;
                    // Scans never pass force. Any item that is not removable counts as protected,
                    // whether it was kept for its name or lore or for being too young.
                    if(isLagRemovable(plugin, entity, respectMinimumAge, false)) {
                        stats.removable++;
                    } else if(kind.equals("item")) {
                        stats.protectedItems++;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return stats;
    }

    private static int removeLagEntities(Object plugin, boolean force) {
        int removed = 0;
        int limit = configInt(plugin, "anti-lag.max-items-per-run", 2000);
        try {
            for(Object world : worlds()) {
                Object values = call(world, "getEntities");
                if(!(values instanceof Iterable)) continue;
                // Entities are copied into a list first so that removing them does not change the
                // collection being iterated.
                ArrayList<Object> snapshot = new ArrayList<Object>();
                for(Object entity : (Iterable<?>) values) snapshot.add(entity);
                for(Object entity : snapshot) {
                    // The limit counts removals across all worlds combined and defaults to 2000. A
                    // limit of 0 or less removes nothing.
                    if(removed >= limit) return removed;
                    // Removal always passes false for the minimum age, so it can remove young
                    // items that a scan with respectMinimumAge set reported as protected.
                    if(!isLagRemovable(plugin, entity, false, force)) continue;
                    try {
                        call(entity, "remove");
                        removed++;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return removed;
    }

    private static boolean isLagRemovable(Object plugin, Object entity, boolean respectMinimumAge, boolean force) {
        String kind = entityKind(entity);
        if(kind.isEmpty()) return false;
        if(kind.equals("item")) {
            if(!force && itemProtected(entity, configBool(plugin, "anti-lag.skip-named-items", true))) return false;
            if(respectMinimumAge) {
                // The config value is in seconds and is clamped at 0 before converting to ticks,
                // so the default 15 becomes 300 ticks.
                int minimum = Math.max(0, configInt(plugin, "anti-lag.minimum-item-age-seconds", 15)) * 20;
                return entityTicksLived(entity) >= minimum;
            }
            return true;
        }
        if(kind.equals("xp")) return force || configBool(plugin, "anti-lag.clear-experience-orbs", true);
        if(kind.equals("projectile")) {
            long age = entityTicksLived(entity);
            // && binds tighter than ||, so force alone removes any projectile. Otherwise the
            // config flag must be on and the projectile must be older than 600 ticks, which is 30
            // seconds at 20 ticks per second.
            return force || configBool(plugin, "anti-lag.clear-old-projectiles", true) && age > 600L;
        }
        return false;
    }

    private static String entityKind(Object entity) {
        if(entity == null) return "";
        String n = entity.getClass().getName().toLowerCase(Locale.ROOT);
        // Matching is by class name. XP is tested before projectiles, and projectiles before
        // dropped items, so a class whose name contains "arrow" is always a projectile.
        if(n.contains("experienceorb") || n.endsWith(".experienceorb")) return "xp";
        if(n.contains("arrow") || n.contains("projectile") || n.contains("snowball") || n.contains("trident") || n.contains("fireball")) return "projectile";
        if(isDroppedItem(entity)) return "item";
        return "";
    }

    private static void bindStableCommand(Object plugin, CommandStabilityRuntime self, String name) {
        try {
            Object command = call(plugin, "getCommand", name);
            if(command == null) {
                audit(plugin, "[Moderation] Command is missing from plugin.yml: /" + name);
                return;
            }
            Method setExecutor = findMethodCompatible(command.getClass(), "setExecutor", CommandExecutor.class);
            Method setTab = findMethodCompatible(command.getClass(), "setTabCompleter", TabCompleter.class);
            // Both methods must be found before either is invoked, so a command never gets an
            // executor without a tab completer from this call.
            if(setExecutor == null || setTab == null) throw new NoSuchMethodException("PluginCommand binding methods");
            setExecutor.setAccessible(true);
            setTab.setAccessible(true);
            setExecutor.invoke(command, self);
            setTab.invoke(command, self);
        } catch (Throwable ex) {
            // Failures are logged, not rethrown, so binding one command cannot stop the others
            // from binding.
            audit(plugin, "[Moderation] Failed to bind /" + name + " to canonical runtime: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    private static void cleanupSeat(Object player, boolean quiet) {
        try {
            if(player == null) return;
            UUID uuid = uuidObj(player);
            if(uuid == null) return;
            // The seat map is a static field reached by reflection and keyed by player UUID. The
            // entry is removed before the entity calls, so it is gone even if they throw.
            Field f = Class.forName("yt.kingez341.omnipanel.Core159Support").getDeclaredField("SITTING_ENTITIES");
            f.setAccessible(true);
            Object map = f.get(null);
            if(!(map instanceof Map)) return;
            Object seat = ((Map<?, ?>) map).remove(uuid);
            if(seat == null) return;
            call(seat, "removePassenger", player);
            call(seat, "eject");
            call(seat, "remove");
        } catch (Throwable ignored) {
        }
    }

    private static int clearDroppedItems(Object playerOrWorld) {
        int removed = 0;
        try {
            Object world = null;
            // Only a player narrows the scope to its own world. Any other argument, a world
            // included, leaves world null, and dropped items are cleared in every loaded world.
            if(isPlayer(playerOrWorld)) world = call(playerOrWorld, "getWorld");
            if(world != null) {
                Object values = call(world, "getEntities");
                if(values instanceof Iterable) {
                    for(Object entity : (Iterable<?>) values) {
                        if(isDroppedItem(entity)) {
                            call(entity, "remove");
                            removed++;
                        }
                    }
                }
            } else {
                Object worlds = staticCall("org.bukkit.Bukkit", "getWorlds");
                if(worlds instanceof Iterable) {
                    for(Object w : (Iterable<?>) worlds) {
                        Object values = call(w, "getEntities");
                        if(!(values instanceof Iterable)) continue;
                        for(Object entity : (Iterable<?>) values) {
                            if(isDroppedItem(entity)) {
                                call(entity, "remove");
                                removed++;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return removed;
    }

    private static void giveExp(Object player, int amount) {
        try {
            if(isPlayer(player)) call(player, "giveExp", amount);
        } catch (Throwable ignored) {
        }
    }

}
