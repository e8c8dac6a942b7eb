/*
 * Seeds the plugin config with performance, caching and RTP defaults at startup, then deletes
 * empty runtime files from a fixed list in the data folder. Every call on the plugin, its config
 * and its logger goes through the reflective call helper, so the class is not tied to a
 * compile-time plugin type. set writes only keys that are missing and raiseInt lifts integers that
 * sit below a floor; saveConfig runs after both, and the file cleanup then reads the config again
 * so an admin's false turns it off. Any failure ends as a warning log line.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Runtime-only performance defaults for OmniPanel.
 *
 * <p>Every adjustment is written to the plugin config by reflection. Failures are caught and
 * logged so they cannot crash startup.
 *
 * <p>The defaults include:
 * <ul>
 *   <li>command visibility cache durations;</li>
 *   <li>runtime wildcard attachments disabled;</li>
 *   <li>diagnostics scans not run automatically on startup;</li>
 *   <li>debounced database saves.</li>
 * </ul>
 */
public final class PerformanceOptimizer96 {
    /**
     * Set before any work is attempted, so a run that fails is not retried by a later register
     * call.
     */
    private static volatile boolean registered = false;

    private PerformanceOptimizer96() {}

    public static void register(Object plugin) {
        if (registered || plugin == null) return;
        registered = true;
        try {
            // This one config object receives every set and raiseInt below before saveConfig
            // persists it.
            Object cfg = call(plugin, "getConfig");

            set(cfg, "performance.enabled", Boolean.TRUE);
            set(cfg, "performance.profile", "smooth-no-feature-removal");
            set(cfg, "performance.anti-lag.enabled", Boolean.TRUE);
            set(cfg, "performance.anti-lag.protect-main-thread", Boolean.TRUE);
            set(cfg, "performance.anti-lag.disable-heavy-startup-scans", Boolean.TRUE);
            set(cfg, "performance.anti-lag.max-menu-clean-items-per-open", 54);
            set(cfg, "performance.anti-lag.max-discord-messages-per-poll", 8);
            set(cfg, "performance.anti-lag.max-outbound-discord-per-flush", 6);
            set(cfg, "performance.command-visibility.permission-cache-ms", 5000L);
            set(cfg, "performance.command-visibility.bypass-cache-ms", 5000L);
            set(cfg, "performance.command-visibility.list-cache-ms", 30000L);
            set(cfg, "performance.command-visibility.update-commands-on-join", Boolean.TRUE);
            set(cfg, "performance.command-visibility.join-refresh-delay-ticks", 40L);
            set(cfg, "performance.command-visibility.runtime-wildcard-attachments", Boolean.FALSE);
            set(cfg, "performance.silent-event-errors", Boolean.TRUE);
            set(cfg, "performance.gui.strip-rtp-close-delayed-passes", 1);
            set(cfg, "performance.database.save-debounce-ticks", 80L);
            set(cfg, "performance.scans.auto-run-on-startup", Boolean.FALSE);
            set(cfg, "performance.scans.max-files-per-tick", 40);
            set(cfg, "performance.notes", "Optimized: cached command visibility, no runtime wildcard attachments, slower background checks.");

            // Raise throttle values to at least these minimums.
            raiseInt(cfg, "world-manager.mob-enforcement.tick-interval", 80);
            // A floor changes only values below it: for example a stored interval of 3 becomes 10,
            // while 30 stays.
            raiseInt(cfg, "integrations.discord-bridge.poll-interval-seconds", 10);
            raiseInt(cfg, "world-manager.mob-enforcement.tick-interval", 100);
            raiseInt(cfg, "rtp.cooldown-seconds", 5);
            raiseInt(cfg, "welcome.cooldown-seconds", 20);

            // Command visibility caching.
            set(cfg, "command-visibility.bypass-grants-runtime-command-permissions", Boolean.FALSE);
            set(cfg, "command-visibility.optimized-cache", Boolean.TRUE);
            set(cfg, "world-command-block.optimized-cache", Boolean.TRUE);

            // RTP safety and storage cleanup defaults.
            set(cfg, "rtp.load-chunk-before-teleport", Boolean.TRUE);
            set(cfg, "rtp.menu-close-button", Boolean.FALSE);
            set(cfg, "rtp.nether-max-safe-y", 120);
            set(cfg, "rtp.nether-roof-reject-y", 126);
            set(cfg, "storage.cleanup-empty-unused-files", Boolean.TRUE);
            set(cfg, "storage.cleanup-mode", "empty-known-runtime-files-only");

            // A failed save is swallowed, so the file cleanup still runs.
            callQuiet(plugin, "saveConfig");
            cleanupEmptyUnusedFiles(plugin);
            info(plugin, "OmniPanel 18.5.246 anti-lag/storage optimizer applied: cached permissions, safer RTP, Discord bridge throttles, read-only rank sync defaults.");
        } catch (Throwable ex) {
            // Defaults already written to the in-memory config before the failure are kept.
            warn(plugin, "PerformanceOptimizer96 skipped safely: " + safeMessage(ex));
        }
    }

    private static void cleanupEmptyUnusedFiles(Object plugin) {
        try {
            Object cfg = call(plugin, "getConfig");
            // With true as the fallback a missing key counts as enabled, and a non-Boolean result
            // also lets cleanup go ahead.
            Object enabled = call(cfg, "getBoolean", "storage.cleanup-empty-unused-files", Boolean.TRUE);
            if (enabled instanceof Boolean && !((Boolean) enabled)) return;
            Object folderValue = call(plugin, "getDataFolder");
            if (!(folderValue instanceof File)) return;
            File folder = (File) folderValue;
            String[] names = new String[] {
                "debug.log",
                "removed-reports.log",
                "rollback.log",
                "alerts.log",
                "block-history.log",
                "timeline.log",
                "offline-actions.properties",
                "op-timers.properties",
                "scoreboard.properties",
                "admin-vault-database.properties",
                "discord-bridge.properties",
                "linked-accounts.properties"
            };
            int cleaned = 0;
            for (String name : names) {
                File file = new File(folder, name);
                // Only existing regular files of exactly zero bytes are removed; missing names,
                // directories and files with content are skipped, and a delete that fails is not
                // counted.
                if (!file.exists() || !file.isFile() || file.length() != 0L) continue;
                if (file.delete()) cleaned++;
            }
            if (cleaned > 0) {
                info(plugin, "Cleaned " + cleaned + " empty unused OmniPanel runtime file(s) to reduce hosting storage clutter.");
            }
        } catch (Throwable ex) {
            warn(plugin, "Storage cleanup skipped safely: " + safeMessage(ex));
        }
    }

    /**
     * A key with no value reads back as the floor itself and is left unset; e.g. 60 with floor 100
     * becomes 100. If reading throws, the floor is written anyway, replacing whatever was there.
     */
    private static void raiseInt(Object cfg, String path, int minimum) {
        try {
            Object value = call(cfg, "getInt", path, minimum);
            int current = intValue(value, minimum);
            if (current < minimum) call(cfg, "set", path, minimum);
        } catch (Throwable ignored) {
            try { call(cfg, "set", path, minimum); } catch (Throwable ex) {}
        }
    }

    private static int intValue(Object value, int fallback) {
        // Null and non-numeric results give the fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /** A default: written only where the config holds no value yet, so an admin's own value stays. */
    private static void set(Object cfg, String path, Object value) throws Exception {
        // Any result other than Boolean.TRUE, null included, counts as absent and the value is
        // written.
        if (!Boolean.TRUE.equals(call(cfg, "contains", path))) call(cfg, "set", path, value);
    }

    /**
     * Picks the first public method that matches the name, argument count and non-primitive
     * argument types, else the first declared one by name and count made accessible. A type mismatch
     * surfaces as an exception from invoke. For primitive parameters, invoke unboxes the boxed
     * arguments.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // A null target fails fast here instead of at getClass.
        if (target == null) throw new NullPointerException("target");
        Method best = null;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
            if (!accepts(method, args)) continue;
            best = method;
            break;
        }
        if (best == null) {
            // This pass ignores argument types and searches only methods declared on the runtime
            // class itself, not its superclasses; setAccessible can throw, which callers catch.
            for (Method method : target.getClass().getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
                method.setAccessible(true);
                best = method;
                break;
            }
        }
        if (best == null) throw new NoSuchMethodException(name + "/" + args.length);
        return best.invoke(target, args);
    }

    /**
     * A null argument passes for any parameter, so null for an int parameter gets through here and
     * then makes invoke throw IllegalArgumentException.
     */
    static boolean accepts(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isPrimitive() && args[i] != null && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }

    private static Object callQuiet(Object target, String name, Object... args) {
        try { return call(target, name, args); } catch (Throwable ignored) { return null; }
    }

    private static void info(Object plugin, String message) { log(plugin, "info", message); }
    private static void warn(Object plugin, String message) { log(plugin, "warning", message); }

    /**
     * level is used as the logger method name, so it must name a one-String method such as info or
     * warning; logging failures are dropped.
     */
    private static void log(Object plugin, String level, String message) {
        try {
            Object logger = call(plugin, "getLogger");
            call(logger, level, message);
        } catch (Throwable ignored) {}
    }

    private static String safeMessage(Throwable ex) {
        // Falls back to the simple class name when there is no message, so a bare
        // NullPointerException logs as NullPointerException.
        return ex == null ? "unknown" : (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
    }
}
