// Stand-in for the Paper API type org.bukkit.inventory.meta.SkullMeta.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean hasOwner();
    boolean setOwningPlayer(OfflinePlayer owner);
    SkullMeta clone();
}
