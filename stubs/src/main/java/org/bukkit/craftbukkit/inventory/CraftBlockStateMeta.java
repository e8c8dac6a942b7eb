// Stand-in server implementation of org.bukkit.inventory.meta.BlockStateMeta: a container item keeps its block state (and inventory).
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.craftbukkit.block.CraftContainerState;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

public class CraftBlockStateMeta extends CraftItemMeta implements BlockStateMeta {
    private final Material type;
    private ItemStack[] contents;

    public CraftBlockStateMeta(Material type) { this.type = type; }

    @Override
    public BlockState getBlockState() {
        CraftContainerState state = new CraftContainerState(null, type);
        if (contents != null) state.getSnapshotInventory().setContents(copy(contents));
        return state;
    }

    @Override
    public void setBlockState(BlockState blockState) {
        // A null state just clears the stored contents in this stub, while Bukkit rejects a null
        // block state.
        contents = blockState instanceof Container c ? copy(c.getSnapshotInventory().getContents()) : null;
    }

    private static ItemStack[] copy(ItemStack[] in) {
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[i] == null ? null : in[i].clone();
        return out;
    }

    @Override public boolean isEmpty() { return super.isEmpty() && contents == null; }

    @Override public CraftBlockStateMeta clone() {
        CraftBlockStateMeta m = (CraftBlockStateMeta) super.clone();
        if (contents != null) m.contents = copy(contents);
        return m;
    }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> m = super.serialize();
        if (contents != null) {
            List<Object> items = new ArrayList<>();
            for (ItemStack s : contents) items.add(s == null || s.isEmpty() ? null : new java.util.LinkedHashMap<>(s.serialize()));
            m.put("contents", items);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    @Override protected void deserializeExtra(Map<String, Object> map) {
        if (map.get("contents") instanceof List<?> l) {
            contents = new ItemStack[l.size()];
            for (int i = 0; i < l.size(); i++) if (l.get(i) instanceof Map) contents[i] = ItemStack.deserialize((Map<String, Object>) l.get(i));
        }
    }

    @Override public boolean equals(Object o) { return super.equals(o) && java.util.Arrays.equals(contents, ((CraftBlockStateMeta) o).contents); }
    @Override public int hashCode() { return super.hashCode() * 31 + java.util.Arrays.hashCode(contents); }
}
