// Stand-in for the Paper API type org.bukkit.enchantments.Enchantment: the enchantments as static fields, with getByName (legacy names too).
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();
    private static final Map<String, String> LEGACY = Map.ofEntries(Map.entry("PROTECTION_ENVIRONMENTAL", "PROTECTION"),
            Map.entry("PROTECTION_FIRE", "FIRE_PROTECTION"), Map.entry("PROTECTION_FALL", "FEATHER_FALLING"),
            Map.entry("PROTECTION_EXPLOSIONS", "BLAST_PROTECTION"), Map.entry("PROTECTION_PROJECTILE", "PROJECTILE_PROTECTION"),
            Map.entry("OXYGEN", "RESPIRATION"), Map.entry("WATER_WORKER", "AQUA_AFFINITY"), Map.entry("DAMAGE_ALL", "SHARPNESS"),
            Map.entry("DAMAGE_UNDEAD", "SMITE"), Map.entry("DAMAGE_ARTHROPODS", "BANE_OF_ARTHROPODS"),
            Map.entry("LOOT_BONUS_MOBS", "LOOTING"), Map.entry("DIG_SPEED", "EFFICIENCY"), Map.entry("DURABILITY", "UNBREAKING"),
            Map.entry("LOOT_BONUS_BLOCKS", "FORTUNE"), Map.entry("ARROW_DAMAGE", "POWER"), Map.entry("ARROW_KNOCKBACK", "PUNCH"),
            Map.entry("ARROW_FIRE", "FLAME"), Map.entry("ARROW_INFINITE", "INFINITY"), Map.entry("LUCK", "LUCK_OF_THE_SEA"),
            Map.entry("SWEEPING_EDGE", "SWEEPING_EDGE"));

    public static final Enchantment PROTECTION = make("PROTECTION", 4);
    public static final Enchantment FIRE_PROTECTION = make("FIRE_PROTECTION", 4);
    public static final Enchantment FEATHER_FALLING = make("FEATHER_FALLING", 4);
    public static final Enchantment BLAST_PROTECTION = make("BLAST_PROTECTION", 4);
    public static final Enchantment PROJECTILE_PROTECTION = make("PROJECTILE_PROTECTION", 4);
    public static final Enchantment RESPIRATION = make("RESPIRATION", 3);
    public static final Enchantment AQUA_AFFINITY = make("AQUA_AFFINITY", 1);
    public static final Enchantment THORNS = make("THORNS", 3);
    public static final Enchantment SHARPNESS = make("SHARPNESS", 5);
    public static final Enchantment SMITE = make("SMITE", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = make("BANE_OF_ARTHROPODS", 5);
    public static final Enchantment KNOCKBACK = make("KNOCKBACK", 2);
    public static final Enchantment FIRE_ASPECT = make("FIRE_ASPECT", 2);
    public static final Enchantment LOOTING = make("LOOTING", 3);
    public static final Enchantment SWEEPING_EDGE = make("SWEEPING_EDGE", 3);
    public static final Enchantment EFFICIENCY = make("EFFICIENCY", 5);
    public static final Enchantment SILK_TOUCH = make("SILK_TOUCH", 1);
    public static final Enchantment UNBREAKING = make("UNBREAKING", 3);
    public static final Enchantment FORTUNE = make("FORTUNE", 3);
    public static final Enchantment POWER = make("POWER", 5);
    public static final Enchantment PUNCH = make("PUNCH", 2);
    public static final Enchantment FLAME = make("FLAME", 1);
    public static final Enchantment INFINITY = make("INFINITY", 1);
    public static final Enchantment LUCK_OF_THE_SEA = make("LUCK_OF_THE_SEA", 3);
    public static final Enchantment LURE = make("LURE", 3);
    public static final Enchantment MENDING = make("MENDING", 1);
    public static final Enchantment BINDING_CURSE = make("BINDING_CURSE", 1);
    public static final Enchantment VANISHING_CURSE = make("VANISHING_CURSE", 1);

    private final String name;
    private final int maxLevel;

    protected Enchantment(String name, int maxLevel) { this.name = name; this.maxLevel = maxLevel; }

    private static Enchantment make(String name, int maxLevel) {
        Enchantment e = new Enchantment(name, maxLevel) { };
        BY_NAME.put(name, e);
        return e;
    }

    public String getName() { return name; }

    /**
     * Only enchantments declared in this stub resolve, so a name Paper knows but this class lacks,
     * such as DEPTH_STRIDER, gives null here.
     */
    public static Enchantment getByName(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        Enchantment e = BY_NAME.get(n);
        return e != null ? e : BY_NAME.get(LEGACY.getOrDefault(n, n));
    }

    @Override public String toString() { return "Enchantment[" + name + "]"; }
}
