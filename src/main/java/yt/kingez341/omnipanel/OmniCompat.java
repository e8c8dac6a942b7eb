/*
 * Sends a message to the console and to every online player through reflection on Bukkit, and
 * returns how many sends succeeded. If Bukkit or its sender lookups throw, the message is printed
 * to standard output with its colour codes stripped and counted as one send.
 */
package yt.kingez341.omnipanel;

public final class OmniCompat {
    private OmniCompat() {}

    public static int broadcastMessage(String message) {
        // A null message sends nothing and returns 0.
        if (message == null) return 0;
        int sent = 0;
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object console = bukkit.getMethod("getConsoleSender").invoke(null);
            // A target without a usable sendMessage(String) is skipped and not counted.
            if (send(console, message)) sent++;
            Object players = bukkit.getMethod("getOnlinePlayers").invoke(null);
            if (players instanceof Iterable<?>) {
                for (Object player : (Iterable<?>) players) {
                    if (send(player, message)) sent++;
                }
            }
        } catch (Throwable ignored) {
            try { System.out.println(stripColor(message)); sent++; } catch (Throwable ignored2) {}
        }
        return sent;
    }

    private static boolean send(Object target, String message) {
        if (target == null || message == null) return false;
        try {
            target.getClass().getMethod("sendMessage", String.class).invoke(target, message);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String stripColor(String value) {
        // Removes a section sign and the code character after it, ignoring case; for example
        // "§aHi§r" becomes "Hi".
        return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }
}
