/*
 * Covers password registration and login, code mail sent to a GreenMail SMTP server on loopback,
 * the staff commands over the stored accounts, and the welcome shown on join and on entering a
 * region. Before each test the host starts with nobody online, and the plugin's SMTP settings are
 * pointed at the mail server's port with STARTTLS off. mailedCode pulls the code out of the newest
 * message, so a test can type it back as a command argument.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.Host;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The cracked-login commands, the login mail to an SMTP server on loopback, and the welcome on join and on entering a region, through the host. */
class CrackedLoginTest extends HostTest {
    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    @BeforeEach
    void startWithMail() {
        host = Host.start(new File("classes"), dir);
        // These settings go into the live config after start, so the plugin must read them when it
        // sends mail.
        FileConfiguration config = host.getPlugin().getConfig();
        config.set("cracked-login.email.smtp.enabled", true);
        config.set("cracked-login.email.smtp.host", "127.0.0.1");
        config.set("cracked-login.email.smtp.port", MAIL.getSmtp().getPort());
        config.set("cracked-login.email.smtp.from", "omnipanel@example.com");
        config.set("cracked-login.email.smtp.starttls", false);
    }

    private boolean says(String line, String expected) {
        // True when any output line of that command equals the expected text exactly, since
        // List.contains compares whole strings.
        return host.run(line).contains(expected);
    }

    /** The code in the newest mail to that address. */
    private String mailedCode(String to) throws Exception {
        // Takes the last message fetched for the address's domain as the newest. The code is the
        // run of capitals and digits after "is: " in its body, and assertTrue fails the test when
        // none is found.
        MimeMessage[] mails = MAIL.getReceivedMessagesForDomain(to);
        Matcher m = Pattern.compile("is: ([A-Z0-9]+)").matcher(GreenMailUtil.getBody(mails[mails.length - 1]));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void registerLoginEmailRecoverAndReset() throws Exception {
        host.run("join Bob");
        // Login before registering is refused, and a three-character password falls below the
        // six-character minimum. /reg accepts matching passwords and logs the player in at once.
        assertTrue(says("Bob /login secret1", "[Bob] You are not registered. Use /register <password> <password>."));
        assertTrue(says("Bob /register abc abc", "[Bob] That password is too weak. Use at least 6 characters."));
        assertTrue(says("Bob /reg secret1 secret1", "[Bob] You are logged in."));
        assertTrue(says("Bob /logout", "[Bob] You are logged out."));
        assertTrue(says("Bob /login wrong99", "[Bob] Wrong password."));
        assertTrue(says("Bob /login secret1", "[Bob] You are logged in."));

        // Setting an address needs its own node. The mailed code is read back, and a wrong code is
        // tried and refused before the right one.
        host.run("perm Bob omnipanel.crackedlogin.email");
        assertTrue(says("Bob /setloginemail bob@example.com", "[Bob] Verification email sent. Use /verifyemail <code> to finish."), host.output().toString());
        String code = mailedCode("bob@example.com");
        assertTrue(says("Bob /verifyemail WRONG1", "[Bob] Wrong verification code."));
        assertTrue(says("Bob /verifyemail " + code, "[Bob] Recovery email verified and activated."));

        // Recovery requires the given address to match the verified one on the account. The reset
        // code it mails is eight characters long.
        assertTrue(says("Bob /loginrecover Bob eve@example.com", "[Bob] That verified recovery email does not match the account."));
        assertTrue(says("Bob /loginrecover Bob bob@example.com", "[Bob] Recovery code sent to the verified email."));
        String reset = mailedCode("bob@example.com");
        assertEquals(8, reset.length());
        assertTrue(says("Bob /loginreset WRONGCODE newpass1", "[Bob] Wrong reset code."));
        assertTrue(says("Bob /loginreset " + reset + " newpass1 newpass1", "[Bob] Password reset. Use /login <newPassword> now."));
        // After the reset the old password fails and the new one logs in; the console status then
        // shows the address as verified.
        assertTrue(says("Bob /login secret1", "[Bob] Wrong password."));
        assertTrue(says("Bob /login newpass1", "[Bob] You are logged in."));
        assertTrue(says("/authstatus Bob", "[console] Bob: registered yes, logged in yes, email bob@example.com (verified)"));
    }

    @Test
    void staffCommandsNeedTheirPermissionAndActOnTheStore() {
        host.run("join Alex op");
        host.run("join Bob");
        // Past command visibility, the commands still need their own permission.
        host.run("perm Bob omnipanel.commandvisibility.bypass");
        host.run("perm Bob omnipanel.commandvisibility.manage");
        // The visibility nodes let the command through, but without its own permission it still
        // refuses.
        assertTrue(says("Bob /authstatus Alex", "[Bob] No permission."));
        // forceregister refuses an account that already exists, and resetpassword refuses one that
        // does not. With the reset node a player may reset their own password, which replaces the
        // forced one.
        assertTrue(says("Alex /forceregister Bob hunter22", "[Alex] Password registered for Bob."));
        assertTrue(says("Alex /forceregister Bob hunter33", "[Alex] Bob is already registered."));
        assertTrue(says("Alex /resetpassword Carl hunter33", "[Alex] Carl is not registered."));
        host.run("perm Bob omnipanel.crackedlogin.reset");
        assertTrue(says("Bob /resetpassword Bob hunter44", "[Bob] Password reset for Bob."));
        assertTrue(says("Bob /login hunter22", "[Bob] Wrong password."));
        // forcelogin notifies the target, not the sender. After a quit and rejoin the status shows
        // logged in no, so a login does not carry over to the next session.
        assertTrue(says("Alex /forcelogin Bob", "[Bob] You were logged in by staff."));
        assertTrue(says("Bob /changepassword hunter44 hunter55", "[Bob] Password changed."));
        host.run("quit Bob");
        host.run("join Bob");
        assertTrue(says("Alex /authstatus Bob", "[Alex] Bob: registered yes, logged in no, email none"));
    }

    @Test
    void welcomeOnJoinFollowsTheEditorSettings() {
        List<String> out = host.run("join Alex op");
        // By default a join sends a chat line, a title and an action bar.
        assertTrue(out.contains("[Alex] Welcome to server, Alex!") && out.contains("[Alex] title: Welcome to server") && out.contains("[Alex] actionbar: Alex entered server"), out.toString());
        // Turning the join welcome off silences it for the next player.
        host.run("Alex /welcome join off");
        out = host.run("join Bob");
        assertFalse(out.stream().anyMatch(l -> l.contains("Welcome to server")), out.toString());
        host.run("Alex /welcome join on");
        // With the welcome back on, the title disabled and a new default text, {player} and
        // {world} are filled in and the &a code does not appear in the captured line.
        host.getPlugin().getConfig().set("region-welcome.title.enabled", false);
        host.getPlugin().getConfig().set("region-welcome.default-message", "&aHello {player} in {world}");
        out = host.run("join Carl");
        assertTrue(out.contains("[Carl] Hello Carl in world") && out.contains("[Carl] actionbar: Carl entered server"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Carl] title:")), out.toString());
        // A global action bar text replaces the default for later joins.
        host.run("Alex /welcome actionbar global &eHi {player}");
        assertTrue(host.run("join Dave").contains("[Dave] actionbar: Hi Dave"));
    }

    @Test
    void welcomeOnEnteringARegionUsesItsTextsUnlessItsFlagIsOff() throws Exception {
        // Puts the region into the plugin's private regionsProps by reflection. The value is
        // pipe-separated and starts with the id and world; its last field, Spawn, is what {region}
        // shows.
        Field regions = host.getPlugin().getClass().getDeclaredField("regionsProps");
        regions.setAccessible(true);
        ((Properties) regions.get(host.getPlugin())).setProperty("spawn", "spawn|world|0|60|0|20|80|20|0|Spawn");
        host.run("join Alex op");
        // Starting outside makes the next teleport an entry. A move that stays inside does not
        // repeat the welcome, and setting the region's enabled flag to false stops the welcome on
        // a later entry.
        host.run("Alex tp 40 65 40");
        host.run("Alex /welcome message spawn &aHello {player}, this is {region}");
        List<String> out = host.run("Alex tp 5 65 5");
        assertTrue(out.contains("[Alex] Hello Alex, this is Spawn") && out.contains("[Alex] actionbar: Alex entered Spawn"), out.toString());
        assertFalse(host.run("Alex tp 6 65 6").stream().anyMatch(l -> l.contains("Hello")));
        host.run("Alex tp 40 65 40");
        host.getPlugin().getConfig().set("region-welcome.regions.spawn.enabled", false);
        assertFalse(host.run("Alex tp 5 65 5").stream().anyMatch(l -> l.contains("Hello")));
    }
}
