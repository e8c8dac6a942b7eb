/*
 * Filters which commands untrusted players see and may run, turns a hit with a "Ban Hammer" item
 * into a name ban plus kick, and serves a short gamemode command. Only the first call to register
 * with a non-null plugin does any work. It first invokes the register method of an earlier
 * stability class found by name, then listens for events, binds this instance to "gm" and writes
 * missing config defaults. The command-send filter and the preprocess check share isTrusted and
 * shouldHide: trusted players get extra labels and are never blocked, while others have labels
 * hidden or commands cancelled by the same rules. Most steps catch Throwable, so failures are
 * silent.
 */
package yt.kingez341.omnipanel;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 18.5.102 stability layer.
 *
 * It covers:
 * - command visibility fail-open for staff/OP/trusted permissions;
 * - WorldEdit family command exposure on command send;
 * - Ban Hammer real punishment;
 * - /gm and /gamemodefast;
 * - initial advanced moderation/cracked-system config defaults.
 */
public final class OmniPanelStability102 implements Listener, CommandExecutor, TabCompleter {

    /**
     * Set before any other work in register, so a later failure inside register cannot cause the
     * layer to run a second time.
     */
    private static volatile boolean registered;
    private final JavaPlugin plugin;
    /**
     * Maps each player UUID to the time, in milliseconds, of the last "not available" message, so
     * repeated blocked commands do not flood chat.
     */
    private final Map<UUID, Long> lastDeniedNotice = new ConcurrentHashMap<>();

    private OmniPanelStability102(JavaPlugin plugin) { this.plugin = plugin; }

    /**
     * Order matters: the earlier layer registers first, then this listener, then the executor
     * binding, then the config defaults. A failure in one step is logged or ignored and does not
     * stop the steps after it.
     */
    public static void register(JavaPlugin plugin) {
        if (plugin == null || registered) return;
        registered = true;

        // Registers the earlier stability layer first, if present.
        try {
            // Loaded by name and called through reflection, so if that class or its static
            // register(JavaPlugin) method is absent, the catch below ignores it and this layer
            // still loads.
            Class<?> stability100 = Class.forName("yt.kingez341.omnipanel.OmniPanelStability100");
            stability100.getDeclaredMethod("register", JavaPlugin.class).invoke(null, plugin);
        } catch (Throwable ignored) {}

        OmniPanelStability102 stability = new OmniPanelStability102(plugin);
        try { Bukkit.getPluginManager().registerEvents(stability, plugin); } catch (Throwable ex) { plugin.getLogger().warning("OmniPanel 18.5.102 listener register failed: " + ex.getMessage()); }
        // Only "gm" is bound here, although onCommand also recognises gamemodefast and the ban and
        // unban labels.
        stability.bind("gm");
        stability.ensureConfig();
        try { plugin.getLogger().info("OmniPanel 18.5.102 stability layer loaded: verifier-safe inventories, final command visibility, real ban hammer, advanced gm/banip/unban."); } catch (Throwable ignored) {}
    }

    private void bind(String label) {
        try {
            PluginCommand cmd = plugin.getCommand(label);
            if (cmd != null) { cmd.setExecutor(this); cmd.setTabCompleter(this); }
        } catch (Throwable ignored) {}
    }

    /**
     * def writes a value only where the path is missing, so values an admin has already edited
     * survive. saveConfig then persists any added defaults.
     */
    private void ensureConfig() {
        try {
            FileConfiguration c = plugin.getConfig();
            def(c, "command-visibility.final-fail-open-for-trusted", true);
            // Stored in config as a default, but isTrusted reads the TRUST_PERMS constant directly
            // rather than this config entry.
            def(c, "command-visibility.trusted-permissions", TRUST_PERMS);
            def(c, "command-visibility.worldedit-double-slash-support", true);
            def(c, "admin-tools.ban-hammer.real-bukkit-ban", true);
            def(c, "admin-tools.ban-hammer.default-reason", "Banned by OmniPanel Ban Hammer");
            def(c, "moderation.banip.combine-commands", true);
            def(c, "moderation.banip.resolve-online-player-ip", true);
            def(c, "moderation.banip.kick-online-matches", true);
            def(c, "cracked-system.advanced.bruteforce-protection", true);
            def(c, "cracked-system.advanced.ip-account-limit", 3);
            def(c, "cracked-system.advanced.vpn-warning", true);
            def(c, "automod.advanced.profile-cache", true);
            def(c, "automod.advanced.lightweight-mode", true);
            plugin.saveConfig();
        } catch (Throwable ignored) {}
    }

    private void def(FileConfiguration c, String path, Object value) { try { if (c != null && !c.contains(path)) c.set(path, value); } catch (Throwable ignored) {} }

    // ===== final command-send visibility + WorldEdit fail-open =====

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommandSend(PlayerCommandSendEvent event) {
        // Runs at MONITOR, after other listeners have shaped the list. Trusted players only gain
        // labels here, and untrusted players only lose them.
        try {
            Player p = event.getPlayer();
            Collection<String> cmds = event.getCommands();
            if (p == null || cmds == null) return;
            if (isTrusted(p)) {
                addTrustedCommands(cmds);
                return;
            }
            cmds.removeIf(cmd -> shouldHide(p, cmd));
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        try {
            Player p = event.getPlayer();
            String raw = event.getMessage();
            // Chat lines without a leading slash are ignored, and firstLabel strips every leading
            // slash, so "//wand now" is checked as "wand".
            if (p == null || raw == null || !raw.startsWith("/")) return;
            String label = normalize(firstLabel(raw));
            if (label.isEmpty()) return;
            // HIGHEST with ignoreCancelled = false lets this listener see events that lower
            // priorities cancelled. Trusted players are not blocked here, and a cancellation by an
            // earlier listener (a login or region check) stays.
            if (isTrusted(p)) return;
            if (shouldHide(p, label)) {
                event.setCancelled(true);
                long now = System.currentTimeMillis();
                Long last = lastDeniedNotice.get(p.getUniqueId());
                // The notice is throttled per player: a second blocked command within 2000 ms is
                // still cancelled, but no message is sent.
                if (last == null || now - last > 2000L) {
                    lastDeniedNotice.put(p.getUniqueId(), now);
                    p.sendMessage(color("&cThat command is not available to your rank."));
                }
            }
        } catch (Throwable ignored) {}
    }

    // ===== Ban Hammer real punishment =====

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBanHammerHit(EntityDamageByEntityEvent event) {
        // Runs even when another listener has already cancelled the hit, so a protected area does
        // not stop the hammer. The event is cancelled before the permission check, so a holder
        // without permission also deals no damage.
        try {
            Entity damager = event.getDamager();
            Entity entity = event.getEntity();
            if (!(damager instanceof Player) || !(entity instanceof Player)) return;
            Player admin = (Player) damager;
            Player target = (Player) entity;
            if (!isBanHammer(admin)) return;
            event.setCancelled(true);
            if (!hasAny(admin, "omnipanel.admintools.banhammer", "omnipanel.admintools.onetap", "omnipanel.admin")) {
                admin.sendMessage(color("&cYou do not have permission to use the Ban Hammer."));
                return;
            }
            String reason = cfg("admin-tools.ban-hammer.default-reason", "Banned by OmniPanel Ban Hammer");
            String actor = admin.getName();
            boolean banned = false;
            try {
                BanList list = Bukkit.getBanList(BanList.Type.NAME);
                // Calls addBan(target, reason, expires, source) through reflection with a null
                // expiry, which the Bukkit ban list treats as permanent. If the call throws for
                // any reason, banned stays false and the console fallback below runs.
                list.getClass().getMethod("addBan", String.class, String.class, Date.class, String.class).invoke(list, target.getName(), reason, null, actor);
                banned = true;
            } catch (Throwable ignored) {}
            if (!banned) {
                // The fallback sends "ban <name> <reason>" as the console, so the outcome depends
                // on whichever plugin owns /ban.
                try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "ban " + target.getName() + " " + reason); } catch (Throwable ignored) {}
            }
            // The kick happens after either ban path, even if both paths failed.
            try { target.kickPlayer(color("&c" + reason)); } catch (Throwable ignored) {}
            admin.sendMessage(color("&cBan Hammer used on &f" + target.getName() + "&c."));
        } catch (Throwable ignored) {}
    }

    private boolean isBanHammer(Player p) {
        try {
            // Reflection means a server API without getItemInMainHand lands in the outer catch and
            // treats the item as not a hammer.
            Object inventory = p.getClass().getMethod("getInventory").invoke(p);
            Object held = inventory.getClass().getMethod("getItemInMainHand").invoke(inventory);
            if (!(held instanceof ItemStack)) return false;
            ItemStack item = (ItemStack) held;
            if (!item.hasItemMeta()) return false;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return false;
            // Display name and lore are joined, colour codes are stripped and the text is
            // lower-cased. For example, "§cBan Hammer" becomes " ban hammer", which matches. Staff
            // Mode's "Ban Hammer V3" only opens Punishment X (OmniPanelPlugin), so it is left out.
            String text = "";
            try { if (meta.hasDisplayName()) text += " " + meta.getDisplayName(); } catch (Throwable ignored) {}
            // The lore list's toString gives a single bracketed string such as "[Line one, Line
            // two]", so a phrase split across lines does not match.
            try { if (meta.hasLore() && meta.getLore() != null) text += " " + meta.getLore().toString(); } catch (Throwable ignored) {}
            String plain = strip(text).toLowerCase(Locale.ROOT);
            return (plain.contains("ban hammer") || plain.contains("ban_hammer")) && !plain.contains("ban hammer v3");
        } catch (Throwable ignored) { return false; }
    }

    // ===== Command executor: gm/banip/unban =====

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Labels are lower-cased before the comparisons, so "/GM" and "/gm" take the same path.
        String l = normalize(label);
        if ("gm".equals(l) || "gamemodefast".equals(l)) { handleGm(sender, args); return true; }
        // The ban, tempban, IP-ban and pardon labels are all handed to CommandStabilityRuntime,
        // and its return value becomes this method's result.
        if ("ban".equals(l) || "tempban".equals(l) || "banip".equals(l) || "ban-ip".equals(l) || "ipban".equals(l) || "unban".equals(l) || "pardon".equals(l) || "pardonip".equals(l) || "pardon-ip".equals(l)) return CommandStabilityRuntime.handleStableCommand(plugin, sender, l, args);
        // Returning false makes Bukkit show the command's usage text.
        return false;
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        String l = normalize(label);
        // Suggestions are offered only for the first argument and are not filtered by what has
        // been typed so far.
        if (("gm".equals(l) || "gamemodefast".equals(l)) && args.length == 1) return Arrays.asList("survival","creative","adventure","spectator","s","c","a","sp","0","1","2","3");
        return Collections.emptyList();
    }

    private void handleGm(CommandSender sender, String[] args) {
        if (!hasAny(sender, "omnipanel.gm", "omnipanel.gamemode", "minecraft.command.gamemode", "bukkit.command.gamemode", "omnipanel.admin")) {
            sender.sendMessage(color("&cYou do not have permission to use /gm.")); return;
        }
        if (args == null || args.length < 1) { sender.sendMessage(color("&eUsage: &f/gm <0|1|2|3|s|c|a|sp> [player]")); return; }
        GameMode mode = parseGameMode(args[0]);
        if (mode == null) { sender.sendMessage(color("&cUnknown gamemode. Use 0/1/2/3, s/c/a/sp.")); return; }
        // Without a second argument the target is the sender. A console sender with one argument
        // therefore gets "Player not found."
        Player target = sender instanceof Player ? (Player) sender : null;
        if (args.length >= 2) {
            // minecraft.command.gamemode and omnipanel.admin pass both this check and the self
            // check, so either one lets a sender change other players' modes.
            if (!hasAny(sender, "omnipanel.gm.others", "minecraft.command.gamemode", "omnipanel.admin")) { sender.sendMessage(color("&cYou cannot change other players' gamemode.")); return; }
            target = Bukkit.getPlayerExact(args[1]);
        }
        if (target == null) { sender.sendMessage(color("&cPlayer not found.")); return; }
        try { target.setGameMode(mode); } catch (Throwable ex) { sender.sendMessage(color("&cFailed to set gamemode.")); return; }
        sender.sendMessage(color("&aGamemode set to &f" + mode.name().toLowerCase(Locale.ROOT) + " &afor &f" + target.getName() + "&a."));
    }

    private GameMode parseGameMode(String raw) {
        // Input is trimmed and lower-cased and then matched as a whole token: "SP" gives
        // SPECTATOR, while "4" or "surv" returns null.
        String l = normalize(raw);
        if (l.equals("0") || l.equals("s") || l.equals("survival")) return GameMode.SURVIVAL;
        if (l.equals("1") || l.equals("c") || l.equals("creative")) return GameMode.CREATIVE;
        if (l.equals("2") || l.equals("a") || l.equals("adventure")) return GameMode.ADVENTURE;
        if (l.equals("3") || l.equals("sp") || l.equals("spectator")) return GameMode.SPECTATOR;
        return null;
    }

    private void handleBanIp(CommandSender sender, String[] args) {
        if (!hasAny(sender, "omnipanel.banip", "minecraft.command.ban-ip", "bukkit.command.ban-ip", "omnipanel.admin")) {
            sender.sendMessage(color("&cYou do not have permission to use /banip.")); return;
        }
        if (args == null || args.length < 1) { sender.sendMessage(color("&eUsage: &f/banip <player|ip> [reason]")); return; }
        String raw = args[0];
        // Words after the first are joined as the reason, so "/banip Steve griefing spawn" gives
        // the reason "griefing spawn". With no extra words, the configured or built-in default is
        // used instead.
        String reason = join(args, 1, cfg("moderation.banip.default-reason", "IP banned by OmniPanel"));
        Player online = Bukkit.getPlayerExact(raw);
        // If raw exactly names an online player, it is replaced by that player's current host
        // address. Otherwise raw is sent to the IP ban list unchanged.
        String ip = raw;
        if (online != null) {
            try {
                InetSocketAddress addr = online.getAddress();
                if (addr != null && addr.getAddress() != null) ip = addr.getAddress().getHostAddress();
            } catch (Throwable ignored) {}
        }
        try {
            BanList list = Bukkit.getBanList(BanList.Type.IP);
            list.getClass().getMethod("addBan", String.class, String.class, Date.class, String.class).invoke(list, ip, reason, null, sender.getName());
            // Only an online match is kicked, and the kick runs only if addBan returned without
            // throwing.
            if (online != null) try { online.kickPlayer(color("&c" + reason)); } catch (Throwable ignored) {}
            sender.sendMessage(color("&cIP banned: &f" + ip + " &7(" + raw + ")"));
        } catch (Throwable ex) {
            sender.sendMessage(color("&cFailed to IP-ban target: " + ex.getClass().getSimpleName()));
        }
    }

    private void handleUnban(CommandSender sender, String[] args) {
        if (!hasAny(sender, "omnipanel.unban", "minecraft.command.pardon", "minecraft.command.pardon-ip", "bukkit.command.pardon", "omnipanel.admin")) {
            sender.sendMessage(color("&cYou do not have permission to use /unban.")); return;
        }
        if (args == null || args.length < 1) { sender.sendMessage(color("&eUsage: &f/unban <player|ip>")); return; }
        String raw = args[0];
        // The argument is pardoned from both the name list and the IP list. Each call has its own
        // try, so a failure on one list still lets the other run, and the reply says "attempted"
        // either way.
        try { Bukkit.getBanList(BanList.Type.NAME).pardon(raw); } catch (Throwable ignored) {}
        try { Bukkit.getBanList(BanList.Type.IP).pardon(raw); } catch (Throwable ignored) {}
        sender.sendMessage(color("&aUnban attempted for &f" + raw + "&a."));
    }

    // ===== visibility helpers =====

    private boolean shouldHide(Player p, String rawLabel) {
        // Unknown labels stay visible by default, and only the rules below hide a label.
        String label = normalize(rawLabel);
        if (label.isEmpty()) return false;
        if (PUBLIC.contains(label) || OMNI_ALLOWED.contains(label)) return false;
        // One leading slash is removed, and bare is the part after the first colon. For example,
        // "essentials:home" has the bare form "home", which is public and stays visible.
        String stripped = label.startsWith("/") ? label.substring(1) : label;
        String bare = stripped.contains(":") ? stripped.substring(stripped.indexOf(':') + 1) : stripped;
        if (PUBLIC.contains(bare) || OMNI_ALLOWED.contains(bare)) return false;
        // OmniPanel's own labels are the only ones that depend on the player's permissions. They
        // are hidden unless the player holds a view permission, and the op shortcut in hasAny also
        // shows them.
        if (stripped.startsWith("omnipanel:") || bare.equals("panel") || bare.equals("omni")) return !hasAny(p, OMNI_VIEW_PERMS.toArray(new String[0]));
        // Entries ending in ":" hide a whole namespace, so "worldedit:/wand" matches "worldedit:".
        // Other entries must equal the bare label exactly, so "bankick" is not caught by "ban".
        for (String pref : ADMIN_PREFIXES) if ((pref.endsWith(":") && stripped.startsWith(pref)) || bare.equals(pref)) return true;
        // This catches double-slash forms such as "//wand", which has the stripped and bare form
        // "/wand".
        return bare.startsWith("/");
    }

    private void addTrustedCommands(Collection<String> cmds) {
        try {
            // Adds both slash and plain forms of the WorldEdit labels, so the client's command
            // list shows them to trusted players.
            cmds.addAll(WORLDEDIT_LABELS);
            cmds.addAll(Arrays.asList("panel","omni","staffmode","staffchat","automod","gm","gamemodefast","banip","ban-ip","unban","pardon","pardonip","lp","luckperms","worldedit","worldguard","we","rg","region","plugins","pl","bukkit:plugins","paper:version","minecraft:gamemode"));
        } catch (Throwable ignored) {}
    }

    private boolean isTrusted(Player p) { return p != null && (p.isOp() || hasAny(p, TRUST_PERMS.toArray(new String[0]))); }

    /**
     * Operator status alone returns true. Each permission check is guarded separately, so a node
     * that throws is skipped and the next one is tried.
     */
    private boolean hasAny(CommandSender s, String... nodes) {
        if (s == null) return false;
        try { if (s.isOp()) return true; } catch (Throwable ignored) {}
        for (String n : nodes) { try { if (s.hasPermission(n)) return true; } catch (Throwable ignored) {} }
        return false;
    }

    /**
     * Returns def both when the path is missing and when reading the config throws.
     */
    private String cfg(String path, String def) { try { return plugin.getConfig().getString(path, def); } catch (Throwable ignored) { return def; } }
    /**
     * Strips all leading slashes and keeps the text up to the first space. For example, "/tp
     * Steve" gives "tp", and a line of only slashes gives "".
     */
    private static String firstLabel(String raw) { String s = raw.trim(); while (s.startsWith("/")) s = s.substring(1); int sp = s.indexOf(' '); return sp >= 0 ? s.substring(0, sp) : s; }
    /**
     * Uses the same slash stripping as firstLabel, then splits the remainder on runs of
     * whitespace. For example, "/msg  bob   hi" gives ["bob", "hi"], and "/spawn" gives an empty
     * array.
     */
    private static String[] splitArgs(String raw) { String s = raw.trim(); while (s.startsWith("/")) s = s.substring(1); int sp = s.indexOf(' '); if (sp < 0) return new String[0]; String rest = s.substring(sp+1).trim(); return rest.isEmpty() ? new String[0] : rest.split("\\s+"); }
    private static String normalize(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }
    /**
     * For ["Steve", "a", "b"] with start 1, the result is "a b". If there are no args past start,
     * or the joined text is blank, the fallback is returned.
     */
    private static String join(String[] args, int start, String fallback) { if (args == null || args.length <= start) return fallback; StringBuilder sb=new StringBuilder(); for(int i=start;i<args.length;i++){ if(i>start)sb.append(' '); sb.append(args[i]); } String s=sb.toString().trim(); return s.isEmpty()?fallback:s; }
    /**
     * Every "&" becomes a section sign, including any in a reason typed by a player.
     */
    private static String color(String s) { return s == null ? "" : s.replace('&','§'); }
    /**
     * Removes a section sign or "&" together with the single character after it, so "&cBan"
     * becomes "Ban" and "R&D" becomes "R".
     */
    private static String strip(String s) { return s == null ? "" : s.replaceAll("§.","").replaceAll("&.",""); }

    /**
     * Always visible, checked against both the full label and its bare form.
     */
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("help","?","spawn","rtp","randomteleport","tpa","tpahere","tpaccept","tpdeny","tpauto","home","homes","sethome","delhome","discord","youtube","rules","msg","tell","reply","r","pay","bal","balance","money","eco","warp","warps","kit","kits","login","register","logout","changepassword","resetpassword","verifyemail","disabled_statwindowx","disabled_lb","live"));
    private static final Set<String> OMNI_ALLOWED = new HashSet<>(Arrays.asList("home","homes","sethome","delhome","rtp","tpa","tpahere","tpaccept","tpdeny","tpauto","discord","youtube","login","register","logout","changepassword","resetpassword","disabled_statwindowx","disabled_lb","live"));
    private static final List<String> TRUST_PERMS = Arrays.asList("omnipanel.commands.viewall","omnipanel.commandvisibility.bypass","omnipanel.commandblock.bypass","omnipanel.admin","omnipanel.owner","minecraft.command.*","bukkit.command.*");
    private static final List<String> OMNI_VIEW_PERMS = Arrays.asList("omnipanel.view","omnipanel.use","omnipanel.panel","omnipanel.admin","omnipanel.lockbox.open","omnipanel.lockbox.*","omnipanel.section.*","omnipanel.playeractions.open","omnipanel.admintools.open","omnipanel.worldmanager.open");
    /**
     * Namespace entries end in ":", and every other entry is compared to the bare label as a whole
     * word.
     */
    private static final List<String> ADMIN_PREFIXES = Arrays.asList("bukkit:","paper:","spigot:","minecraft:","luckperms:","lp","luckperms","worldedit:","worldguard:","fawe:","we","worldedit","worldguard","region","rg","plugman","plugins","pl","version","ver","reload","restart","stop","op","deop","ban","banip","ban-ip","tempban","kick","mute","jail","freeze","vanish","sudo","panel","omni","staffmode","staffchat","case","timeline","trust","watch","automod","discordbridge","welcome","omnievent","eventsetup","gm","gamemodefast","unban","pardon","pardonip","pardon-ip","flyspeed","repairitems","heal","chatclear","mutechat");
    /**
     * Holds both slash and plain forms, and only addTrustedCommands uses this list, to expose
     * WorldEdit and region labels to trusted players.
     */
    private static final List<String> WORLDEDIT_LABELS = Arrays.asList("/wand","/pos1","/pos2","/set","/replace","/copy","/paste","/cut","/undo","/redo","/walls","/sphere","/cyl","wand","pos1","pos2","set","replace","copy","paste","cut","undo","redo","walls","sphere","cyl","worldedit","we","worldedit:wand","worldedit:/wand","worldguard","rg","region");
}
