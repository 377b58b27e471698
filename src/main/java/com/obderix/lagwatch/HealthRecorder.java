/*
 * Samples server health on a repeating Bukkit task and turns bad samples into recorded incidents
 * and operator alerts. Each run builds a Snapshot (TPS, MSPT, memory, entities, chunks, players)
 * and adds it to the shared ring buffer. For the first 100 runs it only records; after that, each
 * run checks for a lag machine and then for an incident. An incident captures the buffer's
 * history, is saved to the IncidentStore and sent to Discord, and when alerts are enabled it is
 * shown to online operators with chunk hotspots. Cooldowns and the previous entity count live in
 * fields, so each check compares against earlier runs of this same instance.
 */
package com.obderix.lagwatch;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

public class HealthRecorder extends BukkitRunnable {

    private final SnapshotRingBuffer buffer;
    private final IncidentStore incidentStore;
    private final LagWatchPlugin plugin;
    private final ChunkHotspotDetector hotspotDetector;
    private final LagMachineDetector lagMachineDetector;
    private final DiscordWebhook discordWebhook;

    /**
     * Millisecond timestamps of the last incident and the last lag-machine alert. A value of 0
     * means none yet, so the first check passes any cooldown.
     */
    private long lastIncidentTime = 0;
    private long lastLagMachineAlertTime = 0;
    /**
     * Stays -1 until the first sample. The spike check only runs when this is above 0, so a zero
     * baseline never causes a division by zero.
     */
    private int lastEntityCount = -1;
    private boolean warmingUp = true;
    private int warmupRuns = 0;
    /**
     * With the default sample interval of 20 ticks, 100 runs take about 100 seconds at 20 TPS.
     */
    private static final int WARMUP_RUNS = 100;

    public HealthRecorder(SnapshotRingBuffer buffer, IncidentStore incidentStore, LagWatchPlugin plugin, LagMachineDetector lagMachineDetector, DiscordWebhook discordWebhook) {
        this.buffer = buffer;
        this.incidentStore = incidentStore;
        this.plugin = plugin;
        this.hotspotDetector = new ChunkHotspotDetector();
        this.lagMachineDetector = lagMachineDetector;
        this.discordWebhook = discordWebhook;
    }

    private double getMinTps() { return plugin.getConfig().getDouble("thresholds.min-tps", 14.0); }
    private double getMaxMspt() { return plugin.getConfig().getDouble("thresholds.max-mspt", 100.0); }
    private double getEntitySpikePercent() { return plugin.getConfig().getDouble("thresholds.entity-spike-percent", 50.0); }
    /**
     * Multiplying by 1000L makes the result a long. For example, the default 30 gives 30000 ms.
     */
    private long getIncidentCooldownMs() { return plugin.getConfig().getInt("incident-cooldown-seconds", 30) * 1000L; }
    private boolean isAlertsEnabled() { return plugin.getConfig().getBoolean("alerts-enabled", true); }
    private int getHotspotMinEntities() { return plugin.getConfig().getInt("hotspot-min-entities", 20); }

    @Override
    public void run() {
        // Takes the first of the server's TPS averages and caps it at 20.
        double tps = Math.min(20.0, Bukkit.getServer().getTPS()[0]);
        // MSPT is derived from TPS here, not measured. For example, 16.0 TPS gives 62.5 ms.
        // Because TPS is capped at 20, the result never goes below 50 ms, and a TPS of zero reads
        // as 1000 ms.
        double mspt = tps > 0 ? 1000.0 / tps : 1000.0;

        Runtime runtime = Runtime.getRuntime();
        // Used heap in mebibytes: the allocated heap minus its free part, divided by 1048576 (1024
        // × 1024).
        long memoryUsedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;

        int entityCount = 0;
        int chunkCount = 0;
        for (World world : Bukkit.getWorlds()) {
            entityCount += world.getEntityCount();
            chunkCount += world.getLoadedChunks().length;
        }

        int playerCount = Bukkit.getOnlinePlayers().size();

        Snapshot snapshot = new Snapshot(
                System.currentTimeMillis(),
                tps,
                mspt,
                memoryUsedMB,
                entityCount,
                chunkCount,
                playerCount
        );

        buffer.add(snapshot);

        if (warmingUp) {
            warmupRuns++;
            // The entity baseline is updated during warmup too, so the first real spike check
            // compares against the last warmup sample instead of -1.
            lastEntityCount = entityCount;
            if (warmupRuns >= WARMUP_RUNS) {
                warmingUp = false;
                plugin.getLogger().info("LagWatch warmup complete - incident detection active.");
            }
            return;
        }

        // scan() clears the redstone counters, so a lag machine found in this run is handed to the
        // incident check rather than scanned for again.
        LagMachineDetector.LagMachineResult lagMachine = checkForLagMachine(tps);
        checkForIncident(snapshot, entityCount, lagMachine);

        // The baseline is updated only after the incident check, so a spike is measured against
        // the previous sample, one interval earlier.
        lastEntityCount = entityCount;
    }

    /**
     * Rate-limited to one alert per 30 seconds, separately from the incident cooldown. The
     * timestamp is set only when a machine is found, so a null scan leaves the next run free to
     * scan again. When alerts are disabled no scan happens here, and the redstone counters keep
     * growing until an incident scan clears them.
     */
    private LagMachineDetector.LagMachineResult checkForLagMachine(double currentTps) {
        if (!isAlertsEnabled()) return null;

        long now = System.currentTimeMillis();
        if (now - lastLagMachineAlertTime < 30000) return null;

        LagMachineDetector.LagMachineResult result = lagMachineDetector.scan(currentTps);
        if (result == null) return null;

        lastLagMachineAlertTime = now;

        plugin.getLogger().warning("LagWatch: Possible lag machine at " + result.getCoords());

        discordWebhook.sendLagMachineAlert(result);

        // Only operators get the chat alert. The Discord alert above is sent whether or not anyone
        // is online.
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.isOp())
                .forEach(p -> {
                    p.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_RED));
                    p.sendMessage(Component.text("  ⚠ Lag Machine Detected!", NamedTextColor.RED));
                    p.sendMessage(Component.text("  Location: " + result.getCoords(), NamedTextColor.YELLOW));
                    p.sendMessage(Component.text("  Redstone signals/s: " + result.redstoneSignals(), NamedTextColor.WHITE));
                    p.sendMessage(Component.text("  Active blocks: " + result.activeBlocks(), NamedTextColor.WHITE));
                    p.sendMessage(Component.text("  Entities: " + result.entities(), NamedTextColor.WHITE));
                    p.sendMessage(Component.text("  Use /blackbox tp <incident id> to teleport", NamedTextColor.GRAY));
                    p.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_RED));
                });
        return result;
    }

    /**
     * Reasons are tried in the order TPS, MSPT, entity spike, and only the first match is
     * reported. All three share one incident cooldown.
     */
    private void checkForIncident(Snapshot snapshot, int entityCount, LagMachineDetector.LagMachineResult lagMachine) {
        long now = System.currentTimeMillis();
        if (now - lastIncidentTime < getIncidentCooldownMs()) return;

        String reason = null;

        if (snapshot.tps() < getMinTps()) {
            reason = String.format("TPS dropped to %.1f (threshold: %.1f)", snapshot.tps(), getMinTps());
        } else if (snapshot.mspt() > getMaxMspt()) {
            reason = String.format("MSPT spiked to %.1fms (threshold: %.1fms)", snapshot.mspt(), getMaxMspt());
        } else if (lastEntityCount > 0) {
            // Percent change from the previous sample. For example, going from 200 to 320 entities
            // gives (120 / 200) × 100 = 60, which meets the default 50. A drop gives a negative
            // value and never triggers.
            double entityIncrease = ((double)(entityCount - lastEntityCount) / lastEntityCount) * 100;
            if (entityIncrease >= getEntitySpikePercent()) {
                reason = String.format("Entity count spiked by %.0f%% (%d to %d)", entityIncrease, lastEntityCount, entityCount);
            }
        }

        if (reason != null) {
            // The cooldown starts only when an incident is actually recorded, so runs without a
            // reason don't delay the next incident.
            lastIncidentTime = now;

            // Reuses this run's lag-machine result if there is one; otherwise it scans now, which
            // also clears the redstone counters. The scan returns null at or above
            // lagmachine.tps-threshold, so an entity-spike incident at 19.5 TPS gets no lag source
            // under the default of 18.0.
            LagMachineDetector.LagMachineResult lagResult = lagMachine != null ? lagMachine : lagMachineDetector.scan(snapshot.tps());

            // The incident keeps whatever buffer.getAll() returns as its snapshot history, which
            // later gives its worst TPS and peak entities.
            Incident incident = new Incident(reason, buffer.getAll());
            if (lagResult != null) {
                incident.setLagMachineResult(lagResult);
            }
            incidentStore.save(incident);
            plugin.getLogger().warning("LagWatch incident: " + reason);

            discordWebhook.sendIncidentAlert(incident);

            // The incident is already saved and sent to Discord at this point. Turning alerts off
            // skips only the hotspot lookup and the in-game messages.
            if (!isAlertsEnabled()) return;

            // Passes 3 and the configured hotspot minimum. Each returned chunk is printed to chat
            // numbered from #1.
            List<ChunkHotspotDetector.HotspotChunk> hotspots = hotspotDetector.findHotspots(3, getHotspotMinEntities());

            // An effectively-final copy, so the lambda below can use it.
            String finalReason = reason;
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.isOp())
                    .forEach(p -> {
                        p.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.RED));
                        p.sendMessage(Component.text("  ⚠ LagWatch Alert!", NamedTextColor.RED));
                        p.sendMessage(Component.text("  " + finalReason, NamedTextColor.YELLOW));

                        // The teleport hint is shown only when a lag source is attached to this
                        // incident.
                        if (lagResult != null) {
                            p.sendMessage(Component.text("  Lag source: " + lagResult.getCoords(), NamedTextColor.GOLD));
                            p.sendMessage(Component.text("  Use /blackbox tp " + incident.getId() + " to teleport", NamedTextColor.GRAY));
                        }

                        if (!hotspots.isEmpty()) {
                            p.sendMessage(Component.text("  Chunk Hotspots:", NamedTextColor.GOLD));
                            for (int i = 0; i < hotspots.size(); i++) {
                                ChunkHotspotDetector.HotspotChunk hotspot = hotspots.get(i);
                                p.sendMessage(Component.text("  #" + (i + 1) + " " + hotspot.getCoords() + " (" + hotspot.entityCount() + " entities)", NamedTextColor.WHITE));
                            }
                        }

                        p.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.RED));
                    });
        }
    }
}
