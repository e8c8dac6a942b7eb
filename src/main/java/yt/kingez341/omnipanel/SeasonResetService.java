package yt.kingez341.omnipanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import yt.kingez341.omnipanel.api.season.SeasonResetContext;
import yt.kingez341.omnipanel.api.season.SeasonResetProvider;
import yt.kingez341.omnipanel.api.season.SeasonResetResult;

/**
 * The season reset behind SeasonResetApi: providers of other plugins, keyed by their id, and the
 * reset that runs them. No command or menu starts a reset; reset is its only entry.
 */
public final class SeasonResetService {
    private static final Map<String, Registration> PROVIDERS = new ConcurrentHashMap<>();
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private SeasonResetService() {
    }

    /** Nothing to start: providers arrive through SeasonResetApi. */
    public static void register(JavaPlugin plugin) {
    }

    /** A null plugin, provider or id, a blank id and an id already taken are refused with false. */
    public static boolean registerProvider(Plugin plugin, SeasonResetProvider provider) {
        if (plugin == null || provider == null || provider.id() == null || provider.id().isBlank()) return false;
        return PROVIDERS.putIfAbsent(provider.id(), new Registration(plugin, provider)) == null;
    }

    /** Only the plugin that registered an id can remove it. */
    public static boolean unregisterProvider(Plugin plugin, String providerId) {
        Registration registration = providerId == null ? null : PROVIDERS.get(providerId);
        return registration != null && registration.plugin == plugin && PROVIDERS.remove(providerId, registration);
    }

    public static Set<String> providerIds() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(PROVIDERS.keySet()));
    }

    public static boolean isResetRunning() {
        return RUNNING.get();
    }

    /**
     * Runs every provider's preflight, highest priority first, and stops at the first failure;
     * then their resets one after another, stopping at the first failed or thrown one. The
     * results are the failed preflight, or the resets in run order. A second reset while one runs
     * gets a single failure.
     */
    public static CompletionStage<List<SeasonResetResult>> reset(SeasonResetContext context) {
        if (!RUNNING.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(List.of(SeasonResetResult.failure("A season reset is already running.")));
        }
        List<SeasonResetProvider> order = new ArrayList<>();
        for (Registration registration : PROVIDERS.values()) order.add(registration.provider);
        order.sort(Comparator.comparingInt(SeasonResetProvider::priority).reversed());
        List<SeasonResetResult> results = Collections.synchronizedList(new ArrayList<>());
        CompletionStage<Boolean> chain = CompletableFuture.completedFuture(true).thenApply(go -> {
            for (SeasonResetProvider provider : order) {
                SeasonResetResult check = provider.preflight(context);
                if (!check.success()) {
                    results.add(check);
                    return false;
                }
            }
            return true;
        });
        for (SeasonResetProvider provider : order) {
            chain = chain.thenCompose(go -> !go ? CompletableFuture.completedFuture(false)
                    : provider.reset(context).thenApply(result -> results.add(result) && result.success()));
        }
        return chain.handle((go, failure) -> {
            if (failure != null) results.add(SeasonResetResult.failure(String.valueOf(failure.getMessage())));
            RUNNING.set(false);
            return results;
        });
    }

    private record Registration(Plugin plugin, SeasonResetProvider provider) {
    }
}
