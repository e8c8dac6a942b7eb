package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The plug-in's main class. onEnable binds the routed commands to OmniPanelPlugin$PanelCommand, runs
 * the registration sequence (SystemUpgrade57) and starts the parts nothing else starts.
 */
public final class OmniPanelPlugin extends JavaPlugin {
    /** Each viewer's menu state, keyed by player UUID. */
    final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        OmniPanelPlugin$PanelCommand router = new OmniPanelPlugin$PanelCommand(this, this);
        for (String name : getDescription().getCommands().keySet()) {
            PluginCommand command = getCommand(name);
            if (command == null) continue;
            // PanelCommand declines the names outside its ROUTED_COMMANDS; the other names are
            // bound by the classes that own them during the registration sequence.
            command.setExecutor(router);
            command.setTabCompleter(router);
        }
        SystemUpgrade57.register(this);
        EntityRegionGridRuntime.register(this);
        OmniPanelStability102.register(this);
        RankRenameInput.register(this);
        FinalSystemsPatch.register(this);
        OmniPanelPatchHooks.afterRegisterExtraCommands(this);
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new OmniPanelExpansion().register();
        }
        customEventsFile = new File(getDataFolder(), "custom-events.properties");
        if (customEventsFile.exists()) {
            try (FileInputStream in = new FileInputStream(customEventsFile)) {
                customEventProps.load(in);
            } catch (IOException e) {
                getLogger().warning("Could not load custom event templates: " + e.getMessage());
            }
        }
        regionsFile = new File(getDataFolder(), "regions.properties");
        if (regionsFile.exists()) {
            try (FileInputStream in = new FileInputStream(regionsFile)) {
                regionsProps.load(in);
            } catch (IOException e) {
                getLogger().warning("Could not load regions: " + e.getMessage());
            }
        }
        getServer().getPluginManager().registerEvents(new RegionListener(), this);
        getLogger().info("OmniPanel enabled.");
    }

    @Override
    public void onDisable() {
        AdvancedEnderStorageService.shutdown(this);
    }

    /** Live events by template id, each with its end task. EventSystem reads the entries and replaces them. */
    final Map<String, ActiveEvent> activeEvents = new ConcurrentHashMap<>();
    /** Players who see the event board, the sidebar of live events. */
    final Set<UUID> eventBoardEnabled = ConcurrentHashMap.newKeySet();
    /** Custom event templates: id = "name|duration seconds|material|start;;commands|end;;commands". */
    final Properties customEventProps = new Properties();
    File customEventsFile;

    private void toggleEventBoard(Player player) {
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
        String custom = customEventProps.getProperty(id);
        ConfigurationSection section = getConfig().getConfigurationSection("events." + id);
        String name;
        long seconds;
        List<String> start;
        List<String> end;
        if (custom != null) {
            String[] parts = custom.split("\\|", 5);
            name = parts[0];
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
        String displayName = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', name.isBlank() ? id : name.trim()));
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
        activeEvents.put(id, new ActiveEvent(taskId, endAt, displayName));
        runEventCommands(start, id, displayName);
        OmniCompat.broadcastMessage("§6[OmniPanel] Event started: §f" + displayName);
        refreshEventBoards();
    }

    private void runEventCommands(List<String> commands, String id, String displayName) {
        for (String command : commands) {
            String line = command.trim().replaceFirst("^/+", "");
            if (line.isEmpty()) continue;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line.replace("{event}", id).replace("{event_name}", displayName));
        }
    }

    /** Cancels every live event without its end commands. */
    private void stopAllEvents(Player player) {
        int stopped = activeEvents.size();
        for (ActiveEvent event : activeEvents.values()) Bukkit.getScheduler().cancelTask(event.taskId);
        activeEvents.clear();
        refreshEventBoards();
        player.sendMessage("§cStopped " + stopped + " active event(s).");
    }

    /** Shows the live events on the sidebar of each player with the board on; with none live, the main board. */
    private void refreshEventBoards() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        Scoreboard board = manager.getNewScoreboard();
        Objective objective = board.registerNewObjective("omnievents", "dummy", "§6§lLive Events");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        long now = System.currentTimeMillis();
        for (ActiveEvent event : activeEvents.values()) {
            // The score is the minutes left, rounded up.
            objective.getScore("§a" + event.displayName).setScore((int) ((event.endAt - now + 59_999L) / 60_000L));
        }
        for (UUID id : eventBoardEnabled) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.setScoreboard(activeEvents.isEmpty() ? manager.getMainScoreboard() : board);
        }
    }

    private void saveProps(Properties props, File file) throws IOException {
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

    private Session session(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new Session());
    }

    /** What a viewer has picked in the menus: the target player, the pending confirmation, the region. */
    static final class Session {
        UUID selectedTarget;
        String confirmPayload;
        String selectedRegionKey;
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
        for (String key : SourceFixSupport.getRegionKeysForApi(this, location)) {
            StoredRegion stored = getStoredRegion(key);
            if (stored != null) return stored.region;
        }
        return null;
    }

    StoredRegion getStoredRegion(String key) {
        String record = regionsProps.getProperty(key);
        return record == null ? null : new StoredRegion(new Region(key, record));
    }

    void saveRegionRecord(String key, Region region) {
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
        return region == null ? def : SourceFixSupport.getRegionFlagForApi(this, region.key, flag);
    }

    Boolean isWorldRuleAllowed(World world, String rule, Boolean def) {
        return getConfig().getBoolean("world-manager.worlds." + world.getName() + "." + rule, def);
    }

    /** True when a region of the location's world lies within buffer blocks of it across x and z. */
    Boolean isLocationNearRegion(Location location, Integer buffer) {
        for (String key : regionsProps.stringPropertyNames()) {
            Region r = getStoredRegion(key).region;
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
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (teleportee.isOnline() && destination.isOnline()) teleportee.teleport(destination.getLocation());
        }, 60L);
    }

    void playSoundByName(Player player, String sound, float volume, float pitch) {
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
            String[] f = record.split("\\|", -1);
            this.key = key;
            worldName = f[1];
            int x1 = Integer.parseInt(f[2].trim()), y1 = Integer.parseInt(f[3].trim()), z1 = Integer.parseInt(f[4].trim());
            int x2 = Integer.parseInt(f[5].trim()), y2 = Integer.parseInt(f[6].trim()), z2 = Integer.parseInt(f[7].trim());
            minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
            maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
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
            return f.length > index && !f[index].isBlank() ? Boolean.parseBoolean(f[index].trim()) : def;
        }

        String record() {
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
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }
    }

    /**
     * Region rules on what players do: SourceFixSupport's listener bodies, OmniPanelFixBridge's
     * command lock, and the core flags nothing else enforces (break, place, interact, hunger).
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

        @EventHandler(ignoreCancelled = true)
        void onInteract(PlayerInteractEvent event) {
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

        @EventHandler(ignoreCancelled = true)
        void onDamageByEntity(EntityDamageByEntityEvent event) {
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
            if (event.getEntity() instanceof Player player && event.getFoodLevel() < player.getFoodLevel()
                    && !canUseOwnerBypass(player) && !isActionAllowed(player.getLocation(), "hunger", true)) event.setCancelled(true);
        }

        private void deny(Cancellable event, Player player, Location at, String flag) {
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
            this.inventory = Bukkit.createInventory(this, size, title);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
