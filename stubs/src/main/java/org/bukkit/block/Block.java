// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int z;

    public Block(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Chunk getChunk() { return world.getChunkAt(x, z); }
}
