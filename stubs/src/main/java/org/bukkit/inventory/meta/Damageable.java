// Stand-in for the Paper API type org.bukkit.inventory.meta.Damageable: the wear of a tool or armour piece.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();
    int getDamage();
    void setDamage(int damage);
}
