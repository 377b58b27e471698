// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    /**
     * Entities here are only those added with addEntity, and they never move or despawn, unlike on
     * a running server.
     */
    public Entity[] getEntities() { return entities.toArray(new Entity[0]); }

    public BlockState[] getTileEntities() {
        return blocks.values().stream().filter(Material::hasBlockState).map(BlockState::new).toArray(BlockState[]::new);
    }

    public void addEntity(Entity entity) { entities.add(entity); }

    public void setBlock(int blockX, int blockY, int blockZ, Material type) {
        if (type == Material.AIR) {
            blocks.remove(List.of(blockX, blockY, blockZ));
        } else {
            blocks.put(List.of(blockX, blockY, blockZ), type);
        }
    }

    int getHighestBlockY(int blockX, int blockZ, int floor) {
        return blocks.keySet().stream().filter(key -> key.get(0) == blockX && key.get(2) == blockZ)
                .mapToInt(key -> key.get(1)).max().orElse(floor);
    }
}
