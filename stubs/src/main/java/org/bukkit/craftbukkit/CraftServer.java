// Stand-in server implementation of org.bukkit.Server: players, worlds, commands, bans, services; prints what players and the console see.
package org.bukkit.craftbukkit;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.scoreboard.CraftScoreboardManager;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class CraftServer implements Server {
    private final File serverDir;
    private final Thread primaryThread = Thread.currentThread();
    private final Logger logger;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final SimplePluginManager pluginManager;
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CraftServicesManager servicesManager = new CraftServicesManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final CraftScoreboardManager scoreboardManager = new CraftScoreboardManager();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> known = new LinkedHashMap<>();
    private final List<CraftPlayer> online = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Set<UUID> ops = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<BanList.Type, CraftBanList> banLists = new EnumMap<>(BanList.Type.class);
    private int nextAddress = 1;

    public CraftServer(File serverDir) {
        this.serverDir = serverDir;
        this.logger = Logger.getLogger("Minecraft-" + Integer.toHexString(System.identityHashCode(this)));
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (r.getLevel().intValue() < Level.INFO.intValue()) return;
                String msg = r.getMessage();
                if (r.getParameters() != null && msg != null) try { msg = java.text.MessageFormat.format(msg, r.getParameters()); } catch (IllegalArgumentException ignored) { }
                if (msg == null && r.getThrown() != null) msg = "";
                print("[" + r.getLevel().getName() + "] " + msg);
                if (r.getThrown() != null) {
                    print("[" + r.getLevel().getName() + "] " + r.getThrown());
                    System.err.println("[" + r.getLevel().getName() + "] " + msg);
                    r.getThrown().printStackTrace();
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        for (BanList.Type t : BanList.Type.values()) banLists.put(t, new CraftBanList(t));
        banLists.put(BanList.Type.NAME, banLists.get(BanList.Type.PROFILE)); // one list for NAME and PROFILE, as on Paper
        createWorld("world", World.Environment.NORMAL);
        createWorld("world_nether", World.Environment.NETHER);
        createWorld("world_the_end", World.Environment.THE_END);
        this.pluginManager = new SimplePluginManager(this);
        // The vanilla /say, which the console's commands (event start and end commands, for one) often use.
        commandMap.register("minecraft", new Command("say") {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                broadcastMessage("[" + (sender instanceof ConsoleCommandSender ? "Server" : sender.getName()) + "] " + String.join(" ", args));
                return true;
            }
        });
        // The vanilla /gamemode MODE [PLAYER], which the jail enforcement dispatches.
        commandMap.register("minecraft", new Command("gamemode") {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                // The player argument must be the exact name of an online player, matched without
                // regard to case, where vanilla /gamemode also takes target selectors such as @a.
                Player target = args.length > 1 ? getPlayerExact(args[1]) : sender instanceof Player p ? p : null;
                if (args.length == 0 || target == null) { sender.sendMessage("Usage: /gamemode <mode> [player]"); return false; }
                // An unknown mode name makes valueOf throw, which the command map wraps in a
                // CommandException, so dispatchCommand reports an internal error; vanilla
                // /gamemode answers with a parse error instead.
                target.setGameMode(GameMode.valueOf(args[0].toUpperCase(Locale.ROOT)));
                return true;
            }
        });
    }

    // ---- host helpers --------------------------------------------------------------------------------

    public static String legacy(Component c) { return c == null ? "" : LegacyComponentSerializer.legacySection().serialize(c); }
    public static String plain(Component c) { return ChatColor.stripColor(legacy(c)); }

    /** Prints one output line (kept for Host.output()). */
    public void print(String line) {
        output.add(line);
    }

    public List<String> getOutput() { synchronized (output) { return new ArrayList<>(output); } }
    public File getServerDir() { return serverDir; }
    public SimpleCommandMap getSimpleCommandMap() { return commandMap; }

    public CraftWorld createWorld(String name, World.Environment env) {
        return worlds.computeIfAbsent(name, n -> new CraftWorld(this, n, env, new File(serverDir, n)));
    }

    /** Records a plugin.yml permission default (true, false, op, not op). */
    public void setPermissionDefault(String node, String def) { permissionDefaults.put(node.toLowerCase(Locale.ROOT), def.toLowerCase(Locale.ROOT).trim()); }
    public String getPermissionDefault(String node) { return permissionDefaults.get(node.toLowerCase(Locale.ROOT)); }

    public CraftPlayer getKnownPlayer(UUID id) { synchronized (known) { return known.get(id); } }

    public CraftPlayer getKnownPlayer(String name) {
        synchronized (known) { for (CraftPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p; }
        return null;
    }

    public static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public boolean isOp(UUID id) { return ops.contains(id); }

    public void setOp(UUID id, String name, boolean value) { if (value) ops.add(id); else ops.remove(id); }

    public boolean isNameBanned(String name) { return banLists.get(BanList.Type.NAME).isBanned(name) || banLists.get(BanList.Type.PROFILE).isBanned(name); }

    /** A player logs in and joins (login checks bans, then PlayerLoginEvent, then PlayerJoinEvent). Returns null if refused. */
    public CraftPlayer join(String name) {
        CraftPlayer p = getKnownPlayer(name);
        if (p != null && p.isOnline()) return p;
        if (p == null) {
            UUID id = offlineUuid(name);
            p = new CraftPlayer(this, name, id, new InetSocketAddress("127.0.0." + nextAddress++, 50000 + nextAddress), worlds.get("world").getSpawnLocation().add(0.5, 0, 0.5));
            synchronized (known) { known.put(id, p); }
        }
        PlayerLoginEvent login = new PlayerLoginEvent(p, "localhost", p.getAddressUnchecked().getAddress());
        BanEntry<?> ban = banLists.get(BanList.Type.NAME).getBanEntry(name);
        if (ban == null) ban = banLists.get(BanList.Type.PROFILE).getBanEntry(name);
        if (ban == null) ban = banLists.get(BanList.Type.PROFILE).getBanEntry(p.getUniqueId().toString());
        if (ban == null) ban = banLists.get(BanList.Type.IP).getBanEntry(p.getAddressUnchecked().getAddress().getHostAddress());
        if (ban != null) {
            String msg = "You are banned from this server!\nReason: " + ban.getReason();
            if (ban.getExpiration() != null) msg += "\nYour ban will be removed on " + ban.getExpiration();
            login.disallow(PlayerLoginEvent.Result.KICK_BANNED, msg);
        } else if (online.size() >= getMaxPlayers()) {
            login.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full!");
        }
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            p.print("kicked: ", login.getKickMessage());
            return null;
        }
        p.setOnline(true);
        online.add(p);
        PlayerJoinEvent event = new PlayerJoinEvent(p, "§e" + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) broadcastMessage(event.getJoinMessage());
        sendCommandList(p);
        return p;
    }

    /** A player leaves (open view closed, PlayerQuitEvent). */
    public void quit(CraftPlayer p) {
        if (!p.isOnline()) return;
        p.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        pluginManager.callEvent(event);
        online.remove(p);
        p.setOnline(false);
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) broadcastMessage(event.getQuitMessage());
    }

    public void kick(CraftPlayer p, String message) {
        PlayerKickEvent event = new PlayerKickEvent(p, message, "§e" + p.getName() + " left the game");
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        p.print("kicked: ", event.getReason());
        quit(p);
    }

    /** PlayerCommandSendEvent with the labels the player may use (as on join and updateCommands()). */
    public void sendCommandList(CraftPlayer p) {
        List<String> labels = new ArrayList<>();
        for (Map.Entry<String, Command> e : commandMap.getKnownCommands().entrySet())
            if (e.getValue().testPermissionSilent(p)) labels.add(e.getKey());
        Collections.sort(labels);
        pluginManager.callEvent(new PlayerCommandSendEvent(p, new LinkedHashSet<>(labels)));
    }

    /** One server tick: scheduler, worlds, play-time statistics. */
    public void tick() {
        scheduler.tick();
        for (CraftWorld w : worlds.values()) w.tick();
        for (CraftPlayer p : online) { p.incrementStatistic(Statistic.PLAY_ONE_MINUTE, 1); p.tick(); }
    }

    // ---- Server ----------------------------------------------------------------------------------------

    @Override public String getName() { return "Paper"; }
    @Override public Logger getLogger() { return logger; }
    /**
     * This is a snapshot copy, where the server returns a read-only live view of its player list
     * that changes as players join or quit.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(online)); }
    /**
     * Fixed at 20 here, where the server reads the limit from its settings; join refuses further
     * players with KICK_FULL once 20 are online.
     */
    @Override public int getMaxPlayers() { return 20; }

    @Override public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Player p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = Math.abs(p.getName().length() - lower.length());
                if (d < delta) { found = p; delta = d; }
                if (d == 0) break;
            }
        }
        return found;
    }

    @Override public Player getPlayer(UUID id) { for (CraftPlayer p : online) if (p.getUniqueId().equals(id)) return p; return null; }
    @Override public Player getPlayerExact(String name) { for (CraftPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p; return null; }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        CraftPlayer k = getKnownPlayer(name);
        return k != null ? new CraftOfflinePlayer(this, k.getUniqueId(), k.getName()) : new CraftOfflinePlayer(this, offlineUuid(name), name);
    }

    /** Only players this server has seen; null for any other name. */
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        CraftPlayer k = getKnownPlayer(name);
        return k == null ? null : new CraftOfflinePlayer(this, k.getUniqueId(), k.getName());
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        CraftPlayer k = getKnownPlayer(id);
        return new CraftOfflinePlayer(this, id, k == null ? null : k.getName());
    }

    @Override public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> out = new ArrayList<>();
        synchronized (known) { for (UUID id : known.keySet()) out.add(getOfflinePlayer(id)); }
        return out.toArray(new OfflinePlayer[0]);
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String name) { for (CraftWorld w : worlds.values()) if (w.getName().equalsIgnoreCase(name)) return w; return null; }
    @Override public World getWorld(UUID uid) { for (CraftWorld w : worlds.values()) if (w.getUID().equals(uid)) return w; return null; }

    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type) { return createInventory(owner, type, type.getDefaultTitle()); }

    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new CraftInventory(owner, type, type == InventoryType.PLAYER ? 36 : type.getDefaultSize(), title);
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size) { return createInventory(owner, size, InventoryType.CHEST.getDefaultTitle()); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new CraftInventory(owner, InventoryType.CHEST, size, title); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return createInventory(owner, size, legacy(title)); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @SuppressWarnings("unchecked")
    @Override public <T extends BanList<?>> T getBanList(BanList.Type type) { return (T) banLists.get(type); }

    @Override public int broadcastMessage(String message) {
        if (message == null) return 0;
        // Lines go only to the recorded output, with colour codes stripped and one line per
        // newline-separated part; no player receives the message, unlike the server, which sends
        // it to the console and to each player with the broadcast permission.
        for (String line : ChatColor.stripColor(message).split("\n", -1)) print("[broadcast] " + line);
        // Counts every online player plus the console, with no permission check, where the server
        // counts only the recipients that hold the broadcast permission.
        return online.size() + 1;
    }

    @Override public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    /**
     * All three averages are always 20.0, where the server reports measured ticks per second.
     */
    @Override public double[] getTPS() { return new double[]{20.0, 20.0, 20.0}; }

    @Override public PluginCommand getPluginCommand(String name) {
        Command c = commandMap.getCommand(name);
        return c instanceof PluginCommand pc ? pc : null;
    }

    @Override public CommandMap getCommandMap() { return commandMap; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }

    /** Clears the Bukkit facade's server so another host can start in the same JVM. */
    public static void resetBukkit() {
        try {
            java.lang.reflect.Field f = Bukkit.class.getDeclaredField("server");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
