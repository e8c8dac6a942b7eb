// Stand-in for the Paper API type org.bukkit.util.io.BukkitObjectOutputStream: writes ConfigurationSerializable objects as their maps.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    protected BukkitObjectOutputStream() throws IOException, SecurityException {
        super();
        enableReplaceObject(true);
    }
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }
    @Override protected Object replaceObject(Object obj) throws IOException {
        // Wraps the map in SerializedMap rather than the library's Wrapper class, so the stream
        // format differs.
        if (!(obj instanceof Serializable) && obj instanceof ConfigurationSerializable cs)
            obj = new SerializedMap(ConfigurationSerialization.serializeObject(cs));
        return super.replaceObject(obj);
    }
}
