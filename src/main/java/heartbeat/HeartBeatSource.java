/*
 * Declares a single task that yields the heartbeat payload.
 */
package heartbeat;

import tasks.Task;

public interface HeartBeatSource {
   Task getHeartBeatsTask();
}
