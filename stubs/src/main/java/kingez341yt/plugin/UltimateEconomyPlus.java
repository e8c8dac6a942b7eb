// Stand-in for the UltimateEconomyPlus plug-in (name "UltimateEconomyPlus"; the host starts it with
// --with kingez341yt.plugin.UltimateEconomyPlus): serves its team API through the ServicesManager. Teams come from
// plugins/UltimateEconomyPlus/teams.yml: "<team>: {members: [name or UUID, ...], chest-access: true|false}".
package kingez341yt.plugin;

import java.io.File;
import java.util.UUID;
import kingez341yt.plugin.api.UltimateTeamsAPI;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class UltimateEconomyPlus extends JavaPlugin implements UltimateTeamsAPI {
    private YamlConfiguration teams = new YamlConfiguration();

    @Override
    public void onEnable() {
        teams = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "teams.yml"));
        getServer().getServicesManager().register(UltimateTeamsAPI.class, this, this, ServicePriority.Normal);
    }

    private String teamOf(UUID player) {
        for (String team : teams.getKeys(false))
            for (String member : teams.getStringList(team + ".members"))
                if (member.equalsIgnoreCase(player.toString()) || player.equals(Bukkit.getOfflinePlayer(member).getUniqueId())) return team;
        return null;
    }

    @Override
    public boolean isTeamLockedContainerAccessEnabled(UUID owner) {
        String team = teamOf(owner);
        return team != null && teams.getBoolean(team + ".chest-access", false);
    }

    @Override
    public boolean canAccessTeamLockedContainer(UUID owner, UUID accessor) {
        String team = teamOf(owner);
        return team != null && team.equals(teamOf(accessor)) && isTeamLockedContainerAccessEnabled(owner);
    }

    @Override
    public String explainTeamLockedContainerAccess(UUID owner, UUID accessor) {
        String team = teamOf(owner);
        if (team == null) return "The chest owner is in no team.";
        return team.equals(teamOf(accessor)) ? "Both players are in team " + team + "." : "The player is not in team " + team + ".";
    }
}
