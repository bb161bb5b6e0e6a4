/*
 * Stand-in for the container util library's queue instrumentation view, which no registry serves.
 */
package com.linkedin.util;

public interface CallTrackerQueueInstrumentation
{
  double getWaitTimeAvg();

  double getWaitTimeStdDev();

  long getCurrentEnqueueCountTotal();

  long getCurrentErrorCountTotal();

  long getEnqueuesInLastSecond();

  long getTimeSinceLastEnqueue();
}
