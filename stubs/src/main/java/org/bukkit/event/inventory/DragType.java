// Stand-in for the Paper API enum org.bukkit.event.inventory.DragType.
package org.bukkit.event.inventory;

public enum DragType { SINGLE, EVEN }
