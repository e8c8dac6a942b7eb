// Stand-in for the Paper API type org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;
    private int newExp;
    private int newLevel;
    private int newTotalExp;
    private boolean keepLevel;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) { this(player, drops, droppedExp, 0, deathMessage); }
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, int newExp, String deathMessage) { this(player, drops, droppedExp, newExp, 0, 0, deathMessage); }
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, int newExp, int newTotalExp, int newLevel, String deathMessage) {
        super(player, drops, droppedExp);
        this.newExp = newExp; this.newTotalExp = newTotalExp; this.newLevel = newLevel; this.deathMessage = deathMessage;
    }
    @Override public Player getEntity() { return (Player) entity; }
    public void setDeathMessage(String deathMessage) { this.deathMessage = deathMessage; }
    public String getDeathMessage() { return deathMessage; }
    public int getNewExp() { return newExp; }
    public void setNewExp(int exp) { newExp = exp; }
    public int getNewLevel() { return newLevel; }
    public void setNewLevel(int level) { newLevel = level; }
    public int getNewTotalExp() { return newTotalExp; }
    public void setNewTotalExp(int totalExp) { newTotalExp = totalExp; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keepLevel) { this.keepLevel = keepLevel; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keepInventory) { this.keepInventory = keepInventory; }
}
