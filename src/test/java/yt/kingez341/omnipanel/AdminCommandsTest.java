/*
 * Exercises the admin commands and listeners end to end by feeding script lines to host.run, such
 * as "Alex /command", "Alex click N", "tick N", "join Steve" and "perm ...". Each call returns the
 * resulting output lines in the form "[name] text" or "[console] text". Most tests call start(),
 * sometimes with an extra plugin name. Tests that must put config files in place before loading
 * write them under data first and then call Host.start directly. Assertions check exact chat lines
 * through saw, menu contents through opened, and also config values, files on disk and world
 * state.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.Host;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The admin commands and listeners the registration sequence sets going, through the stand-in host. */
class AdminCommandsTest extends HostTest {
    /**
     * Needs an exact match on the whole line, prefix included, not a substring.
     */
    private boolean saw(List<String> out, String line) {
        return out.contains(line);
    }

    private String opened(List<String> out, String title) {
        // Finds the first "opened" line for the given title. When none is found it returns "none
        // in" plus all output, so a later contains check fails and the failure message shows what
        // was printed.
        return out.stream().filter(l -> l.startsWith("[Alex] opened \"" + title + "\"")).findFirst().orElse("none in " + out);
    }

    /** The command labels left after the server sends this player its command list. */
    private List<String> sent(String player, String... labels) {
        // The labels are copied into a mutable ArrayList because the plugin's listeners remove and
        // add entries on event.getCommands(); an immutable List.of would throw on the first
        // change.
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(host.getPlayer(player), new ArrayList<>(List.of(labels)));
        host.getServer().getPluginManager().callEvent(event);
        return new ArrayList<>(event.getCommands());
    }

    @Test
    void cheakbanReportsTheServerBanList() throws Exception {
        Files.writeString(new File(dir, "banned-players.json").toPath(),
                "[{\"name\":\"Steve\",\"source\":\"Alex\",\"expires\":\"forever\",\"reason\":\"Griefing\"}]");
        start();
        // A partial name, "Ste", resolves to the banned Steve, and slot 20 shows the red status
        // block.
        assertTrue(opened(host.run("Alex /cheakban Ste"), "Ban Check • Steve").contains("20=REDSTONE_BLOCK \"Current Status: BANNED\""));
        host.run("Alex click 20");
        // Clicking the status slot leaves the item in place instead of taking it out of the menu.
        assertEquals(Material.REDSTONE_BLOCK, host.getPlayer("Alex").getOpenInventory().getTopInventory().getItem(20).getType());
        List<String> report = host.run("/cheakban Steve");
        // The same check run from the console prints text lines instead of opening a menu.
        assertTrue(saw(report, "[console] Current status: BANNED (1 active record(s))") && saw(report, "[console]   Reason: Griefing"), report.toString());
        assertTrue(saw(host.run("Steve /cheakban Alex"), "[Steve] You need omnipanel.cheakban or owner bypass to check ban records."));
    }

    @Test
    void cheakbanChecksTheExactNameOnlyAndCloses() throws Exception {
        Files.writeString(new File(dir, "banned-players.json").toPath(), "[{\"name\":\"Ste\",\"reason\":\"Griefing\"}]");
        start();
        // A ban on "Ste" does not count for "Steve": names must match exactly.
        assertTrue(opened(host.run("Alex /cheakban Steve"), "Ban Check • Steve").contains("20=EMERALD_BLOCK \"Current Status: CLEAR\""));
        // The closing quote in the title prefix pins the title to exactly "Ste".
        assertTrue(opened(host.run("Alex /cheakban Ste"), "Ban Check • Ste\"").contains("20=REDSTONE_BLOCK \"Current Status: BANNED\""));
        host.run("Alex click 49");
        // The close is only checked after a tick. "Crafting" is the title of the player's own
        // view, which is shown when no menu is open.
        host.run("tick");
        assertEquals("Crafting", host.getPlayer("Alex").getOpenInventory().getTitle());
    }

    @Test
    void hideKeepsCommandsFromPlayersAndTheirCommandLists() {
        start();
        assertTrue(saw(host.run("Alex /hide add tpa"), "[Alex] Hidden command list updated. Added 1 command(s). Command trees refreshed for online players."));
        assertTrue(saw(host.run("Steve /tpa Alex"), "[Steve] That command is hidden by OmniPanel command visibility."));
        // "//wand" is hidden as well, even though only tpa was added.
        assertTrue(saw(host.run("Steve //wand here"), "[Steve] That command is hidden by OmniPanel command visibility."));
        assertTrue(saw(host.run("Steve /playerjoins"), "[Steve] That command is available from the server console only."));
        // For a regular player, the hidden tpa and the console-only playerjoins are both removed
        // from the sent list.
        assertEquals(List.of("spawn"), sent("Steve", "tpa", "spawn", "playerjoins"));
        List<String> manager = sent("Alex", "spawn", "playerjoins");
        // For Alex the listener adds tpa even though it was not passed in, and still drops
        // playerjoins.
        assertTrue(manager.contains("tpa") && !manager.contains("playerjoins"), manager.toString());
        // Clearing the list asks for "confirm" instead of emptying it at once.
        assertTrue(saw(host.run("Alex /hide clear"), "[Alex] Use /hide clear confirm to empty the custom hidden-command list."));
    }

    @Test
    void gmAndTrustedCommandVisibility() {
        start();
        assertTrue(saw(host.run("Alex /gm c Steve"), "[Alex] Gamemode set to creative for Steve."));
        assertEquals(GameMode.CREATIVE, host.getPlayer("Steve").getGameMode());
        assertTrue(saw(host.run("Alex /gm x"), "[Alex] Unknown gamemode. Use 0/1/2/3, s/c/a/sp."));
        // Steve's rank lacks /gm, and the command also disappears from his command list on the
        // next line.
        assertTrue(saw(host.run("Steve /gm 1"), "[Steve] That command is not available to your rank."));
        assertEquals(List.of("spawn"), sent("Steve", "gm", "spawn"));
        assertEquals(List.of("plot"), sent("Steve", "plot"));
        // With no labels passed in, Alex's list still gains gm, plugins and //wand.
        assertTrue(sent("Alex").containsAll(List.of("gm", "plugins", "//wand")));
    }

    @Test
    void anticheatIsOwnerOnlyEvenForOps() {
        start();
        assertTrue(saw(host.run("Alex /anticheat"), "[Alex] Access: Owner bypass confirmed"));
        host.run("perm Alex omnipanel.owner.bypass false");
        // Once the owner-bypass node is revoked, the /ac alias is refused, as the message says,
        // even for an operator.
        assertTrue(saw(host.run("Alex /ac"), "[Alex] Anti-Cheat controls are owner-only. OP does not bypass this."));
    }

    @Test
    void hostileKillInspectAndDisabledStat() {
        start();
        World world = host.getServer().getWorlds().get(0);
        world.spawnEntity(new Location(world, 5, 64, 5), EntityType.ZOMBIE);
        world.spawnEntity(new Location(world, 6, 64, 5), EntityType.COW);
        assertTrue(saw(host.run("Alex /killhostiles"), "[Alex] [OmniPanel] Killed 1 hostile mob(s)."));
        // Only the cow is left among non-player entities; the zombie counted as the one hostile.
        assertEquals(List.of(EntityType.COW), world.getEntities().stream().filter(e -> !(e instanceof Player)).map(e -> e.getType()).toList());
        host.run("Steve give DIAMOND 2");
        assertTrue(opened(host.run("Alex /inspect inventory Steve"), "Inventory").contains("DIAMOND"));
        // /inspect works only on online players; an unknown name gets this reply.
        assertTrue(saw(host.run("Alex /inspect ender Nobody"), "[Alex] That player must be online for /inspect."));
        assertTrue(saw(host.run("/disabledstats"), "[console] The old Removed Board GUI was removed because it was not operational."));
    }

    @Test
    void maintenanceKicksAndRenamesTheServerListWhileTheLoggerWrites() throws Exception {
        start();
        // Maintenance is switched on in the live config, without a reload, and Steve's rejoin on
        // the next line is enough to trigger it.
        host.getPlugin().getConfig().set("maintenance.enabled", true);
        host.getPlugin().getConfig().set("maintenance.reason", "Upgrades");
        host.run("quit Steve");
        List<String> kicked = host.run("join Steve");
        assertTrue(saw(kicked, "[Steve] kicked: Server is in maintenance mode.") && saw(kicked, "[Steve] Reason: Upgrades"), kicked.toString());
        ServerListPingEvent ping = new ServerListPingEvent("localhost", null, "A Minecraft Server", 1, 20);
        host.getServer().getPluginManager().callEvent(ping);
        // The MOTD combines the colour codes, the configured reason and a fixed invite text.
        assertEquals("§c§lMaintenance Mode\n§7Reason: §fUpgrades §8| §bhttps://discord.gg/PUT_YOUR_INVITE_HERE", ping.getMotd());
        host.run("Alex /gm 0");
        String log = Files.readString(new File(data, "logger/logger-001.db").toPath());
        // Log entries are tab-separated as time, type, then details, and quits of other players
        // are written to the same file.
        assertTrue(log.contains("\tJOIN\tAlex") && log.contains("\tCOMMAND\tAlex: /gm 0") && log.contains("\tQUIT\tSteve"), log);
    }

    @Test
    void antiLagFileAndConfigStayInStep() throws Exception {
        File file = new File(data, "anti-lag.yml");
        // The file asks for a sync every 10 ticks, which is raised to 40 as noted below.
        Files.writeString(file.toPath(), "anti-lag:\n  cleanup-interval-seconds: 30\n  external-config-sync-ticks: 10\n");
        host = Host.start(new File("classes"), dir);
        assertEquals(30, host.getPlugin().getConfig().getInt("anti-lag.cleanup-interval-seconds"));
        host.getPlugin().getConfig().set("anti-lag.minimum-item-age-seconds", 45);
        // After 20 ticks, which is below the 40-tick period, the file has not picked up the 45 set
        // in memory yet.
        host.run("tick 20");
        // A sync period below 40 ticks is raised to 40.
        assertEquals(15, YamlConfiguration.loadConfiguration(file).getInt("anti-lag.minimum-item-age-seconds"));
        // At 40 ticks in total the sync runs and writes the in-memory 45 into the file.
        host.run("tick 20");
        assertEquals(45, YamlConfiguration.loadConfiguration(file).getInt("anti-lag.minimum-item-age-seconds"));
    }

    @Test
    void aBrokenAntiLagFileIsNotOverwritten() throws Exception {
        File file = new File(data, "anti-lag.yml");
        Files.writeString(file.toPath(), "anti-lag:\n  cleanup-interval-seconds: [30\n");
        host = Host.start(new File("classes"), dir);
        // A file that does not parse stays byte for byte as it was instead of being replaced by
        // the defaults.
        assertEquals("anti-lag:\n  cleanup-interval-seconds: [30\n", Files.readString(file.toPath()));
    }

    @Test
    void performanceOptimizerRaisesThrottlesAndDropsEmptyFiles() throws Exception {
        Files.writeString(new File(data, "config.yml").toPath(), "rtp:\n  cooldown-seconds: 2\n  nether-max-safe-y: 100\nwelcome:\n  cooldown-seconds: 60\n");
        new File(data, "debug.log").createNewFile();
        Files.writeString(new File(data, "alerts.log").toPath(), "kept\n");
        host = Host.start(new File("classes"), dir);
        // The rtp cooldown of 2 is raised to 5, while values already at or above their floor
        // (welcome 60, nether y 100) are kept.
        assertEquals(5, host.getPlugin().getConfig().getInt("rtp.cooldown-seconds"));
        assertEquals(60, host.getPlugin().getConfig().getInt("welcome.cooldown-seconds"));
        assertEquals(100, host.getPlugin().getConfig().getInt("rtp.nether-max-safe-y"));
        assertFalse(host.getPlugin().getConfig().getBoolean("performance.scans.auto-run-on-startup", true));
        // The empty debug.log is deleted, while alerts.log, which has content, stays; hence the
        // count of 1 in the log line.
        assertFalse(new File(data, "debug.log").exists());
        assertTrue(new File(data, "alerts.log").exists());
        assertTrue(saw(host.output(), "[INFO] [OmniPanel] Cleaned 1 empty unused OmniPanel runtime file(s) to reduce hosting storage clutter."));
    }

    @Test
    void checkHomesTeleportsAndDeletes() throws Exception {
        String steve = CraftServer.offlineUuid("Steve").toString();
        File homes = new File(data, "homes.properties");
        // Home 1 uses commas and has a custom name; home 2 uses pipes and has no name, so it is
        // shown as "Home 2".
        Files.writeString(homes.toPath(), steve + ".home.1=world,100.5,70,-20.5,90,0\n" + steve + ".home.1.name=Base\n" + steve + ".home.2=world|5|64|5\n");
        start();
        assertTrue(opened(host.run("Alex /checkhomes Steve"), "OmniPanel » Check Homes").contains("9=RED_BED \"Home #1 - Base\"; 10=RED_BED \"Home #2 - Home 2\""));
        // In a 54-slot menu, raw slot 54 is the first slot of the player's own inventory, so Alex
        // stays at x 0.5.
        host.run("Alex click 54");
        assertEquals(0.5, host.getPlayer("Alex").getLocation().getX());
        host.run("Alex click 9");
        // Clicking home 1's slot teleports Alex to its stored x of 100.5.
        assertEquals(100.5, host.getPlayer("Alex").getLocation().getX());
        host.run("Alex /checkhomes Steve");
        host.run("Alex click 49");
        // After a click on 49, clicking home 2's slot deletes it instead of teleporting.
        assertTrue(saw(host.run("Alex click 10"), "[Alex] [OmniPanel] Deleted Steve's home Home 2 from the real /homes system."));
        assertFalse(Files.readString(homes.toPath()).contains(".home.2"));
        // Without a name, the command only prints its usage.
        assertTrue(saw(host.run("Alex /checkhomes"), "[Alex] [OmniPanel] Use: /checkhomes <online/offline player>"));
    }

    @Test
    void checkHomesServesStaffWithItsNode() {
        start();
        host.run("Alex /sethome 1");
        host.run("join Bob");
        host.run("perm Bob omnipanel.checkhomes");
        // Bob has only omnipanel.checkhomes, without owner rights, and can still open Alex's
        // homes.
        assertTrue(host.run("Bob /checkhomes Alex").get(0).contains("9=RED_BED \"Home #1 - Home 1\""));
        // The teleport message prints whole block coordinates.
        assertEquals(List.of("[Bob] [OmniPanel] Teleported to Alex's home Home 1 at world 0, 64, 0."), host.run("Bob click 9"));
    }

    @Test
    void welcomeEditorPresetsAndToggles() {
        start();
        List<String> out = host.run("Alex /welcome preset spawn lobby");
        assertTrue(saw(out, "[Alex] [OmniPanel] Applied welcome preset lobby to region spawn."));
        assertTrue(opened(out, "OmniPanel » Welcome Editor").contains("10=LIME_DYE \"Global Welcome System\""));
        host.run("Alex click 55");
        // Clicking slot 10 turns the global system off: the dye turns gray and the config flag is
        // false.
        assertTrue(opened(host.run("Alex click 10"), "OmniPanel » Welcome Editor").contains("10=GRAY_DYE \"Global Welcome System\""));
        assertFalse(host.getPlugin().getConfig().getBoolean("region-welcome.enabled"));
        // The region preview still uses the lobby text that the preset applied to spawn.
        assertTrue(saw(host.run("Alex /welcome test spawn"), "[Alex] [OmniPanel] [Welcome Preview] Welcome to the lobby, Alex!"));
        assertTrue(saw(host.run("Alex /welcome preset spawn bogus"), "[Alex] [OmniPanel] Unknown welcome preset. Try spawn, market, arena, nether, end, lobby, or staff."));
        // The global editor's Arena preset lands where the join welcome reads the global texts.
        host.run("Alex /welcome");
        host.run("Alex click 30");
        // A preview without a region reads the global texts, which the Arena preset just changed.
        assertTrue(saw(host.run("Alex /welcome test"), "[Alex] [OmniPanel] [Welcome Preview] Alex entered the arena."));
        assertEquals("minecraft:entity.ender_dragon.growl", host.getPlugin().getConfig().getString("region-welcome.sound.name"));
    }

    @Test
    void autoBroadcastSendsOnItsTimer() {
        start();
        assertTrue(saw(host.run("Alex /setbrodup add 1m Hello everyone"), "[Alex] [OmniPanel] Auto broadcast broadcast1 saved every 1m."));
        // The first broadcast reaches Steve within 100 ticks, with the network prefix added.
        assertTrue(saw(host.run("tick 100"), "[Steve] [YouTuberSMP Network] Hello everyone"));
        assertTrue(saw(host.run("Alex /autobroadcast toggle broadcast1"), "[Alex] [OmniPanel] Auto broadcast broadcast1 is now OFF."));
        // 30s is below the 1m floor, so the entry is refused.
        assertTrue(saw(host.run("Alex /autobroadcast add 30s hi"), "[Alex] [OmniPanel] Interval too small. Minimum is 1m."));
    }

    @Test
    void sitNeedsGroundAndHatWearsTheHeldItem() {
        start();
        // Alex starts with no solid block under him, so the check refuses to let him sit.
        assertTrue(saw(host.run("Alex /sit"), "[Alex] [OmniPanel] You can only /sit on solid ground. No sitting in the air, water, lava, or void."));
        // Stone at y 63 gives Alex, who stands at y 64, the ground that /sit needs.
        host.run("setblock 0 63 0 STONE");
        assertTrue(saw(host.run("Alex /sit"), "[Alex] [OmniPanel] You are now sitting. Sneak or use /sit off to stand."));
        // Sitting puts Alex on a vehicle entity, which this checks for.
        assertNotNull(host.getPlayer("Alex").getVehicle());
        host.run("Alex give DIAMOND_HELMET");
        host.run("Alex /hat");
        // /hat moves the held helmet into the helmet slot.
        assertEquals(Material.DIAMOND_HELMET, host.getPlayer("Alex").getInventory().getHelmet().getType());
    }

    @Test
    void voiceGroupForceJoinsThroughSimpleVoiceChat() {
        start("voicechat");
        assertTrue(saw(host.run("Alex /voicegroup forcejoin Builders"), "[Alex] Force-joined voice group: Builders."));
        // The group appears in slot 0 and the menu has a slot 45, so its top part has 54 slots.
        assertTrue(opened(host.run("Alex /voicegroup gui"), "Voice Moderation Groups").contains("0=NOTE_BLOCK \"Builders\"; 45="));
        ItemStack tag = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = tag.getItemMeta();
        meta.setDisplayName("Raiders");
        tag.setItemMeta(meta);
        host.getPlayer("Alex").getInventory().setItem(0, tag);
        // With 54 top slots, raw slot 81 (54 + 27) is hotbar slot 0, where the "Raiders" tag sits;
        // clicking it must not force-join a group.
        assertFalse(saw(host.run("Alex click 81"), "[Alex] Force-joined voice group: Raiders."));
        host.run("Alex /voicegroup leave");
        assertTrue(opened(host.run("Alex /voicegroup gui"), "Voice Moderation Groups").contains("No active voice groups found"));
        // /voicechat is no longer taken over by the plugin; it only points to /voicegroup.
        assertTrue(saw(host.run("Steve /voicechat forcejoin Builders"), "[Steve] Use /voicegroup gui or /voicegroup forcejoin <group> instead. OmniPanel no longer hijacks /voicechat commands."));
        // Steve is refused, as the message says, because he lacks omnipanel.owner.bypass.
        assertTrue(saw(host.run("Steve /voicegroup gui"), "[Steve] Only omnipanel.owner.bypass can force voice groups."));
    }

    @Test
    void automodConfigIsCopiedAndSoftHooksDetected() throws Exception {
        Files.writeString(new File(data, "automod.config.yml").toPath(), "blocked-words:\n  - griefword\nchat-rate:\n  max-messages: lots\n");
        start("voicechat");
        assertEquals(List.of("griefword"), host.getPlugin().getConfig().getStringList("automod.blocked-words"));
        // "lots" is not a number, so max-messages falls back to 6 while the valid word list is
        // copied over.
        assertEquals(6, host.getPlugin().getConfig().getInt("automod.chat-rate.max-messages"));
        assertFalse(host.getPlugin().getConfig().getBoolean("integrations.fancynpcs.soft-hook", true));
        // Only the voicechat plugin passed to start is detected; the other two soft hooks report
        // false.
        assertTrue(saw(host.output(), "[INFO] [OmniPanel] [OmniPanel] Soft integrations: FancyNPCs=false, SimpleVote/Voting=false, SimpleVoiceChat=true."));
    }

    @Test
    void jailedPlayersKeepOnlyTheAllowListedCommands() throws Exception {
        // CommandStabilityRuntime blocks every command of a jailed player while commandsBlocked is true, the default.
        Files.writeString(new File(data, "jail-settings.properties").toPath(), "commandsBlocked=false\n");
        Files.writeString(new File(data, "jail-location.txt").toPath(), "world;20;64;20");
        // The jail ends one hour from now (3,600,000 ms), so Steve is still jailed when the test
        // runs.
        Files.writeString(new File(data, "jailed.properties").toPath(), CraftServer.offlineUuid("Steve") + "=" + (System.currentTimeMillis() + 3_600_000L) + "\n");
        start();
        assertTrue(saw(host.run("Steve /spawn"), "[Steve] You cannot use that command while jailed. Allowed: login, register, msg, tell, r, helpop"));
        // /register is on the allow list, so it goes through while Steve is jailed.
        assertTrue(saw(host.run("Steve /register secret1 secret1"), "[Steve] You are logged in."));
    }

    @Test
    void rankRenameTakesTheDialogAnswer() throws Exception {
        start();
        List<String> names = new ArrayList<>();
        Consumer<String> save = names::add;
        Class<?>[] types = {Player.class, String.class, String.class, Consumer.class};
        // open is called by reflection through call, using the parameter types given in types.
        call("RankRenameInput", "open", types, host.getPlayer("Alex"), "Rename rank", "Knights", save);
        // Answering no leaves the consumer uncalled.
        host.run("Alex dialog no");
        call("RankRenameInput", "open", types, host.getPlayer("Alex"), "Rename rank", "Knights", save);
        host.run("Alex dialog yes Paladins");
        // Only the answer given with yes reaches the consumer, and only once.
        assertEquals(List.of("Paladins"), names);
    }
}
