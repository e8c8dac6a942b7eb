// Stand-in server implementation of org.bukkit.World: a sparse block grid (air by default), its entities, chunks and border.
package org.bukkit.craftbukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.StructureType;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.block.CraftContainerState;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CraftWorld implements World {
    private record Pos(int x, int y, int z) { }

    private final CraftServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final File folder;
    private Location spawn;
    private long time;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Map<Pos, CraftInventory> containers = new HashMap<>();
    private final Map<Long, CraftChunk> chunks = new LinkedHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<StructureType, List<Location>> structures = new HashMap<>();
    private final CraftWorldBorder border = new CraftWorldBorder(this);

    public CraftWorld(CraftServer server, String name, Environment environment, File folder) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
        this.folder = folder;
        this.spawn = new Location(this, 0, 64, 0);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public File getWorldFolder() { return folder; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    /**
     * The End gets 320 here, where the vanilla End, like the Nether, has a height limit of 256.
     */
    @Override public int getMaxHeight() { return environment == Environment.NETHER ? 256 : 320; }

    public synchronized Material getType(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), Material.AIR); }

    public synchronized void setType(int x, int y, int z, Material type) {
        Pos p = new Pos(x, y, z);
        if (type == null || type.isAir()) blocks.remove(p); else blocks.put(p, type);
        if (!CraftContainerState.isContainer(type)) containers.remove(p);
    }

    /** The live inventory of the container block at a position (created on first use). */
    public synchronized CraftInventory getContainerInventory(int x, int y, int z, Material type, CraftContainerState holder) {
        return containers.computeIfAbsent(new Pos(x, y, z), p -> CraftContainerState.newInventory(type, holder));
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override
    public synchronized int getHighestBlockYAt(int x, int z) {
        int best = getMinHeight() - 1;
        for (Map.Entry<Pos, Material> e : blocks.entrySet())
            if (e.getKey().x == x && e.getKey().z == z && e.getKey().y > best && !e.getValue().isAir()) best = e.getKey().y;
        return best;
    }

    @Override public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }

    @Override public synchronized Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new CraftChunk(this, x, z)); }
    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    @Override public synchronized Chunk[] getLoadedChunks() {
        // Lists only the chunks this world was asked for through getChunkAt or the load methods,
        // not the area around players and spawn that the server keeps loaded.
        return chunks.values().stream().filter(CraftChunk::isLoaded).toArray(Chunk[]::new);
    }

    @Override public void loadChunk(int x, int z) { getChunkAt(x, z).load(); }
    @Override public boolean loadChunk(int x, int z, boolean generate) { return getChunkAt(x, z).load(generate); }

    @Override public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location o = e.getLocation();
            // Compares each entity's location point with the box, where the server tests entity
            // bounding boxes against it, so large entities near the edge can be found there but
            // not here.
            if (Math.abs(o.getX() - l.getX()) <= x && Math.abs(o.getY() - l.getY()) <= y && Math.abs(o.getZ() - l.getZ()) <= z) out.add(e);
        }
        return out;
    }

    public void addEntity(Entity e) { if (!(e instanceof CraftPlayer) && !entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    @Override public Item dropItem(Location location, ItemStack item) {
        CraftItem e = new CraftItem(at(location), item);
        addEntity(e);
        return e;
    }

    /**
     * Here this is the same as dropItem, with no random offset, where the server scatters the item
     * slightly around the location.
     */
    @Override public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    private Location at(Location l) { Location c = l.clone(); c.setWorld(this); return c; }

    @Override public Entity spawnEntity(Location location, EntityType type) {
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn a player");
        CraftEntity e = CraftEntity.create(type, at(location));
        addEntity(e);
        return e;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        for (EntityType t : EntityType.values()) {
            if (t == EntityType.PLAYER || t == EntityType.UNKNOWN) continue;
            CraftEntity e = CraftEntity.create(t, at(location));
            if (clazz.isInstance(e) && (e.getClass() != CraftEntity.class || clazz == Entity.class)) { addEntity(e); return clazz.cast(e); }
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
    }

    /**
     * Does nothing here, where the server sends the particles to players near the position.
     */
    @Override public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) { }
    @Override public WorldBorder getWorldBorder() { return border; }

    /** Host helper: places a structure that locateNearestStructure can find. */
    public synchronized void addStructure(StructureType type, Location location) { structures.computeIfAbsent(type, k -> new ArrayList<>()).add(at(location)); }

    @Override
    public synchronized Location locateNearestStructure(Location origin, StructureType type, int radius, boolean findUnexplored) {
        Location best = null;
        double limit = (double) radius * 16 * radius * 16 * 2;
        for (Location l : structures.getOrDefault(type, List.of())) {
            double dx = l.getX() - origin.getX(), dz = l.getZ() - origin.getZ(), d = dx * dx + dz * dz;
            if (d <= limit && (best == null || d < best.distanceSquared(origin))) best = l.clone();
        }
        return best;
    }

    public void tick() {
        time = (time + 1) % 24000;
        for (Entity e : entities) if (e instanceof CraftEntity ce) ce.tick();
    }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
