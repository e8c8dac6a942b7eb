// Stand-in server implementation of org.bukkit.entity.LivingEntity: health, attributes, potion effects, damage events.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    protected double health = 20;
    protected int noDamageTicks, remainingAir = 300;
    protected boolean gliding;
    protected final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, CraftAttributeInstance> attributes = new EnumMap<>(Attribute.class);

    public CraftLivingEntity(EntityType type, Location location) { super(type, location); }

    @Override public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute is created on demand at its default value, whereas the real server gives
        // null for an attribute the entity lacks.
        return attributes.computeIfAbsent(attribute, CraftAttributeInstance::new);
    }

    @Override public void damage(double amount) { damage(amount, null); }

    @Override
    public void damage(double amount, Entity source) {
        // noDamageTicks is not checked, so repeated hits all land, unlike on the real server.
        if (dead || invulnerable) return;
        EntityDamageEvent event = source == null
                ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // Damage is clamped at zero: health 20 with 25 damage gives max(0, -5) = 0, and setHealth
        // then calls die().
        setHealth(Math.max(0, health - event.getDamage()));
    }

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + value + ")");
        health = value;
        if (health <= 0 && !dead) die();
    }

    /**
     * Dying only removes the entity, with no death event and no drops, both of which the real
     * server produces.
     */
    protected void die() { remove(); }

    @Override public double getMaxHealth() { return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); }
    @Override public void setRemainingAir(int ticks) { remainingAir = ticks; }
    @Override public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }

    @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    @Override public boolean isGliding() { return gliding; }
    @Override public void setGliding(boolean gliding) { this.gliding = gliding; }

    @Override public void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        effects.replaceAll((t, e) -> e.getDuration() < 0 ? e : new PotionEffect(t, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
        effects.values().removeIf(e -> e.getDuration() == 0);
    }

    public static class CraftAttributeInstance implements AttributeInstance {
        private final Attribute attribute;
        private double base;
        public CraftAttributeInstance(Attribute attribute) { this.attribute = attribute; this.base = attribute.getDefaultValue(); }
        @Override public Attribute getAttribute() { return attribute; }
        /**
         * The value is the base value alone, and no modifiers are applied to it as they are on the
         * real server.
         */
        @Override public double getValue() { return base; }
    }
}
