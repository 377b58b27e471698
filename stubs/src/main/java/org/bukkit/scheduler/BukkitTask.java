// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final Plugin owner;
    final Runnable runnable;
    /** The next tick it runs at, and the ticks between runs. */
    long nextTick;
    final long period;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextTick, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public Plugin getOwner() { return owner; }
    public void cancel() { cancelled = true; }
    boolean isCancelled() { return cancelled; }
}
