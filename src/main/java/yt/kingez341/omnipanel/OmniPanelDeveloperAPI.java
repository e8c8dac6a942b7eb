/*
 * Exposes the OmniPanel plugin to other plugins through static methods, each gated by a shared API
 * key before it delegates to PresenceSessionManager, OmniPanelRuntimeAPI, OmniPanelAddonRuntime,
 * OmniPanelAPI or RuntimeHardfix251. The key is read from or generated into the plugin config by
 * ensureApiKey, cached in a volatile field and mirrored to api-key.txt, and verifyApiKey repeats
 * that whole step on every call. Bukkit, the plugin, its config and its methods are reached
 * through a small reflection layer (invoke, matches, accepts, coerce, wrap). Most methods report
 * failure as false, an empty collection, null or a status string rather than an exception.
 * Thread-bound calls first check Bukkit.isPrimaryThread.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Public API bridge for other Spigot/Paper plugins that want to use OmniPanel safely.
 *
 * Server owners should read plugins/OmniPanel/api-key.txt and give this key to the developer
 * plugin they trust. Developer plugins should read that key from their addon config and call
 * this class instead of touching OmniPanel internals directly.
 */
public final class OmniPanelDeveloperAPI {

    /**
     * Six outcomes of a button registration; REGISTERED and REPLACED are the only ones that
     * successful() treats as success.
     */
    public enum RegistrationStatus {
        REGISTERED,
        REPLACED,
        DUPLICATE_ID,
        INVALID_API_KEY,
        INVALID_DEFINITION,
        REGISTRATION_FAILED
    }

    /**
     * Immutable result of a detailed registration, carrying the normalized button id and a
     * readable message.
     */
    public record PanelButtonRegistrationResult(RegistrationStatus status,
                                                String buttonId,
                                                String message) {
        /**
         * Nulls become REGISTRATION_FAILED and empty strings, so callers can read every component
         * without null checks.
         */
        public PanelButtonRegistrationResult {
            status = status == null ? RegistrationStatus.REGISTRATION_FAILED : status;
            buttonId = buttonId == null ? "" : buttonId;
            message = message == null ? "" : message;
        }

        /**
         * A replacement counts as success too, so the boolean wrappers return true for both
         * first-time and explicit re-registration.
         */
        public boolean successful() {
            return status == RegistrationStatus.REGISTERED || status == RegistrationStatus.REPLACED;
        }
    }

    /**
     * One shared SecureRandom, used only by randomHex to build new keys.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds the last key that ensureApiKey read or generated; volatile so a key set on one thread
     * is visible to others. It is returned when config access fails.
     */
    private static volatile String cachedKey;

    private OmniPanelDeveloperAPI() {
    }

    public static String getApiVersion() {
        return "3.3.0";
    }

    /**
     * Returns true when the OmniPanel plugin object is currently available.
     * This does not validate an API key and never creates one.
     */
    public static boolean isApiReady() {
        return getPlugin() != null;
    }

    /**
     * Checks run in a fixed order: key, then primary thread, then an exact online-player lookup.
     * Any failure yields an empty immutable map, so callers cannot tell a bad key from an offline
     * player.
     */
    public static Map<String, Object> getPlayerPresence(String key, String targetName) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key)) return Collections.emptyMap();
        if (!isPrimaryThread()) return Collections.emptyMap();
        Player target = findOnlinePlayer(targetName);
        if (target == null) return Collections.emptyMap();
        PresenceSessionManager.PresenceView view = PresenceSessionManager.getPresence(plugin, target);
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        // A null UUID becomes an empty string, so the map never holds a null player id.
        data.put("playerId", view.playerId() == null ? "" : view.playerId().toString());
        data.put("playerName", view.playerName());
        data.put("afk", view.afk());
        data.put("live", view.live());
        data.put("liveUrl", view.liveUrl());
        data.put("liveMessage", view.liveMessage());
        data.put("liveStartedAt", view.liveStartedAt());
        // LinkedHashMap keeps the seven keys in insertion order; the unmodifiable wrapper stops
        // callers from editing the snapshot.
        return Collections.unmodifiableMap(data);
    }

    /**
     * Same gate order as getPlayerPresence; the && stops before PresenceSessionManager when no
     * online player matches.
     */
    public static boolean setPlayerAfk(String key, String targetName, boolean afk) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key)) return false;
        if (!isPrimaryThread()) return false;
        Player target = findOnlinePlayer(targetName);
        return target != null && PresenceSessionManager.setAfk(plugin, target, afk);
    }

    public static boolean startPlayerLive(String key, String targetName, String url, String message) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key)) return false;
        if (!isPrimaryThread()) return false;
        Player target = findOnlinePlayer(targetName);
        // Delegates to the authorized start path; url and message pass through unchecked here.
        return target != null && PresenceSessionManager.startLiveAuthorized(plugin, target, url, message);
    }

    public static boolean stopPlayerLive(String key, String targetName) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key)) return false;
        if (!isPrimaryThread()) return false;
        Player target = findOnlinePlayer(targetName);
        return target != null && PresenceSessionManager.stopLive(plugin, target);
    }

    /**
     * Generates/reads the API key and writes it to plugins/OmniPanel/api-key.txt.
     * Also called on every API key verification.
     */
    public static String ensureApiKey(Object plugin) {
        try {
            // An empty fallback sends a missing config entry into the generation branch below.
            String key = configString(plugin, "api.key", "");
            // The placeholder text is treated the same as a blank or missing key, which triggers
            // generation of a real one.
            if (key == null || key.isBlank() || key.equalsIgnoreCase("AUTO-GENERATED-FIRST-BOOT")) {
                // randomHex(32) yields 64 hex characters, so a generated key is 69 characters long
                // including its prefix.
                key = "omni_" + randomHex(32);
                setConfig(plugin, "api.enabled", true);
                setConfig(plugin, "api.key", key);
                // The config also records that the API is enabled and which class is the public
                // entry point, and saveConfig then persists all three entries at once.
                setConfig(plugin, "api.public-class", "yt.kingez341.omnipanel.OmniPanelDeveloperAPI");
                saveConfig(plugin);
            }
            // Caching before the file write keeps the key available as the fallback even if
            // writing api-key.txt fails, since writeKeyFile swallows its own errors.
            cachedKey = key;
            // The key file is rewritten on every call, and verifyApiKey calls this each time, so
            // the file tracks the current config value.
            writeKeyFile(plugin, key);
            return key;
        } catch (Throwable ignored) {
            // When no plugin is loaded, configString returns the blank fallback, setConfig then
            // throws, and this branch answers with the last cached key, or an empty string that no
            // non-blank key can match.
            return cachedKey == null ? "" : cachedKey;
        }
    }

    public static boolean verifyApiKey(String key) {
        return verifyApiKey(getPlugin(), key);
    }

    /**
     * Blank keys are refused first; otherwise the expected key comes from ensureApiKey, so a key
     * edited in the config takes effect on the next call without a restart.
     */
    public static boolean verifyApiKey(Object plugin, String key) {
        try {
            if (key == null || key.isBlank()) return false;
            String expected = ensureApiKey(plugin);
            // Compared by constantEquals, which scans every byte instead of stopping at the first
            // mismatch.
            return constantEquals(expected, key);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Key check first; any throwable from the runtime feature lookup becomes false.
     */
    public static boolean isFeatureEnabled(String key, String featureId) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key)) return false;
        try {
            return OmniPanelRuntimeAPI.isFeatureEnabled(plugin, featureId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static Set<String> getDisabledFeatures(String key) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key)) return Collections.emptySet();
        try {
            return OmniPanelRuntimeAPI.getDisabledFeatures(plugin);
        } catch (Throwable ignored) {
            return Collections.emptySet();
        }
    }

    public static boolean setRegionFlag(String key, String regionName, String flag, boolean value) {
        // Uses the one-argument verifyApiKey, which looks the plugin up itself, because the
        // runtime region-flag call does not take the plugin object.
        if (!verifyApiKey(key) || !isPrimaryThread()) return false;
        try {
            return OmniPanelRuntimeAPI.setRuntimeRegionFlag(regionName, flag, value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean getRegionFlag(String key, String regionName, String flag) {
        // A false result covers a bad key, a wrong thread, a thrown error and a flag that is off
        // alike.
        if (!verifyApiKey(key) || !isPrimaryThread()) return false;
        try {
            return OmniPanelRuntimeAPI.getRuntimeRegionFlag(regionName, flag);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Easy compatibility method used by external developers. The id and title are
     * passed as search terms.
     */
    public static boolean registerSimpleButton(String key,
                                              String id,
                                              String title,
                                              String material,
                                              String command) {
        // Defaults applied: empty permission, slot -1, priority 10, a fixed description, and the
        // id and title as the two search terms. Replacement is never requested, so an existing id
        // gives false.
        return registerPanelButtonAdvanced(key, id, title, material, "", command,
                "External plugin button registered through OmniPanel API.",
                -1, 10, id, title);
    }

    public static boolean registerSimpleButton(String key,
                                              String id,
                                              String title,
                                              String material,
                                              String permission,
                                              String command,
                                              int preferredSlot,
                                              int priority) {
        // Same as the five-argument form, but the caller chooses permission, slot and priority.
        return registerPanelButtonAdvanced(key, id, title, material, permission, command,
                "External plugin button registered through OmniPanel API.",
                preferredSlot, priority, id, title);
    }

    public static String getApiKeyFilePath() {
        // A fixed relative path for display; writeKeyFile actually writes into the plugin's data
        // folder.
        return "plugins/OmniPanel/api-key.txt";
    }

    public static String getDeveloperQuickStart() {
        return "1) Add softdepend: [OmniPanel] to plugin.yml. "
                + "2) Ask the server owner for plugins/OmniPanel/api-key.txt. "
                + "3) Store it in your addon config. "
                + "4) Call OmniPanelDeveloperAPI.registerSimpleButton(apiKey, id, name, material, command) in onEnable. "
                + "5) Call unregisterPanelButtonsByPrefix in onDisable.";
    }

    public static boolean registerPanelButton(String key, String id, String title, String icon, String permission, String command, String... searchTerms) {
        // Slot -1, priority 0 and no replacement; only the boolean from successful() is returned.
        return registerPanelButtonDetailed(key, id, title, icon, permission, command, false, searchTerms).successful();
    }

    /**
     * Detailed registration result. Re-registration with the same id is rejected unless
     * the explicit replacement flag is true.
     */
    public static PanelButtonRegistrationResult registerPanelButtonDetailed(String key, String id, String title, String icon, String permission, String command, boolean replaceExisting, String... searchTerms) {
        // Fills in a fixed description, slot -1 and priority 0, and forwards the caller's
        // replacement flag.
        return registerPanelButtonAdvancedDetailed(key, id, title, icon, permission, command,
                "External plugin panel addon.", -1, 0, replaceExisting, searchTerms);
    }

    public static boolean registerPanelButtonAdvanced(String key, String id, String title, String icon, String permission, String command, String description, int slot, int priority, String... searchTerms) {
        return registerPanelButtonAdvancedDetailed(key, id, title, icon, permission, command, description, slot, priority, false, searchTerms).successful();
    }

    public static PanelButtonRegistrationResult registerPanelButtonAdvancedDetailed(String key, String id, String title, String icon, String permission, String command, String description, int slot, int priority, boolean replaceExisting, String... searchTerms) {
        // Normalization example: " My Button!" trims to "My Button!", lowercases to "my button!",
        // then becomes "my_button_".
        String cleanId = cleanResourceId(id);
        // The key is checked before the definition, so a bad key reports INVALID_API_KEY even when
        // id, title or command is also missing.
        if (!verifyApiKey(key)) return new PanelButtonRegistrationResult(RegistrationStatus.INVALID_API_KEY, cleanId, "The OmniPanel API key is invalid.");
        // An id made only of spaces cleans to "", which fails the isEmpty check; title and command
        // must be non-blank.
        if (cleanId.isEmpty() || title == null || title.isBlank() || command == null || command.isBlank()) {
            return new PanelButtonRegistrationResult(RegistrationStatus.INVALID_DEFINITION, cleanId, "Button id, display name, and command are required.");
        }
        // The lookup checks the key again through getPanelButtonIds and compares cleaned ids on
        // both sides.
        boolean exists = panelButtonExists(key, cleanId);
        if (exists && !replaceExisting) {
            return new PanelButtonRegistrationResult(RegistrationStatus.DUPLICATE_ID, cleanId, "A panel button with this id is already registered. Use explicit replacement only when intended.");
        }
        try {
            // A null varargs array is replaced with an empty one before it reaches the runtime.
            boolean ok = OmniPanelAddonRuntime.registerPanelButtonAdvanced(key, cleanId, title, icon, permission, command, description, slot, priority, searchTerms == null ? new String[0] : searchTerms);
            // Example: ok true and exists true gives REPLACED; ok true and exists false gives
            // REGISTERED; ok false gives REGISTRATION_FAILED whatever exists is.
            RegistrationStatus status = ok ? (exists ? RegistrationStatus.REPLACED : RegistrationStatus.REGISTERED) : RegistrationStatus.REGISTRATION_FAILED;
            return new PanelButtonRegistrationResult(status, cleanId, ok ? (exists ? "Existing panel button replaced explicitly." : "Panel button registered.") : "Panel button registration failed.");
        } catch (RuntimeException ex) {
            return new PanelButtonRegistrationResult(RegistrationStatus.REGISTRATION_FAILED, cleanId, "Panel button registration failed: " + ex.getClass().getSimpleName());
        }
    }

    public static boolean registerPanelButtonHandler(String key, String id, String title, String icon,
                                                     String permission, PanelButtonHandler handler,
                                                     String description, int slot, int priority,
                                                     String... searchTerms) {
        return registerPanelButtonHandlerDetailed(key, id, title, icon, permission, handler,
                description, slot, priority, false, searchTerms).successful();
    }

    public static PanelButtonRegistrationResult registerPanelButtonHandlerDetailed(String key,
            String id,
            String title,
            String icon,
            String permission,
            PanelButtonHandler handler,
            String description,
            int slot,
            int priority,
            boolean replaceExisting,
            String... searchTerms) {
        String cleanId = cleanResourceId(id);
        if (!verifyApiKey(key)) return new PanelButtonRegistrationResult(RegistrationStatus.INVALID_API_KEY, cleanId, "The OmniPanel API key is invalid.");
        // Callback buttons need a non-null handler in place of a command string; the other checks
        // match the command-button path.
        if (cleanId.isEmpty() || title == null || title.isBlank() || handler == null) {
            return new PanelButtonRegistrationResult(RegistrationStatus.INVALID_DEFINITION, cleanId, "Button id, display name, and handler are required.");
        }
        boolean exists = panelButtonExists(key, cleanId);
        if (exists && !replaceExisting) {
            return new PanelButtonRegistrationResult(RegistrationStatus.DUPLICATE_ID, cleanId, "A panel button with this id is already registered. Use explicit replacement only when intended.");
        }
        try {
            // Same null-to-empty search-term handling as the command path, then the runtime's
            // callback registration.
            boolean ok = OmniPanelAddonRuntime.registerCallbackPanelButton(key, cleanId, title, icon, permission, handler, description, slot, priority, searchTerms == null ? new String[0] : searchTerms);
            RegistrationStatus status = ok ? (exists ? RegistrationStatus.REPLACED : RegistrationStatus.REGISTERED) : RegistrationStatus.REGISTRATION_FAILED;
            return new PanelButtonRegistrationResult(status, cleanId, ok ? (exists ? "Existing callback button replaced explicitly." : "Callback button registered.") : "Callback button registration failed.");
        } catch (RuntimeException ex) {
            return new PanelButtonRegistrationResult(RegistrationStatus.REGISTRATION_FAILED, cleanId, "Callback button registration failed: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Returns how many buttons the runtime removed, or 0 for a bad key or any thrown error.
     */
    public static int unregisterPanelButtonsByPrefix(String key, String prefix) {
        if (!verifyApiKey(key)) return 0;
        try {
            return OmniPanelAddonRuntime.unregisterPanelButtonsByPrefix(key, prefix);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The id is passed to the runtime as given, without cleanResourceId.
     */
    public static boolean unregisterPanelButton(String key, String id) {
        if (!verifyApiKey(key)) return false;
        try {
            return OmniPanelAddonRuntime.unregisterPanelButton(key, id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static Set<String> getPanelButtonIds(String key) {
        if (!verifyApiKey(key)) return Collections.emptySet();
        try {
            // Copying into a LinkedHashSet hands the caller its own set in the runtime's iteration
            // order.
            return new LinkedHashSet<>(OmniPanelAddonRuntime.getPanelButtonIds(key));
        } catch (Throwable ignored) {
            return Collections.emptySet();
        }
    }

    public static Set<String> findPanelButtonIds(String key, String query) {
        if (!verifyApiKey(key)) return Collections.emptySet();
        try {
            // Query matching is left to the runtime; results are copied the same way as
            // getPanelButtonIds.
            return new LinkedHashSet<>(OmniPanelAddonRuntime.findPanelButtonIds(key, query));
        } catch (Throwable ignored) {
            return Collections.emptySet();
        }
    }

    public static String getRtpTargetWorld(String key, String environment) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key)) return null;
        // Normalization example: " NETHER " becomes "nether", null becomes "overworld", and
        // "the_end" fails both checks below and also becomes "overworld".
        String type = environment == null ? "overworld" : environment.trim().toLowerCase(Locale.ROOT);
        if (!type.equals("nether") && !type.equals("end")) type = "overworld";
        // Reads rtp.worlds.<type>, falling back to world, world_nether or world_the_end when the
        // entry is missing.
        return configString(plugin, "rtp.worlds." + type, type.equals("nether") ? "world_nether" : type.equals("end") ? "world_the_end" : "world");
    }

    public static Set<String> getRegionsAt(String key, Object location) {
        Object plugin = getPlugin();
        // A bad key, a null location and a call off the primary thread all give the same empty
        // set.
        if (!verifyApiKey(plugin, key) || location == null || !isPrimaryThread()) return Collections.emptySet();
        // Only RuntimeException is absorbed here, unlike the Throwable catches elsewhere.
        try { return OmniPanelRuntimeAPI.getRegionsAt(plugin, location); } catch (RuntimeException ex) { return Collections.emptySet(); }
    }

    public static Map<String, Boolean> getRegionFlagStatesAt(String key, Object location) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key) || location == null || !isPrimaryThread()) return Collections.emptyMap();
        try { return OmniPanelRuntimeAPI.getRegionFlagStatesAt(plugin, location); } catch (RuntimeException ex) { return Collections.emptyMap(); }
    }

    /** Exact region identity check. */
    public static boolean regionExists(String key, String regionId) {
        Object plugin = getPlugin();
        // Short-circuit order means the runtime lookup runs only with a valid key, a non-blank id
        // and on the primary thread.
        return verifyApiKey(plugin, key) && regionId != null && !regionId.isBlank() && isPrimaryThread() && OmniPanelRuntimeAPI.regionExists(plugin, regionId);
    }

    /** Boundary snapshot for an exact region id. */
    public static Map<String, Object> getRegionBoundary(String key, String regionId) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key) || regionId == null || regionId.isBlank()) return Collections.emptyMap();
        // Off-thread calls get a two-entry status map instead of an empty one, so callers can tell
        // a thread problem from a bad key.
        if (!isPrimaryThread()) return Map.of("status", "WRONG_THREAD", "regionId", regionId);
        return OmniPanelRuntimeAPI.getRegionBoundary(plugin, regionId);
    }

    /** Boundary validation/audit report for an exact region id. */
    public static Map<String, Object> auditRegion(String key, String regionId) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key) || regionId == null || regionId.isBlank()) return Collections.emptyMap();
        // The audit's off-thread map also says healthy is false, so callers that only read that
        // flag still see a failure.
        if (!isPrimaryThread()) return Map.of("status", "WRONG_THREAD", "regionId", regionId, "healthy", false);
        return OmniPanelRuntimeAPI.auditRegion(plugin, regionId);
    }

    /** Visual preview of a region boundary for a player. */
    public static boolean previewRegionBoundary(String key, Object player, String regionId) {
        Object plugin = getPlugin();
        // Any failed guard returns false without starting a preview.
        return verifyApiKey(plugin, key) && player != null && regionId != null && !regionId.isBlank() && isPrimaryThread() && OmniPanelRuntimeAPI.previewRegionBoundary(plugin, player, regionId);
    }

    /** RTP border snapshot for the configured world of an environment. */
    public static Map<String, Object> getRtpWorldBorder(String key, String environment) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key)) return Collections.emptyMap();
        // The world name is left empty because the target world is resolved only after the thread
        // check.
        if (!isPrimaryThread()) return Map.of("status", "WRONG_THREAD", "worldName", "");
        // getRtpTargetWorld repeats the key check and always returns a name for a valid key, at
        // worst the default for that environment.
        return getRtpWorldBorderForWorld(key, getRtpTargetWorld(key, environment));
    }

    /** RTP border snapshot for an exact world name. */
    public static Map<String, Object> getRtpWorldBorderForWorld(String key, String worldName) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key) || worldName == null || worldName.isBlank()) return Collections.emptyMap();
        if (!isPrimaryThread()) return Map.of("status", "WRONG_THREAD", "worldName", worldName);
        // Reflective Bukkit.getWorld; an unloaded name gives WORLD_UNAVAILABLE rather than an
        // empty map.
        Object world = resolveWorld(worldName);
        return world == null ? Map.of("status", "WORLD_UNAVAILABLE", "worldName", worldName) : OmniPanelRuntimeAPI.getRtpWorldBorderSnapshot(plugin, world);
    }

    /** Validate a destination before another RTP system teleports a player. */
    public static String validateRtpDestination(String key, Object location, int unsafeRadius) {
        Object plugin = getPlugin();
        // A bad key and a null location both come back as INVALID_LOCATION.
        if (!verifyApiKey(plugin, key) || location == null) return "INVALID_LOCATION";
        if (!isPrimaryThread()) return "WRONG_THREAD";
        return OmniPanelRuntimeAPI.validateRtpDestination(plugin, location, unsafeRadius);
    }

    public static boolean isRtpDestinationAllowed(String key, Object location, int unsafeRadius) {
        // True only when validation returns exactly ALLOWED; every other status string, including
        // WRONG_THREAD, means not allowed.
        return "ALLOWED".equals(validateRtpDestination(key, location, unsafeRadius));
    }

    public static String getWorldSetting(String key, String worldName, String setting) {
        Object plugin = getPlugin();
        if (!verifyApiKey(plugin, key) || worldName == null || setting == null) return null;
        // Example: world "lobby" and setting "pvp" read world-manager.worlds.lobby.pvp, with null
        // when it is absent.
        return configString(plugin, "world-manager.worlds." + worldName + "." + setting, null);
    }

    public static boolean openMainPanel(String key, Object player) {
        if (!verifyApiKey(key) || player == null) return false;
        // The panel openers share one pattern: key and player guard, then the call, with any
        // throwable turned into false.
        try { return OmniPanelAPI.openMain(player); } catch (Throwable ignored) { return false; }
    }

    public static boolean openWorldManager(String key, Object player) {
        if (!verifyApiKey(key) || player == null) return false;
        try { return OmniPanelAPI.openWorldManager(player); } catch (Throwable ignored) { return false; }
    }

    public static boolean openReports(String key, Object player) {
        if (!verifyApiKey(key) || player == null) return false;
        try { return OmniPanelAPI.openReports(player); } catch (Throwable ignored) { return false; }
    }

    public static boolean openAlertCenter(String key, Object player) {
        if (!verifyApiKey(key) || player == null) return false;
        try { return OmniPanelAPI.openAlertCenter(player); } catch (Throwable ignored) { return false; }
    }

    public static boolean openWarps(String key, Object player) {
        if (!verifyApiKey(key) || player == null) return false;
        // Warp helpers go through RuntimeHardfix251 rather than OmniPanelAPI.
        try { return RuntimeHardfix251.openWarpsForApi(player); } catch (Throwable ignored) { return false; }
    }

    public static boolean teleportWarp(String key, Object player, String name) {
        // A blank warp name is refused before any lookup.
        if (!verifyApiKey(key) || player == null || name == null || name.isBlank()) return false;
        try { return RuntimeHardfix251.teleportWarpForApi(player, name); } catch (Throwable ignored) { return false; }
    }

    public static Set<String> getWarpNames(String key) {
        if (!verifyApiKey(key)) return Collections.emptySet();
        // Warp names are copied into a fresh ordered set.
        try { return new LinkedHashSet<>(RuntimeHardfix251.getWarpNamesForApi()); } catch (Throwable ignored) { return Collections.emptySet(); }
    }

    public static String resolvePlaceholder(String key, Object player, String placeholder) {
        if (!verifyApiKey(key) || player == null || placeholder == null) return null;
        // Null result covers a bad key, a null argument or a thrown error.
        try { return OmniPanelAPI.resolve(player, placeholder); } catch (Throwable ignored) { return null; }
    }

    public static boolean hasPermission(String key, Object sender, String permission) {
        if (!verifyApiKey(key) || sender == null || permission == null || permission.isBlank()) return false;
        // Calls hasPermission reflectively on any object type; only a Boolean TRUE counts, so a
        // missing method or another return type gives false.
        try { return Boolean.TRUE.equals(invoke(sender, "hasPermission", permission)); } catch (Throwable ignored) { return false; }
    }

    public static Set<String> getKnownRegionFlags(String key) {
        if (!verifyApiKey(key)) return Collections.emptySet();
        // Copies the runtime's flag keys into an ordered set.
        try { return new LinkedHashSet<>(OmniPanelAPI.getRuntimeRegionFlagKeys()); } catch (Throwable ignored) { return Collections.emptySet(); }
    }

    // ── Kit system API ──────────────────────────────────────────────────────────

    public static boolean isKitSystemReady(String key) {
        // The kit, event and PunishmentX helpers below call OmniPanelRuntimeAPI with no catch, so
        // anything those calls throw reaches the caller; the && skips the call when the key is
        // wrong.
        return verifyApiKey(key) && OmniPanelRuntimeAPI.isKitSystemReady();
    }

    public static Set<String> getKitIds(String key) {
        if (!verifyApiKey(key)) return Collections.emptySet();
        // Copies the runtime's kit ids into an ordered set.
        return new LinkedHashSet<>(OmniPanelRuntimeAPI.getKitIds());
    }

    public static Map<String, Object> getKitInfo(String key, String kitId) {
        if (!verifyApiKey(key)) return Collections.emptyMap();
        // The kit id is passed on without null or blank checks.
        return OmniPanelRuntimeAPI.getKitInfo(kitId);
    }

    public static boolean openKits(String key, Object player) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.openKits(player);
    }

    public static boolean openKitClaimMenu(String key, Object player) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.openKitClaimMenu(player);
    }

    public static boolean openKitPreviewMenu(String key, Object player) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.openKitPreviewMenu(player);
    }

    public static boolean openKitManager(String key, Object player) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.openKitManager(player);
    }

    // ── PunishmentX public API ────────────────────────────────────────────────────

    public static boolean openPunishmentX(String key, Object player) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.openPunishmentX(player);
    }

    // ── Events public API ─────────────────────────────────────────────────────────

    public static boolean isEventSystemReady(String key) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.isEventSystemReady();
    }

    public static boolean openEventStudio(String key, Object player) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.openEventStudio(player);
    }

    public static Set<String> getEventTemplateIds(String key) {
        // Template ids are copied into an ordered set only after the key passes.
        return verifyApiKey(key) ? new LinkedHashSet<>(OmniPanelRuntimeAPI.getEventTemplateIds()) : Collections.emptySet();
    }

    public static Set<String> getActiveEventIds(String key) {
        // Active event ids are handled the same way as template ids.
        return verifyApiKey(key) ? new LinkedHashSet<>(OmniPanelRuntimeAPI.getActiveEventIds()) : Collections.emptySet();
    }

    public static Set<String> getPunishmentXActions(String key) {
        // An empty Set means denied or unavailable.
        return verifyApiKey(key) ? OmniPanelRuntimeAPI.getPunishmentXActions() : Collections.emptySet();
    }

    @Deprecated
    public static boolean openBanManager(String key, Object player, boolean offline) {
        // Compatibility shim routed to PunishmentX. The offline parameter is ignored.
        return openPunishmentX(key, player);
    }

    @Deprecated
    public static boolean openUnbanManager(String key, Object player) {
        // Compatibility shim routed to PunishmentX.
        return openPunishmentX(key, player);
    }

    // ── Kit claim helpers ──────────────────────────────────────────────────────────

    public static String getAutoDefaultKit(String key) {
        // A bad key yields an empty string rather than null.
        return verifyApiKey(key) ? OmniPanelRuntimeAPI.getAutoDefaultKit() : "";
    }

    public static boolean previewKit(String key, Object player, String kitId) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.previewKit(player, kitId);
    }

    public static boolean canUseKit(String key, Object player, String kitId) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.canUseKit(player, kitId);
    }

    public static boolean claimKit(String key, Object player, String kitId) {
        return verifyApiKey(key) && OmniPanelRuntimeAPI.claimKit(player, kitId);
    }

    public static boolean grantKit(String key, Object targetUuidOrName, String kitId, boolean ignoreCooldown, boolean removeClaimLimit) {
        // The target may be a UUID or a name; its interpretation and both override flags are left
        // to the runtime.
        return verifyApiKey(key) && OmniPanelRuntimeAPI.grantKit(targetUuidOrName, kitId, ignoreCooldown, removeClaimLimit);
    }

    public static Set<String> getKnownPlayerNames(String key) {
        if (!verifyApiKey(key)) return Collections.emptySet();
        // Copies the runtime's known names into an ordered set.
        return new LinkedHashSet<>(OmniPanelRuntimeAPI.getKnownPlayerNames());
    }

    public static String getApiHelpText() {
        return "OmniPanel Developer API v" + getApiVersion() + " | LIVE/AFK presence methods, duplicate ids are rejected unless an explicit detailed-registration replacement is requested. | Add softdepend: [OmniPanel], read the server owner's plugins/OmniPanel/api-key.txt into your addon config, then call OmniPanelDeveloperAPI.registerPanelButtonHandler(apiKey, id, name, material, permission, handler, description, preferredSlot, priority, searchTerms...). Use exact region IDs, region boundary snapshots, audits, visual previews, RTP border snapshots, RTP destination validation, panel, kit, Punishment X, and event methods for safe integrations.";
    }

    /**
     * Walks every registered id for this key; cost grows with the number of buttons.
     */
    private static boolean panelButtonExists(String apiKey, String cleanId) {
        for (String entry : getPanelButtonIds(apiKey)) {
            // Stored ids are cleaned before comparing, so an entry saved as "My Button" still
            // matches the cleaned id "my_button".
            if (cleanResourceId(entry).equals(cleanId)) return true;
        }
        return false;
    }

    private static String cleanResourceId(String raw) {
        // Any character outside a-z, 0-9, underscore and hyphen becomes an underscore after
        // trimming and lowercasing; null maps to "".
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * Reflection avoids a hard link to the Bukkit class, and a missing class or method makes this
     * return false.
     */
    private static boolean isPrimaryThread() {
        try {
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            return Boolean.TRUE.equals(bukkitClass.getMethod("isPrimaryThread").invoke(null));
        } catch (ReflectiveOperationException ignored) {
            // Without a server context, thread-bound operations fail closed.
            return false;
        }
    }

    /**
     * Returns whatever Bukkit.getWorld gives, so an unknown name yields null just as a reflection
     * failure does.
     */
    private static Object resolveWorld(String worldName) {
        try {
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            return bukkitClass.getMethod("getWorld", String.class).invoke(null, worldName);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Callback for handler buttons; the player arrives as Object, so implementations must cast it
     * themselves.
     */
    public interface PanelButtonHandler {
        void onClick(Object player);
    }

    private static Player findOnlinePlayer(String name) {
        // Null or blank names end here without touching Bukkit.
        if (name == null || name.isBlank()) return null;
        try {
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            Object result;
            try {
                // Exact-name lookup is tried first; the name is trimmed so stray spaces still
                // match.
                result = bukkitClass.getMethod("getPlayerExact", String.class).invoke(null, name.trim());
            } catch (NoSuchMethodException ignored) {
                // Used only when getPlayerExact does not exist on the Bukkit class.
                result = bukkitClass.getMethod("getPlayer", String.class).invoke(null, name.trim());
            }
            // Anything that is not a Player, null included, becomes null.
            return result instanceof Player player ? player : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Object getPlugin() {
        try {
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            Object pluginManager = bukkitClass.getMethod("getPluginManager").invoke(null);
            // Looks the plugin up by the name OmniPanel through the plugin manager; any failure
            // along the way gives null, which later makes every key check fail.
            return pluginManager.getClass().getMethod("getPlugin", String.class).invoke(pluginManager, "OmniPanel");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void writeKeyFile(Object plugin, String key) {
        try {
            Object data = invoke(plugin, "getDataFolder");
            // Without a File data folder nothing is written.
            if (!(data instanceof File folder)) return;
            // Creates the data folder and any missing parents before the file is opened.
            if (!folder.isDirectory()) folder.mkdirs();
            File file = new File(folder, "api-key.txt");
            String text = "OmniPanel Developer API Key\n"
                    + "Keep this private. Other plugins can call "
                    + "yt.kingez341.omnipanel.OmniPanelDeveloperAPI.verifyApiKey(key). "
                    + "API v3.3.0 supports LIVE/AFK presence, command/callback buttons, exact region identity, core and extra flags, boundary snapshots, audits, visual previews, world-border-aware RTP validation, placeholder reads, panel helpers, feature checks, and safe panel injection.\n\n"
                    + key + "\n";
            // Append is false, so each call replaces the file; the key sits on its own last line
            // under the explanatory header.
            try (FileWriter writer = new FileWriter(file, false)) {
                writer.write(text);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each byte becomes two lowercase hex digits via %02x, so the result is always twice as long
     * as the byte count.
     */
    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder out = new StringBuilder(bytes * 2);
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * Null on either side is never equal.
     */
    private static boolean constantEquals(String a, String b) {
        if (a == null || b == null) return false;
        byte[] left = a.getBytes(StandardCharsets.UTF_8);
        byte[] right = b.getBytes(StandardCharsets.UTF_8);
        // A length difference seeds a non-zero result. Example: lengths 3 and 4 give 3 ^ 4 = 7, so
        // the answer is false whatever the bytes are.
        int result = left.length ^ right.length;
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // The shorter array is padded with zeros so the loop always runs for the longer
            // length.
            byte av = i < left.length ? left[i] : 0;
            byte bv = i < right.length ? right[i] : 0;
            result |= av ^ bv;
        }
        return result == 0;
    }

    /**
     * Any failure at all, including a null plugin, returns the fallback.
     */
    private static String configString(Object plugin, String path, String fallback) {
        try {
            Object config = invoke(plugin, "getConfig");
            Object value = null;
            try {
                // Prefers the plugin's own configString helper, passing the config, path and
                // fallback.
                value = invoke(plugin, "configString", config, path, fallback);
            } catch (Throwable ignored) {
                // Falls back to the config's standard getString when the plugin has no matching
                // helper or that helper throws.
                value = invoke(config, "getString", path, fallback);
            }
            // Non-string values are turned into text with String.valueOf; null goes back to the
            // fallback.
            return value == null ? fallback : String.valueOf(value);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Tries the plugin's configSetReflective first, then config.set; a failure in that second step
     * propagates to ensureApiKey.
     */
    private static void setConfig(Object plugin, String path, Object value) throws Exception {
        try {
            invoke(plugin, "configSetReflective", path, value);
        } catch (Throwable ignored) {
            Object config = invoke(plugin, "getConfig");
            invoke(config, "set", path, value);
        }
    }

    /**
     * Tries saveConfigReflective, then saveConfig; a failure in both is silently ignored.
     */
    private static void saveConfig(Object plugin) {
        try {
            invoke(plugin, "saveConfigReflective");
        } catch (Throwable ignored) {
            try { invoke(plugin, "saveConfig"); } catch (Throwable ignoredAgain) {}
        }
    }

    /**
     * A null target throws NullPointerException with the method name, which the callers here all
     * catch.
     */
    private static Object invoke(Object target, String method, Object... args) throws Exception {
        if (target == null) throw new NullPointerException(method);
        Object[] safeArgs = args == null ? new Object[0] : args;
        // A Class target means a static call, so lookup runs on that class and the receiver
        // becomes null below.
        Class<?> type = target instanceof Class<?> cls ? cls : target.getClass();
        Method found = null;
        // Search declared methods up the class hierarchy first, then public methods.
        Class<?> walk = type;
        // Declared methods, private ones included, are searched from the runtime class up through
        // its superclasses, and the first match wins.
        while (walk != null && found == null) {
            for (Method candidate : walk.getDeclaredMethods()) {
                if (!matches(candidate, method, safeArgs)) continue;
                found = candidate;
                break;
            }
            walk = walk.getSuperclass();
        }
        if (found == null) {
            // Public methods, including inherited interface methods, are checked only when the
            // hierarchy walk found nothing.
            for (Method candidate : type.getMethods()) {
                if (matches(candidate, method, safeArgs)) {
                    found = candidate;
                    break;
                }
            }
        }
        if (found == null) throw new NoSuchMethodException(method);
        // Makes the chosen method callable even when it is non-public.
        found.setAccessible(true);
        Object[] converted = new Object[safeArgs.length];
        Class<?>[] params = found.getParameterTypes();
        for (int i = 0; i < safeArgs.length; i++) {
            // Numbers are converted to the exact parameter type so a boxed Integer can feed a long
            // parameter.
            converted[i] = coerce(params[i], safeArgs[i]);
        }
        // Static calls get a null receiver, as Method.invoke requires.
        Object receiver = target instanceof Class<?> ? null : target;
        return found.invoke(receiver, converted);
    }

    private static boolean matches(Method method, String name, Object[] args) {
        // The name and parameter count must match before any type is checked.
        if (!method.getName().equals(name) || method.getParameterCount() != args.length) return false;
        Class<?>[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (!accepts(params[i], args[i])) return false;
        }
        return true;
    }

    private static boolean accepts(Class<?> expected, Object actual) {
        // Null fits any reference parameter but no primitive one.
        if (actual == null) return !expected.isPrimitive();
        Class<?> boxed = wrap(expected);
        if (boxed.isInstance(actual)) return true;
        // Any Number is accepted for any numeric parameter, and coerce then converts it; example,
        // Integer 5 for a long parameter becomes 5L.
        return (Number.class.isAssignableFrom(boxed) && actual instanceof Number)
                || boxed == Boolean.class && actual instanceof Boolean;
    }

    private static Object coerce(Class<?> expected, Object actual) {
        // Only numbers are converted; every other argument is passed through unchanged.
        if (!(actual instanceof Number number)) return actual;
        Class<?> boxed = wrap(expected);
        if (boxed == Integer.class) return number.intValue();
        if (boxed == Long.class) return number.longValue();
        if (boxed == Float.class) return number.floatValue();
        if (boxed == Double.class) return number.doubleValue();
        if (boxed == Short.class) return number.shortValue();
        if (boxed == Byte.class) return number.byteValue();
        // For non-numeric targets such as Object the original number is kept.
        return actual;
    }

    private static Class<?> wrap(Class<?> primitive) {
        // Reference types are returned unchanged, so this only boxes primitives.
        if (!primitive.isPrimitive()) return primitive;
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == char.class) return Character.class;
        // Only void.class is left at this point, and it maps to Void.
        return Void.class;
    }
}
