/*
 * Adds jail ownership, timed release, an action log and escape limits to a host plugin's jail
 * feature, which it reaches only by reflection: the host's jailedUntil map of player UUID to
 * release time in epoch milliseconds decides who is jailed. register runs once, loads
 * jail-authority.properties into RECORDS, reconciles it with that map, then starts the listener
 * and a repeating expiry task. Click handlers at LOWEST priority intercept the host's jail and
 * confirm menus before the host acts, and MONITOR handlers record what it did. Each metadata
 * change goes through update and most also append to jail-history.log, while chat edits pair
 * prompt with the next chat message.
 */
package yt.kingez341.omnipanel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class JailAuthorityRuntime implements Listener {
   /**
    * Release time that marks a permanent jail, both in the host map and in records.
    * isCurrentlyJailed compares release times with "greater than now", and no clock reading
    * exceeds Long.MAX_VALUE, so a permanent entry never expires there.
    */
   private static final long PERMANENT_UNTIL = Long.MAX_VALUE;
   /**
    * Jailer id given to records whose owner is unknown: jails imported from the host map, records
    * rebuilt on lookup, and any record built with a null jailer.
    */
   private static final UUID LEGACY_JAILER = new UUID(0L, 0L);
   /**
    * Metadata for each jailed UUID. It is kept in step with properties so that save can write the
    * whole set, and it is cleared and refilled only by load.
    */
   private static final Map<UUID, JailRecord> RECORDS = new ConcurrentHashMap<>();
   /**
    * Open chat-input edits, keyed by the staff member who must answer. A later prompt replaces an
    * earlier one. The asynchronous chat handler removes entries while prompt adds them on the
    * server thread, so a concurrent map is used.
    */
   private static final Map<UUID, PendingEdit> PENDING_EDITS = new ConcurrentHashMap<>();

   /**
    * Set together with plugin on the first successful register; later calls see it and return at
    * once.
    */
   private static volatile boolean registered;
   private static JavaPlugin plugin;
   private static File metadataFile;
   /**
    * Append-only log with one line per jail action. Both history readers scan it for the text
    * "target=<uuid>".
    */
   private static File historyFile;
   /**
    * On-disk image of RECORDS: the key is the target UUID and the value is JailRecord.serialize.
    * load replaces this object, so no code may hold on to an old reference.
    */
   private static Properties properties = new Properties();

   /**
    * The only instance is the listener built in register; all state is static.
    */
   private JailAuthorityRuntime() {
   }

   /**
    * Only the first call with a non-null host takes effect. The order matters: the files must be
    * set before load, load must run before reconcileWithCore so that saved owners and reasons are
    * kept and only missing jails are imported, and both must finish before the listeners and the
    * expiry task read RECORDS.
    */
   public static synchronized void register(JavaPlugin host) {
      if (host == null || registered) {
         return;
      }

      plugin = host;
      registered = true;
      host.getDataFolder().mkdirs();
      metadataFile = new File(host.getDataFolder(), "jail-authority.properties");
      historyFile = new File(host.getDataFolder(), "jail-history.log");
      load();
      reconcileWithCore();

      host.getServer().getPluginManager().registerEvents(new JailAuthorityRuntime(), host);
      // Starts expireTimedJails with an initial delay and period of 20. That task is the only path
      // by which timed jails end on their own.
      SchedulerCompat.runTaskTimer(host.getServer().getScheduler(), host, JailAuthorityRuntime::expireTimedJails, 20L, 20L);
      host.getLogger().info("OmniPanel advanced Jail Authority enabled: ownership, timed release, history, offline enforcement and release restoration.");
   }

   /**
    * Runs at MONITOR, after the host has filled its jail menu, and overwrites slots 19, 20 and 25
    * with this class's buttons. With ignoreCancelled false it also decorates opens that another
    * plugin cancelled. isOwnMenu is checked first because the class's own titles contain "Jail",
    * and isMenu's title fallback would otherwise match them. Menus smaller than 27 slots are
    * skipped because slot 25 would be out of range.
    */
   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
   public void onJailMenuOpen(InventoryOpenEvent event) {
      Inventory inventory = event.getInventory();
      if (inventory == null
         || isOwnMenu(inventory)
         || !isMenu(inventory, "jail")
         || inventory.getSize() < 27) {
         return;
      }

      // These slot numbers must match the slot 19, 20 and 25 branches in onPanelClickBeforeCore.
      // The buttons only work because that handler intercepts clicks on those exact slots.
      inventory.setItem(19, item(Material.BOOK, "&bJail Status",
         List.of("&7View the selected player's jail record,", "&7jailer, reason and remaining time.")));
      inventory.setItem(20, item(Material.NETHER_STAR, "&6More Settings",
         List.of("&7Active-jail browser, history, reasons, timers,",
            "&7ownership transfer, release and restriction controls.",
            "&ePanel-only: all advanced jail controls are here.")));
      inventory.setItem(25, item(Material.BEDROCK, "&4Permanent Jail",
         List.of("&7Permanent jail with ownership protection.",
            "&cOnly the staff member who applies it can release it.",
            "&8Other staff and owner bypass are denied.")));
   }

   /** True for the menus this class opens itself: More Settings, Active Jails, History and Status. */
   private static boolean isOwnMenu(Inventory inventory) {
      InventoryHolder holder = inventory.getHolder();
      return holder instanceof JailMoreSettingsHolder || holder instanceof ActiveJailsHolder
         || holder instanceof JailHistoryHolder || holder instanceof JailStatusHolder;
   }

   /**
    * Runs at LOWEST priority, so it sees each click before the host's own handler and can cancel
    * it or take it over. Branches are tried in order: the class's own menus by holder type, then
    * the three injected slots of the host jail menu, then the confirm button of the host confirm
    * menu. The first match returns.
    */
   @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
   public void onPanelClickBeforeCore(InventoryClickEvent event) {
      Player player = PaperEventCompat.clickedPlayer(event);
      if (player == null || event.getView() == null) {
         return;
      }

      Inventory top = event.getView().getTopInventory();
      // The raw slot counts the top inventory first. In a 54-slot menu, 0 to 53 are menu slots and
      // 54 upward belong to the player's inventory.
      int slot = event.getRawSlot();
      // Raw slots at or beyond the top inventory's size belong to the player's own inventory and
      // are ignored, except that such clicks are cancelled while one of the plugin's own menus is open.
      if (top == null || slot < 0 || slot >= top.getSize()) {
         if (top != null && isOwnMenu(top)) {
            event.setCancelled(true);
         }
         return;
      }

      // The click is cancelled before the permission check, so items cannot be taken out even when
      // access is refused. The target comes from the holder, not from the host session.
      if (top.getHolder() instanceof JailMoreSettingsHolder moreHolder) {
         event.setCancelled(true);
         if (!canManage(player)) {
            send(player, "&cYou cannot manage advanced jail settings.");
            player.closeInventory();
            return;
         }
         handleMoreSettingsClick(player, moreHolder, slot);
         return;
      }

      if (top.getHolder() instanceof ActiveJailsHolder activeHolder) {
         event.setCancelled(true);
         if (!canManage(player)) {
            player.closeInventory();
            return;
         }
         handleActiveJailsClick(player, activeHolder, slot);
         return;
      }

      // History and status menus only navigate, so no canManage check is made. Slots 45, 49 and 53
      // match the buttons placed by openHistoryGui. Previous and Next act only when the holder
      // says that page exists.
      if (top.getHolder() instanceof JailHistoryHolder historyHolder) {
         event.setCancelled(true);
         if (slot == 45 && historyHolder.page > 0) {
            openHistoryGui(player, historyHolder.target, historyHolder.page - 1);
         } else if (slot == 49) {
            openMoreSettings(player, historyHolder.target);
         } else if (slot == 53 && historyHolder.hasNext) {
            openHistoryGui(player, historyHolder.target, historyHolder.page + 1);
         }
         return;
      }

      // Back from the status view goes to the host's player-action menu for the same target, not
      // to More Settings.
      if (top.getHolder() instanceof JailStatusHolder statusHolder) {
         event.setCancelled(true);
         if (slot == 49) {
            openPlayerActions(player, statusHolder.target);
         }
         return;
      }

      // Slot 19 holds the injected Jail Status button. The target is whatever the host session has
      // selected, read by reflection.
      if (isMenu(top, "jail") && slot == 19) {
         event.setCancelled(true);
         UUID target = selectedTarget(player);
         if (target == null) {
            send(player, "&cNo player is selected.");
            return;
         }
         openStatus(player, target);
         return;
      }

      // The selected target may be null here. openMoreSettings then falls back to the first entry
      // in the host map.
      if (isMenu(top, "jail") && slot == 20) {
         event.setCancelled(true);
         if (!canManage(player)) {
            send(player, "&cYou cannot manage advanced jail settings.");
            return;
         }
         openMoreSettings(player, selectedTarget(player));
         return;
      }

      // A permanent jail is confirmed through the host's confirm menu. The "jailperm:<uuid>"
      // payload is written into the host session, and the confirm click comes back to the slot 11
      // branch below.
      if (isMenu(top, "jail") && slot == 25) {
         event.setCancelled(true);
         UUID target = selectedTarget(player);
         if (target == null) {
            send(player, "&cNo target selected for permanent jail.");
            return;
         }
         setConfirmPayload(player, "jailperm:" + target);
         openConfirm(player, "Permanent jail &f" + safeName(target) + "&7? Only you can release them.");
         return;
      }

      // Slot 11 of the host confirm menu is handled as the confirm click. The event is not
      // cancelled here, so payloads this class does not claim still reach the host.
      if (isMenu(top, "confirm") && slot == 11) {
         String payload = confirmPayload(player);
         if (payload == null) {
            return;
         }

         // A "jailperm:" payload belongs to this class. The click is cancelled and the payload
         // cleared so the host never acts on it, and only then is the jail applied.
         if (payload.startsWith("jailperm:")) {
            event.setCancelled(true);
            setConfirmPayload(player, null);
            UUID target = parseUuid(payload.substring("jailperm:".length()));
            if (target != null) {
               applyPermanentJail(player, target, "Permanent jail through OmniPanel");
            }
            return;
         }

         // An "unjail:" payload belongs to the host. It is blocked here only when the target has a
         // permanent record owned by someone other than the clicker. Otherwise the click stays
         // uncancelled, the host unjails, and onPanelClickAfterCore removes the metadata.
         if (payload.startsWith("unjail:")) {
            UUID target = parseUuid(payload.substring("unjail:".length()));
            JailRecord record = target == null ? null : record(target);
            // record may build a legacy record from the host map when none is stored. A permanent
            // jail the class has never seen is therefore still owner-checked, against the
            // unknown-jailer id.
            if (record != null && record.permanent && !record.jailerUuid.equals(player.getUniqueId())) {
               event.setCancelled(true);
               setConfirmPayload(player, null);
               send(player, "&cUnjail denied. &7This permanent jail belongs to &f"
                  + record.jailerName + "&7. Only that exact staff member can release it.");
               history(target, "release_denied", player.getName(), "Permanent jail owner is " + record.jailerName);
               DiscordSrvAdvancedRuntime.emit("jail", "Unjail denied: " + player.getName()
                  + " tried to release " + safeName(target) + ", jailed by " + record.jailerName);
               openStatus(player, target);
            }
         }
         return;
      }
   }

   /**
    * Runs at MONITOR, after the host has handled a confirm click, and reacts only if a payload is
    * still present in the session at this point. Slot 11 and the "confirm" menu id match the
    * checks in the LOWEST handler.
    */
   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
   public void onPanelClickAfterCore(InventoryClickEvent event) {
      Player player = PaperEventCompat.clickedPlayer(event);
      if (player == null || event.getView() == null || event.getRawSlot() != 11 || !isMenu(event.getView().getTopInventory(), "confirm")) {
         return;
      }

      String payload = confirmPayload(player);
      if (payload == null) {
         return;
      }

      // A "jail:<seconds>:<uuid>" payload is a timed jail applied by the host. captureTimedJail
      // adds the jailer, the reason and the previous location to it.
      if (payload.startsWith("jail:")) {
         captureTimedJail(player, payload);
      } else if (payload.startsWith("unjail:")) {
         UUID target = parseUuid(payload.substring("unjail:".length()));
         if (target != null) {
            // The delay of 1 lets the host's unjail take effect first. Metadata is dropped only if
            // the host map no longer shows the target as jailed, so an unjail that did not happen
            // keeps its record.
            SchedulerCompat.runTaskLater(plugin.getServer().getScheduler(), plugin, () -> {
               if (!isCurrentlyJailed(target)) {
                  releaseMetadata(target, player.getName(), "Manual panel unjail", true);
               }
            }, 1L);
         }
      }
   }

   /**
    * Offline players stay in the host map, so a player who joins while jailed is sent back to the
    * jail and told their status. The record is read at join time, but the teleport and message
    * wait for a delay of 2.
    */
   @EventHandler(priority = EventPriority.MONITOR)
   public void onJoin(PlayerJoinEvent event) {
      Player player = event.getPlayer();
      UUID uuid = player.getUniqueId();
      if (!isCurrentlyJailed(uuid)) {
         return;
      }

      JailRecord record = record(uuid);
      SchedulerCompat.runTaskLater(plugin.getServer().getScheduler(), plugin, () -> {
         teleportToJail(player);
         // remaining is evaluated when the task runs. A timed jail that ends during the delay
         // therefore shows the value clamped to "0s".
         send(player, record != null && record.permanent
            ? "&cYou are permanently jailed. &7Jailer: &f" + record.jailerName + " &8| &7Reason: &f" + record.reason
            : "&cYou are jailed for another &f" + remaining(uuid) + "&c.");
      }, 2L);
   }

   /**
    * Cancels any teleport whose destination is in another world, or farther than
    * jail.escape-radius from the host's jail location. Nothing is blocked while no jail location
    * is set. Release code removes the host entry before teleporting players back, and
    * teleportToJail's destination is the jail itself, so neither is stopped here.
    */
   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
   public void onTeleport(PlayerTeleportEvent event) {
      Player player = event.getPlayer();
      if (!isCurrentlyJailed(player.getUniqueId()) || event.getTo() == null) {
         return;
      }

      Location configured = jailLocation();
      if (configured != null && !sameJailArea(event.getTo(), configured)) {
         event.setCancelled(true);
         send(player, "&cYou cannot teleport out of jail.");
      }
   }

   /**
    * Only the root command is compared. For example, "/foo:Tell bob hi" becomes "tell", which is
    * on the default allowed list. Configured lists are lowercased by configList, and the default
    * list is already lowercase.
    */
   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
   public void onCommand(PlayerCommandPreprocessEvent event) {
      Player player = event.getPlayer();
      if (!isCurrentlyJailed(player.getUniqueId()) || !configBoolean("jail.block-commands", true)) {
         return;
      }

      String root = rootCommand(event.getMessage());
      // An empty or missing jail.allowed-commands list falls back to these defaults instead of
      // allowing nothing.
      List<String> allowed = configList("jail.allowed-commands", List.of("login", "register", "msg", "tell", "r", "helpop"));
      if (!allowed.contains(root)) {
         event.setCancelled(true);
         send(player, "&cYou cannot use that command while jailed. &7Allowed: &f" + String.join(", ", allowed));
      }
   }

   /**
    * A pending edit is checked first. Its chat line is always cancelled and never broadcast, even
    * for a jailed staff member. The edit runs after a delay of 1 because this event is
    * asynchronous, while applying it opens inventories and writes files.
    */
   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
   public void onChat(AsyncPlayerChatEvent event) {
      Player player = event.getPlayer();
      PendingEdit pending = PENDING_EDITS.remove(player.getUniqueId());
      if (pending != null) {
         event.setCancelled(true);
         // A null message becomes "". For REASON that turns into "No reason provided" through the
         // JailRecord constructor, and for EXTEND or REDUCE parseDuration returns 0, which is
         // rejected.
         String input = event.getMessage() == null ? "" : event.getMessage().trim();
         SchedulerCompat.runTaskLater(plugin.getServer().getScheduler(), plugin, () -> applyPendingEdit(player, pending, input), 1L);
         return;
      }

      if (isCurrentlyJailed(player.getUniqueId()) && configBoolean("jail.block-chat", false)) {
         event.setCancelled(true);
         send(player, "&cChat is disabled while jailed.");
      }
   }

   /**
    * The drop, pickup and damage rules read their config switch on every event, so toggling them
    * in More Settings takes effect at once.
    */
   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
   public void onDrop(PlayerDropItemEvent event) {
      if (isCurrentlyJailed(event.getPlayer().getUniqueId()) && configBoolean("jail.block-item-drop", true)) {
         event.setCancelled(true);
         send(event.getPlayer(), "&cYou cannot drop items while jailed.");
      }
   }

   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
   public void onPickup(EntityPickupItemEvent event) {
      Entity entity = event.getEntity();
      if (entity instanceof Player player && isCurrentlyJailed(player.getUniqueId()) && configBoolean("jail.block-item-pickup", true)) {
         event.setCancelled(true);
      }
   }

   /**
    * Damage is cancelled when either side is a jailed player. Only a damager that is itself a
    * Player counts, so damage dealt through another entity is not matched by this check.
    */
   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
   public void onDamage(EntityDamageByEntityEvent event) {
      Player victim = event.getEntity() instanceof Player player ? player : null;
      Player damager = event.getDamager() instanceof Player player ? player : null;
      if ((victim != null && isCurrentlyJailed(victim.getUniqueId()))
         || (damager != null && isCurrentlyJailed(damager.getUniqueId()))) {
         if (configBoolean("jail.block-pvp", true)) {
            event.setCancelled(true);
         }
      }
   }

   /**
    * Builds the 54-slot control menu. The target goes into the holder, so clicks do not depend on
    * the host session. Every button slot here must match a case in handleMoreSettingsClick. Most
    * actions reopen this menu afterwards to show the new state.
    */
   private static void openMoreSettings(Player player, UUID preferredTarget) {
      // With no target given, the first key of the host map is used, which may itself be null when
      // nobody is jailed.
      UUID target = preferredTarget != null ? preferredTarget : firstActiveJail();
      Inventory inventory = createInventory(new JailMoreSettingsHolder(target), 54, color("&8Jail &7• &6More Settings"));
      if (inventory == null) {
         send(player, "&cCould not open advanced jail settings.");
         return;
      }

      // Every slot is first filled with black concrete, and the real buttons below overwrite their
      // slots.
      fill(inventory, Material.BLACK_CONCRETE);
      JailRecord record = target == null ? null : record(target);
      // The status line shows "Permanent" for permanent records and otherwise the remaining time
      // from the host map, because a record's own release time can differ from the host's.
      inventory.setItem(4, item(record == null ? Material.BARRIER : Material.PLAYER_HEAD, "&6Selected Jail", List.of(
         "&7Player: &f" + (target == null ? "None" : safeName(target)),
         "&7Status: &f" + (record == null ? "Not jailed" : record.permanent ? "Permanent" : remaining(target)),
         "&7Jailer: &f" + (record == null ? "None" : record.jailerName)
      )));

      inventory.setItem(10, item(Material.IRON_BARS, "&bActive Jails", List.of("&7Browse every active timed and permanent jail.", "&eClick to select a jail.")));
      inventory.setItem(12, item(Material.BOOK, "&bJail Status", List.of("&7Open the selected player's detailed jail record.")));
      inventory.setItem(14, item(Material.PAPER, "&bJail History", List.of("&7View the selected player's newest jail actions.")));
      inventory.setItem(16, item(Material.WRITABLE_BOOK, "&eChange Reason", List.of("&7Type a replacement jail reason in chat.")));

      inventory.setItem(19, item(Material.CLOCK, "&aExtend 15 Minutes", List.of("&7Add 15 minutes to a timed jail.")));
      inventory.setItem(20, item(Material.CLOCK, "&aExtend 1 Hour", List.of("&7Add 1 hour to a timed jail.")));
      inventory.setItem(21, item(Material.NAME_TAG, "&aCustom Extension", List.of("&7Type a duration such as 30m, 2h or 1d.")));
      inventory.setItem(23, item(Material.CLOCK, "&eReduce 15 Minutes", List.of("&7Remove 15 minutes from a timed jail.")));
      inventory.setItem(24, item(Material.CLOCK, "&eReduce 1 Hour", List.of("&7Remove 1 hour from a timed jail.")));
      inventory.setItem(25, item(Material.NAME_TAG, "&eCustom Reduction", List.of("&7Type a duration such as 15m or 1h.")));

      inventory.setItem(28, item(Material.PLAYER_HEAD, "&dTransfer Jail Ownership", List.of(
         "&7Type the new jailer's player name in chat.",
         "&7Permanent ownership can only be transferred",
         "&7by the original permanent jailer."
      )));
      inventory.setItem(30, item(Material.BARRIER, "&cRelease Selected Jail", List.of(
         "&7Timed jail: authorised staff may release.",
         "&7Permanent jail: only its exact jailer may release."
      )));
      // Each toggle shows the current config value. The default passed here must equal the one
      // used in toggleConfig and in the matching listener, or the button would show a different
      // state than the one enforced.
      inventory.setItem(32, configToggle("jail.restore-previous-location", "Restore Previous Location", true));
      inventory.setItem(33, configToggle("jail.block-commands", "Block Commands", true));
      inventory.setItem(34, configToggle("jail.block-chat", "Block Chat", false));
      inventory.setItem(35, configToggle("jail.block-item-drop", "Block Item Drop", true));
      inventory.setItem(36, configToggle("jail.block-item-pickup", "Block Item Pickup", true));
      inventory.setItem(37, configToggle("jail.block-pvp", "Block PvP/Damage", true));

      inventory.setItem(45, item(Material.BOOK, "&fProtection Summary", List.of(
         "&7Permanent ownership protection",
         "&7Automatic timed release",
         "&7Restart-safe metadata and history",
         "&7Escape, command, item and PvP restrictions"
      )));
      inventory.setItem(49, item(Material.ARROW, "&7Back to Jail", List.of("&7Return to the selected player's jail menu.")));
      inventory.setItem(53, item(Material.BARRIER, "&cClose", List.of()));
      PaperApiCompat.openInventory(player, inventory);
   }

   /**
    * Actions that need a live jail check it with requireActiveRecord, passing true where a timer
    * is needed so that permanent jails are refused. Prompt actions close the menu and finish in
    * applyPendingEdit after the next chat line.
    */
   private static void handleMoreSettingsClick(Player player, JailMoreSettingsHolder holder, int slot) {
      UUID target = holder.target;
      switch (slot) {
         case 10 -> openActiveJails(player, 0);
         case 12 -> {
            if (requireTarget(player, target)) {
               openStatus(player, target);
            }
         }
         case 14 -> {
            if (requireTarget(player, target)) {
               openHistoryGui(player, target, 0);
            }
         }
         case 16 -> {
            if (requireActiveRecord(player, target, false) != null) {
               prompt(player, new PendingEdit(EditType.REASON, target), "&eType the new jail reason in chat. Type &fcancel&e to stop.");
            }
         }
         // The deltas are in milliseconds: 15 × 60,000 = 900,000 for 15 minutes and 60 × 60,000 =
         // 3,600,000 for one hour. Negative values shorten the jail.
         case 19 -> changeTimer(player, target, 15L * 60_000L);
         case 20 -> changeTimer(player, target, 60L * 60_000L);
         case 21 -> {
            if (requireActiveRecord(player, target, true) != null) {
               prompt(player, new PendingEdit(EditType.EXTEND, target), "&eType an extension such as &f30m&e, &f2h&e or &f1d&e. Type &fcancel&e to stop.");
            }
         }
         case 23 -> changeTimer(player, target, -15L * 60_000L);
         case 24 -> changeTimer(player, target, -60L * 60_000L);
         case 25 -> {
            if (requireActiveRecord(player, target, true) != null) {
               prompt(player, new PendingEdit(EditType.REDUCE, target), "&eType a reduction such as &f15m&e or &f1h&e. Type &fcancel&e to stop.");
            }
         }
         case 28 -> {
            if (requireActiveRecord(player, target, false) != null) {
               prompt(player, new PendingEdit(EditType.TRANSFER, target), "&eType the new jailer's player name. Type &fcancel&e to stop.");
            }
         }
         case 30 -> releaseFromPanel(player, target);
         case 32 -> toggleConfig(player, "jail.restore-previous-location", true, target);
         case 33 -> toggleConfig(player, "jail.block-commands", true, target);
         case 34 -> toggleConfig(player, "jail.block-chat", false, target);
         case 35 -> toggleConfig(player, "jail.block-item-drop", true, target);
         case 36 -> toggleConfig(player, "jail.block-item-pickup", true, target);
         case 37 -> toggleConfig(player, "jail.block-pvp", true, target);
         // Returns to the host's jail menu by reflection. If that fails, openCoreJailMenu falls
         // back to the host's player-action menu.
         case 49 -> openCoreJailMenu(player);
         case 53 -> player.closeInventory();
         default -> {
         }
      }
   }

   /**
    * Lists every key of the host map, sorted by name ignoring case, with 45 per page in slots 0 to
    * 44 and navigation in slots 45, 49 and 53. A page past the end steps back once. For example,
    * with 45 jails and page 1 requested, start 45 reaches 45, so page 0 shows slots 0 to 44 with
    * no Next.
    */
   private static void openActiveJails(Player player, int requestedPage) {
      Map<UUID, Long> jailed = jailedMap();
      List<UUID> uuids = jailed == null ? new ArrayList<>() : new ArrayList<>(jailed.keySet());
      uuids.sort((left, right) -> safeName(left).compareToIgnoreCase(safeName(right)));

      int pageSize = 45;
      int page = Math.max(0, requestedPage);
      int start = page * pageSize;
      if (start >= uuids.size() && page > 0) {
         page--;
         start = page * pageSize;
      }
      int end = Math.min(uuids.size(), start + pageSize);
      // The Math.min keeps subList valid when the list is empty: start 0 and end 0 give an empty
      // page.
      List<UUID> pageTargets = new ArrayList<>(uuids.subList(Math.min(start, uuids.size()), end));
      // The holder keeps a copy of the UUIDs shown, so a click maps slot i to the player that was
      // displayed there, even if the host map changes while the menu is open.
      ActiveJailsHolder holder = new ActiveJailsHolder(page, pageTargets, end < uuids.size());
      Inventory inventory = createInventory(holder, 54, color("&8Jail &7• &bActive Jails"));
      if (inventory == null) {
         return;
      }

      for (int i = 0; i < pageTargets.size(); i++) {
         UUID target = pageTargets.get(i);
         JailRecord record = record(target);
         inventory.setItem(i, item(Material.PLAYER_HEAD, "&f" + safeName(target), List.of(
            "&7Type: &f" + (record != null && record.permanent ? "Permanent" : "Timed"),
            "&7Remaining: &f" + remaining(target),
            "&7Jailer: &f" + (record == null ? "Unknown" : record.jailerName),
            "&eClick to manage."
         )));
      }

      if (page > 0) {
         inventory.setItem(45, item(Material.ARROW, "&ePrevious Page", List.of()));
      }
      inventory.setItem(49, item(Material.ARROW, "&7Back", List.of()));
      if (holder.hasNext) {
         inventory.setItem(53, item(Material.ARROW, "&eNext Page", List.of()));
      }
      PaperApiCompat.openInventory(player, inventory);
   }

   /**
    * Slots below the number of listed targets select that jail. Back reopens More Settings with
    * the session's selected target, falling back to the first active jail when there is none.
    */
   private static void handleActiveJailsClick(Player player, ActiveJailsHolder holder, int slot) {
      if (slot >= 0 && slot < holder.targets.size()) {
         openMoreSettings(player, holder.targets.get(slot));
      } else if (slot == 45 && holder.page > 0) {
         openActiveJails(player, holder.page - 1);
      } else if (slot == 49) {
         openMoreSettings(player, selectedTarget(player));
      } else if (slot == 53 && holder.hasNext) {
         openActiveJails(player, holder.page + 1);
      }
   }

   /**
    * Pages through the target's log lines newest first, 45 per page, with the same step-back rule
    * as openActiveJails. Record #1 is always the newest line. An empty history shows one
    * placeholder in slot 22.
    */
   private static void openHistoryGui(Player player, UUID target, int requestedPage) {
      List<String> entries = historyLines(target);
      int pageSize = 45;
      int page = Math.max(0, requestedPage);
      int start = page * pageSize;
      if (start >= entries.size() && page > 0) {
         page--;
         start = page * pageSize;
      }
      int end = Math.min(entries.size(), start + pageSize);
      boolean hasNext = end < entries.size();

      Inventory inventory = createInventory(new JailHistoryHolder(target, page, hasNext), 54,
         color("&8Jail &7• &bHistory: &f" + safeName(target)));
      if (inventory == null) {
         return;
      }
      for (int i = start; i < end; i++) {
         String line = entries.get(i);
         inventory.setItem(i - start, item(Material.PAPER, "&fJail Record #" + (i + 1), wrapHistory(line)));
      }
      if (entries.isEmpty()) {
         inventory.setItem(22, item(Material.BOOK, "&7No History", List.of("&7No jail history exists for this player.")));
      }
      if (page > 0) {
         inventory.setItem(45, item(Material.ARROW, "&ePrevious Page", List.of()));
      }
      inventory.setItem(49, item(Material.ARROW, "&7Back to More Settings", List.of()));
      if (hasNext) {
         inventory.setItem(53, item(Material.ARROW, "&eNext Page", List.of()));
      }
      PaperApiCompat.openInventory(player, inventory);
   }

   /**
    * Reads the whole log on every call and walks it backwards, so the result is newest first.
    * Lines match on the text "target=<uuid>". A missing file, a null target or a read error all
    * give an empty list.
    */
   private static List<String> historyLines(UUID target) {
      if (historyFile == null || !historyFile.isFile() || target == null) {
         return List.of();
      }
      try {
         List<String> all = Files.readAllLines(historyFile.toPath());
         List<String> newestFirst = new ArrayList<>();
         for (int i = all.size() - 1; i >= 0; i--) {
            String line = all.get(i);
            if (line.contains("target=" + target)) {
               newestFirst.add(line);
            }
         }
         return newestFirst;
      } catch (IOException ignored) {
         return List.of();
      }
   }

   /**
    * Splits one log line into lore lines of at most 45 characters, breaking at the last space at
    * or before index 45. If that space is before index 10, or there is none (-1), the cut is hard
    * at 45. Example: 60 characters with the last early space at 40 give 40 characters, then the
    * trimmed remaining 19.
    */
   private static List<String> wrapHistory(String value) {
      List<String> lines = new ArrayList<>();
      String remaining = value == null ? "" : value;
      int width = 45;
      while (remaining.length() > width) {
         int split = remaining.lastIndexOf(' ', width);
         if (split < 10) {
            split = width;
         }
         lines.add("&7" + remaining.substring(0, split));
         remaining = remaining.substring(split).trim();
      }
      if (!remaining.isEmpty()) {
         lines.add("&7" + remaining);
      }
      return lines;
   }

   /**
    * The new release time is max(now, old time plus delta). Example: with 10 minutes left, "Reduce
    * 15 Minutes" gives a value below now, which is clamped to now. isCurrentlyJailed then treats
    * it as ended, and expireTimedJails releases the player on its next run once they are online.
    */
   private static void changeTimer(Player player, UUID target, long deltaMillis) {
      JailRecord record = requireActiveRecord(player, target, true);
      if (record == null) {
         return;
      }
      long updated = Math.max(System.currentTimeMillis(), record.until + deltaMillis);
      Map<UUID, Long> map = jailedMap();
      if (map == null) {
         send(player, "&cJail storage is unavailable.");
         return;
      }
      // The host map is written and saved before the record, because it is what enforcement and
      // expiry read.
      map.put(target, updated);
      saveJailState();
      update(record.withUntil(updated));
      // The log records the size of the change. For -900,000 ms the action is "reduce" with the
      // detail "15m 0s".
      history(target, deltaMillis >= 0L ? "extend" : "reduce", player.getName(), formatDuration(Math.abs(deltaMillis)));
      DiscordSrvAdvancedRuntime.emit("jail", player.getName() + " changed " + safeName(target) + "'s jail timer. Remaining: " + remaining(target));
      send(player, "&aUpdated the jail timer. Remaining: &f" + remaining(target));
      openMoreSettings(player, target);
   }

   /**
    * Any manager may release a timed jail, canManage having been checked when the click arrived. A
    * permanent jail can be released only by its exact jailer, and refusals are logged. After a
    * release the menu moves to the first remaining jail, or to none.
    */
   private static void releaseFromPanel(Player player, UUID target) {
      JailRecord record = requireActiveRecord(player, target, false);
      if (record == null) {
         return;
      }
      if (record.permanent && !record.jailerUuid.equals(player.getUniqueId())) {
         send(player, "&cRelease denied. Only &f" + record.jailerName + " &ccan release this permanent jail.");
         history(target, "release_denied", player.getName(), "Permanent jail owner mismatch");
         openMoreSettings(player, target);
         return;
      }
      release(target, player.getName(), "Manual panel release", true);
      send(player, "&aReleased &f" + safeName(target) + " &afrom jail.");
      openMoreSettings(player, firstActiveJail());
   }

   /**
    * The edit is stored before the inventory closes and the instructions are sent, so the staff
    * member's next chat line is taken as the answer.
    */
   private static void prompt(Player player, PendingEdit edit, String message) {
      PENDING_EDITS.put(player.getUniqueId(), edit);
      player.closeInventory();
      send(player, message);
   }

   /**
    * Runs on the server thread after the chat event. "cancel" in any case only reopens the menu.
    * The target is checked again because the jail may have ended while the staff member was
    * typing. A refused case breaks out of the switch and still reopens the menu.
    */
   private static void applyPendingEdit(Player player, PendingEdit edit, String input) {
      if (input.equalsIgnoreCase("cancel")) {
         send(player, "&cCancelled.");
         openMoreSettings(player, edit.target);
         return;
      }

      JailRecord record = record(edit.target);
      if (record == null || !isCurrentlyJailed(edit.target)) {
         send(player, "&cThat player no longer has an active jail.");
         openMoreSettings(player, firstActiveJail());
         return;
      }

      switch (edit.type) {
         case REASON -> {
            update(record.withReason(input));
            history(edit.target, "reason_update", player.getName(), input);
            send(player, "&aUpdated the jail reason for &f" + safeName(edit.target) + "&a.");
         }
         // EXTEND and REDUCE share one branch and differ only in the sign of the parsed duration.
         // Example: "30m" gives 1,800,000 ms, which REDUCE turns into -1,800,000.
         case EXTEND, REDUCE -> {
            if (record.permanent) {
               send(player, "&cPermanent jails do not have a timer.");
               break;
            }
            long duration = parseDuration(input);
            if (duration <= 0L) {
               send(player, "&cInvalid duration. Examples: 15m, 2h, 1d.");
               break;
            }
            // The variant without reopening is used because this method reopens More Settings
            // itself after the switch.
            changeTimerWithoutOpen(player, edit.target, edit.type == EditType.EXTEND ? duration : -duration);
         }
         case TRANSFER -> {
            // The new jailer may be a UUID, an exact online name, an online name prefix, or a name
            // that has played before; see resolveTarget.
            UUID newJailer = resolveTarget(input);
            if (newJailer == null) {
               send(player, "&cThe new jailer could not be found.");
               break;
            }
            // Only permanent jails limit transfers to their current owner. A timed jail can be
            // handed over by anyone who reached this menu.
            if (record.permanent && !record.jailerUuid.equals(player.getUniqueId())) {
               send(player, "&cOnly the original permanent jailer may transfer ownership.");
               break;
            }
            JailRecord transferred = record.withJailer(newJailer, safeName(newJailer));
            update(transferred);
            history(edit.target, "ownership_transfer", player.getName(), "New jailer: " + transferred.jailerName);
            send(player, "&aTransferred jail ownership to &f" + transferred.jailerName + "&a.");
         }
      }
      openMoreSettings(player, edit.target);
   }

   /**
    * Does the same update as changeTimer, but fails without a message, sends nothing to
    * DiscordSrvAdvancedRuntime and leaves the menu to the caller.
    */
   private static void changeTimerWithoutOpen(Player player, UUID target, long deltaMillis) {
      JailRecord record = record(target);
      Map<UUID, Long> map = jailedMap();
      if (record == null || record.permanent || map == null) {
         return;
      }
      long updated = Math.max(System.currentTimeMillis(), record.until + deltaMillis);
      map.put(target, updated);
      saveJailState();
      update(record.withUntil(updated));
      history(target, deltaMillis >= 0L ? "extend" : "reduce", player.getName(), formatDuration(Math.abs(deltaMillis)));
      send(player, "&aUpdated the jail timer. Remaining: &f" + remaining(target));
   }

   /**
    * Requires both a record and a live host entry. record builds a legacy record for host-only
    * jails, so those pass as well. With timedOnly set, permanent records are refused. Each failure
    * tells the player why and returns null.
    */
   private static JailRecord requireActiveRecord(Player player, UUID target, boolean timedOnly) {
      if (target == null) {
         send(player, "&cNo jailed player is selected.");
         return null;
      }
      JailRecord record = record(target);
      if (record == null || !isCurrentlyJailed(target)) {
         send(player, "&cThat player is not currently jailed.");
         return null;
      }
      if (timedOnly && record.permanent) {
         send(player, "&cThat action requires a timed jail.");
         return null;
      }
      return record;
   }

   private static boolean requireTarget(Player player, UUID target) {
      if (target == null) {
         send(player, "&cNo jailed player is selected.");
         return false;
      }
      return true;
   }

   /**
    * Returns the first key in the host map's iteration order, which is not sorted, or null when
    * the map is missing or empty.
    */
   private static UUID firstActiveJail() {
      Map<UUID, Long> jailed = jailedMap();
      return jailed == null || jailed.isEmpty() ? null : jailed.keySet().iterator().next();
   }

   /**
    * Lime dye and "ON" when enabled, redstone and "OFF" when disabled, based on the value at the
    * time the menu is built.
    */
   private static ItemStack configToggle(String path, String label, boolean defaultValue) {
      boolean enabled = configBoolean(path, defaultValue);
      return item(enabled ? Material.LIME_DYE : Material.REDSTONE,
         (enabled ? "&a" : "&c") + label + ": " + (enabled ? "ON" : "OFF"),
         List.of("&eClick to toggle."));
   }

   /**
    * Flips the value and saves the host config at once. Every listener reads the config on each
    * event, so the change applies immediately, without a reload.
    */
   private static void toggleConfig(Player player, String path, boolean defaultValue, UUID target) {
      boolean updated = !configBoolean(path, defaultValue);
      plugin.getConfig().set(path, updated);
      plugin.saveConfig();
      send(player, "&a" + path + " is now &f" + (updated ? "ON" : "OFF") + "&a.");
      openMoreSettings(player, target);
   }

   /**
    * The same filler ItemStack is placed in every slot.
    */
   private static void fill(Inventory inventory, Material material) {
      ItemStack filler = item(material, " ", List.of());
      for (int i = 0; i < inventory.getSize(); i++) {
         inventory.setItem(i, filler);
      }
   }

   /**
    * Calls the host's openJailMenu(Player) by reflection. ReflectiveOperationException also covers
    * exceptions thrown inside the host method (InvocationTargetException), so those too lead to
    * the fallback: the host's player-action menu for the selected target, or closing the
    * inventory.
    */
   static void openCoreJailMenu(Player player) {
      try {
         Method openJailMenu = plugin.getClass().getDeclaredMethod("openJailMenu", Player.class);
         openJailMenu.setAccessible(true);
         openJailMenu.invoke(plugin, player);
      } catch (ReflectiveOperationException ignored) {
         UUID target = selectedTarget(player);
         if (target != null) {
            openPlayerActions(player, target);
         } else {
            player.closeInventory();
         }
      }
   }

   private static void captureTimedJail(Player player, String payload) {
      // Payload format: jail:<seconds>:<uuid>
      String[] parts = payload.split(":", 3);
      // Splitting into at most three parts keeps the UUID in one piece, and a payload with fewer
      // parts is ignored.
      if (parts.length != 3) {
         return;
      }
      long seconds;
      try {
         seconds = Long.parseLong(parts[1]);
      } catch (NumberFormatException ignored) {
         return;
      }
      UUID target = parseUuid(parts[2]);
      if (target == null || seconds <= 0L) {
         return;
      }
      // The release time is fixed when the confirm is clicked. Example: "jail:600:<uuid>" gives
      // now + 600 × 1000 ms, ten minutes ahead.
      long until = System.currentTimeMillis() + seconds * 1000L;
      // The delay of 1 lets the host's MONITOR-time jail take effect first. If the target is not
      // jailed afterwards, nothing is recorded.
      SchedulerCompat.runTaskLater(plugin.getServer().getScheduler(), plugin, () -> {
         if (!isCurrentlyJailed(target)) {
            return;
         }
         JailRecord old = RECORDS.get(target);
         // A permanent jail owned by someone else cannot be replaced by a timed one. The host
         // entry the host just overwrote is set back to PERMANENT_UNTIL and saved, and the old
         // record stays as it was.
         if (old != null && old.permanent && !old.jailerUuid.equals(player.getUniqueId())) {
            Map<UUID, Long> map = jailedMap();
            if (map != null) {
               map.put(target, PERMANENT_UNTIL);
               saveJailState();
            }
            send(player, "&cThis permanent jail belongs to &f" + old.jailerName + "&c and cannot be replaced.");
            return;
         }
         JailRecord record = new JailRecord(
            target,
            player.getUniqueId(),
            player.getName(),
            until,
            false,
            "Timed jail through OmniPanel",
            System.currentTimeMillis(),
            old != null ? old.previousLocation : captureLocation(Bukkit.getPlayer(target))
         );
         update(record);
         history(target, "jail_timed", player.getName(), "Until " + until);
         // The duration is worked out again at this point, so it can be slightly under the
         // requested seconds.
         DiscordSrvAdvancedRuntime.emit("jail", player.getName() + " jailed " + safeName(target)
            + " for " + formatDuration(until - System.currentTimeMillis()));
      }, 1L);
   }

   /**
    * Writes the host map directly instead of calling a host jail action, then saves the host
    * state. The previous location is captured before teleportToJail, so a later release returns
    * the player to where they stood. An offline target gets an empty location and is moved when
    * they join.
    */
   private static void applyPermanentJail(Player player, UUID target, String reason) {
      Map<UUID, Long> jailed = jailedMap();
      if (jailed == null) {
         send(player, "&cJail storage is unavailable.");
         return;
      }

      Player online = Bukkit.getPlayer(target);
      JailRecord record = new JailRecord(
         target,
         player.getUniqueId(),
         player.getName(),
         PERMANENT_UNTIL,
         true,
         reason,
         System.currentTimeMillis(),
         captureLocation(online)
      );
      jailed.put(target, PERMANENT_UNTIL);
      saveJailState();
      update(record);

      if (online != null) {
         teleportToJail(online);
         send(online, "&cYou have been permanently jailed by &f" + player.getName() + "&c. &7Reason: &f" + reason);
      }
      history(target, "jail_permanent", player.getName(), reason);
      appendCoreTimeline(target, "jail_perm", player.getName(), reason);
      DiscordSrvAdvancedRuntime.emit("jail", player.getName() + " permanently jailed " + safeName(target) + ": " + reason);
      send(player, "&aPermanently jailed &f" + safeName(target) + "&a. Only you can release them.");
      openStatus(player, target);
   }

   /**
    * Iterates over a copy because release removes entries from the same map. Permanent entries are
    * skipped by the sentinel check, and an offline player's jail ends once they are back online, so
    * release can send them to their previous location.
    */
   private static void expireTimedJails() {
      Map<UUID, Long> jailed = jailedMap();
      if (jailed == null || jailed.isEmpty()) {
         return;
      }
      long now = System.currentTimeMillis();
      for (Map.Entry<UUID, Long> entry : new ArrayList<>(jailed.entrySet())) {
         Long until = entry.getValue();
         // until is a Long and PERMANENT_UNTIL a long, so these comparisons unbox and compare
         // values. A null value is skipped by the first check.
         if (until != null && until != PERMANENT_UNTIL && until <= now && Bukkit.getPlayer(entry.getKey()) != null) {
            release(entry.getKey(), "system", "Timed jail expired", true);
         }
      }
   }

   /**
    * Removes the jail from the host map and saves it, then from RECORDS and properties. Players
    * are teleported back only when they are online, restore-previous-location is on, a record
    * existed and its world is loaded. The local log, the host timeline and
    * DiscordSrvAdvancedRuntime all receive the release.
    */
   private static void release(UUID target, String actor, String reason, boolean teleportBack) {
      Map<UUID, Long> map = jailedMap();
      if (map != null) {
         map.remove(target);
         saveJailState();
      }
      JailRecord record = RECORDS.remove(target);
      properties.remove(target.toString());
      save();

      Player player = Bukkit.getPlayer(target);
      if (player != null) {
         if (teleportBack && configBoolean("jail.restore-previous-location", true) && record != null) {
            Location previous = record.previousLocation.toLocation();
            if (previous != null) {
               player.teleport(previous);
            }
         }
         send(player, "&aYou have been released from jail. &7" + reason);
      }
      history(target, "release", actor, reason);
      appendCoreTimeline(target, "unjail", actor, reason);
      DiscordSrvAdvancedRuntime.emit("jail", safeName(target) + " was released from jail by " + actor + ": " + reason);
   }

   /**
    * Cleans up metadata after the host has unjailed someone itself. It does nothing while the host
    * map still shows the target as jailed. The log line and the return teleport happen only when a
    * record existed. It calls neither appendCoreTimeline nor DiscordSrvAdvancedRuntime.
    */
   private static void releaseMetadata(UUID target, String actor, String reason, boolean teleportBack) {
      if (isCurrentlyJailed(target)) {
         return;
      }
      JailRecord record = RECORDS.remove(target);
      properties.remove(target.toString());
      save();
      if (record != null) {
         history(target, "release", actor, reason);
         if (teleportBack) {
            Player player = Bukkit.getPlayer(target);
            Location previous = record.previousLocation.toLocation();
            if (player != null && previous != null && configBoolean("jail.restore-previous-location", true)) {
               player.teleport(previous);
            }
         }
      }
   }

   /**
    * Brings RECORDS in line with the host map at startup. Host entries without a record are
    * imported with the unknown jailer and an empty location, and a null release time becomes 0 and
    * not permanent. Records with no host entry are dropped. A copy of the keys is iterated because
    * entries are removed from RECORDS during the loop.
    */
   private static void reconcileWithCore() {
      Map<UUID, Long> jailed = jailedMap();
      if (jailed == null) {
         return;
      }
      for (Map.Entry<UUID, Long> entry : jailed.entrySet()) {
         if (RECORDS.containsKey(entry.getKey())) {
            continue;
         }
         boolean permanent = entry.getValue() != null && entry.getValue() == PERMANENT_UNTIL;
         update(new JailRecord(entry.getKey(), LEGACY_JAILER, "Unknown legacy jailer",
            entry.getValue() == null ? 0L : entry.getValue(), permanent, "Legacy jail imported",
            System.currentTimeMillis(), StoredLocation.empty()));
      }
      for (UUID stored : new ArrayList<>(RECORDS.keySet())) {
         if (!jailed.containsKey(stored)) {
            RECORDS.remove(stored);
            properties.remove(stored.toString());
         }
      }
      save();
   }

   /**
    * Returns the stored record or, when only the host map knows the jail, builds a legacy record
    * and stores it through update. Later calls therefore find it, with its creation time fixed at
    * this first lookup. Returns null when neither source has the target.
    */
   private static JailRecord record(UUID target) {
      JailRecord record = RECORDS.get(target);
      if (record != null) {
         return record;
      }
      Map<UUID, Long> jailed = jailedMap();
      Long until = jailed == null ? null : jailed.get(target);
      if (until == null) {
         return null;
      }
      JailRecord legacy = new JailRecord(target, LEGACY_JAILER, "Unknown legacy jailer", until,
         until == PERMANENT_UNTIL, "Legacy jail", System.currentTimeMillis(), StoredLocation.empty());
      update(legacy);
      return legacy;
   }

   /**
    * Every record change rewrites the whole properties file through save, keeping disk in step
    * with memory.
    */
   private static void update(JailRecord record) {
      RECORDS.put(record.targetUuid, record);
      properties.setProperty(record.targetUuid.toString(), record.serialize());
      save();
   }

   /**
    * Shows the record in a 54-slot menu whose holder carries the target for the Back button. If
    * the inventory cannot be created, the same data goes to chat through showInfo. Without a
    * record, slot 22 shows "Not Jailed".
    */
   private static void openStatus(Player player, UUID target) {
      Inventory inventory = createInventory(new JailStatusHolder(target), 54, color("&8Jail Record: &f" + safeName(target)));
      if (inventory == null) {
         showInfo(player, target);
         return;
      }
      JailRecord record = record(target);
      inventory.setItem(4, item(Material.PLAYER_HEAD, "&f" + safeName(target), List.of("&7UUID: &f" + target)));
      if (record == null) {
         inventory.setItem(22, item(Material.LIME_DYE, "&aNot Jailed", List.of("&7No active OmniPanel jail record.")));
      } else {
         inventory.setItem(20, item(record.permanent ? Material.BEDROCK : Material.CLOCK,
            record.permanent ? "&4Permanent Jail" : "&eTimed Jail",
            List.of("&7Remaining: &f" + remaining(target), "&7Created: &f" + date(record.createdAt))));
         inventory.setItem(22, item(Material.NAME_TAG, "&bJailer", List.of(
            "&7Name: &f" + record.jailerName,
            "&7UUID: &f" + record.jailerUuid
         )));
         inventory.setItem(24, item(Material.WRITABLE_BOOK, "&6Reason", List.of("&f" + record.reason)));
         inventory.setItem(31, item(Material.COMPASS, "&bPrevious Location", List.of("&f" + record.previousLocation.display())));
         inventory.setItem(33, item(Material.PAPER, "&7Protection Rules", List.of(
            "&7Owner-locked permanent release",
            "&7Timed automatic release",
            "&7Escape and teleport protection",
            "&7Command/item/PvP controls"
         )));
      }
      inventory.setItem(49, item(Material.ARROW, "&7Back", Collections.emptyList()));
      STATUS_TARGETS.put(player.getUniqueId(), target);
      PaperApiCompat.openInventory(player, inventory);
   }

   private static final Map<UUID, UUID> STATUS_TARGETS = new ConcurrentHashMap<>();

   /**
    * Chat version of the status menu, used when no inventory can be created.
    */
   private static void showInfo(CommandSender sender, UUID target) {
      JailRecord record = record(target);
      send(sender, "&6&lJail Record &8- &f" + safeName(target));
      if (record == null) {
         send(sender, "&aNot currently jailed.");
         return;
      }
      send(sender, "&7Type: &f" + (record.permanent ? "Permanent" : "Timed") + " &8| &7Remaining: &f" + remaining(target));
      send(sender, "&7Jailer: &f" + record.jailerName + " &8| &7Created: &f" + date(record.createdAt));
      send(sender, "&7Reason: &f" + record.reason);
      send(sender, "&7Previous location: &f" + record.previousLocation.display());
   }

   /**
    * Prints at most requestedLimit matching lines, newest first, by walking the log backwards, and
    * says so when none match. A read error is reported to the sender.
    */
   private static void showHistory(CommandSender sender, UUID target, int requestedLimit) {
      if (historyFile == null || !historyFile.isFile()) {
         send(sender, "&7No jail history is available.");
         return;
      }
      try {
         List<String> lines = Files.readAllLines(historyFile.toPath());
         int shown = 0;
         for (int i = lines.size() - 1; i >= 0 && shown < requestedLimit; i--) {
            String line = lines.get(i);
            if (line.contains("target=" + target)) {
               send(sender, "&8- &7" + line);
               shown++;
            }
         }
         if (shown == 0) {
            send(sender, "&7No history found for &f" + safeName(target) + "&7.");
         }
      } catch (IOException exception) {
         send(sender, "&cCould not read jail history: " + exception.getMessage());
      }
   }

   /**
    * Appends one line: "<date> | target=<uuid> | player=… | action=… | actor=… | detail=…". clean
    * removes '|' and line breaks from each field, so every event stays on one line. The readers'
    * "target=" search depends on this layout. The file is opened in append mode on every call.
    */
   private static void history(UUID target, String action, String actor, String detail) {
      if (historyFile == null) {
         return;
      }
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(historyFile, true))) {
         writer.write(date(System.currentTimeMillis()) + " | target=" + target
            + " | player=" + clean(safeName(target))
            + " | action=" + clean(action)
            + " | actor=" + clean(actor)
            + " | detail=" + clean(detail));
         writer.newLine();
      } catch (IOException exception) {
         plugin.getLogger().warning("Could not append jail history: " + exception.getMessage());
      }
   }

   /**
    * Passes the action to the host's appendTimeline(UUID, name, action, actor, detail) by
    * reflection. Nothing happens if the host has no such method.
    */
   private static void appendCoreTimeline(UUID target, String action, String actor, String detail) {
      try {
         Method appendTimeline = plugin.getClass().getDeclaredMethod("appendTimeline",
            UUID.class, String.class, String.class, String.class, String.class);
         appendTimeline.setAccessible(true);
         appendTimeline.invoke(plugin, target, safeName(target), action, actor, detail);
      } catch (ReflectiveOperationException ignored) {
      }
   }

   /**
    * Discards the in-memory state before reading, so a second call replaces everything. Keys that
    * are not UUIDs make parseUuid return null and JailRecord.parse reject them. Such keys still
    * stay in properties and are written out again by save. A read error is logged and leaves
    * whatever was parsed so far.
    */
   private static void load() {
      properties = new Properties();
      RECORDS.clear();
      if (metadataFile == null || !metadataFile.isFile()) {
         return;
      }
      try (FileInputStream input = new FileInputStream(metadataFile)) {
         properties.load(input);
         for (String key : properties.stringPropertyNames()) {
            UUID target = parseUuid(key);
            JailRecord record = JailRecord.parse(target, properties.getProperty(key));
            if (record != null) {
               RECORDS.put(target, record);
            }
         }
      } catch (IOException exception) {
         plugin.getLogger().warning("Could not load jail-authority.properties: " + exception.getMessage());
      }
   }

   /**
    * Writes to a ".tmp" file next to the target, syncs it to disk, then moves it over the real
    * file, so a crash leaves either the old or the new version. If the file system refuses an
    * atomic move, a plain replace is tried. If the temporary write fails, the existing file is
    * left untouched.
    */
   private static synchronized void save() {
      if (metadataFile == null) {
         return;
      }
      File temporary = new File(metadataFile.getParentFile(), metadataFile.getName() + ".tmp");
      try (FileOutputStream output = new FileOutputStream(temporary)) {
         properties.store(output, "OmniPanel advanced jail metadata. jailed.properties remains the authoritative active-jail map.");
         output.getFD().sync();
      } catch (IOException exception) {
         plugin.getLogger().warning("Could not save jail metadata: " + exception.getMessage());
         return;
      }
      try {
         Files.move(temporary.toPath(), metadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException ignored) {
         try {
            Files.move(temporary.toPath(), metadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
         } catch (IOException exception) {
            plugin.getLogger().warning("Could not replace jail metadata: " + exception.getMessage());
         }
      }
   }

   /**
    * Returns the host's live jailedUntil map, found by walking the class hierarchy. Puts and
    * removes made here therefore change the host's state directly. The cast checks only that the
    * value is a Map, not its key or value types. Returns null when there is no plugin, no such
    * field, or the value is not a Map.
    */
   @SuppressWarnings("unchecked")
   private static Map<UUID, Long> jailedMap() {
      if (plugin == null) {
         return null;
      }
      try {
         Field field = findField(plugin.getClass(), "jailedUntil");
         Object value = field.get(plugin);
         return value instanceof Map<?, ?> ? (Map<UUID, Long>) value : null;
      } catch (ReflectiveOperationException ignored) {
         return null;
      }
   }

   /**
    * A player counts as jailed only while their release time is strictly later than now: a value
    * equal to now already counts as released, and PERMANENT_UNTIL always counts as jailed.
    */
   private static boolean isCurrentlyJailed(UUID target) {
      Map<UUID, Long> jailed = jailedMap();
      Long until = jailed == null ? null : jailed.get(target);
      return until != null && until > System.currentTimeMillis();
   }

   /**
    * Asks the host to persist its jail map. Callers invoke it after each write to jailedMap, and a
    * failure is only logged, with the exception's class name.
    */
   private static void saveJailState() {
      try {
         Method method = plugin.getClass().getDeclaredMethod("saveJailState");
         method.setAccessible(true);
         method.invoke(plugin);
      } catch (ReflectiveOperationException exception) {
         plugin.getLogger().warning("Could not save core jail state: " + exception.getClass().getSimpleName());
      }
   }

   /**
    * Reads the host field jailLocation and converts it through its own toLocation method. Returns
    * null when the field is unset, either reflective step fails, or the result is not a Location.
    * Escape checks and jail teleports are skipped when this is null.
    */
   private static Location jailLocation() {
      try {
         Field field = findField(plugin.getClass(), "jailLocation");
         Object savedLocation = field.get(plugin);
         if (savedLocation == null) {
            return null;
         }
         Method toLocation = savedLocation.getClass().getDeclaredMethod("toLocation");
         toLocation.setAccessible(true);
         Object value = toLocation.invoke(savedLocation);
         return value instanceof Location location ? location : null;
      } catch (ReflectiveOperationException ignored) {
         return null;
      }
   }

   private static void teleportToJail(Player player) {
      Location jail = jailLocation();
      if (player != null && jail != null) {
         player.teleport(jail);
      }
   }

   /**
    * Both locations must be in worlds with the same name, and within the radius, compared by
    * squared distance. Example: a radius of 8 gives 64, so a point 6 blocks away on both x and z
    * (36 + 36 = 72) is outside.
    */
   private static boolean sameJailArea(Location first, Location second) {
      if (first == null || second == null || first.getWorld() == null || second.getWorld() == null
         || !first.getWorld().getName().equals(second.getWorld().getName())) {
         return false;
      }
      double radius = configDouble("jail.escape-radius", 8.0D);
      return first.distanceSquared(second) <= radius * radius;
   }

   private static StoredLocation captureLocation(Player player) {
      return player == null ? StoredLocation.empty() : StoredLocation.from(player.getLocation());
   }

   /**
    * Reads the selectedTarget field of the host session object. A missing session or field, or a
    * value that is not a UUID, gives null.
    */
   private static UUID selectedTarget(Player player) {
      Object session = session(player);
      if (session == null) {
         return null;
      }
      try {
         Field field = findField(session.getClass(), "selectedTarget");
         Object value = field.get(session);
         return value instanceof UUID uuid ? uuid : null;
      } catch (ReflectiveOperationException ignored) {
         return null;
      }
   }

   /**
    * Reads the confirmPayload field of the host session as text, or null. The same field is shared
    * with the host's confirm flow.
    */
   private static String confirmPayload(Player player) {
      Object session = session(player);
      if (session == null) {
         return null;
      }
      try {
         Field field = findField(session.getClass(), "confirmPayload");
         Object value = field.get(session);
         return value == null ? null : String.valueOf(value);
      } catch (ReflectiveOperationException ignored) {
         return null;
      }
   }

   /**
    * Writes the host session's confirmPayload. Passing null clears it so the host's confirm
    * handler finds nothing to act on.
    */
   private static void setConfirmPayload(Player player, String payload) {
      Object session = session(player);
      if (session == null) {
         return;
      }
      try {
         Field field = findField(session.getClass(), "confirmPayload");
         field.set(session, payload);
      } catch (ReflectiveOperationException ignored) {
      }
   }

   /**
    * Calls the host's session(Player) by reflection. A null result makes selectedTarget and
    * confirmPayload return null and setConfirmPayload do nothing.
    */
   private static Object session(Player player) {
      try {
         Method method = plugin.getClass().getDeclaredMethod("session", Player.class);
         method.setAccessible(true);
         return method.invoke(plugin, player);
      } catch (ReflectiveOperationException ignored) {
         return null;
      }
   }

   /**
    * The prompt is colour-translated before the host receives it. If the host menu cannot be
    * opened, the player only gets a chat hint.
    */
   private static void openConfirm(Player player, String prompt) {
      try {
         Method method = plugin.getClass().getDeclaredMethod("openConfirm", Player.class, String.class);
         method.setAccessible(true);
         method.invoke(plugin, player, color(prompt));
      } catch (ReflectiveOperationException ignored) {
         send(player, "&eUse the green confirm button to continue.");
      }
   }

   private static void openPlayerActions(Player player, UUID target) {
      try {
         Method method = plugin.getClass().getDeclaredMethod("openPlayerActions", Player.class, UUID.class);
         method.setAccessible(true);
         method.invoke(plugin, player, target);
      } catch (ReflectiveOperationException ignored) {
      }
   }

   /**
    * First compares the holder's "id" field with expectedId, ignoring case. Failing that, it looks
    * for expectedId inside the colour-stripped inventory title, read through a reflective
    * getTitle. That test is a substring match, so any title containing "jail" passes. It returns
    * false when neither check is possible.
    */
   private static boolean isMenu(Inventory inventory, String expectedId) {
      if (inventory == null) {
         return false;
      }
      InventoryHolder holder = inventory.getHolder();
      if (holder != null) {
         try {
            Field field = findField(holder.getClass(), "id");
            if (expectedId.equalsIgnoreCase(String.valueOf(field.get(holder)))) {
               return true;
            }
         } catch (ReflectiveOperationException ignored) {
         }
      }
      try {
         Method getTitle = inventory.getClass().getMethod("getTitle");
         String title = ChatColor.stripColor(String.valueOf(getTitle.invoke(inventory)));
         return title != null && title.toLowerCase(Locale.ROOT).contains(expectedId.toLowerCase(Locale.ROOT));
      } catch (ReflectiveOperationException ignored) {
         return false;
      }
   }

   /**
    * Uses Bukkit.createInventory(holder, size, String title) by reflection, so the custom holder
    * is attached. On any failure it uses PaperApiCompat.createInventory, which is given no holder.
    * The instanceof holder checks in the click handler do not apply to such a menu.
    */
   private static Inventory createInventory(InventoryHolder holder, int size, String title) {
      try {
         Method method = Bukkit.class.getMethod("createInventory", InventoryHolder.class, int.class, String.class);
         Object value = method.invoke(null, holder, size, title);
         return value instanceof Inventory inventory ? inventory : null;
      } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
         return PaperApiCompat.createInventory(size, title);
      }
   }

   /**
    * A null material becomes a barrier. The name and every lore line are colour-translated, and a
    * null lore becomes empty. Items whose meta is null are returned without a name.
    */
   private static ItemStack item(Material material, String name, List<String> lore) {
      ItemStack stack = new ItemStack(material == null ? Material.BARRIER : material);
      ItemMeta meta = stack.getItemMeta();
      if (meta != null) {
         meta.setDisplayName(color(name));
         List<String> colored = new ArrayList<>();
         for (String line : lore == null ? Collections.<String>emptyList() : lore) {
            colored.add(color(line));
         }
         meta.setLore(colored);
         PaperApiCompat.setItemMeta(stack, meta);
      }
      return stack;
   }

   /**
    * Non-player senders are always allowed. Players need any one of the four permissions listed.
    */
   private static boolean canManage(CommandSender sender) {
      return !(sender instanceof Player player)
         || player.hasPermission("omnipanel.owner.bypass")
         || player.hasPermission("omnipanel.jail.manage")
         || player.hasPermission("omnipanel.admin")
         || player.hasPermission("omnipanel.*");
   }

   private static UUID senderUuid(CommandSender sender) {
      return sender instanceof Player player ? player.getUniqueId() : LEGACY_JAILER;
   }

   /**
    * Resolves a name in four steps: a UUID string, an exact online name, the first online player
    * whose lowercased name starts with the input (in PaperApiCompat.onlinePlayers order), and
    * finally an offline player who has played before. Returns null if all fail or the offline
    * lookup throws.
    */
   private static UUID resolveTarget(String value) {
      UUID parsed = parseUuid(value);
      if (parsed != null) {
         return parsed;
      }
      String needle = value == null ? "" : value.toLowerCase(Locale.ROOT);
      Player online = Bukkit.getPlayerExact(value);
      if (online != null) {
         return online.getUniqueId();
      }
      for (Object candidate : PaperApiCompat.onlinePlayers()) {
         if (candidate instanceof Player player && player.getName().toLowerCase(Locale.ROOT).startsWith(needle)) {
            return player.getUniqueId();
         }
      }
      try {
         OfflinePlayer offline = Bukkit.getOfflinePlayer(value);
         return offline == null || !offline.hasPlayedBefore() ? null : offline.getUniqueId();
      } catch (RuntimeException ignored) {
         return null;
      }
   }

   /**
    * Adds up number-and-unit pairs: "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000 ms. A trailing
    * number without a unit counts as seconds, so "90" gives 90,000. A letter with no digits before
    * it returns -1, which is also why "1h 30m" fails at the space. An unknown unit adds 0, so "5x"
    * returns 0.
    */
   private static long parseDuration(String value) {
      if (value == null) {
         return -1L;
      }
      String input = value.trim().toLowerCase(Locale.ROOT);
      long total = 0L;
      StringBuilder number = new StringBuilder();
      for (int i = 0; i < input.length(); i++) {
         char character = input.charAt(i);
         if (Character.isDigit(character)) {
            number.append(character);
            continue;
         }
         if (number.length() == 0) {
            return -1L;
         }
         long amount = Long.parseLong(number.toString());
         number.setLength(0);
         total += switch (character) {
            case 's' -> amount * 1_000L;
            case 'm' -> amount * 60_000L;
            case 'h' -> amount * 3_600_000L;
            case 'd' -> amount * 86_400_000L;
            case 'w' -> amount * 604_800_000L;
            default -> 0L;
         };
      }
      if (number.length() > 0) {
         total += Long.parseLong(number.toString()) * 1_000L;
      }
      return total;
   }

   /**
    * Text for the host map entry: "not jailed" when absent, "Permanent" for the sentinel,
    * otherwise the time left, clamped at zero.
    */
   private static String remaining(UUID target) {
      Map<UUID, Long> jailed = jailedMap();
      Long until = jailed == null ? null : jailed.get(target);
      if (until == null) {
         return "not jailed";
      }
      if (until == PERMANENT_UNTIL) {
         return "Permanent";
      }
      return formatDuration(Math.max(0L, until - System.currentTimeMillis()));
   }

   /**
    * Shows the two largest non-zero units and truncates the rest. Example: 90,061,000 ms is 90,061
    * s, which is 1 day with 3,661 s left, so the result is "1d 1h". Negative input shows "0s".
    */
   static String formatDuration(long millis) {
      long seconds = Math.max(0L, millis / 1_000L);
      long days = seconds / 86_400L;
      long hours = (seconds % 86_400L) / 3_600L;
      long minutes = (seconds % 3_600L) / 60L;
      long secs = seconds % 60L;
      if (days > 0L) {
         return days + "d " + hours + "h";
      }
      if (hours > 0L) {
         return hours + "h " + minutes + "m";
      }
      if (minutes > 0L) {
         return minutes + "m " + secs + "s";
      }
      return secs + "s";
   }

   /**
    * Lowercases the message, drops a leading slash, keeps the first word and takes the part after
    * its first colon. Example: "/foo:MSG bob" becomes "msg". An empty message gives "".
    */
   private static String rootCommand(String message) {
      String value = message == null ? "" : message.trim().toLowerCase(Locale.ROOT);
      if (value.startsWith("/")) {
         value = value.substring(1);
      }
      int space = value.indexOf(' ');
      if (space >= 0) {
         value = value.substring(0, space);
      }
      int colon = value.indexOf(':');
      if (colon >= 0) {
         value = value.substring(colon + 1);
      }
      return value;
   }

   private static boolean configBoolean(String path, boolean fallback) {
      return plugin == null ? fallback : plugin.getConfig().getBoolean(path, fallback);
   }

   private static double configDouble(String path, double fallback) {
      return plugin == null ? fallback : plugin.getConfig().getDouble(path, fallback);
   }

   /**
    * Lowercases configured entries so they compare with rootCommand's lowercase output. A missing
    * or empty list returns the fallback.
    */
   private static List<String> configList(String path, List<String> fallback) {
      if (plugin == null) {
         return fallback;
      }
      List<String> values = plugin.getConfig().getStringList(path);
      if (values == null || values.isEmpty()) {
         return fallback;
      }
      List<String> cleaned = new ArrayList<>();
      for (String value : values) {
         cleaned.add(value.toLowerCase(Locale.ROOT));
      }
      return cleaned;
   }

   /**
    * Searches the class and then each superclass for a declared field, making it accessible,
    * because the host's fields may be private or inherited. NoSuchFieldException is thrown only
    * after Object's superclass, null, is reached.
    */
   private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
      Class<?> current = type;
      while (current != null) {
         try {
            Field field = current.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException ignored) {
            current = current.getSuperclass();
         }
      }
      throw new NoSuchFieldException(name);
   }

   /**
    * Returns null for null or malformed input instead of throwing, so callers only need a null
    * check.
    */
   private static UUID parseUuid(String value) {
      try {
         return value == null ? null : UUID.fromString(value);
      } catch (IllegalArgumentException ignored) {
         return null;
      }
   }

   /**
    * Uses the name the server knows for that UUID, otherwise the UUID text. A null UUID gives
    * "Unknown".
    */
   private static String safeName(UUID uuid) {
      if (uuid == null) {
         return "Unknown";
      }
      try {
         OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
         return offline != null && offline.getName() != null ? offline.getName() : uuid.toString();
      } catch (RuntimeException ignored) {
         return uuid.toString();
      }
   }

   /**
    * Formats in the JVM's default time zone. A new SimpleDateFormat is created per call because
    * instances of that class are not thread-safe.
    */
   private static String date(long timestamp) {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
   }

   private static void send(CommandSender sender, String message) {
      if (sender != null) {
         sender.sendMessage(color(message));
      }
   }

   private static String color(String value) {
      return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
   }

   /**
    * Makes text fit the '|'-separated record and log formats: pipes become '/', line breaks become
    * spaces, and the ends are trimmed. Null becomes "".
    */
   private static String clean(String value) {
      return value == null ? "" : value.replace('|', '/').replace('\n', ' ').replace('\r', ' ').trim();
   }

   /**
    * Chooses the branch in applyPendingEdit. EXTEND and REDUCE share a branch and differ only in
    * sign.
    */
   private enum EditType {
      REASON,
      EXTEND,
      REDUCE,
      TRANSFER
   }

   /**
    * The target is fixed when the prompt is made, so changing the selection in another menu does
    * not redirect the edit.
    */
   private static final class PendingEdit {
      final EditType type;
      final UUID target;

      PendingEdit(EditType type, UUID target) {
         this.type = type;
         this.target = target;
      }
   }

   /**
    * The holders carry menu state and identify menus through instanceof. getInventory returns null
    * because the class never uses it.
    */
   private static final class JailMoreSettingsHolder implements InventoryHolder {
      final UUID target;

      JailMoreSettingsHolder(UUID target) {
         this.target = target;
      }

      @Override
      public Inventory getInventory() {
         return null;
      }
   }

   /**
    * page is the page actually shown, after stepping back, and targets lists the UUIDs in slot
    * order for the click mapping.
    */
   private static final class ActiveJailsHolder implements InventoryHolder {
      final int page;
      final List<UUID> targets;
      final boolean hasNext;

      ActiveJailsHolder(int page, List<UUID> targets, boolean hasNext) {
         this.page = page;
         this.targets = targets;
         this.hasNext = hasNext;
      }

      @Override
      public Inventory getInventory() {
         return null;
      }
   }

   /**
    * Keeps the target and the page shown, plus whether a later page exists, so history clicks can
    * page without reading the log again.
    */
   private static final class JailHistoryHolder implements InventoryHolder {
      final UUID target;
      final int page;
      final boolean hasNext;

      JailHistoryHolder(UUID target, int page, boolean hasNext) {
         this.target = target;
         this.page = page;
         this.hasNext = hasNext;
      }

      @Override
      public Inventory getInventory() {
         return null;
      }
   }

   private static final class JailStatusHolder implements InventoryHolder {
      final UUID target;

      JailStatusHolder(UUID target) {
         this.target = target;
      }

      @Override
      public Inventory getInventory() {
         return null;
      }
   }

   /**
    * Immutable. The with methods return changed copies, and the constructor replaces a null
    * jailer, a blank name or reason, a non-positive creation time and a null location with
    * defaults.
    */
   private static final class JailRecord {
      final UUID targetUuid;
      final UUID jailerUuid;
      final String jailerName;
      final long until;
      final boolean permanent;
      final String reason;
      final long createdAt;
      final StoredLocation previousLocation;

      JailRecord(UUID targetUuid, UUID jailerUuid, String jailerName, long until, boolean permanent,
                 String reason, long createdAt, StoredLocation previousLocation) {
         this.targetUuid = targetUuid;
         this.jailerUuid = jailerUuid == null ? LEGACY_JAILER : jailerUuid;
         this.jailerName = jailerName == null || jailerName.isBlank() ? "Unknown" : jailerName;
         this.until = until;
         this.permanent = permanent;
         this.reason = reason == null || reason.isBlank() ? "No reason provided" : reason;
         this.createdAt = createdAt <= 0L ? System.currentTimeMillis() : createdAt;
         this.previousLocation = previousLocation == null ? StoredLocation.empty() : previousLocation;
      }

      JailRecord withReason(String updatedReason) {
         return new JailRecord(targetUuid, jailerUuid, jailerName, until, permanent, updatedReason, createdAt, previousLocation);
      }

      /**
       * Always sets permanent to false. Only timed jails reach this, through requireActiveRecord
       * with timedOnly or the permanent check in changeTimerWithoutOpen.
       */
      JailRecord withUntil(long updatedUntil) {
         return new JailRecord(targetUuid, jailerUuid, jailerName, updatedUntil, false, reason, createdAt, previousLocation);
      }

      JailRecord withJailer(UUID newJailer, String newJailerName) {
         return new JailRecord(targetUuid, newJailer, newJailerName, until, permanent, reason, createdAt, previousLocation);
      }

      /**
       * Format: "jailerUuid|name|until|permanent|reason|createdAt|world,x,y,z,yaw,pitch". Name and
       * reason go through clean, so they cannot add '|' separators that would shift fields in
       * parse.
       */
      String serialize() {
         return jailerUuid + "|" + clean(jailerName) + "|" + until + "|" + permanent
            + "|" + clean(reason) + "|" + createdAt + "|" + previousLocation.serialize();
      }

      /**
       * Needs at least jailer, name, release time and permanent flag. Shorter older lines get a
       * "Legacy jail" reason, the current time and an empty location. An unparseable release time
       * becomes 0, which reads as expired. A split limit of 8 keeps any extra '|' text in part 7,
       * which is rejoined with '|' onto the location.
       */
      static JailRecord parse(UUID target, String value) {
         if (target == null || value == null || value.isBlank()) {
            return null;
         }
         String[] parts = value.split("\\|", 8);
         if (parts.length < 4) {
            return null;
         }
         UUID jailer = parseUuid(parts[0]);
         long until = number(parts[2], 0L);
         boolean permanent = Boolean.parseBoolean(parts[3]);
         String reason = parts.length > 4 ? parts[4] : "Legacy jail";
         long createdAt = parts.length > 5 ? number(parts[5], System.currentTimeMillis()) : System.currentTimeMillis();
         StoredLocation location = parts.length > 6
            ? StoredLocation.parse(parts[6] + (parts.length > 7 ? "|" + parts[7] : ""))
            : StoredLocation.empty();
         return new JailRecord(target, jailer, parts[1], until, permanent, reason, createdAt, location);
      }

      private static long number(String value, long fallback) {
         try {
            return Long.parseLong(value);
         } catch (NumberFormatException ignored) {
            return fallback;
         }
      }
   }

   /**
    * The last position of a player before being jailed. A blank world means nothing was captured.
    */
   private static final class StoredLocation {
      final String world;
      final double x;
      final double y;
      final double z;
      final float yaw;
      final float pitch;

      StoredLocation(String world, double x, double y, double z, float yaw, float pitch) {
         this.world = world == null ? "" : world;
         this.x = x;
         this.y = y;
         this.z = z;
         this.yaw = yaw;
         this.pitch = pitch;
      }

      static StoredLocation empty() {
         return new StoredLocation("", 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
      }

      static StoredLocation from(Location location) {
         if (location == null || location.getWorld() == null) {
            return empty();
         }
         return new StoredLocation(location.getWorld().getName(), location.getX(), location.getY(),
            location.getZ(), location.getYaw(), location.getPitch());
      }

      /**
       * Comma-separated world, x, y, z, yaw, pitch. parse expects exactly this order.
       */
      String serialize() {
         return clean(world) + "," + x + "," + y + "," + z + "," + yaw + "," + pitch;
      }

      /**
       * Needs six comma-separated parts. Too few parts, or any number that fails to parse, gives
       * the empty location instead of an error.
       */
      static StoredLocation parse(String value) {
         if (value == null) {
            return empty();
         }
         String[] parts = value.split(",", 6);
         if (parts.length < 6) {
            return empty();
         }
         try {
            return new StoredLocation(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
               Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
         } catch (NumberFormatException ignored) {
            return empty();
         }
      }

      /**
       * Returns null when nothing was captured or the world is not currently loaded, and callers
       * then skip the return teleport.
       */
      Location toLocation() {
         if (world.isBlank()) {
            return null;
         }
         World bukkitWorld = Bukkit.getWorld(world);
         return bukkitWorld == null ? null : new Location(bukkitWorld, x, y, z, yaw, pitch);
      }

      /**
       * Rounds each coordinate to the nearest block. For example, x 10.6 is shown as 11.
       */
      String display() {
         return world.isBlank()
            ? "Not captured"
            : world + " " + Math.round(x) + "," + Math.round(y) + "," + Math.round(z);
      }
   }
}
