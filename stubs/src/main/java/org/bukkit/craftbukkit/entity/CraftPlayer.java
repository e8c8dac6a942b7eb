// Stand-in server implementation of org.bukkit.entity.Player: prints what the player sees, keeps permissions, stats, flight, experience.
package org.bukkit.craftbukkit.entity;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class CraftPlayer extends CraftHumanEntity implements Player {
    private io.papermc.paper.dialog.Dialog dialog;
    private final CraftServer server;
    private final String name;
    private final InetSocketAddress address;
    private String displayName, listName, listHeader, listFooter;
    private int idleTicks;
    private boolean online, sneaking, sprinting, allowFlight, flying;
    private float flySpeed = 0.1F;
    private float exp;
    private int level, totalExperience;
    private long firstPlayed, lastPlayed;
    private final Set<UUID> hidden = new HashSet<>();
    private final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    private Scoreboard scoreboard;

    public CraftPlayer(CraftServer server, String name, UUID uuid, InetSocketAddress address, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    /** Server internals bridge; here the player itself. */
    public CraftPlayer getHandle() { return this; }

    /** Host helper: prints one line this player sees (colour codes stripped). */
    public void print(String prefix, String message) {
        if (message == null) return;
        String[] lines = ChatColor.stripColor(message).split("\n", -1);
        for (int i = 0; i < lines.length; i++) server.print("[" + name + "] " + (i == 0 ? prefix : "") + lines[i]);
    }

    public void setOnline(boolean online) {
        this.online = online;
        if (online) { lastPlayed = System.currentTimeMillis(); if (firstPlayed == 0) firstPlayed = lastPlayed; idleTicks = 0; }
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { print("", message); }
    @Override public void sendMessage(Component message) { print("", CraftServer.legacy(message)); }
    @Override public void sendActionBar(Component message) { print("actionbar: ", CraftServer.legacy(message)); }
    @Override public void sendActionBar(String message) { print("actionbar: ", message); }

    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Fade-in, stay and fade-out are ignored here: the title is printed once, while Bukkit
        // keeps it on screen for those times.
        print("title: ", title == null ? "" : title);
        if (subtitle != null && !subtitle.isEmpty()) print("subtitle: ", subtitle);
    }

    /**
     * Does nothing in this stub, while Bukkit clears the title and subtitle shown on the client.
     */
    @Override public void resetTitle() { }
    @Override public String getDisplayName() { return displayName == null ? name : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public String getPlayerListName() { return listName == null ? name : listName; }
    @Override public void setPlayerListName(String name) { listName = name; }
    @Override public void setPlayerListHeaderFooter(String header, String footer) { listHeader = header; listFooter = footer; }
    @Override public String getPlayerListHeader() { return listHeader; }
    @Override public InetSocketAddress getAddress() { return online ? address : null; }
    public InetSocketAddress getAddressUnchecked() { return address; }

    @Override
    public void kickPlayer(String message) {
        if (!online) return;
        server.kick(this, message == null ? "" : message);
    }

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /**
     * Location, volume and pitch are ignored, and the sound name is only printed rather than
     * played at that place as Bukkit does.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { print("sound: ", sound.name()); }
    @Override public void playSound(Location location, String sound, float volume, float pitch) { print("sound: ", sound); }
    /** Idle time: the ticks since joining or the last resetIdleDuration() (the host plays no movement that resets it). */
    @Override public Duration getIdleDuration() { return Duration.ofMillis(idleTicks * 50L); }
    @Override public void resetIdleDuration() { idleTicks = 0; }
    @Override public void tick() { super.tick(); idleTicks++; }
    /**
     * Empty here, while Bukkit sends the particles to the client.
     */
    @Override public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) { }
    /**
     * Empty here, while Bukkit resends the inventory contents to the client.
     */
    @Override public void updateInventory() { }
    @Override public void updateCommands() { server.sendCommandList(this); }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }

    @Override public void giveExp(int amount) {
        totalExperience += amount;
        exp += (float) amount / expToLevel();
        while (exp >= 1) { exp = (exp - 1) * expToLevel(); level++; exp /= expToLevel(); }
    }

    private int expToLevel() { return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2; }
    @Override public void setTotalExperience(int exp) { totalExperience = exp; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean flight) {
        if (flying && !flight) flying = false;
        allowFlight = flight;
    }

    @Override public boolean isFlying() { return flying; }
    @Override public float getFlySpeed() { return flySpeed; }

    @Override public void setFlySpeed(float value) {
        if (value < -1F || value > 1F) throw new IllegalArgumentException(value + " is too high");
        flySpeed = value;
    }

    @Override public void setFlying(boolean value) {
        if (!allowFlight && value) throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        flying = value;
    }

    /**
     * The plugin argument is ignored and one shared set of UUIDs is kept. So showPlayer from any
     * plugin reveals a player that several plugins hid, unlike Bukkit, which keeps that player
     * hidden until every hiding plugin shows them again.
     */
    @Override public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }
    @Override public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }
    /**
     * A fixed 0 here, instead of the measured connection latency Bukkit reports.
     */
    @Override public int getPing() { return 0; }
    @Override public Scoreboard getScoreboard() { return scoreboard != null ? scoreboard : server.getScoreboardManager().getMainScoreboard(); }
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    @Override public void showDialog(io.papermc.paper.dialog.Dialog dialog) { this.dialog = dialog; print("", "dialog shown"); }

    /** Host helper: the dialog on screen, which closes as it is answered (null if none). */
    public io.papermc.paper.dialog.Dialog takeDialog() { io.papermc.paper.dialog.Dialog d = dialog; dialog = null; return d; }

    @Override public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override public void sendMessage(BaseComponent... components) { CraftPlayer.this.sendMessage(TextComponent.toLegacyText(components)); }
        };
    }

    // OfflinePlayer
    @Override public boolean isOnline() { return online; }
    @Override public boolean isBanned() { return server.isNameBanned(name); }
    @Override public boolean hasPlayedBefore() { return firstPlayed != 0; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public int getStatistic(Statistic statistic) { return stats.getOrDefault(statistic, 0); }
    public void incrementStatistic(Statistic statistic, int amount) { stats.merge(statistic, amount, Integer::sum); }
    @Override public boolean isOp() { return server.isOp(uuid); }

    /** Host helper: an explicit permission node set from the console. */
    public void setPermission(String node, boolean value) { perm().setHostPermission(node, value); }

    @Override
    public boolean teleport(Location to) {
        if (to == null || dead) return false;
        if (!online) { moveTo(to); return true; }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        moveTo(event.getTo());
        return true;
    }

    @Override
    protected void opened(InventoryView view) {
        StringBuilder sb = new StringBuilder("opened \"").append(ChatColor.stripColor(view.getTitle())).append("\" (").append(view.getTopInventory().getSize()).append("):");
        List<String> slots = new ArrayList<>();
        ItemStack[] contents = view.getTopInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack s = contents[i];
            if (s == null || s.isEmpty()) continue;
            String n = s.hasItemMeta() && s.getItemMeta().hasDisplayName() ? " \"" + ChatColor.stripColor(s.getItemMeta().getDisplayName()) + "\"" : "";
            slots.add(i + "=" + s.getType().name() + n);
        }
        if (!slots.isEmpty()) sb.append(' ').append(String.join("; ", slots));
        server.print("[" + name + "] " + sb);
    }

    @Override
    protected void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : inventory.getContents()) if (s != null) drops.add(s);
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, Math.min(100, level * 7), name + " died");
        Bukkit.getPluginManager().callEvent(event);
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) server.broadcastMessage(event.getDeathMessage());
        if (!event.getKeepInventory()) inventory.clear();
        if (!event.getKeepLevel()) { level = 0; exp = 0; totalExperience = 0; }
        incrementStatistic(Statistic.DEATHS, 1);
        closeInventory();
        Location spawn = getWorld() == null ? server.getWorlds().get(0).getSpawnLocation() : getWorld().getSpawnLocation();
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, spawn, false);
        Bukkit.getPluginManager().callEvent(respawn);
        health = getMaxHealth();
        foodLevel = 20;
        fireTicks = 0;
        effects.clear();
        moveTo(respawn.getRespawnLocation());
    }

    @Override public void remove() { }
    @Override public boolean equals(Object o) { return o instanceof org.bukkit.OfflinePlayer p && uuid.equals(p.getUniqueId()); }
    @Override public int hashCode() { return uuid.hashCode(); }

    @Override public void showTitle(net.kyori.adventure.title.Title title) {
        print("title: ", CraftServer.legacy(title.title()));
        String sub = CraftServer.legacy(title.subtitle());
        if (!sub.isEmpty()) print("subtitle: ", sub);
    }
    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
