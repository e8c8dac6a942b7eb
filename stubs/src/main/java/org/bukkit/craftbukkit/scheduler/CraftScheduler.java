// Stand-in server implementation of org.bukkit.scheduler.BukkitScheduler: tasks run on the ticks the host advances with tick().
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
    private final List<CraftTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in Scheduler Async");
        t.setDaemon(true);
        return t;
    });
    private int nextId = 1;
    private volatile long currentTick;

    public CraftScheduler() {}

    /** Host helper: advances one tick and runs the sync tasks due on it, in order of scheduling. */
    public void tick() {
        List<CraftTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (CraftTask t : tasks) if (!t.cancelled && t.nextRun <= currentTick) due.add(t);
            due.sort(Comparator.comparingLong((CraftTask t) -> t.nextRun).thenComparingInt(t -> t.id));
            for (CraftTask t : due) {
                if (t.period > 0) t.nextRun = currentTick + t.period;
                else tasks.remove(t);
            }
        }
        for (CraftTask t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run(); else async.execute(t::run);
        }
    }

    private synchronized CraftTask add(Plugin plugin, Runnable task, long delay, long period, boolean sync) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        CraftTask t = new CraftTask(nextId++, plugin, task, sync, period <= 0 ? -1 : period);
        // As on a server, a task without delay is due on the tick it was scheduled in (it still runs on the next tick, ahead
        // of the tasks due on that one).
        t.nextRun = currentTick + Math.max(0L, delay);
        tasks.add(t);
        return t;
    }

    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true).id; }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return scheduleSyncDelayedTask(plugin, task, 0L); }
    /**
     * A period below zero becomes 1 here, so the task repeats every tick, while CraftBukkit treats
     * any period under -1 as no repeat and runs the task once; both turn a period of 0 into 1.
     */
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1L, period), true).id; }
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0L, -1, true); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }
    /**
     * Same clamp as above: a negative period repeats every tick in this stub, while on CraftBukkit
     * the task runs only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1L, period), true); }

    @Override public synchronized void cancelTask(int taskId) {
        for (CraftTask t : new ArrayList<>(tasks)) if (t.id == taskId) t.cancel();
    }
    @Override public synchronized void cancelTasks(Plugin plugin) {
        for (CraftTask t : new ArrayList<>(tasks)) if (t.plugin == plugin) t.cancel();
    }

    /** One scheduled task (public, as the plug-in may reflect on it). */
    public final class CraftTask implements BukkitTask {
        final int id; final Plugin plugin; final Runnable runnable; final boolean sync; final long period;
        long nextRun; volatile boolean cancelled;
        CraftTask(int id, Plugin plugin, Runnable runnable, boolean sync, long period) {
            this.id = id; this.plugin = plugin; this.runnable = runnable; this.sync = sync; this.period = period;
        }
        void run() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                Logger log;
                try { log = plugin.getLogger(); } catch (Throwable e) { log = null; }
                if (log == null) log = Logger.getLogger("Minecraft");
                log.log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", ex);
            }
        }
        @Override public void cancel() {
            cancelled = true;
            synchronized (CraftScheduler.this) { tasks.remove(this); }
        }
    }
}
