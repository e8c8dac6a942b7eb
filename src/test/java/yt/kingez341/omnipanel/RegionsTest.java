/*
 * Writes region records and extra flag files into the data folder and starts a server that reads
 * them. It then moves players in and out of the regions with tp and checks what is refused, what
 * inventory changes are made and what the region commands report. Points at x and z 5 or 6 with y
 * 65 lie inside the arena box, while x 30, 40 and 41 lie outside it. Tests tick after a move so
 * position timers get to run. Warps are tested with empty region files.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.Host;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The region store and what acts inside a region, through the host: the arena (0..20, 60..80, 0..20)
 * denies breaking and PvP by its record, and the other flags come from the flag files.
 */
class RegionsTest extends HostTest {
    /**
     * After the id and world, the record holds the corners 0 60 0 and 20 80 20, then 10, the
     * display name Arena and a row of true and false flags.
     */
    private static final String ARENA = "arena=arena|world|0|60|0|20|80|20|10|Arena|false|false|true|true|false|false|true|true|false\n";

    /**
     * Both files are written before Host.start, and an empty string leaves a file with no entries.
     */
    private void startWithRegions(String regions, String extraFlags) throws Exception {
        Files.writeString(new File(data, "regions.properties").toPath(), regions);
        Files.writeString(new File(data, "region-extra-flags.properties").toPath(), extraFlags);
        host = Host.start(new File("classes"), dir);
    }

    @Test
    void entityGridFindsTheRegionByItsRecord() throws Exception {
        startWithRegions(ARENA, "");
        host.run("join Alex");
        // The permission unlocks the entitygrid subcommands used below.
        host.run("perm Alex omnipanel.entitygrid");
        host.run("Alex tp 5 65 5");
        List<String> inside = host.run("Alex /entitygrid here");
        assertTrue(inside.contains("[Alex] Entity Grid Region Flags • world/Arena"), inside::toString);
        // The item-drop flag reads false from the record itself, since the extra flag file is
        // empty.
        assertTrue(inside.contains("[Alex] Item drops: false"), inside::toString);
        assertTrue(host.run("Alex /entitygrid scan").get(0).startsWith("[Alex] Entity Grid Scan"));
        World world = host.getServer().getWorlds().get(0);
        LivingEntity villager = (LivingEntity) world.spawnEntity(new Location(world, 6, 65, 6), EntityType.VILLAGER);
        // The first 1-point hit on the villager inside the region is refused with a protection
        // message.
        villager.damage(1, host.getPlayer("Alex"));
        assertTrue(says(host.output(), "[Alex] This entity is protected by the region/entity grid."));
        host.run("Alex /entitygrid flag here entityprotection deny");
        villager.damage(1, host.getPlayer("Alex"));
        // With entityprotection set to deny for the region here, the same 1-point hit lands and
        // takes the villager from 20 to 19 health.
        assertEquals(19.0, villager.getHealth());
        host.run("Alex tp 30 65 5");
        // x 30 is outside the 0..20 box, so no region is reported.
        assertEquals(List.of("[Alex] You are not inside an OmniPanel region."), host.run("Alex /entitygrid here"));
    }

    @Test
    void breakPvpAndPearlsAreRefusedInsideOnly() throws Exception {
        // The pearl ban comes only from the extra flag file, not from the record.
        startWithRegions(ARENA, "arena.no_ender_pearls=true\n");
        World world = host.getServer().getWorlds().get(0);
        host.run("join Alex");
        host.run("join Bob");
        Player bob = host.getPlayer("Bob");
        host.run("Alex give ENDER_PEARL");
        host.run("Alex tp 5 65 5");
        host.run("Bob tp 6 65 6");
        // y 64 lies within the box's 60..80 height, just below Alex.
        host.run("setblock 3 64 3 STONE");
        assertEquals(List.of("[Alex] That is disabled in this region."), host.run("Alex break 3 64 3"));
        assertEquals(Material.STONE, world.getBlockAt(3, 64, 3).getType());
        assertEquals(List.of("[Alex] PvP is disabled in this region."), host.run("Alex hit Bob"));
        assertEquals(20.0, bob.getHealth());
        assertEquals(List.of("[Alex] Ender pearls are disabled in this region."), host.run("Alex use 3 64 3"));
        // Pearls are refused both when used on a block and when used into the air.
        assertEquals(List.of("[Alex] Ender pearls are disabled in this region."), host.run("Alex use"));

        host.run("Alex tp 40 65 40");
        host.run("Bob tp 41 65 41");
        host.run("setblock 40 64 40 STONE");
        // Outside the box, the same actions give no messages: the stone breaks to air and the hit
        // takes Bob from 20 to 19 health.
        assertEquals(List.of(), host.run("Alex break 40 64 40"));
        assertEquals(Material.AIR, world.getBlockAt(40, 64, 40).getType());
        assertEquals(List.of(), host.run("Alex hit Bob"));
        assertEquals(19.0, bob.getHealth());
        assertEquals(List.of(), host.run("Alex use 40 64 40"));
    }

    @Test
    void commandLockBlocksEscapeCommandsInside() throws Exception {
        startWithRegions(ARENA, "");
        host.run("join Alex");
        host.run("Alex tp 5 65 5");
        // What the region detail toggle writes; a lock set before the start is renamed to block_commands.
        Files.writeString(new File(host.getPlugin().getDataFolder(), "hotfix-flags.properties").toPath(), "region.commandLock.arena=true\n");
        String refusal = "[Alex] This region blocks escape commands while you are inside it. Use /rtp to leave.";
        assertEquals(List.of(refusal), host.run("Alex /spawn"));
        host.run("Alex tp 40 65 40");
        // Outside the box /spawn is no longer refused.
        assertFalse(host.run("Alex /spawn").contains(refusal));
    }

    @Test
    void blockCommandsLetsOnlyLoginCommandsAndOwnersThrough() throws Exception {
        startWithRegions(ARENA, "arena.block_commands=true\n");
        host.run("join Alex op");
        host.run("join Steve");
        host.run("Alex tp 5 65 5");
        host.run("Steve tp 5 65 5");
        String refusal = "[Steve] Commands are blocked in this region.";
        // Steve, a plain player, is refused an ordinary command.
        assertEquals(List.of(refusal), host.run("Steve /regions"));
        // /reg with two arguments is let through as a login command.
        assertFalse(host.run("Steve /reg secret1 secret1").contains(refusal));
        // Alex joined as op and is not refused even inside the region.
        assertFalse(host.run("Alex /spawn").contains("[Alex] Commands are blocked in this region."));
        // A visibility manager's hidden command and a trusted player's command stay refused.
        host.run("perm Steve omnipanel.commandvisibility.manage");
        assertEquals(List.of(refusal), host.run("Steve /hide list"));
        host.run("perm Steve omnipanel.commands.viewall");
        assertEquals(List.of(refusal), host.run("Steve /spawn"));
    }

    @Test
    void glidingIsCancelledInANoElytraRegion() throws Exception {
        startWithRegions(ARENA, "arena.no_elytra_flying=true\n");
        host.run("join Alex");
        host.run("Alex tp 5 65 5");
        host.run("Alex glide");
        // The glide is cancelled inside the no-elytra region but allowed at x 40 outside it.
        assertFalse(host.getPlayer("Alex").isGliding());
        host.run("Alex tp 40 65 40");
        host.run("Alex glide");
        assertTrue(host.getPlayer("Alex").isGliding());
    }

    @Test
    void anElytraIsStoredInsideAndRestoredOutside() throws Exception {
        startWithRegions(ARENA, "arena.no_elytra_flying=true\n");
        host.run("join Alex");
        Player alex = host.getPlayer("Alex");
        alex.getInventory().setChestplate(new ItemStack(Material.ELYTRA));
        host.run("Alex tp 5 65 5");
        // Three ticks let the entry handling take the elytra off and store it.
        host.run("tick 3");
        assertNull(alex.getInventory().getChestplate());
        host.run("Alex tp 40 65 40");
        // A second move within 250 ms is left to the lobby watch timer (every 20 ticks).
        host.run("tick 20");
        assertEquals(Material.ELYTRA, alex.getInventory().getChestplate().getType());
    }

    @Test
    void aSecondElytraPutOnInsideIsKept() throws Exception {
        startWithRegions(ARENA, "arena.no_elytra_flying=true\n");
        host.run("join Alex");
        Player alex = host.getPlayer("Alex");
        alex.getInventory().setChestplate(new ItemStack(Material.ELYTRA));
        host.run("Alex tp 5 65 5");
        host.run("tick 3");
        // A fresh elytra is equipped after the first was stored.
        alex.getInventory().setChestplate(new ItemStack(Material.ELYTRA));
        // After a full 20-tick watch cycle it is still worn, not taken.
        host.run("tick 20");
        assertEquals(Material.ELYTRA, alex.getInventory().getChestplate().getType());
    }

    @Test
    void lobbyItemsReplaceTheInventoryInsideALobbyRegion() throws Exception {
        // This record stops after the box, 10 and the name, so every flag comes from the extra
        // file.
        startWithRegions("lobby=lobby|world|0|60|0|20|80|20|10|Lobby\n", "lobby.lobby_items=true\n");
        host.run("join Alex");
        host.run("Alex give DIRT 5");
        Player alex = host.getPlayer("Alex");
        host.run("Alex tp 5 65 5");
        host.run("tick 3");
        assertTrue(host.output().contains("[Alex] Lobby items enabled. Your real inventory is safely saved."));
        // The 5 dirt are removed while the lobby items are in place.
        assertFalse(alex.getInventory().contains(Material.DIRT));
        host.run("Alex tp 40 65 40");
        // A second move within 250 ms is left to the lobby watch timer (every 20 ticks).
        host.run("tick 20");
        assertTrue(host.output().contains("[Alex] Your original inventory has been restored."));
        assertTrue(alex.getInventory().contains(Material.DIRT));
    }

    @Test
    void warpsAreSetListedUsedAndDeleted() throws Exception {
        // With empty region files, warps work with no region defined.
        startWithRegions("", "");
        host.run("join Alex op");
        host.run("Alex tp 5 65 5");
        host.run("Alex /warp set one");
        host.run("Alex tp 40 65 40");
        host.run("Alex /warp set two");
        List<String> menu = host.run("Alex /warps");
        // The warp menu comes out as one output line that lists each warp as an ender pearl item
        // with its quoted name.
        assertTrue(menu.get(0).contains("ENDER_PEARL \"one\"") && menu.get(0).contains("ENDER_PEARL \"two\""), menu::toString);
        host.run("Alex /warp one");
        // Block x 5 shows the player reached warp one rather than two at x 40.
        assertEquals(5, host.getPlayer("Alex").getLocation().getBlockX());
        host.run("Alex /warp delete one");
        // After deletion, the menu no longer lists one.
        assertFalse(host.run("Alex /warps").get(0).contains("\"one\""));
    }
}
