/*
 * Routes a fixed set of chat commands and their tab completion for the plugin, after normalizing
 * the command name. Each call first checks that the route belongs to this plugin, then offers it
 * to CommandStabilityRuntime and Core159Support, then falls through a chain of name checks. Most
 * branches check permissions and then call plugin methods by name through reflection (invoke,
 * findCompatible, compatible, wrap), so a renamed or changed plugin method fails only at runtime.
 * Any exception or linkage error in a branch is logged and turned into a rate-limited notice for
 * the sender through reportCommandFailure.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer; onCommand and onTabComplete share the same name
 * normalization and ownership check, so both accept exactly the same routes.
 */
final class PanelCommand implements CommandExecutor, org.bukkit.command.TabCompleter {
    /**
     * Whitelist of normalized names (lower case, no "plugin:" prefix); a new command must be added
     * both here and to the if-chain in onCommand, or ownsRoute rejects it before any handler runs.
     */
    private static final Set<String> ROUTED_COMMANDS = Set.of(
        "panel", "staffchat", "staffmode", "discord", "discordshow", "discordpanel", "discordbridge", "discordautomod",
        "youtube", "spawnmob", "broadcast", "omni", "case", "timeline", "trust", "watch", "removed-report", "rank",
        "home", "homes", "delhome", "derhome", "flyspeed", "repairitems", "heal", "live", "rtp", "tpa",
        "tpaccept", "tpdeny", "tpauto", "tpahere", "chatclear", "afk", "hostilekill",
        "setspawn", "setlobby", "sethome", "unsethome", "clear", "mutechat", "spawn", "lobby", "god", "automod",
        "gm",
        "welcome", "checkhomes", "discordtheme"
    );
    /**
     * Last time a failure notice was sent, keyed by "<uuid or sender name>:<command>"; static and
     * concurrent, so it is shared by every instance of this class.
     */
    private static final Map<String, Long> ERROR_NOTICE_AT = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Minimum gap between two failure notices for the same sender and command.
     */
    private static final long ERROR_NOTICE_COOLDOWN_MILLIS = 2_500L;
    final OmniPanelPlugin plugin;

    PanelCommand(OmniPanelPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // Prefers the registered command name over the typed alias, so an alias routes to the same
        // branch as its main command; the alias is used only when no Command or name is given.
        String rawName = command != null && command.getName() != null ? command.getName() : alias;
        String name = normalizeCommandName(rawName == null ? "" : rawName);
        // Replaces null arguments with an empty array so every branch can read safeArgs.length
        // without a null check.
        String[] safeArgs = args == null ? new String[0] : args;
        // Returning false for names outside ROUTED_COMMANDS or owned by another plugin lets the
        // server handle the command as not processed.
        if (!ownsRoute(command, name)) {
            return false;
        }
        try {
            // Runs before the player check, so this handler sees console and command-block senders
            // too and can claim any route first.
            if (CommandStabilityRuntime.handleStableCommand(plugin, sender, name, safeArgs)) return true;

            // Non-players only get the Core159Support route; if it declines, they get a refusal
            // instead of reaching the player-only branches below.
            if (!(sender instanceof Player player)) {
                if (Core159Support.handlePanelCommand(plugin, sender, name, safeArgs)) return true;
                sender.sendMessage("Only players can use that.");
                return true;
            }
            if ("live".equals(name)) return PresenceSessionManager.handleLiveCommand(plugin, player, safeArgs);
            // The AFK disc sound plays only when handleAfkCommand reports true; its failure is
            // logged at FINE and does not turn the command into a failure.
            if ("afk".equals(name)) {
                if (PresenceSessionManager.handleAfkCommand(plugin, player)) {
                    try {
                        OmniPanel190Fix.playAfkDisc(plugin, player);
                    } catch (RuntimeException disc) {
                        plugin.getLogger().log(Level.FINE, "AFK disc sound was unavailable", disc);
                    }
                }
                return true;
            }

            if ("panel".equals(name)) {
                if (!hasPanelOpenPermission(player)) {
                    player.sendMessage(color("&cNo permission. &7Missing Lockbox panel access."));
                    return true;
                }
                // "reload" is checked only after panel access passes, and then also needs admin
                // rights; any other first argument just opens the main menu.
                if (safeArgs.length > 0 && "reload".equalsIgnoreCase(safeArgs[0])) {
                    if (!hasAdmin(player)) {
                        player.sendMessage(color("&cNo permission."));
                        return true;
                    }
                    // enforceProtectedBrandingConfig runs after reloadConfig, so it checks the
                    // freshly loaded values rather than the previous ones.
                    invoke(plugin, "reloadConfig");
                    invoke(plugin, "enforceProtectedBrandingConfig");
                    player.sendMessage(color("&aConfig reloaded. Protected creator branding was verified."));
                    return true;
                }
                invoke(plugin, "openMain", player);
                return true;
            }


            // Placed before Core159Support and the "omni" branch, so "/omni rollback" and similar
            // subcommands are answered here and never reach handleOpCommand.
            if (isRemovedRollbackRoute(name, safeArgs)) {
                player.sendMessage(color("&cRollback tools are fully removed from OmniPanel."));
                return true;
            }

            // Gets the player before every branch below, so any route it claims bypasses the
            // permission checks in this method.
            if (Core159Support.handlePanelCommand(plugin, player, name, safeArgs)) return true;

            if ("spawn".equals(name)) return Core159Support.teleportSavedLocation(plugin, player, "spawn");
            if ("lobby".equals(name)) return Core159Support.teleportSavedLocation(plugin, player, "lobby");
            if ("staffmode".equals(name)) {
                if (!has(player, "omnipanel.staffmode") && !has(player, "omnipanel.admin")) {
                    player.sendMessage(color("&cNo permission."));
                    return true;
                }
                invoke(plugin, "toggleStaffMode", player);
                return true;
            }
            if ("staffchat".equals(name)) {
                if (!has(player, "omnipanel.staffchat") && !has(player, "omnipanel.admin")) {
                    player.sendMessage(color("&cNo permission."));
                    return true;
                }
                invoke(plugin, "toggleStaffChat", player);
                return true;
            }
            // Both names send the same invite and need no permission.
            if ("discord".equals(name) || "discordshow".equals(name)) {
                invoke(plugin, "sendDiscordInvite", player);
                return true;
            }
            if ("youtube".equals(name)) {
                invoke(plugin, "sendYouTubeLink", player);
                return true;
            }
            if ("spawnmob".equals(name)) {
                if (!hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleSpawnMobCommand", player, safeArgs);
                return true;
            }
            if ("broadcast".equals(name)) {
                if (!hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleBroadcastCommand", player, safeArgs);
                return true;
            }
            if ("omni".equals(name)) {
                if (!hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleOpCommand", player, safeArgs);
                return true;
            }
            if ("case".equals(name)) {
                if (!hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleCaseCommand", player, safeArgs);
                return true;
            }
            if ("timeline".equals(name)) {
                if (!hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleTimelineCommand", player, safeArgs);
                return true;
            }
            if ("trust".equals(name)) {
                // Owner or any admin node passes; everyone else gets the owner message.
                if (!has(player, "omnipanel.owner") && !has(player, "omnipanel.owner") && !hasAdmin(player)) { player.sendMessage(color("&cOwner permission required.")); return true; }
                invoke(plugin, "handleTrustCommand", player, safeArgs);
                return true;
            }
            if ("watch".equals(name)) {
                if (!hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleWatchCommand", player, safeArgs);
                return true;
            }
            if ("removed-report".equals(name)) {
                if (!hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                // Served by the same plugin handler as "/case".
                invoke(plugin, "handleCaseCommand", player, safeArgs);
                return true;
            }
            if ("home".equals(name) || "homes".equals(name)) {
                Object homesEnabled = invoke(plugin, "isHomesSystemEnabled");
                // Only an explicit Boolean.FALSE disables homes; null or any other result lets the
                // command continue, and a missing method throws into the outer catch.
                if (Boolean.FALSE.equals(homesEnabled)) {
                    player.sendMessage(color("&cHomes are currently disabled by the owner."));
                    return true;
                }
                // No arguments opens the homes menu; any arguments go to the text handler.
                if (safeArgs.length == 0) invoke(plugin, "openHomesMenu", player);
                else invoke(plugin, "handleHomeCommand", player, safeArgs);
                return true;
            }
            // Three names share one delete handler, which receives the raw arguments.
            if ("delhome".equals(name) || "derhome".equals(name) || "unsethome".equals(name)) {
                invoke(plugin, "handleDelHomeCommand", player, safeArgs);
                return true;
            }
            if ("sethome".equals(name)) {
                // Unlike the other routes, sethome catches its own errors and reports them itself,
                // so they never reach reportCommandFailure.
                return handlePublicSetHome(player, safeArgs);
            }
            if ("flyspeed".equals(name)) {
                if (!hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleFlySpeedCommand", player, safeArgs);
                return true;
            }
            if ("repairitems".equals(name)) {
                if (!has(player, "omnipanel.repair") && !hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleRepairItemsCommand", player);
                return true;
            }
            if ("heal".equals(name)) {
                if (!has(player, "omnipanel.heal") && !hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleHealCommand", player, safeArgs);
                return true;
            }
            if ("rtp".equals(name)) return handlePublicRtp(player);
            if ("tpa".equals(name)) {
                invoke(plugin, "handleTpaCommand", player, safeArgs);
                return true;
            }
            if ("tpaccept".equals(name)) {
                // false asks the bridge to accept; when the bridge returns true it handled the
                // request and the plugin's own accept handler is skipped.
                if (OmniPanelFixBridge.tryAcceptCoreTpa(plugin, player, false)) return true;
                invoke(plugin, "handleTpAcceptCommand", player); return true;
            }
            if ("tpdeny".equals(name)) {
                // The same bridge call with true handles a deny; the plugin's deny handler runs
                // only when the bridge declines.
                if (OmniPanelFixBridge.tryAcceptCoreTpa(plugin, player, true)) return true;
                invoke(plugin, "handleTpDenyCommand", player); return true;
            }
            if ("tpauto".equals(name)) {
                invoke(plugin, "handleTpAutoCommand", player); return true;
            }
            if ("tpahere".equals(name)) {
                invoke(plugin, "handleTpHereCommand", player, safeArgs); return true;
            }
            if ("chatclear".equals(name)) {
                if (!has(player, "omnipanel.chatclear") && !hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleChatClearCommand", player); return true;
            }
            if ("god".equals(name) || "godmode".equals(name)) {
                if (!has(player, "omnipanel.god") && !hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                OmniPanel190Fix.toggleGodMode(plugin, player); return true;
            }
            if ("hostilekill".equals(name)) {
                if (!has(player, "omnipanel.hostilekill") && !hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleHostileKillCommand", player); return true;
            }
            if ("setspawn".equals(name)) {
                if (!has(player, "omnipanel.setspawn") && !hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleSetSavedLocationCommand", player, "spawn");
                return true;
            }
            if ("setlobby".equals(name)) {
                if (!has(player, "omnipanel.setlobby") && !hasAdmin(player)) { player.sendMessage(color("&cNo permission.")); return true; }
                invoke(plugin, "handleSetSavedLocationCommand", player, "lobby");
                return true;
            }
            if ("discordpanel".equals(name) || "discordbridge".equals(name) || "discordautomod".equals(name)) {
                return showDiscordPanel(player, safeArgs);
            }
            // Unknown routes are not forwarded anywhere.
            player.sendMessage(color("&cThat OmniPanel command is not routed. No panel was opened."));
            return true;
        } catch (Exception | LinkageError e) {
            reportCommandFailure(sender, name, safeArgs, e);
            return true;
        }
    }

    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses the same name resolution as onCommand so completion is offered only for routes
        // onCommand would accept.
        String rawName = command != null && command.getName() != null ? command.getName() : alias;
        String name = normalizeCommandName(rawName == null ? "" : rawName);
        String[] safeArgs = args == null ? new String[0] : args;
        if (!ownsRoute(command, name)) return java.util.Collections.emptyList();
        try {
            // A non-null list from either helper wins, even an empty one; null means "not handled"
            // and falls through to the next source.
            java.util.List<String> stable = CommandStabilityRuntime.tabCompleteStable(plugin, sender, name, safeArgs);
            if (stable != null) return stable;
        } catch (RuntimeException | LinkageError ignored) {
            plugin.getLogger().log(Level.FINE, "Stable tab completion failed for /" + name, ignored);
        }
        try {
            java.util.List<String> core = Core159Support.tabCompleteCommand(plugin, sender, name, safeArgs);
            if (core != null) return core;
        } catch (RuntimeException | LinkageError ignored) {
            plugin.getLogger().log(Level.FINE, "Core tab completion failed for /" + name, ignored);
        }
        // Each fallback below fires only for a fixed argument position; anything else gets an
        // empty list.
        if ("live".equals(name) && safeArgs.length == 1) return match(safeArgs[0], java.util.Arrays.asList("stop", "off", "end"));
        // With no argument yet the prefix is "", which matches both options.
        if ("panel".equals(name) && safeArgs.length <= 1) return match(safeArgs.length == 0 ? "" : safeArgs[0], java.util.Arrays.asList("reload", "help"));
        if ("sethome".equals(name) && safeArgs.length == 1) return match(safeArgs[0], java.util.Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
        // These three routes complete the first argument with online names taken from the plugin.
        if (("tpa".equals(name) || "tpahere".equals(name) || "heal".equals(name)) && safeArgs.length == 1) return onlineNames(safeArgs[0]);
        return java.util.Collections.emptyList();
    }

    private boolean ownsRoute(Command command, String name) {
        // Membership is checked first, so unknown names never reach the reflective ownership
        // check.
        if (!ROUTED_COMMANDS.contains(name)) return false;
        if (command == null) return true;
        try {
            // getPlugin is looked up by reflection; a command with no such method, or one
            // returning null, is treated as belonging to this plugin, and only a different owner
            // is rejected.
            Object owner = command.getClass().getMethod("getPlugin").invoke(command);
            return owner == null || owner == plugin;
        } catch (ReflectiveOperationException ignored) {
            return true;
        }
    }

    private void reportCommandFailure(CommandSender sender, String name, String[] args, Throwable error) {
        String who = senderName(sender);
        // Arguments are logged joined by spaces so the console line shows the command as typed,
        // e.g. "/home 2 Base".
        String argLine = args == null || args.length == 0 ? "" : " " + String.join(" ", args);
        plugin.getLogger().log(Level.SEVERE, "Command /" + name + argLine + " failed for " + who
            + ": " + error.getClass().getSimpleName() + ": " + error.getMessage(), error);
        // Players are keyed by UUID so name changes do not reset the limiter; other senders are
        // keyed by their name.
        String limiterKey = sender instanceof Player player
            ? String.valueOf(player.getUniqueId()) + ":" + name
            : who + ":" + name;
        long now = System.currentTimeMillis();
        // put stores the new time on every failure, even when no notice is sent, so a sender
        // failing more often than every 2.5 s sees only the first notice.
        Long last = ERROR_NOTICE_AT.put(limiterKey, now);
        // Example: failures at 0 ms and 1000 ms give one notice; a third at 3600 ms is 2600 ms
        // after the stored 1000 and notifies again.
        if (last == null || now - last >= ERROR_NOTICE_COOLDOWN_MILLIS) {
            sender.sendMessage(color("&cThat action could not finish. &7The full error was logged for staff."));
        }
    }

    private static String senderName(CommandSender sender) {
        // Gets the name by reflection and falls back to the class's simple name when there is no
        // getName or it returns null.
        if (sender == null) return "unknown";
        try {
            Object name = sender.getClass().getMethod("getName").invoke(sender);
            return name == null ? sender.getClass().getSimpleName() : String.valueOf(name);
        } catch (ReflectiveOperationException ignored) {
            return sender.getClass().getSimpleName();
        }
    }

    /**
     * Trims, lower-cases with Locale.ROOT and drops a "plugin:" prefix, e.g. " OmniPanel:Home "
     * becomes "home".
     */
    private static String normalizeCommandName(String value) {
        if (value == null) return "";
        String lower = value.trim().toLowerCase(Locale.ROOT);
        int colon = lower.indexOf(':');
        // The prefix is removed only when text follows the colon, so "omnipanel:" stays as is and
        // fails the whitelist.
        return colon >= 0 && colon + 1 < lower.length() ? lower.substring(colon + 1) : lower;
    }

    /**
     * Any one of the three nodes is enough to see the panel; the method always returns true so no
     * usage text is shown.
     */
    private boolean showDiscordPanel(Player player, String[] args) {
        if (!has(player, "omnipanel.discord") && !hasAdmin(player) && !has(player, "omnipanel.discordsrv.view")) {
            player.sendMessage(color("&cNo permission."));
            return true;
        }
        player.sendMessage(color("&9&lOmniPanel DiscordSRV / Bridge"));
        player.sendMessage(color("&7Upgraded buttons/features are active in the Discord panel config:"));
        player.sendMessage(color("&8• &bAccount Linking &7- link-code + /link support"));
        // Called directly on the plugin, not through reflection; the returned code is printed both
        // as the code and inside the /link instruction.
        String code = plugin.newDiscordLinkCode(player);
        player.sendMessage(color("&7   Your link code: &f" + code + " &7- post &f/link " + code + " &7in the Discord command channel."));
        player.sendMessage(color("&8• &cAutoMod Shield &7- filters Discord before Minecraft broadcast"));
        player.sendMessage(color("&8• &eCommand Relay &7- /status, /players, /warn, /mute, /rankcheck"));
        player.sendMessage(color("&8• &dRole Sync Analyzer &7- matches role names or IDs"));
        player.sendMessage(color("&8• &aChannel Health &7- chat/command/audit channel checks"));
        player.sendMessage(color("&8• &6Bridge Test &7- test route without raw spam"));
        return true;
    }

    /**
     * Always returns true; it tries the config switch, then the menu route, then the command
     * route, and only the last failure reaches the player.
     */
    private boolean handlePublicRtp(Player player) {
        try {
            Object root = invoke(plugin, "getConfigSectionRoot", "rtp");
            Object enabled = invoke(plugin, "configBoolean", root, "enabled", true);
            // Only an explicit false disables RTP; the third configBoolean argument (true) is
            // passed as the default.
            if (Boolean.FALSE.equals(enabled)) {
                player.sendMessage(color("&cRTP is currently disabled."));
                return true;
            }
        } catch (Exception | LinkageError configError) {
            // A config read error is logged at FINE and does not stop the teleport routes from
            // running.
            plugin.getLogger().log(Level.FINE, "Could not read RTP enabled state; continuing with the registered RTP route", configError);
        }
        try {
            // The menu route wins when openRtpMenu exists and does not throw; otherwise the
            // command route below is tried.
            invoke(plugin, "openRtpMenu", player);
            return true;
        } catch (Exception | LinkageError firstRouteError) {
            plugin.getLogger().log(Level.FINE, "RTP menu route unavailable; using the command route", firstRouteError);
        }
        try {
            invoke(plugin, "handleRtpCommand", player);
        } catch (Exception | LinkageError finalRouteError) {
            plugin.getLogger().log(Level.SEVERE, "Both RTP routes failed for " + player.getName(), finalRouteError);
            // Reached only after both routes failed, so the player sees a single message for the
            // pair.
            player.sendMessage(color("&cRTP could not open safely. Tell staff to check console."));
        }
        return true;
    }

    /**
     * Parses "/sethome [slot] [name...]": a leading number picks the slot, otherwise the whole
     * text is the name and the first free slot is used.
     */
    private boolean handlePublicSetHome(Player player, String[] args) {
        try {
            Object enabled = invoke(plugin, "isHomesSystemEnabled");
            if (Boolean.FALSE.equals(enabled)) {
                player.sendMessage(color("&cHomes are currently disabled by the owner."));
                return true;
            }
            // The limit is read once and used both to search for a free slot and to reject slots
            // above it.
            int limit = publicHomeLimit(player);
            int slot = -1;
            String label = null;
            if (args != null && args.length > 0) {
                // Example: "/sethome 3 Base Camp" gives slot 3 and name "Base Camp"; "/sethome
                // Farm" gives the first free slot and name "Farm".
                Integer possibleSlot = parseHomeSlot(args[0]);
                if (possibleSlot != null) {
                    slot = possibleSlot;
                    label = joinArgs(args, 1);
                } else {
                    slot = firstFreeHomeSlot(player, limit);
                    label = joinArgs(args, 0);
                }
            } else {
                slot = firstFreeHomeSlot(player, limit);
            }
            // Rejects zero, negative and above-limit numbers, e.g. "/sethome 5" with a limit of 2
            // reports the slot as locked.
            if (slot < 1 || slot > limit) {
                player.sendMessage(color("&cThat home slot is locked. &7Your current limit is &f" + limit + "&7."));
                return true;
            }
            // A blank or missing name becomes "&bHome <slot>", e.g. "&bHome 2".
            if (label == null || label.isBlank()) label = "&bHome " + slot;
            // The location is stored before the name, both under the same slot number.
            invoke(plugin, "setHome", player, slot, player.getLocation());
            invoke(plugin, "setHomeName", player.getUniqueId(), slot, label);
            // The confirmation shows the name without color codes, as cleanHomeName returns it.
            player.sendMessage(color("&aSet home &f" + slot + " &aas &f" + cleanHomeName(label) + "&a."));
        } catch (Exception | LinkageError error) {
            plugin.getLogger().log(Level.SEVERE, "Could not set home for " + player.getName(), error);
            player.sendMessage(color("&cCould not set your home safely. Tell staff to check console."));
        }
        return true;
    }

    /**
     * A non-number result gives 2, and numbers are raised to at least 1, so a reported limit of 0
     * becomes 1.
     */
    private int publicHomeLimit(Player player) {
        try {
            Object result = invoke(plugin, "getHomeLimit", player);
            return result instanceof Number number ? Math.max(1, number.intValue()) : 2;
        } catch (Exception | LinkageError error) {
            plugin.getLogger().log(Level.FINE, "Could not resolve home limit for " + player.getName(), error);
            return 2;
        }
    }

    /**
     * Looks for the lowest slot from 1 to limit where getHome returns null.
     */
    private int firstFreeHomeSlot(Player player, int limit) {
        if (player == null) return 1;
        for (int slot = 1; slot <= Math.max(1, limit); slot++) {
            try {
                // The UUID and the boxed slot select the plugin's getHome variant through
                // compatible().
                if (invoke(plugin, "getHome", player.getUniqueId(), slot) == null) {
                    return slot;
                }
            } catch (Exception | LinkageError error) {
                plugin.getLogger().log(Level.FINE, "Could not inspect home slot " + slot + " for " + player.getName(), error);
                // A lookup error stops the search and gives slot 1.
                return 1;
            }
        }
        // When every slot up to the limit is taken, the result is 1, so the home is written to
        // slot 1.
        return 1;
    }

    /**
     * Returns null for text that is not a whole number after trimming, which handlePublicSetHome
     * reads as "no slot given".
     */
    private Integer parseHomeSlot(String value) {
        if (value == null) return null;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Joins args from start onward with single spaces, e.g. ["3","Base","Camp"] from 1 gives "Base
     * Camp"; null when nothing is left.
     */
    private String joinArgs(String[] args, int start) {
        if (args == null || start >= args.length) return null;
        StringBuilder result = new StringBuilder();
        for (int index = Math.max(0, start); index < args.length; index++) {
            // Null and blank entries are skipped so they add no extra spaces.
            if (args[index] == null || args[index].isBlank()) continue;
            if (result.length() > 0) result.append(' ');
            result.append(args[index]);
        }
        return result.length() == 0 ? null : result.toString();
    }

    /**
     * Gives "Home" for null; otherwise removes &-color and format codes and turns any § back into
     * &, e.g. "&bHome 2" becomes "Home 2".
     */
    private String cleanHomeName(String value) {
        if (value == null) return "Home";
        return value.replaceAll("(?i)&[0-9a-fk-orx]", "").replace('§', '&').trim();
    }

    /**
     * Matches any name containing "rollback", plus "/omni" when its first argument is one of the
     * six listed subcommands.
     */
    private boolean isRemovedRollbackRoute(String name, String[] args) {
        if ("rollback".equals(name)) return true;
        if ("omni".equals(name) && args != null && args.length > 0) {
            // The subcommand is lower-cased with Locale.ROOT so "/omni Restore" is caught as well.
            String sub = args[0].toLowerCase(Locale.ROOT);
            return sub.equals("rollback") || sub.equals("snapshot") || sub.equals("restore")
                    || sub.equals("compare") || sub.equals("recommend") || sub.equals("diagnose");
        }
        return name != null && name.contains("rollback");
    }

    /**
     * Any one of these five nodes counts as admin for every branch that calls this.
     */
    private boolean hasAdmin(Player player) {
        return has(player, "omnipanel.owner") || has(player, "omnipanel.admin") || has(player, "omnipanel.full")
                || has(player, "omnipanel.lockbox.admin") || has(player, "omnipanel.*");
    }


    /**
     * Admins, or anyone holding a single Lockbox open node or omnipanel.view, may open the main
     * panel.
     */
    private boolean hasPanelOpenPermission(Player player) {
        return hasAdmin(player)
                || has(player, "omnipanel.lockbox.open.panel-core")
                || has(player, "omnipanel.lockbox.open.player-browser")
                || has(player, "omnipanel.lockbox.open.player-actions")
                || has(player, "omnipanel.lockbox.open.command-center")
                || has(player, "omnipanel.lockbox.open.world-manager")
                || has(player, "omnipanel.lockbox.open.ranks")
                || has(player, "omnipanel.lockbox.open.staff-mode")
                || has(player, "omnipanel.lockbox.open.admin-tools")
                || has(player, "omnipanel.lockbox.open.automod")
                || has(player, "omnipanel.lockbox.open.discord")
                || has(player, "omnipanel.lockbox.open.homes")
                || has(player, "omnipanel.view");
    }

    /**
     * A null sender or a RuntimeException from hasPermission counts as no permission.
     */
    private static boolean has(CommandSender sender, String permission) {
        try {
            return sender != null && sender.hasPermission(permission);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private java.util.List<String> onlineNames(String prefix) {
        try {
            // Only a List result is used, under an unchecked cast; any other result or an error
            // gives no suggestions.
            Object names = invoke(plugin, "onlineNames");
            if (names instanceof java.util.List<?>) return match(prefix, (java.util.List<String>) names);
        } catch (Exception | LinkageError ignored) {
            plugin.getLogger().log(Level.FINE, "Could not list online players for tab completion", ignored);
        }
        return java.util.Collections.emptyList();
    }

    /**
     * Calls a method by name on target, including private and inherited ones; a missing method
     * throws NoSuchMethodException, and errors thrown inside the method arrive wrapped in
     * InvocationTargetException.
     */
    private static Object invoke(Object target, String methodName, Object... args) throws Exception {
        Method method = findCompatible(target.getClass(), methodName, args);
        if (method == null) throw new NoSuchMethodException(methodName);
        // setAccessible lets the call reach methods that are not public.
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    // Walks the class hierarchy for a declared method whose parameters accept the given arguments.
    private static Method findCompatible(Class<?> type, String methodName, Object... args) {
        // The first method whose name and argument types fit is returned, starting with the
        // target's own class; overloads are not ranked, so the order getDeclaredMethods returns
        // decides between two that both fit.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && compatible(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean compatible(Class<?>[] parameterTypes, Object[] args) {
        // A null argument array matches only parameterless methods; an empty varargs array goes
        // through the length check below.
        if (args == null) return parameterTypes.length == 0;
        if (parameterTypes.length != args.length) return false;
        for (int index = 0; index < parameterTypes.length; index++) {
            // A null argument fits any parameter type; non-null ones must be instances of the
            // parameter type after primitive boxing.
            if (args[index] != null && !wrap(parameterTypes[index]).isInstance(args[index])) return false;
        }
        return true;
    }

    /**
     * Maps primitive parameter types to their wrapper classes, because a reflective argument such
     * as slot arrives boxed as Integer and int.class.isInstance would reject it.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Keeps options whose lower-case form starts with the lower-case prefix and returns them in
     * their original case; a null prefix matches everything.
     */
    private static List<String> match(String prefix, Collection<String> options) {
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(option);
        }
        return result;
    }

    /**
     * Turns & color codes into the § codes the client renders; null becomes an empty string.
     */
    private static String color(String value) {
        return value == null ? "" : value.replace('&', '§');
    }
}
