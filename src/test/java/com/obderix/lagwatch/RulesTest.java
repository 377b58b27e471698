/*
 * Checks the rules the jobs depend on. Each test builds a config from the ServerTestBase snippets,
 * steps the server, and reads console output, incident files or webhook bodies. Several tests
 * change rules mid-test by writing a new config and running blackbox reload. Each of those phases
 * then ticks 100 times again before expecting incidents.
 */
package com.obderix.lagwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: incident reasons, warm-up and cap, lag-machine scoring, Discord switches, pruning. */
class RulesTest extends ServerTestBase {

    @Test
    void tpsWinsOverMsptWhichWinsOverEntitySpike() throws Exception {
        // Sampled TPS is 20.0 and MSPT is 50.0 ms, so both thresholds are broken here. The reason
        // must name TPS.
        start(FAST + "thresholds:\n  min-tps: 25\n  max-mspt: 40\n");
        console("summon zombie 1 64 1", "summon zombie 2 64 2");
        tick(100);
        // Going from 2 to 4 zombies is also an entity spike, so all three conditions hold at once.
        console("summon zombie 3 64 3", "summon zombie 4 64 4");
        assertTrue(tick(1).contains("LagWatch incident: TPS dropped to 20.0 (threshold: 25.0)"));

        // Without min-tps only the MSPT of 50.0 ms against 40 and the 4-to-8 spike remain, and
        // MSPT must win.
        writeConfig(FAST + "thresholds:\n  max-mspt: 40\n");
        console("blackbox reload");
        tick(100);
        console("summon zombie 5 64 5", "summon zombie 6 64 6", "summon zombie 7 64 7", "summon zombie 8 64 8");
        assertTrue(tick(1).contains("LagWatch incident: MSPT spiked to 50.0ms (threshold: 40.0ms)"));

        // With no thresholds left, only the spike can fire: 8 to 12 zombies is (12 − 8) / 8 = 50%.
        writeConfig(FAST);
        console("blackbox reload");
        tick(100);
        console("summon zombie 9 64 9", "summon zombie 10 64 10", "summon zombie 11 64 11", "summon zombie 12 64 12");
        assertTrue(tick(1).contains("LagWatch incident: Entity count spiked by 50% (8 to 12)"));
        // The next tick still counts 12 entities, so no rise means no incident.
        assertFalse(tick(1).contains("LagWatch incident:"), "an unchanged count is no spike");
    }

    @Test
    void warmUpThenCappedListWhileEveryIncidentKeepsItsFile() throws Exception {
        start(FAST + LOW_TPS + "max-incidents: 2\n");
        tick(100);
        assertEquals(List.of(), incidentIds(), "no incident during the 100-run warm-up");
        // Each of these three ticks raises an incident, but the list keeps only two.
        tick(3);
        List<String> ids = incidentIds();
        assertEquals(2, ids.size());
        try (var files = Files.list(dataFolder().resolve("incidents"))) {
            // All three incident files stay on disk even though the list is capped at two.
            assertEquals(3, files.count());
        }
        String report = Files.readString(dataFolder().resolve("incidents/" + ids.get(1) + ".txt"));
        assertTrue(report.startsWith("=== LagWatch Incident Report ===\nID: " + ids.get(1) + "\nTime: "), report);
        assertTrue(report.contains("Reason: TPS dropped to 20.0 (threshold: 25.0)\nWorst TPS: 20.0\nPeak Entities: 0\n\n=== Snapshots ===\n"), report);
        // Sampling every tick, the buffer holds the 100 warm-up samples plus the three after them,
        // and the report lists every one.
        assertEquals(103, report.split("\\| MSPT:").length - 1, "every snapshot in the buffer");
    }

    @Test
    void lagMachineNeedsTwoThresholdsLowTpsAndTheHighestScore() throws Exception {
        start(FAST + LAG_MACHINE.replace("tps-threshold: 25", "tps-threshold: 20"));
        console("join alice", "op alice",
                // Five hoppers meet one threshold only, whatever their score.
                "setblock 0 64 0 hopper", "setblock 1 64 0 hopper", "setblock 2 64 0 hopper", "setblock 3 64 0 hopper", "setblock 4 64 0 hopper",
                // Two hoppers and a signal: a lag machine scoring 21.
                "setblock 40 64 40 hopper", "setblock 41 64 40 hopper",
                // A signal and three entities: a lag machine scoring 4.
                "summon zombie 72 64 72", "summon zombie 72 64 72", "summon zombie 72 64 72");
        tick(100);
        // Changing the current from 0 to 15 fires a redstone event at both the hopper chunk and
        // the zombie chunk.
        console("power 40 65 41 15", "power 72 65 73 15");
        assertFalse(tick(1).contains("Lag Machine"), "20 TPS is not under a threshold of 20");

        writeConfig(FAST + LAG_MACHINE);
        console("blackbox reload");
        tick(100);
        // Setting the currents back to 0 is another change, so fresh redstone events fire after
        // the reload.
        console("power 40 65 41 0", "power 72 65 73 0");
        String printed = tick(1);
        assertTrue(printed.contains("[alice]   Location: X: 40, Z: 40 (World: world)"), printed);
        // Both chunks now qualify, but only the one scoring 21 is reported, and only once.
        assertEquals(1, printed.split("Lag Machine Detected").length - 1, printed);
    }

    @Test
    void discordSkipsSwitchedOffKindsAndWarnsAboutThePlaceholder() throws Exception {
        start(FAST + LOW_TPS + LAG_MACHINE + discordReceiver("  notify-incidents: false\n"));
        lagMachineRun();
        assertTrue(webhookBodies.poll(5, TimeUnit.SECONDS).contains("Lag Machine Detected"));
        // The short wait shows that no second body follows, because incidents are switched off.
        assertNull(webhookBodies.poll(300, TimeUnit.MILLISECONDS), "incidents are switched off");
        // The first server is stopped before start builds a new one on the same folder.
        server.stop();

        writeConfig(FAST + LOW_TPS + "discord:\n  enabled: true\n  webhook-url: YOUR_WEBHOOK_URL_HERE\n");
        start(null);
        // Warm-up plus one incident are expected to make the plug-in try Discord and log the
        // warning about the placeholder URL.
        String printed = tick(101);
        assertTrue(printed.contains("[WARNING] [LagWatch] LagWatch: Discord webhook URL not set in config!"), printed);
    }

    @Test
    void enablePrunesIncidentFilesOlderThanRetention() throws Exception {
        Path incidents = Files.createDirectories(dataFolder().resolve("incidents"));
        Path old = Files.writeString(incidents.resolve("old.txt"), "old");
        Path recent = Files.writeString(incidents.resolve("recent.txt"), "recent");
        // The file is four days old against a three-day retention, so enable must delete it, while
        // the two-day-old file stays.
        assertTrue(old.toFile().setLastModified(System.currentTimeMillis() - 4 * 24 * 3600_000L));
        assertTrue(recent.toFile().setLastModified(System.currentTimeMillis() - 2 * 24 * 3600_000L));
        start("incident-retention-days: 3\n");
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
    }
}
