/*
 * Stand-in for the container util library's queue instrumentation, which no registry serves.
 * Written from its callers: each figure is read from the subclass's tracker stats, where a call is
 * one enqueue and its duration the time it waited.
 */
package com.linkedin.util;

public abstract class AbstractCallTrackerQueueInstrumentation implements CallTrackerQueueInstrumentation
{
  protected abstract CallTracker getCallTracker();

  protected abstract CallTrackerStats getCallTrackerStats();

  public double getWaitTimeAvg()
  {
    return getCallTrackerStats().getAverage();
  }

  public double getWaitTimeStdDev()
  {
    return getCallTrackerStats().getStandardDeviation();
  }

  public long getCurrentEnqueueCountTotal()
  {
    return getCallTrackerStats().getCallCountTotal();
  }

  public long getCurrentErrorCountTotal()
  {
    return getCallTrackerStats().getErrorCountTotal();
  }

  public long getEnqueuesInLastSecond()
  {
    return getCallTrackerStats().getCallsInLastSecond();
  }

  public long getTimeSinceLastEnqueue()
  {
    return getCallTrackerStats().getTimeSinceLastStartCall();
  }
}
