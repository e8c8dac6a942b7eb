/*
 * Implements an operator command that looks up a typed player name, UUID or IP address across the
 * server's ban files and the plugin's own ban, IP-ban, AutoBan and punishment properties files. A
 * command first resolves a partial name to a known name, then builds a report of matching active
 * bans and past punishments. Players see the report in a 54-slot chest GUI; other senders get chat
 * lines. The GUI listeners block every click and drag in that GUI and close it from slot 49. The
 * static plugin reference set once by register() fixes where the data files are read from.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /cheakban - OP/admin player ban check.
 *
 * It opens a Ban Check GUI for players. Console / command-block senders get a formatted text report.
 * The command searches Minecraft's current banned-players.json, banned-ips.json, OmniPanel's bans,
 * OmniPanel's IP bans/AutoBan records, and OmniPanel's punishment history.
 */
public final class CheckBanCommand implements CommandExecutor, TabCompleter, Listener {
    /**
     * Guards register() so the executor, tab completer and listeners are bound at most once, even
     * if register() is called again.
     */
    private static volatile boolean registered;
    /**
     * Supplies the data folder for every lookup; while null, lookups read the relative path
     * plugins/OmniPanel instead.
     */
    private static JavaPlugin plugin;

    private CheckBanCommand() {
    }

    /**
     * Binds a single instance as executor, tab completer and event listener. The listeners are
     * registered even when the command is missing from plugin.yml, so GUI protection does not
     * depend on the command binding.
     */
    public static synchronized void register(JavaPlugin javaPlugin) {
        if (javaPlugin == null || registered) return;
        registered = true;
        plugin = javaPlugin;
        CheckBanCommand command = new CheckBanCommand();
        PluginCommand pluginCommand = javaPlugin.getCommand("cheakban");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        } else {
            javaPlugin.getLogger().warning("/cheakban is missing from plugin.yml, so ban-check command could not bind.");
        }
        javaPlugin.getServer().getPluginManager().registerEvents(command, javaPlugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before argument validation, so a sender without access never sees
        // the usage text.
        if (!canUse(sender)) {
            send(sender, "&cYou need &fomnipanel.cheakban &cor owner bypass to check ban records.");
            return true;
        }
        if (args.length < 1 || args[0] == null || args[0].trim().isEmpty()) {
            send(sender, "&6&lBan Check &8• &eUse: &f/" + label + " <player|uuid|ip>");
            send(sender, "&7Tip: type a partial name; the GUI will resolve the closest known match.");
            return true;
        }

        String typed = args[0].trim();
        // Records match by exact normalized equality, so a partial name only finds bans after it
        // is resolved here to a full known name. When nothing resolves, the typed text itself is
        // searched.
        String resolvedTarget = resolveTarget(typed);
        BanReport report = buildReport(resolvedTarget);

        if (sender instanceof Player player) {
            openGui(player, typed, resolvedTarget, report);
        } else {
            sendTextReport(sender, typed, resolvedTarget, report, label);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && canUse(sender)) {
            String needle = normalize(args[0]);
            ArrayList<String> out = new ArrayList<>();
            for (String name : knownNames()) {
                if (normalize(name).startsWith(needle)) out.add(name);
                if (out.size() >= 20) break;
            }
            return out;
        }
        return Collections.emptyList();
    }

    /**
     * Runs even when another listener already cancelled the event, and every click in this GUI is
     * cancelled so no item can be taken. Raw slot 49 is the close button in the top inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof BanCheckHolder) {
            event.setCancelled(true);
            if (event.getRawSlot() == 49 && plugin != null) {
                // The close is deferred to a scheduled task instead of being done inside the click
                // handler itself.
                Bukkit.getScheduler().runTask(plugin, () -> event.getWhoClicked().closeInventory());
            }
        }
    }

    /**
     * Drags are cancelled too, because a drag does not fire a click event and could otherwise
     * place items into the report.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof BanCheckHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Lays out a six-row report: header head at slot 4, summary items at 20, 22 and 24, up to
     * seven active bans in slots 28 to 34, and up to seven newest history entries in slots 37 to
     * 43, with the close button at 49.
     */
    private static void openGui(Player player, String typed, String target, BanReport report) {
        BanCheckHolder holder = new BanCheckHolder(target);
        // Titles are cut to 22 characters; a 30-character target shows its first 19 characters
        // plus "...".
        Inventory inventory = Bukkit.createInventory(holder, 54, color("&0Ban Check • " + shortText(target, 22)));
        // The holder must exist before createInventory, so its inventory field is filled in only
        // afterwards for getInventory().
        holder.inventory = inventory;
        // Filler panes go in first so every later setItem overwrites a pane, leaving unused slots
        // grey.
        fill(inventory);

        // Any matched active record counts as banned.
        boolean banned = !report.activeRecords.isEmpty();
        inventory.setItem(4, playerHead(target,
                banned ? "&c&l" + target : "&a&l" + target,
                "&7Typed: &f" + typed,
                banned ? "&7Status: &cBANNED" : "&7Status: &aCLEAR",
                "&7History count: &f" + report.history.size(),
                "&7Ban actions: &f" + report.banActions,
                "&7IP bans: &f" + report.ipBanActions,
                "&7Temp bans: &f" + report.tempBanActions));

        inventory.setItem(20, item(banned ? Material.REDSTONE_BLOCK : Material.EMERALD_BLOCK,
                banned ? "&cCurrent Status: BANNED" : "&aCurrent Status: CLEAR",
                "&7Active record(s): &f" + report.activeRecords.size(),
                "&7Matched target: &f" + target));

        inventory.setItem(22, item(Material.BOOK,
                "&bHistory Summary",
                "&7Total history: &f" + report.history.size(),
                "&7Ban actions: &f" + report.banActions,
                "&7IP bans: &f" + report.ipBanActions,
                "&7Temp bans: &f" + report.tempBanActions));

        inventory.setItem(24, item(Material.NAME_TAG,
                "&eLookup Source",
                "&7Reads Minecraft ban files, OmniPanel bans,", "&7AutoBan data and punishment history.",
                "&7Partial names are matched safely."));

        int active = 28;
        if (!report.activeRecords.isEmpty()) {
            int shown = 0;
            for (BanEntry entry : report.activeRecords) {
                // The post-increment lets records 0 to 6 through; with ten records only the first
                // seven land in slots 28 to 34.
                if (shown++ >= 7) break;
                // Any kind containing "ip", including AutoBan entries, is shown as a barrier;
                // player bans use red dye.
                inventory.setItem(active++, item(entry.kind.toLowerCase(Locale.ROOT).contains("ip") ? Material.BARRIER : Material.RED_DYE,
                        entry.kindColor() + entry.kind + " &8• &f" + blank(entry.target, target),
                        "&7Reason: &f" + blank(entry.reason, "No reason saved"),
                        "&7Source: &f" + blank(entry.source, "Unknown"),
                        "&7Created: &f" + blank(entry.created, "Unknown"),
                        "&7Expires: &f" + blank(entry.expires, "Never / unknown")));
            }
        } else {
            inventory.setItem(active++, item(Material.LIME_DYE, "&aNo Active Ban",
                    "&7No current active ban matched this lookup."));
        }

        int history = 37;
        int shownHistory = 0;
        // History is already sorted newest first by buildReport, so these are the seven most
        // recent entries.
        for (HistoryEntry entry : report.history) {
            if (shownHistory++ >= 7) break;
            inventory.setItem(history++, item(Material.PAPER,
                    "&b" + blank(entry.action, "unknown") + " &8• &f" + blank(entry.target, target),
                    "&7When: &f" + formatMillis(entry.created),
                    "&7Duration: &f" + blank(entry.duration, "none/unknown"),
                    entry.expires > 0L ? "&7Expires: &f" + formatMillis(entry.expires) : "&7Expires: &8none/unknown",
                    "&7Reason: &f" + blank(entry.reason, "No reason saved")));
        }

        inventory.setItem(49, item(Material.BARRIER, "&cClose", "&7Close this ban check report."));
        PaperApiCompat.openInventory(player, inventory);
    }

    /**
     * Sends the same counts as the GUI, but lists at most five active records and none of the
     * history entries.
     */
    private static void sendTextReport(CommandSender sender, String typed, String target, BanReport report, String label) {
        send(sender, "&8&m------------- &6&lBan Check &8&m-------------");
        send(sender, "&7Typed: &f" + typed + " &8• &7Matched: &f" + target);
        send(sender, report.activeRecords.isEmpty() ? "&7Current status: &aCLEAR" : "&7Current status: &cBANNED &8(&f" + report.activeRecords.size() + " active record(s)&8)");
        send(sender, "&7History count: &f" + report.history.size() + " &8• &7Ban actions: &f" + report.banActions + " &8• &7IP bans: &f" + report.ipBanActions + " &8• &7Temp bans: &f" + report.tempBanActions);
        if (!report.activeRecords.isEmpty()) {
            send(sender, "&cActive ban records:");
            int shown = 0;
            for (BanEntry entry : report.activeRecords) {
                // With eight records, five are printed and the sixth pass prints "... and 3 more"
                // before stopping.
                if (++shown > 5) {
                    send(sender, "&8... and " + (report.activeRecords.size() - 5) + " more active record(s).");
                    break;
                }
                send(sender, "&8- " + entry.kindColor() + entry.kind + " &7via &f" + blank(entry.source, "Unknown source"));
                // These isBlank calls rely on every BanEntry string being non-null, which the
                // empty-string field defaults and jsonField's "" result keep true.
                if (!entry.reason.isBlank()) send(sender, "  &7Reason: &f" + entry.reason);
                if (!entry.created.isBlank()) send(sender, "  &7When: &f" + entry.created);
                if (!entry.expires.isBlank()) send(sender, "  &7Expires: &f" + entry.expires);
            }
        }
        send(sender, "&8&m----------------------------------------");
    }

    /**
     * Any one of the listed permissions grants access; a null sender is always refused.
     */
    private static boolean canUse(CommandSender sender) {
        return sender != null && (sender.hasPermission("omnipanel.owner.bypass")
                || sender.hasPermission("omnipanel.cheakban")
                || sender.hasPermission("omnipanel.checkban")
                || sender.hasPermission("omnipanel.punish")
                || sender.hasPermission("omnipanel.admin")
                || sender.hasPermission("omnipanel.*"));
    }

    /**
     * Picks an exact normalized match first, then the first prefix match, then the first name
     * containing the text anywhere. For "ste" with names Steve and AlexSte, Steve wins by prefix;
     * for "lex" only the substring rule applies, giving AlexSte.
     */
    private static String resolveTarget(String typed) {
        String needle = normalize(typed);
        if (needle.isBlank()) return typed;
        String fuzzy = null;
        String prefix = null;
        for (String name : knownNames()) {
            String haystack = normalize(name);
            // An exact match returns at once. Otherwise the first name in iteration order that
            // starts with the needle wins. The order is online players, banned-players.json,
            // bans.properties, then punishments; Properties key order is not sorted.
            if (haystack.equals(needle)) return name;
            if (prefix == null && haystack.startsWith(needle)) prefix = name;
            if (fuzzy == null && haystack.contains(needle)) fuzzy = name;
        }
        if (prefix != null) return prefix;
        return fuzzy == null ? typed : fuzzy;
    }

    /**
     * The insertion order of this set is the priority order that resolveTarget and tab completion
     * see. Duplicate names collapse to their first position.
     */
    private static Set<String> knownNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        try {
            // A failure while reading online players is swallowed, leaving only the names found in
            // files.
            for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
        } catch (RuntimeException ignored) {
        }
        File dataFolder = plugin == null ? new File("plugins/OmniPanel") : plugin.getDataFolder();
        File serverRoot = serverRoot(dataFolder);
        collectNamesFromJson(new File(serverRoot, "banned-players.json"), names);
        Properties bans = load(new File(dataFolder, "bans.properties"));
        for (String key : bans.stringPropertyNames()) {
            // Only the values of name.* keys in bans.properties are names; other keys such as
            // reason.* are skipped.
            if (key.startsWith("name.")) names.add(bans.getProperty(key, ""));
        }
        Properties punishments = load(new File(dataFolder, "punishments.properties"));
        for (String key : punishments.stringPropertyNames()) {
            String value = punishments.getProperty(key, "");
            if (key.endsWith(".target")) names.add(value);
            // Keys beginning with p. are single-field entries whose names were already taken from
            // their .target key, so only other keys are parsed as pipe-separated records.
            if (key.startsWith("p.")) continue;
            HistoryEntry old = readOldHistory(key, value);
            if (old != null && !old.target.isBlank()) names.add(old.target);
        }
        // Drops empty values, such as entries whose target field was stored blank.
        names.removeIf(String::isBlank);
        return names;
    }

    private static void collectNamesFromJson(File file, Set<String> names) {
        if (file == null || !file.isFile()) return;
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // Takes each flat object between braces; the ban list files are arrays of such
            // objects, so each match is one ban.
            Matcher object = Pattern.compile("\\{([^{}]*)\\}").matcher(json);
            while (object.find()) {
                String entry = object.group(1);
                String target = jsonField(entry, "name");
                if (!target.isBlank()) names.add(target);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Fills active records from both vanilla files and the three plugin files, then collects
     * history, sorts it newest first and tallies action types. One action can raise several
     * counters: "tempban" increments both temp and ban counts, and "ipban" both IP and ban counts.
     */
    private static BanReport buildReport(String target) {
        String needle = normalize(target);
        BanReport report = new BanReport();
        File dataFolder = plugin == null ? new File("plugins/OmniPanel") : plugin.getDataFolder();
        File serverRoot = serverRoot(dataFolder);

        collectJsonActive(new File(serverRoot, "banned-players.json"), false, needle, report.activeRecords);
        collectJsonActive(new File(serverRoot, "banned-ips.json"), true, needle, report.activeRecords);
        collectOmniPanelActive(dataFolder, needle, report.activeRecords);
        collectHistory(dataFolder, needle, report.history);

        // Entries with no parsable creation time have created 0, so they sort to the end.
        report.history.sort(Comparator.comparingLong((HistoryEntry entry) -> entry.created).reversed());
        for (HistoryEntry entry : report.history) {
            String action = normalize(entry.action);
            if (action.contains("ip") && action.contains("ban")) report.ipBanActions++;
            if (action.contains("temp") && action.contains("ban")) report.tempBanActions++;
            if (action.contains("ban")) report.banActions++;
        }
        return report;
    }

    /**
     * Treats the data folder's grandparent as the server directory, since the folder sits two
     * levels down under plugins. A relative plugins/OmniPanel has parent plugins but no
     * grandparent, so the current directory is used.
     */
    private static File serverRoot(File dataFolder) {
        try {
            File parent = dataFolder == null ? null : dataFolder.getParentFile();
            File grandParent = parent == null ? null : parent.getParentFile();
            return grandParent == null ? new File(".") : grandParent;
        } catch (Exception ignored) {
            return new File(".");
        }
    }

    private static void collectJsonActive(File file, boolean ip, String needle, List<BanEntry> out) {
        if (file == null || !file.isFile()) return;
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Matcher object = Pattern.compile("\\{([^{}]*)\\}").matcher(json);
            while (object.find()) {
                String entry = object.group(1);
                // IP bans are matched on the ip field and player bans on name, with the UUID
                // checked in both cases so a UUID lookup also finds them.
                String name = jsonField(entry, ip ? "ip" : "name");
                String uuid = jsonField(entry, "uuid");
                if (!matches(needle, name) && !matches(needle, uuid)) continue;
                BanEntry banEntry = new BanEntry();
                banEntry.kind = ip ? "IP ban" : "Player ban";
                banEntry.target = name;
                banEntry.reason = jsonField(entry, "reason");
                banEntry.source = blank(jsonField(entry, "source"), ip ? "Minecraft banned-ips.json" : "Minecraft banned-players.json");
                // Falls back to a createdDate field when created is absent or blank.
                banEntry.created = blank(jsonField(entry, "created"), jsonField(entry, "createdDate"));
                banEntry.expires = jsonField(entry, "expires");
                out.add(banEntry);
            }
        } catch (IOException ignored) {
        }
    }

    private static void collectOmniPanelActive(File dataFolder, String needle, List<BanEntry> out) {
        Properties bans = load(new File(dataFolder, "bans.properties"));
        for (String key : bans.stringPropertyNames()) {
            if (!key.startsWith("name.")) continue;
            // A key like name.steve yields target steve; its value is treated as the display form,
            // and the reason is read from reason.steve.
            String target = key.substring("name.".length());
            String raw = bans.getProperty(key, target);
            if (!matches(needle, target) && !matches(needle, raw)) continue;
            BanEntry entry = new BanEntry();
            entry.kind = "Player ban";
            entry.target = raw;
            entry.reason = bans.getProperty("reason." + target, "");
            entry.source = "OmniPanel bans.properties";
            out.add(entry);
        }

        Properties ipBans = load(new File(dataFolder, "ip-bans.properties"));
        for (String key : ipBans.stringPropertyNames()) {
            if (!key.startsWith("ip.") || !key.endsWith(".target")) continue;
            // Strips the ip. prefix and .target suffix, so ip.10.0.0.5.target gives 10.0.0.5. The
            // address's own dots survive because only the ends are cut.
            String target = key.substring("ip.".length(), key.length() - ".target".length());
            String raw = ipBans.getProperty(key, "");
            if (!matches(needle, target) && !matches(needle, raw)) continue;
            BanEntry entry = new BanEntry();
            entry.kind = "IP ban";
            entry.target = target;
            entry.reason = ipBans.getProperty("ip." + target + ".reason", "");
            entry.source = "OmniPanel ip-bans.properties";
            out.add(entry);
        }

        Properties autoBans = load(new File(dataFolder, "auto-bans.properties"));
        for (String key : autoBans.stringPropertyNames()) {
            if (!key.startsWith("ip.") || !key.endsWith(".reason")) continue;
            String target = key.substring("ip.".length(), key.length() - ".reason".length());
            // AutoBan entries only hold an address and reason, so only the address can match the
            // lookup.
            if (!matches(needle, target)) continue;
            BanEntry entry = new BanEntry();
            entry.kind = "AutoBan / IP ban";
            entry.target = target;
            entry.reason = autoBans.getProperty(key, "");
            entry.source = "OmniPanel AutoBan";
            out.add(entry);
        }
    }

    /**
     * Reads two layouts from one file. Keys of the form p.<id>.<field> are grouped by id into one
     * entry each, splitting at the last dot. Any other key is one record in the older
     * pipe-separated form. Older entries are added before grouped ones, but buildReport re-sorts
     * them by time.
     */
    private static void collectHistory(File dataFolder, String needle, List<HistoryEntry> out) {
        Properties punishments = load(new File(dataFolder, "punishments.properties"));
        Map<String, Map<String, String>> modern = new LinkedHashMap<>();
        for (String key : punishments.stringPropertyNames()) {
            if (key.startsWith("p.")) {
                int last = key.lastIndexOf('.');
                // Rejects keys with no id segment, such as p.x, whose last dot is at index 1.
                if (last <= 2) continue;
                // For p.7.target, last is 3, so id is p.7 and field is target.
                String id = key.substring(0, last);
                String field = key.substring(last + 1);
                modern.computeIfAbsent(id, ignored -> new LinkedHashMap<>()).put(field, punishments.getProperty(key, ""));
                continue;
            }
            HistoryEntry old = readOldHistory(key, punishments.getProperty(key, ""));
            if (old != null && historyMatches(needle, old)) out.add(old);
        }
        for (Map<String, String> map : modern.values()) {
            HistoryEntry entry = new HistoryEntry();
            entry.target = map.getOrDefault("target", "");
            entry.ip = map.getOrDefault("ip", "");
            entry.action = map.getOrDefault("action", "unknown");
            entry.duration = map.getOrDefault("duration", "");
            entry.reason = map.getOrDefault("reason", "");
            entry.created = parseLong(map.getOrDefault("created", "0"), 0L);
            entry.expires = parseLong(map.getOrDefault("expires", "0"), 0L);
            if (historyMatches(needle, entry)) out.add(entry);
        }
    }

    /**
     * Parses a value like "target=Steve|action=ban|reason=x" into lowercase keys. If the target is
     * missing, it falls back to the text after the key's first dot, or the whole key if there is
     * no dot. The text before the first dot is read as the creation time in milliseconds, and is 0
     * if it is not a number. Old records carry no expiry.
     */
    private static HistoryEntry readOldHistory(String key, String value) {
        if (value == null || value.isBlank()) return null;
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : value.split("\\|")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), part.substring(eq + 1).trim());
        }
        HistoryEntry entry = new HistoryEntry();
        entry.target = map.getOrDefault("target", key.substring(Math.max(0, key.indexOf('.') + 1)));
        entry.ip = map.getOrDefault("ip", "");
        entry.action = map.getOrDefault("action", map.getOrDefault("preset", "unknown"));
        entry.duration = map.getOrDefault("duration", "");
        entry.reason = map.getOrDefault("reason", "");
        int dot = key.indexOf('.');
        entry.created = dot > 0 ? parseLong(key.substring(0, dot), 0L) : 0L;
        return entry;
    }

    private static boolean historyMatches(String needle, HistoryEntry entry) {
        // Besides exact target or IP equality, a history entry also matches when the lookup text
        // appears anywhere in its target, IP or reason. This makes history matching looser than
        // active-record matching.
        return matches(needle, entry.target) || matches(needle, entry.ip) || normalize(entry.target + " " + entry.ip + " " + entry.reason).contains(needle);
    }

    /**
     * A missing or unreadable file yields an empty Properties, so callers simply see no records.
     */
    private static Properties load(File file) {
        Properties properties = new Properties();
        if (file == null || !file.isFile()) return properties;
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException ignored) {
        }
        return properties;
    }

    /**
     * Only string-valued fields are found; numeric or absent fields return "", and the first
     * occurrence of the field in the object wins.
     */
    private static String jsonField(String object, String field) {
        Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(field) + "\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"")
                .matcher(object == null ? "" : object);
        return matcher.find() ? unescape(matcher.group(1)) : "";
    }

    /**
     * Both sides must be non-blank, and the normalized values must be equal.
     */
    private static boolean matches(String needle, String raw) {
        String value = normalize(raw);
        return !needle.isBlank() && !value.isBlank() && value.equals(needle);
    }

    private static String normalize(String value) {
        // Section-sign color codes are removed before trimming and lowercasing, so colored and
        // plain forms of a name compare equal.
        String raw = ChatColor.stripColor(value == null ? "" : value);
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    private static String blank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String formatMillis(long millis) {
        // Zero or negative means no time was stored; valid times are printed in the server's
        // default time zone.
        if (millis <= 0L) return "Unknown";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getDefault());
            return format.format(new Date(millis));
        } catch (Exception ignored) {
            return String.valueOf(millis);
        }
    }

    private static String unescape(String value) {
        // Backslash pairs are collapsed before escaped quotes are restored.
        return value == null ? "" : value.replace("\\\\", "\\").replace("\\\"", "\"");
    }

    private static void send(CommandSender sender, String message) {
        if (sender != null) sender.sendMessage(color(message));
    }

    private static String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message == null ? "" : message);
    }

    private static void fill(Inventory inventory) {
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, filler);
    }

    /**
     * A null material falls back to stone. Null or blank lore lines are dropped, so optional lines
     * can be passed without leaving gaps.
     */
    private static ItemStack item(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material == null ? Material.STONE : material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            ArrayList<String> lines = new ArrayList<>();
            if (lore != null) {
                for (String line : lore) if (line != null && !line.isBlank()) lines.add(color(line));
            }
            meta.setLore(lines);
            PaperApiCompat.setItemMeta(item, meta);
        }
        return item;
    }

    /**
     * Uses the online player first, then looks up getOfflinePlayerIfCached by reflection so only
     * cached players are used. If that method or setOwningPlayer is unavailable, or no player is
     * found, the head is returned with its name and lore but no skin.
     */
    private static ItemStack playerHead(String playerName, String name, String... lore) {
        ItemStack item = item(Material.PLAYER_HEAD, name, lore);
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                Object offlinePlayer = Bukkit.getPlayerExact(playerName);
                if (offlinePlayer == null) offlinePlayer = Bukkit.class.getMethod("getOfflinePlayerIfCached", String.class).invoke(null, playerName);
                if (offlinePlayer == null) return item;
                Class<?> offlinePlayerClass = Class.forName("org.bukkit.OfflinePlayer");
                meta.getClass().getMethod("setOwningPlayer", offlinePlayerClass).invoke(meta, offlinePlayer);
                PaperApiCompat.setItemMeta(item, meta);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return item;
    }

    private static String shortText(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Marks report inventories so the click and drag handlers can recognise them by holder type
     * alone.
     */
    private static final class BanCheckHolder implements InventoryHolder {
        private final String target;
        private Inventory inventory;

        private BanCheckHolder(String target) {
            this.target = target;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Gathers one lookup's results; the three counters are filled only by buildReport's tally over
     * the sorted history.
     */
    private static final class BanReport {
        final List<BanEntry> activeRecords = new ArrayList<>();
        final List<HistoryEntry> history = new ArrayList<>();
        int banActions;
        int ipBanActions;
        int tempBanActions;
    }

    /**
     * Every string defaults to empty rather than null, so display code can call isBlank and fall
     * back to placeholder text.
     */
    private static final class BanEntry {
        String kind = "Ban";
        String target = "";
        String reason = "";
        String source = "";
        String created = "";
        String expires = "";

        /**
         * Kinds containing "ip", such as "AutoBan / IP ban", get dark red; player bans get red.
         */
        String kindColor() {
            return kind.toLowerCase(Locale.ROOT).contains("ip") ? "&4" : "&c";
        }
    }

    private static final class HistoryEntry {
        String target = "";
        String ip = "";
        String action = "unknown";
        String duration = "";
        String reason = "";
        /**
         * Both times are epoch milliseconds; 0 means unknown, which the GUI shows as Unknown or
         * none/unknown.
         */
        long created;
        long expires;
    }
}
