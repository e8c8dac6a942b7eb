package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Admin Tools buttons (PatchSupport) and the region command lock (OmniPanelFixBridge), both reached
 * by name. The tools are the ones AdminToolsOneTap99 and OmniPanelStability102 recognise, god mode is
 * OmniPanel190Fix's and the region flags are those of hotfix-flags.properties.
 */
final class OmniPanelHotfix {
    /** Lore line AdminToolsOneTap99 looks for; clearAdminTools removes what carries it. */
    private static final String MARKER = "OmniPanel admin tool";
    private static final Object[][] TOOLS = {
            {"matrix_sword", Material.NETHERITE_SWORD, "&cMatrix Sword", "&7Works even on Creative mode targets."},
            {"matrix_pickaxe", Material.NETHERITE_PICKAXE, "&bMatrix Pickaxe", "&79x9 mining tool."},
            {"tree_chopper", Material.NETHERITE_AXE, "&aTree Chopper", "&7Break the whole tree."},
            {"ban_hammer", Material.MACE, "&4Ban Hammer", "&7Hit a player to ban them."}};

    private OmniPanelHotfix() {
    }

    /** "full_loadout" gives every tool, a tool's own key gives that one. */
    static void giveTool(Object panel, Object viewer, String key) {
        for (Object[] tool : TOOLS) {
            if (!"full_loadout".equals(key) && !tool[0].equals(key)) continue;
            ItemStack stack = new ItemStack((Material) tool[1]);
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(color((String) tool[2]));
            meta.setLore(List.of(color((String) tool[3]), color("&8" + MARKER)));
            stack.setItemMeta(meta);
            ((Player) viewer).getInventory().addItem(stack);
        }
    }

    /** Number of stacks removed. */
    static Number clearAdminTools(Object panel, Object viewer) {
        PlayerInventory inventory = ((Player) viewer).getInventory();
        int removed = 0;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || !stack.hasItemMeta() || !stack.getItemMeta().hasLore()) continue;
            if (String.join(" ", stack.getItemMeta().getLore()).contains(MARKER)) {
                inventory.setItem(slot, null);
                removed++;
            }
        }
        return removed;
    }

    /** The new state, as OmniPanel190Fix leaves it on the player. */
    static Boolean toggleGodMode(Object panel, Object viewer) {
        OmniPanel190Fix.toggleGodMode(panel, viewer);
        return ((Player) viewer).isInvulnerable();
    }

    /** True when hotfix-flags.properties holds a true, yes, on or 1 under prefix + region key. */
    static Boolean regionHotfixFlag(Object plugin, String regionKey, String prefix) {
        Properties flags = new Properties();
        File file = new File(((JavaPlugin) plugin).getDataFolder(), "hotfix-flags.properties");
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                flags.load(in);
            } catch (java.io.IOException ignored) {
                return false;
            }
        }
        String value = flags.getProperty(prefix + regionKey, "").trim();
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equals("1");
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
