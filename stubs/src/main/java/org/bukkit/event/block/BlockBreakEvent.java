// Stand-in for the Paper API type org.bukkit.event.block.BlockBreakEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent extends BlockExpEvent implements Cancellable {
    private final Player player;
    /**
     * Unlike Paper, this stub has no setDropItems; dropItems stays true.
     */
    private boolean dropItems = true;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public BlockBreakEvent(Block theBlock, Player player) { super(theBlock, 0); this.player = player; }
    public Player getPlayer() { return player; }
}
