/*
 * Holds one recorded incident: a short random id, the creation time, the reason text and the
 * snapshot history captured when it was raised. A lag-machine result can be attached after
 * construction. The summary getters work out the worst TPS and peak entity count from the
 * snapshots on each call.
 */
package com.obderix.lagwatch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Incident {

    private final String id;
    private final long timestamp;
    private final String reason;
    private final List<Snapshot> snapshots;
    private LagMachineDetector.LagMachineResult lagMachineResult;

    public Incident(String reason, List<Snapshot> snapshots) {
        // The id is the first 8 characters of a random UUID string, which is short enough to type
        // in commands. Uniqueness against other incidents is not checked.
        this.id = UUID.randomUUID().toString().substring(0, 8);
        this.timestamp = System.currentTimeMillis();
        this.reason = reason;
        this.snapshots = snapshots;
    }

    public void setLagMachineResult(LagMachineDetector.LagMachineResult result) {
        this.lagMachineResult = result;
    }

    public LagMachineDetector.LagMachineResult getLagMachineResult() { return lagMachineResult; }
    public String getId() { return id; }
    public long getTimestamp() { return timestamp; }
    public String getReason() { return reason; }
    public List<Snapshot> getSnapshots() { return snapshots; }

    public String getFormattedTime() {
        // Formats in the JVM's default time zone and creates a new formatter on each call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }

    /**
     * An empty snapshot list reports 20.0, the TPS cap, so it reads as healthy. Peak entities
     * likewise falls back to 0.
     */
    public double getWorstTps() {
        return snapshots.stream()
                .mapToDouble(Snapshot::tps)
                .min()
                .orElse(20.0);
    }

    public int getPeakEntities() {
        return snapshots.stream()
                .mapToInt(Snapshot::entityCount)
                .max()
                .orElse(0);
    }
}
