// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** A player holds a permission when op; messages to them print as "[name] text". */
public class Player extends CommandSender {
    private boolean op;

    public Player(String name, Location location, PrintStream out) {
        super("[" + name + "] ", out);
        teleport(location);
    }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) { return op; }

    public boolean teleport(Location target) {
        // The chunk a player stands in is loaded.
        target.getWorld().getChunkAt((int) Math.floor(target.getX()), (int) Math.floor(target.getZ()));
        out.printf("%snow at x %.1f, y %.1f, z %.1f in %s%n", prefix, target.getX(), target.getY(), target.getZ(),
                target.getWorld().getName());
        return true;
    }
}
