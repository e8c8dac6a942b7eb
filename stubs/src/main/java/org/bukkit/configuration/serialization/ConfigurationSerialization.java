// Stand-in for the Paper API type org.bukkit.configuration.serialization.ConfigurationSerialization: maps with "==" back to objects.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";

    protected ConfigurationSerialization(Class<? extends ConfigurationSerializable> clazz) {}

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object type = args.get(SERIALIZED_TYPE_KEY);
        if (type == null) throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        Class<?> clazz;
        try {
            // Any class name loads through Class.forName; Bukkit resolves only types registered
            // with registerClass, which this stub lacks.
            clazz = Class.forName(type.toString(), true, ConfigurationSerialization.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                clazz = Class.forName(type.toString(), true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e2) {
                throw new IllegalArgumentException("Specified class does not exist ('" + type + "')");
            }
        }
        return deserializeObject(args, clazz.asSubclass(ConfigurationSerializable.class));
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        Map<String, Object> copy = new LinkedHashMap<>(args);
        copy.remove(SERIALIZED_TYPE_KEY);
        try {
            for (String name : new String[]{"deserialize", "valueOf"}) {
                try {
                    Method m = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(m.getModifiers()) && clazz.isAssignableFrom(m.getReturnType())) {
                        m.setAccessible(true);
                        return (ConfigurationSerializable) m.invoke(null, copy);
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            Constructor<? extends ConfigurationSerializable> c = clazz.getDeclaredConstructor(Map.class);
            c.setAccessible(true);
            return c.newInstance(copy);
        } catch (ReflectiveOperationException e) {
            // Errors throw here, while Bukkit logs a failing deserializer and returns null.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName() + ": " + cause, cause);
        }
    }

    /** Stand-in helper: the map form of an object, with its "==" type key. */
    public static Map<String, Object> serializeObject(ConfigurationSerializable value) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(SERIALIZED_TYPE_KEY, value.getClass().getName());
        out.putAll(value.serialize());
        return out;
    }
}
