// Stand-in for the Bukkit/Paper server API (stubs/): only what LagWatch and the stand-in server call.
package org.bukkit.command;

import java.io.PrintStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** As itself, the server console: it holds every permission and its messages print as plain text. */
public class CommandSender {
    protected final PrintStream out;

    public CommandSender(PrintStream out) { this.out = out; }

    public boolean hasPermission(String permission) { return true; }

    public void sendMessage(Component message) {
        out.println(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
