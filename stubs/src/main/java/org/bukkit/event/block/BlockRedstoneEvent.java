// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockRedstoneEvent {
    private final Block block;
    private final int oldCurrent;
    private final int newCurrent;

    public BlockRedstoneEvent(Block block, int oldCurrent, int newCurrent) {
        this.block = block;
        this.oldCurrent = oldCurrent;
        this.newCurrent = newCurrent;
    }

    public Block getBlock() { return block; }
    public int getOldCurrent() { return oldCurrent; }
    public int getNewCurrent() { return newCurrent; }
}
