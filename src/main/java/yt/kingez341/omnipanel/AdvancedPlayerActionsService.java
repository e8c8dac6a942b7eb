/*
 * Builds three 54-slot chest menus that let staff act on another online player: an inspect hub, an
 * advanced-actions panel and a read-only copy of the target's inventory. Each menu is created with
 * its own holder type carrying the target's UUID, and every button stores an action string in its
 * persistent data. The click listener recognizes these menus by holder type, cancels item
 * movement, reads the action from the clicked item and looks the target up again by UUID before
 * dispatching. A single static instance, set by register and cleared when the owning plugin
 * disables, backs the static entry points, and permissions are checked when a menu opens and again
 * before an advanced action runs.
 */
package yt.kingez341.omnipanel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

public final class AdvancedPlayerActionsService implements Listener {
    /**
     * Null until register runs and set back to null by onDisable; the static open methods return
     * false while it is null.
     */
    static AdvancedPlayerActionsService instance;

    private final JavaPlugin plugin;
    /**
     * Key under which button stores each action string and from which readAction reads it back, so
     * only items written through button carry an action.
     */
    private final NamespacedKey actionKey;

    private AdvancedPlayerActionsService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "advanced-player-action");
        ModernComponentSupport.initialize(plugin);
    }

    /**
     * Idempotent: a second call, or a null plugin, changes nothing, so the listener is registered
     * once per instance; after onDisable clears the instance a later call builds a fresh one.
     */
    public static synchronized void register(JavaPlugin plugin) {
        if (instance != null || plugin == null) return;
        instance = new AdvancedPlayerActionsService(plugin);
        Bukkit.getPluginManager().registerEvents(instance, plugin);
    }

    /**
     * Returns false when either argument is not a Player or the service is not registered; it
     * returns true once the hub was requested, even if openInspectHub then refuses for lack of
     * permission.
     */
    public static boolean open(Object managerObject, Object actorObject, Object targetObject) {
        if (!(actorObject instanceof Player actor) || !(targetObject instanceof Player target) || instance == null) return false;
        instance.openInspectHub(actor, target);
        return true;
    }

    /**
     * Same contract as open, but goes straight to the inventory copy instead of the hub.
     */
    public static boolean openInventoryInspector(Object managerObject, Object actorObject, Object targetObject) {
        if (!(actorObject instanceof Player actor) || !(targetObject instanceof Player target) || instance == null) return false;
        instance.openInspector(actor, target);
        return true;
    }

    /**
     * Gated by canInspect, so the inventory-inspect node alone is enough to reach the hub; the
     * action strings set here are handled by executeInspectHub.
     */
    private void openInspectHub(Player actor, Player target) {
        if (!canInspect(actor)) {
            actor.sendMessage("§cYou do not have permission to inspect players.");
            return;
        }

        // The holder is created first because the inventory is built around it, then bound so
        // getInventory returns this menu; onClick relies on the holder type and its target UUID.
        InspectHubHolder holder = new InspectHubHolder(target.getUniqueId());
        Inventory inventory = ModernComponentSupport.createInventory(holder, 54, "§8OmniPanel §7• §bInspect Player");
        holder.bind(inventory);

        // Panes go in every slot first and the buttons overwrite single slots; panes carry no
        // action, so clicks on them stop in onClick.
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);
        // The header head also carries inspect-refresh, so clicking it rebuilds the hub like the
        // compass in slot 31.
        inventory.setItem(4, button(Material.PLAYER_HEAD, "§bInspecting: §f" + target.getName(), List.of(
                "§754-slot inspection hub for staff.",
                "§7Inventory, E/I storage and entity scan",
                "§7are combined in one safe holder-routed menu."
        ), "inspect-refresh"));

        inventory.setItem(10, button(Material.CHEST, "§aInventory Snapshot", List.of(
                "§7Open the target inventory snapshot.",
                "§7Includes storage, armour and offhand slots.",
                "§8ActionId: player.inspect.inventory"
        ), "inspect-inventory"));

        inventory.setItem(12, button(Material.ENDER_CHEST, "§5E/I 54-Slot Storage", List.of(
                "§7Open the authoritative 54-slot",
                "§7OmniPanel E/I storage for this player.",
                "§8ActionId: player.inspect.ender"
        ), "inspect-ender"));

        inventory.setItem(14, button(Material.SPYGLASS, "§bNearby Entity Scan", List.of(
                "§7Counts entities around the target.",
                "§7This is read-only and does not remove mobs.",
                "§8ActionId: player.inspect.entities"
        ), "inspect-entities"));

        inventory.setItem(16, button(Material.WRITABLE_BOOK, "§eFull Player Summary", List.of(
                "§7Print UUID, world, health, movement",
                "§7and inventory summary to chat."
        ), "inspect-summary"));

        inventory.setItem(31, button(Material.COMPASS, "§aRefresh Inspect Hub", List.of("§7Reload target state and buttons."), "inspect-refresh"));
        // Back tries the player-actions menu through Core159Support and otherwise falls back to
        // the panel command.
        inventory.setItem(45, button(Material.OAK_DOOR, "§7Back to Player Actions", List.of("§7Return to the selected player's actions."), "back"));
        inventory.setItem(49, button(Material.BARRIER, "§cClose", List.of("§7Close this menu."), "close"));

        PaperApiCompat.openInventory(actor, inventory);
    }

    /**
     * Gated by canUse only; every action string placed here is handled by execute, and most of
     * them also have a lock id in lockboxAction.
     */
    void openActions(Player actor, Player target) {
        if (!canUse(actor)) {
            actor.sendMessage("§cYou do not have permission to use advanced player actions.");
            return;
        }

        ActionsHolder holder = new ActionsHolder(target.getUniqueId());
        Inventory inventory = ModernComponentSupport.createInventory(holder, 54, "§8OmniPanel §7• §dAdvanced Actions");
        holder.bind(inventory);

        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);
        inventory.setItem(4, button(Material.PLAYER_HEAD, "§dTarget: §f" + target.getName(), List.of(
                "§7Every control below is holder-routed",
                "§7and protected from item movement."
        ), "refresh"));

        // Three rows of controls: slots 10 to 16, 19 to 25 and 28 to 31, with navigation in the
        // bottom row at 45 and 49.
        inventory.setItem(10, button(Material.CHEST, "§bInspect 54-Slot Inventory", List.of("§7View all inventory, armour and offhand slots."), "inspect-inventory"));
        inventory.setItem(11, button(Material.ENDER_CHEST, "§5Open 54-Slot Ender Storage", List.of("§7Open the authoritative OmniPanel EHS storage."), "inspect-ender"));
        inventory.setItem(12, button(Material.ENDER_EYE, "§bTeleport To Target", List.of("§7Teleport yourself to the selected player."), "teleport-to"));
        inventory.setItem(13, button(Material.LEAD, "§aBring Target", List.of("§7Teleport the selected player to you."), "bring"));
        inventory.setItem(14, button(Material.GOLDEN_APPLE, "§aHeal", List.of("§7Restore health and remove fire."), "heal"));
        inventory.setItem(15, button(Material.COOKED_BEEF, "§6Feed", List.of("§7Restore hunger and saturation."), "feed"));
        inventory.setItem(16, button(Material.MILK_BUCKET, "§fClear Effects", List.of("§7Remove all active potion effects."), "clear-effects"));

        inventory.setItem(19, button(Material.WATER_BUCKET, "§bExtinguish", List.of("§7Clear fire ticks."), "extinguish"));
        inventory.setItem(20, button(Material.SLIME_BALL, "§aReset Velocity", List.of("§7Stop knockback, launch and fall movement."), "reset-velocity"));
        inventory.setItem(21, button(Material.TOTEM_OF_UNDYING, "§6Reset Damage State", List.of("§7Clear fall distance and damage cooldown."), "reset-damage"));
        // The four gamemode buttons go through setMode, which reopens this menu after changing the
        // mode.
        inventory.setItem(22, button(Material.GRASS_BLOCK, "§aSurvival", List.of("§7Set target gamemode to Survival."), "gm-survival"));
        inventory.setItem(23, button(Material.COMMAND_BLOCK, "§dCreative", List.of("§7Set target gamemode to Creative."), "gm-creative"));
        inventory.setItem(24, button(Material.MAP, "§eAdventure", List.of("§7Set target gamemode to Adventure."), "gm-adventure"));
        inventory.setItem(25, button(Material.ENDER_EYE, "§7Spectator", List.of("§7Set target gamemode to Spectator."), "gm-spectator"));

        inventory.setItem(28, button(Material.WHITE_DYE, "§fClear Screen", List.of("§7Clear active titles from the target."), "clear-screen"));
        inventory.setItem(29, button(Material.BELL, "§eAttention Ping", List.of("§7Send a visible and audible staff ping."), "ping"));
        inventory.setItem(30, button(Material.PAPER, "§bPlayer Snapshot", List.of("§7Print UUID, world, health and gamemode."), "snapshot"));
        // Both this compass and the header head in slot 4 carry refresh, which rebuilds the whole
        // menu.
        inventory.setItem(31, button(Material.RECOVERY_COMPASS, "§aRefresh", List.of("§7Reload target state and buttons."), "refresh"));
        inventory.setItem(45, button(Material.OAK_DOOR, "§7Back to Player Actions", List.of("§7Return to the selected player's actions."), "back"));
        inventory.setItem(49, button(Material.BARRIER, "§cClose", List.of("§7Close this menu."), "close"));

        PaperApiCompat.openInventory(actor, inventory);
    }

    /**
     * Layout: storage in slots 0 to 35, boots to helmet in 36 to 39, offhand in 40, panes in 41 to
     * 44 and in empty item slots, and buttons at 45, 49 and 53; slots 46 to 48 and 50 to 52 stay
     * empty.
     */
    private void openInspector(Player actor, Player target) {
        if (!canInspect(actor)) {
            actor.sendMessage("§cYou do not have permission to inspect player inventories.");
            return;
        }
        InspectorHolder holder = new InspectorHolder(target.getUniqueId());
        Inventory inventory = ModernComponentSupport.createInventory(holder, 54, "§8Inventory §7• §b" + target.getName());
        holder.bind(inventory);
        PlayerInventory source = target.getInventory();

        ItemStack[] storage = source.getStorageContents();
        // Math.min keeps the copy inside the 36 storage slots if the source array is longer, and
        // stops early if it is shorter.
        for (int i = 0; i < Math.min(36, storage.length); i++) {
            // Items are cloned, so the menu holds copies taken at the moment of opening; the
            // refresh button rebuilds them from the target's current inventory.
            inventory.setItem(i, cloneItem(storage[i]));
        }
        // Armour is laid out from feet to head: boots at 36, leggings 37, chestplate 38, helmet
        // 39.
        inventory.setItem(36, cloneItem(source.getBoots()));
        inventory.setItem(37, cloneItem(source.getLeggings()));
        inventory.setItem(38, cloneItem(source.getChestplate()));
        inventory.setItem(39, cloneItem(source.getHelmet()));
        inventory.setItem(40, cloneItem(source.getItemInOffHand()));
        // Only null slots below 45 get a pane, so an empty storage or armour slot shows gray glass
        // while the copied items stay as they are.
        fillEmpty(inventory, 0, 45, Material.GRAY_STAINED_GLASS_PANE);
        inventory.setItem(45, button(Material.COMPASS, "§aRefresh", List.of("§7Reload the current inventory snapshot."), "inspector-refresh"));
        inventory.setItem(49, button(Material.OAK_DOOR, "§7Back to Advanced Actions", List.of("§7Return to advanced actions."), "inspector-back"));
        inventory.setItem(53, button(Material.BARRIER, "§cClose", List.of("§7Close the inspector."), "close"));
        PaperApiCompat.openInventory(actor, inventory);
    }

    /**
     * HIGHEST priority with ignoreCancelled false, so this handler still runs and cancels even
     * when an earlier listener already cancelled the click.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        // Menus are recognized only by holder type; any other top inventory is left to other
        // listeners.
        if (!(holder instanceof ActionsHolder) && !(holder instanceof InspectorHolder) && !(holder instanceof InspectHubHolder)) return;

        // Cancelling before the slot check also blocks clicks in the actor's own lower inventory,
        // such as shift-clicks that would push items into the menu.
        event.setCancelled(true);
        Player actor = PaperEventCompat.clickedPlayer(event);
        // Raw slots from 0 to size minus 1 are the menu itself; clicks outside the window are
        // negative and clicks in the lower inventory are at or above 54, and both end here after
        // being cancelled.
        if (actor == null || event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize()) return;
        String action = readAction(event.getCurrentItem());
        // Filler panes and the copied inventory items carry no action string, so clicking them
        // does nothing.
        if (action == null) return;

        // Each holder type has its own targetId field; given the check above, the final cast is
        // reached only for InspectHubHolder.
        UUID targetId = holder instanceof ActionsHolder actions
                ? actions.targetId
                : holder instanceof InspectorHolder inspector ? inspector.targetId : ((InspectHubHolder) holder).targetId;
        // The target is resolved by UUID on every click, so a player who logged out since the menu
        // opened closes the menu instead of being acted on.
        Player target = Bukkit.getPlayer(targetId);
        if (target == null || !target.isOnline()) {
            actor.closeInventory();
            actor.sendMessage("§cThat player is no longer online.");
            return;
        }
        // The inventory copy handles only refresh, back and close; any other action string is
        // ignored.
        if (holder instanceof InspectorHolder) {
            if (action.equals("inspector-refresh")) {
                openInspector(actor, target);
            } else if (action.equals("inspector-back")) {
                // Back leads to the advanced-actions menu when the actor has canUse rights,
                // otherwise to the inspect hub, so an inspect-only actor is never sent to a menu
                // that would refuse them.
                if (canUse(actor)) openActions(actor, target);
                else openInspectHub(actor, target);
            } else if (action.equals("close")) {
                actor.closeInventory();
            }
            return;
        }
        if (holder instanceof InspectHubHolder) {
            executeInspectHub(actor, target, action);
            return;
        }
        execute(actor, target, action);
    }

    /**
     * Any drag is cancelled while one of these menus is on top, including drags that touch only
     * the lower inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof ActionsHolder || holder instanceof InspectorHolder || holder instanceof InspectHubHolder) event.setCancelled(true);
    }

    /**
     * MONITOR runs after other listeners; the identity check clears the instance only when this
     * service's own plugin disables.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDisable(PluginDisableEvent event) {
        if (event.getPlugin() == plugin) instance = null;
    }

    /**
     * Only the inventory and refresh options recheck canInspect, through the menus they open; the
     * scan, summary, back and close options run directly.
     */
    private void executeInspectHub(Player actor, Player target, String action) {
        switch (action) {
            case "inspect-inventory" -> openInspector(actor, target);
            case "inspect-ender" -> {
                // openForAdmin reports failure by returning false, which becomes a chat message
                // here.
                if (!AdvancedEnderStorageService.openForAdmin(actor, target)) {
                    actor.sendMessage("§cE/I 54-slot storage is unavailable for that player.");
                }
            }
            case "inspect-entities" -> sendNearbyEntities(actor, target);
            case "inspect-summary" -> sendSnapshot(actor, target);
            case "inspect-refresh" -> openInspectHub(actor, target);
            case "back" -> {
                // When Core159Support opens the player-actions menu nothing else happens;
                // otherwise the menu is closed and the actor runs the panel command.
                if (Core159Support.openOriginalPlayerActions(plugin, actor, target)) return;
                actor.closeInventory();
                actor.performCommand("panel");
            }
            case "close" -> actor.closeInventory();
            default -> actor.sendMessage("§cThat inspect action is not available.");
        }
    }

    /**
     * Five chat lines; coordinates are block coordinates and health is rounded by Math.round, so
     * 19.5 shows as 20.
     */
    private void sendSnapshot(Player actor, Player target) {
        actor.sendMessage("§bPlayer Inspect §8• §f" + target.getName());
        actor.sendMessage("§7UUID: §f" + target.getUniqueId());
        actor.sendMessage("§7World: §f" + target.getWorld().getName() + " §8| §7XYZ: §f" + target.getLocation().getBlockX() + ", " + target.getLocation().getBlockY() + ", " + target.getLocation().getBlockZ());
        actor.sendMessage("§7Health: §f" + Math.round(target.getHealth()) + " §8| §7Food: §f" + target.getFoodLevel() + " §8| §7Gamemode: §f" + target.getGameMode());
        actor.sendMessage("§7Inventory: §f" + countInventoryItems(target) + " item stack(s) §8| §7Nearby entities: §f" + target.getNearbyEntities(16, 16, 16).size());
    }

    /**
     * Counts occupied stacks rather than items: a stack of 64 counts as 1, and null or air entries
     * are skipped.
     */
    private int countInventoryItems(Player target) {
        int count = 0;
        for (ItemStack item : target.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) count++;
        }
        return count;
    }

    /**
     * The query uses half-sizes of 16, so it covers a 32-block box centred on the target; the
     * LinkedHashMap keeps entity types in the order they were first seen.
     */
    private void sendNearbyEntities(Player actor, Player target) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        for (var entity : target.getNearbyEntities(16, 16, 16)) {
            if (entity == null) continue;
            // Entity types are grouped by their string form, so each type gets one counter.
            String type = String.valueOf(entity.getType());
            counts.put(type, counts.getOrDefault(type, 0) + 1);
            total++;
        }
        actor.sendMessage("§bEntity Scan §8• §f" + target.getName() + " §7radius §f16 blocks §8• §7Total: §f" + total);
        int shown = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            actor.sendMessage("§7- §f" + entry.getKey() + "§7: §e" + entry.getValue());
            shown++;
            // At most eight type lines are sent: with 10 types the first 8 are listed followed by
            // "...and 2 more type(s)"; with exactly 8 the size check fails and no trailer is sent.
            if (shown >= 8) {
                if (counts.size() > shown) actor.sendMessage("§8...and " + (counts.size() - shown) + " more type(s).");
                break;
            }
        }
        // With no entities the header still shows a total of 0, and this line explains it.
        if (total == 0) actor.sendMessage("§7No nearby entities found around this target.");
    }

    /**
     * canUse is checked again at click time because the menu may have stayed open after the
     * actor's permission changed.
     */
    private void execute(Player actor, Player target, String action) {
        if (!canUse(actor)) {
            actor.closeInventory();
            actor.sendMessage("§cYour advanced-actions permission was removed.");
            return;
        }
        String lockbox = lockboxAction(action);
        // Actions with a lock id must pass Core159Support.allowAdvancedPlayerAction; when it
        // returns false this method ends without sending a message of its own, while refresh, back
        // and close skip the check.
        if (lockbox != null && !Core159Support.allowAdvancedPlayerAction(plugin, actor, lockbox)) return;
        switch (action) {
            case "inspect-inventory" -> openInspector(actor, target);
            case "inspect-ender" -> {
                if (!AdvancedEnderStorageService.openForAdmin(actor, target)) {
                    actor.sendMessage("§cEnder Storage is unavailable.");
                }
            }
            case "teleport-to" -> {
                // Both teleports use the other player's location at the moment of the click.
                actor.teleport(target.getLocation());
                actor.sendMessage("§aTeleported to §f" + target.getName() + "§a.");
            }
            case "bring" -> {
                target.teleport(actor.getLocation());
                actor.sendMessage("§aBrought §f" + target.getName() + "§a to you.");
            }
            case "heal" -> {
                target.setHealth(target.getMaxHealth());
                target.setFireTicks(0);
                success(actor, target, "healed");
            }
            case "feed" -> {
                // 20 fills the hunger bar; saturation is set to the same value.
                target.setFoodLevel(20);
                target.setSaturation(20f);
                success(actor, target, "fed");
            }
            case "clear-effects" -> {
                // Effects are removed by type, one call per active effect.
                for (PotionEffect effect : target.getActivePotionEffects()) target.removePotionEffect(effect.getType());
                success(actor, target, "cleared effects for");
            }
            case "extinguish" -> {
                target.setFireTicks(0);
                success(actor, target, "extinguished");
            }
            case "reset-velocity" -> {
                // A zero vector stops current motion, and resetting fall distance prevents fall
                // damage from the movement already done.
                target.setVelocity(new Vector(0, 0, 0));
                target.setFallDistance(0f);
                success(actor, target, "reset movement for");
            }
            case "reset-damage" -> {
                // Zero no-damage ticks means the next hit applies immediately instead of waiting
                // out the invulnerability window.
                target.setNoDamageTicks(0);
                target.setFallDistance(0f);
                success(actor, target, "reset damage state for");
            }
            case "gm-survival" -> setMode(actor, target, GameMode.SURVIVAL);
            case "gm-creative" -> setMode(actor, target, GameMode.CREATIVE);
            case "gm-adventure" -> setMode(actor, target, GameMode.ADVENTURE);
            case "gm-spectator" -> setMode(actor, target, GameMode.SPECTATOR);
            case "clear-screen" -> {
                target.resetTitle();
                success(actor, target, "cleared screen for");
            }
            case "ping" -> {
                // Title timings are in ticks: 10 to fade in, 60 to stay and 10 to fade out, which
                // is 0.5, 3 and 0.5 seconds at 20 ticks per second.
                target.sendTitle("§cStaff Check", "§ePlease respond to staff.", 10, 60, 10);
                // Volume 1 and a pitch of 1.1, played only to the target at their own location.
                target.playSound(target.getLocation(), Sound.BLOCK_BELL_USE, 1f, 1.1f);
                success(actor, target, "pinged");
            }
            // A shorter form of sendSnapshot: no food level, stack count or entity count.
            case "snapshot" -> {
                actor.sendMessage("§bPlayer Snapshot §8• §f" + target.getName());
                actor.sendMessage("§7UUID: §f" + target.getUniqueId());
                actor.sendMessage("§7World: §f" + target.getWorld().getName() + " §8| §7XYZ: §f" + target.getLocation().getBlockX() + ", " + target.getLocation().getBlockY() + ", " + target.getLocation().getBlockZ());
                actor.sendMessage("§7Health: §f" + Math.round(target.getHealth()) + " §8| §7Gamemode: §f" + target.getGameMode());
            }
            case "refresh" -> openActions(actor, target);
            case "back" -> {
                if (Core159Support.openOriginalPlayerActions(plugin, actor, target)) return;
                actor.closeInventory();
                actor.performCommand("panel");
            }
            case "close" -> actor.closeInventory();
            default -> actor.sendMessage("§cThat action is not available.");
        }
    }

    // Maps a menu action to the id checked by the action lock; null means no check.
    private String lockboxAction(String action) {
        return switch (action) {
            case "inspect-inventory" -> "player.inspect.inventory";
            case "inspect-ender" -> "player.inspect.ender";
            case "teleport-to" -> "player.teleport";
            case "bring" -> "player.bring";
            case "heal" -> "player.heal";
            case "feed" -> "player.feed";
            case "clear-effects" -> "player.clear-effects";
            case "extinguish" -> "player.extinguish";
            case "reset-velocity" -> "player.reset-velocity";
            case "reset-damage" -> "player.reset-damage";
            case "gm-survival" -> "player.gamemode.survival";
            case "gm-creative" -> "player.gamemode.creative";
            case "gm-adventure" -> "player.gamemode.adventure";
            case "gm-spectator" -> "player.gamemode.spectator";
            case "clear-screen" -> "player.clear-screen";
            case "ping" -> "player.staff-alert";
            case "snapshot" -> "player.evidence";
            default -> null;
        };
    }

    /**
     * Reopening the actions menu after the change lets the actor keep working from the same menu.
     */
    private void setMode(Player actor, Player target, GameMode mode) {
        target.setGameMode(mode);
        actor.sendMessage("§aSet §f" + target.getName() + "§a to §f" + mode + "§a.");
        openActions(actor, target);
    }

    /**
     * The action text is a verb phrase placed before the name, so "cleared effects for" yields
     * "Successfully cleared effects for" followed by the target's name.
     */
    private void success(Player actor, Player target, String action) {
        actor.sendMessage("§aSuccessfully " + action + " §f" + target.getName() + "§a.");
    }

    /**
     * Any one of the four nodes is enough.
     */
    private boolean canUse(Player player) {
        return player.hasPermission("omnipanel.owner.bypass") || player.hasPermission("omnipanel.playeractions.advanced") || player.hasPermission("omnipanel.admin") || player.hasPermission("omnipanel.*");
    }

    /**
     * A superset of canUse: the inventory-inspect node alone also passes.
     */
    private boolean canInspect(Player player) {
        return player.hasPermission("omnipanel.player.inspect.inventory") || canUse(player);
    }

    /**
     * getItemMeta can be null, for example for air, and then the item is returned without a name
     * or action; all item flags are added to hide attribute and enchantment lines.
     */
    private ItemStack button(Material material, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            ModernComponentSupport.apply(meta, name, lore);
            meta.addItemFlags(ItemFlag.values());
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
            PaperApiCompat.setItemMeta(item, meta);
        }
        return item;
    }

    /**
     * Returns null for items without meta or without this service's key, which onClick treats as
     * "no action".
     */
    private String readAction(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
    }

    /**
     * Null stays null, so empty source slots stay empty in the copy before fillEmpty runs.
     */
    private ItemStack cloneItem(ItemStack item) { return item == null ? null : item.clone(); }

    /**
     * Blank name and no lore, and no action key, so decoration clicks are ignored.
     */
    private ItemStack decoration(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            ModernComponentSupport.apply(meta, " ", List.of());
            meta.addItemFlags(ItemFlag.values());
            PaperApiCompat.setItemMeta(item, meta);
        }
        return item;
    }

    private void fill(Inventory inventory, Material material) {
        ItemStack filler = decoration(material);
        // One filler instance is created and passed to every slot instead of building a new item
        // per slot.
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, filler);
    }

    /**
     * The end index is exclusive and clamped to the inventory size: start 0 and end 45 cover slots
     * 0 to 44, and occupied slots are left alone.
     */
    private void fillEmpty(Inventory inventory, int start, int end, Material material) {
        ItemStack filler = decoration(material);
        for (int i = start; i < Math.min(end, inventory.getSize()); i++) if (inventory.getItem(i) == null) inventory.setItem(i, filler);
    }

    /**
     * The inventory is attached after construction because it is built around the holder;
     * getInventory returns null until bind is called.
     */
    private abstract static class BoundHolder implements InventoryHolder {
        private Inventory inventory;
        final void bind(Inventory inventory) { this.inventory = inventory; }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Marks the advanced-actions menu and carries its target; onClick sends its clicks to execute.
     */
    private static final class ActionsHolder extends BoundHolder {
        private final UUID targetId;
        private ActionsHolder(UUID targetId) { this.targetId = targetId; }
    }

    /**
     * Marks the inventory copy; onClick handles its three actions inline.
     */
    private static final class InspectorHolder extends BoundHolder {
        private final UUID targetId;
        private InspectorHolder(UUID targetId) { this.targetId = targetId; }
    }

    /**
     * Marks the inspect hub; onClick sends its clicks to executeInspectHub.
     */
    private static final class InspectHubHolder extends BoundHolder {
        private final UUID targetId;
        private InspectHubHolder(UUID targetId) { this.targetId = targetId; }
    }
}
