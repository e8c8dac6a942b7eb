package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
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
        loadModerationState();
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
            String[] parts = point.isFile() ? Files.readString(point.toPath()).trim().split(";") : new String[0];
            if (parts.length >= 4) {
                jailLocation = new JailLocation(parts[0], Double.parseDouble(parts[1]) + .5, Double.parseDouble(parts[2]), Double.parseDouble(parts[3]) + .5);
            }
        } catch (IOException | NumberFormatException e) {
            getLogger().warning("Could not read jail-location.txt: " + e.getMessage());
        }
    }

    public boolean isMuted(UUID id) {
        Long until = id == null ? null : mutedUntil.get(id);
        return until != null && until > System.currentTimeMillis();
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
        int count = Integer.parseInt(warns.getProperty(key + ".count", "0")) + 1;
        warns.setProperty(key + ".name", target.getName());
        warns.setProperty(key + ".count", String.valueOf(count));
        try {
            saveProps(warns, file);
        } catch (IOException e) {
            getLogger().warning("Could not save warns.properties: " + e.getMessage());
        }
        if (count % 3 != 0) return;
        long seconds = getConfig().getLong("automod.actions.mute-seconds", 900L);
        mutedUntil.put(target.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
        saveMuteState();
        appendTimeline(target.getUniqueId(), target.getName(), "mute", staff.getName(), count + " warnings: " + reason);
        target.sendMessage("§cYou have been muted for " + seconds + "s after " + count + " warnings.");
        staff.sendMessage("§e" + target.getName() + " reached " + count + " warnings and was muted for " + seconds + "s.");
    }

    /** One line per entry in timeline.log, the record /case, /timeline and /watch read. */
    void appendTimeline(UUID id, String name, String action, String actor, String detail) {
        appendDataLine("timeline.log", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " | target=" + id
                + " | player=" + name + " | action=" + action + " | actor=" + actor + " | detail=" + detail);
    }

    /** A line of alerts.log, which the Alert Center lists. */
    void securityLog(String category, String actor, String target, String detail) {
        appendDataLine("alerts.log", "level=info|type=" + category + "|actor=" + actor + "|target=" + target
                + "|message=" + String.valueOf(detail).replace('|', '/'));
    }

    private void appendDataLine(String fileName, String line) {
        try {
            getDataFolder().mkdirs();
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
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                getLogger().warning("Could not read " + file.getName() + ": " + e.getMessage());
            }
        }
        return props;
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
