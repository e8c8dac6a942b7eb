// Stand-in for the Paper API type org.bukkit.projectiles.ProjectileSource (marker only).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
