/*
 * Lets other plugins connect to OmniPanel, add buttons to its main control-center inventory,
 * register item-protection rules, publish alerts, and see their health on an in-game dashboard.
 * install registers this class as a listener, starts a periodic connection sweep, publishes the
 * OmniPanelService and adds the dashboard button. All state lives in static concurrent maps keyed
 * by cleaned ids; service calls change them and event handlers read them. When the main panel
 * opens, buttons are injected on a scheduled task and each player's slot-to-id map is stored so
 * clicks can be routed. Many paths do nothing until install has set the static plugin reference.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class OmniPanelAddonRuntime implements Listener {
    /**
     * Id of the built-in dashboard button. PanelButton.toItem checks for this id and renders live
     * connection counts instead of the usual lore.
     */
    private static final String INTERNAL_CONNECTIONS_BUTTON = "omnipanel__api_connections";
    /**
     * Checked by openApiConnections together with omnipanel.admin and omnipanel.owner, and set as
     * the dashboard button's own permission.
     */
    private static final String CONNECTIONS_PERMISSION = "omnipanel.api.connections";

    /**
     * Buttons by cleaned id. Owned buttons use "<ownerKey>__<id>", so two plugins with the same
     * local id do not collide. Buttons registered through the api-key methods use the bare cleaned
     * id under owner "legacy".
     */
    private static final Map<String, PanelButton> BUTTONS = new ConcurrentHashMap<>();
    /**
     * Keyed by ownerKey, the cleaned plugin name. Each entry keeps the Plugin instance, and
     * lookups compare it with ==, so a reloaded plugin with the same name counts as a different
     * connection.
     */
    private static final Map<String, AddonConnection> ADDONS = new ConcurrentHashMap<>();
    /**
     * Rules keyed by the scoped id from ownedId.
     */
    private static final Map<String, ProtectedItemRule> ITEM_RULES = new ConcurrentHashMap<>();
    /**
     * Per-owner callbacks that run once when disconnectAddon(owner, true) removes the list. The
     * lists are synchronized because they are appended to from whatever thread calls the API.
     */
    private static final Map<String, List<Runnable>> DISCONNECT_HANDLERS = new ConcurrentHashMap<>();
    /**
     * Per player, maps raw slot to button id for the main panel they currently have open. inject
     * fills it and closing an inventory clears it, and clicks use it to find which button was hit.
     */
    private static final Map<UUID, Map<Integer, String>> OPEN_SLOTS = new ConcurrentHashMap<>();
    /**
     * Serializes appends to alerts.log so lines written at the same time do not interleave.
     */
    private static final Object ALERT_LOCK = new Object();

    /**
     * Set by install. While it is null, refreshes, logging, alerts and dashboard opening all
     * return early.
     */
    private static volatile JavaPlugin plugin;
    /**
     * Guards the one-time listener and sweep-timer registration. It is reset when OmniPanel
     * disables, so the next install registers both again.
     */
    private static volatile boolean installed;
    /**
     * Created once and reused across reinstalls. onPluginDisable does not clear it.
     */
    private static volatile OmniPanelService service;

    private OmniPanelAddonRuntime() {
    }

    /**
     * Safe to call again: each call refreshes the plugin reference and config defaults and re-adds
     * the dashboard button. The listener and timer are added only while installed is false. The
     * service is registered again only when the ServicesManager has no registration for it.
     */
    public static synchronized void install(JavaPlugin omniPanel) {
        if (omniPanel == null) return;
        plugin = omniPanel;
        ensureDefaults(omniPanel);
        if (!installed) {
            installed = true;
            Bukkit.getPluginManager().registerEvents(new OmniPanelAddonRuntime(), omniPanel);
            // Floor of 20 ticks: a configured 5 becomes 20, and a missing key gives 200.
            long period = Math.max(20L, omniPanel.getConfig().getLong("api.connections.sweep-period-ticks", 200L));
            Bukkit.getScheduler().runTaskTimer(omniPanel, OmniPanelAddonRuntime::sweepConnections, period, period);
        }
        // The existing instance is kept. If no registration exists any more, that same instance is
        // registered again under the current plugin.
        if (service == null) {
            service = new OmniPanelServiceImpl(omniPanel);
            Bukkit.getServicesManager().register(OmniPanelService.class, service, omniPanel, ServicePriority.Highest);
        } else if (Bukkit.getServicesManager().getRegistration(OmniPanelService.class) == null) {
            Bukkit.getServicesManager().register(OmniPanelService.class, service, omniPanel, ServicePriority.Highest);
        }
        installConnectionsButton();
        omniPanel.getLogger().info("OmniPanel Developer API v4.6.0 ready: lifecycle registry, connection dashboard, item protection and region services enabled.");
    }

    public static OmniPanelService getService() {
        return service;
    }

    /**
     * True only after install has run and the service exists. installed becomes false again when
     * OmniPanel disables.
     */
    public static boolean isInstalled() {
        return installed && service != null;
    }

    /**
     * Rejects null, disabled or unnamed owners, a null descriptor and OmniPanel itself. compute
     * updates the map atomically. For a new key, or the same name held by a different Plugin
     * instance, it builds a fresh connection with a new connectedAt. Otherwise it keeps
     * connectedAt and resets the descriptor, status, detail and heartbeat.
     */
    static boolean registerAddon(Plugin owner, OmniPanelService.AddonDescriptor descriptor) {
        if (!validOwner(owner) || descriptor == null || isOmniPanel(owner)) return false;
        String key = ownerKey(owner);
        long now = System.currentTimeMillis();
        ADDONS.compute(key, (ignored, connection) -> {
            // Identity check: a reloaded plugin object with the same name replaces the old entry
            // instead of updating it.
            if (connection == null || connection.owner != owner) {
                return new AddonConnection(owner, descriptor, OmniPanelService.AddonStatus.HEALTHY, "Connected", now, now);
            }
            connection.descriptor = descriptor;
            connection.status = OmniPanelService.AddonStatus.HEALTHY;
            connection.detail = "Connected";
            connection.lastHeartbeat = now;
            return connection;
        });
        refreshConnectionsMenus();
        return true;
    }

    /**
     * Goes through ensureConnection, so a heartbeat from an unknown plugin connects it. Only
     * STARTING and DEGRADED are raised back to HEALTHY; any other status stays until
     * updateAddonStatus changes it. No menu refresh is scheduled here.
     */
    static boolean heartbeat(Plugin owner) {
        AddonConnection connection = ensureConnection(owner);
        if (connection == null) return false;
        connection.lastHeartbeat = System.currentTimeMillis();
        if (connection.status == OmniPanelService.AddonStatus.STARTING || connection.status == OmniPanelService.AddonStatus.DEGRADED) {
            connection.status = OmniPanelService.AddonStatus.HEALTHY;
            connection.detail = "Connected";
        }
        return true;
    }

    /**
     * Also auto-connects and counts as a heartbeat. A null detail is stored as "" and any other
     * detail is trimmed. A null status returns false without changing anything.
     */
    static boolean updateAddonStatus(Plugin owner, OmniPanelService.AddonStatus status, String detail) {
        AddonConnection connection = ensureConnection(owner);
        if (connection == null || status == null) return false;
        connection.status = status;
        connection.detail = detail == null ? "" : detail.trim();
        connection.lastHeartbeat = System.currentTimeMillis();
        refreshConnectionsMenus();
        return true;
    }

    static boolean disconnectAddon(Plugin owner) {
        return disconnectAddon(owner, true);
    }

    /**
     * The variant without handlers is used when the owner is found disabled or replaced, during
     * the sweep, item checks and clicks. Buttons are removed by owner name and rules by Plugin
     * identity. Returns true and refreshes both menu kinds only if a connection, button or rule
     * was actually removed.
     */
    private static boolean disconnectAddon(Plugin owner, boolean invokeHandlers) {
        if (owner == null) return false;
        String key = ownerKey(owner);
        AddonConnection connection = ADDONS.remove(key);
        if (invokeHandlers) {
            List<Runnable> handlers = DISCONNECT_HANDLERS.remove(key);
            if (handlers != null) {
                // The loop iterates a copy because the synchronized list is not locked during
                // iteration. A handler that throws is logged and the remaining handlers still run.
                for (Runnable handler : List.copyOf(handlers)) {
                    try {
                        handler.run();
                    } catch (RuntimeException exception) {
                        logWarning("API disconnect handler from " + owner.getName() + " failed: " + exception.getMessage());
                    }
                }
            }
        } else {
            DISCONNECT_HANDLERS.remove(key);
        }
        int buttonRemovals = unregisterOwnedButtons(owner);
        int ruleRemovals = unregisterAllProtectedItemRules(owner);
        // When the owner had nothing registered, the method returns false and schedules no
        // refresh.
        if (connection != null || buttonRemovals > 0 || ruleRemovals > 0) {
            refreshConnectionsMenus();
            refreshMainPanels();
            return true;
        }
        return false;
    }

    /**
     * True only when the stored connection belongs to this exact Plugin instance and that instance
     * is enabled.
     */
    static boolean isAddonConnected(Plugin owner) {
        if (!validOwner(owner)) return false;
        AddonConnection connection = ADDONS.get(ownerKey(owner));
        return connection != null && connection.owner == owner;
    }

    /**
     * Sorted with HEALTHY first, then by display name, then by plugin name, both case-insensitive.
     * The result is an unmodifiable map in that order, keyed by cleaned descriptor id.
     */
    static Map<String, OmniPanelService.AddonSnapshot> getConnectedAddons() {
        Map<String, OmniPanelService.AddonSnapshot> result = new LinkedHashMap<>();
        List<AddonConnection> addons = new ArrayList<>(ADDONS.values());
        addons.sort(Comparator
                .comparing((AddonConnection connection) -> connection.status == OmniPanelService.AddonStatus.HEALTHY ? 0 : 1)
                .thenComparing(connection -> connection.descriptor.displayName(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(connection -> connection.owner.getName(), String.CASE_INSENSITIVE_ORDER));
        Set<String> seenLabels = new HashSet<>();
        for (AddonConnection connection : addons) {
            String label = normalize(connection.descriptor.displayName());
            // Drops an addon whose normalized display name has already appeared, so "My Addon" and
            // "my-addon" keep only the first in sort order, which favours the healthy one. Blank
            // names are never deduplicated.
            if (!label.isBlank() && !seenLabels.add(label)) continue;
            String id = cleanId(connection.descriptor.id());
            // The id is prefixed when it is blank or already taken. For example, plugins Alpha and
            // Beta that both declare id "core" become "core" and "beta__core", and a blank id from
            // Beta becomes "beta__".
            if (id.isBlank() || result.containsKey(id)) id = ownerKey(connection.owner) + "__" + id;
            result.put(id, snapshot(connection));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Requires a connection, which ensureConnection creates if needed. Handlers accumulate, so
     * adding the same Runnable twice runs it twice.
     */
    static boolean registerDisconnectHandler(Plugin owner, Runnable handler) {
        if (handler == null || ensureConnection(owner) == null) return false;
        DISCONNECT_HANDLERS.computeIfAbsent(ownerKey(owner), ignored -> Collections.synchronizedList(new ArrayList<>())).add(handler);
        return true;
    }

    /**
     * Also used as the dashboard button's callback. Any one of the three permissions is enough; a
     * player without them gets a message and false.
     */
    static boolean openApiConnections(Player player) {
        if (player == null || plugin == null || !plugin.isEnabled()) return false;
        if (!player.hasPermission(CONNECTIONS_PERMISSION)
                && !player.hasPermission("omnipanel.admin")
                && !player.hasPermission("omnipanel.owner")) {
            player.sendMessage(color("&cYou do not have permission to view API connections."));
            return false;
        }
        openConnectionsPage(player, 0);
        return true;
    }

    /**
     * Returns the existing connection after touching lastHeartbeat, so every API call that passes
     * through here counts as a heartbeat. Otherwise it builds a descriptor from the plugin. If
     * fromPlugin throws, it returns null and registers nothing. OmniPanel itself never gets a
     * connection.
     */
    private static AddonConnection ensureConnection(Plugin owner) {
        if (!validOwner(owner) || isOmniPanel(owner)) return null;
        String key = ownerKey(owner);
        AddonConnection existing = ADDONS.get(key);
        if (existing != null && existing.owner == owner) {
            existing.lastHeartbeat = System.currentTimeMillis();
            return existing;
        }
        OmniPanelService.AddonDescriptor descriptor;
        try {
            descriptor = OmniPanelService.AddonDescriptor.fromPlugin(owner);
        } catch (RuntimeException ignored) {
            return null;
        }
        return registerAddon(owner, descriptor) ? ADDONS.get(key) : null;
    }

    private static boolean validOwner(Plugin owner) {
        return owner != null && owner.isEnabled() && owner.getName() != null && !owner.getName().isBlank();
    }

    private static boolean isOmniPanel(Plugin owner) {
        return plugin != null && owner == plugin;
    }

    /**
     * Runs on the timer and from the dashboard Refresh button. A connection is dropped, without
     * running its handlers, when its plugin name is no longer registered, now maps to another
     * instance, or is disabled.
     */
    private static void sweepConnections() {
        JavaPlugin omniPanel = plugin;
        if (omniPanel == null || !omniPanel.isEnabled()) return;
        long now = System.currentTimeMillis();
        boolean heartbeatRequired = omniPanel.getConfig().getBoolean("api.connections.require-heartbeat", false);
        // Floor of 30 seconds: a configured 10000 becomes 30000. The default of 300000 is five
        // minutes.
        long timeout = Math.max(30_000L, omniPanel.getConfig().getLong("api.connections.heartbeat-timeout-millis", 300_000L));
        for (AddonConnection connection : new ArrayList<>(ADDONS.values())) {
            Plugin currentOwner = Bukkit.getPluginManager().getPlugin(connection.owner.getName());
            if (currentOwner == null || currentOwner != connection.owner || !currentOwner.isEnabled()) {
                disconnectAddon(connection.owner, false);
                continue;
            }
            // Only HEALTHY connections are demoted, and only when require-heartbeat is on. The
            // next heartbeat raises a DEGRADED connection back to HEALTHY.
            if (heartbeatRequired && now - connection.lastHeartbeat > timeout && connection.status == OmniPanelService.AddonStatus.HEALTHY) {
                connection.status = OmniPanelService.AddonStatus.DEGRADED;
                connection.detail = "Heartbeat overdue";
            }
        }
        refreshConnectionsMenus();
    }

    /**
     * Api-key entry point: the key is checked by OmniPanelDeveloperAPI, then the button is
     * registered under owner "legacy" with a bare cleaned id.
     */
    public static boolean registerPanelButton(String apiKey, String id, String displayName, String materialName, String permission, String command, String... searchTerms) {
        if (!OmniPanelDeveloperAPI.verifyApiKey(apiKey)) return false;
        return registerTrustedPanelButton(id, displayName, materialName, permission, command, searchTerms);
    }

    /**
     * Fills in a generic description, no preferred slot (-1), priority 0 and no callback, so the
     * command must be non-blank for registration to succeed.
     */
    static boolean registerTrustedPanelButton(String id, String displayName, String materialName, String permission, String command, String... searchTerms) {
        return registerTrustedPanelButtonAdvanced(id, displayName, materialName, permission, command, "External plugin panel addon.", -1, 0, null, searchTerms);
    }

    public static boolean registerPanelButtonAdvanced(String apiKey, String id, String displayName, String materialName, String permission, String command, String description, int preferredSlot, int priority, String... searchTerms) {
        if (!OmniPanelDeveloperAPI.verifyApiKey(apiKey)) return false;
        return registerTrustedPanelButtonAdvanced(id, displayName, materialName, permission, command, description, preferredSlot, priority, null, searchTerms);
    }

    public static boolean registerCallbackPanelButton(
            String apiKey,
            String id,
            String displayName,
            String materialName,
            String permission,
            OmniPanelDeveloperAPI.PanelButtonHandler handler,
            String description,
            int preferredSlot,
            int priority,
            String... searchTerms) {
        // The handler is required because the command passed on is empty. registerInternal accepts
        // an empty command only when a callback is present.
        if (!OmniPanelDeveloperAPI.verifyApiKey(apiKey) || handler == null) return false;
        return registerTrustedPanelButtonAdvanced(id, displayName, materialName, permission, "", description, preferredSlot, priority, handler, searchTerms);
    }

    /**
     * Adapts the handler to a Consumer. An unknown material name falls back to NETHER_STAR, and a
     * null description or null term array becomes an empty list.
     */
    static boolean registerTrustedPanelButtonAdvanced(String id, String displayName, String materialName, String permission, String command, String description, int preferredSlot, int priority, OmniPanelDeveloperAPI.PanelButtonHandler handler, String... searchTerms) {
        Consumer<Player> callback = handler == null ? null : handler::onClick;
        return registerInternal("legacy", cleanId(id), displayName, parseMaterial(materialName), permission, command, false, description == null ? List.of() : List.of(description), preferredSlot, priority, callback, searchTerms == null ? List.of() : Arrays.asList(searchTerms));
    }

    /**
     * Removes whatever button has that exact cleaned id, whichever owner it has. No panels are
     * refreshed.
     */
    public static boolean unregisterPanelButton(String apiKey, String id) {
        if (!OmniPanelDeveloperAPI.verifyApiKey(apiKey)) return false;
        return BUTTONS.remove(cleanId(id)) != null;
    }

    /**
     * A null or blank prefix cleans to "" and removes every button, including the dashboard
     * button. A prefix such as "My Addon" is cleaned to "my_addon" before matching.
     */
    public static int unregisterPanelButtonsByPrefix(String apiKey, String idPrefix) {
        if (!OmniPanelDeveloperAPI.verifyApiKey(apiKey)) return 0;
        String cleanPrefix = cleanId(idPrefix);
        int removed = 0;
        for (String key : new ArrayList<>(BUTTONS.keySet())) {
            if (cleanPrefix.isEmpty() || key.startsWith(cleanPrefix)) {
                BUTTONS.remove(key);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Returns a sorted, mutable copy of the current ids.
     */
    public static List<String> getPanelButtonIds(String apiKey) {
        if (!OmniPanelDeveloperAPI.verifyApiKey(apiKey)) return Collections.emptyList();
        List<String> ids = new ArrayList<>(BUTTONS.keySet());
        Collections.sort(ids);
        return ids;
    }

    /**
     * The query is normalized, then compared against each normalized term as a substring. An empty
     * query returns every id.
     */
    public static List<String> findPanelButtonIds(String apiKey, String query) {
        if (!OmniPanelDeveloperAPI.verifyApiKey(apiKey)) return Collections.emptyList();
        String normalizedQuery = normalize(query);
        List<String> result = new ArrayList<>();
        for (PanelButton button : BUTTONS.values()) {
            if (normalizedQuery.isEmpty() || button.matches(normalizedQuery)) result.add(button.id);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Auto-connects the owner, scopes the id as "<ownerKey>__<id>" and records the owner by plugin
     * name, not cleaned. Refreshes main panels and dashboards whether or not registration
     * succeeded.
     */
    static boolean registerOwnedCallback(Plugin owner, OmniPanelService.PanelButton descriptor, OmniPanelService.PanelClickHandler handler) {
        if (ensureConnection(owner) == null) return false;
        String scopedId = ownedId(owner, descriptor.id());
        boolean result = registerInternal(owner.getName(), scopedId, descriptor.displayName(), descriptor.icon(), descriptor.permission(), "", false, descriptor.description(), descriptor.preferredSlot(), descriptor.priority(), handler::onClick, descriptor.searchTerms());
        refreshMainPanels();
        refreshConnectionsMenus();
        return result;
    }

    /**
     * Same as registerOwnedCallback, but the button runs a command. The console flag decides
     * whether the console sender dispatches it.
     */
    static boolean registerOwnedCommand(Plugin owner, OmniPanelService.PanelButton descriptor, String command, boolean console) {
        if (ensureConnection(owner) == null) return false;
        String scopedId = ownedId(owner, descriptor.id());
        boolean result = registerInternal(owner.getName(), scopedId, descriptor.displayName(), descriptor.icon(), descriptor.permission(), command, console, descriptor.description(), descriptor.preferredSlot(), descriptor.priority(), null, descriptor.searchTerms());
        refreshMainPanels();
        refreshConnectionsMenus();
        return result;
    }

    /**
     * Looks the button up by the scoped id, so it removes only this owner's button. Refreshes run
     * only when something was removed.
     */
    static boolean unregisterOwnedButton(Plugin owner, String id) {
        boolean removed = owner != null && BUTTONS.remove(ownedId(owner, id)) != null;
        if (removed) {
            refreshMainPanels();
            refreshConnectionsMenus();
        }
        return removed;
    }

    /**
     * Matches the owner name case-insensitively. It schedules no refresh; disconnectAddon does
     * that after calling it.
     */
    static int unregisterOwnedButtons(Plugin owner) {
        if (owner == null) return 0;
        String ownerName = owner.getName();
        int removed = 0;
        for (PanelButton button : new ArrayList<>(BUTTONS.values())) {
            if (button.owner.equalsIgnoreCase(ownerName)) {
                BUTTONS.remove(button.id);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Returns full scoped ids including the owner prefix, unlike getProtectedItemRuleIds, which
     * strips it.
     */
    static Set<String> getOwnedButtonIds(Plugin owner) {
        if (owner == null) return Collections.emptySet();
        Set<String> result = new LinkedHashSet<>();
        for (PanelButton button : BUTTONS.values()) {
            if (button.owner.equalsIgnoreCase(owner.getName())) result.add(button.id);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Auto-connects the owner. A rule with the same scoped id is silently replaced.
     */
    static boolean registerProtectedItemRule(Plugin owner, String id, OmniPanelService.ItemProtectionHandler handler) {
        if (handler == null || ensureConnection(owner) == null) return false;
        String scopedId = ownedId(owner, id);
        ITEM_RULES.put(scopedId, new ProtectedItemRule(scopedId, owner, handler));
        refreshConnectionsMenus();
        return true;
    }

    static boolean unregisterProtectedItemRule(Plugin owner, String id) {
        boolean removed = owner != null && ITEM_RULES.remove(ownedId(owner, id)) != null;
        if (removed) refreshConnectionsMenus();
        return removed;
    }

    /**
     * Matches by Plugin identity, so rules left by an older instance with the same name are not
     * removed here.
     */
    static int unregisterAllProtectedItemRules(Plugin owner) {
        if (owner == null) return 0;
        int removed = 0;
        for (ProtectedItemRule rule : new ArrayList<>(ITEM_RULES.values())) {
            if (rule.owner == owner) {
                ITEM_RULES.remove(rule.id);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Matches by key prefix, so rules from any instance with this name are listed. The prefix is
     * stripped: plugin "Shop" with rule "Keys" is stored as "shop__keys" and returned as "keys".
     */
    static Set<String> getProtectedItemRuleIds(Plugin owner) {
        if (owner == null) return Collections.emptySet();
        Set<String> result = new LinkedHashSet<>();
        String prefix = ownerKey(owner) + "__";
        for (String ruleId : ITEM_RULES.keySet()) {
            if (ruleId.startsWith(prefix)) result.add(ruleId.substring(prefix.length()));
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns true as soon as any rule says the item is protected; null or air is never protected.
     * A rule whose owner is no longer valid causes that owner to be disconnected without handlers,
     * and the rule is skipped.
     */
    static boolean isProtectedItem(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return false;
        for (ProtectedItemRule rule : new ArrayList<>(ITEM_RULES.values())) {
            if (!validOwner(rule.owner)) {
                disconnectAddon(rule.owner, false);
                continue;
            }
            try {
                // Each rule gets its own clone, so a handler that changes the stack affects
                // neither the caller nor later rules.
                ItemStack safeCopy = stack.clone();
                if (rule.handler.isProtected(safeCopy)) return true;
            } catch (RuntimeException exception) {
                // A throwing rule marks its owner DEGRADED and is logged, then the remaining rules
                // are still checked.
                updateAddonStatus(rule.owner, OmniPanelService.AddonStatus.DEGRADED, "Item rule " + rule.id + " failed: " + exception.getClass().getSimpleName());
                logWarning("Protected-item rule " + rule.id + " failed: " + exception.getMessage());
            }
        }
        return false;
    }

    /**
     * Accepts any object; null or anything that is not an ItemStack gives false.
     */
    static boolean isProtectedItemForRuntime(Object stack) {
        return stack instanceof ItemStack itemStack && isProtectedItem(itemStack);
    }

    /**
     * Appends one pipe-separated key=value line to alerts.log in OmniPanel's data folder. For
     * example, a null type and context "spawn" give
     * "level=info|type=external_api|actor=Shop|target=spawn|message=...". The ensureConnection
     * result is ignored, so an owner that cannot connect can still write. Returns false after
     * logging if the write fails.
     */
    static boolean publishAlert(Plugin owner, OmniPanelService.AlertSeverity severity, String type, String context, String message) {
        JavaPlugin omniPanel = plugin;
        if (omniPanel == null || owner == null || message == null || message.isBlank()) return false;
        ensureConnection(owner);
        // A null severity is written as "info", and any other severity as its lowercase enum name.
        String line = "level=" + (severity == null ? "info" : severity.name().toLowerCase(Locale.ROOT))
                + "|type=" + safeField(type, "external_api")
                + "|actor=" + safeField(owner.getName(), "PLUGIN")
                + "|target=" + safeField(context, "")
                + "|message=" + safeField(message, "External plugin alert");
        File file = new File(omniPanel.getDataFolder(), "alerts.log");
        // Directory creation and append both happen under the lock, so each line is written whole.
        synchronized (ALERT_LOCK) {
            try {
                File parent = file.getParentFile();
                if (parent != null) Files.createDirectories(parent.toPath());
                Files.writeString(file.toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return true;
            } catch (IOException exception) {
                omniPanel.getLogger().warning("Could not write external API alert from " + owner.getName() + ": " + exception.getMessage());
                return false;
            }
        }
    }

    /**
     * Rejects an empty cleaned id, and a button with neither a callback nor a non-blank command.
     * Search terms are the id, the plain display name, the description lines and the extra terms.
     * A blank display name becomes "&b<id>". Null owner, icon and permission get defaults before
     * the button is built.
     */
    private static boolean registerInternal(String owner, String id, String displayName, Material icon, String permission, String command, boolean consoleCommand, List<String> description, int preferredSlot, int priority, Consumer<Player> callback, List<String> extraTerms) {
        String cleanId = cleanId(id);
        if (cleanId.isEmpty() || (callback == null && (command == null || command.isBlank()))) return false;
        List<String> terms = new ArrayList<>();
        terms.add(cleanId);
        terms.add(stripColor(displayName));
        if (description != null) terms.addAll(description);
        if (extraTerms != null) terms.addAll(extraTerms);
        String safeOwner = owner == null || owner.isBlank() ? "external" : owner;
        String safeDisplay = color(displayName == null || displayName.isBlank() ? "&b" + cleanId : displayName);
        String safeCommand = command == null ? "" : command.trim();
        // Duplicates are removed before the put. removeDuplicatePanelButtons skips entries with
        // the same id, and the put then replaces that entry.
        removeDuplicatePanelButtons(cleanId, safeOwner, safeDisplay, safeCommand);
        PanelButton button = new PanelButton(
                cleanId,
                safeOwner,
                safeDisplay,
                icon == null ? Material.NETHER_STAR : icon,
                permission == null ? "" : permission.trim(),
                safeCommand,
                consoleCommand,
                description == null ? List.of() : List.copyOf(description),
                preferredSlot,
                priority,
                callback,
                List.copyOf(terms));
        BUTTONS.put(cleanId, button);
        return true;
    }

    /**
     * Removes other buttons that would look like this one. Matches are: same owner and same
     * suffix; same owner and same normalized name; same name and same command from any owner; same
     * name when either side is legacy; same suffix when either side is legacy. For example, legacy
     * "shop_menu" is removed when Shop registers "shop__shop_menu", because both suffixes are
     * "shop_menu".
     */
    private static void removeDuplicatePanelButtons(String id, String owner, String displayName, String command) {
        String requestedSuffix = buttonSuffix(id);
        String requestedName = normalize(displayName);
        String requestedCommand = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
        for (PanelButton existing : new ArrayList<>(BUTTONS.values())) {
            if (existing.id.equals(id)) continue;
            String existingSuffix = buttonSuffix(existing.id);
            String existingName = normalize(existing.displayName);
            String existingCommand = existing.command == null ? "" : existing.command.trim().toLowerCase(Locale.ROOT);

            boolean sameOwnerAndSuffix = existing.owner.equalsIgnoreCase(owner) && existingSuffix.equals(requestedSuffix);
            boolean sameOwnerAndDisplayName = !requestedName.isBlank() && requestedName.equals(existingName) && existing.owner.equalsIgnoreCase(owner);
            boolean sameDisplayNameAndCommand = !requestedName.isBlank() && requestedName.equals(existingName) && !requestedCommand.isBlank() && requestedCommand.equals(existingCommand);
            boolean oldLegacyDuplicateForSameApi = !requestedName.isBlank() && requestedName.equals(existingName) && (existing.owner.equalsIgnoreCase("legacy") || "legacy".equalsIgnoreCase(owner));
            boolean oldLegacyDuplicateBySlot = !requestedSuffix.isBlank() && existingSuffix.equals(requestedSuffix) && (existing.owner.equalsIgnoreCase("legacy") || "legacy".equalsIgnoreCase(owner));

            if (sameOwnerAndSuffix || sameOwnerAndDisplayName || sameDisplayNameAndCommand || oldLegacyDuplicateForSameApi || oldLegacyDuplicateBySlot) {
                BUTTONS.remove(existing.id);
            }
        }
    }

    /**
     * Returns the text after the first "__", or the whole cleaned id when there is none or "__"
     * ends it. "shop__menu" gives "menu", and "menu__" stays "menu__".
     */
    private static String buttonSuffix(String id) {
        String clean = cleanId(id);
        int prefix = clean.indexOf("__");
        return prefix >= 0 && prefix + 2 < clean.length() ? clean.substring(prefix + 2) : clean;
    }

    /**
     * Identifies the main panel by its title. Injection is scheduled as a task, so it runs after
     * the open event finishes and sees the contents as they stand once the menu is open.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!isMainPanel(event.getView().getTitle())) return;
        Player player = event.getPlayer() instanceof Player value ? value : null;
        if (player == null) return;
        Inventory inventory = event.getInventory();
        Bukkit.getScheduler().runTask(plugin, () -> inject(inventory, player));
    }

    /**
     * Clears the slot map, so a later inventory cannot route clicks through stale slots.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClose(InventoryCloseEvent event) {
        OPEN_SLOTS.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Dashboards are identified by holder type; main panels by title and the player's slot map.
     * Only slots holding injected buttons are cancelled, so every other slot is left to other
     * listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getView().getTopInventory().getHolder() instanceof ApiConnectionsHolder holder) {
            handleConnectionsClick(event, player, holder);
            return;
        }
        if (!isMainPanel(event.getView().getTitle())) return;
        Map<Integer, String> slots = OPEN_SLOTS.get(player.getUniqueId());
        if (slots == null) return;
        // Raw slots of the top inventory equal the indexes inject used with setItem.
        String id = slots.get(event.getRawSlot());
        if (id == null) return;
        event.setCancelled(true);
        PanelButton button = BUTTONS.get(id);
        if (button == null) return;
        // Permission is checked again at click time, because it may have changed since the panel
        // was rendered.
        if (!button.permission.isBlank() && !player.hasPermission(button.permission)) {
            player.sendMessage(color("&cYou do not have permission to use that OmniPanel extension."));
            return;
        }
        // Buttons owned by legacy or OmniPanel skip this check. Any other owner must still be
        // loaded and enabled.
        if (!button.owner.equalsIgnoreCase("legacy") && !button.owner.equalsIgnoreCase(plugin.getName())) {
            Plugin owner = Bukkit.getPluginManager().getPlugin(button.owner);
            if (owner == null || !owner.isEnabled()) {
                player.sendMessage(color("&cThat addon is no longer connected to OmniPanel."));
                // A plugin that is loaded but disabled is fully disconnected without handlers.
                // When no plugin has that name, the buttons and connection are removed by name.
                if (owner != null) disconnectAddon(owner, false);
                else removeButtonsByOwnerName(button.owner);
                return;
            }
        }
        // The panel is closed before the button runs, so a callback can open its own inventory.
        player.closeInventory();
        try {
            button.open(player);
        } catch (RuntimeException exception) {
            Plugin owner = Bukkit.getPluginManager().getPlugin(button.owner);
            // A failing button sets its owner to ERROR, is logged, and shows the player a message
            // instead of propagating.
            if (owner != null) updateAddonStatus(owner, OmniPanelService.AddonStatus.ERROR, "Panel callback failed: " + exception.getClass().getSimpleName());
            logWarning("API button " + button.id + " from " + button.owner + " failed: " + exception.getMessage());
            player.sendMessage(color("&cThat OmniPanel extension could not be opened."));
        }
    }

    /**
     * Drags are cancelled in dashboards only; main-panel drags are untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof ApiConnectionsHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * When OmniPanel itself disables, connections, rules, handlers and slot maps are cleared but
     * buttons and the service stay, and installed is reset for the next install. For any other
     * plugin, a full disconnect runs its handlers.
     */
    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin() == plugin) {
            installed = false;
            ADDONS.clear();
            ITEM_RULES.clear();
            DISCONNECT_HANDLERS.clear();
            OPEN_SLOTS.clear();
            return;
        }
        disconnectAddon(event.getPlugin(), true);
    }

    /**
     * Orders buttons by priority, highest first, then by id case-insensitively; the dashboard
     * button's Integer.MAX_VALUE priority puts it first. Buttons the player lacks permission for
     * are skipped. The slot map is stored for click routing. With no buttons at all it returns
     * early and stores nothing.
     */
    private static void inject(Inventory inventory, Player player) {
        if (inventory == null || player == null || BUTTONS.isEmpty()) return;
        Map<Integer, String> rendered = new LinkedHashMap<>();
        Set<Integer> occupied = new HashSet<>();
        List<PanelButton> ordered = new ArrayList<>(BUTTONS.values());
        ordered.sort(Comparator.comparingInt((PanelButton button) -> button.priority).reversed().thenComparing(button -> button.id, String.CASE_INSENSITIVE_ORDER));
        int[] configuredSlots = configuredSlots();
        Set<String> renderedFingerprints = new HashSet<>();
        for (PanelButton button : ordered) {
            if (!button.permission.isBlank() && !player.hasPermission(button.permission)) continue;
            // Skips a button whose suffix, name and command match one already placed, even when
            // the owners differ.
            if (!renderedFingerprints.add(button.visibleFingerprint())) continue;
            int slot = chooseSlot(button, configuredSlots, occupied, inventory);
            // A button with no free slot is simply not shown for this opening.
            if (slot < 0) continue;
            inventory.setItem(slot, button.toItem());
            rendered.put(slot, button.id);
            occupied.add(slot);
        }
        OPEN_SLOTS.put(player.getUniqueId(), rendered);
    }

    /**
     * Registers the dashboard button under OmniPanel's name with the highest priority. Its default
     * slot 52 is also one of the default extension slots. Turning the dashboard off in config
     * removes the button.
     */
    private static void installConnectionsButton() {
        if (plugin != null && plugin.getConfig().getBoolean("api.connections.dashboard-enabled", true)) {
            int requestedSlot = plugin.getConfig().getInt("api.connections.dashboard-slot", 52);
            registerInternal(plugin.getName(), INTERNAL_CONNECTIONS_BUTTON, "&bAPI Connections", Material.COMPARATOR, CONNECTIONS_PERMISSION, "", false, List.of("View connected addon plugins, health and registrations."), requestedSlot, Integer.MAX_VALUE, OmniPanelAddonRuntime::openApiConnections, List.of("api", "addons", "connections"));
        } else {
            BUTTONS.remove(INTERNAL_CONNECTIONS_BUTTON);
        }
    }

    /**
     * Rebuilds the whole dashboard each time, with 36 addons per page in slots 9 to 44. The
     * requested page is clamped, so out-of-range requests land on the first or last page.
     */
    private static void openConnectionsPage(Player player, int page) {
        List<OmniPanelService.AddonSnapshot> snapshots = new ArrayList<>(getConnectedAddons().values());
        int pageSize = 36;
        // Integer division: 37 addons give maxPage 1, and 0 addons give (0-1)/36 = 0, so there is
        // always at least one page.
        int maxPage = Math.max(0, (snapshots.size() - 1) / pageSize);
        int safePage = Math.max(0, Math.min(page, maxPage));
        ApiConnectionsHolder holder = new ApiConnectionsHolder(safePage);
        Inventory inventory = Bukkit.createInventory(holder, 54, color("&0OmniPanel API Connections"));
        holder.inventory = inventory;
        fill(inventory, Material.GRAY_STAINED_GLASS_PANE);
        int healthy = 0;
        int attention = 0;
        for (OmniPanelService.AddonSnapshot snapshot : snapshots) {
            if (snapshot.status() == OmniPanelService.AddonStatus.HEALTHY) healthy++; else attention++;
        }
        inventory.setItem(4, menuItem(Material.COMPARATOR, "&b&lAPI Connections", "&7Connected addons: &f" + snapshots.size(), "&7Healthy: &a" + healthy, "&7Attention: &e" + attention, "&7API version: &f4.6.0"));
        int start = safePage * pageSize;
        int end = Math.min(snapshots.size(), start + pageSize);
        for (int index = start; index < end; index++) {
            OmniPanelService.AddonSnapshot snapshot = snapshots.get(index);
            // Addon index 36 on page 1 lands in slot 9 + 36 - 36 = 9.
            int slot = 9 + index - start;
            inventory.setItem(slot, addonItem(snapshot));
            // Stores the raw plugin name; openAddonDetail cleans it before looking up the
            // connection.
            holder.addonSlots.put(slot, snapshot.pluginName());
        }
        if (snapshots.isEmpty()) {
            inventory.setItem(22, menuItem(Material.BARRIER, "&cNo addons connected", "&7Connected plugins will appear here after", "&7they call OmniPanelServices.connect(...)."));
        }
        if (safePage > 0) inventory.setItem(45, menuItem(Material.ARROW, "&ePrevious Page", "&7Page " + safePage + " of " + (maxPage + 1)));
        inventory.setItem(49, menuItem(Material.BARRIER, "&cBack to OmniPanel", "&7Return to the main control center."));
        inventory.setItem(50, menuItem(Material.CLOCK, "&aRefresh", "&7Refresh connection health and registrations."));
        if (safePage < maxPage) inventory.setItem(53, menuItem(Material.ARROW, "&eNext Page", "&7Page " + (safePage + 2) + " of " + (maxPage + 1)));
        PaperApiCompat.openInventory(player, inventory);
    }

    /**
     * Every click in a dashboard is cancelled. In the detail view only slot 22 (Back) does
     * anything. In the list, 45 goes back a page, 49 runs /panel, 50 sweeps and then redraws, 53
     * goes forward, and an addon slot opens its detail.
     */
    private static void handleConnectionsClick(InventoryClickEvent event, Player player, ApiConnectionsHolder holder) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (holder.detailPlugin != null) {
            if (slot == 22) openConnectionsPage(player, holder.page);
            return;
        }
        if (slot == 45 && holder.page > 0) {
            openConnectionsPage(player, holder.page - 1);
        } else if (slot == 49) {
            player.performCommand("panel");
        } else if (slot == 50) {
            sweepConnections();
            openConnectionsPage(player, holder.page);
        } else if (slot == 53) {
            // Runs even when no Next arrow is shown; openConnectionsPage clamps the page back to
            // the last one.
            openConnectionsPage(player, holder.page + 1);
        } else if (holder.addonSlots.containsKey(slot)) {
            openAddonDetail(player, holder.addonSlots.get(slot), holder.page);
        }
    }

    /**
     * When the connection no longer exists, it falls back to the list page. Slot 22 holds Back,
     * matching the detail branch in handleConnectionsClick.
     */
    private static void openAddonDetail(Player player, String pluginName, int page) {
        AddonConnection connection = ADDONS.get(cleanId(pluginName));
        if (connection == null) {
            openConnectionsPage(player, page);
            return;
        }
        OmniPanelService.AddonSnapshot snapshot = snapshot(connection);
        ApiConnectionsHolder holder = new ApiConnectionsHolder(page);
        holder.detailPlugin = pluginName;
        Inventory inventory = Bukkit.createInventory(holder, 27, color("&0API Addon: " + snapshot.displayName()));
        holder.inventory = inventory;
        fill(inventory, Material.GRAY_STAINED_GLASS_PANE);
        inventory.setItem(13, addonItem(snapshot));
        inventory.setItem(11, menuItem(Material.OAK_BUTTON, "&bRegistered Panel Buttons", "&7Count: &f" + snapshot.panelButtons(), "&7IDs: &f" + String.join(", ", getOwnedButtonIds(connection.owner))));
        inventory.setItem(15, menuItem(Material.CHEST, "&bProtected Item Rules", "&7Count: &f" + snapshot.protectedItemRules(), "&7IDs: &f" + String.join(", ", getProtectedItemRuleIds(connection.owner))));
        inventory.setItem(22, menuItem(Material.ARROW, "&eBack", "&7Return to API Connections."));
        PaperApiCompat.openInventory(player, inventory);
    }

    private static ItemStack addonItem(OmniPanelService.AddonSnapshot snapshot) {
        Material icon = snapshot.icon() == null ? Material.NETHER_STAR : snapshot.icon();
        // HEALTHY is green, ERROR is red and every other status is yellow.
        String color = snapshot.status() == OmniPanelService.AddonStatus.HEALTHY ? "&a" : snapshot.status() == OmniPanelService.AddonStatus.ERROR ? "&c" : "&e";
        // Whole seconds, with negative ages clamped to 0; 125400 ms gives "125s ago".
        long heartbeatAge = Math.max(0L, (System.currentTimeMillis() - snapshot.lastHeartbeat()) / 1000L);
        return menuItem(icon,
                "&b" + snapshot.displayName(),
                "&7Plugin: &f" + snapshot.pluginName(),
                "&7Version: &f" + snapshot.version(),
                "&7Status: " + color + snapshot.status().name(),
                snapshot.statusDetail().isBlank() ? "&7Detail: &8None" : "&7Detail: &f" + snapshot.statusDetail(),
                "&7Last heartbeat: &f" + heartbeatAge + "s ago",
                "&7Panel buttons: &f" + snapshot.panelButtons(),
                "&7Protected item rules: &f" + snapshot.protectedItemRules(),
                snapshot.capabilities().isEmpty() ? "&7Capabilities: &8None" : "&7Capabilities: &f" + String.join(", ", snapshot.capabilities()),
                "&eClick for registration details.");
    }

    /**
     * Built fresh on each call. Buttons are counted by owner name case-insensitively, and rules by
     * Plugin identity.
     */
    private static OmniPanelService.AddonSnapshot snapshot(AddonConnection connection) {
        int buttons = 0;
        for (PanelButton button : BUTTONS.values()) {
            if (button.owner.equalsIgnoreCase(connection.owner.getName())) buttons++;
        }
        int rules = 0;
        for (ProtectedItemRule rule : ITEM_RULES.values()) {
            if (rule.owner == connection.owner) rules++;
        }
        OmniPanelService.AddonDescriptor descriptor = connection.descriptor;
        return new OmniPanelService.AddonSnapshot(
                descriptor.id(),
                connection.owner.getName(),
                descriptor.displayName(),
                descriptor.version(),
                descriptor.description(),
                descriptor.icon(),
                connection.status,
                connection.detail,
                connection.connectedAt,
                connection.lastHeartbeat,
                descriptor.capabilities(),
                buttons,
                rules);
    }

    /**
     * Tries the preferred slot first, then the configured slots in order. Returns -1 when none is
     * free, which hides the button.
     */
    private static int chooseSlot(PanelButton button, int[] candidateSlots, Set<Integer> occupied, Inventory inventory) {
        if (button.preferredSlot >= 0 && isAvailableSlot(inventory, button.preferredSlot, occupied)) return button.preferredSlot;
        for (int slot : candidateSlots) {
            if (isAvailableSlot(inventory, slot, occupied)) return slot;
        }
        return -1;
    }

    /**
     * A slot is unavailable when it is out of range or already used in this pass. With overwrite
     * allowed, any other slot is accepted. Otherwise only empty slots and plain or stained glass
     * panes with no name, or a blank name, can be replaced.
     */
    private static boolean isAvailableSlot(Inventory inventory, int slot, Set<Integer> occupied) {
        if (inventory == null || slot < 0 || slot >= inventory.getSize() || occupied.contains(slot)) return false;
        if (plugin != null && plugin.getConfig().getBoolean("api.panel.allow-overwrite-existing-buttons", false)) return true;
        ItemStack current = inventory.getItem(slot);
        if (current == null || current.getType().isAir()) return true;
        // Only unnamed glass-pane fillers may be replaced by extension buttons.
        String typeName = current.getType().name();
        if (!typeName.endsWith("_STAINED_GLASS_PANE") && !typeName.equals("GLASS_PANE")) return false;
        ItemMeta meta = current.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return true;
        return stripColor(meta.getDisplayName()).isBlank();
    }

    /**
     * Writes only keys that are missing, except api.version, service-class and provider-class,
     * which are overwritten on every install. The config is then saved to disk.
     */
    private static void ensureDefaults(JavaPlugin omniPanel) {
        if (!omniPanel.getConfig().contains("api.enabled")) omniPanel.getConfig().set("api.enabled", true);
        omniPanel.getConfig().set("api.version", 4.0D);
        omniPanel.getConfig().set("api.service-class", "yt.kingez341.omnipanel.OmniPanelService");
        omniPanel.getConfig().set("api.provider-class", "yt.kingez341.omnipanel.OmniPanelServices");
        if (!omniPanel.getConfig().contains("api.panel.enabled")) omniPanel.getConfig().set("api.panel.enabled", true);
        if (!omniPanel.getConfig().contains("api.panel.extension-slots")) {
            omniPanel.getConfig().set("api.panel.extension-slots", Arrays.asList(45, 46, 48, 50, 52));
        }
        if (!omniPanel.getConfig().contains("api.panel.allow-overwrite-existing-buttons")) {
            omniPanel.getConfig().set("api.panel.allow-overwrite-existing-buttons", false);
        }
        if (!omniPanel.getConfig().contains("api.connections.dashboard-enabled")) {
            omniPanel.getConfig().set("api.connections.dashboard-enabled", true);
        }
        if (!omniPanel.getConfig().contains("api.connections.dashboard-slot")) {
            omniPanel.getConfig().set("api.connections.dashboard-slot", 52);
        }
        if (!omniPanel.getConfig().contains("api.connections.sweep-period-ticks")) {
            omniPanel.getConfig().set("api.connections.sweep-period-ticks", 200L);
        }
        if (!omniPanel.getConfig().contains("api.connections.require-heartbeat")) {
            omniPanel.getConfig().set("api.connections.require-heartbeat", false);
        }
        if (!omniPanel.getConfig().contains("api.connections.heartbeat-timeout-millis")) {
            omniPanel.getConfig().set("api.connections.heartbeat-timeout-millis", 300_000L);
        }
        omniPanel.saveConfig();
    }

    /**
     * With the panel disabled, the result is empty, so only free preferred slots are used. A
     * missing or empty list falls back to the default slots.
     */
    private static int[] configuredSlots() {
        if (plugin == null || !plugin.getConfig().getBoolean("api.panel.enabled", true)) return new int[0];
        List<Integer> values = plugin.getConfig().getIntegerList("api.panel.extension-slots");
        if (values == null || values.isEmpty()) return new int[] {45, 46, 48, 50, 52};
        int[] result = new int[values.size()];
        for (int index = 0; index < values.size(); index++) result[index] = (Object) values.get(index) instanceof Number number ? number.intValue() : 0;
        return result;
    }

    /**
     * Safe to call from any thread because it only schedules a task. Each player viewing a
     * dashboard gets it reopened on the same page or detail view.
     */
    private static void refreshConnectionsMenus() {
        JavaPlugin omniPanel = plugin;
        if (omniPanel == null || !omniPanel.isEnabled()) return;
        Bukkit.getScheduler().runTask(omniPanel, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!(player.getOpenInventory().getTopInventory().getHolder() instanceof ApiConnectionsHolder holder)) continue;
                if (holder.detailPlugin == null) openConnectionsPage(player, holder.page);
                else openAddonDetail(player, holder.detailPlugin, holder.page);
            }
        });
    }

    /**
     * Closes the main panel for everyone viewing it, then in a second task runs /panel for those
     * players. Reopening triggers injection again with the current buttons.
     */
    private static void refreshMainPanels() {
        JavaPlugin omniPanel = plugin;
        if (omniPanel == null || !omniPanel.isEnabled()) return;
        Bukkit.getScheduler().runTask(omniPanel, () -> {
            List<Player> affected = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!isMainPanel(player.getOpenInventory().getTitle())) continue;
                affected.add(player);
                player.closeInventory();
            }
            if (!affected.isEmpty()) {
                Bukkit.getScheduler().runTask(omniPanel, () -> {
                    for (Player player : affected) {
                        // Players are looked up again by UUID because they may have logged out
                        // between the two tasks.
                        Player online = Bukkit.getPlayer(player.getUniqueId());
                        if (online != null) online.performCommand("panel");
                    }
                });
            }
        });
    }

    /**
     * Used when a button's owner can no longer be found as a plugin. The connection is removed by
     * cleaned name.
     */
    private static void removeButtonsByOwnerName(String ownerName) {
        for (PanelButton button : new ArrayList<>(BUTTONS.values())) {
            if (button.owner.equalsIgnoreCase(ownerName)) BUTTONS.remove(button.id);
        }
        ADDONS.remove(cleanId(ownerName));
        refreshMainPanels();
        refreshConnectionsMenus();
    }

    /**
     * Colors are stripped and the text lowercased, then both phrases must appear; "&8OmniPanel |
     * Control Center" matches.
     */
    private static boolean isMainPanel(String title) {
        String plain = stripColor(title).toLowerCase(Locale.ROOT);
        return plain.contains("omnipanel") && plain.contains("control center");
    }

    private static void fill(Inventory inventory, Material material) {
        ItemStack filler = menuItem(material, " ");
        for (int slot = 0; slot < inventory.getSize(); slot++) inventory.setItem(slot, filler);
    }

    /**
     * A null material becomes STONE. Null or blank lore lines are dropped and the rest colored
     * before the meta is applied through PaperApiCompat.
     */
    private static ItemStack menuItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material == null ? Material.STONE : material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            List<String> colored = new ArrayList<>();
            if (lore != null) {
                for (String line : lore) if (line != null && !line.isBlank()) colored.add(color(line));
            }
            meta.setLore(colored);
            PaperApiCompat.setItemMeta(item, meta);
        }
        return item;
    }

    /**
     * Plugin "My Shop" with id "Main Menu" gives "my_shop__main_menu".
     */
    private static String ownedId(Plugin owner, String id) {
        return ownerKey(owner) + "__" + cleanId(id);
    }

    private static String ownerKey(Plugin owner) {
        return cleanId(owner == null ? "" : owner.getName());
    }

    /**
     * A null or unknown name falls back to NETHER_STAR.
     */
    private static Material parseMaterial(String value) {
        Material material = value == null ? null : Material.matchMaterial(value.trim());
        return material == null ? Material.NETHER_STAR : material;
    }

    /**
     * Each character outside a-z, 0-9, underscore and hyphen becomes one underscore, without
     * collapsing runs: "My Shop!" gives "my_shop_". Null gives "".
     */
    private static String cleanId(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
    }

    /**
     * Runs of non-alphanumerics become one space and the result is trimmed: "&aMy-Shop!" gives "my
     * shop".
     */
    private static String normalize(String value) {
        return stripColor(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String stripColor(String value) {
        // The & codes are translated first, so both & and section-sign codes are stripped.
        String plain = ChatColor.stripColor(color(value));
        return plain == null ? "" : plain;
    }

    private static String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    /**
     * A blank value takes the fallback. Pipes become slashes and line breaks become spaces, so one
     * field cannot break the alert line's format.
     */
    private static String safeField(String value, String fallback) {
        String safe = value == null || value.isBlank() ? fallback : value;
        return safe.replace('|', '/').replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static void logWarning(String message) {
        if (plugin != null) plugin.getLogger().warning(message);
    }

    /**
     * Mutable fields are volatile so that a change made by an API caller on one thread is seen by
     * the sweep and the menus on another.
     */
    private static final class AddonConnection {
        private final Plugin owner;
        private volatile OmniPanelService.AddonDescriptor descriptor;
        private volatile OmniPanelService.AddonStatus status;
        private volatile String detail;
        private final long connectedAt;
        private volatile long lastHeartbeat;

        private AddonConnection(Plugin owner, OmniPanelService.AddonDescriptor descriptor, OmniPanelService.AddonStatus status, String detail, long connectedAt, long lastHeartbeat) {
            this.owner = owner;
            this.descriptor = descriptor;
            this.status = status;
            this.detail = detail;
            this.connectedAt = connectedAt;
            this.lastHeartbeat = lastHeartbeat;
        }
    }

    /**
     * Built once per registration and never modified. Its terms already include the id, the plain
     * display name and the description.
     */
    private static final class PanelButton {
        private final String id;
        private final String owner;
        private final String displayName;
        private final Material material;
        private final String permission;
        private final String command;
        private final boolean consoleCommand;
        private final List<String> description;
        private final int preferredSlot;
        private final int priority;
        private final Consumer<Player> callback;
        private final List<String> terms;

        private PanelButton(String id, String owner, String displayName, Material material, String permission, String command, boolean consoleCommand, List<String> description, int preferredSlot, int priority, Consumer<Player> callback, List<String> terms) {
            this.id = id;
            this.owner = owner;
            this.displayName = displayName;
            this.material = material;
            this.permission = permission;
            this.command = command;
            this.consoleCommand = consoleCommand;
            this.description = description;
            this.preferredSlot = preferredSlot;
            this.priority = priority;
            this.callback = callback;
            this.terms = terms;
        }

        /**
         * Expects an already normalized query; each term is normalized before the substring test.
         */
        private boolean matches(String query) {
            for (String term : terms) if (normalize(term).contains(query)) return true;
            return false;
        }

        /**
         * Suffix, normalized name and lowercase command joined by pipes. inject uses it to show
         * identical-looking buttons only once.
         */
        private String visibleFingerprint() {
            return buttonSuffix(id) + "|" + normalize(displayName) + "|" + (command == null ? "" : command.trim().toLowerCase(Locale.ROOT));
        }

        /**
         * The dashboard button shows live addon and healthy counts. Every other button shows grey
         * description lines, its provider, its permission if any, and a click hint. The display
         * name was colored at registration.
         */
        private ItemStack toItem() {
            if (id.equals(INTERNAL_CONNECTIONS_BUTTON)) {
                int addonCount = ADDONS.size();
                int healthy = 0;
                for (AddonConnection connection : ADDONS.values()) if (connection.status == OmniPanelService.AddonStatus.HEALTHY) healthy++;
                return menuItem(material, displayName, "&7Connected addons: &f" + addonCount, "&7Healthy: &a" + healthy, "&7Manage API health and registrations.", "&eClick to open.");
            }
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(displayName);
                List<String> lore = new ArrayList<>();
                for (String line : description) lore.add(color("&7" + line));
                lore.add(color("&8Provided by " + owner));
                if (!permission.isBlank()) lore.add(color("&8Permission: " + permission));
                lore.add(color("&eClick to open."));
                meta.setLore(lore);
                PaperApiCompat.setItemMeta(item, meta);
            }
            return item;
        }

        /**
         * A callback takes precedence over a command. {player} and {uuid} are substituted and a
         * leading slash removed. The console flag or a "console:" prefix sends the command to the
         * console: "/give {player} diamond" for Steve makes the player run "give Steve diamond",
         * and "console:say hi" makes the console run "say hi".
         */
        private void open(Player player) {
            if (callback != null) {
                callback.accept(player);
                return;
            }
            String targetCommand = command.replace("{player}", player.getName()).replace("{uuid}", player.getUniqueId().toString()).trim();
            if (targetCommand.startsWith("/")) targetCommand = targetCommand.substring(1);
            if (consoleCommand || targetCommand.toLowerCase(Locale.ROOT).startsWith("console:")) {
                if (targetCommand.toLowerCase(Locale.ROOT).startsWith("console:")) targetCommand = targetCommand.substring("console:".length()).trim();
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), targetCommand);
            } else {
                player.performCommand(targetCommand);
            }
        }
    }

    /**
     * Holds the Plugin instance so that removal and counting can compare by identity.
     */
    private record ProtectedItemRule(String id, Plugin owner, OmniPanelService.ItemProtectionHandler handler) {
    }

    /**
     * Marks dashboard inventories for click, drag and refresh handling. It keeps the page for
     * navigation and the slot-to-plugin-name map. A non-null detailPlugin means the detail view is
     * showing.
     */
    private static final class ApiConnectionsHolder implements InventoryHolder {
        private final int page;
        private final Map<Integer, String> addonSlots = new LinkedHashMap<>();
        private Inventory inventory;
        private String detailPlugin;

        private ApiConnectionsHolder(int page) {
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
