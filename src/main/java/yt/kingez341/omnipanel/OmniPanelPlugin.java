package yt.kingez341.omnipanel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class. onEnable binds the routed commands to OmniPanelPlugin$PanelCommand, runs
 * the registration sequence (SystemUpgrade57) and starts the parts nothing else starts.
 */
public final class OmniPanelPlugin extends JavaPlugin {
    /** Each viewer's menu state, keyed by player UUID. */
    final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** Jail durations offered by the jail menu (slots 10-12), as the "jail:<seconds>:<uuid>" payload carries them. */
    private static final long[] JAIL_SECONDS = {300L, 3600L, 86400L};
    private static final String[] JAIL_TIMES = {"5 minutes", "1 hour", "1 day"};
    /** The region's core flags, toggled in region detail slots 10-16 and 19-21 through SourceFixSupport's flag API. */
    private static final String[] REGION_FLAGS = {"break", "place", "interact", "pvp", "doublejump", "hostilemobs", "passivemobs", "itemdrop", "itempickup", "hunger"};

    /** The Control Center. PanelUiPatch hides, on open, the sections the viewer may not use. */
    private void openMain(Player player) {
        Inventory inv = panelMenu("main", 54, "&8OmniPanel &7» &bControl Center");
        section(player, inv, 10, Material.CRAFTING_TABLE, "&bPlayer Browser", "&7Pick a player for Player Actions.");
        section(player, inv, 12, Material.SHIELD, "&3Staff Hub", "&7Staff Mode, staff chat and settings.");
        section(player, inv, 14, Material.NETHER_STAR, "&6Command Center", "&7Moderation, lag and maintenance tools.");
        section(player, inv, 16, Material.COMPASS, "&2World Manager", "&7Worlds and regions.");
        section(player, inv, 30, Material.AMETHYST_SHARD, "&dAdmin Tools", "&7Admin loadout and tools.");
        section(player, inv, 32, Material.BELL, "&6Alerts", "&7Open the Alert Center.");
        player.openInventory(inv);
    }

    /** API form (OmniPanelAPI looks it up public with an Object parameter). */
    public void openMain(Object sender) {
        if (sender instanceof Player player) openMain(player);
    }

    private void section(Player player, Inventory inv, int slot, Material material, String name, String lore) {
        if (!Boolean.FALSE.equals(OmniPanelRuntimeHooks.mainPanelItemAllowedHook(player, name))) inv.setItem(slot, icon(material, name, lore));
    }

    private void openStaffHub(Player player) {
        Inventory inv = panelMenu("staff", 54, "&8OmniPanel &7» &3Staff Hub");
        inv.setItem(10, icon(Material.IRON_CHESTPLATE, "&eStaff Mode", "&7Toggle your Staff Mode."));
        inv.setItem(12, icon(Material.WRITABLE_BOOK, "&bStaff Chat", "&7Toggle private staff chat."));
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** MenuUpgradeSupport draws slots 0-8, then CommandCenterCore167 draws 0-5, 20 and 21 over the open view and handles them. */
    private void openCommandCenter(Player player) {
        Inventory inv = panelMenu("command", 54, "&8OmniPanel &7» &6Command Center");
        try {
            MenuUpgradeSupport.ensureCommandCenterButtons(inv);
        } catch (Exception ignored) {
            // Its items come from RuntimeCommandSupport; without them the slots stay empty.
        }
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
        CommandCenterCore167.polish(this, player);
    }

    private void openPlayerBrowser(Player player) {
        Inventory inv = panelMenu("players", 54, "&8OmniPanel &7» &bPlayer Browser");
        List<String> names = onlineNames();
        for (int slot = 0; slot < Math.min(45, names.size()); slot++) inv.setItem(slot, icon(Material.PLAYER_HEAD, "&f" + names.get(slot), "&7Click: Player Actions"));
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    List<String> onlineNames() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    /** Warn, Mute (OmniPanel230RealFix) and Unmute at slot 22 (RuntimeHardfix246/248) are answered by their own listeners. */
    private void openPlayerActions(Player player, UUID target) {
        session(player).selectedTarget = target;
        Inventory inv = panelMenu("actions", 54, "&8OmniPanel &7» &bPlayer Actions");
        inv.setItem(4, icon(Material.PLAYER_HEAD, "&eSelected Target: &f" + targetName(target)));
        inv.setItem(10, icon(Material.SPYGLASS, "&bInspect", "&7Inventory, ender chest and advanced actions."));
        inv.setItem(11, icon(Material.PAPER, "&eWarn", "&7Warn this player."));
        inv.setItem(12, icon(Material.BELL, "&6Mute", "&7Mute this player."));
        inv.setItem(13, icon(Material.IRON_BARS, "&cJail", "&7Jail or release this player."));
        inv.setItem(14, icon(Material.SKELETON_SKULL, "&dUnavailable", "&7Chaos tools for this player."));
        inv.setItem(15, icon(Material.IRON_CHESTPLATE, "&eStaff Mode", "&7Toggle your Staff Mode."));
        inv.setItem(22, icon(Material.MILK_BUCKET, "&aUnmute", "&7Lift this player's mute."));
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** The warning and mute menus for the selected target are Punishment X's. */
    private void openWarnMenu(Player player) {
        PunishmentSystem.openTargetActionForApi(player, targetName(session(player).selectedTarget), "warn");
    }

    private void openMuteMenu(Player player) {
        PunishmentSystem.openTargetActionForApi(player, targetName(session(player).selectedTarget), "mute");
    }

    /** Page 1 of the chaos tools; PatchSupport fills it on open and serves its clicks and later pages. */
    private void openRemovedMenu(Player player) {
        Inventory inv = panelMenu("removed", 54, "&dUnavailable");
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** JailAuthorityRuntime adds slots 19, 20 and 25. */
    private void openJailMenu(Player player) {
        UUID target = session(player).selectedTarget;
        if (target == null) {
            player.sendMessage(tint("&cNo player is selected."));
            return;
        }
        Inventory inv = panelMenu("jail", 27, "&8OmniPanel &7» &cJail &f" + targetName(target));
        for (int i = 0; i < JAIL_SECONDS.length; i++) inv.setItem(10 + i, icon(Material.CLOCK, "&cJail for " + JAIL_TIMES[i]));
        inv.setItem(15, icon(Material.LIME_DYE, "&aRelease", "&7Release from jail."));
        inv.setItem(26, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** The pending action is the session's confirmPayload, set by the caller. */
    private void openConfirm(Player player, String prompt) {
        Inventory inv = panelMenu("confirm", 27, "&8Confirm");
        inv.setItem(11, icon(Material.LIME_CONCRETE, "&aConfirm", prompt));
        inv.setItem(15, icon(Material.RED_CONCRETE, "&cCancel"));
        player.openInventory(inv);
    }

    /**
     * Carries out "jail:<seconds>:<uuid>", "unjail:<uuid>" and "unmute:<uuid>" ("jailperm:" is
     * JailAuthorityRuntime's). The payload stays set: JailAuthorityRuntime follows up on it at MONITOR.
     */
    private void confirm(Player player) {
        String payload = session(player).confirmPayload;
        if (payload == null || !payload.matches("(jail|unjail|unmute):.+")) return;
        String[] part = payload.split(":");
        UUID target = UUID.fromString(part[part.length - 1]);
        if (part[0].equals("unmute")) {
            RuntimeHardfix248.Target muted = new RuntimeHardfix248.Target();
            muted.uuid = target;
            muted.name = targetName(target);
            RuntimeHardfix248.removeMuteState(this, muted);
            player.sendMessage(tint("&aUnmuted &f" + muted.name));
        } else if (pluginField("jailedUntil") instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<UUID, Long> jailed = (Map<UUID, Long>) map;
            if (part[0].equals("jail")) jailed.put(target, System.currentTimeMillis() + Long.parseLong(part[1]) * 1000L);
            else jailed.remove(target);
            try {
                Method save = OmniPanelPlugin.class.getDeclaredMethod("saveJailState");
                save.setAccessible(true);
                save.invoke(this);
            } catch (ReflectiveOperationException e) {
                getLogger().warning("Could not save the jail state: " + e);
            }
            player.sendMessage(tint((jailed.containsKey(target) ? "&aJailed &f" : "&aReleased &f") + targetName(target)));
        } else {
            player.sendMessage(tint("&cJail storage is unavailable."));
        }
        player.closeInventory();
    }

    /** PatchSupport draws slots 18-24 on open and serves their clicks. */
    private void openAdminTools(Player player) {
        Inventory inv = panelMenu("admintools", 27, "&8OmniPanel &7» &dAdmin Tools");
        inv.setItem(26, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    public void openWorldManager(Object sender) {
        if (!(sender instanceof Player player)) return;
        Inventory inv = panelMenu("world", 27, "&8OmniPanel &7» &2World Manager");
        inv.setItem(11, icon(Material.MAP, "&2World Regions", "&7Regions and their flags."));
        inv.setItem(26, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** Lists the keys of the region store (regionsProps). */
    private void openRegions(Player player) {
        Inventory inv = panelMenu("regions", 54, "&8OmniPanel &7» &2World Regions");
        if (pluginField("regionsProps") instanceof Properties regions) {
            int slot = 0;
            for (String key : new TreeSet<>(regions.stringPropertyNames())) if (slot < 45) inv.setItem(slot++, icon(Material.MAP, "&a" + key));
        }
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** SourceFixSupport adds the extra flags, the boundary preview and the audit on open. */
    private void openRegionDetail(Player player, String key) {
        session(player).selectedRegionKey = key;
        Inventory inv = panelMenu("region", 54, "&8OmniPanel &7» &2Region Detail");
        inv.setItem(4, icon(Material.MAP, "&a" + key));
        for (int i = 0; i < REGION_FLAGS.length; i++) {
            boolean on = SourceFixSupport.getRegionFlagForApi(this, key, REGION_FLAGS[i]);
            inv.setItem(i < 7 ? 10 + i : 12 + i, icon(on ? Material.LIME_DYE : Material.GRAY_DYE, "&f" + REGION_FLAGS[i] + ": " + (on ? "&aON" : "&cOFF")));
        }
        inv.setItem(49, icon(Material.ARROW, "&7Back"));
        player.openInventory(inv);
    }

    /** Reports and alerts are the Alert Center's, the filter narrowing it. */
    public void openReports(Object sender, Object filter) {
        alertCenter(sender, 0, filter == null ? "all" : String.valueOf(filter));
    }

    public void openAlertCenter(Object sender, int page) {
        alertCenter(sender, page, "all");
    }

    private void alertCenter(Object sender, int page, String filter) {
        if (sender instanceof Player player && !AlertCenterService.open(this, player, page, filter)) player.sendMessage(tint("&cThe Alert Center is not available."));
    }

    void actorMessage(Player player, String message) {
        player.sendMessage(message);
    }

    private void menuClick(Player player, String id, int slot, String label) {
        Session session = session(player);
        switch (id) {
            case "main" -> {
                switch (slot) {
                    case 10 -> openPlayerBrowser(player);
                    case 12 -> openStaffHub(player);
                    case 14 -> openCommandCenter(player);
                    case 16 -> openWorldManager(player);
                    case 30 -> openAdminTools(player);
                    case 32 -> openAlertCenter(player, 0);
                    default -> { }
                }
            }
            case "staff" -> {
                switch (slot) {
                    case 10 -> player.performCommand("staffmode");
                    case 12 -> player.performCommand("staffchat");
                    case 41 -> StaffModeService.openSettings(player);
                    case 49 -> openMain(player);
                    default -> { }
                }
            }
            case "command" -> {
                if (CommandCenterCore167.handle(this, player, slot)) return;
                if (slot == 6) player.performCommand("hostilekill");
                else if (slot == 8) openAlertCenter(player, 0);
                else if (slot == 49) openMain(player);
            }
            case "players" -> {
                Player target = Bukkit.getPlayerExact(ChatColor.stripColor(label));
                if (slot == 49) openMain(player);
                else if (target != null) openPlayerActions(player, target.getUniqueId());
            }
            case "actions" -> {
                switch (slot) {
                    case 10 -> {
                        if (!AdvancedPlayerActionsService.open(this, player, Bukkit.getPlayer(session.selectedTarget))) player.sendMessage(tint("&cThat player is not online."));
                    }
                    case 13 -> openJailMenu(player);
                    case 14 -> openRemovedMenu(player);
                    case 15 -> player.performCommand("staffmode");
                    case 49 -> openPlayerBrowser(player);
                    default -> { }
                }
            }
            case "removed" -> {
                if (slot == 49) openPlayerActions(player, session.selectedTarget);
            }
            case "jail" -> {
                String name = targetName(session.selectedTarget);
                if (slot >= 10 && slot < 10 + JAIL_SECONDS.length) {
                    session.confirmPayload = "jail:" + JAIL_SECONDS[slot - 10] + ":" + session.selectedTarget;
                    openConfirm(player, "&7Jail &f" + name + " &7for &f" + JAIL_TIMES[slot - 10] + "&7?");
                } else if (slot == 15) {
                    session.confirmPayload = "unjail:" + session.selectedTarget;
                    openConfirm(player, "&7Release &f" + name + " &7from jail?");
                } else if (slot == 26) {
                    openPlayerActions(player, session.selectedTarget);
                }
            }
            case "confirm" -> {
                if (slot == 11) confirm(player);
                else if (slot == 15) player.closeInventory();
            }
            case "admintools" -> {
                if (slot == 26) openMain(player);
            }
            case "world" -> {
                if (slot == 11) openRegions(player);
                else if (slot == 26) openMain(player);
            }
            case "regions" -> {
                if (slot == 49) openWorldManager(player);
                else if (slot < 45) openRegionDetail(player, ChatColor.stripColor(label));
            }
            case "region" -> {
                if (SourceFixSupport.handleRegionDetailClick(this, player, slot)) return;
                String key = session.selectedRegionKey;
                for (int i = 0; i < REGION_FLAGS.length; i++) {
                    if (slot != (i < 7 ? 10 + i : 12 + i)) continue;
                    SourceFixSupport.setRegionFlagForApi(this, key, REGION_FLAGS[i], !SourceFixSupport.getRegionFlagForApi(this, key, REGION_FLAGS[i]));
                    openRegionDetail(player, key);
                }
                if (slot == 49) openRegions(player);
            }
            default -> { }
        }
    }

    /** Staff Mode hotbar tools (Core171Support gives them) that InteractionSafetySupport hands to the plug-in. */
    private void useStaffTool(Player player, String name) {
        String tool = ChatColor.stripColor(name).toLowerCase(Locale.ROOT);
        if (tool.contains("toggle vanish")) {
            boolean vanished = pluginField("vanishedPlayers") instanceof Set<?> set && set.contains(player.getUniqueId());
            Core171Support.applyVanish(this, player, !vanished);
        } else if (tool.contains("staff chat")) {
            player.performCommand("staffchat");
        } else if (tool.contains("exit staff mode")) {
            player.performCommand("staffmode");
        } else if (tool.contains("player browser")) {
            openPlayerBrowser(player);
        } else if (tool.contains("open panel")) {
            openMain(player);
        } else if (tool.contains("unavailable")) {
            openRemovedMenu(player);
        }
    }

    /** The plug-in's menu listener: opens and clicks go through the menu hooks, then to the menus' own buttons. */
    final class PanelMenuListener implements Listener {
        @EventHandler
        public void onOpen(InventoryOpenEvent event) {
            if (!(event.getPlayer() instanceof Player player)) return;
            Inventory top = event.getView().getTopInventory();
            String title = event.getView().getTitle();
            if (top.getHolder() instanceof MenuHolder) Stable154Patch.cleanMenu(top);
            PanelUiPatch.onInventoryOpen(OmniPanelPlugin.this, event, player);
            PatchSupport.polishDisabledRouteMenu(OmniPanelPlugin.this, event, null);
            PatchSupport.polishAdminToolsMenu(OmniPanelPlugin.this, event);
            SourceFixSupport.polishRegionDetailMenu(OmniPanelPlugin.this, player, top, title);
            OmniPanelRuntimeHooks.applyExtraMenuPermissionFilter(player, title, top);
            PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event);
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            if (PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event) || !(event.getWhoClicked() instanceof Player player)) return;
            Inventory top = event.getView().getTopInventory();
            if (top.getHolder() instanceof MenuHolder) event.setCancelled(true);
            int slot = event.getRawSlot();
            ItemStack item = event.getCurrentItem();
            if (slot < 0 || slot >= top.getSize() || item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return;
            String label = item.getItemMeta().getDisplayName();
            if (Boolean.FALSE.equals(OmniPanelRuntimeHooks.extraMenuClickPermission(player, event.getView().getTitle(), label))) {
                event.setCancelled(true);
                player.sendMessage(tint("&cNo permission."));
                return;
            }
            if (PatchSupport.handleExtraRemovedClick(OmniPanelPlugin.this, event, slot) || PatchSupport.handleAdminToolsClick(OmniPanelPlugin.this, event, slot)) return;
            if (top.getHolder() instanceof MenuHolder holder) menuClick(player, holder.id, slot, label);
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            if (!PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event) && event.getView().getTopInventory().getHolder() instanceof MenuHolder) event.setCancelled(true);
        }

        @EventHandler
        public void onClose(InventoryCloseEvent event) {
            PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event);
        }

        @EventHandler
        public void onKick(PlayerKickEvent event) {
            PanelTransitionAnimator.handleRuntimeEvent(OmniPanelPlugin.this, event);
        }

        @EventHandler
        public void onInteract(PlayerInteractEvent event) {
            ItemStack item = event.getItem();
            String name = item == null || !item.hasItemMeta() ? null : item.getItemMeta().getDisplayName();
            if (!InteractionSafetySupport.shouldHandleStaffModeItem(name)) return;
            event.setCancelled(true);
            useStaffTool(event.getPlayer(), name);
        }
    }

    private Inventory panelMenu(String id, int size, String title) {
        return new MenuHolder(id, size, tint(title)).getInventory();
    }

    private static ItemStack icon(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(tint(name));
        meta.setLore(Arrays.stream(lore).map(OmniPanelPlugin::tint).toList());
        item.setItemMeta(meta);
        return item;
    }

    private static String tint(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private static String targetName(UUID id) {
        String name = id == null ? null : Bukkit.getOfflinePlayer(id).getName();
        return name != null ? name : String.valueOf(id);
    }

    /** A field kept by another part of the plug-in (jailedUntil, regionsProps, vanishedPlayers), read by name as the other classes read it; null while absent. */
    private Object pluginField(String name) {
        try {
            Field field = OmniPanelPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public void onEnable() {
        OmniPanelPlugin$PanelCommand router = new OmniPanelPlugin$PanelCommand(this, this);
        for (String name : getDescription().getCommands().keySet()) {
            PluginCommand command = getCommand(name);
            if (command == null) continue;
            // PanelCommand declines the names outside its ROUTED_COMMANDS; the other names are
            // bound by the classes that own them during the registration sequence.
            command.setExecutor(router);
            command.setTabCompleter(router);
        }
        SystemUpgrade57.register(this);
        EntityRegionGridRuntime.register(this);
        OmniPanelStability102.register(this);
        RankRenameInput.register(this);
        FinalSystemsPatch.register(this);
        OmniPanelPatchHooks.afterRegisterExtraCommands(this);
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new OmniPanelExpansion().register();
        }
        getServer().getPluginManager().registerEvents(new PanelMenuListener(), this);
        getLogger().info("OmniPanel enabled.");
    }

    @Override
    public void onDisable() {
        AdvancedEnderStorageService.shutdown(this);
    }

    private Session session(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new Session());
    }

    /** What a viewer has picked in the menus: the target player, the pending confirmation, the region. */
    static final class Session {
        UUID selectedTarget;
        String confirmPayload;
        String selectedRegionKey;
    }

    /** Holder of every plug-in menu; id names the menu (main, staff, jail, confirm, rtp_select, ...). */
    final class MenuHolder implements InventoryHolder {
        final String id;
        private final Inventory inventory;

        MenuHolder(String id, int size, String title) {
            this.id = id;
            this.inventory = Bukkit.createInventory(this, size, title);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
