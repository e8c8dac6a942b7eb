/*
 * Checks several separate services. Before each test a new server starts with PlaceholderAPI, and
 * plug-in classes are reached by reflection through the plug-in's class loader. Tests write
 * properties or log files into the data folder, call static or service methods by name, drive
 * menus with simulated clicks, and then check names, return values, menu contents printed as text,
 * and inventories.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.Host;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Chat-colour names, the season-reset API's registry, the Alert Center and the Admin Tools hotfix, through the host. */
class SmallServicesTest extends HostTest {
    /**
     * Proxy.newProxyInstance needs a loader that can see the plug-in's interface, so this is taken
     * from the plug-in's own class.
     */
    private ClassLoader loader;

    @BeforeEach
    void startWithPlaceholderApi() {
        // Runs before every test, so each one gets a new server with PlaceholderAPI loaded.
        host = Host.start(new File("classes"), dir, "PlaceholderAPI");
        loader = host.getPlugin().getClass().getClassLoader();
    }

    @Test
    void tabAndDisplayNameShowTheChatColourProfile() throws Exception {
        host.run("join Alex");
        host.run("join Steve");
        Player alex = host.getPlayer("Alex"), steve = host.getPlayer("Steve");
        // Profiles are keyed by player UUID; Steve's names a colour that does not exist.
        Files.writeString(new File(host.getPlugin().getDataFolder(), "chat-color-ranks.properties").toPath(),
                "player." + alex.getUniqueId() + ".profile=RED\nplayer." + steve.getUniqueId() + ".profile=no-such-colour\n");
        host.run("tick 240");
        // Refreshed many times over: the colour stays once, before the name, and an unknown profile is white.
        assertTrue(alex.getPlayerListName().endsWith("§cAlex"), alex.getPlayerListName());
        assertEquals("§cAlex", alex.getDisplayName());
        assertTrue(steve.getPlayerListName().endsWith("§fSteve"), steve.getPlayerListName());
        assertEquals("§fSteve", steve.getDisplayName());
    }

    @Test
    void seasonResetApiListsAProviderAndRefusesDuplicatesAndNulls() throws Exception {
        Class<?> providerType = pluginClass("api.season.SeasonResetProvider");
        // The proxy answers id() with example and sends every other method to its default body, so
        // provider and twin are different objects with one id.
        InvocationHandler handler = (proxy, method, args) -> method.getName().equals("id") ? "example" : InvocationHandler.invokeDefault(proxy, method, args);
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{providerType}, handler);
        Object twin = Proxy.newProxyInstance(loader, new Class<?>[]{providerType}, handler);
        Plugin example = host.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        Class<?>[] register = {Plugin.class, providerType};

        assertEquals(true, call("api.season.SeasonResetApi", "registerProvider", register, example, provider));
        // The twin is refused because its id is taken.
        assertEquals(false, call("api.season.SeasonResetApi", "registerProvider", register, example, twin));
        // A null owner or null provider returns false rather than throwing.
        assertEquals(false, call("api.season.SeasonResetApi", "registerProvider", register, null, twin));
        assertEquals(false, call("api.season.SeasonResetApi", "registerProvider", register, example, null));
        assertEquals(Set.of("example"), call("api.season.SeasonResetApi", "providerIds", new Class<?>[0]));
        // Unregistering under the OmniPanel plug-in, which did not register example, returns
        // false.
        assertEquals(false, call("api.season.SeasonResetApi", "unregisterProvider", new Class<?>[]{Plugin.class, String.class}, host.getPlugin(), "example"));
    }

    @Test
    void alertCenterListsPagesAndFiltersEventAndApiAlerts() throws Exception {
        host.run("join Alex op");
        Player alex = host.getPlayer("Alex");
        StringBuilder older = new StringBuilder();
        // With the 44 warnings and the two new alerts there are 46, and a first page of 45 leaves
        // exactly one, the event warning, on page two.
        for (int i = 0; i < 44; i++) older.append(i).append(" | level=warning | type=event_warning | actor=SYSTEM | target=drop | message=60-second warning\n");
        Files.writeString(new File(host.getPlugin().getDataFolder(), "alerts.log").toPath(), older.toString());
        // Event Studio's preset library records one alert; an addon publishes another.
        call("EventSystem", "openForPanel", new Class<?>[]{Object.class}, alex);
        host.run("Alex click 46");
        host.run("Alex click 10");
        Class<?> serviceType = pluginClass("OmniPanelService");
        Class<?> severity = pluginClass("OmniPanelService$AlertSeverity");
        Object service = call("OmniPanelAddonRuntime", "getService", new Class<?>[0]);
        serviceType.getMethod("publishAlert", Plugin.class, severity, String.class, String.class, String.class).invoke(service,
                host.getServer().getPluginManager().getPlugin("PlaceholderAPI"), severity.getEnumConstants()[3], "raid", "Raid at spawn", "lookout");

        serviceType.getMethod("openAlertCenter", Player.class).invoke(service, alex);
        Inventory top = alex.getOpenInventory().getTopInventory();
        // The first two slots hold the newest alerts, so together they must carry both new
        // messages, and slot 53 must hold the next-page button.
        String newest = top.getItem(0).getItemMeta().getLore() + " " + top.getItem(1).getItemMeta().getLore();
        assertTrue(newest.contains("Raid at spawn") && newest.contains("Created from preset") && top.getItem(53) != null, newest);
        String page2 = host.run("Alex click 53").toString();
        assertTrue(page2.contains("0=REDSTONE \"event_warning\"") && !page2.contains("1=") && !page2.contains("53="), page2);
        // Slot 49 cycles the severity filter, and the first press shows only the info-level preset
        // alert.
        String info = host.run("Alex click 49").toString();
        assertTrue(info.contains("Alert Center • info") && info.contains("0=PAPER \"event_preset_create\"") && !info.contains("1="), info);
        // Two more presses reach danger, which has no alerts and shows a barrier in slot 22, and
        // the press after that shows only the raid alert.
        host.run("Alex click 49");
        assertTrue(host.run("Alex click 49").toString().contains("Alert Center • danger\" (54): 22=BARRIER \"No alerts\""));
        assertTrue(host.run("Alex click 49").toString().contains("0=REDSTONE \"raid\"; 49="));
    }

    @Test
    void adminToolsButtonsGiveToggleAndClear() throws Exception {
        host.run("join Alex op");
        host.run("join Steve");
        host.run("Alex /panel");
        // The ticks let the panel open before slot 30 is clicked, and again before the Admin Tools
        // buttons are pressed.
        host.run("tick 12");
        host.run("Alex click 30");
        host.run("tick 12");
        // Together, the four clicks leave Alex with god mode on and the four tools checked below,
        // with the clear message among the output.
        for (String slot : List.of("18", "21", "22", "18")) host.run("Alex click " + slot);
        // Steve has no panel access; the menu's click hook still refuses him on its own.
        InventoryView view = host.getPlayer("Steve").openInventory(host.getServer().createInventory(null, 27, "§8Admin Tools"));
        InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(18), 18, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        // The hook returns true for this click, and the refusal message shows up in the output.
        assertEquals(true, call("PatchSupport", "handleAdminToolsClick", new Class<?>[]{Object.class, Object.class, int.class}, host.getPlugin(), event, 18));
        String out = String.join("\n", host.output());
        assertTrue(out.contains("[Alex] [OmniPanel] God mode enabled.") && out.contains("[Alex] [OmniPanel] Cleared 4 patched admin tools."), out);
        assertTrue(out.contains("[Steve] [OmniPanel] You do not have access to that admin tool."), out);
        for (String name : List.of("Alex", "Steve")) {
            List<String> tools = new ArrayList<>();
            for (ItemStack stack : host.getPlayer(name).getInventory().getContents()) if (stack != null) tools.add(stack.getItemMeta().getDisplayName());
            // Alex ends with exactly these four tools in this order and Steve with none; only Alex
            // is invulnerable.
            assertEquals(name.equals("Alex") ? List.of("§cMatrix Sword", "§bMatrix Pickaxe", "§aTree Chopper", "§4Ban Hammer") : List.of(), tools);
            assertEquals(name.equals("Alex"), host.getPlayer(name).isInvulnerable());
        }
    }
}
