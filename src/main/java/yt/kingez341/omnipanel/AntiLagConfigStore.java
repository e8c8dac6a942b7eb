/*
 * Mirrors the plugin config's "anti-lag" section into a separate anti-lag.yml file and runs a
 * bounded removal pass over entities in loaded worlds. register loads or creates the file, copies
 * its values into the plugin config, and then schedules a repeating flush that writes
 * plugin-config changes back to the file. A flush only happens when a sorted key=value signature
 * of the section has changed. runCleanup rereads every limit from the plugin config on each call
 * and uses a static flag to turn away overlapping calls. The static file, yaml and lastSignature
 * fields are shared by all of these, and syncToPlugin loads the file on its own if register has
 * not set it up.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class AntiLagConfigStore {
    private static final String ROOT = "anti-lag";
    private static volatile JavaPlugin plugin;
    private static volatile File file;
    private static volatile YamlConfiguration yaml;
    /**
     * Signature of the plugin's anti-lag section as of the last sync or flush; flushFromPlugin
     * compares against it to skip saving when nothing changed.
     */
    private static volatile String lastSignature = "";
    /**
     * Set for the whole of runCleanup and cleared in its finally block; a call that finds it set
     * returns 0 without scanning.
     */
    private static volatile boolean cleanupRunning;

    private AntiLagConfigStore() {
    }

    /**
     * The file field must be assigned before loadOrCreate, which reads it. syncToPlugin then
     * pushes the file's values into the plugin config and records the baseline signature before
     * the timer starts.
     */
    public static synchronized void register(JavaPlugin owner) {
        if (owner == null) return;
        plugin = owner;
        file = new File(owner.getDataFolder(), "anti-lag.yml");
        loadOrCreate(owner);
        syncToPlugin(owner);
        // Periodically write changed plugin config values back to anti-lag.yml.
        long ticks = Math.max(40L, owner.getConfig().getLong("anti-lag.external-config-sync-ticks", 100L));
        Bukkit.getScheduler().runTaskTimer(owner, () -> flushFromPlugin(owner), ticks, ticks);
        owner.getLogger().info("OmniPanel AntiLag is panel-managed and persisted in anti-lag.yml; cleanup commands are disabled.");
    }

    /**
     * Automatic runs honour anti-lag.enabled and the item age limit, and they also remove aged
     * orbs, fireworks, clouds, TNT, falling blocks and projectiles. Manual runs remove dropped
     * items of any age and nothing else. Returns the number removed, including a partial count if
     * the pass throws.
     */
    public static int runCleanup(boolean automatic) {
        JavaPlugin owner = plugin;
        if (owner == null || cleanupRunning) return 0;
        FileConfiguration cfg = owner.getConfig();
        if (automatic && !cfg.getBoolean("anti-lag.enabled", true)) return 0;
        cleanupRunning = true;
        long started = System.nanoTime();
        int removed = 0;
        int droppedRemoved = 0;
        try {
            // max-items-per-run wins; max-items-per-cleanup is only the fallback for it, then
            // 2500, with a floor of 1.
            int maxRemovals = Math.max(1, cfg.getInt("anti-lag.max-items-per-run", cfg.getInt("anti-lag.max-items-per-cleanup", 2500)));
            int maxWorlds = Math.max(1, cfg.getInt("anti-lag.max-worlds-per-pass", 64));
            // Milliseconds are converted to nanoseconds with a floor of 1 ms (automatic) or 10 ms
            // (manual); a manual value of 5 gives max(10, 5) = 10 ms = 10,000,000 ns.
            long budgetNanos = Math.max(automatic ? 1L : 10L, cfg.getInt("anti-lag.max-milliseconds-per-pass", automatic ? 8 : 50)) * 1_000_000L;
            // Manual runs use an item age of 0, so every unprotected dropped item qualifies.
            long minDropTicks = automatic ? seconds(cfg.getInt("anti-lag.minimum-item-age-seconds", 15)) : 0L;
            long minXpTicks = seconds(cfg.getInt("anti-lag.minimum-xp-orb-age-seconds", 20));
            long minProjectileTicks = seconds(cfg.getInt("anti-lag.minimum-projectile-age-seconds", 45));
            long minFireworkTicks = seconds(cfg.getInt("anti-lag.minimum-firework-age-seconds", 20));
            long minCloudTicks = seconds(cfg.getInt("anti-lag.minimum-cloud-age-seconds", 60));
            long minTntTicks = seconds(cfg.getInt("anti-lag.minimum-tnt-age-seconds", 30));
            long minFallingTicks = seconds(cfg.getInt("anti-lag.minimum-falling-block-age-seconds", 60));
            boolean clearDrops = cfg.getBoolean("anti-lag.clear-dropped-items", true);
            // Named items stay protected if either key is true, so both must be false to clear
            // them.
            boolean skipNamed = cfg.getBoolean("anti-lag.skip-named-items", true) || cfg.getBoolean("anti-lag.protect-named-items", true);
            boolean skipLored = cfg.getBoolean("anti-lag.skip-lored-items", true);
            // A radius of 0 turns the proximity check off, because nearPlayer returns false for
            // any radius at or below zero.
            double playerRadius = Math.max(0D, cfg.getDouble("anti-lag.player-safety-radius", 0D));
            Set<String> protectedMaterials = protectedMaterials(cfg);
            Set<String> whitelist = normalized(cfg.getStringList("anti-lag.world-whitelist"));
            int scannedWorlds = 0;
            outer:
            for (World world : Bukkit.getWorlds()) {
                scannedWorlds++;
                // The counter rises before the whitelist check, so worlds that are skipped still
                // count toward maxWorlds.
                if (scannedWorlds > maxWorlds) break;
                if (!whitelist.isEmpty() && !whitelist.contains(world.getName().toLowerCase(Locale.ROOT))) continue;
                // Iterates over a copy so that entity.remove() cannot disturb the list being
                // walked.
                for (Entity entity : new ArrayList<>(world.getEntities())) {
                    // Checked before each entity; break outer ends the scan of all remaining
                    // worlds, not just this one.
                    if (removed >= maxRemovals || System.nanoTime() - started >= budgetNanos) break outer;
                    int lived = Math.max(0, entity.getTicksLived());
                    if (entity instanceof Item item) {
                        if (clearDrops && lived >= minDropTicks && !nearPlayer(entity.getLocation(), playerRadius)
                                && !protectedItem(item.getItemStack(), skipNamed, skipLored, protectedMaterials)) {
                            entity.remove(); removed++; droppedRemoved++;
                        }
                        // Items never reach the branches below, whether or not they were removed.
                        continue;
                    }
                    // Manual runs stop here for everything that is not a dropped item.
                    if (!automatic) continue;
                    // An entity is removed by at most one branch of this chain; experience orbs
                    // skip the player-radius check, and each flag is read per entity.
                    if (entity instanceof ExperienceOrb && cfg.getBoolean("anti-lag.clear-experience-orbs", true) && lived >= minXpTicks) {
                        entity.remove(); removed++;
                    } else if (entity instanceof Firework && cfg.getBoolean("anti-lag.clear-old-fireworks", true) && lived >= minFireworkTicks && !nearPlayer(entity.getLocation(), playerRadius)) {
                        entity.remove(); removed++;
                    } else if (entity instanceof AreaEffectCloud && cfg.getBoolean("anti-lag.clear-old-area-effect-clouds", true) && lived >= minCloudTicks && !nearPlayer(entity.getLocation(), playerRadius)) {
                        entity.remove(); removed++;
                    } else if (entity instanceof TNTPrimed && cfg.getBoolean("anti-lag.clear-old-primed-tnt", false) && lived >= minTntTicks && !nearPlayer(entity.getLocation(), playerRadius)) {
                        entity.remove(); removed++;
                    } else if (entity instanceof FallingBlock && cfg.getBoolean("anti-lag.clear-old-falling-blocks", false) && lived >= minFallingTicks && !nearPlayer(entity.getLocation(), playerRadius)) {
                        entity.remove(); removed++;
                    } else if (entity instanceof Projectile && cfg.getBoolean("anti-lag.clear-old-projectiles", true) && lived >= minProjectileTicks && !nearPlayer(entity.getLocation(), playerRadius)) {
                        entity.remove(); removed++;
                    }
                }
            }
            // Only automatic runs broadcast, and the count shows dropped stacks only, not
            // background entities.
            if (automatic && droppedRemoved > 0 && cfg.getBoolean("anti-lag.broadcast-cleanups", true)) {
                broadcast(cfg.getString("anti-lag.broadcast-message", "&8[&aAntiLag&8] &7Cleanup removed &f{count} &7safe dropped-item stack(s).")
                        .replace("{count}", Integer.toString(droppedRemoved)));
            }
            if (removed > 0) {
                long millis = (System.nanoTime() - started) / 1_000_000L;
                owner.getLogger().info("[AntiLag] Removed " + droppedRemoved + " dropped stack(s) and "
                        + (removed - droppedRemoved) + " background entity/entities in " + millis + "ms.");
                DiscordSrvAdvancedRuntime.emit("antilag", "AntiLag removed " + removed + " entities (" + droppedRemoved + " dropped stacks).");
            }
            return removed;
        } catch (RuntimeException ex) {
            owner.getLogger().warning("AntiLag cleanup failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
            // Entities removed before the exception stay removed, and their count is still
            // returned.
            return removed;
        } finally {
            cleanupRunning = false;
        }
    }

    /**
     * Copies every leaf value of the file's anti-lag section into the plugin config, overwriting
     * what was there. It then forces support-runtime-cleanup-enabled to true and stores the
     * resulting signature, so the next flush does not write back values that were just read.
     */
    public static synchronized void syncToPlugin(JavaPlugin owner) {
        if (owner == null) return;
        // Lazily sets up the file if register has not run.
        if (yaml == null || file == null) {
            plugin = owner;
            file = new File(owner.getDataFolder(), "anti-lag.yml");
            loadOrCreate(owner);
        }
        ConfigurationSection section = yaml.getConfigurationSection(ROOT);
        if (section == null) {
            applyDefaults(yaml, true);
            section = yaml.getConfigurationSection(ROOT);
        }
        if (section == null) return;
        // getKeys(true) returns nested paths and section nodes alike; skipping sections copies
        // only leaves, so no ConfigurationSection object is set as a value.
        for (String key : section.getKeys(true)) {
            if (!section.isConfigurationSection(key)) owner.getConfig().set(ROOT + "." + key, section.get(key));
        }
        owner.getConfig().set(ROOT + ".support-runtime-cleanup-enabled", true);
        lastSignature = signature(owner.getConfig());
    }

    /**
     * Writes the plugin's anti-lag leaves into the yaml only when the signature changed. Keys
     * removed from the plugin config remain in the yaml because values are only ever set here,
     * never deleted.
     */
    public static synchronized void flushFromPlugin(JavaPlugin owner) {
        if (owner == null || yaml == null) return;
        String current = signature(owner.getConfig());
        if (Objects.equals(current, lastSignature)) return;
        ConfigurationSection section = owner.getConfig().getConfigurationSection(ROOT);
        if (section != null) {
            for (String key : section.getKeys(true)) {
                if (!section.isConfigurationSection(key)) yaml.set(ROOT + "." + key, section.get(key));
            }
        }
        yaml.set(ROOT + ".support-runtime-cleanup-enabled", true);
        saveYaml(owner);
        // Updated after saveYaml, which logs IO failures instead of throwing, so the signature
        // advances either way.
        lastSignature = current;
    }

    /**
     * True means keep the item. Null or AIR stacks are kept, as are stacks whose material is
     * listed, and named or lored stacks when those switches are on.
     */
    private static boolean protectedItem(ItemStack stack, boolean skipNamed, boolean skipLored, Set<String> protectedMaterials) {
        if (stack == null || stack.getType() == Material.AIR) return true;
        // Material names are upper-cased to match protectedMaterials; a config entry of " diamond
        // " is stored as DIAMOND and matches Material.DIAMOND.
        if (protectedMaterials.contains(stack.getType().name().toUpperCase(Locale.ROOT))) return true;
        // A stack without item meta cannot carry a name or lore, so it is unprotected past the
        // material check.
        if (!stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        return meta != null && ((skipNamed && meta.hasDisplayName()) || (skipLored && meta.hasLore()));
    }

    /**
     * Compares squared distances to avoid a square root: radius 8 gives 64, and a player offset by
     * (6, 0, 6) is at 72, which is not near.
     */
    private static boolean nearPlayer(Location location, double radius) {
        if (location == null || radius <= 0D) return false;
        double radiusSquared = radius * radius;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location other = player.getLocation();
            // World equality is checked first because Location.distanceSquared throws for
            // locations in different worlds.
            if (other != null && location.getWorld() != null && other.getWorld() != null && location.getWorld().equals(other.getWorld()) && location.distanceSquared(other) <= radiusSquared) return true;
        }
        return false;
    }

    /**
     * Union of both material keys, trimmed and upper-cased, with blank entries dropped.
     */
    private static Set<String> protectedMaterials(FileConfiguration cfg) {
        Set<String> result = new HashSet<>();
        List<String> raw = new ArrayList<>();
        raw.addAll(cfg.getStringList("anti-lag.protected-materials"));
        raw.addAll(cfg.getStringList("anti-lag.protected-item-materials"));
        for (String value : raw) if (value != null && !value.isBlank()) result.add(value.trim().toUpperCase(Locale.ROOT));
        return result;
    }

    /**
     * Lower-cased to match the world.getName().toLowerCase comparison in runCleanup.
     */
    private static Set<String> normalized(List<String> values) {
        Set<String> result = new HashSet<>();
        if (values != null) for (String value : values) if (value != null && !value.isBlank()) result.add(value.trim().toLowerCase(Locale.ROOT));
        return result;
    }

    /**
     * Converts seconds to ticks at 20 per second, with negatives clamped to 0; 15 gives 300 ticks.
     */
    private static long seconds(int value) { return Math.max(0, value) * 20L; }

    private static void broadcast(String message) {
        // & colour codes are translated; a null message is sent as an empty line.
        String colored = ChatColor.translateAlternateColorCodes('&', message == null ? "" : message);
        for (Player player : Bukkit.getOnlinePlayers()) player.sendMessage(colored);
    }

    /**
     * If any step fails, an in-memory yaml filled with defaults is used and is not saved here.
     */
    private static void loadOrCreate(JavaPlugin owner) {
        try {
            if (!owner.getDataFolder().exists()) owner.getDataFolder().mkdirs();
            // A missing or zero-length file counts as fresh, which is the only case where values
            // migrate from the plugin config.
            boolean fresh = file == null || !file.isFile() || file.length() == 0L;
            YamlConfiguration loaded = new YamlConfiguration();
            if (!fresh) loaded.load(file);
            yaml = loaded;
            // Runs before applyDefaults, so existing plugin values are kept and defaults only fill
            // the keys still missing.
            if (fresh) migrateExistingConfig(owner.getConfig(), yaml);
            applyDefaults(yaml, fresh);
            // Runs after applyDefaults, so the forced values here take precedence over the ones
            // that were filled in.
            upgradeDefaults(yaml);
            saveYaml(owner);
        } catch (RuntimeException | IOException | InvalidConfigurationException ex) {
            owner.getLogger().warning("Could not load anti-lag.yml: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
            yaml = new YamlConfiguration();
            applyDefaults(yaml, true);
        }
    }

    /**
     * Copies only leaf keys that the target lacks, so values already in the file are never
     * overwritten.
     */
    private static void migrateExistingConfig(FileConfiguration cfg, YamlConfiguration target) {
        ConfigurationSection section = cfg.getConfigurationSection(ROOT);
        if (section == null) return;
        for (String key : section.getKeys(true)) {
            if (!section.isConfigurationSection(key) && !target.contains(ROOT + "." + key)) target.set(ROOT + "." + key, section.get(key));
        }
    }

    /**
     * Fills only keys that are absent; the LinkedHashMap keeps this insertion order for keys that
     * are newly added.
     */
    private static void applyDefaults(YamlConfiguration cfg, boolean fresh) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put(ROOT + ".enabled", true);
        defaults.put(ROOT + ".cleanup-interval-seconds", 15);
        defaults.put(ROOT + ".minimum-item-age-seconds", 15);
        defaults.put(ROOT + ".max-items-per-run", 2500);
        defaults.put(ROOT + ".max-items-per-cleanup", 2500);
        defaults.put(ROOT + ".clear-dropped-items", true);
        defaults.put(ROOT + ".clean-all-normal-drops", true);
        defaults.put(ROOT + ".support-runtime-cleanup-enabled", true);
        defaults.put(ROOT + ".clear-experience-orbs", true);
        defaults.put(ROOT + ".minimum-xp-orb-age-seconds", 20);
        defaults.put(ROOT + ".clear-old-projectiles", true);
        defaults.put(ROOT + ".minimum-projectile-age-seconds", 45);
        defaults.put(ROOT + ".broadcast-cleanups", true);
        defaults.put(ROOT + ".broadcast-only-when-removed", true);
        defaults.put(ROOT + ".broadcast-message", "&8[&aAntiLag&8] &7Cleanup removed &f{count} &7safe dropped-item stack(s).");
        defaults.put(ROOT + ".merge-dropped-items", true);
        defaults.put(ROOT + ".merge-radius", 2.5D);
        defaults.put(ROOT + ".max-merge-operations", 500);
        defaults.put(ROOT + ".safe-mode", true);
        defaults.put(ROOT + ".skip-named-items", true);
        defaults.put(ROOT + ".protect-named-items", true);
        defaults.put(ROOT + ".skip-lored-items", true);
        defaults.put(ROOT + ".protected-entity-types", Arrays.asList("ITEM_FRAME", "GLOW_ITEM_FRAME", "PAINTING", "ARMOR_STAND", "BOAT", "CHEST_BOAT", "MINECART", "VILLAGER"));
        defaults.put(ROOT + ".protected-materials", List.of());
        defaults.put(ROOT + ".protected-item-materials", List.of());
        defaults.put(ROOT + ".emergency-tps-guard-enabled", true);
        defaults.put(ROOT + ".emergency-tps-threshold", 17.0D);
        defaults.put(ROOT + ".emergency-cooldown-seconds", 60);
        defaults.put(ROOT + ".max-entities-per-chunk", 150);
        defaults.put(ROOT + ".max-worlds-per-pass", 64);
        defaults.put(ROOT + ".max-milliseconds-per-pass", 8);
        defaults.put(ROOT + ".clear-old-fireworks", true);
        defaults.put(ROOT + ".minimum-firework-age-seconds", 20);
        defaults.put(ROOT + ".clear-old-area-effect-clouds", true);
        defaults.put(ROOT + ".minimum-cloud-age-seconds", 60);
        defaults.put(ROOT + ".clear-old-primed-tnt", false);
        defaults.put(ROOT + ".minimum-tnt-age-seconds", 30);
        defaults.put(ROOT + ".clear-old-falling-blocks", false);
        defaults.put(ROOT + ".minimum-falling-block-age-seconds", 60);
        defaults.put(ROOT + ".player-safety-radius", 0D);
        defaults.put(ROOT + ".external-config-sync-ticks", 100L);
        for (Map.Entry<String, Object> entry : defaults.entrySet()) if (!cfg.contains(entry.getKey())) cfg.set(entry.getKey(), entry.getValue());
        // On a fresh file, enabled and broadcast-cleanups end up true even if migration copied a
        // false value.
        if (fresh) {
            cfg.set(ROOT + ".enabled", true);
            cfg.set(ROOT + ".broadcast-cleanups", true);
        }
    }

    private static void upgradeDefaults(YamlConfiguration cfg) {
        int current = cfg.getInt(ROOT + ".defaults-version", 0);
        // A file whose stored defaults-version is at or above this marker skips the upgrade;
        // otherwise the upgrade runs once and then writes the marker.
        if (current >= 18914) return;
        cfg.set(ROOT + ".support-runtime-cleanup-enabled", true);
        if (!cfg.contains(ROOT + ".clear-dropped-items")) cfg.set(ROOT + ".clear-dropped-items", true);
        if (!cfg.contains(ROOT + ".broadcast-cleanups")) cfg.set(ROOT + ".broadcast-cleanups", true);
        cfg.set(ROOT + ".defaults-version", 18914);
    }

    /**
     * Sorting the keys makes the signature independent of getKeys order; values are compared
     * through their toString form.
     */
    private static String signature(FileConfiguration cfg) {
        ConfigurationSection section = cfg.getConfigurationSection(ROOT);
        if (section == null) return "";
        StringBuilder out = new StringBuilder();
        section.getKeys(true).stream().sorted().forEach(key -> {
            if (!section.isConfigurationSection(key)) out.append(key).append('=').append(section.get(key)).append('\n');
        });
        return out.toString();
    }

    private static void saveYaml(JavaPlugin owner) {
        try {
            // Does nothing while file or yaml is still null.
            if (file != null && yaml != null) yaml.save(file);
        } catch (IOException ex) {
            owner.getLogger().warning("Could not save anti-lag.yml: " + ex.getMessage());
        }
    }
}
