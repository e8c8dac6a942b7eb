/*
 * A static facade that reads OmniPanel's runtime state and forwards actions to its subsystems.
 * Lookups of feature flags, stats, names, mutes and logout snapshots call private static members
 * of RuntimeCommandSupport by reflection. Any failure there yields a default value instead of an
 * exception: true, an empty collection, null or 0. Several region calls first resolve the plugin
 * or check Bukkit's primary thread, both also by reflection, and return false or a WRONG_THREAD
 * status map when that check fails. The kit, event, punishment, RTP and report methods pass their
 * arguments straight to OmniPanelFixBridge, OmniPanelAPI, KitSystem, EventSystem or
 * PunishmentSystem.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Optional integration helpers for operations that already run inside OmniPanel.
 */
public final class OmniPanelRuntimeAPI {
    private OmniPanelRuntimeAPI() {
    }

    /**
     * Only a result equal to Boolean.TRUE counts as enabled, so a null or non-Boolean return gives
     * false. A reflection or invocation failure, however, returns true, so the method reports a
     * feature as disabled only when the lookup actually ran.
     */
    public static boolean isFeatureEnabled(Object plugin, String featureId) {
        try {
            Method method = RuntimeCommandSupport.class.getDeclaredMethod("isFeatureEnabled", Object.class, String.class);
            method.setAccessible(true);
            Object result = method.invoke(null, plugin, featureId);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Reads the string list at "feature-controls.disabled-features" and skips null entries. The
     * insertion-ordered set keeps the first occurrence and drops duplicates: ["pvp", null, "pvp",
     * "kits"] gives {pvp, kits}. The returned set is mutable, and it is empty on failure or when
     * the result is not Iterable.
     */
    public static Set<String> getDisabledFeatures(Object plugin) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        try {
            Method method = RuntimeCommandSupport.class.getDeclaredMethod("configStringListPath", Object.class, String.class);
            method.setAccessible(true);
            Object disabledObject = method.invoke(null, plugin, "feature-controls.disabled-features");
            if (disabledObject instanceof Iterable<?> values) {
                for (Object value : values) {
                    if (value != null) result.add(String.valueOf(value));
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * True only when the copied snapshot map holds this UUID. A null id, a missing field or a
     * failed read all give false.
     */
    public static boolean hasInventorySnapshot(UUID playerId) {
        return snapshotMap("LAST_LOGOUT_INVENTORIES").containsKey(playerId);
    }

    public static boolean hasEnderSnapshot(UUID playerId) {
        return snapshotMap("LAST_LOGOUT_ENDER").containsKey(playerId);
    }

    /**
     * Returns String.valueOf of the stored name. It returns null when there is no entry, when the
     * field is not a Map, or when reflection fails.
     */
    public static String getKnownOfflineName(UUID playerId) {
        try {
            Field field = RuntimeCommandSupport.class.getDeclaredField("LAST_KNOWN_NAMES");
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map<?, ?> names) {
                Object name = names.get(playerId);
                return name == null ? null : String.valueOf(name);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The four stat getters differ only in the key handed to runtimeStat, so their fallback
     * behaviour is the one described on stat.
     */
    public static long getPlayerKillCount(UUID playerId) {
        return stat(playerId, "playerkills");
    }

    public static long getMobKillCount(UUID playerId) {
        return stat(playerId, "mobkills");
    }

    public static long getDeathCount(UUID playerId) {
        return stat(playerId, "deaths");
    }

    public static long getPlaytimeSeconds(UUID playerId) {
        return stat(playerId, "playtime");
    }

    public static Set<String> getRuntimeRegionFlagKeys() {
        return SourceFixSupport.getRegionFlagIdsForApi();
    }

    /**
     * The plugin is resolved by the name "OmniPanel" instead of being passed in. A false result
     * therefore can mean the flag is off, the plugin is not loaded, or the call is off the primary
     * thread.
     */
    public static boolean getRuntimeRegionFlag(String regionName, String flagKey) {
        Object plugin = resolveOmniPanelPlugin();
        if (plugin == null || !isPrimaryThread()) return false;
        return SourceFixSupport.getRegionFlagForApi(plugin, regionName, flagKey);
    }

    public static boolean setRuntimeRegionFlag(String regionName, String flagKey, boolean value) {
        Object plugin = resolveOmniPanelPlugin();
        if (plugin == null || !isPrimaryThread()) return false;
        return SourceFixSupport.setRegionFlagForApi(plugin, regionName, flagKey, value);
    }

    /**
     * No primary-thread check is made here. The delegate's result is copied into an
     * insertion-ordered set and wrapped read-only, so later changes to the source do not show
     * through.
     */
    public static Set<String> getRegionsAt(Object plugin, Object location) {
        if (plugin == null || location == null) return Collections.emptySet();
        return Collections.unmodifiableSet(new LinkedHashSet<>(SourceFixSupport.getRegionKeysForApi(plugin, location)));
    }

    public static Map<String, Boolean> getRegionFlagStatesAt(Object plugin, Object location) {
        if (plugin == null || location == null) return Collections.emptyMap();
        return Collections.unmodifiableMap(new LinkedHashMap<>(SourceFixSupport.getRegionFlagStatesForApi(plugin, location)));
    }

    /**
     * The && chain short-circuits, so SourceFixSupport is reached only with non-null arguments on
     * the primary thread.
     */
    public static boolean regionExists(Object plugin, String regionName) {
        return plugin != null && regionName != null && isPrimaryThread() && SourceFixSupport.regionExistsForApi(plugin, regionName);
    }

    /**
     * A null or blank name gives an empty map. Off the primary thread the result is a two-entry
     * status map instead, which lets callers tell a thread problem apart from a missing region.
     */
    public static Map<String, Object> getRegionBoundary(Object plugin, String regionName) {
        if (plugin == null || regionName == null || regionName.isBlank()) return Collections.emptyMap();
        if (!isPrimaryThread()) return Map.of("status", "WRONG_THREAD", "regionId", regionName);
        return Collections.unmodifiableMap(new LinkedHashMap<>(SourceFixSupport.getRegionBoundaryForApi(plugin, regionName)));
    }

    public static Map<String, Object> auditRegion(Object plugin, String regionName) {
        if (plugin == null || regionName == null || regionName.isBlank()) return Collections.emptyMap();
        // Map.of rejects null values, but regionName was checked non-null above, so this
        // three-entry map cannot throw for that reason. The healthy entry is fixed at false.
        if (!isPrimaryThread()) return Map.of("status", "WRONG_THREAD", "regionId", regionName, "healthy", false);
        return Collections.unmodifiableMap(new LinkedHashMap<>(SourceFixSupport.auditRegionForApi(plugin, regionName)));
    }

    /** Only runs on the primary thread; returns false otherwise. */
    public static boolean previewRegionBoundary(Object plugin, Object center, String regionId) {
        // Blank region ids are rejected along with nulls before the thread check runs.
        return plugin != null
                && center != null
                && regionId != null
                && !regionId.isBlank()
                && isPrimaryThread()
                && SourceFixSupport.previewRegionBoundaryForApi(plugin, center, regionId);
    }

    public static java.util.Map<String, Object> getRtpWorldBorderSnapshot(Object plugin, Object center) {
        return OmniPanelFixBridge.getRtpWorldBorderSnapshot(plugin, center);
    }

    /** Negative distances are clamped to 0. */
    public static String validateRtpDestination(Object plugin, Object center, int distance) {
        return OmniPanelFixBridge.validateRtpDestination(plugin, center, Math.max(0, distance));
    }

    /** Negative distances are clamped to 0. */
    public static boolean isRtpDestinationAllowed(Object plugin, Object center, int distance) {
        return OmniPanelFixBridge.isRtpDestinationAllowed(plugin, center, Math.max(0, distance));
    }

    public static String getOfflineLogoutLocation(UUID playerId) {
        return OmniPanelAPI.getOfflineLogoutLocation(playerId);
    }

    public static boolean addRuntimePlayerReport(UUID playerId, String reason) {
        return OmniPanelAPI.addRuntimePlayerReport(playerId, reason);
    }

    /**
     * A mute counts as active only while the remaining time is strictly positive. An expired
     * timestamp clamps to 0 and reads as not muted.
     */
    public static boolean isMuted(UUID playerId) {
        return getMuteMillisRemaining(playerId) > 0L;
    }

    /**
     * MUTED_UNTIL values are treated as epoch milliseconds. A stored 1,000,060,000 with the
     * current time at 1,000,000,000 gives 60,000 ms, and a past timestamp gives 0. A missing
     * entry, a non-Number value or a failed read also give 0.
     */
    public static long getMuteMillisRemaining(UUID playerId) {
        try {
            Field field = RuntimeCommandSupport.class.getDeclaredField("MUTED_UNTIL");
            field.setAccessible(true);
            Object raw = field.get(null);
            if (raw instanceof Map<?, ?> map) {
                Object value = map.get(playerId);
                if (value instanceof Number number) return Math.max(0L, number.longValue() - System.currentTimeMillis());
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    /**
     * Invokes runtimeStat(UUID, String) and narrows any Number to long. A non-Number result or any
     * failure gives 0, so a real zero cannot be told apart from missing data.
     */
    private static long stat(UUID playerId, String statKey) {
        try {
            Method method = RuntimeCommandSupport.class.getDeclaredMethod("runtimeStat", UUID.class, String.class);
            method.setAccessible(true);
            Object value = method.invoke(null, playerId, statKey);
            return value instanceof Number number ? number.longValue() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * These one-line delegates add no null or thread checks, so argument handling is entirely up
     * to the target subsystem.
     */
    public static boolean isKitSystemReady() { return KitSystem.isRegisteredForApi(); }
    public static java.util.Set<String> getKitIds() { return KitSystem.getKitIdsForApi(); }
    public static java.util.Map<String, Object> getKitInfo(String kitId) { return KitSystem.getKitInfoForApi(kitId); }
    public static boolean openKits(Object player) { return KitSystem.openForApi(player); }
    public static boolean openKitClaimMenu(Object player) { return KitSystem.openClaimMenuForApi(player); }
    public static boolean openKitPreviewMenu(Object player) { return KitSystem.openPreviewMenuForApi(player); }
    public static boolean openKitManager(Object player) { return KitSystem.openManagerForPanel(player); }
    public static boolean openPunishmentX(Object player) { return PunishmentSystem.openForApi(player); }
    public static boolean isEventSystemReady() { return EventSystem.isReady(); }
    public static boolean openEventStudio(Object player) { return EventSystem.openForPanel(player); }
    public static java.util.Set<String> getEventTemplateIds() { return EventSystem.getTemplateIdsForApi(); }
    public static java.util.Set<String> getActiveEventIds() { return EventSystem.getActiveEventIdsForApi(); }
    public static java.util.Set<String> getPunishmentXActions() { return PunishmentSystem.getActionIdsForApi(); }

    /** @deprecated Use {@link #openPunishmentX(Object)}. */
    @Deprecated public static boolean openBanManager(Object player, boolean dryRun) { return openPunishmentX(player); }
    /** @deprecated Use {@link #openPunishmentX(Object)}. */
    @Deprecated public static boolean openUnbanManager(Object player) { return openPunishmentX(player); }
    public static String getAutoDefaultKit() { return KitSystem.getAutoDefaultKitForApi(); }
    public static boolean previewKit(Object player, String id) { return KitSystem.previewForApi(player, id); }
    public static boolean canUseKit(Object player, String id) { return KitSystem.canUseForApi(player, id); }
    public static boolean claimKit(Object player, String id) { return KitSystem.claimForApi(player, id); }
    public static boolean grantKit(Object player, String id, boolean force, boolean open) { return KitSystem.grantForApi(player, id, force, open); }
    public static java.util.Set<String> getKnownPlayerNames() { return PunishmentSystem.getKnownPlayerNamesForApi(); }

    /**
     * Bukkit is looked up by name at runtime. Without it on the classpath, ClassNotFoundException
     * yields false, and every method gated on this check then declines. Only
     * ReflectiveOperationException is caught here. An exception thrown inside isPrimaryThread
     * arrives wrapped as InvocationTargetException and is also caught.
     */
    private static boolean isPrimaryThread() {
        try {
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            return Boolean.TRUE.equals(bukkitClass.getMethod("isPrimaryThread").invoke(null));
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }

    /**
     * getPlugin is looked up on the runtime class of the plugin manager. Bukkit's getPlugin
     * returns null for an unloaded plugin, which the region flag methods treat like a reflection
     * failure.
     */
    private static Object resolveOmniPanelPlugin() {
        try {
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            Object pluginManager = bukkitClass.getMethod("getPluginManager").invoke(null);
            Method getPlugin = pluginManager.getClass().getMethod("getPlugin", String.class);
            return getPlugin.invoke(pluginManager, "OmniPanel");
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    /**
     * Builds a fresh read-only copy on every call, keeping only entries whose key is a UUID and
     * dropping the rest. Each snapshot check therefore costs time in proportion to the map size. A
     * missing or non-Map field gives an empty map, so the snapshot checks return false.
     */
    private static Map<java.util.UUID, ?> snapshotMap(String fieldName) {
        try {
            Field field = RuntimeCommandSupport.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object raw = field.get(null);
            if (raw instanceof Map<?, ?> source) {
                LinkedHashMap<java.util.UUID, Object> result = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : source.entrySet()) {
                    if (entry.getKey() instanceof java.util.UUID uuid) result.put(uuid, entry.getValue());
                }
                return Collections.unmodifiableMap(result);
            }
        } catch (Throwable ignored) {
        }
        return Collections.emptyMap();
    }
}
