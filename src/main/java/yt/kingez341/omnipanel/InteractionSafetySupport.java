/*
 * Decides whether an item's display name marks it as a staff mode item: it removes colour codes,
 * lower-cases the name and looks for any of a fixed set of phrases.
 */
package yt.kingez341.omnipanel;

import java.util.Locale;

public final class InteractionSafetySupport {
    private InteractionSafetySupport() {}

    public static boolean shouldHandleStaffModeItem(String displayName) {
        if (displayName == null) return false;
        String normalized = stripColors(displayName).toLowerCase(Locale.ROOT).trim();
        if (normalized.isEmpty()) return false;
        return normalized.contains("player browser")
                || normalized.contains("toggle vanish")
                || normalized.contains("staff chat")
                || normalized.contains("open panel")
                || normalized.contains("unavailable")
                || normalized.contains("disabled wand")
                || normalized.contains("disabled stick")
                || normalized.contains("exit staff mode");
    }

    private static String stripColors(String value) {
        // Drops '&' or '§' plus one code character, e.g. "§aExit Staff Mode" becomes "Exit Staff
        // Mode".
        return value.replaceAll("(?i)[&§][0-9A-FK-ORX]", "");
    }
}
