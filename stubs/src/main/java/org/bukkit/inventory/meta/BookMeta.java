// Stand-in for the Paper API type org.bukkit.inventory.meta.BookMeta (type only; OmniPanel names it through PlayerEditBookEvent).
package org.bukkit.inventory.meta;

public interface BookMeta extends ItemMeta {
    BookMeta clone();
}
