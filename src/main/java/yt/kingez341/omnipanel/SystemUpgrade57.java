/*
 * Starts each plugin subsystem in a fixed order on enable, passing every step through run so a
 * failure is logged and the next step still starts. Steps mostly pass the plugin to a register or
 * install method; one binds commands through a method reference taking no plugin. Once all steps
 * have run, the punishment system is asked again whether it still owns its command, and failure
 * there is logged as severe.
 */
package yt.kingez341.omnipanel;

import org.bukkit.plugin.java.JavaPlugin;

/** Registers the plugin's subsystems, logging each failure instead of aborting the rest. */
public final class SystemUpgrade57 {
    public static void register(JavaPlugin plugin) {
        // A null plugin means nothing is registered, and the final ownership check is skipped too.
        if (plugin == null) return;
        run(plugin, "Punishment X early registration", () -> PunishmentSystem.register(plugin));
        run(plugin, "CheckBanCommand", () -> CheckBanCommand.register(plugin));
        // AntiLagConfigStore is touched twice: registered here, then synced to the plugin later,
        // after the Core159 runtime services step.
        run(plugin, "AntiLag external configuration", () -> AntiLagConfigStore.register(plugin));
        run(plugin, "Anti-Steal Teams bridge", () -> TeamLockedChestAccessBridge.register(plugin));
        run(plugin, "Jail authority runtime", () -> JailAuthorityRuntime.register(plugin));
        run(plugin, "PerformanceOptimizer96", () -> PerformanceOptimizer96.register(plugin));
        run(plugin, "Core171Support", () -> Core171Support.install(plugin));
        run(plugin, "Staff Mode advanced settings", () -> StaffModeService.register(plugin));
        run(plugin, "ChatColorRankRuntime", () -> ChatColorRankRuntime.register(plugin));
        run(plugin, "RankSyncRuntimeFix", () -> RankSyncRuntimeFix.install(plugin));
        run(plugin, "RankDisplayNameManager", () -> RankDisplayNameManager.register(plugin));
        run(plugin, "AdvancedEnderStorageService", () -> AdvancedEnderStorageService.register(plugin));
        run(plugin, "AdvancedPlayerActionsService", () -> AdvancedPlayerActionsService.register(plugin));
        run(plugin, "SeasonResetService", () -> SeasonResetService.register(plugin));
        run(plugin, "AdminToolsOneTap99", () -> AdminToolsOneTap99.register(plugin));
        run(plugin, "CommandStabilityRuntime", () -> CommandStabilityRuntime.register(plugin));
        run(plugin, "RuntimeCommandVisibilityBridge", () -> RuntimeCommandVisibilityBridge.register(plugin));
        run(plugin, "OmniPanelSecurityAndDiscordUpgrade", () -> OmniPanelSecurityAndDiscordUpgrade.register(plugin));
        run(plugin, "DiscordSRV advanced integration", () -> DiscordSrvAdvancedRuntime.register(plugin));
        run(plugin, "Core159 canonical runtime services", () -> Core159Support.installRuntimeServices(plugin));
        run(plugin, "AntiLag configuration sync", () -> AntiLagConfigStore.syncToPlugin(plugin));
        run(plugin, "CoreSystems175X", () -> CoreSystems175X.register(plugin));
        run(plugin, "StaffInvSeeAntiStealRuntime", () -> StaffInvSeeAntiStealRuntime.register(plugin));
        run(plugin, "InvSeeCommandBridge", () -> InvSeeCommandBridge.register(plugin));
        run(plugin, "OmniPanel225CommandFix", () -> OmniPanel225CommandFix.register(plugin));
        run(plugin, "OmniPanel230RealFix", () -> OmniPanel230RealFix.register(plugin));
        run(plugin, "OmniPanelAdvancedRuntime", () -> OmniPanelAdvancedRuntime.install(plugin));
        run(plugin, "RuntimeHardfix246", () -> RuntimeHardfix246.install(plugin));
        run(plugin, "RuntimeHardfix248", () -> RuntimeHardfix248.install(plugin));
        run(plugin, "RuntimeHardfix249", () -> RuntimeHardfix249.install(plugin));
        run(plugin, "RuntimeHardfix251", () -> RuntimeHardfix251.install(plugin));
        run(plugin, "KitSystem", () -> KitSystem.register(plugin));
        run(plugin, "EventSystem", () -> EventSystem.register(plugin));
        // Takes no plugin argument, unlike the other steps.
        run(plugin, "CRACK command binding", CrackedLoginAndRegionWelcomePatch::rebindCommands);
        run(plugin, "LIVE/AFK presence sessions", () -> PresenceSessionManager.register(plugin));
        run(plugin, "Session badge commands", () -> SessionBadgeCommand.register(plugin));
        run(plugin, "Original panel transitions", () -> PanelTransitionAnimator.register(plugin));
        run(plugin, "TAB stability runtime", () -> TabStabilityRuntime.register(plugin));
        run(plugin, "Developer API service", () -> OmniPanelAddonRuntime.install(plugin));
        run(plugin, "Legacy Developer API key", () -> OmniPanelDeveloperAPI.ensureApiKey(plugin));
        // Runs last, after every step has had its chance, so a later step that took over the
        // command shows up here; the result is only logged.
        if (!PunishmentSystem.ensureBound(plugin)) {
            plugin.getLogger().severe("Punishment X final command ownership check failed. /punish is unavailable.");
        }
    }

    private static void run(JavaPlugin plugin, String label, Runnable task) {
        try {
            task.run();
        } catch (LinkageError | RuntimeException e) {
            // Example message: "OmniPanel subsystem KitSystem failed to register:
            // IllegalStateException - reason", with the dash part omitted when the message is
            // null.
            plugin.getLogger().warning("OmniPanel subsystem " + label + " failed to register: "
                    + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : " - " + e.getMessage()));
        }
    }
}
