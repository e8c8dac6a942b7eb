// Stand-in for the Paper API type org.bukkit.block.Chest.
package org.bukkit.block;

public interface Chest extends Container {
}
