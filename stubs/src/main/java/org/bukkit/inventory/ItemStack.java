// Stand-in for the Paper API type org.bukkit.inventory.ItemStack: type, amount and (copied) item meta.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.craftbukkit.inventory.CraftItemMeta;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type = Material.AIR;
    private int amount = 0;
    private CraftItemMeta meta;

    protected ItemStack() { }
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type == null ? Material.AIR : type; this.amount = amount; }

    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public static ItemStack empty() { return new ItemStack(); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type == null || type.isAir() || amount <= 0; }
    public int getMaxStackSize() { return CraftItemMeta.maxStackSize(type); }

    public ItemMeta getItemMeta() { return meta == null ? CraftItemMeta.forType(type) : meta.clone(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) { meta = null; return true; }
        if (!(itemMeta instanceof CraftItemMeta m) || type.isAir()) return false;
        meta = m.isEmpty() ? null : m.clone();
        return true;
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        CraftItemMeta m = meta == null ? (CraftItemMeta) CraftItemMeta.forType(type) : meta;
        if (m == null) return;
        m.addEnchant(ench, level, true);
        meta = m;
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && hasItemMeta() == stack.hasItemMeta() && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override public boolean equals(Object obj) {
        return obj instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override public ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            if (meta != null) s.meta = meta.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        // The version entry is always the fixed value 1 here, unlike Paper, which writes the
        // server's data version.
        result.put("v", 1);
        result.put("type", type.name());
        if (amount != 1) result.put("amount", amount);
        // Meta is stored as the plain map from its own serialize() call, whereas Paper puts the
        // ItemMeta object itself under "meta".
        if (hasItemMeta()) result.put("meta", meta.serialize());
        return result;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        ItemStack stack = new ItemStack(type == null ? Material.AIR : type, args.get("amount") instanceof Number n ? n.intValue() : 1);
        Object meta = args.get("meta");
        if (meta instanceof Map) stack.meta = CraftItemMeta.deserialize(stack.type, (Map<String, Object>) meta);
        else if (meta instanceof CraftItemMeta m) stack.meta = m.clone();
        return stack;
    }

    /**
     * These bytes are Java object serialization of the serialize() map, not Paper's NBT item
     * format, so they only round-trip through this stub's deserializeBytes.
     */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new LinkedHashMap<>(serialize()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return deserialize((Map<String, Object>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Invalid item bytes", e);
        }
    }
}
