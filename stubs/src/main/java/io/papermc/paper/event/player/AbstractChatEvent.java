// Stand-in for the Paper API type io.papermc.paper.event.player.AbstractChatEvent: the message and who sees it.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    /**
     * Viewers and the original message are stored but cannot be read here, unlike with Paper's
     * viewers() and originalMessage() accessors.
     */
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers; this.message = message; this.originalMessage = message;
    }
    public final void message(Component message) { this.message = message; }
    public final Component message() { return message; }
    /** Stand-in helper (the contract's name for getPlayer()). */
    public final Player player() { return getPlayer(); }
    @Override public final boolean isCancelled() { return cancelled; }
    @Override public final void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
