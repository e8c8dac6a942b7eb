// Stand-in for the Paper API type org.bukkit.plugin.PluginLogger: prefixes "[Name] " and hands on to the server logger.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        // A missing description falls back to the class name and a missing server leaves no parent
        // logger, whereas Bukkit's logger needs both.
        String p = context.getDescription() == null ? null : context.getDescription().getPrefix();
        prefix = "[" + (p != null ? p : context.getDescription() == null ? context.getClass().getSimpleName() : context.getDescription().getName()) + "] ";
        if (context.getServer() != null) setParent(context.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
