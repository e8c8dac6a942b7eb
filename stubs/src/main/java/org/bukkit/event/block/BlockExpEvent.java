// Stand-in for the Paper API type org.bukkit.event.block.BlockExpEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockExpEvent extends BlockEvent {
    /**
     * Paper's getExpToDrop and setExpToDrop are absent here.
     */
    private int exp;
    public BlockExpEvent(Block block, int exp) { super(block); this.exp = exp; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
