// Stand-in for the Paper API type org.bukkit.entity.ArmorStand: only the members OmniPanel calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setVisible(boolean visible);
    void setSmall(boolean small);
    void setMarker(boolean marker);
}
