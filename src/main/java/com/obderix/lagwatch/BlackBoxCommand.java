/*
 * Handles the /blackbox admin command. onCommand checks the lagwatch.admin permission, then
 * dispatches on the first argument to private methods. These show stats from the current snapshot
 * ring buffer, list stored incidents and replay their snapshots, show chunk hotspots and plugin
 * task counts, flip the alerts config flag, or teleport a player to an incident's recorded lag
 * location. The buffer can be swapped through updateBuffer, and each stats call reads whichever
 * buffer was set last. Tab completion offers the subcommand names, plus the current incident ids
 * for replay and tp.
 */
package com.obderix.lagwatch;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class BlackBoxCommand implements CommandExecutor, TabCompleter {

    /**
     * Not final because updateBuffer replaces it. showStats reads it at call time, so the swap
     * takes effect on the next command.
     */
    private SnapshotRingBuffer buffer;
    private final IncidentStore incidentStore;
    private final LagWatchPlugin plugin;
    /**
     * Created once per command instance and reused for every plugins request.
     */
    private final PluginBreakdown pluginBreakdown;

    public BlackBoxCommand(SnapshotRingBuffer buffer, IncidentStore incidentStore, LagWatchPlugin plugin) {
        this.buffer = buffer;
        this.incidentStore = incidentStore;
        this.plugin = plugin;
        this.pluginBreakdown = new PluginBreakdown();
    }

    /**
     * Only the snapshot source changes here. Incidents live in incidentStore, which is final and
     * unaffected.
     */
    public void updateBuffer(SnapshotRingBuffer newBuffer) {
        this.buffer = newBuffer;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                            @NotNull String label, @NotNull String[] args) {

        // The permission check runs before any argument is parsed, so users without it never see
        // the usage or subcommand list.
        if (!sender.hasPermission("lagwatch.admin")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }

        // Comparisons ignore case, and an empty argument list falls back to stats.
        if (args.length == 0 || args[0].equalsIgnoreCase("stats")) {
            showStats(sender);
        } else if (args[0].equalsIgnoreCase("incidents")) {
            showIncidents(sender);
        } else if (args[0].equalsIgnoreCase("replay") && args.length >= 2) {
            showReplay(sender, args[1]);
        } else if (args[0].equalsIgnoreCase("reload")) {
            plugin.reloadLagWatch();
            sender.sendMessage(Component.text("✔ LagWatch config reloaded!", NamedTextColor.GREEN));
        } else if (args[0].equalsIgnoreCase("alerts")) {
            toggleAlerts(sender);
        } else if (args[0].equalsIgnoreCase("hotspots")) {
            showHotspots(sender);
        } else if (args[0].equalsIgnoreCase("plugins")) {
            showPluginBreakdown(sender);
        } else if (args[0].equalsIgnoreCase("tp")) {
            if (args.length < 2) {
                sender.sendMessage(Component.text("Usage: /blackbox tp <incident id>", NamedTextColor.YELLOW));
                sender.sendMessage(Component.text("Use /blackbox incidents to see available IDs.", NamedTextColor.GRAY));
            } else {
                teleportToIncident(sender, args[1]);
            }
        } else {
            sender.sendMessage(Component.text("Usage: /blackbox <stats|incidents|replay <id>|reload|alerts|hotspots|plugins|tp <id>>", NamedTextColor.YELLOW));
        }

        // Every branch returns true, including unknown subcommands. Bukkit therefore never prints
        // the plugin.yml usage text, and the messages above replace it.
        return true;
    }

    private void teleportToIncident(CommandSender sender, String id) {
        // The pattern binds player for the rest of the method. Non-player senders such as the
        // console are rejected because only a Player can be teleported.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can teleport.", NamedTextColor.RED));
            return;
        }

        Incident incident = incidentStore.getById(id);
        if (incident == null) {
            player.sendMessage(Component.text("Incident not found: " + id, NamedTextColor.RED));
            return;
        }

        // Get the lag machine location from the incident if available
        var result = incident.getLagMachineResult();
        // Incidents recorded without a lag machine result have no location, so they cannot be
        // teleported to.
        if (result == null) {
            player.sendMessage(Component.text("No lag machine location recorded for incident " + id, NamedTextColor.YELLOW));
            return;
        }

        // The world is looked up by its stored name and is null if no world of that name is
        // currently loaded.
        World world = Bukkit.getWorld(result.worldName());
        if (world == null) {
            player.sendMessage(Component.text("World not found: " + result.worldName(), NamedTextColor.RED));
            return;
        }

        // The casts truncate toward zero (for example -7.5 becomes -7). They are used only to
        // choose the block column for the height lookup.
        int x = (int) result.centerX();
        int z = (int) result.centerZ();
        // The +1 puts the player's feet one block above the highest block, so they stand on it
        // rather than inside it.
        int y = world.getHighestBlockYAt(x, z) + 1;

        // X and Z keep the exact double center; only Y comes from the column lookup.
        player.teleport(new Location(world, result.centerX(), y, result.centerZ()));
        player.sendMessage(Component.text(
                "✔ Teleported to lag machine location from incident " + id, NamedTextColor.GREEN));
        player.sendMessage(Component.text("  " + result.getCoords(), NamedTextColor.GRAY));
    }

    private void showPluginBreakdown(CommandSender sender) {
        // Bars are scaled against the first entry's count, so they are proportional only if
        // getPluginTaskCounts returns the largest count first.
        List<PluginBreakdown.PluginTaskInfo> tasks = pluginBreakdown.getPluginTaskCounts();

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
        sender.sendMessage(Component.text("  🔌 Plugin Task Breakdown", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));

        if (tasks.isEmpty()) {
            sender.sendMessage(Component.text("  No active plugin tasks found.", NamedTextColor.GRAY));
        } else {
            int max = tasks.get(0).taskCount();
            // At most 10 rows are shown, however many plugins have tasks.
            for (int i = 0; i < Math.min(10, tasks.size()); i++) {
                PluginBreakdown.PluginTaskInfo task = tasks.get(i);
                // Example: max 40, count 10 gives 10/40*15 = 3.75, which truncates to 3 filled and
                // 12 empty cells. The max > 0 guard keeps the bar empty when the top count is
                // zero.
                int barLength = max > 0 ? (int)((double) task.taskCount() / max * 15) : 0;
                String bar = "█".repeat(barLength) + "░".repeat(15 - barLength);

                // The first row is red, rows two and three are yellow, and the rest are green.
                NamedTextColor color = i == 0
                        ? NamedTextColor.RED
                        : i < 3
                        ? NamedTextColor.YELLOW
                        : NamedTextColor.GREEN;

                sender.sendMessage(Component.text("  " + bar + " ", color)
                        .append(Component.text(task.pluginName(), NamedTextColor.WHITE))
                        .append(Component.text(" (" + task.taskCount() + " tasks)", NamedTextColor.GRAY)));
            }
        }

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
    }

    private void toggleAlerts(CommandSender sender) {
        // A missing key counts as true, so the first toggle on a fresh config turns alerts off.
        // The flipped value is written and saved, so it persists in config.yml.
        boolean newVal = !plugin.getConfig().getBoolean("alerts-enabled", true);
        plugin.getConfig().set("alerts-enabled", newVal);
        plugin.saveConfig();
        if (newVal) {
            sender.sendMessage(Component.text("✔ LagWatch alerts are now ON.", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("✖ LagWatch alerts are now OFF.", NamedTextColor.RED));
        }
    }

    private void showHotspots(CommandSender sender) {
        int minEntities = plugin.getConfig().getInt("hotspot-min-entities", 20);
        // A new detector runs on each call and scans every loaded chunk synchronously. It returns
        // at most the top 5 chunks at or above the configured entity threshold.
        var hotspots = new ChunkHotspotDetector().findHotspots(5, minEntities);

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
        sender.sendMessage(Component.text("  🗺 Chunk Hotspots", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));

        if (hotspots.isEmpty()) {
            sender.sendMessage(Component.text("  No hotspots found (min " + minEntities + " entities per chunk).", NamedTextColor.GRAY));
        } else {
            for (int i = 0; i < hotspots.size(); i++) {
                var hotspot = hotspots.get(i);
                Component line = Component.text("  #" + (i + 1) + " ", NamedTextColor.YELLOW)
                        .append(Component.text(hotspot.getCoords(), NamedTextColor.WHITE))
                        .append(Component.text(" — " + hotspot.entityCount() + " entities", NamedTextColor.GRAY));
                sender.sendMessage(line);
            }
        }
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
    }

    private void showStats(CommandSender sender) {
        // This is null until the recorder has stored its first sample, and the method then stops
        // after the header.
        Snapshot last = buffer.getLast();
        boolean alertsOn = plugin.getConfig().getBoolean("alerts-enabled", true);

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
        sender.sendMessage(Component.text("  ✈ LagWatch Stats", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));

        if (last == null) {
            sender.sendMessage(Component.text("  No data yet — recorder just started.", NamedTextColor.GRAY));
            return;
        }

        sender.sendMessage(Component.text("  Current:", NamedTextColor.YELLOW));
        // TPS of 18 or above is green, 14 or above is yellow, and below that is red, so 15.2 shows
        // yellow. MSPT uses mirrored bounds of 50 and 100 ms.
        sender.sendMessage(formatStat("TPS", String.format("%.1f / 20.0", last.tps()),
                last.tps() >= 18 ? NamedTextColor.GREEN : last.tps() >= 14 ? NamedTextColor.YELLOW : NamedTextColor.RED));
        sender.sendMessage(formatStat("MSPT", String.format("%.1fms", last.mspt()),
                last.mspt() <= 50 ? NamedTextColor.GREEN : last.mspt() <= 100 ? NamedTextColor.YELLOW : NamedTextColor.RED));
        sender.sendMessage(formatStat("RAM", last.memoryUsedMB() + " MB", NamedTextColor.WHITE));
        sender.sendMessage(formatStat("Entities", String.valueOf(last.entityCount()), NamedTextColor.WHITE));
        sender.sendMessage(formatStat("Chunks", String.valueOf(last.chunkCount()), NamedTextColor.WHITE));
        sender.sendMessage(formatStat("Players", String.valueOf(last.playerCount()), NamedTextColor.WHITE));

        // The buffer-wide averages use two colours around the green bounds, while Min TPS and Max
        // MSPT switch straight to red past the yellow bounds of 14 and 100.
        sender.sendMessage(Component.text("  Buffer (" + buffer.size() + " samples):", NamedTextColor.YELLOW));
        sender.sendMessage(formatStat("Avg TPS", String.format("%.1f", buffer.averageTps()),
                buffer.averageTps() >= 18 ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        sender.sendMessage(formatStat("Avg MSPT", String.format("%.1fms", buffer.averageMspt()),
                buffer.averageMspt() <= 50 ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        sender.sendMessage(formatStat("Min TPS", String.format("%.1f", buffer.minTps()),
                buffer.minTps() >= 14 ? NamedTextColor.GREEN : NamedTextColor.RED));
        sender.sendMessage(formatStat("Max MSPT", String.format("%.1fms", buffer.maxMspt()),
                buffer.maxMspt() <= 100 ? NamedTextColor.GREEN : NamedTextColor.RED));
        sender.sendMessage(formatStat("Incidents", String.valueOf(incidentStore.getIncidents().size()),
                incidentStore.getIncidents().isEmpty() ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        sender.sendMessage(formatStat("Alerts", alertsOn ? "ON" : "OFF",
                alertsOn ? NamedTextColor.GREEN : NamedTextColor.RED));

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
    }

    private void showIncidents(CommandSender sender) {
        List<Incident> incidents = incidentStore.getIncidents();

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
        sender.sendMessage(Component.text("  ⚠ LagWatch Incidents", NamedTextColor.RED));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));

        // The early return still prints the closing rule, so the framed layout stays intact when
        // the list is empty.
        if (incidents.isEmpty()) {
            sender.sendMessage(Component.text("  No incidents recorded yet!", NamedTextColor.GREEN));
            sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
            return;
        }

        for (Incident incident : incidents) {
            Component line = Component.text("  [" + incident.getId() + "] ", NamedTextColor.YELLOW)
                    .append(Component.text(incident.getFormattedTime(), NamedTextColor.GRAY));
            sender.sendMessage(line);

            sender.sendMessage(Component.text("    " + incident.getReason(), NamedTextColor.RED));

            Component stats = Component.text("    Worst TPS: ", NamedTextColor.GRAY)
                    .append(Component.text(String.format("%.1f", incident.getWorstTps()), NamedTextColor.RED))
                    .append(Component.text(" | Peak Entities: ", NamedTextColor.GRAY))
                    .append(Component.text(String.valueOf(incident.getPeakEntities()), NamedTextColor.WHITE));
            sender.sendMessage(stats);

            // The tp hint appears only when a location exists, matching what teleportToIncident
            // requires.
            if (incident.getLagMachineResult() != null) {
                sender.sendMessage(Component.text("    Lag source: " + incident.getLagMachineResult().getCoords(), NamedTextColor.GOLD));
                sender.sendMessage(Component.text("    /blackbox tp " + incident.getId() + " to teleport", NamedTextColor.DARK_GRAY));
            }
        }

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
    }

    private void showReplay(CommandSender sender, String id) {
        Incident incident = incidentStore.getById(id);

        if (incident == null) {
            sender.sendMessage(Component.text("Incident not found: " + id, NamedTextColor.RED));
            return;
        }

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
        sender.sendMessage(Component.text("  ⚠ Incident Replay: " + id, NamedTextColor.RED));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
        sender.sendMessage(Component.text("  Time: " + incident.getFormattedTime(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("  Reason: " + incident.getReason(), NamedTextColor.RED));

        if (incident.getLagMachineResult() != null) {
            sender.sendMessage(Component.text("  Lag source: " + incident.getLagMachineResult().getCoords(), NamedTextColor.GOLD));
        }

        sender.sendMessage(Component.empty());
        sender.sendMessage(Component.text("  Snapshots:", NamedTextColor.YELLOW));

        List<Snapshot> snapshots = incident.getSnapshots();
        // Only the last 10 snapshots are shown. With 25 snapshots, start is 15 and indices 15 to
        // 24 print; with fewer than 10, start is 0 and all print.
        int start = Math.max(0, snapshots.size() - 10);
        for (int i = start; i < snapshots.size(); i++) {
            Snapshot s = snapshots.get(i);
            // Below 14 TPS a row is red, the same red bound used for current TPS in showStats.
            NamedTextColor color = s.tps() < 14 ? NamedTextColor.RED : NamedTextColor.GRAY;
            sender.sendMessage(Component.text("  " + s.toString(), color));
        }

        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_AQUA));
    }

    /**
     * The label is always gray and only the value takes the given colour.
     */
    private Component formatStat(String label, String value, NamedTextColor valueColor) {
        return Component.text("  " + label + ": ", NamedTextColor.GRAY)
                .append(Component.text(value, valueColor));
    }

    @Override
    public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                               @NotNull String label, @NotNull String[] args) {
        // While the first argument is being typed, the full subcommand list is returned whatever
        // has been typed so far.
        if (args.length == 1) {
            return List.of("stats", "incidents", "replay", "reload", "alerts", "hotspots", "plugins", "tp");
        }
        // Ids are read from the store on each keystroke, so newly recorded incidents appear
        // immediately.
        if (args.length == 2 && (args[0].equalsIgnoreCase("replay") || args[0].equalsIgnoreCase("tp"))) {
            List<String> ids = new ArrayList<>();
            for (Incident i : incidentStore.getIncidents()) {
                ids.add(i.getId());
            }
            return ids;
        }
        // An empty list rather than null means no suggestions, instead of Bukkit's default
        // player-name completion.
        return List.of();
    }
}
