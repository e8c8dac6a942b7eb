/*
 * Connects a Bukkit or Paper plugin to server features entirely through reflection, so the code
 * needs no compile-time server API. install registers proxy event executors, executors for the
 * voicegroup and punish commands, a Simple Voice Chat API plugin, and repeating scheduler tasks.
 * Each dynamic event is routed by class name to region, mute, voice GUI or rank-refresh handling.
 * Voice groups seen through API events, player connections and group listings are cached in shared
 * concurrent maps, which the force-join GUI and command read back. Punishments go to Bukkit ban
 * lists or a console mute command and are appended to a properties log; AutoMod settings are
 * copied from automod.config.yml into the main config at startup.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Main-thread runtime bridge for SimpleVoiceChat, AutoMod, punish presets, and rank visuals. */
public final class OmniPanelAdvancedRuntime {
    /**
     * Guards one-time setup. Once set, a later install call only rebinds the two command
     * executors, so listeners and repeating tasks are not registered twice.
     */
    private static volatile boolean installed;
    /**
     * Holds whatever the scheduler returned for the 40-tick rank refresh loop: a task object from
     * runTaskTimer, or a boxed int id from scheduleSyncRepeatingTask.
     */
    private static volatile Object rankRefreshTask;
    /**
     * Per-player permission attachments that deny voicechat.speak and voicechat.groups while the
     * player is muted. An entry must stay here for the sync loop to find and remove the attachment
     * after an unmute.
     */
    private static final Map<UUID, Object> VOICE_MUTE_ATTACHMENTS = new ConcurrentHashMap<UUID, Object>();
    /**
     * Voice group objects keyed both by lowercased name and by lowercased id string, so one group
     * usually appears under two keys. listVoiceGroups removes the duplicates with an equals check
     * when it reads the values.
     */
    private static final Map<String, Object> KNOWN_VOICE_GROUPS = new ConcurrentHashMap<String, Object>();
    /**
     * Trimmed group names in their original case, kept even when no group object is known. This
     * lets a name typed into forcejoin still appear in the GUI later.
     */
    private static final Set<String> KNOWN_VOICE_GROUP_NAMES = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * API object handed to the proxy's initialize method by Simple Voice Chat. It stays null until
     * then, and every voice operation checks it before use.
     */
    private static volatile Object VOICECHAT_API;

    private OmniPanelAdvancedRuntime() {}

    /**
     * Order of setup: AutoMod config sync, integration detection, the voice API bridge, the mute
     * permission loop, the commands, the rank loop, then one dynamic listener per event class.
     * Each step catches its own failures, so one missing feature does not stop the later steps.
     */
    public static void install(final Object plugin) {
        if (plugin == null) return;
        if (installed) {
            registerVoiceGroupCommand(plugin);
            registerPunishCommand(plugin);
            return;
        }
        // The flag is set before any step runs, so a step that fails part way is not retried by a
        // later install call.
        installed = true;
        ensureAndSyncAutomodConfig(plugin);
        detectSoftIntegrations(plugin);
        registerVoicechatApiBridge(plugin);
        startVoiceMutePermissionSync(plugin);
        registerVoiceGroupCommand(plugin);
        registerPunishCommand(plugin);
        startRankVisualSync(plugin);
        // Each event class is looked up by name. A class the running server lacks makes only that
        // registration fail silently.
        registerDynamicEvent(plugin, "org.bukkit.event.entity.EntityToggleGlideEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.player.PlayerElytraBoostEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.block.SignChangeEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.player.PlayerEditBookEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.inventory.PrepareAnvilEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.inventory.InventoryClickEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.player.PlayerCommandPreprocessEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.player.PlayerJoinEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.entity.ProjectileLaunchEvent");
        registerDynamicEvent(plugin, "org.bukkit.event.player.PlayerTeleportEvent");
    }

    /**
     * Builds a proxy Listener, which has no handler methods and serves only as a registration
     * identity, and a proxy EventExecutor that forwards to handleDynamicEvent. Both are registered
     * through PluginManager.registerEvent(Class, Listener, EventPriority, EventExecutor, Plugin,
     * boolean).
     */
    private static void registerDynamicEvent(final Object plugin, final String eventName) {
        try {
            final Class<?> eventClass = Class.forName(eventName);
            final Class<?> listenerClass = Class.forName("org.bukkit.event.Listener");
            final Class<?> executorClass = Class.forName("org.bukkit.plugin.EventExecutor");
            final Class<?> priorityClass = Class.forName("org.bukkit.event.EventPriority");
            final Class<?> pluginClass = Class.forName("org.bukkit.plugin.Plugin");

            // Every method call on this proxy listener returns FALSE. Bukkit needs only the
            // instance, not its methods.
            Object listener = Proxy.newProxyInstance(OmniPanelAdvancedRuntime.class.getClassLoader(), new Class<?>[]{listenerClass}, new InvocationHandler() {
                @Override public Object invoke(Object p, Method m, Object[] a) { return Boolean.FALSE; }
            });
            Object executor = Proxy.newProxyInstance(OmniPanelAdvancedRuntime.class.getClassLoader(), new Class<?>[]{executorClass}, new InvocationHandler() {
                @Override public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    // EventExecutor.execute receives (listener, event), so the event is the second
                    // argument.
                    if ("execute".equals(m.getName()) && a != null && a.length >= 2) {
                        handleDynamicEvent(plugin, a[1]);
                    }
                    return null;
                }
            });
            // HIGHEST is resolved by name from the EventPriority enum, so these handlers run after
            // lower-priority listeners have had their say.
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object priority = Enum.valueOf((Class<? extends Enum>) priorityClass.asSubclass(Enum.class), "HIGHEST");
            Object pm = classCall("org.bukkit.Bukkit", "getPluginManager");
            // Exact six-parameter overload. If getMethod cannot find it, the exception lands in
            // the catch below and the event is skipped.
            Method regEvent = pm.getClass().getMethod("registerEvent", Class.class, listenerClass, priorityClass, executorClass, pluginClass, boolean.class);
            // Passing TRUE for ignoreCancelled means events already cancelled by another listener
            // never reach handleDynamicEvent.
            regEvent.invoke(pm, eventClass, listener, priority, executor, plugin, Boolean.TRUE);
        } catch (Throwable ignored) {
            // Some event classes are intentionally optional on older Bukkit/Paper versions.
        }
    }

    /**
     * Picks a branch by testing the suffix of the runtime class's simple name. The first branch
     * that matches returns, and any exception in any branch is swallowed, so a failed check leaves
     * the event untouched.
     */
    @SuppressWarnings("unchecked")
    private static void handleDynamicEvent(final Object plugin, final Object event) {
        try {
            if (event == null) return;
            String cn = event.getClass().getSimpleName();
            // A glide toggle is cancelled only for player entities standing in a
            // movement-restricted region. enforceNoElytra also handles the message and any
            // follow-up for that player.
            if (cn.endsWith("EntityToggleGlideEvent")) {
                Object entity = call(event, "getEntity");
                if (isPlayer(entity) && SourceFixSupport.movementRestrictedAt(plugin, entity)) {
                    cancel(event);
                    SourceFixSupport.enforceNoElytra(entity, "&cElytra flying is disabled in this region.");
                }
                return;
            }
            // Either restriction cancels the boost. When both apply, the movement message wins,
            // because elytra enforcement also covers the rocket case.
            if (cn.endsWith("PlayerElytraBoostEvent")) {
                Object player = call(event, "getPlayer");
                if (isPlayer(player)) {
                    boolean movementRestricted = SourceFixSupport.movementRestrictedAt(plugin, player);
                    boolean rocketsRestricted = SourceFixSupport.rocketsRestrictedAt(plugin, player);
                    if (movementRestricted || rocketsRestricted) {
                        cancel(event);
                        if (movementRestricted) SourceFixSupport.enforceNoElytra(player, "&cElytra flying is disabled in this region.");
                        else SourceFixSupport.notifyRegionRestriction(player, "&cFirework boosting is disabled in this region.");
                    }
                }
                return;
            }
            // A muted player cannot place sign text. isMuted returns false for anything that is
            // not a player.
            if (cn.endsWith("SignChangeEvent")) {
                Object player = call(event, "getPlayer");
                if (isMuted(plugin, player)) { cancel(event); send(player, "&cYou are muted, so sign editing is blocked."); }
                return;
            }
            if (cn.endsWith("PlayerEditBookEvent")) {
                Object player = call(event, "getPlayer");
                if (isMuted(plugin, player)) { cancel(event); send(player, "&cYou are muted, so book editing is blocked."); }
                return;
            }
            // The anvil preview is blocked by clearing its result slot rather than by cancelling,
            // so a muted player sees no output item to take.
            if (cn.endsWith("PrepareAnvilEvent")) {
                Object player = playerFromInventoryEvent(event);
                if (isMuted(plugin, player)) {
                    // setResult is looked up with the exact ItemStack parameter type, and the null
                    // is wrapped in an array so reflection receives one null argument.
                    try { Class<?> itemStack = Class.forName("org.bukkit.inventory.ItemStack"); call(event, "setResult", new Class<?>[]{itemStack}, new Object[]{null}); } catch (Throwable ignored) {}
                    send(player, "&cYou are muted, so anvil renaming is blocked.");
                }
                return;
            }
            // The voice GUI click handler goes first. When it claims the click, the mute check is
            // skipped. Otherwise a muted player's clicks in any anvil view are cancelled as a
            // second guard next to the PrepareAnvilEvent branch.
            if (cn.endsWith("InventoryClickEvent")) {
                Object player = null; try { player = call(event, "getWhoClicked"); } catch (Throwable ignored) {}
                if (handleVoiceForceJoinClick(plugin, event, player)) return;
                if (isMuted(plugin, player) && isAnvilView(event)) { cancel(event); send(player, "&cYou are muted, so anvil renaming is blocked."); }
                return;
            }
            // Voice chat force-join commands are intercepted before the rank check. Only commands
            // that start with "/rank " (with the trailing space) schedule rank refresh bursts, so
            // a bare "/rank" does not.
            if (cn.endsWith("PlayerCommandPreprocessEvent")) {
                Object player = call(event, "getPlayer");
                String msg = String.valueOf(call(event, "getMessage"));
                if (handleVoiceChatPreCommand(plugin, event, player, msg)) return;
                if (msg != null && msg.toLowerCase(Locale.ROOT).startsWith("/rank ")) {
                    scheduleRankRefreshBursts(plugin, player);
                }
                return;
            }
            // Each join schedules refresh bursts so the new player's name styling is applied once
            // their data has loaded.
            if (cn.endsWith("PlayerJoinEvent")) {
                Object player = call(event, "getPlayer");
                scheduleRankRefreshBursts(plugin, player);
                return;
            }
            // Pearl launches are blocked only when the projectile type name contains ENDER_PEARL,
            // the shooter is a player without owner bypass, and the no_ender_pearls flag is set at
            // the shooter's own location. Non-player shooters are never blocked.
            if (cn.endsWith("ProjectileLaunchEvent")) {
                Object entity = call(event, "getEntity");
                String type = String.valueOf(call(entity, "getType")).toUpperCase(Locale.ROOT);
                Object shooter = null; try { shooter = call(entity, "getShooter"); } catch (Throwable ignored) {}
                if (type.contains("ENDER_PEARL") && isPlayer(shooter) && !SourceFixSupport.hasOwnerBypass(shooter) &&
                        SourceFixSupport.regionFlagEnabledAt(plugin, call(shooter, "getLocation"), "no_ender_pearls")) {
                    cancel(event); send(shooter, "&cEnder pearls are disabled in this region.");
                }
                return;
            }
            // This branch complements the launch check by testing the flag at the teleport
            // destination. A pearl thrown from outside into a flagged region is stopped when the
            // player would land.
            if (cn.endsWith("PlayerTeleportEvent")) {
                Object player = call(event, "getPlayer");
                String cause = String.valueOf(call(event, "getCause")).toUpperCase(Locale.ROOT);
                Object to = null; try { to = call(event, "getTo"); } catch (Throwable ignored) {}
                if (cause.contains("ENDER_PEARL") && isPlayer(player) && !SourceFixSupport.hasOwnerBypass(player) &&
                        SourceFixSupport.regionFlagEnabledAt(plugin, to, "no_ender_pearls")) {
                    cancel(event); send(player, "&cEnder pearl teleporting into this region is disabled.");
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the player through the event's view. It returns null on any failure, which makes the
     * later isMuted check false.
     */
    private static Object playerFromInventoryEvent(Object event) {
        try { Object view = call(event, "getView"); return call(view, "getPlayer"); }
        catch (Throwable ignored) { return null; }
    }

    /**
     * Treats a view as an anvil when the top inventory's type name contains ANVIL. Any reflection
     * error counts as not an anvil.
     */
    private static boolean isAnvilView(Object event) {
        try {
            Object view = call(event, "getView");
            Object top = call(view, "getTopInventory");
            String type = String.valueOf(call(top, "getType")).toUpperCase(Locale.ROOT);
            return type.contains("ANVIL");
        } catch (Throwable ignored) { return false; }
    }

    /* ---------------- Simple Voice Chat group bridge ---------------- */
    private static void registerVoiceGroupCommand(final Object plugin) {
        // Does nothing if the plugin declares no voicegroup command, because getCommand then
        // returns null. One proxy serves both CommandExecutor and TabCompleter.
        try {
            Object command = call(plugin, "getCommand", new Class<?>[]{String.class}, new Object[]{"voicegroup"});
            if (command == null) return;
            final Class<?> executorClass = Class.forName("org.bukkit.command.CommandExecutor");
            final Class<?> tabClass = Class.forName("org.bukkit.command.TabCompleter");
            Object proxy = Proxy.newProxyInstance(OmniPanelAdvancedRuntime.class.getClassLoader(), new Class<?>[]{executorClass, tabClass}, new InvocationHandler() {
                @Override public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    String name = m.getName();
                    if ("onCommand".equals(name)) {
                        Object sender = a != null && a.length > 0 ? a[0] : null;
                        // onCommand's fourth parameter is the argument array, and a missing one
                        // becomes an empty array. Tab completion always returns the same four
                        // words whatever has been typed.
                        String[] args = a != null && a.length >= 4 && a[3] instanceof String[] ? (String[]) a[3] : new String[0];
                        return handleVoiceGroupCommand(plugin, sender, args);
                    }
                    if ("onTabComplete".equals(name)) {
                        return Arrays.asList("forcejoin", "force", "gui", "leave");
                    }
                    return null;
                }
            });
            call(command, "setExecutor", new Class<?>[]{executorClass}, new Object[]{proxy});
            call(command, "setTabCompleter", new Class<?>[]{tabClass}, new Object[]{proxy});
        } catch (Throwable ignored) {}
    }

    /**
     * Always returns TRUE, so Bukkit never prints the command's usage text; even failures produce
     * only a message. Checks run in this order: in-game sender, owner bypass, then subcommand,
     * with no arguments, gui or groups opening the menu.
     */
    private static Boolean handleVoiceGroupCommand(final Object plugin, Object sender, String[] args) {
        try {
            if (!isPlayer(sender)) { send(sender, "&cThis Simple Voice Chat command must be run in-game."); return Boolean.TRUE; }
            if (!SourceFixSupport.hasOwnerBypass(sender)) { send(sender, "&cOnly omnipanel.owner.bypass can force voice groups."); return Boolean.TRUE; }
            if (args == null || args.length < 1 || "gui".equalsIgnoreCase(args[0]) || "groups".equalsIgnoreCase(args[0])) {
                openVoiceForceJoinGui(plugin, sender); return Boolean.TRUE;
            }
            // Hyphens are removed so "force-join" matches. For example "/voicegroup Force-Join Red
            // Team" gives action "forcejoin" and group name "Red Team". "join" is accepted as
            // well, though tab completion does not offer it.
            String action = args[0].toLowerCase(Locale.ROOT).replace("-", "");
            if ("leave".equals(action)) { leaveVoiceGroup(sender); send(sender, "&aLeft your current Simple Voice Chat group through the API bridge."); return Boolean.TRUE; }
            if (("forcejoin".equals(action) || "force".equals(action) || "join".equals(action)) && args.length >= 2) {
                StringBuilder name = new StringBuilder();
                // The remaining arguments are rejoined with single spaces so group names that
                // contain spaces work. Runs of spaces in the typed name collapse to one.
                for (int i = 1; i < args.length; i++) { if (i > 1) name.append(' '); name.append(args[i]); }
                forceJoinVoiceGroup(plugin, sender, name.toString()); return Boolean.TRUE;
            }
            send(sender, "&eUse: &f/voicegroup gui &7or &f/voicegroup forcejoin <group>");
            return Boolean.TRUE;
        } catch (Throwable t) { send(sender, "&cVoice group bridge failed safely. Make sure Simple Voice Chat is installed."); return Boolean.TRUE; }
    }

    /** Cancels /voicechat force-join attempts and points the sender to /voicegroup instead. */
    private static boolean handleVoiceChatPreCommand(Object plugin, Object event, Object player, String message) {
        try {
            if (message == null) return false;
            // Matches on a trimmed, lowercased prefix, so "/VoiceChat ForceJoin x" is caught.
            // Other aliases of the voice chat command are not listed here.
            String low = message.trim().toLowerCase(Locale.ROOT);
            if (low.startsWith("/voicechat forcejoin") || low.startsWith("/voicechat force join") || low.startsWith("/voice chat force join")) {
                cancel(event);
                send(player, "&eUse &f/voicegroup gui &eor &f/voicegroup forcejoin <group> &einstead. OmniPanel no longer hijacks /voicechat commands.");
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * The bridge exists only when Simple Voice Chat's service class loads and the ServicesManager
     * returns an instance. It then registers a proxy VoicechatPlugin that reports its id, stores
     * the API on initialize, and subscribes to group events on registerEvents.
     */
    private static void registerVoicechatApiBridge(final Object plugin) {
        try {
            Class<?> serviceClass = Class.forName("de.maxhenkel.voicechat.api.BukkitVoicechatService");
            Class<?> pluginClass = Class.forName("de.maxhenkel.voicechat.api.VoicechatPlugin");
            Object sm = classCall("org.bukkit.Bukkit", "getServicesManager");
            Object service = call(sm, "load", new Class<?>[]{Class.class}, new Object[]{serviceClass});
            if (service == null) return;
            Object proxy = Proxy.newProxyInstance(OmniPanelAdvancedRuntime.class.getClassLoader(), new Class<?>[]{pluginClass}, new InvocationHandler() {
                @Override public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    String name = m.getName();
                    if ("getPluginId".equals(name)) return "omnipanel";
                    if ("initialize".equals(name) && a != null && a.length >= 1) { VOICECHAT_API = a[0]; log(plugin, "Simple Voice Chat API bridge connected for visible owner moderation."); return null; }
                    if ("registerEvents".equals(name) && a != null && a.length >= 1) { registerVoiceGroupEvents(plugin, a[0]); return null; }
                    // The other interface methods get defaults that match their primitive return
                    // types, because a proxy returning null for a primitive return type throws
                    // NullPointerException.
                    Class<?> rt = m.getReturnType();
                    if (rt.equals(boolean.class)) return Boolean.FALSE;
                    if (rt.equals(int.class)) return 0;
                    return null;
                }
            });
            call(service, "registerPlugin", new Class<?>[]{pluginClass}, new Object[]{proxy});
        } catch (Throwable ignored) {}
    }

    /**
     * Create, join and leave events add their group to the cache. Remove events take it out.
     */
    private static void registerVoiceGroupEvents(final Object plugin, Object manager) {
        if (manager == null) return;
        registerVoiceEvent(plugin, manager, "de.maxhenkel.voicechat.api.events.CreateGroupEvent");
        registerVoiceEvent(plugin, manager, "de.maxhenkel.voicechat.api.events.JoinGroupEvent");
        registerVoiceEvent(plugin, manager, "de.maxhenkel.voicechat.api.events.LeaveGroupEvent");
        registerVoiceEvent(plugin, manager, "de.maxhenkel.voicechat.api.events.RemoveGroupEvent");
    }

    /**
     * The two-argument registerEvent(Class, Consumer) is found by its shape instead of an exact
     * signature, and only the first match is used. The consumer swallows every error so cache
     * upkeep never throws back into voice chat.
     */
    @SuppressWarnings("unchecked")
    private static void registerVoiceEvent(final Object plugin, Object manager, String eventClassName) {
        try {
            final Class<?> eventClass = Class.forName(eventClassName);
            final Consumer<Object> consumer = new Consumer<Object>() {
                @Override public void accept(Object event) {
                    // Only the remove event forgets a group. Every other subscribed event records
                    // one.
                    try { if (eventClassName.endsWith("RemoveGroupEvent")) forgetVoiceGroupFromEvent(event); else captureVoiceGroupFromEvent(event); } catch (Throwable ignored) {}
                }
            };
            Method[] methods = manager.getClass().getMethods();
            for (Method m : methods) {
                if (!"registerEvent".equals(m.getName()) || m.getParameterCount() != 2) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (Class.class.isAssignableFrom(pt[0]) && Consumer.class.isAssignableFrom(pt[1])) {
                    m.invoke(manager, eventClass, consumer);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Tries the event's own group first, then the group of the event's connection. call returns
     * null for a null receiver, so the chained lookup cannot throw on a missing connection, and
     * rememberVoiceGroup ignores null.
     */
    private static void captureVoiceGroupFromEvent(Object event) {
        if (event == null) return;
        Object group = null;
        try { group = call(event, "getGroup"); } catch (Throwable ignored) {}
        if (group == null) {
            try { group = call(call(event, "getConnection"), "getGroup"); } catch (Throwable ignored) {}
        }
        rememberVoiceGroup(group);
    }

    /**
     * Removes the same two cache keys that rememberVoiceGroup writes, plus the trimmed name. When
     * a group has no name, groupName falls back to the id, so both removals target one key.
     */
    private static void forgetVoiceGroupFromEvent(Object event) {
        Object group = safeCall(event, "getGroup");
        if (group == null) return;
        String name = groupName(group);
        KNOWN_VOICE_GROUPS.remove(name.toLowerCase(Locale.ROOT));
        KNOWN_VOICE_GROUPS.remove(String.valueOf(safeCall(group, "getId")).toLowerCase(Locale.ROOT));
        KNOWN_VOICE_GROUP_NAMES.remove(name.trim());
    }

    /**
     * Builds a 54-slot menu. Group buttons fill slots 0 to 44, so at most 45 groups are shown, and
     * the bottom row keeps controls at 45, 49 and 53. handleVoiceForceJoinClick recognises the
     * menu by its stripped title, so the title must keep the words "voice moderation groups".
     */
    private static void openVoiceForceJoinGui(final Object plugin, Object owner) {
        try {
            // Refreshing from live connections first lets groups that players are currently in
            // appear even when no group event has been seen.
            refreshKnownVoiceGroupsFromConnections();
            Object inv = createInventory(54, "§5Voice Moderation Groups");
            int slot = 0;
            List<String> names = listVoiceGroupNames(plugin);
            for (String n : names) {
                // Stops before the bottom row so group buttons never overwrite the controls.
                if (slot >= 45) break;
                setInvItem(inv, slot++, makeItem("NOTE_BLOCK", "§d" + n, "§7Click to visibly force join this group", "§8Owner moderation bridge", "§7Uses Simple Voice Chat API when available", "§cAudited: members are notified"));
            }
            // An empty slot count means no names came from any source, so slots 20 and 24 show
            // guidance items instead.
            if (slot == 0) {
                setInvItem(inv, 20, makeItem("BARRIER", "§cNo active voice groups found", "§7The GUI is working, but no groups are known yet.", "§7Ask someone to join/create a voice group,", "§7then reopen this menu."));
                setInvItem(inv, 24, makeItem("BOOK", "§eManual Force Join", "§7Use: §f/voicegroup forcejoin <group>", "§7Known groups can also be configured in:", "§fconfig.yml §7> voice-moderation.known-groups"));
            }
            setInvItem(inv, 45, makeItem("EMERALD", "§aRefresh Groups", "§7Reload active/configured groups."));
            setInvItem(inv, 49, makeItem("ARROW", "§cClose", "§7Close this menu."));
            setInvItem(inv, 53, makeItem("BOOKSHELF", "§bHow It Works", "§7This menu uses OmniPanel API moderation only.", "§7It uses the API/group connection when available.", "§7If the API is not ready, the GUI still opens."));
            safeOpenInventory(owner, inv);
        } catch (Throwable t) {
            // Any failure, such as a material missing on this server version, is reported to the
            // owner with the exception's class name.
            send(owner, "&cCould not open the voice moderation GUI: &7" + t.getClass().getSimpleName());
        }
    }

    /**
     * Returns true when the click belongs to the voice menu and false otherwise. A false return
     * lets the caller continue with the mute and anvil check. Every click while this view is open
     * is cancelled, including clicks in the player's own inventory, so no item can be moved out.
     */
    private static boolean handleVoiceForceJoinClick(Object plugin, Object event, Object player) {
        try {
            Object view = call(event, "getView");
            String title = strip(String.valueOf(call(view, "getTitle"))).toLowerCase(Locale.ROOT);
            if (!title.contains("voice moderation groups")) return false;
            cancel(event);
            if (!isPlayer(player) || !SourceFixSupport.hasOwnerBypass(player)) {
                send(player, "&cOnly omnipanel.owner.bypass can force voice groups.");
                return true;
            }
            // Raw slots number the top inventory from 0, so 49 is the close button and 45 is
            // refresh. The size check drops clicks in the player's inventory, whose raw slots
            // start at 54.
            int raw = ((Number) call(event, "getRawSlot")).intValue();
            if (raw == 49) { try { call(player, "closeInventory"); } catch (Throwable ignored) {} return true; }
            if (raw == 45) { openVoiceForceJoinGui(plugin, player); return true; }
            Object top = call(view, "getTopInventory");
            if (raw < 0 || raw >= ((Number) call(top, "getSize")).intValue()) return true;
            Object item = call(event, "getCurrentItem");
            // The group name is read back from the clicked item's display name with colour codes
            // removed, so "§dRed Team" gives "Red Team". Empty slots give an empty name. Control
            // items are filtered out by keyword, which also skips any group whose name contains
            // one of those words; such a group can still be joined by command.
            String name = strip(itemDisplayName(item)).trim();
            if (name.isEmpty() || name.toLowerCase(Locale.ROOT).contains("no active") || name.toLowerCase(Locale.ROOT).contains("manual") || name.toLowerCase(Locale.ROOT).contains("how it works") || name.toLowerCase(Locale.ROOT).contains("refresh")) return true;
            forceJoinVoiceGroup(plugin, player, name);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Steps in order: a blank name opens the menu; the cache is refreshed; the API must be
     * connected; the group is found by name or id, or created; the owner's connection must exist;
     * setGroup must succeed; the group is cached and other players are told. A name that is not
     * found is still remembered so it shows in later menus.
     */
    private static void forceJoinVoiceGroup(Object plugin, Object owner, String groupName) {
        try {
            if (groupName == null || groupName.trim().isEmpty()) { openVoiceForceJoinGui(plugin, owner); return; }
            refreshKnownVoiceGroupsFromConnections();
            Object api = VOICECHAT_API;
            if (api == null) { send(owner, "&cSimple Voice Chat API is not connected yet. Restart after installing Simple Voice Chat."); return; }
            Object group = findVoiceGroup(api, groupName.trim());
            if (group == null) group = tryCreateVoiceGroup(api, groupName.trim());
            if (group == null) { rememberVoiceGroupName(groupName.trim()); send(owner, "&cThat group is not currently exposed by the Simple Voice Chat API. &7The GUI is working; reopen it after someone joins/creates that group."); return; }
            Object ownerId = call(owner, "getUniqueId");
            Object connection = call(api, "getConnectionOf", new Class<?>[]{UUID.class}, new Object[]{ownerId});
            if (connection == null) { send(owner, "&cYour Simple Voice Chat connection is not ready yet. Join voice chat once, then retry."); return; }
            boolean ok = setVoiceConnectionGroup(connection, group);
            if (!ok) { send(owner, "&cCould not set your voice group through the API on this Simple Voice Chat version."); return; }
            rememberVoiceGroup(group);
            rememberVoiceGroupName(groupName.trim());
            send(owner, "&aForce-joined voice group: &f" + groupName + "&a.");
            notifyVoiceGroupJoin(owner, groupName);
        } catch (Throwable t) { send(owner, "&cCould not force join that voice group through the API."); }
    }

    /**
     * Compares case-insensitively against both name and id and returns the first match. API-listed
     * groups come before cached ones, so a live group wins over a stale cached object.
     */
    private static Object findVoiceGroup(Object api, String name) {
        try {
            for (Object g : listVoiceGroups(api)) {
                String n = groupName(g); String id = String.valueOf(safeCall(g, "getId"));
                if (n.equalsIgnoreCase(name) || id.equalsIgnoreCase(name)) return g;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Picks the first one-argument setGroup whose parameter type accepts this group instance. It
     * returns false when no overload fits or invocation fails.
     */
    private static boolean setVoiceConnectionGroup(Object connection, Object group) {
        try {
            for (Method m : connection.getClass().getMethods()) {
                if (!m.getName().equals("setGroup") || m.getParameterCount() != 1) continue;
                Class<?> pt = m.getParameterTypes()[0];
                if (group != null && pt.isInstance(group)) { m.invoke(connection, group); return true; }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Two strategies for creating a group. First a zero-argument group builder is used, configured
     * with the name and non-persistent, then built and registered if the API has a matching
     * register or add method. If that throws, createGroup or group taking a String first is tried.
     * Returns null when neither yields an object.
     */
    private static Object tryCreateVoiceGroup(Object api, String groupName) {
        if (api == null || groupName == null || groupName.isBlank()) return null;
        try {
            // Prefer a group builder exposed by the API.
            try {
                for (Method m : api.getClass().getMethods()) {
                    String mn = m.getName().toLowerCase(Locale.ROOT);
                    // Any public zero-argument method whose lowercased name contains both "group"
                    // and "builder" is treated as a builder factory. A null builder moves on to
                    // the next candidate.
                    if (mn.contains("group") && mn.contains("builder") && m.getParameterCount() == 0) {
                        Object builder = m.invoke(api);
                        if (builder != null) {
                            for (Method bm : builder.getClass().getMethods()) {
                                String bmn = bm.getName().toLowerCase(Locale.ROOT);
                                if ((bmn.equals("setname") || bmn.equals("name")) && bm.getParameterCount() == 1 && bm.getParameterTypes()[0] == String.class) {
                                    bm.invoke(builder, groupName);
                                } else if ((bmn.equals("setpersistent") || bmn.equals("persistent")) && bm.getParameterCount() == 1 && (bm.getParameterTypes()[0] == boolean.class || bm.getParameterTypes()[0] == Boolean.class)) {
                                    bm.invoke(builder, Boolean.FALSE);
                                }
                            }
                            Object built = null;
                            for (Method bm : builder.getClass().getMethods()) {
                                // The first zero-argument build or create method is invoked, and
                                // only that one.
                                if ((bm.getName().equalsIgnoreCase("build") || bm.getName().equalsIgnoreCase("create")) && bm.getParameterCount() == 0) { built = bm.invoke(builder); break; }
                            }
                            if (built != null) {
                                for (Method register : api.getClass().getMethods()) {
                                    String rn = register.getName().toLowerCase(Locale.ROOT);
                                    if ((rn.contains("register") || rn.contains("add")) && rn.contains("group") && register.getParameterCount() == 1) {
                                        if (register.getParameterTypes()[0].isInstance(built)) {
                                            Object result = register.invoke(api, built);
                                            // A register method that returns nothing (null) still
                                            // counts as success, and the built object is returned.
                                            // If no register method accepts it, the unregistered
                                            // built group is returned below.
                                            return result == null ? built : result;
                                        }
                                    }
                                }
                                return built;
                            }
                        }
                    }
                }
            } catch (Throwable builderFail) {
                // Fall back to direct creation below.
            }
            // Fallback for APIs that support createGroup/group directly.
            for (Method m : api.getClass().getMethods()) {
                String mn = m.getName().toLowerCase(Locale.ROOT);
                if (!(mn.equals("creategroup") || mn.equals("group"))) continue;
                if (m.getParameterCount() < 1 || m.getParameterTypes()[0] != String.class) continue;
                // The name fills the first parameter. Extra boolean parameters get false and all
                // others null, so createGroup(String, boolean, X) is called as ("Red", false,
                // null).
                Object[] margs = new Object[m.getParameterCount()];
                margs[0] = groupName;
                for (int i = 1; i < margs.length; i++) {
                    Class<?> pt = m.getParameterTypes()[i];
                    margs[i] = pt == boolean.class ? Boolean.FALSE : null;
                }
                Object created = m.invoke(api, margs);
                if (created != null) return created;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Skips null, blank, and the "unknown" sentinel that groupName returns when both name and id
     * lookups fail.
     */
    private static void rememberVoiceGroupName(String name) { if (name != null && !name.isBlank() && !"unknown".equalsIgnoreCase(name)) KNOWN_VOICE_GROUP_NAMES.add(name.trim()); }

    /**
     * Merges four sources into an insertion-ordered set: live and cached groups, remembered names,
     * the config list voice-moderation.known-groups, and values of voice-groups.properties keys
     * that start with "group.". Duplicates are removed by exact string, so names that differ only
     * in case both appear. Each source fails on its own without affecting the others.
     */
    private static List<String> listVoiceGroupNames(Object plugin) {
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        try {
            List<Object> groups = listVoiceGroups();
            for (Object g : groups) {
                String n = groupName(g);
                if (n != null && !n.isBlank() && !"unknown".equalsIgnoreCase(n)) set.add(n);
            }
        } catch (Throwable ignored) {}
        set.addAll(KNOWN_VOICE_GROUP_NAMES);
        try {
            Object config = call(plugin, "getConfig");
            Object configured = call(config, "getStringList", new Class<?>[]{String.class}, new Object[]{"voice-moderation.known-groups"});
            if (configured instanceof Iterable) for (Object o : (Iterable<?>) configured) { String s = String.valueOf(o); if (!s.isBlank()) set.add(s); }
        } catch (Throwable ignored) {}
        try {
            File dataFolder = (File) call(plugin, "getDataFolder");
            File known = new File(dataFolder, "voice-groups.properties");
            Properties p = new Properties();
            // A missing file leaves the Properties empty, so this source adds nothing.
            if (known.exists()) { FileInputStream in = new FileInputStream(known); try { p.load(in); } finally { in.close(); } }
            for (String key : p.stringPropertyNames()) {
                if (!key.startsWith("group.")) continue;
                String n = p.getProperty(key);
                if (n != null && !n.isBlank()) set.add(n);
            }
        } catch (Throwable ignored) {}
        return new ArrayList<String>(set);
    }

    /**
     * Uses the connected API, or null, in which case only cached groups are returned.
     */
    private static List<Object> listVoiceGroups() { return listVoiceGroups(VOICECHAT_API); }

    /**
     * Asks the API through both getGroups and groups, caching every group it sees, then refreshes
     * from connections and appends cached groups not already present by equals. An unexpected
     * error returns an empty, immutable list.
     */
    private static List<Object> listVoiceGroups(Object api) {
        try {
            ArrayList<Object> out = new ArrayList<Object>();
            if (api != null) {
                for (String methodName : Arrays.asList("getGroups", "groups")) {
                    try {
                        Object g = call(api, methodName);
                        if (g instanceof Iterable) for (Object o : (Iterable<?>) g) { rememberVoiceGroup(o); if (o != null) out.add(o); }
                    } catch (Throwable ignored) {}
                }
            }
            refreshKnownVoiceGroupsFromConnections();
            for (Object o : KNOWN_VOICE_GROUPS.values()) if (o != null && !out.contains(o)) out.add(o);
            return out;
        } catch (Throwable ignored) { return Collections.emptyList(); }
    }

    /**
     * Caches only groups with a real name, under both the lowercased name and the lowercased id
     * string, so findVoiceGroup and forgetVoiceGroupFromEvent can match either form.
     */
    private static void rememberVoiceGroup(Object group) {
        if (group == null) return;
        String name = groupName(group);
        if (name != null && !name.isBlank() && !"unknown".equalsIgnoreCase(name)) {
            KNOWN_VOICE_GROUPS.put(name.toLowerCase(Locale.ROOT), group);
            rememberVoiceGroupName(name);
            try {
                String id = String.valueOf(safeCall(group, "getId"));
                if (id != null && !id.isBlank()) { KNOWN_VOICE_GROUPS.put(id.toLowerCase(Locale.ROOT), group); }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Walks online players and caches the group each one's voice connection currently has. Players
     * without a connection or a group produce null through call's null short-circuit and are
     * ignored.
     */
    private static void refreshKnownVoiceGroupsFromConnections() {
        try {
            Object api = VOICECHAT_API;
            if (api == null) return;
            for (Object pl : onlinePlayers()) {
                try {
                    Object id = call(pl, "getUniqueId");
                    Object conn = call(api, "getConnectionOf", new Class<?>[]{UUID.class}, new Object[]{id});
                    Object group = call(conn, "getGroup");
                    rememberVoiceGroup(group);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the name if it is non-blank, otherwise the id as text. If getName throws it tries
     * the id, and if that also fails it returns "unknown", which the remember and list methods
     * filter out.
     */
    private static String groupName(Object g) { try { Object n = call(g, "getName"); return n == null || String.valueOf(n).isBlank() ? String.valueOf(call(g, "getId")) : String.valueOf(n); } catch (Throwable ignored) { try { return String.valueOf(call(g, "getId")); } catch (Throwable ignored2) { return "unknown"; } } }

    /**
     * Clears the player's group by calling the first one-argument setGroup with null. The null is
     * wrapped in an array so invoke passes a single null argument and not a null argument list.
     * Returns quietly when the API or connection is missing.
     */
    private static void leaveVoiceGroup(Object player) {
        try {
            Object api = VOICECHAT_API;
            if (api == null) return;
            Object id = call(player, "getUniqueId");
            Object conn = call(api, "getConnectionOf", new Class<?>[]{UUID.class}, new Object[]{id});
            if (conn == null) return;
            for (Method m : conn.getClass().getMethods()) {
                if (m.getName().equals("setGroup") && m.getParameterCount() == 1) { m.invoke(conn, new Object[]{null}); return; }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Every online player except the owner, compared by reference, is told that the owner joined
     * the group.
     */
    private static void notifyVoiceGroupJoin(Object owner, String group) {
        try { String ownerName = String.valueOf(call(owner, "getName")); for (Object pl : onlinePlayers()) if (pl != owner) send(pl, "&7[VoiceModeration] &d" + ownerName + " &7joined voice group &f" + group + " &7for moderation."); } catch (Throwable ignored) {}
    }

    /**
     * Takes the first two-parameter dispatchCommand on Bukkit and runs it with the given sender.
     * It throws when none exists, leaving the caller to handle the failure.
     */
    private static void dispatchPlayerCommand(Object player, String command) throws Exception {
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        Method m = null;
        for (Method method : bukkit.getMethods()) if (method.getName().equals("dispatchCommand") && method.getParameterCount() == 2) { m = method; break; }
        if (m == null) throw new NoSuchMethodException("Bukkit.dispatchCommand");
        m.invoke(null, player, command);
    }

    /* ---------------- Compatibility GUI helpers ---------------- */
    private static Object createInventory(int size, String title) throws Exception {
        // Three passes over Bukkit's createInventory overloads, each with a null holder: first
        // (holder, int, String); then (holder, int, Component) with an Adventure text title, or
        // String; finally (holder, int) with no title. If the last pass is used, the title-based
        // click detection cannot recognise the menu.
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        for (Method method : bukkit.getMethods()) {
            if (!method.getName().equals("createInventory") || method.getParameterCount() != 3) continue;
            Class<?>[] pt = method.getParameterTypes();
            if (pt[1] != int.class || pt[2] != String.class) continue;
            return method.invoke(null, null, size, title);
        }
        for (Method method : bukkit.getMethods()) {
            if (!method.getName().equals("createInventory") || method.getParameterCount() != 3) continue;
            Class<?>[] pt = method.getParameterTypes();
            if (pt[1] != int.class) continue;
            try {
                Object titleArg = null;
                // Adventure components are built with Component.text, so the legacy § codes in the
                // title are passed as plain characters.
                if (pt[2].getName().equals("net.kyori.adventure.text.Component")) {
                    Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
                    Method text = componentClass.getMethod("text", String.class);
                    titleArg = text.invoke(null, title);
                } else if (pt[2] == String.class) titleArg = title;
                if (titleArg == null) continue;
                return method.invoke(null, null, size, titleArg);
            } catch (Throwable ignored) {}
        }
        for (Method method : bukkit.getMethods()) {
            if (!method.getName().equals("createInventory") || method.getParameterCount() != 2) continue;
            Class<?>[] pt = method.getParameterTypes();
            if (pt[1] != int.class) continue;
            return method.invoke(null, null, size);
        }
        throw new NoSuchMethodException("createInventory");
    }

    /**
     * Places the item using the first setItem(int, X) whose X accepts it. Failures are silent, so
     * an item that cannot be placed leaves its slot empty.
     */
    private static void setInvItem(Object inv, int slot, Object item) {
        try {
            for (Method m : inv.getClass().getMethods()) {
                if (!m.getName().equals("setItem") || m.getParameterCount() != 2) continue;
                Class<?>[] pt = m.getParameterTypes();
                if ((pt[0] == int.class || pt[0] == Integer.class) && (item == null || pt[1].isInstance(item))) { m.invoke(inv, slot, item); return; }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The material is resolved by enum name, which throws IllegalArgumentException when this
     * server version lacks it; the exception reaches the caller. Display name and lore are set on
     * the meta, which then has to be written back with setItemMeta because Bukkit's getItemMeta
     * returns a copy.
     */
    private static Object makeItem(String materialName, String display, String... lore) throws Exception {
        Class<?> materialClass = Class.forName("org.bukkit.Material");
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object mat = Enum.valueOf((Class<? extends Enum>) materialClass.asSubclass(Enum.class), materialName);
        Class<?> itemStackClass = Class.forName("org.bukkit.inventory.ItemStack");
        Object item = itemStackClass.getConstructor(materialClass).newInstance(mat);
        Object meta = call(item, "getItemMeta");
        if (meta != null) {
            try { call(meta, "setDisplayName", new Class<?>[]{String.class}, new Object[]{display}); } catch (Throwable ignored) {}
            try { call(meta, "setLore", new Class<?>[]{List.class}, new Object[]{Arrays.asList(lore)}); } catch (Throwable ignored) {}
            setItemMetaCompat(item, meta);
        }
        return item;
    }

    /**
     * Writes the meta back through the first setItemMeta whose parameter accepts it. Errors leave
     * the item without its name and lore.
     */
    private static void setItemMetaCompat(Object item, Object meta) {
        try {
            for (Method m : item.getClass().getMethods()) {
                if (!m.getName().equals("setItemMeta") || m.getParameterCount() != 1) continue;
                Class<?> pt = m.getParameterTypes()[0];
                if (meta == null || pt.isInstance(meta)) { m.invoke(item, meta); return; }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns an empty string for a null item, missing meta, or a missing display name. The click
     * handler treats that as "no group".
     */
    private static String itemDisplayName(Object item) { try { Object meta = call(item, "getItemMeta"); Object name = call(meta, "getDisplayName"); return name == null ? "" : String.valueOf(name); } catch (Throwable ignored) { return ""; } }
    /**
     * Removes § and & colour or format codes: digits, a to f, k to o, r and x, in any case. For
     * example "&l§dRed" becomes "Red". A hex sequence like §x§F§F… is fully removed because each
     * pair matches.
     */
    private static String strip(String s) { return s == null ? "" : s.replaceAll("(?i)§[0-9A-FK-ORX]", "").replaceAll("(?i)&[0-9A-FK-ORX]", ""); }

    /* ---------------- Voice chat mute enforcement ---------------- */
    private static void startVoiceMutePermissionSync(final Object plugin) {
        // The getScheduler call makes sure a scheduler is reachable before the sync is scheduled.
        // The sync then runs every 20 ticks after a 20-tick delay.
        try {
            classCall("org.bukkit.Bukkit", "getScheduler");
            scheduleRepeating(plugin, new Runnable() { @Override public void run() { try { syncVoiceMutePermissions(plugin); } catch (Throwable ignored) {} } }, 20L, 20L);
        } catch (Throwable ignored) {}
    }

    /**
     * Runs only when a voice chat plugin is registered under one of three names. For each online
     * player it compares "muted and not owner" with whether an attachment exists: it adds a
     * denying attachment when needed, removes it when no longer needed, and recalculates
     * permissions after each change.
     */
    private static void syncVoiceMutePermissions(Object plugin) {
        try {
            if (!pluginPresent("voicechat") && !pluginPresent("SimpleVoiceChat") && !pluginPresent("Simple Voice Chat")) return;
            for (Object p : onlinePlayers()) {
                if (!isPlayer(p)) continue; UUID id = null; try { Object uid = call(p, "getUniqueId"); if (uid instanceof UUID) id = (UUID) uid; } catch (Throwable ignored) {}
                if (id == null) continue;
                boolean mutedAndNotOwner = isMuted(plugin, p) && !SourceFixSupport.hasOwnerBypass(p);
                Object att = VOICE_MUTE_ATTACHMENTS.get(id);
                // An attachment whose permissible is not this exact Player object, as after a
                // rejoin, is dropped from the map so a fresh one is created for the current Player
                // instance.
                if (att != null && safeCall(att, "getPermissible") != p) { VOICE_MUTE_ATTACHMENTS.remove(id); att = null; }
                if (mutedAndNotOwner && att == null) {
                    Object created = null;
                    // addAttachment(Plugin, String, boolean) creates the attachment with
                    // voicechat.speak set to false. The groups permission is added to the same
                    // attachment just after.
                    try { created = call(p, "addAttachment", new Class<?>[]{Class.forName("org.bukkit.plugin.Plugin"), String.class, boolean.class}, new Object[]{plugin, "voicechat.speak", Boolean.FALSE}); } catch (Throwable ignored) {}
                    try { if (created != null) call(created, "setPermission", new Class<?>[]{String.class, boolean.class}, new Object[]{"voicechat.groups", Boolean.FALSE}); } catch (Throwable ignored) {}
                    if (created != null) VOICE_MUTE_ATTACHMENTS.put(id, created);
                    try { call(p, "recalculatePermissions"); } catch (Throwable ignored) {}
                } else if (!mutedAndNotOwner && att != null) {
                    // Detaching the stored attachment restores the player's normal voice
                    // permissions. The map entry is removed even if detaching fails.
                    try { call(p, "removeAttachment", new Class<?>[]{Class.forName("org.bukkit.permissions.PermissionAttachment")}, new Object[]{att}); } catch (Throwable ignored) {}
                    VOICE_MUTE_ATTACHMENTS.remove(id);
                    try { call(p, "recalculatePermissions"); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns Bukkit's online player collection, or an empty list if it cannot be read, so callers
     * can always loop safely.
     */
    @SuppressWarnings("unchecked")
    private static Iterable<?> onlinePlayers() {
        try { Object any = classCall("org.bukkit.Bukkit", "getOnlinePlayers"); if (any instanceof Iterable) return (Iterable<?>) any; } catch (Throwable ignored) {}
        return Collections.emptyList();
    }

    /**
     * Asks the plugin object's own isMuted(UUID). Only a Boolean TRUE counts as muted;
     * non-players, missing methods and errors all give false.
     */
    private static boolean isMuted(Object plugin, Object player) {
        try {
            if (!isPlayer(player)) return false;
            Object id = call(player, "getUniqueId");
            Object result = call(plugin, "isMuted", new Class<?>[]{UUID.class}, new Object[]{id});
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * A structural check: any object that exposes both getUniqueId and hasPermission passes.
     */
    private static boolean isPlayer(Object obj) { return obj != null && hasMethod(obj, "getUniqueId") && hasMethod(obj, "hasPermission"); }

    /**
     * Writes a default automod.config.yml when the file is missing or empty, then reads each key
     * back and copies it into the main config under "automod.". Missing keys fall back to the
     * defaults shown, and empty lists fall back to the default lists. The main config is then
     * saved.
     */
    private static void ensureAndSyncAutomodConfig(Object plugin) {
        try {
            File dataFolder = (File) call(plugin, "getDataFolder");
            if (!dataFolder.exists()) dataFolder.mkdirs();
            File automod = new File(dataFolder, "automod.config.yml");
            if (!automod.exists() || automod.length() == 0L) {
                FileWriter w = new FileWriter(automod);
                try {
                    w.write("# OmniPanel AutoMod configuration\n");
                    w.write("# This file is copied into the live AutoMod system on startup.\n");
                    w.write("enabled: true\n");
                    w.write("owner-bypass-permission: omnipanel.owner.bypass\n");
                    w.write("bypass-permissions:\n  - omnipanel.owner.bypass\n");
                    w.write("blocked-words:\n  - badword\n  - nigger\n  - nigga\n  - kys\n");
                    w.write("actions:\n  badword: warn\n  severe: mute\n  spam: warn\n  repeat: warn\n  command-guard: cancel\n  mute-seconds: 3600\n");
                    w.write("chat-rate:\n  enabled: true\n  max-messages: 6\n  window-millis: 4000\n");
                    w.write("repeat:\n  enabled: true\n  max-same-message: 3\n");
                    w.write("links:\n  enabled: true\n  max-per-message: 3\n");
                    w.write("mentions:\n  enabled: true\n  max-per-message: 3\n");
                    w.write("caps:\n  enabled: true\n  min-letters: 8\n  max-percent: 70\n");
                } finally { w.close(); }
            }
            // YamlConfiguration.loadConfiguration parses the file. A failing set call skips every
            // later set and the saveConfig call through the outer catch.
            Object am = yaml(automod); Object config = call(plugin, "getConfig");
            set(config, "automod.enabled", ybool(am, "enabled", true));
            set(config, "automod.bypass-permissions", ylist(am, "bypass-permissions", Arrays.asList("omnipanel.owner.bypass")));
            set(config, "automod.blocked-words", ylist(am, "blocked-words", Arrays.asList("badword", "nigger", "nigga", "kys")));
            set(config, "automod.actions.badword", ystr(am, "actions.badword", "warn"));
            set(config, "automod.actions.severe", ystr(am, "actions.severe", "mute"));
            set(config, "automod.actions.spam", ystr(am, "actions.spam", "warn"));
            set(config, "automod.actions.repeat", ystr(am, "actions.repeat", "warn"));
            set(config, "automod.actions.command-guard", ystr(am, "actions.command-guard", "cancel"));
            set(config, "automod.actions.mute-seconds", ylong(am, "actions.mute-seconds", 3600L));
            set(config, "automod.chat-rate.enabled", ybool(am, "chat-rate.enabled", true));
            set(config, "automod.chat-rate.max-messages", yint(am, "chat-rate.max-messages", 6));
            set(config, "automod.chat-rate.window-millis", ylong(am, "chat-rate.window-millis", 4000L));
            set(config, "automod.repeat.enabled", ybool(am, "repeat.enabled", true));
            set(config, "automod.repeat.max-same-message", yint(am, "repeat.max-same-message", 3));
            set(config, "automod.links.enabled", ybool(am, "links.enabled", true));
            set(config, "automod.links.max-per-message", yint(am, "links.max-per-message", 3));
            set(config, "automod.mentions.enabled", ybool(am, "mentions.enabled", true));
            set(config, "automod.mentions.max-per-message", yint(am, "mentions.max-per-message", 3));
            set(config, "automod.caps.enabled", ybool(am, "caps.enabled", true));
            set(config, "automod.caps.min-letters", yint(am, "caps.min-letters", 8));
            set(config, "automod.caps.max-percent", yint(am, "caps.max-percent", 70));
            // Persists the copied values so the main config on disk matches the AutoMod file.
            call(plugin, "saveConfig");
        } catch (Throwable ignored) {}
    }

    /**
     * Probes several registered plugin names for each integration and stores two soft-hook flags.
     * PlaceholderAPI safe-mode is always stored as true, while the voice result is only logged.
     */
    private static void detectSoftIntegrations(Object plugin) {
        try {
            boolean fancy = pluginPresent("FancyNpcs") || pluginPresent("FancyNPCs") || pluginPresent("FancyNpcsPlugin");
            boolean vote = pluginPresent("SimpleVote") || pluginPresent("SimpleVoting") || pluginPresent("VotingPlugin") || pluginPresent("NuVotifier");
            boolean voice = pluginPresent("voicechat") || pluginPresent("SimpleVoiceChat") || pluginPresent("Simple Voice Chat");
            Object config = call(plugin, "getConfig");
            set(config, "integrations.fancynpcs.soft-hook", fancy);
            set(config, "integrations.simplevote.soft-hook", vote);
            set(config, "integrations.placeholderapi.safe-mode", true);
            call(plugin, "saveConfig");
            log(plugin, "Soft integrations: FancyNPCs=" + fancy + ", SimpleVote/Voting=" + vote + ", SimpleVoiceChat=" + voice + ".");
        } catch (Throwable ignored) {}
    }

    /* ---------------- Punish presets ---------------- */
    private static void registerPunishCommand(final Object plugin) {
        // Same proxy pattern as the voicegroup command, and likewise a no-op when the plugin
        // declares no punish command.
        try {
            Object command = call(plugin, "getCommand", new Class<?>[]{String.class}, new Object[]{"punish"});
            if (command == null) return;
            final Class<?> executorClass = Class.forName("org.bukkit.command.CommandExecutor");
            final Class<?> tabClass = Class.forName("org.bukkit.command.TabCompleter");
            Object proxy = Proxy.newProxyInstance(OmniPanelAdvancedRuntime.class.getClassLoader(), new Class<?>[]{executorClass, tabClass}, new InvocationHandler() {
                @Override public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    if ("onCommand".equals(m.getName())) { Object sender = a != null && a.length > 0 ? a[0] : null; String[] args = a != null && a.length >= 4 && a[3] instanceof String[] ? (String[]) a[3] : new String[0]; return handlePunishCommand(plugin, sender, args); }
                    if ("onTabComplete".equals(m.getName())) return punishTabs(plugin, a);
                    return null;
                }
            });
            call(command, "setExecutor", new Class<?>[]{executorClass}, new Object[]{proxy});
            call(command, "setTabCompleter", new Class<?>[]{tabClass}, new Object[]{proxy});
        } catch (Throwable ignored) {}
    }

    /**
     * Catches raw "/punish " command text, cancels the event, and splits on whitespace after
     * dropping the slash and the command word. For example "/punish Steve xray spotted" gives
     * [Steve, xray, spotted].
     */
    private static boolean handlePunishPreCommand(Object plugin, Object event, Object sender, String msg) {
        try {
            if (msg == null) return false; String low = msg.trim().toLowerCase(Locale.ROOT); if (!low.startsWith("/punish ")) return false; cancel(event); String[] parts = msg.trim().substring(1).split("\\s+"); handlePunishCommand(plugin, sender, Arrays.copyOfRange(parts, 1, parts.length)); return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Suggests the fixed preset keys while at most one argument has been typed, and nothing
     * afterwards.
     */
    @SuppressWarnings("unchecked")
    private static Object punishTabs(Object plugin, Object[] a) {
        try { String[] args = a != null && a.length >= 4 && a[3] instanceof String[] ? (String[]) a[3] : new String[0]; return args.length <= 1 ? Arrays.asList("xray", "esp", "kill_aura", "reach", "fly_hack", "ipban", "perm_ban") : Collections.emptyList(); } catch (Throwable ignored) { return Collections.emptyList(); }
    }

    /**
     * A sender that is not a player, such as the console, skips the permission check. The preset
     * key is lowercased with spaces turned into underscores and must exist under presets.<key> in
     * punish.config.yml. The action is normalised, so "temp-ban" and "temp_ban" both become
     * "tempban". Defaults are tempban, 7d and "Punished by staff"; extra arguments are appended
     * after " - ".
     */
    private static Boolean handlePunishCommand(Object plugin, Object sender, String[] args) {
        try {
            if (isPlayer(sender) && !hasAny(sender, "omnipanel.punish", "omnipanel.ban", "omnipanel.tempban", "omnipanel.owner.bypass")) { send(sender, "&cNo permission. Missing &fomnipanel.punish&c."); return Boolean.TRUE; }
            if (args == null || args.length < 2) { send(sender, "&eUse: &f/punish <player> <preset> [extra reason]"); return Boolean.TRUE; }
            String target = args[0]; String key = args[1].toLowerCase(Locale.ROOT).replace(' ', '_');
            Object config = punishConfig(plugin); String base = "presets." + key + ".";
            // Checks the preset section itself, so a preset with no fields still counts as known
            // and takes all defaults.
            if (!Boolean.TRUE.equals(call(config, "contains", new Class<?>[]{String.class}, new Object[]{"presets." + key}))) { send(sender, "&cUnknown punish preset: &f" + key); return Boolean.TRUE; }
            String action = ystr(config, base + "action", "tempban").toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
            String duration = ystr(config, base + "duration", "7d"); String reason = ystr(config, base + "reason", "Punished by staff");
            if (args.length > 2) { StringBuilder extra = new StringBuilder(); for (int i = 2; i < args.length; i++) { if (i > 2) extra.append(' '); extra.append(args[i]); } if (extra.length() > 0) reason = reason + " - " + extra; }
            boolean ok = applyRealPunishment(plugin, sender, target, action, duration, reason, key);
            send(sender, ok ? "&aPunishment applied: &f" + target + " &7(" + key + ")" : "&cPunishment failed for &f" + target + "&c.");
            return Boolean.TRUE;
        } catch (Throwable t) { send(sender, "&c/punish failed safely: " + t.getMessage()); return Boolean.TRUE; }
    }

    /**
     * Chooses mute, IP ban or name ban from the action text and writes a log entry for each.
     * Example: action "ipban" with duration "7d" gives ms 604800000, ip true and timed true, so a
     * seven-day IP ban with the temporary kick message. A non-positive duration gives a null
     * expiry, which Bukkit's ban list treats as permanent.
     */
    private static boolean applyRealPunishment(Object plugin, Object sender, String target, String action, String duration, String reason, String key) {
        try {
            String staff = sender == null ? "OmniPanel" : String.valueOf(safeCall(sender, "getName"));
            long ms = parseDurationMillis(duration); Date expires = ms <= 0L ? null : new Date(System.currentTimeMillis() + ms);
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            boolean ip = action.contains("ip"); boolean timed = action.contains("temp") || ms > 0L;
            // Mutes go through a console "mute" command, so they work only if some installed
            // plugin provides it. The result is whatever dispatchCommand reports.
            if (action.contains("mute")) { boolean muted = dispatchConsole("mute " + quote(target) + " " + quote(reason)); recordPunishment(plugin, target, key, action, duration, reason, staff, muted); return muted; }
            if (ip) {
                // An online player's address is used when available; otherwise the target text
                // itself is used. It is accepted as an address only if it contains '.' or ':'.
                // Anything else throws, and the catch logs the punishment as not applied.
                String addr = resolveIpTarget(target); if (addr == null || addr.isBlank()) addr = target;
                if (addr.indexOf('.') < 0 && addr.indexOf(':') < 0) throw new IllegalStateException("No known address for " + target);
                Object ipType = enumConst("org.bukkit.BanList$Type", "IP");
                // The getBanList parameter type is taken from the enum constant's class, which is
                // BanList.Type itself.
                Object list = call(bukkit, "getBanList", new Class<?>[]{ipType.getClass()}, new Object[]{ipType});
                call(list, "addBan", new Class<?>[]{String.class, String.class, Date.class, String.class}, new Object[]{addr, reason, expires, staff});
                kickIfOnline(target, timed ? "&cYou are temporarily IP banned.\n&7" + reason : "&cYou are IP banned.\n&7" + reason);
                recordPunishment(plugin, target, key, action, duration, reason, staff, true); return true;
            }
            Object nameType = enumConst("org.bukkit.BanList$Type", "NAME");
            Object list = call(bukkit, "getBanList", new Class<?>[]{nameType.getClass()}, new Object[]{nameType});
            call(list, "addBan", new Class<?>[]{String.class, String.class, Date.class, String.class}, new Object[]{target, reason, expires, staff});
            kickIfOnline(target, timed ? "&cYou are temporarily banned.\n&7" + reason : "&cYou are banned.\n&7" + reason);
            recordPunishment(plugin, target, key, action, duration, reason, staff, true); return true;
        } catch (Throwable t) { try { recordPunishment(plugin, target, key, action, duration, reason, String.valueOf(safeCall(sender, "getName")), false); } catch (Throwable ignored) {} return false; }
    }

    /**
     * If punish.config.yml is missing, the bundled copy is saved out without overwriting, then the
     * file is loaded. If that copy fails, loading a missing file yields an empty configuration, so
     * every preset is reported unknown.
     */
    private static Object punishConfig(Object plugin) throws Exception { File dataFolder = (File) call(plugin, "getDataFolder"); File f = new File(dataFolder, "punish.config.yml"); if (!f.exists()) { try { call(plugin, "saveResource", new Class<?>[]{String.class, boolean.class}, new Object[]{"punish.config.yml", Boolean.FALSE}); } catch (Throwable ignored) {} } return yaml(f); }

    /**
     * Reads the whole log, adds one entry, and rewrites the file. The key is the current millis
     * plus the lowercased target, so two entries for the same target in the same millisecond
     * overwrite each other. The value is pipe-delimited text.
     */
    private static void recordPunishment(Object plugin, String target, String preset, String action, String duration, String reason, String sender, boolean ok) {
        try {
            File dataFolder = (File) call(plugin, "getDataFolder"); if (!dataFolder.exists()) dataFolder.mkdirs(); File db = new File(dataFolder, "punishments.properties"); Properties p = new Properties();
            if (db.exists()) { FileInputStream in = new FileInputStream(db); try { p.load(in); } finally { in.close(); } }
            p.setProperty(System.currentTimeMillis() + "." + target.toLowerCase(Locale.ROOT), "target=" + target + "|preset=" + preset + "|action=" + action + "|duration=" + duration + "|applied=" + ok + "|source=" + sender + "|reason=" + reason);
            FileOutputStream out = new FileOutputStream(db); try { p.store(out, "OmniPanel punish database"); } finally { out.close(); }
        } catch (Throwable ignored) {}
    }

    /**
     * Sums every number-unit pair in s, m, h, d or w. For example "1d12h" gives 86400000 +
     * 43200000 = 129600000. Text with no unit is read as seconds, so "90" gives 90000. Empty,
     * perm, permanent, forever and anything unparsable give 0, which callers treat as permanent.
     */
    private static long parseDurationMillis(String input) {
        try {
            if (input == null) return 0L; String s = input.trim().toLowerCase(Locale.ROOT); if (s.isEmpty() || s.equals("perm") || s.equals("permanent") || s.equals("forever")) return 0L;
            long total = 0L; Matcher m = Pattern.compile("(\\d+)([smhdw])").matcher(s);
            while (m.find()) { long n = Long.parseLong(m.group(1)); String u = m.group(2); total += n * (u.equals("s") ? 1000L : u.equals("m") ? 60000L : u.equals("h") ? 3600000L : u.equals("d") ? 86400000L : 604800000L); }
            if (total > 0L) return total; return Long.parseLong(s) * 1000L;
        } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Only an exact, online name match is kicked, with & codes converted to § first.
     */
    private static void kickIfOnline(String name, String message) { try { Object player = classCall("org.bukkit.Bukkit", "getPlayerExact", name); if (player != null) call(player, "kickPlayer", color(message)); } catch (Throwable ignored) {} }
    /**
     * Follows an online player's socket address to its textual host address. An offline target
     * makes the chain null and returns the input unchanged, as does any failure.
     */
    private static String resolveIpTarget(String nameOrIp) { try { Object player = classCall("org.bukkit.Bukkit", "getPlayerExact", nameOrIp); Object addr = call(player, "getAddress"); Object host = call(addr, "getAddress"); Object text = call(host, "getHostAddress"); return text == null ? nameOrIp : String.valueOf(text); } catch (Throwable ignored) { return nameOrIp; } }
    /**
     * Resolves an enum constant by class and constant name. It throws when either is absent on
     * this server.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConst(String className, String name) throws Exception { Class<?> cls = Class.forName(className); return Enum.valueOf((Class<? extends Enum>) cls.asSubclass(Enum.class), name); }
    /**
     * Runs the command as the console. The result is true only when dispatchCommand returns TRUE,
     * meaning some command handled it.
     */
    private static boolean dispatchConsole(String cmd) { try { Object console = classCall("org.bukkit.Bukkit", "getConsoleSender"); return Boolean.TRUE.equals(call(Class.forName("org.bukkit.Bukkit"), "dispatchCommand", console, cmd)); } catch (Throwable ignored) { return false; } }
    /**
     * Replaces newlines with spaces so the text stays on one command line. It adds no quote
     * characters.
     */
    private static String quote(String s) { return s == null ? "" : s.replace("\n", " "); }

    /**
     * Returns true at the first permission the sender has. An error on one permission moves on to
     * the next, and a null sender has none.
     */
    private static boolean hasAny(Object sender, String... permissions) {
        if (sender == null || permissions == null) return false;
        for (String permission : permissions) {
            try { if (Boolean.TRUE.equals(call(sender, "hasPermission", new Class<?>[]{String.class}, new Object[]{permission}))) return true; } catch (Throwable ignored) {}
        }
        return false;
    }

    /* ---------------- Rank visuals + stale rank marker cleanup ---------------- */
    private static void startRankVisualSync(final Object plugin) { try { rankRefreshTask = scheduleRepeating(plugin, new Runnable() { @Override public void run() { try { refreshAllRankVisuals(plugin); } catch (Throwable ignored) {} } }, 40L, 40L); } catch (Throwable ignored) {} }

    /**
     * Four delayed refreshes at 1, 10, 40 and 80 ticks, each styling this player and then
     * everyone. The repeats give other rank code time to finish its own updates. A null or
     * non-player argument is filtered out by isPlayer.
     */
    private static void scheduleRankRefreshBursts(final Object plugin, final Object player) {
        try {
            for (long delay : new long[]{1L, 10L, 40L, 80L}) {
                scheduleLater(plugin, new Runnable() { @Override public void run() { try { refreshRankVisual(plugin, player); refreshAllRankVisuals(plugin); } catch (Throwable ignored) {} } }, delay);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Stale markers are removed before styling, so a just-removed rank is not applied again.
     */
    private static void refreshAllRankVisuals(Object plugin) {
        cleanStaleRankRemoveMarkers(plugin);
        for (Object p : onlinePlayers()) refreshRankVisual(plugin, p);
    }

    /**
     * Deletes entries whose value starts with "removed:", in any case, from both rank files, and
     * rewrites a file only when something was removed. The loop runs over a copy of the keys
     * because removing while iterating Properties' live key set would throw
     * ConcurrentModificationException.
     */
    private static void cleanStaleRankRemoveMarkers(Object plugin) {
        try {
            File dataFolder = (File) call(plugin, "getDataFolder");
            for (String fileName : Arrays.asList("rank-database.properties", "active-ranks.properties")) {
                File f = new File(dataFolder, fileName); if (!f.exists()) continue;
                Properties p = new Properties(); FileInputStream in = new FileInputStream(f); try { p.load(in); } finally { in.close(); }
                boolean changed = false;
                for (Object k : new ArrayList<Object>(p.keySet())) {
                    String v = p.getProperty(String.valueOf(k), "");
                    if (v.toLowerCase(Locale.ROOT).startsWith("removed:")) { p.remove(k); changed = true; }
                }
                if (changed) { FileOutputStream out = new FileOutputStream(f); try { p.store(out, "OmniPanel rank cleanup"); } finally { out.close(); } }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Calls ChatColorRankRuntime's applyNameStyle found among its declared methods, made
     * accessible and invoked with no receiver, so it must be static. It then pushes the display
     * name through the player's __omnipanelLegacyTabDisabled method and into the custom name.
     * setCustomName runs only if that earlier call succeeds, because its exception skips to the
     * outer catch.
     */
    private static void refreshRankVisual(Object plugin, Object player) {
        if (!isPlayer(player)) return;
        try {
            Class<?> rankRuntime = Class.forName("yt.kingez341.omnipanel.ChatColorRankRuntime");
            for (Method m : rankRuntime.getDeclaredMethods()) {
                if (m.getName().equals("applyNameStyle") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(player)) { m.setAccessible(true); m.invoke(null, player); break; }
            }
        } catch (Throwable ignored) {}
        try {
            Object display = call(player, "getDisplayName");
            if (display != null) {
                call(player, "__omnipanelLegacyTabDisabled", new Class<?>[]{String.class}, new Object[]{String.valueOf(display)});
                try { call(player, "setCustomName", new Class<?>[]{String.class}, new Object[]{String.valueOf(display)}); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Tries runTaskTimer and then scheduleSyncRepeatingTask, both with delay and period in ticks.
     * It returns the first non-null result and throws if neither overload could be called.
     */
    private static Object scheduleRepeating(Object plugin, Runnable runnable, long delay, long period) throws Exception {
        Object scheduler = classCall("org.bukkit.Bukkit", "getScheduler"); Object t = invokeScheduler(scheduler, "runTaskTimer", plugin, runnable, delay, period); if (t != null) return t; t = invokeScheduler(scheduler, "scheduleSyncRepeatingTask", plugin, runnable, delay, period); if (t != null) return t; throw new NoSuchMethodException("scheduler repeating");
    }
    /**
     * Same fallback chain for a single delayed run: runTaskLater, then scheduleSyncDelayedTask.
     */
    private static Object scheduleLater(Object plugin, Runnable runnable, long delay) throws Exception {
        Object scheduler = classCall("org.bukkit.Bukkit", "getScheduler"); Object t = invokeScheduler(scheduler, "runTaskLater", plugin, runnable, delay); if (t != null) return t; t = invokeScheduler(scheduler, "scheduleSyncDelayedTask", plugin, runnable, delay); if (t != null) return t; throw new NoSuchMethodException("scheduler delayed");
    }
    /**
     * Tries each method with the right name and argument count, coercing each argument to its
     * parameter type. An overload is skipped when a non-null argument cannot be coerced; for
     * example runTaskTimer with a Consumer parameter is rejected because a Runnable is not a
     * Consumer, leaving the Runnable overload. Invocation errors also move on to the next
     * candidate.
     */
    private static Object invokeScheduler(Object scheduler, String method, Object... args) {
        if (scheduler == null) return null;
        for (Method m : scheduler.getClass().getMethods()) {
            try {
                if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
                Object[] converted = new Object[args.length]; Class<?>[] pt = m.getParameterTypes(); boolean ok = true;
                for (int i = 0; i < args.length; i++) { converted[i] = coerceArg(args[i], pt[i]); if (converted[i] == null && args[i] != null) { ok = false; break; } }
                if (!ok) continue;
                m.setAccessible(true); return m.invoke(scheduler, converted);
            } catch (Throwable ignored) {}
        }
        return null;
    }
    /**
     * Returns the value when it already fits, converts numbers to long or int, and otherwise
     * returns null to mean incompatible. For example 20L for an int parameter becomes 20, because
     * a Long is not an instance of int.class.
     */
    private static Object coerceArg(Object value, Class<?> type) {
        if (value == null) return type.isPrimitive() ? null : null; if (type.isInstance(value)) return value; if ((type == long.class || type == Long.class) && value instanceof Number) return ((Number) value).longValue(); if ((type == int.class || type == Integer.class) && value instanceof Number) return ((Number) value).intValue(); if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) return value; if (type == Runnable.class && value instanceof Runnable) return value; return null;
    }
    /**
     * Untyped call that returns null on any failure, for optional lookups such as ids and names.
     */
    private static Object safeCall(Object obj, String name, Object... args) { try { return call(obj, name, args); } catch (Throwable ignored) { return null; } }
    /**
     * Tries each one-argument openInventory. A mismatched parameter type raises
     * IllegalArgumentException and the next overload is tried; other exceptions propagate, and no
     * match throws.
     */
    private static void safeOpenInventory(Object player, Object inv) throws Exception { for (Method m : player.getClass().getMethods()) { if (!m.getName().equals("openInventory") || m.getParameterCount() != 1) continue; try { m.invoke(player, inv); return; } catch (IllegalArgumentException ignored) {} } throw new NoSuchMethodException("openInventory"); }
    /**
     * True only when a plugin is registered under exactly this name.
     */
    private static boolean pluginPresent(String name) { try { Object pm = classCall("org.bukkit.Bukkit", "getPluginManager"); return call(pm, "getPlugin", new Class<?>[]{String.class}, new Object[]{name}) != null; } catch (Throwable ignored) { return false; } }
    /**
     * Parses the file with YamlConfiguration.loadConfiguration.
     */
    private static Object yaml(File file) throws Exception { return Class.forName("org.bukkit.configuration.file.YamlConfiguration").getMethod("loadConfiguration", File.class).invoke(null, file); }
    /**
     * Each y helper returns the stored value or the default, and falls back to the default on any
     * reflection failure.
     */
    private static boolean ybool(Object c, String p, boolean d) { try { Object v = call(c, "getBoolean", new Class<?>[]{String.class, boolean.class}, new Object[]{p, d}); return Boolean.TRUE.equals(v); } catch (Throwable ignored) { return d; } }
    private static int yint(Object c, String p, int d) { try { Object v = call(c, "getInt", new Class<?>[]{String.class, int.class}, new Object[]{p, d}); return v instanceof Number ? ((Number) v).intValue() : d; } catch (Throwable ignored) { return d; } }
    private static long ylong(Object c, String p, long d) { try { Object v = call(c, "getLong", new Class<?>[]{String.class, long.class}, new Object[]{p, d}); return v instanceof Number ? ((Number) v).longValue() : d; } catch (Throwable ignored) { return d; } }
    private static String ystr(Object c, String p, String d) { try { Object v = call(c, "getString", new Class<?>[]{String.class, String.class}, new Object[]{p, d}); return v == null ? d : String.valueOf(v); } catch (Throwable ignored) { return d; } }
    /**
     * An empty or missing list returns the default instead, so an emptied list in the AutoMod file
     * still yields the defaults.
     */
    @SuppressWarnings("unchecked")
    private static List<String> ylist(Object c, String p, List<String> d) { try { Object v = call(c, "getStringList", new Class<?>[]{String.class}, new Object[]{p}); return v instanceof List && !((List<Object>) v).isEmpty() ? (List<String>) v : d; } catch (Throwable ignored) { return d; } }
    /**
     * Unlike the other helpers this throws, leaving callers' outer catch blocks to end their
     * sequence of writes.
     */
    private static void set(Object c, String p, Object v) throws Exception { call(c, "set", new Class<?>[]{String.class, Object.class}, new Object[]{p, v}); }
    /**
     * Objects without setCancelled(boolean), such as events that cannot be cancelled, are ignored.
     */
    private static void cancel(Object event) { try { call(event, "setCancelled", new Class<?>[]{boolean.class}, new Object[]{Boolean.TRUE}); } catch (Throwable ignored) {} }
    /**
     * Colours the text and then sends it through the first one-argument sendMessage that accepts a
     * String. A null sender does nothing.
     */
    private static void send(Object sender, String message) { try { call(sender, "sendMessage", color(message)); } catch (Throwable ignored) {} }
    /**
     * Every '&' becomes '§', including plain ampersands in reasons, so "&aOK & done" becomes "§aOK
     * § done".
     */
    private static String color(String text) { return text == null ? "" : text.replace('&', '§'); }
    /**
     * Logs at info level through the plugin's logger, with a fixed prefix.
     */
    private static void log(Object plugin, String text) { try { call(call(plugin, "getLogger"), "info", new Class<?>[]{String.class}, new Object[]{"[OmniPanel] " + text}); } catch (Throwable ignored) {} }
    /**
     * Searches public methods, including inherited ones, by name only and ignoring parameters.
     */
    private static boolean hasMethod(Object obj, String name) { if (obj == null) return false; for (Method m : obj.getClass().getMethods()) if (m.getName().equals(name)) return true; return false; }
    /**
     * Looks up the class by name and invokes a static method on it.
     */
    private static Object classCall(String className, String method, Object... args) throws Exception { return call(Class.forName(className), method, args); }
    /**
     * Passing null types makes the lookup match by name and argument count.
     */
    private static Object call(Object obj, String method, Object... args) throws Exception { return call(obj, method, null, args); }
    /**
     * A Class receiver means a static call with a null target; a null receiver returns null, so
     * chains like call(call(x, "a"), "b") end quietly. With types given, the exact public
     * signature is used. Without them, the first public method matching name and count that
     * accepts the arguments is used. Methods of java.lang.Class itself cannot be reached this way.
     */
    private static Object call(Object obj, String method, Class<?>[] types, Object[] args) throws Exception {
        if (obj == null) return null; Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        if (types != null) { Method m = cls.getMethod(method, types); return m.invoke(obj instanceof Class ? null : obj, args); }
        int count = args == null ? 0 : args.length;
        // IllegalArgumentException means the arguments did not fit this overload, so the next one
        // is tried. An exception thrown inside the target method arrives as
        // InvocationTargetException and propagates.
        for (Method m : cls.getMethods()) if (m.getName().equals(method) && m.getParameterCount() == count) { try { return m.invoke(obj instanceof Class ? null : obj, args); } catch (IllegalArgumentException ignored) {} }
        throw new NoSuchMethodException(method);
    }
}
