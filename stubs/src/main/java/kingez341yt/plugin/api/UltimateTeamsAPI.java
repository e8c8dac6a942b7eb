// Stand-in for the team API of the UltimateEconomyPlus plug-in: only the members OmniPanel's Anti-Steal looks up.
package kingez341yt.plugin.api;

import java.util.UUID;

public interface UltimateTeamsAPI {
    boolean isTeamLockedContainerAccessEnabled(UUID owner);
    boolean canAccessTeamLockedContainer(UUID owner, UUID accessor);
    String explainTeamLockedContainerAccess(UUID owner, UUID accessor);
}
