/*
 * Types player commands after startWithConfig("") and checks the replies with says, plus player
 * and config state. Each test covers one group: homes, teleport requests, random teleport, admin
 * commands, case notes, trust over hidden commands, player tools with saved locations, and staff
 * mode with chat. Steps build on each other, so a delete is checked after the set and a cooldown
 * after a teleport that worked.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

/** The player commands PanelCommand routes to the plug-in, typed through the stand-in host. */
class PlayerCommandsTest extends HostTest {
    @Test
    void homesAreSetListedUsedAndDeleted() throws Exception {
        startWithConfig("");
        host.run("Alex tp 10 64 10");
        // Without a slot /sethome fills slot 1; slot 3 gets the name Base Camp, so the homes menu
        // shows slot 2 as empty.
        host.run("Alex /sethome");
        host.run("Alex tp 20 70 -5");
        host.run("Alex /sethome 3 Base Camp");
        assertTrue(says(host.run("Alex /homes"), "0=RED_BED \"Home 1\"; 1=GRAY_DYE \"Empty slot 2\"; 2=RED_BED \"Base Camp\""));
        // Clicking slot 0 of the menu teleports to home 1 at x 10; /home also finds home 3 by its
        // name in another letter case.
        host.run("Alex click 0");
        assertEquals(10, host.getPlayer("Alex").getLocation().getBlockX());
        assertTrue(says(host.run("Alex /home base camp"), "Teleported to home 3"));
        assertEquals(-5, host.getPlayer("Alex").getLocation().getBlockZ());
        assertTrue(says(host.run("Alex /delhome 1"), "Deleted home 1"));
        assertTrue(says(host.run("Alex /home 1"), "You have no home 1"));
        // With home 1 gone, a second /delhome 1 gets the usage line instead of a delete.
        assertTrue(says(host.run("Alex /delhome 1"), "Use /delhome"));
        // Steve's limit is 2, so slot 3, which Alex could use, is locked for him.
        assertTrue(says(host.run("Steve /sethome 3"), "That home slot is locked. Your current limit is 2."));
    }

    @Test
    void teleportRequestsAreAcceptedDeniedAndAutoAccepted() throws Exception {
        startWithConfig("");
        host.run("join Kai");
        host.run("Steve tp 100 64 100");
        assertTrue(says(host.run("Alex /tpa Steve"), "[Steve] [TPA] Alex wants to teleport to you. [ACCEPT] [DENY]"));
        host.run("Steve /tpaccept");
        // Sixty ticks are enough for the accepted teleport to finish.
        host.run("tick 60");
        assertEquals(100, host.getPlayer("Alex").getLocation().getBlockX());
        host.run("Alex /tpahere Kai");
        // Kai's deny of /tpahere leaves him where he was, at x 0; an offline name gets the usage
        // line.
        assertTrue(says(host.run("Kai /tpdeny"), "[Alex] Kai denied your teleport request."));
        assertEquals(0, host.getPlayer("Kai").getLocation().getBlockX());
        assertTrue(says(host.run("Alex /tpa Nobody"), "Use /tpa <player> with another online player."));
        // With /tpauto on, Kai accepts Steve's /tpahere without a reply and ends at Steve's x 30.
        host.run("Kai /tpauto");
        host.run("Steve tp 30 64 30");
        host.run("Steve /tpahere Kai");
        host.run("tick 60");
        assertEquals(30, host.getPlayer("Kai").getLocation().getBlockX());
        // Tab completion for "St" offers only Steve.
        assertEquals(List.of("Steve"), host.getServer().getPluginCommand("tpa").tabComplete(host.getPlayer("Alex"), "tpa", new String[] {"St"}));
    }

    @Test
    void rtpLandsOnASafeBlockThenWaitsItsCooldown() throws Exception {
        startWithConfig("");
        // A border of size 5 keeps the search on the 3 by 3 grass patch at y 64.
        host.getServer().getWorld("world").getWorldBorder().setSize(5);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) host.run("setblock " + x + " 64 " + z + " GRASS_BLOCK");
        assertTrue(says(host.run("Alex /rtp"), "11=GRASS_BLOCK \"Overworld\"; 13=NETHERRACK \"Nether\"; 15=END_STONE \"The End\""));
        // The Nether has no blocks placed, so no safe spot is found there.
        assertTrue(says(host.run("Alex click 13"), "No safe RTP spot was found"));
        host.run("Alex /rtp");
        assertTrue(says(host.run("Alex click 11"), "Teleported to"));
        Location at = host.getPlayer("Alex").getLocation();
        // Alex lands on the grass with his feet at y 65.
        assertEquals(Material.GRASS_BLOCK, at.getWorld().getBlockAt(at.getBlockX(), 64, at.getBlockZ()).getType());
        assertEquals(65, at.getBlockY());
        host.run("Alex /rtp");
        // A second RTP straight after is refused by the cooldown.
        assertTrue(says(host.run("Alex click 11"), "before your next RTP"));
    }

    @Test
    void rtpDoesNotLandInsideAGrassBlockUnderLeaves() throws Exception {
        startWithConfig("");
        host.getServer().getWorld("world").getWorldBorder().setSize(5);
        // Dirt at 63, grass at 64 and leaves at 66 leave only y 65 free over the grass, and that
        // one block of room is refused.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            host.run("setblock " + x + " 63 " + z + " DIRT");
            host.run("setblock " + x + " 64 " + z + " GRASS_BLOCK");
            host.run("setblock " + x + " 66 " + z + " OAK_LEAVES");
        }
        host.run("Alex /rtp");
        assertTrue(says(host.run("Alex click 11"), "No safe RTP spot was found"));
    }

    @Test
    void netherRtpStartsItsScanAtTheConfiguredSafeHeight() throws Exception {
        startWithConfig("");
        // PerformanceOptimizer96 writes 120 at start; the owner's edit takes effect on /panel reload.
        host.getPlugin().getConfig().set("rtp.nether-max-safe-y", 80);
        host.getPlugin().saveConfig();
        host.run("Alex /panel reload");
        host.getServer().getWorld("world_nether").getWorldBorder().setSize(5);
        // Netherrack layers at y 70 and 100: the scan from 80 down finds 70 and lands Alex at 71,
        // never reaching the layer at 100.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y : new int[] {70, 100}) host.run("setblock " + x + " " + y + " " + z + " NETHERRACK world_nether");
        host.run("Alex /rtp");
        assertTrue(says(host.run("Alex click 13"), "Teleported to"));
        assertEquals(71, host.getPlayer("Alex").getLocation().getBlockY());
    }

    @Test
    void adminRoutesSpawnBroadcastAndHelp() throws Exception {
        startWithConfig("");
        // The two zombies spawned are the two hostile mobs /hostilekill reports; an unknown mob
        // name gets the usage line.
        assertTrue(says(host.run("Alex /spawnmob zombie 2"), "Spawned 2 zombie"));
        assertTrue(says(host.run("Alex /hostilekill"), "Killed 2 hostile mob(s)"));
        assertTrue(says(host.run("Alex /spawnmob dragonx"), "Use /spawnmob <mob> [amount]."));
        // The broadcast reaches other players, shown on Steve's line.
        assertTrue(says(host.run("Alex /broadcast Hello there"), "[Steve] [Broadcast] Hello there"));
        assertTrue(says(host.run("Alex /broadcast"), "Use /broadcast <message>."));
        assertTrue(says(host.run("Alex /omni"), "OmniPanel v"));
        assertTrue(says(host.run("Alex /omni foo"), "Unknown /omni option."));
    }

    @Test
    void caseNotesGoToTheTimelineAndToWatchers() throws Exception {
        startWithConfig("");
        // Watching Steve makes Alex receive each case note about him.
        host.run("Alex /watch Steve");
        assertTrue(says(host.run("Alex /case Steve griefed spawn"), "[Alex] [Watch] Steve case by Alex: griefed spawn"));
        assertTrue(says(host.run("Alex /timeline Steve"), "case by Alex: griefed spawn"));
        // The removed report shows the same case entry as the timeline.
        assertTrue(says(host.run("Alex /removed-report Steve"), "case by Alex: griefed spawn"));
        assertTrue(says(host.run("Alex /timeline Nobody"), "No timeline entries for Nobody."));
        assertTrue(says(host.run("Alex /case"), "Use /case <player> [note]."));
    }

    @Test
    void trustLetsAPlayerRunHiddenCommandsUntilTakenBack() throws Exception {
        startWithConfig("");
        // Hiding tpa blocks it for Steve only until Alex trusts him; a second /trust takes the
        // trust back.
        host.run("Alex /hide add tpa");
        host.run("Alex /trust Steve");
        assertTrue(says(host.run("Steve /tpa Alex"), "[Steve] Teleport request sent to Alex."));
        host.run("Alex /trust Steve");
        assertTrue(says(host.run("Steve /tpa Alex"), "[Steve] That command is hidden by OmniPanel command visibility."));
        assertTrue(says(host.run("Alex /trust Nobody"), "Use /trust <online player>."));
    }

    @Test
    void playerToolsAndSavedLocations() throws Exception {
        startWithConfig("");
        // Fly speed is given from 0 to 10 and stored as a tenth, so 5 gives 0.5; 11 is refused.
        host.run("Alex /flyspeed 5");
        assertEquals(0.5F, host.getPlayer("Alex").getFlySpeed());
        assertTrue(says(host.run("Alex /flyspeed 11"), "Use /flyspeed <0-10>."));
        host.getPlayer("Steve").setHealth(5);
        host.run("Alex /heal Steve");
        // /heal brings Steve's health from 5 to 20.
        assertEquals(20.0, host.getPlayer("Steve").getHealth());
        assertTrue(says(host.run("Alex /heal Nobody"), "That player is not online."));
        host.run("Alex give DIAMOND_SWORD");
        ItemStack sword = host.getPlayer("Alex").getInventory().getItem(0);
        Damageable worn = (Damageable) sword.getItemMeta();
        // Damage 120 on the sword is reset to 0; Steve's rank may not use /repairitems.
        worn.setDamage(120);
        sword.setItemMeta(worn);
        assertTrue(says(host.run("Alex /repairitems"), "Repaired 1 item(s)."));
        assertEquals(0, ((Damageable) host.getPlayer("Alex").getInventory().getItem(0).getItemMeta()).getDamage());
        assertTrue(says(host.run("Steve /repairitems"), "That command is not available to your rank."));
        assertTrue(says(host.run("Alex /god"), "[OmniPanel] Alex god_mode: true"));
        assertTrue(says(host.run("Alex /chatclear"), "[Steve] Chat was cleared by Alex."));
        host.run("Alex tp 7 80 -3");
        // /setspawn and /setlobby store Alex's position under locations.spawn and locations.lobby
        // in the config.
        host.run("Alex /setspawn");
        host.run("Alex tp 1 90 2");
        host.run("Alex /setlobby");
        assertEquals(7.0, host.getPlugin().getConfig().getDouble("locations.spawn.x"));
        assertEquals(90.0, host.getPlugin().getConfig().getDouble("locations.lobby.y"));
    }

    @Test
    void staffModeStaffChatLinksAndReload() throws Exception {
        startWithConfig("");
        Player alex = host.getPlayer("Alex");
        host.run("Alex /staffmode");
        // Staff mode hides Alex from Steve.
        assertFalse(host.getPlayer("Steve").canSee(alex));
        // With staff chat on, Alex's chat reaches staff only, so Steve gets no line.
        host.run("Alex /staffchat");
        List<String> chat = host.run("Alex chat secret");
        assertTrue(says(chat, "[Alex] [Staff] Alex: secret"));
        assertFalse(says(chat, "[Steve]"));
        assertTrue(says(host.run("Steve /discord"), "[Steve] Discord: "));
        assertTrue(says(host.run("Steve /youtube"), "[Steve] YouTube: "));
        // The link commands answer ordinary players; reload reports the branding check.
        assertTrue(says(host.run("Alex /panel reload"), "Protected creator branding was verified."));
    }
}
