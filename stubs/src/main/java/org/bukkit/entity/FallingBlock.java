// Stand-in for the Paper API type org.bukkit.entity.FallingBlock (type only).
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
