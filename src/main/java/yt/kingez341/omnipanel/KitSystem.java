/*
 * Keeps kits in kits.yml under kits.<id> (cooldown seconds, claim limit, permission, item list)
 * and each player's claims under claims.<uuid>.<id> (last claim in epoch ms, count). All of this
 * lives in the one YamlConfiguration held in data, and every change is saved at once. register
 * binds /kit and /kits and the listener a single time; until then the static ForApi methods return
 * empty, false or "". Each menu is a 54-slot inventory recorded per player in views, so the click,
 * drag and close handlers act only on that exact inventory. The manager's create button arms one
 * chat line, which onChat turns into a kit on the main thread.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The kit subsystem: kits kept in kits.yml (contents, cooldown, claim limit, permission) with each
 * player's claims, the kits menu behind /kit and /kits, preview, the staff manager and grants, and
 * the auto default kit given once on join and recorded in kit-auto-grants.properties.
 */
public final class KitSystem implements Listener, CommandExecutor {
    /** Kits fill slots 0 to 44 of the 54-slot menus; the bottom row holds the manager's controls. */
    private static final int KIT_SLOTS = 45;

    /**
     * The open kits menu of each player, written by openList and openPreview and dropped by
     * onClose and onQuit; a player has at most one entry, so opening another menu replaces it.
     */
    private final Map<UUID, ViewState> views = new ConcurrentHashMap<>();
    /**
     * Players whose next chat line describes a new kit. The manager's anvil adds them, and onChat
     * removes them on the chat thread, which is why the set is concurrent. onQuit also clears
     * them.
     */
    private final Set<UUID> pendingCreates = ConcurrentHashMap.newKeySet();
    private final JavaPlugin plugin;
    private final File dataFile;
    /**
     * The whole of kits.yml, read once in the constructor; each edit changes this object and then
     * calls save(), which rewrites the file.
     */
    private final YamlConfiguration data;

    private KitSystem(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "kits.yml");
        // Bukkit's loadConfiguration gives an empty configuration for a missing file, so a first
        // start has no kits and kitIds() is empty.
        this.data = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Set once by register and read by every static API method; volatile so a thread other than
     * the registering one sees the finished system, and null until registration.
     */
    private static volatile KitSystem instance;

    public static synchronized void register(JavaPlugin plugin) {
        // A null plugin or a second call returns at once, so the commands and the listener are
        // never bound twice.
        if (plugin == null || instance != null) return;

        KitSystem system = new KitSystem(plugin);
        // Both names share one executor; onCommand tells them apart with command.getName().
        for (String name : new String[]{"kit", "kits"}) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) command.setExecutor(system);
            else plugin.getLogger().warning("/" + name + " is missing from plugin.yml, so it could not bind.");
        }
        Bukkit.getPluginManager().registerEvents(system, plugin);
        // Published only after the commands and the listener are in place, so an API caller that
        // sees a non-null instance gets a fully wired system.
        instance = system;
        plugin.getLogger().info("OmniPanel kits enabled with " + system.kitIds().size() + " kit(s).");
    }

    public static boolean isRegisteredForApi() {
        return instance != null;
    }

    /** Kit ids in stored order as an unmodifiable snapshot; empty before registration. */
    public static Set<String> getKitIdsForApi() {
        KitSystem current = instance;
        if (current == null) return Collections.emptySet();
        // Copied into a LinkedHashSet so the caller keeps the file's order and is not affected by
        // kits added or deleted afterwards.
        return Collections.unmodifiableSet(new LinkedHashSet<>(current.kitIds()));
    }

    /** Empty for an unknown kit or before registration. */
    public static Map<String, Object> getKitInfoForApi(String kitId) {
        KitSystem current = instance;
        // findKit resolves the case, so asking for "Starter" reports the stored id "starter"; an
        // unknown id or a missing instance ends in the empty map below.
        String id = current == null ? null : current.findKit(kitId);
        if (id == null) return Collections.emptyMap();

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", id);
        info.put("permission", current.data.getString("kits." + id + ".permission", ""));
        info.put("cooldownSeconds", current.data.getLong("kits." + id + ".cooldown", 0L));
        info.put("claimLimit", current.data.getInt("kits." + id + ".limit", 0));
        info.put("itemCount", current.items(id).size());
        // Compared with the resolved auto-default id, so a stale value naming a deleted kit never
        // marks anything.
        info.put("autoDefault", id.equals(getAutoDefaultKitForApi()));
        return Collections.unmodifiableMap(info);
    }

    public static boolean openForApi(Object player) {
        // The player's claim list with no staff check, the same call openClaimMenuForApi makes.
        return open(player, ViewType.CLAIM, false);
    }

    public static boolean openClaimMenuForApi(Object player) {
        return open(player, ViewType.CLAIM, false);
    }

    public static boolean openPreviewMenuForApi(Object player) {
        return open(player, ViewType.PREVIEW, true);
    }

    public static boolean openManagerForPanel(Object player) {
        // Staff-only: open() refuses with a message when canManage fails.
        return open(player, ViewType.MANAGER, true);
    }

    /** The id of the kit given on first join, or "" when none is set or it was deleted. */
    public static String getAutoDefaultKitForApi() {
        KitSystem current = instance;
        // Passed through findKit so an auto-default that names a deleted kit, or one stored with
        // other casing, reads as "" or as the stored id.
        String id = current == null ? null : current.findKit(current.data.getString("auto-default", ""));
        return id == null ? "" : id;
    }

    public static boolean previewForApi(Object player, String kitId) {
        KitSystem current = instance;
        String id = current == null ? null : current.findKit(kitId);
        if (id == null || !(player instanceof Player)) return false;
        current.openPreview((Player) player, id);
        return true;
    }

    public static boolean canUseForApi(Object player, String kitId) {
        KitSystem current = instance;
        String id = current == null ? null : current.findKit(kitId);
        // The same test a plain /kit claim makes (grant false, no overrides), so true means a
        // claim right now passes the permission, the claim limit and the cooldown.
        return id != null && player instanceof Player && current.refusal((Player) player, id, false, false, false) == null;
    }

    public static boolean claimForApi(Object player, String kitId) {
        KitSystem current = instance;
        if (current == null || !(player instanceof Player)) return false;
        return current.claim((Player) player, kitId);
    }

    /**
     * A staff grant: the kit's permission is not asked, the cooldown and the claim limit only
     * when their override flag is false. The target (a Player, a UUID or a name) must be online.
     */
    public static boolean grantForApi(Object targetUuidOrName, String kitId, boolean ignoreCooldown, boolean ignoreClaimLimit) {
        KitSystem current = instance;
        String id = current == null ? null : current.findKit(kitId);
        Player target = onlinePlayer(targetUuidOrName);
        // give() skips the permission because grant is true; if it still refuses, the refusal text
        // goes to the target, nothing is recorded and the caller gets false.
        if (id == null || target == null || !current.give(target, id, true, ignoreCooldown, ignoreClaimLimit)) return false;
        target.sendMessage(color("&aYou were given the kit &f" + id + "&a."));
        return true;
    }

    private static boolean open(Object target, ViewType type, boolean staff) {
        KitSystem current = instance;
        if (current == null || !(target instanceof Player)) return false;

        Player player = (Player) target;
        // The staff check runs only for the PREVIEW and MANAGER lists; the claim list opens for
        // any player.
        if (staff && !current.canManage(player)) {
            player.sendMessage(color("&cYou do not have permission to manage kits."));
            return false;
        }
        current.openList(player, type);
        return true;
    }

    private boolean canManage(Player player) {
        // Any one of the four nodes is enough to manage kits, and onClick checks it again for
        // every manager click.
        return player.hasPermission("omnipanel.owner.bypass")
                || player.hasPermission("omnipanel.owner")
                || player.hasPermission("omnipanel.admin")
                || player.hasPermission("omnipanel.kits.manage");
    }

    /** /kits and a bare /kit open the kits menu; /kit NAME claims that kit. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(color("&cOnly players can use kits."));
            return true;
        }
        Player player = (Player) sender;
        // /kits always opens the list, even with arguments; /kit with an argument claims args[0]
        // and ignores any further words.
        if (args.length == 0 || command.getName().equalsIgnoreCase("kits")) openList(player, ViewType.CLAIM);
        else claim(player, args[0]);
        return true;
    }

    private boolean claim(Player player, String kitId) {
        String id = findKit(kitId);
        if (id == null) {
            player.sendMessage(color("&cUnknown kit &f" + kitId + "&c. Use &f/kits &cto see them."));
            return false;
        }
        // A player's own claim: permission, claim limit and cooldown all apply.
        if (!give(player, id, false, false, false)) return false;
        player.sendMessage(color("&aYou claimed the kit &f" + id + "&a."));
        return true;
    }

    /**
     * Why the player may not take the kit now, or null when he may. A grant skips the permission,
     * and the flags skip the cooldown and the claim limit.
     */
    private String refusal(Player player, String id, boolean grant, boolean ignoreCooldown, boolean ignoreClaimLimit) {
        // The checks run in a fixed order, and only the first failing one is reported: permission,
        // then limit, then cooldown. An empty permission means anyone may take the kit.
        String permission = data.getString("kits." + id + ".permission", "");
        if (!grant && !permission.isEmpty() && !player.hasPermission(permission)) {
            return "&cYou need &f" + permission + " &cfor the kit &f" + id + "&c.";
        }
        String claims = "claims." + player.getUniqueId() + "." + id;
        // A limit of 0 or less means unlimited. With limit 3 and a recorded count of 3, the kit is
        // refused.
        int limit = data.getInt("kits." + id + ".limit", 0);
        if (!ignoreClaimLimit && limit > 0 && data.getInt(claims + ".count", 0) >= limit) {
            return "&cYou have already claimed the kit &f" + id + " &c" + limit + " time(s).";
        }
        // Milliseconds still to wait. With a cooldown of 3600, a last claim 1000 s ago gives wait
        // = 2,600,000, shown as (2,600,000 + 999) / 1000 = 2600 s, "43m 20s". A kit never claimed
        // has last 0, so wait is far below zero.
        long wait = data.getLong(claims + ".last", 0L) + data.getLong("kits." + id + ".cooldown", 0L) * 1000L - System.currentTimeMillis();
        if (!ignoreCooldown && wait > 0) {
            // Rounded up so a final half second still shows "1s" rather than "none".
            return "&cThe kit &f" + id + " &cis on cooldown for &f" + formatDuration((wait + 999L) / 1000L) + "&c.";
        }
        return null;
    }

    /** Hands the kit over (what does not fit drops at the player's feet) and records the claim. */
    private boolean give(Player player, String id, boolean grant, boolean ignoreCooldown, boolean ignoreClaimLimit) {
        String refusal = refusal(player, id, grant, ignoreCooldown, ignoreClaimLimit);
        if (refusal != null) {
            player.sendMessage(color(refusal));
            return false;
        }
        for (ItemStack item : items(id)) {
            // Each stored stack is cloned so the list read from data is never handed to the
            // inventory; addItem returns what did not fit, and those stacks drop at the player's
            // feet.
            for (ItemStack left : player.getInventory().addItem(item.clone()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
        String claims = "claims." + player.getUniqueId() + "." + id;
        // Recorded for grants and overridden claims too, so a staff grant also counts toward the
        // player's claim limit and restarts the cooldown.
        data.set(claims + ".last", System.currentTimeMillis());
        data.set(claims + ".count", data.getInt(claims + ".count", 0) + 1);
        save();
        return true;
    }

    private void openList(Player player, ViewType type) {
        // Titles only label the view; clicks are routed by the ViewState recorded below, not by
        // title.
        String title = type == ViewType.MANAGER ? "§8Kits §7• §6Manager" : type == ViewType.PREVIEW ? "§8Kits §7• §ePreview" : "§8Kits";
        Inventory inventory = PaperApiCompat.createInventory(54, title);
        if (inventory == null) {
            player.sendMessage(color("&cThe kits menu could not create its inventory."));
            return;
        }

        // Inventory slot to kit id; onClick uses it to map a clicked slot back to a kit.
        Map<Integer, String> slots = new HashMap<>();
        List<String> ids = new ArrayList<>(kitIds());
        // Kits beyond the 45th in stored order are not listed, since slots 45 to 53 hold controls.
        for (int slot = 0; slot < ids.size() && slot < KIT_SLOTS; slot++) {
            String id = ids.get(slot);
            List<ItemStack> items = items(id);
            List<String> lore = new ArrayList<>();
            lore.add("§7Items: §f" + items.size());
            lore.add("§7Cooldown: §f" + formatDuration(data.getLong("kits." + id + ".cooldown", 0L)));
            int limit = data.getInt("kits." + id + ".limit", 0);
            lore.add("§7Claim limit: §f" + (limit > 0 ? String.valueOf(limit) : "none"));
            String permission = data.getString("kits." + id + ".permission", "");
            lore.add("§7Permission: §f" + (permission.isEmpty() ? "none" : permission));
            lore.add("");
            if (type == ViewType.CLAIM) {
                // Worked out per kit for this viewer, so the lore shows whether each kit can be
                // claimed now or why not.
                String refusal = refusal(player, id, false, false, false);
                lore.add(refusal == null ? "§aReady to claim." : color(refusal));
                lore.add("§eClick to claim, right-click to preview.");
            } else if (type == ViewType.MANAGER) {
                lore.add(id.equals(getAutoDefaultKitForApi()) ? "§aGiven to new players on first join." : "§8Not the first-join kit.");
                lore.add("§eClick to preview, right-click to toggle the first-join kit,");
                lore.add("§eshift-click to delete.");
            } else {
                lore.add("§eClick to preview.");
            }
            // The icon takes the material of the kit's first stack, or a chest when the kit has no
            // items.
            inventory.setItem(slot, item(items.isEmpty() ? Material.CHEST : items.get(0).getType(), "&6&l" + id, lore));
            slots.put(slot, id);
        }
        if (type == ViewType.MANAGER) {
            inventory.setItem(49, item(Material.ANVIL, "&aCreate Kit From Inventory", List.of(
                    "§7Saves your inventory as a new kit.",
                    "§eClick, then type: §fname | cooldown | claim limit | permission")));
        }

        PaperApiCompat.openInventory(player, inventory);
        // Replaces any earlier entry. onClose removes an entry only when the closed inventory
        // matches it, so the close of the previous menu cannot erase this one.
        views.put(player.getUniqueId(), new ViewState(type, slots, inventory));
    }

    private void openPreview(Player player, String id) {
        Inventory inventory = PaperApiCompat.createInventory(54, "§8Kit Preview §7• §e" + id);
        if (inventory == null) {
            player.sendMessage(color("&cThe kit preview could not create its inventory."));
            return;
        }
        List<ItemStack> items = items(id);
        // A preview shows at most 54 stacks.
        for (int slot = 0; slot < items.size() && slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, items.get(slot).clone());
        }
        PaperApiCompat.openInventory(player, inventory);
        // ITEMS carries an empty slot map, so every click in a preview is cancelled and leads
        // nowhere.
        views.put(player.getUniqueId(), new ViewState(ViewType.ITEMS, Collections.emptyMap(), inventory));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        ViewState state = views.get(player.getUniqueId());
        // Compared by identity against the recorded inventory, so other plugins' menus with the
        // same title are left alone.
        if (state == null || event.getView().getTopInventory() != state.inventory) return;

        // Every click in a kits view is cancelled, so nothing can be taken out of or put into it.
        event.setCancelled(true);
        // Raw slots 54 and up are the player's own inventory; they are absent from the slot map,
        // so id is null there.
        int slot = event.getRawSlot();
        String id = state.slots.get(slot);
        if (state.type == ViewType.MANAGER) {
            // Rechecked at click time so a manager who lost the permission while the menu was open
            // cannot act.
            if (!canManage(player)) {
                player.closeInventory();
                return;
            }
            // Slot 49 arms chat input instead of opening anything; onChat reads the next line.
            if (slot == 49) {
                pendingCreates.add(player.getUniqueId());
                player.closeInventory();
                player.sendMessage(color("&eType: &fname | cooldown | claim limit | permission &7(example: &fstarter | 1h | 0 | none&7). Type &fcancel &7to stop."));
            } else if (id == null) {
                return;
            } else if (event.isShiftClick()) {
                data.set("kits." + id, null);
                save();
                player.sendMessage(color("&cDeleted the kit &f" + id + "&c."));
                openList(player, ViewType.MANAGER);
            } else if (event.isRightClick()) {
                // Right-click makes this kit the first-join kit, or clears the setting when it
                // already is.
                data.set("auto-default", id.equals(getAutoDefaultKitForApi()) ? "" : id);
                save();
                openList(player, ViewType.MANAGER);
            } else {
                openPreview(player, id);
            }
        } else if (id != null) {
            // In the claim list a left click claims and a right click previews; in PREVIEW any
            // click on a kit previews, and ITEMS never reaches here because its map is empty.
            if (state.type == ViewType.CLAIM && !event.isRightClick()) {
                // Reopened only after a successful claim so the lore shows the new cooldown and
                // count.
                if (claim(player, id)) openList(player, ViewType.CLAIM);
            } else {
                openPreview(player, id);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        ViewState state = views.get(event.getWhoClicked().getUniqueId());
        if (state == null || event.getView().getTopInventory() != state.inventory) return;
        // Cancelled only when a dragged slot falls in the top inventory; a drag wholly within the
        // player's own inventory is allowed.
        for (Integer slot : event.getRawSlots()) {
            if (slot < state.inventory.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        ViewState state = views.get(event.getPlayer().getUniqueId());
        // Two-argument remove deletes the entry only if it is still this state, so a newer menu
        // recorded meanwhile survives.
        if (state != null && event.getInventory() == state.inventory) views.remove(event.getPlayer().getUniqueId(), state);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // remove returns true only for an armed player, so one click on the anvil consumes exactly
        // one chat line.
        if (!pendingCreates.remove(player.getUniqueId())) return;

        event.setCancelled(true);
        String input = event.getMessage() == null ? "" : event.getMessage().trim();
        // The kit is made on the main thread, where inventories and files may be touched.
        SchedulerCompat.runTask(Bukkit.getScheduler(), plugin, () -> {
            if (!input.equalsIgnoreCase("cancel")) createKit(player, input);
            else player.sendMessage(color("&7Kit creation cancelled."));
            // The manager list is reopened only if the player may still manage kits, whether the
            // kit was made, refused or cancelled.
            if (canManage(player)) openList(player, ViewType.MANAGER);
        });
    }

    /** Gives the auto default kit once per player, the first time he joins while one is set. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String id = getAutoDefaultKitForApi();
        // With no auto-default set nothing is written, so a player who joins then still gets the
        // kit on a later join once one is set.
        if (id.isEmpty()) return;

        File file = new File(plugin.getDataFolder(), "kit-auto-grants.properties");
        Properties grants = new Properties();
        if (file.isFile()) {
            try (InputStream input = new FileInputStream(file)) {
                grants.load(input);
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not read " + file.getName() + ": " + exception.getMessage());
                // A read failure gives nothing on this join, so a player already in an unreadable
                // file cannot be given the kit twice.
                return;
            }
        }
        String key = player.getUniqueId().toString();
        // Any recorded kit counts, so a player gets one first-join kit even if the auto-default
        // changes later.
        if (grants.containsKey(key + ".kit")) return;

        // All three override flags are true, so refusal() returns null and the items are always
        // handed over; the claim is also recorded in kits.yml.
        give(player, id, true, true, true);
        grants.setProperty(key + ".name", player.getName());
        grants.setProperty(key + ".kit", id);
        // The whole Properties set is rewritten with this player's name and kit added.
        try (OutputStream output = new FileOutputStream(file)) {
            grants.store(output, "OmniPanel first-join kits");
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save " + file.getName() + ": " + exception.getMessage());
        }
        // This setting only controls the welcome message; the kit is given either way.
        if (plugin.getConfig().getBoolean("region-welcome.starter-kit.enabled", true)) {
            player.sendMessage(color("&aWelcome! Your starter kit &f" + id + " &ais in your inventory."));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears both the open menu and a pending kit creation, so a player who quits mid-input
        // starts fresh.
        views.remove(event.getPlayer().getUniqueId());
        pendingCreates.remove(event.getPlayer().getUniqueId());
    }

    /** Reads "name | cooldown | claim limit | permission"; only the name is required. */
    private void createKit(Player player, String input) {
        // The -1 limit keeps empty fields. "starter | 1h | 0 | none" splits into "starter ", " 1h
        // ", " 0 " and " none".
        String[] parts = input.split("\\|", -1);
        // Colours are stripped, the text lowercased, and each run of other characters becomes one
        // underscore; "My Kit!" becomes "my_kit_".
        String id = ChatColor.stripColor(parts[0]).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_");
        long cooldown = parts.length > 1 ? parseDuration(parts[1]) : 0L;
        int limit = parts.length > 2 ? parseCount(parts[2]) : 0;
        String permission = parts.length > 3 ? parts[3].trim() : "";
        if (permission.equalsIgnoreCase("none")) permission = "";
        // An id made only of underscores (such as "!!!" giving "_"), a cooldown or limit that
        // failed to parse (-1), or a permission with spaces is refused with the usage line.
        if (id.replace("_", "").isEmpty() || cooldown < 0 || limit < 0 || permission.contains(" ")) {
            player.sendMessage(color("&cUse: &fname | cooldown | claim limit | permission &7(example: &fstarter | 1h | 0 | none&7)."));
            return;
        }
        // findKit ignores case, so "Starter" is refused when "starter" exists.
        if (findKit(id) != null) {
            player.sendMessage(color("&cThe kit &f" + id + " &calready exists. Delete it first."));
            return;
        }
        List<ItemStack> items = new ArrayList<>();
        // Every non-empty slot getContents returns is copied, as clones, so later changes to the
        // player's inventory do not alter the kit.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) items.add(item.clone());
        }
        if (items.isEmpty()) {
            player.sendMessage(color("&cPut the kit's items in your inventory first."));
            return;
        }
        data.set("kits." + id + ".cooldown", cooldown);
        data.set("kits." + id + ".limit", limit);
        data.set("kits." + id + ".permission", permission);
        // Stored as a list of ItemStack, which YamlConfiguration serialises; items() reads back
        // only the entries that come back as ItemStack.
        data.set("kits." + id + ".items", items);
        save();
        player.sendMessage(color("&aCreated the kit &f" + id + " &awith " + items.size() + " item stack(s)."));
    }

    private Set<String> kitIds() {
        // Only the direct children of kits count as ids; with no kits section there are none.
        ConfigurationSection kits = data.getConfigurationSection("kits");
        return kits == null ? Collections.emptySet() : kits.getKeys(false);
    }

    /** Matches an id case-insensitively; null when there is no such kit. */
    private String findKit(String kitId) {
        if (kitId == null) return null;
        for (String id : kitIds()) {
            // The query is trimmed but stored ids are not; an id is found only when it equals the
            // trimmed query, ignoring case.
            if (id.equalsIgnoreCase(kitId.trim())) return id;
        }
        return null;
    }

    private List<ItemStack> items(String id) {
        List<ItemStack> items = new ArrayList<>();
        // Entries that do not load as ItemStack are skipped, so a damaged entry only shortens the
        // kit.
        for (Object value : data.getList("kits." + id + ".items", Collections.emptyList())) {
            if (value instanceof ItemStack) items.add((ItemStack) value);
        }
        return items;
    }

    private void save() {
        try {
            data.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save kits.yml: " + exception.getMessage());
        }
    }

    /** A Player as is; a UUID or its text, or a name, when that player is online; else null. */
    private static Player onlinePlayer(Object target) {
        if (target instanceof Player) return (Player) target;
        if (target instanceof UUID) return Bukkit.getPlayer((UUID) target);
        if (!(target instanceof String)) return null;
        try {
            // A UUID string is tried first; only text that is not a UUID falls back to an exact
            // online name.
            return Bukkit.getPlayer(UUID.fromString((String) target));
        } catch (IllegalArgumentException notUuid) {
            return Bukkit.getPlayerExact((String) target);
        }
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can be null (for air), and then the icon keeps no name or lore.
        if (meta != null) {
            meta.setDisplayName(color(name));
            meta.setLore(lore);
            PaperApiCompat.setItemMeta(item, meta);
        }
        return item;
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /** "90" or "90s", "15m", "2h", "1d" give seconds; "0" or "none" give 0; anything else -1. */
    private static long parseDuration(String input) {
        // Spaces are removed and case ignored. "1h" gives 3600; "90s" and "90" give 90.
        String value = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (value.isEmpty() || value.equals("none")) return 0L;
        long multiplier = 1L;
        if (value.endsWith("m")) multiplier = 60L;
        else if (value.endsWith("h")) multiplier = 3600L;
        else if (value.endsWith("d")) multiplier = 86400L;
        // The unit letter is cut off only after a unit was found; "90s" drops its "s" with
        // multiplier 1.
        if (multiplier > 1L || value.endsWith("s")) value = value.substring(0, value.length() - 1);
        try {
            long parsed = Long.parseLong(value);
            // Values above Long.MAX_VALUE / 1000 / multiplier give -1, so any value this method
            // accepts can later be multiplied by 1000 without overflow.
            return parsed < 0 || parsed > Long.MAX_VALUE / 1000L / multiplier ? -1L : parsed * multiplier;
        } catch (NumberFormatException notNumber) {
            return -1L;
        }
    }

    /** A whole number of at least 0; blank or "none" give 0 (no limit), anything else -1. */
    private static int parseCount(String input) {
        String value = input.trim();
        if (value.isEmpty() || value.equalsIgnoreCase("none")) return 0;
        try {
            // Every negative number becomes -1 and is refused by createKit; "-5" gives -1.
            return Math.max(-1, Integer.parseInt(value));
        } catch (NumberFormatException notNumber) {
            return -1;
        }
    }

    private static String formatDuration(long seconds) {
        if (seconds <= 0) return "none";
        // 90061 seconds splits into 1 day, 1 hour, 1 minute, 1 second and prints "1d 1h 1m 1s";
        // zero parts are left out.
        long days = seconds / 86400, hours = seconds % 86400 / 3600, minutes = seconds % 3600 / 60, rest = seconds % 60;
        StringBuilder builder = new StringBuilder();
        if (days > 0) builder.append(days).append("d ");
        if (hours > 0) builder.append(hours).append("h ");
        if (minutes > 0) builder.append(minutes).append("m ");
        if (rest > 0) builder.append(rest).append('s');
        return builder.toString().trim();
    }

    /** CLAIM lists kits to claim, PREVIEW and MANAGER are the staff lists, ITEMS one kit's contents. */
    private enum ViewType { CLAIM, PREVIEW, MANAGER, ITEMS }

    /** The open menu of one player: the exact inventory clicks must match, and which kit each slot shows. */
    private static final class ViewState {
        private final ViewType type;
        /**
         * Slot number to kit id; empty for ITEMS, so no click in a preview resolves to a kit.
         */
        private final Map<Integer, String> slots;
        private final Inventory inventory;

        private ViewState(ViewType type, Map<Integer, String> slots, Inventory inventory) {
            this.type = type;
            this.slots = slots;
            this.inventory = inventory;
        }
    }
}
