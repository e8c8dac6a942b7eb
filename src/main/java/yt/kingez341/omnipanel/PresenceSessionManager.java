/*
 * Adds and removes LIVE and AFK session badges in a host object's per-player multi-rank list,
 * reaching every host method and field through reflection, so the host's classes are never
 * referenced at compile time. Public entry points check input, permissions, cooldowns and host
 * allow-lists, then go through activateLive, stopLiveInternal or synchronizeAfkBadge, and all of
 * these end in setSessionBadge. setSessionBadge reads the entry list, replaces or removes the
 * matching badge, and saves and refreshes visuals only when something changed. The stream URL,
 * message and start time live in the host's liveStateProps Properties, keyed by player UUID.
 * Configuration comes from the static plugin set by register, which also starts a repeating task
 * that re-applies badges and idle resets.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Additive presence badges for LIVE and AFK.
 *
 * <p>It extends the existing multi-rank storage instead of replacing or editing a player's
 * permanent primary rank. Session badges are stored with an expiry of {@code Long.MAX_VALUE}
 * and are removed explicitly when the session ends.</p>
 *
 * <p>Safety:</p>
 * <ul>
 *   <li>Only http/https displayable stream URLs are accepted; no URL is opened by the server.</li>
 *   <li>Operators can restrict allowed stream hosts in config.yml; empty means allow any host.</li>
 *   <li>AFK idle reset uses the player's resetIdleDuration() method when the server API exposes it.</li>
 * </ul>
 */
public final class PresenceSessionManager {
    /**
     * Value stored as rankKey on LIVE badges; isLive looks for entries whose rankKey or group
     * equals this constant, not the configured group name.
     */
    private static final String LIVE_KEY = "live";
    private static final String AFK_KEY = "afk";
    /**
     * Session badges carry this sentinel expiry; setSessionBadge treats an existing entry as
     * current only when its expiresAt equals it.
     */
    private static final long SESSION_EXPIRY = Long.MAX_VALUE;
    /**
     * Keys of warnings already logged; warnOnce logs a key only when adding it to this set
     * succeeds, so each key is logged at most once while the class is loaded.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * Read by the timer task and by every config helper; while null, config helpers return their
     * fallbacks and the host allow-list accepts any host.
     */
    private static volatile JavaPlugin plugin;
    private static volatile boolean registered;

    private PresenceSessionManager() {}

    /**
     * Synchronized so concurrent calls cannot both schedule a timer. A repeat call with the same
     * owner returns early. A different owner replaces plugin and schedules one more timer; no
     * earlier task is cancelled here.
     */
    public static synchronized void register(JavaPlugin owner) {
        if (owner == null) return;
        if (registered && plugin == owner) return;
        plugin = owner;
        registered = true;
        ensureDefaults(owner);
        // Values below 20 ticks are raised to 20, so a configured 5 becomes 20 and a missing key
        // gives 100.
        long interval = Math.max(20L, configLong(owner, "afk.anti-idle-reset-interval-ticks", 100L));
        try {
            // The first pass runs after one interval and then every interval; runTaskTimer runs
            // the passes on the server's main thread.
            Bukkit.getScheduler().runTaskTimer(owner, PresenceSessionManager::synchronizeOnlinePlayers, interval, interval);
            owner.getLogger().info("OmniPanel LIVE/AFK presence sessions enabled: additive badges and AFK idle protection active.");
        } catch (RuntimeException ex) {
            // Clearing the flag lets a later register call with the same owner try again; plugin
            // keeps the new owner.
            registered = false;
            owner.getLogger().warning("Could not start LIVE/AFK presence task: " + ex.getClass().getSimpleName() + " - " + safeMessage(ex));
        }
    }

    /**
     * Returns true on every path, so the command is always reported as handled. Checks run in
     * order: stop if already live, usage hint, stop word while not live, permission, URL shape,
     * host allow-list, cooldown.
     */
    public static boolean handleLiveCommand(Object host, Player player, String[] args) {
        if (player == null || host == null) return true;
        registerIfPossible(host);
        boolean alreadyLive = isLive(host, player);
        String[] actualArgs = args == null ? new String[0] : args;
        // A live player with no arguments or a stop word is switched off. A live player who passes
        // a URL falls through and is re-activated, subject to the same permission and cooldown
        // checks.
        if (alreadyLive && (actualArgs.length == 0 || isStopWord(actualArgs[0]))) {
            stopLiveInternal(host, player, true);
            return true;
        }
        if (!alreadyLive && actualArgs.length == 0) {
            send(player, "&eUse &f/live <stream-url> [message] &eto announce your stream. Run &f/live &eagain to stop.");
            return true;
        }
        // Only reached when the player is not live, because the live-plus-stop-word case returned
        // above.
        if (actualArgs.length > 0 && isStopWord(actualArgs[0])) {
            send(player, "&eYou are not currently marked LIVE.");
            return true;
        }
        if (!hasPermission(player, "omnipanel.live")) {
            send(player, "&cYou do not have permission to use /live.");
            return true;
        }
        String url = normalizeStreamUrl(actualArgs[0]);
        if (url == null) {
            send(player, "&cEnter a valid public http/https livestream URL.");
            return true;
        }
        if (!isAllowedStreamHost(plugin, url)) {
            send(player, "&cThat livestream host is not allowed by the server configuration.");
            return true;
        }
        long now = System.currentTimeMillis();
        // A host without this method yields 0, which is never later than now, so there is no
        // cooldown.
        long cooldownUntil = longInvoke(host, "getLiveCooldownUntil", player.getUniqueId());
        boolean bypass = booleanInvoke(host, "canBypassLiveCooldown", player);
        if (!bypass && cooldownUntil > now) {
            send(player, "&cYou can announce another livestream in &f" + formatDuration(cooldownUntil - now) + "&c.");
            return true;
        }
        // Words after the URL are joined with single spaces and blank entries are skipped; for
        // example, {"example.com/s","hi","","all"} gives "hi all".
        String message = actualArgs.length >= 2 ? join(actualArgs, 1) : configString(plugin, "live-rank.default-message", "I'm live, come join now!");
        // The cooldown is recorded only for players who cannot bypass it.
        activateLive(host, player, url, message, now, !bypass);
        send(player, "&aYour LIVE badge is active beside your permanent rank. Run &f/live &aagain to remove it.");
        return true;
    }

    /**
     * The host performs the toggle; this method then reads the host's AFK state back and mirrors
     * it into the badge. It returns the new AFK state, or false for a null argument or a denied
     * permission.
     */
    public static boolean handleAfkCommand(Object host, Player player) {
        if (player == null || host == null) return false;
        registerIfPossible(host);
        if (!hasPermission(player, "omnipanel.afk")) {
            send(player, "&cYou do not have permission to use /afk.");
            return false;
        }
        // If the host has no compatible handleAfkCommand, nothing toggles, but the badge is still
        // synced to whatever isAfk reports.
        invokeQuietly(host, "handleAfkCommand", player);
        boolean afk = isAfk(host, player);
        synchronizeAfkBadge(host, player, afk);
        if (afk) resetIdleDuration(player);
        return afk;
    }

    /**
     * Toggles through the host only when the current state differs from the request, with no
     * permission check. Returns true when the final state matches the request.
     */
    public static boolean setAfk(Object host, Player player, boolean afk) {
        if (host == null || player == null) return false;
        registerIfPossible(host);
        if (isAfk(host, player) != afk) invokeQuietly(host, "handleAfkCommand", player);
        boolean current = isAfk(host, player);
        synchronizeAfkBadge(host, player, current);
        if (current) resetIdleDuration(player);
        return current == afk;
    }

    /**
     * Splits the message into words so handleLiveCommand can rejoin them, so every command check
     * and player message applies. The result is the live state afterwards: a player who was
     * already live still returns true even if this URL was rejected. A null URL becomes "", which
     * normalization rejects.
     */
    public static boolean startLive(Object host, Player player, String url, String message) {
        List<String> args = new ArrayList<>();
        args.add(url == null ? "" : url);
        if (message != null && !message.isBlank()) {
            Collections.addAll(args, message.trim().split("\\s+"));
        }
        handleLiveCommand(host, player, args.toArray(String[]::new));
        return isLive(host, player);
    }

    /**
     * Skips the permission and cooldown checks and passes false for applyCooldown, so no cooldown
     * is recorded. URL shape and the host allow-list are still enforced.
     */
    public static boolean startLiveAuthorized(Object host, Player player, String url, String message) {
        if (host == null || player == null) return false;
        registerIfPossible(host);
        String normalized = normalizeStreamUrl(url);
        if (normalized == null || !isAllowedStreamHost(plugin, normalized)) return false;
        activateLive(host, player, normalized, message, System.currentTimeMillis(), false);
        return isLive(host, player);
    }

    /**
     * Returns true without changes when the player is not live; no chat message is sent to the
     * player.
     */
    public static boolean stopLive(Object host, Player player) {
        if (host == null || player == null) return false;
        if (!isLive(host, player)) return true;
        stopLiveInternal(host, player, false);
        return !isLive(host, player);
    }

    /**
     * Broadcasts again from stored metadata without touching the badge, cooldown or stored state.
     * It fails when no URL is stored, and falls back to the default message when no message is
     * stored.
     */
    public static boolean rebroadcastLive(Object host, Player player) {
        if (host == null || player == null || !isLive(host, player)) return false;
        String url = getLiveUrl(host, player).orElse("");
        if (url.isBlank()) return false;
        String message = getLiveMessage(host, player).orElse(configString(plugin, "live-rank.default-message", "I'm live, come join now!"));
        String format = color(host, configString(plugin, "live-rank.broadcast-format", "&c&lLIVE &8• &f{player} &7is live — come join now! &b{url} &8• &f{message}"));
        String broadcast = format.replace("{player}", player.getName()).replace("{url}", url).replace("{message}", message);
        OmniCompat.broadcastMessage(broadcast);
        invokeQuietly(host, "sendBroadcastOverlay", player, stripColor(broadcast.replace(url, "{url}")).replace("{url}", url));
        invokeQuietly(host, "playBroadcastSound");
        return true;
    }

    /**
     * Both steps always run, because each result is held in its own variable before they are
     * combined.
     */
    public static boolean clearPresence(Object host, Player player) {
        if (host == null || player == null) return false;
        boolean afkCleared = setAfk(host, player, false);
        boolean liveCleared = stopLive(host, player);
        return afkCleared && liveCleared;
    }

    public static void resetIdleProtection(Player player) {
        if (player != null) resetIdleDuration(player);
    }

    public static boolean isAfk(Object host, Player player) {
        if (host == null || player == null) return false;
        Object value = invokeQuietly(host, "isAfk", player.getUniqueId());
        return Boolean.TRUE.equals(value);
    }

    /**
     * Based only on a badge entry in the multi-rank list; the URL and message in liveStateProps do
     * not count.
     */
    public static boolean isLive(Object host, Player player) {
        return player != null && findBadgeEntry(host, player.getUniqueId(), LIVE_KEY) != null;
    }

    /**
     * Applies the same normalization and host allow-list as /live, using the registered plugin's
     * config.
     */
    public static boolean isValidStreamUrl(String raw) {
        String normalized = normalizeStreamUrl(raw);
        return normalized != null && isAllowedStreamHost(plugin, normalized);
    }

    public static Optional<String> getLiveUrl(Object host, Player player) {
        if (host == null || player == null || !isLive(host, player)) return Optional.empty();
        Properties props = liveStateProperties(host);
        if (props == null) return Optional.empty();
        // Stored under the key "url." followed by the UUID string, as written by setLiveMetadata.
        String value = props.getProperty("url." + player.getUniqueId(), "").trim();
        return value.isEmpty() ? Optional.empty() : Optional.of(value);
    }

    public static Optional<String> getLiveMessage(Object host, Player player) {
        if (host == null || player == null || !isLive(host, player)) return Optional.empty();
        Properties props = liveStateProperties(host);
        if (props == null) return Optional.empty();
        String value = props.getProperty("message." + player.getUniqueId(), "").trim();
        return value.isEmpty() ? Optional.empty() : Optional.of(value);
    }

    /**
     * Returns 0 when the player is not live, the key is absent, or the stored text is not a valid
     * long.
     */
    public static long getLiveStartedAt(Object host, Player player) {
        if (host == null || player == null || !isLive(host, player)) return 0L;
        Properties props = liveStateProperties(host);
        if (props == null) return 0L;
        try {
            return Long.parseLong(props.getProperty("started." + player.getUniqueId(), "0"));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * A null player gives a view with a null id and empty fields. Each getter repeats the isLive
     * lookup, so the host's entry list is read several times per call.
     */
    public static PresenceView getPresence(Object host, Player player) {
        if (player == null) return new PresenceView(null, "", false, false, "", "", 0L);
        boolean afk = isAfk(host, player);
        boolean live = isLive(host, player);
        return new PresenceView(player.getUniqueId(), player.getName(), afk, live,
                getLiveUrl(host, player).orElse(""), getLiveMessage(host, player).orElse(""), getLiveStartedAt(host, player));
    }

    /**
     * Applies the badge before writing metadata, so isLive is already true when the broadcast goes
     * out. The message has newlines replaced and is cut to 180 characters, so a 200-character
     * message keeps its first 180.
     */
    private static void activateLive(Object host, Player player, String url, String message, long now, boolean applyCooldown) {
        String defaultMessage = configString(plugin, "live-rank.default-message", "I'm live, come join now!");
        String cleanMessage = sanitizeMessage(message == null || message.isBlank() ? defaultMessage : message, 180);
        String badgeKey = configString(plugin, "live-rank.group", "live");
        String badgeDisplay = configString(plugin, "live-rank.display-name", "&c&lLIVE");
        // The prefix falls back to the display name when live-rank.prefix is not configured.
        setSessionBadge(host, player, LIVE_KEY, badgeKey, badgeDisplay, configString(plugin, "live-rank.prefix", badgeDisplay), true);
        setLiveMetadata(host, player.getUniqueId(), url, cleanMessage, now);
        // Seconds are converted to milliseconds, so the default 3600 gives 3,600,000. A negative
        // value is clamped to 0, which records no cooldown.
        long cooldownMillis = Math.max(0L, configLong(plugin, "live-rank.cooldown-seconds", 3600L)) * 1000L;
        if (applyCooldown && cooldownMillis > 0L) {
            invokeQuietly(host, "setLiveCooldown", player.getUniqueId(), now + cooldownMillis);
        }
        String format = color(host, configString(plugin, "live-rank.broadcast-format", "&c&lLIVE &8• &f{player} &7is live — come join now! &b{url} &8• &f{message}"));
        String broadcast = format.replace("{player}", player.getName()).replace("{url}", url).replace("{message}", cleanMessage);
        OmniCompat.broadcastMessage(broadcast);
        invokeQuietly(host, "sendBroadcastOverlay", player, stripColor(broadcast.replace(url, "{url}")).replace("{url}", url));
        invokeQuietly(host, "playBroadcastSound");
        invokeQuietly(host, "log", player.getName(), "live_rank_on", url + " | " + cleanMessage);
        invokeQuietly(host, "securityLog", "live_rank_on", player.getName(), player.getName(), url);
    }

    /**
     * Removes any entry matching LIVE_KEY or the configured group. The log reason is always
     * "manual", whether the stop came from the command or the API.
     */
    private static void stopLiveInternal(Object host, Player player, boolean interactive) {
        setSessionBadge(host, player, LIVE_KEY, configString(plugin, "live-rank.group", "live"), "", "", false);
        clearLiveMetadata(host, player.getUniqueId());
        invokeQuietly(host, "log", player.getName(), "live_rank_off", "manual");
        invokeQuietly(host, "securityLog", "live_rank_off", player.getName(), player.getName(), "manual");
        if (interactive) send(player, "&cYour LIVE badge was removed. Your permanent rank was not changed.");
    }

    /**
     * Uses the registered plugin itself as host, so that plugin must expose the reflected methods
     * and fields. If getOnlinePlayers returns anything other than an Iterable, the pass ends
     * silently.
     */
    private static void synchronizeOnlinePlayers() {
        JavaPlugin owner = plugin;
        if (owner == null || !owner.isEnabled()) return;
        try {
            Object result = Class.forName("org.bukkit.Bukkit").getMethod("getOnlinePlayers").invoke(null);
            if (!(result instanceof Iterable<?> players)) return;
            for (Object object : players) {
                if (!(object instanceof Player player)) continue;
                boolean afk = isAfk(owner, player);
                synchronizeAfkBadge(owner, player, afk);
                // Idle resets here depend on afk.prevent-idle-kick, while handleAfkCommand and
                // setAfk reset regardless of that setting.
                if (afk && configBoolean(owner, "afk.prevent-idle-kick", true)) resetIdleDuration(player);
                // Since isLive needs an existing badge, this never restores a removed one. It only
                // rewrites the entry when the configured group, display name or prefix differ from
                // what is stored.
                if (isLive(owner, player)) {
                    setSessionBadge(owner, player, LIVE_KEY,
                            configString(owner, "live-rank.group", "live"),
                            configString(owner, "live-rank.display-name", "&c&lLIVE"),
                            configString(owner, "live-rank.prefix", configString(owner, "live-rank.display-name", "&c&lLIVE")),
                            true);
                }
            }
        } catch (ReflectiveOperationException ex) {
            warnOnce(owner, "online-sync", "Could not synchronize LIVE/AFK sessions: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * The badge is active only when the player is AFK and afk.rank.enabled is true; setting it to
     * false removes existing AFK badges on the next sync.
     */
    private static void synchronizeAfkBadge(Object host, Player player, boolean afk) {
        String key = configString(plugin, "afk.rank.group", "afk");
        String display = configString(plugin, "afk.rank.display-name", "&e&lAFK");
        String prefix = configString(plugin, "afk.rank.prefix", display);
        boolean enabled = configBoolean(plugin, "afk.rank.enabled", true);
        setSessionBadge(host, player, AFK_KEY, key, display, prefix, afk && enabled);
    }

    /**
     * Works on a copy of the entry list. It finds the first matching entry, compares it with the
     * wanted values, edits the copy, and saves only on change. Reflection failures are logged once
     * per rankKey.
     */
    private static void setSessionBadge(Object host, Player player, String rankKey, String group, String displayName,
            String prefix, boolean active) {
        if (host == null || player == null || rankKey == null) return;
        try {
            List<Object> entries = multiRankEntries(host, player.getUniqueId());
            // Color codes are converted and then stripped, so the stored display is plain text.
            String cleanDisplay = stripColor(color(host, displayName));
            String cleanGroup = group == null || group.isBlank() ? rankKey : group;
            // The prefix keeps its ampersand codes but loses "|", ";;" and line breaks.
            String cleanPrefix = stripUnsafe(prefix == null || prefix.isBlank() ? displayName : prefix);
            Object existing = null;
            for (Object entry : entries) {
                if (matchesBadge(entry, rankKey, cleanGroup)) {
                    existing = entry;
                    break;
                }
            }
            // All five fields must match; group and rankKey compare case-insensitively, display
            // and prefix exactly.
            boolean same = existing != null
                    && cleanDisplay.equals(stringField(existing, "display"))
                    && cleanGroup.equalsIgnoreCase(stringField(existing, "group"))
                    && rankKey.equalsIgnoreCase(stringField(existing, "rankKey"))
                    && cleanPrefix.equals(stringField(existing, "prefix"))
                    && longField(existing, "expiresAt") == SESSION_EXPIRY;
            boolean changed = false;
            if (!active && existing != null) {
                // removeIf drops every matching entry, not only the first, so duplicates are
                // cleared too.
                changed = entries.removeIf(entry -> matchesBadge(entry, rankKey, cleanGroup));
            } else if (active && !same) {
                // Removing all matches before appending leaves exactly one badge for this key,
                // placed at the end of the list.
                entries.removeIf(entry -> matchesBadge(entry, rankKey, cleanGroup));
                entries.add(newMultiRankEntry(cleanDisplay, SESSION_EXPIRY, rankKey, cleanGroup, cleanPrefix));
                changed = true;
            }
            // Unchanged badges cause no save or refresh, so timer passes write nothing when the
            // config is stable.
            if (changed) {
                invokeRequired(host, "saveMultiRankEntries", player.getUniqueId(), entries);
                invokeRequired(host, "refreshPlayerRankVisuals", player);
            }
        } catch (ReflectiveOperationException ex) {
            warnOnce(plugin, "badge-" + rankKey, "Could not synchronize " + rankKey.toUpperCase(Locale.ROOT) + " badge: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Passes rankKey as the group as well, so the lookup matches on the constant name only and
     * ignores the configured group.
     */
    private static Object findBadgeEntry(Object host, UUID id, String rankKey) {
        if (host == null || id == null) return null;
        try {
            for (Object entry : multiRankEntries(host, id)) {
                if (matchesBadge(entry, rankKey, rankKey)) return entry;
            }
        } catch (ReflectiveOperationException ex) {
            warnOnce(plugin, "find-badge-" + rankKey, "Could not inspect " + rankKey + " badge state.");
        }
        return null;
    }

    /**
     * An entry matches when either field equals its target, ignoring case; for example, rankKey
     * "AFK" with group "idle" matches ("afk", "afk") through rankKey.
     */
    private static boolean matchesBadge(Object entry, String rankKey, String group) {
        if (entry == null) return false;
        String entryRank = stringField(entry, "rankKey");
        String entryGroup = stringField(entry, "group");
        return rankKey.equalsIgnoreCase(entryRank) || (group != null && group.equalsIgnoreCase(entryGroup));
    }

    /**
     * Returns a new ArrayList built from the host's result, so edits stay local until
     * saveMultiRankEntries. A result that is not a Collection gives an empty list.
     */
    private static List<Object> multiRankEntries(Object host, UUID id) throws ReflectiveOperationException {
        Object result = invokeRequired(host, "getMultiRankEntries", id);
        if (result instanceof Collection<?> collection) return new ArrayList<>(collection);
        return new ArrayList<>();
    }

    /**
     * Looks up a nested host class and its (String, long, String, String, String) constructor
     * reflectively; an absent class or constructor throws to the caller. The prefix is sanitized
     * again here.
     */
    private static Object newMultiRankEntry(String display, long expiry, String rankKey, String group, String prefix)
            throws ReflectiveOperationException {
        Class<?> cls = Class.forName("yt.kingez341.omnipanel.OmniPanelPlugin$MultiRankEntry", true,
                PresenceSessionManager.class.getClassLoader());
        Constructor<?> ctor = cls.getDeclaredConstructor(String.class, long.class, String.class, String.class, String.class);
        ctor.setAccessible(true);
        return ctor.newInstance(display, expiry, rankKey, group, stripUnsafe(prefix));
    }

    /**
     * Writes all three keys, then persists them; does nothing if the host has no Properties field
     * or the id is null.
     */
    private static void setLiveMetadata(Object host, UUID id, String url, String message, long startedAt) {
        Properties props = liveStateProperties(host);
        if (props == null || id == null) return;
        props.setProperty("url." + id, url);
        props.setProperty("message." + id, message);
        props.setProperty("started." + id, Long.toString(startedAt));
        saveLiveState(host, props);
    }

    private static void clearLiveMetadata(Object host, UUID id) {
        Properties props = liveStateProperties(host);
        if (props == null || id == null) return;
        props.remove("url." + id);
        props.remove("message." + id);
        props.remove("started." + id);
        saveLiveState(host, props);
    }

    /**
     * The returned object is the host's own instance, so setProperty and remove change the host's
     * state directly.
     */
    private static Properties liveStateProperties(Object host) {
        Object value = fieldValue(host, "liveStateProps");
        return value instanceof Properties properties ? properties : null;
    }

    /**
     * Saving is skipped when the host has no liveStateFile value, and failures in saveProps are
     * ignored.
     */
    private static void saveLiveState(Object host, Properties props) {
        Object file = fieldValue(host, "liveStateFile");
        if (file != null) invokeQuietly(host, "saveProps", props, file);
    }

    /**
     * Looked up reflectively so the class loads even on server APIs without this method; when it
     * is missing, a warning is logged once.
     */
    private static void resetIdleDuration(Player player) {
        try {
            player.getClass().getMethod("resetIdleDuration").invoke(player);
        } catch (ReflectiveOperationException ex) {
            warnOnce(plugin, "reset-idle", "This server API does not expose Player.resetIdleDuration(); AFK badge works, but per-player idle protection is unavailable.");
        }
    }

    private static String normalizeStreamUrl(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty() || value.length() > 300 || value.chars().anyMatch(Character::isWhitespace)) return null;
        final boolean hasHttpPrefix = value.regionMatches(true, 0, "http://", 0, 7);
        final boolean hasHttpsPrefix = value.regionMatches(true, 0, "https://", 0, 8);
        if (!hasHttpPrefix && !hasHttpsPrefix) {
            int colon = value.indexOf(':');
            if (colon > 0 && value.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) return null;
            value = "https://" + value;
        }
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || host.isBlank()) return null;
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
            // toASCIIString percent-encodes any non-ASCII characters in the result.
            return uri.toASCIIString();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Matches the whole host or a subdomain on a dot boundary: allowed "example.com" accepts
     * "example.com" and "live.example.com" but not "badexample.com". A null owner or an empty list
     * allows every host.
     */
    private static boolean isAllowedStreamHost(JavaPlugin owner, String normalizedUrl) {
        if (owner == null) return true;
        List<String> allowed = owner.getConfig().getStringList("live-rank.allowed-hosts");
        if (allowed == null || allowed.isEmpty()) return true;
        String host;
        try {
            host = URI.create(normalizedUrl).getHost();
        } catch (IllegalArgumentException ex) {
            return false;
        }
        if (host == null) return false;
        String lower = host.toLowerCase(Locale.ROOT);
        for (String configured : allowed) {
            if (configured == null || configured.isBlank()) continue;
            String domain = configured.trim().toLowerCase(Locale.ROOT);
            if (lower.equals(domain) || lower.endsWith("." + domain)) return true;
        }
        return false;
    }

    /**
     * Adds only keys that are absent and saves once if any was added. The live-rank group, display
     * name, prefix and cooldown are not written here; their readers use literal fallbacks.
     */
    private static void ensureDefaults(JavaPlugin owner) {
        boolean changed = false;
        changed |= setDefault(owner, "live-rank.default-message", "I'm live, come join now!");
        changed |= setDefault(owner, "live-rank.broadcast-format", "&c&lLIVE &8• &f{player} &7is live — come join now! &b{url} &8• &f{message}");
        changed |= setDefault(owner, "live-rank.allowed-hosts", List.of());
        changed |= setDefault(owner, "afk.prevent-idle-kick", true);
        changed |= setDefault(owner, "afk.anti-idle-reset-interval-ticks", 100L);
        changed |= setDefault(owner, "afk.rank.enabled", true);
        changed |= setDefault(owner, "afk.rank.group", "afk");
        changed |= setDefault(owner, "afk.rank.display-name", "&e&lAFK");
        changed |= setDefault(owner, "afk.rank.prefix", "&e&lAFK");
        if (changed) owner.saveConfig();
    }

    /**
     * Existing values, including ones an operator set, are never overwritten.
     */
    private static boolean setDefault(JavaPlugin owner, String path, Object value) {
        if (owner.getConfig().contains(path)) return false;
        owner.getConfig().set(path, value);
        return true;
    }

    /**
     * Only JavaPlugin hosts can register; other host objects still work, but plugin keeps its
     * earlier value, which may be null.
     */
    private static void registerIfPossible(Object host) {
        if (host instanceof JavaPlugin javaPlugin) register(javaPlugin);
    }

    /**
     * Operators pass without checks, and the omnipanel.* node also grants every feature here.
     */
    private static boolean hasPermission(Player player, String permission) {
        return player.isOp() || player.hasPermission(permission) || player.hasPermission("omnipanel.*");
    }

    /**
     * Matching ignores case and surrounding spaces, so " OFF " counts as a stop word.
     */
    private static boolean isStopWord(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.equals("stop") || v.equals("off") || v.equals("end");
    }

    private static String join(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, start); i < args.length; i++) {
            if (args[i] == null || args[i].isBlank()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /**
     * Turns CR and LF into spaces, trims, then cuts to maxLength characters.
     */
    private static String sanitizeMessage(String message, int maxLength) {
        String value = message == null ? "" : message.replace('\n', ' ').replace('\r', ' ').trim();
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    private static String stripUnsafe(String text) {
        return text == null ? "" : text.replace("|", "").replace(";;", "").replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * A missing field or null value gives "", so comparisons in setSessionBadge never see null.
     */
    private static String stringField(Object target, String name) {
        Object value = fieldValue(target, name);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * A missing or non-numeric field gives 0, which never equals SESSION_EXPIRY and so forces the
     * badge to be rewritten.
     */
    private static long longField(Object target, String name) {
        Object value = fieldValue(target, name);
        return value instanceof Number number ? number.longValue() : 0L;
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first field with
     * this name. An access failure returns null instead of trying further up.
     */
    private static Object fieldValue(Object target, String name) {
        if (target == null) return null;
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Calls the first compatible method found, subclass before superclass; within one class,
     * getDeclaredMethods order is unspecified. Exceptions thrown inside the method arrive wrapped
     * in InvocationTargetException.
     */
    private static Object invokeRequired(Object target, String name, Object... args) throws ReflectiveOperationException {
        Method method = findCompatible(target.getClass(), name, args);
        if (method == null) throw new NoSuchMethodException(name);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Swallows every reflective failure, including exceptions thrown by the invoked method, and
     * returns null, so callers cannot tell a missing method from a null result.
     */
    private static Object invokeQuietly(Object target, String name, Object... args) {
        if (target == null) return null;
        try {
            return invokeRequired(target, name, args);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Compares name, parameter count and each argument against its parameter; a null argument fits
     * any non-primitive parameter.
     */
    private static Method findCompatible(Class<?> cls, String name, Object... args) {
        Class<?> current = cls;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                Class<?>[] params = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < params.length; i++) {
                    if (!isAssignable(params[i], args[i])) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return method;
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Boxed values match only their own primitive, with no widening: an Integer argument does not
     * match a long parameter, which is why callers pass long values for long parameters.
     */
    private static boolean isAssignable(Class<?> type, Object value) {
        if (value == null) return !type.isPrimitive();
        Class<?> actual = value.getClass();
        if (type.isAssignableFrom(actual)) return true;
        if (!type.isPrimitive()) return false;
        return (type == boolean.class && actual == Boolean.class)
                || (type == int.class && actual == Integer.class)
                || (type == long.class && actual == Long.class)
                || (type == float.class && actual == Float.class)
                || (type == double.class && actual == Double.class)
                || (type == short.class && actual == Short.class)
                || (type == byte.class && actual == Byte.class)
                || (type == char.class && actual == Character.class);
    }

    /**
     * Gives 0 when the method is missing, fails, or returns a non-number.
     */
    private static long longInvoke(Object target, String name, Object... args) {
        Object value = invokeQuietly(target, name, args);
        return value instanceof Number number ? number.longValue() : 0L;
    }

    private static boolean booleanInvoke(Object target, String name, Object... args) {
        Object value = invokeQuietly(target, name, args);
        return Boolean.TRUE.equals(value);
    }

    private static String configString(JavaPlugin owner, String path, String fallback) {
        if (owner == null) return fallback;
        String value = owner.getConfig().getString(path, fallback);
        return value == null ? fallback : value;
    }

    /**
     * Numbers are used directly and text is parsed, so "250" gives 250 while "2.5" gives the
     * fallback.
     */
    private static long configLong(JavaPlugin owner, String path, long fallback) {
        if (owner == null) return fallback;
        Object raw = owner.getConfig().get(path);
        if (raw instanceof Number number) return number.longValue();
        if (raw != null) {
            try {
                return Long.parseLong(String.valueOf(raw));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static boolean configBoolean(JavaPlugin owner, String path, boolean fallback) {
        return owner == null ? fallback : owner.getConfig().getBoolean(path, fallback);
    }

    /**
     * Uses the host's color method when present; otherwise, or when it returns null, uses the
     * local conversion.
     */
    private static String color(Object host, String text) {
        Object value = invokeQuietly(host, "color", text);
        return value == null ? colorCodes(text) : String.valueOf(value);
    }

    /**
     * An ampersand followed by a listed code letter, in either case, becomes "§" plus that letter
     * in its original case; for example, "&aHi" gives "§aHi". "&z" and a trailing "&" stay
     * unchanged.
     */
    private static String colorCodes(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length() && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                out.append('§').append(text.charAt(++i));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Player messages always use the local conversion, never the host's color method.
     */
    private static void send(Player player, String message) {
        if (player != null) player.sendMessage(colorCodes(message));
    }

    /**
     * Removes both section-sign and ampersand codes, so text stays plain whether or not it was
     * converted.
     */
    private static String stripColor(String value) {
        return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "").replaceAll("(?i)&[0-9A-FK-ORX]", "");
    }

    /**
     * Whole seconds only, and seconds are dropped when hours are shown: 3,725,000 ms is 3725 s,
     * giving "1h 2m"; 65,000 ms gives "1m 5s"; 999 ms gives "0s".
     */
    private static String formatDuration(long millis) {
        long total = Math.max(0L, millis / 1000L);
        long h = total / 3600L;
        long m = (total % 3600L) / 60L;
        long s = total % 60L;
        if (h > 0L) return h + "h " + m + "m";
        if (m > 0L) return m + "m " + s + "s";
        return s + "s";
    }

    private static void warnOnce(JavaPlugin owner, String key, String message) {
        if (owner == null || !WARNED.add(key)) return;
        owner.getLogger().warning(message);
    }

    private static String safeMessage(Exception ex) {
        String message = ex.getMessage();
        return message == null || message.isBlank() ? "no detail" : message;
    }

    /**
     * Read-only snapshot from getPresence. The compact constructor turns null strings into "", but
     * playerId may still be null.
     */
    public record PresenceView(UUID playerId, String playerName, boolean afk, boolean live, String liveUrl,
            String liveMessage, long liveStartedAt) {
        public PresenceView {
            playerName = playerName == null ? "" : playerName;
            liveUrl = liveUrl == null ? "" : liveUrl;
            liveMessage = liveMessage == null ? "" : liveMessage;
        }
    }
}
