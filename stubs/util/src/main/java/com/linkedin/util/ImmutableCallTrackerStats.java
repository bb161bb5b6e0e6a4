/*
 * Stand-in for the container util library's fixed tracker statistics, which no registry serves.
 */
package com.linkedin.util;

public class ImmutableCallTrackerStats implements CallTrackerStats
{
  private final long _callCountTotal;
  private final long _errorCountTotal;
  private final double _average;
  private final double _standardDeviation;
  private final long _callsInLastSecond;
  private final long _timeSinceLastStartCall;

  /**
   * All figures zero.
   */
  public ImmutableCallTrackerStats()
  {
    this(0, 0, 0, 0, 0, 0);
  }

  public ImmutableCallTrackerStats(long callCountTotal, long errorCountTotal, double average,
                                   double standardDeviation, long callsInLastSecond, long timeSinceLastStartCall)
  {
    _callCountTotal = callCountTotal;
    _errorCountTotal = errorCountTotal;
    _average = average;
    _standardDeviation = standardDeviation;
    _callsInLastSecond = callsInLastSecond;
    _timeSinceLastStartCall = timeSinceLastStartCall;
  }

  public long getCallCountTotal()
  {
    return _callCountTotal;
  }

  public long getErrorCountTotal()
  {
    return _errorCountTotal;
  }

  public double getAverage()
  {
    return _average;
  }

  public double getStandardDeviation()
  {
    return _standardDeviation;
  }

  public long getCallsInLastSecond()
  {
    return _callsInLastSecond;
  }

  public long getTimeSinceLastStartCall()
  {
    return _timeSinceLastStartCall;
  }
}
