// Stand-in for the Paper API type org.bukkit.command.CommandSender: only the members OmniPanel calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);
    Server getServer();
    String getName();
}
