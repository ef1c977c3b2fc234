// Stand-in for the Folia API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public record EntityScheduler(Server server) {

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runAtFixedRate(plugin, task, retired, 1, 0);
    }

    // A period of 0 runs the task once.
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
            long initialDelayTicks, long periodTicks) {
        long[] ticksLeft = {initialDelayTicks};
        boolean[] cancelled = {false};
        ScheduledTask handle = () -> cancelled[0] = true;
        // This stub never calls retired; Folia calls it when the entity is removed first.
        server.addTask(() -> {
            if (cancelled[0] || --ticksLeft[0] > 0) return cancelled[0];
            task.accept(handle);
            ticksLeft[0] = periodTicks;
            return periodTicks == 0 || cancelled[0];
        });
        return handle;
    }
}
