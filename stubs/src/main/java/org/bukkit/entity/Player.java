// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit.entity;

import java.io.PrintStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** A player holds a permission when op; messages to them print as "[name] text". */
public class Player extends CommandSender {
    private final String name;
    private Location location;
    private boolean op;

    public Player(String name, Location location, PrintStream out) {
        super(out);
        this.name = name;
        teleport(location);
    }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(Component message) {
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public boolean teleport(Location target) {
        location = target;
        // The chunk a player stands in is loaded.
        location.getWorld().getChunkAt((int) Math.floor(location.getX()), (int) Math.floor(location.getZ()));
        out.printf("[%s] now at x %.1f, y %.1f, z %.1f in %s%n", name, location.getX(), location.getY(), location.getZ(),
                location.getWorld().getName());
        return true;
    }
}
