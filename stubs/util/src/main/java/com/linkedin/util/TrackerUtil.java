/*
 * Stand-in for the container util library's tracker formatting, which no registry serves.
 */
package com.linkedin.util;

public class TrackerUtil
{
  private TrackerUtil()
  {
  }

  /**
   * One line of the wait figures of the stats.
   */
  public static String toWaitTimeString(CallTrackerStats stats)
  {
    return "WaitTimeAvg=" + stats.getAverage() +
           ", WaitTimeStdDev=" + stats.getStandardDeviation() +
           ", EnqueueCountTotal=" + stats.getCallCountTotal() +
           ", ErrorCountTotal=" + stats.getErrorCountTotal() +
           ", EnqueuesInLastSecond=" + stats.getCallsInLastSecond() +
           ", TimeSinceLastEnqueue=" + stats.getTimeSinceLastStartCall();
  }
}
