// Stand-in server implementation of org.bukkit.persistence.PersistentDataContainer: key -> primitive value.
package org.bukkit.craftbukkit.persistence;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds each value in its primitive form, in a map that keeps keys in insertion order, and clones
 * arrays and nested containers on every write and read. CraftBukkit instead converts each value to
 * an NBT tag through a type registry. serialize and deserialize here work on plain nested maps
 * keyed by each key's string form.
 */
public class CraftPersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
        values.put(key, copyValue(type.toPrimitive(value, this)));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v))
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(copyValue(v)), this);
    }

    @Override public Set<NamespacedKey> getKeys() { return new java.util.LinkedHashSet<>(values.keySet()); }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public boolean isEmpty() { return values.isEmpty(); }

    public CraftPersistentDataContainer copy() {
        CraftPersistentDataContainer c = new CraftPersistentDataContainer();
        values.forEach((k, v) -> c.values.put(k, copyValue(v)));
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof byte[] b) return b.clone();
        if (v instanceof int[] i) return i.clone();
        if (v instanceof long[] l) return l.clone();
        if (v instanceof CraftPersistentDataContainer c) return c.copy();
        return v;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.toString(), v instanceof CraftPersistentDataContainer c ? c.serialize() : copyValue(v)));
        return out;
    }

    @SuppressWarnings("unchecked")
    public static CraftPersistentDataContainer deserialize(Map<String, Object> map) {
        CraftPersistentDataContainer c = new CraftPersistentDataContainer();
        map.forEach((k, v) -> c.values.put(NamespacedKey.fromString(k), v instanceof Map ? deserialize((Map<String, Object>) v) : copyValue(v)));
        return c;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof CraftPersistentDataContainer c) || !c.values.keySet().equals(values.keySet())) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        return true;
    }

    @Override public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            h += e.getKey().hashCode() ^ (e.getValue() instanceof Object[] a ? Arrays.deepHashCode(a) : Arrays.deepHashCode(new Object[]{e.getValue()}));
        return h;
    }
}
