package yt.kingez341.omnipanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLSocketFactory;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Listener;

/**
 * Command/security runtime for OmniPanel.
 *
 * It makes /plugins safe-by-default and supports private email password-reset codes for
 * cracked-login users; reset codes are only compared by their hash.
 * /plugins does not auto-interrogate LuckPerms permission nodes or print suggested permissions.
 */
public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {
    /**
     * One SecureRandom serves reset codes and salts.
     */
    private static final SecureRandom EMAIL_RANDOM;

    private enum BanMode { PERMANENT, TEMPORARY, IP }
    /**
     * millis is used only when permanent is false.
     */
    private static final class TempBanParse { final boolean permanent; final long millis; final String reason; TempBanParse(boolean permanent, long millis, String reason) { this.permanent=permanent; this.millis=millis; this.reason=reason; } }

    private static boolean handleLoginReset(Object plugin, Object sender, String[] args) {
        try {
            // The reset applies to the sender's own name, so console senders are refused.
            if (!isPlayer(sender)) { send(sender, "&cOnly the account owner can use /loginreset in-game."); return true; }
            if (args == null || args.length < 2) { send(sender, "&eUse: &f/loginreset <code> <newPassword> [newPassword]"); return true; }
            // The third argument is an optional confirmation and is compared only when given.
            if (args.length >= 3 && !args[1].equals(args[2])) { send(sender, "&cNew passwords do not match."); return true; }
            if (!strongPassword(plugin, args[1])) { send(sender, "&cUse a stronger password: uppercase, lowercase, number, and symbol are recommended."); return true; }
            // Property keys use the lowercased player name.
            String player = lower(name(sender));
            File file = new File(dataFolder(plugin), "cracked-login-users.properties");
            Properties props = loadProps(file);
            String storedCode = props.getProperty(player + ".reset-code", "");
            long expiry = parseLong(props.getProperty(player + ".reset-code-expires", "0"), 0L);
            // A missing expiry parses as 0, so a code without an expiry counts as expired.
            if (storedCode.isBlank() || expiry < System.currentTimeMillis()) { send(sender, "&cNo active reset code. Use &f/loginrecover <player> <email>&c first."); return true; }
            // Only the SHA-256 Base64 of a reset code is stored, so the typed code is hashed and
            // then compared in constant time.
            if (!constantEquals(storedCode, sha256(args[0]))) { send(sender, "&cWrong reset code."); return true; }
            // Each reset gets a new salt, so the new hash never reuses the old salt.
            String salt = newSalt();
            props.setProperty(player + ".salt", salt);
            props.setProperty(player + ".hash", passwordHash(plugin, args[1], salt));
            // The code and its expiry are removed in the same save as the new hash, so each code
            // works once.
            props.remove(player + ".reset-code");
            props.remove(player + ".reset-code-expires");
            props.setProperty(player + ".last-password-reset", String.valueOf(System.currentTimeMillis()));
            saveProps(props, file);
            send(sender, "&aPassword reset. Use &f/login <newPassword>&a now.");
            return true;
        } catch (Throwable ignored) { send(sender, "&cCould not reset password safely."); return true; }
    }

    private static boolean validEmail(String email) {
        if (email == null) return false;
        String s = email.trim().toLowerCase(Locale.ROOT);
        return s.length() >= 6 && s.length() <= 120 && s.matches("^[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}$");
    }

    private static String newCode(int len) {
        // This alphabet has 32 characters with I, O, 0 and 1 left out; codes are always at least 4
        // characters.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.max(4, len); i++) out.append(chars.charAt(EMAIL_RANDOM.nextInt(chars.length()))); return out.toString();
    }
    /**
     * 18 bytes encode to exactly 24 Base64 characters with no padding.
     */
    private static String newSalt() { byte[] b = new byte[18]; EMAIL_RANDOM.nextBytes(b); return Base64.getEncoder().encodeToString(b); }
    private static String sha256(String value) throws Exception { MessageDigest md = MessageDigest.getInstance("SHA-256"); return Base64.getEncoder().encodeToString(md.digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8))); }
    /**
     * A null on either side is never equal; isEqual's timing does not depend on where the bytes
     * differ.
     */
    private static boolean constantEquals(String a, String b) { if (a == null || b == null) return false; return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8)); }
    private static boolean strongPassword(Object plugin, String password) {
        if (password == null) return false;
        // Length never goes below 6 even if the config asks for less.
        int minLen = Math.max(6, configInt(plugin, "cracked-login.min-password-length", 6));
        if (password.length() < minLen) return false;
        // Complexity is off by default, so only length is checked.
        if (!configBool(plugin, "cracked-login.security.enforce-complexity", false)) return true;
        // Four classes: lowercase, uppercase, digit, anything else. For example, "Abc123" counts
        // 3.
        int classes = 0; if (password.matches(".*[a-z].*")) classes++; if (password.matches(".*[A-Z].*")) classes++; if (password.matches(".*[0-9].*")) classes++; if (password.matches(".*[^a-zA-Z0-9].*")) classes++;
        // The required class count is at least 1 and defaults to 2.
        return classes >= Math.max(1, configInt(plugin, "cracked-login.security.password-min-classes", 2));
    }
    private static String passwordHash(Object plugin, String password, String saltBase64) throws Exception {
        byte[] salt = Base64.getDecoder().decode(saltBase64);
        // Iterations never drop below 60000 (default 210000); a 256-bit key encodes to 44 Base64
        // characters.
        int iterations = Math.max(60000, configInt(plugin, "cracked-login.password-hash-iterations", 210000));
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(hash);
    }

    private static boolean sendEmail(Object plugin, String to, String subject, String body) {
        if (!configBool(plugin, "cracked-login.email.smtp.enabled", false)) return false;
        String host = configString(plugin, "cracked-login.email.smtp.host", "");
        int port = configInt(plugin, "cracked-login.email.smtp.port", 587);
        String username = configString(plugin, "cracked-login.email.smtp.username", "");
        String password = configString(plugin, "cracked-login.email.smtp.password", "");
        String from = configString(plugin, "cracked-login.email.smtp.from", username);
        boolean ssl = configBool(plugin, "cracked-login.email.smtp.ssl", false);
        boolean startTls = configBool(plugin, "cracked-login.email.smtp.starttls", true);
        // A blank host or sender returns false without connecting; the sender defaults to the
        // username.
        if (host.isBlank() || from.isBlank()) return false;
        try {
            // The ssl flag means TLS from the first byte; STARTTLS is only tried on a plain
            // socket, so setting both never upgrades twice.
            Socket socket = ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
            // The read timeout never drops below 3000 ms.
            socket.setSoTimeout(Math.max(3000, configInt(plugin, "cracked-login.email.smtp.timeout-ms", 8000)));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            // The server greeting is read before EHLO, keeping each command paired with its own
            // reply.
            smtpRead(in); smtpLine(out, in, "EHLO omnipanel.local");
            if (startTls && !ssl) {
                smtpLine(out, in, "STARTTLS");
                // The TLS socket wraps the open connection (autoClose true), so the reader and
                // writer must be rebuilt over its streams, and SMTP needs a fresh EHLO after
                // STARTTLS.
                Socket tls = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
                socket = tls; in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)); out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                smtpLine(out, in, "EHLO omnipanel.local");
            }
            // AUTH LOGIN runs only when a username is set, sending the Base64 username and then
            // the Base64 password as separate lines.
            if (!username.isBlank()) {
                smtpLine(out, in, "AUTH LOGIN");
                smtpLine(out, in, Base64.getEncoder().encodeToString(username.getBytes(StandardCharsets.UTF_8)));
                smtpLine(out, in, Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
            }
            smtpLine(out, in, "MAIL FROM:<" + from + ">"); smtpLine(out, in, "RCPT TO:<" + to + ">"); smtpLine(out, in, "DATA");
            // Newlines in the subject become spaces so it stays one header line; CRs are stripped
            // from the body, and a lone "." line ends DATA.
            out.print("From: " + from + "\r\n"); out.print("To: " + to + "\r\n"); out.print("Subject: " + subject.replace('\n',' ') + "\r\n"); out.print("Content-Type: text/plain; charset=UTF-8\r\n\r\n"); out.print(body.replace("\r", "") + "\r\n.\r\n"); out.flush(); smtpRead(in);
            out.print("QUIT\r\n"); out.flush(); try { socket.close(); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable first) {
            // Any failure is audited with its class and message and reported as false.
            try { audit(plugin, "[CrackedLogin] SMTP email failed: " + first.getClass().getSimpleName() + ": " + first.getMessage()); } catch (Throwable ignored) {}
            return false;
        }
    }
    private static void smtpLine(PrintWriter out, BufferedReader in, String line) throws IOException { out.print(line + "\r\n"); out.flush(); smtpRead(in); }
    // Reads one SMTP reply; "xyz-" lines are continuations of a multi-line reply.
    private static String smtpRead(BufferedReader in) throws IOException { StringBuilder sb = new StringBuilder(); String line; while ((line = in.readLine()) != null) { sb.append(line).append('\n'); if (line.length() >= 4 && line.charAt(3)=='-') continue; break; } return sb.toString(); }

    private static void auditLuckPermsPermissions(Object plugin) {
        try {
            // The audit is on by default, but detection logging is off by default, so it stays
            // silent.
            if (!configBool(plugin, "command-visibility.luckperms-audit.enabled", true)) return;
            Object server = call(plugin, "getServer");
            Object pm = call(server, "getPluginManager");
            Object luckPerms = null;
            // A failed lookup is treated the same as LuckPerms not being installed.
            try { luckPerms = call(pm, "getPlugin", "LuckPerms"); } catch (Throwable ignored) {}
            if (luckPerms == null) {
                if (configBool(plugin, "command-visibility.luckperms-audit.log-detection", false)) audit(plugin, "[Permission Audit] LuckPerms was not detected. Rank sync features need LuckPerms.");
                return;
            }
            if (configBool(plugin, "command-visibility.luckperms-audit.log-detection", false)) audit(plugin, "[Permission Audit] LuckPerms detected. Permission audit is quiet by default; no suggestion nodes are printed.");
        } catch (Throwable failure) { try { audit(plugin, "[Permission Audit] Failed safely: " + failure.getClass().getSimpleName()); } catch (Throwable ignored) {} }
    }

    private static boolean handlePluginList(Object plugin, Object sender, String[] args) {
        try {
            boolean full = hasPermission(sender, "omnipanel.plugins.viewall", "omnipanel.admin", "omnipanel.*");
            boolean safeAllowed = full || hasPermission(sender, "omnipanel.plugins.view", "omnipanel.commandvisibility.plugins", "omnipanel.view", "omnipanel.use");
            // Senders with no view permission still get the safe list while public-safe-list is
            // true, which is the default.
            if (!safeAllowed && !configBool(plugin, "command-visibility.plugin-list.public-safe-list", true)) { send(sender, "&cThat command is not available to your rank."); return true; }
            List<String> names = collectPluginNames(plugin, full);
            String mode = full ? "full" : "safe";
            send(sender, "&6Plugins &8(&f" + names.size() + "&8, &7" + mode + " view&8): &a" + String.join("&7, &a", names));
            if (!full) send(sender, "&7Only approved public plugins are shown. Staff with &fomnipanel.plugins.viewall &7can see all plugins.");
            return true;
        } catch (Throwable t) { send(sender, "&cCould not read the plugin list safely."); return true; }
    }
    private static List<String> tabPlugins(Object plugin, Object sender, String[] args) {
        // "all" is offered only to full viewers; completion matches the last argument.
        ArrayList<String> out = new ArrayList<String>(); if (hasPermission(sender, "omnipanel.plugins.viewall", "omnipanel.admin", "omnipanel.*")) out.add("all"); out.add("safe"); out.add("public"); return starts(args == null || args.length == 0 ? "" : args[args.length-1], out);
    }
    private static List<String> collectPluginNames(Object plugin, boolean full) {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        if (!full) {
            // The safe list comes only from config and is not checked against installed plugins.
            names.addAll(configStringList(plugin, "command-visibility.plugin-list.visible-plugins", Arrays.asList("OmniPanel", "ServerixCloud", "Ecomay", "ExampleCreator Combined")));
        } else {
            try {
                Object server = call(plugin, "getServer");
                Object pm = call(server, "getPluginManager");
                Object plugins = call(pm, "getPlugins");
                // getPlugins may return an array or a collection; blank names are skipped and the
                // set drops duplicates.
                if (plugins != null && plugins.getClass().isArray()) for (int i=0;i<Array.getLength(plugins);i++) { Object p = Array.get(plugins,i); if (p != null) { String n = String.valueOf(call(p,"getName")); if(!n.isBlank()) names.add(n); } }
                else if (plugins instanceof Collection) for (Object p : (Collection<?>) plugins) { if (p != null) { String n = String.valueOf(call(p,"getName")); if(!n.isBlank()) names.add(n); } }
            } catch (Throwable ignored) { names.addAll(configStringList(plugin, "command-visibility.plugin-list.visible-plugins", Arrays.asList("OmniPanel"))); }
        }
        // The result is never empty.
        if (names.isEmpty()) names.add("OmniPanel");
        // Sorting case-insensitively replaces insertion order.
        ArrayList<String> sorted = new ArrayList<String>(names); Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER); return sorted;
    }

    private static boolean handleBanCommand(Object plugin, Object sender, String[] args, boolean temporary) throws Exception {
        String base = temporary ? "omnipanel.tempban" : "omnipanel.ban";
        // Console skips this check; players need the base node or one of the broader ones.
        if (isPlayer(sender) && !hasPermission(sender, base, "omnipanel.ban", "omnipanel.punish", "omnipanel.moderation.ban", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Missing &f" + base + "&7."); return true;
        }
        if (args.length < 1) {
            if (isPlayer(sender)) return openBanTargetGui(plugin, sender, temporary ? BanMode.TEMPORARY : BanMode.PERMANENT, 0);
            if (temporary) send(sender, "&eUse: &f/tempban <player> <duration> [reason]"); else send(sender, "&eUse: &f/ban <player> [reason]");
            return true;
        }
        String target = cleanPlayerArg(args[0]);
        // IP-looking targets are refused here and sent to /banip.
        if (target.isEmpty() || isIp(target)) { send(sender, "&cInvalid player name. &7Use &f/banip <ip|onlinePlayer> [reason] &7for IP bans."); return true; }
        // Protection is checked before any GUI opens, so protected names never reach the ban
        // screens.
        if (isFreshBanProtected(plugin, target)) {
            send(sender, configString(plugin, "security.ban-protection.message", "&cThat player is protected by OmniPanel staff-rank protection and cannot be banned in-game."));
            return true;
        }
        if (isPlayer(sender) && !temporary && args.length == 1) return openBanReasonGui(plugin, sender, BanMode.PERMANENT, target, "perm");
        if (isPlayer(sender) && temporary && args.length == 1) return openBanDurationGui(plugin, sender, target);
        // The reason GUI opens only for a duration that parses above zero; a bad duration falls
        // through to the text path and its error.
        if (isPlayer(sender) && temporary && args.length == 2 && durationToMillis(args[1]) > 0L) return openBanReasonGui(plugin, sender, BanMode.TEMPORARY, target, args[1]);
        long expires = 0L; boolean tempMode = temporary; String reason;
        if (temporary) {
            if (args.length < 2) { send(sender, "&eUse: &f/tempban <player> <duration> [reason]"); return true; }
            long dur = durationToMillis(args[1]); if (dur <= 0L) { send(sender, "&cInvalid duration. &7Examples: &f30m, 6h, 1d, 7d, 30d&7."); return true; }
            expires = safeExpiry(dur); reason = args.length >= 3 ? joinFrom(args, 2) : "Temporarily banned by staff";
        } else {
            // /ban with extra arguments may still parse a duration, so a permanent command can end
            // up as a timed ban.
            TempBanParse parsed = args.length >= 2 ? parseTempBanArgs(args) : null; tempMode = parsed != null && !parsed.permanent;
            if (parsed != null) { expires = parsed.permanent ? 0L : safeExpiry(parsed.millis); reason = parsed.reason != null && !parsed.reason.isBlank() ? parsed.reason : (tempMode ? "Temporarily banned by staff" : "Banned by staff"); }
            else reason = args.length >= 2 ? joinFrom(args, 1) : "Banned by staff";
        }
        return applyUnifiedBan(plugin, sender, target, expires, tempMode, reason);
    }

    private static boolean applyUnifiedBan(Object plugin, Object sender, String target, long expires, boolean temporary, String reason) throws Exception {
        String issuer = name(sender);
        // The native write is attempted first for every ban, timed or permanent.
        boolean nativeSaved = nativeNameBan(target, reason, issuer, expires);
        // Permanent bans are also sent through the vanilla /ban command; timed bans rely on the native backend only.
        boolean vanillaDispatched = false;
        if (!temporary) {
            vanillaDispatched = dispatch("minecraft:ban " + quoteCommandArg(target) + " " + reason);
        }
        // Vanilla /ban cannot carry an expiry, so a timed ban counts only when the native write
        // succeeded.
        if (!nativeSaved && temporary) { send(sender, "&cThe timed ban could not be written to Minecraft's ban database. &7No fake success was recorded."); return true; }
        if (!nativeSaved && !vanillaDispatched) { send(sender, "&cThe ban could not be written to Minecraft's ban database. &7No fake success was recorded."); return true; }
        // The record is saved and the target kicked only after at least one backend accepted the
        // ban.
        saveBanRecord(plugin, target, reason, issuer, expires, temporary ? "tempban" : "ban");
        kickIfOnline(target, temporary ? "&cYou are temporarily banned.\n&7" + reason : "&cYou are banned.\n&7" + reason);
        send(sender, (temporary ? "&aTemporarily banned " : "&aBanned ") + "&f" + target + " &athrough the unified Minecraft ban backend for: &f" + reason);
        return true;
    }

    private static boolean handleIpBanCommand(Object plugin, Object sender, String[] args) throws Exception {
        if (isPlayer(sender) && !hasPermission(sender, "omnipanel.banip", "omnipanel.punish", "omnipanel.moderation.banip", "omnipanel.admin", "omnipanel.*")) { send(sender, "&cNo permission. &7Missing &fomnipanel.banip&7."); return true; }
        if (args.length < 1) { if (isPlayer(sender)) return openBanTargetGui(plugin, sender, BanMode.IP, 0); send(sender, "&eUse: &f/banip <ip|player> [reason]"); return true; }
        String value = cleanPlayerArg(args[0]); String reason = args.length >= 2 ? joinFrom(args, 1) : "IP banned by staff";
        // A non-IP value is resolved to the player's known IP.
        String ip = isIp(value) ? value : knownPlayerIp(plugin, value);
        if (ip == null || ip.isEmpty()) {
            send(sender, "&cNo known IP was found for &f" + value + "&c. &7Use &f/banip <ip> [reason]&7 after confirming the address.");
            return true;
        }
        // Validation runs after resolution, so a stored IP is checked too.
        if (!validIp(ip)) { send(sender, "&cInvalid IP address: &f" + ip); return true; }
        String issuer = name(sender);
        boolean nativeIpSaved = nativeIpBan(ip, reason, issuer);
        // Both the native write and vanilla /ban-ip are tried; either one succeeding counts as
        // banned.
        boolean dispatched = dispatch("minecraft:ban-ip " + ip + " " + reason);
        if (!nativeIpSaved && !dispatched) { send(sender, "&cThe IP ban could not be written to Minecraft's IP ban database. &7No fake success was recorded."); return true; }
        // Kicks happen before the records are saved.
        int kicked = kickIp(ip, "&cYour IP is banned.\n&7" + reason);
        saveIpBanRecord(plugin, value, ip, reason, issuer, "banip");
        saveAutoBanRecord(plugin, ip, reason, issuer);
        send(sender, "&aIP banned &f" + ip + " &athrough the unified Minecraft + OmniPanel AutoBan backend. &7Kicked: &f" + kicked + "&7. Reason: &f" + reason);
        return true;
    }

    private static boolean applyUnifiedIpBan(Object plugin, Object sender, String value, String reason) throws Exception {
        String ip = isIp(value) ? value : knownPlayerIp(plugin, value);
        if (!validIp(ip)) { send(sender, "&cNo known IP was found for &f" + value + "&c. &7Ban the player while online or use /banip <ip>."); return true; }
        // This re-enters handleIpBanCommand with the resolved IP as args[0] and the whole reason
        // as args[1], so the permission check and IP validation run again there.
        return handleIpBanCommand(plugin, sender, new String[]{ip, reason});
    }

}
