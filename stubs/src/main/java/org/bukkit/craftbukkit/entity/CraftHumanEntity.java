// Stand-in server implementation of org.bukkit.entity.HumanEntity: inventories, open view (with open/close events), food and game mode.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftHumanEntity extends CraftLivingEntity implements HumanEntity {
    protected final CraftPlayerInventory inventory = new CraftPlayerInventory(this);
    protected final CraftInventory enderChest = new CraftInventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
    protected final CraftInventory craftingGrid = new CraftInventory(this, InventoryType.CRAFTING, 5, "Crafting");
    protected InventoryView openView;
    protected ItemStack cursor;
    protected GameMode gameMode = GameMode.SURVIVAL;
    protected int foodLevel = 20;
    protected float saturation = 5, exhaustion;

    public CraftHumanEntity(EntityType type, Location location) { super(type, location); }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }

    @Override public InventoryView getOpenInventory() {
        // With nothing open, each call builds a new crafting view, so two calls never return the
        // same object.
        return openView != null ? openView : new CraftInventoryView(this, craftingGrid, inventory, "Crafting");
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        if (openView != null) closeInventory();
        String title = inv instanceof CraftInventory ci ? ci.getTitle() : inv.getType().getDefaultTitle();
        CraftInventoryView view = new CraftInventoryView(this, inv, inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        if (inv instanceof CraftInventory ci) ci.addViewer(this);
        opened(view);
        return view;
    }

    /** Called once a view is open (the player prints it). */
    protected void opened(InventoryView view) { }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (view.getTopInventory() instanceof CraftInventory ci) ci.removeViewer(this);
        // A close listener may already have opened another view, and this check keeps that new
        // view from being cleared.
        if (openView == view) openView = null;
    }

    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR, 0) : cursor; }
    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * The mode is set directly, and no game mode change event is fired here.
     */
    @Override public void setGameMode(GameMode mode) { if (mode == null) throw new IllegalArgumentException("Mode cannot be null"); gameMode = mode; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { foodLevel = value; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = Math.min(value, foodLevel); }
    @Override public void setExhaustion(float value) { exhaustion = value; }
}
