// Stand-in server implementation of org.bukkit.entity.ArmorStand.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public class CraftArmorStand extends CraftLivingEntity implements ArmorStand {
    private boolean visible = true, small, marker;

    public CraftArmorStand(Location location) { super(EntityType.ARMOR_STAND, location); }

    /**
     * These flags are only stored, and nothing in this class reads them back.
     */
    @Override public void setVisible(boolean visible) { this.visible = visible; }
    @Override public void setSmall(boolean small) { this.small = small; }
    @Override public void setMarker(boolean marker) { this.marker = marker; }
}
