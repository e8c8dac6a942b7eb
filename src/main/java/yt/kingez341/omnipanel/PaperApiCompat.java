/*
 * Wraps a handful of Bukkit player and inventory calls so that each one either completes or
 * quietly does nothing, with no exception reaching the caller. Opening an inventory, setting item
 * meta, listing online players and creating an inventory are looked up by name at runtime, so
 * differing method signatures on the server can still be matched. The methods share no state and
 * need no call order; failures show up as null, false or an empty list, so callers must check what
 * createInventory and setItemMeta return.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class PaperApiCompat {
    private PaperApiCompat() {}

    public static void openInventory(Player player, Inventory inventory) {
        if (player == null || inventory == null) return;
        try {
            // getMethod sees only public methods of the runtime class; a failed lookup, or an
            // exception thrown inside openInventory itself, ends in the catch below.
            Method open = player.getClass().getMethod("openInventory", Inventory.class);
            open.invoke(player, inventory);
        } catch (Throwable ignored) {
            // Opening is best-effort; failures are ignored.
        }
    }

    public static boolean setItemMeta(ItemStack stack, Object meta) {
        if (stack == null || meta == null) return false;
        try {
            // Any public setItemMeta whose one parameter accepts the meta's class matches, and the
            // first match wins; true means only that the call returned without throwing.
            for (Method method : stack.getClass().getMethods()) {
                if (method.getName().equals("setItemMeta")
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(meta)) {
                    method.invoke(stack, meta);
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    @SuppressWarnings("unchecked")
    public static Iterable<? extends Player> onlinePlayers() {
        try {
            // Calling getOnlinePlayers reflectively lets both a collection result and an array
            // result be handled below.
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object players = bukkit.getMethod("getOnlinePlayers").invoke(null);
            if (players instanceof Iterable<?>) {
                return (Iterable<? extends Player>) players;
            }
            // Older APIs returned an array of players.
            if (players != null && players.getClass().isArray()) {
                // Null slots are dropped and the rest are copied as they are, so the unchecked
                // cast is right only if the array held players.
                List<Object> converted = new ArrayList<>();
                for (Object player : (Object[]) players) {
                    if (player != null) converted.add(player);
                }
                return (Iterable<? extends Player>) (Iterable<?>) converted;
            }
        } catch (Throwable ignored) {
        }
        // Reached when the lookup throws or the result is null, or is neither iterable nor an
        // array.
        return Collections.emptyList();
    }

    public static Inventory createInventory(int size, String title) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Class<?> holder = Class.forName("org.bukkit.inventory.InventoryHolder");
            Method create = bukkit.getMethod("createInventory", holder, int.class, String.class);
            // The cast to Object makes null a single holder argument rather than the varargs array
            // itself.
            Object inventory = create.invoke(null, (Object) null, size, title);
            return inventory instanceof Inventory ? (Inventory) inventory : null;
        } catch (Throwable ignored) {
            try {
                // The fallback takes any three-argument createInventory with int and String in the
                // last two slots, whatever the first parameter type, since the null first argument
                // fits any reference type.
                for (Method method : Class.forName("org.bukkit.Bukkit").getMethods()) {
                    if (!method.getName().equals("createInventory") || method.getParameterCount() != 3) continue;
                    Class<?>[] types = method.getParameterTypes();
                    if (types[1] != int.class || types[2] != String.class) continue;
                    Object inventory = method.invoke(null, (Object) null, size, title);
                    if (inventory instanceof Inventory) return (Inventory) inventory;
                }
            } catch (Throwable ignoredAgain) {}
        }
        return null;
    }

    public static void addItems(Inventory inventory, ItemStack... items) {
        // Null or empty input returns at once; items that do not fit are lost because addItem's
        // leftover map is discarded.
        if (inventory == null || items == null || items.length == 0) return;
        try {
            inventory.addItem(items);
        } catch (Throwable ignored) {
            // Optional UI compatibility hook.
        }
    }

    public static void updateInventory(Player player) {
        if (player == null) return;
        try {
            player.updateInventory();
        } catch (Throwable ignored) {
            // Optional UI compatibility hook.
        }
    }
}
