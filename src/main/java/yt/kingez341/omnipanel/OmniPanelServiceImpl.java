/*
 * Exposes the host plugin to addons through one service object: it reports version, readiness and
 * a fixed capability list, and hands addon lifecycle, panel buttons, protected-item rules and
 * alerts to OmniPanelAddonRuntime. Calls that open menus for a player go through runPlayerAction,
 * which runs them at once on the server thread or queues them from any other thread. Reads and
 * writes of presence, region, world and RTP state return status-carrying records and refuse to run
 * off the server thread; each Async variant wraps the same method in onMainThread to produce a
 * CompletableFuture. Every write first passes validateMutation or validatePresenceMutation, which
 * check readiness, thread and authorizationFailure in that order before any state changes. Raw
 * maps from SourceFixSupport and OmniPanelFixBridge are read through small converters that fall
 * back to zeros, empty strings or defaults when an entry is missing or has the wrong type.
 */
package yt.kingez341.omnipanel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Package-private service implementation; it holds only the host plugin and reaches every
 * subsystem through static helpers, so one instance can serve any number of addons.
 */
final class OmniPanelServiceImpl implements OmniPanelService {
    /**
     * Reported twice by getConnectionInfo, once as apiVersion and once as apiProtocol, so both
     * keys always carry the same value.
     */
    private static final String API_VERSION = "4.5.0";
    /**
     * Features the service advertises to addons. This set is separate from the capabilities an
     * addon declares, which authorizationFailure checks. Set.of throws on a duplicate element, so
     * adding an entry that is already listed makes class initialization fail.
     */
    private static final Set<String> CAPABILITIES = Set.of(
        "addon-lifecycle", "addon-health", "api-connections-dashboard", "disconnect-cleanup",
        "panel", "main-panel", "main-panel-buttons", "duplicate-registration-protection", "registration-results",
        "player-actions", "player-actions-menu", "presence", "live-status", "afk-status", "presence-actions",
        "presence-write", "async-presence-api",
        "punishment-x", "punishment-actions", "active-punishments",
        "event-studio", "event-templates",
        "kit-manager", "kit-claim", "kit-preview",
        "alert-center", "external-alerts",
        "placeholders", "known-players",
        "protected-item-rules", "region-flags", "region-query", "region-snapshots",
        "region-boundaries", "region-audit", "region-preview", "region-write", "region-write-results",
        "region-core-flags", "region-extra-flags", "world-flags", "world-snapshots",
        "world-flag-write", "async-region-api", "capability-authorization",
        "rtp-destinations", "rtp-world-border", "rtp-destination-validation", "async-rtp-api");

    /**
     * Static and concurrent, so it is shared by every instance and every thread. It holds
     * lower-cased addon names that have already been warned about legacy unscoped writes, which
     * means each name is warned at most once while this class stays loaded.
     */
    private static final Set<String> WARNED_LEGACY_ADDONS = ConcurrentHashMap.newKeySet();

    /**
     * Host plugin. It owns scheduled tasks, supplies config and the logger, and is the one caller
     * that authorizationFailure lets through without any capability check.
     */
    private final JavaPlugin plugin;

    /**
     * A null plugin is rejected here, so every later use of the field can assume it is set.
     */
    OmniPanelServiceImpl(JavaPlugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin cannot be null");
        }
        this.plugin = plugin;
    }

    @Override
    public String getApiVersion() {
        return API_VERSION;
    }

    @Override
    public String getPluginVersion() {
        // Read from the plugin description on each call rather than cached.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean isReady() {
        // All three conditions must hold. Most snapshot and write methods check this first and
        // return an API_NOT_READY status when it is false.
        return plugin.isEnabled()
            && PunishmentSystem.isRegistered()
            && OmniPanelAddonRuntime.isInstalled();
    }

    @Override
    public Set<String> getCapabilities() {
        // Returns the shared constant itself; Set.of results are unmodifiable, so callers cannot
        // change it.
        return CAPABILITIES;
    }

    @Override
    public Map<String, String> getConnectionInfo() {
        // LinkedHashMap keeps insertion order, so consumers see the keys in the order written
        // below. ready, connectedAddons and playerActions are computed at call time; the other
        // values are fixed descriptive strings.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("apiVersion", getApiVersion());
        info.put("apiProtocol", API_VERSION);
        info.put("pluginVersion", getPluginVersion());
        info.put("ready", Boolean.toString(isReady()));
        info.put("service", OmniPanelService.class.getName());
        info.put("provider", OmniPanelServices.class.getName());
        info.put("plugin", plugin.getName());
        // Size of the connected-addon map at the moment of the call, written as a decimal string.
        info.put("connectedAddons", Integer.toString(OmniPanelAddonRuntime.getConnectedAddons().size()));
        info.put("lifecycleCleanup", "automatic");
        info.put("threadModel", "main-thread-sync; CompletableFuture async bridge");
        info.put("writeAuthorization", "registered-addon capability scoped");
        info.put("regionSnapshots", "immutable; exact native region ids");
        info.put("regionOperations", "core + extra flags; boundary preview + audit");
        info.put("panelCapabilityAlias", "panel -> main-panel");
        info.put("registrationPolicy", "duplicate-safe by default; explicit replace required");
        info.put("playerActions", Integer.toString(RuntimeCommandSupport.getAdvancedPlayerActionIds().size()));
        info.put("presenceSessions", "LIVE + AFK additive badges; permanent rank preserved");
        info.put("rtpValidation", "world-border + region + surface aware");
        return Collections.unmodifiableMap(info);
    }

    @Override
    public boolean registerAddon(Plugin addonPlugin, AddonDescriptor descriptor) {
        return OmniPanelAddonRuntime.registerAddon(addonPlugin, descriptor);
    }

    @Override
    public boolean heartbeat(Plugin addonPlugin) {
        return OmniPanelAddonRuntime.heartbeat(addonPlugin);
    }

    @Override
    public boolean updateAddonStatus(Plugin addonPlugin, AddonStatus status, String message) {
        return OmniPanelAddonRuntime.updateAddonStatus(addonPlugin, status, message);
    }

    @Override
    public boolean disconnectAddon(Plugin addonPlugin) {
        return OmniPanelAddonRuntime.disconnectAddon(addonPlugin);
    }

    @Override
    public boolean isAddonConnected(Plugin addonPlugin) {
        return OmniPanelAddonRuntime.isAddonConnected(addonPlugin);
    }

    @Override
    public Map<String, AddonSnapshot> getConnectedAddons() {
        return OmniPanelAddonRuntime.getConnectedAddons();
    }

    @Override
    public Optional<AddonSnapshot> getAddonSnapshot(Plugin addonPlugin) {
        // A null addon returns empty without building a stream over the connected addons.
        if (addonPlugin == null) {
            return Optional.empty();
        }
        // Linear scan that compares snapshot.pluginName() to the plugin name ignoring case,
        // instead of looking up by map key. If two snapshots match, the first one in the map's
        // iteration order is returned.
        return getConnectedAddons().values().stream()
            .filter(snapshot -> snapshot.pluginName().equalsIgnoreCase(addonPlugin.getName()))
            .findFirst();
    }

    @Override
    public boolean isAddonAuthorized(Plugin addonPlugin, String capability) {
        // True exactly when authorizationFailure finds nothing. On the legacy unscoped path this
        // check can also log the one-time warning as a side effect.
        return authorizationFailure(addonPlugin, capability) == null;
    }

    @Override
    public boolean registerDisconnectHandler(Plugin addonPlugin, Runnable handler) {
        return OmniPanelAddonRuntime.registerDisconnectHandler(addonPlugin, handler);
    }

    @Override
    public boolean openApiConnections(Player player) {
        // The null check short-circuits, so nothing is scheduled for a missing player.
        return player != null && runPlayerAction(() -> OmniPanelAddonRuntime.openApiConnections(player));
    }

    @Override
    public boolean openMainPanel(Player player) {
        // Runs the panel command as the player. On the server thread the result is whatever
        // performCommand returns; from any other thread it is true as soon as the task is queued.
        return player != null && runPlayerAction(() -> player.performCommand("panel"));
    }

    @Override
    public boolean openPunishment(Player player, String targetName) {
        // Both the viewer and the target name must be non-null before anything runs or is queued.
        return player != null && targetName != null && runPlayerAction(() -> PunishmentSystem.openTargetForApi(player, targetName));
    }

    @Override
    public boolean openPunishmentAction(Player player, String targetName, String action) {
        // All three arguments are null-checked here; PunishmentSystem decides whether the action
        // id is acceptable.
        return player != null && targetName != null && action != null
            && runPlayerAction(() -> PunishmentSystem.openTargetActionForApi(player, targetName, action));
    }

    @Override
    public boolean openActivePunishments(Player player) {
        return player != null && runPlayerAction(() -> PunishmentSystem.openActiveBansForPanel(player));
    }

    @Override
    public Set<String> getPunishmentActionIds() {
        // immutableSet copies the subsystem's set, so later changes inside PunishmentSystem do not
        // show through to the caller.
        return immutableSet(PunishmentSystem.getActionIdsForApi());
    }

    @Override
    public boolean openEventStudio(Player player) {
        return player != null && runPlayerAction(() -> EventSystem.openForPanel(player));
    }

    @Override
    public boolean openKitManager(Player player) {
        return player != null && runPlayerAction(() -> KitSystem.openManagerForPanel(player));
    }

    @Override
    public boolean openAlertCenter(Player player) {
        // Guarded explicitly because the lambda below must return a value of its own.
        if (player == null) {
            return false;
        }
        // The lambda returns true whenever AlertCenterService.open returns without throwing. The
        // open call is made with the host plugin, the player, 0 and "all".
        return runPlayerAction(() -> {
            AlertCenterService.open(plugin, player, 0, "all");
            return true;
        });
    }

    @Override
    public String resolvePlaceholder(Player player, String placeholder) {
        // Resolution happens only on the server thread. From any other thread this returns null
        // instead of queuing the work, because the caller needs the value synchronously.
        if (player == null || placeholder == null || !Bukkit.isPrimaryThread()) {
            return null;
        }
        return OmniPanelAPI.resolve(player, placeholder);
    }

    @Override
    public Set<String> getKnownPlayerNames() {
        // The copy is ordered and unmodifiable, and a null or empty source becomes Set.of().
        return immutableSet(PunishmentSystem.getKnownPlayerNamesForApi());
    }

    @Override
    public Set<String> getEventTemplateIds() {
        return immutableSet(EventSystem.getTemplateIdsForApi());
    }

    @Override
    public Set<String> getActiveEventIds() {
        return immutableSet(EventSystem.getActiveEventIdsForApi());
    }

    @Override
    public Set<String> getKitIds() {
        return immutableSet(KitSystem.getKitIdsForApi());
    }

    @Override
    public Map<String, Object> getKitInfo(String kitName) {
        // A null or blank name returns an empty map without calling KitSystem.
        if (kitName == null || kitName.isBlank()) {
            return Map.of();
        }
        // Copied into a LinkedHashMap so the subsystem's key order is kept, then wrapped so the
        // caller cannot modify it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(KitSystem.getKitInfoForApi(kitName)));
    }

    @Override
    public boolean openKitClaimMenu(Player player) {
        // Same queue-or-run contract as the other open methods.
        return player != null && runPlayerAction(() -> KitSystem.openClaimMenuForApi(player));
    }

    @Override
    public boolean openKitPreviewMenu(Player player) {
        return player != null && runPlayerAction(() -> KitSystem.openPreviewMenuForApi(player));
    }

    @Override
    public boolean previewKit(Player player, String kitName) {
        // kitName is passed untrimmed; only null is rejected here.
        return player != null && kitName != null && runPlayerAction(() -> KitSystem.previewForApi(player, kitName));
    }

    @Override
    public boolean claimKit(Player player, String kitName) {
        return player != null && kitName != null && runPlayerAction(() -> KitSystem.claimForApi(player, kitName));
    }

    @Override
    public boolean registerMainPanelButton(Plugin addonPlugin, PanelButton button, PanelClickHandler handler) {
        // Boolean shortcut that never replaces an existing button. A DUPLICATE_ID, invalid or
        // failed result all become false.
        return registerMainPanelButtonDetailed(addonPlugin, button, handler, false).successful();
    }

    @Override
    public boolean registerMainPanelCommandButton(Plugin addonPlugin, PanelButton button, String command, boolean requiresConfirmation) {
        // Same shortcut for command buttons, also without replacement.
        return registerMainPanelCommandButtonDetailed(addonPlugin, button, command, requiresConfirmation, false).successful();
    }

    @Override
    public RegistrationResult registerMainPanelButtonDetailed(Plugin addonPlugin, PanelButton button,
                                                              PanelClickHandler handler, boolean replaceExisting) {
        // The owner must exist and be enabled. This check runs before the definition is validated,
        // so a disabled owner always gets INVALID_OWNER.
        if (addonPlugin == null || !addonPlugin.isEnabled()) {
            return new RegistrationResult(RegistrationStatus.INVALID_OWNER, "", "The addon owner is missing or disabled.");
        }
        // The id must still contain something after cleanResourceId. For example, "   " cleans to
        // "" and is rejected, while "My Button!" cleans to "my_button_" and is accepted.
        if (button == null || handler == null || cleanResourceId(button.id()).isEmpty()) {
            return new RegistrationResult(RegistrationStatus.INVALID_DEFINITION, "", "The panel button id and handler are required.");
        }
        // Prefixes the cleaned id with the cleaned addon name, so addon "Shop" with id "Buy Now"
        // gives "shop__buy_now". Two addons can therefore use the same button id without
        // colliding.
        String resourceId = ownedResourceId(addonPlugin, button.id());
        // The duplicate check looks only at ids this addon already owns, and compares them against
        // the prefixed form built above.
        boolean alreadyRegistered = OmniPanelAddonRuntime.getOwnedButtonIds(addonPlugin).contains(resourceId);
        // A duplicate is refused unless replaceExisting is true. It returns DUPLICATE_ID and the
        // resolved id, and the runtime is not touched.
        if (alreadyRegistered && !replaceExisting) {
            return new RegistrationResult(RegistrationStatus.DUPLICATE_ID, resourceId,
                "A panel button with this id is already registered by the addon.");
        }
        // The runtime receives the original button. The resourceId in the result is the one
        // computed in this method.
        boolean success = OmniPanelAddonRuntime.registerOwnedCallback(addonPlugin, button, handler);
        // Nested conditionals: a success over an existing id gives REPLACED, any other success
        // gives REGISTERED, and a failure gives REGISTRATION_FAILED whether or not the id existed.
        return new RegistrationResult(
            success ? alreadyRegistered ? RegistrationStatus.REPLACED : RegistrationStatus.REGISTERED : RegistrationStatus.REGISTRATION_FAILED,
            resourceId,
            success ? alreadyRegistered ? "Existing panel button replaced explicitly." : "Panel button registered." : "Panel button registration failed.");
    }

    @Override
    public RegistrationResult registerMainPanelCommandButtonDetailed(Plugin addonPlugin, PanelButton button,
                                                                     String command, boolean requiresConfirmation,
                                                                     boolean replaceExisting) {
        if (addonPlugin == null || !addonPlugin.isEnabled()) {
            return new RegistrationResult(RegistrationStatus.INVALID_OWNER, "", "The addon owner is missing or disabled.");
        }
        // A command made only of whitespace counts as missing, just like a null command.
        if (button == null || command == null || command.isBlank() || cleanResourceId(button.id()).isEmpty()) {
            return new RegistrationResult(RegistrationStatus.INVALID_DEFINITION, "", "The panel button id and command are required.");
        }
        String resourceId = ownedResourceId(addonPlugin, button.id());
        // Shares the button id namespace with callback buttons, so a command button can collide
        // with a callback button that has the same id.
        boolean alreadyRegistered = OmniPanelAddonRuntime.getOwnedButtonIds(addonPlugin).contains(resourceId);
        if (alreadyRegistered && !replaceExisting) {
            return new RegistrationResult(RegistrationStatus.DUPLICATE_ID, resourceId,
                "A panel button with this id is already registered by the addon.");
        }
        // requiresConfirmation is passed to the runtime unchanged; this method does not act on it.
        boolean success = OmniPanelAddonRuntime.registerOwnedCommand(addonPlugin, button, command, requiresConfirmation);
        return new RegistrationResult(
            success ? alreadyRegistered ? RegistrationStatus.REPLACED : RegistrationStatus.REGISTERED : RegistrationStatus.REGISTRATION_FAILED,
            resourceId,
            success ? alreadyRegistered ? "Existing command button replaced explicitly." : "Command button registered." : "Command button registration failed.");
    }

    @Override
    public boolean unregisterMainPanelButton(Plugin addonPlugin, String buttonId) {
        // Only a null addon is guarded here; buttonId goes to the runtime as given, without
        // cleaning or prefixing.
        return addonPlugin != null && OmniPanelAddonRuntime.unregisterOwnedButton(addonPlugin, buttonId);
    }

    @Override
    public int unregisterAllMainPanelButtons(Plugin addonPlugin) {
        // A null addon counts as zero removals.
        return addonPlugin == null ? 0 : OmniPanelAddonRuntime.unregisterOwnedButtons(addonPlugin);
    }

    @Override
    public Set<String> getRegisteredMainPanelButtonIds(Plugin addonPlugin) {
        // A null addon gets an empty set; otherwise the runtime's set is returned without being
        // copied.
        return addonPlugin == null ? Set.of() : OmniPanelAddonRuntime.getOwnedButtonIds(addonPlugin);
    }

    @Override
    public Set<String> getPlayerActionIds() {
        // Returned directly from RuntimeCommandSupport, without the immutableSet copy that other
        // id getters use.
        return RuntimeCommandSupport.getAdvancedPlayerActionIds();
    }

    @Override
    public boolean openAdvancedPlayerActions(Player viewer, Player target) {
        if (viewer == null || target == null) {
            return false;
        }
        // Both players must be present. The host plugin is passed along so the opened menu is
        // owned by it.
        return runPlayerAction(() -> RuntimeCommandSupport.openAdvancedPlayerActionsFromPanel(plugin, viewer, target));
    }

    @Override
    public PresenceSnapshot getPlayerPresence(Player target) {
        // The timestamp is taken once, before any check, so every return path reports the same
        // capture time.
        long now = System.currentTimeMillis();
        // Checks run in the order readiness, thread, target. An off-thread call with a null target
        // therefore reports WRONG_THREAD, not INVALID_TARGET.
        if (!isReady()) {
            return new PresenceSnapshot(SnapshotStatus.API_NOT_READY, "OmniPanel API is not ready.",
                null, "", false, false, "", "", 0L, now);
        }
        if (!Bukkit.isPrimaryThread()) {
            // The wrong-thread snapshot still carries the target's id and name when a target was
            // given.
            return new PresenceSnapshot(SnapshotStatus.WRONG_THREAD, "Use getPlayerPresenceAsync off the server thread.",
                target == null ? null : target.getUniqueId(), target == null ? "" : target.getName(),
                false, false, "", "", 0L, now);
        }
        if (target == null) {
            return new PresenceSnapshot(SnapshotStatus.INVALID_TARGET, "Player is required.",
                null, "", false, false, "", "", 0L, now);
        }
        // On success every field is copied from PresenceSessionManager's view; only the capture
        // time comes from this method.
        PresenceSessionManager.PresenceView presence = PresenceSessionManager.getPresence(plugin, target);
        return new PresenceSnapshot(SnapshotStatus.OK, "Presence captured.", presence.playerId(), presence.playerName(),
            presence.afk(), presence.live(), presence.liveUrl(), presence.liveMessage(), presence.liveStartedAt(), now);
    }

    @Override
    public boolean isPlayerAfk(Player target) {
        // Every failure snapshot has afk false, so errors read as "not AFK".
        return getPlayerPresence(target).afk();
    }

    @Override
    public boolean isPlayerLive(Player target) {
        // Failure snapshots also have live false.
        return getPlayerPresence(target).live();
    }

    @Override
    public Optional<String> getPlayerLiveUrl(Player target) {
        PresenceSnapshot snapshot = getPlayerPresence(target);
        // A URL is returned only for a successful snapshot with a non-blank URL; every other case
        // gives empty.
        return snapshot.successful() && !snapshot.liveUrl().isBlank() ? Optional.of(snapshot.liveUrl()) : Optional.empty();
    }

    @Override
    public PresenceMutationResult setPlayerAfk(Plugin addonPlugin, Player target, boolean afk) {
        // A non-null result is a finished failure record and is returned unchanged.
        PresenceMutationResult invalid = validatePresenceMutation(addonPlugin, target);
        if (invalid != null) {
            return invalid;
        }
        // The old state is read before the write so that NO_CHANGE can be reported. Example: the
        // player is already AFK, afk is true and setAfk succeeds, so the result is NO_CHANGE.
        boolean previous = PresenceSessionManager.isAfk(plugin, target);
        boolean applied = PresenceSessionManager.setAfk(plugin, target, afk);
        // The view is read after the write so the result shows the new flags.
        PresenceSessionManager.PresenceView view = PresenceSessionManager.getPresence(plugin, target);
        PresenceMutationStatus status = applied
            ? (previous == afk ? PresenceMutationStatus.NO_CHANGE : PresenceMutationStatus.APPLIED)
            : PresenceMutationStatus.FAILED;
        return presenceMutation(status, target, view, applied
            ? (status == PresenceMutationStatus.NO_CHANGE ? "AFK state was already set." : "AFK state updated.")
            : "AFK state update failed.");
    }

    @Override
    public PresenceMutationResult startPlayerLive(Plugin addonPlugin, Player target, String streamUrl, String announcement) {
        PresenceMutationResult invalid = validatePresenceMutation(addonPlugin, target);
        if (invalid != null) {
            return invalid;
        }
        // The URL is checked only after authorization has passed, and the failure still reports
        // the player's current presence.
        if (!PresenceSessionManager.isValidStreamUrl(streamUrl)) {
            return presenceMutation(PresenceMutationStatus.INVALID_URL, target,
                PresenceSessionManager.getPresence(plugin, target), "A valid allowed http/https livestream URL is required.");
        }
        // wasLive changes only the message. A successful start is APPLIED whether it began a
        // session or refreshed one.
        boolean wasLive = PresenceSessionManager.isLive(plugin, target);
        boolean applied = PresenceSessionManager.startLiveAuthorized(plugin, target, streamUrl, announcement);
        PresenceSessionManager.PresenceView view = PresenceSessionManager.getPresence(plugin, target);
        return presenceMutation(applied ? PresenceMutationStatus.APPLIED : PresenceMutationStatus.FAILED, target, view,
            applied ? (wasLive ? "LIVE session metadata and announcement were refreshed." : "LIVE session started.")
                : "LIVE session could not be started.");
    }

    @Override
    public PresenceMutationResult stopPlayerLive(Plugin addonPlugin, Player target) {
        PresenceMutationResult invalid = validatePresenceMutation(addonPlugin, target);
        if (invalid != null) {
            return invalid;
        }
        // Read before stopping. If stopLive succeeds on a player who was not LIVE, the result is
        // NO_CHANGE rather than APPLIED.
        boolean wasLive = PresenceSessionManager.isLive(plugin, target);
        boolean stopped = PresenceSessionManager.stopLive(plugin, target);
        PresenceSessionManager.PresenceView view = PresenceSessionManager.getPresence(plugin, target);
        PresenceMutationStatus status = stopped
            ? (wasLive ? PresenceMutationStatus.APPLIED : PresenceMutationStatus.NO_CHANGE)
            : PresenceMutationStatus.FAILED;
        return presenceMutation(status, target, view, stopped
            ? (wasLive ? "LIVE session stopped." : "Player was not LIVE.") : "LIVE session could not be stopped.");
    }

    @Override
    public CompletableFuture<PresenceSnapshot> getPlayerPresenceAsync(Player target) {
        // Each Async method reuses its synchronous version through onMainThread, so the thread
        // checks inside always pass when it runs.
        return onMainThread(() -> getPlayerPresence(target));
    }

    @Override
    public CompletableFuture<PresenceMutationResult> setPlayerAfkAsync(Plugin addonPlugin, Player target, boolean afk) {
        return onMainThread(() -> setPlayerAfk(addonPlugin, target, afk));
    }

    @Override
    public CompletableFuture<PresenceMutationResult> startPlayerLiveAsync(Plugin addonPlugin, Player target,
                                                                          String streamUrl, String announcement) {
        return onMainThread(() -> startPlayerLive(addonPlugin, target, streamUrl, announcement));
    }

    @Override
    public CompletableFuture<PresenceMutationResult> stopPlayerLiveAsync(Plugin addonPlugin, Player target) {
        return onMainThread(() -> stopPlayerLive(addonPlugin, target));
    }

    @Override
    public boolean registerProtectedItemRule(Plugin addonPlugin, String ruleId, ItemProtectionHandler handler) {
        // Boolean shortcut that never replaces an existing rule.
        return registerProtectedItemRuleDetailed(addonPlugin, ruleId, handler, false).successful();
    }

    @Override
    public RegistrationResult registerProtectedItemRuleDetailed(Plugin addonPlugin, String ruleId,
                                                                ItemProtectionHandler handler, boolean replaceExisting) {
        if (addonPlugin == null || !addonPlugin.isEnabled()) {
            return new RegistrationResult(RegistrationStatus.INVALID_OWNER, "", "The addon owner is missing or disabled.");
        }
        // A null ruleId cleans to "" and is rejected here together with a missing handler.
        if (handler == null || cleanResourceId(ruleId).isEmpty()) {
            return new RegistrationResult(RegistrationStatus.INVALID_DEFINITION, "", "The protected-item rule id and handler are required.");
        }
        String resourceId = ownedResourceId(addonPlugin, ruleId);
        // Compares the owner-prefixed id built here against the rule ids the runtime reports for
        // this addon.
        boolean alreadyRegistered = OmniPanelAddonRuntime.getProtectedItemRuleIds(addonPlugin).contains(resourceId);
        if (alreadyRegistered && !replaceExisting) {
            return new RegistrationResult(RegistrationStatus.DUPLICATE_ID, resourceId,
                "A protected-item rule with this id is already registered by the addon.");
        }
        // The runtime receives the raw ruleId; the prefixed form is used only for the result.
        boolean success = OmniPanelAddonRuntime.registerProtectedItemRule(addonPlugin, ruleId, handler);
        return new RegistrationResult(
            success ? alreadyRegistered ? RegistrationStatus.REPLACED : RegistrationStatus.REGISTERED : RegistrationStatus.REGISTRATION_FAILED,
            resourceId,
            success ? alreadyRegistered ? "Existing protected-item rule replaced explicitly." : "Protected-item rule registered." : "Protected-item rule registration failed.");
    }

    @Override
    public boolean unregisterProtectedItemRule(Plugin addonPlugin, String ruleId) {
        // Both the addon and ruleId must be non-null before the runtime is called.
        return addonPlugin != null && ruleId != null && OmniPanelAddonRuntime.unregisterProtectedItemRule(addonPlugin, ruleId);
    }

    @Override
    public int unregisterAllProtectedItemRules(Plugin addonPlugin) {
        return addonPlugin == null ? 0 : OmniPanelAddonRuntime.unregisterAllProtectedItemRules(addonPlugin);
    }

    @Override
    public Set<String> getProtectedItemRuleIds(Plugin addonPlugin) {
        return addonPlugin == null ? Set.of() : OmniPanelAddonRuntime.getProtectedItemRuleIds(addonPlugin);
    }

    @Override
    public boolean isProtectedItem(ItemStack item) {
        // A null item is never protected.
        return item != null && OmniPanelAddonRuntime.isProtectedItem(item);
    }

    @Override
    public Set<String> getRegionFlagIds() {
        return immutableSet(SourceFixSupport.getRegionFlagIdsForApi());
    }

    @Override
    public Set<String> getRegionsAt(Location location) {
        // An off-thread call or a null location returns an empty set, which looks the same as "no
        // regions". getRegionSnapshot tells these cases apart.
        return location == null || !Bukkit.isPrimaryThread()
            ? Set.of() : immutableSet(SourceFixSupport.getRegionKeysForApi(plugin, location));
    }

    @Override
    public Map<String, Boolean> getRegionFlagStates(Location location) {
        // Same silent empty result off-thread; a non-empty result is copied into an unmodifiable
        // ordered map.
        return location == null || !Bukkit.isPrimaryThread()
            ? Map.of() : immutableBooleanMap(SourceFixSupport.getRegionFlagStatesForApi(plugin, location));
    }

    @Override
    public boolean isRegionFlagEnabled(Location location, String flagId) {
        // The flag id is normalized before lookup, so " PvP-Damage " is queried as "pvp_damage".
        return location != null && flagId != null && Bukkit.isPrimaryThread()
            && SourceFixSupport.regionFlagEnabledAt(plugin, location, normalizeFlag(flagId));
    }

    @Override
    public boolean setRegionFlag(Plugin addonPlugin, String regionKey, String flagId, boolean enabled) {
        // Boolean shortcut over setRegionFlagDetailed: true only for an APPLIED-style success.
        return setRegionFlagDetailed(addonPlugin, regionKey, flagId, enabled).success();
    }

    @Override
    public Set<String> getWorldFlagIds() {
        return immutableSet(SourceFixSupport.getWorldFlagIdsForApi());
    }

    @Override
    public Map<String, Boolean> getWorldFlagStates(World world) {
        // An off-thread call or a null world returns an empty map, like the region reads.
        return world == null || !Bukkit.isPrimaryThread()
            ? Map.of() : immutableBooleanMap(SourceFixSupport.getWorldFlagStatesForApi(plugin, world));
    }

    @Override
    public boolean isWorldFlagEnabled(World world, String flagId) {
        // All guards short-circuit to false before SourceFixSupport is called.
        return world != null && flagId != null && Bukkit.isPrimaryThread()
            && SourceFixSupport.worldFlagEnabledForApi(plugin, world, normalizeFlag(flagId));
    }

    @Override
    public boolean setWorldFlag(Plugin addonPlugin, String worldName, String flagId, boolean enabled) {
        // Boolean shortcut over setWorldFlagDetailed.
        return setWorldFlagDetailed(addonPlugin, worldName, flagId, enabled).success();
    }

    @Override
    public RegionSnapshot getRegionSnapshot(Location location) {
        long capturedAt = System.currentTimeMillis();
        if (!isReady()) {
            return new RegionSnapshot(SnapshotStatus.API_NOT_READY, "OmniPanel API is not ready.",
                "", 0, 0, 0, Set.of(), Map.of(), capturedAt);
        }
        // The null check comes before the thread check so that a WRONG_THREAD snapshot can include
        // the world name and block coordinates.
        if (location == null || location.getWorld() == null) {
            return new RegionSnapshot(SnapshotStatus.INVALID_TARGET, "Location and world are required.",
                "", 0, 0, 0, Set.of(), Map.of(), capturedAt);
        }
        if (!Bukkit.isPrimaryThread()) {
            return new RegionSnapshot(SnapshotStatus.WRONG_THREAD, "Use getRegionSnapshotAsync off the server thread.",
                location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                Set.of(), Map.of(), capturedAt);
        }
        // getRegionsAt and getRegionFlagStates check the thread again, which is already known to
        // pass here. Any RuntimeException they throw becomes a FAILED snapshot instead of reaching
        // the caller.
        try {
            return new RegionSnapshot(SnapshotStatus.OK, "", location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                getRegionsAt(location), getRegionFlagStates(location), capturedAt);
        } catch (RuntimeException ex) {
            // safeMessage falls back to the exception's class name when the exception has no
            // usable message.
            return new RegionSnapshot(SnapshotStatus.FAILED, safeMessage(ex), location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(), Set.of(), Map.of(), capturedAt);
        }
    }

    @Override
    public WorldSnapshot getWorldSnapshot(World world) {
        long capturedAt = System.currentTimeMillis();
        // Same check order as the region snapshot: readiness, target, then thread.
        if (!isReady()) {
            return new WorldSnapshot(SnapshotStatus.API_NOT_READY, "OmniPanel API is not ready.",
                "", null, Map.of(), capturedAt);
        }
        if (world == null) {
            return new WorldSnapshot(SnapshotStatus.INVALID_TARGET, "World is required.", "", null, Map.of(), capturedAt);
        }
        if (!Bukkit.isPrimaryThread()) {
            // The wrong-thread snapshot still reports the world's name and UID.
            return new WorldSnapshot(SnapshotStatus.WRONG_THREAD, "Use getWorldSnapshotAsync off the server thread.",
                world.getName(), world.getUID(), Map.of(), capturedAt);
        }
        // An exception while reading flags becomes a FAILED snapshot.
        try {
            return new WorldSnapshot(SnapshotStatus.OK, "", world.getName(), world.getUID(),
                getWorldFlagStates(world), capturedAt);
        } catch (RuntimeException ex) {
            return new WorldSnapshot(SnapshotStatus.FAILED, safeMessage(ex), world.getName(), world.getUID(), Map.of(), capturedAt);
        }
    }

    @Override
    public MutationResult setRegionFlagDetailed(Plugin addonPlugin, String regionKey, String flagId, boolean enabled) {
        // Region keys are only trimmed, not lower-cased, so case is kept as given.
        String target = normalizeTarget(regionKey);
        String flag = normalizeFlag(flagId);
        // The supported flag ids are read again on every write, so the validation follows the
        // current region subsystem.
        MutationResult failure = validateMutation(addonPlugin, "region", target, flag, enabled,
            "region-write", getRegionFlagIds());
        if (failure != null) {
            return failure;
        }
        // Existence is checked only after validation passes, so a bad flag or an unauthorized
        // caller is reported before a missing region.
        if (!SourceFixSupport.regionExistsForApi(plugin, target)) {
            return mutation(MutationStatus.TARGET_NOT_FOUND, "region", target, flag, enabled,
                "Region does not exist or the supplied display name is ambiguous.");
        }
        boolean success = SourceFixSupport.setRegionFlagForApi(plugin, target, flag, enabled);
        MutationResult result = mutation(success ? MutationStatus.APPLIED : MutationStatus.FAILED,
            "region", target, flag, enabled, success ? "Region flag updated." : "The region subsystem rejected the update.");
        // auditMutation logs only successful results, so failures are never logged.
        auditMutation(addonPlugin, result);
        return result;
    }

    @Override
    public MutationResult setWorldFlagDetailed(Plugin addonPlugin, String worldName, String flagId, boolean enabled) {
        // A null world name becomes "", which validTarget then rejects as INVALID_TARGET.
        String target = worldName == null ? "" : worldName.trim();
        String flag = normalizeFlag(flagId);
        MutationResult failure = validateMutation(addonPlugin, "world", target, flag, enabled,
            "world-flag-write", getWorldFlagIds());
        if (failure != null) {
            return failure;
        }
        // Looked up by name among loaded worlds; an unloaded world counts as not found.
        World world = Bukkit.getWorld(target);
        if (world == null) {
            return mutation(MutationStatus.TARGET_NOT_FOUND, "world", target, flag, enabled, "World is not loaded or does not exist.");
        }
        // The name returned by the loaded World is used for both the write and the result.
        String resolvedWorld = world.getName();
        boolean success = SourceFixSupport.setWorldFlagForApi(plugin, resolvedWorld, flag, enabled);
        MutationResult result = mutation(success ? MutationStatus.APPLIED : MutationStatus.FAILED,
            "world", resolvedWorld, flag, enabled, success ? "World flag updated." : "The world subsystem rejected the update.");
        auditMutation(addonPlugin, result);
        return result;
    }

    @Override
    public CompletableFuture<RegionSnapshot> getRegionSnapshotAsync(Location location) {
        if (location == null) {
            // A null location completes at once with whatever the synchronous checks return,
            // without scheduling a task.
            return CompletableFuture.completedFuture(getRegionSnapshot(null));
        }
        // Cloned so that changes the caller makes to its Location after this call do not affect
        // the values read later on the server thread.
        Location copy = location.clone();
        return onMainThread(() -> getRegionSnapshot(copy));
    }

    @Override
    public CompletableFuture<WorldSnapshot> getWorldSnapshotAsync(World world) {
        // The World is passed as it is; only Location arguments are cloned.
        return onMainThread(() -> getWorldSnapshot(world));
    }

    @Override
    public CompletableFuture<MutationResult> setRegionFlagAsync(Plugin addonPlugin, String regionKey, String flagId, boolean enabled) {
        return onMainThread(() -> setRegionFlagDetailed(addonPlugin, regionKey, flagId, enabled));
    }

    @Override
    public CompletableFuture<MutationResult> setWorldFlagAsync(Plugin addonPlugin, String worldName, String flagId, boolean enabled) {
        return onMainThread(() -> setWorldFlagDetailed(addonPlugin, worldName, flagId, enabled));
    }

    @Override
    public RegionBoundarySnapshot getRegionBoundary(String regionKey) {
        long capturedAt = System.currentTimeMillis();
        if (!isReady()) {
            return emptyRegionBoundary(SnapshotStatus.API_NOT_READY, "OmniPanel API is not ready.", regionKey, capturedAt);
        }
        if (!Bukkit.isPrimaryThread()) {
            return emptyRegionBoundary(SnapshotStatus.WRONG_THREAD, "Use getRegionBoundaryAsync off the server thread.", regionKey, capturedAt);
        }
        // SourceFixSupport returns an untyped map. Its status entry decides the outcome, and a
        // missing or blank status counts as FAILED.
        Map<String, Object> raw = SourceFixSupport.getRegionBoundaryForApi(plugin, regionKey);
        String status = text(raw.get("status"), "FAILED");
        if (!"OK".equals(status)) {
            // Only TARGET_NOT_FOUND maps to INVALID_TARGET; every other status that is not OK
            // becomes FAILED.
            SnapshotStatus error = "TARGET_NOT_FOUND".equals(status)
                ? SnapshotStatus.INVALID_TARGET : SnapshotStatus.FAILED;
            return emptyRegionBoundary(error, text(raw.get("message"), "Region was not found or could not be decoded."), regionKey, capturedAt);
        }
        // A missing or non-numeric bound becomes 0. regionId falls back to the key that was passed
        // in, and the volume is read as a long.
        return new RegionBoundarySnapshot(SnapshotStatus.OK, "",
            text(raw.get("regionId"), regionKey == null ? "" : regionKey),
            text(raw.get("name"), ""),
            text(raw.get("worldName"), ""),
            integer(raw.get("minX")), integer(raw.get("minY")), integer(raw.get("minZ")),
            integer(raw.get("maxX")), integer(raw.get("maxY")), integer(raw.get("maxZ")),
            integer(raw.get("width")), integer(raw.get("height")), integer(raw.get("depth")),
            number(raw.get("volume"), 0L), integer(raw.get("priority")), capturedAt);
    }

    @Override
    public RegionAuditResult auditRegion(String regionKey) {
        long capturedAt = System.currentTimeMillis();
        if (!isReady()) {
            // Even the not-ready result carries an empty boundary and a one-entry issue list, so
            // callers never get null fields.
            return new RegionAuditResult(SnapshotStatus.API_NOT_READY, "OmniPanel API is not ready.",
                emptyRegionBoundary(SnapshotStatus.API_NOT_READY, "OmniPanel API is not ready.", regionKey, capturedAt),
                false, Map.of(), java.util.List.of("API is not ready."), capturedAt);
        }
        if (!Bukkit.isPrimaryThread()) {
            return new RegionAuditResult(SnapshotStatus.WRONG_THREAD, "Use auditRegionAsync off the server thread.",
                emptyRegionBoundary(SnapshotStatus.WRONG_THREAD, "Wrong thread.", regionKey, capturedAt),
                false, Map.of(), java.util.List.of("Synchronous audit was called off the server thread."), capturedAt);
        }
        // The audit data and the boundary are fetched separately. healthy, flags and issues come
        // from the audit map, while the status follows the boundary lookup.
        Map<String, Object> raw = SourceFixSupport.auditRegionForApi(plugin, regionKey);
        RegionBoundarySnapshot boundary = getRegionBoundary(regionKey);
        Map<String, Boolean> flags = booleanMap(raw.get("flags"));
        java.util.List<String> issues = stringList(raw.get("issues"));
        // Only a real Boolean true counts as healthy; a missing or non-Boolean entry gives false.
        boolean healthy = Boolean.TRUE.equals(raw.get("healthy"));
        // A region whose boundary reads OK but whose audit reports issues still gets status OK,
        // with the message "Region audit found issues.".
        SnapshotStatus status = boundary.successful() ? SnapshotStatus.OK : boundary.status();
        return new RegionAuditResult(status, healthy ? "Region audit passed." : "Region audit found issues.",
            boundary, healthy, flags, issues, capturedAt);
    }

    @Override
    public boolean previewRegionBoundary(Plugin addonPlugin, Player player, String regionKey) {
        // Every refusal returns false without giving a reason.
        if (!isReady() || !Bukkit.isPrimaryThread() || player == null) {
            return false;
        }
        // Previewing needs the region-preview capability, or the host plugin as the caller.
        MutationStatus failure = authorizationFailure(addonPlugin, "region-preview");
        if (failure != null) {
            return false;
        }
        return SourceFixSupport.previewRegionBoundaryForApi(plugin, player, regionKey);
    }

    @Override
    public CompletableFuture<RegionBoundarySnapshot> getRegionBoundaryAsync(String regionKey) {
        return onMainThread(() -> getRegionBoundary(regionKey));
    }

    @Override
    public CompletableFuture<RegionAuditResult> auditRegionAsync(String regionKey) {
        return onMainThread(() -> auditRegion(regionKey));
    }

    @Override
    public CompletableFuture<Boolean> previewRegionBoundaryAsync(Plugin addonPlugin, Player player, String regionKey) {
        return onMainThread(() -> previewRegionBoundary(addonPlugin, player, regionKey));
    }


    @Override
    public Set<String> getRtpDestinationIds() {
        // Fixed ids; resolveRtpWorld accepts only these.
        return Set.of("overworld", "nether", "end");
    }

    @Override
    public Optional<World> resolveRtpWorld(String destinationId) {
        if (!Bukkit.isPrimaryThread()) {
            return Optional.empty();
        }
        // A null id means "overworld". Ids are trimmed and lower-cased, so " Nether " resolves to
        // "nether".
        String key = destinationId == null ? "overworld" : destinationId.trim().toLowerCase(Locale.ROOT);
        if (!getRtpDestinationIds().contains(key)) {
            return Optional.empty();
        }
        // Default world names used when the config does not set rtp.worlds.<id>.
        String def = switch (key) {
            case "nether" -> "world_nether";
            case "end" -> "world_the_end";
            default -> "world";
        };
        // If the configured world is not loaded, Bukkit.getWorld gives null and the result is
        // empty.
        String configured = plugin.getConfig().getString("rtp.worlds." + key, def);
        return Optional.ofNullable(configured == null ? null : Bukkit.getWorld(configured));
    }

    @Override
    public RtpWorldBorderSnapshot getRtpWorldBorderSnapshot(World world) {
        long capturedAt = System.currentTimeMillis();
        if (!isReady()) {
            return emptyRtpBorder(SnapshotStatus.API_NOT_READY, "OmniPanel API is not ready.", world, capturedAt);
        }
        if (world == null) {
            return emptyRtpBorder(SnapshotStatus.INVALID_TARGET, "World is required.", null, capturedAt);
        }
        if (!Bukkit.isPrimaryThread()) {
            return emptyRtpBorder(SnapshotStatus.WRONG_THREAD, "Use getRtpWorldBorderSnapshotAsync off the server thread.", world, capturedAt);
        }
        Map<String, Object> raw = OmniPanelFixBridge.getRtpWorldBorderSnapshot(plugin, world);
        // String.valueOf turns a missing status into "null", so anything other than the exact
        // string "OK" is FAILED.
        SnapshotStatus status = "OK".equals(String.valueOf(raw.get("status"))) ? SnapshotStatus.OK : SnapshotStatus.FAILED;
        // Numeric fields default to 0 and enforced to false. The capture time comes from the
        // bridge when it is numeric, otherwise from the local clock.
        return new RtpWorldBorderSnapshot(status, status == SnapshotStatus.OK ? "" : "Unable to read the world border.",
            text(raw.get("worldName"), world.getName()), bool(raw.get("enforced")),
            decimal(raw.get("centerX")), decimal(raw.get("centerZ")), decimal(raw.get("size")),
            decimal(raw.get("safetyBuffer")), decimal(raw.get("minX")), decimal(raw.get("maxX")),
            decimal(raw.get("minZ")), decimal(raw.get("maxZ")), number(raw.get("capturedAt"), capturedAt));
    }

    @Override
    public RtpDestinationResult validateRtpDestination(Location destination) {
        // The buffer is read from config with a default of 64 and clamped to at least 0, so a
        // configured -10 becomes 0.
        return validateRtpDestination(destination, Math.max(0, plugin.getConfig().getInt("rtp.near-region-buffer", 64)));
    }

    @Override
    public RtpDestinationResult validateRtpDestination(Location destination, int regionSafetyBuffer) {
        long capturedAt = System.currentTimeMillis();
        if (!isReady()) {
            return rtpResult(RtpDestinationStatus.API_NOT_READY, "OmniPanel API is not ready.", destination, Set.of(), null, capturedAt);
        }
        if (destination == null || destination.getWorld() == null) {
            return rtpResult(RtpDestinationStatus.INVALID_LOCATION, "Location and world are required.", destination, Set.of(), null, capturedAt);
        }
        if (!Bukkit.isPrimaryThread()) {
            return rtpResult(RtpDestinationStatus.WRONG_THREAD, "Use validateRtpDestinationAsync off the server thread.", destination, Set.of(), null, capturedAt);
        }
        // The regions and the border are gathered only for the report. The verdict comes from the
        // bridge call below.
        Set<String> regions = immutableSet(SourceFixSupport.getRegionKeysForApi(plugin, destination));
        RtpWorldBorderSnapshot border = getRtpWorldBorderSnapshot(destination.getWorld());
        // Clamped again here because callers can pass a negative buffer to this overload directly.
        String status = OmniPanelFixBridge.validateRtpDestination(plugin, destination, Math.max(0, regionSafetyBuffer));
        RtpDestinationStatus parsed;
        // A status name that matches no constant becomes FAILED instead of throwing to the caller.
        try {
            parsed = RtpDestinationStatus.valueOf(status);
        } catch (IllegalArgumentException ex) {
            parsed = RtpDestinationStatus.FAILED;
        }
        // The message comes from the parsed status, not from the bridge.
        return rtpResult(parsed, rtpMessage(parsed), destination, regions, border, capturedAt);
    }

    @Override
    public CompletableFuture<RtpWorldBorderSnapshot> getRtpWorldBorderSnapshotAsync(World world) {
        return onMainThread(() -> getRtpWorldBorderSnapshot(world));
    }

    @Override
    public CompletableFuture<RtpDestinationResult> validateRtpDestinationAsync(Location destination, int regionSafetyBuffer) {
        if (destination == null) {
            // A null destination completes at once through the synchronous checks, without
            // scheduling.
            return CompletableFuture.completedFuture(validateRtpDestination(null, regionSafetyBuffer));
        }
        // Cloned for the same reason as in getRegionSnapshotAsync.
        Location copy = destination.clone();
        return onMainThread(() -> validateRtpDestination(copy, regionSafetyBuffer));
    }

    @Override
    public boolean publishAlert(Plugin addonPlugin, AlertSeverity severity, String title,
                                String summary, String actionCommand) {
        // Only the addon is null-checked here; the remaining arguments go to the runtime.
        return addonPlugin != null && OmniPanelAddonRuntime.publishAlert(
            addonPlugin, severity, title, actionCommand, summary);
    }


    /**
     * Zero-filled border with enforced false, used for every early failure.
     */
    private static RtpWorldBorderSnapshot emptyRtpBorder(SnapshotStatus status, String message,
                                                         World world, long capturedAt) {
        return new RtpWorldBorderSnapshot(status, message, world == null ? "" : world.getName(),
            false, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, capturedAt);
    }

    private static RtpDestinationResult rtpResult(RtpDestinationStatus status, String message,
                                                  Location destination, Set<String> regions,
                                                  RtpWorldBorderSnapshot border, long capturedAt) {
        // Null-safe field extraction. An INVALID_LOCATION result therefore reports "" and zero
        // coordinates.
        String worldName = destination == null || destination.getWorld() == null ? "" : destination.getWorld().getName();
        int x = destination == null ? 0 : destination.getBlockX();
        int y = destination == null ? 0 : destination.getBlockY();
        int z = destination == null ? 0 : destination.getBlockZ();
        return new RtpDestinationResult(status, message, worldName, x, y, z, regions, border, capturedAt);
    }

    private static String rtpMessage(RtpDestinationStatus status) {
        // A switch expression over the enum with no default branch, so adding a new
        // RtpDestinationStatus constant fails to compile until it is given a message here.
        return switch (status) {
            case ALLOWED -> "Destination is safe for RTP.";
            case API_NOT_READY -> "OmniPanel API is not ready.";
            case INVALID_LOCATION -> "Location and world are required.";
            case WORLD_UNAVAILABLE -> "The destination world is unavailable.";
            case WRONG_THREAD -> "Use the async RTP API off the server thread.";
            case OUTSIDE_WORLD_BORDER -> "Destination is outside the active world border safety area.";
            case INSIDE_REGION -> "Destination is inside a protected OmniPanel region.";
            case NEAR_REGION -> "Destination is too close to a protected OmniPanel region.";
            case UNSAFE_SURFACE -> "Destination surface is unsafe for RTP.";
            case FAILED -> "RTP destination validation failed.";
        };
    }

    private static String text(Object value, String fallback) {
        // Any object is turned into a string, so 5 becomes "5", while null or whitespace gives the
        // fallback.
        String text = value == null ? "" : String.valueOf(value);
        return text.isBlank() ? fallback : text;
    }

    private static boolean bool(Object value) {
        // Only an actual Boolean true counts; the string "true" gives false.
        return value instanceof Boolean bool && bool;
    }

    private static double decimal(Object value) {
        // Accepts any Number, so Integer 7 becomes 7.0; anything that is not a Number gives 0.
        return value instanceof Number number ? number.doubleValue() : 0D;
    }

    private static long number(Object value, long fallback) {
        // longValue truncates, so 3.9 becomes 3; anything that is not a Number gives the fallback.
        return value instanceof Number number ? number.longValue() : fallback;
    }

    private static RegionBoundarySnapshot emptyRegionBoundary(SnapshotStatus status, String message,
                                                              String regionId, long capturedAt) {
        // Every numeric field is zero. Only status, message, the region id (or "" for null) and
        // the capture time carry information.
        return new RegionBoundarySnapshot(status, message, regionId == null ? "" : regionId,
            "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, 0, capturedAt);
    }

    private static int integer(Object value) {
        // intValue truncates, so 12.7 becomes 12; anything that is not a Number gives 0.
        return value instanceof Number number ? number.intValue() : 0;
    }

    private static Map<String, Boolean> booleanMap(Object value) {
        // Anything that is not a Map gives an empty map.
        if (!(value instanceof Map<?, ?> source)) {
            return Map.of();
        }
        Map<String, Boolean> output = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            // Entries with a null key or a non-Boolean value are dropped; keys are turned into
            // strings.
            if (entry.getKey() != null && entry.getValue() instanceof Boolean flag) {
                output.put(String.valueOf(entry.getKey()), flag);
            }
        }
        return Collections.unmodifiableMap(output);
    }

    private static java.util.List<String> stringList(Object value) {
        // Anything that is not an Iterable gives an empty list; null items are skipped and the
        // rest are turned into strings.
        if (!(value instanceof Iterable<?> source)) {
            return java.util.List.of();
        }
        java.util.List<String> output = new java.util.ArrayList<>();
        for (Object item : source) {
            if (item != null) {
                output.add(String.valueOf(item));
            }
        }
        return Collections.unmodifiableList(output);
    }

    private PresenceMutationResult validatePresenceMutation(Plugin addonPlugin, Player target) {
        // The view is fetched before any check so that even the early failures report the player's
        // current AFK and LIVE flags.
        PresenceSessionManager.PresenceView view = PresenceSessionManager.getPresence(plugin, target);
        // Checks run in the order readiness, thread, target, authorization, the same order used
        // for flag writes.
        if (!isReady()) {
            return presenceMutation(PresenceMutationStatus.API_NOT_READY, target, view, "OmniPanel API is not ready.");
        }
        if (!Bukkit.isPrimaryThread()) {
            return presenceMutation(PresenceMutationStatus.WRONG_THREAD, target, view,
                "Use the matching async presence API off the server thread.");
        }
        if (target == null) {
            return presenceMutation(PresenceMutationStatus.INVALID_TARGET, null, view, "Player is required.");
        }
        MutationStatus authorization = authorizationFailure(addonPlugin, "presence-write");
        if (authorization != null) {
            // Translates the authorization status into the presence status enum; any status not
            // listed becomes FAILED.
            PresenceMutationStatus status = switch (authorization) {
                case INVALID_CALLER -> PresenceMutationStatus.INVALID_CALLER;
                case ADDON_NOT_CONNECTED -> PresenceMutationStatus.ADDON_NOT_CONNECTED;
                case MISSING_CAPABILITY -> PresenceMutationStatus.MISSING_CAPABILITY;
                default -> PresenceMutationStatus.FAILED;
            };
            return presenceMutation(status, target, view, authorizationMessage(authorization, "presence-write"));
        }
        return null;
    }

    private static PresenceMutationResult presenceMutation(PresenceMutationStatus status, Player target,
                                                           PresenceSessionManager.PresenceView view, String message) {
        // The id and name come from the target when one is given, otherwise from the view, and
        // otherwise they are null and "".
        java.util.UUID playerId = target == null ? view == null ? null : view.playerId() : target.getUniqueId();
        String playerName = target == null ? view == null ? "" : view.playerName() : target.getName();
        boolean afk = view != null && view.afk();
        boolean live = view != null && view.live();
        return new PresenceMutationResult(status, playerId, playerName, afk, live, message, System.currentTimeMillis());
    }

    private MutationResult validateMutation(Plugin addonPlugin, String targetType, String target, String flag,
                                            boolean requestedValue, String capability, Set<String> supportedOperations) {
        // The order matters: readiness, thread, authorization, target shape, flag. An unauthorized
        // caller gets its authorization status before learning whether the target or flag is
        // valid.
        if (!isReady()) {
            return mutation(MutationStatus.API_NOT_READY, targetType, target, flag, requestedValue, "OmniPanel API is not ready.");
        }
        if (!Bukkit.isPrimaryThread()) {
            return mutation(MutationStatus.WRONG_THREAD, targetType, target, flag, requestedValue,
                "Use the matching async API method off the server thread.");
        }
        MutationStatus authorization = authorizationFailure(addonPlugin, capability);
        if (authorization != null) {
            return mutation(authorization, targetType, target, flag, requestedValue,
                authorizationMessage(authorization, capability));
        }
        // The target must pass validTarget; for example, "spawn area" fails because of the space.
        if (!validTarget(target)) {
            return mutation(MutationStatus.INVALID_TARGET, targetType, target, flag, requestedValue,
                "Target id must be 1-96 characters and contain only letters, numbers, _, -, ., or :.");
        }
        // The flag is compared after normalizeFlag, so it must match the supported ids in
        // lower-case, underscore form.
        if (flag.isBlank() || !supportedOperations.contains(flag)) {
            return mutation(MutationStatus.UNKNOWN_FLAG, targetType, target, flag, requestedValue,
                "Unknown flag. Read the supported flag ids before writing.");
        }
        return null;
    }

    private MutationStatus authorizationFailure(Plugin addonPlugin, String capability) {
        // A missing or disabled caller is rejected before any lookup.
        if (addonPlugin == null || !addonPlugin.isEnabled()) {
            return MutationStatus.INVALID_CALLER;
        }
        // The host plugin itself skips every capability check.
        if (addonPlugin == plugin) {
            return null;
        }
        // The runtime connection check and the snapshot lookup by name must both succeed for an
        // addon to count as connected.
        if (!OmniPanelAddonRuntime.isAddonConnected(addonPlugin)) {
            return MutationStatus.ADDON_NOT_CONNECTED;
        }
        Optional<AddonSnapshot> snapshot = getAddonSnapshot(addonPlugin);
        if (snapshot.isEmpty()) {
            return MutationStatus.ADDON_NOT_CONNECTED;
        }
        Set<String> capabilities = snapshot.get().capabilities();
        // Declared and required capabilities are both normalized, so a declared "Region-Write"
        // matches the required "region-write".
        String required = normalizeFlag(capability);
        // "*" and "omnipanel:*" grant every capability.
        boolean authorized = capabilities.stream()
            .map(OmniPanelServiceImpl::normalizeFlag)
            .anyMatch(value -> value.equals("*") || value.equals("omnipanel:*") || value.equals(required));
        if (authorized) {
            return null;
        }
        // Used only when the addon declared no capabilities at all and the config option is true;
        // its default is false.
        if (capabilities.isEmpty()
            && plugin.getConfig().getBoolean("api.security.allow-legacy-unscoped-writes", false)) {
            // Set.add returns true only the first time for a lower-cased name, so the warning is
            // logged once per addon name.
            if (WARNED_LEGACY_ADDONS.add(addonPlugin.getName().toLowerCase(Locale.ROOT))) {
                plugin.getLogger().warning("Legacy addon " + addonPlugin.getName()
                    + " performed an unscoped OmniPanel API write. Declare capability '"
                    + capability + "' before disabling api.security.allow-legacy-unscoped-writes.");
            }
            return null;
        }
        // The addon declared capabilities, but none of them matches the one required.
        return MutationStatus.MISSING_CAPABILITY;
    }

    private boolean runPlayerAction(java.util.function.Supplier<Boolean> action) {
        // On the server thread the action's own result is returned, with null treated as false,
        // and exceptions reach the caller.
        if (Bukkit.isPrimaryThread()) {
            return Boolean.TRUE.equals(action.get());
        }
        // Off the server thread the action is queued. Its result is discarded, and a
        // RuntimeException is logged rather than thrown.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                action.get();
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Queued OmniPanel API player action failed: " + safeMessage(ex));
            }
        });
        // Means only that the action was queued, not that it succeeded.
        return true;
    }

    private <T> CompletableFuture<T> onMainThread(java.util.function.Supplier<T> action) {
        // On the server thread the action runs at once, and an exception becomes a failed future
        // instead of being thrown.
        if (Bukkit.isPrimaryThread()) {
            try {
                return CompletableFuture.completedFuture(action.get());
            } catch (RuntimeException ex) {
                return CompletableFuture.failedFuture(ex);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        // From any other thread the future is completed inside the next scheduled tick, normally
        // or with the exception.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                result.complete(action.get());
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        });
        return result;
    }

    private void auditMutation(Plugin addonPlugin, MutationResult result) {
        // Logs only successful writes and only while api.security.audit-writes is true; it
        // defaults to true. addonPlugin is non-null here because validation has already passed.
        if (result.success() && plugin.getConfig().getBoolean("api.security.audit-writes", true)) {
            plugin.getLogger().info("API write by " + addonPlugin.getName() + ": "
                + result.targetType() + "=" + result.targetId() + ", flag=" + result.flagId()
                + ", value=" + result.requestedValue());
        }
    }

    private static MutationResult mutation(MutationStatus status, String targetType, String targetId,
                                           String flagId, boolean requestedValue, String message) {
        // Each result is timestamped when it is built.
        return new MutationResult(status, targetType, targetId, flagId, requestedValue, message, System.currentTimeMillis());
    }

    private static String authorizationMessage(MutationStatus status, String capability) {
        // Gives the messages for the three authorization failures; any other status gets a generic
        // refusal.
        return switch (status) {
            case INVALID_CALLER -> "The calling plugin is missing or disabled.";
            case ADDON_NOT_CONNECTED -> "Register the addon through OmniPanelServices.connect before writing.";
            case MISSING_CAPABILITY -> "The addon did not declare required capability '" + capability + "'.";
            default -> "The write was not authorized.";
        };
    }

    private static boolean validTarget(String target) {
        // 1 to 96 characters from letters, digits, _, ., : and -. For example, "spawn:main"
        // passes.
        return target != null && !target.isBlank() && target.length() <= 96
            && target.matches("[A-Za-z0-9_.:\\-]+");
    }

    private static String normalizeTarget(String target) {
        // Trims only and keeps case; null becomes "".
        return target == null ? "" : target.trim();
    }

    private static String normalizeFlag(String flag) {
        // Trims, lower-cases and turns hyphens into underscores, so " Region-Write " becomes
        // "region_write".
        return flag == null ? "" : flag.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private static String safeMessage(RuntimeException ex) {
        String message = ex.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank.
        return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
    }

    private static String cleanResourceId(String value) {
        if (value == null) {
            return "";
        }
        // Lower-cases, then replaces every character other than a-z, 0-9, _ and - with _. For
        // example, "Shop.Buy" becomes "shop_buy", while hyphens are kept.
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    private static String ownedResourceId(Plugin addonPlugin, String value) {
        // Joins the cleaned owner name and the cleaned id with a double underscore; a null owner
        // gives an empty prefix.
        return cleanResourceId(addonPlugin == null ? "" : addonPlugin.getName()) + "__" + cleanResourceId(value);
    }

    private static Set<String> immutableSet(Set<String> values) {
        // A null or empty input gives Set.of(); otherwise the values are copied in order and
        // wrapped as unmodifiable.
        return values == null || values.isEmpty()
            ? Set.of()
            : Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }

    private static Map<String, Boolean> immutableBooleanMap(Map<String, Boolean> values) {
        // Same copy rule for maps: null or empty gives Map.of(), otherwise an ordered unmodifiable
        // copy.
        return values == null || values.isEmpty()
            ? Map.of()
            : Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
