// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit;

public enum Material {
    AIR(false), STONE(false), HOPPER(true), PISTON(false), STICKY_PISTON(false),
    COMPARATOR(true), REPEATER(false), OBSERVER(false), DISPENSER(true), DROPPER(true);

    /** Blocks with a block state are their chunk's tile entities. */
    private final boolean blockState;

    Material(boolean blockState) { this.blockState = blockState; }

    public boolean hasBlockState() { return blockState; }
}
