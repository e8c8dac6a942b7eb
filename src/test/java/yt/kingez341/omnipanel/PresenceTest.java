/*
 * Covers the LIVE, AFK and EARTHQUAKE badges: their commands, announcements, placeholders, group
 * commands, and the static presence API reached by reflection. Badge state is read from
 * multi-ranks.properties through badges, so a test passes only if the record is written and later
 * removed. Extra plug-in names given to startWithConfig turn on the PlaceholderAPI and LuckPerms
 * paths.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** LIVE, AFK and EARTHQUAKE: the presence commands, their badges and the presence task, through the stand-in host. */
class PresenceTest extends HostTest {
    private String badges() throws Exception {
        // Reads the whole badge file so a record can be checked by substring.
        return Files.readString(new File(data, "multi-ranks.properties").toPath());
    }

    @Test
    void liveAnnouncesAnAllowedStreamOncePerCooldown() throws Exception {
        startWithConfig("live-rank:\n  allowed-hosts: [youtube.com]\n", "PlaceholderAPI");
        host.run("perm Steve omnipanel.live");
        // Only youtube.com is allowed, so a link on any other host is refused.
        assertTrue(says(host.run("Steve /live https://evil.example/stream"), "[Steve] That livestream host is not allowed"));
        // The first word is the link and the rest is the message, sent as chat, action bar and
        // sound.
        List<String> out = host.run("Steve /live https://www.youtube.com/watch come on in");
        assertTrue(says(out, "[Alex] LIVE • Steve is live — come join now! https://www.youtube.com/watch • come on in"));
        assertTrue(says(out, "[Alex] actionbar: LIVE • Steve is live"));
        assertTrue(says(out, "[Alex] sound: BLOCK_NOTE_BLOCK_PLING"));
        assertTrue(host.getPlayer("Steve").getPlayerListName().contains("LIVE"));
        // The placeholder holds the coloured LIVE text while live and is empty after stop.
        assertTrue(host.run("papi Steve [%omnipanel_live%]").contains("[papi] [§c§lLIVE]"));
        // A second announcement within the cooldown is refused with the time left.
        assertTrue(says(host.run("Steve /live https://www.youtube.com/watch again"), "[Steve] You can announce another livestream in 59m"));
        assertTrue(says(host.run("Steve /live stop"), "[Steve] Your LIVE badge was removed."));
        assertFalse(host.getPlayer("Steve").getPlayerListName().contains("LIVE"));
        assertTrue(host.run("papi Steve [%omnipanel_live%]").contains("[papi] []"));
        // /live stop does not reset the cooldown.
        assertTrue(says(host.run("Steve /live youtube.com/later"), "[Steve] You can announce another livestream in 59m"));
    }

    @Test
    void afkTogglesTheBadgeAndPlaysTheDisc() throws Exception {
        startWithConfig("");
        // Steve needs omnipanel.afk, while Alex uses /afk below with no node granted.
        assertTrue(says(host.run("Steve /afk"), "[Steve] You do not have permission to use /afk."));
        host.run("perm Steve omnipanel.afk");
        List<String> out = host.run("Steve /afk");
        assertTrue(says(out, "[Steve] You are now AFK."));
        assertTrue(says(out, "[Steve] sound: minecraft:music_disc.otherside"));
        // The AFK record carries Long.MAX_VALUE as its second field, and leaving AFK removes the
        // whole record.
        assertTrue(badges().contains("AFK|9223372036854775807|afk|afk|&e&lAFK"));
        assertTrue(host.getPlayer("Steve").getPlayerListName().contains("AFK"));
        assertTrue(says(host.run("Steve /afk"), "[Steve] You are no longer AFK."));
        assertFalse(badges().contains("AFK"));
    }

    @Test
    void anAfkDiscNamedLikeTheSoundEnumPlaysItsKey() throws Exception {
        // A sound named in enum form, MUSIC_DISC_11, is played by its namespaced key.
        startWithConfig("afk:\n  sound:\n    name: MUSIC_DISC_11\n");
        assertTrue(says(host.run("Alex /afk"), "[Alex] sound: minecraft:music_disc.11"));
    }

    @Test
    void thePresenceTaskKeepsAfkPlayersFromIdling() throws Exception {
        startWithConfig("");
        host.run("Alex /afk");
        host.run("tick 100");
        // The task ran at tick 100, three ticks ago; Steve has idled since he joined.
        assertTrue(host.getPlayer("Alex").getIdleDuration().toMillis() < 1000);
        assertTrue(host.getPlayer("Steve").getIdleDuration().toMillis() >= 5000);
    }

    @Test
    void presenceApiStartsRebroadcastsAndStopsLive() throws Exception {
        startWithConfig("");
        Class<?> presence = pluginClass("PresenceSessionManager");
        Object plugin = host.getPlugin();
        Player steve = host.getPlayer("Steve");
        assertEquals(true, presence.getMethod("startLiveAuthorized", Object.class, Player.class, String.class, String.class)
                .invoke(null, plugin, steve, "twitch.tv/steve", "speedrun"));
        Object view = presence.getMethod("getPresence", Object.class, Player.class).invoke(null, plugin, steve);
        assertEquals("https://twitch.tv/steve", view.getClass().getMethod("liveUrl").invoke(view));
        // Only output printed after this size belongs to the rebroadcast.
        int before = host.output().size();
        assertEquals(true, presence.getMethod("rebroadcastLive", Object.class, Player.class).invoke(null, plugin, steve));
        assertTrue(says(host.output().subList(before, host.output().size()), "[Alex] actionbar: LIVE • Steve is live — come join now! https://twitch.tv/steve • speedrun"));
        assertEquals(true, presence.getMethod("stopLive", Object.class, Player.class).invoke(null, plugin, steve));
        assertEquals(false, presence.getMethod("isLive", Object.class, Player.class).invoke(null, plugin, steve));
    }

    @Test
    void earthquakeBadgeRunsTheLuckPermsGroupCommands() throws Exception {
        startWithConfig("", "LuckPerms");
        // Without omnipanel.earthquake Steve cannot grant the badge; Alex can grant it to him.
        assertTrue(says(host.run("Steve /earthquake"), "[Steve] No permission. Missing omnipanel.earthquake."));
        List<String> out = host.run("Alex /earthquake Steve");
        // With LuckPerms present the grant runs a console group command so Steve inherits
        // earthquake.
        assertTrue(says(out, "[console] [LP] Steve now inherits [earthquake]"));
        assertTrue(says(out, "[Steve] You received EARTHQUAKE session rank."));
        assertTrue(badges().contains("EARTHQUAKE|9223372036854775807|earthquake|earthquake|&6&lEARTHQUAKE"));
        // Run from the console, stop leaves Steve inheriting no group and removes the badge
        // record.
        assertTrue(says(host.run("/earthquake Steve stop"), "[console] [LP] Steve now inherits []"));
        assertFalse(badges().contains("EARTHQUAKE"));
    }
}
