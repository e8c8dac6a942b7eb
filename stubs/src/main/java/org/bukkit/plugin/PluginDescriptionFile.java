// Stand-in for the Paper API type org.bukkit.plugin.PluginDescriptionFile: plugin.yml read with snakeyaml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException { this(load(new Yaml().load(stream))); }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        map = new LinkedHashMap<>();
        map.put("name", pluginName); map.put("version", pluginVersion); map.put("main", mainClass);
    }

    /**
     * Only name and main are required here. Bukkit also rejects a missing version and a name
     * outside letters, digits, spaces, underscores, dots and hyphens, and it stores spaces in the
     * name as underscores.
     */
    private PluginDescriptionFile(Map<String, Object> map) throws InvalidDescriptionException {
        this.map = map;
        if (map.get("name") == null) throw new InvalidDescriptionException("name is not defined");
        if (map.get("main") == null) throw new InvalidDescriptionException("main is not defined");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(Object o) throws InvalidDescriptionException {
        if (!(o instanceof Map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        return (Map<String, Object>) o;
    }

    private String str(String key) { Object o = map.get(key); return o == null ? null : String.valueOf(o); }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object o = map.get(key);
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object e : l) out.add(String.valueOf(e));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    public String getName() { return str("name"); }
    public String getVersion() { String v = str("version"); return v == null ? "" : v; }
    public String getMain() { return str("main"); }
    public String getDescription() { return str("description"); }
    public String getPrefix() { return str("prefix"); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object o = map.get("commands");
        if (!(o instanceof Map)) return Collections.emptyMap();
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
            out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : new LinkedHashMap<>());
        return out;
    }
}
