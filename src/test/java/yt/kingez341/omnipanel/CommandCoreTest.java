/*
 * Drives the plugin's command core and its runtime state through a simulated server host. Tests
 * feed text lines such as "<player> /command", "click <slot>", "chat" and "tick <n>" to host.run,
 * then assert on the output lines it captures, each tagged with a bracketed recipient such as
 * [console] or [broadcast]. Several cases reach plugin classes only by reflection, through
 * pluginClass and call, passing the plugin and players as Object. commandCenterClick returns just
 * the output of one menu click, and drop puts a real item entity on the ground for the cleanup
 * checks.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The command core (Core159Support) and its runtime state (RuntimeCommandSupport) through the host. */
class CommandCoreTest extends HostTest {
    /**
     * Runs before each case, so every test begins with the players it addresses by name already
     * online.
     */
    @BeforeEach
    void startWithPlayers() {
        start();
    }

    @Test
    void spawnTeleportsToTheSavedLocationOnlyOnceSet() {
        // Before any spawn keys exist the command refuses. The four config writes then supply a
        // world and coordinates, and the player must land at x 10.5, z -3.5; y is not asserted.
        assertTrue(host.run("Alex /spawn").contains("[Alex] The spawn has not been set yet."));
        // The keys are written to the live config with no reload between, so /spawn must read them
        // when it runs, not only at load.
        host.getPlugin().getConfig().set("locations.spawn.world", "world");
        host.getPlugin().getConfig().set("locations.spawn.x", 10.5);
        host.getPlugin().getConfig().set("locations.spawn.y", 70.0);
        host.getPlugin().getConfig().set("locations.spawn.z", -3.5);
        assertTrue(host.run("Alex /spawn").contains("[Alex] Teleported to spawn."));
        Location at = host.getPlayer("Alex").getLocation();
        assertEquals(10.5, at.getX());
        assertEquals(-3.5, at.getZ());
    }

    @Test
    void routesTheNamesWithoutABranchForPlayersAndConsole() {
        // The same command mutes and then unmutes. While chat is muted, an ordinary player is
        // refused, but another player's message still reaches the rest.
        assertTrue(host.run("/mutechat").contains("[broadcast] Chat has been muted by CONSOLE."));
        assertTrue(host.run("Steve chat hello").contains("[Steve] Chat is currently muted."));
        assertTrue(host.run("Alex chat staff here").contains("[Steve] <Alex> staff here"));
        assertTrue(host.run("/mutechat").contains("[broadcast] Chat has been unmuted by CONSOLE."));
        assertTrue(host.run("Steve chat hello").contains("[Alex] <Steve> hello"));

        // The console gets status lines too. An unknown subcommand falls back to the usage text, a
        // player-only command states that limit, and /broadcast with no message prints its usage.
        assertTrue(host.run("/automod").contains("[console] AutoMod | enabled=true blocked words=4 mute=3600s"));
        assertTrue(host.run("/automod purge").contains("[console] Use: /automod status"));
        assertTrue(host.run("/spawn").contains("[console] Only players can use that."));
        assertTrue(host.run("/broadcast Drop Party started!").contains("[Steve] [Broadcast] Drop Party started!"));
        assertTrue(host.run("/broadcast").contains("[console] Use /broadcast <message>."));
        assertTrue(host.run("Alex /discordtheme").contains("[Alex] Discord Bridge | enabled=false console=not set chat=not set"));
    }

    @Test
    void completesTheRoutedNamesItServes() {
        Player alex = host.getPlayer("Alex");
        // Completion filters subcommands by the typed prefix. "st" keeps only status for one
        // command, and start, stop, status in that order for the other. A prefix nothing matches
        // gives an empty list rather than null.
        assertEquals(List.of("status"), host.getPlugin().getCommand("automod").tabComplete(alex, "automod", new String[]{"st"}));
        assertEquals(List.of("start", "stop", "status"), host.getPlugin().getCommand("discordtheme").tabComplete(alex, "discordtheme", new String[]{"st"}));
        assertEquals(List.of(), host.getPlugin().getCommand("automod").tabComplete(alex, "automod", new String[]{"x"}));
    }

    @Test
    void antiLagMenuTogglesTheTimedCleanupAndRunsItByHand() throws Exception {
        // Slot 5 opens the AntiLag menu. Its slot 10 shows LIME_DYE while the timed cleanup is on,
        // and within the next 600 ticks that cleanup removes the one plain drop and reports it.
        assertTrue(commandCenterClick("Alex", 5).stream().anyMatch(l -> l.contains("AntiLag Config") && l.contains("10=LIME_DYE")));
        Item old = drop("DIRT", null);
        List<String> out = host.run("tick 600");
        assertTrue(out.contains("[Alex] [AntiLag] Cleanup removed 1 safe dropped-item stack(s)."), String.join("\n", out));
        assertFalse(old.isValid());

        // Clicking slot 10 switches the indicator to GRAY_DYE, and a fresh drop then survives 600
        // ticks. Slot 16 still runs the same cleanup by hand.
        assertTrue(host.run("Alex click 10").stream().anyMatch(l -> l.contains("AntiLag Config") && l.contains("10=GRAY_DYE")));
        Item kept = drop("DIRT", null);
        host.run("tick 600");
        assertTrue(kept.isValid());
        assertTrue(host.run("Alex click 16").stream().anyMatch(l -> l.contains("AntiLag cleaned 1 item(s).")));
    }

    @Test
    void commandCenterOpensMaintenanceAndClearsOnlyUnprotectedDrops() throws Exception {
        // Slot 20 opens Maintenance Config with slot 10 at GRAY_DYE. After a click on slot 28, the
        // click on slot 10 turns it LIME_DYE.
        assertTrue(commandCenterClick("Alex", 20).stream().anyMatch(l -> l.contains("Maintenance Config") && l.contains("10=GRAY_DYE")));
        host.run("Alex click 28");
        assertTrue(host.run("Alex click 10").stream().anyMatch(l -> l.contains("Maintenance Config") && l.contains("10=LIME_DYE")));

        // Two identical DIRT drops differ only by a display name. Slot 21's Lag Control removes
        // the unnamed one and leaves the named one, so a custom name keeps a drop from being
        // cleared.
        Item plain = drop("DIRT", null);
        Item named = drop("DIRT", "Trophy");
        List<String> out = commandCenterClick("Alex", 21);
        assertTrue(out.contains("[Alex] Lag Control removed 1 dropped items."), String.join("\n", out));
        assertFalse(plain.isValid());
        assertTrue(named.isValid());
    }

    @Test
    void maintenanceButtonsSaveWhatTheirLabelsSayAndThePreviewShowsBothLines() throws Exception {
        // The slot labels are asserted first so the edits below hit the intended fields: 12 and 13
        // are the two server list lines, 14 the reason and 15 the link. Slot 16 starts as
        // LIME_DYE, and slot 18 is the preview.
        assertTrue(says(commandCenterClick("Alex", 20), "12=OAK_SIGN \"Server List Line 1\"; 13=OAK_SIGN \"Server List Line 2\"; 14=WRITABLE_BOOK \"Reason\"; "
                + "15=NAME_TAG \"Discord Link\"; 16=LIME_DYE \"Server List\"; 18=SPYGLASS \"Preview\""));
        // Each pair is a slot and the chat text typed after clicking it. The second line carries
        // the {discord} placeholder, so the preview can show it being filled.
        String[][] edits = {{"12", "Line one"}, {"13", "Join {discord}"}, {"14", "Disk swap"}, {"15", "https://discord.gg/abc"}};
        for (String[] edit : edits) {
            host.run("Alex click " + edit[0]);
            host.run("Alex chat " + edit[1]);
            host.run("tick 2");
        }
        // Clicking slot 16 turns the server list off; the saved server-list.enabled reads false.
        host.run("Alex click 16");
        List<String> preview = host.run("Alex click 18");
        // The preview substitutes the saved link for {discord}, while the file keeps the raw
        // placeholder, as the last assertion checks.
        assertTrue(preview.contains("[Alex] [Server List] Line 1: Line one") && preview.contains("[Alex] [Server List] Line 2: Join https://discord.gg/abc"), preview::toString);
        // Loading config.yml from disk, not the live config, shows the edits were written out and
        // not only held in memory.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        assertEquals(List.of("Line one", "Join {discord}", "Disk swap", "https://discord.gg/abc", false), List.of(saved.getString("server-list.name"),
                saved.getString("server-list.content"), saved.getString("maintenance.reason"), saved.getString("maintenance.discord"), saved.getBoolean("server-list.enabled")));
    }

    @Test
    void advancedActionsAreGatedPerAction() throws Exception {
        // The new player is given only the advanced player-actions node. That is enough to open
        // the menu but not to run the heal inside it.
        host.run("join Mod");
        host.run("perm Mod omnipanel.playeractions.advanced");
        Class<?> service = pluginClass("OmniPanelService");
        // The service comes from a static get that returns an Optional; orElseThrow fails the test
        // if none is registered.
        Object api = ((Optional<?>) pluginClass("OmniPanelServices").getMethod("get").invoke(null)).orElseThrow();
        // Seventeen action ids are registered, and opening the menu for a target returns TRUE.
        assertEquals(17, ((java.util.Set<?>) service.getMethod("getPlayerActionIds").invoke(api)).size());
        assertEquals(Boolean.TRUE, service.getMethod("openAdvancedPlayerActions", Player.class, Player.class).invoke(api, host.getPlayer("Mod"), host.getPlayer("Steve")));

        // Slot 14 is heal. Without its per-action node the click names the missing node; granting
        // just that node makes the same click heal the target.
        assertTrue(host.run("Mod click 14").contains("[Mod] No permission. Missing omnipanel.lockbox.action.player.heal."));
        host.run("perm Mod omnipanel.lockbox.action.player.heal");
        assertTrue(host.run("Mod click 14").contains("[Mod] Successfully healed Steve."));
    }

    @Test
    void offlineClearAppliesOnceOnNextJoin() {
        // The target holds dirt and then leaves. The queued clear must empty the inventory on the
        // next join and then be used up, so dirt given afterwards survives a second quit and join.
        host.run("Steve give DIRT 5");
        host.run("quit Steve");
        assertTrue(host.run("Alex /clear offline Steve").contains("[Alex] Queued offline inventory clear for Steve. It will apply on next join."));
        assertTrue(host.run("join Steve").contains("[Steve] Your inventory was cleared by staff."));
        assertFalse(host.getPlayer("Steve").getInventory().contains(Material.DIRT));
        host.run("Steve give DIRT 2");
        host.run("quit Steve");
        host.run("join Steve");
        assertTrue(host.getPlayer("Steve").getInventory().contains(Material.DIRT));
    }

    @Test
    void runtimeStateAnswersTheApi() throws Exception {
        // Listing kits as disabled must make isFeatureEnabled return false for it, while an
        // unlisted feature such as homes stays true.
        host.getPlugin().getConfig().set("feature-controls.disabled-features", List.of("kits"));
        UUID steve = host.getPlayer("Steve").getUniqueId();
        UUID nobody = UUID.randomUUID();
        host.run("Steve give DIRT 1");
        // At 20 ticks a second, 40 ticks online give the two seconds the playtime check expects.
        // The quit then leaves the snapshot, known name and logout location that the API reads.
        host.run("tick 40");
        host.run("quit Steve");

        assertEquals(false, call("OmniPanelRuntimeAPI", "isFeatureEnabled", new Class<?>[]{Object.class, String.class}, host.getPlugin(), "kits"));
        assertEquals(true, call("OmniPanelRuntimeAPI", "isFeatureEnabled", new Class<?>[]{Object.class, String.class}, host.getPlugin(), "homes"));
        assertEquals(true, call("OmniPanelRuntimeAPI", "hasInventorySnapshot", new Class<?>[]{UUID.class}, steve));
        // An unknown UUID yields false or null instead of an exception.
        assertEquals(false, call("OmniPanelRuntimeAPI", "hasEnderSnapshot", new Class<?>[]{UUID.class}, nobody));
        assertEquals("Steve", call("OmniPanelAPI", "getKnownOfflineName", new Class<?>[]{UUID.class}, steve));
        // The logout location is one pipe-joined string: world, x, y, z, then two further numbers
        // that are 0.0 here.
        assertEquals("world|0.5|64.0|0.5|0.0|0.0", call("OmniPanelAPI", "getOfflineLogoutLocation", new Class<?>[]{UUID.class}, steve));
        assertEquals(null, call("OmniPanelAPI", "getOfflineLogoutLocation", new Class<?>[]{UUID.class}, nobody));
        assertTrue((Long) call("OmniPanelRuntimeAPI", "getPlaytimeSeconds", new Class<?>[]{UUID.class}, steve) >= 2L);
        assertEquals(false, call("OmniPanelRuntimeAPI", "isMuted", new Class<?>[]{UUID.class}, steve));
        // A report with a reason is accepted; a blank reason is refused with false.
        assertEquals(true, call("OmniPanelAPI", "addRuntimePlayerReport", new Class<?>[]{UUID.class, String.class}, steve, "griefing"));
        assertEquals(false, call("OmniPanelAPI", "addRuntimePlayerReport", new Class<?>[]{UUID.class, String.class}, steve, " "));
    }

    @Test
    void rankLabelsComeFromTheRankPlaceholder() throws Exception {
        Class<?>[] types = {Object.class, String.class};
        // One player resolves to Owner and the other does not, so the label depends on the
        // player's rank rather than being fixed.
        assertEquals("Owner", call("OmniPanelAPI", "resolve", types, host.getPlayer("Alex"), "rank_plain"));
        assertFalse("Owner".equals(call("OmniPanelAPI", "resolve", types, host.getPlayer("Steve"), "rank_plain")));
    }

    /** The Command Center menu itself comes with the menus; its click hook is the first commit's own. */
    private List<String> commandCenterClick(String player, int slot) throws Exception {
        // Records the current output size so that only the lines this click produces are returned.
        int start = host.output().size();
        // Calls the static handle directly by reflection. The plugin and player are passed as
        // Object and the slot as a primitive int, to match the parameter types used in the lookup.
        call("CommandCenterCore167", "handle", new Class<?>[]{Object.class, Object.class, int.class}, host.getPlugin(), host.getPlayer(player), slot);
        List<String> all = host.output();
        return all.subList(start, all.size());
    }

    /**
     * Drops one item of the named material at 5, 64, 5 in the first world; Material.valueOf throws
     * for an unknown name. A non-null name becomes the display name, which the cleanup tests rely
     * on to keep a drop.
     */
    private Item drop(String material, String name) {
        ItemStack stack = new ItemStack(Material.valueOf(material));
        if (name != null) {
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(name);
            stack.setItemMeta(meta);
        }
        World world = host.getServer().getWorlds().get(0);
        return world.dropItem(new Location(world, 5, 64, 5), stack);
    }
}
