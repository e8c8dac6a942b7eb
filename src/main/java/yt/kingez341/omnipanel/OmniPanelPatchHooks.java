package yt.kingez341.omnipanel;

public final class OmniPanelPatchHooks {
    private OmniPanelPatchHooks() {}

    /** Patch hook for setting a home; it never blocks. */
    public static boolean blockSetHome(Object plugin, Object player, int limit, Object home) {
        return false;
    }

    /** Patch hook for the rollback command; it never blocks. */
    public static boolean blockRollbackCommand(Object plugin, Object sender, Object args) {
        return false;
    }

    /**
     * Hands the plugin to Stable154Patch.install once extra commands are registered.
     */
    public static void afterRegisterExtraCommands(Object plugin) {
        Stable154Patch.install(plugin);
    }
}
