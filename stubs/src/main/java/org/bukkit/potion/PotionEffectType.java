// Stand-in for the Paper API type org.bukkit.potion.PotionEffectType: the effect types as static fields, with getByName.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();
    private static final Map<String, String> LEGACY = Map.of("SLOW", "SLOWNESS", "FAST_DIGGING", "HASTE", "SLOW_DIGGING", "MINING_FATIGUE",
            "INCREASE_DAMAGE", "STRENGTH", "HEAL", "INSTANT_HEALTH", "HARM", "INSTANT_DAMAGE", "JUMP", "JUMP_BOOST",
            "CONFUSION", "NAUSEA", "DAMAGE_RESISTANCE", "RESISTANCE");

    public static final PotionEffectType SPEED = make(1, "SPEED", false);
    public static final PotionEffectType SLOWNESS = make(2, "SLOWNESS", false);
    public static final PotionEffectType HASTE = make(3, "HASTE", false);
    public static final PotionEffectType MINING_FATIGUE = make(4, "MINING_FATIGUE", false);
    public static final PotionEffectType STRENGTH = make(5, "STRENGTH", false);
    public static final PotionEffectType INSTANT_HEALTH = make(6, "INSTANT_HEALTH", true);
    public static final PotionEffectType INSTANT_DAMAGE = make(7, "INSTANT_DAMAGE", true);
    public static final PotionEffectType JUMP_BOOST = make(8, "JUMP_BOOST", false);
    public static final PotionEffectType NAUSEA = make(9, "NAUSEA", false);
    public static final PotionEffectType REGENERATION = make(10, "REGENERATION", false);
    public static final PotionEffectType RESISTANCE = make(11, "RESISTANCE", false);
    public static final PotionEffectType FIRE_RESISTANCE = make(12, "FIRE_RESISTANCE", false);
    public static final PotionEffectType WATER_BREATHING = make(13, "WATER_BREATHING", false);
    public static final PotionEffectType INVISIBILITY = make(14, "INVISIBILITY", false);
    public static final PotionEffectType BLINDNESS = make(15, "BLINDNESS", false);
    public static final PotionEffectType NIGHT_VISION = make(16, "NIGHT_VISION", false);
    public static final PotionEffectType HUNGER = make(17, "HUNGER", false);
    public static final PotionEffectType WEAKNESS = make(18, "WEAKNESS", false);
    public static final PotionEffectType POISON = make(19, "POISON", false);
    public static final PotionEffectType WITHER = make(20, "WITHER", false);
    public static final PotionEffectType HEALTH_BOOST = make(21, "HEALTH_BOOST", false);
    public static final PotionEffectType ABSORPTION = make(22, "ABSORPTION", false);
    public static final PotionEffectType SATURATION = make(23, "SATURATION", true);
    public static final PotionEffectType GLOWING = make(24, "GLOWING", false);
    public static final PotionEffectType LEVITATION = make(25, "LEVITATION", false);
    public static final PotionEffectType LUCK = make(26, "LUCK", false);
    public static final PotionEffectType UNLUCK = make(27, "UNLUCK", false);
    public static final PotionEffectType SLOW_FALLING = make(28, "SLOW_FALLING", false);
    public static final PotionEffectType CONDUIT_POWER = make(29, "CONDUIT_POWER", false);
    public static final PotionEffectType DOLPHINS_GRACE = make(30, "DOLPHINS_GRACE", false);
    public static final PotionEffectType BAD_OMEN = make(31, "BAD_OMEN", false);
    public static final PotionEffectType HERO_OF_THE_VILLAGE = make(32, "HERO_OF_THE_VILLAGE", false);
    public static final PotionEffectType DARKNESS = make(33, "DARKNESS", false);

    private final int id;
    private final String name;
    /**
     * Stored but unreadable in this stub; the library exposes it through isInstant().
     */
    private final boolean instant;

    protected PotionEffectType(int id, String name, boolean instant) { this.id = id; this.name = name; this.instant = instant; }

    private static PotionEffectType make(int id, String name, boolean instant) {
        PotionEffectType t = new PotionEffectType(id, name, instant) { };
        BY_NAME.put(name, t);
        return t;
    }

    public String getName() { return name; }
    @Deprecated public int getId() { return id; }

    public static PotionEffectType getByName(String name) {
        if (name == null) throw new IllegalArgumentException("name cannot be null");
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        PotionEffectType t = BY_NAME.get(n);
        return t != null ? t : BY_NAME.get(LEGACY.getOrDefault(n, n));
    }

    @Override public String toString() { return "PotionEffectType[" + id + ", " + name + "]"; }
}
