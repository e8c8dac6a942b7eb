// Stand-in for the Paper API type org.bukkit.event.block.BlockExplodeEvent.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    /**
     * Unlike Paper, yield has no getYield or setYield in this stub.
     */
    private float yield;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public BlockExplodeEvent(Block what, List<Block> blocks, float yield) { super(what); this.blocks = blocks; this.yield = yield; }
    public List<Block> blockList() { return blocks; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
