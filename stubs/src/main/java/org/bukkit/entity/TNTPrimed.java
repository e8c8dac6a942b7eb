// Stand-in for the Paper API type org.bukkit.entity.TNTPrimed (type only).
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
}
