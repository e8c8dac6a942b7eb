package yt.kingez341.omnipanel.api.season;

import java.util.Set;
import java.util.concurrent.CompletionStage;

/**
 * Public extension point for third-party plugins. The returned CompletionStage
 * completes when the provider's data reset is finished.
 */
public interface SeasonResetProvider {
    String id();

    default int priority() { return 0; }

    /**
     * Providers that don't override this declare only CUSTOM_DATA.
     */
    default Set<SeasonResetCapability> capabilities() {
        return Set.of(SeasonResetCapability.CUSTOM_DATA);
    }

    default SeasonResetResult preflight(SeasonResetContext context) {
        // Default preflight always succeeds with zero players, so providers without checks never
        // block a reset.
        return SeasonResetResult.success(0, "Ready");
    }

    CompletionStage<SeasonResetResult> reset(SeasonResetContext context);
}
