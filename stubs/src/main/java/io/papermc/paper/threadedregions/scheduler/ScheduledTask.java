// Stand-in for the Folia API.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    void cancel();
}
