/*
 * Edits OmniPanel menu contents after an inventory opens, choosing which edits to make from the
 * view title once color codes and control characters are removed and it is lowercased. All access
 * goes through invoke on plain Objects, which matches public and then declared methods by name and
 * argument types, so the class imports no server types. Control-center and staff-hub menus lose
 * section buttons the viewer lacks permission for; player-action, unavailable and admin-tools
 * menus get replaced names and lore; world-rule and region-detail menus drop boundary items. One
 * title can trigger several of these checks, which run in source order, and any throwable ends the
 * pass silently.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PanelUiPatch {
    private PanelUiPatch() {
    }

    /**
     * The wrapper argument is the object checked for permissions in cleanupControlCenter.
     */
    public static void onInventoryOpen(Object plugin, Object event, Object wrapper) {
        try {
            // A missing view or top inventory stops here before any title check.
            Object top = getTopInventory(event);
            if (top == null) {
                return;
            }
            // Example: a title of "§6§lControl Center" becomes "control center".
            String title = strip(displayTitle(event)).toLowerCase(Locale.ROOT);

            if (title.contains("control center") || title.contains("staff hub")) {
                cleanupControlCenter(plugin, wrapper, top);
            }

            if (title.contains("player actions")) {
                polishPlayerActionText(top);
            }

            if (title.contains("unavailable")) {
                polishRemovedText(top);
            }

            if (title.contains("admin tools")) {
                polishAdminText(top);
            }

            if (title.contains("world rules") || title.contains("edit world rules") || title.contains("region detail")) {
                removeBoundaryItems(top);
            }
        } catch (Throwable ignored) {
            // Formatting failures are ignored so the menu stays usable.
        }
    }

    /**
     * Holding omnipanel.admin, omnipanel.section.all or omnipanel.use, or being op, counts as
     * admin for the unknown-item rule below.
     */
    private static void cleanupControlCenter(Object plugin, Object player, Object inventory) throws Exception {
        int size = sizeOf(inventory);
        boolean admin = hasAny(player, "omnipanel.admin", "omnipanel.section.all", "omnipanel.use");

        for (int i = 0; i < size; i++) {
            Object item = invoke(inventory, "getItem", i);
            if (item == null) {
                continue;
            }

            String display = strip(displayName(item)).toLowerCase(Locale.ROOT);
            String material = materialName(item);

            // Unnamed panes, barriers and air are left as filler for every viewer.
            if (display.isEmpty() && (material.contains("GLASS_PANE") || material.contains("BARRIER") || material.equals("AIR"))) {
                continue;
            }

            // Keep simple creator credit visible for everyone.
            if (isCreator(display, material)) {
                continue;
            }

            // An item tied to a section is cleared when the viewer lacks that section and kept
            // otherwise; continue keeps the admin rule from applying to it.
            String mappedSectionPerm = mappedSectionPerm(display, material);
            if (mappedSectionPerm != null) {
                if (!hasSection(player, mappedSectionPerm)) {
                    // Passing null clears the slot.
                    invoke(inventory, "setItem", i, (Object) null);
                }
                continue;
            }

            // Unknown tool: staff/admins can see it; normal players get
            // only recognized menu items and creator branding.
            if (!admin) {
                invoke(inventory, "setItem", i, (Object) null);
            }
        }
    }

    /**
     * Each renameMatching call scans the whole inventory separately, and the loop afterwards reads
     * the already renamed names.
     */
    private static void polishPlayerActionText(Object inventory) throws Exception {
        renameMatching(inventory, "more util", "&bMore Utilities", Arrays.asList(
                "&7Open page 2 for extra",
                "&7player tools and quick effects."
        ));
        renameMatching(inventory, "rollback", "&eDisabled Stick", Arrays.asList(
                "&7Give yourself the disabled stick.",
                "&7Right click blocks to inspect history.",
                "&7Sneak + right click to restore the last change."
        ));
        // With null name and lore, the matching items are only written back with their meta
        // unchanged.
        renameMatching(inventory, "staff mode", null, null);

        int size = sizeOf(inventory);
        for (int i = 0; i < size; i++) {
            Object item = invoke(inventory, "getItem", i);
            if (item == null) {
                continue;
            }
            String display = strip(displayName(item)).toLowerCase(Locale.ROOT);
            if (display.contains("staff mode") || display.contains("enter staff") || display.contains("exit staff")) {
                // Example: a stripped name of "exit staff mode" gets the green exit label and the
                // restore-inventory lore; any other staff-mode item gets the enter label and the
                // vanish lore.
                renameSlot(inventory, i, display.contains("exit") ? "&aExit Staff Mode" : "&eEnter Staff Mode", display.contains("exit")
                        ? Arrays.asList("&7Restore your staff inventory and leave vanish.", "&7Quick access for moderation work.")
                        : Arrays.asList("&7Enable vanish and your staff hotbar loadout.", "&7Quick access for moderation work."));
            }
            // Only the exact name "back" matches here; a name like "back to menu" does not.
            if (display.equals("back") || display.contains("return to player actions")) {
                renameSlot(inventory, i, "&7Back", Collections.singletonList("&7Return to Player Actions page 1."));
            }
        }
    }

    /**
     * Same pattern as the player-action menu: the page-2 button is renamed, then back buttons are
     * relabelled to point at page 1.
     */
    private static void polishRemovedText(Object inventory) throws Exception {
        renameMatching(inventory, "more removed", "&dUnavailable", Arrays.asList(
                "&7Open page 2 for extra",
                "&7disabled effects and scare tools."
        ));
        int size = sizeOf(inventory);
        for (int i = 0; i < size; i++) {
            Object item = invoke(inventory, "getItem", i);
            if (item == null) {
                continue;
            }
            String display = strip(displayName(item)).toLowerCase(Locale.ROOT);
            if (display.equals("back") || display.contains("return to removed")) {
                renameSlot(inventory, i, "&7Back", Collections.singletonList("&7Return to Unavailable page 1."));
            }
        }
    }

    /**
     * Renames every item whose stripped name contains "rollback", in any slot.
     */
    private static void polishAdminText(Object inventory) throws Exception {
        int size = sizeOf(inventory);
        for (int i = 0; i < size; i++) {
            Object item = invoke(inventory, "getItem", i);
            if (item == null) {
                continue;
            }
            String display = strip(displayName(item)).toLowerCase(Locale.ROOT);
            if (!display.contains("rollback")) {
                continue;
            }
            renameSlot(inventory, i, "&eDisabled Stick", Arrays.asList(
                    "&7Give yourself the disabled stick.",
                    "&7Right click blocks to inspect history.",
                    "&7Sneak + right click to restore the last change."
            ));
        }
    }

    /**
     * Clears every item whose stripped name contains either boundary phrase; nothing else in the
     * menu changes.
     */
    private static void removeBoundaryItems(Object inventory) throws Exception {
        int size = sizeOf(inventory);
        for (int i = 0; i < size; i++) {
            Object item = invoke(inventory, "getItem", i);
            if (item == null) {
                continue;
            }
            String display = strip(displayName(item)).toLowerCase(Locale.ROOT);
            if (display.contains("stay in lobby") || display.contains("stay in boundary")) {
                invoke(inventory, "setItem", i, (Object) null);
            }
        }
    }

    private static boolean isCreator(String display, String material) {
        // Matches on the material alone or on any of several name substrings, so one hit is
        // enough.
        return material.contains("PLAYER_HEAD") || display.contains("made by") || display.contains("examplemaker") || display.contains("creator");
    }

    /**
     * The first matching branch wins, and material tests are substring tests on the enum name.
     * Example: a diamond pickaxe named "Server World" maps to admintools, because that branch
     * comes before the world one.
     */
    private static String mappedSectionPerm(String display, String material) {
        if (display.contains("player browser") || material.contains("CRAFTING_TABLE") || material.contains("PLAYER_HEAD")) {
            return "omnipanel.section.playerbrowser";
        }
        if (display.contains("admin tools") || material.contains("AMETHYST_SHARD") || material.contains("NETHERITE_SWORD") || material.contains("DIAMOND_PICKAXE")) {
            return "omnipanel.section.admintools";
        }
        if (display.contains("ranks") || display.contains("rank browser") || material.contains("CLOCK")) {
            return "omnipanel.section.ranks";
        }
        if (display.contains("command center") || material.contains("NETHER_STAR") || material.contains("REDSTONE") || material.contains("ENDER_EYE")) {
            return "omnipanel.section.commandcenter";
        }
        if (display.contains("world manager") || display.contains("world") || material.contains("ENDER_PEARL") || material.contains("COMPASS") || material.contains("MAP")) {
            return "omnipanel.section.worldmanager";
        }
        if (display.contains("system") || display.contains("alerts") || display.contains("score") || material.contains("BOOK") || material.contains("WRITABLE_BOOK")) {
            return "omnipanel.section.systemscore";
        }
        if (display.contains("removed")) {
            return "omnipanel.section.disabledroute";
        }
        return null;
    }

    private static boolean hasSection(Object player, String node) {
        // Grants the section for the node itself, node plus ".all", omnipanel.section.all,
        // omnipanel.admin, or op status through hasAny.
        return hasAny(player, node, node + ".all", "omnipanel.section.all", "omnipanel.admin");
    }

    /**
     * Null or blank nodes are skipped and the first granted node returns true; with none granted
     * it falls back to isOp. Any failure gives false, which in cleanupControlCenter hides the
     * item.
     */
    private static boolean hasAny(Object player, String... nodes) {
        try {
            for (String node : nodes) {
                if (node == null || node.isBlank()) {
                    continue;
                }
                Object result = invoke(player, "hasPermission", node);
                if (Boolean.TRUE.equals(result)) {
                    return true;
                }
            }
            Object op = invoke(player, "isOp");
            return Boolean.TRUE.equals(op);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void renameMatching(Object inventory, String needle, String name, List<String> lore) throws Exception {
        int size = sizeOf(inventory);
        for (int i = 0; i < size; i++) {
            Object item = invoke(inventory, "getItem", i);
            if (item == null) {
                continue;
            }
            String display = strip(displayName(item)).toLowerCase(Locale.ROOT);
            // Substring test on the stripped lowercase name, so needles must be lowercase to
            // match.
            if (display.contains(needle)) {
                renameSlot(inventory, i, name, lore);
            }
        }
    }

    /**
     * Re-reads the slot and leaves the name or lore unchanged when it is null. Bukkit's
     * getItemMeta gives a copy, so the meta is set back on the item and the item is written back
     * to the slot.
     */
    private static void renameSlot(Object inventory, int slot, String name, List<String> lore) throws Exception {
        Object item = invoke(inventory, "getItem", slot);
        if (item == null) {
            return;
        }
        Object meta = invoke(item, "getItemMeta");
        if (meta == null) {
            return;
        }
        if (name != null) {
            invoke(meta, "setDisplayName", color(name));
        }
        if (lore != null) {
            invoke(meta, "setLore", colorList(lore));
        }
        invoke(item, "setItemMeta", meta);
        invoke(inventory, "setItem", slot, item);
    }

    /**
     * Converts every entry with color into a new list and leaves the input list unchanged.
     */
    private static List<String> colorList(List<String> input) {
        ArrayList<String> out = new ArrayList<>();
        for (String value : input) {
            out.add(color(value));
        }
        return out;
    }

    /**
     * A null view gives an empty title, so no title check matches.
     */
    private static String displayTitle(Object event) throws Exception {
        Object view = invoke(event, "getView");
        if (view == null) {
            return "";
        }
        return String.valueOf(invoke(view, "getTitle"));
    }

    private static Object getTopInventory(Object event) throws Exception {
        Object view = invoke(event, "getView");
        if (view == null) {
            return null;
        }
        return invoke(view, "getTopInventory");
    }

    private static int sizeOf(Object inventory) throws Exception {
        // Throws if getSize returns null or a non-number; onInventoryOpen swallows that.
        return ((Number) invoke(inventory, "getSize")).intValue();
    }

    /**
     * Returns an empty string for a missing meta, an unnamed item or any failure, so such items
     * match no non-empty needle.
     */
    private static String displayName(Object item) {
        try {
            Object meta = invoke(item, "getItemMeta");
            if (meta == null) {
                return "";
            }
            Object has = invoke(meta, "hasDisplayName");
            if (!Boolean.TRUE.equals(has)) {
                return "";
            }
            return String.valueOf(invoke(meta, "getDisplayName"));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Gives the material enum name, such as BLACK_STAINED_GLASS_PANE, or an empty string on
     * failure.
     */
    private static String materialName(Object item) {
        try {
            Object material = invoke(item, "getType");
            return String.valueOf(invoke(material, "name"));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String color(String input) {
        // Every ampersand becomes the section sign, so "&7Back" becomes "§7Back".
        return input == null ? null : input.replace('&', '§');
    }

    private static String strip(String input) {
        if (input == null) {
            return "";
        }
        // Drops each section sign together with the character after it, then Unicode control and
        // format characters, then trims; for example "§e§lRollback " becomes "Rollback".
        return input.replaceAll("§.", "").replaceAll("\\p{C}", "").trim();
    }

    /**
     * A null target returns null instead of throwing, so a chain such as getView then
     * getTopInventory ends in null. A missing method throws NoSuchMethodException, and exceptions
     * thrown by the called method propagate.
     */
    private static Object invoke(Object target, String methodName, Object... args) throws Exception {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        Method method = findMethod(type, methodName, args);
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "." + methodName);
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Public methods, including inherited ones, are searched first, then methods declared on the
     * class itself; the first name and argument match wins.
     */
    private static Method findMethod(Class<?> type, String methodName, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Counts must match exactly; a null argument is accepted for any parameter type, and other
     * arguments must fit the boxed parameter type.
     */
    private static boolean matches(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                continue;
            }
            Class<?> boxed = box(params[i]);
            if (!boxed.isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps primitives to their wrapper classes, so an autoboxed Integer slot argument matches
     * getItem(int).
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }
}
