/*
 * Lets staff view and edit another player's inventory or ender chest through a chest GUI. For an
 * online target, live items are copied into the GUI and only the slots the viewer changed are
 * written back. For an offline target, the gzipped NBT playerdata file is read, or the plugin's
 * own snapshot files if that fails. register wires one InvSeeExecutor in as command executor, tab
 * completer and event listener, and that executor keeps one InspectSession per viewer in a static
 * map. A command or hub click opens a GUI and stores its session; the click listener guards hub
 * buttons and info slots; the close listener removes the session and saves according to its kind.
 */
package yt.kingez341.omnipanel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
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
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Server-side command router for /invsee.
 * One /invsee command opens a Paper-style one-menu hub with buttons for Inventory and Ender Chest.
 * Direct subcommands are still supported: /invsee inventory, /invsee ender, /invsee offline.
 */
public final class InvSeeCommandBridge {
    /**
     * Holds only static entry points and nested types, so it is never instantiated.
     */
    private InvSeeCommandBridge() {}

    /**
     * Uses the same executor instance for the command, tab completion and events. Without the
     * listener, GUIs still open but closing them never saves. Every failure is turned into a
     * logger warning instead of being thrown, so plugin startup continues even when the command is
     * not declared.
     */
    public static void register(JavaPlugin plugin) {
        try {
            InvSeeExecutor ex = new InvSeeExecutor(plugin);
            PluginCommand cmd = plugin.getCommand("invsee");
            if (cmd != null) {
                cmd.setExecutor(ex);
                cmd.setTabCompleter(ex);
            }
            // Listener registration is attempted even when the command is missing, and its failure
            // is logged separately from the outer failure.
            try { plugin.getServer().getPluginManager().registerEvents(ex, plugin); }
            catch (Throwable ignored) { plugin.getLogger().warning("InvSee editable listener register failed: " + ignored); }
        } catch (Throwable ignored) {
            try {
                plugin.getLogger().warning("InvSee bridge register failed: " + ignored);
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * Holds all command, GUI and persistence logic. Both session maps are static, so all instances
     * share them; a viewer has at most one session at a time, and storing a new one replaces the
     * previous entry.
     */
    static final class InvSeeExecutor implements CommandExecutor, TabCompleter, Listener {
        /**
         * Five rows: 36 main slots, 4 armor slots and 1 offhand slot are editable (0-40), and
         * slots 41-44 carry info items.
         */
        private static final int PLAYER_GUI_SIZE = 45;
        /**
         * Three rows, the number of ender chest slots copied from and back to the target.
         */
        private static final int ENDER_GUI_SIZE = 27;
        // GUI layout is intentionally compact: edit slots 0-40 only.
        // Slots 36-39 show/edit armor, 40 shows/edit offhand. Slots 41+ are read-only info.
        private static final int OFFHAND_GUI_SLOT = 40;
        /**
         * Viewer UUID to open session. Click and close events look the viewer up here and compare
         * inventories, which is how this plugin's GUIs are told apart from any other open
         * inventory.
         */
        private static final Map<UUID, InspectSession> SESSIONS = new ConcurrentHashMap<>();
        // Contents of each viewer's online editor as it was opened, keyed by viewer UUID.
        private static final Map<UUID, ItemStack[]> ONLINE_ORIGINALS = new ConcurrentHashMap<>();
        /**
         * Used for the logger and for the data folder that holds snapshot and name files.
         */
        private final JavaPlugin plugin;
        InvSeeExecutor(JavaPlugin plugin) { this.plugin = plugin; }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Any throwable is caught, reported to the sender and logged, and true is still
            // returned so the server never prints the command's usage text.
            try {
                // The sender type is checked before permissions because the GUI can only be opened
                // for a Player.
                if (!(sender instanceof Player)) { send(sender, "&cOnly players can use /invsee because it opens an editable GUI."); return true; }
                if (!allowed(sender)) { send(sender, "&cOnly staff can use /invsee. &7Missing &fomnipanel.invsee&7."); return true; }
                Player viewer = (Player) sender;

                // No args or a help word shows usage; /invsee <player> opens a hub for that player.
                if (args == null || args.length == 0 || isHelp(args[0])) {
                    help(sender);
                    return true;
                }

                // lower maps null to an empty string, so the comparisons below never throw.
                String first = lower(args[0]);
                String targetName;
                boolean ender = false;
                boolean directOnline = false;

                // The list words print names and stop; no target is resolved.
                if (first.equals("players") || first.equals("player") || first.equals("presets") || first.equals("list")) {
                    send(sender, "&6&lInventory Inspect Players &8- &7known online/offline presets");
                    // At most 30 names are shown, gathered from online players, known offline
                    // players and the user cache.
                    send(sender, "&7Matches: &f" + String.join(", ", knownPlayerNames(30)));
                    send(sender, "&7Use &f/invsee <player>&7, then choose &fInventory&7 or &fEnder Chest&7 in the one-menu hub.");
                    return true;
                } else if (first.equals("inventory") || first.equals("inv") || first.equals("main")) {
                    if (args.length < 2) { send(sender, "&eUse: &f/invsee inventory <player>"); return true; }
                    // directOnline only skips the hub. openEditable still falls back to offline
                    // data when the named player is not online.
                    targetName = args[1]; directOnline = true;
                } else if (first.equals("ender") || first.equals("enderchest") || first.equals("ec") || first.equals("end")) {
                    if (args.length < 2) { send(sender, "&eUse: &f/invsee ender <player>"); return true; }
                    // The ender flag also implies direct mode, so the hub is skipped.
                    targetName = args[1]; ender = true; directOnline = true;
                } else if (first.equals("offline") || first.equals("off") || first.equals("saved") || first.equals("snapshot")) {
                    if (args.length < 2) { send(sender, "&eUse: &f/invsee offline <player>"); return true; }
                    // No flag is set here; the check below tests the first word again to skip the
                    // hub. An online target given to this form still gets the live editor, because
                    // openEditable prefers the online player.
                    targetName = args[1];
                } else {
                    // One-command UX: /invsee <player> opens the hub instead of instantly forcing the player inventory.
                    targetName = args[0];
                }

                // Tries an exact online name first, then the user cache, then the server's offline
                // player lookup.
                TargetRef target = resolveTarget(targetName);
                // A null UUID is rejected as well, because sessions and file names are keyed by
                // UUID.
                if (target == null || target.uuid == null) {
                    send(sender, "&cCould not resolve player &f" + targetName + "&c.");
                    send(sender, "&7Tip: try the exact name used on the server, including Bedrock prefix.");
                    return true;
                }

                // Only the bare /invsee <player> form reaches the hub; every subcommand form goes
                // straight to an editor.
                if (!directOnline && !ender && !first.equals("offline") && !first.equals("off") && !first.equals("saved") && !first.equals("snapshot")) {
                    openInspectHub(viewer, target);
                    send(sender, "&aOpened one-command inventory hub for &f" + target.name + "&a.");
                    send(sender, "&7Choose &fInventory&7 or &fEnder Chest&7 inside the menu.");
                    return true;
                }

                // The inventory editor opens when ender is false, which is the case for both the
                // inventory and offline subcommands.
                openEditable(viewer, target, ender);
                return true;
            } catch (Throwable ignored) {
                send(sender, "&c/invsee failed safely. Check console.");
                try { plugin.getLogger().warning("/invsee failed: " + ignored); } catch (Throwable ignored2) {}
                return true;
            }
        }

        /**
         * Chooses the live editor when the target is online. Otherwise it loads offline data in
         * this order: playerdata NBT, then binary snapshot, then properties snapshot. The session
         * is stored before the GUI opens, so the close event for that GUI finds it. Exceptions
         * from loading propagate to the caller.
         */
        private void openEditable(Player viewer, TargetRef target, boolean ender) throws Exception {
            Player online = Bukkit.getPlayer(target.uuid);
            // isOnline is checked too, so a Player handle for someone who is no longer connected
            // is treated as offline.
            if (online != null && online.isOnline()) {
                openOnlineEditable(viewer, online, ender);
                send(viewer, "&aOpened editable online " + (ender ? "ender chest" : "inventory") + " for &f" + online.getName() + "&a.");
                send(viewer, ender ? "&7Changes save when you close the menu." : "&7Layout: &f0-8 hotbar&7, &f9-35 main&7, &f36-39 armor&7, &f40 offhand&7. Saves on close.");
                return;
            }

            OfflinePlayer offline = Bukkit.getOfflinePlayer(target.uuid);
            LoadedOfflineInventory loaded = loadOfflineInventory(offline, target.name, ender);
            // Nothing is stored in SESSIONS on this path, which lets a hub click put the hub
            // session back.
            if (loaded == null || loaded.inventory == null) {
                send(viewer, "&cNo saved offline " + (ender ? "ender chest" : "inventory") + " found for &f" + target.name + "&c.");
                send(viewer, "&7I checked playerdata and OmniPanel snapshots. The player may need to join once.");
                return;
            }
            // Adds the same info items as the live editor. The save paths ignore slots 41 and
            // above, so these items are never written out.
            addInventoryStatusItems(loaded.inventory, target.name, ender);
            // The session keeps the loaded data, so the save can reuse the original NBT entries,
            // root and file path.
            InspectSession session = InspectSession.offline(viewer.getUniqueId(), target.uuid, target.name, ender, loaded);
            SESSIONS.put(viewer.getUniqueId(), session);
            PaperApiCompat.openInventory(viewer, loaded.inventory);
            send(viewer, "&aOpened editable offline " + (ender ? "ender chest" : "inventory") + " for &f" + session.targetName + "&a.");
            // nbtBacked tells whether the close will rewrite playerdata or only the plugin's
            // snapshot file.
            send(viewer, loaded.nbtBacked ? "&7Changes save back into playerdata when you close. Backup is created first." : "&7Snapshot view opened. Changes save into OmniPanel snapshot storage.");
        }

        /**
         * Builds a 27-slot menu with inventory at 11, status at 13 and ender chest at 15. Slots 11
         * and 15 must match the raw slots tested in onInventoryClick.
         */
        private void openInspectHub(Player viewer, TargetRef target) {
            Inventory gui = PaperApiCompat.createInventory(27, "InvSee Hub: " + target.name);
            // The exception is caught by onCommand, which reports the failure to the sender.
            if (gui == null) throw new IllegalStateException("Could not create invsee hub");
            Player online = Bukkit.getPlayer(target.uuid);
            gui.setItem(11, namedItem(Material.CHEST, "&aOpen Inventory", "&7Target: &f" + target.name, "&7Shows hotbar, main inventory, armor,", "&7offhand, and totem/status info.", "&eClick to edit inventory."));
            gui.setItem(15, namedItem(Material.ENDER_CHEST, "&5Open Ender Chest", "&7Target: &f" + target.name, "&7Shows the saved ender chest items.", "&eClick to edit ender chest."));
            // hasTotem returns false for a null (offline) player, so offline targets always show
            // paper and "unknown/offline".
            gui.setItem(13, namedItem(hasTotem(online) ? Material.TOTEM_OF_UNDYING : Material.PAPER, "&bTarget Status", "&7Name: &f" + target.name, "&7UUID: &f" + target.uuid, "&7Online: &f" + (online != null && online.isOnline()), "&7Totem detected: &f" + (hasTotem(online) ? "yes" : "unknown/offline"), "&8Use /invsee inventory <player> or /invsee ender <player> for direct mode."));
            // A hub session makes every click in this view cancelled, and closing it saves
            // nothing.
            SESSIONS.put(viewer.getUniqueId(), InspectSession.hub(viewer.getUniqueId(), target.uuid, target.name, gui));
            PaperApiCompat.openInventory(viewer, gui);
        }

        /**
         * Returns null only when neither lookup yields a player with a UUID.
         */
        private TargetRef resolveTarget(String targetName) {
            Player online = Bukkit.getPlayerExact(targetName);
            // Uses the online player's own name, so the capitalisation shown comes from the server
            // rather than from what was typed.
            if (online != null) return new TargetRef(online.getUniqueId(), online.getName());
            OfflinePlayer offline = resolveOffline(targetName);
            // safeName falls back to the typed name when the offline profile has no name.
            if (offline != null && offline.getUniqueId() != null) return new TargetRef(offline.getUniqueId(), safeName(offline, targetName));
            return null;
        }

        /**
         * Decorates slots 41-44 of a player-inventory GUI. Ender chest GUIs and anything smaller
         * than 45 slots are left alone, so these slots always exist when written. Failures are
         * swallowed, because the items are only decoration.
         */
        private void addInventoryStatusItems(Inventory gui, String name, boolean ender) {
            try {
                if (gui == null || ender || gui.getSize() < PLAYER_GUI_SIZE) return;
                boolean totem = false;
                // Scans slots 0-40 inclusive (main, armor and offhand) and stops at the first
                // totem; the info slots are outside the range.
                for (int i = 0; i <= OFFHAND_GUI_SLOT; i++) {
                    ItemStack it = gui.getItem(i);
                    if (!empty(it) && it.getType() == Material.TOTEM_OF_UNDYING) { totem = true; break; }
                }
                // Visual helper only. These info slots are NOT saved because GUI slots 41-44 are not player inventory slots.
                gui.setItem(41, namedItem(Material.IRON_CHESTPLATE, "&bArmor Slots", "&7Slots &f36-39 &7show real armor.", "&7Helmet / chestplate / leggings / boots", "&cProtected info slot - not saved."));
                gui.setItem(42, namedItem(Material.SHIELD, "&bOffhand Slot", "&7Slot &f40 &7shows the real offhand item.", "&cProtected info slot - not saved."));
                gui.setItem(43, namedItem(totem ? Material.TOTEM_OF_UNDYING : Material.PAPER, "&eTotem Scan", "&7Target: &f" + name, "&7Totem found in visible inventory: &f" + (totem ? "YES" : "NO"), "&cProtected info slot - not saved."));
                gui.setItem(44, namedItem(Material.BOOK, "&6InvSee Layout", "&70-8: &fHotbar", "&79-35: &fMain inventory", "&736-39: &fArmor", "&740: &fOffhand", "&741-44: &fInfo only"));
            } catch (Throwable ignored) {}
        }

        /**
         * Translates & colour codes in the name and in every lore line. A null material becomes
         * paper. If meta handling throws, a plain unnamed stack of one is returned instead.
         */
        private ItemStack namedItem(Material material, String name, String... lines) {
            try {
                ItemStack item = new ItemStack(material == null ? Material.PAPER : material, 1);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
                    List<String> lore = new ArrayList<>();
                    if (lines != null) for (String line : lines) lore.add(ChatColor.translateAlternateColorCodes('&', line));
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }
                return item;
            } catch (Throwable ignored) { return new ItemStack(material == null ? Material.PAPER : material, 1); }
        }

        /**
         * Checks the stored contents first and then the offhand separately. A null player or any
         * exception gives false, so "no totem" and "unknown" look the same to callers.
         */
        private boolean hasTotem(Player online) {
            try {
                if (online == null) return false;
                PlayerInventory inv = online.getInventory();
                for (ItemStack item : inv.getContents()) if (!empty(item) && item.getType() == Material.TOTEM_OF_UNDYING) return true;
                ItemStack off = inv.getItemInOffHand();
                return !empty(off) && off.getType() == Material.TOTEM_OF_UNDYING;
            } catch (Throwable ignored) { return false; }
        }

        /**
         * HIGHEST priority with ignoreCancelled false means this handler also sees clicks that
         * other listeners already cancelled, and its own cancel is set after most of them have
         * run.
         */
        @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
        public void onInventoryClick(InventoryClickEvent event) {
            try {
                if (!(event.getWhoClicked() instanceof Player)) return;
                Player player = (Player) event.getWhoClicked();
                InspectSession session = SESSIONS.get(player.getUniqueId());
                // getInventory is the top inventory of the open view. Clicks in the viewer's own
                // inventory below therefore pass this check too, and only the raw slot number
                // tells them apart.
                if (session == null || !sameInventory(event.getInventory(), session.inventory)) return;
                // Raw slots 0 to size-1 are the GUI; the viewer's own inventory continues from the
                // GUI size upward.
                int raw = event.getRawSlot();
                if (session.hub) {
                    // Every hub click is cancelled, including clicks in the viewer's own
                    // inventory, so no hub button can be taken or moved.
                    event.setCancelled(true);
                    if (raw == 11 || raw == 15) {
                        boolean ender = raw == 15;
                        TargetRef target = new TargetRef(session.targetUuid, session.targetName);
                        // The hub session is dropped before opening the editor. If nothing opens
                        // (for example, no saved data), it is put back so the hub stays locked.
                        // openEditable stores the new session itself.
                        SESSIONS.remove(player.getUniqueId());
                        // After the hub session is removed and the new one stored, opening the
                        // editor fires a close event for the hub. That event finds a session whose
                        // inventory differs and is ignored, so the new session survives.
                        // putIfAbsent then leaves that new session in place.
                        try { openEditable(player, target, ender); }
                        finally { SESSIONS.putIfAbsent(player.getUniqueId(), session); }
                    }
                    return;
                }
                // Only GUI slots 41 up to the GUI size are blocked in the inventory editor, and
                // ender chest GUIs block nothing. Every save path ignores slots 41 and above
                // anyway.
                if (!session.ender && raw >= 41 && raw < session.inventory.getSize()) {
                    event.setCancelled(true);
                    send(event.getWhoClicked(), "&cThat slot is information only. Use slots 0-40 for the player's saved inventory.");
                }
            } catch (Throwable ignored) {
                try { plugin.getLogger().warning("/invsee click route failed: " + ignored); } catch (Throwable ignored2) {}
            }
        }

        /**
         * MONITOR runs after all other close handlers. The session is removed before saving, so a
         * failing save leaves no stale session, and a second close event for the same GUI finds
         * nothing to save.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onInventoryClose(InventoryCloseEvent event) {
            try {
                if (!(event.getPlayer() instanceof Player)) return;
                Player player = (Player) event.getPlayer();
                InspectSession session = SESSIONS.get(player.getUniqueId());
                if (session == null || !sameInventory(event.getInventory(), session.inventory)) return;
                SESSIONS.remove(player.getUniqueId());
                // Closing the hub only ends the session; nothing is written.
                if (session.hub) return;
                // Online sessions write to the live player; offline sessions write to playerdata
                // or the snapshot file.
                if (session.online) saveOnlineSession(player, session);
                else saveOfflineSession(player, session);
            } catch (Throwable ignored) {
                try {
                    // The viewer is told only when the save throws; the session is already gone by
                    // then.
                    if (event.getPlayer() instanceof CommandSender) send((CommandSender) event.getPlayer(), "&cInventory changes failed to save safely. Check console.");
                    plugin.getLogger().warning("/invsee save failed: " + ignored);
                } catch (Throwable ignored2) {}
            }
        }

        /**
         * LOWEST, so a viewer's edits reach the leaving target before quit listeners snapshot it.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onPlayerQuit(PlayerQuitEvent event) {
            // Closing the viewer's menu fires onInventoryClose, which runs saveOnlineSession while
            // the quitting target can still be looked up. Only online sessions that target the
            // quitting player are closed.
            try {
                UUID quitting = event.getPlayer().getUniqueId();
                // The map values are copied first, because the close handler removes entries while
                // this loop runs.
                for (InspectSession session : new ArrayList<>(SESSIONS.values())) {
                    if (!session.online || !quitting.equals(session.targetUuid)) continue;
                    Player viewer = Bukkit.getPlayer(session.viewerUuid);
                    if (viewer != null) viewer.closeInventory();
                }
            } catch (Throwable ignored) {}
        }

        /**
         * Reports whether a GUI slot differs from what was shown at open. A missing array or an
         * out-of-range slot counts as changed, and two empties count as unchanged.
         * ItemStack.equals includes the amount, so 16 stone becoming 15 stone is a change. Writing
         * only changed slots keeps any items the target gained or used in untouched slots while
         * the menu was open.
         */
        private boolean changed(ItemStack[] before, int slot, ItemStack current) {
            if (before == null || slot >= before.length) return true;
            if (empty(before[slot])) return !empty(current);
            return empty(current) || !before[slot].equals(current);
        }

        /**
         * Checks identity first and then equals, with any exception treated as not the same.
         */
        private boolean sameInventory(Inventory a, Inventory b) {
            if (a == b) return true;
            try { return a != null && a.equals(b); } catch (Throwable ignored) { return false; }
        }

        /**
         * Copies clones of the target's items into a new GUI, so edits touch only GUI stacks until
         * the save. The as-opened contents are recorded before the info items are added, so slots
         * 41-44 in that record are empty. Both the record and the session are stored before the
         * GUI opens.
         */
        private void openOnlineEditable(Player viewer, Player target, boolean ender) {
            Inventory gui = PaperApiCompat.createInventory(ender ? ENDER_GUI_SIZE : PLAYER_GUI_SIZE, (ender ? "EnderSee: " : "InvSee: ") + target.getName());
            if (gui == null) throw new IllegalStateException("Could not create invsee GUI");
            if (ender) {
                Inventory targetEnder = target.getEnderChest();
                // Copies at most 27 slots, and fewer if the target's ender chest is smaller.
                for (int i = 0; i < Math.min(ENDER_GUI_SIZE, targetEnder.getSize()); i++) gui.setItem(i, cloneItem(targetEnder.getItem(i)));
            } else {
                PlayerInventory inv = target.getInventory();
                // Slots 0-35 are the real player inventory.
                for (int raw = 0; raw <= 35; raw++) gui.setItem(raw, cloneItem(inv.getItem(raw)));
                ItemStack[] armor = inv.getArmorContents();
                // GUI slot 36+i holds armor array index i; at most four pieces are copied.
                if (armor != null) for (int i = 0; i < Math.min(4, armor.length); i++) gui.setItem(36 + i, cloneItem(armor[i]));
                // Guarded separately so that a server without offhand support still opens the
                // editor, with slot 40 left empty.
                try { gui.setItem(OFFHAND_GUI_SLOT, cloneItem(inv.getItemInOffHand())); } catch (Throwable ignored) {}
            }
            // Each slot is cloned again so that later edits in the GUI cannot change the recorded
            // originals.
            ItemStack[] before = gui.getContents();
            for (int i = 0; i < before.length; i++) before[i] = cloneItem(before[i]);
            ONLINE_ORIGINALS.put(viewer.getUniqueId(), before);
            addInventoryStatusItems(gui, target.getName(), ender);
            SESSIONS.put(viewer.getUniqueId(), InspectSession.online(viewer.getUniqueId(), target.getUniqueId(), target.getName(), ender, gui));
            PaperApiCompat.openInventory(viewer, gui);
        }

        /**
         * Writes the GUI slots the viewer changed back to the live target, cloning each slot so the GUI and the target
         * never share stacks. If the target has left, nothing is saved and the edits are lost.
         */
        private void saveOnlineSession(Player viewer, InspectSession session) {
            // The originals are taken out of the map on every save. If none are found, changed
            // reports every slot as changed and the whole GUI is written over the target.
            ItemStack[] before = ONLINE_ORIGINALS.remove(viewer.getUniqueId());
            Player target = Bukkit.getPlayer(session.targetUuid);
            // Bukkit.getPlayer returns null once the target is no longer online; the originals are
            // already discarded at this point.
            if (target == null) { send(viewer, "&cCould not save changes: target logged out while the menu was open."); return; }
            if (session.ender) {
                Inventory targetEnder = target.getEnderChest();
                // Covers the same range as the copy made at open, so slots the viewer could not
                // see are never touched.
                for (int i = 0; i < Math.min(ENDER_GUI_SIZE, targetEnder.getSize()); i++) if (changed(before, i, session.inventory.getItem(i))) targetEnder.setItem(i, cloneItem(session.inventory.getItem(i)));
            } else {
                PlayerInventory inv = target.getInventory();
                for (int raw = 0; raw <= 35; raw++) if (changed(before, raw, session.inventory.getItem(raw))) inv.setItem(raw, cloneItem(session.inventory.getItem(raw)));
                // Padding to four entries with null keeps indices 0-3 valid even when the live
                // array is shorter.
                ItemStack[] armor = Arrays.copyOf(inv.getArmorContents(), 4);
                for (int i = 0; i < 4; i++) if (changed(before, 36 + i, session.inventory.getItem(36 + i))) armor[i] = cloneItem(session.inventory.getItem(36 + i));
                // Armor is written as one array of four; only pieces changed in the GUI differ
                // from the live armor.
                inv.setArmorContents(armor);
                // Guarded the same way as the offhand copy made at open.
                try { if (changed(before, OFFHAND_GUI_SLOT, session.inventory.getItem(OFFHAND_GUI_SLOT))) inv.setItemInOffHand(cloneItem(session.inventory.getItem(OFFHAND_GUI_SLOT))); } catch (Throwable ignored) {}
            }
            PaperApiCompat.updateInventory(target);
            PaperApiCompat.updateInventory(viewer);
            send(viewer, "&aSaved inspected " + (session.ender ? "ender chest" : "inventory") + " changes for &f" + target.getName() + "&a.");
        }

        /**
         * Without loaded data nothing is written. NBT-backed sessions also need both the parsed
         * root and the file path; otherwise the GUI contents go to the binary snapshot file only.
         */
        private void saveOfflineSession(Player viewer, InspectSession session) throws Exception {
            if (session.loaded == null) return;
            if (session.loaded.nbtBacked && session.loaded.root != null && session.loaded.playerDataFile != null) {
                saveOfflineNbt(session);
                send(viewer, "&aSaved offline " + (session.ender ? "ender chest" : "inventory") + " playerdata for &f" + session.targetName + "&a.");
            } else {
                saveSnapshot(session.targetUuid, session.targetName, session.ender, session.inventory.getContents());
                send(viewer, "&aSaved offline " + (session.ender ? "ender chest" : "inventory") + " snapshot for &f" + session.targetName + "&a.");
            }
        }

        /**
         * Rebuilds the inventory or ender list from the GUI and replaces it in the parsed root. It
         * then copies the playerdata file to a backup, writes the whole root to a temp file and
         * moves that over the original. The rest of the root is written back as it was read when
         * the menu opened.
         */
        private void saveOfflineNbt(InspectSession session) throws Exception {
            LoadedOfflineInventory loaded = session.loaded;
            // Element type 10 (compound) is set up front, so an emptied inventory still writes a
            // list with a valid element type.
            NbtList items = new NbtList(10);
            // Reuse the original NBT entry for a matching item so its full data is preserved.
            // Slots 41+ are disabled GUI info slots and are intentionally not written to NBT.
            Set<String> used = new HashSet<>();
            // 41 covers player slots 0-40; the ender chest uses all 27.
            int limit = session.ender ? ENDER_GUI_SIZE : 41;
            for (int gui = 0; gui < limit; gui++) {
                if (!session.ender && gui > OFFHAND_GUI_SLOT) continue;
                ItemStack current = session.inventory.getItem(gui);
                if (empty(current)) continue;
                // Player GUI slots are converted back to NBT numbering, for example GUI 37 to 101
                // and GUI 40 to -106; ender slots are written unchanged.
                int nbtSlot = session.ender ? gui : reversePlayerSlot(gui);
                if (nbtSlot == Integer.MIN_VALUE) continue;
                Map<String, Object> out = bestNbtForCurrentItem(loaded, gui, nbtSlot, current, used);
                if (out != null) items.add(out);
            }
            // Only this one key is replaced; every other root entry keeps the value read when the
            // menu opened.
            loaded.root.put(session.ender ? "EnderItems" : "Inventory", items);
            // REPLACE_EXISTING means only the most recent pre-save copy is kept, and a failed
            // backup does not stop the save.
            File backup = new File(loaded.playerDataFile.getParentFile(), loaded.playerDataFile.getName() + ".omnipanel-backup");
            try { Files.copy(loaded.playerDataFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING); } catch (Throwable ignored) {}
            File tmp = new File(loaded.playerDataFile.getParentFile(), loaded.playerDataFile.getName() + ".omnipanel-tmp");
            // Written the way readRoot expects: a compound tag byte (10), an empty root name, then
            // the compound body, all gzipped.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(tmp))))) {
                out.writeByte(10);
                writeString(out, "");
                writeCompound(out, loaded.root);
            }
            // The move replaces the original in one step. If it throws, the temp file is copied
            // over the original and then deleted.
            try { Files.move(tmp.toPath(), loaded.playerDataFile.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            catch (Throwable ignored) { Files.copy(tmp.toPath(), loaded.playerDataFile.toPath(), StandardCopyOption.REPLACE_EXISTING); try { tmp.delete(); } catch (Throwable ignored2) {} }
            // Also mirror the same saved layout into OmniPanel snapshot storage for quick reliable reload.
            saveSnapshot(session.targetUuid, session.targetName, session.ender, session.inventory.getContents());
            saveNameRecord(session.targetUuid, session.targetName);
        }

        /**
         * Picks the NBT entry to write for the item now in a GUI slot. It first tries the original
         * entry for this same slot if the item is unchanged. Next it takes any unused original
         * entry with the same fingerprint, which covers items the viewer moved. Otherwise it
         * builds a minimal entry with only id, count and Slot. Keys in used are
         * "guiSlot:fingerprint", so each original entry is reused at most once. Example: two
         * identical stacks loaded at GUI 3 and 7 and dragged to 10 and 12 take the entries from 3
         * and 7, one each, in the map's iteration order.
         */
        private Map<String, Object> bestNbtForCurrentItem(LoadedOfflineInventory loaded, int gui, int nbtSlot, ItemStack current, Set<String> used) {
            // The fingerprint is the item's string form, so a change in amount gives a new key.
            // Example: a loaded stack of 64 split into two stacks of 32 matches neither original,
            // and both halves are written as minimal entries.
            String key = fingerprint(current);
            Map<String, Object> exact = loaded.originalByGuiSlot.get(gui);
            String exactId = gui + ":" + key;
            if (exact != null && key.equals(loaded.fingerprintByGuiSlot.get(gui)) && !used.contains(exactId)) {
                used.add(exactId);
                return copyItemNbtWithSlot(exact, nbtSlot);
            }
            for (Map.Entry<Integer, Map<String, Object>> e : loaded.originalByGuiSlot.entrySet()) {
                String id = e.getKey() + ":" + loaded.fingerprintByGuiSlot.get(e.getKey());
                if (used.contains(id)) continue;
                if (key.equals(loaded.fingerprintByGuiSlot.get(e.getKey()))) {
                    used.add(id);
                    return copyItemNbtWithSlot(e.getValue(), nbtSlot);
                }
            }
            return simpleItemNbt(current, nbtSlot);
        }

        private Map<String, Object> copyItemNbtWithSlot(Map<String, Object> original, int slot) {
            // Works on a deep copy, so the loaded entries stay unchanged and can still be matched
            // by later slots in the same save.
            Map<String, Object> copy = deepCopyMap(original);
            // Slot is stored as a byte; every mapped value fits, including 100-103 and -106.
            copy.put("Slot", (byte) slot);
            return copy;
        }

        /**
         * Builds the id from the Material enum name, so DIAMOND_SWORD becomes
         * minecraft:diamond_sword. No other item data is written.
         */
        private Map<String, Object> simpleItemNbt(ItemStack item, int slot) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("Slot", (byte) slot);
            out.put("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT));
            // Count is clamped to 1-64 and written under "Count" as a byte and "count" as an int,
            // so either item format reads it.
            out.put("Count", (byte) Math.max(1, Math.min(64, item.getAmount())));
            out.put("count", Math.max(1, Math.min(64, item.getAmount())));
            return out;
        }

        /**
         * A playerdata file wins when it exists and contains the requested list key. A read or
         * parse error there is thrown to the caller instead of falling back. A missing list key,
         * or a failed GUI creation, falls through to the binary snapshot and then to the
         * properties snapshot.
         */
        private LoadedOfflineInventory loadOfflineInventory(OfflinePlayer offline, String fallbackName, boolean ender) throws Exception {
            File file = playerDataFile(offline.getUniqueId());
            if (file != null && file.isFile()) {
                try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
                    Map<String, Object> root = readRoot(input);
                    Object list = root.get(ender ? "EnderItems" : "Inventory");
                    if (list instanceof List) {
                        LoadedOfflineInventory loaded = inventoryFromNBT((List<?>) list, safeName(offline, fallbackName), ender);
                        if (loaded != null) {
                            // These three fields are set only on this path, and they are what
                            // later routes the save into playerdata.
                            loaded.root = root;
                            loaded.playerDataFile = file;
                            loaded.nbtBacked = true;
                            return loaded;
                        }
                    }
                }
            }
            Inventory binarySnapshot = binarySnapshotStore(offline.getUniqueId(), safeName(offline, fallbackName), ender);
            if (binarySnapshot != null) return LoadedOfflineInventory.snapshot(binarySnapshot);
            Inventory simpleSnapshot = snapshotStore(offline.getUniqueId(), safeName(offline, fallbackName), ender);
            return simpleSnapshot == null ? null : LoadedOfflineInventory.snapshot(simpleSnapshot);
        }

        /**
         * Places each item compound into its GUI slot and records the original entry and its
         * fingerprint under that slot for bestNbtForCurrentItem. Entries with unmapped slots or
         * unknown materials are neither shown nor recorded, so a later NBT save leaves them out.
         */
        private LoadedOfflineInventory inventoryFromNBT(List<?> list, String fallbackName, boolean ender) {
            int size = ender ? ENDER_GUI_SIZE : PLAYER_GUI_SIZE;
            Inventory gui = PaperApiCompat.createInventory(size, (ender ? "Offline Ender: " : "Offline Inv: ") + fallbackName);
            if (gui == null) return null;
            LoadedOfflineInventory loaded = new LoadedOfflineInventory();
            loaded.inventory = gui;
            for (Object obj : list) {
                if (!(obj instanceof Map)) continue;
                Map<?, ?> map = (Map<?, ?>) obj;
                // An entry with no Slot gets 0 from asInt(null) and lands in GUI slot 0.
                int nbtSlot = asInt(map.get("Slot"));
                int gui_slot = ender ? nbtSlot : mapPlayerSlot(nbtSlot);
                // Ender entries use their NBT slot directly; the size check drops anything outside
                // 0-26.
                if (gui_slot < 0 || gui_slot >= size) continue;
                ItemStack stack = itemStackFromNBT(map);
                if (empty(stack)) continue;
                // When two entries map to the same GUI slot, the later one replaces the earlier in
                // both the GUI and the recorded maps.
                gui.setItem(gui_slot, stack);
                @SuppressWarnings("unchecked") Map<String, Object> original = (Map<String, Object>) obj;
                loaded.originalByGuiSlot.put(gui_slot, original);
                loaded.fingerprintByGuiSlot.put(gui_slot, fingerprint(stack));
            }
            return loaded;
        }

        /**
         * Returns null for an unknown or air id; a missing id becomes the string "null", which
         * matches no material.
         */
        private ItemStack itemStackFromNBT(Map<?, ?> map) {
            if (map == null) return null;
            // Most offline playerdata uses flattened item keys: id, count. Some formats nest the item under "item".
            Map<?, ?> item = map;
            Object nested = map.get("item");
            if (nested instanceof Map) item = (Map<?, ?>) nested;
            String id = String.valueOf(item.get("id"));
            // Prefers "count", then "Count", then defaults to 1, and clamps to 1-64. A stored
            // Count of 0 becomes 1 and 100 becomes 64.
            int count = Math.max(1, Math.min(64, asInt(item.containsKey("count") ? item.get("count") : (item.containsKey("Count") ? item.get("Count") : 1))));
            Material material = material(id);
            if (material == null || material == Material.AIR) return null;
            ItemStack stack = new ItemStack(material, count);
            applyOfflineContainerMeta(stack, item);
            return stack;
        }

        /**
         * Fills a shulker box item's stored inventory from its NBT entry using reflection only, so
         * no meta subtype has to be linked at compile time. Entries are read with
         * itemStackFromNBT, only slots 0-26 are used, and the meta is written back only when at
         * least one item was placed.
         */
        private void applyOfflineContainerMeta(ItemStack stack, Map<?, ?> nbtItem) {
            try {
                if (stack == null || nbtItem == null || stack.getType() == null || !isShulkerBox(stack.getType())) return;
                List<?> items = findContainerItems(nbtItem);
                if (items == null || items.isEmpty()) return;
                ItemMeta meta = stack.getItemMeta();
                if (meta == null) return;
                Object state = reflect(meta, "getBlockState");
                if (state == null) return;
                Object inventory = reflect(state, "getInventory");
                if (inventory == null) return;
                boolean wrote = false;
                for (Object obj : items) {
                    if (!(obj instanceof Map)) continue;
                    Map<?, ?> entry = (Map<?, ?>) obj;
                    Map<?, ?> itemMap = entry.get("item") instanceof Map ? (Map<?, ?>) entry.get("item") : entry;
                    // Prefers the lowercase "slot" key and falls back to "Slot".
                    int slot = entry.containsKey("slot") ? asInt(entry.get("slot")) : asInt(entry.get("Slot"));
                    if (slot < 0 || slot >= 27) continue;
                    ItemStack inside = itemStackFromNBT(itemMap);
                    if (empty(inside)) continue;
                    reflect(inventory, "setItem", new Class<?>[]{int.class, ItemStack.class}, new Object[]{slot, inside});
                    wrote = true;
                }
                if (!wrote) return;
                // No exact setBlockState(Object) method exists, so reflect falls back to the
                // public one-argument method whose parameter accepts the state's class.
                reflect(meta, "setBlockState", new Class<?>[]{Object.class}, new Object[]{state});
                // Bukkit's getItemMeta returns a copy, so the edited meta must be set back on the
                // stack to take effect.
                try { stack.setItemMeta((ItemMeta) meta); }
                catch (Throwable ignored) { stack.getClass().getMethod("setItemMeta", Class.forName("org.bukkit.inventory.meta.ItemMeta")).invoke(stack, meta); }
            } catch (Throwable ignored) {
                // Servers or NBT shapes that don't expose shulker block-state items only lose the contents preview.
            }
        }

        /**
         * Returns the first item list found, searching in this order: tag.BlockEntityTag.Items,
         * tag.Items, top-level BlockEntityTag.Items, then the components map under
         * minecraft:container, container, and minecraft:block_entity_data.Items. Both tag-based
         * and component-based item layouts are covered.
         */
        private List<?> findContainerItems(Map<?, ?> nbtItem) {
            if (nbtItem == null) return null;
            Object tag = nbtItem.get("tag");
            if (tag instanceof Map) {
                Object block = ((Map<?, ?>) tag).get("BlockEntityTag");
                if (block instanceof Map && ((Map<?, ?>) block).get("Items") instanceof List) return (List<?>) ((Map<?, ?>) block).get("Items");
                if (((Map<?, ?>) tag).get("Items") instanceof List) return (List<?>) ((Map<?, ?>) tag).get("Items");
            }
            Object block = nbtItem.get("BlockEntityTag");
            if (block instanceof Map && ((Map<?, ?>) block).get("Items") instanceof List) return (List<?>) ((Map<?, ?>) block).get("Items");
            Object components = nbtItem.get("components");
            if (components instanceof Map) {
                Object container = ((Map<?, ?>) components).get("minecraft:container");
                if (container instanceof List) return (List<?>) container;
                container = ((Map<?, ?>) components).get("container");
                if (container instanceof List) return (List<?>) container;
                Object blockEntity = ((Map<?, ?>) components).get("minecraft:block_entity_data");
                if (blockEntity instanceof Map && ((Map<?, ?>) blockEntity).get("Items") instanceof List) return (List<?>) ((Map<?, ?>) blockEntity).get("Items");
            }
            return null;
        }

        private File playerDataFile(UUID uuid) {
            try {
                if (uuid == null) return null;
                // Check each loaded world's playerdata folder, then the parent of the first world folder.
                List<?> worlds = Bukkit.getWorlds();
                List<File> candidates = new ArrayList<>();
                if (worlds != null) {
                    for (Object worldObj : worlds) {
                        if (worldObj instanceof World) {
                            File f = ((World) worldObj).getWorldFolder();
                            if (f != null) candidates.add(f);
                        }
                    }
                }
                for (File world : candidates) {
                    // In each world, .dat is preferred over .dat_old. When only .dat_old exists,
                    // that file is returned, and a later NBT save writes back into it.
                    File candidate = new File(new File(world, "playerdata"), uuid.toString() + ".dat");
                    if (candidate.isFile()) return candidate;
                    candidate = new File(new File(world, "playerdata"), uuid.toString() + ".dat_old");
                    if (candidate.isFile()) return candidate;
                }
                if (!candidates.isEmpty()) {
                    // The parent of the first world folder is checked last, and only for a .dat
                    // file.
                    File world = candidates.get(0).getParentFile();
                    if (world != null) {
                        File candidate = new File(new File(world, "playerdata"), uuid.toString() + ".dat");
                        if (candidate.isFile()) return candidate;
                    }
                }
            } catch (Throwable ignored) {}
            return null;
        }

        /**
         * Reads a Base64 text file holding a serialized ItemStack array. Bukkit's object stream is
         * used when present, otherwise plain Java serialization. Any failure, an empty file, or an
         * array without a single ItemStack returns null, so the loader moves on to the properties
         * store.
         */
        private Inventory binarySnapshotStore(UUID uuid, String targetName, boolean ender) {
            try {
                File f = new File(new File(plugin.getDataFolder(), "offline-inspect-snapshots"), uuid + (ender ? "-ender.bin" : "-inventory.bin"));
                if (!f.isFile()) return null;
                String data = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
                if (data.isEmpty()) return null;
                byte[] raw = Base64.getDecoder().decode(data);
                ObjectInputStream ois;
                try {
                    Class<?> oisClass = Class.forName("org.bukkit.util.io.BukkitObjectInputStream");
                    ois = (ObjectInputStream) oisClass.getConstructor(InputStream.class).newInstance(new ByteArrayInputStream(raw));
                } catch (Throwable ignored) {
                    ois = new ObjectInputStream(new ByteArrayInputStream(raw));
                }
                Object obj = ois.readObject();
                ois.close();
                if (!(obj instanceof Object[])) return null;
                Object[] arr = (Object[]) obj;
                Inventory inv = PaperApiCompat.createInventory(ender ? ENDER_GUI_SIZE : PLAYER_GUI_SIZE, (ender ? "Offline Ender: " : "Offline Inv: ") + targetName);
                boolean any = false;
                // Copies at most the GUI size; any array entry beyond that is ignored.
                for (int i = 0; i < Math.min(arr.length, inv.getSize()); i++) {
                    if (arr[i] instanceof ItemStack) { inv.setItem(i, cloneItem((ItemStack) arr[i])); any = true; }
                }
                return any ? inv : null;
            } catch (Throwable ignored) { return null; }
        }

        /**
         * Reads keys of the form "<uuid>.inventory.<slot>" or "<uuid>.ender.<slot>". Only the
         * first token of each value is used as a material, and the amount is always 1. Example:
         * "<uuid>.inventory.5=diamond_sword:3" puts one diamond sword in slot 5.
         */
        private Inventory snapshotStore(UUID uuid, String targetName, boolean ender) {
            try {
                File file = new File(plugin.getDataFolder(), "offline-inspect-snapshots.properties");
                if (!file.isFile()) return null;
                Properties p = new Properties();
                try (FileInputStream in = new FileInputStream(file)) { p.load(in); }
                String prefix = uuid + "." + (ender ? "ender" : "inventory") + ".";
                Inventory inv = PaperApiCompat.createInventory(ender ? ENDER_GUI_SIZE : PLAYER_GUI_SIZE, (ender ? "Offline Ender: " : "Offline Inv: ") + targetName);
                boolean any = false;
                for (String key : p.stringPropertyNames()) {
                    if (!key.startsWith(prefix)) continue;
                    int slot;
                    // Keys whose suffix is not an integer are skipped.
                    try { slot = Integer.parseInt(key.substring(prefix.length())); } catch (Throwable ignored) { continue; }
                    String mat = p.getProperty(key, "");
                    Material material = material(mat.split("[:;,| ]")[0]);
                    if (slot >= 0 && slot < inv.getSize() && material != null && material != Material.AIR) {
                        inv.setItem(slot, new ItemStack(material, 1));
                        any = true;
                    }
                }
                return any ? inv : null;
            } catch (Throwable ignored) { return null; }
        }

        /**
         * Writes the GUI contents as a Base64 text file of a serialized ItemStack array, replacing
         * any earlier snapshot for the same player and kind, and then updates the name record.
         * This is the file that binarySnapshotStore reads back.
         */
        private void saveSnapshot(UUID uuid, String targetName, boolean ender, ItemStack[] contents) throws Exception {
            File dir = new File(plugin.getDataFolder(), "offline-inspect-snapshots");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, uuid + (ender ? "-ender.bin" : "-inventory.bin"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oos;
            try {
                Class<?> oosClass = Class.forName("org.bukkit.util.io.BukkitObjectOutputStream");
                oos = (ObjectOutputStream) oosClass.getConstructor(OutputStream.class).newInstance(bytes);
            } catch (Throwable ignored) {
                oos = new ObjectOutputStream(bytes);
            }
            // A null contents array is written as an empty array.
            ItemStack[] clean = contents == null ? new ItemStack[0] : contents.clone();
            // Extra write-side lock: player inventory snapshots never keep disabled slots 41+.
            if (!ender && clean.length > 41) {
                for (int i = 41; i < clean.length; i++) clean[i] = null;
            }
            oos.writeObject(clean);
            oos.close();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(Base64.getEncoder().encodeToString(bytes.toByteArray()));
            }
            saveNameRecord(uuid, targetName);
        }

        /**
         * Keeps a properties file with two entries per player: "<uuid>.name" holds the name, and
         * "name.<lowercased name>" holds the UUID. The whole file is loaded and rewritten on every
         * call, and a blank name or null UUID leaves it untouched.
         */
        private void saveNameRecord(UUID uuid, String targetName) {
            try {
                if (uuid == null || targetName == null || targetName.trim().isEmpty()) return;
                File file = new File(plugin.getDataFolder(), "offline-inspect-names.properties");
                Properties p = new Properties();
                if (file.isFile()) { try (FileInputStream in = new FileInputStream(file)) { p.load(in); } }
                p.setProperty(uuid.toString() + ".name", targetName);
                p.setProperty("name." + lower(targetName), uuid.toString());
                try (FileOutputStream out = new FileOutputStream(file)) { p.store(out, "OmniPanel offline inspect name cache"); }
            } catch (Throwable ignored) {}
        }

        // GUI slot <-> NBT slot mapping for player inventory.
        // GUI 0-35 are real main slots, GUI 36-39 are armor, GUI 40 is offhand.
        // Slots 41+ are shown but disabled for editing.
        private int mapPlayerSlot(int nbtSlot) {
            // For example, NBT 102 maps to GUI 38 and -106 to GUI 40; any other value, such as
            // 150, gives -1 and the entry is skipped.
            if (nbtSlot >= 0 && nbtSlot <= 35) return nbtSlot;
            if (nbtSlot >= 100 && nbtSlot <= 103) return 36 + (nbtSlot - 100);
            if (nbtSlot == -106) return OFFHAND_GUI_SLOT;
            return -1;
        }
        /**
         * Inverse of mapPlayerSlot. Integer.MIN_VALUE marks an unmappable slot because -106 is a
         * valid negative slot, so no small negative number can serve as the marker.
         */
        private int reversePlayerSlot(int guiSlot) {
            if (guiSlot >= 0 && guiSlot <= 35) return guiSlot;
            if (guiSlot >= 36 && guiSlot <= 39) return 100 + (guiSlot - 36);
            if (guiSlot == OFFHAND_GUI_SLOT) return -106;
            return Integer.MIN_VALUE;
        }
        /**
         * Treats null, a null type, air and a non-positive amount all as empty.
         */
        private boolean empty(ItemStack item) { return item == null || item.getType() == null || item.getType() == Material.AIR || item.getAmount() <= 0; }
        /**
         * Empty stacks become null, so GUIs and saves never hold air or zero-amount stacks. If
         * clone throws, the same instance is returned.
         */
        private ItemStack cloneItem(ItemStack item) { if (empty(item)) return null; try { return item.clone(); } catch (Throwable ignored) { return item; } }
        /**
         * All empty stacks share the "AIR" key; any other stack is keyed by its string form.
         */
        private String fingerprint(ItemStack item) { if (empty(item)) return "AIR"; return String.valueOf(item); }
        /**
         * The suffix test matches the plain shulker box and every coloured variant.
         */
        private boolean isShulkerBox(Material material) { return material != null && material.name().endsWith("SHULKER_BOX"); }

        private Object reflect(Object target, String name) throws Exception { return reflect(target, name, new Class<?>[0], new Object[0]); }
        /**
         * Tries an exact public method first. On NoSuchMethodException it scans the public methods
         * for one with the same name and parameter count whose parameters accept each argument's
         * class, with primitives boxed by wrap. Null arguments match any parameter, the first
         * match wins, and the original exception is rethrown when nothing matches.
         */
        private Object reflect(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
            try {
                Method method = target.getClass().getMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // Fall back to any public method with the same name and compatible argument types.
                for (Method method : target.getClass().getMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                    Class<?>[] params = method.getParameterTypes();
                    boolean match = true;
                    for (int i = 0; i < params.length; i++) {
                        if (args[i] != null && !wrap(params[i]).isAssignableFrom(args[i].getClass())) { match = false; break; }
                    }
                    if (match) { method.setAccessible(true); return method.invoke(target, args); }
                }
                throw e;
            }
        }
        /**
         * Boxes primitive parameter types so that isAssignableFrom can compare them with the
         * classes of the boxed arguments.
         */
        private Class<?> wrap(Class<?> type) {
            if (!type.isPrimitive()) return type;
            if (type == int.class) return Integer.class;
            if (type == boolean.class) return Boolean.class;
            if (type == long.class) return Long.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            if (type == byte.class) return Byte.class;
            if (type == short.class) return Short.class;
            if (type == char.class) return Character.class;
            return type;
        }

        /**
         * "preset" and "menu" show help, while "presets" lists players, because the list words are
         * tested only after this check.
         */
        private boolean isHelp(String s) { String x = lower(s); return x.equals("help") || x.equals("preset") || x.equals("menu"); }
        private void help(CommandSender sender) {
            send(sender, "&6&lInventory Inspect &8- &7one command for inventory + ender chest.");
            send(sender, "&e/invsee <player> &7- opens the one-menu hub with Inventory + Ender Chest");
            send(sender, "&e/invsee inventory <player> &7- direct editable inventory");
            send(sender, "&e/invsee ender <player> &7- direct editable ender chest");
            send(sender, "&e/invsee players &7- show known online/offline presets");
            send(sender, "&7Inventory layout: &f0-8 hotbar&7, &f9-35 main&7, &f36-39 armor&7, &f40 offhand&7, &f41-44 info.");
        }
        /**
         * Any one of the three permissions is enough, and a null sender is refused.
         */
        private boolean allowed(CommandSender sender) { return sender != null && (sender.hasPermission("omnipanel.invsee") || sender.hasPermission("omnipanel.admin") || sender.hasPermission("omnipanel.full")); }
        /**
         * Tries the profile name first, then the fallback, then the UUID string, and finally
         * "Unknown".
         */
        private String safeName(OfflinePlayer p, String fallback) { try { String n = p.getName(); if (n != null && !n.isEmpty()) return n; } catch (Throwable ignored) {} try { return fallback == null ? String.valueOf(p.getUniqueId()) : fallback; } catch (Throwable ignored) {} return fallback == null ? "Unknown" : fallback; }
        /**
         * Checks the user cache first so that a name resolves to the UUID recorded there;
         * otherwise it asks the server for an offline player by name.
         */
        private OfflinePlayer resolveOffline(String name) { try { UUID cached = findUuidInUserCache(name); if (cached != null) return Bukkit.getOfflinePlayer(cached); } catch (Throwable ignored) {} try { return Bukkit.getOfflinePlayer(name); } catch (Throwable ignored) {} return null; }
        /**
         * Scans usercache.json in the server root (the first world's parent) and then in the world
         * folder. Each flat {...} object is searched for name and uuid fields, and the name is
         * compared without regard to case. The first match wins. A malformed UUID throws, which
         * skips the rest of that file and moves on to the next candidate.
         */
        private UUID findUuidInUserCache(String name) {
            if (name == null || name.isEmpty()) return null;
            List<File> candidates = new ArrayList<>();
            try {
                List<?> worlds = Bukkit.getWorlds();
                if (worlds != null && !worlds.isEmpty()) {
                    File w = ((World) worlds.get(0)).getWorldFolder();
                    if (w != null) {
                        candidates.add(new File(w.getParentFile() == null ? w : w.getParentFile(), "usercache.json"));
                        candidates.add(new File(w, "usercache.json"));
                    }
                }
            } catch (Throwable ignored) {}
            for (File f : candidates) {
                try {
                    if (f == null || !f.isFile()) continue;
                    String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    // [^}]* limits each match to a single object with no nested braces.
                    Matcher obj = Pattern.compile("\\{[^}]*\\}").matcher(json);
                    while (obj.find()) {
                        String block = obj.group();
                        Matcher n = Pattern.compile("\\\"name\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE).matcher(block);
                        Matcher u = Pattern.compile("\\\"uuid\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE).matcher(block);
                        if (n.find() && u.find() && n.group(1).equalsIgnoreCase(name)) return UUID.fromString(u.group(1));
                    }
                } catch (Throwable ignored) {}
            }
            return null;
        }

        /**
         * Accepts only a compound root (tag 10); the root name is read and dropped.
         */
        private Map<String, Object> readRoot(DataInputStream in) throws IOException {
            if (in.readUnsignedByte() != 10) throw new IOException("Root NBT not compound");
            readString(in);
            return readCompound(in);
        }
        /**
         * Reads named tags until the end tag 0. LinkedHashMap keeps the file's key order, so
         * writing the root back preserves that order.
         */
        private Map<String, Object> readCompound(DataInputStream in) throws IOException {
            Map<String, Object> out = new LinkedHashMap<>();
            int type;
            while ((type = in.readUnsignedByte()) != 0) out.put(readString(in), readPayload(in, type));
            return out;
        }
        /**
         * Decodes the standard NBT tag ids 1-12: byte, short, int, long, float, double, byte
         * array, string, list, compound, int array and long array, all big-endian. Lists become
         * NbtList so their element type survives a round trip even when empty.
         */
        private Object readPayload(DataInputStream in, int type) throws IOException {
            switch (type) {
                case 1: return in.readByte();
                case 2: return in.readShort();
                case 3: return in.readInt();
                case 4: return in.readLong();
                case 5: return in.readFloat();
                case 6: return in.readDouble();
                // Negative array lengths are clamped to an empty array.
                case 7: { byte[] arr = new byte[Math.max(0, in.readInt())]; in.readFully(arr); return arr; }
                case 8: return readString(in);
                case 9: {
                    int elementType = in.readUnsignedByte();
                    int length = in.readInt();
                    NbtList list = new NbtList(elementType);
                    for (int i = 0; i < length; i++) list.add(readPayload(in, elementType));
                    return list;
                }
                case 10: return readCompound(in);
                case 11: { int[] arr = new int[Math.max(0, in.readInt())]; for (int i = 0; i < arr.length; i++) arr[i] = in.readInt(); return arr; }
                case 12: { long[] arr = new long[Math.max(0, in.readInt())]; for (int i = 0; i < arr.length; i++) arr[i] = in.readLong(); return arr; }
                default: throw new IOException("Unknown NBT tag " + type);
            }
        }
        /**
         * The length is an unsigned 16-bit byte count, followed by that many bytes decoded as
         * UTF-8.
         */
        private String readString(DataInputStream in) throws IOException {
            byte[] bytes = new byte[in.readUnsignedShort()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        /**
         * Skips null keys and values and any value whose type nbtType cannot map, then ends the
         * compound with tag 0.
         */
        private void writeCompound(DataOutputStream out, Map<String, Object> map) throws IOException {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                int type = nbtType(e.getValue());
                if (type <= 0) continue;
                out.writeByte(type);
                writeString(out, e.getKey());
                writePayload(out, type, e.getValue());
            }
            out.writeByte(0);
        }
        @SuppressWarnings("unchecked")
        private void writePayload(DataOutputStream out, int type, Object value) throws IOException {
            switch (type) {
                case 1: out.writeByte(((Number) value).byteValue()); return;
                case 2: out.writeShort(((Number) value).shortValue()); return;
                case 3: out.writeInt(((Number) value).intValue()); return;
                case 4: out.writeLong(((Number) value).longValue()); return;
                case 5: out.writeFloat(((Number) value).floatValue()); return;
                case 6: out.writeDouble(((Number) value).doubleValue()); return;
                case 7: { byte[] arr = (byte[]) value; out.writeInt(arr.length); out.write(arr); return; }
                case 8: writeString(out, String.valueOf(value)); return;
                case 9: {
                    List<?> list = (List<?>) value;
                    // A plain List with no typed element gets element type 0, which covers an
                    // empty list.
                    int elementType = value instanceof NbtList ? ((NbtList) value).elementType : inferListType(list);
                    out.writeByte(elementType);
                    out.writeInt(list.size());
                    for (Object element : list) writePayload(out, elementType, element);
                    return;
                }
                case 10: writeCompound(out, (Map<String, Object>) value); return;
                case 11: { int[] arr = (int[]) value; out.writeInt(arr.length); for (int v : arr) out.writeInt(v); return; }
                case 12: { long[] arr = (long[]) value; out.writeInt(arr.length); for (long v : arr) out.writeLong(v); return; }
                default: throw new IOException("Unknown NBT write tag " + type);
            }
        }
        /**
         * The UTF-8 byte length is written as a 16-bit prefix, mirroring readString.
         */
        private void writeString(DataOutputStream out, String s) throws IOException {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            out.writeShort(bytes.length);
            out.write(bytes);
        }
        /**
         * Inverse of readPayload's mapping. Unsupported values give -1, which writeCompound skips.
         */
        private int nbtType(Object value) {
            if (value instanceof Byte) return 1;
            if (value instanceof Short) return 2;
            if (value instanceof Integer) return 3;
            if (value instanceof Long) return 4;
            if (value instanceof Float) return 5;
            if (value instanceof Double) return 6;
            if (value instanceof byte[]) return 7;
            if (value instanceof String) return 8;
            if (value instanceof List) return 9;
            if (value instanceof Map) return 10;
            if (value instanceof int[]) return 11;
            if (value instanceof long[]) return 12;
            return -1;
        }
        /**
         * Uses the first element with a known type; elements of any other type are still written
         * with that type.
         */
        private int inferListType(List<?> list) {
            if (list instanceof NbtList) return ((NbtList) list).elementType;
            for (Object element : list) { int type = nbtType(element); if (type > 0) return type; }
            return 0;
        }
        /**
         * Uses a LinkedHashMap, so the copy keeps the same key order when it is written.
         */
        private Map<String, Object> deepCopyMap(Map<String, Object> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) copy.put(e.getKey(), deepCopy(e.getValue()));
            return copy;
        }
        @SuppressWarnings("unchecked")
        private Object deepCopy(Object value) {
            if (value instanceof Map) return deepCopyMap((Map<String, Object>) value);
            if (value instanceof NbtList) {
                NbtList source = (NbtList) value;
                NbtList copy = new NbtList(source.elementType);
                for (Object element : source) copy.add(deepCopy(element));
                return copy;
            }
            if (value instanceof List) {
                List<Object> copy = new ArrayList<>();
                for (Object element : (List<?>) value) copy.add(deepCopy(element));
                return copy;
            }
            if (value instanceof byte[]) return ((byte[]) value).clone();
            if (value instanceof int[]) return ((int[]) value).clone();
            if (value instanceof long[]) return ((long[]) value).clone();
            return value;
        }

        /**
         * Numbers are truncated to int and other values are parsed from their string form.
         * Anything unparsable, including null, gives 0.
         */
        private int asInt(Object o) { if (o instanceof Number) return ((Number) o).intValue(); try { return Integer.parseInt(String.valueOf(o)); } catch (Throwable ignored) { return 0; } }
        private Material material(String id) {
            if (id == null) return null;
            // For example, "minecraft:diamond_sword" becomes "DIAMOND_SWORD".
            String name = id.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace('.', '_').replace('-', '_');
            // matchMaterial returning null ends the method here; valueOf runs only if
            // matchMaterial throws.
            try { return Material.matchMaterial(name); } catch (Throwable ignored) {}
            try { return Material.valueOf(name); } catch (Throwable ignored) { return null; }
        }
        private String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
        /**
         * Adds online names, then known offline players, then user-cache names, dropping
         * case-insensitive duplicates. The cap applies before sorting. With max 30, 5 online and
         * 40 offline players give the 5 online names plus the first 25 offline names, sorted
         * together.
         */
        private List<String> knownPlayerNames(int max) {
            List<String> out = new ArrayList<>();
            try { for (Player p : Bukkit.getOnlinePlayers()) { addUnique(out, p.getName(), max); } } catch (Throwable ignored) {}
            try { for (OfflinePlayer p : Bukkit.getOfflinePlayers()) { addUnique(out, p.getName(), max); } } catch (Throwable ignored) {}
            try { for (String name : userCacheNames()) addUnique(out, name, max); } catch (Throwable ignored) {}
            Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
            return out;
        }
        /**
         * Reads only the usercache.json beside the first world folder and collects at most 500
         * distinct names.
         */
        private List<String> userCacheNames() {
            List<String> out = new ArrayList<>();
            try {
                List<?> worlds = Bukkit.getWorlds();
                if (worlds == null || worlds.isEmpty()) return out;
                File w = ((World) worlds.get(0)).getWorldFolder();
                File parent = w == null ? null : w.getParentFile();
                File f = new File(parent == null ? w : parent, "usercache.json");
                if (f == null || !f.isFile()) return out;
                String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("\\\"name\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE).matcher(json);
                while (name.find()) addUnique(out, name.group(1), 500);
            } catch (Throwable ignored) {}
            return out;
        }
        /**
         * Ignores blank names and stops adding once the list reaches max; duplicates are found by
         * a linear scan.
         */
        private void addUnique(List<String> out, String name, int max) { if (name == null || name.trim().isEmpty() || out.size() >= max) return; for (String existing : out) if (existing.equalsIgnoreCase(name)) return; out.add(name); }
        /**
         * An empty prefix keeps every entry; otherwise the match is a lowercase prefix test.
         */
        private List<String> starts(String prefix, List<String> all) { String p = lower(prefix); List<String> out = new ArrayList<>(); for (String s : all) if (p.isEmpty() || lower(s).startsWith(p)) out.add(s); return out; }
        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            try {
                if (!allowed(sender)) return Collections.emptyList();
                if (args == null || args.length <= 1) {
                    List<String> out = new ArrayList<>(Arrays.asList("inventory", "ender", "offline", "players", "presets", "help"));
                    out.addAll(knownPlayerNames(80));
                    return starts(args == null || args.length == 0 ? "" : args[0], out);
                }
                return starts(args[args.length - 1], knownPlayerNames(100));
            } catch (Throwable ignored) { return Collections.emptyList(); }
        }
        /**
         * Translates & colour codes; a null sender or a failed send is ignored.
         */
        private void send(CommandSender sender, String msg) { try { if (sender != null) sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg)); } catch (Throwable ignored) {} }
    }

    /**
     * A null name is replaced by the UUID's string form, so name is never null.
     */
    static final class TargetRef { final UUID uuid; final String name; TargetRef(UUID uuid, String name) { this.uuid = uuid; this.name = name == null ? String.valueOf(uuid) : name; } }
    /**
     * The three factories fix the flags: hub sessions are neither online nor ender and carry no
     * loaded data, online sessions carry no loaded data, and offline sessions take their GUI from
     * the loaded data.
     */
    static final class InspectSession { final UUID viewerUuid; final UUID targetUuid; final String targetName; final boolean ender; final boolean online; final boolean hub; final Inventory inventory; final LoadedOfflineInventory loaded; private InspectSession(UUID v, UUID t, String n, boolean ender, boolean online, boolean hub, Inventory inv, LoadedOfflineInventory loaded) { viewerUuid=v; targetUuid=t; targetName=n; this.ender=ender; this.online=online; this.hub=hub; inventory=inv; this.loaded=loaded; } static InspectSession hub(UUID v, UUID t, String n, Inventory inv) { return new InspectSession(v,t,n,false,false,true,inv,null); } static InspectSession online(UUID v, UUID t, String n, boolean e, Inventory inv) { return new InspectSession(v,t,n,e,true,false,inv,null); } static InspectSession offline(UUID v, UUID t, String n, boolean e, LoadedOfflineInventory loaded) { return new InspectSession(v,t,n,e,false,false,loaded.inventory,loaded); } }
    /**
     * root, playerDataFile and nbtBacked are filled only by the playerdata path. snapshot() leaves
     * them unset and the two maps empty, so such sessions always save to the snapshot file.
     */
    static final class LoadedOfflineInventory { Inventory inventory; Map<String, Object> root; File playerDataFile; boolean nbtBacked; final Map<Integer, Map<String, Object>> originalByGuiSlot = new HashMap<>(); final Map<Integer, String> fingerprintByGuiSlot = new HashMap<>(); static LoadedOfflineInventory snapshot(Inventory inv) { LoadedOfflineInventory l = new LoadedOfflineInventory(); l.inventory = inv; l.nbtBacked = false; return l; } }

    /**
     * An ArrayList that remembers the NBT list's element type id, so it can be written back with
     * the same type.
     */
    static final class NbtList extends ArrayList<Object> { final int elementType; NbtList(int elementType) { this.elementType = elementType; } }

}
