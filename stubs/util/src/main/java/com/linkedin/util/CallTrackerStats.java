/*
 * Stand-in for the container util library's tracker statistics, which no registry serves. The
 * figures of one snap interval; durations are in milliseconds.
 */
package com.linkedin.util;

public interface CallTrackerStats
{
  long getCallCountTotal();

  long getErrorCountTotal();

  double getAverage();

  double getStandardDeviation();

  long getCallsInLastSecond();

  /**
   * Milliseconds from the last started call to the end of the interval, or 0 if none started.
   */
  long getTimeSinceLastStartCall();
}
