/*
 * Finds the loaded chunk most likely to be causing lag by combining three per-chunk measures. The
 * first is redstone current changes, counted by an event listener since the last scan. The second
 * is tile blocks of eight listed types, and the third is entities. The listener fills a concurrent
 * map keyed by world and chunk coordinates, and scan clears that map on both of its return paths,
 * so each scan sees only changes since the previous one. The full walk over chunks happens only
 * when the current TPS is below the configured threshold.
 */
package com.obderix.lagwatch;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;

public class LagMachineDetector implements Listener {

    private final LagWatchPlugin plugin;
    /**
     * Keys come from chunkKey; each value counts the redstone current changes in that chunk since
     * the map was last cleared.
     */
    private final ConcurrentHashMap<String, Integer> redstoneSignals = new ConcurrentHashMap<>();

    public record LagMachineResult(
            String worldName,
            double centerX,
            double centerZ,
            int redstoneSignals,
            int activeBlocks,
            int entities
    ) {
        public String getCoords() {
            // Coordinates are printed without decimals, so a chunk at (2, -3) prints "X: 40, Z:
            // -40".
            return String.format("X: %.0f, Z: %.0f (World: %s)", centerX, centerZ, worldName);
        }

        // A chunk counts as a lag machine when at least two of the three thresholds are met.
        public boolean isLagMachine(int minRedstone, int minActiveBlocks, int minEntities) {
            // With the defaults 50/15/30, a chunk with 80 signals, 20 active blocks and 5 entities
            // qualifies. A chunk with only 200 signals does not.
            int triggeredCount = 0;
            if (redstoneSignals >= minRedstone) triggeredCount++;
            if (activeBlocks >= minActiveBlocks) triggeredCount++;
            if (entities >= minEntities) triggeredCount++;
            return triggeredCount >= 2;
        }
    }

    public LagMachineDetector(LagWatchPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onRedstoneChange(BlockRedstoneEvent event) {
        // Events where the current stays the same are ignored. merge starts a chunk it has not
        // seen yet at 1.
        if (event.getNewCurrent() == event.getOldCurrent()) return;
        redstoneSignals.merge(chunkKey(event.getBlock().getChunk()), 1, Integer::sum);
    }

    public LagMachineResult scan(double currentTps) {
        double tpsThreshold = plugin.getConfig().getDouble("lagmachine.tps-threshold", 18.0);
        int minRedstone = plugin.getConfig().getInt("lagmachine.min-redstone-signals", 50);
        int minActiveBlocks = plugin.getConfig().getInt("lagmachine.min-active-blocks", 15);
        int minEntities = plugin.getConfig().getInt("lagmachine.min-entities", 30);

        // At or above the threshold, the counts gathered so far are discarded and no chunks are
        // checked.
        if (currentTps >= tpsThreshold) {
            redstoneSignals.clear();
            return null;
        }

        LagMachineResult worst = null;
        int worstScore = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                int signals = redstoneSignals.getOrDefault(chunkKey(chunk), 0);
                int activeBlocks = countActiveBlocks(chunk);
                int entityCount = chunk.getEntities().length;

                // Block coordinates of the chunk's middle. For example, chunk x = -1 gives -16 + 8
                // = -8.
                double centerX = (chunk.getX() * 16) + 8;
                double centerZ = (chunk.getZ() * 16) + 8;

                LagMachineResult result = new LagMachineResult(
                        world.getName(), centerX, centerZ,
                        signals, activeBlocks, entityCount
                );

                if (result.isLagMachine(minRedstone, minActiveBlocks, minEntities)) {
                    // Active blocks weigh ten times as much as signals or entities: 60 signals, 20
                    // blocks and 10 entities score 60 + 200 + 10 = 270. Only a strictly higher
                    // score replaces the current worst, so ties keep the chunk found first.
                    int score = signals + (activeBlocks * 10) + entityCount;
                    if (score > worstScore) {
                        worstScore = score;
                        worst = result;
                    }
                }
            }
        }

        redstoneSignals.clear();
        return worst;
    }

    private int countActiveBlocks(Chunk chunk) {
        int count = 0;
        // Counts the chunk's tile-entity block states whose type is one of the eight listed
        // materials.
        for (BlockState state : chunk.getTileEntities()) {
            Material type = state.getType();
            if (type == Material.HOPPER || type == Material.PISTON ||
                    type == Material.STICKY_PISTON || type == Material.COMPARATOR ||
                    type == Material.REPEATER || type == Material.OBSERVER ||
                    type == Material.DISPENSER || type == Material.DROPPER) {
                count++;
            }
        }
        return count;
    }

    private String chunkKey(Chunk chunk) {
        // Both the listener and scan build their keys here, so they match. For example, chunk (3,
        // -2) in a world named "world" gives "world_3_-2".
        return chunk.getWorld().getName() + "_" + chunk.getX() + "_" + chunk.getZ();
    }
}
