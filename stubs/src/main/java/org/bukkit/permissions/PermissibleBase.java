// Stand-in for the Paper API type org.bukkit.permissions.PermissibleBase: op flag, attachments and plugin.yml defaults.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.Plugin;

public class PermissibleBase implements Permissible {
    private final ServerOperator opable;
    private final Permissible parent;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        this.parent = opable instanceof Permissible p ? p : this;
        recalculatePermissions();
    }

    @Override public boolean isOp() { return opable != null && opable.isOp(); }

    @Override
    public synchronized boolean hasPermission(String inName) {
        // A null name fails here with a NullPointerException, where Bukkit throws
        // IllegalArgumentException.
        String name = inName.toLowerCase(Locale.ROOT);
        Boolean set = permissions.get(name);
        if (set != null) return set;
        String def = Bukkit.getServer() instanceof CraftServer cs ? cs.getPermissionDefault(name) : null;
        if (def == null) return isOp();
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "not op", "!op", "not_op", "isnotop", "!operator", "notoperator" -> !isOp();
            default -> isOp();
        };
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment result = addAttachment(plugin);
        result.setPermission(name, value);
        return result;
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalArgumentException("Plugin " + plugin.getName() + " is disabled");
        PermissionAttachment result = new PermissionAttachment(plugin, parent);
        attachments.add(result);
        recalculatePermissions();
        return result;
    }

    @Override
    public synchronized void removeAttachment(PermissionAttachment attachment) {
        if (attachment == null) throw new IllegalArgumentException("Attachment cannot be null");
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + parent);
        recalculatePermissions();
    }

    @Override
    public synchronized void recalculatePermissions() {
        // Only attachment nodes end up in the map here. Bukkit's recalculation also adds the
        // server's default permissions for the current op state and expands each node's child
        // permissions, which this stub does not.
        permissions.clear();
        for (PermissionAttachment a : attachments) permissions.putAll(a.getPermissions());
    }

    /** Host helper: an explicit node (the console's `perm` line), kept in an attachment without a plug-in. */
    public synchronized void setHostPermission(String name, boolean value) {
        PermissionAttachment host = attachments.isEmpty() || attachments.get(0).getPlugin() != null ? null : attachments.get(0);
        if (host == null) { host = new PermissionAttachment(null, parent); attachments.add(0, host); }
        host.setPermission(name, value);
    }
}
