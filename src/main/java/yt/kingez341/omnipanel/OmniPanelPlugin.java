/*
 * Main class of the plug-in. onEnable loads the moderation files, binds every plugin.yml command
 * it can resolve to PanelCommand, runs the registration sequence and registers the four nested
 * listeners. The class then holds the shared state other classes read by name: per-viewer
 * Sessions, mute and jail expiries, homes, regions, events, presence and rank stores, and Discord
 * link data. Menus are MenuHolder inventories whose id string routes clicks from PanelMenuListener
 * to menuClick, which calls the openX methods and other systems' static entry points. Most stores
 * are Properties files in the data folder, loaded at enable and rewritten whole by saveProps after
 * each change.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The plug-in's main class. onEnable binds the routed commands to PanelCommand, runs
 * the registration sequence (SystemUpgrade57) and starts the parts nothing else starts.
 */
public final class OmniPanelPlugin extends JavaPlugin {
    /** Each viewer's menu state, keyed by player UUID. */
    final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** Jail durations offered by the jail menu (slots 10-12), as the "jail:<seconds>:<uuid>" payload carries them. */
    private static final long[] JAIL_SECONDS = {300L, 3600L, 86400L};
    /**
     * Labels paired by index with JAIL_SECONDS; openJailMenu and the jail branch of menuClick
     * index both arrays together, so they must keep the same length.
     */
    private static final String[] JAIL_TIMES = {"5 minutes", "1 hour", "1 day"};
    /** The region's core flags, toggled in region detail slots 10-16 and 19-21 through SourceFixSupport's flag API. */
    private static final String[] REGION_FLAGS = {"break", "place", "interact", "pvp", "doublejump", "hostilemobs", "passivemobs", "itemdrop", "itempickup", "hunger"};

    /** The Control Center. PanelUiPatch hides, on open, the sections the viewer may not use. */
    private void openMain(Player player) {
        // Its id "main" sends clicks to the "main" branch of menuClick, which opens the section
        // under each slot.
        Inventory inv = panelMenu("main", 54, "&8OmniPanel &7» &bControl Center");
        section(player, inv, 10, Material.CRAFTING_TABLE, "&bPlayer Browser", "&7Pick a player for Player Actions.");
        section(player, inv, 12, Material.SHIELD, "&3Staff Hub", "&7Staff Mode, staff chat and settings.");
        section(player, inv, 14, Material.NETHER_STAR, "&6Command Center", "&7Moderation, lag and maintenance tools.");
        section(player, inv, 16, Material.COMPASS, "&2World Manager", "&7Worlds and regions.");
        section(player, inv, 30, Material.AMETHYST_SHARD, "&dAdmin Tools", "&7Admin loadout and tools.");
        section(player, inv, 32, Material.BELL, "&6Alerts", "&7Open the Alert Center.");
        section(player, inv, 34, Material.FIREWORK_ROCKET, "&6Event Studio", "&7Templates, launches and live events.");
        player.openInventory(inv);
    }

    /** API form (OmniPanelAPI looks it up public with an Object parameter). */
    public void openMain(Object sender) {
        if (sender instanceof Player player) openMain(player);
    }

    private void section(Player player, Inventory inv, int slot, Material material, String name, String lore) {
        // Only an explicit Boolean.FALSE from the hook hides a section; null or TRUE both draw it,
        // so a hook with no opinion leaves the menu whole.
        if (!Boolean.FALSE.equals(OmniPanelRuntimeHooks.mainPanelItemAllowedHook(player, name))) inv.setItem(slot, icon(material, name, lore));
    }

    private void openStaffHub(Player player) {
        // menuClick also answers slot 41 here with StaffModeService.openSettings.
        Inventory inv = panelMenu("staff", 54, "&8OmniPanel &7» &3Staff Hub");
        inv.setItem(10, icon(Material.IRON_CHESTPLATE, "&eStaff Mode", "&7Toggle your Staff Mode."));
        inv.setItem(12, icon(Material.WRITABLE_BOOK, "&bStaff Chat", "&7Toggle private staff chat."));
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** MenuUpgradeSupport draws slots 0-8, then CommandCenterCore167 draws 0-5, 20 and 21 over the open view and handles them. */
    private void openCommandCenter(Player player) {
        Inventory inv = panelMenu("command", 54, "&8OmniPanel &7» &6Command Center");
        try {
            // Drawn before the view opens; a failure only leaves slots 0 to 8 empty rather than
            // stopping the menu.
            MenuUpgradeSupport.ensureCommandCenterButtons(inv);
        } catch (Exception ignored) {
            // Its items come from RuntimeCommandSupport; without them the slots stay empty.
        }
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
        // Runs after openInventory because it draws over the view already open.
        CommandCenterCore167.polish(this, player);
    }

    /**
     * The history centre over timeline.log: the entries, newest first, above MenuUpgradeSupport's bottom row. view is
     * "all", "selected" (the selected player's entries) or "recent" (the selected player's last ten, as /timeline).
     */
    private void openHistory(Player player, String view) {
        // The target picked in Player Actions; the "selected" and "recent" views need it.
        UUID selected = session(player).selectedTarget;
        if (selected == null && !view.equals("all")) {
            player.sendMessage(color("&cNo player is selected."));
            return;
        }
        // Computed even for "all", where a null selection gives the text "null"; the name is only
        // used to filter the other two views.
        String name = targetName(selected);
        Inventory inv = panelMenu("history", 54, "&8OmniPanel &7» &6History &7• &f" + (view.equals("all") ? "All" : name));
        List<String[]> entries = new ArrayList<>();
        try {
            // An entry matches by its uuid field or, ignoring case, by its name field, so entries
            // written under a name with an unknown uuid still show.
            for (String[] f : timelineEntries()) if (view.equals("all") || f[1].equals(String.valueOf(selected)) || f[2].equalsIgnoreCase(name)) entries.add(f);
            // timelineEntries is oldest first; reversing puts the newest entry in slot 0.
            Collections.reverse(entries);
            // Inside the try, so a failure reading timeline.log leaves the list empty and skips
            // the bottom-row buttons, but the menu still opens.
            MenuUpgradeSupport.ensureHistoryExtensionButtons(this, player, inv);
        } catch (Exception e) {
            getLogger().warning("Could not draw the history centre: " + e.getMessage());
        }
        // "recent" keeps ten entries and the other views 45, the slots above the bottom row; with
        // 60 matching entries "all" shows the 45 newest.
        List<String[]> shown = entries.subList(0, Math.min(entries.size(), view.equals("recent") ? 10 : 45));
        for (int slot = 0; slot < shown.size(); slot++) inv.setItem(slot, icon(Material.PAPER, "&f" + shown.get(slot)[2], timelineLine(shown.get(slot))));
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    private void openPlayerBrowser(Player player) {
        Inventory inv = panelMenu("players", 54, "&8OmniPanel &7» &bPlayer Browser");
        List<String> names = onlineNames();
        // The player's name is the icon's display name, which the "players" branch of menuClick
        // strips of colour to find the player again.
        for (int slot = 0; slot < Math.min(45, names.size()); slot++) inv.setItem(slot, icon(Material.PLAYER_HEAD, "&f" + names.get(slot), "&7Click: Player Actions"));
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** Warn, Mute (OmniPanel230RealFix) and Unmute at slot 22 (RuntimeHardfix246/248) are answered by their own listeners. */
    private void openPlayerActions(Player player, UUID target) {
        // Stored before drawing so Warn, Mute, Jail and the other submenus all read the same
        // target from the session.
        session(player).selectedTarget = target;
        // The selection MenuUpgradeSupport's history row names.
        if (target != null) RuntimeCommandSupport.LAST_SELECTED_TARGETS.put(player.getUniqueId(), target);
        Inventory inv = panelMenu("actions", 54, "&8OmniPanel &7» &bPlayer Actions");
        inv.setItem(4, icon(Material.PLAYER_HEAD, "&eSelected Target: &f" + targetName(target)));
        inv.setItem(10, icon(Material.SPYGLASS, "&bInspect", "&7Inventory, ender chest and advanced actions."));
        inv.setItem(11, icon(Material.PAPER, "&eWarn", "&7Warn this player."));
        inv.setItem(12, icon(Material.BELL, "&6Mute", "&7Mute this player."));
        inv.setItem(13, icon(Material.IRON_BARS, "&cJail", "&7Jail or release this player."));
        inv.setItem(14, icon(Material.SKELETON_SKULL, "&dUnavailable", "&7Chaos tools for this player."));
        inv.setItem(15, icon(Material.IRON_CHESTPLATE, "&eStaff Mode", "&7Toggle your Staff Mode."));
        inv.setItem(16, icon(Material.BLAZE_ROD, "&dAdvanced Actions", "&7Teleport, heal, feed, game mode and more."));
        inv.setItem(22, icon(Material.MILK_BUCKET, "&aUnmute", "&7Lift this player's mute."));
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** The warning and mute menus for the selected target are Punishment X's. */
    private void openWarnMenu(Player player) {
        // The name is resolved from the stored UUID, so a selected player who has since gone
        // offline is still named.
        PunishmentSystem.openTargetActionForApi(player, targetName(session(player).selectedTarget), "warn");
    }

    private void openMuteMenu(Player player) {
        PunishmentSystem.openTargetActionForApi(player, targetName(session(player).selectedTarget), "mute");
    }

    /** Page 1 of the chaos tools; PatchSupport fills it on open and serves its clicks and later pages. */
    private void openRemovedMenu(Player player) {
        Inventory inv = panelMenu("removed", 54, "&dUnavailable");
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** JailAuthorityRuntime adds slots 19, 20 and 25; slot 22 sets the jail point. */
    private void openJailMenu(Player player) {
        // Jail needs a selection because the payload built in menuClick carries the target's UUID.
        UUID target = session(player).selectedTarget;
        if (target == null) {
            player.sendMessage(color("&cNo player is selected."));
            return;
        }
        Inventory inv = panelMenu("jail", 27, "&8OmniPanel &7» &cJail &f" + targetName(target));
        // Slots 10 to 12 each offer one JAIL_SECONDS duration with its label.
        for (int i = 0; i < JAIL_SECONDS.length; i++) inv.setItem(10 + i, icon(Material.CLOCK, "&cJail for " + JAIL_TIMES[i]));
        inv.setItem(15, icon(Material.LIME_DYE, "&aRelease", "&7Release from jail."));
        inv.setItem(22, icon(Material.LODESTONE, "&eSet Jail Point", "&7Where you stand becomes the jail point."));
        inv.setItem(26, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** The pending action is the session's confirmPayload, set by the caller. */
    private void openConfirm(Player player, String prompt) {
        Inventory inv = panelMenu("confirm", 27, "&8Confirm");
        inv.setItem(11, icon(Material.LIME_CONCRETE, "&aConfirm", prompt));
        inv.setItem(15, icon(Material.RED_CONCRETE, "&cCancel"));
        player.openInventory(inv);
    }

    /**
     * Carries out "jail:<seconds>:<uuid>", "unjail:<uuid>" and "unmute:<uuid>" ("jailperm:" is
     * JailAuthorityRuntime's). The payload stays set: JailAuthorityRuntime follows up on it at MONITOR.
     */
    private void confirm(Player player) {
        String payload = session(player).confirmPayload;
        // Only the three listed prefixes are carried out here; a "jailperm:" payload, or none at
        // all, returns without closing the menu.
        if (payload == null || !payload.matches("(jail|unjail|unmute):.+")) return;
        String[] part = payload.split(":");
        // The UUID is the last field, so "jail:3600:<uuid>" and "unmute:<uuid>" both end with it.
        UUID target = UUID.fromString(part[part.length - 1]);
        if (part[0].equals("unmute")) {
            // The mute is lifted through RuntimeHardfix248 with a Target that carries both the
            // UUID and the name.
            RuntimeHardfix248.Target muted = new RuntimeHardfix248.Target();
            muted.uuid = target;
            muted.name = targetName(target);
            RuntimeHardfix248.removeMuteState(this, muted);
            player.sendMessage(color("&aUnmuted &f" + muted.name));
        } else {
            // "jail:3600:<uuid>" sets the expiry to now + 3,600,000 ms; "unjail" removes the
            // entry.
            if (part[0].equals("jail")) jailedUntil.put(target, System.currentTimeMillis() + Long.parseLong(part[1]) * 1000L);
            else jailedUntil.remove(target);
            // Saved before the timeline entry; saveExpiries drops entries that have already
            // expired.
            saveJailState();
            appendTimeline(target, targetName(target), part[0], player.getName(), part[0].equals("jail") ? JailAuthorityRuntime.formatDuration(Long.parseLong(part[1]) * 1000L) : "Released from the panel");
            // The message follows the map after the change, so it says Jailed or Released to match
            // what was done.
            player.sendMessage(color((jailedUntil.containsKey(target) ? "&aJailed &f" : "&aReleased &f") + targetName(target)));
        }
        player.closeInventory();
    }

    /** PatchSupport draws slots 18-24 on open and serves their clicks. */
    private void openAdminTools(Player player) {
        Inventory inv = panelMenu("admintools", 27, "&8OmniPanel &7» &dAdmin Tools");
        inv.setItem(26, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    public void openWorldManager(Object sender) {
        if (!(sender instanceof Player player)) return;
        Inventory inv = panelMenu("world", 27, "&8OmniPanel &7» &2World Manager");
        inv.setItem(11, icon(Material.MAP, "&2World Regions", "&7Regions and their flags."));
        inv.setItem(26, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** Lists the keys of the region store (regionsProps). */
    private void openRegions(Player player) {
        Inventory inv = panelMenu("regions", 54, "&8OmniPanel &7» &2World Regions");
        int slot = 0;
        // Keys are shown in sorted order; only the first 45 are drawn. Each icon's name is the
        // key, which menuClick strips of colour to open its detail.
        for (String key : new TreeSet<>(regionsProps.stringPropertyNames())) if (slot < 45) inv.setItem(slot++, icon(Material.MAP, "&a" + key));
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        inv.setItem(53, icon(Material.LIME_DYE, "&aCreate Region", "&7First click: a corner where you stand.", "&7Second click: the opposite corner."));
        player.openInventory(inv);
    }

    /** A region from the corner marked by the first click to where the player stands at the second, then its detail. */
    private void createRegion(Player player) {
        Session session = session(player);
        Location corner = session.regionCorner, here = player.getLocation();
        // The first click, or a click in another world than the stored corner, only stores a
        // corner; the region is made on the next click in the same world.
        if (corner == null || corner.getWorld() != here.getWorld()) {
            session.regionCorner = here;
            player.sendMessage(color("&aFirst corner set. &7Click &fCreate Region &7again at the opposite corner."));
            return;
        }
        session.regionCorner = null;
        // The search starts past the current count. With region1 and region3 stored (size 2), n
        // starts at 3, finds it taken and uses region4.
        int n = regionsProps.size() + 1;
        while (regionsProps.containsKey("region" + n)) n++;
        String key = "region" + n;
        // Written with priority 0 and nothing after it, so the Region constructor fills in the
        // defaults (name = key, core flags allowed, double jump off); saveRegionRecord then stores
        // the full record.
        saveRegionRecord(key, new Region(key, String.join("|", key, here.getWorld().getName(), "" + corner.getBlockX(), "" + corner.getBlockY(),
                "" + corner.getBlockZ(), "" + here.getBlockX(), "" + here.getBlockY(), "" + here.getBlockZ(), "0")));
        openRegionDetail(player, key);
    }

    /** SourceFixSupport adds the extra flags, the boundary preview and the audit on open. */
    private void openRegionDetail(Player player, String key) {
        // The region detail clicks in menuClick read this key to know which region a flag toggle
        // applies to.
        session(player).selectedRegionKey = key;
        Inventory inv = panelMenu("region", 54, "&8OmniPanel &7» &2Region Detail");
        inv.setItem(4, icon(Material.MAP, "&a" + key));
        for (int i = 0; i < REGION_FLAGS.length; i++) {
            boolean on = SourceFixSupport.getRegionFlagForApi(this, key, REGION_FLAGS[i]);
            // Flags 0 to 6 go in slots 10 to 16 and flags 7 to 9 in slots 19 to 21 (12 + i);
            // menuClick uses the same mapping to find the flag clicked.
            inv.setItem(i < 7 ? 10 + i : 12 + i, icon(on ? Material.LIME_DYE : Material.GRAY_DYE, "&f" + REGION_FLAGS[i] + ": " + (on ? "&aON" : "&cOFF")));
        }
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** Reports and alerts are the Alert Center's, the filter narrowing it. */
    public void openReports(Object sender, Object filter) {
        // A null filter means every alert; any other object is passed on as its string form.
        alertCenter(sender, 0, filter == null ? "all" : String.valueOf(filter));
    }

    public void openAlertCenter(Object sender, int page) {
        alertCenter(sender, page, "all");
    }

    private void alertCenter(Object sender, int page, String filter) {
        if (sender instanceof Player player) AlertCenterService.open(this, player, page, filter);
    }

    void actorMessage(Player player, String message) {
        player.sendMessage(message);
    }

    /**
     * Dispatches on the MenuHolder id; label is the clicked icon's coloured display name, used
     * where the icon names a player or a region.
     */
    private void menuClick(Player player, String id, int slot, String label) {
        Session session = session(player);
        switch (id) {
            case "main" -> {
                switch (slot) {
                    case 10 -> openPlayerBrowser(player);
                    case 12 -> openStaffHub(player);
                    case 14 -> openCommandCenter(player);
                    case 16 -> openWorldManager(player);
                    case 30 -> openAdminTools(player);
                    case 32 -> openAlertCenter(player, 0);
                    case 34 -> EventSystem.openForPanel(player);
                    default -> { }
                }
            }
            case "staff" -> {
                switch (slot) {
                    case 10 -> player.performCommand("staffmode");
                    case 12 -> player.performCommand("staffchat");
                    case 41 -> StaffModeService.openSettings(player);
                    case 49 -> openMain(player);
                    default -> { }
                }
            }
            case "command" -> {
                // CommandCenterCore167 gets the click first; only the slots it does not take fall
                // through to 6, 7, 8 and 49 here.
                if (CommandCenterCore167.handle(this, player, slot)) return;
                if (slot == 6) player.performCommand("hostilekill");
                else if (slot == 7) openHistory(player, "all");
                else if (slot == 8) openAlertCenter(player, 0);
                else if (slot == 49) openMain(player);
            }
            case "players" -> {
                // The icon's name stripped of colour is the exact player name; if that player has
                // left, the click does nothing.
                Player target = Bukkit.getPlayerExact(ChatColor.stripColor(label));
                if (slot == 49) openMain(player);
                else if (target != null) openPlayerActions(player, target.getUniqueId());
            }
            case "actions" -> {
                switch (slot) {
                    case 10 -> {
                        // The inspect view needs the target online; open returns false otherwise
                        // and the viewer is told.
                        if (!AdvancedPlayerActionsService.open(this, player, Bukkit.getPlayer(session.selectedTarget))) player.sendMessage(color("&cThat player is not online."));
                    }
                    case 13 -> openJailMenu(player);
                    case 14 -> openRemovedMenu(player);
                    case 15 -> player.performCommand("staffmode");
                    case 16 -> {
                        Player target = Bukkit.getPlayer(session.selectedTarget);
                        if (target == null) player.sendMessage(color("&cThat player is not online."));
                        else RuntimeCommandSupport.openAdvancedPlayerActionsFromPanel(this, player, target);
                    }
                    case 49 -> openPlayerBrowser(player);
                    default -> { }
                }
            }
            case "history" -> {
                switch (slot) {
                    // Slots 45 and 51 both show every entry.
                    case 45, 51 -> openHistory(player, "all");
                    case 46 -> openHistory(player, "selected");
                    case 47 -> {
                        if (session.selectedTarget == null) {
                            player.sendMessage(color("&cNo player is selected."));
                            return;
                        }
                        // The viewer's next chat line becomes the note;
                        // PlayerCommandListener.onStaffNote consumes it and clears noteTarget.
                        session.noteTarget = session.selectedTarget;
                        player.closeInventory();
                        player.sendMessage(color("&eType the staff note for &f" + targetName(session.noteTarget) + " &ein chat. Type &fcancel&e to stop."));
                    }
                    case 48 -> openPlayerBrowser(player);
                    case 49 -> openCommandCenter(player);
                    case 50 -> openAlertCenter(player, 0);
                    case 52 -> openHistory(player, "recent");
                    case 53 -> {
                        String name = session.selectedTarget == null ? "<player>" : targetName(session.selectedTarget);
                        player.sendMessage(color("&6History tools for &f" + name + "&6:"));
                        player.sendMessage(color("&f/timeline " + name + " &7the timeline, &f/case " + name + " [note] &7case notes, &f/watch " + name + " &7new entries"));
                    }
                    default -> { }
                }
            }
            case "removed" -> {
                if (slot == 49) openPlayerActions(player, session.selectedTarget);
            }
            case "jail" -> {
                String name = targetName(session.selectedTarget);
                // Slots 10 to 12 choose JAIL_SECONDS[slot - 10]; slot 11 builds
                // "jail:3600:<uuid>", and confirm() acts on it only after the Confirm button.
                if (slot >= 10 && slot < 10 + JAIL_SECONDS.length) {
                    session.confirmPayload = "jail:" + JAIL_SECONDS[slot - 10] + ":" + session.selectedTarget;
                    openConfirm(player, "&7Jail &f" + name + " &7for &f" + JAIL_TIMES[slot - 10] + "&7?");
                } else if (slot == 15) {
                    session.confirmPayload = "unjail:" + session.selectedTarget;
                    openConfirm(player, "&7Release &f" + name + " &7from jail?");
                } else if (slot == 22) {
                    setJailPoint(player);
                } else if (slot == 26) {
                    openPlayerActions(player, session.selectedTarget);
                }
            }
            case "confirm" -> {
                // Slot 11 carries out the pending payload; slot 15 closes and leaves the payload
                // as it is.
                if (slot == 11) confirm(player);
                else if (slot == 15) player.closeInventory();
            }
            case "admintools" -> {
                if (slot == 26) openMain(player);
            }
            case "world" -> {
                if (slot == 11) openRegions(player);
                else if (slot == 26) openMain(player);
            }
            case "regions" -> {
                if (slot == 49) openWorldManager(player);
                else if (slot == 53) createRegion(player);
                else if (slot < 45) openRegionDetail(player, ChatColor.stripColor(label));
            }
            case "region" -> {
                // SourceFixSupport gets the click first, for the buttons it adds; the core flags
                // below are toggled only when it does not take the click.
                if (SourceFixSupport.handleRegionDetailClick(this, player, slot)) return;
                String key = session.selectedRegionKey;
                for (int i = 0; i < REGION_FLAGS.length; i++) {
                    // The same slot mapping as openRegionDetail: slot 20 is i = 8, "itemdrop".
                    if (slot != (i < 7 ? 10 + i : 12 + i)) continue;
                    // The new value is the current one inverted, read and written through
                    // SourceFixSupport's flag API, then the detail is redrawn.
                    SourceFixSupport.setRegionFlagForApi(this, key, REGION_FLAGS[i], !SourceFixSupport.getRegionFlagForApi(this, key, REGION_FLAGS[i]));
                    openRegionDetail(player, key);
                }
                if (slot == 49) openRegions(player);
            }
            default -> { }
        }
    }

    /** Staff Mode hotbar tools (Core171Support gives them) that InteractionSafetySupport hands to the plug-in. */
    private void useStaffTool(Player player, String name) {
        // Matched on colour-stripped, lowercased substrings, tested in order; the first match
        // wins.
        String tool = ChatColor.stripColor(name).toLowerCase(Locale.ROOT);
        if (tool.contains("toggle vanish")) {
            // The new vanish state is the opposite of current membership in vanishedPlayers.
            Core171Support.applyVanish(this, player, !vanishedPlayers.contains(player.getUniqueId()));
        } else if (tool.contains("staff chat")) {
            player.performCommand("staffchat");
        } else if (tool.contains("exit staff mode")) {
            player.performCommand("staffmode");
        } else if (tool.contains("player browser")) {
            openPlayerBrowser(player);
        } else if (tool.contains("open panel")) {
            openMain(player);
        } else if (tool.contains("unavailable")) {
            openRemovedMenu(player);
        }
    }

    /** The plug-in's menu listener: opens and clicks go through the menu hooks, then to the menus' own buttons. */
    final class PanelMenuListener implements Listener {
        @EventHandler
        public void onOpen(InventoryOpenEvent event) {
            if (!(event.getPlayer() instanceof Player player)) return;
            Inventory top = event.getView().getTopInventory();
            String title = event.getView().getTitle();
            // Only plugin menus are cleaned; the hooks after it see every inventory open, plugin
            // menu or not.
            if (top.getHolder() instanceof MenuHolder) Stable154Patch.cleanMenu(top);
            PanelUiPatch.onInventoryOpen(OmniPanelPlugin.this, event, player);
            PatchSupport.polishDisabledRouteMenu(OmniPanelPlugin.this, event, null);
            PatchSupport.polishAdminToolsMenu(OmniPanelPlugin.this, event);
            PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event);
        }

        /** After EntityRegionGridRuntime's button (MONITOR too, registered first): Region Detail's filler, then the permission filter. */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onOpened(InventoryOpenEvent event) {
            if (!(event.getPlayer() instanceof Player player)) return;
            Inventory top = event.getView().getTopInventory();
            String title = event.getView().getTitle();
            SourceFixSupport.polishRegionDetailMenu(OmniPanelPlugin.this, player, top, title);
            if (top.getHolder() instanceof MenuHolder) OmniPanelRuntimeHooks.applyExtraMenuPermissionFilter(player, title, top);
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // An event the animator consumes, or a click by a non-player, goes no further.
            if (PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event) || !(event.getWhoClicked() instanceof Player player)) return;
            Inventory top = event.getView().getTopInventory();
            // Every click while a plugin menu is on top is cancelled, including clicks in the
            // player's own inventory below it.
            if (top.getHolder() instanceof MenuHolder) event.setCancelled(true);
            int slot = event.getRawSlot();
            ItemStack item = event.getCurrentItem();
            // Clicks outside the top inventory, or on items without a display name, end here;
            // menuClick only ever sees named icons.
            if (slot < 0 || slot >= top.getSize() || item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return;
            String label = item.getItemMeta().getDisplayName();
            // Only an explicit FALSE from the hook blocks the click.
            if (top.getHolder() instanceof MenuHolder && Boolean.FALSE.equals(OmniPanelRuntimeHooks.extraMenuClickPermission(player, event.getView().getTitle(), label))) {
                event.setCancelled(true);
                player.sendMessage(color("&cNo permission."));
                return;
            }
            // The chaos-tools and Admin Tools handlers take their slots before menuClick; a
            // handled click stops here.
            if (PatchSupport.handleExtraRemovedClick(OmniPanelPlugin.this, event, slot) || PatchSupport.handleAdminToolsClick(OmniPanelPlugin.this, event, slot)) return;
            if (top.getHolder() instanceof MenuHolder holder) menuClick(player, holder.id, slot, label);
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            // Drags are cancelled in any plugin menu unless the animator has already taken the
            // event.
            if (!PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event) && event.getView().getTopInventory().getHolder() instanceof MenuHolder) event.setCancelled(true);
        }

        @EventHandler
        public void onClose(InventoryCloseEvent event) {
            PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event);
        }

        @EventHandler
        public void onKick(PlayerKickEvent event) {
            PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event);
        }

        @EventHandler
        public void onInteract(PlayerInteractEvent event) {
            ItemStack item = event.getItem();
            String name = item == null || !item.hasItemMeta() ? null : item.getItemMeta().getDisplayName();
            // Only items InteractionSafetySupport recognises as Staff Mode tools are handled; the
            // use is cancelled so the item's normal action does not happen too.
            if (!InteractionSafetySupport.shouldHandleStaffModeItem(name)) return;
            event.setCancelled(true);
            useStaffTool(event.getPlayer(), name);
        }

        /** The Matrix Pickaxe and the Tree Chopper act on the break their holder makes. */
        @EventHandler
        public void onBreak(BlockBreakEvent event) {
            // Both handlers get every break and decide from the event and the player's held item
            // whether to act.
            AdminToolsOneTap99.handleMatrixPickaxe(event, event.getPlayer());
            AdminToolsOneTap99.handleTreeChopper(event, event.getPlayer());
        }
    }

    private Inventory panelMenu(String id, int size, String title) {
        // The MenuHolder owns the inventory, so getHolder() on it returns the holder whose id
        // routes clicks.
        return new MenuHolder(id, size, color(title)).getInventory();
    }

    private ItemStack icon(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color(name));
        // Each lore line is colour-translated on its own.
        meta.setLore(Arrays.stream(lore).map(this::color).toList());
        item.setItemMeta(meta);
        return item;
    }

    private static String targetName(UUID id) {
        // A null id gives "null", and a UUID with no known name gives the UUID's text.
        String name = id == null ? null : Bukkit.getOfflinePlayer(id).getName();
        return name != null ? name : String.valueOf(id);
    }

    @Override
    public void onEnable() {
        // Loaded before anything is registered, as its own comment says.
        loadModerationState();
        PanelCommand router = new PanelCommand(this);
        for (String name : getDescription().getCommands().keySet()) {
            // Commands that do not resolve are skipped.
            PluginCommand command = getCommand(name);
            if (command == null) continue;
            // PanelCommand declines the names outside its ROUTED_COMMANDS; the other names are
            // bound by the classes that own them during the registration sequence.
            command.setExecutor(router);
            command.setTabCompleter(router);
        }
        // The registration sequence and the named registrations after it run in this order, before
        // this class's own listeners are registered.
        SystemUpgrade57.register(this);
        EntityRegionGridRuntime.register(this);
        OmniPanelStability102.register(this);
        RankRenameInput.register(this);
        FinalSystemsPatch.register(this);
        OmniPanelPatchHooks.afterRegisterExtraCommands(this);
        // The expansion is registered only when PlaceholderAPI is installed.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new OmniPanelExpansion().register();
        }
        // Registered after EntityRegionGridRuntime.register, so that class's MONITOR open handler
        // runs before onOpened.
        getServer().getPluginManager().registerEvents(new PanelMenuListener(), this);
        customEventsFile = new File(getDataFolder(), "custom-events.properties");
        // custom-events.properties is read into customEventProps for startConfiguredEvent and
        // EventSystem.
        loadProps(customEventProps, customEventsFile);
        loadHomes();
        getServer().getPluginManager().registerEvents(new PlayerCommandListener(), this);
        regionsFile = new File(getDataFolder(), "regions.properties");
        // regions.properties fills regionsProps before RegionListener starts receiving events.
        loadProps(regionsProps, regionsFile);
        getServer().getPluginManager().registerEvents(new RegionListener(), this);
        loadPresenceStores();
        // /live goes through PanelCommand to PresenceSessionManager, which checks the stream-host allow-list and the
        // cooldown; SessionBadgeCommand, bound to it later in the registration sequence, keeps /earthquake.
        getCommand("live").setExecutor(router);
        getCommand("live").setTabCompleter(router);
        getServer().getPluginManager().registerEvents(new PresenceListener(), this);
        loadDiscordStores();
        getLogger().info("OmniPanel enabled.");
    }

    @Override
    public void onDisable() {
        AdvancedEnderStorageService.shutdown(this);
    }

    /** Mute expiry per player in epoch ms (Long.MAX_VALUE = permanent), kept in muted.properties. */
    final Map<UUID, Long> mutedUntil = new ConcurrentHashMap<>();
    /** Jail expiry per player in epoch ms (Long.MAX_VALUE = permanent), kept in jailed.properties. */
    final Map<UUID, Long> jailedUntil = new ConcurrentHashMap<>();
    /** The jail point, read from jail-location.txt ("world;x;y;z", a block centred). */
    JailLocation jailLocation;
    /** The jail restrictions of jail-settings.properties, which CommandStabilityRuntime seeds. */
    Properties jailSettingsProps;
    /** The game mode forced on jailed players. */
    GameMode jailGamemode = GameMode.ADVENTURE;

    /** Read before the registration sequence: JailAuthorityRuntime reconciles its records with jailedUntil there. */
    private void loadModerationState() {
        loadExpiries(mutedUntil, "muted.properties");
        loadExpiries(jailedUntil, "jailed.properties");
        jailSettingsProps = loadStore(new File(getDataFolder(), "jail-settings.properties"));
        File point = new File(getDataFolder(), "jail-location.txt");
        try {
            // A missing file yields no parts, so jailLocation stays null.
            String[] parts = point.isFile() ? Files.readString(point.toPath()).trim().split(";") : new String[0];
            if (parts.length >= 4) {
                // The file holds block coordinates; "world;10;64;-5" becomes x 10.5, y 64, z -5.5,
                // the centre of that block.
                jailLocation = new JailLocation(parts[0], Double.parseDouble(parts[1]) + .5, Double.parseDouble(parts[2]), Double.parseDouble(parts[3]) + .5);
            }
        } catch (IOException | NumberFormatException e) {
            getLogger().warning("Could not read jail-location.txt: " + e.getMessage());
        }
    }

    /** The staff member's block becomes jailLocation, saved to jail-location.txt as loadModerationState reads it. */
    private void setJailPoint(Player player) {
        Location here = player.getLocation();
        String world = here.getWorld().getName();
        // Centred the same way loadModerationState centres it, and written below as block
        // coordinates only.
        jailLocation = new JailLocation(world, here.getBlockX() + .5, here.getBlockY(), here.getBlockZ() + .5);
        try {
            getDataFolder().mkdirs();
            Files.writeString(new File(getDataFolder(), "jail-location.txt").toPath(), world + ";" + here.getBlockX() + ";" + here.getBlockY() + ";" + here.getBlockZ());
            player.sendMessage(color("&aJail point set to &f" + world + " " + here.getBlockX() + " " + here.getBlockY() + " " + here.getBlockZ() + "&a."));
        } catch (IOException e) {
            getLogger().warning("Could not save jail-location.txt: " + e.getMessage());
        }
    }

    public boolean isMuted(UUID id) {
        Long until = id == null ? null : mutedUntil.get(id);
        // An expired entry stays in the map but reads as not muted; saveMuteState drops it on the
        // next save.
        return until != null && until > System.currentTimeMillis();
    }

    /** Milliseconds left of the player's mute; 0 when not muted. */
    long remainingMute(UUID id) {
        Long until = id == null ? null : mutedUntil.get(id);
        long now = System.currentTimeMillis();
        // A mute until now + 90,000 ms gives 90,000; an expired or missing entry gives 0.
        return until != null && until > now ? until - now : 0L;
    }

    String formatDuration(Long millis) {
        return JailAuthorityRuntime.formatDuration(millis);
    }

    void saveMuteState() {
        saveExpiries(mutedUntil, "muted.properties");
    }

    void saveJailState() {
        saveExpiries(jailedUntil, "jailed.properties");
    }

    /** Counts the target's warnings in warns.properties; every third one mutes for automod.actions.mute-seconds. */
    void maybeEscalateWarn(Player staff, Player target, String reason) {
        File file = new File(getDataFolder(), "warns.properties");
        Properties warns = loadStore(file);
        String key = target.getUniqueId().toString();
        // The count on file plus one; a missing entry counts from 0.
        int count = Integer.parseInt(warns.getProperty(key + ".count", "0")) + 1;
        warns.setProperty(key + ".name", target.getName());
        warns.setProperty(key + ".count", String.valueOf(count));
        try {
            saveProps(warns, file);
        } catch (IOException e) {
            getLogger().warning("Could not save warns.properties: " + e.getMessage());
        }
        // Only every third warning mutes: counts 3, 6, 9 and so on.
        if (count % 3 != 0) return;
        long seconds = getConfig().getLong("automod.actions.mute-seconds", 900L);
        // The mute replaces any earlier expiry; with the default of 900 s it lasts 15 minutes from
        // now.
        mutedUntil.put(target.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
        saveMuteState();
        appendTimeline(target.getUniqueId(), target.getName(), "mute", staff.getName(), count + " warnings: " + reason);
        target.sendMessage("§cYou have been muted for " + seconds + "s after " + count + " warnings.");
        staff.sendMessage("§e" + target.getName() + " reached " + count + " warnings and was muted for " + seconds + "s.");
    }

    /** A line of alerts.log, which the Alert Center lists. */
    void securityLog(String category, String actor, String target, String detail) {
        // Pipes in the detail become '/' so the message cannot add fields to the pipe-separated
        // line.
        appendDataLine("alerts.log", "level=info|type=" + category + "|actor=" + actor + "|target=" + target
                + "|message=" + String.valueOf(detail).replace('|', '/'));
    }

    private void appendDataLine(String fileName, String line) {
        try {
            getDataFolder().mkdirs();
            // Carriage returns and newlines are replaced so one call always writes exactly one
            // line; the file is created on first use and appended to after.
            Files.writeString(new File(getDataFolder(), fileName).toPath(), line.replace('\n', ' ').replace('\r', ' ') + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().warning("Could not write " + fileName + ": " + e.getMessage());
        }
    }

    private void loadExpiries(Map<UUID, Long> map, String fileName) {
        Properties props = loadStore(new File(getDataFolder(), fileName));
        for (String key : props.stringPropertyNames()) {
            try {
                // NumberFormatException is an IllegalArgumentException, so both a bad UUID key and
                // a bad millis value are skipped.
                map.put(UUID.fromString(key), Long.parseLong(props.getProperty(key).trim()));
            } catch (IllegalArgumentException ignored) {
                // Not a uuid=millis entry.
            }
        }
    }

    /** Rewrites the file with the unexpired entries only. */
    private void saveExpiries(Map<UUID, Long> map, String fileName) {
        Properties props = new Properties();
        long now = System.currentTimeMillis();
        map.forEach((id, until) -> {
            // Only future expiries are kept; a permanent entry (Long.MAX_VALUE) is always kept.
            if (until > now) props.setProperty(id.toString(), String.valueOf(until));
        });
        try {
            saveProps(props, new File(getDataFolder(), fileName));
        } catch (IOException e) {
            getLogger().warning("Could not save " + fileName + ": " + e.getMessage());
        }
    }

    private Properties loadStore(File file) {
        Properties props = new Properties();
        loadProps(props, file);
        return props;
    }

    /** Reads a properties file into props; a missing file leaves props as it is. */
    private void loadProps(Properties props, File file) {
        // A missing file leaves props untouched; a read error is logged and keeps whatever was
        // read before it.
        if (!file.isFile()) return;
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            getLogger().warning("Could not read " + file.getName() + ": " + e.getMessage());
        }
    }

    /** A jail point; JailAuthorityRuntime and CommandStabilityRuntime call its own toLocation(). */
    static final class JailLocation {
        final String world;
        final double x;
        final double y;
        final double z;

        JailLocation(String world, double x, double y, double z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Location toLocation() {
            World loaded = Bukkit.getWorld(world);
            // Null while the jail world is not loaded, so callers must handle a missing location.
            return loaded == null ? null : new Location(loaded, x, y, z);
        }
    }

    /** Live events by template id, each with its end task. EventSystem reads the entries and replaces them. */
    final Map<String, ActiveEvent> activeEvents = new ConcurrentHashMap<>();
    /** Players who see the event board, the sidebar of live events. */
    final Set<UUID> eventBoardEnabled = ConcurrentHashMap.newKeySet();
    /** Custom event templates: id = "name|duration seconds|material|start;;commands|end;;commands". */
    final Properties customEventProps = new Properties();
    File customEventsFile;

    private void toggleEventBoard(Player player) {
        // add returns false when the player already had the board; that case turns it off and
        // restores the main scoreboard.
        boolean on = eventBoardEnabled.add(player.getUniqueId());
        if (!on) {
            eventBoardEnabled.remove(player.getUniqueId());
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
        player.sendMessage(on ? "§aEvent board enabled." : "§eEvent board disabled.");
        refreshEventBoards();
    }

    /**
     * Starts the template of that id, a custom record before a config.yml "events" entry: runs its
     * start commands on the console and schedules its end, which runs the end commands.
     */
    private void startConfiguredEvent(Player player, String id) {
        if (activeEvents.containsKey(id)) {
            player.sendMessage("§eThat event is already live.");
            return;
        }
        // A custom template with this id is used before a config.yml one.
        String custom = customEventProps.getProperty(id);
        ConfigurationSection section = getConfig().getConfigurationSection("events." + id);
        String name;
        long seconds;
        List<String> start;
        List<String> end;
        if (custom != null) {
            // At most five fields: name, duration, a third field not read here, start commands and
            // end commands. The command fields are split on ";;".
            String[] parts = custom.split("\\|", 5);
            name = parts[0];
            // A template without a duration field lasts 900 seconds.
            seconds = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 900L;
            start = parts.length > 3 ? Arrays.asList(parts[3].split(";;")) : Collections.emptyList();
            end = parts.length > 4 ? Arrays.asList(parts[4].split(";;")) : Collections.emptyList();
        } else if (section != null) {
            name = section.getString("display-name", id);
            seconds = section.getLong("duration-seconds", 900L);
            start = section.getStringList("start-commands");
            end = section.getStringList("end-commands");
        } else {
            player.sendMessage("§cNo event template named " + id + ".");
            return;
        }
        // Colour codes are translated and then stripped, giving a plain name; a blank name falls
        // back to the id.
        String displayName = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', name.isBlank() ? id : name.trim()));
        // At least one second. A 600-second event ends after 600 * 20 = 12,000 ticks.
        long duration = Math.max(1L, seconds);
        long endAt = System.currentTimeMillis() + duration * 1000L;
        int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(this, () -> {
            ActiveEvent current = activeEvents.get(id);
            // A timer changed in the studio replaces the entry with a new endAt and its own task.
            if (current == null || current.endAt != endAt || !activeEvents.remove(id, current)) return;
            runEventCommands(end, id, displayName);
            OmniCompat.broadcastMessage("§6[OmniPanel] Event ended: §f" + displayName);
            refreshEventBoards();
        }, duration * 20L);
        // Recorded before the start commands run, so a start command that reads activeEvents
        // already sees the event.
        activeEvents.put(id, new ActiveEvent(taskId, endAt, displayName));
        runEventCommands(start, id, displayName);
        OmniCompat.broadcastMessage("§6[OmniPanel] Event started: §f" + displayName);
        refreshEventBoards();
    }

    private void runEventCommands(List<String> commands, String id, String displayName) {
        for (String command : commands) {
            // Leading slashes are dropped; {event} becomes the id and {event_name} the plain
            // display name. The commands run as the console.
            String line = command.trim().replaceFirst("^/+", "");
            if (line.isEmpty()) continue;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line.replace("{event}", id).replace("{event_name}", displayName));
        }
    }

    /** Cancels every live event without its end commands. */
    private void stopAllEvents(Player player) {
        int stopped = activeEvents.size();
        // Cancelling each end task means no end command runs for the stopped events.
        for (ActiveEvent event : activeEvents.values()) Bukkit.getScheduler().cancelTask(event.taskId);
        activeEvents.clear();
        refreshEventBoards();
        player.sendMessage("§cStopped " + stopped + " active event(s).");
    }

    /** Shows the live events on the sidebar of each player with the board on; with none live, the main board. */
    private void refreshEventBoards() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        Scoreboard board = manager.getNewScoreboard();
        // A fresh board is built on every refresh, so an event that ended simply no longer
        // appears.
        Objective objective = board.registerNewObjective("omnievents", "dummy", "§6§lLive Events");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        long now = System.currentTimeMillis();
        // The score is the minutes left rounded up: 90 s left gives (90,000 + 59,999) / 60,000 =
        // 2.
        for (ActiveEvent event : activeEvents.values()) {
            // The score is the minutes left, rounded up.
            objective.getScore("§a" + event.displayName).setScore((int) ((event.endAt - now + 59_999L) / 60_000L));
        }
        for (UUID id : eventBoardEnabled) {
            Player player = Bukkit.getPlayer(id);
            // Players who are offline are skipped; with no event live, players with the board on
            // see the main scoreboard again.
            if (player != null) player.setScoreboard(activeEvents.isEmpty() ? manager.getMainScoreboard() : board);
        }
    }

    private void saveProps(Properties props, File file) throws IOException {
        // Creates the data folder when needed, then rewrites the whole file.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "OmniPanel");
        }
    }

    /** A live event: its end task, when it ends (epoch ms) and its plain name. */
    static final class ActiveEvent {
        final int taskId;
        final long endAt;
        final String displayName;

        ActiveEvent(int taskId, long endAt, String displayName) {
            this.taskId = taskId;
            this.endAt = endAt;
            this.displayName = displayName;
        }
    }

    // ----- The player commands PanelCommand routes here by name -----

    /** Players in Staff Mode (Core171Support, StaffModeService and RuntimeHardfix248 read it by name). */
    final Set<UUID> staffModeEnabled = ConcurrentHashMap.newKeySet();
    /** Vanished players; Core171Support.applyVanish adds and removes them. */
    final Set<UUID> vanishedPlayers = ConcurrentHashMap.newKeySet();
    /** The pending TPA of each target; OmniPanelFixBridge.tryAcceptCoreTpa takes it out on /tpaccept and /tpdeny. */
    final Map<UUID, TeleportRequest> teleportRequests = new ConcurrentHashMap<>();
    /**
     * homes.properties: {@code <uuid>.home.<slot>} = world,x,y,z,yaw,pitch and
     * {@code <uuid>.home.<slot>.name}. OmniPanel230RealFix's Check Homes reads and edits the same store.
     */
    private Properties homesProps;
    private File homesFile;
    /**
     * Players whose chat goes only to staff; see PlayerCommandListener.onChat.
     */
    private final Set<UUID> staffChatEnabled = ConcurrentHashMap.newKeySet();
    /**
     * Targets that accept teleport requests at once; requestTeleport checks it.
     */
    private final Set<UUID> tpAutoEnabled = ConcurrentHashMap.newKeySet();
    /**
     * Time of each player's last successful RTP (epoch ms), checked against rtp.cooldown-seconds.
     */
    private final Map<UUID, Long> lastRtpAt = new ConcurrentHashMap<>();
    /** Watched player to the staff who see each timeline entry written for that player. */
    private final Map<UUID, Set<UUID>> timelineWatchers = new ConcurrentHashMap<>();
    /**
     * The attachment granting the visibility bypass to each trusted player, kept so /trust can
     * remove it again.
     */
    private final Map<UUID, PermissionAttachment> trustedPlayers = new ConcurrentHashMap<>();
    /** The RTP menu's destinations (slots 11, 13, 15): the rtp.worlds key and its default world. */
    private static final String[][] RTP_DESTINATIONS = {{"overworld", "world"}, {"nether", "world_nether"}, {"end", "world_the_end"}};

    /** A pending TPA. TPA_TO_TARGET moves the requester to the target; TPA_HERE moves the target. */
    static final class TeleportRequest {
        final UUID requester;
        final String type;
        /**
         * Epoch ms; requestTeleport sets it 60 seconds after the request.
         */
        final long expiresAt;

        TeleportRequest(UUID requester, String type, long expiresAt) {
            this.requester = requester;
            this.type = type;
            this.expiresAt = expiresAt;
        }
    }

    private void loadHomes() {
        homesFile = new File(getDataFolder(), "homes.properties");
        // The Properties stay in memory, and each home change rewrites the file through saveHomes.
        homesProps = loadStore(homesFile);
    }

    private void saveHomes() {
        try {
            saveProps(homesProps, homesFile);
        } catch (IOException e) {
            getLogger().warning("Could not save homes.properties: " + e.getMessage());
        }
    }

    /** The owner turns homes off with the "homes" feature toggle. */
    Boolean isHomesSystemEnabled() {
        return OmniPanelRuntimeAPI.isFeatureEnabled(this, "homes");
    }

    /** Two homes, or up to seven with omnipanel.homes.N (the slots /sethome offers). */
    int getHomeLimit(Player player) {
        // The highest node from 7 down to 3 wins, so omnipanel.homes.4 and omnipanel.homes.6
        // together give 6; with none, 2.
        for (int limit = 7; limit > 2; limit--) {
            if (player.hasPermission("omnipanel.homes." + limit)) return limit;
        }
        return 2;
    }

    Location getHome(UUID id, int slot) {
        String key = id + ".home." + slot;
        String packed = homesProps.getProperty(key);
        // If the plain key is absent, the <key>.location property is read instead.
        return CoreSystems175X.parseLocation(packed != null ? packed : homesProps.getProperty(key + ".location"));
    }

    void setHome(Player player, int slot, Location home) {
        // The hook may refuse the new home, given the player's limit and the location; then
        // nothing is stored.
        if (OmniPanelPatchHooks.blockSetHome(this, player, getHomeLimit(player), home)) return;
        // Packed as world,x,y,z,yaw,pitch, the form getHome passes to
        // CoreSystems175X.parseLocation.
        homesProps.setProperty(player.getUniqueId() + ".home." + slot, home.getWorld().getName() + "," + home.getX() + ","
                + home.getY() + "," + home.getZ() + "," + home.getYaw() + "," + home.getPitch());
        saveHomes();
    }

    void setHomeName(UUID id, int slot, String name) {
        homesProps.setProperty(id + ".home." + slot + ".name", name);
        saveHomes();
    }

    private void clearHome(UUID id, int slot) {
        String key = id + ".home." + slot;
        // Removes the slot and its sub-keys such as .name. Clearing slot 1 leaves slot 10 alone,
        // since "<uuid>.home.10" does not start with "<uuid>.home.1.".
        homesProps.keySet().removeIf(k -> k.equals(key) || String.valueOf(k).startsWith(key + "."));
        saveHomes();
    }

    void openHomesMenu(Player player) {
        MenuHolder menu = new MenuHolder("homes", 9, color("&8OmniPanel &7» &bYour Home Slots"));
        // Home slot N sits in inventory slot N - 1; the nine-slot menu holds the limit of seven at
        // most.
        for (int slot = 1; slot <= getHomeLimit(player); slot++) {
            Location home = getHome(player.getUniqueId(), slot);
            String name = homesProps.getProperty(player.getUniqueId() + ".home." + slot + ".name", "Home " + slot);
            menu.getInventory().setItem(slot - 1, home == null
                    ? icon(Material.GRAY_DYE, "&7Empty slot " + slot, "&7Use /sethome " + slot)
                    : icon(Material.RED_BED, name, "&7" + home.getWorld().getName() + " " + home.getBlockX() + ", "
                            + home.getBlockY() + ", " + home.getBlockZ()));
        }
        player.openInventory(menu.getInventory());
    }

    void handleHomeCommand(Player player, String[] args) {
        // The arguments are joined so a home label with spaces can match.
        int slot = homeSlot(player, String.join(" ", args));
        // A slot below 1, including the -1 of no match, counts as no home.
        Location home = slot < 1 ? null : getHome(player.getUniqueId(), slot);
        if (home == null) {
            player.sendMessage(color("&cYou have no home &f" + String.join(" ", args) + "&c."));
            return;
        }
        player.teleport(home);
        player.sendMessage(color("&aTeleported to home &f" + slot + "&a."));
    }

    void handleDelHomeCommand(Player player, String[] args) {
        // A bare /delhome gives -1 and the usage line.
        int slot = args.length == 0 ? -1 : homeSlot(player, String.join(" ", args));
        if (slot < 1 || getHome(player.getUniqueId(), slot) == null) {
            player.sendMessage(color("&cUse /delhome <slot|name> with one of your homes."));
            return;
        }
        clearHome(player.getUniqueId(), slot);
        player.sendMessage(color("&aDeleted home &f" + slot + "&a."));
    }

    /** A home's slot number, or the slot whose label matches; -1 when neither. */
    private int homeSlot(Player player, String arg) {
        try {
            // A number is taken as the slot as given, even one above the player's limit.
            return Integer.parseInt(arg);
        } catch (NumberFormatException notNumber) {
            String prefix = player.getUniqueId() + ".home.";
            for (String key : homesProps.stringPropertyNames()) {
                if (key.startsWith(prefix) && key.endsWith(".name")
                        && ChatColor.stripColor(color(homesProps.getProperty(key))).equalsIgnoreCase(arg)) {
                    // The slot number is cut from between the prefix and ".name";
                    // "<uuid>.home.3.name" gives 3.
                    return Integer.parseInt(key.substring(prefix.length(), key.length() - ".name".length()));
                }
            }
            return -1;
        }
    }

    ConfigurationSection getConfigSectionRoot(String name) {
        return getConfig().getConfigurationSection(name);
    }

    boolean configBoolean(ConfigurationSection root, String key, boolean def) {
        // A missing config section gives the default; the int and double helpers below behave the
        // same way.
        return root == null ? def : root.getBoolean(key, def);
    }

    int configInt(ConfigurationSection root, String key, int def) {
        return root == null ? def : root.getInt(key, def);
    }

    double configDouble(ConfigurationSection root, String key, double def) {
        return root == null ? def : root.getDouble(key, def);
    }

    void openRtpMenu(Player player) {
        MenuHolder menu = new MenuHolder("rtp_select", 27, color("&8OmniPanel &7» &aRandom Teleport"));
        menu.getInventory().setItem(11, icon(Material.GRASS_BLOCK, "&aOverworld", "&7Teleport to a random safe spot."));
        menu.getInventory().setItem(13, icon(Material.NETHERRACK, "&cNether", "&7Teleport to a random safe spot."));
        menu.getInventory().setItem(15, icon(Material.END_STONE, "&eThe End", "&7Teleport to a random safe spot."));
        player.openInventory(menu.getInventory());
    }

    void handleRtpCommand(Player player) {
        randomTeleport(player, player.getWorld());
    }

    private void randomTeleport(Player player, World world) {
        long now = System.currentTimeMillis();
        // The default cooldown is 5 seconds; the remaining wait is shown rounded up to whole
        // seconds.
        long wait = lastRtpAt.getOrDefault(player.getUniqueId(), 0L) + getConfig().getLong("rtp.cooldown-seconds", 5L) * 1000L - now;
        if (wait > 0) {
            player.sendMessage(color("&cWait &f" + (wait + 999L) / 1000L + "s &cbefore your next RTP."));
            return;
        }
        Object found = world == null ? null : OmniPanelFixBridge.tryFindRandomRtpLocation(this, world);
        // The pattern match also rejects null, so an unloaded world or a failed search both end
        // here.
        if (!(found instanceof Location destination)) {
            player.sendMessage(color("&cNo safe RTP spot was found. Try again."));
            return;
        }
        // The cooldown starts only after a spot was found, so a failed search costs no wait.
        lastRtpAt.put(player.getUniqueId(), now);
        player.teleport(destination);
        player.sendMessage(color("&aTeleported to &f" + destination.getBlockX() + ", " + destination.getBlockY() + ", "
                + destination.getBlockZ() + " &ain &f" + world.getName() + "&a."));
    }

    void handleTpaCommand(Player player, String[] args) {
        requestTeleport(player, args, "TPA_TO_TARGET");
    }

    void handleTpHereCommand(Player player, String[] args) {
        requestTeleport(player, args, "TPA_HERE");
    }

    private void requestTeleport(Player player, String[] args, String type) {
        Player target = args.length == 0 ? null : Bukkit.getPlayerExact(args[0]);
        // An offline name, or the player naming himself, gets the usage line.
        if (target == null || target.equals(player)) {
            player.sendMessage(color("&cUse /" + (type.equals("TPA_HERE") ? "tpahere" : "tpa") + " <player> with another online player."));
            return;
        }
        // A target holds one pending request; a new one replaces the last.
        teleportRequests.put(target.getUniqueId(), new TeleportRequest(player.getUniqueId(), type, System.currentTimeMillis() + 60_000L));
        player.sendMessage(color("&aTeleport request sent to &f" + target.getName() + "&a."));
        // A target with auto-accept takes the request at once; otherwise a clickable prompt is
        // sent.
        if (tpAutoEnabled.contains(target.getUniqueId())) OmniPanelFixBridge.tryAcceptCoreTpa(this, target, false);
        else OmniPanelFixBridge.injectClickableTpa(this, target, player, type);
    }

    void handleTpAutoCommand(Player player) {
        player.sendMessage(color("&bAuto-accept teleport requests: " + (toggle(tpAutoEnabled, player.getUniqueId()) ? "&aON" : "&cOFF")));
    }

    void toggleStaffMode(Player player) {
        // Staff Mode and vanish are switched together; the tools are given only when Staff Mode
        // turns on.
        boolean enabled = toggle(staffModeEnabled, player.getUniqueId());
        Core171Support.applyVanish(this, player, enabled);
        if (enabled) Core171Support.upgradeStaffModeTools(this, player);
        player.sendMessage(color("&bStaff Mode: " + (enabled ? "&aON" : "&cOFF")));
    }

    void toggleStaffChat(Player player) {
        player.sendMessage(color("&bStaff chat: " + (toggle(staffChatEnabled, player.getUniqueId()) ? "&aON" : "&cOFF")));
    }

    /**
     * Returns the new state: false when the id was removed, true when it was added.
     */
    private static boolean toggle(Set<UUID> set, UUID id) {
        if (set.remove(id)) return false;
        set.add(id);
        return true;
    }

    void sendDiscordInvite(CommandSender sender) {
        sender.sendMessage(color("&9Discord: &f" + getConfig().getString("maintenance.discord", "not set")));
    }

    void sendYouTubeLink(Player player) {
        player.sendMessage(color("&cYouTube: &f" + getConfig().getString("links.youtube", "not set")));
    }

    void handleSpawnMobCommand(Player player, String[] args) {
        EntityType type = null;
        try {
            if (args.length > 0) type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            type = null;
        }
        // The amount defaults to 1; text that is not a number gives null and the usage line.
        Integer amount = args.length > 1 ? number(args[1]) : Integer.valueOf(1);
        // Only living entity types other than the player can be spawned.
        if (type == null || !type.isAlive() || type == EntityType.PLAYER || amount == null || amount < 1) {
            player.sendMessage(color("&cUse /spawnmob <mob> [amount]."));
            return;
        }
        // Every mob spawns at the player's own location.
        for (int i = 0; i < amount; i++) player.getWorld().spawnEntity(player.getLocation(), type);
        player.sendMessage(color("&aSpawned &f" + amount + " " + type.name().toLowerCase(Locale.ROOT) + "&a."));
    }

    void handleBroadcastCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(color("&cUse /broadcast <message>."));
            return;
        }
        // All arguments form the message, colour codes translated.
        OmniCompat.broadcastMessage(color("&8[&b&lBroadcast&8] &f" + String.join(" ", args)));
    }

    /** /omni: the plug-in's version and its staff commands. */
    void handleOpCommand(Player player, String[] args) {
        // A bare /omni and /omni help print the same summary; any other option is refused.
        if (args.length > 0 && !args[0].equalsIgnoreCase("help")) {
            player.sendMessage(color("&cUnknown /omni option. Use &f/omni help&c."));
            return;
        }
        player.sendMessage(color("&b&lOmniPanel &7v" + getDescription().getVersion()));
        player.sendMessage(color("&f/panel &7staff panel  &f/staffmode /staffchat &7staff tools"));
        player.sendMessage(color("&f/case /timeline /watch &7player history  &f/trust &7command visibility"));
        player.sendMessage(color("&f/broadcast /chatclear /spawnmob /hostilekill /heal /flyspeed /god /setspawn /setlobby"));
    }

    /** /case (and /removed-report): a player's case notes, or a new note with text after the name. */
    void handleCaseCommand(Player player, String[] args) throws IOException {
        if (args.length == 0) {
            player.sendMessage(color("&cUse /case <player> [note]."));
        } else if (args.length == 1) {
            showTimeline(player, args[0], "case");
        } else {
            String note = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            // The UUID comes from getOfflinePlayer by name, so a note can be added for a player
            // who is not online.
            appendTimeline(Bukkit.getOfflinePlayer(args[0]).getUniqueId(), args[0], "case", player.getName(), note);
            player.sendMessage(color("&aCase note added for &f" + args[0] + "&a."));
        }
    }

    void handleTimelineCommand(Player player, String[] args) throws IOException {
        if (args.length == 0) player.sendMessage(color("&cUse /timeline <player>."));
        else showTimeline(player, args[0], null);
    }

    /** /watch: the staff member sees each timeline entry written for that player from now on. */
    void handleWatchCommand(Player player, String[] args) {
        if (args.length == 0) {
            player.sendMessage(color("&cUse /watch <player>."));
            return;
        }
        // The watcher set is keyed by the name's UUID and created on first use; toggle adds or
        // removes the staff member.
        Set<UUID> watchers = timelineWatchers.computeIfAbsent(Bukkit.getOfflinePlayer(args[0]).getUniqueId(), id -> ConcurrentHashMap.newKeySet());
        player.sendMessage(color(toggle(watchers, player.getUniqueId())
                ? "&6Watching &f" + args[0] + "&6: new timeline entries are shown to you."
                : "&7Stopped watching &f" + args[0] + "&7."));
    }

    /** One line per entry in timeline.log: time, uuid, name, action, actor, detail, tab-separated. */
    void appendTimeline(UUID id, String name, String action, String actor, String detail) {
        // Tabs and newlines in the detail become spaces, so each entry stays on one line with
        // exactly six fields.
        String line = System.currentTimeMillis() + "\t" + id + "\t" + name + "\t" + action + "\t" + actor + "\t"
                + String.valueOf(detail).replace('\t', ' ').replace('\n', ' ') + "\n";
        try {
            Files.writeString(new File(getDataFolder(), "timeline.log").toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().warning("Could not write timeline.log: " + e.getMessage());
        }
        // Only watchers who are online are told; a null id has no watchers.
        for (UUID watcher : id == null ? Set.<UUID>of() : timelineWatchers.getOrDefault(id, Set.of())) {
            Player staff = Bukkit.getPlayer(watcher);
            if (staff != null) staff.sendMessage(color("&6[Watch] &f" + name + " &7" + action + " by &f" + actor + "&7: &f" + detail));
        }
    }

    /** The entries of timeline.log, oldest first, each split into its six fields. */
    private List<String[]> timelineEntries() throws IOException {
        File file = new File(getDataFolder(), "timeline.log");
        List<String[]> entries = new ArrayList<>();
        for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
            // The limit of six keeps any later tabs inside the detail; lines with fewer fields are
            // skipped.
            String[] f = line.split("\t", 6);
            if (f.length == 6) entries.add(f);
        }
        return entries;
    }

    private String timelineLine(String[] f) {
        // The first field is epoch ms, printed as local date and minute.
        return color("&7" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(f[0]))) + " &f" + f[3] + " &7by &f" + f[4] + "&7: &f" + f[5]);
    }

    /** The last ten timeline entries of a player, only those of one action when action is set. */
    private void showTimeline(Player viewer, String name, String action) throws IOException {
        // Compared with the uuid field as text, so entries written before a name change still
        // match.
        String id = String.valueOf(Bukkit.getOfflinePlayer(name).getUniqueId());
        List<String> shown = new ArrayList<>();
        for (String[] f : timelineEntries()) {
            // Matches by uuid or, ignoring case, by stored name; with an action, only entries of
            // that action.
            if ((f[1].equals(id) || f[2].equalsIgnoreCase(name)) && (action == null || f[3].equals(action))) shown.add(timelineLine(f));
        }
        if (shown.isEmpty()) {
            viewer.sendMessage(color("&7No " + (action == null ? "timeline" : action) + " entries for &f" + name + "&7."));
            return;
        }
        viewer.sendMessage(color("&6Timeline of &f" + name));
        // Only the last ten matches are sent, oldest of the ten first.
        shown.subList(Math.max(0, shown.size() - 10), shown.size()).forEach(viewer::sendMessage);
    }

    /** /trust: toggles the command-visibility bypass node that OmniPanelStability102 trusts. */
    void handleTrustCommand(Player player, String[] args) {
        Player target = args.length == 0 ? null : Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(color("&cUse /trust <online player>."));
            return;
        }
        PermissionAttachment trust = trustedPlayers.remove(target.getUniqueId());
        // An attachment that belongs to another permissible object is treated as absent, and a new
        // one is given.
        if (trust != null && trust.getPermissible() != target) trust = null;
        if (trust != null) target.removeAttachment(trust);
        else trustedPlayers.put(target.getUniqueId(), target.addAttachment(this, "omnipanel.commandvisibility.bypass", true));
        player.sendMessage(color("&f" + target.getName() + (trust == null ? " &ais now trusted." : " &7is no longer trusted.")));
    }

    void handleFlySpeedCommand(Player player, String[] args) {
        Integer speed = args.length == 0 ? null : number(args[0]);
        if (speed == null || speed < 0 || speed > 10) {
            player.sendMessage(color("&cUse /flyspeed <0-10>."));
            return;
        }
        // 0 to 10 maps to Bukkit's 0.0 to 1.0 scale; 5 gives 0.5.
        player.setFlySpeed(speed / 10F);
        player.sendMessage(color("&aFly speed set to &f" + speed + "&a."));
    }

    /** Repairs every worn and carried item; Command Center slot 2 comes here through RuntimeCommandSupport. */
    void handleRepairItemsCommand(Player player) {
        int repaired = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Items whose meta is not Damageable, or that have no damage, are skipped and not
            // counted.
            if (item == null || !(item.getItemMeta() instanceof Damageable meta) || !meta.hasDamage()) continue;
            meta.setDamage(0);
            item.setItemMeta(meta);
            repaired++;
        }
        player.sendMessage(color("&aRepaired &f" + repaired + "&a item(s)."));
    }

    void handleHealCommand(Player player, String[] args) throws Exception {
        // With no argument the player heals himself.
        Player target = args.length == 0 ? player : Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(color("&cThat player is not online."));
            return;
        }
        PatchSupport.heal(target);
        player.sendMessage(color("&aHealed &f" + target.getName() + "&a."));
    }

    void handleChatClearCommand(Player player) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // One hundred blank lines per player push older chat out of view.
            for (int i = 0; i < 100; i++) online.sendMessage(" ");
        }
        OmniCompat.broadcastMessage(color("&aChat was cleared by &f" + player.getName() + "&a."));
    }

    /** /setspawn and /setlobby: locations.<key>.world/x/y/z/yaw/pitch in config.yml. */
    void handleSetSavedLocationCommand(Player player, String key) {
        Location here = player.getLocation();
        String path = "locations." + key;
        // Saved as separate fields under locations.<key> in config.yml, then written by
        // saveConfig.
        getConfig().set(path + ".world", here.getWorld().getName());
        getConfig().set(path + ".x", here.getX());
        getConfig().set(path + ".y", here.getY());
        getConfig().set(path + ".z", here.getZ());
        getConfig().set(path + ".yaw", here.getYaw());
        getConfig().set(path + ".pitch", here.getPitch());
        saveConfig();
        player.sendMessage(color("&aSaved the " + key + " at &f" + here.getBlockX() + ", " + here.getBlockY() + ", " + here.getBlockZ() + "&a."));
    }

    /**
     * Runs after /panel reload. config.yml holds no branding keys, and PanelUiPatch keeps the creator
     * credit in the menus visible for everyone, so the reloaded config has nothing to correct.
     */
    void enforceProtectedBrandingConfig() {
    }

    /** The action log (god mode, LIVE rank changes). */
    void log(String playerName, String action, String detail) {
        getLogger().info(playerName + " " + action + ": " + detail);
    }

    List<String> onlineNames() {
        return CoreSystems175X.onlineNames();
    }

    private static Integer number(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    /** Clicks in the homes and RTP menus, staff chat, and the visibility verdict for the public teleport commands. */
    private final class PlayerCommandListener implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onCommand(PlayerCommandPreprocessEvent event) {
            Boolean cancelled = OmniPanelFixBridge.tryBypassRuntimeCommand(OmniPanelPlugin.this, event);
            // A null verdict leaves the event unchanged; TRUE or FALSE sets its cancelled state.
            if (cancelled != null) event.setCancelled(cancelled);
        }

        /** The staff note History's Add Staff Note asked for: the next chat line, written to the timeline. */
        @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
        public void onStaffNote(AsyncPlayerChatEvent event) {
            Player player = event.getPlayer();
            Session session = sessions.get(player.getUniqueId());
            UUID target = session == null ? null : session.noteTarget;
            if (target == null) return;
            // Cleared at once, so only one chat line becomes the note.
            session.noteTarget = null;
            event.setCancelled(true);
            String note = event.getMessage().trim();
            // The timeline write and reopening the history menu are done on the main thread.
            Bukkit.getScheduler().runTask(OmniPanelPlugin.this, () -> {
                if (note.isEmpty() || note.equalsIgnoreCase("cancel")) {
                    player.sendMessage(color("&7Staff note cancelled."));
                    return;
                }
                appendTimeline(target, targetName(target), "note", player.getName(), note);
                player.sendMessage(color("&aStaff note added for &f" + targetName(target) + "&a."));
                openHistory(player, "selected");
            });
        }

        /** A muted player's chat is held back; SourceFixSupport holds back the private-message commands. */
        @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
        public void onMutedChat(AsyncPlayerChatEvent event) {
            UUID id = event.getPlayer().getUniqueId();
            if (!isMuted(id)) return;
            event.setCancelled(true);
            event.getPlayer().sendMessage(color("&cYou are muted for another &f" + formatDuration(remainingMute(id)) + "&c."));
        }

        @EventHandler(ignoreCancelled = true)
        public void onChat(AsyncPlayerChatEvent event) {
            // ignoreCancelled means a line already held back, such as a muted player's, never
            // reaches staff chat.
            if (!staffChatEnabled.contains(event.getPlayer().getUniqueId())) return;
            event.setCancelled(true);
            String line = color("&8[&bStaff&8] &f" + event.getPlayer().getName() + "&7: &f") + event.getMessage();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Receivers need omnipanel.staffchat or omnipanel.admin; the console gets a copy
                // too.
                if (online.hasPermission("omnipanel.staffchat") || online.hasPermission("omnipanel.admin")) online.sendMessage(line);
            }
            Bukkit.getConsoleSender().sendMessage(line);
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder menu)
                    || !(menu.id.equals("homes") || menu.id.equals("rtp_select"))) return;
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (!(event.getWhoClicked() instanceof Player player) || slot < 0 || slot >= menu.getInventory().getSize()
                    || menu.getInventory().getItem(slot) == null) return;
            player.closeInventory();
            if (menu.id.equals("homes")) {
                // Inventory slot N is home slot N + 1.
                handleHomeCommand(player, new String[] {String.valueOf(slot + 1)});
            } else {
                // Slots 11, 13 and 15 give indexes 0, 1 and 2; the world comes from
                // rtp.worlds.<key>, with the built-in world name as fallback.
                String[] destination = RTP_DESTINATIONS[(slot - 11) / 2];
                randomTeleport(player, Bukkit.getWorld(getConfig().getString("rtp.worlds." + destination[0], destination[1])));
            }
        }
    }

    private Session session(Player player) {
        // A Session is made on first use and kept for as long as the plug-in runs.
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new Session());
    }

    /** The newest Discord chat message the bridge has mirrored (DiscordBridgeAdvancedRuntime). */
    String lastDiscordChatMessageId;
    /** Discord link codes, player UUID = "name|code|expiry epoch ms", in discordCodeFile. */
    final Properties discordCodeProps = new Properties();
    /** Linked accounts, player UUID = Discord user id, in linkedFile. */
    final Properties linkedProps = new Properties();
    File discordCodeFile;
    File linkedFile;
    /** Console lines the bridge posts to its console channel after its next poll. */
    private final Queue<String> discordConsoleQueue = new ConcurrentLinkedQueue<>();
    private BukkitTask discordBridgeTask;

    private void loadDiscordStores() {
        discordCodeFile = new File(getDataFolder(), "discord-codes.properties");
        linkedFile = new File(getDataFolder(), "linked.properties");
        loadProps(discordCodeProps, discordCodeFile);
        loadProps(linkedProps, linkedFile);
    }

    /** A new link code for the player that /link in the Discord command channel takes until it expires; it replaces the player's last one. */
    String newDiscordLinkCode(Player player) {
        String code = CommandStabilityRuntime.newCode(6);
        long expiry = System.currentTimeMillis() + getConfig().getLong("discord.account-linking.code-expiry-seconds", 600L) * 1000L;
        // One code per player UUID; a new code replaces the last and gets a new expiry, 600
        // seconds by default.
        discordCodeProps.setProperty(player.getUniqueId().toString(), player.getName() + "|" + code + "|" + expiry);
        try {
            saveProps(discordCodeProps, discordCodeFile);
        } catch (IOException e) {
            getLogger().warning("Could not save " + discordCodeFile.getName() + ": " + e.getMessage());
        }
        return code;
    }

    void queueDiscordConsoleMessage(String message) {
        // Lines sent while the bridge is disabled are dropped, not kept for later.
        if (getConfig().getBoolean("integrations.discord-bridge.enabled", false)) discordConsoleQueue.add(message);
    }

    /** Gives the player's linked Discord account the role named like their rank. */
    void syncDiscordRoleForPlayer(Player player) {
        String rank = Core171Support.placeholder(player, "rank_plain");
        // The plain rank placeholder is passed as both the rank and the role name.
        DiscordBridgeAdvancedRuntime.syncRole(this, player, rank, rank, true);
    }

    void setBridgeEnabled(boolean enabled) {
        // Changes the in-memory config only; nothing here saves it.
        getConfig().set("integrations.discord-bridge.enabled", enabled);
    }

    /**
     * Polls the bridge every integrations.discord-bridge.poll-interval-seconds, then posts the
     * queued console lines; a running poll is replaced.
     */
    void startDiscordBridge() {
        stopDiscordBridge();
        // At least one second. The default of 10 s gives 200 ticks, and 0 or a negative value
        // gives 20.
        long ticks = Math.max(1L, getConfig().getLong("integrations.discord-bridge.poll-interval-seconds", 10L)) * 20L;
        discordBridgeTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            DiscordBridgeAdvancedRuntime.poll(this);
            String channel = getConfig().getString("integrations.discord-bridge.console-channel-id", "");
            // The queue is drained after each poll, every line going to the console channel
            // configured at that moment.
            for (String line; (line = discordConsoleQueue.poll()) != null; ) DiscordBridgeAdvancedRuntime.sendDiscord(this, channel, line);
        }, ticks, ticks);
    }

    void stopDiscordBridge() {
        if (discordBridgeTask != null) discordBridgeTask.cancel();
        discordBridgeTask = null;
    }

    void restartDiscordBridge() {
        startDiscordBridge();
    }

    /** What a viewer has picked in the menus: the target player, the pending confirmation, the region. */
    static final class Session {
        UUID selectedTarget;
        String confirmPayload;
        String selectedRegionKey;
        /** The first corner of the region World Regions' Create Region is making. */
        Location regionCorner;
        /** The player whose staff note the viewer's next chat line is (History's Add Staff Note). */
        UUID noteTarget;
    }

    /**
     * The region store (regions.properties): region key = "id|world|x1|y1|z1|x2|y2|z2|priority|name|lobby preset|
     * break|place|interact|pvp|doublejump|hostilemobs|passivemobs|itemdrop|itempickup|hunger", corners in any
     * order; fields past the priority may be left out (name = key, flags allowed, double jump not).
     */
    final Properties regionsProps = new Properties();
    File regionsFile;

    /** The best region at the location in SourceFixSupport's order (priority, then size), or null. */
    Region findTopRegion(Location location) {
        // Keys come in SourceFixSupport's order; the first that still has a record wins.
        for (String key : SourceFixSupport.getRegionKeysForApi(this, location)) {
            StoredRegion stored = getStoredRegion(key);
            if (stored != null) return stored.region;
        }
        return null;
    }

    StoredRegion getStoredRegion(String key) {
        String record = regionsProps.getProperty(key);
        // The record is parsed again on each call, so callers always see what regionsProps holds
        // now.
        return record == null ? null : new StoredRegion(new Region(key, record));
    }

    void saveRegionRecord(String key, Region region) {
        // The whole store is rewritten; a write failure leaves the in-memory change in place.
        regionsProps.setProperty(key, region.record());
        try {
            saveProps(regionsProps, regionsFile);
        } catch (IOException e) {
            getLogger().warning("Could not save regions: " + e.getMessage());
        }
    }

    /** The top region's core flag (break, place, pvp, ...); outside every region, the default. */
    Boolean isActionAllowed(Location location, String flag, Boolean def) {
        Region region = findTopRegion(location);
        // The flag is read through SourceFixSupport, which also covers flags set since the record
        // was parsed.
        return region == null ? def : SourceFixSupport.getRegionFlagForApi(this, region.key, flag);
    }

    Boolean isWorldRuleAllowed(World world, String rule, Boolean def) {
        return getConfig().getBoolean("world-manager.worlds." + world.getName() + "." + rule, def);
    }

    /** True when a region of the location's world lies within buffer blocks of it across x and z. */
    Boolean isLocationNearRegion(Location location, Integer buffer) {
        for (String key : regionsProps.stringPropertyNames()) {
            Region r = getStoredRegion(key).region;
            // Height is not checked. With buffer 5 and a region spanning x 0 to 10, any x from -5
            // to 15 counts.
            if (r.worldName.equalsIgnoreCase(location.getWorld().getName())
                    && location.getBlockX() >= r.minX - buffer && location.getBlockX() <= r.maxX + buffer
                    && location.getBlockZ() >= r.minZ - buffer && location.getBlockZ() <= r.maxZ + buffer) return true;
        }
        return false;
    }

    Boolean canUseOwnerBypass(Player player) {
        return SourceFixSupport.hasOwnerBypass(player);
    }

    /** Shows the title and teleports the player to the destination player three seconds later. */
    void beginTeleportCountdown(Player teleportee, Player destination, String title, String subtitle) {
        teleportee.sendTitle(title, subtitle, 5, 50, 5);
        // The teleport happens 60 ticks (three seconds) later, and only if both players are still
        // online.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (teleportee.isOnline() && destination.isOnline()) teleportee.teleport(destination.getLocation());
        }, 60L);
    }

    void playSoundByName(Player player, String sound, float volume, float pitch) {
        // The name must be a Sound constant; valueOf throws for anything else.
        player.playSound(player.getLocation(), Sound.valueOf(sound), volume, pitch);
    }

    /** What getStoredRegion returns: the region decoded from its record. */
    static final class StoredRegion {
        final Region region;

        StoredRegion(Region region) {
            this.region = region;
        }
    }

    /** A box of whole blocks, bounds included, with its core flags; SourceFixSupport sets the flags by field name. */
    static final class Region {
        final String key;
        final String worldName;
        final int minX, minY, minZ, maxX, maxY, maxZ;
        final int priority;
        final String name;
        final boolean isLobbyPreset;
        boolean breakAllowed, placeAllowed, interactAllowed, pvpAllowed, doubleJumpAllowed, hostileMobsAllowed,
                passiveMobsAllowed, itemDropAllowed, itemPickupAllowed, hungerAllowed;

        Region(String key, String record) {
            // The -1 limit keeps empty trailing fields, so a blank flag takes its default.
            String[] f = record.split("\\|", -1);
            this.key = key;
            worldName = f[1];
            int x1 = Integer.parseInt(f[2].trim()), y1 = Integer.parseInt(f[3].trim()), z1 = Integer.parseInt(f[4].trim());
            int x2 = Integer.parseInt(f[5].trim()), y2 = Integer.parseInt(f[6].trim()), z2 = Integer.parseInt(f[7].trim());
            // The corners may come in any order; min and max give the same box either way.
            minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
            maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
            // Priority is the last required field.
            priority = Integer.parseInt(f[8].trim());
            name = f.length > 9 && !f[9].isBlank() ? f[9] : key;
            isLobbyPreset = flag(f, 10, false);
            breakAllowed = flag(f, 11, true);
            placeAllowed = flag(f, 12, true);
            interactAllowed = flag(f, 13, true);
            pvpAllowed = flag(f, 14, true);
            doubleJumpAllowed = flag(f, 15, false);
            hostileMobsAllowed = flag(f, 16, true);
            passiveMobsAllowed = flag(f, 17, true);
            itemDropAllowed = flag(f, 18, true);
            itemPickupAllowed = flag(f, 19, true);
            hungerAllowed = flag(f, 20, true);
        }

        private static boolean flag(String[] f, int index, boolean def) {
            // A missing or blank field gives the default; anything else is true only for "true",
            // ignoring case.
            return f.length > index && !f[index].isBlank() ? Boolean.parseBoolean(f[index].trim()) : def;
        }

        String record() {
            // Always writes all 21 fields, so a record saved once no longer relies on defaults.
            return String.join("|", key, worldName, "" + minX, "" + minY, "" + minZ, "" + maxX, "" + maxY, "" + maxZ,
                    "" + priority, name, "" + isLobbyPreset, "" + breakAllowed, "" + placeAllowed, "" + interactAllowed,
                    "" + pvpAllowed, "" + doubleJumpAllowed, "" + hostileMobsAllowed, "" + passiveMobsAllowed,
                    "" + itemDropAllowed, "" + itemPickupAllowed, "" + hungerAllowed);
        }

        boolean contains(Location location) {
            return location.getWorld() != null && location.getWorld().getName().equalsIgnoreCase(worldName)
                    && location.getBlockX() >= minX && location.getBlockX() <= maxX
                    && location.getBlockY() >= minY && location.getBlockY() <= maxY
                    && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
        }

        long volume() {
            // Bounds are inclusive, so x 0 to 9 is 10 blocks wide; the first factor is cast to
            // long, so the product is computed in long.
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }
    }

    /**
     * Region rules on what players do: SourceFixSupport's listener bodies, OmniPanelFixBridge's
     * command lock, and the core flags nothing else enforces (break, place, interact, hunger); also the
     * hit of Staff Mode's Ban Hammer V3.
     */
    final class RegionListener implements Listener {
        @EventHandler(ignoreCancelled = true)
        void onMove(PlayerMoveEvent event) {
            SourceFixSupport.handleMove(OmniPanelPlugin.this, event);
        }

        @EventHandler(ignoreCancelled = true)
        void onCommand(PlayerCommandPreprocessEvent event) {
            if (!OmniPanelFixBridge.handleRegionEscapeCommandBlock(OmniPanelPlugin.this, event)) SourceFixSupport.handleCommandPre(OmniPanelPlugin.this, event);
        }

        @EventHandler
        void onInteract(PlayerInteractEvent event) {
            // Air clicks arrive cancelled, so only a cancelled block click is skipped.
            if (event.isCancelled() && event.getClickedBlock() != null) return;
            // Block clicks SourceFixSupport does not take are checked against the interact flag;
            // air clicks are not.
            if (!SourceFixSupport.handleInteract(OmniPanelPlugin.this, event) && event.getClickedBlock() != null) {
                deny(event, event.getPlayer(), event.getClickedBlock().getLocation(), "interact");
            }
        }

        @EventHandler(ignoreCancelled = true)
        void onToggleFlight(PlayerToggleFlightEvent event) {
            SourceFixSupport.handleToggleFlight(OmniPanelPlugin.this, event);
        }

        @EventHandler
        void onJoin(PlayerJoinEvent event) {
            SourceFixSupport.protectJoin(OmniPanelPlugin.this, event.getPlayer());
        }

        @EventHandler(ignoreCancelled = true)
        void onDamage(EntityDamageEvent event) {
            SourceFixSupport.handleDamage(OmniPanelPlugin.this, event);
        }

        /** A hit with Staff Mode's "Ban Hammer V3" opens Punishment X for the player hit, as its lore says. */
        @EventHandler(ignoreCancelled = true)
        void onDamageByEntity(EntityDamageByEntityEvent event) {
            if (event.getDamager() instanceof Player staff && event.getEntity() instanceof Player target) {
                ItemStack held = staff.getInventory().getItemInMainHand();
                // The held item's colour-stripped name must equal "Ban Hammer V3"; the damage
                // event still goes on to SourceFixSupport.
                if (held.hasItemMeta() && "Ban Hammer V3".equals(ChatColor.stripColor(held.getItemMeta().getDisplayName()))) PunishmentSystem.openTargetForApi(staff, target.getName());
            }
            SourceFixSupport.handleDamageByEntity(OmniPanelPlugin.this, event);
        }

        @EventHandler
        void onDeath(PlayerDeathEvent event) {
            SourceFixSupport.handleEmergencyDeath(OmniPanelPlugin.this, event);
        }

        @EventHandler
        void onRespawn(PlayerRespawnEvent event) {
            SourceFixSupport.applyEmergencyRespawn(event);
        }

        @EventHandler(ignoreCancelled = true)
        void onBreak(BlockBreakEvent event) {
            deny(event, event.getPlayer(), event.getBlock().getLocation(), "break");
        }

        @EventHandler(ignoreCancelled = true)
        void onPlace(BlockPlaceEvent event) {
            deny(event, event.getPlayer(), event.getBlock().getLocation(), "place");
        }

        @EventHandler(ignoreCancelled = true)
        void onHunger(FoodLevelChangeEvent event) {
            // Only a drop in food level is blocked; eating is not affected.
            if (event.getEntity() instanceof Player player && event.getFoodLevel() < player.getFoodLevel()
                    && !canUseOwnerBypass(player) && !isActionAllowed(player.getLocation(), "hunger", true)) event.setCancelled(true);
        }

        private void deny(Cancellable event, Player player, Location at, String flag) {
            // An owner bypass or an allowed flag lets the action through; outside every region the
            // default is allowed.
            if (canUseOwnerBypass(player) || isActionAllowed(at, flag, true)) return;
            event.setCancelled(true);
            player.sendMessage("§cThat is disabled in this region.");
        }
    }

    /** Holder of every plug-in menu; id names the menu (main, staff, jail, confirm, rtp_select, ...). */
    final class MenuHolder implements InventoryHolder {
        final String id;
        private final Inventory inventory;

        MenuHolder(String id, int size, String title) {
            this.id = id;
            // Passing this as the holder makes getHolder() return the MenuHolder, which the
            // listeners test for.
            this.inventory = Bukkit.createInventory(this, size, title);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    // ----- Presence, ranks and placeholders: LIVE/AFK, session badges, rank visuals -----

    /** Players marked AFK by /afk; PresenceSessionManager reads them through isAfk and sets the AFK badge. */
    private final Set<UUID> afkPlayers = ConcurrentHashMap.newKeySet();
    /** When each player may announce the next livestream (epoch ms). */
    private final Map<UUID, Long> liveCooldownUntil = new ConcurrentHashMap<>();
    /** PresenceSessionManager's LIVE metadata: url.<uuid>, message.<uuid>, started.<uuid>. */
    final Properties liveStateProps = new Properties();
    File liveStateFile;
    /** The badges beside each player's permanent rank: uuid = entry;;entry, an entry display|expiresAt|rankKey|group|prefix. */
    final Properties multiRanksProps = new Properties();
    File multiRanksFile;
    /** The stored rank of each player (uuid = display|expiresAt|rankKey|group|prefix), reconciled by RankSyncRuntimeFix. */
    final Properties activeRankProps = new Properties();
    File activeRanksFile;
    /** rank-database.properties, which RankSyncRuntimeFix clears of ranks LuckPerms no longer gives; /rank writes through this one copy. */
    final Properties rankDatabaseProps = new Properties();
    File rankDatabaseFile;

    private void loadPresenceStores() {
        liveStateFile = new File(getDataFolder(), "live-state.properties");
        multiRanksFile = new File(getDataFolder(), "multi-ranks.properties");
        activeRanksFile = new File(getDataFolder(), "active-ranks.properties");
        rankDatabaseFile = new File(getDataFolder(), "rank-database.properties");
        loadProps(liveStateProps, liveStateFile);
        loadProps(multiRanksProps, multiRanksFile);
        loadProps(activeRankProps, activeRanksFile);
        loadProps(rankDatabaseProps, rankDatabaseFile);
    }

    /** A badge beside the permanent rank (LIVE, AFK, EARTHQUAKE); session badges never expire (Long.MAX_VALUE). */
    static final class MultiRankEntry {
        final String display;
        final long expiresAt;
        final String rankKey;
        final String group;
        final String prefix;

        MultiRankEntry(String display, long expiresAt, String rankKey, String group, String prefix) {
            this.display = display;
            this.expiresAt = expiresAt;
            this.rankKey = rankKey;
            this.group = group;
            this.prefix = prefix;
        }
    }

    /** The player's badges that have not expired. */
    private List<MultiRankEntry> getMultiRankEntries(UUID id) {
        List<MultiRankEntry> entries = new ArrayList<>();
        // Entries are split on ";;" and each into five fields; entries with fewer fields are
        // skipped.
        for (String packed : multiRanksProps.getProperty(id.toString(), "").split(";;")) {
            String[] part = packed.split("\\|", 5);
            if (part.length < 5) continue;
            long expiresAt = Long.parseLong(part[1]);
            // Only badges still in the future are returned; saving the returned list drops the
            // expired ones.
            if (expiresAt > System.currentTimeMillis()) entries.add(new MultiRankEntry(part[0], expiresAt, part[2], part[3], part[4]));
        }
        return entries;
    }

    private void saveMultiRankEntries(UUID id, List<MultiRankEntry> entries) throws IOException {
        List<String> packed = new ArrayList<>();
        for (MultiRankEntry e : entries) packed.add(e.display + "|" + e.expiresAt + "|" + e.rankKey + "|" + e.group + "|" + e.prefix);
        // An empty list removes the player's key instead of storing an empty value.
        if (packed.isEmpty()) multiRanksProps.remove(id.toString());
        else multiRanksProps.setProperty(id.toString(), String.join(";;", packed));
        saveProps(multiRanksProps, multiRanksFile);
    }

    /** Redraws the display name and the TAB entry after a rank or badge change. */
    private void refreshPlayerRankVisuals(Player player) {
        ChatColorRankRuntime.applyNameStyle(player);
        TabStabilityRuntime.requestRefresh(player);
    }

    /**
     * With no stored rank, stores the LuckPerms primary group as the player's rank (rank key lp:GROUP) in rank-database.properties,
     * which the name visuals read (RuntimeHardfix251.resolveRankPrefix), so the next reconciliation of RankSyncRuntimeFix sees when LuckPerms changes it.
     */
    private void syncRankVisualFromLuckPermsIfMissing(Player player) throws Exception {
        String id = player.getUniqueId().toString();
        // A player who already has a stored rank is left alone.
        if (!rankDatabaseProps.getProperty(id, "").isBlank()) return;
        // LuckPerms is reached by class name, through LuckPermsProvider.get, getUserManager and
        // getUser.
        Object api = Class.forName("net.luckperms.api.LuckPermsProvider").getMethod("get").invoke(null);
        Object users = Class.forName("net.luckperms.api.LuckPerms").getMethod("getUserManager").invoke(api);
        Object user = Class.forName("net.luckperms.api.model.user.UserManager").getMethod("getUser", UUID.class).invoke(users, player.getUniqueId());
        // A user LuckPerms has not loaded stores nothing.
        if (user == null) return;
        String group = String.valueOf(Class.forName("net.luckperms.api.model.user.User").getMethod("getPrimaryGroup").invoke(user));
        // Stored permanently with an empty prefix; the group vip gives
        // "vip|9223372036854775807|lp:vip|vip|".
        rankDatabaseProps.setProperty(id, group + "|" + Long.MAX_VALUE + "|lp:" + group + "|" + group + "|");
        saveProps(rankDatabaseProps, rankDatabaseFile);
    }

    /** The plug-in builds in no panel ranks (they come from timed-ranks in config.yml and from LuckPerms): nothing to prune. */
    private void pruneBuiltInPanelRanksExceptOwner() {
    }

    /** The AFK toggle behind /afk. */
    private void handleAfkCommand(Player player) {
        // add returns false when the player was already AFK, and that case clears the mark.
        boolean afk = afkPlayers.add(player.getUniqueId());
        if (!afk) afkPlayers.remove(player.getUniqueId());
        player.sendMessage(color(afk ? "&eYou are now AFK." : "&aYou are no longer AFK."));
    }

    private boolean isAfk(UUID id) {
        return afkPlayers.contains(id);
    }

    private long getLiveCooldownUntil(UUID id) {
        return liveCooldownUntil.getOrDefault(id, 0L);
    }

    private void setLiveCooldown(UUID id, long until) {
        liveCooldownUntil.put(id, until);
    }

    private boolean canBypassLiveCooldown(Player player) {
        return player.hasPermission("omnipanel.owner.bypass");
    }

    /** The LIVE announcement on every player's action bar. */
    private void sendBroadcastOverlay(Player live, String text) {
        // The text goes to every online player, the one going live included.
        for (Player online : Bukkit.getOnlinePlayers()) online.sendActionBar(text);
    }

    private void playBroadcastSound() {
        for (Player online : Bukkit.getOnlinePlayers()) online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
    }

    String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Placeholder keys Core171Support and OmniPanelAPI leave to the plug-in: rank keys from Stable154Patch, the
     * statistics and the world from CoreSystems175X; null for no value.
     */
    public Object resolveApiPlaceholder(Object player, String key) {
        // The key is lowercased and trimmed, and a leading omnipanel_ is dropped; "OmniPanel_Rank"
        // becomes "rank".
        String clean = key.trim().toLowerCase(Locale.ROOT).replaceFirst("^omnipanel_", "");
        // An OfflinePlayer who is online is swapped for the Player, so the lookups get the live
        // object.
        Object target = player instanceof OfflinePlayer offline && offline.getPlayer() != null ? offline.getPlayer() : player;
        // Any key containing "rank" goes to Stable154Patch; every other key goes to
        // CoreSystems175X.
        if (clean.contains("rank")) return Stable154Patch.placeholderRank(target, clean);
        String value = CoreSystems175X.placeholder(target, clean);
        // An empty value means no value and is returned as null.
        return value.isEmpty() ? null : value;
    }

    /** Join and quit privacy for hidden staff (Core171Support). */
    private final class PresenceListener implements Listener {
        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            // Join handling is left entirely to Core171Support.
            Core171Support.prepareJoin(OmniPanelPlugin.this, event);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Quit handling is left entirely to Core171Support.
            Core171Support.prepareQuit(OmniPanelPlugin.this, event);
        }
    }
}
