/*
 * Counts pending scheduler tasks per owning plugin name and returns them sorted with the most
 * tasks first. Tasks with a null owner are skipped, and plugins with no pending tasks do not
 * appear.
 */
package com.obderix.lagwatch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class PluginBreakdown {

    public record PluginTaskInfo(String pluginName, int taskCount) {}

    public List<PluginTaskInfo> getPluginTaskCounts() {
        Map<String, Integer> taskCounts = new HashMap<>();

        for (BukkitTask task : Bukkit.getScheduler().getPendingTasks()) {
            Plugin owner = task.getOwner();
            if (owner != null) {
                taskCounts.merge(owner.getName(), 1, Integer::sum);
            }
        }

        List<PluginTaskInfo> results = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : taskCounts.entrySet()) {
            results.add(new PluginTaskInfo(entry.getKey(), entry.getValue()));
        }

        // Sorts in descending order of count. Plugins with equal counts keep the HashMap's
        // iteration order, which is not specified.
        results.sort(Comparator.comparingInt(PluginTaskInfo::taskCount).reversed());
        return results;
    }
}
