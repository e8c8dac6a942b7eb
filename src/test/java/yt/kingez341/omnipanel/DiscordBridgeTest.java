/*
 * Exercises the Discord bridge against the Discord REST server in the discord field. That server
 * is started on a free loopback port before each test and stopped after the host. startBridge
 * writes any seed files into the data folder, then starts the host with a config that points
 * api-base at the server and fixes chat, command and console channels to 1001, 1002 and 1003 and
 * the guild to 77. Messages posted with say are picked up by the plug-in while ticks run. Its
 * answers are read back from the server's channel messages or from the game output.
 */
package yt.kingez341.omnipanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.DiscordRestStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Discord bridge through the stand-in host, against the Discord REST stand-in on loopback. */
class DiscordBridgeTest extends HostTest {
    /**
     * Bob's Discord user id, used as the author of most posted messages and as the linked id in
     * linked.properties.
     */
    private static final String BOB = "555000000000000001";
    private DiscordRestStandIn discord;

    @BeforeEach
    void startDiscord() throws Exception {
        discord = DiscordRestStandIn.start(0, "tok");
    }

    @AfterEach
    @Override
    void stop() {
        super.stop();
        discord.stop();
    }

    /** Starts the host with the bridge on (chat 1001, commands 1002, console 1003); files are name, content pairs. */
    private void startBridge(String bridgeSettings, String... files) throws Exception {
        // The files argument alternates name and content, so an odd count fails on files[i + 1].
        for (int i = 0; i < files.length; i += 2) Files.writeString(new File(data, files[i]).toPath(), files[i + 1]);
        // blocked-words holds badword for the AutoMod test. bridgeSettings is appended last,
        // inside the discord-bridge section, so its lines need four spaces of indent.
        startWithConfig("automod:\n  blocked-words: [badword]\n"
                + "integrations:\n  discord-bridge:\n    enabled: true\n    api-base: " + discord.base() + "\n    bot-token: tok\n"
                + "    chat-channel-id: '1001'\n    command-channel-id: '1002'\n    console-channel-id: '1003'\n    guild-id: '77'\n"
                + bridgeSettings);
    }

    private static String uuid(String name) {
        // The offline-mode UUID the host gives a player of that name, used as the key in
        // linked.properties and discord-codes.properties.
        return CraftServer.offlineUuid(name).toString();
    }

    private List<String> texts(String channel) {
        return discord.messages(channel).stream().map(DiscordRestStandIn.Message::content).toList();
    }

    @Test
    void discordChatIsMirroredIntoTheGame() throws Exception {
        startBridge("");
        discord.say("1001", BOB, "Bob", "hello from discord");
        // The second 200 ticks must not repeat the line, so each Discord message is relayed once.
        assertTrue(says(host.run("tick 200"), "[broadcast] [Discord] Bob: hello from discord"));
        assertFalse(says(host.run("tick 200"), "hello from discord"));
    }

    @Test
    void theBridgeIsStoppedAndStartedByCommand() throws Exception {
        startBridge("");
        // /discordbridge, /discordpanel and /discordtheme all reach the bridge's start and stop. A
        // message posted while the bridge is stopped is relayed once it starts again.
        assertTrue(says(host.run("Alex /discordbridge"), "OmniPanel DiscordSRV / Bridge"));
        assertTrue(says(host.run("Alex /discordbridge stop"), "Discord bridge stopped and disabled."));
        discord.say("1001", BOB, "Bob", "while stopped");
        assertFalse(says(host.run("tick 200"), "while stopped"));
        assertTrue(says(host.run("/discordpanel start"), "[console] Discord bridge enabled and started."));
        assertTrue(says(host.run("tick 200"), "[Discord] Bob: while stopped"));
        host.run("Alex /discordtheme stop");
        discord.say("1001", BOB, "Bob", "stopped again");
        assertFalse(says(host.run("tick 200"), "stopped again"));
    }

    @Test
    void aBlockedWordIsDeletedAndTheLinkedPlayerMuted() throws Exception {
        // Steve's UUID is linked to Bob's id, so AutoMod can mute the Minecraft account behind the
        // Discord author.
        startBridge("", "linked.properties", uuid("Steve") + "=" + BOB + "\n");
        String id = discord.say("1001", BOB, "Bob", "you badword");
        List<String> out = host.run("tick 200");
        assertFalse(says(out, "badword"));
        assertTrue(out.contains("[Steve] Discord AutoMod muted you: blocked word"), out::toString);
        assertTrue(Files.readString(new File(data, "muted.properties").toPath()).contains(uuid("Steve")));
        // Bob's message is deleted from the chat channel, leaving only the bot's block notice. The
        // console channel and Steve's timeline record the same reason.
        assertFalse(discord.messages("1001").stream().anyMatch(m -> m.id().equals(id)));
        assertEquals(List.of("⛔ Message blocked by OmniPanel AutoMod: blocked word"), texts("1001"));
        assertTrue(says(texts("1003"), "Discord AutoMod blocked Bob from Minecraft bridge: blocked word"));
        assertTrue(says(host.run("Alex /timeline Steve"), "discord_automod by Discord: blocked word"));
    }

    @Test
    void aLinkCodeLinksTheAccountAndTheRelayAnswers() throws Exception {
        // The code expires ten minutes from now, long after the test runs.
        long expiry = System.currentTimeMillis() + 600_000L;
        startBridge("", "discord-codes.properties", uuid("Alex") + "=Alex|ABC123|" + expiry + "\n");
        // The first seven entries of channel 1002 are the posted commands, so the answers are
        // entries 7 to 13, in posting order.
        for (String line : List.of("/link WRONG", "/link abc123", "/linkstatus", "/players", "/status", "/unlink", "/linkstatus")) {
            discord.say("1002", BOB, "Bob", line);
        }
        host.run("tick 200");
        List<String> replies = texts("1002").subList(7, 14);
        assertEquals("Invalid link code. Generate a new code from the Minecraft Discord panel.", replies.get(0));
        assertEquals("✅ Linked Discord **Bob** to Minecraft **Alex**.", replies.get(1));
        assertTrue(replies.get(2).contains(uuid("Alex")));
        assertEquals("👥 **Online players (2)**: Alex, Steve", replies.get(3));
        assertTrue(replies.get(4).startsWith("✅ **OmniPanel Status**"), replies.get(4));
        assertEquals("✅ Your Discord link was removed.", replies.get(5));
        assertTrue(replies.get(6).startsWith("No Minecraft account is linked"));
        assertFalse(Files.readString(new File(data, "discord-codes.properties").toPath()).contains("ABC123"));
    }

    @Test
    void theDiscordPanelGivesALinkCodeThatLinks() throws Exception {
        startBridge("");
        String line = host.run("Alex /discordpanel").stream().filter(l -> l.contains("Your link code: ")).findFirst().orElseThrow();
        // The code sits between "code: " and the next " - " in the panel's line. The entry written
        // for Alex must carry the same code.
        String code = line.substring(line.indexOf("code: ") + 6, line.indexOf(" - "));
        assertTrue(Files.readString(new File(data, "discord-codes.properties").toPath()).contains("=Alex|" + code + "|"));
        discord.say("1002", BOB, "Bob", "/link " + code);
        host.run("tick 200");
        assertTrue(texts("1002").contains("✅ Linked Discord **Bob** to Minecraft **Alex**."), texts("1002")::toString);
    }

    @Test
    void syncRolesGivesALinkedOwnerTheRoleOfTheirRank() throws Exception {
        startBridge("    role-sync-enabled: true\n", "linked.properties", uuid("Alex") + "=" + BOB + "\n");
        // Role Owner is created in guild 77 and its id kept. Eve, who is not linked, is refused.
        // Bob, linked to Alex (op), gets exactly that role, and the console channel logs the HTTP
        // 204.
        String role = discord.createRole("77", "Owner");
        discord.say("1002", "555000000000000002", "Eve", "/syncroles");
        discord.say("1002", BOB, "Bob", "/syncroles");
        host.run("tick 200");
        assertTrue(texts("1002").contains("⛔ This Discord command requires a linked staff/owner Minecraft account."));
        assertEquals(Set.of(role), discord.memberRoles("77", BOB));
        assertTrue(says(texts("1003"), "RoleSync added role " + role + " for Alex (HTTP 204)"));
    }

    @Test
    void moduleModeReadsTheInboxAndWritesTheOutbox() throws Exception {
        // With module mode on, the bridge reads discord-module/inbox.queue and writes its answers
        // to outbox.queue as send|channel|text lines, not to the REST server. That is why channel
        // 1002 stays empty.
        startBridge("    module-mode:\n      enabled: true\n");
        File folder = new File(data, "discord-module");
        folder.mkdirs();
        Files.writeString(new File(folder, "inbox.queue").toPath(),
                "11|" + BOB + "|Bob|1001|hi from the module\n12|" + BOB + "|Bob|1002|/link WRONG\n");
        assertTrue(says(host.run("tick 200"), "[broadcast] [Discord Bridge] Bob: hi from the module"));
        assertEquals(List.of("send|1002|Invalid link code. Generate a new code from the Minecraft Discord panel."),
                Files.readAllLines(new File(folder, "outbox.queue").toPath()));
        assertTrue(discord.messages("1002").isEmpty());
    }

    @Test
    void aStaffNoticeReachesTheConsoleChannel() throws Exception {
        startBridge("");
        // Alex scans and locks the chest at 5 64 5 with code 1234. Steve's use of it is denied,
        // and the notice goes to console channel 1003.
        host.run("setblock 5 64 5 CHEST");
        host.run("Alex /steal scanner");
        host.run("Alex use 5 64 5");
        host.run("Alex /steal lock 1234");
        host.run("Steve use 5 64 5");
        host.run("tick 200");
        assertTrue(says(texts("1003"), "[antisteal] Steve was denied access to Alex's locked container."));
    }
}
