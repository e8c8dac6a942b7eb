/*
 * Provides each player with a 54-slot storage kept in a SQLite file. Players open it from physical
 * ender chests, and managers open it from a control panel and an online-player browser; the
 * service also auto-imports compatible SQLite files and makes backups. register builds the single
 * instance, hooks its event handlers, queues table creation and the import scan on a one-thread
 * database executor, and starts a distance check every 20 ticks. All database work runs on that
 * executor in submission order, and results come back to the main thread through the scheduler
 * before players or inventories are touched. Opening a storage claims the target in activeEditors
 * and loads its rows asynchronously. Closing it serializes the contents, queues a save, releases
 * the claim and mirrors the first 27 slots into the vanilla ender chest; three holder subclasses
 * tell the click and drag handlers which of the three menus is open.
 */
package yt.kingez341.omnipanel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * Registered as a single listener; the static instance gates the public entry points, so they act
 * only between register and shutdown.
 */
public final class AdvancedEnderStorageService implements Listener {
    /**
     * Slot count of every stored inventory. Load, save, serialization and import all skip slots
     * outside 0..53, and only the first 27 of them are exchanged with the vanilla ender chest.
     */
    private static final int STORAGE_SIZE = 54;
    /**
     * Set by register and cleared by shutdown; the static entry points read it once into a local
     * and report unavailability or return false when it is null.
     */
    private static AdvancedEnderStorageService instance;

    private final JavaPlugin plugin;
    private final File databaseFile, backupDirectory, importDirectory;
    /**
     * Single daemon thread, so initialization, loads, saves, resets, imports and backups run
     * strictly in submission order. A save queued on close is therefore written before any later
     * load or backup queued after it.
     */
    private final ExecutorService databaseExecutor;
    /**
     * Flipped once by shutdownInternal; openStorage refuses every new open after that.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean();
    /**
     * Claimed with compareAndSet in requestImportScan so at most one user-requested scan is queued
     * at a time; it is cleared when that scan's future completes, whether it succeeded or failed.
     */
    private final AtomicBoolean importScanRunning = new AtomicBoolean();
    /**
     * Cached count of rows in the import history table, written on the database thread and read by
     * the status item when the control panel is drawn.
     */
    private final AtomicInteger importedFiles = new AtomicInteger();
    /**
     * Maps a target storage UUID to the viewer holding it, so one storage has at most one editor;
     * openStorage enforces this, and clone and reset consult it before touching rows.
     */
    private final Map<UUID, UUID> activeEditors = new HashMap<>();
    /**
     * Per-viewer browser mode; absent means EDIT, and openBrowser stores EDIT on first use so the
     * mode survives page changes.
     */
    private final Map<UUID, BrowserMode> browserModes = new HashMap<>();
    /**
     * Per-viewer pending two-click confirmation for clone and reset actions.
     */
    private final Map<UUID, Confirmation> confirmations = new HashMap<>();
    /**
     * Viewers whose storage load is in flight; further openStorage calls from them are ignored
     * until the load's main-thread callback removes the entry.
     */
    private final Set<UUID> pendingStorageLoads = ConcurrentHashMap.newKeySet();
    /**
     * playerTargetKey tags browser heads with the target UUID and actionKey tags buttons with
     * their action string; the click handler reads these tags instead of display names.
     */
    private final NamespacedKey playerTargetKey, actionKey;
    /**
     * Reflected id field of the plugin's menu holder type, used to recognise the main panel;
     * readMenuId replaces it with the first working field it finds.
     */
    private Field menuIdField;
    private BukkitTask distanceTask;

    /**
     * Builds paths, keys and the executor, and fills in missing config keys; no database access
     * happens here, because register calls initializeDatabase once listeners are hooked.
     */
    private AdvancedEnderStorageService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "ender-storage.db");
        this.backupDirectory = new File(plugin.getDataFolder(), "ender-storage-backups");
        this.importDirectory = new File(plugin.getDataFolder(), "ender-storage-import");
        this.playerTargetKey = new NamespacedKey(plugin, "ender-storage-target");
        this.actionKey = new NamespacedKey(plugin, "panel-action");
        // A daemon thread does not keep the JVM alive on its own; shutdownInternal still waits up
        // to 8 seconds for queued work.
        this.databaseExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "OmniPanel-EnderStorage-Database");
            thread.setDaemon(true);
            return thread;
        });

        ModernComponentSupport.initialize(plugin);
        // Missing keys are written before any handler reads them; handlers still pass the same
        // defaults to getBoolean and getDouble in case a key is removed later.
        installConfigDefaults();
        resolveMenuIdentity();
    }

    /**
     * A second call or a null plugin returns without effect. The instance is published and
     * listeners are hooked before the database is ready, so an early open queues its load behind
     * the initialization task on the single executor.
     */
    public static synchronized void register(JavaPlugin plugin) {
        if (instance != null || plugin == null) return;
        AdvancedEnderStorageService service = new AdvancedEnderStorageService(plugin);
        instance = service;
        Bukkit.getPluginManager().registerEvents(service, plugin);
        service.initializeDatabase();
        // 20-tick delay and period, so the distance check runs on the main thread about once a
        // second.
        service.distanceTask = Bukkit.getScheduler().runTaskTimer(plugin, service::checkPhysicalDistances, 20L, 20L);
    }

    public static void openControlPanel(Player player) {
        AdvancedEnderStorageService service = instance;
        if (service != null) service.openControl(player);
        else if (player != null) player.sendMessage("§cAdvanced Ender Storage is not available.");
    }

    /**
     * The admin flag is true only when actor and target differ, so an actor opening their own
     * storage skips the manage-permission check in openStorage. Returns true once the request is
     * handed off, even if openStorage later refuses it or the load fails.
     */
    public static boolean openForAdmin(Player actor, Player target) {
        AdvancedEnderStorageService service = instance;
        if (service == null || actor == null || target == null) return false;
        service.openStorage(actor, target.getUniqueId(), target.getName(), null, !actor.getUniqueId().equals(target.getUniqueId()));
        return true;
    }

    /**
     * Only the plugin that registered the service can shut it down; instance is cleared after the
     * executor has drained or the wait has timed out.
     */
    public static synchronized void shutdown(JavaPlugin plugin) {
        AdvancedEnderStorageService service = instance;
        if (service == null || service.plugin != plugin) return;
        service.shutdownInternal();
        instance = null;
    }

    /**
     * Saves the config once, and only when at least one of the six keys was missing.
     */
    private void installConfigDefaults() {
        boolean changed = false;
        changed |= setDefault("ender-storage.enabled", true);
        changed |= setDefault("ender-storage.sync-vanilla-slots", true);
        changed |= setDefault("ender-storage.close-distance", 8.0D);
        changed |= setDefault("ender-storage.auto-import.enabled", true);
        changed |= setDefault("ender-storage.auto-import.scan-legacy-folder", true);
        changed |= setDefault("ender-storage.physical-chests", true);
        if (changed) plugin.saveConfig();
    }

    /**
     * Returns true only when it wrote the value, which lets the caller OR the results together to
     * decide whether to save.
     */
    private boolean setDefault(String path, Object value) {
        if (plugin.getConfig().contains(path)) return false;
        plugin.getConfig().set(path, value);
        return true;
    }

    /**
     * Runs on the database executor: it creates the data folder, enables WAL journaling with
     * NORMAL sync, creates both tables, then counts the import history and scans for importable
     * files. Any exception completes the future exceptionally and is logged once in whenComplete;
     * the service stays registered, and later operations then fail one by one.
     */
    private void initializeDatabase() {
        CompletableFuture.runAsync(() -> {
            File parent = databaseFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new StorageFailure("Could not create the OmniPanel data directory.");
            try (Connection connection = connect(); Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                // The composite key (uuid, slot) gives one row per slot. item may be NULL, which
                // saveRows writes for every empty slot so that all 54 rows exist after a save.
                statement.execute("CREATE TABLE IF NOT EXISTS echests (uuid TEXT NOT NULL, slot INTEGER NOT NULL, item BLOB, PRIMARY KEY (uuid, slot))");
                // Keyed by the SHA-256 fingerprint of a source file's bytes, so an identical file
                // is never imported twice, whatever its name or location.
                statement.execute("CREATE TABLE IF NOT EXISTS ender_storage_imports (fingerprint TEXT PRIMARY KEY, source_name TEXT NOT NULL, imported_rows INTEGER NOT NULL, imported_at TEXT NOT NULL)");
            } catch (SQLException exception) {
                throw new StorageFailure("Could not initialize ender-storage.db", exception);
            }
            // The count is refreshed before the scan so the status item reflects earlier imports
            // even when auto-import is disabled; the scan refreshes it again afterwards.
            refreshImportedFileCount();
            scanAndImportStorageFiles();
        }, databaseExecutor).whenComplete((ignored, failure) -> {
            if (failure != null) logFailure("Advanced Ender Storage initialization failed", failure);
            else plugin.getLogger().info("Advanced Ender Storage database is ready.");
        });
    }

    /**
     * Opens a fresh connection for each operation from the absolute database path; every caller
     * closes it with try-with-resources.
     */
    private Connection connect() throws SQLException { return DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath()); }

    /**
     * Runs on the database executor. Candidates come from the data folder, then the import folder,
     * then optionally a fixed-name folder beside the data folder; the LinkedHashSet drops
     * duplicate paths while keeping that order. Returns a zero summary when auto-import is
     * disabled.
     */
    private ImportSummary scanAndImportStorageFiles() {
        if (!plugin.getConfig().getBoolean("ender-storage.auto-import.enabled", true)) return new ImportSummary(0, 0);
        // A failure to create the folder only logs a warning; addDatabaseCandidates skips
        // directories that do not exist.
        if (!importDirectory.isDirectory() && !importDirectory.mkdirs()) plugin.getLogger().warning("Could not create " + importDirectory.getAbsolutePath());
        Set<File> candidates = new LinkedHashSet<>();
        addDatabaseCandidates(candidates, plugin.getDataFolder());
        addDatabaseCandidates(candidates, importDirectory);
        if (plugin.getConfig().getBoolean("ender-storage.auto-import.scan-legacy-folder", true)) {
            File legacy = new File(plugin.getDataFolder().getParentFile(), "LeastieEchest");
            addDatabaseCandidates(candidates, legacy);
        }
        int files = 0, rows = 0;
        for (File source : candidates) {
            // The live database is excluded by canonical path so it is never imported into itself;
            // files without the SQLite header are skipped before any hashing.
            if (!source.isFile() || sameFile(source, databaseFile) || !looksLikeSqlite(source)) continue;
            String fingerprint = fingerprint(source);
            // A null fingerprint means the file could not be read; it is skipped without being
            // recorded, so the next scan tries it again.
            if (fingerprint == null || wasImported(fingerprint)) continue;
            int imported = importCompatibleSqlite(source);
            // Recorded even when zero rows were imported, so an unchanged file without a
            // compatible table is not examined again. A StorageFailure thrown by the import
            // escapes the loop instead, leaves that file unrecorded and aborts the remaining
            // candidates.
            recordImport(fingerprint, source.getName(), imported);
            files++; rows += imported;
            plugin.getLogger().info("Imported " + imported + " Ender Storage rows from " + source.getAbsolutePath() + " without modifying the source file.");
        }
        refreshImportedFileCount();
        if (files > 0) plugin.getLogger().info("Ender Storage automatic import completed: " + files + " file(s), " + rows + " row(s).");
        return new ImportSummary(files, rows);
    }

    /**
     * Adds only regular, non-hidden files; listFiles returns null on an I/O error, which adds
     * nothing.
     */
    private void addDatabaseCandidates(Set<File> target, File directory) {
        if (directory == null || !directory.isDirectory()) return;
        File[] files = directory.listFiles(file -> file.isFile() && !file.isHidden());
        if (files != null) target.addAll(Arrays.asList(files));
    }

    /**
     * Compares the first 16 bytes with the SQLite header string, including its trailing NUL.
     * Shorter files and unreadable files return false.
     */
    private boolean looksLikeSqlite(File file) {
        try (InputStream input = Files.newInputStream(file.toPath())) {
            byte[] expected = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII), actual = input.readNBytes(expected.length);
            if (actual.length < expected.length) return false;
            for (int i = 0; i < expected.length; i++) if (actual[i] != expected[i]) return false;
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not inspect Ender Storage import file " + file.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Opens the source as a URI with mode=ro so the source file is only read. Each row is copied
     * only when its uuid parses, its slot lies in 0..53 and its item bytes are non-empty.
     */
    private int importCompatibleSqlite(File source) {
        String url = "jdbc:sqlite:" + source.toPath().toAbsolutePath().toUri() + "?mode=ro";
        try (Connection sourceConnection = DriverManager.getConnection(url)) {
            StorageTable table = findCompatibleStorageTable(sourceConnection);
            if (table == null) { plugin.getLogger().warning("Skipped " + source.getName() + ": no table with recognised UUID, slot and serialized-item columns was found."); return 0; }
            int imported = 0;
            String select = "SELECT " + quoteIdentifier(table.uuidColumn()) + ", " + quoteIdentifier(table.slotColumn()) + ", " + quoteIdentifier(table.itemColumn()) + " FROM " + quoteIdentifier(table.table());
            // Upsert rule: an existing (uuid, slot) row is replaced only when its item is NULL and
            // the incoming item is not. An imported item therefore fills an empty slot but never
            // overwrites a stored item; for example, a stored (u, 3, NULL) takes the source bytes,
            // while a stored (u, 3, Y) stays as it is.
            String insert = "INSERT INTO echests(uuid, slot, item) VALUES(?, ?, ?) ON CONFLICT(uuid, slot) DO UPDATE SET item=excluded.item WHERE echests.item IS NULL AND excluded.item IS NOT NULL";
            try (PreparedStatement statement = sourceConnection.prepareStatement(select); ResultSet rows = statement.executeQuery();
                    Connection target = connect(); PreparedStatement write = target.prepareStatement(insert)) {
                // Every accepted row goes into one batch inside a single transaction, committed
                // only after executeBatch returns.
                target.setAutoCommit(false);
                while (rows.next()) {
                    String uuid = rows.getString(1); int slot = rows.getInt(2); byte[] item = rows.getBytes(3);
                    // Rows whose uuid text does not parse are skipped; a null uuid also throws a
                    // RuntimeException from fromString and is skipped the same way.
                    try { UUID.fromString(uuid); } catch (RuntimeException ignored) { continue; }
                    if (slot < 0 || slot >= STORAGE_SIZE || item == null || item.length == 0) continue;
                    write.setString(1, uuid); write.setInt(2, slot); write.setBytes(3, item); write.addBatch();
                }
                // Counts batch entries that report a positive update count or SUCCESS_NO_INFO; the
                // total is returned and stored in the import history.
                for (int result : write.executeBatch()) if (result > 0 || result == PreparedStatement.SUCCESS_NO_INFO) imported++;
                target.commit();
            }
            return imported;
        } catch (SQLException exception) {
            throw new StorageFailure("Storage import failed for " + source.getName(), exception);
        }
    }

    /**
     * Walks user tables in name order and returns the first table that has all three roles among
     * its columns, matched case-insensitively. Each role keeps the first matching column, and the
     * else-if chain gives a column at most one role. For example, columns UUID, Slot and data
     * yield StorageTable(table, "UUID", "Slot", "data") with the original spelling kept for
     * quoting.
     */
    private StorageTable findCompatibleStorageTable(Connection connection) throws SQLException {
        try (Statement tables = connection.createStatement(); ResultSet tableRows = tables.executeQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name")) {
            while (tableRows.next()) {
                String table = tableRows.getString(1); if (table == null || table.startsWith("sqlite_")) continue;
                String uuid = null, slot = null, item = null, safeTable = table.replace("'", "''");
                try (Statement columns = connection.createStatement(); ResultSet columnRows = columns.executeQuery("PRAGMA table_info('" + safeTable + "')")) {
                    while (columnRows.next()) {
                        String name = columnRows.getString("name"), key = name == null ? "" : name.toLowerCase(Locale.ROOT);
                        if (uuid == null && Set.of("uuid", "player_uuid", "owner_uuid").contains(key)) uuid = name;
                        else if (slot == null && Set.of("slot", "slot_index", "position").contains(key)) slot = name;
                        else if (item == null && Set.of("item", "item_data", "item_blob", "serialized_item", "data").contains(key)) item = name;
                    }
                }
                if (uuid != null && slot != null && item != null) return new StorageTable(table, uuid, slot, item);
            }
        }
        return null;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded ones, so my"tab becomes "my""tab".
     */
    private String quoteIdentifier(String name) { return "\"" + name.replace("\"", "\"\"") + "\""; }

    private boolean wasImported(String fingerprint) {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM ender_storage_imports WHERE fingerprint=?")) {
            statement.setString(1, fingerprint);
            try (ResultSet rows = statement.executeQuery()) { return rows.next(); }
        } catch (SQLException exception) { throw new StorageFailure("Could not check storage import history", exception); }
    }

    /**
     * INSERT OR REPLACE keeps one history row per fingerprint; imported_at is the local date-time
     * in ISO text form.
     */
    private void recordImport(String fingerprint, String name, int rows) {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO ender_storage_imports(fingerprint, source_name, imported_rows, imported_at) VALUES(?, ?, ?, ?)")) {
            statement.setString(1, fingerprint); statement.setString(2, name); statement.setInt(3, rows); statement.setString(4, LocalDateTime.now().toString()); statement.executeUpdate();
        } catch (SQLException exception) { throw new StorageFailure("Could not record storage import", exception); }
    }

    /**
     * Streams the whole file through SHA-256 in 8 KiB chunks and returns 64 lowercase hex
     * characters. An I/O error or a missing algorithm logs a warning and returns null.
     */
    private String fingerprint(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file.toPath())) { byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read); }
            StringBuilder result = new StringBuilder();
            // %02x on a Byte prints its unsigned value, so -1 becomes "ff" and 10 becomes "0a".
            for (byte b : digest.digest()) result.append(String.format("%02x", b));
            return result.toString();
        } catch (IOException | NoSuchAlgorithmException exception) {
            plugin.getLogger().warning("Could not fingerprint " + file.getName() + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Canonical paths resolve relative segments and links; if resolving fails, it falls back to
     * comparing absolute path strings.
     */
    private boolean sameFile(File first, File second) {
        try { return first.getCanonicalFile().equals(second.getCanonicalFile()); }
        catch (IOException ignored) { return first.getAbsolutePath().equals(second.getAbsolutePath()); }
    }

    private int importedFileCount() { return importedFiles.get(); }

    /**
     * Runs on the database executor; an empty result sets the count to 0, and SQL errors surface
     * as StorageFailure.
     */
    private void refreshImportedFileCount() {
        try (Connection connection = connect(); Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM ender_storage_imports")) {
            importedFiles.set(rows.next() ? rows.getInt(1) : 0);
        } catch (SQLException exception) { throw new StorageFailure("Could not read Ender Storage import history", exception); }
    }

    /**
     * Returns without effect when auto-import is disabled or a scan is already queued. The result
     * is reported on the main thread: a player who went offline only sees failures logged. An
     * online player is told about failures, about imports (and the panel is redrawn), and, for
     * explicit requests, that nothing new was found.
     */
    private void requestImportScan(Player player, boolean explicit) {
        if (!plugin.getConfig().getBoolean("ender-storage.auto-import.enabled", true) || !importScanRunning.compareAndSet(false, true)) return;
        if (explicit && player != null) player.sendMessage("§7Scanning OmniPanel and legacy storage folders...");
        CompletableFuture.supplyAsync(this::scanAndImportStorageFiles, databaseExecutor).whenComplete((summary, failure) -> {
            // The flag is cleared before feedback is scheduled, so a new scan can be requested
            // even before the message appears.
            importScanRunning.set(false);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player == null || !player.isOnline()) { if (failure != null) logFailure("Ender Storage automatic import scan failed", failure); return; }
                if (failure != null) { player.sendMessage("§cStorage import scan failed. Check the console."); logFailure("Ender Storage import rescan failed", failure); }
                else if (summary.files() > 0) { player.sendMessage("§aImported §f" + summary.rows() + " §aEnder Storage row(s) from §f" + summary.files() + " §arecognised database file(s)."); renderControl(player); }
                else if (explicit) { player.sendMessage("§aStorage import scan complete. No new compatible files were found."); renderControl(player); }
            });
        });
    }

    private void rescanImports(Player player) { requestImportScan(player, true); }

    /**
     * MONITOR priority and skipping cancelled opens means only inventories that really open are
     * touched. The button is placed now and again one tick later, if the same inventory is still
     * on top, so it is restored if slot 45 was rewritten after the open event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        Inventory inventory = event.getInventory();
        // Only the main menu qualifies, and only when it has more than 45 slots, so slot 45
        // exists; the viewer must also hold manage permission.
        if (!"main".equals(readMenuId(inventory)) || inventory.getSize() <= 45 || !canManage(player)) return;
        installMainPanelButton(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> { if (player.isOnline() && player.getOpenInventory().getTopInventory() == inventory) installMainPanelButton(inventory); });
    }

    private void installMainPanelButton(Inventory inventory) {
        inventory.setItem(45, actionItem(Material.ENDER_CHEST, "§5Advanced Ender Storage", List.of("§754-slot persistent player storage.", "§7Inspect, clone, reset and back up", "§7storage through one secure panel."), "open-ender-storage"));
    }

    /**
     * Right-clicking an ender chest with use permission cancels the vanilla behaviour and opens
     * the player's own storage, anchored at the chest. Players without the permission, or servers
     * with the feature off, keep vanilla behaviour because the event is left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPhysicalEnderChest(PlayerInteractEvent event) {
        if (!plugin.getConfig().getBoolean("ender-storage.enabled", true) || !plugin.getConfig().getBoolean("ender-storage.physical-chests", true)) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock(); if (block == null || block.getType() != Material.ENDER_CHEST) return;
        Player player = event.getPlayer(); if (!player.hasPermission("omnipanel.enderstorage.use")) return;
        event.setCancelled(true); openStorage(player, player.getUniqueId(), player.getName(), block.getLocation(), false);
    }

    /**
     * Queues a silent import scan and draws the panel at once, so the status item shows the count
     * as it stood before that scan.
     */
    private void openControl(Player player) {
        if (!canManage(player)) { player.sendMessage("§cYou do not have permission to manage Ender Storage."); return; }
        requestImportScan(player, false);
        renderControl(player);
    }

    /**
     * Rechecks online state and permission because scan callbacks also call it later. Every slot
     * gets a pane first, then buttons go in slots 10, 12, 14, 16, 18 and 22; the status item
     * carries no action, so clicking it does nothing.
     */
    private void renderControl(Player player) {
        if (player == null || !player.isOnline() || !canManage(player)) return;
        ControlHolder holder = new ControlHolder();
        Inventory inventory = ModernComponentSupport.createInventory(holder, 27, "§8OmniPanel §7• §5Ender Storage");
        holder.bind(inventory); fill(inventory, Material.PURPLE_STAINED_GLASS_PANE);
        inventory.setItem(10, actionItem(Material.ENDER_CHEST, "§dOpen Your 54-Slot Storage", List.of("§7Uses the same persistent backend as", "§7physical Ender Chests."), "storage-open-self"));
        inventory.setItem(12, actionItem(Material.PLAYER_HEAD, "§bPlayer Storage Browser", List.of("§7Inspect or edit online player storage.", "§7Includes clone and reset modes."), "storage-browser"));
        inventory.setItem(14, actionItem(Material.WRITABLE_BOOK, "§aCreate Database Backup", List.of("§7Creates a timestamped copy after", "§7queued saves have completed."), "storage-backup"));
        // The editor count is the number of storages currently claimed, including ones still
        // loading.
        inventory.setItem(16, named(Material.COMPARATOR, "§eStorage Status", List.of("§7Database: §f" + databaseFile.getName(), "§7Active editors: §f" + activeEditors.size(), "§7Imported files: §f" + importedFileCount())));
        inventory.setItem(18, actionItem(Material.HOPPER, "§bRescan Import Files", List.of("§7Copy a SQLite storage file into", "§fplugins/OmniPanel/ §7or its import folder.", "§7Compatible uuid/slot/item tables are detected", "§7automatically and the source file is untouched."), "storage-rescan"));
        inventory.setItem(22, actionItem(Material.OAK_DOOR, "§7Back to OmniPanel", List.of("§7Return to the main control panel."), "storage-back"));
        player.openInventory(inventory);
    }

    private void openBrowser(Player player) { openBrowser(player, 0); }
    /**
     * Shows online players sorted case-insensitively, 45 per page. There is always at least one
     * page, and the requested page is clamped into range. For example, 100 players give
     * (100+44)/45 = 3 pages; a request for page 5 becomes page index 2, which shows players 90..99
     * in slots 0..9, with panes in slots 10..44.
     */
    private void openBrowser(Player player, int requestedPage) {
        if (!canManage(player)) { player.sendMessage("§cYou no longer have Ender Storage management permission."); return; }
        BrowserMode mode = browserModes.computeIfAbsent(player.getUniqueId(), ignored -> BrowserMode.EDIT);
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        online.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
        int pageSize = 45, pageCount = Math.max(1, (online.size() + pageSize - 1) / pageSize), page = Math.max(0, Math.min(requestedPage, pageCount - 1));
        BrowserHolder holder = new BrowserHolder(page);
        Inventory inventory = ModernComponentSupport.createInventory(holder, 54, "§8OmniPanel §7• §5Storage Browser §8[§f" + (page + 1) + "§8/§f" + pageCount + "§8]");
        holder.bind(inventory);
        int start = page * pageSize, end = Math.min(online.size(), start + pageSize);
        for (int index = start; index < end; index++) {
            Player target = online.get(index);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            // The target UUID is stored in the head's persistent data; the click handler reads it
            // back from there rather than from the display name.
            if (head.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwningPlayer(target);
                ModernComponentSupport.apply(meta, "§b" + target.getName(), List.of("§7Mode: §f" + mode.label, mode == BrowserMode.EDIT ? "§eClick to inspect and edit." : "§eClick twice to confirm this action."));
                meta.getPersistentDataContainer().set(playerTargetKey, PersistentDataType.STRING, target.getUniqueId().toString());
                head.setItemMeta(meta);
            }
            inventory.setItem(index - start, head);
        }
        // Fills only the still-empty slots among 0..44, leaving the heads in place.
        fillEmpty(inventory, 0, 45, Material.BLACK_STAINED_GLASS_PANE);
        inventory.setItem(45, actionItem(Material.CHEST, "§dMode: §f" + mode.label, List.of("§7Click to cycle:", "§fEdit §7→ §fClone to Yourself §7→ §fReset"), "browser-mode"));
        // Navigation items carry an action only when the neighbouring page exists; otherwise they
        // are gray dye with no action, so clicking them does nothing.
        inventory.setItem(46, page > 0 ? actionItem(Material.BOOK, "§bPrevious Page", List.of("§7Open page §f" + page + "§7."), "browser-previous") : named(Material.GRAY_DYE, "§8No Previous Page", List.of("§7You are on the first page.")));
        inventory.setItem(47, named(Material.WRITABLE_BOOK, "§ePage §f" + (page + 1) + " §7of §f" + pageCount, List.of("§7Online players: §f" + online.size(), "§7Up to 45 players are shown per page.")));
        inventory.setItem(48, page + 1 < pageCount ? actionItem(Material.BOOK, "§bNext Page", List.of("§7Open page §f" + (page + 2) + "§7."), "browser-next") : named(Material.GRAY_DYE, "§8No Next Page", List.of("§7You are on the final page.")));
        inventory.setItem(49, actionItem(Material.OAK_DOOR, "§7Back to Storage Controls", List.of("§7Return to the Ender Storage control centre."), "browser-back"));
        inventory.setItem(50, actionItem(Material.CHEST, "§aCreate Backup", List.of("§7Create a checkpointed database backup."), "browser-backup"));
        inventory.setItem(53, actionItem(Material.BARRIER, "§cClose", List.of("§7Close the storage browser."), "browser-close"));
        player.openInventory(inventory);
    }

    /**
     * The checks run in order: service availability, manage permission for admin views, self-only
     * for non-admin views, an existing view of the same target, a load already in flight, and
     * another editor's claim. The claim is taken before the asynchronous load, so a second editor
     * is refused while rows are still loading.
     */
    private void openStorage(Player viewer, UUID targetId, String targetName, Location anchor, boolean admin) {
        if (shuttingDown.get() || !plugin.getConfig().getBoolean("ender-storage.enabled", true)) { viewer.sendMessage("§cEnder Storage is currently unavailable."); return; }
        if (admin && !canManage(viewer)) { viewer.sendMessage("§cYou do not have permission to inspect another player's Ender Storage."); return; }
        if (!admin && !viewer.getUniqueId().equals(targetId)) { viewer.sendMessage("§cInvalid Ender Storage target."); return; }
        // Re-opening the storage already on screen is a silent no-op and does not touch
        // pendingStorageLoads.
        if (viewer.getOpenInventory().getTopInventory().getHolder() instanceof StorageHolder current && current.targetId.equals(targetId)) return;
        // add returns false while this viewer already has a load in flight, so repeated clicks are
        // ignored.
        UUID viewerId = viewer.getUniqueId(); if (!pendingStorageLoads.add(viewerId)) return;
        // A claim held by the same viewer is accepted; one held by another viewer releases the
        // pending flag and refuses.
        UUID owner = activeEditors.get(targetId); if (owner != null && !owner.equals(viewerId)) { pendingStorageLoads.remove(viewerId); viewer.sendMessage("§cThat Ender Storage is already open by another editor."); return; }
        // The vanilla seed is copied on the main thread before the load goes to the database
        // thread; it is null when the target is offline.
        activeEditors.put(targetId, viewerId); ItemStack[] seed = vanillaSeed(targetId);
        loadRows(targetId).whenComplete((loaded, failure) -> Bukkit.getScheduler().runTask(plugin, () -> {
            pendingStorageLoads.remove(viewerId);
            // The two-argument remove releases the claim only while it still belongs to this
            // viewer, so it cannot free a claim someone else now holds.
            if (!viewer.isOnline()) { activeEditors.remove(targetId, viewerId); return; }
            if (failure != null) { activeEditors.remove(targetId, viewerId); viewer.sendMessage("§cCould not load Ender Storage. Check the console for details."); logFailure("Could not load Ender Storage for " + targetId, failure); return; }
            ItemStack[] contents = deserializeRows(loaded.rows);
            // Seeding happens only when the database holds no rows at all for the target. The
            // first 27 slots then come from copies of the online target's vanilla ender chest.
            if (!loaded.hadRows && seed != null) for (int slot = 0; slot < Math.min(27, seed.length); slot++) contents[slot] = cloneItem(seed[slot]);
            StorageHolder newHolder = new StorageHolder(targetId, viewerId, targetName, anchor, admin);
            Inventory inventory = ModernComponentSupport.createInventory(newHolder, STORAGE_SIZE, "§8Ender Storage §7• §5" + trim(targetName, 22));
            newHolder.bind(inventory); inventory.setContents(contents); viewer.openInventory(inventory);
            // The freshly seeded contents are saved right away without failure messages, so the
            // next open finds rows and does not reseed.
            if (!loaded.hadRows) queueSave(targetId, contents, false);
        }));
    }

    /**
     * Returns a 54-element array indexed by slot and ignores out-of-range slots. hadRows is true
     * when any in-range row exists, even one with a NULL item; since saveRows writes all 54 slots,
     * a saved but empty storage still counts as having rows and is not reseeded.
     */
    private CompletableFuture<LoadedRows> loadRows(UUID targetId) {
        return CompletableFuture.supplyAsync(() -> {
            byte[][] rows = new byte[STORAGE_SIZE][]; boolean hasRows = false;
            try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement("SELECT slot, item FROM echests WHERE uuid=?")) {
                statement.setString(1, targetId.toString());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) { int slot = result.getInt(1); if (slot >= 0 && slot < STORAGE_SIZE) { rows[slot] = result.getBytes(2); hasRows = true; } }
                }
                return new LoadedRows(rows, hasRows);
            } catch (SQLException exception) { throw new StorageFailure("Database load failed", exception); }
        }, databaseExecutor);
    }

    /**
     * Serializes on the calling thread and hands only byte arrays to the executor. The editor is
     * looked up now because onClose releases the claim right after queueing; with notify set, a
     * failed save messages that editor on the main thread if they are online.
     */
    private void queueSave(UUID targetId, ItemStack[] contents, boolean notify) {
        byte[][] rows = serializeRows(contents); UUID editor = activeEditors.get(targetId);
        CompletableFuture.runAsync(() -> saveRows(targetId, rows), databaseExecutor).whenComplete((done, failure) -> {
            if (failure == null) return;
            logFailure("Could not save Ender Storage for " + targetId, failure);
            if (notify) { Player player = editor == null ? null : Bukkit.getPlayer(editor); if (player != null) Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage("§cEnder Storage save failed. Check the console.")); }
        });
    }

    /**
     * Replaces all of a player's rows in one transaction: it deletes every row for the uuid, then
     * inserts 54 rows with a NULL blob for each empty slot.
     */
    private void saveRows(UUID targetId, byte[][] rows) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM echests WHERE uuid=?")) { delete.setString(1, targetId.toString()); delete.executeUpdate(); }
            try (PreparedStatement write = connection.prepareStatement("INSERT INTO echests(uuid, slot, item) VALUES(?, ?, ?)")) {
                for (int slot = 0; slot < STORAGE_SIZE; slot++) {
                    write.setString(1, targetId.toString()); write.setInt(2, slot);
                    if (rows[slot] == null) write.setNull(3, java.sql.Types.BLOB); else write.setBytes(3, rows[slot]);
                    write.addBatch();
                }
                write.executeBatch();
            }
            connection.commit();
        } catch (SQLException exception) { throw new StorageFailure("Database save failed", exception); }
    }

    /**
     * HIGHEST priority with ignoreCancelled=false means it also sees clicks that were already
     * cancelled. It routes by the holder of the top inventory. In other plugins' inventories, only
     * a top-inventory click on an item tagged open-ender-storage is taken over, which is the
     * injected main-panel button.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onMenuClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory(); InventoryHolder holder = top.getHolder();
        if (!(holder instanceof ControlHolder || holder instanceof BrowserHolder || holder instanceof StorageHolder)) {
            if (event.getWhoClicked() instanceof Player player && event.getClickedInventory() == top && "open-ender-storage".equals(readAction(event.getCurrentItem()))) { event.setCancelled(true); openControl(player); }
            return;
        }
        if (holder instanceof ControlHolder) {
            // Every click while the panel is open is cancelled, including clicks in the player's
            // own inventory, but actions run only for clicks in the top inventory.
            event.setCancelled(true); if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != top) return;
            String action = readAction(event.getCurrentItem()); if (action == null) return;
            switch (action) {
                case "storage-open-self" -> openStorage(player, player.getUniqueId(), player.getName(), null, false);
                case "storage-browser" -> openBrowser(player);
                case "storage-backup" -> createBackup(player);
                case "storage-rescan" -> rescanImports(player);
                // Returns to the main menu by running the panel command as the player.
                case "storage-back" -> player.performCommand("panel");
                default -> {}
            }
            return;
        }
        if (holder instanceof BrowserHolder browser) {
            event.setCancelled(true); if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != top) return;
            ItemStack item = event.getCurrentItem(); String action = readAction(item);
            if (action != null) {
                switch (action) {
                    // Cycles EDIT, CLONE_TO_SELF, RESET and back, and drops any pending
                    // confirmation so a first click armed in one mode cannot be completed in
                    // another.
                    case "browser-mode" -> { BrowserMode next = browserModes.getOrDefault(player.getUniqueId(), BrowserMode.EDIT).next(); browserModes.put(player.getUniqueId(), next); confirmations.remove(player.getUniqueId()); openBrowser(player, browser.page); }
                    case "browser-previous" -> openBrowser(player, browser.page - 1);
                    case "browser-next" -> openBrowser(player, browser.page + 1);
                    case "browser-back" -> openControl(player);
                    case "browser-backup" -> createBackup(player);
                    case "browser-close" -> player.closeInventory();
                    default -> {}
                }
                return;
            }
            // Untagged items such as filler panes fall through without effect.
            if (item == null || !item.hasItemMeta()) return;
            String rawTarget = item.getItemMeta().getPersistentDataContainer().get(playerTargetKey, PersistentDataType.STRING);
            if (rawTarget == null) return;
            // A malformed UUID string throws IllegalArgumentException and is reported to the
            // player.
            try { handleBrowserTarget(player, UUID.fromString(rawTarget)); }
            catch (IllegalArgumentException ignored) { player.sendMessage("§cThat player target is invalid."); }
            return;
        }
        // Storage clicks are allowed by default, so items move normally. They are cancelled, and
        // the view closed, when the clicker is not the bound viewer or an admin view has lost
        // manage permission; creative and middle clicks, which can create stacks instead of moving
        // them, are always cancelled.
        StorageHolder storageHolder = (StorageHolder) holder;
        if (!(event.getWhoClicked() instanceof Player player)) { event.setCancelled(true); return; }
        if (!storageHolder.viewerId.equals(player.getUniqueId()) || (storageHolder.administrative && !canManage(player))) { event.setCancelled(true); player.closeInventory(); player.sendMessage("§cYou are no longer authorised to edit this storage."); return; }
        if (event.getClick() == ClickType.CREATIVE || event.getClick() == ClickType.MIDDLE) event.setCancelled(true);
    }

    /**
     * Drags are always cancelled in the panel and the browser. In a storage view they are
     * cancelled only for someone other than the bound viewer, or when an admin view has lost
     * permission.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onMenuDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof ControlHolder || holder instanceof BrowserHolder) { event.setCancelled(true); return; }
        if (holder instanceof StorageHolder storage && (!(event.getWhoClicked() instanceof Player player) || !storage.viewerId.equals(player.getUniqueId()) || (storage.administrative && !canManage(player)))) event.setCancelled(true);
    }

    /**
     * Rechecks permission, then names the target from the offline player record, falling back to
     * the first 8 characters of the UUID. EDIT opens the storage directly as an admin view. Clone
     * and reset need two clicks on the same target in the same mode within 10 seconds: a click at
     * t=0 stores expiresAt=10000, a second at t=6000 runs the action, and one at t=12000 finds it
     * expired and arms a new window.
     */
    private void handleBrowserTarget(Player viewer, UUID targetId) {
        if (!canManage(viewer)) { viewer.closeInventory(); viewer.sendMessage("§cYour Ender Storage management permission was removed."); return; }
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetId); String name = target.getName() == null ? targetId.toString().substring(0, 8) : target.getName(); BrowserMode mode = browserModes.getOrDefault(viewer.getUniqueId(), BrowserMode.EDIT);
        if (mode == BrowserMode.EDIT) { openStorage(viewer, targetId, name, null, true); return; }
        Confirmation pending = confirmations.get(viewer.getUniqueId()); long now = System.currentTimeMillis();
        if (pending == null || pending.expiresAt < now || pending.mode != mode || !pending.targetId.equals(targetId)) { confirmations.put(viewer.getUniqueId(), new Confirmation(mode, targetId, now + 10_000L)); viewer.sendMessage("§eClick §f" + name + " §eagain within 10 seconds to confirm §f" + mode.label + "§e."); return; }
        confirmations.remove(viewer.getUniqueId()); if (mode == BrowserMode.RESET) resetStorage(viewer, targetId, name); else if (mode == BrowserMode.CLONE_TO_SELF) cloneStorage(viewer, targetId, name);
    }

    /**
     * Refused while the viewer's own storage is claimed (open or still loading), because that
     * view's close would save over the copy. Otherwise it loads the source, saves the contents
     * under the viewer's id with failure messages on, and mirrors them to the viewer's vanilla
     * chest. A source with no rows yields 54 empty slots and so empties the viewer's storage.
     */
    private void cloneStorage(Player viewer, UUID sourceId, String sourceName) {
        if (activeEditors.containsKey(viewer.getUniqueId())) { viewer.sendMessage("§cClose your currently open Ender Storage before cloning."); return; }
        loadRows(sourceId).whenComplete((loaded, failure) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (failure != null) { viewer.sendMessage("§cCould not clone that storage."); logFailure("Storage clone load failed for " + sourceId, failure); return; }
            ItemStack[] contents = deserializeRows(loaded.rows); queueSave(viewer.getUniqueId(), contents, true); syncVanilla(viewer.getUniqueId(), contents);
            viewer.sendMessage("§aCloned §f" + sourceName + "'s §aEnder Storage into your storage."); openBrowser(viewer);
        }));
    }

    /**
     * Refused while the target's storage is claimed. It deletes every row for the target on the
     * database thread, then, on the main thread, empties the online target's vanilla ender chest
     * when syncing is on. With no rows left, the next open reseeds from that vanilla chest.
     */
    private void resetStorage(Player viewer, UUID targetId, String targetName) {
        if (activeEditors.containsKey(targetId)) { viewer.sendMessage("§cClose that player's open Ender Storage before resetting it."); return; }
        CompletableFuture.runAsync(() -> { try(Connection connection=connect(); PreparedStatement s=connection.prepareStatement("DELETE FROM echests WHERE uuid=?")){s.setString(1,targetId.toString());s.executeUpdate();} catch(SQLException e){throw new StorageFailure("Database reset failed",e);} }, databaseExecutor).whenComplete((done,failure)->Bukkit.getScheduler().runTask(plugin,()->{ if(failure!=null){viewer.sendMessage("§cCould not reset that storage.");logFailure("Storage reset failed for "+targetId,failure);return;} syncVanilla(targetId,new ItemStack[STORAGE_SIZE]); viewer.sendMessage("§aReset §f"+targetName+"'s §aEnder Storage."); openBrowser(viewer); }));
    }

    /**
     * Needs backup or admin permission. On the database executor it creates the folder, runs a
     * FULL WAL checkpoint so the main file holds the committed data, then copies it to a file
     * named with a yyyy-MM-dd_HH-mm-ss stamp. Saves queued earlier are written first because the
     * executor is single-threaded, and a second backup within the same second fails because the
     * copy does not replace an existing file.
     */
    private void createBackup(Player player) {
        if (!player.hasPermission("omnipanel.enderstorage.backup") && !player.hasPermission("omnipanel.admin")) { player.sendMessage("§cYou do not have permission to create Ender Storage backups."); return; }
        player.sendMessage("§7Queuing an Ender Storage database backup...");
        CompletableFuture.supplyAsync(() -> { if(!backupDirectory.isDirectory() && !backupDirectory.mkdirs()) throw new StorageFailure("Could not create the backup directory."); String stamp=DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(LocalDateTime.now()); File target=new File(backupDirectory,"ender-storage-"+stamp+".db"); try(Connection connection=connect(); Statement statement=connection.createStatement()){statement.execute("PRAGMA wal_checkpoint(FULL)");} catch(SQLException e){throw new StorageFailure("Database checkpoint before backup failed",e);} try{Files.copy(databaseFile.toPath(),target.toPath(),StandardCopyOption.COPY_ATTRIBUTES);return target;}catch(IOException e){throw new StorageFailure("Database backup failed",e);} }, databaseExecutor).whenComplete((target,failure)->Bukkit.getScheduler().runTask(plugin,()->{ if(failure!=null){player.sendMessage("§cEnder Storage backup failed. Check the console.");logFailure("Ender Storage backup failed",failure);return;} player.sendMessage("§aCreated backup: §f"+target.getName()); }));
    }

    /**
     * MONITOR priority with ignoreCancelled=false. The contents are cloned at close time, and the
     * save is queued before the claim is released so queueSave still sees the editor to notify;
     * the same snapshot is then mirrored to the vanilla chest.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory(); if (!(inventory.getHolder() instanceof StorageHolder holder)) return;
        ItemStack[] contents = cloneContents(inventory.getContents()); queueSave(holder.targetId, contents, true); activeEditors.remove(holder.targetId, holder.viewerId); syncVanilla(holder.targetId, contents);
    }

    /**
     * Clears the quitting player's in-flight load flag, every claim they hold as editor, their
     * browser mode and their pending confirmation.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { UUID player=event.getPlayer().getUniqueId(); pendingStorageLoads.remove(player); activeEditors.entrySet().removeIf(e->e.getValue().equals(player)); browserModes.remove(player); confirmations.remove(player); }

    /**
     * Cancelled breaks are ignored, so views stay open. Otherwise every view anchored at that
     * exact block is closed, and each close runs onClose, which saves.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnderChestBreak(BlockBreakEvent event) {
        if(event.getBlock().getType()!=Material.ENDER_CHEST) return; Location location=event.getBlock().getLocation();
        for(Player player:Bukkit.getOnlinePlayers()) if(player.getOpenInventory().getTopInventory().getHolder() instanceof StorageHolder holder && sameBlock(holder.anchor,location)) { player.closeInventory(); player.sendMessage("§7Ender Storage closed because its chest was broken."); }
    }

    /**
     * Ties teardown to this plugin's own disable event.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void onPluginDisable(PluginDisableEvent event) { if(event.getPlugin()==plugin) shutdown(plugin); }

    /**
     * Only anchored views, which physical chests create, are checked; the configured distance is
     * raised to at least 2 blocks. Squared distances are compared: with 8 the limit is 64, so a
     * player 9 blocks away (81) has the view closed. A world mismatch also closes it.
     */
    private void checkPhysicalDistances() {
        double close=Math.max(2.0D,plugin.getConfig().getDouble("ender-storage.close-distance",8.0D)), squared=close*close;
        for(Player player:Bukkit.getOnlinePlayers()) if(player.getOpenInventory().getTopInventory().getHolder() instanceof StorageHolder holder && holder.anchor!=null){Location location=player.getLocation(); if(location.getWorld()!=holder.anchor.getWorld()||location.distanceSquared(holder.anchor)>squared){player.closeInventory();player.sendMessage("§7Ender Storage closed because you moved away from the chest.");}}
    }

    /**
     * Does nothing when syncing is off or the target is offline. Otherwise it replaces the whole
     * vanilla ender chest with copies of the first 27 storage slots, or fewer if the vanilla chest
     * is smaller, and leaves the remaining vanilla slots empty.
     */
    private void syncVanilla(UUID targetId, ItemStack[] contents) { if(!plugin.getConfig().getBoolean("ender-storage.sync-vanilla-slots",true)) return; Player target=Bukkit.getPlayer(targetId); if(target==null)return; ItemStack[] vanilla=new ItemStack[target.getEnderChest().getSize()]; for(int i=0;i<Math.min(vanilla.length,Math.min(27,contents.length));i++) vanilla[i]=cloneItem(contents[i]); target.getEnderChest().setContents(vanilla); }
    private ItemStack[] vanillaSeed(UUID targetId){Player target=Bukkit.getPlayer(targetId);return target==null?null:cloneContents(target.getEnderChest().getContents());}
    /**
     * Always returns 54 entries. Null or air items stay null; an item that fails to serialize logs
     * a warning and is left null, so that slot is saved as empty.
     */
    private byte[][] serializeRows(ItemStack[] contents){byte[][] rows=new byte[STORAGE_SIZE][];for(int i=0;i<STORAGE_SIZE;i++){ItemStack item=i<contents.length?contents[i]:null;if(item==null||item.getType().isAir())continue;try{rows[i]=item.serializeAsBytes();}catch(RuntimeException e){plugin.getLogger().warning("Could not serialize Ender Storage slot "+i+": "+e.getMessage());}}return rows;}
    /**
     * Tries the serializeAsBytes format first. If that throws, it reads the bytes as a
     * Java-serialized object through BukkitObjectInputStream, as imported rows may be stored that
     * way; a slot that fails both stays empty with a warning.
     */
    private ItemStack[] deserializeRows(byte[][] rows){ItemStack[] items=new ItemStack[STORAGE_SIZE];for(int i=0;i<Math.min(rows.length,STORAGE_SIZE);i++){byte[] bytes=rows[i];if(bytes==null||bytes.length==0)continue;try{items[i]=ItemStack.deserializeBytes(bytes);}catch(RuntimeException ignored){try(BukkitObjectInputStream in=new BukkitObjectInputStream(new ByteArrayInputStream(bytes))){Object object=in.readObject();if(object instanceof ItemStack stack)items[i]=stack;}catch(IOException|ClassNotFoundException legacy){plugin.getLogger().warning("Could not deserialize migrated Ender Storage slot "+i+": "+legacy.getMessage());}}}return items;}
    /**
     * Copies element by element with cloneItem, keeping nulls, so later changes to the source
     * inventory do not reach the snapshot.
     */
    private ItemStack[] cloneContents(ItemStack[] values){ItemStack[] copy=new ItemStack[values.length];for(int i=0;i<values.length;i++)copy[i]=cloneItem(values[i]);return copy;}
    private ItemStack cloneItem(ItemStack item){return item==null?null:item.clone();}
    /**
     * Manage rights come from either the storage manage permission or the general admin
     * permission; a null player never qualifies.
     */
    private boolean canManage(Player player){return player!=null&&(player.hasPermission("omnipanel.enderstorage.manage")||player.hasPermission("omnipanel.admin"));}

    /**
     * Looks among the plugin class's nested classes for one named MenuHolder and caches its id
     * field. It stops at the first such class, and only warns when that class has no id field.
     */
    private void resolveMenuIdentity(){for(Class<?> holder:plugin.getClass().getDeclaredClasses()){if(!holder.getSimpleName().equals("MenuHolder"))continue;try{menuIdField=holder.getDeclaredField("id");menuIdField.setAccessible(true);}catch(NoSuchFieldException exception){plugin.getLogger().warning("The latest OmniPanel MenuHolder has no id field; Ender Storage panel injection is unavailable.");}return;}}

    /**
     * Uses the cached field when the holder is an instance of its declaring class. Otherwise it
     * walks the holder's class hierarchy for any declared id field with a non-null value and
     * caches the one it finds. Returns null for a missing holder, a missing field or a reflection
     * failure, and the last of these also logs a warning.
     */
    private String readMenuId(Inventory inventory){InventoryHolder holder=inventory==null?null:inventory.getHolder();if(holder==null)return null;try{if(menuIdField!=null&&menuIdField.getDeclaringClass().isInstance(holder)){Object value=menuIdField.get(holder);return value==null?null:value.toString();}for(Class<?> type=holder.getClass();type!=null;type=type.getSuperclass()){try{Field field=type.getDeclaredField("id");field.setAccessible(true);Object value=field.get(holder);if(value!=null){menuIdField=field;return value.toString();}}catch(NoSuchFieldException ignored){}}}catch(IllegalAccessException|RuntimeException exception){plugin.getLogger().warning("Could not read an OmniPanel menu identity: "+exception.getMessage());}return null;}
    /**
     * Builds a named item and stamps the action string under actionKey; readAction reads it back
     * in the click handler.
     */
    private ItemStack actionItem(Material material,String name,List<String> lore,String action){ItemStack item=named(material,name,lore);ItemMeta meta=item.getItemMeta();if(meta!=null){meta.getPersistentDataContainer().set(actionKey,PersistentDataType.STRING,action);item.setItemMeta(meta);}return item;}
    private String readAction(ItemStack item){if(item==null||!item.hasItemMeta())return null;return item.getItemMeta().getPersistentDataContainer().get(actionKey,PersistentDataType.STRING);}
    /**
     * Hides all item flags so the tooltip shows only the name and lore.
     */
    private ItemStack named(Material material,String name,List<String> lore){ItemStack item=new ItemStack(material);ItemMeta meta=item.getItemMeta();if(meta!=null){ModernComponentSupport.apply(meta,name,lore);meta.addItemFlags(ItemFlag.values());item.setItemMeta(meta);}return item;}
    private void fill(Inventory inventory,Material material){ItemStack pane=named(material," ",List.of());for(int slot=0;slot<inventory.getSize();slot++)inventory.setItem(slot,pane);}
    /**
     * Fills only empty slots in from..toExclusive-1, clamped to the inventory size.
     */
    private void fillEmpty(Inventory inventory,int from,int toExclusive,Material material){ItemStack pane=named(material," ",List.of());for(int slot=from;slot<Math.min(toExclusive,inventory.getSize());slot++)if(inventory.getItem(slot)==null)inventory.setItem(slot,pane);}
    /**
     * Compares world identity and block coordinates, so any two points inside the same block
     * match; null on either side never matches.
     */
    private boolean sameBlock(Location first,Location second){return first!=null&&second!=null&&first.getWorld()==second.getWorld()&&first.getBlockX()==second.getBlockX()&&first.getBlockY()==second.getBlockY()&&first.getBlockZ()==second.getBlockZ();}
    /**
     * Null becomes "Unknown". A 25-character name with length 22 keeps its first 21 characters and
     * adds an ellipsis, 22 characters in all.
     */
    private String trim(String text,int length){if(text==null)return "Unknown";return text.length()<=length?text:text.substring(0,Math.max(0,length-1))+"…";}
    /**
     * Unwraps one CompletionException layer so the log shows the real cause's class and message;
     * no stack trace is written.
     */
    private void logFailure(String message,Throwable failure){Throwable cause=failure instanceof CompletionException&&failure.getCause()!=null?failure.getCause():failure;plugin.getLogger().severe(message+": "+cause.getClass().getSimpleName()+" - "+cause.getMessage());}

    /**
     * Runs only once. It cancels the distance task, closes open storage views, then calls
     * shutdown, which stops new submissions while already queued tasks keep running. It waits up
     * to 8 seconds before forcing a stop; if interrupted, it restores the thread's interrupt flag
     * and forces the stop, and finally it clears all session state.
     */
    private void shutdownInternal(){if(!shuttingDown.compareAndSet(false,true))return;if(distanceTask!=null){distanceTask.cancel();distanceTask=null;}for(Player player:Bukkit.getOnlinePlayers())if(player.getOpenInventory().getTopInventory().getHolder()instanceof StorageHolder)player.closeInventory();databaseExecutor.shutdown();try{if(!databaseExecutor.awaitTermination(8,TimeUnit.SECONDS)){plugin.getLogger().warning("Ender Storage database queue did not finish within 8 seconds; forcing shutdown.");databaseExecutor.shutdownNow();}}catch(InterruptedException exception){Thread.currentThread().interrupt();databaseExecutor.shutdownNow();}activeEditors.clear();pendingStorageLoads.clear();browserModes.clear();confirmations.clear();}

    /**
     * next wraps by ordinal, so RESET.next() is values[(2+1)%3], which is EDIT.
     */
    private enum BrowserMode{EDIT("Edit / Inspect"),CLONE_TO_SELF("Clone to Yourself"),RESET("Reset Storage");private final String label;BrowserMode(String label){this.label=label;}private BrowserMode next(){BrowserMode[] values=values();return values[(ordinal()+1)%values.length];}}
    /**
     * expiresAt is in epoch milliseconds, compared against System.currentTimeMillis.
     */
    private record Confirmation(BrowserMode mode,UUID targetId,long expiresAt){}
    private record LoadedRows(byte[][] rows,boolean hadRows){}
    private record ImportSummary(int files,int rows){}
    /**
     * Keeps the column names as spelled in the source so they can be quoted exactly in the copy
     * query.
     */
    private record StorageTable(String table,String uuidColumn,String slotColumn,String itemColumn){}
    /**
     * Unchecked, so it can be thrown inside asynchronous lambdas and reach whenComplete wrapped in
     * a CompletionException.
     */
    private static final class StorageFailure extends RuntimeException{private static final long serialVersionUID=1L;private StorageFailure(String message){super(message);}private StorageFailure(String message,Throwable cause){super(message,cause);}}
    /**
     * The holder exists before its inventory; bind must follow createInventory immediately so
     * getInventory returns the inventory instead of null.
     */
    private abstract static class BoundHolder implements InventoryHolder{private Inventory inventory;final void bind(Inventory inventory){this.inventory=inventory;}@Override public Inventory getInventory(){return inventory;}}
    private static final class ControlHolder extends BoundHolder{}
    /**
     * Zero-based page index; the navigation buttons pass page-1 and page+1 to openBrowser, which
     * clamps them.
     */
    private static final class BrowserHolder extends BoundHolder{private final int page;private BrowserHolder(int page){this.page=page;}}
    /**
     * The anchor is copied so later changes to the caller's Location do not move it. It is null
     * for opens that did not come from a chest, which exempts those views from the distance and
     * block-break checks.
     */
    private static final class StorageHolder extends BoundHolder{private final UUID targetId,viewerId;private final String targetName;private final Location anchor;private final boolean administrative;private StorageHolder(UUID targetId,UUID viewerId,String targetName,Location anchor,boolean administrative){this.targetId=targetId;this.viewerId=viewerId;this.targetName=targetName;this.anchor=anchor==null?null:anchor.clone();this.administrative=administrative;}}
}
