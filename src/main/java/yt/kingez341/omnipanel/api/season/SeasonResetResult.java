/*
 * Outcome of one provider's reset or preflight check.
 */
package yt.kingez341.omnipanel.api.season;

public record SeasonResetResult(boolean success, int affectedPlayers, String message) {
    public static SeasonResetResult success(int affectedPlayers, String message) {
        // Negative counts are clamped to zero, for example -3 becomes 0, and a null message
        // becomes "Completed".
        return new SeasonResetResult(true, Math.max(0, affectedPlayers), message == null ? "Completed" : message);
    }

    public static SeasonResetResult failure(String message) {
        // Failures always report zero affected players.
        return new SeasonResetResult(false, 0, message == null ? "Failed" : message);
    }
}
