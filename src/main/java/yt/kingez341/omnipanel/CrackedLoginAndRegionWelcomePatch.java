/*
 * Binds the cracked-login commands to one executor and sends welcome messages on join and on
 * entering a region. rebindCommands looks up the OmniPanel plugin, makes this instance the
 * executor of every listed command the plugin declares, and registers it as a listener. onCommand
 * sends the first four names to own, which needs a Player, and the rest to staff. Both paths load
 * the properties store, change it through setPassword or check it through matches, and save it.
 * onJoin and onMove both end in welcome, where text picks a region's own string before the global
 * one.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Start-up step "CRACK command binding"; takes no plugin argument and finds OmniPanel itself. It binds
 * the cracked-login commands last, on the account store the email, recovery and reset commands of
 * CommandStabilityRuntime use (cracked-login-users.properties, keys "<lower name>.hash/.salt", the same
 * PBKDF2 hash), and sends the welcome on join and on entering a region as the region-welcome keys of the
 * /welcome editor say. A login lasts until logout or quit and is held in memory only.
 */
final class CrackedLoginAndRegionWelcomePatch implements CommandExecutor, Listener {
    /** The first four are a player's own; the rest are staff commands. */
    private static final List<String> COMMANDS = List.of("login", "register", "changepassword", "logout", "forcelogin", "forceregister", "authstatus", "resetpassword");
    /**
     * Keyed by UUID, while the account store is keyed by lower-cased name; login, register,
     * changepassword and forcelogin add entries, and logout and onQuit remove them.
     */
    private static final Set<UUID> LOGGED_IN = ConcurrentHashMap.newKeySet();
    private final JavaPlugin plugin;

    private CrackedLoginAndRegionWelcomePatch(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    static void rebindCommands() {
        // Does nothing when no plugin named OmniPanel is loaded or it is not a JavaPlugin; names
        // the plugin does not declare are skipped.
        if (!(Bukkit.getPluginManager().getPlugin("OmniPanel") instanceof JavaPlugin plugin)) return;
        CrackedLoginAndRegionWelcomePatch patch = new CrackedLoginAndRegionWelcomePatch(plugin);
        for (String name : COMMANDS) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) command.setExecutor(patch);
        }
        Bukkit.getPluginManager().registerEvents(patch, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName();
        try {
            // The command's registered name, not the typed label, picks the path, so an alias
            // behaves as its main name.
            if (COMMANDS.indexOf(name) < 4) {
                if (!(sender instanceof Player player)) { msg(sender, "&cOnly players can use /" + label + "."); return true; }
                own(player, name, args);
            } else {
                staff(sender, name, args);
            }
        } catch (Exception e) {
            // Any exception, from hashing or file access for example, becomes this message; true
            // is returned in every case, so Bukkit never prints the usage text.
            msg(sender, "&cCould not handle /" + label + " safely.");
        }
        return true;
    }

    private void own(Player player, String command, String[] args) throws Exception {
        File file = usersFile();
        Properties users = CommandStabilityRuntime.loadProps(file);
        String key = player.getName().toLowerCase(Locale.ROOT);
        // Both hash and salt must exist; an entry with only one of them counts as unregistered,
        // and /register may write over it.
        boolean registered = users.getProperty(key + ".hash") != null && users.getProperty(key + ".salt") != null;
        if ("logout".equals(command)) {
            // Logout needs no password and works for unregistered players; the result of remove
            // tells whether they were logged in.
            msg(player, LOGGED_IN.remove(player.getUniqueId()) ? "&aYou are logged out." : "&cYou are not logged in.");
            return;
        }
        if (!"register".equals(command) && !registered) { msg(player, "&cYou are not registered. &7Use &f/register <password> <password>&7."); return; }
        if ("register".equals(command)) {
            if (registered) { msg(player, "&cYou are already registered. &7Use &f/login <password>&7."); return; }
            // One password is enough; a second one must equal the first, and any arguments after
            // that are ignored.
            if (args.length < 1 || (args.length >= 2 && !args[0].equals(args[1]))) { msg(player, "&eUse: &f/register <password> <password>"); return; }
            if (!setPassword(users, key, player.getName(), args[0], player)) return;
        } else if ("login".equals(command)) {
            if (args.length < 1) { msg(player, "&eUse: &f/login <password>"); return; }
            if (!matches(users, key, args[0])) { msg(player, "&cWrong password."); return; }
        } else {
            // "/changepassword a b" and "/changepassword a b b" pass, "/changepassword a b c"
            // shows the usage.
            if (args.length < 2 || (args.length >= 3 && !args[1].equals(args[2]))) { msg(player, "&eUse: &f/changepassword <oldPassword> <newPassword> [newPassword]"); return; }
            if (!matches(users, key, args[0])) { msg(player, "&cWrong password."); return; }
            if (!setPassword(users, key, player.getName(), args[1], player)) return;
        }
        // This point is reached only after a check has passed, so a failed attempt never writes
        // the file; a plain login still writes it because of last-ip.
        if (player.getAddress() != null) users.setProperty(key + ".last-ip", player.getAddress().getAddress().getHostAddress());
        CommandStabilityRuntime.saveProps(users, file);
        // Register and changepassword also log the player in.
        LOGGED_IN.add(player.getUniqueId());
        msg(player, "changepassword".equals(command) ? "&aPassword changed." : "&aYou are logged in.");
    }

    /** forcelogin and forceregister and authstatus need omnipanel.admin; resetpassword also takes omnipanel.crackedlogin.reset. */
    private void staff(CommandSender sender, String command, String[] args) throws Exception {
        boolean reset = "resetpassword".equals(command);
        // The reset node alone unlocks only resetpassword; omnipanel.* passes for every staff
        // command, as omnipanel.admin does.
        if (!sender.hasPermission("omnipanel.admin") && !sender.hasPermission("omnipanel.*") && !(reset && sender.hasPermission("omnipanel.crackedlogin.reset"))) { msg(sender, "&cNo permission."); return; }
        // forceregister and resetpassword need a name and a password, the others a name only;
        // extra arguments are ignored.
        int needed = "forceregister".equals(command) || reset ? 2 : 1;
        if (args.length < needed) { msg(sender, "&eUse: &f/" + command + " <player>" + (needed == 2 ? " <password>" : "")); return; }
        File file = usersFile();
        Properties users = CommandStabilityRuntime.loadProps(file);
        // The account is looked up by the typed name, so the target may be offline; getPlayerExact
        // only tells whether they are online now.
        String key = args[0].toLowerCase(Locale.ROOT);
        boolean registered = users.getProperty(key + ".hash") != null && users.getProperty(key + ".salt") != null;
        Player target = Bukkit.getPlayerExact(args[0]);
        if ("authstatus".equals(command)) {
            String email = users.getProperty(key + ".email", "");
            // The verified flag is shown only when an email is stored.
            msg(sender, "&6" + args[0] + "&7: registered &f" + (registered ? "yes" : "no") + "&7, logged in &f" + (target != null && LOGGED_IN.contains(target.getUniqueId()) ? "yes" : "no")
                    + "&7, email &f" + (email.isBlank() ? "none" : email + (Boolean.parseBoolean(users.getProperty(key + ".email-verified", "false")) ? " (verified)" : " (not verified)")));
        } else if ("forcelogin".equals(command)) {
            // The target must be online, because logins are held by UUID.
            if (target == null || !registered) { msg(sender, "&c" + args[0] + " is not online and registered."); return; }
            LOGGED_IN.add(target.getUniqueId());
            msg(target, "&aYou were logged in by staff.");
            msg(sender, "&aLogged in &f" + target.getName() + "&a.");
        } else {
            // One check serves both commands: forceregister needs an unregistered name,
            // resetpassword a registered one.
            if (registered != reset) { msg(sender, "&c" + args[0] + (reset ? " is not registered." : " is already registered.")); return; }
            // The stored name is the online player's exact name if they are online, else the typed
            // name; a reset leaves an online target's login state as it was.
            if (!setPassword(users, key, target != null ? target.getName() : args[0], args[1], sender)) return;
            CommandStabilityRuntime.saveProps(users, file);
            msg(sender, "&aPassword " + (reset ? "reset" : "registered") + " for &f" + args[0] + "&a.");
        }
    }

    /** A new salt with every password, as /loginreset does. */
    private boolean setPassword(Properties users, String key, String name, String password, CommandSender sender) throws Exception {
        // The number in the hint is the configured minimum raised to at least 6; whether the
        // password passes is decided by CommandStabilityRuntime.strongPassword.
        if (!CommandStabilityRuntime.strongPassword(plugin, password)) { msg(sender, "&cThat password is too weak. &7Use at least " + Math.max(6, plugin.getConfig().getInt("cracked-login.min-password-length", 6)) + " characters."); return false; }
        String salt = CommandStabilityRuntime.newSalt();
        // Nothing is saved here; each caller writes the file after a true result.
        users.setProperty(key + ".name", name);
        users.setProperty(key + ".salt", salt);
        users.setProperty(key + ".hash", CommandStabilityRuntime.passwordHash(plugin, password, salt));
        return true;
    }

    private boolean matches(Properties users, String key, String password) throws Exception {
        // Hashes the attempt with the stored salt and compares the result through constantEquals;
        // both callers return earlier for unregistered names, so hash and salt exist here.
        return CommandStabilityRuntime.constantEquals(users.getProperty(key + ".hash"), CommandStabilityRuntime.passwordHash(plugin, password, users.getProperty(key + ".salt")));
    }

    private File usersFile() {
        return new File(plugin.getDataFolder(), "cracked-login-users.properties");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Every rejoin therefore starts logged out.
        LOGGED_IN.remove(event.getPlayer().getUniqueId());
    }

    /**
     * The join welcome uses the global keys the editor's preview of "global" reads, less
     * "region-welcome.title" and ".actionbar", which are sections there (title.enabled, ...).
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        FileConfiguration config = plugin.getConfig();
        // Both the master switch and on-join must be on; with no base only global texts are used,
        // and {region} becomes "server".
        if (config.getBoolean("region-welcome.enabled", true) && config.getBoolean("region-welcome.on-join", true)) welcome(event.getPlayer(), null, "server");
    }

    /** Entering a region from outside it or from another sends that region's welcome, unless its welcome_enabled flag is off. */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Regions are looked up through OmniPanelPlugin only, so under any other plugin class
        // moves are ignored.
        if (event.getTo() == null || !(plugin instanceof OmniPanelPlugin omni)) return;
        OmniPanelPlugin.Region region = omni.findTopRegion(event.getTo()), before = omni.findTopRegion(event.getFrom());
        FileConfiguration config = plugin.getConfig();
        // Sends nothing when the player stays in the same top region or moves to no region; moving
        // from region A straight into region B sends B's welcome.
        if (region == null || before != null && before.key.equals(region.key) || !config.getBoolean("region-welcome.enabled", true)
                || !config.getBoolean("region-welcome.on-enter", true) || !Core159Support.shouldShowRegionWelcome(plugin, event.getPlayer(), region.key)) return;
        // The key is cleaned as in Core159Support.welcomePath, so texts and flag share one key:
        // "Spawn Area!" becomes "spawn_area_".
        welcome(event.getPlayer(), "region-welcome.regions." + region.key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_") + ".", region.name);
    }

    /** A region's own texts (the editor's region-welcome.regions.<region>.*, under base) before the global ones; no base, the global ones. */
    private void welcome(Player player, String base, String region) {
        FileConfiguration config = plugin.getConfig();
        // Each channel has its own switch, on by default; the chat text falls back from the
        // region's message to region-welcome.message, then to region-welcome.default-message, then
        // to the built-in line.
        if (config.getBoolean("region-welcome.chat.enabled", true)) msg(player, fill(text(base, "message", "region-welcome.message", config.getString("region-welcome.default-message", "&aWelcome to &f{region}&a, &f{player}&a!")), player, region));
        // The timings are ticks: 10 to fade in, 50 to stay, 10 to fade out.
        if (config.getBoolean("region-welcome.title.enabled", true)) player.sendTitle(color(fill(text(base, "title", "region-welcome.title.title", "&6&lWelcome to {region}"), player, region)), color(fill(text(base, "subtitle", "region-welcome.subtitle", config.getString("region-welcome.title.subtitle", "&fEnjoy your stay, &e{player}&f!")), player, region)), 10, 50, 10);
        if (config.getBoolean("region-welcome.actionbar.enabled", true)) player.sendActionBar(color(fill(text(base, "actionbar", "region-welcome.actionbar.message", "&e&l{player}&7 entered &6{region}"), player, region)));
        // The sound is given by its name as a string, so each region can set its own; volume and
        // pitch are both 1.
        if (config.getBoolean("region-welcome.sound.enabled", true)) player.playSound(player.getLocation(), text(base, "sound", "region-welcome.sound.name", "minecraft:entity.player.levelup"), 1.0F, 1.0F);
    }

    private String text(String base, String key, String globalPath, String def) {
        // With base "region-welcome.regions.spawn." and key "title", the region's title is used if
        // it is set, then the global path, then def.
        String global = plugin.getConfig().getString(globalPath, def);
        return base == null ? global : plugin.getConfig().getString(base + key, global);
    }

    private static String fill(String text, Player player, String region) {
        // A null text becomes empty, and every occurrence of each placeholder is replaced.
        return (text == null ? "" : text).replace("{player}", player.getName()).replace("{region}", region).replace("{world}", player.getWorld().getName());
    }

    private static void msg(CommandSender sender, String text) {
        sender.sendMessage(color(text));
    }

    private static String color(String text) {
        // Null becomes empty, so a missing config string cannot throw here.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
