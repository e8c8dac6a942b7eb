// Stand-in for the Paper API type org.bukkit.event.entity.ProjectileLaunchEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;

public class ProjectileLaunchEvent extends EntitySpawnEvent {
    public ProjectileLaunchEvent(Entity what) { super(what); }
    @Override public Projectile getEntity() { return (Projectile) entity; }
}
