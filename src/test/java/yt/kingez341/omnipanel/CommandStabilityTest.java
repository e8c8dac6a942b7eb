/*
 * Exercises the command-stability commands and listeners on a host started with nobody online;
 * players appear only through "join <name>" lines. Several tests write the plugin's data files
 * before a player joins, so the join path reads them: auto bans, jail entries and the jail
 * location. Other tests fire Bukkit events by hand to see what the listeners change. The seat
 * created by /sit is read by reflection from a static map keyed by player UUID.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.BanList;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.Host;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** CommandStabilityRuntime's commands and listeners, through the host. */
class CommandStabilityTest extends HostTest {
    @BeforeEach
    void startAlone() {
        // Calls Host.start directly, loading the plugin from the classes directory with no players
        // joined yet.
        host = Host.start(new File("classes"), dir);
    }

    @Test
    void pluginsShowsTheFullListToTheConsoleAndTheSafeListToOthers() {
        // The console sees the full list, with just this plugin in it. A player holding the bypass
        // and manage nodes gets the safe view instead, which lists four names.
        assertTrue(host.run("/pl").contains("[console] Plugins (1, full view): OmniPanel"), host.output().toString());
        host.run("join Bob");
        host.run("perm Bob omnipanel.commandvisibility.bypass");
        host.run("perm Bob omnipanel.commandvisibility.manage");
        assertTrue(host.run("Bob /plugins").contains("[Bob] Plugins (4, safe view): Ecomay, ExampleCreator Combined, OmniPanel, ServerixCloud"), host.output().toString());
    }

    @Test
    void rankAppliesAndRemovesThroughLuckPermsConsoleCommands() {
        List<String> lp = new ArrayList<>();
        // An lp command registered under its own prefix records each argument line, so the test
        // can check the exact console commands that /rank dispatches.
        host.getServer().getCommandMap().register("luckperms", new Command("lp") {
            @Override public boolean execute(CommandSender sender, String label, String[] args) { lp.add(String.join(" ", args)); return true; }
        });
        host.run("join Alex op");
        // Without a rank argument the command prints its usage and dispatches nothing. A 30m
        // duration becomes a temporary parent add, and remove sends the matching parent removal as
        // the latest command.
        assertTrue(host.run("Alex /rank apply Bob").contains("[Alex] Use: /rank apply <player> <rank> [perm|30m|1h|1d]"));
        assertTrue(lp.isEmpty(), lp.toString());
        host.run("Alex /rank apply Bob vip 30m");
        assertTrue(lp.contains("user Bob parent addtemp vip 30m"), lp.toString());
        host.run("Alex /rank remove Bob vip");
        assertEquals("user Bob parent remove vip", lp.get(lp.size() - 1));
    }

    @Test
    void clearEmptiesAnOnlineInventoryAndQueuesAnOfflineOne() {
        host.run("join Bob");
        host.run("join Carl");
        host.run("Bob give DIRT 5");
        host.run("Carl give STONE 5");
        host.run("quit Carl");
        // The online mode refuses an unknown name. With no mode given, the command clears an
        // online target at once and queues the clear for one who has left.
        assertTrue(host.run("/clear online Nobody").contains("[console] That player is not online."));
        host.run("/clear Bob");
        assertTrue(host.getPlayer("Bob").getInventory().isEmpty());
        assertTrue(host.run("/clear Carl").contains("[console] Queued offline inventory clear for Carl. It will apply on next join."));
        host.run("join Carl");
        assertTrue(host.getPlayer("Carl").getInventory().isEmpty());
    }

    @Test
    void autoBanRefusesALoginFromAListedIpOnly() throws Exception {
        // The host gives players 127.0.0.1, .2, ... in the order they first join.
        Files.writeString(new File(data, "auto-bans.properties").toPath(), "ip.127.0.0.2.reason=Alt account\n");
        // The first join gets the unlisted address and stays online. The second gets the listed
        // one and is kicked, and both its address and its name end up on the server ban lists.
        host.run("join Alex");
        assertTrue(host.getPlayer("Alex").isOnline());
        List<String> out = host.run("join Eve");
        assertTrue(out.contains("[Eve] kicked: You are banned from this server."), out.toString());
        assertTrue(host.getServer().getBanList(BanList.Type.IP).isBanned("127.0.0.2"));
        assertTrue(host.getServer().getBanList(BanList.Type.NAME).isBanned("Eve"));
    }

    @Test
    void jailedPlayerIsReturnedConfinedAndBlocked() throws Exception {
        host.run("join Alex");
        host.run("join Bob");
        host.run("quit Bob");
        // Maps the player's UUID to an end time in milliseconds, one hour (3,600,000 ms) ahead. It
        // is written while the player is away, so the next join finds it.
        Files.writeString(new File(data, "jailed.properties").toPath(), host.getPlayer("Bob").getUniqueId() + "=" + (System.currentTimeMillis() + 3_600_000L) + "\n");
        // The jail location is world;x;y;z, and the block beneath it is made solid before the
        // join.
        Files.writeString(new File(data, "jail-location.txt").toPath(), "world;100;64;100\n");
        host.run("setblock 100 63 100 STONE");
        host.run("join Bob");
        // After six ticks the player is at x 100.5, the centre of block 100, and in adventure
        // mode; commands are then refused.
        host.run("tick 6");
        CraftPlayer bob = host.getPlayer("Bob");
        assertEquals(100.5, bob.getLocation().getX());
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
        assertTrue(host.run("Bob /spawn").contains("[Bob] You are jailed. No commands are allowed until staff releases you."));
        // A hand-fired move toward x 110 has its destination put back to the jail spot, and the
        // player's break leaves the stone in place.
        PlayerMoveEvent move = new PlayerMoveEvent(bob, bob.getLocation(), new Location(bob.getWorld(), 110, 64, 100));
        host.getServer().getPluginManager().callEvent(move);
        assertEquals(100.5, move.getTo().getX());
        host.run("Bob break 100 63 100");
        assertEquals(Material.STONE, bob.getWorld().getBlockAt(100, 63, 100).getType());
        // Not jailed: Alex moves and breaks freely.
        move = new PlayerMoveEvent(host.getPlayer("Alex"), host.getPlayer("Alex").getLocation(), new Location(bob.getWorld(), 110, 64, 100));
        // The same event for a player who is not jailed keeps x 110, and that player's break
        // clears the block to AIR.
        host.getServer().getPluginManager().callEvent(move);
        assertEquals(110.0, move.getTo().getX());
        host.run("Alex break 100 63 100");
        assertEquals(Material.AIR, bob.getWorld().getBlockAt(100, 63, 100).getType());
    }

    @Test
    void sneakingRemovesTheSeat() throws Exception {
        host.run("join Alex op");
        host.run("setblock 0 63 0 STONE");
        host.run("Alex /sit");
        // The seat map is a private static field keyed by player UUID; it is read here to get the
        // armor stand that /sit created.
        Field seats = pluginClass("Core159Support").getDeclaredField("SITTING_ENTITIES");
        seats.setAccessible(true);
        Entity seat = (Entity) ((Map<?, ?>) seats.get(null)).get(host.getPlayer("Alex").getUniqueId());
        assertTrue(seat instanceof ArmorStand && seat.isValid(), String.valueOf(seat));
        // A sneak-start event must remove the stand and drop the player's entry from the map.
        host.getServer().getPluginManager().callEvent(new PlayerToggleSneakEvent(host.getPlayer("Alex"), true));
        assertFalse(seat.isValid());
        assertNull(((Map<?, ?>) seats.get(null)).get(host.getPlayer("Alex").getUniqueId()));
    }

    @Test
    void quitSavesInventoryAndEnderSnapshotsThatInvSeeOpens() {
        host.run("join Alex op");
        host.run("join Bob");
        host.run("Bob give DIAMOND 3");
        host.getPlayer("Bob").getEnderChest().addItem(new ItemStack(Material.EMERALD));
        host.run("quit Bob");
        // After the quit, /invsee offers a choice. Slot 11 opens the saved inventory with the
        // diamonds in slot 0, and slot 15 the saved ender chest with the emerald. The view is
        // closed and /invsee reopened between the two.
        host.run("Alex /invsee Bob");
        assertNotNull(host.run("Alex click 11").stream().filter(l -> l.startsWith("[Alex] opened \"Offline Inv: Bob\"") && l.contains("0=DIAMOND")).findFirst().orElse(null), host.output().toString());
        host.run("Alex close");
        host.run("Alex /invsee Bob");
        assertNotNull(host.run("Alex click 15").stream().filter(l -> l.startsWith("[Alex] opened \"Offline Ender: Bob\"") && l.contains("0=EMERALD")).findFirst().orElse(null), host.output().toString());
    }
}
