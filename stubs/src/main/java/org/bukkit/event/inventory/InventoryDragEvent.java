// Stand-in for the Paper API type org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final DragType type;
    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots;
    private final ItemStack oldCursor;
    private ItemStack newCursor;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.addedItems = slots;
        // Unlike Paper, getInventorySlots and getNewItems are absent, so the converted slots and
        // added items are built but not exposed.
        Set<Integer> converted = new HashSet<>();
        for (Integer raw : slots.keySet()) converted.add(what.convertSlot(raw));
        this.containerSlots = Collections.unmodifiableSet(converted);
    }

    public Set<Integer> getRawSlots() { return addedItems.keySet(); }
    public ItemStack getCursor() { return newCursor; }
    public ItemStack getOldCursor() { return oldCursor == null ? null : oldCursor.clone(); }
    public DragType getType() { return type; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
