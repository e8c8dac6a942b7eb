// Stand-in for the Paper API type org.bukkit.inventory.meta.ItemMeta: only the members OmniPanel calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<Component> lore();
    void lore(List<? extends Component> lore);
    List<String> getLore();
    void setLore(List<String> lore);
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... itemFlags);
    void setUnbreakable(boolean unbreakable);
    ItemMeta clone();
    Spigot spigot();

    /** Spigot extras. */
    class Spigot {
        public void setUnbreakable(boolean unbreakable) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
