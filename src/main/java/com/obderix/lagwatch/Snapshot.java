/*
 * Immutable record of one server performance sample, stamped with its time in epoch milliseconds.
 */
package com.obderix.lagwatch;

import java.text.SimpleDateFormat;
import java.util.Date;

public record Snapshot(
        long timestamp,
        double tps,
        double mspt,
        long memoryUsedMB,
        int entityCount,
        int chunkCount,
        int playerCount
) {
    @Override
    public String toString() {
        // Shows only hours, minutes and seconds in the default time zone, and rounds TPS and MSPT
        // to one decimal.
        return String.format("[%s] TPS: %.1f | MSPT: %.1fms | RAM: %dMB | Entities: %d | Chunks: %d | Players: %d",
                new SimpleDateFormat("HH:mm:ss").format(new Date(timestamp)), tps, mspt, memoryUsedMB, entityCount, chunkCount, playerCount);
    }
}
