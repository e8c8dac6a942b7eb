// Stand-in for the Paper API type org.bukkit.event.inventory.PrepareInventoryResultEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareInventoryResultEvent extends InventoryEvent {
    private ItemStack result;
    public PrepareInventoryResultEvent(InventoryView inventory, ItemStack result) { super(inventory); this.result = result; }
    public void setResult(ItemStack result) { this.result = result; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
