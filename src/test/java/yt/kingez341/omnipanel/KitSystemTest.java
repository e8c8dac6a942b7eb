/*
 * Tests kits through the host, with Alex as op and Steve as a plain player. Before each test, Alex
 * opens the kit manager through OmniPanelRuntimeAPI and creates two kits by chat replies. Starter
 * is made while he holds three diamonds. Vip is made after two gold ingots are added, so it holds
 * two stacks. The tests then claim, preview and grant these kits through menus, commands and the
 * API, counting inventory items to see what was given.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Kits through the host: the manager, /kits, preview, claim and its refusals, the first-join kit, the API. */
class KitSystemTest extends HostTest {
    @BeforeEach
    void startWithTwoKits() throws Exception {
        start();
        // Steve, not an op, is refused the kit manager. Alex gets it open, which the create clicks
        // below need.
        assertFalse((Boolean) api("openKitManager", host.getPlayer("Steve")));
        assertTrue((Boolean) api("openKitManager", host.getPlayer("Alex")));
        host.run("Alex give DIAMOND 3");
        create("starter | 1h | 0 | none");
        host.run("Alex give GOLD_INGOT 2");
        // "soon" is not a cooldown, so the usage line comes back and no kit is made. The retry
        // with cooldown 0 and claim limit 1 creates vip.
        assertTrue(create("vip | soon | 0 | kits.vip").contains("[Alex] Use: name | cooldown | claim limit | permission (example: starter | 1h | 0 | none)."));
        assertTrue(create("vip | 0 | 1 | kits.vip").contains("[Alex] Created the kit vip with 2 item stack(s)."));
    }

    private List<String> create(String reply) {
        // Slot 49 of the manager starts a new kit, and the chat reply fills in name | cooldown |
        // claim limit | permission.
        host.run("Alex click 49");
        return host.run("Alex chat " + reply);
    }

    private Object api(String name, Object... args) throws Exception {
        return call("OmniPanelRuntimeAPI", null, name, args);
    }

    private int count(String player, Material material) {
        int n = 0;
        // Sums stack amounts, so three diamonds count as 3 whether they are in one stack or
        // several.
        for (var item : host.getPlayer(player).getInventory().getContents()) if (item != null && item.getType() == material) n += item.getAmount();
        return n;
    }

    @Test
    void playersListPreviewAndClaimKits() {
        assertTrue(host.run("Steve /kits").get(0).matches("\\[Steve] opened \"Kits\" \\(54\\): 0=DIAMOND \"starter\"; 1=DIAMOND \"vip\".*"));
        assertTrue(host.run("Steve click 1 right").get(0).startsWith("[Steve] opened \"Kit Preview • vip\" (54): 0=DIAMOND"));
        host.run("Steve close");
        host.run("Steve /kits");
        assertTrue(host.run("Steve click 0").contains("[Steve] You claimed the kit starter."));
        assertEquals(3, count("Steve", Material.DIAMOND));
        // starter's 1h cooldown blocks the second claim, and vip needs kits.vip, which Steve
        // lacks. The diamond count stays 3 after all three refusals.
        assertTrue(host.run("Steve /kit starter").get(0).startsWith("[Steve] The kit starter is on cooldown for "));
        assertTrue(host.run("Steve /kit vip").contains("[Steve] You need kits.vip for the kit vip."));
        assertTrue(host.run("Steve /kit nope").contains("[Steve] Unknown kit nope. Use /kits to see them."));
        assertEquals(3, count("Steve", Material.DIAMOND));
    }

    @Test
    void newPlayersGetTheFirstJoinKitOnce() {
        // Right-clicking starter at slot 0 makes it the first-join kit. Bob gets it on his first
        // join but not on the second, and Carl, joining after /welcome starterkit off, gets none.
        host.run("Alex click 0 right");
        host.run("join Bob");
        assertEquals(3, count("Bob", Material.DIAMOND));
        host.run("quit Bob");
        host.run("Alex /welcome starterkit off");
        host.run("join Bob");
        host.run("join Carl");
        assertEquals(3, count("Bob", Material.DIAMOND));
        assertFalse(host.output().stream().anyMatch(l -> l.startsWith("[Carl] Welcome! Your starter kit")));
        assertTrue(host.output().contains("[Bob] Welcome! Your starter kit starter is in your inventory."));
        assertTrue(new File(dir, "plugins/OmniPanel/kit-auto-grants.properties").isFile());
    }

    @Test
    void apiReturnsTheKitsSetUp() throws Exception {
        assertEquals(Set.of("starter", "vip"), api("getKitIds"));
        Map<?, ?> info = (Map<?, ?>) api("getKitInfo", "VIP");
        // The lookup ignores case, so VIP finds vip; an unknown id gives an empty map.
        assertEquals(Map.of("id", "vip", "permission", "kits.vip", "cooldownSeconds", 0L, "claimLimit", 1, "itemCount", 2, "autoDefault", false), info);
        assertEquals(Map.of(), api("getKitInfo", "nope"));
        // claimKit checks the permission, so Steve cannot claim vip. grantKit by name succeeds
        // once under the claim limit of 1, and the UUID call with its last flag true succeeds
        // again. An unknown player fails. Steve ends with 4 gold ingots from the two successful
        // grants.
        assertFalse((Boolean) api("claimKit", host.getPlayer("Steve"), "vip"));
        assertTrue((Boolean) api("grantKit", "Steve", "vip", false, false));
        assertFalse((Boolean) api("grantKit", "Steve", "vip", false, false));
        assertTrue((Boolean) api("grantKit", host.getPlayer("Steve").getUniqueId(), "vip", false, true));
        assertFalse((Boolean) api("grantKit", "Nobody", "vip", true, true));
        assertEquals(4, count("Steve", Material.GOLD_INGOT));
        assertTrue((Boolean) api("claimKit", host.getPlayer("Steve"), "starter"));
        // Claiming starter starts its cooldown, so canUseKit is false right after.
        assertFalse((Boolean) api("canUseKit", host.getPlayer("Steve"), "starter"));
    }
}
