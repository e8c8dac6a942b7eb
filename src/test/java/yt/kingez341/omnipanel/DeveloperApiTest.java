/*
 * Drives the plug-in's developer API end to end with the example addon loaded next to OmniPanel.
 * Each test writes config.yml, regions.properties and region-extra-flags.properties into the data
 * folder, starts the host and joins Alex as op. It then checks the addon's effects through console
 * output, opened inventories, files the plug-in writes and reflective calls into plug-in classes.
 * Those classes live in the host's class loader, so they are reached by name through pluginClass
 * and the call helpers. The files must be written before the start so they are in place when the
 * host starts.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import org.bukkit.Material;
import org.bukkit.craftbukkit.Host;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/**
 * The API for other plug-ins, through the host with the example addon (stubs/example-addon, built into
 * target/example-addon) loaded after OmniPanel: its connection, buttons, alert, key, item rule and season-reset provider.
 */
class DeveloperApiTest extends HostTest {
    /**
     * One region definition named arena for regions.properties, shared by the tests that write or
     * read flags on a region; the text after the name is passed through as it stands.
     */
    private static final String ARENA = "arena=arena|world|0|60|0|20|80|20|10|Arena|false|false|true|true|false|false|true|true|false\n";

    /**
     * Unlike HostTest.start, this joins only Alex, not Steve, and passes example-addon to the
     * host. All three files are written even when empty, so each test starts from exactly the
     * region setup it names.
     */
    private void startWithAddon(String config, String regions, String extraFlags) throws Exception {
        Files.writeString(new File(data, "config.yml").toPath(), config);
        Files.writeString(new File(data, "regions.properties").toPath(), regions);
        Files.writeString(new File(data, "region-extra-flags.properties").toPath(), extraFlags);
        host = Host.start(new File("classes"), dir, "example-addon");
        host.run("join Alex op");
    }

    /**
     * The addon's Plugin object, passed as the caller to the service and connection calls below.
     */
    private Plugin addon() {
        return host.getServer().getPluginManager().getPlugin("OmniPanelExampleAddon");
    }

    /**
     * Loads the registered OmniPanelService through the Bukkit ServicesManager, the route the
     * addon's CONNECTED line names. It uses the Class from the plug-in's loader so the lookup
     * matches the registration.
     */
    private Object service() throws Exception {
        return host.getServer().getServicesManager().load(pluginClass("OmniPanelService"));
    }

    /**
     * Display name of the item in a slot of Alex's open top inventory, or an empty string for an
     * empty slot. An absent button then compares equal to "" instead of failing on null.
     */
    private String slotName(int slot) {
        Inventory top = host.getPlayer("Alex").getOpenInventory().getTopInventory();
        return top.getItem(slot) == null ? "" : top.getItem(slot).getItemMeta().getDisplayName();
    }

    @Test
    void addonConnectsAndAWriteOutsideItsCapabilitiesIsRefused() throws Exception {
        startWithAddon("", ARENA, "");
        assertTrue(host.output().contains("[INFO] [OmniPanelExampleAddon] CONNECTED: Connected to OmniPanel Developer API v4.5.0 through Bukkit ServicesManager."));
        // The addon asks to set pvp on arena without the capability for that write. The result
        // must be MISSING_CAPABILITY, and reading the flag back through SourceFixSupport must
        // still give false, showing nothing was written.
        Object write = call("OmniPanelService", service(), "setRegionFlagDetailed", addon(), "arena", "pvp", true);
        assertEquals("MISSING_CAPABILITY", call("OmniPanelService$MutationResult", write, "status").toString());
        assertFalse((Boolean) call("SourceFixSupport", null, "getRegionFlagForApi", host.getPlugin(), "arena", "pvp"));
        // Connecting while requiring a capability named time-travel must end in the
        // MISSING_CAPABILITY connection state.
        Object needed = call("OmniPanelServices", null, "connect", addon(), null, Set.of("time-travel"));
        assertEquals("MISSING_CAPABILITY", call("OmniPanelServices$ConnectionResult", needed, "state").toString());
    }

    @Test
    void apiConnectionsMenuListsTheAddon() throws Exception {
        // No regions are written here; the menu only lists connected addons.
        startWithAddon("", "", "");
        host.run("Alex /panel");
        // Ticks are advanced after the panel opens and before any slot is read, the pattern every
        // panel check in these tests follows.
        host.run("tick 12");
        assertEquals("§bAPI Connections", slotName(52));
        List<String> menu = host.run("Alex click 52");
        // The host reports an opened inventory as one line with its title, size and slot=MATERIAL
        // "name" pairs. The addon must appear at slot 9 as a book.
        assertTrue(menu.get(0).startsWith("[Alex] opened \"OmniPanel API Connections\" (54)") && menu.get(0).contains("9=BOOK \"Example Addon\""), menu::toString);
        assertTrue(host.run("Alex click 9").get(0).startsWith("[Alex] opened \"API Addon: Example Addon\" (27)"));
        assertTrue(slotName(11).contains("Registered Panel Buttons") && slotName(15).contains("Protected Item Rules"));
    }

    @Test
    void addonButtonsShowInTheMainPanelAndRunTheirCommandAndCallback() throws Exception {
        startWithAddon("", ARENA, "");
        // Alex stands at 5 65 5 before the panel opens, and the status button later reports on
        // that spot.
        host.run("Alex tp 5 65 5");
        host.run("Alex /panel");
        host.run("tick 12");
        assertEquals("§eGo AFK", slotName(46));
        assertEquals("§aMy Status", slotName(48));
        // Slot 46 is the addon's Go AFK button. Its effect is checked through
        // PresenceSessionManager, not through the menu.
        host.run("Alex click 46");
        assertTrue((Boolean) call("PresenceSessionManager", null, "isAfk", host.getPlugin(), host.getPlayer("Alex")));
        // The panel is opened again so slot 48 can be clicked. The status line then shows the AFK
        // state set by the first click.
        host.run("Alex /panel");
        host.run("tick 12");
        assertEquals(List.of("[Alex] AFK: true, LIVE: false, PvP here: false"), host.run("Alex click 48"));
    }

    @Test
    void addonAlertReachesTheAlertCenter() throws Exception {
        startWithAddon("", "", "");
        host.run("Alex /panel");
        host.run("tick 12");
        // Slot 32 of the main panel opens the Alert Center, and the addon's alert must be at slot
        // 0. The same alert must also be logged to alerts.log as one pipe-separated line.
        List<String> center = host.run("Alex click 32");
        assertTrue(center.get(0).startsWith("[Alex] opened \"Alert Center • all\"") && center.get(0).contains("0=PAPER \"Example Addon\""), center::toString);
        assertTrue(Files.readString(new File(data, "alerts.log").toPath())
                .contains("level=info|type=Example Addon|actor=OmniPanelExampleAddon|target=example-addon|message=Connected to OmniPanel."));
    }

    @Test
    void developerApiTakesTheGeneratedKeyAndRefusesAWrongOne() throws Exception {
        startWithAddon("", "", "");
        // The plug-in generates the key and stores it in config under api.key. Its form is omni_
        // followed by 64 lowercase hex characters.
        String key = host.getPlugin().getConfig().getString("api.key");
        assertTrue(key.matches("omni_[0-9a-f]{64}"), key);
        // api-key.txt ends with a blank line, then the key, so only the trailing text is checked.
        assertTrue(Files.readString(new File(data, "api-key.txt").toPath()).endsWith("\n\n" + key + "\n"));
        assertTrue(host.output().contains("[INFO] [OmniPanelExampleAddon] Developer API panel buttons with the key: "
                + "[omnipanel__api_connections, omnipanelexampleaddon__afk, omnipanelexampleaddon__status]"));
        assertTrue(host.output().contains("[INFO] [OmniPanelExampleAddon] Developer API panel buttons with a wrong key: []"));
        // The upper-cased key differs from the generated all-lowercase one and must be refused:
        // the call returns false, and Alex is still not AFK.
        assertFalse((Boolean) call("OmniPanelDeveloperAPI", null, "setPlayerAfk", key.toUpperCase(), "Alex", true));
        assertFalse((Boolean) call("PresenceSessionManager", null, "isAfk", host.getPlugin(), host.getPlayer("Alex")));
    }

    @Test
    void sweepMarksASilentAddonAndAStoppedOneLeavesThePanel() throws Exception {
        // require-heartbeat is switched on in config, so an overdue heartbeat counts against the
        // addon.
        startWithAddon("api:\n  connections:\n    require-heartbeat: true\n", "", "");
        // The connection record is read from the private static ADDONS map, keyed by the
        // lower-cased plug-in name, so its heartbeat can be aged without waiting in real time.
        Field addons = pluginClass("OmniPanelAddonRuntime").getDeclaredField("ADDONS");
        addons.setAccessible(true);
        Object connection = ((Map<?, ?>) addons.get(null)).get("omnipanelexampleaddon");
        Field heartbeat = connection.getClass().getDeclaredField("lastHeartbeat");
        heartbeat.setAccessible(true);
        // The heartbeat is backdated by 301 000 ms, so it is overdue when the sweep runs during
        // the 200 ticks that follow.
        heartbeat.setLong(connection, System.currentTimeMillis() - 301_000L);
        host.run("tick 200");
        Object snapshot = ((Optional<?>) call("OmniPanelService", service(), "getAddonSnapshot", addon())).orElseThrow();
        assertEquals("DEGRADED", call("OmniPanelService$AddonSnapshot", snapshot, "status").toString());
        assertEquals("Heartbeat overdue", call("OmniPanelService$AddonSnapshot", snapshot, "statusDetail"));
        // Disabling the addon must drop it from the connected map and take its buttons out of the
        // panel, so slot 46 is empty afterwards.
        host.getServer().getPluginManager().disablePlugin(addon());
        assertEquals(Map.of(), call("OmniPanelService", service(), "getConnectedAddons"));
        host.run("Alex /panel");
        host.run("tick 12");
        assertEquals("", slotName(46));
    }

    @Test
    void staticApiReadsAndWritesARegionFlagByFlagAndRegion() throws Exception {
        // Seeds arena with no_flight=true through region-extra-flags.properties.
        startWithAddon("", ARENA, "arena.no_flight=true\n");
        assertTrue((Boolean) call("OmniPanelAPI", null, "getRuntimeRegionFlag", "no_flight", "arena"));
        // OmniPanelAPI takes the flag, then the region, while OmniPanelRuntimeAPI takes the
        // region, then the flag. The read through the latter must see the write made through the
        // former.
        assertTrue((Boolean) call("OmniPanelAPI", null, "setRuntimeRegionFlag", "no_flight", "arena", false));
        assertFalse((Boolean) call("OmniPanelRuntimeAPI", null, "getRuntimeRegionFlag", "arena", "no_flight"));
    }

    @Test
    void protectedItemRuleKeepsALobbyItemThatIsNotKeptOtherwise() throws Exception {
        // With preserve-gained-items off, items gained in the lobby are not kept on leaving. The
        // addon's protected item rule must still keep the blaze rod while the stick goes.
        startWithAddon("lobby-items:\n  preserve-gained-items: false\n", "lobby=lobby|world|0|60|0|20|80|20|10|Lobby\n", "lobby.lobby_items=true\n");
        Player alex = host.getPlayer("Alex");
        host.run("Alex tp 5 65 5");
        // These ticks run after Alex walks into the lobby and before the items are given.
        host.run("tick 3");
        host.run("Alex give BLAZE_ROD");
        host.run("Alex give STICK");
        host.run("Alex tp 40 65 40");
        // A walk out soon after the walk in is seen by the lobby watch, which runs every 20 ticks.
        host.run("tick 20");
        assertTrue(alex.getInventory().contains(Material.BLAZE_ROD));
        assertFalse(alex.getInventory().contains(Material.STICK));
    }

    @Test
    void seasonResetRunsTheAddonsProvider() throws Exception {
        startWithAddon("", "", "");
        Class<?> api = pluginClass("api.season.SeasonResetApi");
        // The addon registers exactly one provider, with the id example-addon.
        assertEquals(Set.of("example-addon"), api.getMethod("providerIds").invoke(null));
        Class<?> contextType = pluginClass("api.season.SeasonResetContext");
        // The context is built through its first public constructor, with arguments in its
        // declared order. Only Alex's UUID is given as an affected player, which is why the result
        // reports 1.
        Object context = contextType.getConstructors()[0].newInstance(UUID.randomUUID(), Instant.now(), null, "Alex",
                List.of(host.getPlayer("Alex").getUniqueId()), "default", 0.0, Path.of("."));
        // reset returns a CompletionStage, and get blocks until it completes, so the results and
        // the addon's log line are both present before the checks.
        Object results = ((CompletionStage<?>) call("SeasonResetService", null, "reset", context)).toCompletableFuture().get();
        assertEquals("[SeasonResetResult[success=true, affectedPlayers=1, message=Example data cleared.]]", results.toString());
        assertTrue(host.output().contains("[INFO] [OmniPanelExampleAddon] Season reset: example data cleared for 1 players."));
    }
}
