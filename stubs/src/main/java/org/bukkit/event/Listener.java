// Stand-in for the Paper API type org.bukkit.event.Listener (marker interface).
package org.bukkit.event;

public interface Listener {
}
