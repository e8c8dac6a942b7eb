// Stand-in for the Paper API type org.bukkit.event.player.PlayerCommandSendEvent: the command names sent to a player (removable).
package org.bukkit.event.player;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCommandSendEvent extends PlayerEvent {
    private final Collection<String> commands;
    public PlayerCommandSendEvent(Player player, Collection<String> commands) { super(player); this.commands = commands; }
    public Collection<String> getCommands() { return commands; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
