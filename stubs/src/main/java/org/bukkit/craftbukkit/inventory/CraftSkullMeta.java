// Stand-in server implementation of org.bukkit.inventory.meta.SkullMeta: keeps the owning player.
package org.bukkit.craftbukkit.inventory;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Keeps only the owner's UUID and name, and serializes them as plain strings, where CraftBukkit's
 * skull meta holds a full player profile, including its skin properties.
 */
public class CraftSkullMeta extends CraftItemMeta implements SkullMeta {
    private UUID ownerId;
    private String ownerName;

    @Override public boolean hasOwner() { return ownerId != null || ownerName != null; }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        ownerId = owner == null ? null : owner.getUniqueId();
        ownerName = owner == null ? null : owner.getName();
        return true;
    }

    @Override public boolean isEmpty() { return super.isEmpty() && !hasOwner(); }
    @Override public CraftSkullMeta clone() { return (CraftSkullMeta) super.clone(); }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> m = super.serialize();
        if (ownerId != null) m.put("skull-owner-id", ownerId.toString());
        if (ownerName != null) m.put("skull-owner", ownerName);
        return m;
    }

    @Override protected void deserializeExtra(Map<String, Object> map) {
        if (map.get("skull-owner-id") != null) ownerId = UUID.fromString(String.valueOf(map.get("skull-owner-id")));
        if (map.get("skull-owner") != null) ownerName = String.valueOf(map.get("skull-owner"));
    }

    @Override public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerId, ((CraftSkullMeta) o).ownerId) && Objects.equals(ownerName, ((CraftSkullMeta) o).ownerName);
    }

    @Override public int hashCode() { return super.hashCode() * 31 + Objects.hash(ownerId, ownerName); }
}
