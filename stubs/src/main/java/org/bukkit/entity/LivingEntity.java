// Stand-in for the Paper API type org.bukkit.entity.LivingEntity: only the members OmniPanel calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    void setRemainingAir(int ticks);
    void setNoDamageTicks(int ticks);
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean isGliding();
    void setGliding(boolean gliding);
}
