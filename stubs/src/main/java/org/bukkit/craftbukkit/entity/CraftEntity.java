// Stand-in server implementation of org.bukkit.entity.Entity: position, motion and flags kept in fields, listed by its world.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class CraftEntity implements Entity {
    private static int nextId = 1;
    protected final EntityType type;
    protected UUID uuid;
    protected final int entityId = nextId++;
    protected Location location;
    protected Vector velocity = new Vector();
    protected int fireTicks, freezeTicks, ticksLived;
    protected float fallDistance;
    protected boolean invulnerable, gravity = true, customNameVisible, dead;
    protected String customName;
    protected final List<Entity> passengers = new ArrayList<>();
    protected Entity vehicle;
    protected final CraftPersistentDataContainer pdc = new CraftPersistentDataContainer();
    protected PermissibleBase perm;
    protected boolean op;

    public CraftEntity(EntityType type, Location location) {
        this.type = type;
        this.uuid = UUID.randomUUID();
        this.location = location == null ? null : location.clone();
    }

    /** The implementation class for a spawned entity type. */
    public static CraftEntity create(EntityType type, Location location) {
        // Any type not listed here gets a plain CraftLivingEntity or CraftEntity, so a spawned
        // zombie is no Zombie instance, unlike on the real server.
        if (type == EntityType.ARMOR_STAND) return new CraftArmorStand(location);
        if (type == EntityType.ITEM) return new CraftItem(location, null);
        if (type == EntityType.TNT) return new CraftTNTPrimed(location);
        if (type == EntityType.FALLING_BLOCK) return new CraftFallingBlock(location);
        if (type == EntityType.EXPERIENCE_ORB) return new CraftExperienceOrb(location);
        if (type == EntityType.AREA_EFFECT_CLOUD) return new CraftAreaEffectCloud(location);
        if (type == EntityType.FIREWORK_ROCKET) return new CraftFirework(location);
        if (type.name().matches("ARROW|SPECTRAL_ARROW|SNOWBALL|EGG|ENDER_PEARL|TRIDENT|FIREBALL|SMALL_FIREBALL|WIND_CHARGE")) return new CraftProjectile(type, location);
        if (type.isAlive()) return new CraftLivingEntity(type, location);
        return new CraftEntity(type, location);
    }

    @Override public Location getLocation() { return location == null ? null : location.clone(); }
    /**
     * Velocity is only stored, and tick() never moves the entity or applies gravity as the real
     * server does.
     */
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    /**
     * Being on the ground is worked out on each call from the block 0.01 below: standing at y 64.0
     * checks the block at y 63. An entity with no world counts as grounded.
     */
    @Override public boolean isOnGround() {
        if (location == null || location.getWorld() == null) return true;
        return location.clone().add(0, -0.01, 0).getBlock().getType().isSolid();
    }
    @Override public World getWorld() { return location == null ? null : location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        if (to == null || dead) return false;
        moveTo(to);
        return true;
    }

    /** Changes the position, moving the entity between worlds' lists. */
    public void moveTo(Location to) {
        World from = getWorld();
        location = to.clone();
        if (to.getWorld() == null) location.setWorld(from);
        if (from != location.getWorld()) {
            if (from instanceof CraftWorld cw) cw.removeEntity(this);
            if (location.getWorld() instanceof CraftWorld cw && !(this instanceof CraftPlayer)) cw.addEntity(this);
        }
    }

    /**
     * The future is already complete when it is returned, holding the result of the synchronous
     * teleport.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location loc) { return CompletableFuture.completedFuture(teleport(loc)); }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        if (getWorld() == null) return out;
        for (Entity e : getWorld().getNearbyEntities(location, x, y, z)) if (e != this) out.add(e);
        return out;
    }

    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public void setFreezeTicks(int ticks) { freezeTicks = ticks; }

    @Override public void remove() {
        dead = true;
        if (getWorld() instanceof CraftWorld cw) cw.removeEntity(this);
    }

    @Override public boolean isValid() { return !dead; }
    @Override public Server getServer() { return Bukkit.getServer(); }

    @Override public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) return false;
        passengers.add(passenger);
        if (passenger instanceof CraftEntity ce) ce.vehicle = this;
        return true;
    }

    @Override public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        if (passenger instanceof CraftEntity ce) ce.vehicle = null;
        return true;
    }

    @Override public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity p : new ArrayList<>(passengers)) removePassenger(p);
        return true;
    }

    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getTicksLived() { return ticksLived; }
    /**
     * Only ticksLived and fireTicks change here, so freezeTicks never thaws and the entity never
     * moves.
     */
    public void tick() { ticksLived++; if (fireTicks > 0) fireTicks--; }
    @Override public EntityType getType() { return type; }
    @Override public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }
    @Override public Entity getVehicle() { return vehicle; }
    @Override public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    // CommandSender: plain entities ignore messages and hold no permissions but op.
    @Override public void sendMessage(String message) { }
    @Override public void sendMessage(Component message) { sendMessage(org.bukkit.craftbukkit.CraftServer.plain(message)); }

    /**
     * Unnamed entities are named from their type, so ARMOR_STAND gives "Armor stand", not the
     * translated name a real server uses.
     */
    @Override public String getName() {
        if (customName != null) return customName;
        String n = type.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    protected PermissibleBase perm() { if (perm == null) perm = new PermissibleBase(this); return perm; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String name) { return perm().hasPermission(name); }
    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return perm().addAttachment(plugin, name, value); }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return perm().addAttachment(plugin); }
    @Override public void removeAttachment(PermissionAttachment attachment) { perm().removeAttachment(attachment); }
    @Override public void recalculatePermissions() { perm().recalculatePermissions(); }

    @Override public boolean equals(Object o) { return o instanceof CraftEntity e && e.uuid.equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + "}"; }

    public static class CraftTNTPrimed extends CraftEntity implements TNTPrimed {
        public CraftTNTPrimed(Location l) { super(EntityType.TNT, l); }
    }

    public static class CraftFallingBlock extends CraftEntity implements FallingBlock {
        public CraftFallingBlock(Location l) { super(EntityType.FALLING_BLOCK, l); }
    }

    public static class CraftExperienceOrb extends CraftEntity implements ExperienceOrb {
        public CraftExperienceOrb(Location l) { super(EntityType.EXPERIENCE_ORB, l); }
    }

    public static class CraftAreaEffectCloud extends CraftEntity implements AreaEffectCloud {
        public CraftAreaEffectCloud(Location l) { super(EntityType.AREA_EFFECT_CLOUD, l); }
    }

    public static class CraftProjectile extends CraftEntity implements Projectile {
        private ProjectileSource shooter;
        public CraftProjectile(EntityType type, Location l) { super(type, l); }
        /**
         * This always returns null, because nothing in the shown code ever assigns the private
         * shooter field.
         */
        @Override public ProjectileSource getShooter() { return shooter; }
    }

    public static class CraftFirework extends CraftProjectile implements Firework {
        public CraftFirework(Location l) { super(EntityType.FIREWORK_ROCKET, l); }
    }
}
