/*
 * Plays a row-by-row reveal over OmniPanel menu inventories: every top slot is first covered with
 * a blank black glass pane, then the captured contents are written back nine slots at a time by
 * one shared one-tick timer until the full menu is restored. A start comes either from
 * openAnimated, which opens the inventory and begins at once, or from the open event in
 * handleRuntimeEvent, which records a start for the next tick in PENDING; tick moves due entries
 * into ACTIVE and advances them. Both maps are keyed by player UUID, so each player has at most
 * one entry in each. Close, quit, kick, a changed view or a runtime error during a tick drops the
 * entry and writes the captured contents back, while clicks and drags on a pending or active
 * inventory are cancelled.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Original OmniPanel row transitions.
 *
 * The original MenuHolder is left alone. The top inventory is covered with
 * placeholders and refilled in short rows, then the captured contents are
 * restored. There is one shared scheduler task, and every error restores the
 * full menu immediately.
 */
public final class PanelTransitionAnimator {
    /**
     * A holder qualifies only when its runtime class name ends with this nested-class name; menuId
     * applies the check.
     */
    private static final String MENU_HOLDER_SUFFIX =
            "OmniPanelPlugin$MenuHolder";

    /**
     * Starts waiting for their tick, keyed by player; processPending removes an entry once it is
     * due, and cancel removes it earlier.
     */
    private static final Map<UUID, PendingTransition> PENDING =
            new HashMap<>();
    /**
     * Reveals in progress; each entry keeps the captured contents so the menu can be rebuilt from
     * them at any point.
     */
    private static final Map<UUID, ActiveTransition> ACTIVE =
            new HashMap<>();

    /**
     * Set by register and read by shouldAnimate and log; while it is null, log stays silent.
     */
    private static JavaPlugin plugin;
    private static boolean registered;
    /**
     * Counts timer runs from 0 and is bumped only by tick; PendingTransition.startTick and
     * ActiveTransition.startedAt are measured on it.
     */
    private static long currentTick;

    private PanelTransitionAnimator() {
    }

    /**
     * A second call after success, or a null owner, returns at once. If scheduling throws,
     * registered stays false, so animation stays off while openAnimated still opens menus plainly;
     * a later call can try again.
     */
    public static synchronized void register(JavaPlugin owner) {
        if (registered || owner == null) {
            return;
        }
        plugin = owner;
        try {
            // Delay 1 and period 1 make tick run once per server tick on the main thread, where
            // Bukkit runs runTaskTimer tasks.
            Bukkit.getScheduler().runTaskTimer(
                    owner, PanelTransitionAnimator::tick, 1L, 1L);
            registered = true;
            owner.getLogger().info(
                    "Original OmniPanel row transitions registered with one shared task.");
        } catch (LinkageError error) {
            registered = false;
            owner.getLogger().log(Level.WARNING,
                    "Panel transitions are disabled because the shared scheduler could "
                            + "not start; menus remain fully usable", error);
        } catch (RuntimeException error) {
            registered = false;
            owner.getLogger().log(Level.WARNING,
                    "Panel transitions are disabled because the shared scheduler could "
                            + "not start; menus remain fully usable", error);
        }
    }

    /** Opens the original main menu through the panel's openMain method. */
    public static boolean openOriginalPanel(Object panel, Object mainMenu) {
        if (panel == null || mainMenu == null) {
            return false;
        }
        try {
            // Looks for a one-parameter openMain on the panel class or a superclass whose
            // parameter type accepts the main menu's class; any lookup or call failure is logged
            // and reported as false.
            Method openMain = findCompatibleMethod(
                    panel.getClass(), "openMain", mainMenu.getClass());
            // Lets a non-public openMain be called.
            openMain.setAccessible(true);
            openMain.invoke(panel, mainMenu);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            log(Level.WARNING,
                    "The original OmniPanel main menu could not open",
                    error);
            return false;
        }
    }

    /**
     * Returning true means this animator opened the complete original inventory.
     */
    public static boolean openAnimated(Object whoObject, Object inventoryObject) {
        if (!(whoObject instanceof Player player)
                || !(inventoryObject instanceof Inventory inventory)) {
            return false;
        }
        if (!shouldAnimate(inventory)) {
            player.openInventory(inventory);
            return true;
        }
        startNow(player, inventory);
        return true;
    }

    /**
     * Listener hook for inventory and player events.
     *
     * @return true when this handler cancelled an active transition interaction.
     */
    public static boolean handleRuntimeEvent(Object ownerObject, Object eventObject) {
        if (!registered || eventObject == null) {
            return false;
        }
        try {
            if (eventObject instanceof InventoryClickEvent event) {
                Player player = event.getWhoClicked() instanceof Player clicker
                        ? clicker : null;
                // Cancelling here keeps players from taking placeholder panes or half-restored
                // items while the view is pending or active.
                if (isTransitionView(player, event.getView().getTopInventory())) {
                    event.setCancelled(true);
                    return true;
                }
            } else if (eventObject instanceof InventoryDragEvent event) {
                Player player = event.getWhoClicked() instanceof Player dragger
                        ? dragger : null;
                if (isTransitionView(player, event.getView().getTopInventory())) {
                    event.setCancelled(true);
                    return true;
                }
            } else if (eventObject instanceof InventoryOpenEvent event) {
                if (event.getPlayer() instanceof Player player) {
                    // Only records a start for the next tick; the contents are swapped later in
                    // begin.
                    queue(player, event.getInventory());
                }
            } else if (eventObject instanceof InventoryCloseEvent event) {
                if (event.getPlayer() instanceof Player player) {
                    // Passing the closed inventory cancels only a transition on that exact
                    // inventory, and its contents are written back before it is dropped.
                    cancel(player.getUniqueId(), event.getInventory(), true);
                }
            } else if (eventObject instanceof PlayerQuitEvent event) {
                // A null inventory cancels whatever this player has pending or active.
                cancel(event.getPlayer().getUniqueId(), null, true);
            } else if (eventObject instanceof PlayerKickEvent event) {
                cancel(event.getPlayer().getUniqueId(), null, true);
            }
        } catch (RuntimeException error) {
            // The error is logged and the event is left uncancelled.
            log(Level.WARNING, "Panel transition event handling failed", error);
        }
        return false;
    }

    private static boolean shouldAnimate(Inventory inventory) {
        // Both config switches default to true when missing, and the inventory must pass menuId,
        // so non-menu inventories are never animated.
        return registered
                && plugin != null
                && plugin.getConfig().getBoolean(
                "panel-transitions.enabled", true)
                && plugin.getConfig().getBoolean(
                "panel-transitions.pages.enabled", true)
                && menuId(inventory) != null;
    }

    /** Defers the transition start to the next tick. */
    private static void queue(Player player, Inventory inventory) {
        // Replaces any earlier transition for this player, restoring its items first.
        if (!shouldAnimate(inventory)) {
            return;
        }
        UUID playerId = player.getUniqueId();
        cancel(playerId, null, true);
        // Clamps the configured delay to 1..10 ticks: 0 becomes 1, 25 becomes 10, and a missing
        // key gives 2.
        int rowDelay = clamp(plugin.getConfig().getInt(
                "panel-transitions.pages.row-delay-ticks", 2), 1, 10);
        // Due at the next tick, so the open event completes before any slot is overwritten.
        PENDING.put(playerId,
                new PendingTransition(player, inventory, currentTick + 1L, rowDelay));
    }

    private static void startNow(Player player, Inventory inventory) {
        UUID playerId = player.getUniqueId();
        cancel(playerId, null, true);
        // The inventory opens before the animation check, so a disabled or non-menu inventory
        // still opens normally. The start its open event queued is dropped: it begins here.
        player.openInventory(inventory);
        PENDING.remove(playerId);
        if (!shouldAnimate(inventory)) {
            return;
        }
        int rowDelay = clamp(plugin.getConfig().getInt(
                "panel-transitions.pages.row-delay-ticks", 2), 1, 10);
        begin(playerId, player, inventory, rowDelay);
    }

    private static void begin(UUID playerId, Player player,
                              Inventory inventory, int rowDelay) {
        // A start that waited a tick is re-checked: the player must still be online and viewing
        // this exact inventory object.
        if (!player.isOnline()
                || player.getOpenInventory().getTopInventory() != inventory
                || !shouldAnimate(inventory)) {
            return;
        }
        // Captures the real menu before placeholders overwrite it; the array is copied, and items
        // are cloned later each time they are written back.
        ItemStack[] finalContents = inventory.getContents().clone();
        if (finalContents.length == 0) {
            return;
        }
        // Any transition still active for this player is written back before the new one is
        // recorded.
        ActiveTransition previous = ACTIVE.remove(playerId);
        if (previous != null) {
            restore(previous);
        }

        ActiveTransition transition = new ActiveTransition(
                player, inventory, finalContents, currentTick, rowDelay);
        ACTIVE.put(playerId, transition);

        ItemStack placeholder = placeholder();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, placeholder);
        }
        // Short UI click at volume 0.45 and pitch 1.35 marks the start.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK,
                0.45F, 1.35F);
    }

    private static void tick() {
        // Bumping first makes an entry queued at tick T, with startTick T+1, due on this run.
        // Pending runs before active, so a transition begun now shows its first row on the same
        // tick because elapsed is 0.
        currentTick++;
        processPending();
        processActive();
    }

    private static void processPending() {
        Iterator<Map.Entry<UUID, PendingTransition>> iterator =
                PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingTransition> entry = iterator.next();
            PendingTransition pending = entry.getValue();
            // Not yet due; the entry waits for a later tick.
            if (currentTick < pending.startTick) {
                continue;
            }
            // Removed through the iterator before begin runs, so the map is never changed outside
            // the iteration.
            iterator.remove();
            begin(entry.getKey(), pending.player, pending.inventory,
                    pending.rowDelayTicks);
        }
    }

    private static void processActive() {
        Iterator<Map.Entry<UUID, ActiveTransition>> iterator =
                ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveTransition transition = iterator.next().getValue();
            try {
                // The player left or is viewing something else: the captured contents go back into
                // the inventory so no panes remain in it.
                if (!transition.player.isOnline()
                        || transition.player.getOpenInventory().getTopInventory()
                        != transition.inventory) {
                    restore(transition);
                    iterator.remove();
                    continue;
                }

                // Example for 54 slots with a 2-tick delay: totalRows is (54+8)/9 = 6; elapsed 0
                // shows 1 row (slots 0-8), elapsed 2 shows 2 rows, and elapsed 10 reaches 6 rows,
                // which finishes. A 5-slot inventory gives 1 row and min(5, 9) = 5 slots, so it
                // finishes on its first tick.
                long elapsed = Math.max(0L, currentTick - transition.startedAt);
                int totalRows = Math.max(1,
                        (transition.contents.length + 8) / 9);
                int revealedRows = Math.min(totalRows,
                        1 + (int) (elapsed / transition.rowDelayTicks));
                int targetSlots = Math.min(transition.contents.length,
                        revealedRows * 9);
                // Only slots not yet written are filled; revealedSlots only grows, so earlier rows
                // are not rewritten each tick.
                for (int slot = transition.revealedSlots; slot < targetSlots;
                     slot++) {
                    transition.inventory.setItem(slot,
                            cloneItem(transition.contents[slot]));
                }
                transition.revealedSlots = Math.max(
                        transition.revealedSlots, targetSlots);

                if (revealedRows >= totalRows) {
                    // The final restore writes every slot once more from the captured contents
                    // before the entry is dropped.
                    restore(transition);
                    iterator.remove();
                }
            } catch (RuntimeException error) {
                // A failure for one player restores that menu and lets the loop go on with the
                // others.
                restore(transition);
                iterator.remove();
                log(Level.WARNING,
                        "A panel transition ended early; the complete original "
                                + "menu was restored", error);
            }
        }
    }

    /**
     * Compares by object identity, and also counts pending entries, so clicks during the one-tick
     * wait are cancelled too.
     */
    private static boolean isTransitionView(Player player, Inventory inventory) {
        if (player == null || inventory == null) {
            return false;
        }
        UUID playerId = player.getUniqueId();
        PendingTransition pending = PENDING.get(playerId);
        if (pending != null && pending.inventory == inventory) {
            return true;
        }
        ActiveTransition active = ACTIVE.get(playerId);
        return active != null && active.inventory == inventory;
    }

    /**
     * A null specificInventory matches any inventory; otherwise only a transition on that exact
     * object is cancelled. The restore flag controls whether the captured contents are written
     * back.
     */
    private static void cancel(UUID playerId,
                               Inventory specificInventory,
                               boolean restore) {
        if (playerId == null) {
            return;
        }
        PendingTransition pending = PENDING.get(playerId);
        if (pending != null && (specificInventory == null
                || pending.inventory == specificInventory)) {
            PENDING.remove(playerId);
        }
        ActiveTransition active = ACTIVE.get(playerId);
        if (active != null && (specificInventory == null
                || active.inventory == specificInventory)) {
            ACTIVE.remove(playerId);
            if (restore) {
                restore(active);
            }
        }
    }

    /**
     * Writes fresh clones, so the captured array itself is never handed out and stays reusable.
     */
    private static void restore(ActiveTransition transition) {
        if (transition == null) {
            return;
        }
        for (int slot = 0; slot < transition.contents.length; slot++) {
            transition.inventory.setItem(
                    slot, cloneItem(transition.contents[slot]));
        }
    }

    /**
     * Pane with a blank name, no lore and every item flag hidden; if the item has no meta, a plain
     * pane is used.
     */
    private static ItemStack placeholder() {
        ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            ModernComponentSupport.apply(meta, " ", List.of());
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    private static ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * After the class-name check, walks the holder class and its superclasses for a declared field
     * named id, and the nearest one found wins. A null value still yields a non-null result, so
     * that holder still animates; an access failure is logged and returns null, which turns the
     * animation off.
     */
    private static String menuId(Inventory inventory) {
        if (inventory == null) {
            return null;
        }
        InventoryHolder holder = inventory.getHolder();
        if (holder == null
                || !holder.getClass().getName().endsWith(MENU_HOLDER_SUFFIX)) {
            return null;
        }
        for (Class<?> type = holder.getClass(); type != null;
             type = type.getSuperclass()) {
            try {
                Field idField = type.getDeclaredField("id");
                idField.setAccessible(true);
                Object value = idField.get(holder);
                return value == null ? "" : String.valueOf(value);
            } catch (NoSuchFieldException ignored) {
                // Continue to a compatible superclass field.
            } catch (IllegalAccessException | RuntimeException error) {
                log(Level.WARNING,
                        "Could not read the original panel menu identity",
                        error);
                return null;
            }
        }
        return null;
    }

    private static Method findCompatibleMethod(Class<?> type,
                                               String name,
                                               Class<?> argumentType)
            throws NoSuchMethodException {
        // Searches from the given class upward and returns the first method with this name,
        // exactly one parameter, and a parameter type that accepts argumentType.
        for (Class<?> current = type; current != null;
             current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0]
                        .isAssignableFrom(argumentType)) {
                    return method;
                }
            }
        }
        // Reaches openOriginalPanel as a ReflectiveOperationException, where it is logged.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static int clamp(int value, int min, int max) {
        // Example: clamp(0, 1, 10) is 1, clamp(25, 1, 10) is 10, and clamp(4, 1, 10) is 4.
        return Math.max(min, Math.min(max, value));
    }

    private static void log(Level level, String message, Throwable error) {
        if (plugin == null) {
            return;
        }
        // Unwraps InvocationTargetException so the message names the exception the invoked method
        // threw.
        Throwable root = error instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause() : error;
        plugin.getLogger().log(level, message + ": "
                        + root.getClass().getSimpleName()
                        + (root.getMessage() == null ? "" : " - " + root.getMessage()),
                root);
    }

    /**
     * Holds the row delay read at queue time; later config changes do not affect an entry already
     * queued.
     */
    private static final class PendingTransition {
        private final Player player;
        private final Inventory inventory;
        private final long startTick;
        private final int rowDelayTicks;

        private PendingTransition(Player player, Inventory inventory,
                                  long startTick, int rowDelayTicks) {
            this.player = player;
            this.inventory = inventory;
            this.startTick = startTick;
            this.rowDelayTicks = rowDelayTicks;
        }
    }

    /**
     * revealedSlots starts at 0 and counts the leading slots already written back from contents.
     */
    private static final class ActiveTransition {
        private final Player player;
        private final Inventory inventory;
        private final ItemStack[] contents;
        private final long startedAt;
        private final int rowDelayTicks;
        private int revealedSlots;

        private ActiveTransition(Player player, Inventory inventory,
                                 ItemStack[] contents, long startedAt,
                                 int rowDelayTicks) {
            this.player = player;
            this.inventory = inventory;
            this.contents = contents;
            this.startedAt = startedAt;
            this.rowDelayTicks = rowDelayTicks;
        }
    }
}
