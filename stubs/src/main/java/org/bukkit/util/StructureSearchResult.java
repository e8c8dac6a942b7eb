// Stand-in for the Paper API type org.bukkit.util.StructureSearchResult.
package org.bukkit.util;

import org.bukkit.Location;

public interface StructureSearchResult {
    Location getLocation();
}
