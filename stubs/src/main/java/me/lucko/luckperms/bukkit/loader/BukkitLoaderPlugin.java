// Stand-in for the LuckPerms plug-in (name "LuckPerms"): keeps each user's parent groups, serves the API and the console
// command "lp user NAME parent add|set|remove|addtemp GROUP". The primary group is the parent added last ("default" with
// none); temporary parents do not expire here. Other lp commands are answered as not handled.
package me.lucko.luckperms.bukkit.loader;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitLoaderPlugin extends JavaPlugin implements LuckPerms, UserManager {
    private final Map<UUID, StandInUser> users = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(LuckPerms.class, this, this, ServicePriority.Normal);
        try {
            // As the real plug-in does: the provider's register method is not public.
            var register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        getServer().getCommandMap().register("luckperms", new Command("lp") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                lp(sender, args);
                return true;
            }
        });
    }

    @Override
    public void onDisable() {
        try {
            var unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
            unregister.setAccessible(true);
            unregister.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void lp(CommandSender sender, String[] args) {
        if (args.length < 5 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("parent")) {
            sender.sendMessage("[LP] Not handled by the stand-in: lp " + String.join(" ", args));
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        StandInUser user = (StandInUser) getUser(target.getUniqueId());
        String group = args[4].toLowerCase(Locale.ROOT);
        switch (args[3].toLowerCase(Locale.ROOT)) {
            case "set" -> user.parents.clear();
            case "add", "addtemp" -> user.parents.remove(group);
            case "remove" -> {
                user.parents.remove(group);
                group = null;
            }
            default -> {
                sender.sendMessage("[LP] Unknown parent action: " + args[3]);
                return;
            }
        }
        if (group != null) user.parents.add(group);
        sender.sendMessage("[LP] " + target.getName() + " now inherits " + user.parents + "; primary group " + user.getPrimaryGroup() + ".");
    }

    @Override public UserManager getUserManager() { return this; }
    /**
     * The future is already completed; LuckPerms loads a user from storage in the background.
     */
    @Override public CompletableFuture<User> loadUser(UUID uniqueId) { return CompletableFuture.completedFuture(getUser(uniqueId)); }
    /**
     * Any UUID gets a user here, created empty on first request; in LuckPerms, getUser returns
     * null for a user that is not loaded.
     */
    @Override public User getUser(UUID uniqueId) { return users.computeIfAbsent(uniqueId, StandInUser::new); }

    /** A user: the parent groups in the order they were added. */
    public static final class StandInUser implements User {
        private final UUID id;
        private final Set<String> parents = new LinkedHashSet<>();

        StandInUser(UUID id) { this.id = id; }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getUsername() { return Bukkit.getOfflinePlayer(id).getName(); }

        @Override
        public String getPrimaryGroup() {
            String primary = "default";
            for (String group : parents) primary = group;
            return primary;
        }
    }
}
