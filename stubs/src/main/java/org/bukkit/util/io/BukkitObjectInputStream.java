// Stand-in for the Paper API type org.bukkit.util.io.BukkitObjectInputStream: turns the maps BukkitObjectOutputStream wrote back into objects.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {
    protected BukkitObjectInputStream() throws IOException, SecurityException {
        super();
        enableResolveObject(true);
    }
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }
    @Override protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof SerializedMap s) {
            try {
                obj = ConfigurationSerialization.deserializeObject(s.map);
            } catch (IllegalArgumentException ex) {
                throw new IOException("Failed to deserialize object", ex);
            }
        }
        return super.resolveObject(obj);
    }
}
