/*
 * Sends incident and lag-machine alerts to a Discord webhook as JSON embed payloads. Each public
 * send method first checks two config flags: a master discord.enabled flag, off by default, and a
 * per-kind flag, on by default. It then builds the JSON by string concatenation and hands it to
 * sendAsync, which posts it from a scheduler worker thread so the calling tick never waits on the
 * network. Config values are read on every call rather than cached in fields.
 */
package com.obderix.lagwatch;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DiscordWebhook {

    private final LagWatchPlugin plugin;

    public DiscordWebhook(LagWatchPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Both gates must pass before anything is sent: the master flag and the flag for that kind of
     * alert. With the master flag absent from config, nothing is ever sent.
     */
    private boolean isEnabled() { return plugin.getConfig().getBoolean("discord.enabled", false); }
    private String getWebhookUrl() { return plugin.getConfig().getString("discord.webhook-url", ""); }
    private boolean shouldNotifyIncidents() { return plugin.getConfig().getBoolean("discord.notify-incidents", true); }
    private boolean shouldNotifyLagMachines() { return plugin.getConfig().getBoolean("discord.notify-lagmachines", true); }

    public void sendIncidentAlert(Incident incident) {
        if (!isEnabled() || !shouldNotifyIncidents()) return;
        sendAsync(buildIncidentMessage(incident));
    }

    public void sendLagMachineAlert(LagMachineDetector.LagMachineResult result) {
        if (!isEnabled() || !shouldNotifyLagMachines()) return;
        sendAsync(buildLagMachineMessage(result));
    }

    private String buildIncidentMessage(Incident incident) {
        return "{\"embeds\": [{" +
                "\"title\": \"⚠ LagWatch Incident Detected\"," +
                "\"color\": 16711680," +
                "\"fields\": [" +
                "{\"name\": \"Time\", \"value\": \"" + incident.getFormattedTime() + "\", \"inline\": true}," +
                "{\"name\": \"Reason\", \"value\": \"" + incident.getReason() + "\", \"inline\": false}," +
                "{\"name\": \"Worst TPS\", \"value\": \"" + String.format("%.1f", incident.getWorstTps()) + "\", \"inline\": true}," +
                "{\"name\": \"Peak Entities\", \"value\": \"" + incident.getPeakEntities() + "\", \"inline\": true}," +
                "{\"name\": \"Incident ID\", \"value\": \"" + incident.getId() + "\", \"inline\": true}" +
                "]}]}";
    }

    private String buildLagMachineMessage(LagMachineDetector.LagMachineResult result) {
        return "{\"embeds\": [{" +
                "\"title\": \"🔴 Lag Machine Detected\"," +
                "\"color\": 16711680," +
                "\"fields\": [" +
                "{\"name\": \"Location\", \"value\": \"" + result.getCoords() + "\", \"inline\": false}," +
                "{\"name\": \"Redstone Signals/s\", \"value\": \"" + result.redstoneSignals() + "\", \"inline\": true}," +
                "{\"name\": \"Active Blocks\", \"value\": \"" + result.activeBlocks() + "\", \"inline\": true}," +
                "{\"name\": \"Entities\", \"value\": \"" + result.entities() + "\", \"inline\": true}" +
                "]}]}";
    }

    /**
     * The URL check runs on the calling thread before anything is scheduled. An empty or
     * placeholder URL therefore logs a warning on every alert attempt but never starts a task. The
     * URL is captured at this point, so the async task uses the value read at call time.
     */
    private void sendAsync(String jsonPayload) {
        String webhookUrl = getWebhookUrl();
        if (webhookUrl.isEmpty() || webhookUrl.equals("YOUR_WEBHOOK_URL_HERE")) {
            plugin.getLogger().warning("LagWatch: Discord webhook URL not set in config!");
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL(webhookUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                // Try-with-resources closes the request body before the response code is read.
                // getResponseCode then completes the request and waits for the reply.
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int responseCode = connection.getResponseCode();
                // Only 204 is treated as success. Any other code, including other 2xx codes, is
                // logged as a warning and the alert is not retried.
                if (responseCode != 204) {
                    plugin.getLogger().warning("LagWatch: Discord webhook returned code " + responseCode);
                }
                connection.disconnect();
            } catch (Exception e) {
                plugin.getLogger().warning("LagWatch: Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }
}
