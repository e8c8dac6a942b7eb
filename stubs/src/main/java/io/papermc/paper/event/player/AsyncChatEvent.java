// Stand-in for the Paper API type io.papermc.paper.event.player.AsyncChatEvent (constructor simplified: no renderer or signed message).
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class AsyncChatEvent extends AbstractChatEvent {
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) { super(async, player, viewers, message); }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
