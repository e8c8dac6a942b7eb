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
