// Stand-in for the Paper API type org.bukkit.potion.PotionEffect: an effect type with duration, amplifier and flags.
package org.bukkit.potion;

import java.util.Objects;
import org.bukkit.entity.LivingEntity;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.particles = particles; this.icon = icon;
    }
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) { this(type, duration, amplifier, ambient, particles, particles); }
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) { this(type, duration, amplifier, ambient, true); }
    /**
     * Ambient defaults to true here; the library's three-argument constructor passes false, so
     * isAmbient, equals and toString differ for effects built this way.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, true); }

    public boolean apply(LivingEntity entity) { return entity.addPotionEffect(this); }
    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }

    @Override public boolean equals(Object o) {
        return o instanceof PotionEffect e && type == e.type && duration == e.duration && amplifier == e.amplifier
                && ambient == e.ambient && particles == e.particles && icon == e.icon;
    }
    @Override public int hashCode() { return Objects.hash(type, duration, amplifier, ambient, particles, icon); }
    @Override public String toString() { return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : ""); }
}
