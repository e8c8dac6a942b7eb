// Stand-in for the Paper API type org.bukkit.event.inventory.InventoryMoveItemEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory sourceInventory;
    private final Inventory destinationInventory;
    private ItemStack itemStack;
    private final boolean didSourceInitiate;
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory, boolean didSourceInitiate) {
        this.sourceInventory = sourceInventory; this.itemStack = itemStack;
        this.destinationInventory = destinationInventory; this.didSourceInitiate = didSourceInitiate;
    }
    public Inventory getSource() { return sourceInventory; }
    public ItemStack getItem() { return itemStack.clone(); }
    /**
     * Unlike Paper, which rejects null with an IllegalArgumentException, a null here fails with a
     * NullPointerException from clone.
     */
    public void setItem(ItemStack itemStack) { this.itemStack = itemStack.clone(); }
    public Inventory getDestination() { return destinationInventory; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
