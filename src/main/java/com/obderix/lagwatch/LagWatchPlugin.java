/*
 * Plugin entry point that reads the startup config, builds the shared components and wires them
 * together. onEnable creates the ring buffer, incident store, lag-machine detector and webhook,
 * then prunes old incident files. It then starts the HealthRecorder on a repeating timer and
 * registers the detector's redstone listener and the blackbox command. reloadLagWatch rebuilds the
 * buffer, webhook and recorder but keeps the incident store and detector, so stored incidents and
 * the registered listener carry over.
 */
package com.obderix.lagwatch;

import org.bukkit.plugin.java.JavaPlugin;

public class LagWatchPlugin extends JavaPlugin {

    private SnapshotRingBuffer buffer;
    private HealthRecorder recorder;
    private IncidentStore incidentStore;
    private BlackBoxCommand blackBoxCommand;
    private LagMachineDetector lagMachineDetector;
    private DiscordWebhook discordWebhook;

    @Override
    public void onEnable() {
        // Writes the default config only when none exists, so the getConfig calls below see the
        // file's values or the defaults given in each call.
        saveDefaultConfig();

        int bufferMinutes = getConfig().getInt("buffer-length-minutes", 10);
        int sampleInterval = getConfig().getInt("sample-interval-ticks", 20);
        int maxIncidents = getConfig().getInt("max-incidents", 50);
        int retentionDays = getConfig().getInt("incident-retention-days", 7);

        buffer = new SnapshotRingBuffer(bufferMinutes);
        incidentStore = new IncidentStore(this, maxIncidents);
        lagMachineDetector = new LagMachineDetector(this);
        discordWebhook = new DiscordWebhook(this);

        recorder = new HealthRecorder(buffer, incidentStore, this, lagMachineDetector, discordWebhook);

        // Pruning runs once at startup. With a retention of 7, files last modified more than 7
        // days ago are removed before sampling begins.
        incidentStore.pruneOldFiles(retentionDays);

        // The first run has no delay; after that it runs every sampleInterval ticks, so 20 ticks
        // is one second at full TPS.
        recorder.runTaskTimer(this, 0L, sampleInterval);

        getServer().getPluginManager().registerEvents(lagMachineDetector, this);

        blackBoxCommand = new BlackBoxCommand(buffer, incidentStore, this);
        getCommand("blackbox").setExecutor(blackBoxCommand);
        getCommand("blackbox").setTabCompleter(blackBoxCommand);

        getLogger().info("LagWatch enabled! Sampling every " + sampleInterval + " ticks.");
    }

    public void reloadLagWatch() {
        reloadConfig();

        // The old recorder is cancelled before a new one is scheduled; otherwise both would sample
        // and alert.
        if (recorder != null) {
            recorder.cancel();
        }

        int bufferMinutes = getConfig().getInt("buffer-length-minutes", 10);
        int sampleInterval = getConfig().getInt("sample-interval-ticks", 20);

        // A fresh buffer means the snapshot history and the new recorder's warmup start over.
        // max-incidents and the retention setting are not re-read, because the store is kept.
        buffer = new SnapshotRingBuffer(bufferMinutes);
        discordWebhook = new DiscordWebhook(this);
        recorder = new HealthRecorder(buffer, incidentStore, this, lagMachineDetector, discordWebhook);
        recorder.runTaskTimer(this, 0L, sampleInterval);

        // The command gets the new buffer; without this it would keep reading the old one.
        blackBoxCommand.updateBuffer(buffer);

        getLogger().info("LagWatch config reloaded!");
    }

    public SnapshotRingBuffer getBuffer() {
        return buffer;
    }

    public IncidentStore getIncidentStore() {
        return incidentStore;
    }

    @Override
    public void onDisable() {
        if (recorder != null) {
            recorder.cancel();
        }
        getLogger().info("LagWatch disabled!");
    }
}
