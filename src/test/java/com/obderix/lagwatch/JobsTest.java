/*
 * Drives each user-facing job of the plug-in end to end. Each test first calls start with a config
 * snippet or null, because console, tick and incidentIds all act on the server that start creates.
 * It then feeds console lines, advances ticks and checks the printed text, the files in the data
 * folder or the webhook bodies. Most text checks pass the printed output as the failure message,
 * so a failing run shows what the plug-in actually said.
 */
package com.obderix.lagwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** One test a job of JOBS.md, each through the plug-in as the stand-in server loads and runs it. */
class JobsTest extends ServerTestBase {

    @Test
    void enableWritesDefaultConfigAndStopCancelsRecorder() throws Exception {
        // With null no config.yml is written, so the plug-in meets an empty data folder and must
        // save its own default.
        start(null);
        try (InputStream bundled = LagWatchPlugin.class.getClassLoader().getResourceAsStream("config.yml")) {
            // The saved file must match the bundled resource exactly, so any rewriting of the
            // default on save fails here.
            assertEquals(new String(bundled.readAllBytes()), Files.readString(dataFolder().resolve("config.yml")));
        }
        // Exactly one pending task owned by LagWatch is expected right after enable: the recorder.
        assertTrue(console("blackbox plugins").contains("LagWatch (1 tasks)"));
        assertTrue(console("stop").contains("LagWatch disabled!"));
        // stop runs onDisable on every loaded plug-in, so an empty scheduler shows the plug-in
        // cancelled its recorder there.
        assertTrue(Bukkit.getScheduler().getPendingTasks().isEmpty());
    }

    @Test
    void recorderTakesOneSnapshotEachInterval() throws Exception {
        // With a 2-tick interval, five ticks are expected to give three samples, which fits a run
        // on ticks 1, 3 and 5.
        start("sample-interval-ticks: 2\n");
        // Two entities at distant blocks and one player give the entity, chunk and player counts
        // checked below.
        console("summon zombie 1 64 1", "summon zombie 40 64 40", "join alice");
        tick(5);
        String stats = console("blackbox stats");
        assertTrue(stats.contains("Buffer (3 samples)"), stats);
        assertTrue(stats.contains("TPS: 20.0 / 20.0"), stats);
        assertTrue(stats.contains("Entities: 2") && stats.contains("Chunks: 2") && stats.contains("Players: 1"), stats);
    }

    @Test
    void statsSayNoDataBeforeTheFirstSample() throws Exception {
        start(null);
        // Nothing has ticked yet, so the buffer has no snapshot to summarise.
        assertTrue(console("blackbox").contains("No data yet"));
        tick(1);
        String stats = console("blackbox");
        // One tick at the default interval is expected to give the first sample, and then the
        // summary replaces the no-data line.
        assertTrue(stats.contains("Avg TPS: 20.0") && stats.contains("Incidents: 0") && stats.contains("Alerts: ON"), stats);
    }

    @Test
    void lowMeasuredTpsRaisesOneIncidentAfterWarmUp() throws Exception {
        // Sampling every tick and a hotspot minimum of one let the single zombie show up as the
        // incident's hotspot.
        start("sample-interval-ticks: 1\nhotspot-min-entities: 1\n");
        console("join alice", "op alice", "summon zombie 40 64 40");
        // These hundred back-to-back ticks are the warm-up, so no incident may be printed yet even
        // though ticks run unpaced.
        assertFalse(tick(100).contains("LagWatch incident:"));
        // About a second at 10 ticks a second brings the measured TPS under 14.
        String printed = "";
        // getTPS only counts ticks from the last second, so the hundred fast warm-up ticks must
        // first age out. After about ten 100 ms sleeps, roughly 11 tick times span about 1 s,
        // giving (11 − 1) × 1e9 / 1e9 ≈ 10 TPS, under 14. Fifteen rounds leave a margin for that.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            printed += tick(1);
        }
        // Lines prefixed with [alice] are messages shown to that player. She gets the alert
        // because she was made op.
        assertTrue(printed.contains("[alice]   TPS dropped to"), printed);
        // The zombie summoned at 40, 40 makes its chunk, reported as X: 40, Z: 40, the top
        // hotspot.
        assertTrue(printed.contains("[alice]   #1 X: 40, Z: 40 (World: world) (1 entities)"), printed);
        List<String> ids = incidentIds();
        // Several low-TPS ticks follow, but the default cooldown lets only the first of them
        // become an incident.
        assertEquals(1, ids.size(), "the 30 s cooldown allows one incident");
        assertTrue(Files.readString(dataFolder().resolve("incidents/" + ids.get(0) + ".txt")).contains("Reason: TPS dropped to"));
    }

    @Test
    void lagMachineIsReportedToOpsAndAttachedToTheIncidentOfThatRun() throws Exception {
        // LOW_TPS makes every post-warm-up sample an incident, and LAG_MACHINE sets thresholds the
        // two hoppers and one signal of lagMachineRun meet.
        start(FAST + LOW_TPS + LAG_MACHINE);
        console("join alice", "op alice", "join bob");
        String printed = lagMachineRun();
        assertTrue(printed.contains("[alice]   ⚠ Lag Machine Detected!"), printed);
        assertTrue(printed.contains("[alice]   Location: X: 24, Z: 24 (World: world)"), printed);
        // bob never became op, so none of the alert lines may reach him.
        assertFalse(printed.contains("[bob]"), printed);
        String id = incidentIds().get(0);
        // The teleport hint must name the incident created in the same run, which is the first
        // stored id.
        assertTrue(printed.contains("[alice]   Use /blackbox tp " + id + " to teleport"), printed);
    }

    @Test
    void incidentsListEveryStoredIncident() throws Exception {
        start(FAST + LOW_TPS + LAG_MACHINE);
        assertTrue(console("blackbox incidents").contains("No incidents recorded yet!"));
        // The lag-machine run makes the first incident, and with no cooldown the extra tick makes
        // a second one without a lag source.
        lagMachineRun();
        tick(1);
        List<String> ids = incidentIds();
        String list = console("blackbox incidents");
        assertTrue(list.contains("[" + ids.get(0) + "]") && list.contains("[" + ids.get(1) + "]"), list);
        // LOW_TPS sets the threshold to 25 while the sampled TPS reads 20.0, so both incidents
        // give this reason.
        assertTrue(list.contains("TPS dropped to 20.0 (threshold: 25.0)"), list);
        assertTrue(list.contains("Worst TPS: 20.0 | Peak Entities: 0"), list);
        assertTrue(list.contains("Lag source: X: 24, Z: 24 (World: world)\n    /blackbox tp " + ids.get(0) + " to teleport"), list);
        // Splitting on the phrase gives one more piece than there are matches, so subtracting one
        // counts the matches.
        assertEquals(1, list.split("Lag source").length - 1, "only the first incident has a lag source");
    }

    @Test
    void replayShowsTheLastTenSnapshots() throws Exception {
        start(FAST + LOW_TPS);
        // One hundred ticks fill the warm-up, and the tick after the summon raises the first
        // incident.
        tick(100);
        console("summon zombie 1 64 1");
        tick(1);
        String replay = console("blackbox replay " + incidentIds().get(0));
        // The replay holds the last ten snapshots: nine taken before the summon with no entities,
        // and the newest with one.
        assertEquals(9, replay.split("Entities: 0 ").length - 1, replay);
        // The snapshot with the zombie must be followed directly by the closing rule, which puts
        // it last.
        assertTrue(replay.contains("Entities: 1 | Chunks: 1 | Players: 0\n━"), "the newest snapshot comes last");
        assertTrue(console("blackbox replay nope").contains("Incident not found: nope"));
    }

    @Test
    void reloadRestartsRecorderWithNewBufferAndInterval() throws Exception {
        start("sample-interval-ticks: 1\n");
        tick(5);
        // The new interval of 3 only takes effect through the reload command below.
        writeConfig("sample-interval-ticks: 3\n");
        assertTrue(console("blackbox reload").contains("LagWatch config reloaded!"));
        // No data right after reload shows the command reads a new, empty buffer rather than the
        // one filled by the five earlier ticks.
        assertTrue(console("blackbox").contains("No data yet"), "the command reads the new buffer");
        tick(4);
        // Four ticks at an interval of 3 are expected to give two samples, which fits runs on
        // ticks 1 and 4.
        assertTrue(console("blackbox").contains("Buffer (2 samples)"));
        assertTrue(console("blackbox plugins").contains("LagWatch (1 tasks)"), "the old recorder is cancelled");
    }

    @Test
    void alertsToggleIsSavedAndGatesInGameAlerts() throws Exception {
        start(FAST + LOW_TPS);
        console("join alice", "op alice");
        assertTrue(console("blackbox alerts").contains("alerts are now OFF"));
        // The toggle must be written back to config.yml, so it survives a reload or restart.
        assertTrue(Files.readString(dataFolder().resolve("config.yml")).contains("alerts-enabled: false"));
        // 101 ticks cover the warm-up plus one incident: the console still logs it, but alice,
        // though op, gets nothing.
        String printed = tick(101);
        assertTrue(printed.contains("LagWatch incident: TPS dropped"), printed);
        assertFalse(printed.contains("[alice]"), printed);
        assertTrue(console("blackbox alerts").contains("alerts are now ON"));
        // With no cooldown the very next tick is another incident, and it must now reach alice
        // again.
        assertTrue(tick(1).contains("[alice]   ⚠ LagWatch Alert!"));
    }

    @Test
    void hotspotsListBusiestChunksWithEnoughEntities() throws Exception {
        start("hotspot-min-entities: 2\n");
        // Both zombies share one chunk, the three cows share another, and the lone pig is under
        // the minimum of two, so only two hotspots qualify.
        console("summon zombie 1 64 1", "summon zombie 2 64 2",
                "summon cow 40 64 40", "summon cow 41 64 41", "summon cow 42 64 42", "summon pig 100 64 100");
        String hotspots = console("blackbox hotspots");
        // The busiest chunk comes first: three cows at blocks 40–42 come before two zombies at
        // blocks 1–2, whose chunk is reported as X: 8, Z: 8.
        assertTrue(hotspots.contains("#1 X: 40, Z: 40 (World: world) — 3 entities\n  #2 X: 8, Z: 8 (World: world) — 2 entities"), hotspots);
        assertFalse(hotspots.contains("#3"), hotspots);
    }

    @Test
    void pluginsCountPendingTasksPerOwnerLargestFirst() throws Exception {
        start(null);
        // The owner is given as a lambda that names itself Other, so the breakdown sees a second
        // owner with two tasks.
        Bukkit.getScheduler().runTaskTimer(() -> "Other", () -> {}, 0, 1);
        Bukkit.getScheduler().runTaskTimer(() -> "Other", () -> {}, 0, 1);
        String breakdown = console("blackbox plugins");
        // Bars are 15 wide and scaled to the largest count. Other's 2 tasks fill all 15, and
        // LagWatch's 1 task gives 15 × 1 / 2 = 7.5, shown as 7 filled.
        assertTrue(breakdown.contains("███████████████ Other (2 tasks)\n  ███████░░░░░░░░ LagWatch (1 tasks)"), breakdown);
    }

    @Test
    void tpLandsOnTopOfTheLagMachineAndAnswersEachRefusal() throws Exception {
        start(FAST + LOW_TPS + LAG_MACHINE);
        // The stone at y 70 is the highest block at 24, 24, so the teleport is expected to land
        // one above it, at y 71.
        console("join alice", "op alice", "setblock 24 70 24 stone");
        lagMachineRun();
        tick(1);
        List<String> ids = incidentIds();
        // sudo runs the command as alice, a player, which is what the teleport needs.
        String tp = console("sudo alice blackbox tp " + ids.get(0));
        assertTrue(tp.contains("[alice] now at x 24.0, y 71.0, z 24.0 in world"), tp);
        assertTrue(tp.contains("Teleported to lag machine location from incident " + ids.get(0)), tp);
        assertTrue(console("blackbox tp " + ids.get(0)).contains("Only players can teleport."));
        assertTrue(console("sudo alice blackbox tp").contains("Usage: /blackbox tp <incident id>"));
        assertTrue(console("sudo alice blackbox tp nope").contains("Incident not found: nope"));
        // The second incident came from a plain low-TPS tick, so it carries no location to
        // teleport to.
        assertTrue(console("sudo alice blackbox tp " + ids.get(1)).contains("No lag machine location recorded"));
    }

    @Test
    void tabCompletesSubcommandsThenIncidentIds() throws Exception {
        start(FAST + LOW_TPS);
        tick(101);
        assertEquals("[stats, incidents, replay, reload, alerts, hotspots, plugins, tp]", console("tab blackbox ").trim());
        // After tp the completer offers the stored incident ids instead of subcommands.
        assertEquals("[" + incidentIds().get(0) + "]", console("tab blackbox tp ").trim());
        // stats takes no argument, so nothing is offered after it.
        assertEquals("[]", console("tab blackbox stats ").trim());
    }

    @Test
    void senderWithoutPermissionIsRefusedAndUnknownSubcommandGetsUsage() throws Exception {
        start(null);
        console("join bob");
        // bob is not op yet, so the whole reply is the refusal line.
        assertEquals("[bob] No permission.", console("sudo bob blackbox incidents").trim());
        console("op bob");
        assertTrue(console("sudo bob blackbox incidents").contains("[bob]   No incidents recorded yet!"));
        assertTrue(console("blackbox nope").contains("Usage: /blackbox <stats|incidents|replay <id>|reload|alerts|hotspots|plugins|tp <id>>"));
    }

    @Test
    void discordReceivesIncidentAndLagMachineEmbeds() throws Exception {
        start(FAST + LOW_TPS + LAG_MACHINE + discordReceiver(""));
        lagMachineRun();
        // Each poll waits up to five seconds for a posted body. Joining the two lets the incident
        // and lag-machine embeds arrive in either order.
        String both = webhookBodies.poll(5, TimeUnit.SECONDS) + webhookBodies.poll(5, TimeUnit.SECONDS);
        assertTrue(both.contains("\"title\": \"🔴 Lag Machine Detected\"") && both.contains("X: 24, Z: 24 (World: world)"), both);
        assertTrue(both.contains("\"title\": \"⚠ LagWatch Incident Detected\"") && both.contains(incidentIds().get(0)), both);
    }
}
