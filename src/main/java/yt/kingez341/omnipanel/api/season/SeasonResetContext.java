/*
 * Immutable details of one season reset given to providers: who authorized it, which players it
 * covers, the default rank, the starting balance and the backup location.
 */
package yt.kingez341.omnipanel.api.season;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record SeasonResetContext(
        UUID resetId,
        Instant startedAt,
        UUID authorizedBy,
        String authorizedByName,
        List<UUID> playerIds,
        String defaultRank,
        double startingBalance,
        Path backupDirectory
) {
    public SeasonResetContext {
        // List.copyOf stores an unmodifiable copy and throws on a null list or a null element.
        playerIds = List.copyOf(playerIds);
    }
}
