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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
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
        loadHomes();
        getServer().getPluginManager().registerEvents(new PlayerCommandListener(), this);
        loadDiscordStores();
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

    // ----- The player commands OmniPanelPlugin$PanelCommand routes here by name -----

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
    private final Set<UUID> staffChatEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> tpAutoEnabled = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> lastRtpAt = new ConcurrentHashMap<>();
    /** Watched player to the staff who see each timeline entry written for that player. */
    private final Map<UUID, Set<UUID>> timelineWatchers = new ConcurrentHashMap<>();
    private final Map<UUID, PermissionAttachment> trustedPlayers = new ConcurrentHashMap<>();
    /** The RTP menu's destinations (slots 11, 13, 15): the rtp.worlds key and its default world. */
    private static final String[][] RTP_DESTINATIONS = {{"overworld", "world"}, {"nether", "world_nether"}, {"end", "world_the_end"}};

    /** A pending TPA. TPA_TO_TARGET moves the requester to the target; TPA_HERE moves the target. */
    static final class TeleportRequest {
        final UUID requester;
        final String type;
        final long expiresAt;

        TeleportRequest(UUID requester, String type, long expiresAt) {
            this.requester = requester;
            this.type = type;
            this.expiresAt = expiresAt;
        }
    }

    private void loadHomes() {
        getDataFolder().mkdirs();
        homesFile = new File(getDataFolder(), "homes.properties");
        homesProps = new Properties();
        if (!homesFile.exists()) return;
        try (FileInputStream in = new FileInputStream(homesFile)) {
            homesProps.load(in);
        } catch (IOException e) {
            getLogger().warning("Could not read homes.properties: " + e.getMessage());
        }
    }

    private void saveHomes() {
        try (FileOutputStream out = new FileOutputStream(homesFile)) {
            homesProps.store(out, "OmniPanel homes");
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
        for (int limit = 7; limit > 2; limit--) {
            if (player.hasPermission("omnipanel.homes." + limit)) return limit;
        }
        return 2;
    }

    Location getHome(UUID id, int slot) {
        String key = id + ".home." + slot;
        String packed = homesProps.getProperty(key);
        return CoreSystems175X.parseLocation(packed != null ? packed : homesProps.getProperty(key + ".location"));
    }

    void setHome(Player player, int slot, Location home) {
        if (OmniPanelPatchHooks.blockSetHome(this, player, getHomeLimit(player), home)) return;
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
        homesProps.keySet().removeIf(k -> k.equals(key) || String.valueOf(k).startsWith(key + "."));
        saveHomes();
    }

    void openHomesMenu(Player player) {
        MenuHolder menu = new MenuHolder("homes", 9, paint("&8OmniPanel &7» &bYour Home Slots"));
        for (int slot = 1; slot <= getHomeLimit(player); slot++) {
            Location home = getHome(player.getUniqueId(), slot);
            String name = homesProps.getProperty(player.getUniqueId() + ".home." + slot + ".name", "Home " + slot);
            menu.getInventory().setItem(slot - 1, home == null
                    ? labelled(Material.GRAY_DYE, "&7Empty slot " + slot, "&7Use /sethome " + slot)
                    : labelled(Material.RED_BED, name, "&7" + home.getWorld().getName() + " " + home.getBlockX() + ", "
                            + home.getBlockY() + ", " + home.getBlockZ()));
        }
        player.openInventory(menu.getInventory());
    }

    void handleHomeCommand(Player player, String[] args) {
        int slot = homeSlot(player, String.join(" ", args));
        Location home = slot < 1 ? null : getHome(player.getUniqueId(), slot);
        if (home == null) {
            player.sendMessage(paint("&cYou have no home &f" + String.join(" ", args) + "&c."));
            return;
        }
        player.teleport(home);
        player.sendMessage(paint("&aTeleported to home &f" + slot + "&a."));
    }

    void handleDelHomeCommand(Player player, String[] args) {
        int slot = args.length == 0 ? -1 : homeSlot(player, String.join(" ", args));
        if (slot < 1 || getHome(player.getUniqueId(), slot) == null) {
            player.sendMessage(paint("&cUse /delhome <slot|name> with one of your homes."));
            return;
        }
        clearHome(player.getUniqueId(), slot);
        player.sendMessage(paint("&aDeleted home &f" + slot + "&a."));
    }

    /** A home's slot number, or the slot whose label matches; -1 when neither. */
    private int homeSlot(Player player, String arg) {
        try {
            return Integer.parseInt(arg);
        } catch (NumberFormatException notNumber) {
            String prefix = player.getUniqueId() + ".home.";
            for (String key : homesProps.stringPropertyNames()) {
                if (key.startsWith(prefix) && key.endsWith(".name")
                        && ChatColor.stripColor(paint(homesProps.getProperty(key))).equalsIgnoreCase(arg)) {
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
        return root == null ? def : root.getBoolean(key, def);
    }

    int configInt(ConfigurationSection root, String key, int def) {
        return root == null ? def : root.getInt(key, def);
    }

    double configDouble(ConfigurationSection root, String key, double def) {
        return root == null ? def : root.getDouble(key, def);
    }

    void openRtpMenu(Player player) {
        MenuHolder menu = new MenuHolder("rtp_select", 27, paint("&8OmniPanel &7» &aRandom Teleport"));
        menu.getInventory().setItem(11, labelled(Material.GRASS_BLOCK, "&aOverworld", "&7Teleport to a random safe spot."));
        menu.getInventory().setItem(13, labelled(Material.NETHERRACK, "&cNether", "&7Teleport to a random safe spot."));
        menu.getInventory().setItem(15, labelled(Material.END_STONE, "&eThe End", "&7Teleport to a random safe spot."));
        player.openInventory(menu.getInventory());
    }

    void handleRtpCommand(Player player) {
        randomTeleport(player, player.getWorld());
    }

    private void randomTeleport(Player player, World world) {
        long now = System.currentTimeMillis();
        long wait = lastRtpAt.getOrDefault(player.getUniqueId(), 0L) + getConfig().getLong("rtp.cooldown-seconds", 5L) * 1000L - now;
        if (wait > 0) {
            player.sendMessage(paint("&cWait &f" + (wait + 999L) / 1000L + "s &cbefore your next RTP."));
            return;
        }
        Object found = world == null ? null : OmniPanelFixBridge.tryFindRandomRtpLocation(this, world);
        if (!(found instanceof Location destination)) {
            player.sendMessage(paint("&cNo safe RTP spot was found. Try again."));
            return;
        }
        lastRtpAt.put(player.getUniqueId(), now);
        player.teleport(destination);
        player.sendMessage(paint("&aTeleported to &f" + destination.getBlockX() + ", " + destination.getBlockY() + ", "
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
        if (target == null || target.equals(player)) {
            player.sendMessage(paint("&cUse /" + (type.equals("TPA_HERE") ? "tpahere" : "tpa") + " <player> with another online player."));
            return;
        }
        teleportRequests.put(target.getUniqueId(), new TeleportRequest(player.getUniqueId(), type, System.currentTimeMillis() + 60_000L));
        player.sendMessage(paint("&aTeleport request sent to &f" + target.getName() + "&a."));
        if (tpAutoEnabled.contains(target.getUniqueId())) OmniPanelFixBridge.tryAcceptCoreTpa(this, target, false);
        else OmniPanelFixBridge.injectClickableTpa(this, target, player, type);
    }

    void handleTpAutoCommand(Player player) {
        player.sendMessage(paint("&bAuto-accept teleport requests: " + (toggle(tpAutoEnabled, player.getUniqueId()) ? "&aON" : "&cOFF")));
    }

    void toggleStaffMode(Player player) {
        boolean enabled = toggle(staffModeEnabled, player.getUniqueId());
        Core171Support.applyVanish(this, player, enabled);
        if (enabled) Core171Support.upgradeStaffModeTools(this, player);
        player.sendMessage(paint("&bStaff Mode: " + (enabled ? "&aON" : "&cOFF")));
    }

    void toggleStaffChat(Player player) {
        player.sendMessage(paint("&bStaff chat: " + (toggle(staffChatEnabled, player.getUniqueId()) ? "&aON" : "&cOFF")));
    }

    private static boolean toggle(Set<UUID> set, UUID id) {
        if (set.remove(id)) return false;
        set.add(id);
        return true;
    }

    void sendDiscordInvite(CommandSender sender) {
        sender.sendMessage(paint("&9Discord: &f" + getConfig().getString("maintenance.discord", "not set")));
    }

    void sendYouTubeLink(Player player) {
        player.sendMessage(paint("&cYouTube: &f" + getConfig().getString("links.youtube", "not set")));
    }

    void handleSpawnMobCommand(Player player, String[] args) {
        EntityType type = null;
        try {
            if (args.length > 0) type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            type = null;
        }
        Integer amount = args.length > 1 ? number(args[1]) : Integer.valueOf(1);
        if (type == null || !type.isAlive() || type == EntityType.PLAYER || amount == null || amount < 1) {
            player.sendMessage(paint("&cUse /spawnmob <mob> [amount]."));
            return;
        }
        for (int i = 0; i < amount; i++) player.getWorld().spawnEntity(player.getLocation(), type);
        player.sendMessage(paint("&aSpawned &f" + amount + " " + type.name().toLowerCase(Locale.ROOT) + "&a."));
    }

    void handleBroadcastCommand(Player player, String[] args) {
        if (args.length == 0) {
            player.sendMessage(paint("&cUse /broadcast <message>."));
            return;
        }
        OmniCompat.broadcastMessage(paint("&8[&b&lBroadcast&8] &f" + String.join(" ", args)));
    }

    /** /omni: the plug-in's version and its staff commands. */
    void handleOpCommand(Player player, String[] args) {
        if (args.length > 0 && !args[0].equalsIgnoreCase("help")) {
            player.sendMessage(paint("&cUnknown /omni option. Use &f/omni help&c."));
            return;
        }
        player.sendMessage(paint("&b&lOmniPanel &7v" + getDescription().getVersion()));
        player.sendMessage(paint("&f/panel &7staff panel  &f/staffmode /staffchat &7staff tools"));
        player.sendMessage(paint("&f/case /timeline /watch &7player history  &f/trust &7command visibility"));
        player.sendMessage(paint("&f/broadcast /chatclear /spawnmob /hostilekill /heal /flyspeed /god /setspawn /setlobby"));
    }

    /** /case (and /removed-report): a player's case notes, or a new note with text after the name. */
    void handleCaseCommand(Player player, String[] args) throws IOException {
        if (args.length == 0) {
            player.sendMessage(paint("&cUse /case <player> [note]."));
        } else if (args.length == 1) {
            showTimeline(player, args[0], "case");
        } else {
            String note = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            appendTimeline(Bukkit.getOfflinePlayer(args[0]).getUniqueId(), args[0], "case", player.getName(), note);
            player.sendMessage(paint("&aCase note added for &f" + args[0] + "&a."));
        }
    }

    void handleTimelineCommand(Player player, String[] args) throws IOException {
        if (args.length == 0) player.sendMessage(paint("&cUse /timeline <player>."));
        else showTimeline(player, args[0], null);
    }

    /** /watch: the staff member sees each timeline entry written for that player from now on. */
    void handleWatchCommand(Player player, String[] args) {
        if (args.length == 0) {
            player.sendMessage(paint("&cUse /watch <player>."));
            return;
        }
        Set<UUID> watchers = timelineWatchers.computeIfAbsent(Bukkit.getOfflinePlayer(args[0]).getUniqueId(), id -> ConcurrentHashMap.newKeySet());
        player.sendMessage(paint(toggle(watchers, player.getUniqueId())
                ? "&6Watching &f" + args[0] + "&6: new timeline entries are shown to you."
                : "&7Stopped watching &f" + args[0] + "&7."));
    }

    /** One line per entry in timeline.log: time, uuid, name, action, actor, detail, tab-separated. */
    void appendTimeline(UUID id, String name, String action, String actor, String detail) {
        String line = System.currentTimeMillis() + "\t" + id + "\t" + name + "\t" + action + "\t" + actor + "\t"
                + String.valueOf(detail).replace('\t', ' ').replace('\n', ' ') + "\n";
        try {
            Files.writeString(new File(getDataFolder(), "timeline.log").toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().warning("Could not write timeline.log: " + e.getMessage());
        }
        for (UUID watcher : id == null ? Set.<UUID>of() : timelineWatchers.getOrDefault(id, Set.of())) {
            Player staff = Bukkit.getPlayer(watcher);
            if (staff != null) staff.sendMessage(paint("&6[Watch] &f" + name + " &7" + action + " by &f" + actor + "&7: &f" + detail));
        }
    }

    /** The last ten timeline entries of a player, only those of one action when action is set. */
    private void showTimeline(Player viewer, String name, String action) throws IOException {
        File file = new File(getDataFolder(), "timeline.log");
        String id = String.valueOf(Bukkit.getOfflinePlayer(name).getUniqueId());
        List<String> shown = new ArrayList<>();
        for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
            String[] f = line.split("\t", 6);
            if (f.length < 6 || !(f[1].equals(id) || f[2].equalsIgnoreCase(name)) || action != null && !f[3].equals(action)) continue;
            shown.add(paint("&7" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(f[0])))
                    + " &f" + f[3] + " &7by &f" + f[4] + "&7: &f" + f[5]));
        }
        if (shown.isEmpty()) {
            viewer.sendMessage(paint("&7No " + (action == null ? "timeline" : action) + " entries for &f" + name + "&7."));
            return;
        }
        viewer.sendMessage(paint("&6Timeline of &f" + name));
        shown.subList(Math.max(0, shown.size() - 10), shown.size()).forEach(viewer::sendMessage);
    }

    /** /trust: toggles the command-visibility bypass node that OmniPanelStability102 trusts. */
    void handleTrustCommand(Player player, String[] args) {
        Player target = args.length == 0 ? null : Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(paint("&cUse /trust <online player>."));
            return;
        }
        PermissionAttachment trust = trustedPlayers.remove(target.getUniqueId());
        if (trust != null) target.removeAttachment(trust);
        else trustedPlayers.put(target.getUniqueId(), target.addAttachment(this, "omnipanel.commandvisibility.bypass", true));
        player.sendMessage(paint("&f" + target.getName() + (trust == null ? " &ais now trusted." : " &7is no longer trusted.")));
    }

    void handleFlySpeedCommand(Player player, String[] args) {
        Integer speed = args.length == 0 ? null : number(args[0]);
        if (speed == null || speed < 0 || speed > 10) {
            player.sendMessage(paint("&cUse /flyspeed <0-10>."));
            return;
        }
        player.setFlySpeed(speed / 10F);
        player.sendMessage(paint("&aFly speed set to &f" + speed + "&a."));
    }

    /** Repairs every worn and carried item; Command Center slot 2 comes here through RuntimeCommandSupport. */
    void handleRepairItemsCommand(Player player) {
        int repaired = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !(item.getItemMeta() instanceof Damageable meta) || !meta.hasDamage()) continue;
            meta.setDamage(0);
            item.setItemMeta(meta);
            repaired++;
        }
        player.sendMessage(paint("&aRepaired &f" + repaired + "&a item(s)."));
    }

    void handleHealCommand(Player player, String[] args) throws Exception {
        Player target = args.length == 0 ? player : Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(paint("&cThat player is not online."));
            return;
        }
        PatchSupport.heal(target);
        player.sendMessage(paint("&aHealed &f" + target.getName() + "&a."));
    }

    void handleChatClearCommand(Player player) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            for (int i = 0; i < 100; i++) online.sendMessage(" ");
        }
        OmniCompat.broadcastMessage(paint("&aChat was cleared by &f" + player.getName() + "&a."));
    }

    /** /setspawn and /setlobby: locations.<key>.world/x/y/z/yaw/pitch in config.yml. */
    void handleSetSavedLocationCommand(Player player, String key) {
        Location here = player.getLocation();
        String path = "locations." + key;
        getConfig().set(path + ".world", here.getWorld().getName());
        getConfig().set(path + ".x", here.getX());
        getConfig().set(path + ".y", here.getY());
        getConfig().set(path + ".z", here.getZ());
        getConfig().set(path + ".yaw", here.getYaw());
        getConfig().set(path + ".pitch", here.getPitch());
        saveConfig();
        player.sendMessage(paint("&aSaved the " + key + " at &f" + here.getBlockX() + ", " + here.getBlockY() + ", " + here.getBlockZ() + "&a."));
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

    private static String paint(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private static ItemStack labelled(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(paint(name));
        meta.setLore(List.of(paint(lore)));
        item.setItemMeta(meta);
        return item;
    }

    /** Clicks in the homes and RTP menus, staff chat, and the visibility verdict for the public teleport commands. */
    private final class PlayerCommandListener implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onCommand(PlayerCommandPreprocessEvent event) {
            Boolean cancelled = OmniPanelFixBridge.tryBypassRuntimeCommand(OmniPanelPlugin.this, event);
            if (cancelled != null) event.setCancelled(cancelled);
        }

        @EventHandler(ignoreCancelled = true)
        public void onChat(AsyncPlayerChatEvent event) {
            if (!staffChatEnabled.contains(event.getPlayer().getUniqueId())) return;
            event.setCancelled(true);
            String line = paint("&8[&bStaff&8] &f" + event.getPlayer().getName() + "&7: &f") + event.getMessage();
            for (Player online : Bukkit.getOnlinePlayers()) {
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
                handleHomeCommand(player, new String[] {String.valueOf(slot + 1)});
            } else {
                String[] destination = RTP_DESTINATIONS[(slot - 11) / 2];
                randomTeleport(player, Bukkit.getWorld(getConfig().getString("rtp.worlds." + destination[0], destination[1])));
            }
        }
    }

    private Session session(Player player) {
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
        for (File file : List.of(discordCodeFile, linkedFile)) {
            if (!file.exists()) continue;
            try (FileInputStream in = new FileInputStream(file)) {
                (file == linkedFile ? linkedProps : discordCodeProps).load(in);
            } catch (IOException e) {
                getLogger().warning("Could not read " + file.getName() + ": " + e.getMessage());
            }
        }
    }

    void queueDiscordConsoleMessage(String message) {
        if (getConfig().getBoolean("integrations.discord-bridge.enabled", false)) discordConsoleQueue.add(message);
    }

    /** Gives the player's linked Discord account the role named like their rank. */
    void syncDiscordRoleForPlayer(Player player) {
        String rank = Core171Support.placeholder(player, "rank_plain");
        DiscordBridgeAdvancedRuntime.syncRole(this, player, rank, rank, true);
    }

    void setBridgeEnabled(boolean enabled) {
        getConfig().set("integrations.discord-bridge.enabled", enabled);
    }

    /**
     * Polls the bridge every integrations.discord-bridge.poll-interval-seconds, then posts the
     * queued console lines; a running poll is replaced.
     */
    void startDiscordBridge() {
        stopDiscordBridge();
        long ticks = Math.max(1L, getConfig().getLong("integrations.discord-bridge.poll-interval-seconds", 10L)) * 20L;
        discordBridgeTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            DiscordBridgeAdvancedRuntime.poll(this);
            String channel = getConfig().getString("integrations.discord-bridge.console-channel-id", "");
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
