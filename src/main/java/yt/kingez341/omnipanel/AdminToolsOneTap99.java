/*
 * Gives permitted players three tools, each recognised by its display name plus a lore phrase: a
 * sword that kills any living entity it hits, a pickaxe that breaks a square of blocks around the
 * mined one, and a chopper that breaks connected tree blocks. The sword is a registered event
 * listener, while the pickaxe and chopper are static methods that take an existing BlockBreakEvent
 * and player. Every path reads settings from the plugin config that register stores and fills with
 * defaults, so before register runs plugin is null and each path returns early. ACTIVE_MINERS
 * marks players whose extra breaks are in progress, so the BlockBreakEvents fired for those blocks
 * do not re-enter either block handler.
 */
package yt.kingez341.omnipanel;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Advanced OmniPanel admin tools.
 *
 * Adds three dangerous-but-controlled tools:
 * - 1-tap PvP/PvE kill sword with configurable permission;
 * - 9x9 directional mining pickaxe, including Creative-mode mining;
 * - tree chopper that breaks an entire connected tree after one log is broken.
 */
public final class AdminToolsOneTap99 implements Listener {

    /**
     * Each constant maps a (horizontal, vertical) offset onto two of the three axes and leaves the
     * third at zero, which gives a flat square facing one axis.
     */
    private enum Plane {
        XY {
            @Override
            Block relative(Block center, int horizontal, int vertical) {
                return center.getRelative(horizontal, vertical, 0);
            }
        },
        YZ {
            @Override
            Block relative(Block center, int horizontal, int vertical) {
                return center.getRelative(0, horizontal, vertical);
            }
        },
        XZ {
            @Override
            Block relative(Block center, int horizontal, int vertical) {
                return center.getRelative(horizontal, 0, vertical);
            }
        };

        abstract Block relative(Block center, int horizontal, int vertical);

        /**
         * Picks the plane across the strongest axis of the look direction, with ties going to Y
         * and then X; looking almost straight down at (0.1, -0.9, 0.2) gives XZ, a flat layer,
         * while looking along (0.9, 0.1, 0.3) gives YZ.
         */
        static Plane from(Vector direction) {
            double x = Math.abs(direction.getX());
            double y = Math.abs(direction.getY());
            double z = Math.abs(direction.getZ());
            if (y >= x && y >= z) return XZ;
            return x >= z ? YZ : XY;
        }
    }

    /**
     * The handlers copy this into a local once, so the null check and later reads use the same
     * instance.
     */
    private static volatile JavaPlugin plugin;
    /**
     * Keeps the listener from being registered twice when register is called again, while plugin
     * and the config defaults still refresh on each call.
     */
    private static volatile boolean registered;
    private static final Set<UUID> ACTIVE_MINERS = ConcurrentHashMap.newKeySet();

    private AdminToolsOneTap99() {
    }

    /**
     * Does nothing for an argument that is not a JavaPlugin; synchronized so the check and set of
     * registered cannot interleave.
     */
    public static synchronized void register(Object pluginObject) {
        if (!(pluginObject instanceof JavaPlugin javaPlugin)) return;
        plugin = javaPlugin;
        installDefaults(javaPlugin);
        if (!registered) {
            registered = true;
            Bukkit.getPluginManager().registerEvents(new AdminToolsOneTap99(), javaPlugin);
        }
        javaPlugin.getLogger().info("OmniPanel advanced admin tools enabled: Matrix Sword, directional 9x9 Matrix Pickaxe and protected Tree Chopper.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onMatrixSwordHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isTool(hand, "matrix sword")) return;

        JavaPlugin activePlugin = plugin;
        if (activePlugin == null || !activePlugin.getConfig().getBoolean("admin-tools.one-tap.enabled", true)) return;

        String configuredPermission = activePlugin.getConfig().getString("admin-tools.one-tap.permission", "omnipanel.admintools.onetap");
        // The configured permission is tried first and skipped if blank, and any one of the four
        // grants use.
        if (!hasAnyPermission(player, configuredPermission, "omnipanel.admintools.matrixsword", "omnipanel.admintools.all", "omnipanel.admin")) {
            event.setCancelled(true);
            player.sendMessage(color("&cYou do not have permission to use the Matrix Sword."));
            return;
        }

        if (entity instanceof Player targetPlayer
            && targetPlayer.getGameMode() == GameMode.CREATIVE
            && !activePlugin.getConfig().getBoolean("admin-tools.one-tap.allow-creative-targets", true)) {
            event.setCancelled(true);
            player.sendMessage(color("&cMatrix Sword use on Creative players is disabled."));
            return;
        }

        // Overrides any cancellation made by earlier listeners, so protected areas do not stop the
        // kill.
        event.setCancelled(false);
        // Clears invulnerability and damage-immunity ticks so that the fallback damage below is
        // not absorbed.
        entity.setInvulnerable(false);
        entity.setNoDamageTicks(0);
        try {
            entity.setHealth(0.0D);
        } catch (IllegalArgumentException ignored) {
            // If setHealth rejects zero, deals at least 2048 more than the current health, so 20
            // health becomes 2068 damage credited to the player.
            entity.damage(Math.max(2048.0D, entity.getHealth() + 2048.0D), player);
        }
    }

    /**
     * Leaves the original block to the event and returns at once for a cancelled event or a player
     * already inside an extra-break run.
     */
    public static void handleMatrixPickaxe(BlockBreakEvent event, Player player) {
        JavaPlugin activePlugin = plugin;
        if (activePlugin == null || event == null || player == null || event.isCancelled()) return;
        if (ACTIVE_MINERS.contains(player.getUniqueId())) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isTool(hand, "matrix pickaxe")) return;
        if (!hasAnyPermission(player, "omnipanel.admintools.matrixpickaxe", "omnipanel.admintools.all", "omnipanel.admin")) {
            player.sendMessage(color("&cYou do not have permission to use the Matrix Pickaxe."));
            return;
        }

        // The radius is clamped to 0..8, and the square side is 2r+1, so the default 4 gives 9x9
        // (80 extra blocks), 8 gives 17x17 and 0 breaks nothing extra.
        int radius = Math.max(0, Math.min(8, activePlugin.getConfig().getInt("admin-tools.matrix-pickaxe-radius", 4)));
        Block center = event.getBlock();
        Plane plane = Plane.from(player.getLocation().getDirection());

        // The mark is removed in finally, so a listener that throws during a nested event cannot
        // leave the player stuck unable to use the tools.
        ACTIVE_MINERS.add(player.getUniqueId());
        try {
            for (int horizontal = -radius; horizontal <= radius; horizontal++) {
                for (int vertical = -radius; vertical <= radius; vertical++) {
                    // The centre is skipped because the original event breaks it.
                    if (horizontal == 0 && vertical == 0) continue;
                    Block target = plane.relative(center, horizontal, vertical);
                    breakAdditionalBlock(target, player, hand);
                }
            }
        } finally {
            ACTIVE_MINERS.remove(player.getUniqueId());
        }
    }

    /**
     * Breadth-first search from the broken block over tree materials, bounded by a block count and
     * a distance from the start.
     */
    public static void handleTreeChopper(BlockBreakEvent event, Player player) {
        JavaPlugin activePlugin = plugin;
        if (activePlugin == null || event == null || player == null || event.isCancelled()) return;
        if (ACTIVE_MINERS.contains(player.getUniqueId())) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isTool(hand, "tree chopper")) return;
        if (!hasAnyPermission(player, "omnipanel.admintools.treechopper", "omnipanel.admintools.all", "omnipanel.admin")) {
            player.sendMessage(color("&cYou do not have permission to use the Tree Chopper."));
            return;
        }

        Block start = event.getBlock();
        if (!isTreeMaterial(start.getType())) return;

        // Both settings are clamped: a limit of 10 becomes 32 and 5000 becomes 2048, while the
        // distance is held within 4..24.
        int limit = Math.max(32, Math.min(2048, activePlugin.getConfig().getInt("admin-tools.tree-chopper-limit", 256)));
        int maxDistance = Math.max(4, Math.min(24, activePlugin.getConfig().getInt("admin-tools.tree-chopper-max-distance", 12)));
        ArrayDeque<Block> queue = new ArrayDeque<>();
        // The queue may hold the same block several times, once for each neighbour that reached
        // it, and visited ensures each position is handled once.
        Set<String> visited = new HashSet<>();
        queue.add(start);

        ACTIVE_MINERS.add(player.getUniqueId());
        try {
            // The count includes the start block, so at the default 256 at most 255 extra blocks
            // are broken.
            while (!queue.isEmpty() && visited.size() < limit) {
                Block block = queue.removeFirst();
                String key = blockKey(block);
                if (!visited.add(key)) continue;
                if (!isTreeMaterial(block.getType())) continue;
                // Rechecked here because a block's type may have changed since it was queued.
                if (distance(start, block) > maxDistance) continue;

                // The start block is left for the original event to break.
                if (!block.equals(start)) breakAdditionalBlock(block, player, hand);

                // Follow a full 26-neighborhood so branches and diagonal log pieces are included.
                for (int x = -1; x <= 1; x++) {
                    for (int y = -1; y <= 1; y++) {
                        for (int z = -1; z <= 1; z++) {
                            if (x == 0 && y == 0 && z == 0) continue;
                            Block next = block.getRelative(x, y, z);
                            if (isTreeMaterial(next.getType()) && distance(start, next) <= maxDistance) {
                                queue.addLast(next);
                            }
                        }
                    }
                }
            }
        } finally {
            ACTIVE_MINERS.remove(player.getUniqueId());
        }
    }

    /**
     * A fresh BlockBreakEvent is fired for each extra block so other listeners can veto it; this
     * nested event is why ACTIVE_MINERS must guard re-entry. Creative players get no drops, other
     * players get the tool's drops, and a failed natural break still clears the block.
     */
    private static void breakAdditionalBlock(Block target, Player player, ItemStack tool) {
        if (target == null || isProtectedMaterial(target.getType())) return;
        BlockBreakEvent nested = new BlockBreakEvent(target, player);
        Bukkit.getPluginManager().callEvent(nested);
        if (nested.isCancelled()) return;
        if (player.getGameMode() == GameMode.CREATIVE) {
            target.setType(Material.AIR, false);
            return;
        }
        if (!target.breakNaturally(tool)) {
            target.setType(Material.AIR, false);
        }
    }

    /**
     * Null and air count as protected, so empty positions are skipped before any event fires.
     */
    private static boolean isProtectedMaterial(Material material) {
        if (material == null || material.isAir()) return true;
        String name = material.name();
        return name.equals("BEDROCK")
            || name.equals("BARRIER")
            || name.equals("END_PORTAL")
            || name.equals("END_PORTAL_FRAME")
            || name.equals("NETHER_PORTAL")
            || name.equals("COMMAND_BLOCK")
            || name.equals("CHAIN_COMMAND_BLOCK")
            || name.equals("REPEATING_COMMAND_BLOCK")
            || name.equals("STRUCTURE_BLOCK")
            || name.equals("JIGSAW");
    }

    /**
     * Suffix matching covers logs, wood, leaves, stems, hyphae, wart blocks and shroomlight
     * without naming each variant.
     */
    private static boolean isTreeMaterial(Material material) {
        if (material == null || material.isAir()) return false;
        String name = material.name();
        return name.endsWith("_LOG")
            || name.endsWith("_WOOD")
            || name.endsWith("_LEAVES")
            || name.endsWith("_STEM")
            || name.endsWith("_HYPHAE")
            || name.endsWith("WART_BLOCK")
            || name.equals("SHROOMLIGHT");
    }

    /**
     * The stripped, lowercased display name must contain the token, and the joined lore must
     * contain any one of five phrases; a phrase is not tied to one tool, so "9x9 mining tool" also
     * qualifies a sword.
     */
    private static boolean isTool(ItemStack stack, String token) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return false;
        String name = strip(meta.getDisplayName()).toLowerCase(Locale.ROOT);
        if (!name.contains(token)) return false;
        StringBuilder lore = new StringBuilder();
        if (meta.hasLore() && meta.getLore() != null) {
            // Lines are joined with spaces, so "9x9 mining" followed by a line reading "tool"
            // still matches.
            for (String line : (List<String>) meta.getLore()) lore.append(' ').append(strip(line).toLowerCase(Locale.ROOT));
        }
        String text = lore.toString();
        return text.contains("omnipanel admin tool")
            || text.contains("examplemaker admin tool")
            || text.contains("works even on creative mode targets")
            || text.contains("9x9 mining tool")
            || text.contains("break the whole tree");
    }

    /**
     * Returns true on the first permission held; null or blank entries are ignored.
     */
    private static boolean hasAnyPermission(Player player, String... permissions) {
        if (player == null || permissions == null) return false;
        for (String permission : permissions) {
            if (permission != null && !permission.isBlank() && player.hasPermission(permission)) return true;
        }
        return false;
    }

    /**
     * The world UID is included, so blocks at the same coordinates in different worlds stay
     * distinct.
     */
    private static String blockKey(Block block) {
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    /**
     * Chebyshev distance, the largest axis difference: (0,0,0) to (3,-5,2) is 5, so the reachable
     * region is a cube, not a sphere.
     */
    private static int distance(Block a, Block b) {
        return Math.max(Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY())), Math.abs(a.getZ() - b.getZ()));
    }

    /**
     * Null becomes an empty string, so callers can lowercase the result without a null check.
     */
    private static String strip(String value) {
        String stripped = ChatColor.stripColor(value == null ? "" : value);
        return stripped == null ? "" : stripped;
    }

    private static String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    /**
     * Writes only keys that are absent, so values an admin has edited survive, and then saves the
     * config on each register call.
     */
    private static void installDefaults(JavaPlugin activePlugin) {
        if (!activePlugin.getConfig().contains("admin-tools.one-tap.enabled")) {
            activePlugin.getConfig().set("admin-tools.one-tap.enabled", true);
        }
        if (!activePlugin.getConfig().contains("admin-tools.one-tap.permission")) {
            activePlugin.getConfig().set("admin-tools.one-tap.permission", "omnipanel.admintools.onetap");
        }
        if (!activePlugin.getConfig().contains("admin-tools.one-tap.allow-creative-targets")) {
            activePlugin.getConfig().set("admin-tools.one-tap.allow-creative-targets", true);
        }
        if (!activePlugin.getConfig().contains("admin-tools.matrix-pickaxe-radius")) {
            activePlugin.getConfig().set("admin-tools.matrix-pickaxe-radius", 4);
        }
        if (!activePlugin.getConfig().contains("admin-tools.tree-chopper-limit")) {
            activePlugin.getConfig().set("admin-tools.tree-chopper-limit", 256);
        }
        if (!activePlugin.getConfig().contains("admin-tools.tree-chopper-max-distance")) {
            activePlugin.getConfig().set("admin-tools.tree-chopper-max-distance", 12);
        }
        activePlugin.saveConfig();
    }
}
