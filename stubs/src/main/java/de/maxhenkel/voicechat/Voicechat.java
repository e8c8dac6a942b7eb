// Stand-in for the Simple Voice Chat plug-in (name "voicechat"; the host starts it with --with voicechat): registers the
// BukkitVoicechatService, hands its server API to the plug-ins that register, keeps the groups and each online player's
// group, and fires the group events.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.RemoveGroupEvent;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class Voicechat extends JavaPlugin {
    @Override public void onEnable() {
        getServer().getServicesManager().register(BukkitVoicechatService.class, new ServerApi(), this, ServicePriority.Normal);
    }

    /** The Bukkit service, the server API handed to initialize, and the event registration handed to registerEvents. */
    public static final class ServerApi implements BukkitVoicechatService, VoicechatServerApi, EventRegistration {
        private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
        private final Map<UUID, Group> groupOf = new ConcurrentHashMap<>();
        private final Set<Group> groups = ConcurrentHashMap.newKeySet();

        @Override public void registerPlugin(VoicechatPlugin plugin) { plugin.initialize(this); plugin.registerEvents(this); }

        @Override public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
            listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(e -> onEvent.accept(eventClass.cast(e)));
        }

        /** A connection for an online player; null for anyone else. */
        @Override public VoicechatConnection getConnectionOf(UUID playerUuid) { return Bukkit.getPlayer(playerUuid) == null ? null : new Connection(playerUuid); }

        @Override public Group.Builder groupBuilder() { return new Builder(); }

        private void fire(Class<?> type, Group group, VoicechatConnection connection) {
            for (Consumer<Object> listener : listeners.getOrDefault(type, List.of())) listener.accept(new Fired(group, connection));
        }

        public final class Connection implements VoicechatConnection {
            private final UUID player;

            Connection(UUID player) { this.player = player; }

            @Override public Group getGroup() { return groupOf.get(player); }

            /** Leaves the old group (removed once empty unless persistent); a group is created when its first member joins. */
            @Override public void setGroup(Group group) {
                Group old = group == null ? groupOf.remove(player) : groupOf.put(player, group);
                if (Objects.equals(old, group)) return;
                if (old != null) {
                    fire(LeaveGroupEvent.class, old, this);
                    if (!((GroupImpl) old).persistent() && !groupOf.containsValue(old) && groups.remove(old)) fire(RemoveGroupEvent.class, old, this);
                }
                if (group != null) {
                    if (groups.add(group)) fire(CreateGroupEvent.class, group, this);
                    fire(JoinGroupEvent.class, group, this);
                }
            }
        }

        public final class Builder implements Group.Builder {
            private String name = "";
            private boolean persistent;

            @Override public Builder setName(String name) { this.name = name; return this; }
            @Override public Builder setPersistent(boolean persistent) { this.persistent = persistent; return this; }

            /** A persistent group exists at once; another one when its first member joins. */
            @Override public Group build() {
                GroupImpl group = new GroupImpl(name, UUID.randomUUID(), persistent);
                if (persistent && groups.add(group)) fire(CreateGroupEvent.class, group, null);
                return group;
            }
        }
    }

    public record GroupImpl(String name, UUID id, boolean persistent) implements Group {
        @Override public String getName() { return name; }
        @Override public UUID getId() { return id; }
    }

    /** One group event, delivered to the listeners of the type it was fired as. */
    public record Fired(Group group, VoicechatConnection connection) implements CreateGroupEvent, JoinGroupEvent, LeaveGroupEvent, RemoveGroupEvent {
        @Override public Group getGroup() { return group; }
        @Override public VoicechatConnection getConnection() { return connection; }
    }
}
