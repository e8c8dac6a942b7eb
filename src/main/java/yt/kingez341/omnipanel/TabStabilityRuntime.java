/*
 * Renders each online player's TAB list name, header and footer from a flat tab.yml and writes
 * them through player methods found by reflection. register loads the config, hooks the event
 * handlers and the tabstatus command, and schedules refreshAll. refreshAll, the event handlers and
 * the command all lead into apply. apply fills placeholders, renders the text and compares the
 * result with a per-UUID cache, so unchanged output is not written again unless forced. All state
 * is static and shared by every instance, so nothing useful happens until register has run, and
 * apply returns early while plugin or config is null.
 */
package yt.kingez341.omnipanel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Writes player-list names and TAB header/footer lines from tab.yml. A write
 * is skipped when the rendered content is unchanged for that player, unless
 * the refresh is forced.
 */
public final class TabStabilityRuntime implements Listener, CommandExecutor, TabCompleter {
    /**
     * Holds the last successfully written render for each player UUID. An entry is put only after
     * writeTab succeeds, and removing an entry is how callers make the next non-forced apply write
     * again.
     */
    private static final Map<UUID, RenderedTab> LAST = new ConcurrentHashMap<>();
    /**
     * Stops a second register call from hooking events and timers twice; it is cleared when this
     * plugin disables.
     */
    private static volatile boolean registered;
    private static volatile long startedAt;
    /**
     * Only shown by the status command. It is set once in register, because the timer is scheduled
     * only there.
     */
    private static volatile long refreshPeriod;
    private static JavaPlugin plugin;
    private static File file;
    /**
     * Replaced as a whole by reload and reset. refreshAll copies it into a local once, so one pass
     * sees a single config.
     */
    private static FlatTabConfig config;

    private TabStabilityRuntime() {}

    /**
     * Order matters: the config must be loaded before the refresh period is read from it, and
     * before any scheduled refresh or event can reach apply.
     */
    public static synchronized void register(JavaPlugin enabledPlugin) {
        if (enabledPlugin == null || registered) return;
        plugin = enabledPlugin;
        registered = true;
        startedAt = System.currentTimeMillis();
        file = new File(enabledPlugin.getDataFolder(), "tab.yml");
        config = FlatTabConfig.loadOrCreate(file, defaults(), enabledPlugin);
        enabledPlugin.getServer().getPluginManager().registerEvents(new TabStabilityRuntime(), enabledPlugin);
        bind(enabledPlugin, "tabstatus");
        // Floors the period at 20 ticks: a configured 5 becomes 20, and a missing or unparsable
        // value gives 40.
        long refresh = Math.max(20L, config.longValue("refresh-ticks", 40L));
        refreshPeriod = refresh;
        BukkitScheduler scheduler = enabledPlugin.getServer().getScheduler();
        // First run one tick after startup, then every refresh ticks.
        SchedulerCompat.runTaskTimer(scheduler, enabledPlugin, TabStabilityRuntime::refreshAll, 1L, refresh);
        // One extra refresh shortly after startup.
        SchedulerCompat.runTaskLater(scheduler, enabledPlugin, TabStabilityRuntime::refreshAll, 5L);
        enabledPlugin.getLogger().info("OmniPanel TAB rebuilt: one writer, one tab.yml, cached renders, legacy TAB overlays disabled.");
    }

    /**
     * Dropping the cache entry and forcing the write both make sure the player is rewritten even
     * if the render is identical.
     */
    public static void requestRefresh(Player player) {
        if (player == null) return;
        LAST.remove(player.getUniqueId());
        apply(player, true);
    }

    /**
     * Clears every cache entry, but refreshAll calls apply without force, so the empty cache is
     * what triggers a write for each player.
     */
    public static void requestRefreshAll() {
        LAST.clear();
        refreshAll();
    }

    /**
     * The write is delayed two ticks after join and always forced; the cache entry is dropped at
     * once so a timer pass in between also writes.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        LAST.remove(player.getUniqueId());
        SchedulerCompat.runTaskLater(plugin.getServer().getScheduler(), plugin, () -> apply(player, true), 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Removes the entry so the cache does not keep UUIDs of players who have left.
        LAST.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        requestRefresh(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        LAST.remove(event.getPlayer().getUniqueId());
        // Same two-tick forced write as on join, reading the player from the event when the task
        // runs.
        SchedulerCompat.runTaskLater(plugin.getServer().getScheduler(), plugin, () -> apply(event.getPlayer(), true), 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        // Other plugins disabling are ignored; for this one, lists are reset to plain names and
        // registration is cleared so register can run again.
        if (event.getPlugin() != plugin) return;
        resetAll();
        LAST.clear();
        registered = false;
    }

    /**
     * While tab.yml has enabled set to anything other than true, each timer pass resets every
     * player instead of rendering.
     */
    private static void refreshAll() {
        FlatTabConfig snapshot = config;
        if (snapshot == null || !snapshot.booleanValue("enabled", true)) {
            resetAll();
            return;
        }
        for (Object item : PaperApiCompat.onlinePlayers()) {
            if (item instanceof Player player) apply(player, false);
        }
    }

    /**
     * Builds the whole render first and writes only if forced or different from the cache. A
     * failed write leaves the cache untouched, so the next timer pass tries again.
     */
    private static void apply(Player player, boolean force) {
        if (player == null || plugin == null || config == null) return;
        String rank = rank(player, false);
        String rankPlain = strip(rank);
        Map<String, String> values = placeholders(player, rank, rankPlain);
        String listName = render(config.stringValue("player-list-name.format", "{rank} &f{player}"), values);
        // When list names are disabled the player's own name is used, but it still goes through
        // the length trim below.
        if (!config.booleanValue("player-list-name.enabled", true)) listName = player.getName();
        // Clamps the visible length to 16–256: a configured 300 gives 256, a configured 5 gives
        // 16.
        int maxName = Math.max(16, Math.min(256, config.intValue("player-list-name.max-length", 64)));
        listName = trimVisible(listName.isBlank() ? player.getName() : listName, maxName);
        // A header or footer list that is missing or empty in tab.yml falls back to the built-in
        // default lines.
        String header = renderLines(config.listValue("header", defaults().listValue("header", Collections.emptyList())), values);
        String footer = renderLines(config.listValue("footer", defaults().listValue("footer", Collections.emptyList())), values);
        RenderedTab next = new RenderedTab(listName, header, footer);
        UUID id = player.getUniqueId();
        if (!force && next.equals(LAST.get(id))) return;
        if (writeTab(player, next)) LAST.put(id, next);
    }

    /**
     * Writes header and footer before the list name and reports true only if both calls ran. If
     * the name call throws after the header was written, false still keeps the cache unchanged.
     */
    private static boolean writeTab(Player player, RenderedTab rendered) {
        try {
            Method header = compatible(player.getClass(), "setPlayerListHeaderFooter", String.class, String.class);
            Method name = compatible(player.getClass(), "setPlayerListName", String.class);
            if (header == null || name == null) return false;
            header.invoke(player, rendered.header, rendered.footer);
            name.invoke(player, rendered.listName);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            JavaPlugin p = plugin;
            if (p != null) p.getLogger().warning("TAB render failed for " + player.getName() + ": " + exception.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Clears header and footer and restores each player's plain name. Each method is used only if
     * found, and a failure for one player is skipped so the rest are still reset.
     */
    private static void resetAll() {
        for (Object item : PaperApiCompat.onlinePlayers()) {
            if (!(item instanceof Player player)) continue;
            try {
                Method header = compatible(player.getClass(), "setPlayerListHeaderFooter", String.class, String.class);
                Method name = compatible(player.getClass(), "setPlayerListName", String.class);
                if (header != null) header.invoke(player, "", "");
                if (name != null) name.invoke(player, player.getName());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Keys become {key} tokens for render. The live and afk values carry & codes that render turns
     * into colors, and they are empty when the flag is off.
     */
    private static Map<String, String> placeholders(Player player, String rank, String rankPlain) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("player", ChatColorRankRuntime.decorateTabPlayerName(player, player.getName()));
        values.put("rank", rank);
        values.put("rank_plain", rankPlain);
        values.put("online", Integer.toString(size(PaperApiCompat.onlinePlayers())));
        values.put("max_players", Integer.toString(Bukkit.getMaxPlayers()));
        values.put("world", world(player));
        values.put("ping", Integer.toString(ping(player)));
        values.put("tps", tps());
        Runtime runtime = Runtime.getRuntime();
        // Converts bytes to whole MiB: 1,610,612,736 bytes used shows as 1536.
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L;
        long max = runtime.maxMemory() / 1_048_576L;
        values.put("memory_used", Long.toString(used));
        values.put("memory_max", Long.toString(max));
        values.put("uptime", duration(System.currentTimeMillis() - startedAt));
        values.put("live", live(player) ? "&c&lLIVE" : "");
        values.put("afk", afk(player) ? "&e&lAFK" : "");
        values.put("server", config.stringValue("server-name", "Minecraft Server"));
        return values;
    }

    /**
     * Joins rendered lines with newlines; a null or empty list renders as an empty string.
     */
    private static String renderLines(List<String> lines, Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        for (String line : lines == null ? Collections.<String>emptyList() : lines) {
            if (out.length() > 0) out.append('\n');
            out.append(render(line, values));
        }
        return out.toString();
    }

    /**
     * Substitutes known tokens, removes any token left over, then converts & codes and trims. For
     * example "{rank} &f{player} {live}" with live empty loses its trailing space.
     */
    private static String render(String raw, Map<String, String> values) {
        String text = raw == null ? "" : raw;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // Removes unknown tokens made of letters, digits, underscore, colon or hyphen, in any
        // case, so a typo such as {onlin} vanishes instead of being shown.
        text = text.replaceAll("(?i)\\{[a-z0-9_:-]+}", "");
        return color(text).trim();
    }

    /**
     * Any failure, or a blank result from the rank lookup, falls back to a grey Member label.
     */
    private static String rank(Player player, boolean plain) {
        try {
            String value = RankSyncRuntimeFix.cleanRankFor(plugin, player, plain, false);
            if (value != null && !value.isBlank()) return value;
        } catch (RuntimeException | LinkageError ignored) {}
        return plain ? "Member" : "&7Member";
    }

    private static boolean live(Player player) {
        try { return PresenceSessionManager.isLive(plugin, player); } catch (RuntimeException | LinkageError ignored) { return false; }
    }

    private static boolean afk(Player player) {
        try { return PresenceSessionManager.isAfk(plugin, player); } catch (RuntimeException | LinkageError ignored) { return false; }
    }

    /**
     * Looked up reflectively; any failure or null world yields the text unknown.
     */
    private static String world(Player player) {
        try {
            Object world = player.getClass().getMethod("getWorld").invoke(player);
            Object name = world == null ? null : world.getClass().getMethod("getName").invoke(world);
            return name == null ? "unknown" : String.valueOf(name);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "unknown";
        }
    }

    private static int ping(Player player) {
        try {
            Object value = player.getClass().getMethod("getPing").invoke(player);
            // Non-numeric results become 0 and negative values are raised to 0.
            return value instanceof Number number ? Math.max(0, number.intValue()) : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Uses the first element of the array returned by getTPS, capped at 20. A reading of 20.03
     * shows as 20.00, and servers without the method always show 20.00.
     */
    private static String tps() {
        try {
            Method method = Bukkit.class.getMethod("getTPS");
            Object value = method.invoke(null);
            if (value instanceof double[] values && values.length > 0) {
                return new DecimalFormat("0.00").format(Math.min(20.0, values[0]));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        return "20.00";
    }

    private static int size(Iterable<?> values) {
        int count = 0;
        // Counts by iterating, since only an Iterable is available; null counts as zero.
        if (values != null) for (Object ignored : values) count++;
        return count;
    }

    /**
     * Hours are total hours and minutes are what remains: 3,900,000 ms gives 1h 5m, and 300,000 ms
     * gives 5m. A negative span is treated as zero.
     */
    private static String duration(long millis) {
        Duration value = Duration.ofMillis(Math.max(0L, millis));
        long hours = value.toHours();
        long minutes = value.toMinutesPart();
        return hours > 0L ? hours + "h " + minutes + "m" : minutes + "m";
    }

    /**
     * Tries an exact public signature first, then falls back to the first public method with the
     * same name and parameter count. It returns null when neither exists, which callers treat as
     * unable to write.
     */
    private static Method compatible(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            Method exact = owner.getMethod(name, parameterTypes);
            exact.setAccessible(true);
            return exact;
        } catch (NoSuchMethodException ignored) {}
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterTypes.length) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static void bind(JavaPlugin enabledPlugin, String commandName) {
        // If the command is not declared for the plugin, nothing is bound and the command stays
        // unhandled.
        PluginCommand command = enabledPlugin.getCommand(commandName);
        if (command != null) {
            TabStabilityRuntime executor = new TabStabilityRuntime();
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any one of the three permissions is enough.
        if (!sender.hasPermission("omnipanel.owner.bypass") && !sender.hasPermission("omnipanel.tab.manage")
                && !sender.hasPermission("omnipanel.admin")) {
            sender.sendMessage(color("&cNo permission."));
            return true;
        }
        // No argument, or any unrecognised action, falls through to the status output.
        String action = args == null || args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if ("reload".equals(action)) {
            // Re-reads and rewrites tab.yml, then forces all players to render again.
            config = FlatTabConfig.loadOrCreate(file, defaults(), plugin);
            requestRefreshAll();
            sender.sendMessage(color("&aReloaded &ftab.yml&a and refreshed all players."));
            return true;
        }
        if ("refresh".equals(action)) {
            requestRefreshAll();
            sender.sendMessage(color("&aForced one clean TAB refresh."));
            return true;
        }
        if ("reset".equals(action)) {
            // Replaces the live config with the built-in defaults and overwrites tab.yml with them
            // before refreshing.
            config = defaults();
            config.save(file, plugin);
            requestRefreshAll();
            sender.sendMessage(color("&aReset &ftab.yml&a to the clean OmniPanel defaults."));
            return true;
        }
        sender.sendMessage(color("&b&lOmniPanel TAB Status"));
        sender.sendMessage(color("&7Owner: &fTabStabilityRuntime &8(single writer)"));
        sender.sendMessage(color("&7Enabled: &f" + config.booleanValue("enabled", true) + " &8| &7Refresh: &f" + refreshPeriod + " ticks"));
        sender.sendMessage(color("&7Cached players: &f" + LAST.size() + " &8| &7Config: &f" + file.getName()));
        sender.sendMessage(color("&7Commands: &f/tabstatus reload|refresh|reset"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests only for the first argument, and offers all four actions whatever has been
        // typed.
        if (args != null && args.length > 1) return Collections.emptyList();
        return List.of("status", "reload", "refresh", "reset");
    }

    /**
     * Built-in values used as the base for every load and by the reset command; keys absent from
     * tab.yml keep these values.
     */
    private static FlatTabConfig defaults() {
        FlatTabConfig defaults = new FlatTabConfig();
        defaults.scalars.put("enabled", "true");
        defaults.scalars.put("refresh-ticks", "40");
        defaults.scalars.put("server-name", "YouTuberSMP");
        defaults.scalars.put("player-list-name.enabled", "true");
        defaults.scalars.put("player-list-name.format", "{rank} &f{player} {live}{afk}");
        defaults.scalars.put("player-list-name.max-length", "96");
        defaults.lists.put("header", List.of("&b&l{server}", "&7Welcome &f{player} &8| &7Rank: {rank}"));
        defaults.lists.put("footer", List.of("&7Players: &f{online}&7/&f{max_players} &8| &7TPS: &f{tps}", "&7Ping: &f{ping}ms &8| &7Memory: &f{memory_used}&7/&f{memory_max} MB"));
        return defaults;
    }

    private static String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    private static String strip(String value) {
        // Converts & codes to section-sign codes first so stripColor can remove them, leaving text
        // such as Member.
        String plain = ChatColor.stripColor(color(value));
        return plain == null ? "" : plain;
    }

    /** Keeps Minecraft section-sign color codes while counting only visible glyphs. */
    private static String trimVisible(String value, int maxVisible) {
        // For example a name with 20 visible letters and color codes, trimmed to 16, keeps every
        // code met before the 16th letter and drops the rest.
        if (value == null || value.isEmpty()) return "";
        // Repeats the lower bound of 16 visible glyphs, whatever the caller passes.
        int visible = Math.max(16, maxVisible);
        StringBuilder out = new StringBuilder(value.length());
        int count = 0;
        for (int i = 0; i < value.length() && count < visible; i++) {
            char c = value.charAt(i);
            // A section sign with a following character is copied as a pair and not counted; a
            // lone section sign at the very end counts as a visible glyph.
            if (c == '\u00a7' && i + 1 < value.length()) {
                out.append(c).append(value.charAt(++i));
                continue;
            }
            out.append(c);
            count++;
        }
        return out.toString();
    }

    /**
     * Value object compared against the cache. apply always builds it from non-null strings, which
     * equals and hashCode rely on.
     */
    private static final class RenderedTab {
        final String listName;
        final String header;
        final String footer;

        RenderedTab(String listName, String header, String footer) {
            this.listName = listName;
            this.header = header;
            this.footer = footer;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof RenderedTab tab)) return false;
            return listName.equals(tab.listName) && header.equals(tab.header) && footer.equals(tab.footer);
        }

        /**
         * Combines the same three fields as equals, so equal renders always have equal hashes.
         */
        @Override public int hashCode() { return listName.hashCode() * 31 * 31 + header.hashCode() * 31 + footer.hashCode(); }
    }

    /**
     * Flat config: scalars keyed by dotted path such as player-list-name.format, and string lists
     * keyed by a top-level name.
     */
    private static final class FlatTabConfig {
        final Map<String, String> scalars = new LinkedHashMap<>();
        final Map<String, List<String>> lists = new LinkedHashMap<>();

        /**
         * Starts from a copy of the defaults and overlays what the file contains, then always
         * saves. That creates the file on first start and rewrites it in the fixed layout,
         * dropping comments and unknown keys.
         */
        static FlatTabConfig loadOrCreate(File target, FlatTabConfig defaults, JavaPlugin owner) {
            FlatTabConfig loaded = defaults.copy();
            if (target != null && target.isFile()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(target))) {
                    String line;
                    String listKey = "";
                    while ((line = reader.readLine()) != null) {
                        // Blank lines and lines starting with # are skipped before indentation is
                        // measured.
                        if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                        int indent = leading(line);
                        String text = line.trim();
                        if (text.startsWith("- ")) {
                            // A list item is added to the list of the most recent top-level key.
                            loaded.lists.computeIfAbsent(listKey, ignored -> new ArrayList<>()).add(unquote(text.substring(2).trim()));
                            continue;
                        }
                        int colon = text.indexOf(':');
                        if (colon < 0) continue;
                        String key = text.substring(0, colon).trim();
                        String value = text.substring(colon + 1).trim();
                        // A top-level key becomes the current section, and an indented key is
                        // prefixed with it: player-list-name: followed by an indented format: x
                        // stores player-list-name.format.
                        if (indent == 0) listKey = key;
                        else if (!listKey.isBlank()) key = listKey + "." + key;
                        // A top-level key with no value starts a fresh empty list, replacing the
                        // default list so file items do not append to the default lines. An
                        // indented key with no value is ignored.
                        if (!value.isEmpty()) loaded.scalars.put(key, unquote(value));
                        else if (indent == 0) loaded.lists.put(listKey, new ArrayList<>());
                    }
                } catch (IOException exception) {
                    owner.getLogger().warning("Could not read tab.yml: " + exception.getMessage());
                }
            }
            loaded.save(target, owner);
            return loaded;
        }

        /**
         * Copies each list into a new ArrayList so loading never changes the default lists.
         */
        FlatTabConfig copy() {
            FlatTabConfig copy = new FlatTabConfig();
            copy.scalars.putAll(scalars);
            for (Map.Entry<String, List<String>> entry : lists.entrySet()) copy.lists.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            return copy;
        }

        /**
         * Boolean.parseBoolean treats any value other than true, in any case, as false.
         */
        boolean booleanValue(String key, boolean fallback) { String v = scalars.get(key); return v == null ? fallback : Boolean.parseBoolean(v); }
        /**
         * An unparsable value returns the fallback and does not throw, as does intValue below.
         */
        long longValue(String key, long fallback) { try { return Long.parseLong(scalars.getOrDefault(key, Long.toString(fallback))); } catch (NumberFormatException ignored) { return fallback; } }
        int intValue(String key, int fallback) { try { return Integer.parseInt(scalars.getOrDefault(key, Integer.toString(fallback))); } catch (NumberFormatException ignored) { return fallback; } }
        String stringValue(String key, String fallback) { return scalars.getOrDefault(key, fallback); }
        /**
         * An empty list counts as absent and returns the fallback; otherwise a read-only view is
         * returned.
         */
        List<String> listValue(String key, List<String> fallback) { List<String> value = lists.get(key); return value == null || value.isEmpty() ? fallback : Collections.unmodifiableList(value); }

        /**
         * Writes only the fixed set of known keys, in a fixed order, creating the data folder if
         * needed. Write errors are logged and not thrown.
         */
        void save(File target, JavaPlugin owner) {
            if (target == null) return;
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(target))) {
                writer.write("# OmniPanel authoritative TAB configuration. Do not configure legacy tablist paths.\n");
                writer.write("enabled: " + stringValue("enabled", "true") + "\n");
                writer.write("refresh-ticks: " + stringValue("refresh-ticks", "40") + "\n");
                // Text values are written single-quoted, with quotes doubled by escape, so unquote
                // can read them back.
                writer.write("server-name: '" + escape(stringValue("server-name", "YouTuberSMP")) + "'\n");
                writer.write("player-list-name:\n");
                writer.write("  enabled: " + stringValue("player-list-name.enabled", "true") + "\n");
                writer.write("  format: '" + escape(stringValue("player-list-name.format", "{rank} &f{player}")) + "'\n");
                writer.write("  max-length: " + stringValue("player-list-name.max-length", "96") + "\n");
                writeList(writer, "header", listValue("header", Collections.emptyList()));
                writeList(writer, "footer", listValue("footer", Collections.emptyList()));
            } catch (IOException exception) {
                owner.getLogger().warning("Could not save tab.yml: " + exception.getMessage());
            }
        }

        private static void writeList(BufferedWriter writer, String key, List<String> values) throws IOException {
            writer.write(key + ":\n");
            // Each item is written as an indented, single-quoted list entry.
            for (String value : values) writer.write("  - '" + escape(value) + "'\n");
        }

        /**
         * Counts leading whitespace; only zero versus non-zero matters to the parser.
         */
        private static int leading(String value) {
            int i = 0;
            while (i < value.length() && Character.isWhitespace(value.charAt(i))) i++;
            return i;
        }

        private static String unquote(String value) {
            // Strips one pair of matching single or double quotes and turns doubled single quotes
            // back into one: 'it''s' reads as it's.
            if (value.length() >= 2 && ((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\"")))) {
                return value.substring(1, value.length() - 1).replace("''", "'");
            }
            return value;
        }

        private static String escape(String value) {
            // Doubles single quotes, drops carriage returns and writes newlines as a backslash
            // followed by n, so each value stays on one line.
            return value == null ? "" : value.replace("'", "''").replace("\r", "").replace("\n", "\\n");
        }
    }
}
