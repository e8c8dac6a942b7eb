// Stand-in for the Paper API type org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
