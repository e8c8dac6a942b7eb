// Stand-in for the Paper API type org.bukkit.entity.Hanging (type only).
package org.bukkit.entity;

public interface Hanging extends Entity {
}
