package yt.kingez341.omnipanel;

/**
 * pluginRef is read on every run, so a later install call takes over from owner.
 */
class TabRefreshTask implements Runnable {
    final Object owner;
    TabRefreshTask(Object owner) { this.owner = owner; }

    @Override public void run() {
        try {
            Object plugin = Core171Support.pluginRef != null ? Core171Support.pluginRef : owner;
            for (Object p : Core171Support.onlinePlayers()) Core171Support.applyTab(plugin, p);
        } catch (Throwable ignored) {
        }
    }
}
