/*
 * Enforces OmniPanel region flags and per-chunk entity caps on Bukkit spawn, item, pickup, damage,
 * interaction and explosion events, and serves the /entitygrid and /entitysystem commands.
 * register must run first. It stores the plugin that every config read and region lookup goes
 * through, loads the permanent flag file and wires the listener and command executors. Each check
 * finds the enclosing region by reflectively calling the plugin's findTopRegion and then reads
 * that region's boolean fields. Through boolField a value saved in the shared permanentFlags
 * properties wins over the live field, while spawn mob checks read the live field first. Nearly
 * all Bukkit access goes through the reflective call helper, which returns null instead of
 * throwing, so a missing method makes a check fall back to its default.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Connects the OmniPanel region flags to Bukkit/Paper entity events and adds
 * the /entitygrid command plus an Entity Grid panel button.
 */
public final class EntityRegionGridRuntime implements Listener, CommandExecutor, TabCompleter {
    /**
     * Set only at the end of a successful pass through register, even when listener or command
     * binding failed, so a second call never retries the wiring.
     */
    private static volatile boolean registered;
    /**
     * Set once by register. bool, intCfg, str, topRegion and log all read through it, and before
     * register they return their defaults or null.
     */
    private static JavaPlugin plugin;
    private static File permanentFlagFile;
    /**
     * Persistent overrides keyed '<world>.<region>.<flag>' or 'global.<region>.<flag>' with 'true'
     * or 'false' values. register and reload replace the whole object, and every change is written
     * back to permanentFlagFile at once.
     */
    private static Properties permanentFlags = new Properties();
    /**
     * Maps '<player uuid>:<stripped message>' to the last send time in milliseconds so notifyOnce
     * can suppress repeats within 1500 ms; entries are only added or overwritten.
     */
    private static final Map<String, Long> messageCooldown = new ConcurrentHashMap<String, Long>();

    /**
     * Written to config as hostile-types, and used by isHostile only when the configured list is
     * missing or empty.
     */
    private static final List<String> DEFAULT_HOSTILES = Arrays.asList(
            "ZOMBIE", "HUSK", "DROWNED", "SKELETON", "STRAY", "WITHER_SKELETON", "CREEPER",
            "SPIDER", "CAVE_SPIDER", "ENDERMAN", "WITCH", "SLIME", "MAGMA_CUBE", "BLAZE",
            "GHAST", "PILLAGER", "VINDICATOR", "EVOKER", "RAVAGER", "PHANTOM", "WARDEN",
            "WITHER", "ENDER_DRAGON", "BREEZE", "BOGGED", "HOGLIN", "ZOGLIN", "PIGLIN_BRUTE",
            "GUARDIAN", "ELDER_GUARDIAN", "SHULKER", "SILVERFISH"
    );
    /**
     * Same role as the hostile defaults, for passive-types and isPassive.
     */
    private static final List<String> DEFAULT_PASSIVES = Arrays.asList(
            "COW", "SHEEP", "PIG", "CHICKEN", "HORSE", "DONKEY", "MULE", "CAMEL", "RABBIT",
            "VILLAGER", "WANDERING_TRADER", "CAT", "WOLF", "PARROT", "FOX", "BEE", "GOAT",
            "FROG", "AXOLOTL", "TURTLE", "ARMADILLO", "SNIFFER", "MOOSHROOM", "LLAMA",
            "TRADER_LLAMA", "OCELOT", "PANDA", "POLAR_BEAR"
    );
    /**
     * Seeds entity-region-grid.protected-entity-types and replaces it when that list is empty.
     * isProtectedType uses it, so it drives damage and interaction protection, scan counting and
     * the exemptions in trimList.
     */
    private static final Set<String> HARD_PROTECTED_TYPES = new HashSet<String>(Arrays.asList(
            "ITEM_FRAME", "GLOW_ITEM_FRAME", "PAINTING", "ARMOR_STAND", "VILLAGER", "WANDERING_TRADER",
            "CHEST_BOAT", "BOAT", "MINECART", "CHEST_MINECART", "HOPPER_MINECART", "FURNACE_MINECART"
    ));

    /**
     * Only register creates an instance, which then serves as listener, executor and tab
     * completer; all state is static.
     */
    private EntityRegionGridRuntime() {}

    /**
     * plugin and the flag file are set before defaults are written and before listeners exist,
     * because every handler reads both. A null plugin or a repeat call returns at once. Failures
     * in defaults, listener registration or command binding are logged and do not stop the
     * remaining steps.
     */
    public static synchronized void register(JavaPlugin pl) {
        if (registered || pl == null) return;
        plugin = pl;
        permanentFlagFile = new File(pl.getDataFolder(), "entity-region-flags.properties");
        permanentFlags = loadProps(permanentFlagFile);
        try { ensureDefaults(pl); } catch (Throwable t) { log(Level.WARNING, "Could not write entity-grid config defaults", t); }
        EntityRegionGridRuntime rt = new EntityRegionGridRuntime();
        try { Bukkit.getPluginManager().registerEvents(rt, pl); } catch (Throwable t) { log(Level.WARNING, "Could not register EntityRegionGrid listeners", t); }
        // Both names share one executor, so /entitysystem behaves exactly like /entitygrid. A name
        // the plugin does not declare yields a null command and is skipped.
        bind("entitygrid", rt);
        bind("entitysystem", rt);
        registered = true;
        log(Level.INFO, "EntityRegionGridRuntime enabled: entity system is connected to OmniPanel regions.", null);
    }

    private static void bind(String name, EntityRegionGridRuntime rt) {
        try {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) {
                command.setExecutor(rt);
                command.setTabCompleter(rt);
            }
        } catch (Throwable t) { log(Level.WARNING, "Could not bind command /" + name, t); }
    }

    /**
     * Adds each missing key with its default and then saves the config. Existing values are left
     * untouched because def only sets absent paths. /entitygrid reload runs this again.
     */
    private static void ensureDefaults(JavaPlugin pl) {
        FileConfiguration c = pl.getConfig();
        def(c, "entity-region-grid.enabled", true);
        def(c, "entity-region-grid.combine-with-omnipanel-regions", true);
        def(c, "entity-region-grid.enforce-existing-region-mob-flags", true);
        def(c, "entity-region-grid.enforce-existing-region-item-flags", true);
        def(c, "entity-region-grid.protect-region-entities", true);
        def(c, "entity-region-grid.block-explosions-in-protected-regions", true);
        // Per-chunk caps read by overChunkLimit and scan; a value below 1 turns the cap off.
        def(c, "entity-region-grid.max-living-entities-per-chunk", 55);
        def(c, "entity-region-grid.max-dropped-items-per-chunk", 96);
        def(c, "entity-region-grid.panel-buttons.enabled", true);
        def(c, "entity-region-grid.panel-buttons.region-detail-button", true);
        def(c, "entity-region-grid.panel-buttons.world-regions-button", true);
        def(c, "entity-region-grid.permanent-region-flags.enabled", true);
        def(c, "entity-region-grid.permanent-region-flags.auto-save-observed-region-flags", false);
        def(c, "entity-region-grid.allow-player-placed-mobs-on-nether-roof", true);
        def(c, "world-manager.mob-enforcement.enabled", true);
        def(c, "world-manager.mob-enforcement.tick-interval", 20);
        def(c, "entity-region-grid.protected-entity-types", new ArrayList<String>(HARD_PROTECTED_TYPES));
        def(c, "entity-region-grid.hostile-types", DEFAULT_HOSTILES);
        def(c, "entity-region-grid.passive-types", DEFAULT_PASSIVES);
        def(c, "entity-region-grid.messages.blocked-spawn", "&cEntity blocked by this region's OmniPanel flags.");
        def(c, "entity-region-grid.messages.protected-entity", "&cThis entity is protected by the region/entity grid.");
        def(c, "world-manager.regions.defaults.entity-grid", true);
        def(c, "world-manager.regions.defaults.entity-protection", true);
        def(c, "world-manager.regions.defaults.entity-explosions", false);
        def(c, "world-manager.regions.defaults.entity-item-control", true);
        def(c, "panel-builder.buttons.entity-grid", true);
        def(c, "panel-builder.buttons.region-entity-flags", true);
        pl.saveConfig();
    }

    /**
     * contains is checked before set, so an existing user value, including false or 0, is never
     * replaced; errors are ignored.
     */
    private static void def(FileConfiguration c, String path, Object value) {
        try { if (!c.contains(path)) c.set(path, value); } catch (Throwable ignored) {}
    }

    /**
     * Both spawn handlers route into handleSpawnEvent. Because of ignoreCancelled, an event
     * another listener already cancelled is not checked again.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) { handleSpawnEvent(event); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) { handleSpawnEvent(event); }

    /**
     * Checks the region's itemDropAllowed flag first, then the per-chunk item cap. Example: with
     * the default cap of 96 and 96 items already in the chunk, overChunkLimit returns true and the
     * new item is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!enabled()) return;
        Object entity = call(event, "getEntity");
        Object loc = locationFrom(event, entity);
        if (loc == null) return;
        if (regionItemDropsBlocked(loc)) { cancel(event); return; }
        if (overChunkLimit(loc, true)) cancel(event);
    }

    /**
     * Only players are checked, so mobs picking up items always pass. When the region's
     * itemPickupAllowed resolves to false, pickup is blocked unless the player is op or holds a
     * bypass permission.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!enabled() || !bool("entity-region-grid.enforce-existing-region-item-flags", true)) return;
        Object actor = call(event, "getEntity");
        if (!isPlayerObject(actor)) return;
        Object item = call(event, "getItem");
        // When the event exposes no location of its own, the item's position is used rather than
        // the player's.
        Object loc = locationFrom(event, item != null ? item : actor);
        Object region = topRegion(loc);
        if (region == null || boolField(region, "itemPickupAllowed", true)) return;
        if (!hasBypass(actor)) cancel(event);
    }

    /**
     * World-level creeper and TNT rules run first and do not depend on the protected-regions
     * toggle. Only after them is the region's saved explosions flag consulted. The block list is
     * cleared as well as cancelled, so no blocks remain listed for destruction.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!enabled()) return;
        Object entity = call(event, "getEntity");
        Object loc = locationFrom(event, entity);
        if (worldExplosionBlocked(loc, typeName(entity))) {
            cancel(event);
            Object blocks = call(event, "blockList");
            if (blocks instanceof Collection) ((Collection<?>) blocks).clear();
            return;
        }
        if (!bool("entity-region-grid.block-explosions-in-protected-regions", true)) return;
        Object region = topRegion(loc);
        if (region == null) return;
        // Only a saved permanent value counts here. A region with no 'explosions' key gives null,
        // and the explosion goes ahead; the live region object is not read for this flag.
        Boolean allowPermanent = permanentExplosionFlag(region);
        if (allowPermanent != null && !allowPermanent.booleanValue()) {
            cancel(event);
            Object blocks = call(event, "blockList");
            if (blocks instanceof Collection) ((Collection<?>) blocks).clear();
        }
    }

    /**
     * Guards only protected entity types inside a region whose entityProtection resolves to true.
     * The damager may be any entity and gets through only with op or a bypass permission found by
     * reflection. notifyOnce sends the message only to players.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!enabled() || !bool("entity-region-grid.protect-region-entities", true)) return;
        Object damaged = call(event, "getEntity");
        Object damager = call(event, "getDamager");
        String type = typeName(damaged);
        if (!isProtectedType(type)) return;
        Object region = topRegion(locationFrom(event, damaged));
        if (region == null || !boolField(region, "entityProtection", true)) return;
        if (!hasBypass(damager)) {
            cancel(event);
            notifyOnce(damager, str("entity-region-grid.messages.protected-entity", "&cThis entity is protected by the region/entity grid."));
        }
    }

    /**
     * Hanging entities broken by another entity follow the same protection rule as right-click
     * interactions, with the remover as the actor.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        Object victim = call(event, "getEntity");
        Object remover = call(event, "getRemover");
        protectEntityEvent(event, victim, remover);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Object entity = call(event, "getRightClicked");
        Object actor = call(event, "getPlayer");
        protectEntityEvent(event, entity, actor);
    }

    /**
     * Same rule as onInteractEntity: the right-clicked entity is the target and the player is the
     * actor.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        Object entity = call(event, "getRightClicked");
        Object actor = call(event, "getPlayer");
        protectEntityEvent(event, entity, actor);
    }

    /**
     * Runs at MONITOR and also for cancelled events, so the inventory already holds what other
     * listeners put in it. A button is added only when the stripped, lower-cased title mentions
     * region detail, regions or world manager. Example: the title '§8Regions' strips to 'regions'
     * and gets a button in the last row.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!enabled() || !bool("entity-region-grid.panel-buttons.enabled", true)) return;
        try {
            Object view = call(event, "getView");
            String title = strip(String.valueOf(call(view, "getTitle"))).toLowerCase(Locale.ROOT);
            if (!title.contains("region detail") && !title.contains("regions") && !title.contains("world manager")) return;
            Object top = call(view, "getTopInventory");
            // Falls back to the event's inventory when the view gives no top inventory.
            if (top == null) top = call(event, "getInventory");
            if (top == null) return;
            addPanelButton(top, title.contains("region detail"));
        } catch (Throwable ignored) {}
    }

    /**
     * Runs at HIGHEST and also for cancelled events, so a click on the button is always cancelled
     * and answered. The button is recognised by display name alone, in any inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!enabled()) return;
        try {
            Object item = call(event, "getCurrentItem");
            if (!isEntityGridButton(item)) return;
            cancel(event);
            Object who = call(event, "getWhoClicked");
            sendAny(who, "&b&lEntity Grid &8• &7Connected to OmniPanel regions. Use &f/entitygrid status &7or &f/entitygrid scan&7.");
        } catch (Throwable ignored) {}
    }

    /**
     * Players are never limited. The steps run in order: nether-roof exemption, region hostile and
     * passive flags, then per-chunk caps. The first cancellation returns, so later checks are
     * skipped.
     */
    private static void handleSpawnEvent(Object event) {
        if (!enabled()) return;
        Object entity = call(event, "getEntity");
        if (entity == null || isPlayerObject(entity)) return;
        Object loc = locationFrom(event, entity);
        if (loc == null) return;
        // An exempt nether-roof spawn skips both region flags and chunk caps.
        if (isNetherRoofPlayerPlacedSpawn(event, loc)) return;
        String type = typeName(entity);
        Object region = topRegion(loc);
        // Region mob flags apply only when both the region link and mob-flag enforcement are on. A
        // type listed as both hostile and passive can be blocked by either flag.
        if (region != null && bool("entity-region-grid.combine-with-omnipanel-regions", true) && bool("entity-region-grid.enforce-existing-region-mob-flags", true)) {
            // boolFieldLiveFirst lets the region's current field win over a saved value; saved
            // values are read only when the field cannot be found.
            if (isHostile(type) && !boolFieldLiveFirst(region, "hostileMobsAllowed", true)) { cancel(event); return; }
            if (isPassive(type) && !boolFieldLiveFirst(region, "passiveMobsAllowed", true)) { cancel(event); return; }
        }
        // Dropped items face the region drop flag and the item cap. Other entities count against
        // the living cap only when isLivingLike accepts them, and entities it rejects are never
        // capped.
        if (isDroppedItem(type)) {
            if (regionItemDropsBlocked(loc)) { cancel(event); return; }
            if (overChunkLimit(loc, true)) cancel(event);
        } else if (isLivingLike(entity)) {
            if (overChunkLimit(loc, false)) cancel(event);
        }
    }

    /**
     * Returns false, allowing the drop, whenever item-flag enforcement is off or no region
     * encloses loc.
     */
    private static boolean regionItemDropsBlocked(Object loc) {
        if (!bool("entity-region-grid.enforce-existing-region-item-flags", true)) return false;
        Object region = topRegion(loc);
        return region != null && !boolField(region, "itemDropAllowed", true);
    }

    /**
     * Shared by the hanging-break and interact handlers and mirrors onEntityDamage. A null actor
     * has no bypass, so the event is cancelled, and no message is sent because notifyOnce ignores
     * null.
     */
    private static void protectEntityEvent(Object event, Object entity, Object actor) {
        if (!enabled() || !bool("entity-region-grid.protect-region-entities", true)) return;
        if (entity == null || !isProtectedType(typeName(entity))) return;
        Object region = topRegion(locationFrom(event, entity));
        if (region == null || !boolField(region, "entityProtection", true)) return;
        if (!hasBypass(actor)) {
            cancel(event);
            notifyOnce(actor, str("entity-region-grid.messages.protected-entity", "&cThis entity is protected by the region/entity grid."));
        }
    }

    /**
     * Every subcommand needs op, omnipanel.entitygrid or omnipanel.admin, and cleanup also needs
     * omnipanel.entitygrid.cleanup or admin. No argument means status, and unknown subcommands
     * print the usage line. The method always returns true, so Bukkit never prints its own usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasAny(sender, "omnipanel.entitygrid", "omnipanel.admin")) {
            send(sender, "&cNo permission. &7Missing &fomnipanel.entitygrid&7.");
            return true;
        }
        String scmd = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if (scmd.equals("status") || scmd.equals("panel")) {
            send(sender, "&b&lOmniPanel Entity Grid");
            send(sender, "&7Enabled: &f" + enabled());
            send(sender, "&7Region link: &f" + bool("entity-region-grid.combine-with-omnipanel-regions", true));
            send(sender, "&7Mob flags: &f" + bool("entity-region-grid.enforce-existing-region-mob-flags", true));
            send(sender, "&7Item flags: &f" + bool("entity-region-grid.enforce-existing-region-item-flags", true));
            send(sender, "&7Entity protection: &f" + bool("entity-region-grid.protect-region-entities", true));
            send(sender, "&7Panel: &fWorld Manager / Regions now receives Entity Grid status buttons.");
            // The count covers every saved key, world-scoped and global alike.
            send(sender, "&7Permanent flags: &f" + bool("entity-region-grid.permanent-region-flags.enabled", true) + " &8(" + permanentFlags.size() + " saved values)");
            return true;
        }
        // Toggling sets and saves the config. Every handler reads enabled() per event, so the
        // change applies immediately.
        if (scmd.equals("on") || scmd.equals("enable")) { set("entity-region-grid.enabled", true); save(); send(sender, "&aEntity Grid enabled."); return true; }
        if (scmd.equals("off") || scmd.equals("disable")) { set("entity-region-grid.enabled", false); save(); send(sender, "&cEntity Grid disabled."); return true; }
        if (scmd.equals("here")) {
            if (!(sender instanceof Player)) { send(sender, "&cOnly players can use /entitygrid here."); return true; }
            Object loc = call(sender, "getLocation");
            Object region = topRegion(loc);
            if (region == null) { send(sender, "&7You are not inside an OmniPanel region."); return true; }
            sendRegionFlags(sender, region);
            return true;
        }
        if (scmd.equals("flag") || scmd.equals("setflag")) {
            return handleFlagCommand(sender, args);
        }
        // scan(false) only counts entities across loaded chunks in all worlds; nothing is removed.
        if (scmd.equals("scan")) {
            ScanResult r = scan(false);
            send(sender, "&bEntity Grid Scan &8• &7chunks=&f" + r.chunks + " &7living=&f" + r.living + " &7items=&f" + r.items + " &7protected=&f" + r.protectedEntities);
            return true;
        }
        if (scmd.equals("cleanup")) {
            if (!hasAny(sender, "omnipanel.entitygrid.cleanup", "omnipanel.admin")) { send(sender, "&cNo permission. &7Missing &fomnipanel.entitygrid.cleanup&7."); return true; }
            ScanResult r = scan(true);
            send(sender, "&aEntity Grid cleanup complete. &7Removed excess entities/items: &f" + r.removed);
            return true;
        }
        // Adds any missing config defaults and rereads the permanent flag file from disk; the main
        // config itself is not reloaded from disk.
        if (scmd.equals("reload")) {
            ensureDefaults(plugin);
            permanentFlags = loadProps(permanentFlagFile);
            send(sender, "&aEntity Grid config defaults checked and permanent flags reloaded.");
            return true;
        }
        send(sender, "&b/entitygrid &7<status|scan|cleanup|on|off|reload|here|flag>");
        return true;
    }

    /**
     * Completes the first word with subcommands. For flag or setflag it also completes the third
     * word with flag names and the fourth with values. The second word, the region target, gets no
     * suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filter(Arrays.asList("status", "scan", "cleanup", "on", "off", "reload", "panel", "here", "flag"), args[0]);
        if (args.length == 3 && (args[0].equalsIgnoreCase("flag") || args[0].equalsIgnoreCase("setflag"))) {
            return filter(Arrays.asList("hostilemobs", "passivemobs", "itemdrop", "itempickup", "explosions", "entityprotection"), args[2]);
        }
        if (args.length == 4 && (args[0].equalsIgnoreCase("flag") || args[0].equalsIgnoreCase("setflag"))) {
            return filter(Arrays.asList("allow", "deny", "on", "off", "true", "false"), args[3]);
        }
        return Collections.emptyList();
    }

    /**
     * Walks every loaded chunk of every world and sorts non-player entities into dropped items and
     * living-like entities. Protected types are counted separately and can also appear in the
     * living or item totals. With remove true, each chunk is trimmed to the caps on its own. A
     * failure stops the walk and returns the partial totals.
     */
    private static ScanResult scan(boolean remove) {
        ScanResult r = new ScanResult();
        try {
            Collection<?> worlds = Bukkit.getWorlds();
            if (worlds == null) return r;
            for (Object world : worlds) {
                Object chunksObj = call(world, "getLoadedChunks");
                for (Object chunk : iterable(chunksObj)) {
                    r.chunks++;
                    List<Object> living = new ArrayList<Object>();
                    List<Object> items = new ArrayList<Object>();
                    Object entities = call(chunk, "getEntities");
                    for (Object e : iterable(entities)) {
                        String type = typeName(e);
                        if (isPlayerObject(e)) continue;
                        if (isDroppedItem(type)) items.add(e);
                        else if (isLivingLike(e)) living.add(e);
                        if (isProtectedType(type)) r.protectedEntities++;
                    }
                    r.living += living.size();
                    r.items += items.size();
                    if (!remove) continue;
                    // Caps are read per chunk; values below 1 make trimList remove nothing.
                    int liveMax = intCfg("entity-region-grid.max-living-entities-per-chunk", 55);
                    int itemMax = intCfg("entity-region-grid.max-dropped-items-per-chunk", 96);
                    r.removed += trimList(living, liveMax);
                    r.removed += trimList(items, itemMax);
                }
            }
        } catch (Throwable t) {
            log(Level.WARNING, "Entity grid scan failed", t);
        }
        return r;
    }

    /**
     * Keeps the first max entries in the chunk's own entity order and removes the rest, but skips
     * protected types and players, so the count can be lower than the excess. Example: 60 living
     * entities with max 55 looks at indexes 55 to 59 and removes at most 5.
     */
    private static int trimList(List<Object> list, int max) {
        if (max < 1 || list.size() <= max) return 0;
        int removed = 0;
        for (int i = max; i < list.size(); i++) {
            Object e = list.get(i);
            if (isProtectedType(typeName(e)) || isPlayerObject(e)) continue;
            try {
                call(e, "remove");
                removed++;
            } catch (Throwable ignored) {}
        }
        return removed;
    }

    /**
     * Counts existing non-player entities of the requested kind in loc's chunk and returns true as
     * soon as the count reaches max. A spawn is therefore refused when the chunk already holds
     * max, e.g. the 56th living entity with the default 55. A cap below 1 or a missing chunk never
     * blocks.
     */
    private static boolean overChunkLimit(Object loc, boolean items) {
        int max = intCfg(items ? "entity-region-grid.max-dropped-items-per-chunk" : "entity-region-grid.max-living-entities-per-chunk", items ? 96 : 55);
        if (max < 1 || loc == null) return false;
        Object chunk = call(loc, "getChunk");
        if (chunk == null) return false;
        int count = 0;
        Object entities = call(chunk, "getEntities");
        for (Object e : iterable(entities)) {
            if (isPlayerObject(e)) continue;
            String type = typeName(e);
            if ((items && isDroppedItem(type)) || (!items && isLivingLike(e))) count++;
            if (count >= max) return true;
        }
        return false;
    }

    /**
     * Delegates to the plugin's own one-argument findTopRegion, found by reflection. It returns
     * null when the region link is disabled or when the method is absent or throws, and every
     * region rule is then skipped.
     */
    private static Object topRegion(Object loc) {
        if (plugin == null || loc == null || !bool("entity-region-grid.combine-with-omnipanel-regions", true)) return null;
        try {
            Method m = findMethod(plugin.getClass(), "findTopRegion", 1);
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(plugin, loc);
        } catch (Throwable ignored) { return null; }
    }

    private static boolean hasBypass(Object actor) {
        return hasAny(actor, "omnipanel.entitygrid.bypass", "omnipanel.region.bypass", "omnipanel.admin", "omnipanel.owner");
    }

    /**
     * Op status is checked first, then each permission in order. A null actor, or one without isOp
     * and hasPermission, has none of them.
     */
    private static boolean hasAny(Object actor, String... permissions) {
        if (actor == null) return false;
        try { if (Boolean.TRUE.equals(call(actor, "isOp"))) return true; } catch (Throwable ignored) {}
        for (String perm : permissions) {
            try { if (Boolean.TRUE.equals(call(actor, "hasPermission", perm))) return true; } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Puts the button in the first empty slot of the bottom two rows for region detail views, or
     * of the bottom row otherwise; if all are full, nothing is added. Example: a 54-slot region
     * detail view scans slots 36 to 53, other views 45 to 53. If getSize fails, a size of 54 is
     * assumed.
     */
    private static void addPanelButton(Object top, boolean regionApplyInv) {
        try {
            int size = intValue(call(top, "getSize"), 54);
            int start = regionApplyInv ? Math.max(0, size - 18) : Math.max(0, size - 9);
            int slot = -1;
            for (int i = start; i < size; i++) {
                Object item = call(top, "getItem", i);
                if (isEmptyItem(item)) { slot = i; break; }
            }
            if (slot < 0) return;
            Object button = makeItem("ENDER_EYE", "&bEntity Grid", Arrays.asList("&7Live region-linked entity controls", "&7Mob flags, item flags and protection", "&8Command: /entitygrid status"));
            if (button != null) call(top, "setItem", slot, button);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds an ItemStack through reflection and falls back to COMPASS when the material name is
     * unknown. Any failure returns null, which addPanelButton treats as no button.
     */
    private static Object makeItem(String materialName, String name, List<String> lore) {
        try {
            Class<?> materialClass = Class.forName("org.bukkit.Material");
            Object material;
            try { material = Enum.valueOf(materialClass.asSubclass(Enum.class), materialName); }
            catch (Throwable ignored) { material = Enum.valueOf(materialClass.asSubclass(Enum.class), "COMPASS"); }
            Class<?> itemStackClass = Class.forName("org.bukkit.inventory.ItemStack");
            Object stack = itemStackClass.getConstructor(materialClass).newInstance(material);
            Object meta = call(stack, "getItemMeta");
            if (meta != null) {
                call(meta, "setDisplayName", color(name));
                call(meta, "setLore", colorList(lore));
                call(stack, "setItemMeta", meta);
            }
            return stack;
        } catch (Throwable t) { return null; }
    }

    /**
     * Any item whose colour-stripped display name contains 'entity grid' counts, whatever its
     * material.
     */
    private static boolean isEntityGridButton(Object item) {
        if (item == null || isEmptyItem(item)) return false;
        Object meta = call(item, "getItemMeta");
        if (meta == null) return false;
        String name = strip(String.valueOf(call(meta, "getDisplayName"))).toLowerCase(Locale.ROOT);
        return name.contains("entity grid");
    }

    /**
     * Prefers the event's own getLocation and falls back to the entity's. Returns null when
     * neither exists, and topRegion treats that as no region.
     */
    private static Object locationFrom(Object event, Object entity) {
        Object loc = call(event, "getLocation");
        if (loc != null) return loc;
        if (entity != null) return call(entity, "getLocation");
        return null;
    }

    /**
     * Upper-cased result of getType(), e.g. 'ZOMBIE'. Without getType it uses the upper-cased
     * simple class name. A null entity gives the empty string, which matches no list.
     */
    private static String typeName(Object entity) {
        if (entity == null) return "";
        Object type = call(entity, "getType");
        if (type != null) return String.valueOf(type).toUpperCase(Locale.ROOT);
        return entity.getClass().getSimpleName().toUpperCase(Locale.ROOT);
    }

    /**
     * Type lists are reread from config on every call, so edits apply without a restart; matching
     * ignores case.
     */
    private static boolean isHostile(String type) { return list("entity-region-grid.hostile-types", DEFAULT_HOSTILES).contains(type.toUpperCase(Locale.ROOT)); }
    private static boolean isPassive(String type) { return list("entity-region-grid.passive-types", DEFAULT_PASSIVES).contains(type.toUpperCase(Locale.ROOT)); }
    /**
     * Accepts either of the two type names for a dropped item.
     */
    private static boolean isDroppedItem(String type) { return "ITEM".equals(type) || "DROPPED_ITEM".equals(type); }
    private static boolean isProtectedType(String type) { return list("entity-region-grid.protected-entity-types", new ArrayList<String>(HARD_PROTECTED_TYPES)).contains(type.toUpperCase(Locale.ROOT)); }
    /**
     * Checks the class name first and then the hostile and passive lists; players are always
     * excluded. Only entities accepted here count toward the living cap.
     */
    private static boolean isLivingLike(Object entity) {
        if (entity == null || isPlayerObject(entity)) return false;
        Class<?> c = entity.getClass();
        String name = c.getName();
        if (name.contains("Living") || name.contains("Mob") || name.contains("Animals") || name.contains("Monster")) return true;
        String type = typeName(entity);
        return isHostile(type) || isPassive(type);
    }

    /**
     * Matches by instanceof or by any class whose name contains 'Player'.
     */
    private static boolean isPlayerObject(Object entity) {
        return entity instanceof Player || (entity != null && entity.getClass().getName().contains("Player"));
    }

    /**
     * Exempts a spawn when the option is on, the environment name contains NETHER, the block y is
     * at least 127, and the spawn reason mentions EGG, CUSTOM or COMMAND. An event without
     * getSpawnReason gives the text 'NULL', which matches none of these, so such events are never
     * exempt. Any reflection failure counts as not exempt.
     */
    private static boolean isNetherRoofPlayerPlacedSpawn(Object event, Object loc) {
        if (!bool("entity-region-grid.allow-player-placed-mobs-on-nether-roof", true)) return false;
        try {
            Object world = call(loc, "getWorld");
            Object environment = call(world, "getEnvironment");
            String envName = String.valueOf(call(environment, "toString")).toUpperCase(Locale.ROOT);
            // Floor rather than a cast, so negative heights round down; e.g. 127.4 becomes 127 and
            // qualifies.
            int y = (int) Math.floor(((Number) call(loc, "getY")).doubleValue());
            if (!envName.contains("NETHER") || y < 127) return false;
            String reason = String.valueOf(call(event, "getSpawnReason")).toUpperCase(Locale.ROOT);
            return reason.contains("EGG") || reason.contains("SPAWNER_EGG") || reason.contains("CUSTOM") || reason.contains("COMMAND");
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Creeper blasts match type names containing CREEPER or CHARGED, and TNT matches TNT or
     * PRIMED. Each is blocked only when the world's matching extra flag is true.
     */
    private static boolean worldExplosionBlocked(Object loc, String typeName) {
        try {
            Object world = call(loc, "getWorld");
            String worldName = String.valueOf(call(world, "getName"));
            String t = typeName == null ? "" : typeName.toUpperCase(Locale.ROOT);
            boolean creeper = t.contains("CREEPER") || t.contains("CHARGED");
            boolean tnt = t.contains("TNT") || t.contains("PRIMED");
            if (creeper && worldExtra(worldName, "no_creeper_grief")) return true;
            if (tnt && worldExtra(worldName, "no_tnt")) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * The config path world-manager.worlds.<world>.flags.<key> wins when present. Otherwise
     * world-extra-flags.properties is read from disk on every call, keyed '<world>.<key>'. A
     * missing value means false.
     */
    private static boolean worldExtra(String worldName, String key) {
        try {
            if (plugin != null && plugin.getConfig() != null) {
                String path = "world-manager.worlds." + worldName + ".flags." + key;
                if (plugin.getConfig().contains(path)) return plugin.getConfig().getBoolean(path, false);
            }
            Properties p = loadProps(new File(plugin.getDataFolder(), "world-extra-flags.properties"));
            return Boolean.parseBoolean(p.getProperty(worldName + "." + key, "false"));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Looks up '<world>.<region>.explosions' and then 'global.<region>.explosions', and returns
     * null when neither is saved. Unlike permanentFlag, it does not check the
     * permanent-region-flags.enabled switch.
     */
    private static Boolean permanentExplosionFlag(Object region) {
        if (region == null || permanentFlags == null) return null;
        try {
            String id = regionIdentity(region);
            String name = sanitize(String.valueOf(readRegionField(region, "name", "region")));
            String value = permanentFlags.getProperty(id + ".explosions");
            if (value == null) value = permanentFlags.getProperty("global." + name + ".explosions");
            return value == null ? null : Boolean.valueOf(Boolean.parseBoolean(value));
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Reads the live field first and uses a saved value only when the field cannot be found or
     * read. A field holding a non-Boolean returns the fallback without consulting saved values.
     */
    private static boolean boolFieldLiveFirst(Object region, String field, boolean fallback) {
        try {
            Field f = findField(region.getClass(), field);
            if (f != null) {
                f.setAccessible(true);
                Object value = f.get(region);
                return value instanceof Boolean ? ((Boolean) value).booleanValue() : fallback;
            }
        } catch (Throwable ignored) {}
        return boolField(region, field, fallback);
    }

    /**
     * Resolution order is saved permanent value, then live field, then fallback. A live read goes
     * to observeFlag, which may save it, and once saved, later calls return the stored value
     * before reaching the field.
     */
    private static boolean boolField(Object region, String field, boolean fallback) {
        try {
            Boolean permanent = permanentFlag(region, field);
            if (permanent != null) return permanent.booleanValue();
            Field f = findField(region.getClass(), field);
            if (f == null) return fallback;
            f.setAccessible(true);
            Object value = f.get(region);
            boolean result = value instanceof Boolean ? ((Boolean) value).booleanValue() : fallback;
            observeFlag(region, field, result);
            return result;
        } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Values shown come from boolField, so saved overrides appear instead of live fields, and
     * showing them can itself trigger observeFlag saves.
     */
    private static void sendRegionFlags(CommandSender sender, Object region) {
        send(sender, "&b&lEntity Grid Region Flags &8• &f" + regionDisplay(region));
        send(sender, "&7Hostile mobs: &f" + boolField(region, "hostileMobsAllowed", true));
        send(sender, "&7Passive mobs: &f" + boolField(region, "passiveMobsAllowed", true));
        send(sender, "&7Item drops: &f" + boolField(region, "itemDropAllowed", true));
        send(sender, "&7Item pickup: &f" + boolField(region, "itemPickupAllowed", true));
        send(sender, "&7Use &f/entitygrid flag here <flag> <allow|deny>&7 to save a permanent Entity Grid override.");
    }

    /**
     * The 'here' target saves a world-scoped key for the region the player stands in. Any other
     * target is sanitised and saved as 'global.<name>.<flag>', which matches same-named regions in
     * every world and is not checked against existing regions. Example: target 'Spawn-1' with flag
     * 'hostile' saves 'global.spawn-1.hostilemobs'. World-scoped keys win over global ones in
     * lookups.
     */
    private static boolean handleFlagCommand(CommandSender sender, String[] args) {
        if (!hasAny(sender, "omnipanel.entitygrid", "omnipanel.admin")) { send(sender, "&cNo permission."); return true; }
        if (args.length < 4) { send(sender, "&cUse: &f/entitygrid flag <here|regionName> <hostilemobs|passivemobs|itemdrop|itempickup> <allow|deny>"); return true; }
        String target = args[1];
        String flag = normalizeFlag(args[2]);
        if (flag == null) { send(sender, "&cUnknown flag. Use hostilemobs, passivemobs, itemdrop, itempickup."); return true; }
        Boolean value = parseFlagValue(args[3]);
        if (value == null) { send(sender, "&cValue must be allow/deny/on/off/true/false."); return true; }
        Object region = null;
        if (target.equalsIgnoreCase("here")) {
            if (!(sender instanceof Player)) { send(sender, "&cOnly players can use 'here'."); return true; }
            Object loc = call(sender, "getLocation");
            region = topRegion(loc);
            if (region == null) { send(sender, "&cYou are not inside an OmniPanel region."); return true; }
            setPermanentFlag(region, flag, value.booleanValue());
            send(sender, "&aSaved permanent Entity Grid flag &f" + flag + "&a=&f" + value + " &afor &f" + regionDisplay(region));
        } else {
            String name = sanitize(target);
            permanentFlags.setProperty("global." + name + "." + flag, String.valueOf(value.booleanValue()));
            saveProps(permanentFlags, permanentFlagFile);
            send(sender, "&aSaved global permanent Entity Grid flag &f" + flag + "&a=&f" + value + " &afor region name &f" + target);
        }
        return true;
    }

    /**
     * Besides the six tab-completed words, accepts yes, no and block. Comparison ignores case, and
     * anything else returns null.
     */
    private static Boolean parseFlagValue(String raw) {
        if (raw == null) return null;
        String s = raw.toLowerCase(Locale.ROOT);
        if (s.equals("allow") || s.equals("on") || s.equals("true") || s.equals("yes")) return Boolean.TRUE;
        if (s.equals("deny") || s.equals("off") || s.equals("false") || s.equals("no") || s.equals("block")) return Boolean.FALSE;
        return null;
    }

    /**
     * Dashes and underscores are removed first, so 'item_drop' and 'item-drop' both become
     * 'itemdrop'.
     */
    private static String normalizeFlag(String raw) {
        if (raw == null) return null;
        String s = raw.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        if (s.equals("hostile") || s.equals("hostilemobs") || s.equals("monsters")) return "hostilemobs";
        if (s.equals("passive") || s.equals("passivemobs") || s.equals("animals")) return "passivemobs";
        if (s.equals("itemdrop") || s.equals("drops")) return "itemdrop";
        if (s.equals("itempickup") || s.equals("pickup")) return "itempickup";
        if (s.equals("explosion") || s.equals("explosions")) return "explosions";
        if (s.equals("entityprotection") || s.equals("protection")) return "entityprotection";
        return null;
    }

    /**
     * Only these five fields have permanent flags. Explosions use their own lookup in
     * permanentExplosionFlag.
     */
    private static String fieldToFlag(String field) {
        // Unlisted field names return null, so permanentFlag and observeFlag ignore them.
        if (field == null) return null;
        switch (field) {
            case "hostileMobsAllowed": return "hostilemobs";
            case "passiveMobsAllowed": return "passivemobs";
            case "itemDropAllowed": return "itemdrop";
            case "itemPickupAllowed": return "itempickup";
            case "entityProtection": return "entityprotection";
            default: return null;
        }
    }

    /**
     * Returns null when saved flags are switched off or the field has no flag name. Otherwise the
     * world-scoped key beats the global one. Example: region 'Spawn Area' in world 'World' is
     * looked up as 'world.spawn_area.hostilemobs', then 'global.spawn_area.hostilemobs'. Any
     * stored text other than 'true', ignoring case, reads as false.
     */
    private static Boolean permanentFlag(Object region, String field) {
        if (region == null || !bool("entity-region-grid.permanent-region-flags.enabled", true)) return null;
        String flag = fieldToFlag(field);
        if (flag == null) return null;
        String id = regionIdentity(region);
        String name = sanitize(String.valueOf(readRegionField(region, "name", "region")));
        String value = permanentFlags.getProperty(id + "." + flag);
        if (value == null) value = permanentFlags.getProperty("global." + name + "." + flag);
        if (value == null) return null;
        return Boolean.parseBoolean(value);
    }

    /**
     * Saves a live value only when no world-scoped key exists yet, so the first observed value
     * persists. Global keys are not checked, and each new key rewrites the whole file.
     */
    private static void observeFlag(Object region, String field, boolean value) {
        if (region == null || !bool("entity-region-grid.permanent-region-flags.auto-save-observed-region-flags", true)) return;
        String flag = fieldToFlag(field);
        if (flag == null) return;
        String id = regionIdentity(region);
        String key = id + "." + flag;
        if (!permanentFlags.containsKey(key)) {
            permanentFlags.setProperty(key, String.valueOf(value));
            saveProps(permanentFlags, permanentFlagFile);
        }
    }

    /**
     * Overwrites the world-scoped key and saves at once; it then takes priority over any global
     * key for the same region name.
     */
    private static void setPermanentFlag(Object region, String flag, boolean value) {
        String id = regionIdentity(region);
        permanentFlags.setProperty(id + "." + flag, String.valueOf(value));
        saveProps(permanentFlags, permanentFlagFile);
    }

    /**
     * Both parts go through sanitize, so names that differ only in case or punctuation share a
     * key. A missing field uses 'world' or 'region'.
     */
    private static String regionIdentity(Object region) {
        return sanitize(String.valueOf(readRegionField(region, "worldName", "world"))) + "." + sanitize(String.valueOf(readRegionField(region, "name", "region")));
    }

    /**
     * Unlike regionIdentity, the names are left unsanitised for display.
     */
    private static String regionDisplay(Object region) {
        return String.valueOf(readRegionField(region, "worldName", "world")) + "/" + String.valueOf(readRegionField(region, "name", "region"));
    }

    /**
     * Walks superclasses through findField. A missing field, a null value or any reflection error
     * returns fallback.
     */
    private static Object readRegionField(Object region, String field, Object fallback) {
        try {
            Field f = findField(region.getClass(), field);
            if (f == null) return fallback;
            f.setAccessible(true);
            Object value = f.get(region);
            return value == null ? fallback : value;
        } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Lower-cases, then replaces each run of characters outside a-z, 0-9, underscore and dash with
     * one underscore, e.g. 'My Region!!' becomes 'my_region_'.
     */
    private static String sanitize(String s) {
        return s == null ? "unknown" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]+", "_");
    }

    /**
     * Creates the parent folder and an empty file when missing. On any error it returns whatever
     * was loaded so far, possibly nothing.
     */
    private static Properties loadProps(File file) {
        Properties p = new Properties();
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            if (!file.exists()) file.createNewFile();
            try (FileInputStream in = new FileInputStream(file)) { p.load(in); }
        } catch (Throwable ignored) {}
        return p;
    }

    /**
     * Rewrites the whole file from p. Failures are logged, not thrown, so memory can hold values
     * the disk lacks.
     */
    private static void saveProps(Properties p, File file) {
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) { p.store(out, "OmniPanel Entity Grid permanent region flags"); }
        } catch (Throwable t) { log(Level.WARNING, "Could not save Entity Grid permanent flags", t); }
    }

    /**
     * Climbs the class hierarchy, since getDeclaredField only sees the current class; returns null
     * when no class declares the name.
     */
    private static Field findField(Class<?> c, String name) {
        while (c != null) {
            try { return c.getDeclaredField(name); } catch (Throwable ignored) { c = c.getSuperclass(); }
        }
        return null;
    }

    /**
     * The first declared method with the right name and parameter count wins, whatever its
     * parameter types or visibility.
     */
    private static Method findMethod(Class<?> c, String name, int argCount) {
        while (c != null) {
            for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == argCount) return m;
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Reflective invoker behind nearly all Bukkit access; a Class target means a static call. It
     * checks public, then declared methods of each class, moving up the hierarchy until one
     * matches the name and arguments. Any lookup or invocation failure, including an exception
     * thrown by the method, returns null, so callers cannot tell failure from a null result.
     */
    private static Object call(Object target, String method, Object... args) {
        if (target == null) return null;
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Method best = null;
            while (c != null && best == null) {
                for (Method m : c.getMethods()) if (matches(m, method, args)) { best = m; break; }
                for (Method m : c.getDeclaredMethods()) if (matches(m, method, args)) { best = m; break; }
                c = c.getSuperclass();
            }
            if (best == null) return null;
            best.setAccessible(true);
            return best.invoke(target instanceof Class ? null : target, args);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * A null argument matches any parameter type, and primitives are compared through their
     * wrappers, e.g. an Integer argument fits an int parameter.
     */
    private static boolean matches(Method m, String name, Object[] args) {
        if (!m.getName().equals(name) || m.getParameterCount() != args.length) return false;
        Class<?>[] pts = m.getParameterTypes();
        for (int i = 0; i < pts.length; i++) {
            if (args[i] == null) continue;
            Class<?> wrapped = wrap(pts[i]);
            if (!wrapped.isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == boolean.class) return Boolean.class;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return c;
    }

    /**
     * Accepts collections and arrays alike, such as the chunk array from getLoadedChunks; null or
     * anything else yields an empty list.
     */
    private static Iterable<?> iterable(Object obj) {
        if (obj == null) return Collections.emptyList();
        if (obj instanceof Iterable) return (Iterable<?>) obj;
        if (obj.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            int len = Array.getLength(obj);
            for (int i = 0; i < len; i++) list.add(Array.get(obj, i));
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * Acts on any event with setCancelled(boolean) and leaves others untouched.
     */
    private static void cancel(Object event) { try { call(event, "setCancelled", Boolean.TRUE); } catch (Throwable ignored) {} }

    private static boolean enabled() { return bool("entity-region-grid.enabled", true); }
    /**
     * These config helpers return their default when plugin is still null or the read fails.
     */
    private static boolean bool(String path, boolean def) { try { return plugin.getConfig().getBoolean(path, def); } catch (Throwable ignored) { return def; } }
    private static int intCfg(String path, int def) { try { return plugin.getConfig().getInt(path, def); } catch (Throwable ignored) { return def; } }
    private static String str(String path, String def) { try { return plugin.getConfig().getString(path, def); } catch (Throwable ignored) { return def; } }
    private static void set(String path, Object value) { try { plugin.getConfig().set(path, value); } catch (Throwable ignored) {} }
    private static void save() { try { plugin.saveConfig(); } catch (Throwable ignored) {} }
    /**
     * An empty or missing configured list falls back to the defaults. Entries are upper-cased into
     * a set, and null entries are dropped.
     */
    private static Set<String> list(String path, List<String> fallback) {
        try {
            List<String> values = plugin.getConfig().getStringList(path);
            if (values == null || values.isEmpty()) values = fallback;
            Set<String> out = new HashSet<String>();
            for (String v : values) { if (v != null) out.add(v.toUpperCase(Locale.ROOT)); }
            return out;
        } catch (Throwable ignored) { return new HashSet<String>(fallback); }
    }

    /**
     * Case-insensitive prefix match that keeps the original order; a null prefix matches every
     * value.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<String>();
        for (String v : values) if (v.toLowerCase(Locale.ROOT).startsWith(p)) out.add(v);
        return out;
    }

    /**
     * Null, AIR, or a getType call yielding null, seen as the text 'null', all count as empty.
     */
    private static boolean isEmptyItem(Object item) {
        if (item == null) return true;
        String s = String.valueOf(call(item, "getType"));
        return s.equalsIgnoreCase("AIR") || s.equalsIgnoreCase("null");
    }

    /**
     * Only players receive messages. Example: the same message to the same player 1 second after
     * the last is dropped, while after 1.5 seconds it is sent and the timestamp reset.
     */
    private static void notifyOnce(Object who, String msg) {
        if (who == null || !isPlayerObject(who)) return;
        String key = String.valueOf(call(who, "getUniqueId")) + ":" + strip(msg);
        long now = System.currentTimeMillis();
        Long last = messageCooldown.get(key);
        if (last != null && now - last < 1500L) return;
        messageCooldown.put(key, now);
        sendAny(who, msg);
    }

    private static void send(CommandSender sender, String msg) { if (sender != null) sender.sendMessage(color(msg)); }
    /**
     * Reaches any object with sendMessage(String) through reflection.
     */
    private static void sendAny(Object who, String msg) { try { call(who, "sendMessage", color(msg)); } catch (Throwable ignored) {} }
    /**
     * Turns each & into the section sign Minecraft uses for formatting codes.
     */
    private static String color(String s) { return s == null ? "" : s.replace('&', '§'); }
    private static List<String> colorList(List<String> in) { List<String> out = new ArrayList<String>(); for (String s : in) out.add(color(s)); return out; }
    /**
     * Removes a section sign followed by a colour or format character, ignoring case, so title and
     * name checks ignore formatting.
     */
    private static String strip(String s) { return s == null ? "" : s.replaceAll("(?i)\\u00a7[0-9A-FK-ORX]", ""); }
    private static int intValue(Object o, int fallback) { return o instanceof Number ? ((Number) o).intValue() : fallback; }
    private static void log(Level level, String msg, Throwable t) { try { if (plugin != null && plugin.getLogger() != null) { if (t == null) plugin.getLogger().log(level, msg); else plugin.getLogger().log(level, msg, t); } } catch (Throwable ignored) {} }
    /**
     * Totals returned by scan; removed stays 0 unless scan was asked to remove.
     */
    private static final class ScanResult { int chunks; int living; int items; int protectedEntities; int removed; }
}
