/*
 * Checks that the plugin starts on its own: the log must report "OmniPanel enabled" and no
 * registration failure. Afterwards a joined op can open /panel and /cheakban, and the console is
 * turned away from /panel.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.craftbukkit.Host;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The start through the stand-in host: plugin.yml, onEnable, the registration sequence, first commands. */
class StartTest extends HostTest {
    @BeforeEach
    void startAlone() {
        // This replaces the shared start with a bare Host.start on the classes folder. No players
        // are present yet, so the test joins Alex as op and Steve itself.
        host = Host.start(new File("classes"), dir);
    }

    @Test
    void startsAndAnswersItsFirstCommands() {
        List<String> log = host.output();
        assertTrue(log.stream().anyMatch(l -> l.contains("OmniPanel enabled")), String.join("\n", log));
        assertFalse(log.stream().anyMatch(l -> l.contains("failed to register")), String.join("\n", log));

        host.run("join Alex op");
        host.run("join Steve");
        assertFalse(host.run("Alex /panel").isEmpty());
        assertTrue(host.run("/panel").contains("[console] Only players can use that."));
        assertTrue(host.run("Alex /cheakban Steve").stream().anyMatch(l -> l.startsWith("[Alex] opened \"") && l.contains("Ban Check")));
    }
}
