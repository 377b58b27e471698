// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class World {
    /** The world's floor: the height of a column where no block is set. */
    private static final int FLOOR_Y = -64;

    private final String name;
    /** A chunk is loaded once something is put in it or a player stands in it. */
    private final Map<List<Integer>, Chunk> chunks = new LinkedHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Chunk getChunkAt(int blockX, int blockZ) {
        int x = blockX >> 4;
        int z = blockZ >> 4;
        return chunks.computeIfAbsent(List.of(x, z), key -> new Chunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    public int getEntityCount() {
        return chunks.values().stream().mapToInt(chunk -> chunk.getEntities().length).sum();
    }

    public int getHighestBlockYAt(int x, int z) {
        Chunk chunk = chunks.get(List.of(x >> 4, z >> 4));
        return chunk == null ? FLOOR_Y : chunk.getHighestBlockY(x, z, FLOOR_Y);
    }
}
