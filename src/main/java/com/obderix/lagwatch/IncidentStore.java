/*
 * Keeps recent incidents in memory and writes each one as a plain-text report in an "incidents"
 * folder inside the plugin's data folder. save adds the incident to a list capped at maxIncidents,
 * dropping the oldest first, then writes <id>.txt with a summary and one line per snapshot.
 * Lookups use only the in-memory list, so reports already on disk are not loaded back.
 * pruneOldFiles deletes files by modification age.
 */
package com.obderix.lagwatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class IncidentStore {

    private final File incidentFolder;
    private final List<Incident> incidents = new ArrayList<>();
    private final int maxIncidents;

    public IncidentStore(JavaPlugin plugin, int maxIncidents) {
        this.maxIncidents = maxIncidents;
        this.incidentFolder = new File(plugin.getDataFolder(), "incidents");
        if (!incidentFolder.exists()) {
            incidentFolder.mkdirs();
        }
    }

    public void save(Incident incident) {
        incidents.add(incident);

        // Trims oldest first: with a max of 50, saving the 51st incident removes index 0. A max of
        // 0 or less empties the list every time, but the report file is still written.
        while (incidents.size() > maxIncidents) {
            incidents.remove(0);
        }

        File file = new File(incidentFolder, incident.getId() + ".txt");
        // FileWriter overwrites any existing file with the same id.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("=== LagWatch Incident Report ===");
            writer.println("ID: " + incident.getId());
            writer.println("Time: " + incident.getFormattedTime());
            writer.println("Reason: " + incident.getReason());
            writer.println("Worst TPS: " + String.format("%.1f", incident.getWorstTps()));
            writer.println("Peak Entities: " + incident.getPeakEntities());
            writer.println();
            writer.println("=== Snapshots ===");
            for (Snapshot s : incident.getSnapshots()) {
                writer.println(s.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<Incident> getIncidents() {
        // Returns a new list, so callers cannot change the store's own list, though the Incident
        // objects are shared.
        return new ArrayList<>(incidents);
    }

    /**
     * Returns the first match in insertion order, or null when no match exists, including
     * incidents that exist only on disk.
     */
    public Incident getById(String id) {
        return incidents.stream()
                .filter(i -> i.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    public void pruneOldFiles(int retentionDays) {
        // Days are converted with long arithmetic: 7 days is 7 × 24 × 60 × 60 × 1000 = 604,800,000
        // ms. Every file in the folder older than the cutoff is deleted, not only .txt reports. A
        // null listing does nothing.
        long cutoff = System.currentTimeMillis() - (retentionDays * 24L * 60 * 60 * 1000);
        File[] files = incidentFolder.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }
}
