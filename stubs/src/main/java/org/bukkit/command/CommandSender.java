// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit.command;

import java.io.PrintStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** As itself, the server console: it holds every permission and its messages print as plain text. */
public class CommandSender {
    /** Printed before each message: nothing for the console, "[name] " for a player. */
    protected final String prefix;
    protected final PrintStream out;

    public CommandSender(String prefix, PrintStream out) {
        this.prefix = prefix;
        this.out = out;
    }

    public boolean hasPermission(String permission) { return true; }

    public void sendMessage(Component message) {
        out.println(prefix + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
