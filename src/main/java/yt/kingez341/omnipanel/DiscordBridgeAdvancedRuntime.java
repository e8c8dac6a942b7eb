/*
 * Pulls new Discord messages, either from the channel REST endpoints or from a file inbox in
 * module mode, and relays chat into Minecraft, screens text against built-in, configured and link
 * filters, runs a small set of bridge commands and link codes, and pushes rank changes to Discord
 * roles. Every contact with the host plugin and server goes through reflection: config through
 * getConfig, shared state through named plugin fields such as linkedProps, discordCodeProps and
 * mutedUntil, and the server through org.bukkit.Bukkit. poll is the periodic entry point, and
 * syncRole is driven from outside. sendDiscord, deleteDiscordMessage and syncRole write
 * pipe-separated outbox lines in module mode instead of calling the API. Per-channel high-water
 * message ids in static maps keep each polled message from being handled twice.
 */
package yt.kingez341.omnipanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Dependency-free Discord bridge fallback for OmniPanel.
 *
 * - Severe-word AutoMod shield for Discord chat and Discord-to-console commands.
 * - Owner bypass: configured Discord IDs or linked OP/omnipanel.admin accounts are never auto-punished.
 * - Optional linked-player mute/ban actions for severe Discord violations.
 * - Staff-only console relay, link codes, role sync, and command allowlist.
 */
public final class DiscordBridgeAdvancedRuntime {
    /**
     * Newest handled command-channel message id, keyed by the channel id's hashCode. It lives only
     * in memory, so after the class is reloaded the first poll treats every fetched message as
     * new.
     */
    private static final Map<Integer, String> COMMAND_LAST_ID = new ConcurrentHashMap<>();
    /**
     * Fallback high-water mark for chat channels, used only when the plugin field
     * lastDiscordChatMessageId is blank or cannot be read.
     */
    private static final Map<Integer, String> CHAT_LAST_ID = new ConcurrentHashMap<>();
    private static final Pattern DISCORD_ID_PATTERN = Pattern.compile("\\d{15,25}");
    /**
     * Built-in terms checked only while discord-severe-word-shield is on. Each entry goes through
     * normalize at match time, the same as the message. Insertion order is kept, but only whether
     * any entry matches changes the result.
     */
    private static final Set<String> SEVERE_SLURS = new LinkedHashSet<>(Arrays.asList(
            "nigger", "nigga", "n1gger", "n1gga", "ni99er", "ni99a", "nigg3r", "nigg4", "niggah",
            "negroesareinferior"
    ));

    /**
     * Holds only static helpers and is never instantiated.
     */
    private DiscordBridgeAdvancedRuntime() {}

    /**
     * Does nothing unless the bridge is enabled. Module mode returns after reading the inbox, so
     * it needs no token and no REST calls. Otherwise a blank token stops both polls. Chat and
     * command polling each have their own catch, so a failure in one is logged as a warning and
     * the other still runs.
     */
    public static void poll(Object plugin) {
        if (plugin == null || !cfgBool(plugin, "integrations.discord-bridge.enabled", false)) return;
        if (moduleMode(plugin)) {
            try { pollModuleInbox(plugin); } catch (Throwable t) { debug(plugin, "Discord module inbox poll failed", t); }
            return;
        }
        if (blank(bridgeToken(plugin))) return;
        try { pollChat(plugin); } catch (Throwable t) { debug(plugin, "Discord chat poll failed", t); }
        try { pollCommandChannel(plugin); } catch (Throwable t) { debug(plugin, "Discord command poll failed", t); }
    }

    /**
     * Module mode is checked before the token, guild and link checks, so an outbox event is queued
     * even when the player has no linked Discord id; that field is then written empty. Otherwise a
     * configured command template wins over the REST role lookup, and every failure is only
     * logged.
     */
    public static void syncRole(Object plugin, Object player, String groupName, String displayName, boolean add) {
        try {
            if (plugin == null || player == null) return;
            if (!cfgBool(plugin, "integrations.discord-bridge.enabled", false)) return;
            if (!cfgBool(plugin, "integrations.discord-bridge.role-sync-enabled", false)) return;
            String token = bridgeToken(plugin);
            String guild = cfgString(plugin, "integrations.discord-bridge.guild-id", "");
            String discordId = linkedDiscordIdForPlayer(plugin, player);
            if (moduleMode(plugin)) {
                // The outbox record is role_sync|name|uuid|discordId|group|add or remove. A group
                // or name that contains a pipe shifts the later fields.
                appendModuleOutbox(plugin, "role_sync|" + safeName(player) + "|" + call(player, "getUniqueId") + "|" + safe(discordId) + "|" + safe(groupName) + "|" + (add ? "add" : "remove"));
                queueAudit(plugin, "RoleSync module event queued for " + safeName(player) + " -> " + safe(groupName));
                return;
            }
            // All three REST paths below need a token, a guild and a linked Discord id.
            if (blank(token) || blank(guild) || blank(discordId)) return;

            // The add and remove templates are read from separate keys. An empty template falls
            // through to the name-matching path.
            String cmd = cfgString(plugin, add ? "integrations.discord-bridge.linked-role-command" : "integrations.discord-bridge.linked-role-remove-command", "");
            String group = safe(groupName);
            String display = stripColor(safe(displayName));
            if (!blank(cmd)) {
                // {discord} and {discord_id} are aliases, as are {rank} and {group}. {display} is
                // the display name with color codes removed.
                String finalCmd = cmd
                        .replace("{player}", safeName(player))
                        .replace("{uuid}", String.valueOf(call(player, "getUniqueId")))
                        .replace("{discord}", discordId)
                        .replace("{discord_id}", discordId)
                        .replace("{rank}", group)
                        .replace("{group}", group)
                        .replace("{display}", display);
                dispatchConsole(plugin, finalCmd);
                queueAudit(plugin, "RoleSync command ran for " + safeName(player) + " -> " + group + " (" + (add ? "add" : "remove") + ")");
                return;
            }

            // Both flags default to true, and the name lookup is skipped only when both are set to
            // false.
            if (!cfgBool(plugin, "integrations.discord-bridge.role-sync-name-fallback", true)
                    && !cfgBool(plugin, "integrations.discord-bridge.role-sync-match-by-name", true)) return;
            // Fetches the guild's full role list on every call, with no caching.
            String roleId = resolveRoleIdByName(plugin, token, guild, group, display);
            if (blank(roleId)) {
                queueAudit(plugin, "RoleSync could not find a Discord role named " + blankFallback(display, group));
                return;
            }
            // PUT adds the role and DELETE removes it. The HTTP status is only written to the
            // audit line, so a rejected call is not retried.
            String endpoint = apiBase(plugin) + "/guilds/" + guild + "/members/" + discordId + "/roles/" + roleId;
            int code = discordRequest(endpoint, add ? "PUT" : "DELETE", token, "");
            queueAudit(plugin, "RoleSync " + (add ? "added" : "removed") + " role " + roleId + " for " + safeName(player) + " (HTTP " + code + ")");
        } catch (Throwable t) {
            debug(plugin, "Discord role sync failed", t);
        }
    }

    /**
     * Fetches the newest messages, handles them oldest first, and relays each unseen non-bot
     * message unless the filter blocks it. The newest id it saw is then stored as the channel's
     * high-water mark.
     */
    private static void pollChat(Object plugin) throws Exception {
        if (!cfgBool(plugin, "integrations.discord-bridge.mirror-discord-chat", true)) return;
        String channel = cfgString(plugin, "integrations.discord-bridge.chat-channel-id", "");
        if (blank(channel) || channel.startsWith("PUT_")) return;
        bridgeToken(plugin);

        // An empty or unreadable response yields no messages, and the method returns early without
        // touching the mark.
        List<Message> messages = parseMessages(fetch(plugin, channel));
        if (messages.isEmpty()) return;
        // The API lists messages newest first, so they are sorted ascending by numeric id.
        // BigInteger comparison matters because ids differ in length: as strings "999" sorts after
        // "1000", but numerically it comes first.
        messages.sort(Comparator.comparing(m -> snowflake(m.id)));
        // The plugin field is tried first and the static map second, so either source can supply
        // the mark.
        String last = stringField(plugin, "lastDiscordChatMessageId");
        if (blank(last)) last = CHAT_LAST_ID.getOrDefault(channel.hashCode(), "");
        String newest = last;

        for (Message m : messages) {
            // Bot posts, including the bridge's own replies, are skipped before newest is updated,
            // so they never move the mark.
            if (m == null || m.bot || blank(m.id)) continue;
            // An id at or below the mark was already handled on an earlier poll.
            if (!blank(last) && snowflake(m.id).compareTo(snowflake(last)) <= 0) continue;
            // The mark advances even for blank or blocked messages, so they are not looked at
            // again.
            newest = m.id;
            String content = safe(m.content);
            if (blank(content)) continue;

            // A blocked message is handed to the violation handler and never broadcast.
            Violation v = findViolation(plugin, content);
            if (v.blocked) {
                handleDiscordViolation(plugin, channel, m, v);
                continue;
            }
            // safeMinecraft strips color codes and line breaks from the user name and text before
            // color() runs. Only the format's own & codes therefore become colors.
            String out = cfgString(plugin, "integrations.discord-bridge.discord-to-minecraft-format",
                    "&9[Discord] &b{user}&7: &f{message}")
                    .replace("{user}", safeMinecraft(m.authorName))
                    .replace("{message}", safeMinecraft(content));
            broadcast(plugin, color(plugin, out));
        }
        // The mark is written to the static map and to the plugin field. If the field does not
        // exist, the error is ignored and the map alone carries it.
        if (!blank(newest)) {
            CHAT_LAST_ID.put(channel.hashCode(), newest);
            try { setField(plugin, "lastDiscordChatMessageId", newest); } catch (Throwable ignored) {}
        }
    }

    /**
     * Steps run in order: delete the message if enabled, look up the linked player, check the
     * owner bypass, write an audit line, punish the linked player only when they are online and
     * not an owner, then reply in the channel. Each failure is logged rather than thrown.
     */
    private static void handleDiscordViolation(Object plugin, String channel, Message m, Violation v) {
        try {
            if (cfgBool(plugin, "integrations.discord-bridge.discord-automod-delete-message", true)) {
                try { deleteDiscordMessage(plugin, channel, m.id); } catch (Throwable t) { debug(plugin, "Discord delete failed", t); }
            }
            // The lookup returns a player only when the linked account is online, so offline
            // linked accounts get the audit line and the reply but no timeline entry or
            // punishment.
            Object linked = linkedPlayerForDiscord(plugin, m.authorId);
            boolean owner = isOwnerBypass(plugin, linked, m.authorId);
            String reason = blankFallback(v.reason, "Discord AutoMod blocked content");
            queueAudit(plugin, "Discord AutoMod blocked " + safe(m.authorName) + " from Minecraft bridge: " + reason + (owner ? " (owner bypass protected)" : ""));

            if (linked != null && !owner) {
                appendTimeline(plugin, uuidOf(linked), safeName(linked), "discord_automod", "Discord", reason);
                if (cfgBool(plugin, "integrations.discord-bridge.discord-automod-mute-linked", true)) {
                    // The duration comes from the bridge-specific key, then from
                    // automod.actions.mute-seconds, then defaults to 900 seconds. nativeMute
                    // raises anything below 60 seconds to 60.
                    long seconds = cfgLong(plugin, "integrations.discord-bridge.discord-automod-mute-seconds", cfgLong(plugin, "automod.actions.mute-seconds", 900L));
                    nativeMute(plugin, linked, seconds, reason);
                    String muteCmd = cfgString(plugin, "integrations.discord-bridge.discord-automod-mute-command", "");
                    // The optional command runs in addition to the native mute, not instead of it.
                    if (!blank(muteCmd)) dispatchConsole(plugin, muteCmd.replace("{player}", safeName(linked)).replace("{reason}", reason));
                }
                // Banning is off unless configured. It only dispatches the ban command template;
                // the plugin keeps no ban record of its own here.
                if (cfgBool(plugin, "integrations.discord-bridge.discord-automod-ban-linked", false)) {
                    String banCmd = cfgString(plugin, "integrations.discord-bridge.discord-automod-ban-command", "ban {player} Discord AutoMod: {reason}");
                    if (!blank(banCmd)) dispatchConsole(plugin, banCmd.replace("{player}", safeName(linked)).replace("{reason}", reason));
                }
            }

            // {user} and {reason} are filled in. In module mode the reply becomes an outbox send
            // record.
            String notice = cfgString(plugin, "integrations.discord-bridge.discord-automod-reply", "⛔ Message blocked by OmniPanel AutoMod: {reason}");
            sendDiscord(plugin, channel, notice.replace("{user}", safe(m.authorName)).replace("{reason}", reason));
        } catch (Throwable t) { debug(plugin, "Discord violation handler failed", t); }
    }

    /**
     * Command lines are read from command-channel-id, or from console-channel-id when that is
     * blank or still a value starting with PUT_. Only messages starting with a slash are treated
     * as commands, and the mark is kept only in COMMAND_LAST_ID.
     */
    private static void pollCommandChannel(Object plugin) throws Exception {
        if (!cfgBool(plugin, "integrations.discord-bridge.command-relay-enabled", true)) return;
        String channel = cfgString(plugin, "integrations.discord-bridge.command-channel-id", "");
        if (blank(channel) || channel.startsWith("PUT_")) channel = cfgString(plugin, "integrations.discord-bridge.console-channel-id", "");
        if (blank(channel) || channel.startsWith("PUT_")) return;

        List<Message> messages = parseMessages(fetch(plugin, channel));
        if (messages.isEmpty()) return;
        messages.sort(Comparator.comparing(m -> snowflake(m.id)));
        // The value is null before this channel has been polled, and blank() treats null as no
        // mark.
        String last = COMMAND_LAST_ID.get(channel.hashCode());
        String newest = last;
        for (Message m : messages) {
            if (m == null || m.bot || blank(m.id)) continue;
            if (!blank(last) && snowflake(m.id).compareTo(snowflake(last)) <= 0) continue;
            // Plain chat in the command channel also advances the mark, so it is skipped for good.
            newest = m.id;
            String content = safe(m.content).trim();
            if (!content.startsWith("/")) continue;
            // The filter runs on the whole command line, so a blocked word in the arguments stops
            // the command and goes through the violation handler.
            Violation v = findViolation(plugin, content);
            if (v.blocked) {
                handleDiscordViolation(plugin, channel, m, v);
                continue;
            }
            // The leading slash is removed here, so the handler receives text such as "mute Steve
            // 10 spam".
            handleBridgeCommand(plugin, channel, m, content.substring(1).trim());
        }
        if (!blank(newest)) COMMAND_LAST_ID.put(channel.hashCode(), newest);
    }

    /**
     * Commands fall into three tiers: public ones (help, status, players, tps, link, linkstatus,
     * unlink), staff built-ins behind isDiscordAuthorAllowed, and then raw console passthrough,
     * which also needs allow-console-commands and the allow/deny policy. Both the REST path and
     * module inbox lines call this. Any exception is logged and answered in the channel with the
     * exception's class name.
     */
    private static void handleBridgeCommand(Object plugin, String channel, Message m, String raw) {
        try {
            // The split limit of 2 keeps the arguments whole: "mute Steve 10 spam" gives sub
            // "mute" and arg "Steve 10 spam".
            String[] parts = raw.split("\\s+", 2);
            String sub = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
            String arg = parts.length > 1 ? parts[1].trim() : "";
            // An empty raw string splits to a single empty element, which stops here.
            if (sub.isEmpty()) return;

            if (sub.equals("help") || sub.equals("omnihelp")) {
                sendDiscord(plugin, channel, "**OmniPanel Discord Commands**\n" +
                        "/status, /tps, /players, /link <code>, /linkstatus, /unlink, /rankcheck <player>, /syncroles, /warn <player> <reason>, /mute <player> <minutes> <reason>. Console commands require linked owner/staff approval.");
                return;
            }
            if (sub.equals("status")) {
                sendDiscord(plugin, channel, "✅ **OmniPanel Status**\nPlayers: " + onlinePlayerCount() + "\nBridge: enabled\nAutoMod: " + yesNo(cfgBool(plugin, "automod.enabled", true)) + "\nDiscord filter: " + yesNo(cfgBool(plugin, "integrations.discord-bridge.discord-severe-word-shield", true)));
                return;
            }
            if (sub.equals("players") || sub.equals("online")) {
                sendDiscord(plugin, channel, "👥 **Online players (" + onlinePlayerCount() + ")**: " + blankFallback(onlinePlayerNames(), "none"));
                return;
            }
            if (sub.equals("tps")) {
                sendDiscord(plugin, channel, "📈 **TPS**: " + serverTpsText());
                return;
            }
            if (sub.equals("link")) { linkDiscordCode(plugin, channel, m, arg); return; }
            if (sub.equals("linkstatus") || sub.equals("linked")) { linkStatus(plugin, channel, m.authorId); return; }
            if (sub.equals("unlink")) { unlinkDiscord(plugin, channel, m.authorId); return; }

            // Every branch below this line needs an owner id or a linked online staff player.
            if (!isDiscordAuthorAllowed(plugin, m.authorId)) {
                sendDiscord(plugin, channel, "⛔ This Discord command requires a linked staff/owner Minecraft account.");
                return;
            }

            if (sub.equals("rankcheck")) {
                // Only the first word of the argument is used as the player name.
                Object p = blank(arg) ? null : getPlayer(arg.split("\\s+")[0]);
                if (p == null) { sendDiscord(plugin, channel, "⚠️ Player must be online for rankcheck right now."); return; }
                sendDiscord(plugin, channel, "🏷️ **Rank check** for " + safeName(p) + ": use `/rank` in Minecraft for the full preset/browser view. Discord role sync name fallback is " + yesNo(cfgBool(plugin, "integrations.discord-bridge.role-sync-name-fallback", true)) + ".");
                return;
            }
            if (sub.equals("syncroles")) {
                int done = 0;
                // Calls the plugin's own syncDiscordRoleForPlayer for each online player. done
                // counts only the calls that did not throw.
                for (Object p : onlinePlayers()) {
                    try { call(plugin, "syncDiscordRoleForPlayer", p); done++; } catch (Throwable ignored) {}
                }
                sendDiscord(plugin, channel, "🔄 Role sync requested for " + done + " online players.");
                return;
            }

            if (sub.equals("warn")) {
                // A reason is required. The split limit of 2 keeps spaces inside the reason.
                String[] a = arg.split("\\s+", 2);
                if (a.length < 2) { sendDiscord(plugin, channel, "Usage: /warn <onlinePlayer> <reason>"); return; }
                Object t = getPlayer(a[0]);
                if (t == null) { sendDiscord(plugin, channel, "Player must be online for Discord warn."); return; }
                appendTimeline(plugin, uuidOf(t), safeName(t), "warn", "Discord:" + m.authorName, a[1]);
                queueAudit(plugin, "Discord /warn by " + safe(m.authorName) + " -> " + safeName(t) + ": " + safe(a[1]));
                try { call(t, "sendMessage", color(plugin, "&cYou were warned by Discord staff: &f" + a[1])); } catch (Throwable ignored) {}
                sendDiscord(plugin, channel, "⚠️ Warned **" + safeName(t) + "**: " + escapeDiscord(a[1]));
                return;
            }

            if (sub.equals("mute")) {
                // The split limit of 3 gives name, minutes and reason. Only the name and minutes
                // are required, and the reason has a default.
                String[] a = arg.split("\\s+", 3);
                if (a.length < 2) { sendDiscord(plugin, channel, "Usage: /mute <onlinePlayer> <minutes> <reason>"); return; }
                Object t = getPlayer(a[0]);
                if (t == null) { sendDiscord(plugin, channel, "Player must be online for Discord mute."); return; }
                // parseLong keeps only digits and minus signs, so "10m" gives 10 minutes, or 600
                // seconds. Text with no digits falls back to 15.
                long minutes = parseLong(a[1], 15L);
                String reason = a.length >= 3 ? a[2] : "Discord staff mute";
                // Minutes become seconds with a 60-second floor: "0" gives 0 × 60 = 0, which is
                // raised to 60 seconds.
                nativeMute(plugin, t, Math.max(60L, minutes * 60L), reason);
                appendTimeline(plugin, uuidOf(t), safeName(t), "mute", "Discord:" + m.authorName, reason);
                sendDiscord(plugin, channel, "🔇 Muted **" + safeName(t) + "** for " + minutes + "m: " + escapeDiscord(reason));
                return;
            }

            // Console passthrough is off unless enabled. When it is off, any unknown command gets
            // the same not-allowed reply as one rejected by policy.
            if (!cfgBool(plugin, "integrations.discord-bridge.allow-console-commands", false)) {
                sendDiscord(plugin, channel, "⛔ Command not allowed. Use `/help` for OmniPanel Discord commands.");
                return;
            }
            if (!isCommandAllowedByPolicy(plugin, sub)) {
                sendDiscord(plugin, channel, "⛔ Command not allowed. Use `/help` for OmniPanel Discord commands.");
                return;
            }
            // The whole line is dispatched, arguments included, with line breaks turned into
            // spaces. Only sub is echoed back, with backticks replaced.
            dispatchConsole(plugin, sanitizeCommandText(raw));
            sendDiscord(plugin, channel, "✅ Ran console command: `" + escapeDiscord(sub) + "`");
        } catch (Throwable t) {
            debug(plugin, "Discord command failed", t);
            sendDiscord(plugin, channel, "⚠️ OmniPanel command failed safely: " + t.getClass().getSimpleName());
        }
    }

    /**
     * A deny entry wins over an allow entry, and an empty allow list rejects every command. Both
     * sides go through sanitizeKey: "/Minecraft:Say" becomes "minecraft:say", and matching ignores
     * case.
     */
    private static boolean isCommandAllowedByPolicy(Object plugin, String sub) {
        String cmd = sanitizeKey(sub);
        if (blank(cmd)) return false;
        for (String denied : cfgStringList(plugin, "integrations.discord-bridge.denied-console-commands")) {
            if (cmd.equalsIgnoreCase(sanitizeKey(denied))) return false;
        }
        List<String> allowed = cfgStringList(plugin, "integrations.discord-bridge.allowed-console-commands");
        if (allowed.isEmpty()) return false;
        for (String a : allowed) if (cmd.equalsIgnoreCase(sanitizeKey(a))) return true;
        return false;
    }

    /**
     * Each code entry is keyed by player UUID, with a value of "name|code|expiryMillis". The first
     * entry whose code matches the argument, ignoring case, is used. An expired match ends the
     * search with a reply, and other entries are not checked. A successful link writes the Discord
     * id under that UUID, consumes the code and saves both files.
     */
    private static void linkDiscordCode(Object plugin, String channel, Message m, String arg) {
        try {
            if (blank(arg)) { sendDiscord(plugin, channel, "Usage: /link <code from Minecraft Discord panel>"); return; }
            Properties codes = propsField(plugin, "discordCodeProps");
            Properties links = propsField(plugin, "linkedProps");
            if (codes == null || links == null) { sendDiscord(plugin, channel, "Link storage is not ready."); return; }
            long now = System.currentTimeMillis();
            for (String playerUuid : codes.stringPropertyNames()) {
                String value = codes.getProperty(playerUuid, "");
                // The limit of 3 means any extra pipes end up in the expiry field, where parseLong
                // strips them.
                String[] parts = value.split("\\|", 3);
                if (parts.length < 3 || !parts[1].equalsIgnoreCase(arg.trim())) continue;
                long exp = parseLong(parts[2], 0L);
                // An expiry of 0, or one that cannot be parsed and so falls back to 0, never
                // expires. Only a positive time in the past is rejected.
                if (exp > 0L && exp < now) { sendDiscord(plugin, channel, "That link code expired. Generate a new one in Minecraft."); return; }
                // With duplicate prevention on, other UUIDs already linked to this Discord id are
                // removed first, so the id ends up on a single account.
                if (cfgBool(plugin, "discord.account-linking.prevent-duplicate-discord-links", true)) removeExistingDiscordLinks(links, m.authorId, playerUuid);
                links.setProperty(playerUuid, m.authorId);
                codes.remove(playerUuid);
                saveProps(plugin, links, "linkedFile");
                // Links are saved before codes. Each save silently does nothing if its plugin file
                // field is not a File.
                saveProps(plugin, codes, "discordCodeFile");
                queueAudit(plugin, "Discord account linked: " + safe(m.authorName) + " -> " + parts[0] + " (" + playerUuid + ")");
                sendDiscord(plugin, channel, "✅ Linked Discord **" + safe(m.authorName) + "** to Minecraft **" + safe(parts[0]) + "**.");
                return;
            }
            sendDiscord(plugin, channel, "Invalid link code. Generate a new code from the Minecraft Discord panel.");
        } catch (Throwable t) { debug(plugin, "Discord link failed", t); sendDiscord(plugin, channel, "Link failed safely."); }
    }

    /**
     * Reverse lookup over all links. It reports the first UUID found mapped to the author's id.
     */
    private static void linkStatus(Object plugin, String channel, String authorId) {
        try {
            Properties links = propsField(plugin, "linkedProps");
            if (links == null) { sendDiscord(plugin, channel, "Link storage is not ready."); return; }
            String found = null;
            for (String uuid : links.stringPropertyNames()) if (authorId.equals(links.getProperty(uuid))) { found = uuid; break; }
            if (blank(found)) sendDiscord(plugin, channel, "No Minecraft account is linked to your Discord yet. Run `/link <code>` after generating a code in Minecraft.");
            else sendDiscord(plugin, channel, "✅ Your Discord is linked to Minecraft UUID `" + escapeDiscord(found) + "`.");
        } catch (Throwable t) { debug(plugin, "Discord link status failed", t); }
    }

    /**
     * Collects the matching UUIDs before removing any, and always keeps the entry for keepUuid.
     * Any error leaves the map as it was at that point.
     */
    private static void removeExistingDiscordLinks(Properties links, String discordId, String keepUuid) {
        try {
            if (links == null || blank(discordId)) return;
            ArrayList<String> remove = new ArrayList<>();
            for (String uuid : links.stringPropertyNames()) {
                if (uuid.equals(keepUuid)) continue;
                if (discordId.equals(links.getProperty(uuid))) remove.add(uuid);
            }
            for (String uuid : remove) links.remove(uuid);
        } catch (Throwable ignored) {}
    }

    /**
     * Removes only the first UUID found for this Discord id, then saves. When duplicates were
     * allowed, any further links stay.
     */
    private static void unlinkDiscord(Object plugin, String channel, String authorId) {
        try {
            Properties links = propsField(plugin, "linkedProps");
            if (links == null) return;
            String found = null;
            for (String uuid : links.stringPropertyNames()) if (authorId.equals(links.getProperty(uuid))) { found = uuid; break; }
            if (found == null) { sendDiscord(plugin, channel, "No Minecraft account is linked to your Discord."); return; }
            links.remove(found);
            saveProps(plugin, links, "linkedFile");
            sendDiscord(plugin, channel, "✅ Your Discord link was removed.");
        } catch (Throwable t) { debug(plugin, "Discord unlink failed", t); }
    }

    /**
     * The checks run in a fixed order — built-in terms, automod.severe-filter.words,
     * automod.blocked-words, then link patterns — and the first hit returns a reason naming its
     * source. Both the message and each listed word are normalized and matched as substrings, so a
     * listed word also matches inside a longer word.
     */
    private static Violation findViolation(Object plugin, String originalContent) {
        String checked = normalize(originalContent);
        if (cfgBool(plugin, "integrations.discord-bridge.discord-severe-word-shield", true)) {
            for (String w : SEVERE_SLURS) {
                if (!blank(w) && checked.contains(normalize(w))) return new Violation(true, "severe slur/blocked hate term");
            }
        }
        for (String w : cfgStringList(plugin, "automod.severe-filter.words")) {
            if (!blank(w) && checked.contains(normalize(w))) return new Violation(true, "severe blocked word");
        }
        for (String w : cfgStringList(plugin, "automod.blocked-words")) {
            if (!blank(w) && checked.contains(normalize(w))) return new Violation(true, "blocked word");
        }
        if (cfgBool(plugin, "integrations.discord-bridge.discord-automod-links", true)) {
            // The patterns are in normalized form, with dots already stripped, so "discord.gg" in
            // a message becomes "discordgg" and matches.
            if (checked.contains("discordgg") || checked.contains("discordcominvite") || checked.contains("grabify") || checked.contains("iplogger")) {
                return new Violation(true, "blocked invite/logger link");
            }
        }
        return new Violation(false, "");
    }

    /**
     * Lowercases the text, maps common look-alike characters to letters, and then removes
     * whitespace and punctuation separators. For example "D1$cord.gg" becomes "d1$cord.gg", then
     * "discord.gg", then "discordgg".
     */
    private static String normalize(String s) {
        if (s == null) return "";
        String n = s.toLowerCase(Locale.ROOT);
        n = n.replace('0', 'o').replace('1', 'i').replace('!', 'i').replace('3', 'e')
                .replace('4', 'a').replace('@', 'a').replace('5', 's').replace('$', 's')
                .replace('7', 't').replace('9', 'g');
        return n.replaceAll("[\\s_\\-.|`'\"~*]+", "");
    }

    /**
     * Returns the id of the first guild role whose normalized name equals the normalized group, or
     * the display name when that is not blank. For example, a display of "&6VIP+" loses its color
     * code and the plus sign and matches a role named "vip". Returns "" when nothing matches.
     */
    private static String resolveRoleIdByName(Object plugin, String token, String guild, String group, String display) throws Exception {
        String json = discordGet(apiBase(plugin) + "/guilds/" + guild + "/roles", token);
        String wanted = normalizeRole(group);
        String wantedDisplay = normalizeRole(stripColor(display));
        for (String object : splitJsonObjects(json)) {
            String id = jsonString(object, "id");
            String name = normalizeRole(jsonString(object, "name"));
            if (!blank(id) && (name.equals(wanted) || (!blank(wantedDisplay) && name.equals(wantedDisplay)))) return id;
        }
        return "";
    }

    /**
     * Allows a Discord id from either owner list, compared after trimming. Otherwise it needs a
     * linked player who is online and is an owner-bypass account or holds one of three
     * permissions.
     */
    private static boolean isDiscordAuthorAllowed(Object plugin, String discordId) {
        if (blank(discordId)) return false;
        for (String id : cfgStringList(plugin, "integrations.discord-bridge.owner-discord-ids")) if (discordId.equals(id.trim())) return true;
        for (String id : cfgStringList(plugin, "integrations.discord-bridge.automod-owner-discord-ids")) if (discordId.equals(id.trim())) return true;
        Object p = linkedPlayerForDiscord(plugin, discordId);
        if (p == null) return false;
        return isOwnerBypass(plugin, p, discordId) || hasPerm(p, "omnipanel.admin") || hasPerm(p, "omnipanel.discordsrv.manage") || hasPerm(p, "omnipanel.lockbox.open.discord");
    }

    /**
     * Only owner-discord-ids is checked here, not the automod owner list. A linked player counts
     * when they are op or hold omnipanel.owner, omnipanel.admin or omnipanel.*. Any reflection
     * error yields false.
     */
    private static boolean isOwnerBypass(Object plugin, Object linked, String discordId) {
        try {
            for (String id : cfgStringList(plugin, "integrations.discord-bridge.owner-discord-ids")) {
                if (!blank(id) && id.trim().equals(discordId)) return true;
            }
            if (linked == null) return false;
            // isOp is called by reflection, and any non-Boolean result counts as not op.
            Boolean op = Boolean.TRUE.equals(call(linked, "isOp"));
            if (op) return true;
            return hasPerm(linked, "omnipanel.owner") || hasPerm(linked, "omnipanel.admin") || hasPerm(linked, "omnipanel.*");
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Uses the first UUID linked to the Discord id. Bukkit.getPlayer(UUID) returns only online
     * players, so an offline account gives null. A malformed stored UUID or a null id also ends in
     * null through the catch.
     */
    private static Object linkedPlayerForDiscord(Object plugin, String discordId) {
        try {
            Properties links = propsField(plugin, "linkedProps");
            if (links == null) return null;
            for (String uuid : links.stringPropertyNames()) {
                if (discordId.equals(links.getProperty(uuid))) {
                    Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                    Method getPlayer = bukkit.getMethod("getPlayer", UUID.class);
                    return getPlayer.invoke(null, UUID.fromString(uuid));
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The link map is keyed by the player's UUID string, and a missing entry gives "".
     */
    private static String linkedDiscordIdForPlayer(Object plugin, Object player) {
        try {
            Properties links = propsField(plugin, "linkedProps");
            if (links == null || player == null) return "";
            return links.getProperty(String.valueOf(call(player, "getUniqueId")), "");
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Builds Message records from a message-list response. Each object's id and content are its
     * first "id" and "content" keys in text order. Author fields come from the nested author
     * object, with the display name falling back from global_name to username to "Discord".
     * Objects without an id are dropped.
     */
    private static List<Message> parseMessages(String json) {
        ArrayList<Message> out = new ArrayList<>();
        for (String object : splitJsonObjects(json)) {
            String id = jsonString(object, "id");
            String content = jsonString(object, "content");
            String author = jsonObject(object, "author");
            String authorId = jsonString(author, "id");
            String name = blankFallback(jsonString(author, "global_name"), blankFallback(jsonString(author, "username"), "Discord"));
            boolean bot = jsonBool(author, "bot");
            if (!blank(id)) out.add(new Message(id, authorId, name, content, bot));
        }
        return out;
    }

    /**
     * Returns every top-level {...} span in the text, tracking brace depth and skipping quoted
     * strings with their escapes, so braces inside strings are ignored. For example
     * [{"a":{"b":1}},{"c":"}"}] yields two spans, and the "}" inside the second string does not
     * end it.
     */
    private static List<String> splitJsonObjects(String json) {
        ArrayList<String> out = new ArrayList<>();
        if (json == null) return out;
        int depth = 0, start = -1;
        boolean inString = false, escape = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') { inString = true; continue; }
            if (c == '{') { if (depth == 0) start = i; depth++; }
            else if (c == '}') { depth--; if (depth == 0 && start >= 0) out.add(json.substring(start, i + 1)); }
        }
        return out;
    }

    /**
     * Finds the first "key": with the colon directly after the closing quote. It returns the
     * balanced {...} that follows, braces included, or "" when the value is not an object or is
     * never closed.
     */
    private static String jsonObject(String json, String key) {
        if (json == null) return "";
        String needle = '"' + key + '"' + ':';
        int idx = json.indexOf(needle);
        if (idx < 0) return "";
        int i = idx + needle.length();
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '{') return "";
        int depth = 0;
        boolean inString = false, escape = false;
        for (int p = i; p < json.length(); p++) {
            char c = json.charAt(p);
            if (inString) {
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') inString = true;
            else if (c == '{') depth++;
            else if (c == '}') { depth--; if (depth == 0) return json.substring(i, p + 1); }
        }
        return "";
    }

    private static String jsonString(String json, String key) {
        if (json == null) return "";
        String needle = '"' + key + '"' + ':';
        int idx = json.indexOf(needle);
        if (idx < 0) return "";
        int i = idx + needle.length();
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return "";
        StringBuilder out = new StringBuilder(); boolean escape = false;
        for (i = i + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escape) { if (c == 'n') out.append('\n'); else if (c == 'r') out.append('\r'); else if (c == 't') out.append('\t'); else out.append(c); escape = false; }
            else if (c == '\\') escape = true;
            else if (c == '"') return out.toString();
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * True only when the value text begins with the literal true. A missing key or any other value
     * gives false.
     */
    private static boolean jsonBool(String json, String key) {
        if (json == null) return false;
        String needle = '"' + key + '"' + ':';
        int idx = json.indexOf(needle);
        if (idx < 0) return false;
        int i = idx + needle.length();
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return json.startsWith("true", i);
    }

    /**
     * Null, blank or non-numeric ids become zero, so they sort first and never rise above an
     * existing mark.
     */
    private static BigInteger snowflake(String id) { try { return new BigInteger(id == null || id.isBlank() ? "0" : id); } catch (Throwable t) { return BigInteger.ZERO; } }

    /**
     * Either config key turns module mode on.
     */
    private static boolean moduleMode(Object plugin) {
        return cfgBool(plugin, "integrations.discord-bridge.module-mode.enabled", false)
                || cfgBool(plugin, "integrations.discord-bridge.use-module-bridge", false);
    }

    /**
     * The folder is named under the plugin data folder and created when missing. If reflection
     * fails, a fixed relative path is used instead.
     */
    private static File moduleFolder(Object plugin) {
        try {
            Object dataFolder = call(plugin, "getDataFolder");
            File folder = new File(String.valueOf(dataFolder), cfgString(plugin, "integrations.discord-bridge.module-mode.folder", "discord-module"));
            if (!folder.exists()) folder.mkdirs();
            return folder;
        } catch (Throwable ignored) {
            File folder = new File("plugins/OmniPanel/discord-module");
            folder.mkdirs();
            return folder;
        }
    }

    /**
     * The configured name is passed through safeFileName, so it cannot point outside the module
     * folder.
     */
    private static String moduleInboxName(Object plugin) {
        return safeFileName(cfgString(plugin, "integrations.discord-bridge.module-mode.inbox-file", "inbox.queue"), "inbox.queue");
    }

    private static String moduleOutboxName(Object plugin) {
        return safeFileName(cfgString(plugin, "integrations.discord-bridge.module-mode.outbox-file", "outbox.queue"), "outbox.queue");
    }

    private static String moduleConnectionKey(Object plugin) {
        return cfgString(plugin, "integrations.discord-bridge.module-mode.connection-key", "").trim();
    }

    /**
     * Turns slashes into underscores and then ".." into "_": "../x/q" becomes ".._x_q" and then
     * "__x_q". A blank input or result gives the fallback.
     */
    private static String safeFileName(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String clean = value.replace('\\', '_').replace('/', '_').replace("..", "_").trim();
        return clean.isBlank() ? fallback : clean;
    }

    /**
     * The inbox is renamed to inbox.processing before it is read, so whatever writes the inbox can
     * start a fresh file meanwhile. A leftover processing file from an earlier run is deleted
     * first, and its lines are not handled. If the rename fails, this poll does nothing. Every
     * line is handled in order, and the file is deleted after the last one.
     */
    private static void pollModuleInbox(Object plugin) throws Exception {
        File inbox = new File(moduleFolder(plugin), moduleInboxName(plugin));
        if (!inbox.exists() || inbox.length() <= 0L) return;
        File processing = new File(moduleFolder(plugin), "inbox.processing");
        if (processing.exists()) processing.delete();
        if (!inbox.renameTo(processing)) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(processing))) {
            String line;
            while ((line = reader.readLine()) != null) handleModuleLine(plugin, line);
        }
        processing.delete();
    }

    /**
     * Each line has the form id|authorId|authorName|channelId|content. The limit of 5 lets the
     * content contain pipes, and a literal \n in the content becomes a line break. Lines with
     * fewer fields are skipped. Inbox authors are always treated as non-bots.
     */
    private static void handleModuleLine(Object plugin, String line) {
        try {
            if (blank(line)) return;
            String[] parts = line.split("\\|", 5);
            if (parts.length < 5) return;
            String id = parts[0], authorId = parts[1], authorName = parts[2], channelId = parts[3], content = parts[4].replace("\\n", "\n");
            Message m = new Message(id, authorId, authorName, content, false);
            if (content.startsWith("/")) {
                handleBridgeCommand(plugin, channelId, m, content.substring(1).trim());
            } else {
                Violation v = findViolation(plugin, content);
                if (v.blocked) handleDiscordViolation(plugin, channelId, m, v);
                else if (cfgBool(plugin, "integrations.discord-bridge.mirror-discord-chat", true)) {
                    String out = cfgString(plugin, "integrations.discord-bridge.discord-to-minecraft-format", "&9[Discord Bridge] &b{user}&7: &f{message}")
                            .replace("{user}", safeMinecraft(authorName)).replace("{message}", safeMinecraft(content));
                    broadcast(plugin, color(plugin, out));
                }
            }
        } catch (Throwable t) { debug(plugin, "Discord module line failed", t); }
    }

    /**
     * Appends one record per line. Carriage returns become spaces and line feeds become the two
     * characters \n, so a record never spans lines.
     */
    private static void appendModuleOutbox(Object plugin, String line) {
        try {
            File outbox = new File(moduleFolder(plugin), moduleOutboxName(plugin));
            try (FileWriter fw = new FileWriter(outbox, true)) {
                fw.write(line.replace("\r", " ").replace("\n", "\\n"));
                fw.write("\n");
            }
        } catch (Throwable t) { debug(plugin, "Discord module outbox write failed", t); }
    }

    /**
     * The configured count is clamped to the range 1 to 25: 100 becomes 25 and 0 becomes 1.
     */
    private static String fetch(Object plugin, String channelId) throws Exception {
        long configured = cfgLong(plugin, "performance.anti-lag.max-discord-messages-per-poll", 8L);
        int limit = (int) Math.max(1, Math.min(25, configured));
        return discordGet(apiBase(plugin) + "/channels/" + channelId + "/messages?limit=" + limit, bridgeToken(plugin));
    }

    /**
     * In module mode the delete is queued as "delete|channel|messageId" instead of calling the
     * API.
     */
    private static void deleteDiscordMessage(Object plugin, String channelId, String messageId) throws Exception {
        if (moduleMode(plugin)) {
            appendModuleOutbox(plugin, "delete|" + safe(channelId) + "|" + safe(messageId));
            return;
        }
        discordRequest(apiBase(plugin) + "/channels/" + channelId + "/messages/" + messageId, "DELETE", bridgeToken(plugin), "");
    }

    /**
     * Also used from outside this class. A blank channel is ignored. The REST body sets
     * allowed_mentions.parse to an empty list so the API resolves no pings, and the text is cut by
     * trimDiscord and escaped by jsonEscape first.
     */
    static void sendDiscord(Object plugin, String channelId, String text) {
        try {
            if (blank(channelId)) return;
            if (moduleMode(plugin)) {
                appendModuleOutbox(plugin, "send|" + safe(channelId) + "|" + safe(text).replace("\n", "\\n"));
                return;
            }
            String body = "{\"content\":\"" + jsonEscape(trimDiscord(text)) + "\",\"allowed_mentions\":{\"parse\":[]}}";
            discordRequest(apiBase(plugin) + "/channels/" + channelId + "/messages", "POST", bridgeToken(plugin), body);
        } catch (Throwable t) { debug(plugin, "Discord send failed", t); }
    }

    /**
     * A body is written only for methods other than GET and DELETE, and only when it is not blank.
     * The response is read and thrown away, and the status code is returned, so HTTP errors at or
     * above 400 are not thrown. Network failures still throw.
     */
    private static int discordRequest(String endpoint, String method, String token, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            con.setRequestMethod(method);
            con.setRequestProperty("Authorization", "Bot " + token);
            con.setRequestProperty("User-Agent", "OmniPanel-DiscordBridge/18.5.245-antilag-discordsrv");
            if (!blank(body) && !"GET".equals(method) && !"DELETE".equals(method)) {
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Content-Length", String.valueOf(payload.length));
                try (OutputStream os = con.getOutputStream()) { os.write(payload); }
            }
            int code = con.getResponseCode();
            // getErrorStream may return null, which the check below handles.
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            if (is != null) try (InputStream in = is) { byte[] buf = new byte[512]; while (in.read(buf) != -1) { } }
            return code;
        } finally { con.disconnect(); }
    }

    /**
     * Returns the response body joined without line breaks. An error body is returned the same
     * way, and the status is not passed to the caller.
     */
    private static String discordGet(String endpoint, String token) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            con.setRequestMethod("GET");
            con.setRequestProperty("Authorization", "Bot " + token);
            con.setRequestProperty("User-Agent", "OmniPanel-DiscordBridge/18.5.245-antilag-discordsrv");
            InputStream is = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
            if (is == null) return "";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder(); String line; while ((line = br.readLine()) != null) sb.append(line); return sb.toString();
            }
        } finally { con.disconnect(); }
    }

    /**
     * Configurable so requests can go to a different API base.
     */
    private static String apiBase(Object plugin) { return cfgString(plugin, "integrations.discord-bridge.api-base", "https://discord.com/api/v10"); }
    private static String bridgeToken(Object plugin) { return cfgString(plugin, "integrations.discord-bridge.bot-token", ""); }
    /**
     * Sends audit text to the plugin's queueDiscordConsoleMessage, prefixed with [OmniPanel]. If
     * the method is missing, the line is dropped.
     */
    private static void queueAudit(Object plugin, String msg) { try { call(plugin, "queueDiscordConsoleMessage", "[OmniPanel] " + msg); } catch (Throwable ignored) {} }
    /**
     * Forwards to the plugin's appendTimeline. A null UUID is passed through unchanged.
     */
    private static void appendTimeline(Object plugin, UUID uuid, String name, String type, String actor, String reason) { try { call(plugin, "appendTimeline", uuid, name, type, actor, reason); } catch (Throwable ignored) {} }
    private static void broadcast(Object plugin, String msg) { try { Class<?> bukkit = Class.forName("org.bukkit.Bukkit"); Method m = bukkit.getMethod("broadcastMessage", String.class); m.invoke(null, msg); } catch (Throwable ignored) {} }
    /**
     * Runs as the console sender after removing one leading slash. It returns false and logs a
     * warning when the call fails.
     */
    private static boolean dispatchConsole(Object plugin, String command) { try { Class<?> bukkit = Class.forName("org.bukkit.Bukkit"); Object console = bukkit.getMethod("getConsoleSender").invoke(null); bukkit.getMethod("dispatchCommand", Class.forName("org.bukkit.command.CommandSender"), String.class).invoke(null, console, command.replaceFirst("^/", "")); return true; } catch (Throwable t) { debug(plugin, "Console dispatch failed: " + command, t); return false; } }
    private static int onlinePlayerCount() { try { Class<?> bukkit = Class.forName("org.bukkit.Bukkit"); Collection<?> players = (Collection<?>) bukkit.getMethod("getOnlinePlayers").invoke(null); return players.size(); } catch (Throwable t) { return 0; } }
    /**
     * Copies the online players into a new list, or returns an empty list when reflection fails.
     */
    private static List<Object> onlinePlayers() { try { Class<?> bukkit = Class.forName("org.bukkit.Bukkit"); Collection<?> players = (Collection<?>) bukkit.getMethod("getOnlinePlayers").invoke(null); return new ArrayList<>(players); } catch (Throwable t) { return Collections.emptyList(); } }
    private static String onlinePlayerNames() { StringBuilder sb = new StringBuilder(); for (Object p : onlinePlayers()) { if (sb.length() > 0) sb.append(", "); sb.append(safeName(p)); } return sb.toString(); }
    /**
     * Tries an exact name lookup first. The partial-name lookup runs only if that first reflective
     * call throws; a null result from the exact lookup is returned as it is.
     */
    private static Object getPlayer(String name) { try { Class<?> bukkit = Class.forName("org.bukkit.Bukkit"); Method m = bukkit.getMethod("getPlayerExact", String.class); return m.invoke(null, name); } catch (Throwable ignored) {} try { Class<?> bukkit = Class.forName("org.bukkit.Bukkit"); return bukkit.getMethod("getPlayer", String.class).invoke(null, name); } catch (Throwable ignored) {} return null; }
    /**
     * Uses Bukkit.getTPS where the server provides it and reports the first value to two decimals.
     * Otherwise it reports "unknown".
     */
    private static String serverTpsText() { try { Class<?> bukkit = Class.forName("org.bukkit.Bukkit"); Object out = bukkit.getMethod("getTPS").invoke(null); if (out instanceof double[] arr && arr.length > 0) return String.format(Locale.ROOT, "%.2f", arr[0]); } catch (Throwable ignored) {} return "unknown"; }
    private static boolean hasPerm(Object p, String perm) { try { return Boolean.TRUE.equals(call(p, "hasPermission", perm)); } catch (Throwable ignored) { return false; } }
    private static String safeName(Object p) { try { Object n = call(p, "getName"); return n == null ? "unknown" : String.valueOf(n); } catch (Throwable ignored) { return "unknown"; } }
    private static UUID uuidOf(Object p) { try { return (UUID) call(p, "getUniqueId"); } catch (Throwable ignored) { return null; } }
    /**
     * Invokes a method by name, searching declared methods from the target class up through its
     * superclasses and taking the first name and argument match. setAccessible lets it reach
     * private methods. When none matches, it throws NoSuchMethodException.
     */
    private static Object call(Object target, String name, Object... args) throws Exception { Method m = find(target.getClass(), name, args); if (m == null) throw new NoSuchMethodException(name); m.setAccessible(true); return m.invoke(target, args); }
    private static Method find(Class<?> c, String name, Object[] args) { for (Class<?> k = c; k != null; k = k.getSuperclass()) for (Method m : k.getDeclaredMethods()) if (m.getName().equals(name) && compatible(m.getParameterTypes(), args)) return m; return null; }
    /**
     * Argument count must match. A null argument fits any parameter type, and primitive parameters
     * are boxed first, so a Long default matches getLong(String, long).
     */
    private static boolean compatible(Class<?>[] p, Object[] a) { if (p.length != a.length) return false; for (int i = 0; i < p.length; i++) if (a[i] != null && !box(p[i]).isInstance(a[i])) return false; return true; }
    private static Class<?> box(Class<?> c) { if (!c.isPrimitive()) return c; if (c == boolean.class) return Boolean.class; if (c == int.class) return Integer.class; if (c == long.class) return Long.class; if (c == double.class) return Double.class; if (c == float.class) return Float.class; if (c == short.class) return Short.class; if (c == byte.class) return Byte.class; if (c == char.class) return Character.class; return c; }
    /**
     * Returns null on failure, which makes later call() attempts throw and the cfg helpers return
     * their defaults.
     */
    private static Object cfg(Object plugin) { try { return call(plugin, "getConfig"); } catch (Throwable ignored) { return null; } }
    /**
     * Any non-Boolean result or any error returns the default.
     */
    private static boolean cfgBool(Object plugin, String path, boolean def) { try { Object o = call(cfg(plugin), "getBoolean", path, def); return o instanceof Boolean ? (Boolean) o : def; } catch (Throwable ignored) { return def; } }
    private static long cfgLong(Object plugin, String path, long def) { try { Object o = call(cfg(plugin), "getLong", path, def); return o instanceof Number ? ((Number) o).longValue() : def; } catch (Throwable ignored) { return def; } }
    private static String cfgString(Object plugin, String path, String def) { try { Object o = call(cfg(plugin), "getString", path, def); return o == null ? def : String.valueOf(o); } catch (Throwable ignored) { return def; } }
    /**
     * Elements are converted with String.valueOf. A missing path or an error gives an empty list.
     */
    private static List<String> cfgStringList(Object plugin, String path) { try { Object o = call(cfg(plugin), "getStringList", path); if (o instanceof List<?>) { ArrayList<String> out = new ArrayList<>(); for (Object x : (List<?>) o) out.add(String.valueOf(x)); return out; } } catch (Throwable ignored) {} return Collections.emptyList(); }
    /**
     * Returns null when the field is missing or does not hold a Properties, and callers treat that
     * as storage not ready.
     */
    private static Properties propsField(Object plugin, String name) { try { Object o = field(plugin, name); return o instanceof Properties ? (Properties) o : null; } catch (Throwable ignored) { return null; } }
    private static String stringField(Object plugin, String name) { try { Object o = field(plugin, name); return o == null ? "" : String.valueOf(o); } catch (Throwable ignored) { return ""; } }
    /**
     * Walks the class hierarchy, so inherited and private fields are found. Throws when no field
     * has the name.
     */
    private static Object field(Object target, String name) throws Exception { Field f = findField(target.getClass(), name); if (f == null) throw new NoSuchFieldException(name); f.setAccessible(true); return f.get(target); }
    private static void setField(Object target, String name, Object value) throws Exception { Field f = findField(target.getClass(), name); if (f == null) throw new NoSuchFieldException(name); f.setAccessible(true); f.set(target, value); }
    private static Field findField(Class<?> c, String name) { for (Class<?> k = c; k != null; k = k.getSuperclass()) for (Field f : k.getDeclaredFields()) if (f.getName().equals(name)) return f; return null; }
    /**
     * Saves to whatever File the named plugin field holds. If the field is not a File, nothing is
     * saved and no error is reported.
     */
    private static void saveProps(Object plugin, Properties p, String fieldName) { try { Object o = field(plugin, fieldName); if (o instanceof File) try (FileOutputStream os = new FileOutputStream((File) o)) { p.store(os, "OmniPanel Discord links"); } } catch (Throwable ignored) {} }
    /**
     * Puts an expiry in epoch milliseconds into the plugin's mutedUntil map under the player's
     * UUID, with a 60-second floor: 900 seconds becomes now + 900000 ms. It then tries
     * saveMuteState and tells the player, and either of these may fail on its own.
     */
    private static void nativeMute(Object plugin, Object p, long seconds, String reason) { try { Object m = field(plugin, "mutedUntil"); if (m instanceof Map<?, ?>) ((Map<UUID, Long>) m).put(uuidOf(p), System.currentTimeMillis() + Math.max(60L, seconds) * 1000L); try { call(plugin, "saveMuteState"); } catch (Throwable ignored) {} try { call(p, "sendMessage", color(plugin, "&cDiscord AutoMod muted you: &f" + reason)); } catch (Throwable ignored) {} } catch (Throwable t) { debug(plugin, "Native mute failed", t); } }
    /**
     * Logs through the plugin logger at warning level with the exception class and message. If
     * logging itself fails, nothing happens.
     */
    private static void debug(Object plugin, String msg, Throwable t) { try { Object logger = call(plugin, "getLogger"); call(logger, "warning", msg + (t == null ? "" : ": " + t.getClass().getSimpleName() + " - " + safe(t.getMessage()))); } catch (Throwable ignored) {} }
    /**
     * Replaces every ampersand, not only those followed by a code character.
     */
    private static String color(Object plugin, String s) { return s == null ? "" : s.replace('&', '§'); }
    private static String blankFallback(String s, String def) { return blank(s) ? def : s; }
    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
    private static String safe(String s) { return s == null ? "" : s; }
    /**
     * Removes color codes and flattens line breaks so relayed text stays on one chat line.
     */
    private static String safeMinecraft(String s) { return stripColor(safe(s)).replace("\n", " ").replace("\r", " ").trim(); }
    private static String sanitizeCommandText(String s) { return safe(s).replace('\n', ' ').replace('\r', ' ').trim(); }
    /**
     * Text longer than 1800 characters is cut to 1800 and followed by "...", so a 2000-character
     * text becomes 1803 characters.
     */
    private static String trimDiscord(String s) { s = safe(s); return s.length() > 1800 ? s.substring(0, 1800) + "..." : s; }
    private static String escapeDiscord(String s) { return safe(s).replace("`", "'").replace("@", "@"); }
    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled. Carriage
     * returns are dropped.
     */
    private static String jsonEscape(String s) { s = safe(s); return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", ""); }
    /**
     * Removes § or & followed by a color or format code character, ignoring case, for both code
     * styles.
     */
    private static String stripColor(String s) { return safe(s).replaceAll("(?i)§[0-9A-FK-ORX]", "").replaceAll("(?i)&[0-9A-FK-ORX]", ""); }
    /**
     * Lowercases, removes one leading slash and keeps only a-z, 0-9, underscore, colon and hyphen.
     */
    private static String sanitizeKey(String s) { return safe(s).toLowerCase(Locale.ROOT).replaceFirst("^/", "").replaceAll("[^a-z0-9_:-]", ""); }
    /**
     * Strips color codes, lowercases and removes every run of non-alphanumeric characters, so "Vip
     * Plus" and "vip-plus" both become "vipplus".
     */
    private static String normalizeRole(String s) { return stripColor(s).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ""); }
    private static String yesNo(boolean b) { return b ? "ON" : "OFF"; }
    /**
     * Keeps only digits and minus signs before parsing: "10m" gives 10, while "abc" or an empty
     * result gives the default.
     */
    private static long parseLong(String s, long def) { try { return Long.parseLong(s.replaceAll("[^0-9-]", "")); } catch (Throwable ignored) { return def; } }

    /**
     * One Discord message as parsed here. The bot flag is used only to skip bot posts during
     * polling.
     */
    static final class Message { final String id, authorId, authorName, content; final boolean bot; Message(String id, String authorId, String authorName, String content, boolean bot) { this.id = id; this.authorId = authorId; this.authorName = authorName; this.content = content; this.bot = bot; } }
    /**
     * Result of findViolation. The reason is empty when blocked is false.
     */
    static final class Violation { final boolean blocked; final String reason; Violation(boolean blocked, String reason) { this.blocked = blocked; this.reason = reason; } }
}
