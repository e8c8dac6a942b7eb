// Stand-in for the Paper API type org.bukkit.block.Biome (a few names).
package org.bukkit.block;

public enum Biome { PLAINS, DESERT, FOREST, OCEAN, NETHER_WASTES, THE_END, THE_VOID }
