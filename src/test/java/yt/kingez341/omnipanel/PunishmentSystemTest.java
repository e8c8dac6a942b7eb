/*
 * Drives Punishment X (/punish) and the state behind it: presets from punish.config.yml, bans, IP
 * bans, mutes, warns, jails and their timeline entries. Files written to the data folder before
 * start() set up presets and jails already in force; ends are wall-clock milliseconds, so tests
 * sleep real time and then tick for the expiry to run. punishSteve walks the menus and confirms at
 * slot 11, signEditCancelled fires a sign edit as Steve to see if a mute blocks it, and reflection
 * reaches the Command Center, the menu holder and the runtime API.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Punishment X (/punish) and the plug-in's moderation state: bans, mutes, warns, jail, timeline. */
class PunishmentSystemTest extends HostTest {
    private String opened(List<String> out, String title) {
        // Gives the first line where Alex opened a menu whose title starts with the text;
        // otherwise a string holding the whole output, so the following contains check fails with
        // that output shown.
        return out.stream().filter(l -> l.startsWith("[Alex] opened \"" + title)).findFirst().orElse("none in " + out);
    }

    private String timeline() throws Exception {
        // Joins Steve's timeline lines so one contains check covers every entry.
        return String.join("\n", host.run("Alex /timeline Steve"));
    }

    /** Steve through the menus: action, timer (if any), the first reason, confirm. */
    private List<String> punishSteve(int action, int... choices) {
        // Opens Steve's page, clicks the action, then each further choice, and presses 11, the
        // confirm slot of every confirmation in these tests.
        host.run("Alex /punish Steve");
        host.run("Alex click " + action);
        for (int slot : choices) host.run("Alex click " + slot);
        return host.run("Alex click 11");
    }

    private boolean signEditCancelled() {
        SignChangeEvent edit = new SignChangeEvent(host.getPlayer("Steve").getLocation().getBlock(), host.getPlayer("Steve"), new String[]{"hi", "", "", ""});
        // The event goes through the plug-in manager so every registered listener sees it; the
        // result says whether one cancelled it.
        host.getServer().getPluginManager().callEvent(edit);
        return edit.isCancelled();
    }

    @Test
    void customPresetsAfterABuiltInOneSurviveTheStart() throws Exception {
        // quickwarn follows the spam preset in the file and must still load and apply.
        Files.writeString(new File(data, "punish.config.yml").toPath(),
                "presets:\n  spam:\n    action: tempban\n    duration: 3d\n    reason: 'Spam'\n  quickwarn:\n    action: warn\n    duration: 0\n    reason: 'Quick warn'\n");
        start();
        assertTrue(host.run("Alex /punish Steve quickwarn").contains("[Alex] [OmniPanel] Warned Steve for Quick warn"));
    }

    @Test
    void presetTempBanExpiresAfterItsTimerAndStaysOnRecord() throws Exception {
        Files.writeString(new File(data, "punish.config.yml").toPath(),
                "presets:\n  short_test:\n    action: tempban\n    duration: 2s\n    reason: 'Short test'\n");
        start();
        // Starting with this preset file must not print the ownership failure.
        assertFalse(host.output().stream().anyMatch(l -> l.contains("final command ownership check failed")), String.join("\n", host.output()));
        // A target of only symbols counts as no target; an unknown preset points to /punish list.
        assertTrue(host.run("Alex /punish !!! short_test").contains("[Alex] Punishment failed: No target supplied."));
        assertTrue(host.run("Alex /punish Steve nosuch").contains("[Alex] Unknown preset nosuch. Use /punish list."));

        List<String> out = host.run("Alex /punish Steve short_test");
        assertTrue(out.contains("[Steve] kicked: You are banned from this server"), String.join("\n", out));
        // /cheakban, spelled so, opens Ban Check, which shows BANNED while the 2 s ban runs.
        assertTrue(opened(host.run("Alex /cheakban Steve"), "Ban Check").contains("Current Status: BANNED"));
        // Sleeping 2.1 s passes the 2 s duration; the 100 ticks let the expiry lift the ban.
        Thread.sleep(2100);
        assertTrue(host.run("tick 100").stream().anyMatch(l -> l.contains("Temporary ban expired for Steve")));
        String check = opened(host.run("Alex /cheakban Steve"), "Ban Check");
        // After expiry the status is CLEAR, yet the tempban stays in the check's history and in
        // the timeline.
        assertTrue(check.contains("Current Status: CLEAR") && check.contains("tempban • Steve"), check);
        assertTrue(timeline().contains("tempban by Alex: Short test"), timeline());
    }

    @Test
    void anExpiredTempMuteLeavesTheBanInPlace() throws Exception {
        Files.writeString(new File(data, "punish.config.yml").toPath(),
                "presets:\n  short_mute:\n    action: tempmute\n    duration: 1s\n    reason: 'Short mute'\n  perma:\n    action: ban\n    duration: perm\n    reason: 'Perma'\n");
        start();
        // Both a 1 s mute and a permanent ban apply; after the mute ends and 300 ticks run, the
        // ban still kicks Steve on join.
        host.run("Alex /punish Steve short_mute");
        host.run("Alex /punish Steve perma");
        Thread.sleep(1100);
        host.run("tick 300");
        assertTrue(host.run("join Steve").stream().anyMatch(l -> l.startsWith("[Steve] kicked: You are banned")));
    }

    @Test
    void aTimedIpBanOfAnAddressKicksItsPlayerAndEnds() throws Exception {
        Files.writeString(new File(data, "punish.config.yml").toPath(),
                "presets:\n  short_ip:\n    action: ipban\n    duration: 1s\n    reason: 'Short IP ban'\n");
        start();
        String ip = host.getPlayer("Steve").getAddress().getAddress().getHostAddress();
        // The ban names Steve's address, not his name, and still kicks him.
        assertTrue(host.run("Alex /punish " + ip + " short_ip").stream().anyMatch(l -> l.startsWith("[Steve] kicked: You are banned")));
        Thread.sleep(1100);
        // No tick runs after the 1 s wait, so the join itself must see the IP ban as over.
        assertTrue(host.run("join Steve").contains("[broadcast] Steve joined the game"));
    }

    @Test
    void menuTempBanShowsInTheTimersViewAndIsLiftedThere() throws Exception {
        start();
        // With no argument Punishment X lists the online players, Steve at slot 1.
        assertTrue(opened(host.run("Alex /punish"), "Punishment X (1/1)").contains("1=PLAYER_HEAD \"Steve\""));
        // Action 11 with timer 11 and reason 0 saves a temporary ban that keeps Steve out.
        List<String> out = punishSteve(11, 11, 0);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Alex] Punishment applied: Temporary ban saved")), String.join("\n", out));
        assertTrue(host.run("join Steve").stream().anyMatch(l -> l.startsWith("[Steve] kicked: You are banned")));

        // Command Center slot 1, the temp-ban timers (the Command Center menu itself comes with the panel menus).
        Class<?> center = pluginClass("CommandCenterCore167");
        center.getMethod("handle", Object.class, Object.class, int.class).invoke(null, host.getPlugin(), host.getPlayer("Alex"), 1);
        List<String> lore = host.getPlayer("Alex").getOpenInventory().getTopInventory().getItem(0).getItemMeta().getLore();
        // The timers view shows the ban with 59m left.
        assertTrue(lore.stream().anyMatch(l -> l.contains("59m") && l.contains("left")), lore.toString());
        // Selecting the ban at slot 0 and confirming at 11 lifts it, so Steve can join and the
        // timeline has the unban.
        host.run("Alex click 0");
        assertTrue(host.run("Alex click 11").stream().anyMatch(l -> l.startsWith("[Alex] Punishment applied: Fully unbanned player Steve")));
        assertTrue(host.run("join Steve").contains("[broadcast] Steve joined the game"));
        assertTrue(timeline().contains("unban by Alex"));
    }

    @Test
    void menuMuteBlocksSignsAndVoiceAndOutlastsARestart() throws Exception {
        // The voicechat plug-in name is given so the mute also takes voice permissions.
        start("voicechat");
        host.run("perm Steve voicechat.speak true");
        assertFalse(signEditCancelled());
        // Action 13 with timer 10 and reason 0 saves a mute; from then on chat, private messages
        // and sign edits are blocked.
        List<String> out = punishSteve(13, 10, 0);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Alex] Punishment applied: Mute saved until")), String.join("\n", out));
        assertTrue(signEditCancelled());
        assertTrue(host.output().contains("[Steve] You are muted, so sign editing is blocked."));
        List<String> chat = host.run("Steve chat hello");
        assertFalse(chat.contains("[Alex] <Steve> hello"), String.join("\n", chat));
        assertTrue(chat.stream().anyMatch(l -> l.startsWith("[Steve] You are muted for another ")), String.join("\n", chat));
        assertTrue(host.run("Steve /msg Alex hi").stream().anyMatch(l -> l.endsWith("Private chat commands are blocked too.")));
        // Twenty ticks let the voice permission be taken away.
        host.run("tick 20");
        assertFalse(host.getPlayer("Steve").hasPermission("voicechat.speak"));
        assertTrue(timeline().contains("mute by Alex"));

        // The mute is read back after a stop and a new start.
        host.stop();
        start();
        assertTrue(signEditCancelled());
    }

    @Test
    void theUnmuteConfirmationOfPlayerActionsLiftsTheMute() {
        start("voicechat");
        host.run("perm Steve voicechat.groups true");
        punishSteve(13, 10, 0);
        host.run("tick 20");
        assertFalse(host.getPlayer("Steve").hasPermission("voicechat.groups"));
        assertTrue(signEditCancelled());
        // Main panel, browser, Steve, then Player Actions slot 22 opens the unmute confirmation,
        // each step followed by 12 ticks.
        for (String line : new String[]{"Alex /panel", "Alex click 10", "Alex click 1", "Alex click 22"}) {
            host.run(line);
            host.run("tick 12");
        }
        assertTrue(host.run("Alex click 11").contains("[Alex] Unmuted Steve"));
        // After the unmute signs and chat work again, and the voice permission returns after 20
        // ticks.
        assertFalse(signEditCancelled());
        assertTrue(host.run("Steve chat hello").contains("[Alex] <Steve> hello"));
        host.run("tick 20");
        assertTrue(host.getPlayer("Steve").hasPermission("voicechat.groups"));
    }

    @Test
    void theJailButtonOpensTheJailMenuThatJails() {
        start();
        host.run("Alex /punish Steve");
        // Slot 15 of Steve's page opens the panel's jail menu, with the five-minute jail at slot
        // 10.
        assertTrue(opened(host.run("Alex click 15"), "OmniPanel » Jail Steve").contains("10=CLOCK \"Jail for 5 minutes\""));
        host.run("tick 12");
        host.run("Alex click 10");
        host.run("tick 12");
        assertTrue(host.run("Alex click 11").contains("[Alex] Jailed Steve"));
        assertTrue(host.run("Steve /spawn").stream().anyMatch(l -> l.startsWith("[Steve] You cannot use that command while jailed.")));
    }

    @Test
    void everyThirdWarningMutes() throws Exception {
        start();
        for (int i = 1; i <= 3; i++) {
            // Warn is action 14 with slot 49 as its only further choice; only the third warn adds
            // a 3600 s mute.
            List<String> out = punishSteve(14, 49);
            assertTrue(out.contains("[Steve] You have been warned by Alex. Reason: Rule violation"), String.join("\n", out));
            assertEquals(i == 3, out.contains("[Steve] You have been muted for 3600s after 3 warnings."), String.join("\n", out));
        }
        assertTrue(signEditCancelled());
        // Each warn writes one line to alerts.log.
        assertEquals(3, Files.readAllLines(new File(data, "alerts.log").toPath()).stream().filter(l -> l.contains("type=warn|actor=Alex|target=Steve")).count());
    }

    @Test
    void jailHoldsTheSavedPlayerUntilJailAuthorityReleasesThem() throws Exception {
        // The files are keyed by Steve's offline UUID, with a jail point and an end one hour away,
        // so Steve starts jailed.
        String steve = CraftServer.offlineUuid("Steve").toString();
        Files.writeString(new File(data, "jail-location.txt").toPath(), "world;20;64;20");
        Files.writeString(new File(data, "jailed.properties").toPath(), steve + "=" + (System.currentTimeMillis() + 3_600_000L) + "\n");
        start();
        host.run("tick 5");
        // Within 5 ticks Steve is moved to x 20.5, the centre of the jail block.
        assertEquals(20.5, host.getPlayer("Steve").getLocation().getX());
        assertTrue(host.run("Steve /spawn").stream().anyMatch(l -> l.startsWith("[Steve] You cannot use that command while jailed.")));

        // The panel's jail menu (holder id "jail") comes with the panel menus; JailAuthorityRuntime adds its buttons to it.
        Class<?> holder = pluginClass("OmniPanelPlugin$MenuHolder");
        // The inner MenuHolder constructor takes the plug-in first, then the id "jail", the size
        // and the title; its inventory is opened for Alex directly.
        var constructor = holder.getDeclaredConstructor(host.getPlugin().getClass(), String.class, int.class, String.class);
        constructor.setAccessible(true);
        host.getPlayer("Alex").openInventory(((InventoryHolder) constructor.newInstance(host.getPlugin(), "jail", 54, "Jail")).getInventory());
        // Slot 20 leads to More Settings, whose slot 30 releases Steve, drops his line from
        // jailed.properties and adds the unjail to the timeline.
        assertTrue(opened(host.run("Alex click 20"), "Jail • More Settings").contains("30=BARRIER \"Release Selected Jail\""));
        List<String> out = host.run("Alex click 30");
        assertTrue(out.contains("[Alex] Released Steve from jail.") && out.contains("[Steve] You have been released from jail. Manual panel release"), String.join("\n", out));
        assertFalse(Files.readString(new File(data, "jailed.properties").toPath()).contains(steve));
        assertTrue(timeline().contains("unjail by Alex"));
    }

    @Test
    void timedJailEndsOnItsOwn() throws Exception {
        // Steve and Bob are both jailed until four seconds from now.
        long until = System.currentTimeMillis() + 4_000L;
        String steve = CraftServer.offlineUuid("Steve") + "=", bob = CraftServer.offlineUuid("Bob") + "=";
        Files.writeString(new File(data, "jail-location.txt").toPath(), "world;20;64;20");
        Files.writeString(new File(data, "jailed.properties").toPath(), steve + until + "\n" + bob + until + "\n");
        // Both records keep where their players stood when they were jailed.
        String record = CraftServer.offlineUuid("Alex") + "|Alex|" + until + "|false|Timed|0|world,100.0,64.0,100.0,0.0,0.0\n";
        // One record line serves both players, each keyed by its own UUID.
        Files.writeString(new File(data, "jail-authority.properties").toPath(), steve + record + bob + record);
        start();
        // Bob is online for 45 ticks, then quits so his jail ends while he is away.
        host.run("join Bob");
        host.run("tick 45");
        host.run("quit Bob");
        // The sleep ends 100 ms after the jail's end.
        Thread.sleep(Math.max(0L, until - System.currentTimeMillis() + 100L));
        // A command just after the end and a jail that ends while its player is offline still lead to the release.
        host.run("Steve /spawn");
        // Twenty ticks after Steve's command his release is announced; Bob is released after
        // rejoining, and both end at x 100.
        assertTrue(host.run("tick 20").contains("[Steve] You have been released from jail. Timed jail expired"), String.join("\n", host.output()));
        host.run("join Bob");
        host.run("tick 20");
        assertEquals(100.0, host.getPlayer("Steve").getLocation().getX());
        assertEquals(100.0, host.getPlayer("Bob").getLocation().getX());
    }

    @Test
    void apiAndCommandCenterOpenPunishmentX() throws Exception {
        start();
        Class<?> api = pluginClass("OmniPanelRuntimeAPI");
        // List.copyOf keeps the set's iteration order, so the actions must come in exactly this
        // order.
        assertEquals(List.of("ban", "tempban", "ipban", "mute", "warn", "jail", "unban"), List.copyOf((java.util.Set<?>) api.getMethod("getPunishmentXActions").invoke(null)));
        assertTrue(((java.util.Set<?>) api.getMethod("getKnownPlayerNames").invoke(null)).contains("Steve"));
        // Command Center slot 0 opens Punishment X and returns true; the API refuses to open it
        // for Steve.
        assertEquals(true, pluginClass("CommandCenterCore167").getMethod("handle", Object.class, Object.class, int.class)
                .invoke(null, host.getPlugin(), host.getPlayer("Alex"), 0));
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[Alex] opened \"Punishment X (1/1)\"")));
        assertEquals(false, api.getMethod("openPunishmentX", Object.class).invoke(null, host.getPlayer("Steve")));
    }

    @Test
    void banHammerHitBansTheTarget() {
        start();
        ItemStack hammer = new ItemStack(Material.MACE);
        ItemMeta meta = hammer.getItemMeta();
        meta.setDisplayName("§4Ban Hammer");
        hammer.setItemMeta(meta);
        host.getPlayer("Alex").getInventory().setItemInMainHand(hammer);
        // With the mace named Ban Hammer in Alex's hand, an attack event on Steve bans and kicks
        // him.
        host.getServer().getPluginManager().callEvent(new EntityDamageByEntityEvent(host.getPlayer("Alex"), host.getPlayer("Steve"), DamageCause.ENTITY_ATTACK, 1));
        assertTrue(host.output().contains("[Steve] kicked: Banned by OmniPanel Ban Hammer"), String.join("\n", host.output()));
        assertTrue(host.run("join Steve").stream().anyMatch(l -> l.startsWith("[Steve] kicked: You are banned")));
    }

    @Test
    void aStaffModeBanHammerV3HitOnlyOpensPunishmentXForThePlayerHit() {
        start();
        host.run("Alex /staffmode");
        // Staff mode leaves a hammer in hotbar slot 5 whose hit only opens Steve's Punishment X
        // page, with the jail at 15, and kicks no one.
        host.run("Alex hold 5");
        List<String> out = host.run("Alex hit Steve");
        assertTrue(opened(out, "Punishment X • Steve").contains("15=IRON_BARS \"Jail\""));
        assertFalse(says(out, "[Steve] kicked:"), String.join("\n", out));
    }
}
