/*
 * Passes each online player to Core171Support.applyTab with Core171Support.pluginRef, or the
 * constructor's owner while that is unset; a throw for one player is logged as a warning and the
 * remaining players still run.
 */
package yt.kingez341.omnipanel;

class TabRefreshTask implements Runnable {
    final Object owner;
    TabRefreshTask(Object owner) { this.owner = owner; }

    @Override public void run() {
        try {
            Object plugin = Core171Support.pluginRef != null ? Core171Support.pluginRef : owner;
            for (Object p : Core171Support.onlinePlayers()) {
                try {
                    Core171Support.applyTab(plugin, p);
                } catch (Throwable t) {
                    java.util.logging.Logger.getLogger(TabRefreshTask.class.getName())
                            .log(java.util.logging.Level.WARNING, "Failed to apply tab to player " + p, t);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
