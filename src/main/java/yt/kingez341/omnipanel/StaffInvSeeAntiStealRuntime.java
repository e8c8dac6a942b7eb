/*
 * Runs a PIN lock system for chests, barrels and shulker boxes, kept in two properties files: one
 * maps block keys to owner/salt/hash records, the other counts wrong PIN tries. Players choose
 * containers by right-clicking with a scanner item, then give a PIN in chat or through /steal;
 * chat is read off the main thread and the work is handed back to it. Per-player state in
 * concurrent maps links these steps: selections, the lock a PIN is meant for, what the next chat
 * line means, and timed unlock sessions. Block, explosion, piston and hopper listeners refuse
 * changes to any block that resolves to a locked key. register must run once before anything else,
 * because the files, plugin handle and listeners are all set up there.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as listener, command executor and tab completer, and all of its state is
 * static. It is created only inside register, so every handler shares the same maps and
 * Properties.
 */
public final class StaffInvSeeAntiStealRuntime implements Listener, CommandExecutor, TabCompleter {
    /**
     * Tells onChat what the player's next chat message means: a new PIN for the current lock
     * selection, or a PIN to check against the lock in PENDING_OPEN.
     */
    private enum PendingMode { LOCK_PIN, UNLOCK_PIN }

    /**
     * Stays null until register runs; cfgInt and enabled then fall back to defaults, and allowed
     * skips the public-use check.
     */
    private static JavaPlugin plugin;
    /**
     * Guards register so listeners and the command executor are bound only once, even if register
     * is called again.
     */
    private static volatile boolean registered;
    private static File lockFile;
    private static File breachFile;
    /**
     * Maps a block key such as "world;10;64;-3" to a record "uuid|salt|hash|name|createdAt". Every
     * key locked in one lockSelected call gets the exact same record string, and that string is
     * what groups them.
     */
    private static Properties locks = new Properties();
    /**
     * Holds entries "attempt.<base64url key>.<uuid>" with the suffixes .count, .last and
     * .locked-until. Each is written under the group's smallest key.
     */
    private static Properties breaches = new Properties();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Per-player insertion-ordered map from block key to Location, holding containers picked for
     * locking. It is cleared on quit, on /steal clear and after a lock runs.
     */
    private static final Map<UUID, LinkedHashMap<String, Location>> LOCK_SELECTIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, LinkedHashMap<String, Location>> REMOVE_SELECTIONS = new ConcurrentHashMap<>();
    /**
     * Key is "blockKey|playerUuid" and the value is the expiry in epoch millis. onQuit and
     * unlockKey match on that suffix and prefix.
     */
    private static final Map<String, Long> UNLOCKED_SESSIONS = new ConcurrentHashMap<>();
    /**
     * The lock key that the player's next PIN is checked against. It is set when a locked
     * container is right-clicked and used by unlockPending and removeSelected.
     */
    private static final Map<UUID, String> PENDING_OPEN = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingMode> PENDING_MODE = new ConcurrentHashMap<>();
    /**
     * Once a player gets a wand through the command, isScanner accepts any spyglass or stick they
     * hold until they quit.
     */
    private static final Set<UUID> WAND_USERS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private StaffInvSeeAntiStealRuntime() {}

    /**
     * Only the first call with a non-null plugin proceeds. Both databases are loaded and config
     * defaults are written before the listeners are registered, so no event can see empty
     * Properties.
     */
    public static synchronized void register(JavaPlugin ownerPlugin) {
        if (ownerPlugin == null || registered) return;
        registered = true;
        plugin = ownerPlugin;
        if (!ownerPlugin.getDataFolder().exists()) ownerPlugin.getDataFolder().mkdirs();
        lockFile = new File(ownerPlugin.getDataFolder(), "anti-steal-locks.properties");
        breachFile = new File(ownerPlugin.getDataFolder(), "anti-steal-breaches.properties");
        locks = load(lockFile);
        breaches = load(breachFile);
        ensureConfigDefaults(ownerPlugin);
        StaffInvSeeAntiStealRuntime runtime = new StaffInvSeeAntiStealRuntime();
        ownerPlugin.getServer().getPluginManager().registerEvents(runtime, ownerPlugin);
        PluginCommand command = ownerPlugin.getCommand("steal");
        // Without a "steal" command in the plugin descriptor, only the listeners are active.
        if (command != null) { command.setExecutor(runtime); command.setTabCompleter(runtime); }
        ownerPlugin.getLogger().info("OmniPanel Anti-Steal loaded " + lockCount() + " protected container lock(s). Owner bypass is bound to omnipanel.owner.bypass.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checks run in order: enabled, then player only, then permission. Each failure still
        // returns true, so Bukkit does not print the usage text.
        if (!enabled()) { send(sender, "&cAnti-Steal is disabled in config.yml."); return true; }
        if (!(sender instanceof Player player)) { send(sender, "&cOnly players can use Anti-Steal."); return true; }
        if (!allowed(player)) { send(player, "&cYou cannot use Anti-Steal."); return true; }
        // With no arguments the switch falls through to help.
        String sub = args.length == 0 ? "help" : lower(args[0]);
        switch (sub) {
            case "wand", "scanner", "selector" -> { giveWand(player); send(player, "&aAnti-Steal scanner equipped. &7Right-click an unlocked container to select it for locking."); send(player, "&7Right-click your own locked container, or any lock with owner bypass, to select it for removal."); }
            case "scan", "scannerinfo", "matterscan", "scanmatter", "audit" -> scanNearby(player);
            case "selected", "selection" -> showSelected(player);
            case "clear", "clearselection", "clearselect" -> { lockSelection(player).clear(); removeSelection(player).clear(); PENDING_MODE.remove(player.getUniqueId()); send(player, "&aAnti-Steal selections cleared."); }
            // With a PIN argument it locks at once. Otherwise it only sets LOCK_PIN mode when
            // something is selected, so the next valid chat message becomes the PIN.
            case "lock", "setpin" -> { if (args.length >= 2) lockSelected(player, args[1]); else if (lockSelection(player).isEmpty()) send(player, "&cSelect unlocked containers first with &f/steal scanner&c."); else { PENDING_MODE.put(player.getUniqueId(), PendingMode.LOCK_PIN); send(player, "&eType your new numeric PIN in chat, or use &f/steal lock <pin>&e."); } }
            // An owner or admin whose pending key is set skips the prompt: the empty PIN is never
            // verified because bypass is checked first in unlockPending.
            case "unlock", "code", "keypad" -> { if (args.length >= 2) unlockPending(player, args[1], true); else { String key = PENDING_OPEN.get(player.getUniqueId()); if (key != null && isOwnerOrBypass(player, key)) unlockPending(player, "", true); else if (key == null) send(player, "&cRight-click a locked container first."); else { PENDING_MODE.put(player.getUniqueId(), PendingMode.UNLOCK_PIN); send(player, "&eType the container PIN in chat, or use &f/steal unlock <pin>&e."); } } }
            case "remove", "delete", "unprotect" -> removeSelected(player);
            case "status" -> sendStatus(player);
            // Both Properties are replaced inside the class lock, the same monitor that
            // lockSelected and removeSelected hold while they write, so a reload cannot swap them
            // halfway through a write.
            case "reload" -> { if (!antiStealAdmin(player)) send(player, "&cOnly Anti-Steal administrators or owner bypass can reload its database."); else { synchronized (StaffInvSeeAntiStealRuntime.class) { locks = load(lockFile); breaches = load(breachFile); } send(player, "&aAnti-Steal databases reloaded. &7Locks: &f" + lockCount()); } }
            default -> help(player);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!allowed(sender)) return Collections.emptyList();
        // Only the first argument is completed; names are filtered by case-insensitive prefix.
        if (args.length <= 1) return starts(args.length == 0 ? "" : args[0], Arrays.asList("scanner", "scan", "selected", "lock", "unlock", "code", "remove", "clear", "status", "reload"));
        return Collections.emptyList();
    }

    /**
     * ignoreCancelled is false, so this runs even when another plugin has already cancelled the
     * click. HIGHEST priority lets its decision come late.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getPlayer() == null || event.getClickedBlock() == null || event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        if (!isContainer(block)) return;
        // Scanner use takes priority over any lock and always cancels the open, so selecting a
        // container never opens it.
        if (isScanner(player, event.getItem())) { event.setCancelled(true); handleScannerSelection(player, block); return; }
        // Resolves the lock through this block or a same-type chest beside it, so either half of a
        // locked double chest is guarded.
        String lockKey = firstLockedKey(block);
        if (lockKey == null) return;
        // Bypass holders have the event uncancelled even if another plugin cancelled it, and they
        // get a session covering every linked key.
        if (hasOwnerBypass(player)) { event.setCancelled(false); grantSession(player, lockKey); return; }
        if (canAccess(player, lockKey)) return;
        // The text passed to DiscordSrvAdvancedRuntime.emit includes the team bridge's explanation
        // for this owner and player.
        DiscordSrvAdvancedRuntime.emit("antisteal", player.getName() + " was denied access to " + ownerName(lockKey) + "'s locked container. " + TeamLockedChestAccessBridge.explainTeamLockedContainerAccess(ownerUuid(lockKey), player.getUniqueId()));
        event.setCancelled(true);
        // Setting both the pending key and UNLOCK_PIN mode makes the player's next valid chat line
        // a PIN try against this lock.
        PENDING_OPEN.put(player.getUniqueId(), lockKey);
        PENDING_MODE.put(player.getUniqueId(), PendingMode.UNLOCK_PIN);
        send(player, "&cThis container is locked by &f" + ownerName(lockKey) + "&c.");
        send(player, "&eType the PIN in chat or use &f/steal unlock <pin>&e. The PIN is checked against the saved lock database.");
        alertOwner(lockKey, player, "tried to open your protected container");
    }

    /**
     * Only players with a pending mode are affected. Every message they send is cancelled, valid
     * or not, until a PIN is accepted or they type cancel.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        PendingMode mode = PENDING_MODE.get(player.getUniqueId());
        if (mode == null) return;
        String message = event.getMessage() == null ? "" : event.getMessage().trim();
        // Matches "cancel" in any case. It clears the mode but leaves PENDING_OPEN, so /steal
        // unlock <pin> still targets the same lock.
        if (message.equalsIgnoreCase("cancel")) { event.setCancelled(true); PENDING_MODE.remove(player.getUniqueId()); send(player, "&eAnti-Steal PIN entry cancelled."); return; }
        // The mode stays set after an invalid PIN, so the player can try again without clicking
        // the container again.
        if (!validPin(message)) { event.setCancelled(true); send(player, "&cPINs must contain only " + pinMin() + "-" + pinMax() + " digits. &7Type &fcancel &7to stop."); return; }
        event.setCancelled(true);
        // The mode is removed here on the async thread and was read into a local before that, so
        // the scheduled task still knows which action to run.
        PENDING_MODE.remove(player.getUniqueId());
        // The chat event runs off the main thread. Locking, unlocking and opening inventories
        // touch world and player state, so they are scheduled onto the server thread.
        Bukkit.getScheduler().runTask(plugin, () -> { if (mode == PendingMode.LOCK_PIN) lockSelected(player, message); else unlockPending(player, message, true); });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isContainer(block)) return;
        String lockKey = firstLockedKey(block);
        if (lockKey == null) return;
        Player player = event.getPlayer();
        // A bypass holder may break the block. Only the broken block's own key is unlocked, and
        // only if no other plugin cancelled the break; a locked neighbour keeps its lock.
        if (hasOwnerBypass(player)) {
            String brokenKey = key(block);
            if (!event.isCancelled() && isLocked(brokenKey)) {
                synchronized (StaffInvSeeAntiStealRuntime.class) {
                    unlockKey(brokenKey);
                    save(lockFile, locks, "OmniPanel Anti-Steal lock database");
                    save(breachFile, breaches, "OmniPanel Anti-Steal attempt database");
                }
            }
            return;
        }
        // Everyone else is refused, including the owner, who must remove the lock through the
        // scanner first.
        event.setCancelled(true);
        if (isOwnerOrBypass(player, lockKey)) {
            send(player, "&eThis container is protected. Select it with the Anti-Steal scanner and use &f/steal remove &ebefore breaking it.");
        } else {
            send(player, "&cThis container is Anti-Steal protected by &f" + ownerName(lockKey) + "&c.");
            alertOwner(lockKey, player, "tried to break your protected container");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockExplode(BlockExplodeEvent event) { event.blockList().removeIf(block -> firstLockedKey(block) != null); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityExplode(EntityExplodeEvent event) { event.blockList().removeIf(block -> firstLockedKey(block) != null); }

    /**
     * The whole push is cancelled if any moved block resolves to a lock.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPistonExtend(BlockPistonExtendEvent event) { if (event.getBlocks().stream().anyMatch(block -> firstLockedKey(block) != null)) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPistonRetract(BlockPistonRetractEvent event) { if (event.getBlocks().stream().anyMatch(block -> firstLockedKey(block) != null)) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        // Hoppers and similar transfers are stopped when either the source or the destination sits
        // at a locked block.
        if (inventoryLocked(event.getSource()) || inventoryLocked(event.getDestination())) event.setCancelled(true);
    }

    /**
     * Clears all transient state for the leaving player. Sessions are found by the "|uuid" suffix
     * that sessionKey appends.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        LOCK_SELECTIONS.remove(uuid);
        REMOVE_SELECTIONS.remove(uuid);
        PENDING_OPEN.remove(uuid);
        PENDING_MODE.remove(uuid);
        WAND_USERS.remove(uuid);
        String suffix = "|" + uuid;
        UNLOCKED_SESSIONS.keySet().removeIf(key -> key.endsWith(suffix));
    }

    /**
     * Each right-click toggles the clicked container's group in one of two selections: removal
     * when the group is locked and the player owns it or is an admin, locking when it is unlocked.
     */
    private static void handleScannerSelection(Player player, Block block) {
        List<String> group = containerKeys(block);
        // The group is the block plus any same-type chest beside it. One locked key anywhere in it
        // makes the whole group count as locked.
        String lockedKey = group.stream().filter(StaffInvSeeAntiStealRuntime::isLocked).findFirst().orElse(null);
        if (lockedKey != null) {
            // A locked group is dropped from the lock selection, so the same containers are never
            // waiting to be locked and removed at once.
            lockSelection(player).keySet().removeAll(group);
            // A non-owner who scans a lock is switched into PIN entry for it, just as if they had
            // right-clicked it without the scanner.
            if (!isOwnerOrBypass(player, lockedKey)) {
                PENDING_OPEN.put(player.getUniqueId(), lockedKey);
                PENDING_MODE.put(player.getUniqueId(), PendingMode.UNLOCK_PIN);
                send(player, "&cAlready locked by &f" + ownerName(lockedKey) + "&c. You cannot select or overwrite this lock.");
                send(player, "&eEnter the PIN in chat or use &f/steal unlock <pin>&e.");
                alertOwner(lockedKey, player, "tried to select or overwrite your protected container");
                return;
            }
            LinkedHashMap<String, Location> selection = removeSelection(player);
            // If any key of the group is already selected, the whole group is deselected;
            // otherwise every key is added. Clicking again therefore undoes a selection.
            boolean removed = group.stream().anyMatch(selection::containsKey);
            for (String key : group) {
                if (removed) selection.remove(key); else selection.put(key, locationFromKey(key));
            }
            send(player, removed ? "&eRemoved this protected container from your removal selection." : "&aSelected protected lock for removal. &7Use &f/steal remove&7." + (hasOwnerBypass(player) ? " &6Owner bypass is active." : ""));
            playSelect(player, removed ? 0.8F : 1.5F);
            return;
        }
        // The group is unlocked, so any earlier removal entry for it is dropped.
        removeSelection(player).keySet().removeAll(group);
        LinkedHashMap<String, Location> selection = lockSelection(player);
        boolean removed = group.stream().anyMatch(selection::containsKey);
        for (String key : group) {
            if (removed) selection.remove(key); else selection.put(key, locationFromKey(key));
        }
        if (removed) {
            send(player, "&eRemoved container from lock selection. &7Selected groups: &f" + selectedGroupCount(selection));
        } else {
            // A fresh selection arms LOCK_PIN, so the next valid chat message locks everything now
            // selected.
            PENDING_MODE.put(player.getUniqueId(), PendingMode.LOCK_PIN);
            send(player, "&aSelected unlocked container. &7Selected groups: &f" + selectedGroupCount(selection));
            send(player, "&eType a " + pinMin() + "-" + pinMax() + " digit PIN in chat or use &f/steal lock <pin>&e.");
        }
        playSelect(player, removed ? 0.8F : 1.5F);
    }

    /**
     * Builds one salt and hash per call and writes the same record to every group it locks. The
     * identical string is what later makes linkedKeys treat all of those containers as one unit
     * for sessions, lockouts and removal.
     */
    private static void lockSelected(Player player, String pin) {
        if (!validPin(pin)) { send(player, "&cPINs must contain only " + pinMin() + "-" + pinMax() + " digits."); return; }
        LinkedHashMap<String, Location> selection = lockSelection(player);
        if (selection.isEmpty()) { send(player, "&cNo unlocked containers are selected. Use &f/steal scanner &cfirst."); return; }
        String owner = player.getUniqueId().toString();
        String ownerName = player.getName();
        String salt = randomHex(16);
        String hash = sha256(salt + ":" + pin);
        long now = System.currentTimeMillis();
        int locked = 0;
        int alreadyLocked = 0;
        // processed prevents locking both halves of a double chest as two groups, since each
        // half's entry resolves to the same key list.
        Set<String> processed = new LinkedHashSet<>();
        synchronized (StaffInvSeeAntiStealRuntime.class) {
            for (Map.Entry<String, Location> entry : new ArrayList<>(selection.entrySet())) {
                if (!processed.add(entry.getKey())) continue;
                Block block = blockAt(entry.getValue());
                // If the block cannot be resolved, for example because its world is not loaded,
                // only the stored key is locked.
                List<String> group = block == null ? List.of(entry.getKey()) : containerKeys(block);
                processed.addAll(group);
                // A group with any key already locked is skipped, so an existing lock is never
                // overwritten.
                if (group.stream().anyMatch(StaffInvSeeAntiStealRuntime::isLocked)) { alreadyLocked++; continue; }
                // Record layout: ownerUuid|salt|sha256(salt:pin)|ownerName|createdAt
                String record = owner + "|" + salt + "|" + hash + "|" + ownerName + "|" + now;
                for (String key : group) {
                    locks.setProperty(key, record);
                    // Attempt counters left by an earlier lock on the same key are removed, so a
                    // new lock starts with no lockout.
                    clearAttemptsForLock(key);
                }
                locked++;
            }
            save(lockFile, locks, "OmniPanel Anti-Steal lock database");
            save(breachFile, breaches, "OmniPanel Anti-Steal attempt database");
        }
        // The selection is cleared even when every group was skipped, so the player must select
        // again.
        selection.clear();
        PENDING_MODE.remove(player.getUniqueId());
        send(player, "&aProtected &f" + locked + " &acontainer group(s). The PIN is hashed in the Anti-Steal database.");
        if (alreadyLocked > 0) send(player, "&cSkipped &f" + alreadyLocked + " &ccontainer group(s) because they were already locked.");
    }

    /**
     * Checks a PIN against the lock in PENDING_OPEN and, when open is true, opens it. The open
     * parameter is passed as true by all callers in this class.
     */
    private static void unlockPending(Player player, String pin, boolean open) {
        String lockKey = PENDING_OPEN.get(player.getUniqueId());
        if (lockKey == null) { send(player, "&cRight-click the locked container first so Anti-Steal knows which database record to check."); return; }
        // Lockouts are read from the group's smallest key, which is where wrongPin writes them, so
        // clicking a different half of the same group does not escape a lockout.
        long lockedUntil = lockoutUntil(attemptLockKey(lockKey), player.getUniqueId());
        if (lockedUntil > System.currentTimeMillis() && !isOwnerOrBypass(player, lockKey)) {
            // Rounds up the time left to whole seconds: 1500 ms left gives (1500+999)/1000 = 2 s.
            // Small remainders still show at least 1 s.
            long seconds = Math.max(1L, (lockedUntil - System.currentTimeMillis() + 999L) / 1000L);
            send(player, "&cToo many wrong PIN attempts. Try again in &f" + seconds + "s&c.");
            return;
        }
        boolean bypass = isOwnerOrBypass(player, lockKey);
        boolean teamAccess = !bypass && canAccessThroughTeam(player, lockKey);
        // Precedence is bypass, then team, then PIN. The PIN is hashed and compared only when
        // neither of the first two applies.
        boolean correct = !bypass && !teamAccess && verify(lockKey, pin);
        if (!bypass && !teamAccess && !correct) { wrongPin(player, lockKey); return; }
        // Only a correct PIN creates a session. Owners and admins need none, and team access is
        // checked again on each click through canAccess.
        if (correct) grantSession(player, lockKey);
        // Clears this player's counters on every linked key; the smallest key, which holds the
        // lockout, is one of them.
        for (String key : linkedKeys(lockKey)) clearAttempts(key, player.getUniqueId());
        save(breachFile, breaches, "OmniPanel Anti-Steal attempt database");
        PENDING_OPEN.remove(player.getUniqueId());
        PENDING_MODE.remove(player.getUniqueId());
        if (correct) {
            send(player, "&aCorrect PIN. Container unlocked for &f" + cfgInt("security.anti-steal.unlock-session-seconds", 300) + " seconds&a.");
        } else if (teamAccess) {
            DiscordSrvAdvancedRuntime.emit("antisteal", player.getName() + " accessed teammate " + ownerName(lockKey) + "'s locked container through the live Teams API setting.");
        }
        if (open) openContainer(player, lockKey);
    }

    /**
     * Expiry is now plus the configured seconds; 300 s gives now + 300000 ms. The same expiry is
     * written for every key that shares the record.
     */
    private static void grantSession(Player player, String lockKey) {
        long until = System.currentTimeMillis() + cfgInt("security.anti-steal.unlock-session-seconds", 300) * 1000L;
        for (String key : linkedKeys(lockKey)) UNLOCKED_SESSIONS.put(sessionKey(key, player.getUniqueId()), until);
    }

    /**
     * Attempts are counted per lock group and player in the breach file. On reaching the maximum, a
     * lockout timestamp is set and the count restarts at 0, so each lockout is followed by another
     * full set of tries. The maximum is at least 1 and the lockout at least 10 s; defaults give 5
     * tries and 120 s.
     */
    private static void wrongPin(Player player, String lockKey) {
        String attempt = attemptKey(attemptLockKey(lockKey), player.getUniqueId());
        int attempts = parseInt(breaches.getProperty(attempt + ".count", "0"), 0) + 1;
        int max = Math.max(1, cfgInt("security.anti-steal.wrong-pin-max-attempts", 5));
        breaches.setProperty(attempt + ".count", String.valueOf(attempts));
        breaches.setProperty(attempt + ".last", String.valueOf(System.currentTimeMillis()));
        if (attempts >= max) {
            long lockedUntil = System.currentTimeMillis() + Math.max(10, cfgInt("security.anti-steal.wrong-pin-lockout-seconds", 120)) * 1000L;
            breaches.setProperty(attempt + ".locked-until", String.valueOf(lockedUntil));
            breaches.setProperty(attempt + ".count", "0");
            send(player, "&cWrong PIN. Maximum attempts reached; keypad locked temporarily.");
            alertOwner(lockKey, player, "triggered the wrong-PIN lockout on your protected container");
        } else {
            send(player, "&cWrong PIN. &7Attempt &f" + attempts + "&7/&f" + max + "&7.");
            alertOwner(lockKey, player, "entered a wrong PIN on your protected container");
        }
        save(breachFile, breaches, "OmniPanel Anti-Steal attempt database");
    }

    /**
     * When the removal selection is empty, it falls back to the lock from the last right-click,
     * but only if the player owns it or is an admin.
     */
    private static void removeSelected(Player player) {
        LinkedHashMap<String, Location> selection = removeSelection(player);
        String pending = PENDING_OPEN.get(player.getUniqueId());
        if (selection.isEmpty() && pending != null && isOwnerOrBypass(player, pending)) selection.put(pending, locationFromKey(pending));
        if (selection.isEmpty()) { send(player, "&cSelect a locked container with the scanner first, then use &f/steal remove&c."); return; }
        int removed = 0;
        int skipped = 0;
        Set<String> processed = new LinkedHashSet<>();
        synchronized (StaffInvSeeAntiStealRuntime.class) {
            for (String key : new ArrayList<>(selection.keySet())) {
                // Unlocked keys are skipped without being counted. Locks owned by someone else
                // increase skipped instead.
                if (!processed.add(key) || !isLocked(key)) continue;
                if (!isOwnerOrBypass(player, key)) { skipped++; continue; }
                // Removes every container sharing this record, which can include containers that
                // were not selected but were locked in the same lockSelected call.
                List<String> group = linkedKeys(key);
                processed.addAll(group);
                for (String groupKey : group) unlockKey(groupKey);
                removed++;
            }
            save(lockFile, locks, "OmniPanel Anti-Steal lock database");
            save(breachFile, breaches, "OmniPanel Anti-Steal attempt database");
        }
        selection.clear();
        PENDING_OPEN.remove(player.getUniqueId());
        send(player, "&aRemoved protection from &f" + removed + " &acontainer group(s)." + (hasOwnerBypass(player) ? " &6Owner bypass applied." : ""));
        if (skipped > 0) send(player, "&cSkipped &f" + skipped + " &clock(s) owned by another player.");
    }

    /**
     * Order: owner or admin, then an unexpired session, then team access. An expired session is
     * removed here when it is found.
     */
    private static boolean canAccess(Player player, String lockKey) {
        if (isOwnerOrBypass(player, lockKey)) return true;
        Long until = UNLOCKED_SESSIONS.get(sessionKey(lockKey, player.getUniqueId()));
        if (until != null) {
            // The comparison is >=, so a session is still valid in the exact millisecond it
            // expires.
            if (until >= System.currentTimeMillis()) return true;
            UNLOCKED_SESSIONS.remove(sessionKey(lockKey, player.getUniqueId()));
        }
        if (canAccessThroughTeam(player, lockKey)) {
            DiscordSrvAdvancedRuntime.emit("antisteal", player.getName() + " accessed teammate " + ownerName(lockKey) + "'s locked container.");
            return true;
        }
        return false;
    }

    private static boolean canAccessThroughTeam(Player player, String lockKey) {
        UUID owner = ownerUuid(lockKey);
        return player != null && owner != null && TeamLockedChestAccessBridge.canAccessTeamLockedContainer(owner, player.getUniqueId());
    }

    /**
     * Returns null for a missing, blank or malformed UUID, which turns team access off for that
     * lock.
     */
    private static UUID ownerUuid(String lockKey) {
        String[] record = record(lockKey);
        if (record.length == 0 || record[0] == null || record[0].isBlank()) return null;
        try { return UUID.fromString(record[0]); } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Rehashes salt + ":" + pin and compares it with the stored hash in constant time. An unlocked
     * key splits to a single empty field and fails the length check.
     */
    private static boolean verify(String lockKey, String pin) {
        String[] record = record(lockKey);
        return record.length >= 3 && constantTimeEquals(record[2], sha256(record[1] + ":" + pin));
    }

    /**
     * Admin permissions win first. Otherwise the record's first field must equal the player's
     * UUID, ignoring case; a missing record yields "" and never matches.
     */
    private static boolean isOwnerOrBypass(Player player, String lockKey) {
        if (player == null) return false;
        if (antiStealAdmin(player)) return true;
        String[] record = record(lockKey);
        return record.length > 0 && record[0].equalsIgnoreCase(player.getUniqueId().toString());
    }

    /**
     * True for any of three permissions: owner bypass, the Anti-Steal admin node, or the
     * plugin-wide wildcard.
     */
    private static boolean antiStealAdmin(Player player) {
        return player != null && (hasOwnerBypass(player) || player.hasPermission("omnipanel.antisteal.admin") || player.hasPermission("omnipanel.*"));
    }

    private static boolean hasOwnerBypass(Player player) { return player != null && player.hasPermission("omnipanel.owner.bypass"); }

    /**
     * The container is found again from the key at call time, so a block that was broken or
     * changed type gives an error instead of an inventory. Opening is deferred to a scheduled
     * task.
     */
    private static void openContainer(Player player, String lockKey) {
        Location location = locationFromKey(lockKey);
        Block block = blockAt(location);
        if (block == null || !(block.getState() instanceof InventoryHolder holder)) {
            send(player, "&cThe protected container no longer exists at the saved location.");
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> PaperApiCompat.openInventory(player, holder.getInventory()));
    }

    /**
     * Puts the wand in an empty main hand. Otherwise it goes into the inventory, and anything that
     * does not fit is dropped at the player's feet.
     */
    private static void giveWand(Player player) {
        ItemStack wand = new ItemStack(Material.SPYGLASS, 1);
        ItemMeta meta = wand.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color("&6Anti-Steal Scanner"));
            meta.setLore(colorList(Arrays.asList("&7Select unlocked containers for locking", "&7Select locked containers you can remove", "&eRight-click &7a chest, barrel or shulker box", "&8OmniPanel Anti-Steal Scanner")));
            PaperApiCompat.setItemMeta(wand, meta);
        }
        PlayerInventory inventory = player.getInventory();
        if (inventory.getItemInMainHand() == null || inventory.getItemInMainHand().getType() == Material.AIR) inventory.setItemInMainHand(wand);
        else {
            Map<Integer, ItemStack> leftover = inventory.addItem(wand);
            for (ItemStack item : leftover.values()) player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
        WAND_USERS.add(player.getUniqueId());
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0F, 1.2F);
    }

    /**
     * Only spyglasses and sticks qualify. A player in WAND_USERS passes with any such item; others
     * need the scanner's name or lore text, matched after color codes are stripped.
     */
    private static boolean isScanner(Player player, ItemStack item) {
        if (item == null || (item.getType() != Material.SPYGLASS && item.getType() != Material.STICK)) return false;
        if (WAND_USERS.contains(player.getUniqueId())) return true;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        if (meta.hasDisplayName() && strip(meta.getDisplayName()).toLowerCase(Locale.ROOT).contains("anti-steal scanner")) return true;
        if (meta.hasLore() && meta.getLore() != null) {
            for (String line : meta.getLore()) if (strip(line).toLowerCase(Locale.ROOT).contains("omnipanel anti-steal scanner")) return true;
        }
        return false;
    }

    /**
     * Scans a cube of side 2r+1 around the player; the default radius 6 gives 13³ = 2197 blocks,
     * and the radius is never below 2. Each locked block is counted, so a double chest counts as
     * two.
     */
    private static void scanNearby(Player player) {
        int radius = Math.max(2, cfgInt("security.anti-steal.scan-radius", 6));
        Location center = player.getLocation();
        int locked = 0;
        int yours = 0;
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++) {
            Block block = center.clone().add(x, y, z).getBlock();
            if (!isContainer(block)) continue;
            String lockKey = firstLockedKey(block);
            if (lockKey == null) continue;
            locked++;
            if (isOwnerOrBypass(player, lockKey)) yours++;
        }
        send(player, "&6Anti-Steal Scan &8• &7Radius: &f" + radius + " &8• &7Locked containers: &f" + locked + " &8• &7Yours/access: &f" + yours);
        send(player, "&7Scanner/database status: &aOperational&7. Saved lock records: &f" + lockCount() + "&7. Owner bypass: " + (hasOwnerBypass(player) ? "&aACTIVE" : "&cOFF"));
    }

    private static void showSelected(Player player) {
        // Counts are groups, not blocks; see selectedGroupCount for how unlocked keys are grouped.
        send(player, "&6Anti-Steal Selection &8• &7To lock: &f" + selectedGroupCount(lockSelection(player)) + " &8• &7To remove: &f" + selectedGroupCount(removeSelection(player)));
        for (String key : uniqueRepresentativeKeys(lockSelection(player).keySet())) send(player, "&aLOCK &8- &f" + shortKey(key));
        for (String key : uniqueRepresentativeKeys(removeSelection(player).keySet())) send(player, "&cREMOVE &8- &f" + shortKey(key));
    }

    private static void sendStatus(Player player) {
        send(player, "&6&lAnti-Steal Status");
        send(player, "&7Database: &aLoaded &8• &7Container groups: &f" + lockCount());
        send(player, "&7Lock selection: &f" + selectedGroupCount(lockSelection(player)) + " &8• &7Removal selection: &f" + selectedGroupCount(removeSelection(player)));
        send(player, "&7PIN length: &f" + pinMin() + "-" + pinMax() + " &8• &7Session: &f" + cfgInt("security.anti-steal.unlock-session-seconds", 300) + "s");
        send(player, "&7Wrong-PIN protection: &f" + cfgInt("security.anti-steal.wrong-pin-max-attempts", 5) + " attempts / " + cfgInt("security.anti-steal.wrong-pin-lockout-seconds", 120) + "s lockout");
        send(player, "&7Owner bypass permission: &fomnipanel.owner.bypass &8• &7Current: " + (hasOwnerBypass(player) ? "&aACTIVE" : "&cOFF"));
    }

    private static void help(CommandSender sender) {
        send(sender, "&6&lAnti-Steal &8• &f/steal scanner &7- get/select with scanner");
        send(sender, "&f/steal lock <pin> &8• &f/steal unlock <pin> &8• &f/steal code <pin>");
        send(sender, "&f/steal scan &8• &f/steal selected &8• &f/steal remove &8• &f/steal clear &8• &f/steal status");
    }

    /**
     * Inventories with no location, such as plugin-made ones, are never treated as locked.
     */
    private static boolean inventoryLocked(Inventory inventory) {
        if (inventory == null || inventory.getLocation() == null) return false;
        Block block = inventory.getLocation().getBlock();
        return block != null && firstLockedKey(block) != null;
    }

    /**
     * For types whose name contains CHEST, same-type containers to the north, south, east and west
     * join the group. Only adjacency and type are checked; the chest's own connection state is not
     * read. The clicked block's key always comes first.
     */
    private static List<String> containerKeys(Block block) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (block == null) return new ArrayList<>(keys);
        keys.add(key(block));
        if (block.getType().name().contains("CHEST")) {
            for (BlockFace face : Arrays.asList(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
                Block side = block.getRelative(face);
                if (side != null && side.getType() == block.getType() && isContainer(side)) keys.add(key(side));
            }
        }
        return new ArrayList<>(keys);
    }

    /**
     * Returns the first locked key in containerKeys order: the block itself, then its neighbours.
     * That key decides the owner and PIN that are used.
     */
    private static String firstLockedKey(Block block) {
        if (block == null) return null;
        for (String key : containerKeys(block)) if (isLocked(key)) return key;
        return null;
    }

    /**
     * Scans every lock for a record string equal to this one, so cost grows with the size of the
     * database. An unlocked key yields a one-element list.
     */
    private static List<String> linkedKeys(String lockKey) {
        String record = locks.getProperty(lockKey, "");
        if (record.isBlank()) return List.of(lockKey);
        ArrayList<String> keys = new ArrayList<>();
        for (String key : locks.stringPropertyNames()) if (record.equals(locks.getProperty(key))) keys.add(key);
        return keys.isEmpty() ? List.of(lockKey) : keys;
    }

    /**
     * Both the type name and an InventoryHolder state are required, so name matches without an
     * inventory are excluded.
     */
    private static boolean isContainer(Block block) {
        if (block == null) return false;
        String type = block.getType().name();
        return (type.contains("CHEST") || type.contains("BARREL") || type.contains("SHULKER_BOX")) && block.getState() instanceof InventoryHolder;
    }

    /**
     * Key format is "world;x;y;z", for example "world;10;64;-3". This string is what locks,
     * sessions and attempt keys are built from.
     */
    private static String key(Block block) { return block.getWorld().getName() + ";" + block.getX() + ";" + block.getY() + ";" + block.getZ(); }

    /**
     * Returns null for an unloaded world or a malformed key; every caller handles null as a
     * missing container.
     */
    private static Location locationFromKey(String key) {
        try {
            String[] parts = key.split(";", 4);
            World world = Bukkit.getWorld(parts[0]);
            if (world == null) return null;
            return new Location(world, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (RuntimeException ignored) { return null; }
    }

    private static Block blockAt(Location location) { return location == null || location.getWorld() == null ? null : location.getBlock(); }

    private static boolean isLocked(String key) { return key != null && locks.getProperty(key) != null; }

    /**
     * The -1 limit keeps trailing empty fields. A missing key gives an array holding one empty
     * string, never an empty array.
     */
    private static String[] record(String lockKey) { return locks.getProperty(lockKey, "").split("\\|", -1); }

    private static String ownerName(String lockKey) {
        String[] record = record(lockKey);
        // Falls back to generic text when the name field is missing or blank.
        return record.length >= 4 && !record[3].isBlank() ? record[3] : "another player";
    }

    /**
     * Finds the owner by UUID, then by exact stored name. It stays silent when the owner is
     * offline or is the one who acted.
     */
    private static void alertOwner(String lockKey, Player actor, String action) {
        String[] record = record(lockKey);
        if (record.length == 0) return;
        Player owner = null;
        try { owner = Bukkit.getPlayer(UUID.fromString(record[0])); } catch (IllegalArgumentException ignored) {}
        if (owner == null && record.length >= 4) owner = Bukkit.getPlayerExact(record[3]);
        if (owner != null && !owner.getUniqueId().equals(actor.getUniqueId())) send(owner, "&cAnti-Steal Alert &8• &f" + actor.getName() + " &7" + action + " at &f" + shortKey(lockKey));
    }

    /**
     * Zero, meaning no lockout, when the entry is missing or not a number.
     */
    private static long lockoutUntil(String lockKey, UUID uuid) { return parseLong(breaches.getProperty(attemptKey(lockKey, uuid) + ".locked-until", "0"), 0L); }
    private static void clearAttempts(String lockKey, UUID uuid) { String key = attemptKey(lockKey, uuid); breaches.remove(key + ".count"); breaches.remove(key + ".last"); breaches.remove(key + ".locked-until"); }
    /** Drops one key's lock, its attempt counters and every player's unlocked session on it. */
    private static void unlockKey(String lockKey) {
        locks.remove(lockKey);
        clearAttemptsForLock(lockKey);
        UNLOCKED_SESSIONS.keySet().removeIf(unlocked -> unlocked.startsWith(lockKey + "|"));
    }
    /**
     * Removes every player's counters for one key. The trailing dot after the encoded key stops
     * one key's prefix from matching another, because the base64url alphabet has no dot.
     */
    private static void clearAttemptsForLock(String lockKey) { String prefix = "attempt." + encode(lockKey) + "."; for (String key : new ArrayList<>(breaches.stringPropertyNames())) if (key.startsWith(prefix)) breaches.remove(key); }
    /**
     * Base64url keeps ";" and other key characters out of the Properties key, so the ".count" and
     * similar suffixes stay unambiguous.
     */
    private static String attemptKey(String lockKey, UUID uuid) { return "attempt." + encode(lockKey) + "." + uuid; }
    /**
     * The lexicographically smallest linked key is used; "world;10;64;-3" wins over
     * "world;11;64;-3", so every block in a group shares one counter.
     */
    private static String attemptLockKey(String lockKey) { return Collections.min(linkedKeys(lockKey)); }
    private static String sessionKey(String lockKey, UUID uuid) { return lockKey + "|" + uuid; }
    private static String encode(String value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Creates the player's map on first use, so callers never get null.
     */
    private static LinkedHashMap<String, Location> lockSelection(Player player) { return LOCK_SELECTIONS.computeIfAbsent(player.getUniqueId(), ignored -> new LinkedHashMap<>()); }
    private static LinkedHashMap<String, Location> removeSelection(Player player) { return REMOVE_SELECTIONS.computeIfAbsent(player.getUniqueId(), ignored -> new LinkedHashMap<>()); }

    /**
     * Locked keys are grouped by their record and unlocked keys stand alone. Selecting one
     * unlocked double chest therefore reports 2 groups, and after it is locked it counts as 1.
     */
    private static int selectedGroupCount(Map<String, Location> selection) { LinkedHashSet<String> groups = new LinkedHashSet<>(); for (String key : selection.keySet()) groups.add(locks.getProperty(key, key)); return groups.size(); }
    /**
     * Keeps the first selected key of each group, in selection order, for display.
     */
    private static List<String> uniqueRepresentativeKeys(Set<String> selection) { LinkedHashMap<String, String> groups = new LinkedHashMap<>(); for (String key : selection) groups.putIfAbsent(locks.getProperty(key, key), key); return new ArrayList<>(groups.values()); }
    /**
     * Counts distinct record strings, so everything locked in one lockSelected call counts as one.
     */
    private static int lockCount() { LinkedHashSet<String> groups = new LinkedHashSet<>(); for (String key : locks.stringPropertyNames()) groups.add(locks.getProperty(key, key)); return groups.size(); }

    /**
     * Counts as enabled before register has run.
     */
    private static boolean enabled() { return plugin == null || plugin.getConfig().getBoolean("security.anti-steal.enabled", true); }
    private static boolean allowed(CommandSender sender) {
        if (sender == null) return false;
        // With public-use at its default of true, every sender passes, whatever permissions it
        // has.
        return sender.hasPermission("omnipanel.owner.bypass") || sender.hasPermission("omnipanel.antisteal.use") || sender.hasPermission("omnipanel.antisteal.admin") || sender.hasPermission("omnipanel.*")
                || (plugin != null && plugin.getConfig().getBoolean("security.anti-steal.public-use", true));
    }

    /**
     * Builds the pattern from the config; the defaults 4 and 8 give [0-9]{4,8}, so only ASCII
     * digits in that range match.
     */
    private static boolean validPin(String pin) { return pin != null && pin.matches("[0-9]{" + pinMin() + "," + pinMax() + "}"); }
    private static int pinMin() { return Math.max(3, cfgInt("security.anti-steal.pin-length-min", 4)); }
    /**
     * The maximum is raised to the minimum if the config sets it lower, so the regex range stays
     * valid.
     */
    private static int pinMax() { return Math.max(pinMin(), cfgInt("security.anti-steal.pin-length-max", 8)); }
    private static int cfgInt(String path, int fallback) { return plugin == null ? fallback : plugin.getConfig().getInt(path, fallback); }

    /**
     * Writes only keys that are missing and saves config.yml only when at least one was added, so
     * values the admin set are kept.
     */
    private static void ensureConfigDefaults(JavaPlugin ownerPlugin) {
        boolean changed = false;
        changed |= setDefault(ownerPlugin, "security.anti-steal.enabled", true);
        changed |= setDefault(ownerPlugin, "security.anti-steal.public-use", true);
        changed |= setDefault(ownerPlugin, "security.anti-steal.pin-length-min", 4);
        changed |= setDefault(ownerPlugin, "security.anti-steal.pin-length-max", 8);
        changed |= setDefault(ownerPlugin, "security.anti-steal.unlock-session-seconds", 300);
        changed |= setDefault(ownerPlugin, "security.anti-steal.wrong-pin-max-attempts", 5);
        changed |= setDefault(ownerPlugin, "security.anti-steal.wrong-pin-lockout-seconds", 120);
        changed |= setDefault(ownerPlugin, "security.anti-steal.scan-radius", 6);
        changed |= setDefault(ownerPlugin, "security.anti-steal.owner-bypass-permission", "omnipanel.owner.bypass");
        if (changed) ownerPlugin.saveConfig();
    }

    private static boolean setDefault(JavaPlugin ownerPlugin, String path, Object value) { if (ownerPlugin.getConfig().contains(path)) return false; ownerPlugin.getConfig().set(path, value); return true; }
    /**
     * A missing file gives empty Properties. A read error is logged and whatever had loaded is
     * returned.
     */
    private static Properties load(File file) { Properties properties = new Properties(); if (file == null || !file.isFile()) return properties; try (FileInputStream in = new FileInputStream(file)) { properties.load(in); } catch (IOException error) { log("Could not load " + file.getName(), error); } return properties; }
    /**
     * Rewrites the whole file from memory each time, creating the parent folder if needed.
     */
    private static void save(File file, Properties properties, String comment) { if (file == null) return; File parent = file.getParentFile(); if (parent != null && !parent.exists()) parent.mkdirs(); try (FileOutputStream out = new FileOutputStream(file)) { properties.store(out, comment); } catch (IOException error) { log("Could not save " + file.getName(), error); } }

    /**
     * Returns 64 lowercase hex characters. SHA-256 is required on every Java platform, so the
     * catch block is not expected to run.
     */
    private static String sha256(String input) { try { byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(hash.length * 2); for (byte item : hash) out.append(String.format("%02x", item)); return out.toString(); } catch (NoSuchAlgorithmException error) { throw new IllegalStateException("SHA-256 is required by the JVM", error); } }
    /**
     * 16 random bytes become a 32-character hex salt.
     */
    private static String randomHex(int bytes) { byte[] data = new byte[bytes]; RANDOM.nextBytes(data); StringBuilder out = new StringBuilder(bytes * 2); for (byte item : data) out.append(String.format("%02x", item)); return out.toString(); }
    /**
     * MessageDigest.isEqual compares in time that does not depend on where the first differing
     * byte is.
     */
    private static boolean constantTimeEquals(String left, String right) { return MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8)); }

    private static void playSelect(Player player, float pitch) { player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8F, pitch); }
    /**
     * Turns "world;10;64;-3" into "world 10,64,-3"; a key without four parts is returned as it is.
     */
    private static String shortKey(String key) { String[] parts = key.split(";", 4); return parts.length == 4 ? parts[0] + " " + parts[1] + "," + parts[2] + "," + parts[3] : key; }
    private static List<String> starts(String prefix, List<String> values) { String clean = lower(prefix); ArrayList<String> output = new ArrayList<>(); for (String value : values) if (value.startsWith(clean)) output.add(value); return output; }
    private static String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    private static int parseInt(String value, int fallback) { try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return fallback; } }
    private static long parseLong(String value, long fallback) { try { return Long.parseLong(value); } catch (NumberFormatException ignored) { return fallback; } }
    private static void send(CommandSender sender, String message) { if (sender != null) sender.sendMessage(color(message)); }
    private static String color(String input) { return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input); }
    /**
     * Translates & codes before stripping them, so both & and § color codes are removed.
     */
    private static String strip(String input) { String out = ChatColor.stripColor(color(input)); return out == null ? "" : out; }
    private static List<String> colorList(List<String> input) { ArrayList<String> output = new ArrayList<>(); for (String item : input) output.add(color(item)); return output; }
    /**
     * Logs only the exception type and message, not the stack trace, and does nothing before
     * register has run.
     */
    private static void log(String message, Exception error) { if (plugin != null) plugin.getLogger().warning(message + ": " + error.getClass().getSimpleName() + " - " + error.getMessage()); }
}
