// Stand-in for the Paper API type org.bukkit.plugin.IllegalPluginAccessException: thrown when a listener's event has no handler list.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String msg) { super(msg); }
}
