/*
 * Sets item names, lore and inventory titles through Adventure components when the server API has
 * them, and otherwise through Bukkit's legacy String setters. initialize looks up the serializer
 * and the target methods once by reflection, caches them and sets the shared available flag.
 * createInventory, apply and applyDisplayName read that flag and the cached Method handles, so
 * initialize must have succeeded before they take the component path. A reflective failure during
 * any call clears available for all later calls and logs at most one warning.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

final class ModernComponentSupport {
    /**
     * initialized makes the lookup run at most once, and available gates every component path;
     * both are shared by all callers.
     */
    private static boolean initialized;
    private static boolean available;
    /**
     * A single flag covers both initialization and runtime failures, so at most one warning is
     * ever logged.
     */
    private static boolean warned;
    private static Logger logger;

    private static Object legacySerializer;
    private static Method deserializeMethod;
    private static Method displayNameMethod;
    private static Method loreMethod;
    private static Method createInventoryMethod;

    private ModernComponentSupport() {
    }

    static synchronized void initialize(JavaPlugin plugin) {
        // The logger is captured even on repeat calls, so a later call with a non-null plugin can
        // still supply it.
        if (plugin != null && logger == null) {
            logger = plugin.getLogger();
        }
        if (initialized) {
            return;
        }
        // Set before the try so that a failed lookup is not retried on the next call.
        initialized = true;

        try {
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            Class<?> legacySerializerClass = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
            // legacySection() is static, so it is invoked with a null target; deserialize is later
            // invoked on the returned serializer to turn section-sign codes into a Component.
            legacySerializer = legacySerializerClass.getMethod("legacySection").invoke(null);
            deserializeMethod = legacySerializerClass.getMethod("deserialize", String.class);
            displayNameMethod = ItemMeta.class.getMethod("displayName", componentClass);
            loreMethod = ItemMeta.class.getMethod("lore", java.util.List.class);
            createInventoryMethod = Bukkit.class.getMethod("createInventory", InventoryHolder.class, int.class, componentClass);
            available = true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            available = false;
        } catch (IllegalAccessException | InvocationTargetException | LinkageError ex) {
            available = false;
            warnOnce("Modern component support could not be initialized; using Bukkit legacy text fallback: "
                    + ex.getClass().getSimpleName() + messageSuffix(ex));
        }
    }

    static Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (available) {
            try {
                // If the reflective call returns something that is not an Inventory, control falls
                // through to the String-title overload below.
                Object componentTitle = deserializeMethod.invoke(legacySerializer, title);
                Object inventory = createInventoryMethod.invoke(null, holder, size, componentTitle);
                if (inventory instanceof Inventory) {
                    return (Inventory) inventory;
                }
            } catch (IllegalAccessException | InvocationTargetException | LinkageError ex) {
                disableAfterFailure("inventory title", ex);
            }
        }
        return Bukkit.createInventory(holder, size, title);
    }

    static void apply(ItemMeta meta, String name, List<String> lore) {
        if (meta == null) {
            return;
        }
        if (available) {
            try {
                Object displayName = deserializeMethod.invoke(legacySerializer, name);
                displayNameMethod.invoke(meta, displayName);

                // Each lore line is deserialized on its own, and the resulting list goes to the
                // lore(List) method found during initialization.
                List<Object> loreComponents = new ArrayList<>(lore.size());
                for (String line : lore) {
                    loreComponents.add(deserializeMethod.invoke(legacySerializer, line));
                }
                loreMethod.invoke(meta, loreComponents);
                // Returning skips the legacy setters; after a failure, the code below the catch
                // sets both the name and the lore again through the String API.
                return;
            } catch (IllegalAccessException | InvocationTargetException | LinkageError ex) {
                disableAfterFailure("item text", ex);
            }
        }
        meta.setDisplayName(name);
        meta.setLore(lore);
    }

    static void applyDisplayName(ItemMeta meta, String name) {
        if (meta == null) {
            return;
        }
        if (available) {
            try {
                Object displayName = deserializeMethod.invoke(legacySerializer, name);
                displayNameMethod.invoke(meta, displayName);
                return;
            } catch (IllegalAccessException | InvocationTargetException | LinkageError ex) {
                disableAfterFailure("item display name", ex);
            }
        }
        meta.setDisplayName(name);
    }

    /**
     * available is never set back to true, because initialize returns early once it has run.
     */
    private static synchronized void disableAfterFailure(String area, Throwable throwable) {
        available = false;
        warnOnce("Modern component " + area + " failed; using Bukkit legacy text fallback: "
                + throwable.getClass().getSimpleName() + messageSuffix(throwable));
    }

    private static synchronized void warnOnce(String message) {
        // With no logger, the message is dropped and warned stays false, so a later warning can
        // still be logged.
        if (warned || logger == null) {
            return;
        }
        warned = true;
        logger.warning(message);
    }

    private static String messageSuffix(Throwable throwable) {
        // For example, a message "boom" gives " - boom", while a null or blank message gives "".
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? "" : " - " + message;
    }
}
