// Stand-in for the Paper API type org.bukkit.entity.Damageable: only the members OmniPanel calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);
    void damage(double amount, Entity source);
    double getHealth();
    void setHealth(double health);
    @Deprecated double getMaxHealth();
}
