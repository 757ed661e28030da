// Stand-in for the Bukkit API (part of the stand-in server, written for this project): tasks counted in
// server ticks. Sync tasks run on the main thread when the server ticks; async ones run on worker threads,
// timed by the same ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async worker");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger running = new AtomicInteger();
    private final BiConsumer<BukkitTask, Throwable> onError;
    private int nextId = 1;
    private long currentTick;

    /** onError reports a task that threw. */
    public BukkitScheduler(BiConsumer<BukkitTask, Throwable> onError) {
        this.onError = onError;
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable r, boolean async, long delay, long period) {
        // A disabled plug-in gives IllegalArgumentException in this stub, where Bukkit throws
        // IllegalPluginAccessException for the same message.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        // A period of zero or less makes a one-off task in this stub, while Bukkit turns a period
        // of zero into one tick, so that task repeats every tick.
        BukkitTask t = new BukkitTask(nextId++, plugin, r, async, currentTick + Math.max(1, delay), period <= 0 ? -1 : period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, false, 0, -1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, period); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, period); }
    public int scheduleSyncDelayedTask(Plugin p, Runnable r) { return runTask(p, r).getTaskId(); }
    public int scheduleSyncDelayedTask(Plugin p, Runnable r, long delay) { return runTaskLater(p, r, delay).getTaskId(); }
    public int scheduleSyncRepeatingTask(Plugin p, Runnable r, long delay, long period) { return runTaskTimer(p, r, delay, period).getTaskId(); }

    /** Starts the task on a worker thread now. */
    public synchronized BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        if (p == null || !p.isEnabled()) throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        // The task starts on a worker at once in this stub, while Bukkit queues async tasks and
        // starts them on the next tick.
        BukkitTask t = new BukkitTask(nextId++, p, r, true, currentTick, -1);
        submit(t);
        return t;
    }

    public synchronized void cancelTask(int id) {
        for (BukkitTask t : tasks) if (t.id == id) t.cancelled = true;
        tasks.removeIf(t -> t.id == id);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.owner == plugin);
    }

    private void submit(BukkitTask t) {
        running.incrementAndGet();
        workers.execute(() -> {
            try {
                if (!t.cancelled) t.task.run();
            } catch (Throwable e) {
                onError.accept(t, e);
            } finally {
                running.decrementAndGet();
            }
        });
    }

    /** One server tick: runs the sync tasks that are due, starts the async ones that are due. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask t : new ArrayList<>(tasks)) {
                if (t.cancelled) {
                    tasks.remove(t);
                } else if (t.nextRun <= currentTick) {
                    due.add(t);
                    if (t.period > 0) t.nextRun += t.period; else tasks.remove(t);
                }
            }
        }
        for (BukkitTask t : due) {
            if (t.async) {
                submit(t);
            } else if (!t.cancelled) {
                try {
                    t.task.run();
                } catch (Throwable e) {
                    onError.accept(t, e);
                }
            }
        }
    }

    /** Waits (up to ten seconds) until no async task is running. */
    public void awaitAsync() {
        long end = System.currentTimeMillis() + 10_000;
        while (running.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void shutdown() {
        awaitAsync();
        workers.shutdownNow();
    }
}
