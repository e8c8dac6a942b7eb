package yt.kingez341.omnipanel;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Listener;

public final class CommandStabilityRuntime implements Listener, CommandExecutor, TabCompleter {
    private static volatile Object pluginRef;
    private static final Map<UUID, Long> JAIL_WARN_THROTTLE;

    /**
     * Returning an empty list shows no suggestions. Returning null lets Bukkit fall back to its
     * default completion. Any throwable also ends in null. The plugin is stored in pluginRef for
     * the static event handlers.
     */
    public static List<String> tabCompleteStable(Object plugin, Object sender, String name, String[] args) {
        pluginRef = plugin;
        if (args == null) args = new String[0];
        try {
            String n = lower(name);
            if ("glue".equals(n)) return Collections.emptyList();
            if ("rank".equals(n)) return tabRank(plugin, args);
            if ("plugins".equals(n) || "pl".equals(n)) return tabPlugins(plugin, sender, args);
            if ("setloginemail".equals(n) || "setemail".equals(n) || "authmail".equals(n) || "verifyemail".equals(n) || "loginrecover".equals(n) || "recoverlogin".equals(n) || "loginreset".equals(n)) return Collections.emptyList();
            if ("ban".equals(n) || "tempban".equals(n) || "banip".equals(n) || "ban-ip".equals(n) || "ipban".equals(n) || "autoban".equals(n) || "auto-ban".equals(n) || "unban".equals(n) || "unbanip".equals(n) || "pardon".equals(n) || "pardonip".equals(n) || "pardon-ip".equals(n) || "banlist".equals(n)) return Collections.emptyList();
            if ("clear".equals(n)) return tabClear(args);
            if ("inspect".equals(n)) return tabInspect(args);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Only adds keys that are missing, and writes the file only if something was added, so values
     * already set are never overwritten.
     */
    private static void ensureJailSecurityDefaults(Object plugin) {
        try {
            File file = new File(dataFolder(plugin), "jail-settings.properties");
            Properties p = loadProps(file);
            boolean changed = false;
            changed |= setDefault(p, "commandsBlocked", "true");
            changed |= setDefault(p, "noCommands", "true");
            changed |= setDefault(p, "rejoinTeleport", "true");
            changed |= setDefault(p, "moveLock", "true");
            changed |= setDefault(p, "breakBlocked", "true");
            changed |= setDefault(p, "placeBlocked", "true");
            changed |= setDefault(p, "interactBlocked", "true");
            changed |= setDefault(p, "dropBlocked", "true");
            changed |= setDefault(p, "pickupBlocked", "true");
            changed |= setDefault(p, "damageBlocked", "true");
            changed |= setDefault(p, "jail-radius", "2.5");
            if (changed) saveProps(p, file);
        } catch (Throwable ignored) {
        }
    }

    private static void ensureBanSecurityDefaults(Object plugin) {
        try {
            Object config = call(plugin, "getConfig");
            boolean changed = false;
            changed |= configAddDefault(config, "security.ban-protection.enabled", Boolean.TRUE);
            changed |= configAddDefault(config, "security.ban-protection.protect-op-players", Boolean.TRUE);
            changed |= configAddDefault(config, "security.ban-protection.use-rank-database-fallback", Boolean.FALSE);
            changed |= configAddDefault(config, "security.ban-protection.message", "&cThat player is protected by OmniPanel staff-rank protection and cannot be banned in-game.");
            changed |= configAddDefault(config, "security.force-disable-op-watch.enabled", Boolean.TRUE);
            changed |= configAddDefault(config, "security.upwatch.enabled", Boolean.TRUE);
            if (changed) {
                try {
                    call(config, "options");
                } catch (Throwable ignored) {
                }
                try {
                    call(plugin, "saveConfig");
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true only when the path was absent and set did not throw. A non-Boolean result from
     * contains is treated as absent.
     */
    private static boolean configAddDefault(Object config, String path, Object value) {
        if (config == null) return false;
        try {
            Object has = call(config, "contains", path);
            if (has instanceof Boolean && ((Boolean) has).booleanValue()) return false;
            call(config, "set", path, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean setDefault(Properties p, String key, String value) {
        if (p == null) return false;
        if (!p.containsKey(key)) {
            p.setProperty(key, value);
            return true;
        }
        return false;
    }

    /**
     * Lookup order is the in-memory jailSettingsProps, then jail-settings.properties. Only
     * "commandsBlocked" falls back to "noCommands". Any value other than "true" (ignoring case)
     * reads as false. Errors return def.
     */
    private static boolean jailSetting(Object plugin, String key, boolean def) {
        try {
            Object props = readField(plugin, "jailSettingsProps");
            if (props instanceof Properties) {
                String value = ((Properties) props).getProperty(key);
                if (value != null) return Boolean.parseBoolean(value);
                // "noCommands" is the older name of "commandsBlocked"
                if ("commandsBlocked".equals(key)) {
                    value = ((Properties) props).getProperty("noCommands");
                    if (value != null) return Boolean.parseBoolean(value);
                }
            }
            Properties file = loadProps(new File(dataFolder(plugin), "jail-settings.properties"));
            String value = file.getProperty(key);
            if (value == null && "commandsBlocked".equals(key)) value = file.getProperty("noCommands");
            return value == null ? def : Boolean.parseBoolean(value);
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Expiry values are epoch milliseconds. An expired in-memory entry is removed and persisted
     * here, so checking also prunes. If the map holds no number for this player, jailed.properties
     * is read instead.
     */
    private static boolean isJailed(Object plugin, Object player) {
        try {
            if (player == null) return false;
            UUID uuid = uuidObj(player);
            if (uuid == null) return false;
            long now = System.currentTimeMillis();
            Object map = readField(plugin, "jailedUntil");
            if (map instanceof Map) {
                Map<?, ?> cast = (Map<?, ?>) map;
                Object exp = cast.get(uuid);
                if (exp instanceof Number) {
                    if (((Number) exp).longValue() > now) return true;
                    @SuppressWarnings("unchecked") Map<UUID, Long> removable = (Map<UUID, Long>) cast;
                    removable.remove(uuid);
                    saveJailState(plugin);
                    return false;
                }
            }
            Properties p = loadProps(new File(dataFolder(plugin), "jailed.properties"));
            String exp = p.getProperty(uuid.toString());
            if (exp == null) return false;
            // The stored value is trimmed before parsing. A non-numeric value throws and ends up
            // as not jailed.
            if (Long.parseLong(exp.trim()) > now) return true;
            p.remove(uuid.toString());
            saveProps(p, new File(dataFolder(plugin), "jailed.properties"));
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The fallback rewrites jailed.properties from scratch with only the unexpired UUID entries.
     * Entries whose value is not a number or whose key is not a UUID are dropped.
     */
    private static void saveJailState(Object plugin) {
        try {
            call(plugin, "saveJailState");
        } catch (Throwable ignored) {
            // Plugin has no saveJailState method: write the still-active entries ourselves
            try {
                Object map = readField(plugin, "jailedUntil");
                if (map instanceof Map) {
                    Properties p = new Properties();
                    long now = System.currentTimeMillis();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
                        Object k = e.getKey();
                        Object v = e.getValue();
                        if (k instanceof UUID && v instanceof Number && ((Number) v).longValue() > now) {
                            p.setProperty(k.toString(), String.valueOf(((Number) v).longValue()));
                        }
                    }
                    saveProps(p, new File(dataFolder(plugin), "jailed.properties"));
                }
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * The checks run in this order: player, then jailed, then the setting, which defaults to true.
     * Only then is the event cancelled, the warning sent and the player pulled back. It reads
     * pluginRef, which is set only by tabCompleteStable.
     */
    private static void cancelJailedPlayerEvent(Object event, String getter, String settingKey, String message) {
        try {
            Object player = call(event, getter);
            if (!isPlayer(player)) return;
            if (!isJailed(pluginRef, player)) return;
            if (!jailSetting(pluginRef, settingKey, true)) return;
            call(event, "setCancelled", Boolean.TRUE);
            throttledJailWarn(player, message);
            enforceJailReturn(pluginRef, player, false, settingKey);
        } catch (Throwable ignored) {
        }
    }

    /**
     * With delayed set, this does nothing now and instead reruns itself 5 and 40 ticks later. That
     * is 0.25 s and 2 s at 20 ticks per second. Each rerun checks isJailed again, so a player
     * released in between is left alone.
     */
    private static void enforceJailReturn(Object plugin, Object player, boolean delayed, String settingKey) {
        if (delayed) {
            runTaskLater(plugin, () -> enforceJailReturn(plugin, player, false, settingKey), 5L);
            runTaskLater(plugin, () -> enforceJailReturn(plugin, player, false, settingKey), 40L);
            return;
        }
        try {
            if (!isJailed(plugin, player)) return;
            Object loc = jailLocation(plugin);
            if (loc == null) {
                send(player, "&cJail is active but no jail location is set. Staff must set jail in the panel.");
                return;
            }
            Object current = call(player, "getLocation");
            // Only teleport when the player is outside the zone, so small moves inside the jail
            // are not snapped back on every event.
            if (current == null || !withinJailBounds(plugin, current, loc)) {
                call(player, "teleport", loc);
                send(player, "&cYou are jailed. &7You were returned to the jail location.");
            }
            String mode = safeString(readField(plugin, "jailGamemode"));
            // A missing or blank jailGamemode means ADVENTURE. The mode is lower-cased for the
            // vanilla gamemode command.
            if (mode == null || mode.isBlank()) mode = "ADVENTURE";
            if (jailSetting(plugin, "forceGamemode", true)) {
                dispatch("minecraft:gamemode " + mode.toLowerCase(Locale.ROOT) + " " + name(player));
            }
        } catch (Throwable ignored) {
        }
    }

    private static Object jailLocation(Object plugin) {
        try {
            Object jailLocation = readField(plugin, "jailLocation");
            if (jailLocation != null) {
                Object loc = call(jailLocation, "toLocation");
                if (loc != null) return loc;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Fallback file format: world;x;y;z
            File file = new File(dataFolder(plugin), "jail-location.txt");
            if (!file.isFile()) return null;
            String raw = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
            String[] parts = raw.split(";");
            // Fewer than four ';'-separated parts means no location. Any extra parts are ignored.
            if (parts.length < 4) return null;
            Object world = staticCall("org.bukkit.Bukkit", "getWorld", parts[0]);
            if (world == null) return null;
            // X and Z get .5 added to centre the player on the block, and Y is used as written.
            // For example, "world;10;64;-3" gives (10.5, 64, -2.5).
            return Class.forName("org.bukkit.Location").getConstructor(Class.forName("org.bukkit.World"), double.class, double.class, double.class).newInstance(world, Double.parseDouble(parts[1]) + .5, Double.parseDouble(parts[2]), Double.parseDouble(parts[3]) + .5);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The jail zone is a vertical cylinder: a horizontal circle of jailRadius around the jail
     * point, and at most 4 blocks up or down. With radius 2.5, dx 1.5 and dz 2 give 2.25 + 4 =
     * 6.25, which is exactly on the edge and still inside. A different world, or any reflection
     * error, counts as outside, so the caller teleports.
     */
    private static boolean withinJailBounds(Object plugin, Object current, Object jail) {
        try {
            if (!worldName(current).equalsIgnoreCase(worldName(jail))) return false;
            double dx = num(call(current, "getX")) - num(call(jail, "getX"));
            double dy = num(call(current, "getY")) - num(call(jail, "getY"));
            double dz = num(call(current, "getZ")) - num(call(jail, "getZ"));
            double radius = jailRadius(plugin);
            return dx * dx + dz * dz <= radius * radius && Math.abs(dy) <= 4.0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static double jailRadius(Object plugin) {
        try {
            Object props = readField(plugin, "jailSettingsProps");
            String raw = null;
            if (props instanceof Properties) raw = ((Properties) props).getProperty("jail-radius");
            if (raw == null) raw = loadProps(new File(dataFolder(plugin), "jail-settings.properties")).getProperty("jail-radius");
            if (raw == null) return 2.5;
            // The radius is clamped to 1.5..12, so "20" becomes 12 and "1" becomes 1.5. A missing
            // or unparseable value falls back to 2.5.
            return Math.max(1.5, Math.min(12.0, Double.parseDouble(raw)));
        } catch (Throwable ignored) {
            return 2.5;
        }
    }

    private static String worldName(Object loc) {
        try {
            Object world = call(loc, "getWorld");
            Object name = world == null ? null : call(world, "getName");
            return name == null ? "" : String.valueOf(name);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Anything that is not a Number counts as 0.
     */
    private static double num(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    private static String safeString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Walks up the superclass chain, and the first declared field with this name wins. It returns
     * null when no class declares the field.
     */
    private static Object readField(Object obj, String name) throws Exception {
        if (obj == null) return null;
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * At most one warning per player UUID every 1400 ms. A player without a UUID is warned every
     * time.
     */
    private static void throttledJailWarn(Object player, String message) {
        try {
            UUID uuid = uuidObj(player);
            long now = System.currentTimeMillis();
            if (uuid != null) {
                Long last = JAIL_WARN_THROTTLE.get(uuid);
                if (last != null && now - last < 1400L) return;
                JAIL_WARN_THROTTLE.put(uuid, now);
            }
            send(player, message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The delay is in server ticks. It tries runTaskLater, then scheduleSyncDelayedTask. If there
     * is no scheduler, no task, or an error, the runnable runs at once on the current thread, with
     * no delay.
     */
    private static void runTaskLater(Object plugin, Runnable runnable, long delay) {
        try {
            Object scheduler = staticCall("org.bukkit.Bukkit", "getScheduler");
            if (scheduler == null) {
                runnable.run();
                return;
            }
            Object task = call(scheduler, "runTaskLater", plugin, runnable, Long.valueOf(delay));
            if (task == null) {
                task = call(scheduler, "scheduleSyncDelayedTask", plugin, runnable, Long.valueOf(delay));
            }
            // Nothing could be scheduled: run right away
            if (task == null) {
                runnable.run();
            }
        } catch (Throwable ignored) {
            try {
                runnable.run();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * A player sets their own address and needs one of the listed permissions. The console names
     * any player and may store the address as already verified with --verified. Either way, the
     * account must already have both hash and salt.
     */
    private static boolean handleSetLoginEmail(Object plugin, Object sender, String[] args) {
        try {
            if (args == null) args = new String[0];
            String player;
            String email;
            boolean already = false;
            if (isPlayer(sender)) {
                if (!hasPermission(sender, "omnipanel.crackedlogin.email", "omnipanel.admin", "omnipanel.*")) {
                    send(sender, "&cNo permission. &7Missing &fomnipanel.crackedlogin.email&7."); return true;
                }
                player = name(sender);
                if (args.length < 1) { send(sender, "&eUse: &f/setloginemail <email>"); return true; }
                email = args[0];
            } else {
                if (args.length < 2) { send(sender, "&eConsole use: &f/setloginemail <player> <email> [--verified]"); return true; }
                player = cleanPlayerArg(args[0]);
                email = args[1];
                already = args.length >= 3 && "--verified".equalsIgnoreCase(args[2]);
            }
            if (!validEmail(email)) { send(sender, "&cThat email address does not look valid."); return true; }
            File file = new File(dataFolder(plugin), "cracked-login-users.properties");
            Properties p = loadProps(file);
            String key = lower(player);
            if (p.getProperty(key + ".hash") == null || p.getProperty(key + ".salt") == null) {
                send(sender, "&cNo cracked-login account exists for &f" + player + "&c yet."); return true;
            }
            String normalized = email.trim().toLowerCase(Locale.ROOT);
            if (already) {
                p.setProperty(key + ".email", normalized);
                p.setProperty(key + ".email-verified", "true");
                p.setProperty(key + ".email-updated", String.valueOf(System.currentTimeMillis()));
                saveProps(p, file);
                send(sender, "&aVerified recovery email saved for &f" + player + "&a.");
                return true;
            }
            // Only the SHA-256 of the code is written to disk; the plain code is only sent or
            // logged.
            String code = newCode(6);
            p.setProperty(key + ".pending-email", normalized);
            p.setProperty(key + ".pending-email-code", sha256(code));
            // The expiry is at least 5 minutes whatever the config says. With the default 10 it is
            // now + 600000 ms, and a configured 2 still gives 5 minutes.
            p.setProperty(key + ".pending-email-expires", String.valueOf(System.currentTimeMillis() + Math.max(5, configInt(plugin, "cracked-login.email.verification-expire-minutes", 10)) * 60000L));
            // The address stays unverified until /verifyemail succeeds, even if an earlier address
            // was verified.
            p.setProperty(key + ".email-verified", "false");
            p.setProperty(key + ".email-updated", String.valueOf(System.currentTimeMillis()));
            saveProps(p, file);
            boolean sent = sendEmail(plugin, normalized, "OmniPanel login email verification", "Your OmniPanel verification code for " + player + " is: " + code + "\n\nRun /verifyemail " + code + " in Minecraft. This code expires soon.");
            if (sent) {
                send(sender, "&aVerification email sent. &7Use &f/verifyemail <code>&7 to finish.");
            } else {
                send(sender, "&eEmail saved as pending, but SMTP is not configured or failed. &7Ask an owner to configure &fcracked-login.email.smtp&7.");
                if (configBool(plugin, "cracked-login.email.console-fallback-code", true)) {
                    audit(plugin, "[CrackedLogin] Email verification code for " + player + " <" + normalized + ">: " + code);
                    send(sender, "&7Fallback: the verification code was logged to console for setup/testing.");
                }
            }
            return true;
        } catch (Throwable ignored) {
            send(sender, "&cCould not save cracked-login email safely.");
            return true;
        }
    }

    /**
     * Only players can verify, against their own lower-cased name.
     */
    private static boolean handleVerifyEmail(Object plugin, Object sender, String[] args) {
        try {
            if (!isPlayer(sender)) { send(sender, "&eUse console set: &f/setloginemail <player> <email> --verified"); return true; }
            if (args == null || args.length < 1) { send(sender, "&eUse: &f/verifyemail <code>"); return true; }
            String key = lower(name(sender));
            File file = new File(dataFolder(plugin), "cracked-login-users.properties");
            Properties p = loadProps(file);
            String pending = p.getProperty(key + ".pending-email", "");
            String hash = p.getProperty(key + ".pending-email-code", "");
            long exp = parseLong(p.getProperty(key + ".pending-email-expires", "0"), 0L);
            // Missing keys read as blank or 0, so an absent or elapsed expiry counts as no active
            // code.
            if (pending.isBlank() || hash.isBlank() || exp < System.currentTimeMillis()) { send(sender, "&cNo active email verification code. Use &f/setloginemail <email>&c again."); return true; }
            // The code is compared by hash through constantEquals. A wrong code leaves the pending
            // entry as it is.
            if (!constantEquals(hash, sha256(args[0]))) { send(sender, "&cWrong verification code."); return true; }
            p.setProperty(key + ".email", pending);
            p.setProperty(key + ".email-verified", "true");
            p.setProperty(key + ".email-verified-at", String.valueOf(System.currentTimeMillis()));
            // The pending keys are cleared so the same code cannot activate the address twice.
            p.remove(key + ".pending-email"); p.remove(key + ".pending-email-code"); p.remove(key + ".pending-email-expires");
            saveProps(p, file);
            send(sender, "&aRecovery email verified and activated.");
            return true;
        } catch (Throwable ignored) {
            send(sender, "&cCould not verify email safely.");
            return true;
        }
    }

    /**
     * Any sender may start recovery. The given email must match the stored address after trimming
     * and lower-casing, and the verified flag must be "true".
     */
    private static boolean handleLoginRecover(Object plugin, Object sender, String[] args) {
        try {
            if (args == null || args.length < 2) { send(sender, "&eUse: &f/loginrecover <player> <email>"); return true; }
            String player = cleanPlayerArg(args[0]);
            String email = args[1].trim().toLowerCase(Locale.ROOT);
            if (!validEmail(email)) { send(sender, "&cThat email address does not look valid."); return true; }
            File file = new File(dataFolder(plugin), "cracked-login-users.properties");
            Properties p = loadProps(file);
            String key = lower(player);
            String stored = p.getProperty(key + ".email", "").trim().toLowerCase(Locale.ROOT);
            if (!Boolean.parseBoolean(p.getProperty(key + ".email-verified", "false")) || stored.isBlank() || !stored.equals(email)) {
                send(sender, "&cThat verified recovery email does not match the account."); return true;
            }
            String code = newCode(8);
            p.setProperty(key + ".reset-code", sha256(code));
            // Same clamp as the verification expiry: at least 5 minutes, read from
            // recovery-expire-minutes.
            p.setProperty(key + ".reset-code-expires", String.valueOf(System.currentTimeMillis() + Math.max(5, configInt(plugin, "cracked-login.email.recovery-expire-minutes", 10)) * 60000L));
            saveProps(p, file);
            boolean sent = sendEmail(plugin, stored, "OmniPanel login password reset", "Your OmniPanel password reset code for " + player + " is: " + code + "\n\nRun /loginreset " + code + " <newPassword> <newPassword> in Minecraft. This code expires soon.");
            if (sent) send(sender, "&aRecovery code sent to the verified email.");
            else {
                send(sender, "&eRecovery code generated, but SMTP is not configured or failed. Ask an owner to configure email SMTP.");
                if (configBool(plugin, "cracked-login.email.console-fallback-code", true)) audit(plugin, "[CrackedLogin] Password reset code for " + player + " <" + stored + ">: " + code);
            }
            return true;
        } catch (Throwable ignored) {
            send(sender, "&cCould not start recovery safely.");
            return true;
        }
    }

}
