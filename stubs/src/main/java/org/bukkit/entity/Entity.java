// Stand-in for the Paper API type org.bukkit.entity.Entity: only the members OmniPanel calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    Location getLocation();
    void setVelocity(Vector velocity);
    Vector getVelocity();
    boolean isOnGround();
    World getWorld();
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
    List<Entity> getNearbyEntities(double x, double y, double z);
    void setFireTicks(int ticks);
    void setFreezeTicks(int ticks);
    void remove();
    boolean isValid();
    Server getServer();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean eject();
    void setFallDistance(float distance);
    UUID getUniqueId();
    int getTicksLived();
    EntityType getType();
    boolean leaveVehicle();
    Entity getVehicle();
    void setCustomNameVisible(boolean flag);
    void setCustomName(String name);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean flag);
    boolean isInvulnerable();
}
