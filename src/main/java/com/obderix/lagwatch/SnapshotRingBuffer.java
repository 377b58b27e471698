/*
 * Keeps snapshots in arrival order and drops those older than a set number of minutes, measured
 * against the current clock. Eviction runs on each add and each getAll, so the statistics see only
 * recent entries, while size and getLast do not evict.
 */
package com.obderix.lagwatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class SnapshotRingBuffer {
    private final Deque<Snapshot> buffer = new ArrayDeque<>();
    private final long maxAgeMillis;

    public SnapshotRingBuffer(int maxMinutes) {
        // The long literal keeps the product in long, so 5 minutes gives 300000 ms without int
        // overflow.
        this.maxAgeMillis = maxMinutes * 60_000L;
    }

    public void add(Snapshot snapshot) {
        buffer.addLast(snapshot);
        evictOld();
    }

    private void evictOld() {
        long cutoff = System.currentTimeMillis() - maxAgeMillis;
        // Only the head is checked, so eviction relies on snapshots being added in timestamp
        // order.
        while (!buffer.isEmpty() && buffer.peekFirst().timestamp() < cutoff) {
            buffer.pollFirst();
        }
    }

    public List<Snapshot> getAll() {
        evictOld();
        return new ArrayList<>(buffer);
    }

    public Snapshot getLast() {
        return buffer.peekLast();
    }

    public int size() { return buffer.size(); }

    public double averageTps() {
        List<Snapshot> all = getAll();
        // An empty window reports 20 TPS rather than zero.
        if (all.isEmpty()) return 20.0;
        return all.stream().mapToDouble(Snapshot::tps).average().orElse(20.0);
    }

    public double averageMspt() {
        List<Snapshot> all = getAll();
        if (all.isEmpty()) return 0.0;
        return all.stream().mapToDouble(Snapshot::mspt).average().orElse(0.0);
    }

    public double minTps() {
        List<Snapshot> all = getAll();
        if (all.isEmpty()) return 20.0;
        return all.stream().mapToDouble(Snapshot::tps).min().orElse(20.0);
    }

    public double maxMspt() {
        List<Snapshot> all = getAll();
        if (all.isEmpty()) return 0.0;
        return all.stream().mapToDouble(Snapshot::mspt).max().orElse(0.0);
    }
}
