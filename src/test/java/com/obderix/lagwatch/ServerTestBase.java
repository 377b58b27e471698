package com.obderix.lagwatch;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.DiscordReceiver;

/** Runs LagWatch in the stand-in server, loaded by its plugin.yml from a temporary server folder. */
abstract class ServerTestBase {

    /** One sample a tick and no cooldown, so incidents come straight after the 100-run warm-up. */
    static final String FAST = "sample-interval-ticks: 1\nincident-cooldown-seconds: 0\n";
    /** 20 TPS counts as low. */
    static final String LOW_TPS = "thresholds:\n  min-tps: 25\n";
    static final String LAG_MACHINE = "lagmachine:\n  tps-threshold: 25\n  min-redstone-signals: 1\n  min-active-blocks: 2\n  min-entities: 3\n";

    @TempDir
    Path folder;
    Server server;
    HttpServer receiver;
    final BlockingQueue<String> webhookBodies = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Writes the config into plugins/LagWatch before the server starts, as a server owner would. */
    void start(String config) throws Exception {
        if (config != null) writeConfig(config);
        server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.loadPlugins();
    }

    void writeConfig(String config) throws Exception {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), config);
    }

    Path dataFolder() { return folder.resolve("plugins/LagWatch"); }

    /** Runs console lines and returns what they printed. */
    String console(String... lines) {
        output.reset();
        for (String line : lines) server.console(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Ticks as fast as it can and returns what was printed meanwhile. */
    String tick(int ticks) {
        output.reset();
        for (int i = 0; i < ticks; i++) server.tick();
        return output.toString(StandardCharsets.UTF_8);
    }

    /** The incident ids, as the tab completer of /blackbox replay offers them. */
    List<String> incidentIds() {
        String list = console("tab blackbox replay ").trim();
        return list.equals("[]") ? List.of() : Arrays.asList(list.substring(1, list.length() - 1).split(", "));
    }

    /**
     * After the warm-up, two hoppers and a redstone change make the chunk centred on x 24, z 24 a lag
     * machine under LAG_MACHINE; returns what the next run printed.
     */
    String lagMachineRun() {
        tick(100);
        console("setblock 20 64 20 hopper", "setblock 21 64 20 hopper", "power 20 65 21 15");
        return tick(1);
    }

    /** Starts the Discord stand-in and returns the config lines that point LagWatch at it. */
    String discordReceiver(String switches) throws Exception {
        receiver = DiscordReceiver.start(0, webhookBodies::add);
        return "discord:\n  enabled: true\n" + switches + "  webhook-url: http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook\n";
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
        if (receiver != null) receiver.stop(0);
    }
}
