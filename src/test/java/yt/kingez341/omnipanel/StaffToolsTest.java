/*
 * Drives the staff features end to end: each test sends text commands to the host as a player or
 * the console, clicks menu slots by number and advances server ticks. It then checks the host's
 * output lines and the resulting Bukkit state: inventories, health, blocks, potion effects and
 * visibility. Before each test a teams.yml is written for UltimateEconomyPlus and the host is
 * started with that class. Output that appears only after work on another thread is polled with
 * await, and other checks read the lines returned by the command just run.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * InvSee, Ender Storage, Staff Mode, Anti-Steal (with the UltimateEconomyPlus stand-in), Admin Tools and Player
 * Actions through the stand-in host.
 */
class StaffToolsTest extends HostTest {
    /**
     * The teams file is written before start so it already exists when the plug-ins load. Team red
     * lists Alex and Bob with chest access, which is what lets Bob open Alex's locked chest in the
     * anti-steal test.
     */
    @BeforeEach
    void startWithTeams() throws Exception {
        File teams = new File(dir, "plugins/UltimateEconomyPlus/teams.yml");
        // Files.writeString does not create missing parent folders, so they are made first.
        teams.getParentFile().mkdirs();
        Files.writeString(teams.toPath(), "red:\n  members: [Alex, Bob]\n  chest-access: true\n");
        start("kingez341yt.plugin.UltimateEconomyPlus");
    }

    /**
     * The live half edits Steve through the InvSee hub. The offline half builds a playerdata file
     * by hand, edits it, and checks the backup and the reload. The test ends with unknown names
     * and a player without the permission.
     */
    @Test
    void invseeEditsLiveAndOfflineInventories() throws Exception {
        // Steve's five diamonds land in slot 0, which is the slot Alex clicks and the slot checked
        // as empty after the save.
        host.run("Steve give DIAMOND 5");
        assertTrue(says(host.run("Alex /invsee Steve"), "[Alex] opened \"InvSee Hub: Steve\""));
        assertTrue(says(host.run("Alex click 11"), "[Alex] opened \"InvSee: Steve\" (45): 0=DIAMOND"));
        host.run("Alex click 0");
        assertTrue(says(host.run("Alex close"), "Saved inspected inventory changes for Steve."));
        assertNull(host.getPlayer("Steve").getInventory().getItem(0));

        // The file is named by the offline-mode UUID of "Notch", so the plugin finds it under
        // world/playerdata without Notch ever joining.
        File dat = new File(dir, "world/playerdata/" + CraftServer.offlineUuid("Notch") + ".dat");
        dat.getParentFile().mkdirs();
        // Writes a gzip-compressed file holding one named Inventory list of two entries. Slot 0
        // holds a diamond and slot 5 an oak log, each with a count of 3.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(dat)))) {
            out.writeByte(10); out.writeUTF("");
            out.writeByte(9); out.writeUTF("Inventory"); out.writeByte(10); out.writeInt(2);
            for (int slot : new int[]{0, 5}) {
                out.writeByte(1); out.writeUTF("Slot"); out.writeByte(slot);
                out.writeByte(8); out.writeUTF("id"); out.writeUTF(slot == 0 ? "minecraft:diamond" : "minecraft:oak_log");
                out.writeByte(3); out.writeUTF("count"); out.writeInt(3);
                out.writeByte(0);
            }
            out.writeByte(0);
        }
        // Both written entries come back at their own slots, so the offline reader maps Slot and
        // id to the right place and material.
        assertTrue(says(host.run("Alex /invsee offline Notch"), "opened \"Offline Inv: Notch\" (45): 0=DIAMOND; 5=OAK_LOG"));
        host.run("Alex click 0");
        assertTrue(says(host.run("Alex close"), "Saved offline inventory playerdata for Notch."));
        // Saving leaves a copy of the old file beside it, with the .omnipanel-backup suffix added
        // to the full .dat name.
        assertTrue(new File(dat.getPath() + ".omnipanel-backup").isFile());
        // After the save only the oak log in slot 5 remains. The expected text stops at "41=", so
        // whatever that slot shows is not checked.
        assertTrue(says(host.run("Alex /invsee offline Notch"), "opened \"Offline Inv: Notch\" (45): 5=OAK_LOG; 41="));
        host.run("Alex close");
        // A name with no saved file is refused both through the offline subcommand and through hub
        // slot 11.
        assertTrue(says(host.run("Alex /invsee offline Ghost"), "No saved offline inventory found for Ghost."));
        host.run("Alex /invsee Ghost");
        assertTrue(says(host.run("Alex click 11"), "No saved offline inventory found for Ghost."));
        // Hub slot 13 for a player with no data must not hand Alex any paper.
        host.run("Alex click 13");
        assertFalse(host.getPlayer("Alex").getInventory().contains(Material.PAPER));
        host.run("Alex close");
        assertTrue(says(host.run("Steve /invsee Alex"), "[Steve] Only staff can use /invsee. Missing omnipanel.invsee."));
    }

    /**
     * The save when the target quits must keep both edits. The stored file shows slot 0 empty,
     * from Alex's click, and the emeralds in slot 1, from Steve's own change.
     */
    @Test
    void invseeOnlineEditorKeepsTargetChangesAndSavesWhenTargetQuits() {
        host.run("Steve give DIAMOND 5");
        host.run("Alex /invsee inventory Steve");
        host.run("Alex click 0");
        host.run("Steve give EMERALD 2");
        host.run("quit Steve");
        assertTrue(says(host.run("Alex /invsee offline Steve"), "opened \"Offline Inv: Steve\" (45): 1=EMERALD; 41="));
    }

    /**
     * Steve stands one block above and beside the chest, then opens it by using the block. Raw
     * slot 81 lies past the 54 storage slots, in Steve's own hotbar slot 0 where the diamonds were
     * given. After reopening, they show at storage slot 0.
     */
    @Test
    void enderChestOpensPersistentStorageMirroredAndClosedAtADistance() throws Exception {
        host.run("perm Steve omnipanel.enderstorage.use");
        host.run("Steve give DIAMOND 4");
        host.run("setblock 2 64 2 ENDER_CHEST");
        host.run("Steve tp 2 65 3");
        host.run("Steve use 2 64 2");
        await("[Steve] opened \"Ender Storage • Steve\" (54):");
        host.run("Steve click 81");
        host.run("Steve close");
        host.run("Steve use 2 64 2");
        await("[Steve] opened \"Ender Storage • Steve\" (54): 0=DIAMOND");
        // The storage is mirrored into the player's normal ender chest inventory, not only into
        // the plugin's own view.
        assertEquals(Material.DIAMOND, host.getPlayer("Steve").getEnderChest().getItem(0).getType());
        // The teleport puts Steve far from the chest, and 20 ticks are enough for the distance
        // check to close the storage.
        host.run("Steve tp 40 65 40");
        assertTrue(says(host.run("tick 20"), "[Steve] Ender Storage closed because you moved away from the chest."));
    }

    /**
     * Steve opens his storage first so he is listed in the browser and has it open when the reset
     * is tried.
     */
    @Test
    void enderStorageControlPanelBrowsesResetsAndBacksUp() throws Exception {
        host.run("perm Steve omnipanel.enderstorage.use");
        host.run("setblock 2 64 2 ENDER_CHEST");
        host.run("Steve use 2 64 2");
        await("[Steve] opened \"Ender Storage • Steve\"");
        assertTrue(says(host.run("Alex /panel"), "45=ENDER_CHEST \"Advanced Ender Storage\""));
        // The test advances 12 ticks before each panel click that follows opening or switching a
        // panel page, here and in the tests below.
        host.run("tick 12");
        assertTrue(says(host.run("Alex click 45"), "[Alex] opened \"OmniPanel • Ender Storage\" (27)"));
        assertTrue(says(host.run("Alex click 12"), "Storage Browser [1/1]\" (54): 0=PLAYER_HEAD \"Alex\"; 1=PLAYER_HEAD \"Steve\""));
        host.run("Alex click 45");
        host.run("Alex click 45");
        // The first click on Steve only arms the reset, with a 10-second window. The second click
        // inside that window is refused because Steve still has the storage open.
        assertTrue(says(host.run("Alex click 1"), "Click Steve again within 10 seconds to confirm Reset Storage."));
        assertTrue(says(host.run("Alex click 1"), "Close that player's open Ender Storage before resetting it."));
        host.run("Steve close");
        // With Steve's storage closed, two clicks are needed again: one to arm and one to confirm.
        host.run("Alex click 1");
        host.run("Alex click 1");
        await("[Alex] Reset Steve's Ender Storage.");
        host.run("Alex click 50");
        await("[Alex] Created backup: ender-storage-");
        host.run("Alex click 49");
        assertTrue(says(host.run("Alex click 22"), "[Alex] opened \"OmniPanel » Control Center\""));
    }

    /**
     * The first steps check /playerjoins from the console, then toggle staff mode on, use its hub
     * item and settings, and toggle it off again. All staff-mode checks follow a tick 10, so the
     * effects are applied by a timer rather than at once.
     */
    @Test
    void staffModeEffectsRunOnTheTimerAndTheStaffHubOpensTheirSettings() throws Exception {
        // An argument that is not on, off, toggle or status prints the usage line instead of
        // changing anything.
        assertTrue(says(host.run("/playerjoins maybe"), "[console] Use: /playerjoins <on|off|toggle|status>"));
        assertTrue(says(host.run("/playerjoins off"), "[console] Player join/quit messages are now OFF."));
        assertTrue(host.run("join Bob").stream().noneMatch(l -> l.contains("Bob joined the game")));
        Player alex = host.getPlayer("Alex");
        host.run("Alex /staffmode");
        host.run("tick 10");
        assertTrue(alex.getAllowFlight() && alex.isInvulnerable() && alex.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        // Staff mode hides Alex from Steve, and slot 7 of Alex's inventory holds the ender eye
        // that opens the settings when used.
        assertFalse(host.getPlayer("Steve").canSee(alex));
        assertEquals(Material.ENDER_EYE, alex.getInventory().getItem(7).getType());
        host.run("Alex hold 7");
        assertTrue(says(host.run("Alex use"), "[Alex] opened \"Staff Mode Settings\""));
        host.run("Alex close");
        host.run("Alex /panel");
        host.run("tick 12");
        assertTrue(says(host.run("Alex click 12"), "41=ENDER_EYE \"Staff Mode Settings\""));
        host.run("tick 12");
        host.run("Alex click 41");
        // Turning off Automatic Flight is written to staff-mode-settings.properties and removes
        // Alex's flight at once, without waiting for a tick.
        assertTrue(says(host.run("Alex click 10"), "10=FEATHER \"Automatic Flight\""));
        assertTrue(Files.readString(new File(dir, "plugins/OmniPanel/staff-mode-settings.properties").toPath()).contains("features.auto-flight=false"));
        assertFalse(alex.getAllowFlight());
        // The join-message switch in the settings refuses players and points them to the console.
        assertTrue(says(host.run("Alex click 22"), "Player join/quit messages can only be changed from the server console."));
        host.run("Alex close");
        // A second /staffmode reverts all three changes after the timer runs: invulnerability,
        // night vision and hiding from Steve.
        host.run("Alex /staffmode");
        host.run("tick 10");
        assertTrue(!alex.isInvulnerable() && !alex.hasPotionEffect(PotionEffectType.NIGHT_VISION) && host.getPlayer("Steve").canSee(alex));
    }

    /**
     * Carl joins after the chest is locked and is in no team listed in teams.yml, so the PIN
     * lockout and the break reset are tested on him.
     */
    @Test
    void lockedChestTakesAPinLetsATeammateInAndLocksOutGuessers() {
        host.run("join Bob");
        host.run("setblock 5 64 5 CHEST");
        // The wand marks the next used container, and the next chat line from Alex is taken as its
        // PIN.
        host.run("Alex /steal wand");
        assertTrue(says(host.run("Alex use 5 64 5"), "Selected unlocked container."));
        assertTrue(says(host.run("Alex chat 4321"), "[Alex] Protected 1 container group(s)."));
        assertTrue(says(host.run("Bob use 5 64 5"), "[Bob] opened \"Chest\""));
        assertTrue(says(host.run("Steve use 5 64 5"), "[Steve] This container is locked by Alex."));
        // Steve's chat line is taken as the PIN for the chest he just tried, and the chest opens
        // on the next tick.
        host.run("Steve chat 4321");
        assertTrue(says(host.run("tick"), "[Steve] opened \"Chest\""));
        host.run("join Carl");
        host.run("Carl use 5 64 5");
        // Four wrong PINs plus the one below make five, and the fifth hits the limit.
        for (int i = 0; i < 4; i++) host.run("Carl /steal unlock 0000");
        assertTrue(says(host.run("Carl /steal unlock 0000"), "[Carl] Wrong PIN. Maximum attempts reached; keypad locked temporarily."));
        // During the lockout even the correct PIN is refused, with a 120-second wait.
        assertTrue(says(host.run("Carl /steal unlock 4321"), "[Carl] Too many wrong PIN attempts. Try again in 120s."));
        // Breaking the locked chest drops its protection, so a new chest at the same spot opens
        // for Carl.
        host.run("Alex break 5 64 5");
        host.run("setblock 5 64 5 CHEST");
        assertTrue(says(host.run("Carl use 5 64 5"), "[Carl] opened \"Chest\""));
    }

    @Test
    void matrixSwordKillsInOneHitForItsHoldersOnly() {
        host.run("join Bob");
        for (String name : new String[]{"Alex", "Bob"}) host.getPlayer(name).getInventory().setItemInMainHand(tool(Material.NETHERITE_SWORD, "Matrix Sword"));
        // Bob lacks the sword's permission, so his hit is refused and Steve keeps full health of
        // 20.0.
        host.getPlayer("Steve").damage(1.0, host.getPlayer("Bob"));
        assertTrue(says(host.output(), "[Bob] You do not have permission to use the Matrix Sword."));
        assertEquals(20.0, host.getPlayer("Steve").getHealth());
        // Alex's hit of 1.0 still kills Steve, as the broadcast death line shows.
        host.getPlayer("Steve").damage(1.0, host.getPlayer("Alex"));
        assertTrue(says(host.output(), "[broadcast] Steve died"));
    }

    @Test
    void treeChopperAndMatrixPickaxeBreakWhatTheirHooksReach() throws Exception {
        for (int y = 64; y < 68; y++) host.run("setblock 10 " + y + " 10 OAK_LOG");
        host.run("setblock 11 67 10 OAK_LEAVES");
        host.getPlayer("Alex").getInventory().setItemInMainHand(tool(Material.DIAMOND_AXE, "Tree Chopper"));
        host.run("Alex break 10 64 10");
        assertEquals(Material.AIR, host.getServer().getWorlds().get(0).getBlockAt(11, 67, 10).getType());
        host.run("setblock 20 64 20 STONE");
        host.run("setblock 21 64 20 STONE");
        host.getPlayer("Steve").getInventory().setItemInMainHand(tool(Material.DIAMOND_PICKAXE, "Matrix Pickaxe"));
        // Without permission the pickaxe is refused, and the neighbouring stone at x 21 stays.
        assertTrue(says(host.run("Steve break 20 64 20"), "[Steve] You do not have permission to use the Matrix Pickaxe."));
        assertEquals(Material.STONE, host.getServer().getWorlds().get(0).getBlockAt(21, 64, 20).getType());
    }

    /**
     * The path runs from the main panel through slots 10 and 1 into Inspect Player and then Player
     * Actions. From there it goes to Advanced Actions for Steve, ending with a direct service call
     * made as a player without permission.
     */
    @Test
    void inspectHubAndAdvancedActionsFromPlayerActions() throws Exception {
        host.run("Steve give DIAMOND 2");
        host.run("Alex /panel");
        for (String slot : new String[]{"10", "1"}) {
            host.run("tick 12");
            host.run("Alex click " + slot);
        }
        host.run("tick 12");
        assertTrue(says(host.run("Alex click 10"), "[Alex] opened \"OmniPanel • Inspect Player\""));
        assertTrue(says(host.run("Alex click 16"), "[Alex] Player Inspect • Steve"));
        assertTrue(says(host.run("Alex click 45"), "[Alex] opened \"OmniPanel » Player Actions\""));
        host.run("tick 12");
        // Steve's health is lowered to 5.0 first, so the heal on slot 14 is seen raising it back
        // to 20.0.
        host.getPlayer("Steve").setHealth(5.0);
        assertTrue(says(host.run("Alex click 16"), "[Alex] opened \"OmniPanel • Advanced Actions\""));
        assertTrue(says(host.run("Alex click 10"), "[Alex] opened \"Inventory • Steve\" (54): 0=DIAMOND"));
        assertTrue(says(host.run("Alex click 49"), "[Alex] opened \"OmniPanel • Advanced Actions\""));
        assertTrue(says(host.run("Alex click 14"), "[Alex] Successfully healed Steve."));
        assertEquals(20.0, host.getPlayer("Steve").getHealth());
        // Returning from Advanced Actions keeps Steve as the selected target, shown on the head in
        // slot 4.
        assertTrue(says(host.run("Alex click 45"), "[Alex] opened \"OmniPanel » Player Actions\" (54): 4=PLAYER_HEAD \"Selected Target: Steve\""));
        host.run("tick 12");
        host.run("Alex click 10");
        host.run("Alex click 12");
        await("[Alex] opened \"Ender Storage • Steve\" (54)");
        // The service is looked up by its class from the plugin and called by reflection. Steve is
        // passed first and is the one refused.
        Class<?> api = pluginClass("OmniPanelService");
        Method actions = api.getMethod("openAdvancedPlayerActions", Player.class, Player.class);
        actions.invoke(host.getServer().getServicesManager().load(api), host.getPlayer("Steve"), host.getPlayer("Alex"));
        assertTrue(says(host.output(), "[Steve] You do not have permission to use advanced player actions."));
    }

    /**
     * Builds an admin tool as the tests give it to players: the given display name plus the single
     * lore line "OmniPanel Admin Tool".
     */
    private static ItemStack tool(Material material, String name) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(List.of("OmniPanel Admin Tool"));
        stack.setItemMeta(meta);
        return stack;
    }

    /** Ticks until a line with that text shows (database work runs on its own thread). */
    private void await(String text) throws InterruptedException {
        // Polls at most 100 times, one tick and 50 ms of sleep each, so about 5 seconds at most
        // before giving up.
        for (int i = 0; i < 100 && !says(host.output(), text); i++) {
            host.run("tick");
            Thread.sleep(50);
        }
        // On failure the message carries the awaited text followed by every output line, to show
        // what did appear.
        assertTrue(says(host.output(), text), text + "\n" + String.join("\n", host.output()));
    }
}
