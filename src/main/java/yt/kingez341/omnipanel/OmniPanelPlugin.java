package yt.kingez341.omnipanel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class. onEnable binds the routed commands to OmniPanelPlugin$PanelCommand, runs
 * the registration sequence (SystemUpgrade57) and starts the parts nothing else starts.
 */
public final class OmniPanelPlugin extends JavaPlugin {
    /** Each viewer's menu state, keyed by player UUID. */
    final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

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
