/*
 * Builds a paged, filterable chest menu of logged alerts and handles clicks in it. open reads
 * alerts.log on every call and splits each line on "|" into key=value pairs. It keeps the lines
 * whose level matches the filter and reverses them, so the last line in the file shows first. It
 * then fills a 54-slot inventory whose AlertHolder records plugin, page and filter. onClick reads
 * that holder back and calls open again with a new page or filter, so no menu state is kept
 * outside the holder.
 */
package yt.kingez341.omnipanel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Alert Center menu over alerts.log, newest first, 45 alerts a page. Lines come as
 * "level=..|type=..|actor=..|target=..|message=.." (OmniPanelAddonRuntime.publishAlert) or as
 * "millis | level=.. | type=.. | ..." (EventSystem). The filter is "all" or one level.
 */
final class AlertCenterService implements Listener {
    /**
     * Cycle order for the slot 49 button; after "critical" it wraps back to "all".
     */
    private static final String[] FILTERS = {"all", "info", "warning", "danger", "critical"};
    private static boolean listening;

    private AlertCenterService() {
    }

    /** Slot 45 and 53 turn the page, 49 moves to the next filter. The page is clamped. */
    static void open(JavaPlugin plugin, Player player, int page, String filter) {
        // The listener is registered on the first open; without this flag every open would add
        // another listener, and each click would reopen the menu once per listener.
        if (!listening) {
            listening = true;
            Bukkit.getPluginManager().registerEvents(new AlertCenterService(), plugin);
        }
        // Any other string is lower-cased but not checked against FILTERS, so an unknown filter
        // shows only alerts whose level equals it.
        String wanted = filter == null ? "all" : filter.toLowerCase(Locale.ROOT);
        List<Map<String, String>> alerts = new ArrayList<>();
        for (String line : readLines(plugin)) {
            Map<String, String> alert = new LinkedHashMap<>();
            // Both log formats split on "|": a part with no "=", or one starting with it (such as
            // the leading millis), is dropped, and trim removes the spaces around EventSystem's
            // separators.
            for (String part : line.split("\\|")) {
                int eq = part.indexOf('=');
                if (eq > 0) alert.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            // A line with no pairs is skipped; an alert with no level key fails every filter
            // except "all", because equalsIgnoreCase(null) is false.
            if (!alert.isEmpty() && (wanted.equals("all") || wanted.equalsIgnoreCase(alert.get("level")))) alerts.add(alert);
        }
        Collections.reverse(alerts);
        // Index of the last page: 46 alerts give (46-1)/45 = 1, so two pages; 45 alerts give 0; no
        // alerts give (0-1)/45 = 0 by integer division.
        int maxPage = Math.max(0, (alerts.size() - 1) / 45);
        // Clamps the arrow clicks, so page -1 or a page past the end reopens the nearest valid
        // page.
        int safePage = Math.max(0, Math.min(page, maxPage));
        AlertHolder holder = new AlertHolder(plugin, safePage, wanted);
        // The holder exists first so the inventory can point at it, and is then given the
        // inventory so getInventory returns it.
        holder.inventory = Bukkit.createInventory(holder, 54, color("&8Alert Center &7• &f" + wanted));
        // Page 1 of 100 alerts puts indexes 45 to 89 in slots 0 to 44.
        for (int i = safePage * 45; i < Math.min(alerts.size(), safePage * 45 + 45); i++) {
            Map<String, String> alert = alerts.get(i);
            String level = alert.getOrDefault("level", "info");
            // Only "info", which is also the default when no level is given, shows as paper; every
            // other level shows as redstone.
            holder.inventory.setItem(i - safePage * 45, item(level.equalsIgnoreCase("info") ? Material.PAPER : Material.REDSTONE,
                    "&6" + alert.getOrDefault("type", "alert"), "&7Level: &f" + level, "&7Actor: &f" + alert.getOrDefault("actor", ""),
                    "&7Target: &f" + alert.getOrDefault("target", ""), "&f" + alert.getOrDefault("message", "")));
        }
        if (alerts.isEmpty()) holder.inventory.setItem(22, item(Material.BARRIER, "&cNo alerts", "&7Filter: &f" + wanted));
        // The labels are 1-based: on safePage 1 with maxPage 2 the arrows read "Page 1 of 3" and
        // "Page 3 of 3".
        if (safePage > 0) holder.inventory.setItem(45, item(Material.ARROW, "&ePrevious Page", "&7Page " + safePage + " of " + (maxPage + 1)));
        holder.inventory.setItem(49, item(Material.HOPPER, "&bFilter: &f" + wanted, "&7Click for the next level filter."));
        if (safePage < maxPage) holder.inventory.setItem(53, item(Material.ARROW, "&eNext Page", "&7Page " + (safePage + 2) + " of " + (maxPage + 1)));
        PaperApiCompat.openInventory(player, holder.inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Clicks count only when the view's top inventory carries an AlertHolder, which includes
        // clicks in the player's own inventory below it.
        if (!(event.getView().getTopInventory().getHolder() instanceof AlertHolder holder)
                || !(event.getWhoClicked() instanceof Player player)) return;
        // Every click in the view is cancelled, so no item can be moved.
        event.setCancelled(true);
        // Raw slots 0–53 are the top inventory, so clicks in the bottom inventory never hit the
        // buttons.
        int slot = event.getRawSlot();
        // Slot 45 or 53 without an arrow still reopens the menu; open clamps the page, so it stays
        // the same.
        if (slot == 45) open(holder.plugin, player, holder.page - 1, holder.filter);
        else if (slot == 53) open(holder.plugin, player, holder.page + 1, holder.filter);
        else if (slot == 49) {
            int next = 0;
            // A filter not in the list leaves next at 0, which restarts the cycle at "all".
            for (int i = 0; i < FILTERS.length; i++) if (FILTERS[i].equals(holder.filter)) next = (i + 1) % FILTERS.length;
            open(holder.plugin, player, 0, FILTERS[next]);
        }
    }

    /** A missing or unreadable file reads as no alerts. */
    private static List<String> readLines(JavaPlugin plugin) {
        try {
            return Files.readAllLines(plugin.getDataFolder().toPath().resolve("alerts.log"), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return Collections.emptyList();
        }
    }

    private static ItemStack item(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(color(name));
        List<String> lines = new ArrayList<>();
        for (String line : lore) lines.add(color(line));
        meta.setLore(lines);
        stack.setItemMeta(meta);
        return stack;
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Marks an inventory as this menu and carries what the next click needs; every open makes a
     * new holder.
     */
    private static final class AlertHolder implements InventoryHolder {
        private final JavaPlugin plugin;
        private final int page;
        private final String filter;
        /**
         * Set in open right after the inventory is created.
         */
        private Inventory inventory;

        private AlertHolder(JavaPlugin plugin, int page, String filter) {
            this.plugin = plugin;
            this.page = page;
            this.filter = filter;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
