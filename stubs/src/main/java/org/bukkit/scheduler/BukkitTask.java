// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask).
package org.bukkit.scheduler;

public interface BukkitTask {
    /** A repeating task stops; a task not yet started never runs. */
    void cancel();
}
