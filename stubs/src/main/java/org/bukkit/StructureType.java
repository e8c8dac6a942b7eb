// Stand-in for the Paper API type org.bukkit.StructureType (legacy structure names as static fields).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StructureType {
    private static final Map<String, StructureType> BY_NAME = new LinkedHashMap<>();
    public static final StructureType VILLAGE = register("village");
    public static final StructureType STRONGHOLD = register("stronghold");
    public static final StructureType MINESHAFT = register("mineshaft");
    public static final StructureType NETHER_FORTRESS = register("fortress");

    private final String name;
    private StructureType(String name) { this.name = name; }
    private static StructureType register(String name) { StructureType t = new StructureType(name); BY_NAME.put(name, t); return t; }
    public String getName() { return name; }
    /**
     * Gives a modifiable copy, while the library gives an immutable map.
     */
    public static Map<String, StructureType> getStructureTypes() { return new LinkedHashMap<>(BY_NAME); }
    @Override public String toString() { return "StructureType{name=" + name + "}"; }
}
