package yt.kingez341.omnipanel;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Listener;

public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {

    private static final class RankInfo {
        String key;
        String display;
        int weight = Integer.MIN_VALUE;
    }

    private static final class AntiLagStats {
        int total;
        int items;
        int xp;
        int projectiles;
        int removable;
        int protectedItems;
    }

    private static boolean handleAntiLagStable(Object plugin, Object sender, String[] args) {
        try {
            if (isPlayer(sender) && !hasPermission(sender, "omnipanel.antilag", "omnipanel.admin", "omnipanel.*")) {
                send(sender, "&cNo permission. &7Missing &fomnipanel.antilag&7.");
                return true;
            }
            String mode = args == null || args.length == 0 ? "status" : lower(args[0]);
            if (mode.equals("on") || mode.equals("enable")) {
                configSet(plugin, "anti-lag.enabled", true);
                saveConfig(plugin);
                send(sender, "&aAntiLag enabled.");
                return true;
            }
            if (mode.equals("off") || mode.equals("disable")) {
                configSet(plugin, "anti-lag.enabled", false);
                saveConfig(plugin);
                send(sender, "&cAntiLag disabled.");
                return true;
            }
            if (mode.equals("optimize") || mode.equals("defaults")) {
                configSet(plugin, "anti-lag.enabled", true);
                configSet(plugin, "anti-lag.cleanup-interval-seconds", 15);
                configSet(plugin, "anti-lag.minimum-item-age-seconds", 15);
                configSet(plugin, "anti-lag.max-items-per-run", 2000);
                configSet(plugin, "anti-lag.clear-experience-orbs", true);
                configSet(plugin, "anti-lag.clear-old-projectiles", true);
                configSet(plugin, "anti-lag.broadcast-cleanups", false);
                saveConfig(plugin);
                send(sender, "&aAntiLag optimized defaults applied.");
                return true;
            }
            if (mode.equals("scan")) {
                AntiLagStats stats = scanLagEntities(plugin, false);
                send(sender, "&bAntiLag Scan &8• &7Loaded entities: &f" + stats.total + " &8| &7Dropped items: &f" + stats.items + " &8| &7XP orbs: &f" + stats.xp + " &8| &7Projectiles: &f" + stats.projectiles);
                send(sender, "&7Removable now: &a" + stats.removable + " &8| &7Protected skipped: &e" + stats.protectedItems + " &8| &7Enabled: " + (configBool(plugin, "anti-lag.enabled", true) ? "&aYES" : "&cNO"));
                return true;
            }
            if (mode.equals("clean") || mode.equals("force") || mode.equals("run") || mode.equals("cleanup")) {
                AntiLagStats before = scanLagEntities(plugin, false);
                int removed = removeLagEntities(plugin, mode.equals("force"));
                AntiLagStats after = scanLagEntities(plugin, false);
                if (removed <= 0) {
                    send(sender, "&eAntiLag scanned &f" + before.total + " &eentities but found nothing safe/removable.");
                } else {
                    send(sender, "&aAntiLag removed &f" + removed + " &aentity/entities. &7Removable now: &f" + after.removable);
                }
                return true;
            }
            send(sender, "&bAntiLag &8• &7Enabled: " + (configBool(plugin, "anti-lag.enabled", true) ? "&aYES" : "&cNO"));
            send(sender, "&7Use &f/antilag scan&7, &f/antilag clean&7, &f/antilag force&7, &f/antilag optimize&7, &f/antilag on&7, &f/antilag off&7.");
            return true;
        } catch (Throwable t) {
            send(sender, "&cAntiLag failed safely: &7" + t.getClass().getSimpleName());
            return true;
        }
    }

    private static boolean handleRank(Object plugin, Object sender, String[] args) throws Exception {
        if (!hasPermission(sender, "omnipanel.rank", "omnipanel.rank.use", "omnipanel.rank.manage", "omnipanel.rank.apply", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Give yourself &fomnipanel.rank &7in LuckPerms.");
            return true;
        }
        if (args.length == 0 || any(lower(args[0]), "presets", "preset", "help", "list", "ranks", "menu")) {
            sendRankPresets(plugin, sender);
            return true;
        }
        String sub = lower(args[0]);
        if (any(sub, "inspect", "check", "info", "status")) {
            send(sender, "&c/rank inspect was removed from the rank menu. &7Use &f/inspect <player> &7for inventory/ender/offline checks.");
            send(sender, "&eRank commands: &f/rank apply <player> <rank> [perm|30m|1h|1d] &7or &f/rank remove <player> <rank|all>&7.");
            return true;
        }
        if (any(sub, "apply", "give", "set")) {
            if (!hasPermission(sender, "omnipanel.rank.apply", "omnipanel.rank.manage", "omnipanel.admin", "omnipanel.*")) {
                send(sender, "&cNo permission. &7Missing &fomnipanel.rank.apply&7.");
                return true;
            }
            if (args.length < 3) {
                send(sender, "&cUse: &f/rank apply <player> <rank> [perm|30m|1h|1d]");
                send(sender, "&7Ranks: &f" + String.join("&7, &f", rankKeys(plugin)));
                return true;
            }
            String target = resolveOfflineName(args[1]);
            String rank = normalizeRank(args[2]);
            if (!rankKeys(plugin).isEmpty() && !rankKeys(plugin).contains(rank)) {
                send(sender, "&eThat rank is not in timed-ranks, but I will still try LuckPerms. &7Known: &f" + String.join("&7, &f", rankKeys(plugin)));
            }
            String duration = args.length >= 4 ? args[3] : "perm";
            boolean permanent = any(lower(duration), "perm", "permanent", "forever", "default");
            dispatch("lp creategroup " + rank);
            boolean stackHighRank = isStackableRank(rank);
            boolean ok = permanent
                    ? dispatch("lp user " + target + (stackHighRank ? " parent add " : " parent set ") + rank)
                    : dispatch("lp user " + target + " parent addtemp " + rank + " " + duration);
            // Set a weighted prefix for the rank on both the group and the user.
            dispatch("lp group " + rank + " meta setprefix " + rankWeight(rank) + " " + rankPrefix(plugin, rank));
            dispatch("lp user " + target + " meta setprefix " + rankWeight(rank) + " " + rankPrefix(plugin, rank));
            saveRankDatabaseSafe(plugin, target, rank, permanent ? "perm" : duration);
            try {
                Stable154Patch.refreshAll(plugin);
            } catch (Throwable ignored) {}
            send(sender, (ok ? "&a" : "&e") + "Rank apply sent: &f" + target + " &7-> &b" + rank + " &8(" + duration + ")");
            send(sender, "&7If LuckPerms is installed, it will apply even when the player is offline.");
            return true;
        }
        if (any(sub, "remove", "delete", "clear", "reset")) {
            if (!hasPermission(sender, "omnipanel.rank.remove", "omnipanel.rank.manage", "omnipanel.admin", "omnipanel.*")) {
                send(sender, "&cNo permission. &7Missing &fomnipanel.rank.remove&7.");
                return true;
            }
            if (args.length < 3) {
                send(sender, "&cUse: &f/rank remove <player> <rank|all>");
                return true;
            }
            String target = resolveOfflineName(args[1]);
            String rank = normalizeRank(args[2]);
            boolean ok;
            if (any(rank, "all", "reset", "default", "member")) {
                ok = dispatch("lp user " + target + " parent set default");
                saveRankDatabaseSafe(plugin, target, "default", "reset");
                send(sender, (ok ? "&a" : "&e") + "Rank reset sent for &f" + target + "&7.");
            } else {
                ok = dispatch("lp user " + target + " parent remove " + rank);
                saveRankDatabaseSafe(plugin, target, "removed:" + rank, "remove");
                send(sender, (ok ? "&a" : "&e") + "Rank remove sent: &f" + target + " &7x &c" + rank);
            }
            return true;
        }
        sendRankPresets(plugin, sender);
        return true;
    }

    private static void sendRankPresets(Object plugin, Object sender) throws Exception {
        send(sender, "&8&m--------------------------------------------------");
        send(sender, "&6&lOmniPanel Rank Presets &8- &7LuckPerms guided command");
        send(sender, "&e1. &f/rank apply <player> <rank> [perm|30m|1h|1d] &7- give rank");
        send(sender, "&e2. &f/rank remove <player> <rank|all> &7- remove/reset rank");
        send(sender, "&7This is the rank system only. Use &f/inspect <player> &7for inventory checks.");
        List<String> keys = rankKeys(plugin);
        if (keys.isEmpty()) {
            send(sender, "&cNo ranks found in &ftimed-ranks&c. Add ranks in the panel/config first.");
        } else {
            send(sender, "&bAvailable panel ranks:");
            int i = 1;
            for (String key : keys) {
                RankInfo info = rankInfo(plugin, key);
                String label = info.display == null || info.display.isBlank() ? key : info.display;
                send(sender, "&e" + (i++) + ". &f" + key + " &7- " + label + (info.weight == Integer.MIN_VALUE ? "" : " &8(weight " + info.weight + ")"));
            }
        }
        send(sender, "&aLuckPerms permission to use this: &fomnipanel.rank");
        send(sender, "&8&m--------------------------------------------------");
    }

    private static boolean handleClear(Object plugin, Object sender, String[] args) throws Exception {
        if (!hasPermission(sender, "omnipanel.clear", "omnipanel.commandroute.clear", "omnipanel.lockbox.action.player.clear", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Missing &fomnipanel.clear&7.");
            return true;
        }
        if (args.length == 0 || any(lower(args[0]), "presets", "preset", "help", "menu")) {
            send(sender, "&6&lClear Presets");
            send(sender, "&e/clear floor &7- clear dropped items nearby/world and reward XP");
            send(sender, "&e/clear online <player> &7- clear an online inventory now");
            send(sender, "&e/clear offline <player> &7- queue inventory clear for next join");
            send(sender, "&e/clear search <name> &7- find online/offline matches");
            send(sender, "&e/clear <player> &7- auto-detect online/offline safely");
            return true;
        }
        String first = lower(args[0]);
        if ("floor".equals(first) || "ground".equals(first) || "drops".equals(first)) {
            int removed = clearDroppedItems(sender);
            giveExp(sender, Math.max(1, Math.min(50, removed / 3 + 3)));
            send(sender, "&aCleared &f" + removed + " &adropped floor items and gave cleanup XP.");
            return true;
        }
        if ("search".equals(first)) {
            List<String> matches = searchNames(args.length >= 2 ? args[1] : "", 25);
            send(sender, "&eKnown player matches: &f" + (matches.isEmpty() ? "none" : String.join("&7, &f", matches)));
            return true;
        }
        if ("online".equals(first)) {
            if (args.length < 2) { send(sender, "&cUse: &f/clear online <player>"); return true; }
            Object p = getPlayer(args[1]);
            if (p == null) { send(sender, "&cThat player is not online."); return true; }
            clearInventory(p);
            send(p, "&cYour inventory was cleared by staff.");
            send(sender, "&aCleared online inventory for &f" + name(p));
            return true;
        }
        if ("offline".equals(first)) {
            if (args.length < 2) { send(sender, "&cUse: &f/clear offline <player>"); return true; }
            String target = resolveOfflineName(args[1]);
            Object online = getPlayer(target);
            if (online != null) {
                clearInventory(online);
                send(online, "&cYour inventory was cleared by staff.");
                send(sender, "&aCleared online inventory for &f" + name(online));
            } else {
                queueOfflineClearSafe(plugin, target);
                send(sender, "&aQueued offline inventory clear for &f" + target + "&7. It will apply on next join.");
            }
            return true;
        }
        String target = resolveOfflineName(args[0]);
        Object online = getPlayer(target);
        if (online != null) {
            clearInventory(online);
            send(online, "&cYour inventory was cleared by staff.");
            send(sender, "&aCleared online inventory for &f" + name(online));
        } else {
            queueOfflineClearSafe(plugin, target);
            send(sender, "&aQueued offline inventory clear for &f" + target + "&7. It will apply on next join.");
        }
        return true;
    }

    private static boolean handleInspect(Object plugin, Object sender, String[] args) throws Exception {
        if (!hasPermission(sender, "omnipanel.inspect", "omnipanel.commandroute.inspect", "omnipanel.lockbox.action.player.inspect", "omnipanel.admin", "omnipanel.*")) {
            send(sender, "&cNo permission. &7Missing &fomnipanel.inspect&7.");
            return true;
        }
        if (!isPlayer(sender)) {
            send(sender, "&cOnly players can use /inspect because it opens inventories.");
            return true;
        }
        if (args.length == 0 || any(lower(args[0]), "presets", "preset", "help", "menu")) {
            send(sender, "&6&lInspect Presets");
            send(sender, "&e/inspect <player> &7- online inventory, or offline inventory snapshot");
            send(sender, "&e/inspect inventory <player> &7- inspect inventory");
            send(sender, "&e/inspect ender <player> &7- inspect ender chest");
            send(sender, "&e/inspect offline <player> &7- open last saved offline inventory snapshot");
            send(sender, "&7Offline snapshots are saved on player logout and can be opened after restart.");
            return true;
        }
        String first = lower(args[0]);
        boolean ender = any(first, "ender", "ec", "enderchest");
        boolean inventory = any(first, "inventory", "inv");
        boolean forceOffline = any(first, "offline", "off");
        String target = args[0];
        if (ender || inventory || forceOffline) {
            if (args.length < 2) { send(sender, "&cUse: &f/inspect " + first + " <player>"); return true; }
            target = args[1];
        }
        String resolved = resolveOfflineName(target);
        Object online = getPlayer(resolved);
        if (online != null && !forceOffline) {
            if (ender) {
                Object inv = call(online, "getEnderChest");
                call(sender, "openInventory", inv);
                send(sender, "&aInspecting online ender chest for &f" + name(online));
            } else {
                Object inv = call(online, "getInventory");
                call(sender, "openInventory", inv);
                send(sender, "&aInspecting online inventory for &f" + name(online));
            }
            return true;
        }
        UUID uuid = offlineUuid(resolved);
        if (uuid == null) { send(sender, "&cCould not resolve offline player &f" + resolved + "&c."); return true; }
        if (ender) {
            if (!openOfflineSnapshotFromStore(plugin, sender, resolved, uuid, true)) {
                send(sender, "&cNo saved ender snapshot exists for &f" + resolved + "&c yet.");
                send(sender, "&7The player must join/logout once after this build so OmniPanel can save it.");
            }
        } else {
            if (!openOfflineSnapshotFromStore(plugin, sender, resolved, uuid, false)) {
                send(sender, "&cNo saved inventory snapshot exists for &f" + resolved + "&c yet.");
                send(sender, "&7The player must join/logout once after this build so OmniPanel can save it.");
            }
        }
        return true;
    }

    private static List<String> tabRank(Object plugin, String[] args) throws Exception {
        if (args.length <= 1) return match(args.length == 0 ? "" : args[0], Arrays.asList("presets", "apply", "remove", "list"));
        String sub = lower(args[0]);
        if (args.length == 2 && any(sub, "apply", "give", "set", "remove", "delete", "clear", "reset")) return searchNames(args[1], 60);
        if (args.length == 3 && any(sub, "apply", "give", "set", "remove", "delete", "clear", "reset")) {
            ArrayList<String> out = new ArrayList<>(rankKeys(plugin));
            if (any(sub, "remove", "delete", "clear", "reset")) out.add(0, "all");
            return match(args[2], out);
        }
        if (args.length == 4 && any(sub, "apply", "give", "set")) return match(args[3], Arrays.asList("perm", "30m", "1h", "1d", "7d", "30d"));
        return Collections.emptyList();
    }

    private static List<String> tabClear(String[] args) {
        if (args.length <= 1) return match(args.length == 0 ? "" : args[0], Arrays.asList("presets", "floor", "online", "offline", "search"));
        if (args.length == 2 && any(lower(args[0]), "online", "offline", "search")) return searchNames(args[1], 60);
        return Collections.emptyList();
    }

    private static List<String> tabInspect(String[] args) {
        if (args.length <= 1) {
            ArrayList<String> out = new ArrayList<>(Arrays.asList("presets", "inventory", "ender", "offline"));
            out.addAll(searchNames(args.length == 0 ? "" : args[0], 25));
            return match(args.length == 0 ? "" : args[0], out);
        }
        if (args.length == 2 && any(lower(args[0]), "inventory", "inv", "ender", "ec", "enderchest", "offline", "off")) return searchNames(args[1], 60);
        return Collections.emptyList();
    }

    private static void captureOfflineInspectSnapshot(Object player) {
        if (player == null) return;
        try {
            UUID uuid = uuidObj(player);
            if (uuid == null) return;
            String name = name(player);
            Object inv = call(call(player, "getInventory"), "getContents");
            Object ender = call(call(player, "getEnderChest"), "getContents");
            if (inv instanceof Object[]) saveSnapshot(uuid, name, false, ((Object[]) inv).clone());
            if (ender instanceof Object[]) saveSnapshot(uuid, name, true, ((Object[]) ender).clone());
            saveNameRecord(uuid, name);
        } catch (Throwable ignored) {}
    }

    private static boolean openOfflineSnapshotFromStore(Object plugin, Object sender, String name, UUID uuid, boolean ender) {
        try {
            Object[] contents = loadSnapshot(uuid, ender);
            if (contents == null) contents = runtimeSnapshot(uuid, ender);
            if (contents == null) return false;
            String title = (ender ? "§5Inspect Ender Snapshot §8" : "§6Inspect Inventory Snapshot §8") + name;
            Object inv = createInventory(ender ? 27 : 54, title);
            if (inv == null) return false;
            for (int i = 0; i < Math.min(contents.length, ender ? 27 : 54); i++) {
                Object item = contents[i];
                if (item == null) continue;
                call(inv, "setItem", i, item);
            }
            call(sender, "openInventory", inv);
            send(sender, "&aOpened saved offline " + (ender ? "ender chest" : "inventory") + " snapshot for &f" + name + "&a.");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object[] runtimeSnapshot(UUID uuid, boolean ender) {
        try {
            Class<?> type = Class.forName("yt.kingez341.omnipanel.RuntimeCommandSupport");
            Method record = declared(type, "restoreOfflinePlayerRecord", UUID.class);
            if (record != null) {
                record.setAccessible(true);
                record.invoke(null, uuid);
            }
            Field field = type.getDeclaredField(ender ? "LAST_LOGOUT_ENDER" : "LAST_LOGOUT_INVENTORIES");
            field.setAccessible(true);
            Object value = field.get(null);
            if (!(value instanceof Map)) return null;
            Map<?, ?> map = (Map<?, ?>) value;
            Object contents = map.get(uuid);
            return contents instanceof Object[] ? (Object[]) contents : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

}
