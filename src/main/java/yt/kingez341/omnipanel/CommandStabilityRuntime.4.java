package yt.kingez341.omnipanel;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;

/**
 * Handles the ban and unban commands, their tab completion and the paged inventory menus; open
 * menus are tracked per player UUID.
 */
public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {
    private static final Map<UUID, UnbanView> UNBAN_VIEWS = new ConcurrentHashMap<>();
    private static final Map<UUID, BanView> BAN_VIEWS = new ConcurrentHashMap<>();

    private enum BanMode { PERMANENT, TEMPORARY, IP }

    private enum BanStage { TARGET, DURATION, REASON, CONFIRM }

    /**
     * One player's open unban menu: the inventory, the entry list it was built from, and the
     * zero-based page shown.
     */
    private static final class UnbanView {
        final Object inventory;
        final List<BannedTarget> entries;
        final int page;
        UnbanView(Object inventory, List<BannedTarget> entries, int page) {
            this.inventory = inventory; this.entries = entries; this.page = page;
        }
    }

    /**
     * One banned player or IP address, with the reason and source shown in the unban menu.
     */
    private static final class BannedTarget {
        final String target;
        final boolean ip;
        String reason;
        String source;
        BannedTarget(String target, boolean ip, String reason, String source) {
            // Null reason and source become "", so the isBlank checks in the unban GUI never see
            // null.
            this.target = target; this.ip = ip; this.reason = reason == null ? "" : reason; this.source = source == null ? "" : source;
        }
    }

    private static boolean handleUnbanCommand(Object plugin, Object sender, String[] args) throws Exception {
        // Only players need an unban permission; the console is always allowed.
        if (isPlayer(sender) && !hasPermission(sender, "omnipanel.unban", "omnipanel.punish", "omnipanel.moderation.unban", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Missing &fomnipanel.unban&7."); return true;
        }
        if (args.length < 1) {
            // A player with no arguments gets the unban menu on its first page; the console gets a
            // usage message instead.
            if (isPlayer(sender)) return openUnbanGui(plugin, sender, 0);
            send(sender, "&eUse: &f/unban <player|ip>&7. Players can use &f/unban &7to open the banned-player GUI."); return true;
        }
        String target = cleanPlayerArg(args[0]);
        // Rejected when nothing is left of the argument after cleaning.
        if (target.isEmpty()) { send(sender, "&cInvalid target."); return true; }
        send(sender, unbanUnified(plugin, target).message());
        return true;
    }

    /**
     * Any error, a disabled setting or an unresolved player all count as not protected.
     */
    private static boolean isFreshBanProtected(Object plugin, String name) {
        try {
            if (!configBool(plugin, "security.ban-protection.enabled", true)) return false;
            // The exact online lookup comes first, and the offline lookup is used only when nobody
            // with that name is online.
            Object player = staticCall("org.bukkit.Bukkit", "getPlayerExact", name);
            if (player == null) player = staticCall("org.bukkit.Bukkit", "getOfflinePlayer", name);
            if (player == null) return false;
            if (configBool(plugin, "security.ban-protection.protect-op-players", true)) {
                Object op = call(player, "isOp");
                if (op instanceof Boolean && (Boolean) op) return true;
            }
            // Permission checks run only for online Player objects; an offline player is judged
            // only by their LuckPerms primary group.
            if (isPlayer(player)) {
                for (String permission : configStringList(plugin, "security.ban-protection.protected-permissions", Arrays.asList("omnipanel.staff.protected", "group.owner", "group.manager", "group.admin", "group.developer", "group.moderator", "group.helper", "group.staff"))) {
                    Object allowed = call(player, "hasPermission", permission);
                    if (allowed instanceof Boolean && (Boolean) allowed) return true;
                }
                String group = luckPermsPrimaryGroup(uuidObj(player));
                return isProtectedRank(plugin, group);
            }
            return isProtectedRank(plugin, luckPermsPrimaryGroup(uuidObj(player)));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Looks up LuckPerms through the Bukkit services manager by reflection, so the plugin runs
     * without it; any failure, including LuckPerms being absent, returns "".
     */
    private static String luckPermsPrimaryGroup(UUID uuid) {
        if (uuid == null) return "";
        try {
            Object server = staticCall("org.bukkit.Bukkit", "getServer");
            Object services = call(server, "getServicesManager");
            Class<?> api = Class.forName("net.luckperms.api.LuckPerms");
            Method load = services.getClass().getMethod("load", Class.class);
            Object lp = load.invoke(services, api);
            if (lp == null) return "";
            Object users = lp.getClass().getMethod("getUserManager").invoke(lp);
            Object future = users.getClass().getMethod("loadUser", UUID.class).invoke(users, uuid);
            // join() blocks the calling thread until LuckPerms has finished loading the user.
            Object user = future.getClass().getMethod("join").invoke(future);
            if (user == null) return "";
            Object primary = user.getClass().getMethod("getPrimaryGroup").invoke(user);
            return primary == null ? "" : String.valueOf(primary);
        } catch (Throwable ignored) { return ""; }
    }

    private static boolean isProtectedRank(Object plugin, String rawGroup) {
        if (rawGroup == null || rawGroup.trim().isEmpty()) return false;
        // Lower-cases the name and strips "group." so "group.Admin" and "admin" match the same
        // configured rank.
        String group = lower(rawGroup).replace("group.", "").trim();
        for (String protectedRank : configStringList(plugin, "security.ban-protection.protected-ranks", Arrays.asList("owner", "manager", "admin", "developer", "moderator", "helper", "staff"))) {
            if (group.equals(lower(protectedRank))) return true;
        }
        return false;
    }

    // ===== In-panel ban target picker =====

    private static boolean openBanTargetGui(Object plugin, Object sender, BanMode mode, int page) {
        try {
            if (!isPlayer(sender)) return false;
            Player player = (Player) sender;
            List<String> names = knownPlayerNames(plugin, "", 5000);
            int per = 45;
            // Ceiling division with a floor of one page: 46 names at 45 per page gives 2 pages,
            // and an empty list still gives 1 page.
            int maxPage = Math.max(1, (names.size() + per - 1) / per);
            // Clamps the requested page into 0..maxPage-1, so a stale or negative page number from
            // a click opens the nearest valid page.
            int safePage = Math.max(0, Math.min(page, maxPage - 1));
            String title = mode == BanMode.TEMPORARY ? "§8TempBan Player" : mode == BanMode.IP ? "§8IP Ban Player" : "§8Ban Player";
            Inventory inv = PaperApiCompat.createInventory(54, title + " §7(" + (safePage + 1) + "/" + maxPage + ")");
            // When no inventory can be created, the command still counts as handled and nothing
            // opens.
            if (inv == null) return true;
            int start = safePage * per;
            // Slots 0–44 hold player entries; the bottom row (45–53) is kept for navigation.
            for (int slot = 0; slot < per; slot++) {
                int idx = start + slot; if (idx >= names.size()) break;
                String name = names.get(idx);
                boolean online = getPlayer(name) != null;
                call(inv, "setItem", slot, guiItem("PLAYER_HEAD", (online ? "&a" : "&7") + name, Arrays.asList(online ? "&aCurrently online" : "&7Offline / known player", "", "&eClick to choose this player")));
            }
            // Slot 22 is the centre of the entry area and holds the placeholder when no names are
            // known.
            if (names.isEmpty()) call(inv, "setItem", 22, guiItem("BARRIER", "&cNo known players", Arrays.asList("&7No online, offline, CRACK, or cached names were found.")));
            if (safePage > 0) call(inv, "setItem", 45, guiItem("ARROW", "&ePrevious Page", Collections.emptyList()));
            call(inv, "setItem", 48, guiItem("CLOCK", "&bRefresh Player Directory", Arrays.asList("&7Reload online, offline and CRACK names.")));
            call(inv, "setItem", 49, guiItem("BARRIER", "&cClose", Collections.emptyList()));
            if ((safePage + 1) * per < names.size()) call(inv, "setItem", 53, guiItem("ARROW", "&eNext Page", Collections.emptyList()));
            // Keyed by the player's UUID, this replaces any view the player had open before.
            BAN_VIEWS.put(player.getUniqueId(), BanView.targets(inv, mode, safePage, names));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) {
            send(sender, "&cUnable to open the ban GUI: &7" + t.getClass().getSimpleName());
            return true;
        }
    }

    private static boolean openBanDurationGui(Object plugin, Object sender, String target) {
        try {
            Player player = (Player) sender;
            Inventory inv = PaperApiCompat.createInventory(54, "§8TempBan Duration: " + target);
            Map<Integer, String> actions = new LinkedHashMap<>();
            List<String> presets = banDurationPresets();
            // Presets fill slots 9–44, so at most 36 are shown and any beyond that are dropped.
            int slot = 9;
            for (String preset : presets) {
                if (slot >= 45) break;
                actions.put(slot, preset);
                call(inv, "setItem", slot, guiItem("CLOCK", "&e" + preset, Arrays.asList("&7Length: &f" + describeDuration(preset), "", "&eClick to select this duration.")));
                slot++;
            }
            call(inv, "setItem", 4, guiItem("PLAYER_HEAD", "&cTarget: &f" + target, Arrays.asList("&7Select how long the ban should last.")));
            call(inv, "setItem", 49, guiItem("ARROW", "&eBack to Players", Collections.emptyList()));
            BAN_VIEWS.put(player.getUniqueId(), BanView.options(inv, BanStage.DURATION, BanMode.TEMPORARY, target, "", actions));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) { send(sender, "&cUnable to open duration presets."); return true; }
    }

    private static boolean openBanReasonGui(Object plugin, Object sender, BanMode mode, String target, String duration) {
        try {
            Player player = (Player) sender;
            Inventory inv = PaperApiCompat.createInventory(54, "§8Ban Reason: " + target);
            Map<Integer, String> actions = new LinkedHashMap<>();
            // The first column is the inventory slot; 17 and 18 are skipped so the presets sit in
            // two rows, clear of the target head at 4 and the back button at 49.
            String[][] presets = {
                {"10", "Cheating / hacked client", "DIAMOND_SWORD"},
                {"11", "X-Ray / resource ESP", "DIAMOND_ORE"},
                {"12", "Griefing another player", "TNT"},
                {"13", "Stealing from another player", "CHEST"},
                {"14", "Exploiting / duplication", "REDSTONE"},
                {"15", "Ban evasion", "ENDER_EYE"},
                {"16", "Harassment / severe toxicity", "WRITABLE_BOOK"},
                {"19", "Spam / disruption", "PAPER"},
                {"20", "Staff disrespect / obstruction", "SHIELD"},
                {"21", "Inappropriate content", "BARRIER"},
                {"22", "Advertising", "OAK_SIGN"},
                {"23", "Rule violation", "BOOK"}
            };
            for (String[] preset : presets) {
                // The actions map ties each slot to its reason text.
                int s = Integer.parseInt(preset[0]); actions.put(s, preset[1]);
                call(inv, "setItem", s, guiItem(preset[2], "&c" + preset[1], Arrays.asList("&7Click to use this reason preset.")));
            }
            List<String> lore = new ArrayList<>(); lore.add("&7Mode: &f" + modeLabel(mode, duration)); lore.add("&7Choose a reason preset below.");
            call(inv, "setItem", 4, guiItem("PLAYER_HEAD", "&cTarget: &f" + target, lore));
            call(inv, "setItem", 49, guiItem("ARROW", "&eBack", Collections.emptyList()));
            BAN_VIEWS.put(player.getUniqueId(), BanView.options(inv, BanStage.REASON, mode, target, duration, actions));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) { send(sender, "&cUnable to open reason presets."); return true; }
    }

    private static boolean openBanConfirmGui(Object plugin, Object sender, BanMode mode, String target, String duration, String reason) {
        try {
            Player player = (Player) sender;
            // 27 slots: confirm at 11, target head at 13, go back at 15.
            Inventory inv = PaperApiCompat.createInventory(27, "§8Confirm Ban: " + target);
            call(inv, "setItem", 11, guiItem("RED_CONCRETE", mode == BanMode.IP ? "&c&lConfirm IP Ban" : "&c&lConfirm Ban", Arrays.asList("&7Target: &f" + target, "&7Type: &f" + modeLabel(mode, duration), "&7Reason: &f" + reason, "", "&cClick to apply now.")));
            call(inv, "setItem", 13, guiItem("PLAYER_HEAD", "&f" + target, Arrays.asList("&7Final review before applying the ban.")));
            call(inv, "setItem", 15, guiItem("LIME_CONCRETE", "&aGo Back", Arrays.asList("&7Return without banning.")));
            // The confirm view keeps mode, target, duration and reason together, so the ban can be
            // applied from this view alone.
            BAN_VIEWS.put(player.getUniqueId(), BanView.confirm(inv, mode, target, duration, reason));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) { send(sender, "&cUnable to open ban confirmation."); return true; }
    }

    private static boolean openUnbanGui(Object plugin, Object sender, int page) {
        try {
            if (!isPlayer(sender)) return false;
            Player player = (Player) sender;
            List<BannedTarget> entries = collectBannedTargets(plugin);
            int perPage = 45;
            // Same ceiling division as the ban picker: 91 entries give 3 pages, and no entries
            // still give 1 page.
            int maxPage = Math.max(1, (entries.size() + perPage - 1) / perPage);
            int safePage = Math.max(0, Math.min(page, maxPage - 1));
            Inventory inv = PaperApiCompat.createInventory(54, "§8Unban Manager §7(" + (safePage + 1) + "/" + maxPage + ")");
            if (inv == null) {
                // Point the player to the text command when the GUI cannot be created.
                send(player, "&cThe unban GUI could not be created. Use &f/unban <player|ip>&c.");
                return true;
            }
            int start = safePage * perPage;
            for (int i = 0; i < perPage; i++) {
                int index = start + i;
                if (index >= entries.size()) break;
                BannedTarget entry = entries.get(index);
                String material = entry.ip ? "REDSTONE_BLOCK" : "PLAYER_HEAD";
                String label = (entry.ip ? "&cIP: &f" : "&cPlayer: &f") + entry.target;
                List<String> lore = new ArrayList<>();
                lore.add(entry.ip ? "&7Type: &cIP / AutoBan" : "&7Type: &cPlayer ban");
                if (!entry.reason.isBlank()) lore.add("&7Reason: &f" + entry.reason);
                if (!entry.source.isBlank()) lore.add("&7Source: &f" + entry.source);
                lore.add(""); lore.add("&eClick to fully unban"); lore.add("&8Clears linked player, IP and AutoBan records.");
                call(inv, "setItem", i, guiItem(material, label, lore));
            }
            // The placeholder uses the same centre slot when no ban source lists anything.
            if (entries.isEmpty()) call(inv, "setItem", 22, guiItem("LIME_DYE", "&aNo active bans found", Arrays.asList("&7Minecraft and OmniPanel ban sources are clear.")));
            // safePage is zero-based, so it is also the one-based number of the previous page: on
            // the third page (safePage 2) the lore reads "Page 2".
            if (safePage > 0) call(inv, "setItem", 45, guiItem("ARROW", "&ePrevious page", Arrays.asList("&7Page " + safePage)));
            call(inv, "setItem", 48, guiItem("CLOCK", "&bRefresh banned players", Arrays.asList("&7Reloads Minecraft, IP and AutoBan records.")));
            call(inv, "setItem", 49, guiItem("BARRIER", "&cClose", Collections.emptyList()));
            // The next arrow appears only while entries remain past this page, and safePage + 2 is
            // its one-based number.
            if ((safePage + 1) * perPage < entries.size()) call(inv, "setItem", 53, guiItem("ARROW", "&eNext page", Arrays.asList("&7Page " + (safePage + 2))));
            UNBAN_VIEWS.put(player.getUniqueId(), new UnbanView(inv, entries, safePage));
            PaperApiCompat.openInventory(player, inv);
            return true;
        } catch (Throwable t) {
            send(sender, "&cUnable to open the unban GUI: &7" + t.getClass().getSimpleName());
            return true;
        }
    }

    private static Object guiItem(String materialName, String name, List<String> lore) throws Exception {
        Class<?> materialClass = Class.forName("org.bukkit.Material");
        Object material;
        // Material names that the running server's enum does not contain fall back to PAPER
        // instead of failing the whole GUI.
        try { material = Enum.valueOf(materialClass.asSubclass(Enum.class), materialName); }
        catch (Throwable ignored) { material = Enum.valueOf(materialClass.asSubclass(Enum.class), "PAPER"); }
        Object item = Class.forName("org.bukkit.inventory.ItemStack").getConstructor(materialClass).newInstance(material);
        Object meta = call(item, "getItemMeta");
        // Without item meta the item is returned with no name or lore.
        if (meta != null) {
            call(meta, "setDisplayName", color(name));
            List<String> colored = new ArrayList<>();
            if (lore != null) for (String line : lore) colored.add(color(line));
            call(meta, "setLore", colored);
            call(item, "setItemMeta", meta);
        }
        return item;
    }

    private static List<BannedTarget> collectBannedTargets(Object plugin) {
        Map<String, BannedTarget> out = new LinkedHashMap<>();
        collectNativeBanEntries("PROFILE", false, out);
        collectNativeBanEntries("NAME", false, out);
        collectNativeBanEntries("IP", true, out);
        // File-based sources are in their own try block, so a failure there keeps the entries
        // already collected from the native ban lists.
        try {
            File serverRoot = serverRoot(plugin);
            collectJsonBanEntries(new File(serverRoot, "banned-players.json"), false, out);
            collectJsonBanEntries(new File(serverRoot, "banned-ips.json"), true, out);
        } catch (Throwable ignored) {}
        // One try covers all three OmniPanel files, so an error while reading one skips the
        // sources after it.
        try {
            Properties players = loadProps(new File(dataFolder(plugin), "bans.properties"));
            // Each "name.<key>" entry holds the banned target as its value, falling back to the
            // key itself, and the reason lives under "reason.<key>".
            for (String key : players.stringPropertyNames()) if (key.startsWith("name.")) {
                String name = key.substring(5);
                putBannedTarget(out, players.getProperty(key, name), false, players.getProperty("reason." + name, ""), "OmniPanel player database");
            }
            Properties ips = loadProps(new File(dataFolder(plugin), "ip-bans.properties"));
            for (String key : ips.stringPropertyNames()) if (key.startsWith("ip.") && key.endsWith(".target")) {
                // Keys look like "ip.<address>.target"; dropping the 3-character "ip." prefix and
                // the 7-character ".target" suffix leaves the address, which is then used to look
                // up "ip.<address>.reason".
                String ip = key.substring(3, key.length() - 7); putBannedTarget(out, ip, true, ips.getProperty("ip." + ip + ".reason", ""), "OmniPanel IP database");
            }
            Properties auto = loadProps(autoBanFile(plugin));
            for (String key : auto.stringPropertyNames()) if (key.startsWith("ip.") && key.endsWith(".reason")) {
                // ".reason" is also 7 characters long, so the same substring bounds extract the
                // address from AutoBan keys.
                String ip = key.substring(3, key.length() - 7); putBannedTarget(out, ip, true, auto.getProperty(key, ""), "AutoBan");
            }
        } catch (Throwable ignored) {}
        List<BannedTarget> list = new ArrayList<>(out.values());
        // Player bans always sort before IP bans, and each group sorts by target with case
        // ignored, so the GUI order does not depend on which source found an entry first.
        list.sort((a, b) -> a.ip == b.ip ? a.target.compareToIgnoreCase(b.target) : (a.ip ? 1 : -1));
        return list;
    }

    private static void collectNativeBanEntries(String listName, boolean ip, Map<String, BannedTarget> out) {
        try {
            Object list = banList(listName);
            Object entries = call(list, "getBanEntries");
            if (!(entries instanceof Iterable)) return;
            for (Object entry : (Iterable<?>) entries) {
                String target = banTargetText(call(entry, "getTarget"));
                // Entries whose target resolves to blank text are skipped.
                if (target.isBlank()) continue;
                Object reason = call(entry, "getReason");
                putBannedTarget(out, target, ip, reason == null ? "" : String.valueOf(reason), "Minecraft " + listName + " ban list");
            }
        } catch (Throwable ignored) {}
    }

    private static void collectJsonBanEntries(File file, boolean ip, Map<String, BannedTarget> out) {
        try {
            // A missing or non-regular file adds nothing.
            if (file == null || !file.isFile()) return;
            String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // Matches only brace pairs with no braces inside, so each ban entry must be a flat
            // JSON object.
            Matcher object = Pattern.compile("\\{([^{}]*)\\}").matcher(content);
            String primaryKey = ip ? "ip" : "name";
            while (object.find()) {
                String body = object.group(1);
                String target = jsonField(body, primaryKey);
                if (target.isBlank()) continue;
                putBannedTarget(out, target, ip, jsonField(body, "reason"), ip ? "Minecraft banned-ips.json" : "Minecraft banned-players.json");
            }
        } catch (Throwable ignored) {}
    }

    private static String jsonField(String body, String key) {
        if (body == null) return "";
        // Reads only quoted string values for the key; non-string values give "".
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return matcher.find() ? unescapeJson(matcher.group(1)) : "";
    }

    /**
     * Strings are trimmed; other targets use getName() when it is not blank and otherwise fall
     * back to their toString().
     */
    private static String banTargetText(Object target) {
        if (target == null) return "";
        if (target instanceof String) return ((String) target).trim();
        try {
            Object name = call(target, "getName");
            if (name != null && !String.valueOf(name).isBlank()) return String.valueOf(name);
        } catch (Throwable ignored) {}
        return String.valueOf(target).trim();
    }

}
