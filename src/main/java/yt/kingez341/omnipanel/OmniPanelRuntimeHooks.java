/*
 * Decides, by reflection on the player and inventory objects it is handed, which panel menus and
 * menu entries a player may see or click, using permission strings. Menu titles and item labels
 * are normalized, and the title is mapped to a section key. The section must pass a permission
 * check before an item label is matched, first against the static label-to-permission tables and,
 * failing a match, against permission names built from the label itself. Every check ends in
 * hasAny, which calls hasPermission reflectively and counts any failure as a denial. The tables
 * are filled once in the static initializer and only read afterwards.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class OmniPanelRuntimeHooks {
    /**
     * Maps a normalized label fragment to one permission for the playeractions context. Lookups
     * use substring matching in insertion order, so one label can hit several keys.
     */
    private static final Map<String, String> PLAYER_ACTION_PERMS = new LinkedHashMap<>();
    /**
     * Same shape as the player action table, but consulted for the disabledroute context.
     */
    private static final Map<String, String> REMOVED_PERMS = new LinkedHashMap<>();
    /**
     * Label fragments for the admintools context, matched by substring like the other tables.
     */
    private static final Map<String, String> ADMIN_TOOL_PERMS = new LinkedHashMap<>();
    /**
     * Each list holds alternative permissions for one inventory rollback entry; a player holding
     * any one of them is allowed.
     */
    private static final Map<String, List<String>> INVENTORY_ROLLBACK_PERMS = new LinkedHashMap<>();

    static {
        // Keys pass through normalize, so they have the same form as the labels later tested
        // against them. Because matching uses contains, a "flash inspect" label also hits the
        // "inspect" key and yields both permissions.
        put(PLAYER_ACTION_PERMS, "inspect", "omnipanel.action.inspect");
        put(PLAYER_ACTION_PERMS, "flash inspect", "omnipanel.action.flashinspect");
        put(PLAYER_ACTION_PERMS, "inventory check", "omnipanel.action.inventorycheck");
        put(PLAYER_ACTION_PERMS, "armor check", "omnipanel.action.armorcheck");
        put(PLAYER_ACTION_PERMS, "bring here", "omnipanel.action.bringhere");
        put(PLAYER_ACTION_PERMS, "safe pull", "omnipanel.action.safepull");
        put(PLAYER_ACTION_PERMS, "send spawn", "omnipanel.action.sendspawn");
        put(PLAYER_ACTION_PERMS, "heal", "omnipanel.action.heal");
        put(PLAYER_ACTION_PERMS, "feed", "omnipanel.action.feed");
        put(PLAYER_ACTION_PERMS, "clear effects", "omnipanel.action.cleareffects");
        put(PLAYER_ACTION_PERMS, "clear inventory", "omnipanel.action.clearinventory");
        put(PLAYER_ACTION_PERMS, "strip armor", "omnipanel.action.striparmor");
        put(PLAYER_ACTION_PERMS, "rollback", "omnipanel.action.rollback");
        put(PLAYER_ACTION_PERMS, "smite", "omnipanel.action.smite");
        put(PLAYER_ACTION_PERMS, "soft smite", "omnipanel.action.softsmite");
        put(PLAYER_ACTION_PERMS, "toggle fly", "omnipanel.action.togglefly");
        put(PLAYER_ACTION_PERMS, "freeze", "omnipanel.action.freeze");

        put(REMOVED_PERMS, "fake death", "omnipanel.removed.fakedeath");
        put(REMOVED_PERMS, "jump lock", "omnipanel.removed.jumplock");
        put(REMOVED_PERMS, "blind", "omnipanel.removed.blind");
        put(REMOVED_PERMS, "darkness", "omnipanel.removed.darkness");
        // "freeze" also appears in the player action table; the context chooses which table is
        // read.
        put(REMOVED_PERMS, "freeze", "omnipanel.removed.freeze");

        put(ADMIN_TOOL_PERMS, "give full loadout", "omnipanel.admintools.giveloadout");
        put(ADMIN_TOOL_PERMS, "ban hammer", "omnipanel.admintools.banhammer");
        put(ADMIN_TOOL_PERMS, "9x9 pickaxe", "omnipanel.admintools.pickaxe9x9");
        put(ADMIN_TOOL_PERMS, "tree chopper", "omnipanel.admintools.treechopper");
        put(ADMIN_TOOL_PERMS, "insta kill", "omnipanel.admintools.instakill");

        // A list's entries are alternatives. For example, "restore my inventory" accepts
        // restore.self.inventory, restore.inventory or restore.self.full.
        roll("snapshot me now", "omnipanel.inventoryrollback.snapshot.self", "omnipanel.inventoryrollback.snapshot.me");
        roll("snapshot everyone", "omnipanel.inventoryrollback.snapshot.everyone", "omnipanel.inventoryrollback.snapshot.all");
        roll("restore my inventory", "omnipanel.inventoryrollback.restore.self.inventory", "omnipanel.inventoryrollback.restore.inventory", "omnipanel.inventoryrollback.restore.self.full");
        roll("restore my ender chest", "omnipanel.inventoryrollback.restore.self.ender", "omnipanel.inventoryrollback.restore.ender", "omnipanel.inventoryrollback.restore.self.full");
        roll("inspect my inventory snapshot", "omnipanel.inventoryrollback.inspect.self.inventory", "omnipanel.inventoryrollback.inspect.inventory", "omnipanel.inventoryrollback.inspect.self");
        roll("inspect my ender snapshot", "omnipanel.inventoryrollback.inspect.self.ender", "omnipanel.inventoryrollback.inspect.ender", "omnipanel.inventoryrollback.inspect.self");
        roll("open offline targets", "omnipanel.inventoryrollback.offline", "omnipanel.inventoryrollback.target.select", "omnipanel.inventoryrollback.browser");
        roll("clear my inventory", "omnipanel.inventoryrollback.clear.self.inventory", "omnipanel.inventoryrollback.clear.inventory", "omnipanel.inventoryrollback.clear.self");
        roll("clear my ender chest", "omnipanel.inventoryrollback.clear.self.ender", "omnipanel.inventoryrollback.clear.ender", "omnipanel.inventoryrollback.clear.self");
        roll("clear dropped items", "omnipanel.inventoryrollback.cleanup.items", "omnipanel.inventoryrollback.cleanup", "omnipanel.inventoryrollback.worldcleanup");
        roll("hostile cleanup", "omnipanel.inventoryrollback.cleanup.hostiles", "omnipanel.inventoryrollback.cleanup", "omnipanel.inventoryrollback.worldcleanup");

        roll("open player browser", "omnipanel.inventoryrollback.browser", "omnipanel.inventoryrollback.target.select", "omnipanel.inventoryrollback.playerbrowser");
        // "selected target" is also a substring of "snapshot selected target", so that label
        // collects target.view and target.select in addition to its own snapshot permissions.
        roll("selected target", "omnipanel.inventoryrollback.target.view", "omnipanel.inventoryrollback.target.select");
        roll("snapshot selected target", "omnipanel.inventoryrollback.snapshot.target", "omnipanel.inventoryrollback.snapshot.selected");
        roll("restore selected inventory", "omnipanel.inventoryrollback.restore.target.inventory", "omnipanel.inventoryrollback.restore.target.full", "omnipanel.inventoryrollback.restore.target.all");
        roll("restore selected ender", "omnipanel.inventoryrollback.restore.target.ender", "omnipanel.inventoryrollback.restore.target.full", "omnipanel.inventoryrollback.restore.target.all");
        roll("inspect selected inventory", "omnipanel.inventoryrollback.inspect.target.inventory", "omnipanel.inventoryrollback.inspect.target", "omnipanel.inventoryrollback.inspect.target.all");
        roll("inspect selected ender", "omnipanel.inventoryrollback.inspect.target.ender", "omnipanel.inventoryrollback.inspect.target", "omnipanel.inventoryrollback.inspect.target.all");
        roll("clear selected inventory", "omnipanel.inventoryrollback.clear.target.inventory", "omnipanel.inventoryrollback.clear.target", "omnipanel.inventoryrollback.clear.target.all");
        roll("clear selected ender", "omnipanel.inventoryrollback.clear.target.ender", "omnipanel.inventoryrollback.clear.target", "omnipanel.inventoryrollback.clear.target.all");

        roll("open player actions", "omnipanel.inventoryrollback.playeractions", "omnipanel.inventoryrollback.target.select");
        roll("open core disabled browser", "omnipanel.inventoryrollback.browser", "omnipanel.inventoryrollback.compare");
        roll("open core restore panel", "omnipanel.inventoryrollback.restorepanel", "omnipanel.inventoryrollback.restore.target.all", "omnipanel.inventoryrollback.restore.target.full");

        roll("clear my player kills", "omnipanel.inventoryrollback.stats.self.kills", "omnipanel.inventoryrollback.stats.self");
        roll("clear my deaths", "omnipanel.inventoryrollback.stats.self.deaths", "omnipanel.inventoryrollback.stats.self");
        roll("clear my playtime", "omnipanel.inventoryrollback.stats.self.playtime", "omnipanel.inventoryrollback.stats.self");
        roll("stats summary", "omnipanel.inventoryrollback.stats.self", "omnipanel.inventoryrollback.stats");
        roll("clear selected kills", "omnipanel.inventoryrollback.stats.target.kills", "omnipanel.inventoryrollback.stats.target");
        roll("clear selected deaths", "omnipanel.inventoryrollback.stats.target.deaths", "omnipanel.inventoryrollback.stats.target");
        roll("clear selected playtime", "omnipanel.inventoryrollback.stats.target.playtime", "omnipanel.inventoryrollback.stats.target");
    }

    private OmniPanelRuntimeHooks() {}

    /**
     * Works on whole panel titles rather than item labels. It returns null when the normalized
     * title is blank or names no known section, and otherwise returns the section permission check
     * as a Boolean.
     */
    public static Boolean mainPanelItemAllowedHook(Object player, String title) {
        String name = normalize(title);
        if (name.isBlank()) return null;
        String section = mainPanelSectionKey(name);
        if (section == null) return null;
        return sectionAllowed(player, section);
    }

    /**
     * Returns null when the title maps to no context. Otherwise it applies the full item rule to
     * the clicked label, which gets the same normalization as titles and table keys.
     */
    public static Boolean extraMenuClickPermission(Object player, String title, String label) {
        String context = contextFromTitle(title);
        if (context == null) return null;
        return itemAllowed(player, context, normalize(label), true);
    }

    /**
     * Scans every slot and replaces the item with null wherever its normalized display name fails
     * the item rule. It returns false only when there is no context or no inventory. An exception
     * during the scan stops it at that slot and still returns true.
     */
    public static boolean applyExtraMenuPermissionFilter(Object player, String title, Object inventory) {
        String context = contextFromTitle(title);
        if (context == null || inventory == null) return false;
        try {
            // Inventory size and items are read by reflection, so the class does not depend on
            // inventory types at compile time.
            int size = ((Number) invoke(inventory, "getSize")).intValue();
            for (int slot = 0; slot < size; slot++) {
                Object item = invoke(inventory, "getItem", slot);
                if (item == null) continue;
                String label = normalize(displayName(item));
                // Items whose name normalizes to nothing stay in place; itemAllowed would pass
                // them anyway.
                if (label.isBlank()) continue;
                if (!itemAllowed(player, context, label, false)) invoke(inventory, "setItem", slot, (Object) null);
            }
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static Boolean blockWorldInventoryHubClick(Object player, Object inventory, int slot, String title) {
        return null;
    }

    /**
     * Expects an already normalized title. The first matching test wins, so order matters: a title
     * containing both "inventory rollback" and "player actions" counts as inventoryrollback.
     */
    private static String mainPanelSectionKey(String title) {
        if (title.contains("inventory rollback")) return "inventoryrollback";
        if (title.contains("player browser")) return "playerbrowser";
        if (title.contains("admin tools")) return "admintools";
        // Matches "ranks" only as the whole title, so a longer title merely containing "ranks" is
        // not caught here.
        if (title.equals("ranks") || title.contains("rank browser")) return "ranks";
        if (title.contains("command center")) return "commandcenter";
        if (title.contains("world manager") || title.contains("world regions") || title.contains("world rules") || title.contains("world locations")) return "worldmanager";
        if (title.contains("systems core") || title.contains("alerts") || title.contains("history") || title.contains("staff chat") || title.contains("discord")) return "systemscore";
        // This test comes before the player actions one, so an "unavailable" page is keyed as
        // disabledroute even if its title also mentions player actions.
        if (title.contains("unavailable")) return "disabledroute";
        if (title.contains("player actions") || title.contains("staff actions")) return "playeractions";
        if (title.contains("homes") || title.contains("home manager")) return "homes";
        return null;
    }

    /**
     * Maps a submenu title to a context key. Its order differs from mainPanelSectionKey, so the
     * same title can map differently in the two.
     */
    private static String contextFromTitle(String title) {
        String name = normalize(title);
        if (name.contains("inventory rollback") || name.contains("disabled browser") || name.contains("restore panel")) return "inventoryrollback";
        // Titles containing "offline player actions" skip this branch and fall through to the
        // playerbrowser test below.
        if ((name.contains("player actions") && !name.contains("offline player actions")) || name.contains("staff actions")) return "playeractions";
        if (name.contains("unavailable")) return "disabledroute";
        if (name.contains("admin tools")) return "admintools";
        if (name.contains("world manager") || name.contains("world regions") || name.contains("region detail") || name.contains("world rules") || name.contains("world locations")) return "worldmanager";
        if (name.contains("command center")) return "commandcenter";
        // Besides the browser names, this accepts any title ending in " ranks" or equal to
        // "ranks".
        if (name.contains("rank browser") || name.contains("rank target") || name.endsWith(" ranks") || name.equals("ranks")) return "ranks";
        if (name.contains("player browser") || name.contains("offline player actions") || name.contains("offline browser")) return "playerbrowser";
        if (name.contains("systems core") || name.contains("alerts") || name.contains("history") || name.contains("staff chat") || name.contains("discord")) return "systemscore";
        if (name.contains("homes") || name.contains("home manager")) return "homes";
        return null;
    }

    /**
     * Blank, navigation and decorative labels pass before the section check, so they stay visible
     * even without section permission. Center-style labels need only the section. Explicit table
     * matches take precedence, and generated names are tried only when no table key matches.
     */
    private static boolean itemAllowed(Object player, String context, String label, boolean click) {
        if (label.isBlank()) return true;
        if (isNav(label)) return true;
        if (isDecorative(label)) return true;
        if (!sectionAllowed(player, context)) return false;
        if (isCenterLabel(context, label)) return true;
        List<String> explicit = explicitPermissionCandidates(context, label);
        if (explicit != null && !explicit.isEmpty()) return actionAllowed(player, context, explicit);
        return actionAllowed(player, context, generatedPermissionCandidates(context, label));
    }

    /**
     * Passes on any one of five names: the section node, its .all form, the short
     * omnipanel.<context> form, the global section wildcard or the admin node.
     */
    private static boolean sectionAllowed(Object player, String context) {
        return hasAny(player,
                "omnipanel.section." + context,
                sectionAllPermission(context),
                "omnipanel." + context,
                "omnipanel.section.all",
                "omnipanel.admin");
    }

    /**
     * Adds the context, section and global wildcards after the candidates; the LinkedHashSet drops
     * repeats while keeping candidate order.
     */
    private static boolean actionAllowed(Object player, String context, List<String> candidates) {
        LinkedHashSet<String> perms = new LinkedHashSet<>();
        if (candidates != null) perms.addAll(candidates);
        perms.add("omnipanel." + context + ".all");
        perms.add(sectionAllPermission(context));
        perms.add("omnipanel.section.all");
        perms.add("omnipanel.admin");
        return hasAny(player, perms.toArray(new String[0]));
    }

    /**
     * An unknown context falls back to the global section wildcard. In actionAllowed that value
     * then collapses with the explicit omnipanel.section.all entry.
     */
    private static String sectionAllPermission(String context) {
        switch (context) {
            case "playeractions": return "omnipanel.section.playeractions.all";
            case "disabledroute": return "omnipanel.section.disabledroute.all";
            case "admintools": return "omnipanel.section.admintools.all";
            case "inventoryrollback": return "omnipanel.section.inventoryrollback.all";
            case "playerbrowser": return "omnipanel.section.playerbrowser.all";
            case "ranks": return "omnipanel.section.ranks.all";
            case "commandcenter": return "omnipanel.section.commandcenter.all";
            case "worldmanager": return "omnipanel.section.worldmanager.all";
            case "systemscore": return "omnipanel.section.systemscore.all";
            case "homes": return "omnipanel.section.homes.all";
            default: return "omnipanel.section.all";
        }
    }

    /**
     * Returns null, not an empty list, when nothing matches, and itemAllowed treats both cases
     * alike. Contexts without a table always return null.
     */
    private static List<String> explicitPermissionCandidates(String context, String label) {
        ArrayList<String> out = new ArrayList<>();
        if ("playeractions".equals(context)) {
            addMapMatches(out, PLAYER_ACTION_PERMS, label);
        } else if ("disabledroute".equals(context)) {
            addMapMatches(out, REMOVED_PERMS, label);
        } else if ("admintools".equals(context)) {
            addMapMatches(out, ADMIN_TOOL_PERMS, label);
        } else if ("inventoryrollback".equals(context)) {
            // Each matching rollback key adds its whole list of alternatives, so overlapping keys
            // can add several lists.
            for (Map.Entry<String, List<String>> entry : INVENTORY_ROLLBACK_PERMS.entrySet()) {
                if (label.contains(entry.getKey())) out.addAll(entry.getValue());
            }
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Adds one permission per key found anywhere in the label, in the table's insertion order. For
     * "soft smite" both "smite" and "soft smite" match, giving omnipanel.action.smite then
     * omnipanel.action.softsmite.
     */
    private static void addMapMatches(List<String> out, Map<String, String> source, String label) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (label.contains(entry.getKey())) out.add(entry.getValue());
        }
    }

    /**
     * Builds permission names from the label text itself. For context homes and label "open home
     * manager" it yields omnipanel.homes.openhomemanager and omnipanel.homes.open.home.manager,
     * plus the section and item variants. Because the pruned form is "home manager", it also
     * yields omnipanel.homes.homemanager and the other pruned variants.
     */
    private static List<String> generatedPermissionCandidates(String context, String label) {
        String compact = label.replace(" ", "");
        String dotted = label.replace(" ", ".");
        String pruned = pruneLabel(label);
        String prunedCompact = pruned.replace(" ", "");
        String prunedDotted = pruned.replace(" ", ".");
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add("omnipanel." + context + "." + compact);
        out.add("omnipanel." + context + "." + dotted);
        out.add("omnipanel.section." + context + "." + compact);
        out.add("omnipanel.section." + context + "." + dotted);
        out.add("omnipanel." + context + ".item." + compact);
        out.add("omnipanel." + context + ".item." + dotted);
        // Pruned variants are added only when pruning changed the text and left something behind.
        if (!prunedCompact.isBlank() && !prunedCompact.equals(compact)) {
            out.add("omnipanel." + context + "." + prunedCompact);
            out.add("omnipanel." + context + "." + prunedDotted);
            out.add("omnipanel.section." + context + "." + prunedCompact);
            out.add("omnipanel.section." + context + "." + prunedDotted);
        }
        // Three contexts also get names under their own top-level node, matching the prefixes used
        // in the explicit tables.
        if ("playeractions".equals(context)) {
            out.add("omnipanel.action." + compact);
            out.add("omnipanel.action." + dotted);
            if (!prunedCompact.isBlank()) {
                out.add("omnipanel.action." + prunedCompact);
                out.add("omnipanel.action." + prunedDotted);
            }
        } else if ("disabledroute".equals(context)) {
            out.add("omnipanel.removed." + compact);
            out.add("omnipanel.removed." + dotted);
            if (!prunedCompact.isBlank()) {
                out.add("omnipanel.removed." + prunedCompact);
                out.add("omnipanel.removed." + prunedDotted);
            }
        } else if ("admintools".equals(context)) {
            out.add("omnipanel.admintools." + compact);
            out.add("omnipanel.admintools." + dotted);
            if (!prunedCompact.isBlank()) {
                out.add("omnipanel.admintools." + prunedCompact);
                out.add("omnipanel.admintools." + prunedDotted);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Any label containing "center", "overview" or "summary" counts, whatever the context. So does
     * "selected target", except inside "snapshot selected target".
     */
    private static boolean isCenterLabel(String context, String label) {
        return label.contains("center") || label.contains("overview") || label.contains("summary") || (label.contains("selected target") && !label.contains("snapshot selected target")) || label.contains("bedrock help") || ("inventoryrollback".equals(context) && label.contains("rollback center"));
    }

    /**
     * Whole-word tests such as "back" rely on labels already being normalized; a label containing
     * "page " with a trailing space, such as "page 2", is also treated as decorative.
     */
    private static boolean isDecorative(String label) {
        return label.isBlank() || label.equals("back") || label.equals("close") || label.equals("next page") || label.equals("previous page") || label.contains("glass pane") || label.contains("filler") || label.contains("separator") || label.contains("information") || label.contains("page ");
    }

    /**
     * Passes exact "back", any label starting with "page ", and the paging and return phrases
     * wherever they appear.
     */
    private static boolean isNav(String label) {
        return label.equals("back") || label.contains("next page") || label.contains("previous page") || label.startsWith("page ") || label.contains("return to the previous menu");
    }

    /**
     * Returns true at the first permission that comes back as Boolean TRUE. Null or blank names
     * are skipped, and a reflection failure on one name just moves on to the next.
     */
    private static boolean hasAny(Object player, String... perms) {
        if (player == null || perms == null) return false;
        for (String perm : perms) {
            if (perm == null || perm.isBlank()) continue;
            try {
                Object out = invoke(player, "hasPermission", perm);
                if (Boolean.TRUE.equals(out)) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    private static String normalize(String in) {
        return strip(in).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim().replaceAll("\\s+", " ");
    }

    /**
     * Each pattern is anchored, so at most one leading word and one trailing word are removed.
     * "open my inventory" becomes "my inventory", not "inventory".
     */
    private static String pruneLabel(String normalized) {
        return normalized
                .replaceAll("^(open|view|show|go to|select|selected|target|current|my|the|core|runtime)\\s+", "")
                .replaceAll("\\s+(now|panel|browser|hub|center)$", "")
                .trim();
    }

    /**
     * Removes a section sign or ampersand followed by one color or format code, in either case.
     * "&lBan Hammer" becomes "Ban Hammer", while an ampersand followed by any other character is
     * kept.
     */
    private static String strip(String in) {
        if (in == null) return "";
        return String.valueOf(in).replaceAll("(?i)\u00a7[0-9A-FK-ORX]", "").replaceAll("(?i)&[0-9A-FK-ORX]", "");
    }

    /**
     * Prefers the item meta's display name. If there is no meta or name, or a call fails, it falls
     * back to the item's type and then to the item's own string form.
     */
    private static String displayName(Object item) {
        try {
            Object meta = invoke(item, "getItemMeta");
            if (meta != null) {
                Object name = invoke(meta, "getDisplayName");
                if (name != null) return String.valueOf(name);
            }
        } catch (Throwable ignored) {}
        try {
            return String.valueOf(invoke(item, "getType"));
        } catch (Throwable ignored) {}
        return String.valueOf(item);
    }

    private static void send(Object plugin, Object actor, String message) {
        try {
            invoke(plugin, "actorMessage", actor, color(message));
        } catch (Throwable ignored) {
            try { invoke(actor, "sendMessage", color(message)); } catch (Throwable ignored2) {}
        }
    }

    private static String color(String text) { return text == null ? "" : text.replace('&', '\u00a7'); }

    /**
     * Resolves the method from the runtime class of the target and makes it accessible, so private
     * and inherited non-public methods can be called. A null target throws at getClass.
     */
    private static Object invoke(Object target, String method, Object... args) throws Exception {
        Method m = findMethod(target.getClass(), method, args);
        m.setAccessible(true);
        return m.invoke(target, adapt(m.getParameterTypes(), args));
    }

    /**
     * Searches declared methods from the class up through its superclasses, then the public
     * methods, which include inherited interface methods. The first method whose name and argument
     * count and types fit is used, so with overloads the result depends on the order reflection
     * returns them.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name)) continue;
                if (compatible(m.getParameterTypes(), args)) return m;
            }
        }
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (compatible(m.getParameterTypes(), args)) return m;
        }
        // The message includes the requested name and the arguments, which hasAny and the other
        // callers discard.
        throw new NoSuchMethodException(type.getName() + "." + name + Arrays.toString(args));
    }

    /**
     * Works on a clone, so the caller's array is never changed. It puts the zero value of the
     * parameter's type in place of a null argument bound to a primitive parameter.
     */
    private static Object[] adapt(Class<?>[] params, Object[] args) {
        Object[] out = args == null ? new Object[0] : args.clone();
        for (int i = 0; i < params.length; i++) {
            if (out[i] != null || !params[i].isPrimitive()) continue;
            if (params[i] == boolean.class) out[i] = Boolean.FALSE;
            else if (params[i] == byte.class) out[i] = (byte) 0;
            else if (params[i] == short.class) out[i] = (short) 0;
            else if (params[i] == int.class) out[i] = 0;
            else if (params[i] == long.class) out[i] = 0L;
            else if (params[i] == float.class) out[i] = 0F;
            else if (params[i] == double.class) out[i] = 0D;
            else if (params[i] == char.class) out[i] = '\0';
        }
        return out;
    }

    /**
     * The argument count must equal the parameter count exactly, since variable-arity parameters
     * get no special handling.
     */
    private static boolean compatible(Class<?>[] params, Object[] args) {
        int n = args == null ? 0 : args.length;
        if (params.length != n) return false;
        for (int i = 0; i < params.length; i++) {
            Object a = args[i];
            // A null argument can fill any reference parameter but no primitive one.
            if (a == null) {
                if (params[i].isPrimitive()) return false;
                continue;
            }
            // Primitive parameters are compared through their wrapper type, so an Integer argument
            // fits an int parameter. No widening is applied, so a Short argument does not fit an
            // int.
            if (!wrap(params[i]).isAssignableFrom(a.getClass())) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return c;
    }

    /**
     * Normalizes the key on insert, so table keys share the form that lookup labels get.
     */
    private static void put(Map<String, String> map, String label, String perm) { map.put(normalize(label), perm); }

    /**
     * Stores an unmodifiable list so the alternatives can't be changed after the static
     * initializer runs; a repeated label replaces the earlier entry.
     */
    private static void roll(String label, String... perms) { INVENTORY_ROLLBACK_PERMS.put(normalize(label), Collections.unmodifiableList(java.util.Arrays.asList(perms))); }
}
