/*
 * Finds the OmniPanel API service for a Bukkit plugin and returns a ConnectionResult whose state
 * and message say why it can or cannot be used. The connect method first checks that the OmniPanel
 * plugin is installed and enabled. It then takes the provider from the Bukkit ServicesManager, or
 * failing that from OmniPanelAddonRuntime. A found service goes through finalizeConnection, which
 * checks readiness and required capabilities, and registers the addon and sends a heartbeat only
 * for a non-null requester. The get and require methods probe with no requester, and
 * connectNextTick defers connect to a scheduler task.
 */
package yt.kingez341.omnipanel;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

/**
 * OmniPanel developer API connector.
 *
 * Looks up the OmniPanel service and returns an exact reason when it cannot
 * be used, so callers can fail gracefully.
 */
public final class OmniPanelServices {

    private OmniPanelServices() {
    }

    /**
     * Only CONNECTED means success; the other states name the first check that failed, in the
     * order connect and finalizeConnection test them.
     */
    public enum ConnectionState {
        CONNECTED,
        NOT_INSTALLED,
        NOT_ENABLED,
        NOT_READY,
        NOT_REGISTERED,
        CLASSLOADER_CONFLICT,
        REGISTRATION_REJECTED,
        MISSING_CAPABILITY
    }

    /**
     * Complete connection result.
     */
    public record ConnectionResult(
            ConnectionState state,
            OmniPanelService provider,
            String message,
            boolean addonRegistered,
            Set<String> missingCapabilities
    ) {
        /**
         * Used for every result without capability failures, so missingCapabilities defaults to an
         * empty set.
         */
        public ConnectionResult(
                ConnectionState state,
                OmniPanelService service,
                String message,
                boolean addonRegistered
        ) {
            this(state, service, message, addonRegistered, Set.of());
        }

        /**
         * A null message becomes an empty string and the capability set becomes an unmodifiable
         * copy, so callers can read both without null checks.
         */
        public ConnectionResult {
            message = message == null ? "" : message;
            missingCapabilities = missingCapabilities == null
                    ? Set.of()
                    : Set.copyOf(missingCapabilities);
        }

        /**
         * Both conditions are needed, because NOT_READY, MISSING_CAPABILITY and
         * REGISTRATION_REJECTED results still carry a provider.
         */
        public boolean connected() {
            return state == ConnectionState.CONNECTED && provider != null;
        }

        /**
         * Returns the provider whenever one was found, even if the state is not CONNECTED, so
         * check connected() when readiness matters.
         */
        public Optional<OmniPanelService> service() {
            return Optional.ofNullable(provider);
        }
    }

    /**
     * With no requester nothing is registered, and a registered but not-yet-ready service is still
     * returned here.
     */
    public static Optional<OmniPanelService> get() {
        return connect(null).service();
    }

    /**
     * Throws with the result's explanatory message unless the state is CONNECTED.
     */
    public static OmniPanelService require() {
        ConnectionResult result = connect(null);
        if (!result.connected()) {
            throw new IllegalStateException(result.message());
        }
        // Cannot throw, because connected() has already confirmed the provider is non-null.
        return result.service().orElseThrow();
    }

    public static ConnectionResult connect(Plugin requester) {
        return connect(requester, null, Set.of());
    }

    public static ConnectionResult connect(
            Plugin requester,
            OmniPanelService.AddonDescriptor descriptor
    ) {
        return connect(requester, descriptor, Set.of());
    }

    /**
     * Registers an addon only when a requester is provided, which prevents
     * side effects from read-only probing.
     */
    public static ConnectionResult connect(
            Plugin requester,
            OmniPanelService.AddonDescriptor descriptor,
            Set<String> requiredCapabilities
    ) {
        // The plugin is looked up by the name "OmniPanel"; null means no such plugin is loaded.
        Plugin omniPanel = Bukkit.getPluginManager().getPlugin("OmniPanel");
        if (omniPanel == null) {
            return new ConnectionResult(
                    ConnectionState.NOT_INSTALLED,
                    null,
                    "OmniPanel is not installed.",
                    false
            );
        }
        // An installed but disabled plugin usually means this code ran before OmniPanel enabled,
        // hence the softdepend advice in the message.
        if (!omniPanel.isEnabled()) {
            return new ConnectionResult(
                    ConnectionState.NOT_ENABLED,
                    null,
                    "OmniPanel is installed but not enabled yet. Add softdepend: [OmniPanel].",
                    false
            );
        }

        ServicesManager services = Bukkit.getServicesManager();
        RegisteredServiceProvider<OmniPanelService> registration =
                services.getRegistration(OmniPanelService.class);
        // The ServicesManager registration is preferred over the runtime fallback below.
        if (registration != null && registration.getProvider() != null) {
            return finalizeConnection(
                    requester,
                    descriptor,
                    requiredCapabilities,
                    registration.getProvider()
            );
        }

        // Consulted only when ServicesManager has no usable provider.
        OmniPanelService runtimeService = OmniPanelAddonRuntime.getService();
        if (runtimeService != null) {
            return finalizeConnection(
                    requester,
                    descriptor,
                    requiredCapabilities,
                    runtimeService
            );
        }

        // Reached only when no service was found by either route, to tell a duplicated API class
        // apart from a plain missing registration.
        if (findServiceClassloaderConflict(services) != null) {
            // With a null requester the message names the requesting plugin generically.
            String source = requester == null
                    ? "The requesting plugin"
                    : requester.getName();
            return new ConnectionResult(
                    ConnectionState.CLASSLOADER_CONFLICT,
                    null,
                    source + " loaded a separate copy of OmniPanelService. "
                            + "Use the API JAR as compileOnly/provided and do not shade it.",
                    false
            );
        }
        return new ConnectionResult(
                ConnectionState.NOT_REGISTERED,
                null,
                "OmniPanel is enabled, but its API service was not registered. "
                        + "Check the startup log.",
                false
        );
    }

    /**
     * A known service with the same class name but a different Class object was loaded by another
     * classloader, for example from an API copy shaded into the requester's JAR; callers only test
     * the result for null.
     */
    private static Class<?> findServiceClassloaderConflict(ServicesManager services) {
        if (services == null) {
            return null;
        }
        try {
            for (Class<?> known : services.getKnownServices()) {
                if (known != null
                        && known.getName().equals(OmniPanelService.class.getName())
                        && known != OmniPanelService.class) {
                    return known;
                }
            }
        } catch (RuntimeException ignored) {
            // A failure while enumerating services is treated as no conflict.
        }
        return null;
    }

    private static ConnectionResult finalizeConnection(
            Plugin requester,
            OmniPanelService.AddonDescriptor descriptor,
            Set<String> requiredCapabilities,
            OmniPanelService service
    ) {
        // Readiness is checked before capabilities and registration, so an addon is never
        // registered with a service that is still starting.
        if (!service.isReady()) {
            return new ConnectionResult(
                    ConnectionState.NOT_READY,
                    service,
                    "OmniPanel API is registered but its runtime systems are still starting.",
                    false
            );
        }

        // An empty or null requirement set yields no missing capabilities, so this step then
        // passes.
        Set<String> missing = missingCapabilities(service, requiredCapabilities);
        if (!missing.isEmpty()) {
            return new ConnectionResult(
                    ConnectionState.MISSING_CAPABILITY,
                    service,
                    "OmniPanel does not provide required capabilities: "
                            + String.join(", ", missing),
                    false,
                    missing
            );
        }

        boolean registered = false;
        // Registration happens only for a named requester, which keeps the requester-less probes
        // from get and require free of side effects.
        if (requester != null) {
            registered = service.registerAddon(
                    requester,
                    descriptor == null
                            ? OmniPanelService.AddonDescriptor.fromPlugin(requester)
                            : descriptor
            );
            if (!registered) {
                return new ConnectionResult(
                        ConnectionState.REGISTRATION_REJECTED,
                        service,
                        "Connected to OmniPanel, but addon registration was rejected. "
                                + "Check the addon id and API configuration.",
                        false
                );
            }
            // Sent only after a successful registration.
            service.heartbeat(requester);
        }
        // addonRegistered is true only when a requester was given and registration succeeded.
        return new ConnectionResult(
                ConnectionState.CONNECTED,
                service,
                "Connected to OmniPanel Developer API v"
                        + service.getApiVersion()
                        + " through Bukkit ServicesManager.",
                registered
        );
    }

    /**
     * Runs discovery on the next server tick and passes the result to the callback.
     */
    public static void connectNextTick(
            Plugin requester,
            Consumer<ConnectionResult> callback
    ) {
        connectNextTick(requester, null, Set.of(), callback);
    }

    public static void connectNextTick(
            Plugin requester,
            OmniPanelService.AddonDescriptor descriptor,
            Consumer<ConnectionResult> callback
    ) {
        connectNextTick(requester, descriptor, Set.of(), callback);
    }

    public static void connectNextTick(
            Plugin requester,
            OmniPanelService.AddonDescriptor descriptor,
            Set<String> requiredCapabilities,
            Consumer<ConnectionResult> callback
    ) {
        // With a null requester or callback nothing is scheduled and the callback is never
        // invoked.
        if (requester == null || callback == null) {
            return;
        }
        // runTask runs the lambda on the server's main thread in a later tick, owned by the
        // requester, so connect sees plugin states after the current startup step finishes.
        Bukkit.getScheduler().runTask(
                requester,
                () -> callback.accept(
                        connect(requester, descriptor, requiredCapabilities)
                )
        );
    }

    private static Set<String> missingCapabilities(
            OmniPanelService service,
            Set<String> requiredCapabilities
    ) {
        // Null or empty requirements skip the capability check entirely.
        if (requiredCapabilities == null || requiredCapabilities.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (String requirement : requiredCapabilities) {
            // Null or blank entries are ignored rather than reported as missing.
            if (requirement == null || requirement.isBlank()) {
                continue;
            }
            // Requirements are compared in trimmed lower-case form, so " Chat " is checked and
            // reported as "chat".
            String normalized = requirement.trim()
                    .toLowerCase(Locale.ROOT);
            if (!service.supportsCapability(normalized)) {
                missing.add(normalized);
            }
        }
        // Duplicates that differ only by case or spacing collapse into one entry before this
        // unmodifiable copy is returned.
        return Set.copyOf(missing);
    }
}
