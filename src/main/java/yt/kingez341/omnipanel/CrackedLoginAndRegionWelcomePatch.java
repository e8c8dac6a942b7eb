package yt.kingez341.omnipanel;

/** Start-up step "CRACK command binding"; takes no plugin argument. Its issue gives it its work. */
final class CrackedLoginAndRegionWelcomePatch {
    private CrackedLoginAndRegionWelcomePatch() {
    }

    static void rebindCommands() {
    }
}
