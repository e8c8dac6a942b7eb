/*
 * Tests the Event Studio through the panel and through reflective calls into EventSystem. Before
 * each test, custom-events.properties is written with one template, drop_party, and the host
 * starts with only Alex joined as op. Clicks move through the studio menus by slot, so each test
 * depends on the slot layout and on the menu each earlier click left open. The studio helper calls
 * EventSystem's static methods to open the studio directly and to read the active event and
 * template ids.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.Host;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Event Studio (EventSystem) on the plug-in's event backend, through the stand-in host. */
class EventStudioTest extends HostTest {
    @BeforeEach
    void startWithATemplate() throws Exception {
        // {event_name} becomes the display name and {event} the id, as the checks for "started
        // Drop Party" and "ended drop_party" show. The 60-second duration runs out in 1200 ticks.
        Files.writeString(new File(data, "custom-events.properties").toPath(),
                "drop_party=Drop Party|60|CHEST|say started {event_name}|say ended {event}\n");
        host = Host.start(new File("classes"), dir);
        host.run("join Alex op");
    }

    /** The studio's own route, which the panel's Event Studio button takes. */
    private Object studio(String call, Object argument) throws Exception {
        Class<?> type = pluginClass("EventSystem");
        // A null argument picks the no-argument method. Otherwise the method must declare exactly
        // one Object parameter for getMethod to find it.
        return argument == null ? type.getMethod(call).invoke(null) : type.getMethod(call, Object.class).invoke(null, argument);
    }

    private Objective sidebar() {
        // Null when no sidebar objective is shown, which the Stop All check relies on.
        return host.getPlayer("Alex").getScoreboard().getObjective(DisplaySlot.SIDEBAR);
    }

    @Test
    void launchShowsTheEventLiveOnTheBoardAndStopAllNeedsTheSecondClick() throws Exception {
        // Opening by a plain name string returns false; the other tests pass the Player.
        assertEquals(Boolean.FALSE, studio("openForPanel", "Alex"));
        host.run("Alex /panel");
        host.run("tick 12");
        assertTrue(says(host.run("Alex click 34"), "Event Studio • Templates"));
        assertTrue(says(host.run("Alex click 49"), "Control Center"));
        host.run("tick 12");
        host.run("Alex click 34");
        host.run("Alex click 42");
        host.run("Alex click 10");
        host.run("Alex click 10");
        List<String> out = host.run("Alex click 11");
        assertTrue(says(out, "[broadcast] [Server] started Drop Party"), String.join("\n", out));
        assertTrue(sidebar().getScore("§aDrop Party").isScoreSet());
        assertTrue(says(host.run("Alex click 40"), "Event Studio • Templates"));
        assertTrue(says(host.run("Alex click 37"), "\"Drop Party\""));

        // Stop All acts only on the second click. Stopping this way runs no end commands, so
        // "ended drop_party" must not appear, and the sidebar is removed.
        assertTrue(says(host.run("Alex click 52"), "Click Stop All again"));
        out = host.run("Alex click 52");
        assertTrue(says(out, "Stopped 1 active event(s)."), String.join("\n", out));
        assertFalse(says(out, "ended drop_party"));
        assertNull(sidebar());
        assertEquals(Set.of(), studio("getActiveEventIdsForApi", null));
    }

    @Test
    void chatPromptsCreateATemplateAndRefuseABadDuration() throws Exception {
        studio("openForPanel", host.getPlayer("Alex"));
        host.run("Alex click 36");
        // The reply is name | duration | material, and the id is the name lower-cased with spaces
        // turned to underscores: Boss Fight becomes boss_fight.
        assertTrue(says(host.run("Alex chat Boss Fight | 10m | DRAGON_EGG"), "Created event template Boss Fight (boss_fight)"));
        host.run("Alex click 11");
        assertTrue(says(host.run("Alex chat soon"), "Invalid duration"));
        host.run("Alex click 11");
        host.run("Alex chat 2h");
        host.run("Alex click 12");
        // Commands are separated by ;; and a leading slash is dropped, as the summary "say go ;;
        // say now" shows.
        host.run("Alex chat say go ;; /say now");
        assertTrue(says(host.run("Alex click 15"), "Start: say go ;; say now"));
        assertTrue(says(host.run("Alex click 15"), "Duration: 2h"));
        assertEquals(Set.of("boss_fight", "drop_party"), studio("getTemplateIdsForApi", null));
    }

    @Test
    void theTimerEndsTheEventWithItsEndCommandsAndAnExtensionMovesTheEnd() throws Exception {
        // The first launch runs out its 60 seconds within 1200 ticks and must broadcast its end
        // command. The second launch is left live for the extension.
        for (int launch = 0; launch < 2; launch++) {
            studio("openForPanel", host.getPlayer("Alex"));
            host.run("Alex click 10");
            host.run("Alex click 10");
            host.run("Alex click 11");
            if (launch == 0) assertTrue(says(host.run("tick 1200"), "[broadcast] [Server] ended drop_party"));
        }
        host.run("Alex click 28");
        assertTrue(says(host.run("Alex click 19"), "Live event timer updated"));
        // After the extension, 1300 ticks, past the original 1200, must not end the event, while
        // the 6000 ticks after them must.
        assertFalse(says(host.run("tick 1300"), "ended drop_party"));
        assertEquals(Set.of("drop_party"), studio("getActiveEventIdsForApi", null));
        List<String> out = host.run("tick 6000");
        assertTrue(says(out, "[broadcast] [Server] ended drop_party"), String.join("\n", out));
        assertEquals(Set.of(), studio("getActiveEventIdsForApi", null));
    }

    @Test
    void aDeletedTemplateIsNotLaunchedAndADuplicateStays() throws Exception {
        host.run("join Bob op");
        studio("openForPanel", host.getPlayer("Alex"));
        host.run("Alex click 10");
        // Slot 24 duplicates the template and asks for the new name in chat.
        host.run("Alex click 24");
        assertTrue(says(host.run("Alex chat Drop Party Copy"), "Duplicated Drop Party as Drop Party Copy"));
        host.run("Alex click 40");
        host.run("Alex click 10");
        host.run("Alex click 10");
        // Bob deletes drop_party while Alex's launch screen is still open, so Alex's launch click
        // must start nothing. The copy survives as drop_party_copy.
        studio("openForPanel", host.getPlayer("Bob"));
        host.run("Bob click 10");
        assertTrue(says(host.run("Bob click 31"), "Deleted custom event template drop_party"));
        List<String> out = host.run("Alex click 11");
        assertFalse(says(out, "started"), String.join("\n", out));
        assertEquals(Set.of(), studio("getActiveEventIdsForApi", null));
        assertEquals(Set.of("drop_party_copy"), studio("getTemplateIdsForApi", null));
    }
}
