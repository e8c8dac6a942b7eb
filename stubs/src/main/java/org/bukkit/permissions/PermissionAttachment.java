// Stand-in for the Paper API type org.bukkit.permissions.PermissionAttachment: a plug-in's set of nodes on one permissible.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    /**
     * A null or disabled plug-in is taken without complaint, unlike Bukkit, which throws
     * IllegalArgumentException for either.
     */
    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() { return plugin; }
    public Permissible getPermissible() { return permissible; }
    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(java.util.Locale.ROOT), value);
        permissible.recalculatePermissions();
    }

    public boolean remove() {
        try { permissible.removeAttachment(this); return true; } catch (IllegalArgumentException e) { return false; }
    }
}
