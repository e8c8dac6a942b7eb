// Stand-in for the Paper API type org.bukkit.entity.AreaEffectCloud (type only).
package org.bukkit.entity;

public interface AreaEffectCloud extends Entity {
}
