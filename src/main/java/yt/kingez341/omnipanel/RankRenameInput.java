/*
 * Collects a new rank name from a player and hands it to a callback. open first tries a Paper
 * dialog, loaded by reflection only when the Paper dialog API is on the classpath. Otherwise it
 * opens an anvil whose holder carries the callback. The listener, which register installs once
 * with the owning plugin, cancels every click and drag in such an anvil. When the result slot is
 * clicked, it closes the anvil and runs the callback on the next server tick with the result's
 * display name.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class RankRenameInput implements Listener {
    /**
     * Set once by register, and the click handler schedules the callback against it, so register
     * must run before any anvil is confirmed.
     */
    private static JavaPlugin plugin;
    private static RankRenameInput listener;

    private RankRenameInput() {
    }

    /**
     * Synchronized and guarded so the listener is registered at most once; a null owner leaves the
     * class unregistered.
     */
    public static synchronized void register(JavaPlugin owner) {
        if (listener != null || owner == null) {
            return;
        }
        plugin = owner;
        listener = new RankRenameInput();
        Bukkit.getPluginManager().registerEvents(listener, owner);
    }

    public static void open(Player player, String title, String currentName, Consumer<String> callback) {
        if (player == null || callback == null) {
            return;
        }
        // A true return means the dialog took over, and the anvil is not opened.
        if (tryPaperDialog(player, title, currentName, callback)) {
            return;
        }
        openAnvil(player, title, currentName, callback);
    }

    /**
     * Returns false whenever the dialog path cannot be used, which makes open fall back to the
     * anvil.
     */
    private static boolean tryPaperDialog(Player player, String title, String currentName, Consumer<String> callback) {
        try {
            // The probe with initialize set to false only checks that the Paper API is present;
            // the helper class is then loaded by name, so this class never links against Paper
            // types directly.
            Class.forName("io.papermc.paper.dialog.Dialog", false, RankRenameInput.class.getClassLoader());
            Class<?> dialogClass = Class.forName(
                    "yt.kingez341.omnipanel.PaperRankRenameDialog",
                    true,
                    RankRenameInput.class.getClassLoader());
            dialogClass.getDeclaredMethod("show", Player.class, String.class, String.class, Consumer.class)
                    .invoke(null, player, title, currentName == null ? "" : currentName, callback);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (NoSuchMethodException | IllegalAccessException ignored) {
            return false;
        } catch (InvocationTargetException failure) {
            if (plugin != null) {
                Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                plugin.getLogger().warning("Paper rank dialog was unavailable; using the anvil input fallback: "
                        + cause.getClass().getSimpleName() + " - " + cause.getMessage());
            }
            return false;
        }
    }

    private static void openAnvil(Player player, String title, String currentName, Consumer<String> callback) {
        AnvilHolder holder = new AnvilHolder(callback);
        // The holder is how the listeners recognise this inventory, and bind lets its getInventory
        // return it.
        Inventory input = Bukkit.createInventory(holder, InventoryType.ANVIL, title == null ? "Rename Rank" : title);
        holder.bind(input);

        // Slot 0 gets a name tag labelled with the current name, or "Rank name" when that is null
        // or blank, so the anvil has an item to rename.
        ItemStack nameTag = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = nameTag.getItemMeta();
        if (meta != null) {
            ModernComponentSupport.apply(meta,
                    currentName == null || currentName.isBlank() ? "Rank name" : currentName,
                    List.of(
                            "§7Type the new display name above.",
                            "§7Take the result to confirm."));
            nameTag.setItemMeta(meta);
        }
        input.setItem(0, nameTag);
        player.openInventory(input);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof AnvilHolder anvil)) {
            return;
        }

        // Cancelled before any other check so no item can be taken or moved in this anvil, the
        // output included.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Only the result slot confirms.
        if (event.getRawSlot() != 2) {
            return;
        }

        // An output item without meta has no name to read, so such a click does nothing.
        ItemStack result = event.getCurrentItem();
        if (result == null || !result.hasItemMeta()) {
            return;
        }

        String value = result.getItemMeta().getDisplayName();
        // The inventory is closed first and the callback deferred to the next tick, so the
        // callback runs outside this click event.
        player.closeInventory();
        Bukkit.getScheduler().runTask(plugin, () -> anvil.complete(value));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (top.getHolder() instanceof AnvilHolder) {
            event.setCancelled(true);
        }
    }

    private static final class AnvilHolder implements InventoryHolder {
        private final Consumer<String> callback;
        private Inventory inventory;
        private boolean completed;

        private AnvilHolder(Consumer<String> callback) {
            this.callback = callback;
        }

        private void bind(Inventory inventory) {
            this.inventory = inventory;
        }

        /**
         * The completed flag makes the callback fire at most once per anvil, even if the result is
         * clicked again before the close takes effect.
         */
        private void complete(String value) {
            if (completed) {
                return;
            }
            completed = true;
            callback.accept(value);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
