// Stand-in for the Paper API type org.bukkit.entity.ExperienceOrb (type only).
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
}
