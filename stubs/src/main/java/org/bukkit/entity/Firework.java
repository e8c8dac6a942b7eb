// Stand-in for the Paper API type org.bukkit.entity.Firework (type only).
package org.bukkit.entity;

public interface Firework extends Projectile {
}
