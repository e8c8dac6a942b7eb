// Stand-in for the Paper API type org.bukkit.event.entity.EntityExplodeEvent.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final Location location;
    private final List<Block> blocks;
    /**
     * Unlike Paper, yield has no getYield or setYield in this stub.
     */
    private float yield;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) { super(what); this.location = location; this.blocks = blocks; this.yield = yield; }
    public List<Block> blockList() { return blocks; }
    public Location getLocation() { return location; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
