// Stand-in for the Paper API type org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final ClickType click;
    private final InventoryAction action;
    private final Inventory clickedInventory;
    private SlotType slotType;
    private int whichSlot;
    private final int rawSlot;
    /**
     * Paper's setCurrentItem is absent here, so an OUTSIDE click always reports a null current
     * item.
     */
    private ItemStack current;
    private int hotbarKey = -1;

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        if (slot < 0) clickedInventory = null;
        else if (view.getTopInventory() != null && slot < view.getTopInventory().getSize()) clickedInventory = view.getTopInventory();
        else clickedInventory = view.getBottomInventory();
        this.whichSlot = view.convertSlot(slot);
        this.click = click;
        this.action = action;
    }
    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        this(view, type, slot, click, action);
        this.hotbarKey = key;
    }

    public Inventory getClickedInventory() { return clickedInventory; }
    public ItemStack getCursor() { return getView().getCursor(); }
    public ItemStack getCurrentItem() { return slotType == SlotType.OUTSIDE ? current : getView().getItem(rawSlot); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public int getSlot() { return whichSlot; }
    public int getRawSlot() { return rawSlot; }
    public int getHotbarButton() { return hotbarKey; }
    public InventoryAction getAction() { return action; }
    public ClickType getClick() { return click; }
    private static final HandlerList handlers = new HandlerList();
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
