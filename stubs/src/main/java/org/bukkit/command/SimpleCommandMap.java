// Stand-in for the Paper API type org.bukkit.command.SimpleCommandMap: label -> command, with "prefix:label" forms.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    /**
     * Failed aliases stay in the command's alias list, whereas Bukkit removes them, and
     * command.register(this) is never called.
     */
    public SimpleCommandMap(Server server) { this.server = server; }

    @Override public boolean register(String fallbackPrefix, Command command) { return register(command.getName(), fallbackPrefix, command); }

    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        for (String alias : new ArrayList<>(command.getAliases())) register(alias.toLowerCase(Locale.ROOT), command, true, fallbackPrefix);
        if (!registered) command.setLabel(fallbackPrefix + ":" + label);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        Command existing = knownCommands.get(label);
        if (isAlias && existing != null) return false;
        if (existing != null && existing.getLabel().equals(label)) return false;
        if (!isAlias) command.setLabel(label);
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        // The -1 limit keeps trailing empty arguments ("kick a " gives ["a", ""]); Bukkit drops
        // them.
        String[] args = commandLine.split(" ", -1);
        if (args.length == 0) return false;
        String sentLabel = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(sentLabel);
        if (target == null) return false;
        try {
            target.execute(sender, sentLabel, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    @Override public Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space == -1) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, Command> e : knownCommands.entrySet())
                if (e.getKey().startsWith(cmdLine.toLowerCase(Locale.ROOT)) && e.getValue().testPermissionSilent(sender)) out.add("/" + e.getKey());
            out.sort(String.CASE_INSENSITIVE_ORDER);
            return out;
        }
        Command target = getCommand(cmdLine.substring(0, space));
        if (target == null || !target.testPermissionSilent(sender)) return null;
        String[] args = cmdLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, cmdLine.substring(0, space), args);
    }

    @Override public Map<String, Command> getKnownCommands() { return knownCommands; }
    public Server getServer() { return server; }
}
