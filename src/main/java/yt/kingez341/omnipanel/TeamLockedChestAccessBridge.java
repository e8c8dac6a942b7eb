/*
 * Lets container-protection code ask, through reflection, whether one player may open another
 * player's team-locked container, using a separately loaded team plugin. The team plugin is found
 * by exact or loosely matched name. Its API object is fetched from the Bukkit services manager or
 * a static services class, and the three API methods it needs are cached together in a Binding.
 * Plugin enable and disable events clear that cache so the next lookup rebinds, and non-forced
 * lookups run at most once every three seconds. Any reflective failure denies access, and warnings
 * are limited to one per minute.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class TeamLockedChestAccessBridge implements Listener {
    private static final String SERVICES_CLASS = "kingez341yt.plugin.api.UltimateTeamServices";
    private static final String API_CLASS = "kingez341yt.plugin.api.UltimateTeamsAPI";
    /**
     * Exact names are tried first, in this order; the looser name match in isTeamPlugin is the
     * fallback.
     */
    private static final List<String> PLUGIN_NAMES = List.of("Ultimate Economy Plus", "UltimateEconomyPlus", "Ultimate_Economy_Plus");

    private static JavaPlugin plugin;
    private static TeamLockedChestAccessBridge listener;
    /**
     * Cached API handle, read without locking by the static query methods; null means not
     * connected.
     */
    private static volatile Binding binding;
    /**
     * Earliest epoch-millis time at which a non-forced lookup may search again; set three seconds
     * ahead by resolveBinding and reset to zero by invalidate.
     */
    private static volatile long nextLookupAt;
    /**
     * Shared by every failure path, so at most one warning per minute is written in total.
     */
    private static volatile long nextFailureLogAt;

    private TeamLockedChestAccessBridge() {
    }

    /**
     * Must run before the bridge can log anything. Calling it again unregisters the previous
     * listener so events are not handled twice, then forces an immediate lookup.
     */
    public static synchronized void register(JavaPlugin owner) {
        if (owner == null) return;
        plugin = owner;
        invalidate();
        if (listener != null) HandlerList.unregisterAll(listener);
        listener = new TeamLockedChestAccessBridge();
        owner.getServer().getPluginManager().registerEvents(listener, owner);
        Binding current = resolveBinding(true);
        if (current == null) {
            owner.getLogger().info("OmniPanel Anti-Steal Teams API is waiting for Ultimate Economy Plus.");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        // Only an enabled plugin whose name passes the team-plugin name test triggers a forced
        // rebind.
        if (event == null || !isTeamPlugin(event.getPlugin())) return;
        invalidate();
        resolveBinding(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        if (event == null) return;
        Binding current = binding;
        // Identity comparison, so only disabling the plugin that owns the cached API drops the
        // binding.
        if (current != null && current.ownerPlugin == event.getPlugin()) invalidate();
    }

    /**
     * The owner always passes. Anyone else needs the owner's team setting to return exactly
     * Boolean.TRUE and then the API check to return exactly Boolean.TRUE, so null or non-boolean
     * results deny.
     */
    public static boolean canAccessTeamLockedContainer(UUID owner, UUID accessor) {
        if (owner == null || accessor == null) return false;
        if (owner.equals(accessor)) return true;
        Binding current = resolveBinding(false);
        if (current == null) return false;
        try {
            Object enabled = current.settingEnabled.invoke(current.api, owner);
            if (!Boolean.TRUE.equals(enabled)) return false;
            Object allowed = current.canAccess.invoke(current.api, owner, accessor);
            return Boolean.TRUE.equals(allowed);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException | LinkageError error) {
            logFailure("Team locked-container decision failed", unwrap(error));
            // Dropping the binding makes a later call look the API up again once the three-second
            // wait has passed.
            invalidate();
            return false;
        }
    }

    /**
     * Follows the same steps as the access check but returns a readable reason. A non-blank
     * explanation from the API wins, and canAccess is consulted only for the fallback message.
     */
    public static String explainTeamLockedContainerAccess(UUID owner, UUID accessor) {
        if (owner == null || accessor == null) return "Missing owner/accessor UUID.";
        if (owner.equals(accessor)) return "Owner is accessing their own locked container.";
        Binding current = resolveBinding(false);
        if (current == null) return "Ultimate Teams API is not connected.";
        try {
            Object enabled = current.settingEnabled.invoke(current.api, owner);
            if (!Boolean.TRUE.equals(enabled)) return "The chest owner's team has OmniPanel Chest Access turned OFF.";
            Object reason = current.explain.invoke(current.api, owner, accessor);
            if (reason != null && !String.valueOf(reason).isBlank()) return String.valueOf(reason);
            Object allowed = current.canAccess.invoke(current.api, owner, accessor);
            return Boolean.TRUE.equals(allowed) ? "Ultimate Teams API allowed teammate chest access." : "Ultimate Teams API denied teammate chest access.";
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException | LinkageError error) {
            // Unlike the access check, a failure here neither logs nor drops the binding.
            return "Team API decision failed: " + unwrap(error).getClass().getSimpleName();
        }
    }

    public static String connectionStatus() {
        Binding current = resolveBinding(false);
        return current == null ? "Disconnected" : "Connected: " + current.description;
    }

    public static void invalidate() {
        binding = null;
        // Zero lets the next non-forced lookup search immediately instead of waiting out the
        // throttle.
        nextLookupAt = 0L;
    }

    private static Binding resolveBinding(boolean force) {
        Binding cached = binding;
        // A cached binding is reused only while its owning plugin is still enabled; otherwise a
        // new lookup runs even without invalidate.
        if (cached != null && cached.ownerPlugin.isEnabled()) return cached;

        long now = System.currentTimeMillis();
        // Example: a failed lookup at t=1000 sets nextLookupAt to 4000, so non-forced calls at
        // t=2000 return null without searching, and the next search happens at or after t=4000.
        if (!force && now < nextLookupAt) return null;
        nextLookupAt = now + 3000L;
        Binding found = findExactUltimateTeamsBinding();
        // A null result is stored as well, replacing any stale binding; the connection message is
        // logged on every successful search.
        binding = found;
        if (found != null && plugin != null) {
            plugin.getLogger().info("OmniPanel Anti-Steal connected to " + found.description + ". Team chest access is checked live on every attempt.");
        }
        return found;
    }

    private static Binding findExactUltimateTeamsBinding() {
        Plugin owner = findTeamPlugin();
        if (owner == null) return null;
        // The API class names are resolved through the team plugin's own class loader rather than
        // this plugin's.
        ClassLoader loader = owner.getClass().getClassLoader();
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> apiClass = Class.forName(API_CLASS, false, loader);
            Object api = Bukkit.getServicesManager().load(apiClass);
            // Falls back to a static accessor when nothing is registered in the services manager
            // under the API class.
            if (api == null) api = loadStaticService(loader);
            if (api == null) return null;
            Method settingEnabled = apiClass.getMethod("isTeamLockedContainerAccessEnabled", UUID.class);
            Method canAccess = apiClass.getMethod("canAccessTeamLockedContainer", UUID.class, UUID.class);
            Method explain = apiClass.getMethod("explainTeamLockedContainerAccess", UUID.class, UUID.class);
            return new Binding(owner, api, canAccess, settingEnabled, explain, owner.getName() + " / UltimateTeamsAPI");
        } catch (ClassNotFoundException | NoSuchMethodException | RuntimeException | LinkageError error) {
            logFailure("Exact Ultimate Teams API lookup failed", error);
            return null;
        }
    }

    private static Object loadStaticService(ClassLoader loader) {
        try {
            Class<?> services = Class.forName(SERVICES_CLASS, false, loader);
            // get is tried before require. A missing method moves on to the next name, but an
            // invocation failure aborts both through the outer catch.
            for (String methodName : List.of("get", "require")) {
                try {
                    Object service = services.getMethod(methodName).invoke(null);
                    if (service != null) return service;
                } catch (NoSuchMethodException ignored) {
                    // Try the next compatible accessor.
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | RuntimeException | LinkageError error) {
            logFailure("UltimateTeamServices lookup failed", unwrap(error));
        }
        return null;
    }

    private static Plugin findTeamPlugin() {
        for (String name : PLUGIN_NAMES) {
            Plugin candidate = Bukkit.getPluginManager().getPlugin(name);
            if (candidate != null && candidate.isEnabled()) return candidate;
        }
        // Fallback scan in plugin-manager order, where the first enabled plugin whose name matches
        // wins.
        for (Plugin candidate : Bukkit.getPluginManager().getPlugins()) {
            if (isTeamPlugin(candidate)) return candidate;
        }
        return null;
    }

    private static boolean isTeamPlugin(Plugin candidate) {
        if (candidate == null || !candidate.isEnabled()) return false;
        // Underscores and hyphens become spaces and case is folded, so a name like
        // Foo_Ultimate-ECONOMY becomes "foo ultimate economy" and matches.
        String normalized = candidate.getName().replace('_', ' ').replace('-', ' ').toLowerCase(Locale.ROOT);
        return normalized.contains("ultimate") && normalized.contains("economy");
    }

    private static Throwable unwrap(Throwable error) {
        // Reflective calls wrap the API's own exception, so the cause is reported instead whenever
        // one is present.
        if (error instanceof InvocationTargetException invocation && invocation.getCause() != null) {
            return invocation.getCause();
        }
        return error;
    }

    private static void logFailure(String message, Throwable error) {
        long now = System.currentTimeMillis();
        // Within a minute of the last warning the message is dropped. Before register sets the
        // plugin, nothing is written but the one-minute window is still used up.
        if (now < nextFailureLogAt) return;
        nextFailureLogAt = now + 60_000L;
        JavaPlugin owner = plugin;
        if (owner != null) {
            owner.getLogger().warning(message + ": " + error.getClass().getSimpleName()
                    + (error.getMessage() == null ? "" : " - " + error.getMessage()));
        }
    }

    /**
     * Snapshot of one successful lookup. The fields are final and the whole object is replaced, so
     * a reader of the volatile field always sees a matching set of methods.
     */
    private static final class Binding {
        final Plugin ownerPlugin;
        final Object api;
        final Method canAccess;
        final Method settingEnabled;
        final Method explain;
        final String description;

        Binding(Plugin ownerPlugin, Object api, Method canAccess, Method settingEnabled, Method explain, String description) {
            this.ownerPlugin = ownerPlugin;
            this.api = api;
            this.canAccess = canAccess;
            this.settingEnabled = settingEnabled;
            this.explain = explain;
            this.description = description;
        }
    }

    private static final class Candidate {
        final Object api;
        final Method canAccess;
        final Method explain;
        final String name;

        Candidate(Object api, Method canAccess, Method explain, String name) {
            this.api = api;
            this.canAccess = canAccess;
            this.explain = explain;
            this.name = name;
        }
    }
}
