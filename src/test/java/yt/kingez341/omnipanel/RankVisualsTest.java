/*
 * Drives the plug-in with scripted host commands and checks what players see: placeholder text,
 * TAB header and names, display-name prefixes, the stored rank file, and visibility after staff
 * mode. Each test starts a server from configuration text and optional plug-in names. It then
 * advances time with tick commands so scheduled refreshers run, and asserts on command output,
 * player state or files in the data folder.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Statistic;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.Host;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

/** Rank visuals, the TAB list, join privacy and the %omnipanel_...% placeholders, through the stand-in host. */
class RankVisualsTest extends HostTest {
    @Test
    void placeholdersResolveThroughPlaceholderApi() throws Exception {
        // The empty configuration text is paired with PlaceholderAPI so the papi command can
        // expand the placeholders below.
        startWithConfig("", "PlaceholderAPI");
        CraftPlayer alex = host.getPlayer("Alex");
        alex.incrementStatistic(Statistic.PLAYER_KILLS, 2);
        alex.incrementStatistic(Statistic.MOB_KILLS, 3);
        alex.incrementStatistic(Statistic.DEATHS, 1);
        // 1200 ticks is 60 seconds at 20 ticks per second, which the playtime placeholder renders
        // as 1m 0s.
        host.run("tick 1200");
        // multiranks_plain is no key of Core171Support's: the plug-in's resolveApiPlaceholder answers it.
        assertEquals(List.of("[papi] Owner|2|0|5|1|1m 0s|Overworld|Owner|"), host.run("papi Alex %omnipanel_rank_plain%|%omnipanel_online%"
                + "|%omnipanel_ping%|%omnipanel_kills%|%omnipanel_deaths%|%omnipanel_playtime%|%omnipanel_world%|%omnipanel_multiranks_plain%|%omnipanel_nothing%"));
        // The API's own resolver leaves world and playtime to the plug-in, which asks CoreSystems175X.
        Class<?> api = pluginClass("OmniPanelAPI");
        assertEquals("Overworld", api.getMethod("resolve", Object.class, String.class).invoke(null, alex, "world"));
        // Asked directly, playtime comes back as 1m with no seconds part, unlike the placeholder
        // form above.
        assertEquals("1m", api.getMethod("resolve", Object.class, String.class).invoke(null, alex, "playtime"));
    }

    @Test
    void rankVisualsFollowLuckPermsAfterRank() throws Exception {
        startWithConfig("", "PlaceholderAPI", "LuckPerms");
        // Fifty ticks let the first reconciliation run before any /rank command.
        host.run("tick 50");
        // The first reconciliation stored each player's LuckPerms group; /rank sets off another at once.
        assertTrue(says(host.run("Alex /rank apply Steve vip"), "cleared stale OmniPanel rank for Steve: stored=default, current=vip"));
        // The TAB name shows the new group's tag at once, with no further tick.
        assertTrue(host.getPlayer("Steve").getPlayerListName().contains("[Vip]"));
        assertEquals(List.of("[papi] Vip"), host.run("papi Steve %omnipanel_rank_plain%"));
    }

    @Test
    void rankRecordsStayAndThePrefixFollowsApplyAndRemove() throws Exception {
        start("LuckPerms");
        host.run("tick 50");
        host.run("/rank apply Dave mvp");
        host.run("/rank apply Steve vip");
        // 100 ticks give the save and the prefix refresher time to run before the file and the
        // name are read.
        host.run("tick 100");
        String store = Files.readString(new File(data, "rank-database.properties").toPath());
        assertTrue(store.contains("dave.rank=mvp") && store.contains("steve.rank=vip"), store);
        assertTrue(host.getPlayer("Steve").getDisplayName().startsWith("§e§lVIP"), host.getPlayer("Steve").getDisplayName());
        host.run("/rank remove Steve vip");
        host.run("tick 100");
        // Once vip is removed, the name falls back to plain white with no prefix.
        assertEquals("§fSteve", host.getPlayer("Steve").getDisplayName());
    }

    @Test
    void rankRefreshersStyleNamesAndDropRemovedMarkers() throws Exception {
        // The rank, keyed by Alex's offline-mode UUID, and a marker for an unknown name are
        // written before the server starts, so both are read at startup.
        Files.writeString(new File(data, "rank-database.properties").toPath(), CraftServer.offlineUuid("Alex") + "=admin\n");
        File active = new File(data, "active-ranks.properties");
        // In properties syntax the backslash escapes the colon, so the stored value is
        // removed:vip.
        Files.writeString(active.toPath(), "ghost=removed\\:vip\n");
        host = Host.start(new File("classes"), dir);
        host.run("join Alex");
        host.run("tick 60");
        assertTrue(host.getPlayer("Alex").getDisplayName().startsWith("§c§lADMIN"), host.getPlayer("Alex").getDisplayName());
        // The unknown name's marker has been dropped from the file by the refresher.
        assertFalse(Files.readString(active.toPath()).contains("ghost"));
    }

    @Test
    void tabListComesFromTabYmlAndTabstatusIsForAdmins() throws Exception {
        startWithConfig("");
        host.run("tick 5");
        CraftPlayer alex = host.getPlayer("Alex");
        // Five ticks are enough for tab.yml's header and name format to be applied.
        assertTrue(alex.getPlayerListHeader().startsWith("§b§lYouTuberSMP"), alex.getPlayerListHeader());
        assertTrue(alex.getPlayerListName().endsWith("§fAlex"), alex.getPlayerListName());
        // Steve is refused while Alex, below, may reload.
        assertTrue(says(host.run("Steve /tabstatus"), "[Steve] No permission."));
        File tab = new File(data, "tab.yml");
        // Only the file on disk changes here; the header keeps the old text until the reload
        // command.
        Files.writeString(tab.toPath(), Files.readString(tab.toPath()).replace("YouTuberSMP", "Test SMP"));
        assertTrue(says(host.run("Alex /tabstatus reload"), "[Alex] Reloaded tab.yml"));
        assertTrue(alex.getPlayerListHeader().startsWith("§b§lTest SMP"), alex.getPlayerListHeader());
    }

    @Test
    void hiddenStaffStayHiddenFromJoiningPlayers() throws Exception {
        // A fixed join format makes Bob's join broadcast matchable as plain text.
        startWithConfig("staff-mode:\n  join-message-format: '&a+ {player}'\n");
        host.run("Alex /staffmode");
        assertTrue(says(host.run("join Bob"), "[broadcast] + Bob"));
        // Alex turned on staff mode before Bob joined, yet Bob still cannot see him, while the
        // ordinary player Steve stays visible.
        assertFalse(host.getPlayer("Bob").canSee(host.getPlayer("Alex")));
        assertTrue(host.getPlayer("Bob").canSee(host.getPlayer("Steve")));
        host.run("quit Alex");
        host.run("join Alex op");
        // After Alex rejoins as op, the next 12 ticks must not tell Bob that Alex left.
        assertFalse(says(host.run("tick 12"), "[Bob] Alex left the game"));
    }
}
