// Stand-in server implementation of org.bukkit.command.ConsoleCommandSender: prints "[console] ..." lines, is op.
package org.bukkit.craftbukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class CraftConsoleCommandSender implements ConsoleCommandSender {
    private final CraftServer server;
    private final PermissibleBase perm = new PermissibleBase(this);

    public CraftConsoleCommandSender(CraftServer server) { this.server = server; }

    /**
     * Colour codes are stripped and each line is printed with the "[console] " prefix, so a
     * trailing newline yields an empty "[console] " line.
     */
    @Override public void sendMessage(String message) {
        if (message == null) return;
        for (String line : ChatColor.stripColor(message).split("\n", -1)) server.print("[console] " + line);
    }

    @Override public void sendMessage(Component message) { sendMessage(CraftServer.legacy(message)); }
    @Override public Server getServer() { return server; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String name) { return perm.hasPermission(name); }
    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return perm.addAttachment(plugin, name, value); }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return perm.addAttachment(plugin); }
    @Override public void removeAttachment(PermissionAttachment attachment) { perm.removeAttachment(attachment); }
    @Override public void recalculatePermissions() { perm.recalculatePermissions(); }
}
