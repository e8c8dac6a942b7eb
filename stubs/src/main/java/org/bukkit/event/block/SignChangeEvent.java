// Stand-in for the Paper API type org.bukkit.event.block.SignChangeEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final String[] lines;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public SignChangeEvent(Block theBlock, Player thePlayer, String[] theLines) { super(theBlock); this.player = thePlayer; this.lines = theLines; }
    public Player getPlayer() { return player; }
    /**
     * Paper's getLine and setLine are absent from this stub.
     */
    public String[] getLines() { return lines; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
