/*
 * Runs the lobby-item, region-restriction, warp and rank-visual behaviour as a Bukkit listener
 * that reaches every server API through reflection. install sets the shared plugin reference,
 * fills config defaults, registers one listener instance and starts two repeating timers.
 * Movement, teleports, joins and timer ticks all lead into syncLobbyState and
 * syncElytraRestriction. These resolve the region at a location from region property files, then
 * either snapshot the real inventory and hand out lobby items, or restore that snapshot.
 * Per-player state lives in static concurrent maps keyed by UUID and in properties files under the
 * data folder, and each event handler catches every Throwable so a failure ends only that event.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * The instance exists only to be registered as the event listener. Nearly all state is static, so
 * the handlers, the scheduled lambdas, the timers and the public static warp API all read and
 * write the same maps.
 */
public final class RuntimeHardfix251 implements Listener {
    /**
     * Per-instance copy of the plugin passed to region helpers such as effectiveLobbyRegion.
     * Config, scheduling and data-folder lookups use the static plugin field instead.
     */
    private final Object pluginRef;
    private RuntimeHardfix251(Object plugin){ this.pluginRef = plugin; }

    /**
     * Region name each player is currently treated as being inside for lobby items. A present
     * entry together with a saved snapshot keeps the inventory lock on. It is removed on restore
     * and on quit.
     */
    private static final Map<UUID,String> LOBBY_REGION = new ConcurrentHashMap<>();
    /**
     * Epoch millis until which a player's PvP opt-in lasts. pvpReady removes an entry lazily once
     * it has expired.
     */
    private static final Map<UUID,Long> LOBBY_PVP_READY = new ConcurrentHashMap<>();
    /**
     * Epoch millis until which a new countdown is refused. The armor countdown sets it seconds+2
     * seconds ahead, so the default 5 gives now+7000.
     */
    private static final Map<UUID,Long> COUNTDOWN_LOCK = new ConcurrentHashMap<>();
    /**
     * Time a visual refresh was last scheduled per player. stableVisualLater drops requests that
     * come less than 650 ms later.
     */
    private static final Map<UUID,Long> LAST_VISUAL = new ConcurrentHashMap<>();
    /**
     * Last display name and tab name applied per player. They let stableVisual skip the reflective
     * setter when nothing changed.
     */
    private static final Map<UUID,String> LAST_VISUAL_NAME = new ConcurrentHashMap<>();
    private static final Map<UUID,String> LAST_TAB_NAME = new ConcurrentHashMap<>();
    /**
     * One cached LobbyLookup per player. resolveLobbyLookup reuses it only for the same block and
     * within LOBBY_LOOKUP_CACHE_MILLIS of its creation.
     */
    private static final Map<UUID,LobbyLookup> LOBBY_LOOKUP_CACHE = new ConcurrentHashMap<>();
    /**
     * Time onMove last let a full lobby and elytra check run. It is compared against
     * LOBBY_MOVE_CHECK_MILLIS and a 1500 ms same-block window.
     */
    private static final Map<UUID,Long> LAST_LOBBY_MOVE_CHECK = new ConcurrentHashMap<>();
    private static final long LOBBY_LOOKUP_CACHE_MILLIS = 1500L;
    private static final long LOBBY_MOVE_CHECK_MILLIS = 250L;

    /**
     * Presence of a key means the temporary lobby armor is on. The stored activation time is never
     * read back; only containsKey matters.
     */
    private static final Map<UUID,Long> LOBBY_ARMOR_ACTIVE = new ConcurrentHashMap<>();
    /**
     * Last restriction message time per player. throttledRegionMessage uses it to enforce the
     * message cooldown.
     */
    private static final Map<UUID,Long> LAST_REGION_RESTRICT_MESSAGE = new ConcurrentHashMap<>();
    /**
     * Menu slot to warp-name mapping from the menu each player last opened. The click handler
     * resolves the raw slot through it, so the mapping has to match what is on screen.
     */
    private static final Map<UUID,Map<Integer,String>> WARP_MENU_SLOTS = new ConcurrentHashMap<>();
    /**
     * Shared plugin reference set by install. Until it is set, config readers fall back to their
     * defaults and dataFolder falls back to a fixed relative path.
     */
    private static Object plugin;

    /**
     * The static plugin must be assigned first, because configBoolean, dataFolder and runLater
     * used by the later steps all read it. Each step has its own try, so a failure in one still
     * lets the rest run.
     */
    public static void install(Object pluginObj){
        plugin = pluginObj;
        // Defaults are written before the timers start, so installLobbyWatchTimer already sees a
        // filled-in watch-period-ticks value.
        try { ensureDefaults(pluginObj); } catch (Throwable ignored) { }
        try { registerEvents(pluginObj, new RuntimeHardfix251(pluginObj)); } catch (Throwable ex) { warn(pluginObj, "v25.1 listener register failed: " + ex); }
        try { installStableVisualTimer(pluginObj); } catch (Throwable ex) { warn(pluginObj, "v25.1 visual timer failed: " + ex); }
        try { installLobbyWatchTimer(pluginObj); } catch (Throwable ex) { warn(pluginObj, "v18.5.276 lobby watch timer failed: " + ex); }
        // Rewrites alias flag keys in the flag files at startup, so later lookups mostly meet
        // canonical names.
        try { cleanupDuplicateSafeFlags(pluginObj); cleanupDuplicateRegionFlags(pluginObj); } catch (Throwable ignored) { }
    }

    /**
     * Registered with ignoreCancelled=false, so it also runs for moves that other listeners
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event){
        try {
            Object player = call(event,"getPlayer");
            if (player == null) return;
            Object to = call(event,"getTo");
            Object from = safeCall(event,"getFrom");

            // Throttle. A move inside the same block is skipped when there is no earlier check or
            // the last one is under 1500 ms old. Any other move is skipped if the last check is
            // under 250 ms old. Example: a block change 100 ms after a check is skipped, one after
            // 300 ms runs, and idling in one block re-checks once 1500 ms have passed.
            UUID id = uuid(player);
            if (id != null) {
                long now = System.currentTimeMillis();
                Long lastCheck = LAST_LOBBY_MOVE_CHECK.get(id);
                if (sameBlock(from,to) && (lastCheck == null || now - lastCheck < 1500L)) return;
                if (lastCheck != null && now - lastCheck < LOBBY_MOVE_CHECK_MILLIS) return;
                // The check time is recorded before the sync runs, so a failing sync still counts
                // toward the throttle.
                LAST_LOBBY_MOVE_CHECK.put(id, now);
            }

            // Lobby state is synced first, so the armor check below sees whether the inventory is
            // locked after any entry or exit.
            syncLobbyState(player,to,true);
            syncElytraRestriction(player,to,true);
            autoDisableArmorIfNotHoldingSword(player);
            // Visual refresh runs two ticks later through the 650 ms throttle in
            // stableVisualLater.
            stableVisualLater(player,2L);
        } catch (Throwable ignored) { }
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onTeleport(PlayerTeleportEvent event){
        try {
            Object player=call(event,"getPlayer"); Object to=call(event,"getTo");
            // Deferred by two ticks so the inventory swap and elytra handling happen after the
            // teleport is applied. The target location captured now is still used, not the
            // player's location at that later tick.
            runLater(plugin,()->{ syncLobbyState(player,to,true); syncElytraRestriction(player,to,true); stableVisualLater(player,2L); },2L);
        } catch (Throwable ignored) { }
    }

    /**
     * Warp commands are cancelled here and run directly, so no registered /warp command handles
     * them. MONITOR priority means this runs after every other listener.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event){
        try {
            // The lowercase copy is only used for matching. Arguments come from the trimmed
            // original, and cleanWarpName lowercases names later.
            Object player=call(event,"getPlayer"); String msg=String.valueOf(call(event,"getMessage")).trim(); String low=msg.toLowerCase(Locale.ROOT);
            // Matches the bare word or the word followed by a space, so "/warpzone" and "/warps2"
            // do not match.
            if (low.equals("/warps") || low.startsWith("/warps ") || low.equals("/warp") || low.startsWith("/warp ")) {
                cancel(event);
                // Example: "/warp access spawn add Player1" splits to label "warp" and args
                // ["access","spawn","add","Player1"]. A bare "/warp" yields an empty args array,
                // which opens the menu.
                String[] split=msg.split("\\s+");
                String[] args=split.length<=1?new String[0]:Arrays.copyOfRange(split,1,split.length);
                String label=split[0].startsWith("/")?split[0].substring(1):split[0];
                handleWarpCommand(pluginRef,player,label,args);
                return;
            }
            // These are plain prefix matches, so any command starting with these words triggers
            // two re-syncs. They run 5 and 20 ticks later from the player's location at that
            // moment, covering commands that teleport after a delay.
            if(low.startsWith("/lobby") || low.startsWith("/spawn") || low.startsWith("/rtp")){
                runLater(plugin,()->{ Object p=safeCall(player,"getLocation"); syncLobbyState(player,p,true); syncElytraRestriction(player,p,true); },5L);
                runLater(plugin,()->{ Object p=safeCall(player,"getLocation"); syncLobbyState(player,p,true); syncElytraRestriction(player,p,true); },20L);
            }
        } catch(Throwable ignored){}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event){
        try {
            // getClickedBlock is wrapped separately, so a failure there still lets the item checks
            // run with block null.
            Object player=call(event,"getPlayer"); Object item=call(event,"getItem"); Object block=null; try{ block=call(event,"getClickedBlock"); }catch(Throwable ignored){}
            // Container locks are checked before the item logic and also apply when the hand is
            // empty.
            if(player!=null && block!=null) hardenLockInteract(event,player,block,item);
            if(player==null || item==null) return; Object loc=call(player,"getLocation");
            // A true result means the event was cancelled for a firework or elytra restriction, so
            // no lobby item action follows.
            if (handleRegionItemRestriction(event,player,loc,item)) return;
            // Lobby items only react when the lobby lock is active and the action is a right
            // click. isRightClick treats an unreadable action as a right click.
            if(!isLobbyInventoryLocked(player)) return; if(!isRightClick(event)) return;
            String mat=material(item); String name=strip(displayName(item)).toLowerCase(Locale.ROOT);
            boolean lobbyItem=isLobbyItem(item);
            // Order matters. The sword is tested first, then guide and warps, and RTP last.
            // isRtpLobbyItem also accepts COMPASS and ENDER_PEARL materials, which the warps item
            // may be made of, so it has to come after the warps test.
            if(isLobbySwordItem(item,mat,name,lobbyItem)){ cancel(event); toggleLobbyArmorCountdown(player, effectiveLobbyRegion(pluginRef,loc)); return; }
            if(isGuideLobbyItem(mat,name,lobbyItem)){ cancel(event); handleLobbyGuideItem(player); return; }
            if(isWarpLobbyItem(mat,name,lobbyItem)){ cancel(event); openWarpsMenu(player,0); return; }
            if(!isRtpLobbyItem(mat,name,lobbyItem)) return;

            cancel(event);
            msg(player,color("&aOpening RTP menu..."));
            // A blank configured command falls back to "rtp", and a leading slash is stripped
            // because performCommand takes the command without it.
            String cmd=configString("lobby-items.items.rtp-block.command","rtp");
            if(cmd==null || cmd.isBlank()) cmd="rtp";
            if(cmd.startsWith("/")) cmd=cmd.substring(1);
            // If performCommand cannot be called, the command is sent through the server
            // dispatcher with the player as sender.
            try { call(player,"performCommand",cmd); } catch(Throwable ex){ dispatch(player,cmd); }
        } catch(Throwable ignored){}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event){
        try {
            // Warp menu clicks are handled before any lock checks, so the menu works for players
            // outside the lobby and for those with bypass.
            if (handleWarpMenuClick(event)) return;
            Object player=call(event,"getWhoClicked");
            // Only locked players without bypass are affected. Views whose title contains the
            // panel name are left to their own handlers.
            if(!isPlayer(player) || !isLobbyInventoryLocked(player) || canBypassLobbyLock(player)) return;
            if (isOmniPanelView(event)) return;
            if(!shouldCancelLobbyInventoryClick(event,player)) return;
            // The client resync is optional and controlled by config inside updateInventoryLater.
            cancel(event); updateInventoryLater(player,1L);
        } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event){
        // Both the old cursor and the current cursor are checked, so dragging a lobby item across
        // slots is refused.
        try { Object player=call(event,"getWhoClicked"); if(!isPlayer(player) || !isLobbyInventoryLocked(player) || canBypassLobbyLock(player)) return; if (isOmniPanelView(event)) return; Object cursor=safeCall(event,"getOldCursor"); Object cursor2=safeCall(event,"getCursor"); if(isLobbyItem(cursor)||isLobbyItem(cursor2)){ cancel(event); updateInventoryLater(player,1L); } } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrop(PlayerDropItemEvent event){
        // Only drops of lobby-tagged stacks are cancelled. Other items can still be dropped while
        // locked.
        try { Object player=call(event,"getPlayer"); if(!isPlayer(player) || !isLobbyInventoryLocked(player) || canBypassLobbyLock(player)) return; Object drop=safeCall(event,"getItemDrop"); Object stack=(drop==null)?null:safeCall(drop,"getItemStack"); if(isLobbyItem(stack)){ cancel(event); updateInventoryLater(player,1L); } } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPickup(PlayerPickupItemEvent event){
        // Pickups are only blocked when block-pickup-while-active is on. The default false lets
        // locked players collect items, which restoreLobby later preserves.
        try { Object player=call(event,"getPlayer"); if(!isPlayer(player) || !isLobbyInventoryLocked(player) || canBypassLobbyLock(player)) return; if(configBoolean("lobby-items.block-pickup-while-active",false)) cancel(event); } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onSwapHand(PlayerSwapHandItemsEvent event){
        // Either hand holding a lobby item cancels the swap, so lobby items cannot be moved into
        // or out of the off hand.
        try { Object player=call(event,"getPlayer"); if(!isPlayer(player) || !isLobbyInventoryLocked(player) || canBypassLobbyLock(player)) return; Object main=safeCall(event,"getMainHandItem"); Object off=safeCall(event,"getOffHandItem"); if(isLobbyItem(main)||isLobbyItem(off)){ cancel(event); updateInventoryLater(player,1L); } } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onHeldSlot(PlayerItemHeldEvent event){
        try {
            Object player=call(event,"getPlayer");
            if(!isPlayer(player) || !isLobbyArmorActive(player)) return;
            // Deferred one tick so the new held slot is in place when isHoldingLobbySword reads
            // it.
            runLater(plugin,()->autoDisableArmorIfNotHoldingSword(player),1L);
        } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDamageByEntity(EntityDamageByEntityEvent event){
        try {
            // Projectiles are mapped to their shooter, so arrows from a player count as player
            // damage.
            Object entity=call(event,"getEntity"); Object damager=unwrapDamager(call(event,"getDamager"));
            if(!isPlayer(entity) || !isPlayer(damager)) return;
            Object victimLoc=call(entity,"getLocation"), attackerLoc=safeCall(damager,"getLocation");
            // When neither player is in a lobby-items region, the event is left untouched.
            if(!isLobbyItemsEnabledAt(pluginRef,victimLoc) && !isLobbyItemsEnabledAt(pluginRef,attackerLoc)) return;
            // Region fallback order: the victim's region, then the attacker's, then the literal
            // "lobby". It is passed to pvpReady to match each player's stored region.
            String region=effectiveLobbyRegion(pluginRef,victimLoc); if(region==null || region.isBlank()) region=effectiveLobbyRegion(pluginRef,attackerLoc); if(region==null || region.isBlank()) region="lobby";
            boolean ready=pvpReady(entity,region) && pvpReady(damager,region);
            // When both players opted in, the event is uncancelled explicitly, overriding
            // cancellations set by earlier listeners, since this runs at HIGHEST.
            if(!ready){ cancel(event); msg(damager,color("&cBoth players must right-click the Lobby PvP Sword first.")); } else try { call(event,"setCancelled",false); } catch(Throwable ignored){}
        } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onChat(AsyncPlayerChatEvent event){
        // The second request is dropped by the 650 ms throttle in stableVisualLater when both come
        // in the same moment for a player with a UUID, so usually only the one-tick refresh is
        // scheduled.
        try { Object player=call(event,"getPlayer"); stableVisualLater(player,1L); stableVisualLater(player,8L); } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onJoin(PlayerJoinEvent event){
        // Waits 20 ticks before the first sync so the player is fully placed in the world.
        // announce is false, so joining does not print the enable message.
        try { Object player=call(event,"getPlayer"); stableVisualLater(player,20L); runLater(plugin,()->{ Object loc=safeCall(player,"getLocation"); syncLobbyState(player,loc,false); syncElytraRestriction(player,loc,false); },20L); } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onQuit(PlayerQuitEvent event){
        // The inventory is restored while the player object is still valid, and the per-player
        // maps are cleared afterwards. A failed restore keeps the snapshot file for the next
        // session.
        try { Object player=call(event,"getPlayer"); restoreLobby(player,false); UUID id=uuid(player); restoreStoredElytra(player,false); LOBBY_REGION.remove(id); LOBBY_PVP_READY.remove(id); LOBBY_ARMOR_ACTIVE.remove(id); COUNTDOWN_LOCK.remove(id); LOBBY_LOOKUP_CACHE.remove(id); LAST_LOBBY_MOVE_CHECK.remove(id); LAST_VISUAL_NAME.remove(id); } catch (Throwable ignored) { }
    }

    /**
     * Decides between entering and leaving lobby mode. An enabled region with the same stored name
     * and lobby items still in the hotbar is a no-op. An enabled region otherwise re-runs
     * enterLobby, which also replaces lobby items that went missing. A disabled region restores
     * only when a stored region or snapshot exists.
     */
    private static void syncLobbyState(Object player, Object loc, boolean announce){
        try {
            if(player==null) return;
            UUID id=uuid(player); if(id==null) return;
            // A null location falls back to the player's current location. Passing the player lets
            // the lookup use the per-player cache.
            LobbyLookup lookup=resolveLobbyLookup(player, loc==null?safeCall(player,"getLocation"):loc);
            boolean enabled=lookup!=null && lookup.enabled;
            String region=(lookup==null)?null:lookup.region;
            String stored=LOBBY_REGION.get(id);
            if(enabled){
                // A lobby region without a name is stored as "lobby" so LOBBY_REGION always holds
                // a non-blank value while active.
                if(region==null || region.isBlank()) region="lobby";
                if(region.equals(stored) && hasLobbyItems(player)) return;
                enterLobby(player,region,announce);
            } else if(stored!=null || hasSavedInventory(id)) {
                restoreLobby(player,announce);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Entering any lobby region resets armor, PvP opt-in and countdown. Moving between two lobby
     * regions therefore ends an active opt-in.
     */
    private static void enterLobby(Object player, String region, boolean announce){
        UUID id=uuid(player); if(id==null) return;
        LOBBY_REGION.put(id,region); LOBBY_ARMOR_ACTIVE.remove(id); LOBBY_PVP_READY.remove(id); COUNTDOWN_LOCK.remove(id);
        // An existing snapshot is reused instead of re-saved, so re-entering or a second call
        // never overwrites the pre-lobby inventory with lobby items.
        boolean saved=hasSavedInventory(id);
        if(!saved){
            // Never clear the player inventory unless a recoverable snapshot exists.
            if(hasLobbyItems(player)) { LOBBY_REGION.remove(id); msg(player,color("&cLobby items were not applied because no recoverable inventory snapshot exists.")); warn(plugin,"Refused to clear "+name(player)+" inventory: stale lobby items without a saved snapshot."); return; }
            // A new snapshot is taken only when none exists.
            saved=saveInventory(player,region);
        }
        // The file is read again after saving. The inventory is cleared only once the snapshot is
        // confirmed on disk.
        if(!saved || !hasSavedInventory(id)) { LOBBY_REGION.remove(id); msg(player,color("&cLobby items could not start because your inventory snapshot failed to save.")); warn(plugin,"Lobby snapshot verification failed for "+name(player)+"; inventory was not cleared."); return; }
        // giveLobbyInventory clears the inventory itself, so it must come after the snapshot
        // checks above.
        giveLobbyInventory(player);
        if(announce) msg(player,color("&bLobby items enabled. &7Your real inventory is safely saved."));
    }

    /**
     * Restores the saved inventory and keeps items gained in the lobby. Any failure leaves the
     * snapshot in the file and reports it to the player, instead of removing it.
     */
    private static void restoreLobby(Object player, boolean announce){
        UUID id=uuid(player); if(id==null) return;
        // Without a snapshot there is nothing to restore. Only the stored elytra and the region
        // marker are handled.
        if(!hasSavedInventory(id)){ restoreStoredElytra(player,false); LOBBY_REGION.remove(id); return; }
        try {
            // Snapshot keys all share the prefix "player.<uuid>.", which is also how they are
            // removed below.
            Properties p=loadProps(invFile()); String pre="player."+id+".";
            Object inv=call(player,"getInventory");
            Object contents=decode(p.getProperty(pre+"contents","")), armor=decode(p.getProperty(pre+"armor","")), extra=decode(p.getProperty(pre+"extra",""));
            // Missing contents or armor aborts through the catch before anything is cleared.
            if(contents==null || armor==null) throw new IllegalStateException("Saved inventory data is incomplete");
            // Keep items earned while inside the lobby region instead of wiping the live inventory.
            List<Object> gained = collectLobbyGainedItems(inv);
            // Gained items are collected above before this clear, since that is the last moment
            // the lobby-time inventory still exists.
            call(inv,"clear");
            // Order: clear, then main contents, armor and extra slots. Extra contents are optional
            // and may be absent in the snapshot.
            call(inv,"setContents",contents);
            call(inv,"setArmorContents",armor);
            if(extra!=null) try { call(inv,"setExtraContents",extra); } catch(Throwable ignored){}
            // Level and experience default to 0 when the snapshot lacks them. Each has its own try
            // so one bad value does not stop the other.
            try { call(player,"setLevel",Integer.valueOf(p.getProperty(pre+"level","0"))); } catch(Throwable ignored){}
            try { call(player,"setExp",Float.valueOf(p.getProperty(pre+"exp","0"))); } catch(Throwable ignored){}
            // Gained items are added back on top of the restored inventory. What does not fit is
            // dropped at the player's feet or written to the recovery file.
            deliverOrRecoverLeftovers(player,id,mergePreservedItems(inv,gained));
            // All snapshot keys for this player are removed, then the file is saved with a checked
            // write. A failed write is turned into an exception so the catch reports it.
            for(Object k:new ArrayList<>(p.keySet())) if(String.valueOf(k).startsWith(pre)) p.remove(k);
            if(!savePropsChecked(p,invFile())) throw new IllegalStateException("Could not commit removal of restored snapshot");
            // The stored elytra is put back only after the chest slot holds the restored armor.
            // restoreStoredElytra skips a filled chest slot.
            restoreStoredElytra(player,false);
            LOBBY_REGION.remove(id); LOBBY_PVP_READY.remove(id); LOBBY_ARMOR_ACTIVE.remove(id); COUNTDOWN_LOCK.remove(id);
            if(announce) msg(player,color("&aYour original inventory has been restored.")+(gained.isEmpty()?"":color(" &7Items gained in the lobby were preserved.")));
            updateInventory(player);
        } catch(Throwable ex){ warn(plugin,"Lobby inventory restore failed for "+name(player)+": "+ex.getMessage()); msg(player,color("&cLobby inventory restore failed safely. Your saved snapshot was kept for recovery.")); }
    }

    /**
     * Writes a Base64 snapshot of contents, armor, extra slots, level and experience. It returns
     * true only when the file was saved and a fresh read shows non-blank contents and armor.
     */
    private static boolean saveInventory(Object player, String region){
        try {
            UUID id=uuid(player); if(id==null) return false;
            Properties p=loadProps(invFile()); String pre="player."+id+".";
            Object inv=call(player,"getInventory");
            String contents=encode(call(inv,"getContents")), armor=encode(call(inv,"getArmorContents"));
            // An empty encoding is rejected before anything is written.
            if(contents==null || contents.isBlank() || armor==null || armor.isBlank()) return false;
            p.setProperty(pre+"name",name(player)); p.setProperty(pre+"region",region==null?"unknown":region);
            p.setProperty(pre+"contents",contents); p.setProperty(pre+"armor",armor);
            // Extra slots, level and experience are optional. A failure in any of them still saves
            // the rest.
            try { p.setProperty(pre+"extra",encode(call(inv,"getExtraContents"))); } catch(Throwable ignored){}
            try { p.setProperty(pre+"level",String.valueOf(call(player,"getLevel"))); } catch(Throwable ignored){}
            try { p.setProperty(pre+"exp",String.valueOf(call(player,"getExp"))); } catch(Throwable ignored){}
            if(!savePropsChecked(p,invFile())) return false;
            // Reads the file back from disk instead of trusting the in-memory Properties, so a
            // write that silently lost data counts as failure.
            Properties check=loadProps(invFile());
            return !check.getProperty(pre+"contents","").isBlank() && !check.getProperty(pre+"armor","").isBlank();
        } catch(Throwable ex){ warn(plugin,"Lobby inventory snapshot failed for "+name(player)+": "+ex.getMessage()); return false; }
    }

    /**
     * Collects items to keep from the live inventory before it is replaced. getStorageContents
     * leaves out armor and extra slots, which are read separately below. getContents is only used
     * when storage is unavailable.
     */
    private static List<Object> collectLobbyGainedItems(Object inv){
        ArrayList<Object> out=new ArrayList<>();
        boolean gained=configBoolean("lobby-items.preserve-gained-items",true);
        boolean protectedItems=configBoolean("lobby-items.preserve-api-protected-items",true);
        Object storage=safeCall(inv,"getStorageContents");
        if(storage==null) storage=safeCall(inv,"getContents");
        collectPreservedArray(storage,gained,protectedItems,out);
        collectPreservedArray(safeCall(inv,"getArmorContents"),gained,protectedItems,out);
        collectPreservedArray(safeCall(inv,"getExtraContents"),gained,protectedItems,out);
        return out;
    }

    /**
     * Skips empty stacks and lobby-tagged items. With preserve-gained-items on, every other item
     * is kept. With it off, only items that the protected-item check accepts are kept, and only if
     * that option is on.
     */
    private static void collectPreservedArray(Object contents, boolean gained, boolean apiProtected, List<Object> out){
        if(contents==null || !contents.getClass().isArray()) return;
        int len=java.lang.reflect.Array.getLength(contents);
        for(int i=0;i<len;i++){
            Object item=java.lang.reflect.Array.get(contents,i);
            if(isEmptyItem(item) || isLobbyItem(item)) continue;
            // Items are cloned so the following inventory clear cannot change the kept copies.
            if(gained || (apiProtected && OmniPanelAddonRuntime.isProtectedItemForRuntime(item))) out.add(cloneItem(item));
        }
    }

    /**
     * addItem takes an ItemStack array, so each stack is wrapped in a one-element array. The
     * returned map holds what did not fit. Example: a 64-stack with room for 40 returns 24, which
     * goes to leftovers.
     */
    private static List<Object> mergePreservedItems(Object inv, List<Object> stacks){
        ArrayList<Object> leftovers=new ArrayList<>();
        for(Object stack:stacks){
            if(isEmptyItem(stack)) continue;
            try {
                Object one=java.lang.reflect.Array.newInstance(Class.forName("org.bukkit.inventory.ItemStack"),1);
                java.lang.reflect.Array.set(one,0,stack);
                Object rejected=call(inv,"addItem",one);
                if(rejected instanceof Map) for(Object extra:((Map<?,?>)rejected).values()) if(!isEmptyItem(extra)) leftovers.add(cloneItem(extra));
            } catch(Throwable ignored){ leftovers.add(cloneItem(stack)); }
        }
        return leftovers;
    }

    /**
     * Leftovers are dropped at the player's location. Stacks whose drop fails go to the recovery
     * file and the player is told once.
     */
    private static void deliverOrRecoverLeftovers(Object player, UUID id, List<Object> leftovers){
        if(leftovers==null || leftovers.isEmpty()) return;
        ArrayList<Object> recovery=new ArrayList<>();
        Object loc=safeCall(player,"getLocation");
        Object world=safeCall(player,"getWorld");
        for(Object stack:leftovers){
            try { call(world,"dropItemNaturally",loc,stack); }
            catch(Throwable ignored){ recovery.add(stack); }
        }
        if(!recovery.isEmpty()){
            storeRecoveryItems(id,recovery);
            msg(player,color("&eSome lobby-earned items were saved to the OmniPanel recovery file because your inventory was full."));
        }
    }

    /**
     * Each call writes one entry keyed "player.<uuid>.<millis>" holding the encoded stack array,
     * so repeated recoveries add entries instead of replacing each other.
     */
    private static void storeRecoveryItems(UUID id, List<Object> stacks){
        try {
            Object arr=java.lang.reflect.Array.newInstance(Class.forName("org.bukkit.inventory.ItemStack"),stacks.size());
            for(int i=0;i<stacks.size();i++) java.lang.reflect.Array.set(arr,i,stacks.get(i));
            File f=new File(dataFolder(),"lobby-item-recovery.properties");
            Properties p=loadProps(f);
            p.setProperty("player."+id+"."+System.currentTimeMillis(), encode(arr));
            savePropsChecked(p,f);
        } catch(Throwable ex){ warn(plugin,"Could not save lobby item recovery for "+id+": "+ex.getMessage()); }
    }

    /**
     * Falls back to the original stack when clone is missing or returns null.
     */
    private static Object cloneItem(Object stack){ try { Object c=call(stack,"clone"); return c==null?stack:c; } catch(Throwable ignored){ return stack; } }

    /**
     * Clears the inventory and places the lobby kit. Sword in slot 0, RTP item in slot 4, guide at
     * its configured slot (default 8) and warps at its configured slot (default 7).
     */
    private static void giveLobbyInventory(Object player){
        try {
            Object inv=call(player,"getInventory");
            try { call(inv,"clear"); } catch(Throwable ignored){}
            // Every kit item carries the marker lore line that isLobbyItem looks for. The lock,
            // the item actions and gained-item filtering all depend on that line.
            Object sword=item(configString("lobby-items.items.pvp-sword.material","DIAMOND_SWORD"), color(configString("lobby-items.items.pvp-sword.name","&c&lLobby PvP Sword")), color("&7Right-click to opt into PvP."), color("&75 second countdown. Both players must opt in."), color("&8OmniPanel Lobby Item"));
            makeUnbreakable(sword);
            call(inv,"setItem",0,sword);
            // The material string is a pipe-separated list tried in order by resolveMaterial, so
            // one config works across server versions with different names.
            Object rtp=item(configString("lobby-items.items.rtp-block.material","GRASS_BLOCK|GRASS|LEGACY_GRASS_BLOCK|DIRT"), color(configString("lobby-items.items.rtp-block.name","&a&lLeave Spawn / RTP")), color("&7Right-click to open the RTP menu."), color("&8OmniPanel Lobby Item"));
            call(inv,"setItem",4,rtp);
            if(configBoolean("lobby-items.items.guide.enabled",true)){
                // The configured slot is clamped to the hotbar. Example: 12 becomes 8 and -3
                // becomes 0. If guide and warps share a slot, the warps item placed later replaces
                // the guide.
                int gslot=(int)Math.max(0,Math.min(8,configLong("lobby-items.items.guide.slot",8L)));
                Object guide=item(configString("lobby-items.items.guide.material","BOOK|WRITTEN_BOOK|PAPER"), color(configString("lobby-items.items.guide.name","&b&lLobby Guide")), color("&7Right-click for lobby help and rules."), color("&7Sword toggles temporary armor."), color("&8OmniPanel Lobby Item"));
                call(inv,"setItem",gslot,guide);
            }
            if(configBoolean("lobby-items.items.warps.enabled",true)){
                int wslot=(int)Math.max(0,Math.min(8,configLong("lobby-items.items.warps.slot",7L)));
                Object warps=item(configString("lobby-items.items.warps.material","ENDER_EYE|COMPASS|ENDER_PEARL"), color(configString("lobby-items.items.warps.name","&d&lServer Warps")), color("&7Right-click to open the server warp menu."), color("&7Only accessible warps are teleportable."), color("&8OmniPanel Lobby Item"));
                call(inv,"setItem",wslot,warps);
            }
            // Armor state survives a re-give, so a player who already activated armor keeps it
            // when the kit is reapplied.
            if(isLobbyArmorActive(player)) applyLobbyArmor(inv); else clearLobbyArmor(inv);
            updateInventory(player);
        } catch(Throwable ex){ warn(plugin,"Lobby items failed to apply: "+ex); }
    }

    /**
     * Each piece is set in its own try, so one failing setter does not stop the rest.
     */
    private static void applyLobbyArmor(Object inv){
        try {
            Object helmet=gearItem("DIAMOND_HELMET","&b&lLobby Helmet");
            Object chest=gearItem("DIAMOND_CHESTPLATE","&b&lLobby Chestplate");
            Object legs=gearItem("DIAMOND_LEGGINGS","&b&lLobby Leggings");
            Object boots=gearItem("DIAMOND_BOOTS","&b&lLobby Boots");
            try { call(inv,"setHelmet",helmet); } catch(Throwable ignored){}
            try { call(inv,"setChestplate",chest); } catch(Throwable ignored){}
            try { call(inv,"setLeggings",legs); } catch(Throwable ignored){}
            try { call(inv,"setBoots",boots); } catch(Throwable ignored){}
        } catch(Throwable ignored){}
    }

    /**
     * new Object[]{null} passes one null argument through the varargs call, instead of a null
     * argument array, so the one-parameter setter is found.
     */
    private static void clearLobbyArmor(Object inv){
        try { call(inv,"setHelmet",new Object[]{null}); } catch(Throwable ignored){}
        try { call(inv,"setChestplate",new Object[]{null}); } catch(Throwable ignored){}
        try { call(inv,"setLeggings",new Object[]{null}); } catch(Throwable ignored){}
        try { call(inv,"setBoots",new Object[]{null}); } catch(Throwable ignored){}
    }

    private static boolean isLobbyArmorActive(Object player){
        UUID id=uuid(player); return id!=null && LOBBY_ARMOR_ACTIVE.containsKey(id);
    }

    /**
     * A lobby sword needs all three: the lobby marker, a material whose name contains SWORD, and a
     * name containing "lobby pvp", "pvp sword" or "lobby sword". Example: a marked DIAMOND_SWORD
     * named "Lobby PvP Sword" matches, while an unmarked sword named "PvP Sword" does not.
     */
    private static boolean isLobbySwordItem(Object item, String materialName, String lower, boolean hasLobbyMeta){
        try {
            String mat=materialName==null?material(item):materialName;
            // Callers that already computed the material, lowercase name or marker pass them in.
            // Null or false makes this method read them itself.
            String name=lower==null?strip(displayName(item)).toLowerCase(Locale.ROOT):lower;
            boolean lobby=hasLobbyMeta || isLobbyItem(item);
            boolean sword="DIAMOND_SWORD".equalsIgnoreCase(mat) || String.valueOf(mat).toUpperCase(Locale.ROOT).contains("SWORD");
            boolean labeled=name.contains("lobby pvp")||name.contains("pvp sword")||name.contains("lobby sword");
            return lobby && sword && labeled;
        } catch(Throwable ignored){ return false; }
    }

    /**
     * Checks the main-hand item first, then reads the held slot index and the item there, for APIs
     * without getItemInMainHand.
     */
    private static boolean isHoldingLobbySword(Object player){
        try {
            Object inv=call(player,"getInventory");
            Object main=safeCall(inv,"getItemInMainHand");
            if(main!=null && isLobbySwordItem(main,null,null,false)) return true;
            Object slot=call(inv,"getHeldItemSlot");
            int idx=(slot instanceof Number)?((Number)slot).intValue():Integer.parseInt(String.valueOf(slot));
            Object held=safeCall(inv,"getItem",idx);
            return held!=null && isLobbySwordItem(held,null,null,false);
        } catch(Throwable ignored){ return false; }
    }

    /**
     * Turns armor off when the player leaves the lock or stops holding the sword. The config
     * switch turns this auto-disable off completely.
     */
    private static void autoDisableArmorIfNotHoldingSword(Object player){
        try {
            if(!configBoolean("lobby-items.armor.disable-when-not-holding-sword",true)) return;
            if(!isLobbyArmorActive(player)) return;
            if(!isLobbyInventoryLocked(player) || !isHoldingLobbySword(player)) deactivateLobbyArmor(player,true);
        } catch(Throwable ignored){}
    }

    /**
     * Toggles the temporary armor. A right click while armor is on turns it off at once. Otherwise
     * a countdown starts, and it activates only if the player is still locked and holding the
     * sword at the end.
     */
    private static void toggleLobbyArmorCountdown(Object player, String region){
        UUID id=uuid(player); if(id==null) return;
        if(isLobbyArmorActive(player)){
            deactivateLobbyArmor(player,true); return;
        }
        long now=System.currentTimeMillis();
        // An unexpired lock means a countdown is already running, so a second click does not stack
        // a second set of tasks.
        if(COUNTDOWN_LOCK.getOrDefault(id,0L)>now){ msg(player,color("&eLobby armor countdown is already running. Keep holding the sword.")); return; }
        // Seconds are clamped to 1..10. The lock lasts two seconds longer than the countdown, so
        // it outlasts the last scheduled task.
        int seconds=Math.max(1,Math.min(10,(int)configLong("lobby-items.items.pvp-sword.countdown-seconds",5L)));
        COUNTDOWN_LOCK.put(id, now+((long)(seconds+2))*1000L);
        msg(player,color(configString("lobby-items.messages.countdown-start","&eHold the &cLobby PvP Sword&e. Temporary lobby armor activates soon...")));
        // Schedules one tick per second at delay (seconds-i)*20. For 5 seconds, "5" plays at tick
        // 0, "4" at 20 and so on down to "1" at 80. Activation follows at tick 100.
        for(int i=seconds;i>=1;i--){
            final int left=i;
            runLater(plugin,()->{
                try {
                    // Each tick re-checks the lock and the held sword, and clears the lock when
                    // the player let go.
                    if(!isLobbyInventoryLocked(player) || !isHoldingLobbySword(player)) { COUNTDOWN_LOCK.remove(id); msg(player,color("&cLobby armor countdown cancelled. Hold the sword to activate it.")); return; }
                    playLobbyPing(player,left); msg(player,color("&eTemporary lobby armor activates in &f"+left+"&e..."));
                } catch(Throwable ignored){}
            }, (long)(seconds-i)*20L);
        }
        // The final task always clears the lock, then activates or reports cancellation based on
        // the state at that moment.
        runLater(plugin,()->{ COUNTDOWN_LOCK.remove(id); if(isLobbyInventoryLocked(player) && isHoldingLobbySword(player)) activateLobbyArmor(player,region,true); else msg(player,color("&cLobby armor activation cancelled. Hold the sword inside the lobby region.")); },(long)seconds*20L);
    }

    /**
     * Turning on armor also sets the PvP opt-in for pvp-opt-in-seconds (default 180, so now+180000
     * ms). This is the opt-in that onDamageByEntity checks.
     */
    private static void activateLobbyArmor(Object player, String region, boolean announce){
        UUID id=uuid(player); if(id==null) return;
        LOBBY_ARMOR_ACTIVE.put(id,System.currentTimeMillis());
        LOBBY_PVP_READY.put(id,System.currentTimeMillis()+configLong("lobby-items.pvp-opt-in-seconds",180L)*1000L);
        // A blank region keeps the stored region, or "lobby" if none is stored.
        LOBBY_REGION.put(id,region==null||region.isBlank()?LOBBY_REGION.getOrDefault(id,"lobby"):region);
        try { Object inv=call(player,"getInventory"); applyLobbyArmor(inv); } catch(Throwable ignored){}
        updateInventory(player);
        if(announce) msg(player,color(configString("lobby-items.messages.armor-enabled","&aTemporary lobby armor activated in this region. Keep holding the sword; switch slots to disable it.")));
    }

    /**
     * Clears the opt-in and countdown as well as the armor, so switching off the sword also ends
     * PvP readiness.
     */
    private static void deactivateLobbyArmor(Object player, boolean announce){
        UUID id=uuid(player); if(id==null) return;
        LOBBY_ARMOR_ACTIVE.remove(id); LOBBY_PVP_READY.remove(id); COUNTDOWN_LOCK.remove(id);
        try { Object inv=call(player,"getInventory"); clearLobbyArmor(inv); } catch(Throwable ignored){}
        updateInventory(player);
        if(announce) msg(player,color(configString("lobby-items.messages.armor-disabled","&cTemporary lobby armor disabled.")));
    }

    /**
     * Plays a countdown ping. The pitch rises with the seconds left: 0.9 + left*0.14, capped at
     * 2.0. For left=5 that is 1.6, for left=1 it is 1.04, and for left=8 the 2.02 result is capped
     * to 2.0.
     */
    private static void playLobbyPing(Object player, int left){
        Object loc=null;
        try {
            loc=safeCall(player,"getLocation");
            Class<?> sound=Class.forName("org.bukkit.Sound");
            String configured=configString("lobby-items.items.pvp-sword.countdown-sound","BLOCK_NOTE_BLOCK_PLING");
            ArrayList<String> options=new ArrayList<>();
            // The configured sound goes first, then fallbacks. addUnique drops blanks and
            // duplicates, so the configured name is not tried twice.
            addUnique(options,configured); addUnique(options,"BLOCK_NOTE_BLOCK_PLING"); addUnique(options,"BLOCK_NOTE_PLING"); addUnique(options,"NOTE_PLING"); addUnique(options,"ENTITY_EXPERIENCE_ORB_PICKUP"); addUnique(options,"ORB_PICKUP"); addUnique(options,"UI_BUTTON_CLICK");
            float volume=0.9F;
            float pitch=Math.min(2.0F,0.9F+(Math.max(0,left)*0.14F));
            for(String name:options){
                if(name==null || name.isBlank()) continue;
                try {
                    @SuppressWarnings({"unchecked","rawtypes"})
                    Enum<?> value=Enum.valueOf(sound.asSubclass(Enum.class), name.trim().toUpperCase(Locale.ROOT));
                    call(player,"playSound",loc,value,volume,pitch);
                    // The first name that resolves to a Sound constant and plays ends the method,
                    // so the string fallback below only runs when no enum name worked.
                    return;
                } catch(Throwable ignored){}
            }
        } catch(Throwable ignored){}
        // Some server/API builds route play sounds by namespaced string instead of Sound enum.
        try {
            // String sound keys are tried with the same volume and pitch. The location is re-read
            // if the first block failed before setting it.
            float volume=0.9F; float pitch=Math.min(2.0F,0.9F+(Math.max(0,left)*0.14F));
            for(String raw:new String[]{"minecraft:block.note_block.pling","block.note_block.pling","random.orb","note.pling"}){
                try { call(player,"playSound",loc==null?safeCall(player,"getLocation"):loc,raw,volume,pitch); return; } catch(Throwable ignored){}
            }
        } catch(Throwable ignored){}
    }

    /**
     * Builds one armor piece with name, lore, level-3 protection and unbreaking, and the
     * unbreakable flag.
     */
    private static Object gearItem(String materialNames,String displayRaw) throws Exception {
        Object stack=item(materialNames,color(displayRaw),color("&7Protection III"),color("&7Unbreaking III"),color("&7Unbreakable while in lobby."),color("&8OmniPanel Lobby Item"));
        addUnsafeEnchant(stack,"PROTECTION_ENVIRONMENTAL","PROTECTION",3);
        addUnsafeEnchant(stack,"DURABILITY","UNBREAKING",3);
        makeUnbreakable(stack);
        return stack;
    }

    /**
     * Looks up the enchantment by its preferred name, then by the fallback name. When both are
     * unknown, the item stays without that enchantment.
     */
    private static void addUnsafeEnchant(Object item,String preferred,String fallback,int level){
        try {
            Class<?> enchantmentClass=Class.forName("org.bukkit.enchantments.Enchantment");
            Object ench=null;
            try { ench=enchantmentClass.getMethod("getByName", String.class).invoke(null, preferred); } catch(Throwable ignored){}
            if(ench==null && fallback!=null) try { ench=enchantmentClass.getMethod("getByName", String.class).invoke(null, fallback); } catch(Throwable ignored){}
            if(ench!=null) call(item,"addUnsafeEnchantment",ench,level);
        } catch(Throwable ignored){}
    }

    /**
     * Tries setUnbreakable on the meta, then on its spigot() view. The meta is then written back,
     * since getItemMeta returns a copy and changes would otherwise be lost.
     */
    private static void makeUnbreakable(Object item){
        try {
            Object meta=call(item,"getItemMeta");
            if(meta==null) return;
            boolean done=false;
            try { call(meta,"setUnbreakable",Boolean.TRUE); done=true; } catch(Throwable ignored){}
            if(!done) try { Object spigot=call(meta,"spigot"); call(spigot,"setUnbreakable",Boolean.TRUE); } catch(Throwable ignored){}
            setItemMeta(item,meta);
        } catch(Throwable ignored){}
    }

    /**
     * Only hotbar slots 0 to 8 are scanned, where the kit is placed. A lobby item moved elsewhere
     * is not counted.
     */
    private static boolean hasLobbyItems(Object player){
        try { Object inv=call(player,"getInventory"); for(int i=0;i<9;i++) { Object it=safeCall(inv,"getItem",i); if(it!=null && isLobbyItem(it)) return true; } } catch(Throwable ignored){}
        return false;
    }

    /**
     * A fixed five-second opt-in. The lock lasts 6000 ms, the messages come at ticks 0 to 80, and
     * readiness is set at tick 100 for pvp-opt-in-seconds.
     */
    private static void beginPvpCountdown(Object player,String region){
        UUID id=uuid(player); if(id==null) return;
        long now=System.currentTimeMillis(); if(COUNTDOWN_LOCK.getOrDefault(id,0L)>now){ msg(player,color("&ePvP countdown is already running.")); return; }
        COUNTDOWN_LOCK.put(id,now+6000L); msg(player,color("&cPvP opt-in starting..."));
        for(int i=5;i>=1;i--){ final int left=i; runLater(plugin,()->msg(player,color("&cPvP enabled in &f"+left+"&c...")),(long)(5-i)*20L); }
        runLater(plugin,()->{ COUNTDOWN_LOCK.remove(id); LOBBY_PVP_READY.put(id,System.currentTimeMillis()+configLong("lobby-items.pvp-opt-in-seconds",180L)*1000L); LOBBY_REGION.put(id,region==null?LOBBY_REGION.getOrDefault(id,"unknown"):region); msg(player,color("&aLobby PvP enabled for you. &7Fight only players who also opted in.")); },100L);
    }

    /**
     * Ready means an unexpired opt-in and a matching region. A null requested region or no stored
     * region also passes. Example: stored "spawn" against requested "arena" fails, while stored
     * null against "arena" passes.
     */
    private static boolean pvpReady(Object player,String region){
        UUID id=uuid(player); if(id==null) return false; long until=LOBBY_PVP_READY.getOrDefault(id,0L);
        if(until<=System.currentTimeMillis()){ LOBBY_PVP_READY.remove(id); return false; }
        String currentRegion=LOBBY_REGION.get(id); return region==null || currentRegion==null || region.equals(currentRegion);
    }

    /**
     * Reads the lock record keyed "world;x;y;z"; its first '|'-separated field is the owner UUID.
     * Owners always pass. Others pass only with a live unlock entry. Using an anti-steal wand on
     * someone else's locked container is refused even with an unlock.
     */
    private static void hardenLockInteract(Object event,Object player,Object block,Object item){
        try {
            if(!isContainer(block)) return; String key=blockKey(block); Properties locks=loadProps(new File(dataFolder(),"anti-steal-locks.disabledxx")); String value=locks.getProperty(key,""); if(value==null||value.isBlank()) return; String owner=value.split("\\|").length>0?value.split("\\|")[0]:""; String playerId=String.valueOf(call(player,"getUniqueId")); boolean isOwner=owner.equalsIgnoreCase(playerId); boolean unlocked=antiStealUnlocked(key,playerId);
            if(isAntiStealWand(item) && !isOwner){ cancel(event); msg(player,color("&cThis container is already locked by another player. You cannot re-lock it.")); return; }
            if(!isOwner && !unlocked){ cancel(event); msg(player,color("&cThis container is locked. OP does not bypass it. Use &f/steal unlock <pin>&c if the owner shared the PIN.")); }
        } catch(Throwable ignored){}
    }

    /**
     * Reads the static "unlocked" map of the anti-steal runtime by reflection. The key is
     * "<blockKey>|<playerUuid>" and the value is an expiry in epoch millis. A missing class, field
     * or entry counts as locked.
     */
    private static boolean antiStealUnlocked(String key,String playerId){
        try {
            Class<?> c=Class.forName("yt.kingez341.omnipanel.StaffInvSeeAntiStealRuntime");
            java.lang.reflect.Field f=c.getDeclaredField("unlocked"); f.setAccessible(true); Object map=f.get(null); if(!(map instanceof Map)) return false; Object until=((Map<?,?>)map).get(key+"|"+playerId); return until instanceof Number && ((Number)until).longValue()>System.currentTimeMillis();
        } catch(Throwable ignored){ return false; }
    }

    /**
     * The throttle applies when the refresh is scheduled, not when it runs. Requests within 650 ms
     * of the last scheduled one are dropped whatever delay they ask for.
     */
    private static void stableVisualLater(Object player,long delay){
        if(player==null) return;
        UUID id=uuid(player); long now=System.currentTimeMillis();
        if(id!=null && now-LAST_VISUAL.getOrDefault(id,0L)<650L) return;
        if(id!=null) LAST_VISUAL.put(id,now);
        runLater(plugin,()->stableVisual(player),delay);
    }

    private static void stableVisual(Object player){
        try {
            // Builds a coloured name and a plain name, both with the rank prefix and both cut to
            // 64 characters.
            if(!isPlayer(player)) return; UUID id=uuid(player); String prefix=resolveRankPrefix(player); String color=chatColorProfile(id); String name=trim(prefix+styleName(color,name(player)),64); String plain=trim(prefix+name(player),64);
            boolean colorHandled=false;
            if(id!=null && color!=null && !"default".equalsIgnoreCase(color)){
                // For a non-default colour profile, styling is delegated to the chat-colour
                // runtime. When that call succeeds, the display name below is not set here.
                try { Class<?> c=Class.forName("yt.kingez341.omnipanel.ChatColorRankRuntime"); java.lang.reflect.Method m=c.getDeclaredMethod("applyNameStyle", Class.forName("org.bukkit.entity.Player")); m.setAccessible(true); m.invoke(null,player); colorHandled=true; } catch(Throwable ignored){}
            }
            // The display name is only set when it differs from the last one applied, which saves
            // a reflective call on each refresh.
            if(!colorHandled && configBoolean("rank-visuals.apply-display-name",true) && (id==null || !name.equals(LAST_VISUAL_NAME.get(id)))) { if(id!=null) LAST_VISUAL_NAME.put(id,name); call(player,"setDisplayName",name); }
            if((configBoolean("rank-visuals.safe-tab-list-names",true) || configBoolean("rank-visuals.runtime-tab-overlay",false)) && (id==null || !plain.equals(LAST_TAB_NAME.get(id)))) { if(id!=null) LAST_TAB_NAME.put(id,plain); call(player,"__omnipanelLegacyTabDisabled",plain); }
            if(configBoolean("rank-visuals.runtime-nameplate-overlay",false)) try { call(player,"setCustomName",plain); } catch(Throwable ignored){}
        } catch(Throwable ignored){}
    }

    /**
     * Looks up the rank by UUID, then by lowercase name; values starting "removed:" are ignored,
     * and a packed value (display|expiresAt|rankKey|group|prefix) gives its display.
     * Without an entry, any text in front of the name in the current display name is reused, so a
     * prefix set elsewhere survives; colour codes right before the name are dropped, as the styled
     * name brings its own.
     */
    static String resolveRankPrefix(Object player){
        // The first field of a pipe-packed value, for example "admin" from "admin|0|admin|group|",
        // goes to rankPrefix.
        try { Properties rank=loadProps(new File(dataFolder(),"rank-database.properties")); UUID id=uuid(player); String v=id==null?null:rank.getProperty(id.toString()); if(v==null||v.isBlank()||v.toLowerCase(Locale.ROOT).startsWith("removed:")) v=rank.getProperty(name(player).toLowerCase(Locale.ROOT)); if(v!=null && !v.isBlank() && !v.toLowerCase(Locale.ROOT).startsWith("removed:")) return rankPrefix(v.split("\\|")[0]); } catch(Throwable ignored){}
        // Example: display "§cADMIN §fPlayer1" for name "Player1" gives index 10, substring
        // "§cADMIN §f", and the trailing "§f" is removed, leaving "§cADMIN ".
        try { String display=String.valueOf(call(player,"getDisplayName")); int idx=display.indexOf(name(player)); if(idx>0) return display.substring(0,idx).replaceAll("(§.)+$",""); } catch(Throwable ignored){}
        return "";
    }

    /**
     * Maps a rank to a prefix by substring tests in a fixed order, so the first match wins.
     * "group.headadmin" loses its "group." prefix and hits "admin", and "moderator" hits "mod".
     * "manager" is tested before "admin" and "mvp" before "vip". Any other non-blank rank, such as
     * "builder", becomes a grey bracketed tag.
     */
    private static String rankPrefix(String rank){
        String l=strip(rank).toLowerCase(Locale.ROOT).replace("group.","").replace("lp:","").trim();
        if(l.contains("owner")) return color("&d&lOWNER &r");
        if(l.contains("manager")) return color("&d&lMANAGER &r");
        if(l.contains("admin")) return color("&c&lADMIN &r");
        if(l.contains("mod")) return color("&5&lMOD &r");
        if(l.contains("helper")) return color("&a&lHELPER &r");
        if(l.contains("mvp")) return color("&6&lMVP &r");
        if(l.contains("vip")) return color("&e&lVIP &r");
        if(l.isBlank() || l.equals("member") || l.equals("default")) return "";
        return color("&7[&f"+rank+"&7] &r");
    }

    /**
     * Reads "player.<uuid>.profile" from the chat colour file, lowercased. A missing file or key
     * gives "default".
     */
    static String chatColorProfile(UUID id){
        try { Properties p=loadProps(new File(dataFolder(),"chat-color-ranks.properties")); String v=p.getProperty("player."+id+".profile","default"); return v==null?"default":v.toLowerCase(Locale.ROOT); } catch(Throwable ignored){ return "default"; }
    }

    /**
     * Unknown profiles, including "default", get white (&f). Several aliases share a colour, such
     * as gold/orange and aqua/cyan.
     */
    static String styleName(String profile,String n){
        if(profile==null) return n; switch(profile){
            case "red": return color("&c"+n); case "gold": case "orange": return color("&6"+n); case "yellow": return color("&e"+n); case "green": return color("&a"+n); case "aqua": case "cyan": return color("&b"+n); case "blue": return color("&9"+n); case "purple": case "amethyst": return color("&d"+n); default: return color("&f"+n); }
    }


    /**
     * Returns true only when it cancelled the interaction. Players with the region bypass
     * permission are never restricted here.
     */
    private static boolean handleRegionItemRestriction(Object event,Object player,Object loc,Object item){
        try {
            if(item==null || player==null || loc==null) return false;
            if(hasPermission(player,"omnipanel.regionflags.bypass")) return false;
            if(isFireworkItem(item) && isFireworkRestrictedAt(loc)){ cancel(event); throttledRegionMessage(player,color(configString("region-flags.messages.no-fireworks","&cFireworks are disabled in this region."))); return true; }
            if(isElytraItem(item) && isNoElytraRestrictedAt(loc)){ cancel(event); forceNoGlide(player); throttledRegionMessage(player,color(configString("region-flags.messages.no-elytra","&cElytra is disabled in this region."))); return true; }
        } catch(Throwable ignored){}
        return false;
    }

    /**
     * Inside a no-elytra region the worn elytra is stored and removed. Elsewhere, or with bypass,
     * a stored elytra is put back. The hide-and-restore config switch turns both directions off.
     */
    private static void syncElytraRestriction(Object player,Object loc,boolean announce){
        try {
            if(player==null || loc==null || !configBoolean("region-flags.elytra.hide-and-restore",true)) return;
            if(hasPermission(player,"omnipanel.regionflags.bypass")) { restoreStoredElytra(player,false); return; }
            if(isNoElytraRestrictedAt(loc)) { forceNoGlide(player); storeAndHideElytra(player,announce); }
            else restoreStoredElytra(player,announce);
        } catch(Throwable ignored){}
    }

    private static boolean isNoElytraRestrictedAt(Object loc){
        // Any of these flag names set true in a region at the location counts as no-elytra, since
        // different naming styles are in use.
        return flagAtLocation(loc,"no_elytra","no_elytra_flying","noElytra","noElytraFlying","elytra_disabled","disable_elytra");
    }

    private static boolean isFireworkRestrictedAt(Object loc){
        // The firework restriction also needs its config switch. It accepts the same kind of alias
        // list as the elytra check.
        return configBoolean("region-flags.fireworks.block-in-no-firework-regions",true) && flagAtLocation(loc,"no_firework_boost","no_fireworks","noFireworkBoost","noFireworks","firework_disabled","disable_fireworks","fire_rockets","FireRockets");
    }

    /**
     * True when any region key at the location has any of the given flags set to a true value in
     * the flag files.
     */
    private static boolean flagAtLocation(Object loc,String... keys){
        try {
            Set<String> regions=fastRegionKeysAt(plugin,loc);
            for(String r:regions) if(r!=null && !r.isBlank()) for(String key:keys) if(extraFlagDirect(r,key)) return true;
            return false;
        } catch(Throwable ignored){ return false; }
    }

    private static boolean isElytraItem(Object item){
        String mat=material(item); return mat!=null && mat.toUpperCase(Locale.ROOT).contains("ELYTRA");
    }

    private static boolean isFireworkItem(Object item){
        // FIREWORK_ROCKET and the older FIREWORK names all contain "FIREWORK", so any firework
        // material matches.
        String mat=material(item); if(mat==null) return false; String u=mat.toUpperCase(Locale.ROOT); return u.contains("FIREWORK_ROCKET") || u.contains("FIREWORK") || u.contains("FIREWORKS");
    }

    private static void forceNoGlide(Object player){
        // Both setters go through safeCall, so a missing method is ignored and the other one still
        // runs.
        try { safeCall(player,"setGliding",false); } catch(Throwable ignored){}
        try { safeCall(player,"setFlying",false); } catch(Throwable ignored){}
    }

    private static File elytraStoreFile(){ return new File(dataFolder(),"region-elytra-store.properties"); }

    /**
     * Only an elytra in the chest slot is taken. The stored copy is written once; an existing
     * entry is kept, not overwritten, and a second elytra then stays worn. The slot is cleared
     * after storing.
     */
    private static void storeAndHideElytra(Object player,boolean announce){
        try {
            UUID id=uuid(player); if(id==null) return;
            Object inv=call(player,"getInventory");
            Object chest=safeCall(inv,"getChestplate");
            if(!isElytraItem(chest)) return;
            File f=elytraStoreFile(); Properties p=loadProps(f); String pre=id.toString()+".";
            if(p.containsKey(pre+"item")) return;
            // The elytra is written to the file before the chest slot is cleared.
            p.setProperty(pre+"item",encode(chest)); p.setProperty(pre+"time",String.valueOf(System.currentTimeMillis())); saveProps(p,f);
            call(inv,"setChestplate",new Object[]{null}); forceNoGlide(player); updateInventory(player);
            if(announce) throttledRegionMessage(player,color(configString("region-flags.messages.elytra-hidden","&cElytra disabled in this region. It will be restored when you leave.")));
        } catch(Throwable ignored){}
    }

    /**
     * Puts a stored elytra back only when the chest slot is empty. When it is filled, the entry
     * stays on disk and a later sync tries again.
     */
    private static void restoreStoredElytra(Object player,boolean announce){
        try {
            UUID id=uuid(player); if(id==null) return;
            File f=elytraStoreFile(); Properties p=loadProps(f); String pre=id.toString()+".";
            String enc=p.getProperty(pre+"item","");
            if(enc==null || enc.isBlank()) return;
            Object inv=call(player,"getInventory"); Object current=safeCall(inv,"getChestplate");
            if(!isEmptyItem(current)) return;
            Object item=decode(enc); if(item==null) return;
            // The entry is removed only after the elytra is placed, so a decode or set failure
            // keeps it stored.
            call(inv,"setChestplate",item); p.remove(pre+"item"); p.remove(pre+"time"); saveProps(p,f); updateInventory(player);
            if(announce) throttledRegionMessage(player,color(configString("region-flags.messages.elytra-restored","&aYour Elytra was restored.")));
        } catch(Throwable ignored){}
    }

    /**
     * AIR and its variants such as CAVE_AIR and VOID_AIR count as empty, matched by the _AIR
     * suffix. A missing material or a failed read also counts as empty.
     */
    private static boolean isEmptyItem(Object item){
        try { if(item==null) return true; String mat=material(item); return mat==null||mat.equalsIgnoreCase("AIR")||mat.toUpperCase(Locale.ROOT).endsWith("_AIR"); } catch(Throwable ignored){ return true; }
    }

    /**
     * Sends at most one restriction message per cooldown. The cooldown has a floor of 500 ms, so a
     * configured 200 becomes 500. Players without a UUID are never throttled.
     */
    private static void throttledRegionMessage(Object player,String text){
        try {
            UUID id=uuid(player); long now=System.currentTimeMillis();
            if(id!=null){
                Long last=LAST_REGION_RESTRICT_MESSAGE.get(id);
                long cooldown=Math.max(500L,configLong("region-flags.message-cooldown-millis",1500L));
                if(last!=null && now-last<cooldown) return;
                LAST_REGION_RESTRICT_MESSAGE.put(id,now);
            }
            msg(player,text);
        } catch(Throwable ignored){}
    }

    private static void installStableVisualTimer(Object plugin){
        // Refreshes every online player's visuals every 60 ticks after a 60-tick delay. This
        // bypasses the 650 ms scheduling throttle.
        runTimer(plugin,()->{ for(Object p:onlinePlayers()) stableVisual(p); },60L,60L);
    }

    private static void installLobbyWatchTimer(Object plugin){
        // Period in ticks, at least 10; the default 20 checks roughly once a second.
        long period=Math.max(10L,configLong("lobby-items.watch-period-ticks",20L));
        runTimer(plugin,()-> {
            try {
                for(Object p:onlinePlayers()) {
                    UUID id=uuid(p);
                    if(id==null) continue;
                    Object loc=safeCall(p,"getLocation");
                    // Dropping the cached lookup forces a fresh region read each tick, so flag
                    // edits take effect even for players standing still.
                    LOBBY_LOOKUP_CACHE.remove(id);
                    syncElytraRestriction(p,loc,true);
                    syncLobbyState(p,loc,true);
                    autoDisableArmorIfNotHoldingSword(p);
                }
            } catch(Throwable ignored){}
        },period,period);
    }

    /**
     * Renames safe-mode keys to the "safe_mode" form. Example: "spawn.safeMode" and "spawn.safe"
     * both become "spawn.safe_mode". A key whose new name equals the old one, such as
     * "spawn.SAFEMODE", is left alone. A value already at the new key is replaced.
     */
    private static void cleanupDuplicateSafeFlags(Object plugin){
        try {
            File f=new File(dataFolder(),"region-extra-flags.properties"); Properties p=loadProps(f); boolean changed=false;
            for(Object k:new ArrayList<>(p.keySet())){ String key=String.valueOf(k); String lower=key.toLowerCase(Locale.ROOT); if(!lower.contains("safemode") && !key.endsWith(".safe")) continue; String nk=key.replace("safeMode","safe_mode"); if(nk.endsWith(".safe")) nk=nk.substring(0,nk.length()-5)+".safe_mode"; if(nk.equals(key)) continue; p.setProperty(nk,p.getProperty(key)); p.remove(key); changed=true; }
            if(changed) saveProps(p,f);
        } catch(Throwable ignored){}
    }

    /**
     * Canonicalises both flag files. The config switch turns this startup rewrite off.
     */
    private static void cleanupDuplicateRegionFlags(Object plugin){
        try {
            if(!configBoolean("region-flags.canonicalize-duplicates",true)) return;
            canonicalizeFlagFile(new File(dataFolder(),"region-extra-flags.properties"));
            canonicalizeFlagFile(new File(dataFolder(),"hotfix-flags.properties"));
        } catch(Throwable ignored){}
    }

    /**
     * Moves each alias key to its canonical key. An existing non-blank canonical value wins, and
     * the alias is removed either way. Example: "spawn.noElytra=true" beside
     * "spawn.no_elytra_flying=false" leaves only the false entry. The file is saved only when
     * something changed.
     */
    private static void canonicalizeFlagFile(File f){
        try {
            Properties p=loadProps(f); if(p.isEmpty()) return; boolean changed=false;
            for(Object k:new ArrayList<>(p.keySet())){
                String key=String.valueOf(k); String nk=canonicalFlagKey(key); if(nk==null || nk.equals(key)) continue;
                String value=p.getProperty(key); String existing=p.getProperty(nk); if(existing==null || existing.isBlank()) p.setProperty(nk,value); p.remove(key); changed=true;
            }
            if(changed) saveProps(p,f);
        } catch(Throwable ignored){}
    }

    /**
     * Maps each dot-separated part through canonicalFlagAlias. Example: "region.nofireworks.spawn"
     * becomes "region.no_firework_boost.spawn". A key without a dot is returned unchanged.
     */
    private static String canonicalFlagKey(String key){
        try {
            if(key==null || !key.contains(".")) return key;
            String[] parts=key.split("\\."); boolean changed=false;
            for(int i=0;i<parts.length;i++){ String canon=canonicalFlagAlias(String.valueOf(parts[i])); if(canon!=null && !canon.equals(parts[i])){ parts[i]=canon; changed=true; } }
            return changed?String.join(".",parts):key;
        } catch(Throwable ignored){ return key; }
    }

    /**
     * Normalises dashes to underscores and lowercases, then maps known aliases to one canonical
     * flag name. Returns null for unknown names, so the caller keeps that part as it is.
     */
    private static String canonicalFlagAlias(String flag){
        String f=flag==null?"":flag.trim().replace('-','_').toLowerCase(Locale.ROOT);
        if(f.equals("firerockets")||f.equals("fire_rockets")||f.equals("no_fireworks")||f.equals("nofireworks")||f.equals("firework_disabled")||f.equals("disable_fireworks")||f.equals("nofireworkboost")) return "no_firework_boost";
        if(f.equals("noelytra")||f.equals("no_elytra")||f.equals("noelytraflying")||f.equals("elytra_disabled")||f.equals("disable_elytra")||f.equals("no_lighter")||f.equals("nolighter")) return "no_elytra_flying";
        if(f.equals("lobbyitems")||f.equals("lobby_items_enabled")||f.equals("lobby_items")||f.equals("lobby_item")||f.equals("lobby_tools")||f.equals("lobby_inventory")||f.equals("spawnitems")||f.equals("spawn_items")||f.equals("hubitems")||f.equals("hub_items")) return "lobby_items";
        if(f.equals("safemode")||f.equals("safe")) return "safe_mode"; if(f.equals("safefall")||f.equals("no_fall")||f.equals("nofall")||f.equals("no_fall_damage")||f.equals("nofalldamage")||f.equals("safeform")||f.equals("noform")||f.equals("no_form")||f.equals("null4")||f.equals("null_4")) return "safe_fall";
        if(f.equals("safefire")||f.equals("no_fire_damage")||f.equals("nofiredamage")) return "safe_fire";
        if(f.equals("safevoid")||f.equals("no_void_damage")||f.equals("novoiddamage")) return "safe_void"; if(f.equals("noflight")) return "no_flight"; if(f.equals("nosprint")) return "no_sprint";
        if(f.equals("nomobdamage")) return "no_mob_damage"; if(f.equals("noprojectiles")) return "no_projectiles"; if(f.equals("nopearls")||f.equals("no_pearls")||f.equals("no_pearl")) return "no_ender_pearls";
        if(f.equals("nochorusfruit")) return "no_chorus_fruit"; if(f.equals("autoheal")) return "auto_heal"; if(f.equals("cleanseeffects")) return "cleanse_effects"; if(f.equals("blockcommands")||f.equals("command_lock")||f.equals("commandlock")) return "block_commands"; if(f.equals("autoteleportonjoin")||f.equals("auto_lobby_join")||f.equals("first_join_lobby")) return "auto_teleport_on_join"; if(f.equals("welcomeenabled")||f.equals("region_welcome")) return "welcome_enabled"; return null;
    }

    /**
     * Mode "off", "disabled" or "none" never cancels. "full" cancels every click only when
     * allow-full-inventory-lock is true; otherwise it behaves like the default lobby-items-only.
     * In that mode only clicks that touch a lobby item are cancelled.
     */
    private static boolean shouldCancelLobbyInventoryClick(Object event,Object player){
        try {
            // Underscores become dashes, so "lobby_items_only" and "lobby-items-only" are the same
            // mode.
            String modeRaw=configString("lobby-items.inventory-lock-mode","lobby-items-only"); if(modeRaw==null) modeRaw="lobby-items-only"; String mode=modeRaw.trim().toLowerCase(Locale.ROOT).replace('_','-');
            if(mode.equals("off") || mode.equals("disabled") || mode.equals("none")) return false;
            boolean allowFull=configBoolean("lobby-items.allow-full-inventory-lock",false);
            if(mode.equals("full") && allowFull) return true;
            Object current=safeCall(event,"getCurrentItem"); Object cursor=safeCall(event,"getCursor");
            if(isLobbyItem(current)||isLobbyItem(cursor)) return true;
            // Number-key swaps are cancelled when the target hotbar slot holds a lobby item.
            try {
                // Outside number-key clicks the hotbar button is -1, so the range test skips them.
                Object btn=safeCall(event,"getHotbarButton"); int button=(btn instanceof Number)?((Number)btn).intValue():Integer.parseInt(String.valueOf(btn));
                if(button>=0 && button<=8){ Object inv=safeCall(player,"getInventory"); Object hot=safeCall(inv,"getItem",button); if(isLobbyItem(hot)) return true; }
            } catch(Throwable ignored){}
            return false;
        } catch(Throwable ignored){ return false; }
    }

    private static void updateInventoryLater(Object player,long ticks){
        // Resending the inventory after a cancelled action is optional and off by default.
        if(!configBoolean("lobby-items.update-inventory-after-lock-cancel",false)) return;
        runLater(plugin,()->updateInventory(player),ticks);
    }

    private static boolean isGuideLobbyItem(String mat,String name,boolean hasLobbyMeta){
        // Requires the lobby marker. The name may contain "lobby guide" or the configured guide
        // name, or a book material may be named with "guide".
        if(!hasLobbyMeta) return false;
        String m=mat==null?"":mat.toUpperCase(Locale.ROOT); String n=name==null?"":name.toLowerCase(Locale.ROOT); String configured=strip(color(configString("lobby-items.items.guide.name","&b&lLobby Guide"))).toLowerCase(Locale.ROOT);
        return n.contains("lobby guide") || (!configured.isBlank() && n.contains(configured)) || (m.contains("BOOK") && n.contains("guide"));
    }

    private static void handleLobbyGuideItem(Object player){
        try { playLobbyPing(player,1); } catch(Throwable ignored){}
        msg(player,color(configString("lobby-items.items.guide.message.1","&bLobby Guide &8» &7Right-click the PvP sword to enable temporary armor.")));
        msg(player,color(configString("lobby-items.items.guide.message.2","&7Switch away from the sword to disable armor. Use the RTP item to leave spawn.")));
        String cmd=configString("lobby-items.items.guide.command","");
        // An optional configured command runs as the player after the guide messages, with the
        // server dispatcher as fallback.
        if(cmd!=null && !cmd.isBlank()){ if(cmd.startsWith("/")) cmd=cmd.substring(1); try { call(player,"performCommand",cmd);} catch(Throwable ex){ dispatch(player,cmd);}    }
    }

    private static boolean isWarpLobbyItem(String mat,String name,boolean hasLobbyMeta){
        if(!hasLobbyMeta) return false;
        String m=mat==null?"":mat.toUpperCase(Locale.ROOT);
        String n=name==null?"":name.toLowerCase(Locale.ROOT);
        String configured=strip(color(configString("lobby-items.items.warps.name","&d&lServer Warps"))).toLowerCase(Locale.ROOT);
        // Any marked item whose name contains "warps" matches, as does the configured name or an
        // ENDER_EYE with "warp" in its name.
        return n.contains("server warps") || n.contains("warps") || (!configured.isBlank() && n.contains(configured)) || (m.contains("ENDER_EYE") && n.contains("warp"));
    }

    /**
     * Always returns true, so the command counts as handled even on errors. The first argument is
     * cleaned, so "set", "create", "delete", "remove", "access", "list", "gui" and "menu" act as
     * subcommands. Anything else is treated as a warp name to teleport to.
     */
    public static boolean handleWarpCommand(Object plugin,Object player,String label,String[] args){
        try {
            if(!isPlayer(player)){ msg(player,"Only players can use OmniPanel warps."); return true; }
            if(!configBoolean("warps.enabled",true)){ msg(player,color("&cOmniPanel warps are disabled in config.yml.")); return true; }
            if(args==null) args=new String[0];
            if(args.length==0){ openWarpsMenu(player,0); return true; }
            // Example: "/warp Spawn!" gives sub "spawn" after cleaning.
            String sub=cleanWarpName(args[0]);
            if(sub.equals("set") || sub.equals("create")){
                if(!canManageWarps(player)){ msg(player,color("&cNo permission. &7Missing &fomnipanel.warp.admin&7.")); return true; }
                if(args.length<2){ msg(player,color("&cUse: &f/warp set <name>")); return true; }
                setWarp(player,cleanWarpName(args[1])); return true;
            }
            if(sub.equals("delete") || sub.equals("remove")){
                if(!canManageWarps(player)){ msg(player,color("&cNo permission. &7Missing &fomnipanel.warp.admin&7.")); return true; }
                if(args.length<2){ msg(player,color("&cUse: &f/warp delete <name>")); return true; }
                deleteWarp(player,cleanWarpName(args[1])); return true;
            }
            if(sub.equals("access")) { handleWarpAccessCommand(player,args); return true; }
            if(sub.equals("list") || sub.equals("gui") || sub.equals("menu")) { openWarpsMenu(player,0); return true; }
            teleportWarp(player,sub,true); return true;
        } catch(Throwable ex){ msg(player,color("&cWarp command failed safely: &7"+ex.getClass().getSimpleName())); return true; }
    }

    /**
     * Returns an insertion-ordered copy of the warp names, or an empty set on any failure.
     */
    public static Set<String> getWarpNamesForApi(){ try { return new LinkedHashSet<>(warpNames(loadWarps())); } catch(Throwable ex){ return Collections.emptySet(); } }

    public static boolean openWarpsForApi(Object player){ try { if(player==null || !isPlayer(player)) return false; openWarpsMenu(player,0); return true; } catch(Throwable ex){ return false; } }

    /**
     * Returns true once the teleport was attempted. Missing warps and denied access are reported
     * to the player, not through the return value.
     */
    public static boolean teleportWarpForApi(Object player,String warpName){
        try {
            if(player==null || warpName==null || warpName.isBlank()) return false;
            teleportWarp(player,cleanWarpName(warpName),true);
            return true;
        } catch(Throwable ex){ return false; }
    }

    private static File warpFile(){ return new File(dataFolder(),"warps.properties"); }
    /**
     * Keeps only lowercase letters, digits, '_' and '-', then cuts to 32 characters. Example: " My
     * Warp#1 " becomes "mywarp1".
     */
    private static String cleanWarpName(String name){ String s=name==null?"":name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]",""); if(s.length()>32) s=s.substring(0,32); return s; }
    private static Properties loadWarps(){ return loadProps(warpFile()); }
    private static void saveWarps(Properties p){ saveProps(p,warpFile()); }

    private static boolean canManageWarps(Object player){
        // Any of several admin permissions or operator status grants warp management.
        return hasPermission(player,"omnipanel.warp.admin") || hasPermission(player,"omnipanel.admin") || hasPermission(player,"omnipanel.owner") || hasPermission(player,"omnipanel.*") || Boolean.TRUE.equals(safeCall(player,"isOp"));
    }

    /**
     * Stores world, coordinates, yaw and pitch under "warp.<name>.". Overwriting an existing warp
     * moves its location but keeps its public flag and permission, because those use putIfAbsent.
     */
    private static void setWarp(Object player,String name) throws Exception {
        if(name.isBlank()){ msg(player,color("&cUse: &f/warp set <name>")); return; }
        Object loc=call(player,"getLocation"); Object world=call(loc,"getWorld");
        String worldName=String.valueOf(call(world,"getName"));
        Properties p=loadWarps(); String base="warp."+name+".";
        p.setProperty(base+"world",worldName);
        p.setProperty(base+"x",String.valueOf(doubleCall(loc,"getX")));
        p.setProperty(base+"y",String.valueOf(doubleCall(loc,"getY")));
        p.setProperty(base+"z",String.valueOf(doubleCall(loc,"getZ")));
        p.setProperty(base+"yaw",String.valueOf(floatCall(loc,"getYaw")));
        p.setProperty(base+"pitch",String.valueOf(floatCall(loc,"getPitch")));
        // New warps follow the warps.default-public setting.
        p.putIfAbsent(base+"public",String.valueOf(configBoolean("warps.default-public",true)));
        // The default access permission is "omnipanel.warp.<name>", which hasWarpAccess checks for
        // private warps.
        p.putIfAbsent(base+"permission","omnipanel.warp."+name);
        saveWarps(p);
        msg(player,color("&aWarp &f"+name+" &asaved."));
    }

    private static void deleteWarp(Object player,String name){
        Properties p=loadWarps(); String base="warp."+name+".";
        boolean removed=false;
        // Removes every key under the warp's prefix. The file is saved even when nothing matched.
        for(String k:new ArrayList<>(p.stringPropertyNames())) if(k.startsWith(base)){ p.remove(k); removed=true; }
        saveWarps(p);
        msg(player,removed?color("&aDeleted warp &f"+name+"&a."):color("&eWarp not found: &f"+name));
    }

    /**
     * Changes the access settings of an existing warp. The warp must have a stored world. "add"
     * also makes the warp private, while "remove" leaves its public flag unchanged.
     */
    private static void handleWarpAccessCommand(Object player,String[] args){
        if(!canManageWarps(player)){ msg(player,color("&cNo permission. &7Missing &fomnipanel.warp.admin&7.")); return; }
        if(args.length<3){ msg(player,color("&cUse: &f/warp access <name> <public|private|add|remove|permission> [value]")); return; }
        String name=cleanWarpName(args[1]); String action=args[2].toLowerCase(Locale.ROOT);
        Properties p=loadWarps(); String base="warp."+name+".";
        if(!p.containsKey(base+"world")){ msg(player,color("&cWarp not found: &f"+name)); return; }
        if(action.equals("public") || action.equals("open")){
            p.setProperty(base+"public","true");
            msg(player,color("&aWarp &f"+name+" &ais now public."));
        } else if(action.equals("private") || action.equals("locked")){
            p.setProperty(base+"public","false");
            msg(player,color("&eWarp &f"+name+" &eis now access locked."));
        } else if(action.equals("permission") || action.equals("perm")){
            if(args.length<4){ msg(player,color("&cUse: &f/warp access "+name+" permission <permission>")); return; }
            p.setProperty(base+"permission",args[3]);
            msg(player,color("&aWarp permission set to &f"+args[3]));
        } else if(action.equals("add") || action.equals("allow")){
            if(args.length<4){ msg(player,color("&cUse: &f/warp access "+name+" add <player>")); return; }
            p.setProperty(base+"players",csvAdd(p.getProperty(base+"players",""),args[3]));
            p.setProperty(base+"public","false");
            msg(player,color("&aAdded &f"+args[3]+" &ato warp access for &f"+name));
        } else if(action.equals("remove") || action.equals("deny")){
            if(args.length<4){ msg(player,color("&cUse: &f/warp access "+name+" remove <player>")); return; }
            p.setProperty(base+"players",csvRemove(p.getProperty(base+"players",""),args[3]));
            msg(player,color("&eRemoved &f"+args[3]+" &efrom warp access for &f"+name));
        } else { msg(player,color("&cUnknown access mode. Use public/private/add/remove/permission.")); return; }
        saveWarps(p);
    }

    /**
     * Adds a value to a comma list, lowercasing and removing duplicates in order. Example:
     * "player1, Player2" plus "player2" gives "player1,player2".
     */
    private static String csvAdd(String existing,String value){
        LinkedHashSet<String> set=new LinkedHashSet<>(); String v=value==null?"":value.trim().toLowerCase(Locale.ROOT);
        if(existing!=null) for(String s:existing.split(",")) if(!s.trim().isBlank()) set.add(s.trim().toLowerCase(Locale.ROOT));
        if(!v.isBlank()) set.add(v);
        return String.join(",",set);
    }
    /**
     * Drops every case-insensitive match of the value and rebuilds the list lowercased.
     */
    private static String csvRemove(String existing,String value){
        LinkedHashSet<String> set=new LinkedHashSet<>(); String v=value==null?"":value.trim().toLowerCase(Locale.ROOT);
        if(existing!=null) for(String s:existing.split(",")) if(!s.trim().isBlank() && !s.trim().equalsIgnoreCase(v)) set.add(s.trim().toLowerCase(Locale.ROOT));
        return String.join(",",set);
    }

    /**
     * A warp exists when it has a ".world" key. Example: "warp.spawn.world" gives "spawn" by
     * cutting the 5-character prefix and the 6-character suffix.
     */
    private static List<String> warpNames(Properties p){
        LinkedHashSet<String> names=new LinkedHashSet<>();
        for(String k:p.stringPropertyNames()) if(k.startsWith("warp.") && k.endsWith(".world")) names.add(k.substring(5,k.length()-6));
        return new ArrayList<>(names);
    }

    /**
     * Access is checked in this order: managers, then public warps (missing public counts as
     * true), then the warp permission, then the allowed-player list. That list accepts a lowercase
     * name or the UUID string.
     */
    private static boolean hasWarpAccess(Object player,Properties p,String name){
        if(canManageWarps(player)) return true;
        String base="warp."+name+".";
        boolean public_=Boolean.parseBoolean(p.getProperty(base+"public","true"));
        if(public_) return true;
        String perm=p.getProperty(base+"permission","omnipanel.warp."+name);
        if(perm!=null && !perm.isBlank() && hasPermission(player,perm)) return true;
        String me=name(player).toLowerCase(Locale.ROOT), uuid=String.valueOf(uuid(player)).toLowerCase(Locale.ROOT);
        String allowed=p.getProperty(base+"players","");
        for(String s:allowed.split(",")) if(!s.trim().isBlank() && (s.trim().toLowerCase(Locale.ROOT).equals(me) || s.trim().toLowerCase(Locale.ROOT).equals(uuid))) return true;
        return false;
    }

    /**
     * Builds a 54-slot menu. Up to 45 warps go in slots 0 to 44 for the page, so page 1 starts at
     * warp 45. Slot 49 is Close and slot 53 is a help book. Inaccessible warps are shown as
     * barriers.
     */
    private static void openWarpsMenu(Object player,int page){
        try {
            Properties p=loadWarps();
            List<String> names=warpNames(p);
            Object inv=createInventory(color(configString("warps.gui-title","&5OmniPanel Warps")),54);
            LinkedHashMap<Integer,String> slots=new LinkedHashMap<>();
            int start=Math.max(0,page)*45;
            for(int i=0;i<45 && start+i<names.size();i++){
                String n=names.get(start+i); boolean ok=hasWarpAccess(player,p,n);
                String base="warp."+n+".";
                Object ip=item(ok?"ENDER_PEARL|COMPASS":"BARRIER", color((ok?"&a":"&c")+p.getProperty(base+"display",n)), color(ok?"&7Click to teleport.":"&7No access to this warp."), color("&8Warp: "+n));
                call(inv,"setItem",i,ip); slots.put(i,n);
            }
            call(inv,"setItem",49,item("BARRIER",color("&cClose"),color("&7Close the warps menu.")));
            call(inv,"setItem",53,item("BOOK",color("&bWarp Help"),color("&7/warp set <name>"),color("&7/warp access <name> private"),color("&7/warp access <name> add <player>")));
            // The slot map is saved before the menu opens, so clicks in this menu resolve against
            // these names.
            UUID id=uuid(player); if(id!=null) WARP_MENU_SLOTS.put(id,slots);
            call(player,"openInventory",inv);
        } catch(Throwable ex){ msg(player,color("&cCould not open warps menu.")); }
    }

    /**
     * Any view whose title contains the default or configured menu title is treated as the warp
     * menu. Every click in it is cancelled, including clicks in the player's own inventory part.
     */
    private static boolean handleWarpMenuClick(Object event){
        try {
            String title=strip(currentTitle(event)).toLowerCase(Locale.ROOT);
            String configured=strip(color(configString("warps.gui-title","&5OmniPanel Warps"))).toLowerCase(Locale.ROOT);
            if(!title.contains("omnipanel warps") && (configured.isBlank() || !title.contains(configured))) return false;
            cancel(event); Object player=call(event,"getWhoClicked"); int raw=intCall(event,"getRawSlot",-1);
            // Raw slot 49 is the Close button. It is checked before the slot map, which never
            // holds 49.
            if(raw==49){ call(player,"closeInventory"); return true; }
            Map<Integer,String> m=WARP_MENU_SLOTS.get(uuid(player));
            String name=m==null?null:m.get(raw);
            // Clicks on empty slots or the help book have no entry and only stay cancelled.
            if(name==null) return true;
            teleportWarp(player,name,true);
            return true;
        } catch(Throwable ex){ return false; }
    }

    /**
     * notify only controls the not-found message. Access and location errors are always reported.
     */
    private static void teleportWarp(Object player,String name,boolean notify){
        try {
            Properties p=loadWarps(); String base="warp."+name+".";
            if(!p.containsKey(base+"world")){ if(notify) msg(player,color("&cWarp not found: &f"+name)); return; }
            if(!hasWarpAccess(player,p,name)){ msg(player,color("&cYou do not have access to warp &f"+name+"&c.")); return; }
            Object loc=warpLocation(p,name);
            if(loc==null){ msg(player,color("&cWarp location is invalid: &f"+name)); return; }
            call(player,"teleport",loc);
            playFirstSound(player,"ENTITY_ENDERMAN_TELEPORT","ITEM_CHORUS_FRUIT_TELEPORT");
            msg(player,color("&aTeleported to warp &f"+name+"&a."));
        } catch(Throwable ex){ msg(player,color("&cWarp teleport failed safely.")); }
    }

    /**
     * Builds a Location from stored values, with defaults world "world", y 80 and other fields 0.
     * An unloaded or unknown world gives null.
     */
    private static Object warpLocation(Properties p,String name) throws Exception {
        String base="warp."+name+".";
        Class<?> bukkit=Class.forName("org.bukkit.Bukkit");
        Object world=call(bukkit,"getWorld",p.getProperty(base+"world","world"));
        if(world==null) return null;
        Class<?> locClass=Class.forName("org.bukkit.Location");
        Object loc=locClass.getConstructor(Class.forName("org.bukkit.World"),double.class,double.class,double.class,float.class,float.class).newInstance(
            world,
            Double.parseDouble(p.getProperty(base+"x","0")),
            Double.parseDouble(p.getProperty(base+"y","80")),
            Double.parseDouble(p.getProperty(base+"z","0")),
            Float.parseFloat(p.getProperty(base+"yaw","0")),
            Float.parseFloat(p.getProperty(base+"pitch","0"))
        );
        return loc;
    }

    private static Object createInventory(String title,int size) throws Exception {
        Class<?> bukkit=Class.forName("org.bukkit.Bukkit");
        Class<?> holderClass=Class.forName("org.bukkit.inventory.InventoryHolder");
        java.lang.reflect.Method m=bukkit.getMethod("createInventory", holderClass, int.class, String.class);
        // A null holder creates a plain menu that is recognised only by its title.
        return m.invoke(null,null,size,title);
    }

    /**
     * Accepted when marked and matching by material or label, or when unmarked but matching both.
     * The name is compared as given; onInteract passes it lowercased. "leave" alone is enough as a
     * label.
     */
    private static boolean isRtpLobbyItem(String mat,String name,boolean hasLobbyMeta){
        String m=mat==null?"":mat.toUpperCase(Locale.ROOT); String n=name==null?"":name;
        boolean block=m.contains("GRASS")||m.contains("DIRT")||m.contains("COMPASS")||m.contains("ENDER_PEARL");
        boolean label=n.contains("leave spawn")||n.contains("rtp")||n.contains("leave lobby")||n.contains("leave");
        return hasLobbyMeta && (block||label) || (block && label);
    }

    private static boolean isLobbyInventoryLocked(Object player){
        try {
            if(player==null) return false;
            if(!configBoolean("lobby-items.inventory-lock",true)) return false;
            // Locked when kit items are in the hotbar, when armor is active, or when a region is
            // stored and a snapshot exists. The inventory-lock config switch turns the lock off
            // completely.
            UUID id=uuid(player); return hasLobbyItems(player) || isLobbyArmorActive(player) || (id!=null && LOBBY_REGION.containsKey(id) && hasSavedInventory(id));
        } catch(Throwable ignored){ return false; }
    }

    private static boolean canBypassLobbyLock(Object player){
        try {
            // The explicit bypass permission always bypasses. Owner, admin and operator bypass
            // only when owner-bypass is enabled in config.
            if(!configBoolean("lobby-items.owner-bypass",false) && !hasPermission(player,"omnipanel.lobbyitems.bypass")) return false;
            return hasPermission(player,"omnipanel.lobbyitems.bypass") || hasPermission(player,"omnipanel.owner") || hasPermission(player,"omnipanel.admin") || Boolean.TRUE.equals(safeCall(player,"isOp"));
        } catch(Throwable ignored){ return false; }
    }

    private static boolean hasPermission(Object player,String permission){ try { Object r=call(player,"hasPermission",permission); return r instanceof Boolean && ((Boolean)r); } catch(Throwable ignored){ return false; } }
    /**
     * Any view whose title contains the panel name counts as a panel view, so lobby locks leave it
     * to its own handler.
     */
    private static boolean isOmniPanelView(Object event){ try { Object view=call(event,"getView"); String title=strip(String.valueOf(call(view,"getTitle"))).toLowerCase(Locale.ROOT); return title.contains("omnipanel"); } catch(Throwable ignored){ return false; } }
    /**
     * Reads the snapshot file on each call. A snapshot counts as present when its contents key
     * exists.
     */
    private static boolean hasSavedInventory(UUID id){ try { java.util.Properties p=loadProps(invFile()); return p.containsKey("player."+id+".contents"); } catch(Throwable ignored){ return false; } }
    private static File invFile(){ return new File(dataFolder(),"lobby-inventories.properties"); }
    /**
     * Without a usable plugin, data goes to a fixed relative plugin folder.
     */
    private static File dataFolder(){ try { return (File) call(plugin,"getDataFolder"); } catch(Throwable ignored){ return new File("plugins/OmniPanel"); } }
    private static File dataFolder(Object plugin){ try { return (File) call(plugin,"getDataFolder"); } catch(Throwable ignored){ return dataFolder(); } }

    private static boolean isLobbyItemsEnabledAt(Object plugin,Object loc){
        // Also checks the global lobby-items switch before the region lookup. No player is passed,
        // so the per-player cache is not used.
        try { if(!configBoolean("lobby-items.enabled",true)) return false; LobbyLookup lookup=resolveLobbyLookup(null,loc); return lookup!=null && lookup.enabled; } catch(Throwable ignored){ return false; }
    }

    private static boolean isLobbyRegionFlagAt(Object plugin,Object loc){
        // True when any region at the location has any lobby alias set true.
        try { for(String r:fastRegionKeysAt(plugin,loc)) if(lobbyFlagEnabledForRegion(r)) return true; return false; } catch(Throwable ignored){ return false; }
    }

    private static String[] lobbyFlagAliases(){
        // Built-in lobby flag aliases, appended to any configured list so the defaults always
        // apply.
        String defs="lobby_items,lobbyItems,lobby_items_enabled,lobbyitems,lobby-items,lobby_item,lobby_tools,lobby_tools_enabled,lobby_inventory,spawn_items,spawnitems,spawn_tools,hub_items,hubitems,hub_tools,lobby_item_enabled,lobby-items-enabled,lobby_kit,lobby_kits,lobby_gear,lobby_spawn_items,lobby_spawn_tools,spawn_items_enabled,spawn_tools_enabled,hub_items_enabled,hub_tools_enabled,world_lobby_items,world_spawn_items,panel_lobby_items,region_lobby_items,omnipanel_lobby_items,op_lobby_items,lobby_pvp,lobby_pvp_items,lobby_safe_items";
        String configured=configString("lobby-items.flag-aliases",defs);
        if(configured==null || configured.isBlank()) configured=defs; else configured=configured+","+defs;
        // Splits on comma, semicolon or pipe. Duplicates after appending are harmless, because
        // lookups stop at the first hit.
        return configured.split("[,;|]");
    }

    /**
     * Region name order: the lobby lookup's region, then the first region key at the location,
     * then "saved_lobby" near the saved lobby point. Otherwise null.
     */
    private static String effectiveLobbyRegion(Object plugin,Object loc){
        try {
            LobbyLookup lookup=resolveLobbyLookup(null,loc);
            if(lookup!=null && lookup.region!=null && !lookup.region.isBlank()) return lookup.region;
            String visible=fastRegionKeyAt(plugin,loc); if(visible!=null&&!visible.isBlank()) return visible;
            if(isNearSavedLobby(plugin,loc)) return "saved_lobby";
            return null;
        } catch(Throwable ignored){ return null; }
    }

    /**
     * A region counts as a lobby preset when its record has isLobbyPreset true or its name
     * contains "lobby".
     */
    private static boolean isLobbyPresetAt(Object plugin,Object loc){
        try {
            Object reg=call(plugin,"findTopRegion",loc); if(reg==null) return false;
            Object preset=readField(reg,"isLobbyPreset"); if(preset instanceof Boolean && ((Boolean)preset)) return true;
            Object name=readField(reg,"name"); return name!=null && strip(String.valueOf(name)).toLowerCase(Locale.ROOT).contains("lobby");
        } catch(Throwable ignored){ return false; }
    }

    private static boolean isNearSavedLobby(Object plugin,Object loc){
        try {
            // The radius defaults to 0, which turns this check off.
            Object cfg=call(plugin,"getConfig"); int radius=(int)Math.max(0L,configLong("lobby-items.saved-lobby-radius",0L)); if(radius<=0) return false;
            if(loc==null || cfg==null) return false;
            Object world=safeCall(loc,"getWorld"); String wn=worldName(world);
            String lw=String.valueOf(safeCall(cfg,"getString","locations.lobby.world","")); if(wn==null||lw==null||!wn.equalsIgnoreCase(lw)) return false;
            double x=doubleCall(loc,"getX"), y=doubleCall(loc,"getY"), z=doubleCall(loc,"getZ");
            double lx=configDouble("locations.lobby.x",Double.NaN), ly=configDouble("locations.lobby.y",Double.NaN), lz=configDouble("locations.lobby.z",Double.NaN);
            if(Double.isNaN(lx)||Double.isNaN(ly)||Double.isNaN(lz)) return false;
            // Compares squared distances to avoid a square root. Example: radius 10 with an offset
            // of (6,0,8) gives 36+0+64 = 100 ≤ 100, which is inside.
            double dx=x-lx, dy=y-ly, dz=z-lz; return dx*dx+dy*dy+dz*dz<=radius*radius;
        } catch(Throwable ignored){ return false; }
    }

    private static boolean flagAt(Object plugin,Object loc,String key){
        // True when any region key at the location has this one flag set true.
        try { for(String r:fastRegionKeysAt(plugin,loc)) { if(extraFlagDirect(r,key)) return true; } return false; } catch(Throwable ignored){ return false; }
    }
    private static String regionAt(Object plugin,Object loc){
        return fastRegionKeyAt(plugin,loc);
    }

    /**
     * Computes whether lobby items apply at a location, and in which region. Regions are scanned
     * in order and the first explicit flag wins: a true value enables, a false value stops the
     * scan as disabled. The preset and saved-lobby fallbacks apply only when require-region-flag
     * is off and no explicit false was seen.
     */
    private static LobbyLookup resolveLobbyLookup(Object player, Object loc){
        try {
            // With lobby items globally disabled, a disabled result is returned without caching.
            if(!configBoolean("lobby-items.enabled",true)) return new LobbyLookup(false,null,locationKey(loc),System.currentTimeMillis());
            UUID id=uuid(player); String key=locationKey(loc); long now=System.currentTimeMillis();
            // A cached result is reused only for the same block and only within 1500 ms. Calls
            // without a player never hit or fill the cache.
            if(id!=null){ LobbyLookup cached=LOBBY_LOOKUP_CACHE.get(id); if(cached!=null && key.equals(cached.locationKey) && now-cached.createdAt<=LOBBY_LOOKUP_CACHE_MILLIS) return cached; }
            String foundRegion=null; boolean enabled=false; boolean sawDisabled=false; boolean sawAny=false;
            boolean requireFlag=configBoolean("lobby-items.require-region-flag",true);
            boolean allowPreset=configBoolean("lobby-items.allow-lobby-preset-fallback",false);
            boolean allowSaved=configBoolean("lobby-items.allow-saved-lobby-fallback",false);
            for(String r:fastRegionKeysAt(plugin,loc)){
                if(r==null||r.isBlank()) continue;
                sawAny=true;
                // The first region seen is kept as the name even when no flag decides, so the
                // result can carry a region while disabled.
                if(foundRegion==null) foundRegion=r;
                int state=lobbyFlagStateForRegion(r);
                if(state<0){ sawDisabled=true; enabled=false; foundRegion=r; break; }
                if(state>0){ enabled=true; foundRegion=r; break; }
            }
            if(!sawDisabled && !enabled && !requireFlag && allowPreset && isLobbyPresetAt(plugin,loc)){ enabled=true; if(foundRegion==null||foundRegion.isBlank()) foundRegion=fastRegionKeyAt(plugin,loc); }
            // The saved-lobby fallback also needs that no region at all was found at the location.
            if(!sawDisabled && !enabled && !requireFlag && !sawAny && allowSaved && isNearSavedLobby(plugin,loc)){ enabled=true; foundRegion="saved_lobby"; }
            LobbyLookup lookup=new LobbyLookup(enabled,foundRegion,key,now);
            if(id!=null) LOBBY_LOOKUP_CACHE.put(id,lookup);
            return lookup;
        } catch(Throwable ignored){ return new LobbyLookup(false,null,locationKey(loc),System.currentTimeMillis()); }
    }

    /**
     * Region keys at a location come from three sources in order: the native region store, then
     * the plugin's top-region lookup, then an optional external lookup that is off by default.
     * Each later source is used only when the earlier ones found nothing.
     */
    private static Set<String> fastRegionKeysAt(Object plugin,Object loc){
        LinkedHashSet<String> out=new LinkedHashSet<>();
        if(loc==null) return out;
        // Fast local path first: read OmniPanel's actual runtime store directly.
        out.addAll(nativeRegionKeysAt(loc));
        // Fall back to the plugin's region lookup.
        if(out.isEmpty()){
            try {
                Object region=call(RuntimeHardfix251.plugin,"findTopRegion",loc);
                String key=regionKeyForRecord(region);
                if(key!=null && !key.isBlank()) out.add(sanitizeRegionKey(key));
            } catch(Throwable ignored){}
        }
        // Last-resort fallback, disabled by default.
        if(out.isEmpty() && configBoolean("lobby-items.worldguard-lookup-enabled",false)){
            String fallback=sourceRegionKeyAt(plugin,loc);
            if(fallback!=null && !fallback.isBlank()) out.add(sanitizeRegionKey(fallback));
        }
        return out;
    }

    /**
     * Reads the plugin's regionsProps field. Each value is a pipe record
     * "id|world|x1|y1|z1|x2|y2|z2|priority|...". Containment is inclusive on all axes.
     */
    private static Set<String> nativeRegionKeysAt(Object loc){
        LinkedHashSet<String> out=new LinkedHashSet<>();
        try {
            Object props=readField(plugin,"regionsProps");
            if(!(props instanceof Properties) || loc==null) return out;
            Properties p=(Properties)props;
            String world=worldName(safeCall(loc,"getWorld"));
            int x=blockCoord(loc,"getBlockX"), y=blockCoord(loc,"getBlockY"), z=blockCoord(loc,"getBlockZ");
            String bestId=null; String bestKey=null; int bestPriority=Integer.MIN_VALUE; long bestVolume=Long.MAX_VALUE;
            for(String raw:p.stringPropertyNames()){
                // The limit of 20 keeps later fields together. Records with fewer than 9 fields or
                // another world are skipped.
                String[] f=p.getProperty(raw,"").split("\\|",20);
                if(f.length<9 || world==null || !world.equalsIgnoreCase(f[1])) continue;
                int x1=parseInt(f[2],0), y1=parseInt(f[3],0), z1=parseInt(f[4],0), x2=parseInt(f[5],0), y2=parseInt(f[6],0), z2=parseInt(f[7],0);
                int minX=Math.min(x1,x2), minY=Math.min(y1,y2), minZ=Math.min(z1,z2), maxX=Math.max(x1,x2), maxY=Math.max(y1,y2), maxZ=Math.max(z1,z2);
                if(x<minX||x>maxX||y<minY||y>maxY||z<minZ||z>maxZ) continue;
                // The best region has the highest priority, default 50. Ties go to the smaller
                // volume, then to the alphabetically first key. Example: a priority-50 region of
                // 10x10x10 (volume 1000) beats a priority-50 region of 100x50x100.
                int priority=parseInt(f[8],50); long volume=(long)(maxX-minX+1)*(long)(maxY-minY+1)*(long)(maxZ-minZ+1);
                boolean better=bestKey==null || priority>bestPriority || (priority==bestPriority && volume<bestVolume) || (priority==bestPriority && volume==bestVolume && raw.compareToIgnoreCase(bestKey)<0);
                if(better){ bestKey=raw; bestId=f[0]; bestPriority=priority; bestVolume=volume; }
            }
            // Add both the property key and the record's first field of the best match.
            if(bestKey!=null && !bestKey.isBlank()) out.add(sanitizeRegionKey(bestKey));
            if(bestId!=null && !bestId.isBlank()) out.add(sanitizeRegionKey(bestId));
        } catch(Throwable ignored){}
        return out;
    }

    private static String fastRegionKeyAt(Object plugin,Object loc){
        // Returns the first non-blank key from fastRegionKeysAt, or null.
        try { for(String key:fastRegionKeysAt(plugin,loc)) if(key!=null && !key.isBlank()) return key; return null; } catch(Throwable ignored){ return null; }
    }

    /**
     * Calls the region helper of another runtime class by reflection, with the static plugin when
     * none is given. Any failure gives null.
     */
    private static String sourceRegionKeyAt(Object plugin,Object loc){
        try {
            Class<?> c=Class.forName("yt.kingez341.omnipanel.SourceFixSupport");
            java.lang.reflect.Method m=c.getDeclaredMethod("regionKeyAt", Object.class, Object.class);
            m.setAccessible(true);
            Object out=m.invoke(null,plugin==null?RuntimeHardfix251.plugin:plugin,loc);
            return out==null?null:String.valueOf(out);
        } catch(Throwable ignored){ return null; }
    }

    /**
     * Takes the region key from the record's "key" field, then its "name" field, then its getId
     * method, whichever is found first.
     */
    private static String regionKeyForRecord(Object region){
        if(region==null) return null;
        try { Object key=readField(region,"key"); if(key!=null) return String.valueOf(key); } catch(Throwable ignored){}
        try { Object name=readField(region,"name"); if(name!=null) return String.valueOf(name); } catch(Throwable ignored){}
        try { Object id=call(region,"getId"); return id==null?null:String.valueOf(id); } catch(Throwable ignored){}
        return null;
    }

    /**
     * Returns 1 for explicitly enabled, -1 for explicitly disabled and 0 for unset. The three
     * primary flag names are checked before any alias, so they win over conflicting aliases. Alias
     * checks can be switched off in config.
     */
    private static int lobbyFlagStateForRegion(String regionKey){
        try {
            if(regionKey==null||regionKey.isBlank()) return 0;
            String safe=sanitizeRegionKey(regionKey);
            Properties extra=loadProps(new File(dataFolder(),"region-extra-flags.properties"));
            Properties hotfix=loadProps(new File(dataFolder(),"hotfix-flags.properties"));
            for(String key:new String[]{"lobby_items","lobbyItems","lobby_items_enabled"}){
                int state=explicitFlagState(extra,hotfix,safe,key);
                if(state!=0) return state;
            }
            if(!configBoolean("lobby-items.accept-legacy-flag-aliases",true)) return 0;
            for(String raw:lobbyFlagAliases()){
                String key=raw==null?"":raw.trim();
                if(key.isBlank()||key.equals("lobby_items")||key.equals("lobbyItems")||key.equals("lobby_items_enabled")) continue;
                int state=explicitFlagState(extra,hotfix,safe,key);
                if(state!=0) return state;
            }
            return 0;
        } catch(Throwable ignored){ return 0; }
    }

    /**
     * For each name form, four key layouts are read: region.flag and flag.region in the extra
     * file, then region.flag.<region> and <region>.flag in the second flag file. The first
     * true-like or false-like value decides. Other values are ignored.
     */
    private static int explicitFlagState(Properties extra,Properties hotfix,String safe,String key){
        try {
            for(String v:flagForms(key)) {
                String x=extra.getProperty(safe+"."+v);
                if(truthy(x)) return 1;
                if(falsey(x)) return -1;
                x=extra.getProperty(v+"."+safe);
                if(truthy(x)) return 1;
                if(falsey(x)) return -1;
                x=hotfix.getProperty("region."+v+"."+safe);
                if(truthy(x)) return 1;
                if(falsey(x)) return -1;
                x=hotfix.getProperty(safe+"."+v);
                if(truthy(x)) return 1;
                if(falsey(x)) return -1;
            }
            return 0;
        } catch(Throwable ignored){ return 0; }
    }

    private static boolean lobbyFlagDisabledForRegion(String regionKey){
        try {
            // True when any lobby alias is explicitly set false for the region.
            for(String alias:lobbyFlagAliases()) if(extraFlagExplicitFalse(regionKey,alias)) return true;
            return false;
        } catch(Throwable ignored){ return false; }
    }

    private static boolean lobbyFlagEnabledForRegion(String regionKey){
        try {
            // True when any lobby alias is set true for the region.
            for(String alias:lobbyFlagAliases()) if(extraFlagDirect(regionKey,alias)) return true;
            return false;
        } catch(Throwable ignored){ return false; }
    }

    /**
     * Checks the same four key layouts as explicitFlagState, but only for a false-like value.
     */
    private static boolean extraFlagExplicitFalse(String regionKey,String flag){
        try {
            if(regionKey==null||flag==null) return false; String safe=sanitizeRegionKey(regionKey);
            Properties extra=loadProps(new File(dataFolder(),"region-extra-flags.properties"));
            Properties hotfix=loadProps(new File(dataFolder(),"hotfix-flags.properties"));
            for(String v:flagForms(flag)) {
                if(falsey(extra.getProperty(safe+"."+v))) return true;
                if(falsey(extra.getProperty(v+"."+safe))) return true;
                if(falsey(hotfix.getProperty("region."+v+"."+safe))) return true;
                if(falsey(hotfix.getProperty(safe+"."+v))) return true;
            }
            return false;
        } catch(Throwable ignored){ return false; }
    }

    /**
     * Checks the same four key layouts, but only for a true-like value. Both files are reloaded on
     * each call.
     */
    private static boolean extraFlagDirect(String regionKey,String flag){
        try {
            if(regionKey==null||flag==null) return false; String safe=sanitizeRegionKey(regionKey);
            Properties extra=loadProps(new File(dataFolder(),"region-extra-flags.properties"));
            Properties hotfix=loadProps(new File(dataFolder(),"hotfix-flags.properties"));
            for(String v:flagForms(flag)) {
                if(truthy(extra.getProperty(safe+"."+v))) return true;
                if(truthy(extra.getProperty(v+"."+safe))) return true;
                if(truthy(hotfix.getProperty("region."+v+"."+safe))) return true;
                if(truthy(hotfix.getProperty(safe+"."+v))) return true;
            }
            return false;
        } catch(Throwable ignored){ return false; }
    }

    /**
     * Expands a flag name into its spellings. Example: "no-elytra" gives "no-elytra", "no_elytra"
     * and "noElytra"; the dashed form of the snake name is a duplicate and is dropped. Any
     * lobby-items spelling also adds all five lobby spellings.
     */
    private static String[] flagForms(String flag){
        String raw=flag==null?"":flag.trim();
        String snake=raw.replace('-','_').toLowerCase(Locale.ROOT);
        ArrayList<String> out=new ArrayList<>();
        addUnique(out,raw); addUnique(out,snake); addUnique(out,snake.replace("_","-")); addUnique(out,camel(snake));
        if(snake.equals("lobby_items")||snake.equals("lobbyitems")||snake.equals("lobby_items_enabled")){ addUnique(out,"lobby_items"); addUnique(out,"lobbyItems"); addUnique(out,"lobby_items_enabled"); addUnique(out,"lobbyitems"); addUnique(out,"lobby-items"); }
        return out.toArray(new String[0]);
    }
    private static void addUnique(ArrayList<String> list,String s){ if(s!=null&&!s.isBlank()&&!list.contains(s)) list.add(s); }
    /**
     * Drops each '_' or '-' and capitalises the next character. Example: "no_elytra_flying"
     * becomes "noElytraFlying".
     */
    private static String camel(String snake){
        try {
            StringBuilder sb=new StringBuilder(); boolean up=false;
            for(int i=0;i<snake.length();i++){ char c=snake.charAt(i); if(c=='_'||c=='-'){up=true;continue;} sb.append(up?Character.toUpperCase(c):c); up=false; }
            return sb.toString();
        } catch(Throwable ignored){ return snake; }
    }
    /**
     * True-like values are "true", "yes", "on" (any case) and "1"; false-like values are "false",
     * "no", "off" and "0". Any other value, including null, is neither.
     */
    private static boolean truthy(String v){ return v!=null&&("true".equalsIgnoreCase(v)||"yes".equalsIgnoreCase(v)||"on".equalsIgnoreCase(v)||"1".equals(v)); }
    private static boolean falsey(String v){ return v!=null&&("false".equalsIgnoreCase(v)||"no".equalsIgnoreCase(v)||"off".equalsIgnoreCase(v)||"0".equals(v)); }
    /**
     * Region keys are matched lowercased, with dots and spaces replaced, so a region name never
     * adds extra dot segments to flag keys. Example: "Spawn Area.1" becomes "spawn_area_1".
     */
    private static String sanitizeRegionKey(String key){ return key==null?"":key.replace('.','_').replace(' ','_').toLowerCase(Locale.ROOT); }

    private static String locationKey(Object loc){
        try {
            if(loc==null) return "null";
            // Block-level key such as "world:10:64:-3". Any movement inside one block gives the
            // same key.
            return worldName(safeCall(loc,"getWorld"))+ ":" + blockCoord(loc,"getBlockX") + ":" + blockCoord(loc,"getBlockY") + ":" + blockCoord(loc,"getBlockZ");
        } catch(Throwable ignored){ return String.valueOf(System.identityHashCode(loc)); }
    }

    private static boolean sameBlock(Object a, Object b){
        try { if(a==null||b==null) return false; return locationKey(a).equals(locationKey(b)); } catch(Throwable ignored){ return false; }
    }

    private static int parseInt(String raw,int def){
        try { return Integer.parseInt(raw==null?"":raw.trim()); } catch(Throwable ignored){ return def; }
    }

    private static int blockCoord(Object loc,String method){
        // Falls back to flooring the matching double getter. Example: getX of -0.5 gives block -1,
        // which plain truncation would give as 0.
        try { Object v=call(loc,method); return (v instanceof Number)?((Number)v).intValue():Integer.parseInt(String.valueOf(v)); } catch(Throwable ignored){ return (int)Math.floor(doubleCall(loc,method.replace("getBlock","get"))); }
    }

    private static final class LobbyLookup {
        final boolean enabled; final String region; final String locationKey; final long createdAt;
        /**
         * Immutable snapshot of one lookup. A null location key is stored as "null" so cache
         * comparisons never see null.
         */
        LobbyLookup(boolean enabled,String region,String locationKey,long createdAt){ this.enabled=enabled; this.region=region; this.locationKey=locationKey==null?"null":locationKey; this.createdAt=createdAt; }
    }
    /**
     * Creates a one-item stack and writes the name and lore onto a meta copy, then sets it back. A
     * failure in either setter leaves the rest.
     */
    private static Object item(String typeNames,String name,String...lore) throws Exception { Class<?> mat=Class.forName("org.bukkit.Material"); Object material=resolveMaterial(mat,typeNames); Object item=Class.forName("org.bukkit.inventory.ItemStack").getConstructor(mat,int.class).newInstance(material,1); Object meta=call(item,"getItemMeta"); if(meta!=null){ try{call(meta,"setDisplayName",name);}catch(Throwable ignored){} try{call(meta,"setLore",Arrays.asList(lore));}catch(Throwable ignored){} setItemMeta(item,meta);} return item; }
    /**
     * Each pipe-separated name is tried with matchMaterial, then as an exact enum constant. STONE
     * is used when none match. Example: "GRASS_BLOCK|GRASS" uses GRASS_BLOCK when it exists and
     * GRASS otherwise.
     */
    private static Object resolveMaterial(Class<?> mat,String typeNames) throws Exception {
        String raw=typeNames==null?"STONE":typeNames;
        for(String candidate:raw.split("\\|")){
            String n=candidate==null?"":candidate.trim();
            if(n.isEmpty()) continue;
            try { Object m=mat.getMethod("matchMaterial",String.class).invoke(null,n); if(m!=null) return m; } catch(Throwable ignored){}
            try { return Enum.valueOf(mat.asSubclass(Enum.class),n); } catch(Throwable ignored){}
        }
        return Enum.valueOf(mat.asSubclass(Enum.class),"STONE");
    }
    /**
     * Lobby items are recognised only by the marker text in the name or lore, compared
     * case-insensitively after removing colour codes. Material and slot play no part.
     */
    private static boolean isLobbyItem(Object item){ return strip(displayName(item)+" "+lore(item)).toLowerCase(Locale.ROOT).contains("omnipanel lobby item"); }
    private static boolean isAntiStealWand(Object item){ return strip(displayName(item)+" "+lore(item)).toLowerCase(Locale.ROOT).contains("anti-steal"); }
    /**
     * Substring match, so TRAPPED_CHEST, ENDER_CHEST and every coloured SHULKER_BOX also count as
     * containers.
     */
    private static boolean isContainer(Object block){ String t=String.valueOf(safeCall(block,"getType")).toUpperCase(Locale.ROOT); return t.contains("CHEST")||t.contains("BARREL")||t.contains("SHULKER_BOX"); }
    /**
     * Key format "world;x;y;z", the same key used in the lock file and the unlock map.
     */
    private static String blockKey(Object block) throws Exception { Object l=call(block,"getLocation"); return call(call(l,"getWorld"),"getName")+";"+blockInt(l,"getBlockX")+";"+blockInt(l,"getBlockY")+";"+blockInt(l,"getBlockZ"); }
    private static int blockInt(Object o,String m){ try{Object v=call(o,m); return v instanceof Number?((Number)v).intValue():Integer.parseInt(String.valueOf(v));}catch(Throwable ignored){return 0;} }
    /**
     * Non-player projectiles return their shooter, which may still be a non-player and is then
     * rejected by the caller.
     */
    private static Object unwrapDamager(Object damager){ try { if(isPlayer(damager)) return damager; if(Class.forName("org.bukkit.entity.Projectile").isInstance(damager)) return call(damager,"getShooter"); } catch(Throwable ignored){} return damager; }
    private static boolean isPlayer(Object obj){ try { return obj!=null && Class.forName("org.bukkit.entity.Player").isInstance(obj); } catch(Throwable ignored){ return false; } }
    private static UUID uuid(Object player){ try { Object id=call(player,"getUniqueId"); return id instanceof UUID?(UUID)id:null; } catch(Throwable ignored){ return null; } }
    private static String name(Object player){ try { return String.valueOf(call(player,"getName")); } catch(Throwable ignored){ return "unknown"; } }
    private static String material(Object item){ try { return String.valueOf(call(item,"getType")).toUpperCase(Locale.ROOT); } catch(Throwable ignored){ return ""; } }
    private static String displayName(Object item){ try { Object meta=call(item,"getItemMeta"); Object n=call(meta,"getDisplayName"); return n==null?"":String.valueOf(n); } catch(Throwable ignored){ return ""; } }
    private static String lore(Object item){ try { Object meta=call(item,"getItemMeta"); Object n=call(meta,"getLore"); return n==null?"":String.valueOf(n); } catch(Throwable ignored){ return ""; } }
    private static void cancel(Object event){ try { call(event,"setCancelled",Boolean.TRUE); } catch(Throwable ignored){} }
    private static void msg(Object player,String text){ try { call(player,"sendMessage",text); } catch(Throwable ignored){} }
    private static void dispatch(Object player,String cmd){ try { Class<?> bukkit=Class.forName("org.bukkit.Bukkit"); Object server=call(bukkit,"getServer"); call(server,"dispatchCommand",player,cmd); } catch(Throwable ignored){} }
    private static void updateInventory(Object player){ try{call(player,"updateInventory");}catch(Throwable ignored){} }
    /**
     * A failed action read counts as a right click.
     */
    private static boolean isRightClick(Object event){ try{return String.valueOf(call(event,"getAction")).toUpperCase(Locale.ROOT).contains("RIGHT_CLICK");}catch(Throwable ignored){return true;} }
    private static String color(String s){ return s==null?"":s.replace('&','§'); }
    /**
     * Removes both formatting-code forms (§ and &) for colours 0-9 and a-f, styles k-o, reset r
     * and x, case-insensitively.
     */
    private static String strip(String s){ return s==null?"":s.replaceAll("(?i)§[0-9A-FK-ORX]|&[0-9A-FK-ORX]",""); }
    static String trim(String s,int max){ if(s==null)return ""; return s.length()<=max?s:s.substring(0,max); }
    private static void warn(Object plugin,String msg){ try{Object logger=call(plugin,"getLogger"); call(logger,"warning","[OmniPanel] "+msg);}catch(Throwable ignored){} }

    /**
     * A null varargs array becomes an empty one, so the no-argument lookup still matches
     * zero-parameter methods.
     */
    private static Object safeCall(Object target,String method,Object...args){ try{return call(target,method,args==null?new Object[0]:args);}catch(Throwable ignored){return null;} }
    /**
     * Picks the first setItemMeta whose parameter type accepts this meta.
     */
    private static void setItemMeta(Object item,Object meta){ try { for (java.lang.reflect.Method m : item.getClass().getMethods()) { if (m.getName().equals("setItemMeta") && m.getParameterCount()==1 && m.getParameterTypes()[0].isInstance(meta)) { m.invoke(item, meta); return; } } } catch(Throwable ignored){} }
    private static Iterable<?> onlinePlayers(){ try { Object raw=Class.forName("org.bukkit.Bukkit").getMethod("getOnlinePlayers").invoke(null); return raw instanceof Iterable?(Iterable<?>)raw:java.util.Collections.emptyList(); } catch(Throwable ignored){ return java.util.Collections.emptyList(); } }
    /**
     * A Class target means a static call on that class. Methods are made accessible, so private
     * ones can be called too.
     */
    private static Object call(Object target,String method,Object...args) throws Exception { if(target==null) throw new NullPointerException(method); Class<?> cls=target instanceof Class?(Class<?>)target:target.getClass(); java.lang.reflect.Method m=find(cls,method,args); if(m==null) throw new NoSuchMethodException(method); m.setAccessible(true); return m.invoke(target instanceof Class?null:target,args); }
    /**
     * Declared methods are searched up the class hierarchy first, which also finds private ones.
     * Public methods follow, which include interface defaults. The first method with the right
     * name, parameter count and compatible arguments wins, regardless of which overload fits best.
     */
    private static java.lang.reflect.Method find(Class<?> cls,String name,Object[] args){ int n=args==null?0:args.length; for(Class<?> c=cls;c!=null;c=c.getSuperclass()) for(java.lang.reflect.Method m:c.getDeclaredMethods()) if(m.getName().equals(name)&&m.getParameterCount()==n&&compat(m.getParameterTypes(),args)) return m; for(java.lang.reflect.Method m:cls.getMethods()) if(m.getName().equals(name)&&m.getParameterCount()==n&&compat(m.getParameterTypes(),args)) return m; return null; }
    /**
     * A null argument only fits a non-primitive parameter. Primitive parameters accept their boxed
     * types through wrap.
     */
    private static boolean compat(Class<?>[] types,Object[] args){ if(args==null)args=new Object[0]; if(types.length!=args.length)return false; for(int i=0;i<types.length;i++) if(args[i]==null ? types[i].isPrimitive() : !wrap(types[i]).isAssignableFrom(args[i].getClass())) return false; return true; }
    private static Class<?> wrap(Class<?> c){ if(!c.isPrimitive())return c; if(c==int.class)return Integer.class; if(c==long.class)return Long.class; if(c==boolean.class)return Boolean.class; if(c==double.class)return Double.class; if(c==float.class)return Float.class; if(c==short.class)return Short.class; if(c==byte.class)return Byte.class; if(c==char.class)return Character.class; return c; }

    private static void registerEvents(Object pluginObj,Object listener) throws Exception { Class<?> bukkit=Class.forName("org.bukkit.Bukkit"); Object pm=bukkit.getMethod("getPluginManager").invoke(null); Class<?> listenerClass=Class.forName("org.bukkit.event.Listener"); Class<?> pluginClass=Class.forName("org.bukkit.plugin.Plugin"); pm.getClass().getMethod("registerEvents",listenerClass,pluginClass).invoke(pm,listener,pluginObj); }
    /**
     * The delay is boxed as Long and matches a long parameter through wrap. The older delayed-task
     * method is tried when runTaskLater is missing. Scheduling failures are silent.
     */
    private static void runLater(Object pluginObj,Runnable r,long delay){ try { Class<?> bukkit=Class.forName("org.bukkit.Bukkit"); Object scheduler=bukkit.getMethod("getScheduler").invoke(null); java.lang.reflect.Method m=find(scheduler.getClass(),"runTaskLater",new Object[]{pluginObj,r,delay}); if(m!=null){m.invoke(scheduler,pluginObj,r,delay);return;} m=find(scheduler.getClass(),"scheduleSyncDelayedTask",new Object[]{pluginObj,r,delay}); if(m!=null)m.invoke(scheduler,pluginObj,r,delay); } catch(Throwable ignored){} }
    private static void runTimer(Object pluginObj,Runnable r,long delay,long period){ try { Class<?> bukkit=Class.forName("org.bukkit.Bukkit"); Object scheduler=bukkit.getMethod("getScheduler").invoke(null); java.lang.reflect.Method m=find(scheduler.getClass(),"runTaskTimer",new Object[]{pluginObj,r,delay,period}); if(m!=null){m.invoke(scheduler,pluginObj,r,delay,period);return;} m=find(scheduler.getClass(),"scheduleSyncRepeatingTask",new Object[]{pluginObj,r,delay,period}); if(m!=null)m.invoke(scheduler,pluginObj,r,delay,period); } catch(Throwable ignored){} }

    /**
     * Each read goes through getConfig, so config reloads are seen on the next call. Non-Boolean
     * results are parsed from their text.
     */
    private static boolean configBoolean(String path,boolean def){ try { Object cfg=call(plugin,"getConfig"); Object v=call(cfg,"getBoolean",path,def); return v instanceof Boolean?(Boolean)v:Boolean.parseBoolean(String.valueOf(v)); } catch(Throwable ignored){ return def; } }
    private static double configDouble(String path,double def){ try { Object cfg=call(plugin,"getConfig"); Object v=call(cfg,"getDouble",path,def); return v instanceof Number?((Number)v).doubleValue():Double.parseDouble(String.valueOf(v)); } catch(Throwable ignored){ return def; } }
    private static double doubleCall(Object o,String m){ try { Object v=call(o,m); return v instanceof Number?((Number)v).doubleValue():Double.parseDouble(String.valueOf(v)); } catch(Throwable ignored){ return 0.0; } }
    private static float floatCall(Object o,String m){ try { Object v=call(o,m); return v instanceof Number?((Number)v).floatValue():Float.parseFloat(String.valueOf(v)); } catch(Throwable ignored){ return 0.0f; } }
    private static int intCall(Object o,String m,int def){ try { Object v=call(o,m); return v instanceof Number?((Number)v).intValue():Integer.parseInt(String.valueOf(v)); } catch(Throwable ignored){ return def; } }
    private static String currentTitle(Object event){ try { Object view=call(event,"getView"); return String.valueOf(call(view,"getTitle")); } catch(Throwable ignored){ return ""; } }
    private static void playFirstSound(Object player,String... names){
        if(player==null || names==null) return;
        Object loc=safeCall(player,"getLocation");
        for(String n:names){
            if(n==null || n.isBlank()) continue;
            try {
                @SuppressWarnings({"unchecked","rawtypes"})
                Enum<?> value=Enum.valueOf(Class.forName("org.bukkit.Sound").asSubclass(Enum.class), n.trim().toUpperCase(Locale.ROOT));
                call(player,"playSound",loc,value,1.0F,1.0F);
                return;
            } catch(Throwable ex){
                try { call(player,"playSound",loc,n,1.0F,1.0F); return; } catch(Throwable ignored){}
            }
        }
    }
    private static String worldName(Object world){ try { return world==null?null:String.valueOf(call(world,"getName")); } catch(Throwable ignored){ return null; } }
    private static Object readField(Object target,String field){ try { Class<?> c=target.getClass(); while(c!=null){ try { java.lang.reflect.Field f=c.getDeclaredField(field); f.setAccessible(true); return f.get(target); } catch(NoSuchFieldException ignored){ c=c.getSuperclass(); } } return null; } catch(Throwable ignored){ return null; } }
    private static String configString(String path,String def){ try { Object cfg=call(plugin,"getConfig"); Object v=call(cfg,"getString",path,def); return v==null?def:String.valueOf(v); } catch(Throwable ignored){ return def; } }
    /**
     * Non-numeric values give the default instead of being parsed.
     */
    private static long configLong(String path,long def){ try { Object cfg=call(plugin,"getConfig"); Object v=call(cfg,"getLong",path,def); return v instanceof Number?((Number)v).longValue():def; } catch(Throwable ignored){ return def; } }
    /**
     * Only missing keys are filled in. A "full" lock mode without allow-full-inventory-lock is
     * rewritten to lobby-items-only before saving. Saving failures are ignored.
     */
    private static void ensureDefaults(Object plugin) throws Exception { Object cfg=call(plugin,"getConfig"); setDefault(cfg,"lobby-items.enabled",true); setDefault(cfg,"lobby-items.pvp-opt-in-seconds",180L); setDefault(cfg,"lobby-items.armor.auto-equip",false); setDefault(cfg,"lobby-items.armor.disable-when-not-holding-sword",true); setDefault(cfg,"lobby-items.messages.countdown-start","&eHold the &cLobby PvP Sword&e. Temporary lobby armor activates soon..."); setDefault(cfg,"lobby-items.messages.armor-enabled","&aTemporary lobby armor activated in this region. Keep holding the sword; switch slots to disable it."); setDefault(cfg,"lobby-items.messages.armor-disabled","&cTemporary lobby armor disabled."); setDefault(cfg,"lobby-items.items.pvp-sword.countdown-sound","BLOCK_NOTE_BLOCK_PLING"); setDefault(cfg,"lobby-items.items.guide.enabled",true); setDefault(cfg,"lobby-items.items.guide.slot",8L); setDefault(cfg,"lobby-items.items.guide.material","BOOK|WRITTEN_BOOK|PAPER"); setDefault(cfg,"lobby-items.items.guide.name","&b&lLobby Guide"); setDefault(cfg,"lobby-items.items.guide.command",""); setDefault(cfg,"lobby-items.items.guide.message.1","&bLobby Guide &8» &7Right-click the PvP sword to enable temporary armor."); setDefault(cfg,"lobby-items.items.guide.message.2","&7Switch away from the sword to disable armor. Use the RTP item to leave spawn."); setDefault(cfg,"lobby-items.items.warps.enabled",true); setDefault(cfg,"lobby-items.items.warps.slot",7L); setDefault(cfg,"lobby-items.items.warps.material","ENDER_EYE|COMPASS|ENDER_PEARL"); setDefault(cfg,"lobby-items.items.warps.name","&d&lServer Warps"); setDefault(cfg,"warps.enabled",true); setDefault(cfg,"warps.default-public",true); setDefault(cfg,"warps.gui-title","&5OmniPanel Warps"); setDefault(cfg,"lobby-items.owner-bypass",false); setDefault(cfg,"lobby-items.inventory-lock",true); setDefault(cfg,"lobby-items.inventory-lock-mode","lobby-items-only"); setDefault(cfg,"lobby-items.allow-full-inventory-lock",false); setDefault(cfg,"lobby-items.update-inventory-after-lock-cancel",false); setDefault(cfg,"lobby-items.block-pickup-while-active",false); try { String mode=String.valueOf(call(cfg,"getString","lobby-items.inventory-lock-mode","lobby-items-only")); boolean allowFull=configBoolean("lobby-items.allow-full-inventory-lock",false); if(mode!=null&&mode.equalsIgnoreCase("full")&&!allowFull) call(cfg,"set","lobby-items.inventory-lock-mode","lobby-items-only"); } catch(Throwable ignored){} setDefault(cfg,"lobby-items.lookup-cache-millis",1500L); setDefault(cfg,"lobby-items.move-check-millis",250L); setDefault(cfg,"lobby-items.watch-period-ticks",20L); setDefault(cfg,"lobby-items.accept-legacy-flag-aliases",true); setDefault(cfg,"lobby-items.worldguard-lookup-enabled",false); setDefault(cfg,"lobby-items.require-region-flag",true); setDefault(cfg,"lobby-items.allow-lobby-preset-fallback",false); setDefault(cfg,"lobby-items.allow-saved-lobby-fallback",false); setDefault(cfg,"lobby-items.flag-off-restores-immediately",true); setDefault(cfg,"lobby-items.preserve-gained-items",true); setDefault(cfg,"lobby-items.preserve-api-protected-items",true); setDefault(cfg,"lobby-items.flag-aliases","lobby_items,lobbyItems,lobby_items_enabled,lobbyitems,lobby-items,lobby_item,lobby_tools,lobby_tools_enabled,lobby_inventory,spawn_items,spawnitems,spawn_tools,hub_items,hubitems,hub_tools,lobby_item_enabled,lobby-items-enabled,lobby_kit,lobby_kits,lobby_gear,lobby_spawn_items,lobby_spawn_tools,spawn_items_enabled,spawn_tools_enabled,hub_items_enabled,hub_tools_enabled,world_lobby_items,world_spawn_items,panel_lobby_items,region_lobby_items,omnipanel_lobby_items,op_lobby_items,lobby_pvp,lobby_pvp_items,lobby_safe_items"); setDefault(cfg,"rank-visuals.safe-tab-list-names",true); setDefault(cfg,"rank-visuals.runtime-tab-overlay",false); setDefault(cfg,"rank-visuals.runtime-nameplate-overlay",false); setDefault(cfg,"region-welcome.advanced.enabled",true); try { call(plugin,"saveConfig"); } catch(Throwable ignored){} }
    private static void setDefault(Object cfg,String path,Object value){ try { Object has=call(cfg,"contains",path); if(!(Boolean)has) call(cfg,"set",path,value); } catch(Throwable ignored){} }

    /**
     * A missing or unreadable file gives an empty Properties, so callers cannot tell an absent
     * file from an empty one.
     */
    private static Properties loadProps(File f){ Properties p=new Properties(); try { if(f.exists()) try (java.io.FileInputStream in=new java.io.FileInputStream(f)) { p.load(in); } } catch(Throwable ignored){} return p; }

    private static void saveProps(Properties p,File f){ savePropsChecked(p,f); }

    /**
     * Writes to a ".tmp" sibling and syncs it to disk, then moves it over the target. The move is
     * atomic where supported, with a plain replace otherwise. Returns false and logs on any
     * failure.
     */
    private static boolean savePropsChecked(Properties p,File f){
        try {
            if(f.getParentFile()!=null) f.getParentFile().mkdirs();
            File temp=new File(f.getParentFile(),f.getName()+".tmp");
            try (java.io.FileOutputStream out=new java.io.FileOutputStream(temp)) {
                p.store(out,"OmniPanel v25.1");
                out.getFD().sync();
            }
            try { Files.move(temp.toPath(),f.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); }
            catch(Throwable atomicFailure){ Files.move(temp.toPath(),f.toPath(),StandardCopyOption.REPLACE_EXISTING); }
            return f.isFile();
        } catch(Throwable ex){ warn(plugin,"Could not save "+f.getName()+": "+ex.getMessage()); return false; }
    }

    /**
     * Uses Bukkit's object stream when available, so ItemStacks serialise through their own
     * format; a plain ObjectOutputStream is the fallback. The bytes are Base64 text for storage in
     * properties files.
     */
    private static String encode(Object value) throws Exception { java.io.ByteArrayOutputStream bytes=new java.io.ByteArrayOutputStream(); Object out=null; try { Class<?> cls=Class.forName("org.bukkit.util.io.BukkitObjectOutputStream"); out=cls.getConstructor(java.io.OutputStream.class).newInstance(bytes); } catch(Throwable ignored){ out=new java.io.ObjectOutputStream(bytes);} try{call(out,"writeObject",value);}finally{try{call(out,"close");}catch(Throwable ignored){}} return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray()); }
    /**
     * Blank input gives null, which restoreLobby treats as incomplete data. Reading uses the
     * Bukkit stream when present, to match encode.
     */
    private static Object decode(String data) throws Exception { if(data==null||data.isBlank())return null; java.io.ByteArrayInputStream bytes=new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(data)); Object in=null; try { Class<?> cls=Class.forName("org.bukkit.util.io.BukkitObjectInputStream"); in=cls.getConstructor(java.io.InputStream.class).newInstance(bytes); } catch(Throwable ignored){ in=new java.io.ObjectInputStream(bytes);} try{return call(in,"readObject");}finally{try{call(in,"close");}catch(Throwable ignored){}} }
}
