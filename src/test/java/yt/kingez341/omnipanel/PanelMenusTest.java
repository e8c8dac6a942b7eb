/*
 * Drives the panel menus through scripted host lines (join, perm, click, chat, tick, tp) and
 * checks the title and items of whatever menu each step leaves open. The open helper plays a line,
 * advances 12 ticks so the row-by-row transition finishes, and pulls the last opened title out of
 * the printed output, while top reads the viewer's live top inventory. Each test is a chain of
 * slot clicks that only works in order, since every click lands on the menu the previous step
 * opened; sub-menus return through back slot 49 or 26.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The panel menus from /panel: sections, sub-menus, confirmations and the hooks joined to them. */
class PanelMenusTest extends HostTest {
    @BeforeEach
    void startWithPlayers() {
        // Every test uses Alex and Steve without a join line, so both come from this start; Alex
        // reaches every menu below, and Steve is the player at slot 1 of the browser.
        start();
    }

    /** Plays the line, lets the row transition finish and returns the title of the menu it opened ("" if none). */
    private String open(String line) {
        List<String> out = host.run(line);
        // Twelve ticks let the transition hand back the real contents, as the transition test
        // shows, so the next click hits live buttons instead of the panes shown meanwhile.
        host.run("tick 12");
        // Only the last opened line counts, since one step can reopen several menus; the title is
        // the text between the first quote and the last "\" (", so [Bob] opened "OmniPanel »
        // Control Center" (54): 14=... yields OmniPanel » Control Center, and no such line yields
        // "".
        return out.stream().filter(l -> l.contains(" opened \"")).reduce((a, b) -> b).map(l -> l.substring(l.indexOf('"') + 1, l.lastIndexOf("\" ("))).orElse("");
    }

    /**
     * Returns the menu open right now, which after a click that runs an action need not match any
     * title open returned.
     */
    private Inventory top(String player) {
        return host.getPlayer(player).getOpenInventory().getTopInventory();
    }

    @Test
    void mainPanelShowsTheSectionsThePermissionsAllowWithEnderStorageAndAddonButtons() {
        host.run("join Bob");
        host.run("perm Bob omnipanel.view");
        host.run("perm Bob omnipanel.commandvisibility.manage");
        host.run("perm Bob omnipanel.section.commandcenter");
        // The printed line must equal this text in full, so with only the command-center section
        // node Bob's panel opens with that one button at slot 14 and no other item.
        assertTrue(host.run("Bob /panel").contains("[Bob] opened \"OmniPanel » Control Center\" (54): 14=NETHER_STAR \"Command Center\""));

        host.run("Alex /panel");
        // The tick lets both the addon injection and the transition finish before the slots are
        // read.
        host.run("tick 12");
        Inventory main = top("Alex");
        // The addon runtime injects its buttons the tick after the open, before the transition takes the contents.
        assertEquals(Material.COMPARATOR, main.getItem(52).getType());
        // The message names the slot if one of the six section buttons is missing.
        for (int slot : new int[]{10, 12, 14, 16, 30, 32}) assertTrue(main.getItem(slot) != null, "section " + slot);
        assertEquals(Material.ENDER_CHEST, main.getItem(45).getType());
    }

    @Test
    void eachSubMenuOpensFromItsButtonAndBackReturns() {
        open("Alex /panel");
        // Each row holds the main-panel slot to click, the title it must open, and that sub-menu's
        // back slot, which must return to the Control Center.
        String[][] walk = {
                {"12", "OmniPanel » Staff Hub", "49"},
                {"14", "OmniPanel » Command Center", "49"},
                {"16", "OmniPanel » World Manager", "26"},
                {"30", "OmniPanel » Admin Tools", "26"},
                {"10", "OmniPanel » Player Browser", "49"}};
        for (String[] step : walk) {
            assertEquals(step[1], open("Alex click " + step[0]));
            // The third argument labels a failure with the sub-menu whose back button misbehaved.
            assertEquals("OmniPanel » Control Center", open("Alex click " + step[2]), step[1]);
        }
        // In World Manager, slot 11 opens World Regions, whose back slot 49 returns to World
        // Manager rather than the main panel.
        open("Alex click 16");
        assertEquals("OmniPanel » World Regions", open("Alex click 11"));
        assertEquals("OmniPanel » World Manager", open("Alex click 49"));
        open("Alex click 26");
        // Browser slot 1 selects Steve; Player Actions slot 13 opens his jail menu, whose back
        // slot 26 returns to Player Actions.
        open("Alex click 10");
        assertEquals("OmniPanel » Player Actions", open("Alex click 1"));
        assertEquals("OmniPanel » Jail Steve", open("Alex click 13"));
        assertEquals("OmniPanel » Player Actions", open("Alex click 26"));
        assertEquals("OmniPanel » Player Browser", open("Alex click 49"));
        // Back at the main panel, Staff Hub slot 41 opens a menu titled without the OmniPanel
        // prefix.
        open("Alex click 49");
        open("Alex click 12");
        assertEquals("Staff Mode Settings", open("Alex click 41"));
    }

    @Test
    void transitionRevealsTheMenuRowByRowAndHoldsClicksMeanwhile() throws Exception {
        host.run("Alex /panel");
        // Straight after /panel, before any tick, slot 14 still shows the black pane of the
        // transition instead of the nether star.
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top("Alex").getItem(14).getType());
        // A click during the transition is held, so no menu opens from it.
        assertFalse(host.run("Alex click 14").stream().anyMatch(l -> l.contains("opened")));
        host.run("tick 12");
        assertEquals(Material.NETHER_STAR, top("Alex").getItem(14).getType());
        // The animator's own open plays the transition once, and the menu's items come back.
        pluginClass("PanelTransitionAnimator").getMethod("openAnimated", Object.class, Object.class).invoke(null, host.getPlayer("Alex"), top("Alex"));
        host.run("tick 12");
        assertEquals(Material.NETHER_STAR, top("Alex").getItem(14).getType());
    }

    @Test
    void commandCenterDrawsAndRunsItsCoreSlots() {
        open("Alex /panel");
        List<String> drawn = host.run("Alex click 14");
        host.run("tick 12");
        // The first printed line is the Command Center open line, with cleanup, history and alerts
        // at slots 6, 7 and 8.
        assertTrue(drawn.get(0).contains("6=IRON_SWORD \"Hostile Cleanup\"; 7=BOOK \"History\"; 8=BELL \"Alert Center\""), drawn.get(0));
        assertEquals(Material.IRON_BARS, top("Alex").getItem(0).getType());
        assertEquals(Material.CAULDRON, top("Alex").getItem(21).getType());
        List<String> out = host.run("Alex click 21");
        // With no dropped items in the world the cauldron at 21 reports 0 removed, then the
        // Command Center is drawn again.
        assertTrue(out.contains("[Alex] Lag Control removed 0 dropped items."), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Alex] opened \"OmniPanel » Command Center\"")));
        host.run("tick 12");
        assertEquals("Alert Center • all", open("Alex click 8"));
    }

    @Test
    void historyCentreListsTheTimelineAndTakesAStaffNoteForTheSelectedPlayer() {
        // Two cases give the history two entries; Bob's, recorded second, is shown first at slot
        // 0.
        host.run("Alex /case Steve griefed spawn");
        host.run("Alex /case Bob spammed chat");
        // Path to the history: main panel, Command Center, slot 7.
        String[] toHistory = {"Alex /panel", "Alex click 14", "Alex click 7"};
        for (String line : toHistory) open(line);
        assertEquals("§fBob §fSteve", top("Alex").getItem(0).getItemMeta().getDisplayName() + " " + top("Alex").getItem(1).getItemMeta().getDisplayName());
        // Slot 48 goes to the browser to choose a target; slot 1 there selects Steve before the
        // history is walked to again.
        assertEquals("OmniPanel » Player Browser", open("Alex click 48"));
        open("Alex click 1");
        for (String line : toHistory) open(line);
        // Slot 46 narrows the history to the selected target, so only Steve's entry remains and
        // slot 1 is empty.
        assertEquals("OmniPanel » History • Steve", open("Alex click 46"));
        assertTrue(top("Alex").getItem(1) == null && top("Alex").getItem(45).getItemMeta().getLore().contains("§7Selected target: §fSteve"));
        // Slot 47 takes Alex's next chat line as the note and then reopens the narrowed history.
        open("Alex click 47");
        assertEquals("OmniPanel » History • Steve", open("Alex chat Left a sign at spawn"));
        // The new note is the newest entry, at slot 0, and it also appears in /timeline.
        assertTrue(top("Alex").getItem(0).getItemMeta().getLore().get(0).endsWith("§fnote §7by §fAlex§7: §fLeft a sign at spawn"));
        assertTrue(says(host.run("Alex /timeline Steve"), "note by Alex: Left a sign at spawn"));
        assertEquals("Alert Center • all", open("Alex click 50"));
    }

    @Test
    void jailConfirmationsJailReleaseAndJailForGood() {
        // Main panel, browser, Steve, then his jail menu; the path is replayed before each jail
        // action because each confirmation leaves that menu.
        String[] toJailMenu = {"Alex /panel", "Alex click 10", "Alex click 1", "Alex click 13"};
        for (String line : toJailMenu) open(line);
        // Slot 10 is the five-minute jail and slot 11 of the confirmation applies it; a jailed
        // player is refused /spawn.
        open("Alex click 10");
        assertTrue(host.run("Alex click 11").contains("[Alex] Jailed Steve"));
        assertTrue(host.run("Steve /spawn").stream().anyMatch(l -> l.startsWith("[Steve] You cannot use that command while jailed.")));
        for (String line : toJailMenu) open(line);
        // Slot 15 asks for release; once confirmed, /spawn no longer mentions jail and the
        // timeline holds both the 5m jail and the unjail.
        open("Alex click 15");
        assertTrue(host.run("Alex click 11").contains("[Alex] Released Steve"));
        assertFalse(host.run("Steve /spawn").stream().anyMatch(l -> l.contains("jailed")));
        List<String> timeline = host.run("Alex /timeline Steve");
        assertTrue(timeline.stream().anyMatch(l -> l.contains("jail by Alex: 5m")) && timeline.stream().anyMatch(l -> l.contains("unjail by Alex")), String.join("\n", timeline));
        for (String line : toJailMenu) open(line);
        // Slot 25 is the permanent jail, whose message to Steve carries the fixed panel reason.
        open("Alex click 25");
        assertTrue(host.run("Alex click 11").contains("[Steve] You have been permanently jailed by Alex. Reason: Permanent jail through OmniPanel"));
    }

    @Test
    void anotherStaffsTimedJailLeavesAPermanentJailToItsJailer() {
        // Zoe joins as an operator to walk the same path, each path line rewritten from Alex to
        // Zoe.
        host.run("join Zoe op");
        String[] toJailMenu = {"Alex /panel", "Alex click 10", "Alex click 1", "Alex click 13"};
        for (String line : toJailMenu) open(line);
        // Alex jails Steve permanently first, then Zoe puts a timed jail over it.
        open("Alex click 25");
        host.run("Alex click 11");
        for (String line : toJailMenu) open(line.replace("Alex", "Zoe"));
        open("Zoe click 10");
        host.run("Zoe click 11");
        // One tick passes before Zoe's release, which is denied because the permanent jail still
        // belongs to Alex.
        host.run("tick 1");
        for (String line : toJailMenu) open(line.replace("Alex", "Zoe"));
        open("Zoe click 15");
        assertTrue(says(host.run("Zoe click 11"), "[Zoe] Unjail denied. This permanent jail belongs to Alex."));
    }

    @Test
    void shiftClickingOwnItemsIntoAJailMenuIsRefused() {
        host.run("Alex give DIAMOND");
        // Slot 20 of the jail menu leads on, and slot 10 there opens the Active Jails list.
        for (String line : new String[]{"Alex /panel", "Alex click 10", "Alex click 1", "Alex click 13"}) open(line);
        open("Alex click 20");
        assertEquals("Jail • Active Jails", open("Alex click 10"));
        // In a 54-slot view raw slot 81 is the first hotbar slot of Alex's own inventory;
        // shift-clicking it asks to move that item into the menu.
        host.run("Alex click 81 shift");
        host.run("Alex close");
        // The diamond is still Alex's after the close, so the shift-click moved nothing into the
        // menu.
        assertTrue(host.getPlayer("Alex").getInventory().contains(Material.DIAMOND));
    }

    @Test
    void theJailMenuSetsTheJailPointThatHoldsAJailedPlayerAfterARestart() {
        host.run("Alex tp 50 64 50");
        for (String line : new String[]{"Alex /panel", "Alex click 10", "Alex click 1", "Alex click 13"}) open(line);
        // Slot 22 records Alex's position, 50 64 50, as the jail point.
        assertTrue(host.run("Alex click 22").contains("[Alex] Jail point set to world 50 64 50."));
        open("Alex click 10");
        host.run("Alex click 11");
        // Steve, jailed for five minutes, tries to teleport away and stays at x 50.5, the centre
        // of the jail block.
        host.run("Steve tp 3 64 3");
        assertEquals(50.5, host.getPlayer("Steve").getLocation().getX());
        // After a stop and a new start, 50 ticks pass before Steve is found back at the jail
        // point, checked on z.
        host.stop();
        start();
        host.run("tick 50");
        assertEquals(50.5, host.getPlayer("Steve").getLocation().getZ());
    }

    @Test
    void worldRegionsCreateAndOpenARegionWhoseFlagsAreSaved() throws Exception {
        // Region corners come from Alex's position: slot 53 at 0 60 0 takes the first, slot 53
        // again at 10 70 10 takes the second and opens Region Detail.
        host.run("Alex tp 0 60 0");
        for (String line : new String[]{"Alex /panel", "Alex click 16", "Alex click 11"}) open(line);
        host.run("Alex click 53");
        host.run("Alex tp 10 70 10");
        assertEquals("OmniPanel » Region Detail", open("Alex click 53"));
        // The lore at slot 26 must show no raw & colour codes.
        assertTrue(top("Alex").getItem(26).getItemMeta().getLore().stream().noneMatch(l -> l.contains("&")));
        // Slots 10 and 22 are clicked in Region Detail before back slot 49; the new region is then
        // the first entry of the list.
        open("Alex click 10");
        open("Alex click 22");
        assertEquals("OmniPanel » World Regions", open("Alex click 49"));
        assertEquals("§aregion1", top("Alex").getItem(0).getItemMeta().getDisplayName());
        // The saved record in regions.properties holds the corners 0|60|0 and 10|70|10, and the
        // config keeps region1's welcome disabled.
        String record = Files.readString(new File(host.getPlugin().getDataFolder(), "regions.properties").toPath());
        assertTrue(record.contains("region1=region1|world|0|60|0|10|70|10|0|region1|false|false|true"), record);
        assertFalse(host.getPlugin().getConfig().getBoolean("region-welcome.regions.region1.enabled"));
    }

    @Test
    void playerActionsKeepOnlyTheActionsTheViewerMayUse() {
        host.run("join Bob");
        // Bob gets the view, browser and player-actions nodes but, among the actions, only
        // inspect.
        for (String node : new String[]{"omnipanel.view", "omnipanel.commandvisibility.manage", "omnipanel.section.playerbrowser",
                "omnipanel.playerbrowser.all", "omnipanel.section.playeractions", "omnipanel.action.inspect"}) host.run("perm Bob " + node);
        open("Bob /panel");
        open("Bob click 10");
        List<String> out = host.run("Bob click 1");
        // The open line must match exactly, so Player Actions keeps only the target head, Inspect
        // and Back.
        assertTrue(out.contains("[Bob] opened \"OmniPanel » Player Actions\" (54): 4=PLAYER_HEAD \"Selected Target: Steve\"; 10=SPYGLASS \"Inspect\"; 49=ARROW \"Back\""), String.join("\n", out));
    }

    @Test
    void unavailableAndAdminToolsMenusRunTheirTools() {
        open("Alex /panel");
        open("Alex click 10");
        open("Alex click 1");
        // Player Actions slot 14 opens Unavailable; display names start with a two-character
        // colour code, hence substring(2).
        assertEquals("Unavailable", open("Alex click 14"));
        assertEquals("Blind Burst", top("Alex").getItem(10).getItemMeta().getDisplayName().substring(2));
        // Blind Burst at slot 10 acts on the selected player, Steve.
        assertTrue(host.run("Alex click 10").contains("[Alex] [OmniPanel] Used Blind Burst on Steve"));
        // Slot 45 pages forward, slot 49 returns to the first page, and Admin Tools slot 23
        // reports the bridge as alive.
        assertEquals("Unavailable (Page 2)", open("Alex click 45"));
        assertEquals("Unavailable", open("Alex click 49"));
        open("Alex /panel");
        open("Alex click 30");
        assertTrue(host.run("Alex click 23").contains("[Alex] [OmniPanel] Patched admin bridge is alive and responding."));
    }

    @Test
    void theToolUnderThePage2ArrowMovesToALaterPage() {
        open("Alex /panel");
        open("Alex click 10");
        open("Alex click 1");
        open("Alex click 14");
        open("Alex click 45");
        // On page 2 slot 53 leads to page 3, where Dry Out sits at slot 11.
        assertEquals("Unavailable (Page 3)", open("Alex click 53"));
        assertEquals("Dry Out", top("Alex").getItem(11).getItemMeta().getDisplayName().substring(2));
    }

    @Test
    void panelMenusDropRemovedItems() {
        host.run("join Removed_Guy");
        open("Alex /panel");
        List<String> out = host.run("Alex click 10");
        // The browser's open line must list Steve and must not list the newly joined Removed_Guy.
        assertTrue(out.stream().anyMatch(l -> l.contains("\"Steve\"") && !l.contains("Removed_Guy")), String.join("\n", out));
    }

    @Test
    void staffModeToolsAreHandledWhenUsed() {
        // A compass named Player Browser, put in hotbar slot 0 and held, opens the browser when
        // used.
        ItemStack tool = new ItemStack(Material.COMPASS);
        ItemMeta meta = tool.getItemMeta();
        meta.setDisplayName("\u00a7bPlayer Browser");
        tool.setItemMeta(meta);
        host.getPlayer("Alex").getInventory().setItem(0, tool);
        host.run("Alex hold 0");
        assertEquals("OmniPanel » Player Browser", open("Alex use 0 0 0"));
        host.run("Alex close");
        // Staff mode hides Alex from Steve; using the item it leaves in hotbar slot 1 makes him
        // visible again.
        host.run("Alex /staffmode");
        assertFalse(host.getPlayer("Steve").canSee(host.getPlayer("Alex")));
        host.run("Alex hold 1");
        host.run("Alex use 0 0 0");
        assertTrue(host.getPlayer("Steve").canSee(host.getPlayer("Alex")));
    }
}
