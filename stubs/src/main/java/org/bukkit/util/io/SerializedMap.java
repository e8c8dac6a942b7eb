// Stand-in helper for org.bukkit.util.io: the map form of a ConfigurationSerializable inside an object stream.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

final class SerializedMap implements Serializable {
    private static final long serialVersionUID = 1L;
    final LinkedHashMap<String, Object> map;
    SerializedMap(Map<String, Object> map) { this.map = new LinkedHashMap<>(map); }
}
