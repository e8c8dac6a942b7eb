/*
 * Hides commands from players on a Bukkit server by filtering the command list sent to each player
 * and cancelling typed commands that match a hidden set. register stores the plugin in a shared
 * static field, seeds the config with the ADMIN defaults, replaces any earlier listener and binds
 * the hide command. The hidden set is rebuilt on each check from two config string lists plus the
 * fixed moderation set, so edits made through the hide command apply at once, and
 * refreshOnlineCommandTrees then makes online players receive a new command list. Senders with a
 * manage or bypass permission are exempt, while console-only commands are stripped and blocked for
 * every player.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runtime-only command visibility bridge.
 *
 * It removes hidden commands from Bukkit's command-send event and blocks players
 * without the visibility permissions from running them. Console-only commands are
 * always removed and blocked for players.
 */
public final class RuntimeCommandVisibilityBridge {
    /**
     * Either this or OWNER_BYPASS_PERMISSION grants use of the hide command; together with a third
     * bypass permission they also exempt a player from all hiding.
     */
    private static final String MANAGE_PERMISSION = "omnipanel.commandvisibility.manage";
    private static final String OWNER_BYPASS_PERMISSION = "omnipanel.owner.bypass";
    /**
     * Both paths are read and merged on every check, and saveStatic writes the same list to both,
     * so after any write made by this class they hold equal contents.
     */
    private static final String CONFIG_PATH = "command-visibility.hidden-default-commands";
    private static final String LEGACY_CONFIG_PATH = "command-visibility.hidden-commands";
    /**
     * ensureDefaults compares the stored value here with DEFAULTS_VERSION: a lower stored value
     * merges ADMIN into the existing list once and then stamps the current value, so raising the
     * constant re-merges the defaults on the next register.
     */
    private static final String DEFAULTS_VERSION_PATH = "command-visibility.defaults-version";
    private static final int DEFAULTS_VERSION = 1895;
    /**
     * Volatile so the plugin set by register is visible to readers on other threads; while it is
     * null or disabled, configuredHidden returns an empty set and only the built-in sets apply.
     */
    private static volatile JavaPlugin owningPlugin;
    /**
     * Holds the one live listener so a repeated register can unregister it first instead of
     * stacking a second set of handlers.
     */
    private static org.bukkit.event.Listener visibilityListener;

    private static final Set<String> PUBLIC = set(
            "balance", "bal", "money", "pay",
            "home", "homes", "sethome", "delhome",
            "spawn", "lobby", "rtp", "wild", "rules",
            "tpa", "tpahere", "tpaccept", "tpdeny", "tpcancel", "tpauto",
            "discord", "youtube", "afk", "live",
            "login", "register", "reg", "changepassword", "logout", "setloginemail", "setemail", "authmail", "verifyemail", "loginrecover", "recoverlogin", "loginreset",
            "skin", "skins", "skull", "rp", "resourcepack",
            "msg", "tell", "w", "reply", "r");

    /**
     * Written into the config as the default hidden list. set() normalizes each entry and also
     * adds its suffix, so "bukkit:plugins" adds "plugins" as well; "/wand" becomes "wand" while
     * "//wand" keeps both slashes.
     */
    private static final Set<String> ADMIN = set(
            "panel", "omni", "staffmode", "staffchat",
            "rank", "automod", "antilag", "lagcleaner",
            "welcome", "case", "trust", "watch", "timeline",
            "broadcast", "spawnmob", "discordbridge", "chatclear", "mutechat", "hostilekill",
            "setspawn", "setlobby", "god", "repairitems", "heal", "flyspeed",
            "resetpassword", "plugins", "pl",
            "bukkit:plugins", "bukkit:pl", "paper:plugins", "paper:pl", "spigot:plugins", "spigot:pl",
            "version", "ver", "about", "?", "help", "bukkit:help", "minecraft:help", "icanhasbukkit",
            "reload", "stop",
            "op", "deop", "lp", "luckperms", "worldedit", "we", "fawe", "wand", "/wand", "//wand",
            "worldguard", "wg", "rg", "region",
            "minecraft:seed", "seed",
            "hide", "hidecmd", "cmdhide", "commandhide",
            "forcelogin", "force-login", "forceregister", "force-register", "authstatus",
            "opwatch",
            "reset", "omnipanel:reset");

    /**
     * Hidden from every player without a manage or bypass permission whatever the config says,
     * through isAlwaysHidden and configuredAndAdminHidden; /hide reset and /hide clear do not
     * touch it.
     */
    private static final Set<String> REMOVED_MODERATION = set(
            "ban", "tempban", "banip", "ban-ip", "ipban", "autoban", "auto-ban", "unban", "unbanip", "pardon", "pardonip", "pardon-ip", "banlist");

    /**
     * Stripped from sent command lists and blocked when typed for every player, managers included;
     * set() also adds the bare "playerjoins" from "omnipanel:playerjoins".
     */
    private static final Set<String> CONSOLE_ONLY = set(
            "playerjoins",
            "joinmessages",
            "playerjoinmessages",
            "omnipanel:playerjoins");

    private RuntimeCommandVisibilityBridge() {
    }

    /**
     * owningPlugin is set before anything else so configuredHidden reads this plugin's config. The
     * old listener is unregistered before the new one is registered, so calling register twice
     * leaves one handler per event. The hide executor is bound only when getCommand finds that
     * command, which otherwise returns null.
     */
    public static void register(JavaPlugin plugin) {
        if (plugin == null) return;
        owningPlugin = plugin;
        ensureDefaults(plugin);
        if (visibilityListener != null) {
            org.bukkit.event.HandlerList.unregisterAll(visibilityListener);
        }
        visibilityListener = new VisibilityListener();
        plugin.getServer().getPluginManager().registerEvents(visibilityListener, plugin);

        org.bukkit.command.PluginCommand hide = plugin.getCommand("hide");
        if (hide != null) {
            HideCommand command = new HideCommand(plugin);
            hide.setExecutor(command);
            hide.setTabCompleter(command);
        }
    }

    /**
     * Takes any object and calls getCommands and getPlayer by reflection. Bare names are collected
     * before removal, so a namespaced entry is dropped whenever its bare form was in the list,
     * even if that bare form is itself removed. Example: ["spawn", "essentials:spawn", "ban"] for
     * a player without permissions loses "essentials:spawn" as a duplicate and "ban" as always
     * hidden, returning 2. A non-collection result or any reflective or runtime failure returns 0.
     */
    public static int pruneAlwaysHidden(Object event) {
        if (event == null) return 0;
        try {
            Object raw = call(event, "getCommands");
            if (!(raw instanceof Collection<?> commands)) return 0;
            Object player = null;
            // getPlayer is optional: if the lookup fails, viewer stays null and no manager
            // exemption is applied.
            try {
                player = call(event, "getPlayer");
            } catch (ReflectiveOperationException ignored) {
            }

            int before = commands.size();
            Set<String> visibleBare = new LinkedHashSet<>();
            for (Object value : commands) {
                String normalized = normalize(String.valueOf(value));
                if (!normalized.contains(":")) visibleBare.add(normalized);
            }
            final Object viewer = player;
            commands.removeIf(value -> {
                String normalized = normalize(String.valueOf(value));
                if (shouldHideCommand(configuredAndAdminHidden(), normalized, viewer)) return true;
                return normalized.contains(":") && visibleBare.contains(suffix(normalized));
            });
            return Math.max(0, before - commands.size());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Checks both the full name and the text after the colon, so "essentials:ban" is hidden
     * because "ban" is in REMOVED_MODERATION.
     */
    public static boolean isAlwaysHidden(String command) {
        String normalized = normalize(command);
        String suffix = suffix(normalized);
        return REMOVED_MODERATION.contains(normalized) || REMOVED_MODERATION.contains(suffix);
    }

    /**
     * Order matters: an empty name is never hidden, a manager is never blocked, the always-hidden
     * set wins next, then the config and the given set. Entries of hiddenCommands may be any
     * objects; they are compared by their normalized String.valueOf text. A null sender gets no
     * exemption.
     */
    public static boolean shouldHideCommand(Set<?> hiddenCommands, String command, Object sender) {
        String normalized = normalize(command);
        String suffix = suffix(normalized);
        if (normalized.isEmpty()) return false;
        if (canManageVisibility(sender)) return false;
        if (isAlwaysHidden(normalized)) return true;

        boolean builtIn = isConfiguredHidden(normalized);
        boolean inList = contains(hiddenCommands, normalized);
        if (builtIn || inList) return true;

        // Config-hidden namespaced aliases should not appear or run when the same bare
        // command is already hidden.
        return normalized.contains(":") && (isConfiguredHidden(suffix) || contains(hiddenCommands, suffix));
    }

    private static boolean canSee(Object sender, String command) {
        String suffix = suffix(command);
        if ((suffix.equals("panel") || suffix.equals("omni")) && hasAny(sender, "omnipanel.view", "omnipanel.use", "omnipanel.panel", "omnipanel.lockbox.open.panel-core")) {
            return true;
        }
        if (suffix.equals("staffmode") && hasAny(sender, "omnipanel.staffmode", "omnipanel.lockbox.open.staff-mode")) {
            return true;
        }
        if (suffix.equals("rank") && hasAny(sender,
                "omnipanel.rank", "omnipanel.rank.list", "omnipanel.rank.add", "omnipanel.rank.remove",
                "omnipanel.rank.create", "omnipanel.rank.sync", "omnipanel.rank.info",
                "omnipanel.lockbox.open.ranks")) {
            return true;
        }
        if ((suffix.equals("automod") || suffix.equals("amod")) && hasAny(sender, "omnipanel.automod", "omnipanel.lockbox.open.automod")) {
            return true;
        }
        if (suffix.equals("welcome") && hasAny(sender, "omnipanel.welcome")) {
            return true;
        }
        if (suffix.equals("broadcast") && hasAny(sender, "omnipanel.broadcast")) {
            return true;
        }
        if ((suffix.equals("warn") || suffix.equals("mute") || suffix.equals("unmute")) && hasAny(sender,
                "omnipanel.commandroute.warn", "omnipanel.commandroute.mute", "omnipanel.commandroute.unmute")) {
            return true;
        }
        if ((suffix.equals("antilag") || suffix.equals("lagcleaner")) && hasAny(sender, "omnipanel.antilag")) {
            return true;
        }
        if (suffix.equals("resetpassword") && hasAny(sender, "omnipanel.crackedlogin.reset")) {
            return true;
        }
        return false;
    }

    /**
     * The command argument is not normalized here, so callers pass an already normalized name.
     * Matching is one-way: set {"spawn"} matches "essentials:spawn" through its suffix, but set
     * {"essentials:spawn"} does not match "spawn". A null set matches nothing.
     */
    private static boolean contains(Set<?> set, String command) {
        if (set == null) return false;
        String suffix = suffix(command);
        for (Object value : set) {
            String normalized = normalize(String.valueOf(value));
            if (normalized.equals(command) || normalized.equals(suffix)) return true;
        }
        return false;
    }

    private static boolean isConfiguredHidden(String command) {
        return contains(configuredHidden(), command);
    }

    /**
     * Returns a fresh read-only union of the config lists and REMOVED_MODERATION; it reads the
     * config again on each call.
     */
    private static Set<String> configuredAndAdminHidden() {
        LinkedHashSet<String> combined = new LinkedHashSet<>(configuredHidden());
        combined.addAll(REMOVED_MODERATION);
        return Collections.unmodifiableSet(combined);
    }

    /**
     * Reads both config paths on every call rather than caching, so config changes saved by the
     * hide command are seen by the next event.
     */
    private static Set<String> configuredHidden() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        JavaPlugin plugin = owningPlugin;
        if (plugin != null && plugin.isEnabled()) {
            addConfiguredHidden(result, plugin.getConfig().getStringList(CONFIG_PATH));
            addConfiguredHidden(result, plugin.getConfig().getStringList(LEGACY_CONFIG_PATH));
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Stores each entry together with its suffix, so hiding "essentials:home" also hides the bare
     * "home" and with it "home" under any other namespace. Null lists and blank entries add
     * nothing.
     */
    private static void addConfiguredHidden(Set<String> target, List<String> values) {
        if (values == null) return;
        for (String raw : values) {
            String normalized = normalize(raw);
            if (!normalized.isEmpty()) {
                target.add(normalized);
                target.add(suffix(normalized));
            }
        }
    }

    private static boolean isNamespacedAdmin(String command) {
        int colon = command.indexOf(':');
        if (colon < 0) return false;
        String namespace = command.substring(0, colon);
        return namespace.contains("luckperms")
                || namespace.contains("worldedit")
                || namespace.contains("worldguard")
                || namespace.equals("bukkit")
                || namespace.equals("paper")
                || namespace.equals("spigot")
                || namespace.equals("minecraft")
                || namespace.equals("fawe")
                || namespace.equals("we")
                || namespace.equals("wg");
    }

    /**
     * Holding any one of the three permissions is enough; a null sender holds none.
     */
    private static boolean canManageVisibility(Object sender) {
        return hasAny(sender, MANAGE_PERMISSION, OWNER_BYPASS_PERMISSION, "omnipanel.commandvisibility.bypass");
    }

    /**
     * Bukkit senders are checked directly. Other objects are searched for a public
     * hasPermission(String) by reflection, and any failure while invoking it counts as not having
     * that permission.
     */
    private static boolean hasAny(Object sender, String... permissions) {
        if (sender == null) return false;
        if (sender instanceof CommandSender bukkitSender) {
            for (String permission : permissions) {
                if (permission != null && bukkitSender.hasPermission(permission)) return true;
            }
            return false;
        }
        for (String permission : permissions) {
            try {
                for (Method method : sender.getClass().getMethods()) {
                    if (!method.getName().equals("hasPermission") || method.getParameterTypes().length != 1) continue;
                    if (method.getParameterTypes()[0] != String.class) continue;
                    Object result = method.invoke(sender, permission);
                    if (Boolean.TRUE.equals(result)) return true;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * Walks from the runtime class up through its superclasses using declared methods and takes
     * the first whose name and parameter count match; argument types are not compared.
     * setAccessible lets non-public methods be called. A null target returns null, and no match
     * throws NoSuchMethodException.
     */
    private static Object call(Object target, String methodName, Object... args) throws ReflectiveOperationException {
        if (target == null) return null;
        Method match = null;
        Class<?> type = target.getClass();
        while (type != null && match == null) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                    match = method;
                    break;
                }
            }
            type = type.getSuperclass();
        }
        if (match == null) throw new NoSuchMethodException(methodName);
        match.setAccessible(true);
        return match.invoke(target, args);
    }

    private static String normalize(String value) {
        // Null becomes the empty string, which every caller treats as no command.
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
        // Arguments go first. Double-slash commands such as "//wand here" then keep both slashes,
        // because stripping them would merge "//wand" with "wand". Otherwise "/Spawn here" becomes
        // "spawn" and "\\wand" becomes "//wand".
        int space = normalized.indexOf(' ');
        if (space >= 0) normalized = normalized.substring(0, space);
        if (normalized.startsWith("//")) return normalized;
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        return normalized;
    }

    /**
     * Returns the text after the first colon: "minecraft:help" gives "help" and "a:b:c" gives
     * "b:c". With no colon, or a colon as the last character as in "foo:", the whole normalized
     * name is returned.
     */
    private static String suffix(String command) {
        String normalized = normalize(command);
        int colon = normalized.indexOf(':');
        return colon < 0 || colon + 1 >= normalized.length() ? normalized : normalized.substring(colon + 1);
    }

    /**
     * Builds a read-only, insertion-ordered set of normalized names plus their suffixes;
     * duplicates collapse, so the set can be smaller than the argument count.
     */
    private static Set<String> set(String... values) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String value : values) {
            String normalized = normalize(value);
            set.add(normalized);
            set.add(suffix(normalized));
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Merges both stored lists first. Trace: a fresh config has neither path, so values is empty,
     * ADMIN is filled in and saved to both paths with the version. A list emptied by /hide clear
     * confirm is also empty here, so the next register refills it with ADMIN. An existing list
     * with an older stored version gains any ADMIN names it lacks.
     */
    private static void ensureDefaults(JavaPlugin plugin) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        boolean hasMain = plugin.getConfig().contains(CONFIG_PATH);
        boolean hasLegacy = plugin.getConfig().contains(LEGACY_CONFIG_PATH);
        if (hasMain) addConfiguredHidden(values, plugin.getConfig().getStringList(CONFIG_PATH));
        if (hasLegacy) addConfiguredHidden(values, plugin.getConfig().getStringList(LEGACY_CONFIG_PATH));

        boolean changed = !hasMain || !hasLegacy;
        int storedDefaultsVersion = 0;
        try {
            // A missing value reads as 0 and a read error is also treated as 0, both of which
            // trigger the ADMIN merge below.
            storedDefaultsVersion = plugin.getConfig().getInt(DEFAULTS_VERSION_PATH, 0);
        } catch (RuntimeException ignored) {
            storedDefaultsVersion = 0;
        }
        if (values.isEmpty()) {
            values.addAll(ADMIN);
            changed = true;
        } else if (storedDefaultsVersion < DEFAULTS_VERSION) {
            int before = values.size();
            values.addAll(ADMIN);
            changed = changed || values.size() != before;
        }
        // The version is stamped even when the merge added nothing, which forces a save so the
        // check does not repeat on the next register.
        if (storedDefaultsVersion < DEFAULTS_VERSION) {
            plugin.getConfig().set(DEFAULTS_VERSION_PATH, DEFAULTS_VERSION);
            changed = true;
        }
        if (changed) saveStatic(plugin, values);
    }

    /**
     * Every write in this class goes through here: the same list goes to both paths, the version
     * is stamped, and saveConfig persists the result to disk.
     */
    private static void saveStatic(JavaPlugin plugin, LinkedHashSet<String> values) {
        plugin.getConfig().set(CONFIG_PATH, new ArrayList<>(values));
        plugin.getConfig().set(LEGACY_CONFIG_PATH, new ArrayList<>(values));
        plugin.getConfig().set(DEFAULTS_VERSION_PATH, DEFAULTS_VERSION);
        plugin.saveConfig();
    }

    /**
     * Looks up online players and calls updateCommands on each by reflection; that resends the
     * command list to the client, which fires the send event again so the listener filters with
     * the new hidden set. A failure for one player is ignored and the loop continues.
     */
    private static void refreshOnlineCommandTrees() {
        JavaPlugin plugin = owningPlugin;
        if (plugin == null || !plugin.isEnabled()) return;
        try {
            Object onlineValue = plugin.getServer().getClass().getMethod("getOnlinePlayers").invoke(plugin.getServer());
            if (!(onlineValue instanceof Iterable<?> players)) return;
            for (Object player : players) {
                if (player == null) continue;
                try {
                    player.getClass().getMethod("updateCommands").invoke(player);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * MONITOR priority runs these handlers after other listeners, and ignoreCancelled false makes
     * them receive cancelled events as well.
     */
    private static final class VisibilityListener implements org.bukkit.event.Listener {
        /**
         * Console-only names are removed first for everyone. Managers then see every hidden name
         * added to their list, except console-only ones, and return early; other players go
         * through pruneAlwaysHidden and a final console-only pass.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
        public void onCommandSend(PlayerCommandSendEvent event) {
            if (event == null) return;
            Collection<String> commands = event.getCommands();
            if (commands != null) {
                commands.removeIf(command -> CONSOLE_ONLY.contains(normalize(command))
                        || CONSOLE_ONLY.contains(suffix(normalize(command))));
            }
            if (canManageVisibility(event.getPlayer())) {
                if (commands == null) return;
                // Adds each name from the combined hidden set to a manager's list, so managers can
                // still see and tab-complete the commands they have hidden.
                for (String command : configuredAndAdminHidden()) {
                    if (!CONSOLE_ONLY.contains(normalize(command)) && !CONSOLE_ONLY.contains(suffix(normalize(command)))) {
                        commands.add(command);
                    }
                }
                commands.removeIf(command -> CONSOLE_ONLY.contains(normalize(command))
                        || CONSOLE_ONLY.contains(suffix(normalize(command))));
                return;
            }
            // Removes hidden and duplicate namespaced entries for this player through the
            // reflective path, using the event's own player for the permission check.
            pruneAlwaysHidden(event);
            if (commands != null) {
                commands.removeIf(command -> CONSOLE_ONLY.contains(normalize(command))
                        || CONSOLE_ONLY.contains(suffix(normalize(command))));
            }
        }

        /**
         * The message is cut to its command name, so "/Essentials:Ban Steve" is checked as
         * "essentials:ban". Console-only commands are cancelled for every player even when already
         * cancelled; the hidden check runs only for non-managers.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
        public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
            if (event == null) return;
            String command = normalize(event.getMessage());
            if (command.isEmpty()) return;
            if (CONSOLE_ONLY.contains(command) || CONSOLE_ONLY.contains(suffix(command))) {
                event.setCancelled(true);
                event.getPlayer().sendMessage("§cThat command is available from the server console only.");
                return;
            }
            // Managers' commands keep whatever state earlier listeners gave them: a command that a
            // login or region check cancelled stays cancelled.
            if (canManageVisibility(event.getPlayer())) return;
            // A null sender makes this a permission-free decision. The manager exemption is
            // applied separately above.
            boolean hidden = shouldHideCommand(configuredAndAdminHidden(), command, null);
            // A command that an earlier listener already cancelled is left as is, so the player
            // does not also get the hidden message.
            if (event.isCancelled() || !hidden) return;
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cThat command is hidden by OmniPanel command visibility.");
        }
    }

    /**
     * Both the executor and the tab completer accept only the manage or owner bypass permission;
     * omnipanel.commandvisibility.bypass exempts a player from hiding but does not grant this
     * command.
     */
    private static final class HideCommand implements org.bukkit.command.CommandExecutor, org.bukkit.command.TabCompleter {
        private final JavaPlugin plugin;

        private HideCommand(JavaPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
            if (!sender.hasPermission(MANAGE_PERMISSION) && !sender.hasPermission(OWNER_BYPASS_PERMISSION)) {
                sender.sendMessage(color("&cYou need &f" + MANAGE_PERMISSION + " &cto manage hidden commands."));
                return true;
            }
            // No arguments, or "list" in any case, shows the stored list.
            if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
                list(sender);
                return true;
            }
            String action = args[0].toLowerCase(Locale.ROOT);
            if (action.equals("add") || action.equals("set")) {
                if (args.length < 2) {
                    sender.sendMessage(color("&cUsage: /hide add <command...>"));
                    return true;
                }
                // Everything after the action word is added, and the reply counts only entries
                // that were not already present.
                int added = add(Arrays.copyOfRange(args, 1, args.length));
                refreshOnlineCommandTrees();
                sender.sendMessage(color("&aHidden command list updated. Added &f" + added + "&a command(s). Command trees refreshed for online players."));
                return true;
            }
            if (action.equals("remove") || action.equals("delete") || action.equals("unhide")) {
                if (args.length < 2) {
                    sender.sendMessage(color("&cUsage: /hide remove <command...>"));
                    return true;
                }
                int removed = remove(Arrays.copyOfRange(args, 1, args.length));
                refreshOnlineCommandTrees();
                sender.sendMessage(color("&aHidden command list updated. Removed &f" + removed + "&a command(s). Command trees refreshed for online players."));
                return true;
            }
            // Replaces both config lists with ADMIN exactly, dropping any custom entries.
            if (action.equals("reset")) {
                saveStatic(plugin, new LinkedHashSet<>(ADMIN));
                refreshOnlineCommandTrees();
                sender.sendMessage(color("&aCommand visibility reset to OmniPanel's protected admin-command defaults. Command trees refreshed."));
                return true;
            }
            // Clearing needs the second word "confirm"; it empties both config lists but leaves
            // REMOVED_MODERATION and CONSOLE_ONLY in force.
            if (action.equals("clear")) {
                if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
                    saveStatic(plugin, new LinkedHashSet<>());
                    refreshOnlineCommandTrees();
                    sender.sendMessage(color("&aCustom hidden-command list cleared. Built-in unsafe moderation replacements still remain hidden. Command trees refreshed."));
                    return true;
                }
                sender.sendMessage(color("&cUse &f/hide clear confirm &cto empty the custom hidden-command list."));
                return true;
            }
            if (action.equals("scan") || action.equals("audit") || action.equals("scanmatter")) {
                scan(sender);
                return true;
            }
            // An unrecognized first word is treated as a command name, so "/hide spawn home" adds
            // both "spawn" and "home".
            int added = add(args);
            refreshOnlineCommandTrees();
            sender.sendMessage(color("&aHidden command list updated. Added &f" + added + "&a command(s). Command trees refreshed for online players."));
            return true;
        }

        /**
         * Inputs are normalized, so "/Spawn here" is stored as "spawn". Only the name is stored
         * here; its suffix form is added when configuredHidden reads the list. The return value is
         * the growth in size, so duplicates count as zero.
         */
        private int add(String[] commands) {
            LinkedHashSet<String> values = current();
            int before = values.size();
            for (String input : commands) {
                String command = normalize(input);
                if (!command.isEmpty()) values.add(command);
            }
            save(values);
            return values.size() - before;
        }

        /**
         * Removes stored entries equal to the input, equal to its suffix, or whose own suffix
         * matches. Example: removing "spawn" from ["spawn", "essentials:spawn", "home"] drops the
         * first two and returns 2.
         */
        private int remove(String[] commands) {
            LinkedHashSet<String> values = current();
            int before = values.size();
            for (String input : commands) {
                String command = normalize(input);
                String suffix = suffix(command);
                values.removeIf(existing -> existing.equals(command)
                        || existing.equals(suffix)
                        || suffix(existing).equals(suffix));
            }
            save(values);
            return before - values.size();
        }

        /**
         * Shows only the two config lists; REMOVED_MODERATION and CONSOLE_ONLY are not listed.
         */
        private void list(CommandSender sender) {
            LinkedHashSet<String> values = current();
            sender.sendMessage(color("&6Command Visibility &8• &7Permission: &f" + MANAGE_PERMISSION));
            if (values.isEmpty()) {
                sender.sendMessage(color("&7No custom commands are hidden right now."));
                return;
            }
            sender.sendMessage(color("&7Hidden commands (&f" + values.size() + "&7): &f" + String.join("&7, &f", values)));
        }

        /**
         * Reports counts and config paths only and changes nothing; the ADMIN count includes the
         * suffix forms set() added.
         */
        private void scan(CommandSender sender) {
            LinkedHashSet<String> values = current();
            sender.sendMessage(color("&6ScanMatter Command Visibility Scan"));
            sender.sendMessage(color("&7Configured hidden commands: &f" + values.size()));
            sender.sendMessage(color("&7Built-in protected admin commands: &f" + ADMIN.size()));
            sender.sendMessage(color("&7Active config paths: &f" + CONFIG_PATH + " &8+ &f" + LEGACY_CONFIG_PATH));
            sender.sendMessage(color("&7Single visibility permission: &f" + MANAGE_PERMISSION));
            sender.sendMessage(color("&7Owner bypass bridge: &f" + OWNER_BYPASS_PERMISSION));
            sender.sendMessage(color("&aScanMatter: duplicate legacy visibility aliases are no longer required."));
        }

        /**
         * Returns a mutable union of both config paths, normalized and without blanks, which
         * callers edit and then pass to save.
         */
        private LinkedHashSet<String> current() {
            LinkedHashSet<String> values = new LinkedHashSet<>();
            for (String raw : plugin.getConfig().getStringList(CONFIG_PATH)) {
                String command = normalize(raw);
                if (!command.isEmpty()) values.add(command);
            }
            for (String raw : plugin.getConfig().getStringList(LEGACY_CONFIG_PATH)) {
                String command = normalize(raw);
                if (!command.isEmpty()) values.add(command);
            }
            return values;
        }

        private void save(LinkedHashSet<String> values) {
            saveStatic(plugin, values);
        }

        /**
         * Non-managers get no suggestions. The first argument is completed from the action words
         * and the second only after "clear"; later arguments get none.
         */
        @Override
        public List<String> onTabComplete(CommandSender sender, org.bukkit.command.Command command, String alias, String[] args) {
            if (!sender.hasPermission(MANAGE_PERMISSION) && !sender.hasPermission(OWNER_BYPASS_PERMISSION)) return Collections.emptyList();
            if (args.length == 1) return starts(args[0], Arrays.asList("list", "add", "remove", "unhide", "scan", "reset", "clear"));
            if (args.length == 2 && args[0].equalsIgnoreCase("clear")) return starts(args[1], List.of("confirm"));
            return Collections.emptyList();
        }

        /**
         * Lowercases only the typed text, so the candidate values are expected in lowercase; a
         * null typed value matches every candidate.
         */
        private List<String> starts(String typed, List<String> values) {
            String lower = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (String value : values) {
                if (value.startsWith(lower)) result.add(value);
            }
            return result;
        }

        /**
         * Turns each '&' into the section sign Bukkit uses for color codes, so any literal '&' in
         * a message, including the "&7, &f" separator used by list, becomes a color code.
         */
        private String color(String text) {
            return text.replace('&', '§');
        }
    }
}
