/*
 * Scans every loaded chunk in every loaded world and keeps those holding at least minEntities
 * entities. It returns up to topN of them, largest entity count first, as HotspotChunk records
 * that include the block coordinates of each chunk's center.
 */
package com.obderix.lagwatch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public class ChunkHotspotDetector {

    public record HotspotChunk(String worldName, int chunkX, int chunkZ, int entityCount, double centerX, double centerZ) {
        public String getCoords() {
            return String.format("X: %.0f, Z: %.0f (World: %s)", centerX, centerZ, worldName);
        }
    }

    public List<HotspotChunk> findHotspots(int topN, int minEntities) {
        List<HotspotChunk> hotspots = new ArrayList<>();

        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                Entity[] entities = chunk.getEntities();
                if (entities.length >= minEntities) {
                    // The chunk coordinate times 16 gives the chunk's first block and +8 its
                    // middle, so chunk 3 maps to 56 and chunk -2 to -24.
                    double cx = chunk.getX() * 16 + 8;
                    double cz = chunk.getZ() * 16 + 8;
                    hotspots.add(new HotspotChunk(
                            world.getName(),
                            chunk.getX(),
                            chunk.getZ(),
                            entities.length,
                            cx,
                            cz
                    ));
                }
            }
        }

        // List.sort is stable, so chunks with equal counts keep world and chunk iteration order.
        hotspots.sort(Comparator.comparingInt(HotspotChunk::entityCount).reversed());
        // The returned list is a subList view of the sorted list. A topN larger than the match
        // count is clamped to the size.
        return hotspots.subList(0, Math.min(topN, hotspots.size()));
    }
}
