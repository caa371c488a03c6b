// Stand-in server host: the scheduler. Each tick of the main loop runs the due sync tasks and hands the
// due async ones to a pool; repeating tasks are queued again when they start.
package standin.server;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler Async-" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private int ids;

    private final class Task implements BukkitTask, Runnable {
        final int id = ++ids;
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }

        @Override
        public void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable e) {
                Out.log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", e);
            }
        }
    }

    private synchronized BukkitTask add(Plugin p, Runnable r, boolean sync, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException for a disabled plug-in, while this stub
        // throws IllegalStateException.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(p, r, sync, period);
        t.due = tick + Math.max(delay, 0);
        queue.add(t);
        return t;
    }

    /** Called by the main loop once per tick. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            while (!queue.isEmpty() && queue.peek().due <= tick) {
                Task t = queue.poll();
                if (t.cancelled) continue;
                due.add(t);
                if (t.period > 0) {
                    t.due = tick + t.period;
                    queue.add(t);
                }
            }
        }
        for (Task t : due) {
            if (t.sync) t.run();
            else pool.execute(t);
        }
    }

    void shutdown() {
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, 0); }
    /**
     * A period below 1 becomes 1, so a negative period repeats every tick here, where Bukkit runs
     * that task only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, Math.max(period, 1)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, false, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, Math.max(period, 1)); }

    @Override
    public synchronized void cancelTasks(Plugin p) {
        queue.forEach(t -> t.cancelled |= t.owner == p);
        queue.removeIf(t -> t.cancelled);
    }
}
