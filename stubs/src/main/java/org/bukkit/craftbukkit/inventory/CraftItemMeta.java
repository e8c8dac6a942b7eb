// Stand-in server implementation of org.bukkit.inventory.meta.ItemMeta: name, lore, enchants, flags, unbreakable, damage, persistent data.
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class CraftItemMeta implements ItemMeta, Damageable {
    protected String displayName;
    protected List<String> lore;
    protected Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    protected EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    protected boolean unbreakable;
    protected int damage;
    protected CraftPersistentDataContainer pdc = new CraftPersistentDataContainer();

    /** The meta a fresh stack of this type gets (null for air). */
    public static ItemMeta forType(Material type) {
        if (type == null || type.isAir()) return null;
        String n = type.name();
        if (n.endsWith("_HEAD") || n.endsWith("_SKULL")) return new CraftSkullMeta();
        if (n.endsWith("SHULKER_BOX") || n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.equals("BARREL")
                || n.equals("HOPPER") || n.equals("DROPPER") || n.equals("DISPENSER") || n.equals("FURNACE")) return new CraftBlockStateMeta(type);
        // Every other material gets plain meta in this stub, while Bukkit has dedicated meta types
        // for potions, books, leather armour, banners, fireworks and more.
        return new CraftItemMeta();
    }

    public static int maxStackSize(Material type) {
        if (type == null || type.isAir()) return 64;
        String n = type.name();
        // Stack limits are inferred here from patterns in the material name, while the server
        // reads them from each item's own data.
        if (n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")
                || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")
                || n.endsWith("SHULKER_BOX") || n.endsWith("_BUCKET") || n.endsWith("_BOAT") || n.endsWith("_BED")
                || n.matches("BOW|CROSSBOW|TRIDENT|SHIELD|ELYTRA|FISHING_ROD|SHEARS|FLINT_AND_STEEL|TOTEM_OF_UNDYING|SADDLE|WRITABLE_BOOK|MACE|SPYGLASS|MUSIC_DISC_.*"))
            return 1;
        if (n.matches("ENDER_PEARL|SNOWBALL|EGG|SIGN|OAK_SIGN|.*_BANNER|HONEY_BOTTLE|ARMOR_STAND|WRITTEN_BOOK")) return 16;
        return 64;
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName == null ? null : LegacyComponentSerializer.legacySection().deserialize(displayName); }
    @Override public void displayName(Component name) { displayName = name == null ? null : LegacyComponentSerializer.legacySection().serialize(name); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() {
        if (lore == null) return null;
        List<Component> out = new ArrayList<>();
        for (String l : lore) out.add(LegacyComponentSerializer.legacySection().deserialize(l));
        return out;
    }

    @Override public void lore(List<? extends Component> lines) {
        if (lines == null) { lore = null; return; }
        lore = new ArrayList<>();
        for (Component c : lines) lore.add(c == null ? "" : LegacyComponentSerializer.legacySection().serialize(c));
    }

    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored and any level is stored. Bukkit, when the flag is
        // false, refuses a level outside the enchantment's start-to-max range and returns false.
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override public void addItemFlags(ItemFlag... itemFlags) { for (ItemFlag f : itemFlags) flags.add(f); }
    @Override public boolean hasDamage() { return damage > 0; }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = Math.max(0, damage); }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override public void setUnbreakable(boolean value) { unbreakable = value; }
        };
    }

    public boolean isEmpty() {
        return displayName == null && !hasLore() && enchants.isEmpty() && flags.isEmpty() && !unbreakable && damage == 0 && pdc.isEmpty();
    }

    @Override
    public CraftItemMeta clone() {
        try {
            CraftItemMeta m = (CraftItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.flags = EnumSet.copyOf(flags);
            m.pdc = pdc.copy();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** Map form (plain Java types, so it also goes through Java serialization and YAML). */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (displayName != null) m.put("display-name", displayName);
        if (hasLore()) m.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getName(), v));
            m.put("enchants", e);
        }
        if (!flags.isEmpty()) { List<String> f = new ArrayList<>(); flags.forEach(x -> f.add(x.name())); m.put("ItemFlags", f); }
        if (unbreakable) m.put("Unbreakable", true);
        if (damage > 0) m.put("Damage", damage);
        if (!pdc.isEmpty()) m.put("PublicBukkitValues", pdc.serialize());
        return m;
    }

    @SuppressWarnings("unchecked")
    public static CraftItemMeta deserialize(Material type, Map<String, Object> map) {
        ItemMeta base = forType(type);
        if (!(base instanceof CraftItemMeta m)) return null;
        if (map.get("display-name") != null) m.displayName = String.valueOf(map.get("display-name"));
        if (map.get("lore") instanceof List<?> l) { m.lore = new ArrayList<>(); for (Object o : l) m.lore.add(String.valueOf(o)); }
        if (map.get("enchants") instanceof Map<?, ?> e) e.forEach((k, v) -> {
            Enchantment ench = Enchantment.getByName(String.valueOf(k));
            if (ench != null) m.enchants.put(ench, ((Number) v).intValue());
        });
        if (map.get("ItemFlags") instanceof List<?> f) for (Object o : f) try { m.flags.add(ItemFlag.valueOf(String.valueOf(o))); } catch (IllegalArgumentException ignored) { }
        m.unbreakable = Boolean.TRUE.equals(map.get("Unbreakable"));
        if (map.get("Damage") instanceof Number d) m.damage = d.intValue();
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> p) m.pdc = CraftPersistentDataContainer.deserialize((Map<String, Object>) p);
        m.deserializeExtra(map);
        return m;
    }

    protected void deserializeExtra(Map<String, Object> map) { }

    @Override public boolean equals(Object o) {
        return o instanceof CraftItemMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags) && unbreakable == m.unbreakable && damage == m.damage && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, unbreakable, damage, pdc); }
    @Override public String toString() { return getClass().getSimpleName() + serialize(); }
}
