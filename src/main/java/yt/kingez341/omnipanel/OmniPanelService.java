/*
 * Declares the contract that addon plugins use to connect to the panel and to reach its menus,
 * kits, presence, region, world-flag, RTP and alert features, together with the value types
 * exchanged across it. Addon identity goes in through AddonDescriptor, and connection state comes
 * back as AddonSnapshot. Each nested record normalizes its inputs in a compact constructor, so
 * most text fields read back as non-null strings and collections as immutable copies. Every result
 * record derives its success check from a status enum, with a missing status coerced to the enum's
 * failure value. Operations offered both directly and through CompletableFuture share the same
 * result records.
 */
package yt.kingez341.omnipanel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface OmniPanelService {
    String getApiVersion();

    String getPluginVersion();

    boolean isReady();

    Set<String> getCapabilities();

    Map<String, String> getConnectionInfo();

    /**
     * Null or blank input returns false without calling getCapabilities. Otherwise the input is
     * trimmed and lower-cased, the alias "panel" is mapped to "main-panel", and the value is
     * matched case-insensitively against getCapabilities. For example, " Panel " becomes "panel",
     * then "main-panel", and is true only if some advertised capability equals that text ignoring
     * case.
     */
    default boolean supportsCapability(String capability) {
        if (capability == null || capability.isBlank()) {
            return false;
        }

        String normalized = capability.trim().toLowerCase(Locale.ROOT);
        if ("panel".equals(normalized)) {
            normalized = "main-panel";
        }

        // The lambda below may capture only an effectively final variable, and normalized is
        // reassigned above, so it needs this final copy.
        String finalNormalized = normalized;
        return getCapabilities().stream().anyMatch(value -> value.equalsIgnoreCase(finalNormalized));
    }

    boolean registerAddon(Plugin plugin, AddonDescriptor descriptor);

    boolean heartbeat(Plugin plugin);

    boolean updateAddonStatus(Plugin plugin, AddonStatus status, String statusDetail);

    boolean disconnectAddon(Plugin plugin);

    boolean isAddonConnected(Plugin plugin);

    Map<String, AddonSnapshot> getConnectedAddons();

    Optional<AddonSnapshot> getAddonSnapshot(Plugin plugin);

    boolean isAddonAuthorized(Plugin plugin, String capability);

    boolean registerDisconnectHandler(Plugin plugin, Runnable cleanupHandler);

    boolean openApiConnections(Player player);

    boolean openMainPanel(Player player);

    boolean openPunishment(Player moderator, String targetPlayerRef);

    boolean openPunishmentAction(Player moderator, String targetPlayerRef, String actionId);

    boolean openActivePunishments(Player viewer);

    Set<String> getPunishmentActionIds();

    boolean openEventStudio(Player player);

    boolean openKitManager(Player player);

    boolean openAlertCenter(Player player);

    String resolvePlaceholder(Player context, String placeholder);

    Set<String> getKnownPlayerNames();

    Set<String> getEventTemplateIds();

    Set<String> getActiveEventIds();

    Set<String> getKitIds();

    Map<String, Object> getKitInfo(String kitId);

    boolean openKitClaimMenu(Player player);

    boolean openKitPreviewMenu(Player staff);

    boolean previewKit(Player staff, String kitId);

    boolean claimKit(Player player, String kitId);

    boolean registerMainPanelButton(Plugin plugin, PanelButton button, PanelClickHandler clickHandler);

    boolean registerMainPanelCommandButton(Plugin plugin, PanelButton button, String command, boolean asPlayer);

    /**
     * The boolean counterpart takes no replaceExisting argument; this variant reports its outcome
     * as a RegistrationResult, whose successful() accepts both REGISTERED and REPLACED.
     */
    RegistrationResult registerMainPanelButtonDetailed(Plugin plugin, PanelButton button, PanelClickHandler clickHandler, boolean replaceExisting);

    RegistrationResult registerMainPanelCommandButtonDetailed(Plugin plugin, PanelButton button, String command, boolean asPlayer, boolean replaceExisting);

    boolean unregisterMainPanelButton(Plugin plugin, String buttonId);

    int unregisterAllMainPanelButtons(Plugin plugin);

    Set<String> getRegisteredMainPanelButtonIds(Plugin plugin);

    Set<String> getPlayerActionIds();

    boolean openAdvancedPlayerActions(Player moderator, Player target);

    PresenceSnapshot getPlayerPresence(Player player);

    boolean isPlayerAfk(Player player);

    boolean isPlayerLive(Player player);

    Optional<String> getPlayerLiveUrl(Player player);

    /**
     * Presence changes take the calling Plugin and return a PresenceMutationStatus, which has
     * values for an unconnected addon, a missing capability, a bad URL, the wrong thread and an
     * API that is not ready.
     */
    PresenceMutationResult setPlayerAfk(Plugin plugin, Player player, boolean afk);

    PresenceMutationResult startPlayerLive(Plugin plugin, Player player, String liveUrl, String liveMessage);

    PresenceMutationResult stopPlayerLive(Plugin plugin, Player player);

    /**
     * Each async variant here returns the same record type as its direct counterpart, so callers
     * read a single status field whichever form they call.
     */
    CompletableFuture<PresenceSnapshot> getPlayerPresenceAsync(Player player);

    CompletableFuture<PresenceMutationResult> setPlayerAfkAsync(Plugin plugin, Player player, boolean afk);

    CompletableFuture<PresenceMutationResult> startPlayerLiveAsync(Plugin plugin, Player player, String liveUrl, String liveMessage);

    CompletableFuture<PresenceMutationResult> stopPlayerLiveAsync(Plugin plugin, Player player);

    boolean registerProtectedItemRule(Plugin plugin, String ruleId, ItemProtectionHandler handler);

    RegistrationResult registerProtectedItemRuleDetailed(Plugin plugin, String ruleId, ItemProtectionHandler handler, boolean replaceExisting);

    boolean unregisterProtectedItemRule(Plugin plugin, String ruleId);

    int unregisterAllProtectedItemRules(Plugin plugin);

    Set<String> getProtectedItemRuleIds(Plugin plugin);

    boolean isProtectedItem(ItemStack item);

    Set<String> getRegionFlagIds();

    Set<String> getRegionsAt(Location location);

    Map<String, Boolean> getRegionFlagStates(Location location);

    boolean isRegionFlagEnabled(Location location, String flagId);

    boolean setRegionFlag(Plugin plugin, String regionId, String flagId, boolean enabled);

    Set<String> getWorldFlagIds();

    Map<String, Boolean> getWorldFlagStates(World world);

    boolean isWorldFlagEnabled(World world, String flagId);

    boolean setWorldFlag(Plugin plugin, String worldName, String flagId, boolean enabled);

    RegionSnapshot getRegionSnapshot(Location location);

    WorldSnapshot getWorldSnapshot(World world);

    MutationResult setRegionFlagDetailed(Plugin plugin, String regionId, String flagId, boolean enabled);

    MutationResult setWorldFlagDetailed(Plugin plugin, String worldName, String flagId, boolean enabled);

    CompletableFuture<RegionSnapshot> getRegionSnapshotAsync(Location location);

    CompletableFuture<WorldSnapshot> getWorldSnapshotAsync(World world);

    CompletableFuture<MutationResult> setRegionFlagAsync(Plugin plugin, String regionId, String flagId, boolean enabled);

    CompletableFuture<MutationResult> setWorldFlagAsync(Plugin plugin, String worldName, String flagId, boolean enabled);

    RegionBoundarySnapshot getRegionBoundary(String regionId);

    RegionAuditResult auditRegion(String regionId);

    boolean previewRegionBoundary(Plugin plugin, Player player, String regionId);

    CompletableFuture<RegionBoundarySnapshot> getRegionBoundaryAsync(String regionId);

    CompletableFuture<RegionAuditResult> auditRegionAsync(String regionId);

    CompletableFuture<Boolean> previewRegionBoundaryAsync(Plugin plugin, Player player, String regionId);

    Set<String> getRtpDestinationIds();

    Optional<World> resolveRtpWorld(String worldName);

    RtpWorldBorderSnapshot getRtpWorldBorderSnapshot(World world);

    RtpDestinationResult validateRtpDestination(Location location);

    /**
     * The single-argument overload omits the surround radius; the async form exists only with the
     * radius.
     */
    RtpDestinationResult validateRtpDestination(Location location, int surroundRadius);

    CompletableFuture<RtpWorldBorderSnapshot> getRtpWorldBorderSnapshotAsync(World world);

    CompletableFuture<RtpDestinationResult> validateRtpDestinationAsync(Location location, int surroundRadius);

    /**
     * Severity is chosen from the AlertSeverity values listed below.
     */
    boolean publishAlert(Plugin plugin, AlertSeverity severity, String title, String message, String sourceId);

    enum AddonStatus {
        STARTING,
        HEALTHY,
        DEGRADED,
        ERROR,
        DISABLED
    }

    enum AlertSeverity {
        INFO,
        WARNING,
        DANGER,
        CRITICAL
    }

    /**
     * Single-method interface, so a lambda taking the clicking Player can be passed to
     * registerMainPanelButton.
     */
    @FunctionalInterface
    interface PanelClickHandler {
        void onClick(Player player);
    }

    /**
     * Predicate registered under a rule id through registerProtectedItemRule; it answers for a
     * single ItemStack.
     */
    @FunctionalInterface
    interface ItemProtectionHandler {
        boolean isProtected(ItemStack item);
    }

    /**
     * The compact constructor rewrites every component, so a constructed descriptor always has a
     * non-blank sanitized id and non-null strings, icon and capability set.
     */
    record AddonDescriptor(
            String id,
            String displayName,
            String version,
            String description,
            Material icon,
            String permission,
            Set<String> capabilities
    ) {
        public AddonDescriptor {
            // Sanitizing runs before the blank check, so a null or whitespace-only id becomes ""
            // and is rejected. An id such as "!!!" becomes "___", which is not blank and is
            // accepted.
            String normalizedId = sanitizeId(id);
            if (normalizedId.isBlank()) {
                throw new IllegalArgumentException("Addon id cannot be blank");
            }
            id = normalizedId;
            // The display-name fallback is the sanitized id, not the raw one, so a missing name on
            // id "My Addon" yields "my_addon".
            displayName = displayName == null || displayName.isBlank() ? normalizedId : displayName.trim();
            version = version == null || version.isBlank() ? "unknown" : version.trim();
            description = description == null ? "" : description.trim();
            icon = icon == null ? Material.NETHER_STAR : icon;
            permission = permission == null ? "" : permission.trim();
            capabilities = normalizeCapabilities(capabilities);
        }

        /**
         * The plugin name is used for both id and display name: the id is sanitized, while the
         * display name is only trimmed, so "Omni Tools" gives id "omni_tools" and display name
         * "Omni Tools". A null plugin description becomes "".
         */
        public static AddonDescriptor fromPlugin(Plugin plugin) {
            if (plugin == null) {
                throw new IllegalArgumentException("Plugin cannot be null");
            }

            return new AddonDescriptor(
                    plugin.getName(),
                    plugin.getName(),
                    plugin.getDescription().getVersion(),
                    plugin.getDescription().getDescription(),
                    Material.NETHER_STAR,
                    "",
                    Set.of()
            );
        }

        private static String sanitizeId(String raw) {
            // Lower-casing happens before the replacement, so upper-case ASCII letters survive as
            // lower-case. Every other character outside a-z, 0-9, underscore and hyphen, including
            // spaces, dots and non-ASCII letters, becomes an underscore: "Foo.Bar 2" gives
            // "foo_bar_2".
            String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            return value.replaceAll("[^a-z0-9_\\-]", "_");
        }

        /**
         * Null and blank entries are dropped, and the rest are trimmed and lower-cased, so
         * "Alerts" and " alerts " collapse to the single entry "alerts". Set.copyOf returns an
         * unmodifiable set whose iteration order is unspecified, so the LinkedHashSet's insertion
         * order does not carry through.
         */
        private static Set<String> normalizeCapabilities(Set<String> values) {
            if (values == null || values.isEmpty()) {
                return Set.of();
            }
            Set<String> normalized = new LinkedHashSet<>();
            for (String value : values) {
                if (value == null || value.isBlank()) {
                    continue;
                }
                normalized.add(value.trim().toLowerCase(Locale.ROOT));
            }
            return Set.copyOf(normalized);
        }
    }

    /**
     * Only capabilities and statusDetail receive defaults here; the other reference components,
     * such as id, displayName and status, keep whatever they were given, including null.
     */
    record AddonSnapshot(
            String id,
            String pluginName,
            String displayName,
            String version,
            String description,
            Material icon,
            AddonStatus status,
            String statusDetail,
            long connectedAt,
            long lastHeartbeat,
            Set<String> capabilities,
            int panelButtons,
            int protectedItemRules
    ) {
        public AddonSnapshot {
            // Set.copyOf produces an unmodifiable copy and throws NullPointerException if the
            // given set contains a null element.
            capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
            statusDetail = statusDetail == null ? "" : statusDetail;
        }
    }

    record PanelButton(
            String id,
            String displayName,
            Material icon,
            List<String> description,
            String permission,
            int preferredSlot,
            int priority,
            List<String> searchTerms
    ) {
        /**
         * The id is checked for blankness before trimming, then trimmed. displayName is not
         * trimmed, unlike id and permission. preferredSlot and priority are stored unchecked.
         */
        public PanelButton {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Panel button id cannot be blank");
            }

            id = id.trim();
            displayName = displayName == null || displayName.isBlank() ? id : displayName;
            icon = icon == null ? Material.NETHER_STAR : icon;
            // List.copyOf makes description and searchTerms unmodifiable and throws
            // NullPointerException on a null element.
            description = description == null ? List.of() : List.copyOf(description);
            permission = permission == null ? "" : permission.trim();
            searchTerms = searchTerms == null ? List.of() : List.copyOf(searchTerms);
        }

        /**
         * Wraps a non-blank description in a one-line list and passes -1 as preferredSlot, 0 as
         * priority, no permission and no search terms.
         */
        public static PanelButton simple(String id, String displayName, Material icon, String description) {
            return new PanelButton(
                    id,
                    displayName,
                    icon,
                    description == null || description.isBlank() ? List.of() : List.of(description),
                    "",
                    -1,
                    0,
                    List.of()
            );
        }
    }

    enum RegistrationStatus {
        REGISTERED,
        REPLACED,
        DUPLICATE_ID,
        INVALID_OWNER,
        INVALID_DEFINITION,
        REGISTRATION_FAILED;
    }

    record RegistrationResult(
            RegistrationStatus status,
            String resourceId,
            String message
    ) {
        /**
         * A null status becomes REGISTRATION_FAILED, so successful() is false for a result built
         * without a status.
         */
        public RegistrationResult {
            status = status == null ? RegistrationStatus.REGISTRATION_FAILED : status;
            resourceId = resourceId == null ? "" : resourceId;
            message = message == null ? "" : message;
        }

        /**
         * Only REGISTERED and REPLACED count as success; DUPLICATE_ID, INVALID_OWNER,
         * INVALID_DEFINITION and REGISTRATION_FAILED do not.
         */
        public boolean successful() {
            return status == RegistrationStatus.REGISTERED || status == RegistrationStatus.REPLACED;
        }
    }

    enum PresenceMutationStatus {
        APPLIED,
        NO_CHANGE,
        INVALID_CALLER,
        ADDON_NOT_CONNECTED,
        MISSING_CAPABILITY,
        INVALID_TARGET,
        INVALID_URL,
        WRONG_THREAD,
        API_NOT_READY,
        FAILED;
    }

    /**
     * playerId is not defaulted and can be null, while the string components fall back to "".
     */
    record PresenceSnapshot(
            SnapshotStatus status,
            String message,
            UUID playerId,
            String playerName,
            boolean afk,
            boolean live,
            String liveUrl,
            String liveMessage,
            long liveStartedAt,
            long capturedAt
    ) {
        public PresenceSnapshot {
            status = status == null ? SnapshotStatus.FAILED : status;
            message = message == null ? "" : message;
            playerName = playerName == null ? "" : playerName;
            liveUrl = liveUrl == null ? "" : liveUrl;
            liveMessage = liveMessage == null ? "" : liveMessage;
        }

        public boolean successful() {
            return status == SnapshotStatus.OK;
        }
    }

    record PresenceMutationResult(
            PresenceMutationStatus status,
            UUID playerId,
            String playerName,
            boolean afk,
            boolean live,
            String message,
            long completedAt
    ) {
        public PresenceMutationResult {
            status = status == null ? PresenceMutationStatus.FAILED : status;
            playerName = playerName == null ? "" : playerName;
            message = message == null ? "" : message;
        }

        /**
         * NO_CHANGE counts as success alongside APPLIED, unlike MutationResult.success(), whose
         * enum has no such value and accepts only APPLIED.
         */
        public boolean successful() {
            return status == PresenceMutationStatus.APPLIED || status == PresenceMutationStatus.NO_CHANGE;
        }
    }

    enum SnapshotStatus {
        OK,
        INVALID_TARGET,
        WRONG_THREAD,
        API_NOT_READY,
        FAILED
    }

    record RegionSnapshot(
            SnapshotStatus status,
            String message,
            String worldName,
            int blockX,
            int blockY,
            int blockZ,
            Set<String> regionIds,
            Map<String, Boolean> flags,
            long capturedAt
    ) {
        /**
         * A null status becomes FAILED. Region ids and flags are copied into unmodifiable
         * collections, and Map.copyOf rejects null keys or values with NullPointerException.
         */
        public RegionSnapshot {
            status = status == null ? SnapshotStatus.FAILED : status;
            message = message == null ? "" : message;
            worldName = worldName == null ? "" : worldName;
            regionIds = regionIds == null ? Set.of() : Set.copyOf(regionIds);
            flags = flags == null ? Map.of() : Map.copyOf(flags);
        }

        public boolean successful() {
            return status == SnapshotStatus.OK;
        }
    }

    record RegionBoundarySnapshot(
            SnapshotStatus status,
            String message,
            String regionId,
            String name,
            String worldName,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            int width,
            int height,
            int depth,
            long volume,
            int priority,
            long capturedAt
    ) {
        public RegionBoundarySnapshot {
            status = status == null ? SnapshotStatus.FAILED : status;
            message = message == null ? "" : message;
            regionId = regionId == null ? "" : regionId;
            name = name == null ? "" : name;
            worldName = worldName == null ? "" : worldName;
        }

        public boolean successful() {
            return status == SnapshotStatus.OK;
        }

        /**
         * Formats the stored width, height and depth, not values recomputed from the min and max
         * corners, so 10, 5 and 20 give "10 x 5 x 20".
         */
        public String dimensions() {
            return width + " x " + height + " x " + depth;
        }
    }

    /**
     * boundary is not defaulted and may be null, and healthy is a separate flag, so an OK status
     * does not by itself imply that healthy is true.
     */
    record RegionAuditResult(
            SnapshotStatus status,
            String message,
            RegionBoundarySnapshot boundary,
            boolean healthy,
            Map<String, Boolean> flags,
            List<String> issues,
            long completedAt
    ) {
        public RegionAuditResult {
            status = status == null ? SnapshotStatus.FAILED : status;
            message = message == null ? "" : message;
            flags = flags == null ? Map.of() : Map.copyOf(flags);
            issues = issues == null ? List.of() : List.copyOf(issues);
        }

        public boolean successful() {
            return status == SnapshotStatus.OK;
        }
    }

    record WorldSnapshot(
            SnapshotStatus status,
            String message,
            String worldName,
            UUID worldId,
            Map<String, Boolean> flags,
            long capturedAt
    ) {
        public WorldSnapshot {
            status = status == null ? SnapshotStatus.FAILED : status;
            message = message == null ? "" : message;
            worldName = worldName == null ? "" : worldName;
            flags = flags == null ? Map.of() : Map.copyOf(flags);
        }

        public boolean successful() {
            return status == SnapshotStatus.OK;
        }
    }

    /**
     * The min and max bounds are stored as given; the record does not derive them from center,
     * size or safetyBuffer.
     */
    record RtpWorldBorderSnapshot(
            SnapshotStatus status,
            String message,
            String worldName,
            boolean enforced,
            double centerX,
            double centerZ,
            double size,
            double safetyBuffer,
            double minX,
            double maxX,
            double minZ,
            double maxZ,
            long capturedAt
    ) {
        public RtpWorldBorderSnapshot {
            status = status == null ? SnapshotStatus.FAILED : status;
            message = message == null ? "" : message;
            worldName = worldName == null ? "" : worldName;
        }

        public boolean successful() {
            return status == SnapshotStatus.OK;
        }

        /**
         * When the border is not enforced, every point passes. Otherwise both axes use inclusive
         * bounds: with minX -100 and maxX 100, x = 100 is inside and x = 100.5 is outside. A NaN
         * coordinate fails every comparison and so is outside.
         */
        public boolean contains(double x, double z) {
            return !enforced || (x >= minX && x <= maxX && z >= minZ && z <= maxZ);
        }
    }

    enum RtpDestinationStatus {
        ALLOWED,
        INVALID_LOCATION,
        WORLD_UNAVAILABLE,
        OUTSIDE_WORLD_BORDER,
        INSIDE_REGION,
        NEAR_REGION,
        UNSAFE_SURFACE,
        WRONG_THREAD,
        API_NOT_READY,
        FAILED
    }

    /**
     * border is not defaulted and can be null; regionIds falls back to an empty unmodifiable set.
     */
    record RtpDestinationResult(
            RtpDestinationStatus status,
            String message,
            String worldName,
            int blockX,
            int blockY,
            int blockZ,
            Set<String> regionIds,
            RtpWorldBorderSnapshot border,
            long checkedAt
    ) {
        public RtpDestinationResult {
            status = status == null ? RtpDestinationStatus.FAILED : status;
            message = message == null ? "" : message;
            worldName = worldName == null ? "" : worldName;
            regionIds = regionIds == null ? Set.of() : Set.copyOf(regionIds);
        }

        /**
         * Only ALLOWED passes; every other status, including NEAR_REGION and UNSAFE_SURFACE,
         * returns false.
         */
        public boolean allowed() {
            return status == RtpDestinationStatus.ALLOWED;
        }
    }

    enum MutationStatus {
        APPLIED,
        INVALID_CALLER,
        ADDON_NOT_CONNECTED,
        MISSING_CAPABILITY,
        INVALID_TARGET,
        TARGET_NOT_FOUND,
        UNKNOWN_FLAG,
        WRONG_THREAD,
        API_NOT_READY,
        FAILED
    }

    record MutationResult(
            MutationStatus status,
            String targetType,
            String targetId,
            String flagId,
            boolean requestedValue,
            String message,
            long completedAt
    ) {
        /**
         * A null status becomes FAILED, and each text component falls back to "", so callers can
         * read targetType, targetId and flagId without null checks.
         */
        public MutationResult {
            status = status == null ? MutationStatus.FAILED : status;
            targetType = targetType == null ? "" : targetType;
            targetId = targetId == null ? "" : targetId;
            flagId = flagId == null ? "" : flagId;
            message = message == null ? "" : message;
        }

        /**
         * Named success() rather than successful() as in the other result records; it is true only
         * for APPLIED.
         */
        public boolean success() {
            return status == MutationStatus.APPLIED;
        }
    }
}
