// Stand-in for the Paper API type org.bukkit.configuration.MemorySection: a section of a configuration tree with dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = (Configuration) this; this.parent = null; this.path = ""; this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent; this.path = path; this.root = parent.getRoot();
        String p = parent.getCurrentPath();
        this.fullPath = p == null || p.isEmpty() ? path : p + sep() + path;
    }

    private char sep() { return root == null ? '.' : root.options().pathSeparator(); }
    private String childPath(String key) { return fullPath.isEmpty() ? key : fullPath + sep() + key; }

    /** Walks to the section holding the last part of path; null when missing and not created. */
    private MemorySection holder(String path, boolean create) {
        MemorySection s = this;
        char sep = sep();
        int start = 0, i;
        while ((i = path.indexOf(sep, start)) != -1) {
            String part = path.substring(start, i);
            Object next = s.map.get(part);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                MemorySection made = new MemorySection(s, part);
                s.map.put(part, made);
                next = made;
            }
            s = (MemorySection) next;
            start = i + 1;
        }
        return s;
    }
    private String lastKey(String path) {
        int i = path.lastIndexOf(sep());
        return i < 0 ? path : path.substring(i + 1);
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection d = getDefaultSection();
            if (d != null && d != this) out.addAll(d.getKeys(deep));
        }
        collect(this, "", deep, out, null);
        return out;
    }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection d = getDefaultSection();
            if (d != null && d != this) out.putAll(d.getValues(deep));
        }
        collect(this, "", deep, null, out);
        return out;
    }

    private void collect(MemorySection s, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            String key = prefix + e.getKey();
            if (keys != null) keys.add(key);
            if (values != null) values.put(key, e.getValue());
            if (deep && e.getValue() instanceof MemorySection sub) collect(sub, key + sep(), true, keys, values);
        }
    }

    @Override public boolean contains(String path) { return contains(path, false); }
    @Override public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }
    @Override public String getCurrentPath() { return fullPath; }
    @Override public String getName() { return path; }
    @Override public Configuration getRoot() { return root; }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(childPath(path));
    }

    @Override public Object get(String path) { return get(path, getDefault(path)); }
    @Override public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        MemorySection s = holder(path, false);
        if (s == null) return def;
        Object v = s.map.get(lastKey(path));
        return v == null ? def : v;
    }

    @Override public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection s = holder(path, value != null);
        if (s == null) return;
        String key = lastKey(path);
        // A Map value becomes a new section and a ConfigurationSection from elsewhere is copied
        // into one, while Bukkit's set stores both objects as given, so getConfigurationSection on
        // a stored Map gives null there but a section here.
        if (value == null) s.map.remove(key);
        else if (value instanceof Map<?, ?> m) s.createSection(key, m);
        else if (value instanceof ConfigurationSection cs && !(value instanceof MemorySection ms && ms.parent == s && key.equals(ms.path)))
            s.createSection(key, cs.getValues(false));
        else s.map.put(key, value);
    }

    @Override public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot create section at empty path");
        MemorySection s = holder(path, true);
        String key = lastKey(path);
        MemorySection made = new MemorySection(s, key);
        s.map.put(key, made);
        return made;
    }

    @Override public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object v = e.getValue();
            // Nested ConfigurationSection values are copied as new sections; Bukkit passes them to
            // set, which keeps the object itself.
            if (v instanceof Map<?, ?> m) section.createSection(key, m);
            else if (v instanceof ConfigurationSection cs) section.createSection(key, cs.getValues(false));
            else section.set(key, v);
        }
        return section;
    }

    @Override public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }
    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    @Override public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }
    @Override public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof Character c) out.add((int) c);
            else if (o instanceof String s) try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection cs ? cs : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) return null;
        return fullPath.isEmpty() ? defaults : defaults.isConfigurationSection(fullPath) ? defaults.getConfigurationSection(fullPath) : null;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
