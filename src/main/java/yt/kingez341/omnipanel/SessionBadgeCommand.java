/*
 * Adds the /live and /earthquake commands, which grant or remove a session rank next to a player's
 * existing ranks. One handler instance is bound to both commands by register, which must run first
 * because every helper reads the static plugin field it sets. Every rank change goes through
 * setBadge. It edits the owning plugin's multi-rank entry list by reflection, saves it, runs a
 * configurable console group command and refreshes the player's rank display. /live also checks a
 * stream URL, records or clears the player's live state in a properties file and broadcasts an
 * announcement to online players.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds no per-instance state, and the private constructor means the only instance is the one
 * register creates.
 */
public final class SessionBadgeCommand implements CommandExecutor, TabCompleter {
    /**
     * Shared by every static helper. While it is null, cfg returns its fallback, setDefault,
     * applyLuckPerms and setLiveState do nothing, and the reflective calls end in their catch
     * blocks.
     */
    private static JavaPlugin plugin;

    private SessionBadgeCommand() {
    }

    public static synchronized void register(JavaPlugin owner) {
        if (owner == null) {
            return;
        }
        // The field must be assigned before ensureDefaults, because setDefault reads this field
        // and would skip every default if it were still null.
        plugin = owner;
        ensureDefaults(owner);
        // The same handler serves both commands, and onCommand tells them apart by command name.
        SessionBadgeCommand handler = new SessionBadgeCommand();
        bind(owner, "live", handler);
        bind(owner, "earthquake", handler);
    }

    private static void bind(JavaPlugin owner, String name, SessionBadgeCommand handler) {
        // Bukkit returns null for a command not declared by the plugin, so that name is silently
        // left unbound.
        PluginCommand command = owner.getCommand(name);
        if (command != null) {
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Uses the registered command name when present and falls back to the typed label. A name
        // other than the two known ones returns false, which Bukkit answers with the command's
        // usage text.
        String name = command == null || command.getName() == null ? label : command.getName();
        String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (key.equals("live")) return handleLive(sender, args == null ? new String[0] : args);
        if (key.equals("earthquake")) return handleEarthquake(sender, args == null ? new String[0] : args);
        return false;
    }

    /**
     * Checks the sender in order: player only, then permission, then bare command, then stop word,
     * then URL. Only a valid URL reaches the grant, state write and broadcast.
     */
    private static boolean handleLive(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(color("&cOnly players can use /live."));
            return true;
        }
        if (!has(player, "omnipanel.live")) {
            player.sendMessage(color("&cYou do not have permission to use /live."));
            return true;
        }
        if (args.length == 0) {
            // A bare /live removes an existing badge and otherwise only prints usage. Without a
            // badge it grants nothing.
            if (hasBadge(player.getUniqueId(), "live")) {
                setBadge(player, "live", cfg("live-rank.group", "live"), cfg("live-rank.display-name", "&c&lLIVE"), cfg("live-rank.prefix", "&c&lLIVE"), false, "live-rank");
                setLiveState(player, null, null, false);
                player.sendMessage(color("&cYour LIVE rank was removed."));
            } else {
                player.sendMessage(color("&eUse &f/live <stream-url> [message]&e. Run &f/live stop&e to remove it."));
            }
            return true;
        }
        if (isStop(args[0])) {
            setBadge(player, "live", cfg("live-rank.group", "live"), cfg("live-rank.display-name", "&c&lLIVE"), cfg("live-rank.prefix", "&c&lLIVE"), false, "live-rank");
            setLiveState(player, null, null, false);
            player.sendMessage(color("&cYour LIVE rank was removed."));
            return true;
        }
        // A URL that cannot be parsed stops here, so no rank or state is written for it.
        String url = normalizeUrl(args[0]);
        if (url == null) {
            player.sendMessage(color("&cEnter a valid public http/https livestream URL."));
            return true;
        }
        // Words after the URL are joined with single spaces, so "/live url hi all" gives the
        // message "hi all". The configured default message is used only when no words follow.
        String message = args.length >= 2 ? join(args, 1) : cfg("live-rank.default-message", "I'm live, come join now!");
        setBadge(player, "live", cfg("live-rank.group", "live"), cfg("live-rank.display-name", "&c&lLIVE"), cfg("live-rank.prefix", "&c&lLIVE"), true, "live-rank");
        setLiveState(player, url, message, true);
        // {player} and {message} are replaced before colour codes are translated, so & codes
        // inside the message take effect. {url} is replaced afterwards, so an & in a URL is left
        // as typed.
        String format = color(cfg("live-rank.broadcast-format", "&c&lLIVE &8\u2022 &f{player} &7is live \u2014 come join now! &b{url} &8\u2022 &f{message}")
                .replace("{player}", player.getName())
                .replace("{message}", message))
                .replace("{url}", url);
        broadcast(format);
        player.sendMessage(color("&aYour LIVE rank was added without replacing your main rank."));
        return true;
    }

    /**
     * The first argument is either a stop word or a player name. A second stop word after a name
     * turns that into a removal.
     */
    private static boolean handleEarthquake(CommandSender sender, String[] args) {
        if (!canEarthquake(sender)) {
            sender.sendMessage(color("&cNo permission. &7Missing &fomnipanel.earthquake&7."));
            return true;
        }
        Player target = sender instanceof Player ? (Player) sender : null;
        boolean grant = true;
        // A name that matches no online player is ignored, so a player running "/earthquake
        // Nobody" grants the rank to themselves. The console doing the same gets the usage
        // message, because target stays null.
        if (args.length > 0) {
            if (isStop(args[0])) {
                grant = false;
            } else {
                Player named = Bukkit.getPlayer(args[0]);
                if (named != null) {
                    target = named;
                    if (args.length > 1 && isStop(args[1])) grant = false;
                }
            }
        }
        if (target == null) {
            sender.sendMessage(color("&cUse: &f/earthquake <player|stop>"));
            return true;
        }
        setBadge(target, "earthquake", cfg("earthquake-rank.group", "earthquake"), cfg("earthquake-rank.display-name", "&6&lEARTHQUAKE"), cfg("earthquake-rank.prefix", "&6&lEARTHQUAKE"), grant, "earthquake-rank");
        sender.sendMessage(color((grant ? "&aAdded" : "&cRemoved") + " &6EARTHQUAKE &7rank " + (grant ? "to" : "from") + " &f" + target.getName() + "&7."));
        // The target is told separately only when it is not the sender, so self-grants produce one
        // message.
        if (!sender.equals(target)) target.sendMessage(color((grant ? "&aYou received" : "&cYou lost") + " &6EARTHQUAKE &7session rank."));
        return true;
    }

    /**
     * Counts the online entries that can receive a message. If none did, the plain-text line goes
     * to the plugin log so the announcement is still recorded.
     */
    private static void broadcast(String message) {
        if (message == null || message.isEmpty()) return;
        int sent = 0;
        for (Object object : PaperApiCompat.onlinePlayers()) {
            if (object instanceof CommandSender) {
                ((CommandSender) object).sendMessage(message);
                sent++;
            }
        }
        if (plugin != null && sent == 0) plugin.getLogger().info(ChatColor.stripColor(message));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests "stop" for the first argument only, whatever has been typed so far, and nothing
        // for later arguments.
        if (args != null && args.length > 1) return List.of();
        return List.of("stop");
    }

    // Updates the plugin's multi-rank entries through its private methods.
    private static void setBadge(Player player, String key, String group, String displayName, String prefix, boolean grant, String resultPath) {
        // The order is read, copy, remove matches, optionally add, save, run the group command,
        // then refresh the display. A failure at any point logs only the exception's class name,
        // and any step already done, such as a save, stays done.
        try {
            Method getEntries = plugin.getClass().getDeclaredMethod("getMultiRankEntries", UUID.class);
            Method saveEntries = plugin.getClass().getDeclaredMethod("saveMultiRankEntries", UUID.class, List.class);
            Method refresh = plugin.getClass().getDeclaredMethod("refreshPlayerRankVisuals", Player.class);
            getEntries.setAccessible(true);
            saveEntries.setAccessible(true);
            refresh.setAccessible(true);
            Object existing = getEntries.invoke(plugin, player.getUniqueId());
            // Copies into a new ArrayList so removeIf and add work whatever collection type the
            // plugin returns. A result that is not a collection counts as an empty list.
            List<Object> entries = existing instanceof Collection ? new ArrayList<>((Collection<?>) existing) : new ArrayList<>();
            String cleanKey = cleanKey(key);
            // A blank configured group falls back to the cleaned key, so both the matching and the
            // group command always get a non-empty group.
            String cleanGroup = group == null || group.isBlank() ? cleanKey : group;
            // Removing every matching entry first means a grant replaces the old badge rather than
            // adding a duplicate, and a revoke clears all copies.
            entries.removeIf(entry -> matches(entry, cleanKey, cleanGroup));
            if (grant) {
                // The display name is stored without colour. The prefix falls back to the display
                // name when it is blank and goes through stripUnsafe first.
                entries.add(newMultiRankEntry(stripColor(displayName), Long.MAX_VALUE, cleanKey, cleanGroup, stripUnsafe(prefix == null || prefix.isBlank() ? displayName : prefix)));
            }
            saveEntries.invoke(plugin, player.getUniqueId(), entries);
            applyLuckPerms(player, resultPath, cleanGroup, grant);
            refresh.invoke(plugin, player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            if (plugin != null) plugin.getLogger().warning("Could not update session rank " + key + ": " + e.getClass().getSimpleName());
        }
    }

    /**
     * Uses the cleaned key as both key and group. For "live", any entry whose rankKey or group
     * equals "live", ignoring case, counts as a badge. Any reflection failure reports no badge.
     */
    private static boolean hasBadge(UUID target, String key) {
        try {
            Method getEntries = plugin.getClass().getDeclaredMethod("getMultiRankEntries", UUID.class);
            getEntries.setAccessible(true);
            Object existing = getEntries.invoke(plugin, target);
            if (!(existing instanceof Collection)) return false;
            String cleanKey = cleanKey(key);
            for (Object entry : (Collection<?>) existing) {
                if (matches(entry, cleanKey, cleanKey)) return true;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return false;
    }

    /**
     * An entry matches on either field, so an entry from elsewhere that only shares the group name
     * is also treated as this badge.
     */
    private static boolean matches(Object entry, String key, String group) {
        String entryKey = field(entry, "rankKey");
        String entryGroup = field(entry, "group");
        return key.equalsIgnoreCase(entryKey) || group.equalsIgnoreCase(entryGroup);
    }

    /**
     * The constructor arguments are display name, until, key, group and prefix, in that order, and
     * must match the nested class's declared constructor exactly or lookup throws.
     */
    private static Object newMultiRankEntry(String displayName, long until, String key, String group, String prefix) throws ReflectiveOperationException {
        Class<?> entryClass = Class.forName("yt.kingez341.omnipanel.OmniPanelPlugin$MultiRankEntry", true, SessionBadgeCommand.class.getClassLoader());
        Constructor<?> constructor = entryClass.getDeclaredConstructor(String.class, long.class, String.class, String.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(displayName, until, key, group, prefix);
    }

    /**
     * A missing or unreadable field yields "", which never equals a non-empty key or group, so
     * such entries are kept.
     */
    private static String field(Object entry, String name) {
        try {
            Field field = entry.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(entry);
            return value == null ? "" : String.valueOf(value);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static void applyLuckPerms(Player player, String path, String group, boolean add) {
        // Skips when the config switch is off (default on) or the group is blank. The command
        // template may use {player}, {uuid} and {group}. For example, granting group "live" runs
        // "lp user <name> parent add live" by default.
        if (plugin == null || !plugin.getConfig().getBoolean(path + ".apply-luckperms", true) || group == null || group.isBlank()) return;
        String key = add ? ".apply-group-command" : ".remove-group-command";
        String fallback = add ? "lp user {player} parent add {group}" : "lp user {player} parent remove {group}";
        String command = cfg(path + key, fallback)
                .replace("{player}", player.getName())
                .replace("{uuid}", String.valueOf(player.getUniqueId()))
                .replace("{group}", group);
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Could not run group command for " + path + ": " + e.getClass().getSimpleName());
        }
    }

    /**
     * Loads the whole properties file, changes only this player's keys and writes the whole file
     * back. Any I/O or runtime error is swallowed, so a failed write leaves no trace.
     */
    private static void setLiveState(Player player, String url, String message, boolean active) {
        if (plugin == null || player == null) return;
        try {
            File file = new File(plugin.getDataFolder(), "live-state.properties");
            Properties properties = new Properties();
            if (file.isFile()) {
                try (FileInputStream input = new FileInputStream(file)) {
                    properties.load(input);
                }
            }
            String id = String.valueOf(player.getUniqueId());
            if (active) {
                // The combined value is stored under both the UUID and the player name, for
                // example "active|<url>|hi all". Separate url., message. and started. keys hold
                // the parts plus a start time in epoch milliseconds.
                String value = "active|" + (url == null ? "" : url) + "|" + (message == null ? "" : message);
                properties.setProperty(id, value);
                properties.setProperty(player.getName(), value);
                properties.setProperty("url." + id, url == null ? "" : url);
                properties.setProperty("message." + id, message == null ? "" : message);
                properties.setProperty("started." + id, Long.toString(System.currentTimeMillis()));
            } else {
                properties.remove(id);
                properties.remove(player.getName());
                properties.remove("url." + id);
                properties.remove("message." + id);
                properties.remove("started." + id);
            }
            // The output stream truncates the file, so every key loaded above that was not removed
            // is written back here.
            try (FileOutputStream output = new FileOutputStream(file)) {
                properties.store(output, "OmniPanel live state");
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static boolean canEarthquake(CommandSender sender) {
        // Any non-player sender, such as the console, is always allowed. Players need one of the
        // four listed nodes.
        return !(sender instanceof Player) || sender.hasPermission("omnipanel.owner.bypass") || sender.hasPermission("omnipanel.earthquake") || sender.hasPermission("omnipanel.admin") || sender.hasPermission("omnipanel.*");
    }

    private static boolean has(Player player, String node) {
        // Operators and holders of the bypass or wildcard node pass regardless of the specific
        // node.
        return player.isOp() || player.hasPermission("omnipanel.owner.bypass") || player.hasPermission(node) || player.hasPermission("omnipanel.*");
    }

    private static boolean isStop(String value) {
        String v = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // The comparison ignores case, so "STOP", "Off", "remove" and "clear" all count as stop
        // words.
        return v.equals("stop") || v.equals("off") || v.equals("remove") || v.equals("clear");
    }

    private static String normalizeUrl(String input) {
        // Input containing any whitespace is rejected before trimming, so a URL cannot span
        // several arguments.
        if (input == null || input.isBlank() || input.chars().anyMatch(Character::isWhitespace)) return null;
        String value = input.trim();
        if (!value.regionMatches(true, 0, "http://", 0, 7) && !value.regionMatches(true, 0, "https://", 0, 8)) value = "https://" + value;
        try {
            URI uri = URI.create(value);
            // A parse that yields no host is rejected. The accepted result is the ASCII form of
            // the URI, which is what the broadcast and state file receive.
            return uri.getHost() == null ? null : uri.toASCIIString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Starting at from equal to args.length returns an empty string.
     */
    private static String join(String[] args, int from) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Writes only keys missing from the config, so edited values survive. It saves every time so
     * the defaults appear in the file.
     */
    private static void ensureDefaults(JavaPlugin owner) {
        setDefault("live-rank.group", "live");
        setDefault("live-rank.display-name", "&c&lLIVE");
        setDefault("live-rank.prefix", "&c&lLIVE");
        setDefault("live-rank.apply-luckperms", true);
        setDefault("live-rank.apply-group-command", "lp user {player} parent add {group}");
        setDefault("live-rank.remove-group-command", "lp user {player} parent remove {group}");
        setDefault("live-rank.default-message", "I'm live, come join now!");
        setDefault("earthquake-rank.group", "earthquake");
        setDefault("earthquake-rank.display-name", "&6&lEARTHQUAKE");
        setDefault("earthquake-rank.prefix", "&6&lEARTHQUAKE");
        setDefault("earthquake-rank.apply-luckperms", true);
        setDefault("earthquake-rank.apply-group-command", "lp user {player} parent add {group}");
        setDefault("earthquake-rank.remove-group-command", "lp user {player} parent remove {group}");
        owner.saveConfig();
    }

    private static void setDefault(String path, Object value) {
        if (plugin != null && !plugin.getConfig().contains(path)) plugin.getConfig().set(path, value);
    }

    private static String cfg(String path, String fallback) {
        // The fallback also covers a key absent from the loaded config.
        return plugin == null ? fallback : plugin.getConfig().getString(path, fallback);
    }

    private static String cleanKey(String input) {
        // Lowercases, then drops everything except a–z, 0–9, underscore and hyphen, so "Live
        // Rank!" becomes "liverank". Null becomes "rank".
        return (input == null ? "rank" : input.toLowerCase(Locale.ROOT)).replaceAll("[^a-z0-9_\\-]", "");
    }

    private static String stripUnsafe(String text) {
        if (text == null) return "";
        // Replaces "|" with "/" and ";;" and line breaks with spaces, keeping those sequences out
        // of the stored prefix.
        return text.replace("|", "/").replace(";;", " ").replace('\n', ' ').replace('\r', ' ');
    }

    private static String stripColor(String input) {
        // Colour codes are translated first so stripping removes them: "&c&lLIVE" becomes "LIVE".
        // Text that is only codes, such as "&c", falls back to cleanKey and gives "c".
        String colored = color(input);
        String plain = ChatColor.stripColor(colored);
        if (plain == null || plain.isBlank()) return cleanKey(input);
        return plain;
    }

    private static String color(String input) {
        // Null becomes an empty string, so callers never pass null on to chat messages.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }
}
