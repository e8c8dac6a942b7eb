// Stand-in for the Paper API type org.bukkit.event.player.AsyncPlayerChatEvent: message, format ("<%1$s> %2$s") and recipients.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    /**
     * Paper's setMessage and setFormat are absent, so both keep their initial values here.
     */
    private String message;
    private String format = "<%1$s> %2$s";
    private final Set<Player> recipients;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) { super(who, async); this.message = message; this.recipients = players; }
    public String getMessage() { return message; }
    public String getFormat() { return format; }
    public Set<Player> getRecipients() { return recipients; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
