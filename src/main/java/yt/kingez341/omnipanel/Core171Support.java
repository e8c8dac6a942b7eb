/*
 * Resolves chat and tab placeholders, rank labels, join and quit messages, vanish visibility and
 * staff hotbar tools for a Bukkit plugin, reaching the server, LuckPerms and plugin APIs only
 * through the reflective call helpers near the end. install stores the plugin in pluginRef, which
 * dataFolder, the cfg helpers and the placeholder fallback read, with a plugin-manager lookup by
 * the name OmniPanel used while it is unset. Rank text comes from a properties file in the data
 * folder, then the LuckPerms primary group, then permission nodes, and passes through cleanLiveOut
 * so live badges appear only while live-state.properties marks the player live. Concurrent
 * per-UUID maps hold the last ping, name-tag failure log times and the post-quit presence
 * deadlines that prepareQuit writes and shouldSuppressPresence reads. Reflection failures are
 * caught close to where they occur and become empty strings, defaults such as "Player" or "0", or
 * a logger line.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class Core171Support {
    /**
     * Last plugin passed to install, read by dataFolder, the cfg helpers, placeholder and
     * TabRefreshTask, each of which uses its own fallback while it is null. Volatile so a value
     * stored on one thread is seen by scheduled tasks on others.
     */
    static volatile Object pluginRef;
    private Core171Support() {}

    /**
     * pluginRef is replaced on every non-null call, but ensureDefaults and
     * OmniPanelAdvancedRuntime.install run only on the first, guarded by installed. The flag is
     * set before that work, so if it throws the error is swallowed and a later call does not retry
     * it.
     */
    public static void install(Object plugin) {
        if (plugin == null) return;
        pluginRef = plugin;
        if (installed) return;
        installed = true;
        try {
            ensureDefaults(plugin);
            OmniPanelAdvancedRuntime.install(plugin);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The key is trimmed, lower-cased, stripped of an optional omnipanel_ prefix and has hyphens
     * turned into underscores, so " OmniPanel_Online-Count " and "online_count" select the same
     * case. Any exception anywhere returns the empty string.
     */
    public static String placeholder(Object player, String raw) {
        try {
            String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (key.startsWith("omnipanel_")) key = key.substring("omnipanel_".length());
            key = key.replace('-', '_');
            // Resolved once so the ping cases get an online player even when handed an
            // offline-player handle; the other helpers resolve the player on their own.
            Object online = asOnlinePlayer(player);
            switch (key) {
                case "rank":
                case "scoreboard_rank":
                case "tab_rank":
                case "primary_rank":
                case "prefix":
                case "luckperms_prefix":
                    // Colour codes are kept: a group "admin" with no timed-ranks entry yields
                    // "&4&l[Admin]", live badges are removed unless the player is live, and &
                    // becomes §.
                    return color(cleanLiveOut(resolveRankDisplay(player, false), player));
                case "rank_plain":
                case "scoreboard_rank_plain":
                case "tab_rank_plain":
                case "primary_rank_plain":
                case "prefix_plain":
                    // The plain chain strips colours and outer brackets, so the same "admin" group
                    // gives "Admin".
                    return strip(color(cleanLiveOut(resolveRankDisplay(player, true), player))).trim();
                case "live":
                case "live_badge":
                case "is_live":
                    // Badge text comes from live-rank.display-name and is shown only while
                    // isLiveActive is true; otherwise the result is empty.
                    return isLiveActive(player) ? color(cfgString("live-rank.display-name", "&c&lLIVE")) : "";
                case "online":
                case "online_count":
                case "players_online":
                case "player_count":
                case "members":
                case "member_count":
                    return onlineCount();
                case "max_players":
                case "maxplayers":
                case "server_slots":
                    return maxPlayers();
                case "online_max":
                case "online_slash_max":
                case "players_online_max":
                    // Twelve online and fifty slots gives "12/50"; a failing half reads "0".
                    return onlineCount() + "/" + maxPlayers();
                case "ping":
                case "accurate_ping":
                case "tab_ping":
                case "tablist_ping":
                case "scoreboard_ping":
                    // Falls back to the raw argument when no online player was found, in which
                    // case accuratePing usually fails and serves the cached value or 0.
                    return String.valueOf(accuratePing(online != null ? online : player));
                case "kills":
                case "kill":
                case "total_kills":
                    // Player and mob kills are added; a statistic that cannot be read counts as 0,
                    // so 5 player kills with an unreadable mob statistic shows "5".
                    return String.valueOf(stat(player, "PLAYER_KILLS") + stat(player, "MOB_KILLS"));
                case "playerkills":
                case "player_kills":
                case "pvp_kills":
                    return String.valueOf(stat(player, "PLAYER_KILLS"));
                case "mobkills":
                case "mob_kills":
                case "mobkill":
                    return String.valueOf(stat(player, "MOB_KILLS"));
                case "deaths":
                case "death":
                    return String.valueOf(stat(player, "DEATHS"));
                case "playtime":
                case "playtime_short":
                case "playtime_dhms":
                case "playtime_full":
                case "playtime_formatted":
                    // Every alias uses the same compact format, e.g. 3725 seconds shows "1h 2m".
                    return formatPlaytime(playtimeSeconds(player));
                case "playtime_ticks":
                    return String.valueOf(playtimeTicks(player));
                case "playtime_seconds":
                    return String.valueOf(playtimeSeconds(player));
                case "playtime_minutes":
                    // Integer division truncates, so 3599 seconds reads 59 minutes and 0 hours.
                    return String.valueOf(playtimeSeconds(player) / 60L);
                case "playtime_hours":
                    return String.valueOf(playtimeSeconds(player) / 3600L);
                case "playtime_days":
                    return String.valueOf(playtimeSeconds(player) / 86400L);
                case "world":
                case "world_name":
                    return worldDisplay(player);
                case "biome":
                case "biome_name":
                    return biomeName(player);
                case "player":
                case "name":
                    return name(player);
                default:
                    // Unknown keys are delegated to the plugin's resolveApiPlaceholder.
                    try {
                        // Uses the plugin-manager lookup when install has not run.
                        Object plugin = pluginRef != null ? pluginRef : getPlugin();
                        // Matched by name and parameter count only, so the first two-argument
                        // resolveApiPlaceholder found is used whatever its parameter types.
                        Method resolver = plugin == null ? null : findMethod(plugin.getClass(), "resolveApiPlaceholder", 2);
                        if (resolver != null) {
                            Object value = resolver.invoke(plugin, player, raw);
                            // The raw, unnormalized key is passed on; a null result falls through
                            // to the empty string and other results still get live-badge cleanup.
                            if (value != null) return cleanLiveOut(String.valueOf(value), player);
                        }
                    } catch (Throwable ignored) {
                    }
                    return "";
            }
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void startTabRefresh(Object plugin) throws Exception {
    }

    public static void applyTab(Object plugin, Object player) {
        return;
    }

    /**
     * Always resolves to tab-config.yml in the data folder, including when only tab.yml exists,
     * leaving the copy to ensureTabFile; on failure the name is taken relative to the working
     * directory.
     */
    private static File tabFile() {
        try {
            File dataDir = dataFolder();
            File kotlin = new File(dataDir, "tab-config.yml");
            File legacy = new File(dataDir, "tab.yml");
            if (!kotlin.exists() && legacy.exists()) return new File(dataDir, "tab-config.yml");
            return kotlin;
        } catch (Exception | LinkageError ignored) {
            return new File("tab-config.yml");
        }
    }

    private static File legacyTabFile() {
        try {
            return new File(dataFolder(), "tab.yml");
        } catch (Exception | LinkageError ignored) {
            return new File("tab.yml");
        }
    }

    /**
     * Writes tab-config.yml only when it is missing or zero bytes. A non-empty legacy tab.yml is
     * copied line for line and generation stops; otherwise a fresh file is written whose header
     * and footer come from the main config only when either of them mentions youtuber, else from
     * built-in rows.
     */
    private static void ensureTabFile(Object plugin) {
        try {
            File file = tabFile();
            // Empty files are regenerated with defaults.
            if (file.exists() && file.length() > 0L) return;
            file.getParentFile().mkdirs();
            // Each list is joined with newlines so it can be searched as one string and split back
            // into rows below; an absent list gives the empty string.
            String oldHeader = joinCfgList("tablist.header", Collections.emptyList());
            String oldFooter = joinCfgList("tablist.footer", Collections.emptyList());

            File legacy = legacyTabFile();
            // A read or write failure during the copy is logged and falls through to generating a
            // fresh file; a legacy file with no lines also falls through.
            if (legacy.exists() && legacy.length() > 0L) {
                try {
                    java.util.List<String> legacyLines = Files.readAllLines(legacy.toPath());
                    if (!legacyLines.isEmpty()) {
                        Files.write(file.toPath(), legacyLines);
                        return;
                    }
                } catch (Exception | LinkageError migrateError) {
                    log(plugin, "Could not migrate legacy tab.yml: " + migrateError.getClass().getSimpleName());
                }
            }

            // Case-insensitive and either list suffices: a footer containing "YouTuber" keeps both
            // old lists, except that a blank one still gets the built-in rows.
            boolean wasCustomizedByUser = oldHeader.toLowerCase(Locale.ROOT).contains("youtuber")
                    || oldFooter.toLowerCase(Locale.ROOT).contains("youtuber");
            // The -1 split limit keeps trailing empty rows, so a list ending in an empty entry is
            // written with that entry.
            java.util.List<String> header = wasCustomizedByUser && !oldHeader.isBlank()
                    ? Arrays.asList(oldHeader.split("\n", -1))
                    : Arrays.asList("&b&lMinecraft Server", "&7Welcome &f{player} &8| &7Rank: {rank}");
            java.util.List<String> footer = wasCustomizedByUser && !oldFooter.isBlank()
                    ? Arrays.asList(oldFooter.split("\n", -1))
                    : Arrays.asList("&7Players Online: &f{online}&7/&f{max_players}");
            try (java.io.FileWriter writer = new java.io.FileWriter(file)) {
                writer.write("# OmniPanel tab configuration\n");
                writer.write("# Edit this file while the server is running; OmniPanel refreshes it in-game automatically.\n");
                writer.write("# If this file is empty, OmniPanel regenerates these safe defaults on startup.\n");
                writer.write("# Clean default: only server/player count. No ping/playtime placeholders are shown by default.\n");
                writer.write("enabled: true\n");
                writer.write("refresh-ticks: 20\n");
                writer.write("header:\n");
                // Rows are single-quoted with inner quotes doubled by escapeYaml, which unquote
                // reverses when tabList reads them back.
                for (String line : header) writer.write("  - '" + escapeYaml(line) + "'\n");
                writer.write("footer:\n");
                for (String line : footer) writer.write("  - '" + escapeYaml(line) + "'\n");
                writer.write("player-list-name:\n");
                writer.write("  enabled: true\n");
                writer.write("  format: '{tab_rank} {player}'\n");
            }
        } catch (Exception | LinkageError ignored) {
            log(plugin, "Could not create tab-config.yml: " + ignored.getClass().getSimpleName());
        }
    }

    /**
     * Rows from tabList joined with newlines; the defaults are joined instead when the section has
     * no items.
     */
    private static String tabJoin(String key, java.util.List<String> defaults) {
        java.util.List<String> rows = tabList(key, defaults);
        return String.join("\n", rows);
    }

    /**
     * Only true, yes, on (in any case) or exactly "1" count as true; any other non-blank text is
     * false, and only a missing or blank value returns def.
     */
    private static boolean tabBool(String key, boolean def) {
        String v = tabScalar(key);
        if (v == null || v.isBlank()) return def;
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
    }

    private static String tabString(String key, String def) {
        String v = tabScalar(key);
        return v == null || v.isBlank() ? def : v;
    }

    /**
     * Line scanner rather than a YAML parser: only dash items under the top-level section named
     * key are collected, so key must be a top-level name and a dotted key never matches. Comment
     * and blank lines are skipped. No items, a missing file or a read failure return defaults.
     */
    private static java.util.List<String> tabList(String key, java.util.List<String> defaults) {
        try {
            File file = tabFile();
            if (!file.exists()) return defaults;
            java.util.List<String> lines = Files.readAllLines(file.toPath());
            java.util.ArrayList<String> values = new java.util.ArrayList<>();
            String wanted = key + ":";
            boolean inside = false;
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("#") || trimmed.isEmpty()) continue;
                // An unindented line ending in a colon switches sections, so items after "footer:"
                // stop counting toward "header".
                if (!line.startsWith(" ") && trimmed.endsWith(":")) {
                    inside = trimmed.equals(wanted);
                    continue;
                }
                if (inside && trimmed.startsWith("-")) {
                    // The dash and outer quotes are dropped and doubled quotes collapsed, e.g. "
                    // - '&7It''s on'" yields "&7It's on".
                    values.add(unquote(trimmed.substring(1).trim()));
                }
            }
            return values.isEmpty() ? defaults : values;
        } catch (Exception | LinkageError ignored) {
            log(pluginRef, "Could not read tab-config.yml list " + key + ": " + ignored.getClass().getSimpleName());
            return defaults;
        }
    }

    /**
     * Whitespace is trimmed before parsing; "20" gives 20 while "20t" or a blank value gives def.
     */
    private static long tabLong(String key, long def) {
        String v = tabScalar(key);
        if (v == null || v.isBlank()) return def;
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException ing) { return def; }
    }

    /**
     * Join message is chosen in priority order: global join/quit messages off clears it; a hidden
     * player clears it while suppress-hidden-join-quit is on; otherwise hide-rank-in-join-message
     * replaces it with the configured format, and with that off the server's message stays. Vanish
     * visibility is reconciled last, after the message step.
     */
    public static void prepareJoin(Object plugin, Object join) {
        if (join == null) return;
        try {
            Object player = call(join, "getPlayer");
            if (player == null) return;
            String plain = name(player);
            // Reset the display name to the plain player name.
            call(player, "setDisplayName", plain);
            // Hidden means the UUID is in the plugin's vanishedPlayers or staffModeEnabled set; a
            // missing field or one that is not a Set counts as not hidden.
            boolean hidden = inPluginUuidSet(plugin, "vanishedPlayers", player) || inPluginUuidSet(plugin, "staffModeEnabled", player);
            if (!StaffModeService.areJoinQuitMessagesEnabled()) {
                // The setter is looked up on the named event class with a String parameter, so the
                // null argument is accepted and clears the message.
                setLegacyEventMessage(join, "org.bukkit.event.player.PlayerJoinEvent", "setJoinMessage", null);
            } else if (hidden && cfgBool("staff-mode.suppress-hidden-join-quit", true)) {
                setLegacyEventMessage(join, "org.bukkit.event.player.PlayerJoinEvent", "setJoinMessage", null);
            } else if (cfgBool("staff-mode.hide-rank-in-join-message", true)) {
                // Both {player} and {name} become the plain name before & codes are converted, so
                // no rank text enters the message.
                String msg = color(cfgString("staff-mode.join-message-format", "&e{player} joined the game").replace("{player}", plain).replace("{name}", plain));
                setLegacyEventMessage(join, "org.bukkit.event.player.PlayerJoinEvent", "setJoinMessage", msg);
            }
            reconcileVanishOnJoin(plugin, player);
        } catch (Exception | LinkageError ignored) {
            log(plugin, "Could not normalize join privacy: " + ignored.getClass().getSimpleName());
        }
    }

    /**
     * Works in two directions: a hidden joiner is passed to applyVanish, which also adds them to
     * vanishedPlayers, and the joiner is then made unable to see every other hidden online player.
     * Both identity and UUID comparisons skip the joiner.
     */
    public static void reconcileVanishOnJoin(Object plugin, Object player) {
        try {
            if (plugin == null || player == null) return;
            UUID joiningUuid = uuid(player);
            boolean vanished = inPluginUuidSet(plugin, "vanishedPlayers", player)
                    || inPluginUuidSet(plugin, "staffModeEnabled", player);
            if (vanished) applyVanish(plugin, player, true);
            for (Object viewer : onlinePlayers()) {
                if (viewer == null || viewer == player) continue;
                UUID viewerUuid = uuid(viewer);
                if (joiningUuid != null && joiningUuid.equals(viewerUuid)) continue;
                boolean viewerVanished = inPluginUuidSet(plugin, "vanishedPlayers", viewer)
                        || inPluginUuidSet(plugin, "staffModeEnabled", viewer);
                // A missing hidePlayer overload throws out of the loop, so the remaining viewers
                // are skipped and one log line is written.
                if (viewerVanished) call(player, "hidePlayer", plugin, viewer);
            }
        } catch (Exception | LinkageError ignored) {
            log(plugin, "Could not reconcile vanish visibility on join: " + ignored.getClass().getSimpleName());
        }
    }

    public static void prepareQuit(Object plugin, Object quit) {
        if (quit == null) return;
        try {
            Object player = call(quit, "getPlayer");
            if (player == null) return;
            String plain = name(player);
            call(player, "setDisplayName", plain);
            boolean hidden = inPluginUuidSet(plugin, "vanishedPlayers", player) || inPluginUuidSet(plugin, "staffModeEnabled", player);
            // With the 15 000 ms grace, a hidden player quitting at time T is reported as
            // suppressed by shouldSuppressPresence until T plus 15 seconds. The deadline is stored
            // before the message step, so a failure there leaves it in place.
            UUID uuid = uuid(player);
            if (hidden && uuid != null) {
                // A hidden staff player becomes present-as-offline for Discord for a short grace period.
                HIDDEN_PRESENCE_UNTIL.put(uuid, System.currentTimeMillis() + HIDDEN_PRESENCE_GRACE_MILLIS);
            }
            if (!StaffModeService.areJoinQuitMessagesEnabled()) {
                setLegacyEventMessage(quit, "org.bukkit.event.player.PlayerQuitEvent", "setQuitMessage", null);
            } else if (hidden && cfgBool("staff-mode.suppress-hidden-join-quit", true)) {
                setLegacyEventMessage(quit, "org.bukkit.event.player.PlayerQuitEvent", "setQuitMessage", null);
            } else if (cfgBool("staff-mode.hide-rank-in-quit-message", true)) {
                String msg = color(cfgString("staff-mode.quit-message-format", "&e{player} left the game").replace("{player}", plain).replace("{name}", plain));
                setLegacyEventMessage(quit, "org.bukkit.event.player.PlayerQuitEvent", "setQuitMessage", msg);
            }
            // Cached rank, ping and world entries are dropped per player on quit; the name-tag
            // failure timestamps are kept.
            if (uuid != null) {
                LAST_RANK_CACHE.remove(uuid);
                LAST_PING_CACHE.remove(uuid);
                LAST_WORLD_CACHE.remove(uuid);
            }
        } catch (Exception | LinkageError ignored) {
            log(plugin, "Could not normalize quit privacy: " + ignored.getClass().getSimpleName());
        }
    }

    /**
     * The config switch wins over everything; otherwise true while the player is vanished or in
     * staff mode, or before their post-quit deadline. An expired deadline is removed by the read
     * that finds it, with the two-argument remove so a newer deadline stored meanwhile is kept.
     */
    public static boolean shouldSuppressPresence(Object plugin, Object player) {
        if (!cfgBool("staff-mode.suppress-hidden-discord-presence", true)) return false;
        UUID uuid = uuid(player);
        if (inPluginUuidSet(plugin, "vanishedPlayers", player) || inPluginUuidSet(plugin, "staffModeEnabled", player)) return true;
        if (uuid == null) return false;
        Long until = HIDDEN_PRESENCE_UNTIL.get(uuid);
        if (until == null) return false;
        if (until > System.currentTimeMillis()) return true;
        HIDDEN_PRESENCE_UNTIL.remove(uuid, until);
        return false;
    }

    /**
     * The vanishedPlayers set is updated first, only when the field is a Set and the actor has a
     * UUID, then hidePlayer or showPlayer runs for every other online player. staffModeEnabled is
     * not touched, and a failing viewer call ends the loop for the remaining viewers.
     */
    public static void applyVanish(Object plugin, Object actor, boolean enabled) {
        try {
            if (plugin == null || actor == null) return;
            UUID vanishUuid = uuid(actor);
            Object set = readField(plugin, "vanishedPlayers");
            if (vanishUuid != null && set instanceof java.util.Set<?>) {
                @SuppressWarnings("unchecked") java.util.Set<UUID> vanished = (java.util.Set<UUID>) set;
                if (enabled) vanished.add(vanishUuid); else vanished.remove(vanishUuid);
            }
            for (Object viewer : onlinePlayers()) {
                if (viewer == null || viewer == actor) continue;
                UUID viewerUuid = uuid(viewer);
                if (vanishUuid != null && vanishUuid.equals(viewerUuid)) continue;
                String method = enabled ? "hidePlayer" : "showPlayer";
                call(viewer, method, plugin, actor);
            }
        } catch (Exception | LinkageError ignored) {
            log(plugin, "Could not apply vanish visibility: " + ignored.getClass().getSimpleName());
        }
    }

    /**
     * Slots are filled in the order 1, 3, 5, 6, 7 as inventory indices; if the server's Material
     * enum lacks a name such as MACE, valueOf throws, slots 6 and 7 keep their old items and the
     * failure is logged.
     */
    public static void upgradeStaffModeTools(Object plugin, Object player) {
        if (player == null) return;
        try {
            setHotbarItem(player, 1, "NETHER_STAR", "§bToggle Vanish", List.of(
                    "§7Hide or reveal yourself without fake join/leave messages.",
                    "§7Hidden staff are removed from normal player visibility."));
            setHotbarItem(player, 3, "ICE", "§bFreeze Wand V2", List.of(
                    "§7Hit a player to freeze or release them.",
                    "§7Uses the current authoritative freeze system."));
            setHotbarItem(player, 5, "MACE", "§4Ban Hammer V3", List.of(
                    "§7Hit a player to open the latest Punishment X.",
                    "§7Choose action, timer, optional reason and confirmation.",
                    "§8OmniPanel admin tool"));
            setHotbarItem(player, 6, "WRITABLE_BOOK", "§bStaff Chat", List.of(
                    "§7Toggle private staff chat instantly."));
            setHotbarItem(player, 7, "ENDER_EYE", "§bStaff Mode Settings", List.of(
                    "§7Open advanced vanish, presence,",
                    "§7flight, safety, and tool protection controls."));
        } catch (Exception | LinkageError ignored) {
            log(plugin, "Could not upgrade Staff Mode tools: " + ignored.getClass().getSimpleName());
        }
    }

    /**
     * The null item matches the item parameter in isCompatible, so setItem with an index empties
     * the slot.
     */
    private static void clearHotbarSlot(Object player, int slot) throws Exception {
        Object inv = call(player, "getInventory");
        call(inv, "setItem", slot, null);
    }

    /**
     * Resolved on the named class rather than the event's runtime class, so a subclassed event
     * still finds the String setter; lookup failures are thrown to the caller.
     */
    private static void setLegacyEventMessage(Object event, String eventClassName, String methodName, String value) throws Exception {
        Class<?> eventClass = Class.forName(eventClassName);
        eventClass.getMethod(methodName, String.class).invoke(event, value);
    }

    /**
     * False for a null UUID, a missing or unreadable field, or a value that is not a Set.
     */
    private static boolean inPluginUuidSet(Object plugin, String fieldName, Object player) {
        try {
            UUID uuid = uuid(player);
            Object value = readField(plugin, fieldName);
            return uuid != null && value instanceof java.util.Set<?> && ((java.util.Set<?>) value).contains(uuid);
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Climbs from the runtime class through its superclasses until a declared field of that name
     * is found, so a field in a parent class is reachable. Throws IllegalAccessException when
     * access cannot be granted and NoSuchFieldException once the hierarchy is exhausted.
     */
    private static Object readField(Object target, String fieldName) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                if (!field.trySetAccessible()) throw new IllegalAccessException(fieldName);
                return field.get(target);
            } catch (NoSuchFieldException missing) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * The item is placed in the slot even when it has no meta, in which case the name and lore are
     * skipped.
     */
    private static void setHotbarItem(Object player, int slot, String materialName, String name, java.util.List<String> lore) throws Exception {
        Class<?> materialClass = Class.forName("org.bukkit.Material");
        @SuppressWarnings({"rawtypes", "unchecked"})
        Object material = Enum.valueOf((Class<? extends Enum>) materialClass.asSubclass(Enum.class), materialName);
        Class<?> itemClass = Class.forName("org.bukkit.inventory.ItemStack");
        Constructor<?> constructor = itemClass.getConstructor(materialClass);
        Object item = constructor.newInstance(material);
        Object meta = call(item, "getItemMeta");
        if (meta != null) {
            call(meta, "setDisplayName", name);
            call(meta, "setLore", lore);
            call(item, "setItemMeta", meta);
        }
        call(call(player, "getInventory"), "setItem", slot, item);
    }

    /**
     * A key without a dot returns the value after the first line at any indent starting with key
     * plus colon, so "enabled" matches the top-level "enabled: true" before the indented one under
     * player-list-name. A dotted key looks for the child on an indented line inside that top-level
     * section. A missing file, no match or a read failure give null.
     */
    private static String tabScalar(String key) {
        try {
            File file = tabFile();
            if (!file.exists()) return null;
            java.util.List<String> lines = Files.readAllLines(file.toPath());
            if (!key.contains(".")) {
                String wanted = key + ":";
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith(wanted)) return unquote(trimmed.substring(wanted.length()).trim());
                }
                return null;
            }
            // Split limit 2 keeps deeper keys together, e.g. "a.b.c" looks for "b.c:" inside
            // section a.
            String[] parts = key.split("\\.", 2);
            String section = parts[0] + ":";
            String wanted = parts[1] + ":";
            boolean inside = false;
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("#") || trimmed.isEmpty()) continue;
                if (!line.startsWith(" ") && trimmed.endsWith(":")) {
                    inside = trimmed.equals(section);
                    continue;
                }
                if (inside && line.startsWith(" ") && trimmed.startsWith(wanted)) {
                    return unquote(trimmed.substring(wanted.length()).trim());
                }
            }
            return null;
        } catch (Exception | LinkageError ignored) {
            log(pluginRef, "Could not read tab-config.yml key " + key + ": " + ignored.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Doubles single quotes, the escape YAML uses inside single-quoted scalars; null becomes the
     * empty string.
     */
    private static String escapeYaml(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    /**
     * Removes one pair of matching outer quotes, then collapses every doubled single quote,
     * including in unquoted and double-quoted values.
     */
    private static String unquote(String s) {
        if (s == null) return "";
        String v = s.trim();
        if ((v.startsWith("'") && v.endsWith("'")) || (v.startsWith("\"") && v.endsWith("\""))) {
            v = v.substring(1, v.length() - 1);
        }
        return v.replace("''", "'");
    }

    /**
     * Each stat label is removed together with a preceding pipe and whitespace, in both
     * placeholder and number form, then a trailing pipe: "&7Rank | Kills: 12 | Ping: 40ms" becomes
     * "&7Rank".
     */
    private static String stripScoreStats(String s) {
        if (s == null) return "";
        return s
                .replaceAll("(?i)\\s*\\|?\\s*Kills:\\s*\\{?kills\\}?", "")
                .replaceAll("(?i)\\s*\\|?\\s*Deaths:\\s*\\{?deaths\\}?", "")
                .replaceAll("(?i)\\s*\\|?\\s*Playtime:\\s*\\{?playtime\\}?", "")
                .replaceAll("(?i)\\s*\\|?\\s*Ping:\\s*\\{?ping\\}?(?:ms)?", "")
                .replaceAll("(?i)\\s*\\|?\\s*Kills:\\s*\\d+", "")
                .replaceAll("(?i)\\s*\\|?\\s*Deaths:\\s*\\d+", "")
                .replaceAll("(?i)\\s*\\|?\\s*Playtime:\\s*[0-9dhms ]+", "")
                .replaceAll("(?i)\\s*\\|?\\s*Ping:\\s*\\d+(?:ms)?", "")
                .replaceAll("\\s*\\|\\s*$", "")
                .trim();
    }

    /**
     * Puts the player in a scoreboard team named "op", a rank sort code and up to nine cleaned
     * name characters, capped at 16; Owner rank and "Steve_01" give "op000steve_01". The entry is
     * first removed from every other op team so a rank change moves it, then the team prefix is
     * set to the coloured rank plus a space, cut to 64 characters.
     */
    private static void applyNameTagRank(Object plugin, Object player, String rankDisplay) {
        try {
            if (player == null) return;
            String playerName = name(player);
            if (blank(playerName)) return;
            Object board = call(player, "getScoreboard");
            // Falls back to the server's main scoreboard when the player has none.
            if (board == null) {
                Object manager = classCall("org.bukkit.Bukkit", "getScoreboardManager");
                board = call(manager, "getMainScoreboard");
            }
            if (board == null) return;

            // The sort code comes from the freshly resolved plain rank, not from rankDisplay, so
            // team order and shown prefix can come from different sources.
            String rankPlain = rankSortCode(resolveRankDisplay(player, true));
            String cleanName = playerName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
            // Nine characters plus "op" and a three-digit code keep names at 14 characters, within
            // the 16 cap below.
            if (cleanName.length() > 9) cleanName = cleanName.substring(0, 9);
            String teamName = ("op" + rankPlain + cleanName).trim();
            if (teamName.length() > 16) teamName = teamName.substring(0, 16);

            removeEntryFromOldRankTeams(board, playerName, teamName);

            Object team = call(board, "getTeam", teamName);
            if (team == null) team = call(board, "registerNewTeam", teamName);
            if (team == null) return;

            String prefix = rankDisplay == null ? "" : rankDisplay.trim();
            if (!prefix.isEmpty()) prefix = color(prefix) + " ";
            if (prefix.length() > 64) prefix = prefix.substring(0, 64);
            call(team, "setPrefix", prefix);
            call(team, "addEntry", playerName);
            // Assigns the board back so a board taken from the main scoreboard becomes the
            // player's.
            call(player, "setScoreboard", board);
            UUID uuid = uuid(player);
            // A success clears the failure timestamp so the next failure is logged at once.
            if (uuid != null) LAST_NAME_TAG_FAILURE_LOG.remove(uuid);
        } catch (Exception | LinkageError ignored) {
            logNameTagFailure(plugin, player, ignored);
        }
    }

    /**
     * The timestamp is replaced on every failure, including suppressed ones, so the 60 s gap is
     * measured from the previous failure rather than the previous logged line; players without a
     * UUID are logged every time.
     */
    private static void logNameTagFailure(Object plugin, Object player, Throwable error) {
        UUID uuid = uuid(player);
        long now = System.currentTimeMillis();
        if (uuid != null) {
            Long previous = LAST_NAME_TAG_FAILURE_LOG.put(uuid, now);
            if (previous != null && now - previous < NAME_TAG_FAILURE_LOG_INTERVAL_MILLIS) return;
        }
        Throwable cause = error;
        // Unwraps reflective wrappers so the log names the exception thrown inside the server
        // method.
        while (cause instanceof InvocationTargetException && ((InvocationTargetException) cause).getCause() != null) {
            cause = ((InvocationTargetException) cause).getCause();
        }
        log(plugin, "Could not apply name-tag rank to " + name(player) + ": " + cause.getClass().getSimpleName());
    }

    /**
     * The first match in this order wins, and lower codes are meant to sort earlier: "&6Head
     * Admin" normalizes to "headadmin" and gives "010". Unmatched ranks get "850", ahead of member
     * and default at "900".
     */
    private static String rankSortCode(String rankText) {
        String r = norm(rankText);
        if (r.contains("owner")) return "000";
        if (r.contains("admin")) return "010";
        if (r.contains("manager")) return "020";
        if (r.contains("developer") || r.equals("dev")) return "030";
        if (r.contains("moderator") || r.equals("mod")) return "040";
        if (r.contains("helper")) return "050";
        if (r.contains("builder")) return "055";
        if (r.contains("youtube") || r.contains("youtuber") || r.contains("media")) return "060";
        if (r.contains("mvp")) return "070";
        if (r.contains("vip")) return "080";
        if (r.contains("member") || r.contains("default")) return "900";
        return "850";
    }

    /**
     * Every team whose name starts with "op" except the kept one loses the entry; a failure on one
     * team is ignored and the rest are still processed.
     */
    private static void removeEntryFromOldRankTeams(Object board, String entry, String keepTeamName) {
        try {
            Object teams = call(board, "getTeams");
            if (!(teams instanceof Iterable<?>)) return;
            for (Object team : (Iterable<?>) teams) {
                try {
                    Object currentName = call(team, "getName");
                    String current = currentName == null ? "" : String.valueOf(currentName);
                    if (current.startsWith("op") && !current.equals(keepTeamName)) call(team, "removeEntry", entry);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * placeholder runs for every token even when the text does not contain it, so each expansion
     * reads the rank and live-state files; the online and max counts are fetched once and reused.
     * Replacements run in sequence, so a rank display containing {player} has that token expanded
     * by the later step.
     */
    private static String applyCurly(Object player, String raw) {
        if (raw == null) return "";
        String online = onlineCount();
        String max = maxPlayers();
        return raw
                .replace("{rank}", placeholder(player, "rank"))
                .replace("{rank_plain}", placeholder(player, "rank_plain"))
                .replace("{player}", name(player))
                .replace("{name}", name(player))
                .replace("{ping}", placeholder(player, "ping"))
                .replace("{online}", online)
                .replace("{online_count}", online)
                .replace("{player_count}", online)
                .replace("{players_online}", online)
                .replace("{members}", online)
                .replace("{member_count}", online)
                .replace("{max_players}", max)
                .replace("{maxplayers}", max)
                .replace("{server_slots}", max)
                .replace("{online_max}", online + "/" + max)
                .replace("{world}", placeholder(player, "world"))
                .replace("{biome}", placeholder(player, "biome"))
                .replace("{kills}", placeholder(player, "kills"))
                .replace("{deaths}", placeholder(player, "deaths"))
                .replace("{playtime}", placeholder(player, "playtime"))
                .replace("{live}", placeholder(player, "live"));
    }

    private static String resolveRankDisplay(Object player, boolean plain) {
        // Stored rank first, then LuckPerms primary group, then permission-based fallback.
        String group = storedRankGroup(player);
        if (blank(group)) group = luckPermsPrimaryGroup(player);
        // A live-type group is kept only while isLiveActive is true; a stored "streamer" with no
        // live state and the omnipanel.admin node resolves to Admin.
        if (blank(group) || (LIVE_KEYS.contains(norm(group)) && !isLiveActive(player))) group = permissionRank(player);
        // The last resort shows as a gray "[Member]" unless timed-ranks.member is configured.
        if (blank(group)) group = "Member";
        return panelRankDisplayForGroup(group, plain);
    }

    /**
     * Looks up timed-ranks.<group>.display-name, then .prefix, with the group normalized and
     * default mapped to member, mod to moderator. Without either, a bracket label coloured by
     * fallbackColor is built: "vip_plus" becomes "&a&l[Vip Plus]".
     */
    private static String panelRankDisplayForGroup(String group, boolean plain) {
        String g = norm(group);
        if (g.equals("default")) g = "member";
        if (g.equals("mod")) g = "moderator";
        String timed = cfgString("timed-ranks." + g + ".display-name", "");
        if (blank(timed)) timed = cfgString("timed-ranks." + g + ".prefix", "");
        if (blank(timed)) {
            String display = prettify(group);
            String color = fallbackColor(display);
            timed = color + "[" + display + "]";
        }
        // With a null player isLiveActive is false, so any LIVE wording in a configured rank is
        // removed here.
        String raw = cleanLiveOut(timed, null);
        if (!plain) return raw;
        // Plain mode strips colours and outer brackets: "&a&l[Vip Plus]" becomes "Vip Plus".
        String out = strip(color(raw)).trim();
        out = out.replaceAll("^\\[+", "").replaceAll("\\]+$", "").trim();
        // When stripping leaves nothing, as for a display of only "[]", the prettified group name
        // is returned.
        return out.isEmpty() ? prettify(group) : out;
    }

    /**
     * Operators count as Owner before any node is checked; otherwise the first matching node group
     * wins in the order owner, admin, mod, builder, MVP, VIP. Offline players and no match return
     * the empty string.
     */
    private static String permissionRank(Object player) {
        try {
            Object p = asOnlinePlayer(player);
            if (p == null) return "";
            try {
                Object op = call(p, "isOp");
                if (op instanceof Boolean && (Boolean) op) return "Owner";
            } catch (Throwable ignored) {
            }
            if (hasPerm(p, "omnipanel.owner", "group.owner", "luckperms.group.owner")) return "Owner";
            if (hasPerm(p, "omnipanel.admin", "group.admin", "luckperms.group.admin")) return "Admin";
            if (hasPerm(p, "omnipanel.mod", "group.mod", "group.moderator", "luckperms.group.mod")) return "Mod";
            if (hasPerm(p, "group.builder", "luckperms.group.builder")) return "Builder";
            if (hasPerm(p, "group.mvp", "luckperms.group.mvp")) return "MVP";
            if (hasPerm(p, "group.vip", "luckperms.group.vip")) return "VIP";
            return "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * True at the first node the player has; a node whose check throws is skipped.
     */
    private static boolean hasPerm(Object player, String... nodes) {
        for (String node : nodes) {
            try {
                Object has = call(player, "hasPermission", node);
                if (has instanceof Boolean && (Boolean) has) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * The Long.MAX_VALUE digit string is always removed. When the player is not live, LIVE badges
     * with colour codes and an optional plus, bracketed [LIVE] and the bare word are removed too,
     * then whitespace runs collapse: "&c[Owner] &4+&lLIVE" becomes "&c[Owner]".
     */
    private static String cleanLiveOut(String value, Object player) {
        if (value == null) return "";
        String out = value.replace("9223372036854775807", "");
        if (!isLiveActive(player)) {
            out = out.replaceAll("(?i)([§&][0-9A-FK-ORX])*\\s*\\+?\\s*([§&][0-9A-FK-ORX])*LIVE\\s*", " ");
            out = out.replaceAll("(?i)\\[\\s*LIVE\\s*]", "");
            out = out.replaceAll("(?i)\\bLIVE\\b", "");
        }
        return out.replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Reads the cached meta prefix of the LuckPerms user and removes live badges from it; a
     * missing API, user or prefix gives the empty string.
     */
    private static String luckPermsPrefix(Object player) {
        try {
            Object user = luckPermsUser(player);
            if (user == null) return "";
            Object cached = call(user, "getCachedData");
            Object meta = call(cached, "getMetaData");
            Object prefix = call(meta, "getPrefix");
            String value = cleanLiveOut(prefix == null ? "" : String.valueOf(prefix), player);
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String luckPermsPrimaryGroup(Object player) {
        try {
            Object user = luckPermsUser(player);
            Object group = user == null ? null : call(user, "getPrimaryGroup");
            return group == null ? "" : String.valueOf(group);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Uses the loaded user when present; otherwise loadUser is called and join blocks until that
     * future completes, so the calling thread waits for the load. Offline players give null.
     */
    private static Object luckPermsUser(Object player) throws Exception {
        Object online = asOnlinePlayer(player);
        if (online == null) return null;
        UUID uuid = uuid(online);
        Object api = classCall("net.luckperms.api.LuckPermsProvider", "get");
        Object userManager = call(api, "getUserManager");
        Object user = null;
        try {
            user = call(userManager, "getUser", uuid);
        } catch (Throwable ignored) {
        }
        if (user == null) {
            try {
                Object future = call(userManager, "loadUser", uuid);
                user = call(future, "join");
            } catch (Throwable ignored) {
            }
        }
        return user;
    }

    /**
     * rank-database.properties wins over ranks.properties and only the first existing file is
     * read, by UUID then by player name. Only text before the first |, ;, : or comma is returned,
     * e.g. "admin;extra" gives "admin".
     */
    private static String storedRankGroup(Object player) {
        try {
            File rankFile = new File(dataFolder(), "rank-database.properties");
            if (!rankFile.exists()) rankFile = new File(dataFolder(), "ranks.properties");
            if (!rankFile.exists()) return "";
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(rankFile)) { props.load(in); }
            UUID uuid = uuid(player);
            String raw = uuid == null ? null : props.getProperty(uuid.toString());
            if (blank(raw)) raw = props.getProperty(name(player));
            if (blank(raw)) return "";
            String[] parts = raw.split("[|;:,]", 2);
            return parts[0];
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The file is read on every call. A value naming "false", "off" or "stopped" is never live,
     * even if it also says "live". Otherwise the value must contain "http", "live", "url" or
     * "active". The UUID entry is tried before the name entry, then the stream URL that
     * PresenceSessionManager keeps under url.<uuid> for the routed /live.
     */
    private static boolean isLiveActive(Object player) {
        try {
            UUID uuid = uuid(player);
            if (uuid == null) return false;
            File file = new File(dataFolder(), "live-state.properties");
            if (!file.exists()) return false;
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) { props.load(in); }
            String raw = props.getProperty(uuid.toString());
            if (blank(raw)) raw = props.getProperty(name(player));
            if (blank(raw)) raw = props.getProperty("url." + uuid);
            if (blank(raw)) return false;
            String lower = raw.toLowerCase(Locale.ROOT);
            if (lower.contains("false") || lower.contains("off") || lower.contains("stopped")) return false;
            return lower.contains("http") || lower.contains("live") || lower.contains("url") || lower.contains("active");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks up the Statistic constant by name; an offline player, unknown constant or failing read
     * gives 0, so callers cannot tell zero from unavailable.
     */
    private static long stat(Object player, String statName) {
        try {
            Object p = asOnlinePlayer(player);
            if (p == null) return 0L;
            Class<?> statisticClass = Class.forName("org.bukkit.Statistic");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Object statistic = Enum.valueOf((Class<? extends Enum>) statisticClass.asSubclass(Enum.class), statName);
            Object value = call(p, "getStatistic", statistic);
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * PLAY_ONE_MINUTE is tried first and PLAY_ONE_TICK only when it gives 0 or less, so the value
     * is found under whichever constant the server defines.
     */
    private static long playtimeTicks(Object player) {
        long ticks = stat(player, "PLAY_ONE_MINUTE");
        if (ticks <= 0L) ticks = stat(player, "PLAY_ONE_TICK");
        return ticks;
    }

    private static long playtimeSeconds(Object player) {
        // At 20 ticks per second, 72 000 ticks give 3600 seconds.
        return playtimeTicks(player) / 20L;
    }

    /**
     * The largest non-zero unit decides the format: 90 061 s shows "1d 1h 1m", 3725 s "1h 2m", 125
     * s "2m 5s" and 59 s "59s".
     */
    private static String formatPlaytime(long seconds) {
        long days = seconds / 86400L;
        seconds %= 86400L;
        long hours = seconds / 3600L;
        seconds %= 3600L;
        long minutes = seconds / 60L;
        seconds %= 60L;
        if (days > 0) return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }

    /**
     * Negative pings are clamped to 0 and each successful read is cached per UUID; when the read
     * fails the cached value, or 0, is returned.
     */
    private static int accuratePing(Object player) {
        try {
            if (player == null) return 0;
            Object ping = call(player, "getPing");
            int value = ping instanceof Number ? ((Number) ping).intValue() : Integer.parseInt(String.valueOf(ping));
            if (value < 0) value = 0;
            UUID uuid = uuid(player);
            if (uuid != null) LAST_PING_CACHE.put(uuid, (long) value);
            return value;
        } catch (Throwable ignored) {
            UUID uuid = uuid(player);
            Long cached = uuid == null ? null : LAST_PING_CACHE.get(uuid);
            return cached == null ? 0 : cached.intValue();
        }
    }

    /**
     * setDefault fills only absent paths, so existing values are kept, while automod.blocked-words
     * is merged so configured words stay and missing defaults are appended. The config is saved
     * once at the end; any failure skips the remaining steps, including the save.
     */
    private static void ensureDefaults(Object plugin) {
        try {
            Object cfg = call(plugin, "getConfig");
            setDefault(cfg, "tablist.enabled", true);
            setDefault(cfg, "tablist.force-player-list-name", true);
            setDefault(cfg, "tablist.header", Arrays.asList("&b&lMinecraft Server", "&7Welcome &f{player} &8| &7Rank: {rank}"));
            setDefault(cfg, "tablist.footer", Arrays.asList("&7Players Online: &f{online}&7/&f{max_players}"));
            setDefault(cfg, "staff-mode.hide-rank-in-join-message", true);
            setDefault(cfg, "staff-mode.join-message-format", "&e{player} joined the game");
            setDefault(cfg, "staff-mode.hide-rank-in-quit-message", true);
            setDefault(cfg, "staff-mode.quit-message-format", "&e{player} left the game");
            setDefault(cfg, "staff-mode.suppress-hidden-join-quit", true);
            setDefault(cfg, "staff-mode.suppress-hidden-discord-presence", true);
            setDefault(cfg, "automod.warns.panel-view-enabled", true);
            setDefault(cfg, "automod.warns.show-all-warned-players", true);
            setDefault(cfg, "automod.discordsrv.enabled", true);
            setDefault(cfg, "automod.discordsrv.log-warnings", true);
            setDefault(cfg, "jail.advanced-settings.enabled", true);
            setDefault(cfg, "jail.advanced-settings.block-commands", true);
            setDefault(cfg, "jail.advanced-settings.block-teleport", true);
            setDefault(cfg, "jail.advanced-settings.freeze-on-jail", false);
            java.util.ArrayList<String> defaultBlocked = new java.util.ArrayList<>();
            Collections.addAll(defaultBlocked, "fuck", "f*ck", "fuk", "fck", "bitch", "b1tch", "shit", "sh1t", "asshole", "dickhead", "bastard", "porn", "porno", "sex", "nude", "nudes", "onlyfans", "hentai", "nsfw", "18+", "horny", "ddos", "dox", "doxx", "doxxing", "ipgrabber", "ip grabber", "grabify", "swat", "kys");
            mergeStringList(cfg, "automod.blocked-words", defaultBlocked);
            call(plugin, "saveConfig");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Configured entries come first in order, duplicates are dropped and the list is written back
     * even when nothing was added: [a, b] merged with [b, c] gives [a, b, c].
     */
    private static void mergeStringList(Object cfg, String path, java.util.List<String> additions) throws Exception {
        java.util.ArrayList<String> values = new java.util.ArrayList<>();
        Object current = call(cfg, "getStringList", path);
        if (current instanceof Iterable<?>) {
            for (Object value : (Iterable<?>) current) {
                String text = String.valueOf(value);
                if (text != null && !values.contains(text)) values.add(text);
            }
        }
        for (String addition : additions) if (!values.contains(addition)) values.add(addition);
        call(cfg, "set", path, values);
    }

    /**
     * Writes the value when contains returns false or anything other than a Boolean.
     */
    private static void setDefault(Object cfg, String path, Object defaultValue) throws Exception {
        Object contains = call(cfg, "contains", path);
        if (!(contains instanceof Boolean) || !((Boolean) contains)) {
            call(cfg, "set", path, defaultValue);
        }
    }

    /**
     * Accepts both a collection and an array from getOnlinePlayers; any other result gives an
     * empty list, while reflection failures propagate to the caller.
     */
    static Collection<?> onlinePlayers() throws Exception {
        Object value = classCall("org.bukkit.Bukkit", "getOnlinePlayers");
        if (value instanceof Collection<?>) return (Collection<?>) value;
        if (value != null && value.getClass().isArray()) return Arrays.asList((Object[]) value);
        return Collections.emptyList();
    }

    /**
     * An object with a zero-argument getPing is treated as online already; anything else is asked
     * for getPlayer, and failures give null.
     */
    private static Object asOnlinePlayer(Object player) {
        try {
            if (player == null) return null;
            if (hasMethod(player, "getPing")) return player;
            return call(player, "getPlayer");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static UUID uuid(Object player) {
        try {
            return (UUID) call(player, "getUniqueId");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null or failing lookup gives "Player", so callers always receive a non-null name.
     */
    private static String name(Object player) {
        try {
            Object name = call(player, "getName");
            return name == null ? "Player" : String.valueOf(name);
        } catch (Throwable ignored) {
            return "Player";
        }
    }

    /**
     * Any failing step, such as an offline player, ends in "world", which prettyWorld shows as
     * Overworld.
     */
    private static String worldName(Object player) {
        try {
            Object p = asOnlinePlayer(player);
            Object loc = call(p, "getLocation");
            Object world = call(loc, "getWorld");
            Object name = call(world, "getName");
            return String.valueOf(name);
        } catch (Throwable ignored) {
            return "world";
        }
    }

    private static String worldDisplay(Object player) {
        try {
            return prettyWorld(worldName(player));
        } catch (Throwable ignored) {
            return "Overworld";
        }
    }

    private static String biomeName(Object player) {
        try {
            Object p = asOnlinePlayer(player);
            Object loc = call(p, "getLocation");
            Object block = call(loc, "getBlock");
            Object biome = call(block, "getBiome");
            // The biome text is title-cased, e.g. DARK_FOREST becomes "Dark Forest"; failures give
            // the empty string.
            return prettify(String.valueOf(biome));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Checks in order: exactly "world" or containing overworld, then nether, then end, so
     * "world_nether" gives Nether and "world_the_end" The End; other names are title-cased, e.g.
     * "my_map" becomes "My Map".
     */
    private static String prettyWorld(String w) {
        String l = w == null ? "world" : w.toLowerCase(Locale.ROOT);
        if (l.equals("world") || l.contains("overworld")) return "Overworld";
        if (l.contains("nether")) return "Nether";
        if (l.contains("end")) return "The End";
        return prettify(w);
    }

    private static String onlineCount() {
        try { return String.valueOf(onlinePlayers().size()); } catch (Throwable ignored) { return "0"; }
    }

    private static String maxPlayers() {
        try {
            Object value = classCall("org.bukkit.Bukkit", "getMaxPlayers");
            return String.valueOf(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)));
        } catch (Throwable ignored) { return "0"; }
    }

    /**
     * Falls back to plugins/OmniPanel relative to the working directory when no plugin object can
     * supply a folder.
     */
    private static File dataFolder() {
        try {
            Object plugin = pluginRef != null ? pluginRef : getPlugin();
            return (File) call(plugin, "getDataFolder");
        } catch (Throwable ignored) {
            return new File("plugins/OmniPanel");
        }
    }

    /**
     * Returns null when the server classes or a plugin registered as OmniPanel are unavailable.
     */
    private static Object getPlugin() {
        try {
            Object pm = classCall("org.bukkit.Bukkit", "getPluginManager");
            return call(pm, "getPlugin", "OmniPanel");
        } catch (Throwable ignored) { return null; }
    }

    /**
     * The plugin config is read on every call; a null result or any failure returns def.
     */
    private static String cfgString(String path, String def) {
        try {
            Object plugin = pluginRef != null ? pluginRef : getPlugin();
            Object cfg = call(plugin, "getConfig");
            Object value = call(cfg, "getString", path, def);
            return value == null ? def : String.valueOf(value);
        } catch (Throwable ignored) { return def; }
    }

    private static boolean cfgBool(String path, boolean def) {
        try {
            Object plugin = pluginRef != null ? pluginRef : getPlugin();
            Object cfg = call(plugin, "getConfig");
            Object value = call(cfg, "getBoolean", path, def);
            return value instanceof Boolean ? (Boolean) value : def;
        } catch (Throwable ignored) { return def; }
    }

    /**
     * An absent or empty list uses def; rows are joined with newlines.
     */
    private static String joinCfgList(String path, java.util.List<String> def) {
        try {
            Object plugin = pluginRef != null ? pluginRef : getPlugin();
            Object cfg = call(plugin, "getConfig");
            Object value = call(cfg, "getStringList", path);
            java.util.ArrayList<String> list = new java.util.ArrayList<>();
            if (value instanceof Iterable<?>) for (Object o : (Iterable<?>) value) list.add(String.valueOf(o));
            if (list.isEmpty()) list.addAll(def);
            return String.join("\n", list);
        } catch (Throwable ignored) { return String.join("\n", def); }
    }

    /**
     * Every & is converted, whether or not a code character follows it.
     */
    private static String color(String s) {
        return s == null ? "" : s.replace('&', '§');
    }

    private static String strip(String s) {
        return s == null ? "" : COLOR.matcher(s).replaceAll("");
    }

    /**
     * Strips colour codes, lower-cases and keeps only a-z, 0-9, underscore, plus and hyphen:
     * "&6Head Admin" becomes "headadmin".
     */
    private static String norm(String s) {
        return s == null ? "" : strip(s).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_+-]", "");
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Blank input gives "Member"; otherwise underscores and hyphens become spaces and each word is
     * title-cased, e.g. "SUPER-mod_x" becomes "Super Mod X".
     */
    private static String prettify(String raw) {
        if (blank(raw)) return "Member";
        String clean = strip(raw).replace('_', ' ').replace('-', ' ').trim();
        StringBuilder out = new StringBuilder();
        for (String part : clean.split(" ")) {
            if (part.isEmpty()) continue;
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1).toLowerCase(Locale.ROOT));
            out.append(' ');
        }
        return out.toString().trim();
    }

    /**
     * The first match wins in the order owner, admin, mod, mvp, vip, yt or youtube, so "Moderator"
     * gets &2&l; anything else gets &7.
     */
    private static String fallbackColor(String text) {
        String t = norm(text);
        if (t.contains("owner")) return "&c&l";
        if (t.contains("admin")) return "&4&l";
        if (t.contains("mod")) return "&2&l";
        if (t.contains("mvp")) return "&b&l";
        if (t.contains("vip")) return "&a&l";
        if (t.contains("yt") || t.contains("youtube")) return "&c&l";
        return "&7";
    }

    /**
     * The target is null, so only a static method can be invoked successfully.
     */
    private static Object classCall(String cls, String method, Object... args) throws Exception {
        Class<?> type = Class.forName(cls);
        return call(type, null, method, args);
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        return call(target.getClass(), target, method, args);
    }

    /**
     * Tries a method reachable through a public class or interface, then a compatible public
     * method whose declaring class is public, then a method declared on the class itself made
     * accessible. The first method whose name, arity and argument types fit is used, so overloads
     * are picked in array order, not by Java's most-specific rule.
     */
    private static Object call(Class<?> cls, Object target, String method, Object... args) throws Exception {
        Method m = findPublicContractMethod(cls, method, args, new HashSet<>());
        if (m == null) {
            Method fallback = findCompatibleMethod(cls.getMethods(), method, args);
            if (fallback != null && Modifier.isPublic(fallback.getDeclaringClass().getModifiers())) {
                m = fallback;
            }
        }
        if (m == null) {
            Method declared = findCompatibleMethod(cls.getDeclaredMethods(), method, args);
            if (declared != null && declared.trySetAccessible()) {
                m = declared;
            }
        }
        if (m == null) throw new NoSuchMethodException(cls.getName() + "." + method);
        return m.invoke(target, args);
    }

    private static Method findPublicContractMethod(Class<?> cls, String name, Object[] args, java.util.Set<Class<?>> seen) {
        // The seen set stops an interface reached along several paths from being searched twice.
        if (cls == null || !seen.add(cls)) return null;
        // Prefer a method declared by a public class or interface; otherwise search the
        // interfaces and superclasses so inherited methods of non-public classes stay invokable.
        Method direct = findCompatibleMethod(cls.getMethods(), name, args);
        if (cls.isInterface() || Modifier.isPublic(cls.getModifiers())) {
            if (direct != null && Modifier.isPublic(direct.getDeclaringClass().getModifiers())) return direct;
        }
        for (Class<?> iface : cls.getInterfaces()) {
            Method resolved = findPublicContractMethod(iface, name, args, seen);
            if (resolved != null) return resolved;
        }
        Class<?> superclass = cls.getSuperclass();
        return findPublicContractMethod(superclass, name, args, seen);
    }

    /**
     * Returns the first method in array order whose every parameter accepts the matching argument,
     * or null.
     */
    private static Method findCompatibleMethod(Method[] methods, String name, Object[] args) {
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] parameters = m.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameters.length; i++) {
                if (!isCompatible(parameters[i], args[i])) { compatible = false; break; }
            }
            if (compatible) return m;
        }
        return null;
    }

    /**
     * Null fits any reference parameter; boxed values fit primitive parameters by widening, so an
     * Integer fits int, long, float and double, but a Long does not fit int.
     */
    private static boolean isCompatible(Class<?> parameterType, Object arg) {
        if (arg == null) return !parameterType.isPrimitive();
        if (parameterType.isInstance(arg)) return true;
        if (!parameterType.isPrimitive()) return false;
        if (parameterType == boolean.class) return arg instanceof Boolean;
        if (parameterType == byte.class) return arg instanceof Byte;
        if (parameterType == short.class) return arg instanceof Short || arg instanceof Byte;
        if (parameterType == int.class) return arg instanceof Integer || arg instanceof Short || arg instanceof Byte;
        if (parameterType == long.class) return arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte;
        if (parameterType == float.class) return arg instanceof Float || arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte;
        if (parameterType == double.class) return arg instanceof Double || arg instanceof Float || arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte;
        if (parameterType == char.class) return arg instanceof Character;
        return false;
    }

    /**
     * Public methods, including inherited ones, are searched first, then methods declared on the
     * class itself, which are made accessible; parameter types are not compared.
     */
    private static Method findMethod(Class<?> cls, String name, int params) {
        for (Method m : cls.getMethods()) if (m.getName().equals(name) && m.getParameterCount() == params) return m;
        for (Method m : cls.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == params) {
            m.setAccessible(true);
            return m;
        }
        return null;
    }

    private static boolean hasMethod(Object obj, String name) {
        return findMethod(obj.getClass(), name, 0) != null;
    }

    /**
     * Writes at info level through the plugin's logger; a null plugin or any failure writes
     * nothing.
     */
    private static void log(Object plugin, String message) {
        try {
            Object logger = call(plugin, "getLogger");
            call(logger, "info", message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Set by the first install call with a non-null plugin and never reset.
     */
    private static volatile boolean installed = false;
    /**
     * Matches & or § followed by a colour or format character, case-insensitively; shared by strip
     * and norm.
     */
    private static final Pattern COLOR = Pattern.compile("(?i)[§&][0-9A-FK-ORX]");
    /**
     * Compared against normalized group names, so "Youtube_Live" matches youtube_live.
     */
    private static final Set<String> LIVE_KEYS = new HashSet<>(Arrays.asList("live", "streamer", "streaming", "youtube_live", "youtuber_live"));
    private static final Map<UUID, String> LAST_RANK_CACHE = new ConcurrentHashMap<>();
    /**
     * Last successful ping per UUID, served by accuratePing when a read fails.
     */
    private static final Map<UUID, Long> LAST_PING_CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, String> LAST_WORLD_CACHE = new ConcurrentHashMap<>();
    /**
     * Last name-tag failure log time per player; limits the log to one entry per player per interval.
     */
    private static final Map<UUID, Long> LAST_NAME_TAG_FAILURE_LOG = new ConcurrentHashMap<>();
    /**
     * Per-UUID epoch-millisecond deadline until which a quit hidden player stays suppressed.
     */
    private static final Map<UUID, Long> HIDDEN_PRESENCE_UNTIL = new ConcurrentHashMap<>();
    private static final long NAME_TAG_FAILURE_LOG_INTERVAL_MILLIS = 60_000L;
    private static final long HIDDEN_PRESENCE_GRACE_MILLIS = 15_000L;
}
