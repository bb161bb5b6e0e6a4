package com.linkedin.container.concurrent;

import com.linkedin.util.CallTracker;
import com.linkedin.util.CallTrackerStats;
import com.linkedin.util.ImmutableCallTrackerStats;

import java.util.concurrent.ExecutorService;

/**
 * An {@link java.util.concurrent.ExecutorService} that exposes its tracked state,
 * so that the state can be reported and reset.
 */
public interface TrackingExecutorServiceState extends ExecutorService
{

  /**
   * Returns the tracked values as a Stats snapshot; ImmutableStats gives a fixed form for
   * reporting.
   */
  public Stats getStats ();

  public CallTracker getCallTracker ();

  public int getCurrentThreadPoolQueueSize ();

  public int getCurrentThreadPoolQueueRemainingCapacity ();

  public int getCurrentThreadPoolSize ();

  public int getCurrentThreadPoolActiveCount ();

  public int getCurrentThreadPoolMaximumSize ();

  /**
   * Clears the tracked state so that later stats cover only the period after the reset.
   */
  public void reset ();

  /**
   *  Whether logging of execution state is enabled.
   */
  public boolean isLogEnabled ();

  /**
   *  Set whether logging of execution state is enabled.
   */
  public void setLogEnabled(boolean enabled);

  /**
   * Statistics tracked for the executor service.
   */
  public interface Stats
  {
    public CallTrackerStats getCallTrackerStats ();

    public int getThreadPoolActiveCountMax ();

    public int getThreadPoolSizeMax ();

    public int getThreadPoolQueueSizeMax ();

    /**
     * Lowest remaining queue capacity seen, the one value tracked as a minimum rather than a
     * maximum.
     */
    public int getThreadPoolQueueRemainingCapacityMin ();
  }

  /**
   * Immutable implementation of {@link Stats}
   */
  public static class ImmutableStats implements Stats
  {
    private final CallTrackerStats _callTrackerStats;

    private final int _threadPoolActiveCountMax;

    private final int _threadPoolSizeMax;

    private final int _threadPoolQueueSizeMax;

    private final int _threadPoolQueueRemainingCapacityMin;

    /**
     * Construct instance with an {@link ImmutableCallTrackerStats} stats instance and all
     * other values set to zero.
     */
    public ImmutableStats()
    {
      // The empty ImmutableCallTrackerStats keeps getCallTrackerStats non-null for a freshly built
      // instance.
      this(new ImmutableCallTrackerStats());
    }

    /**
     *  Construct an immutable instance with all thread pool values set to zero.
     *
     * @param callTrackerStats
     *    The inner call tracker stats
     */
    public ImmutableStats(CallTrackerStats callTrackerStats)
    {
      // Zero fills every pool value, including the remaining-capacity minimum, so a default
      // instance reports no remaining capacity rather than an unset marker.
      this(callTrackerStats, 0, 0, 0, 0);
    }

    /**
     *  Construct an immutable instance with specified stats values.
     */
    public ImmutableStats(CallTrackerStats callTrackerStats, int activeCountMax,
        int threadPoolSizeMax, int queueSizeMax, int queueRemainingCapacityMin)
    {
      // The stats reference is stored as given, with no copy or null check; a mutable
      // CallTrackerStats passed here can still change behind this object.
      _callTrackerStats = callTrackerStats;
      _threadPoolActiveCountMax = activeCountMax;
      _threadPoolSizeMax = threadPoolSizeMax;
      _threadPoolQueueSizeMax = queueSizeMax;
      _threadPoolQueueRemainingCapacityMin = queueRemainingCapacityMin;
    }

    @Override
    public CallTrackerStats getCallTrackerStats()
    {
      return _callTrackerStats;
    }

    @Override
    public int getThreadPoolActiveCountMax()
    {
      return _threadPoolActiveCountMax;
    }

    @Override
    public int getThreadPoolSizeMax()
    {
      return _threadPoolSizeMax;
    }

    @Override
    public int getThreadPoolQueueSizeMax()
    {
      return _threadPoolQueueSizeMax;
    }

    @Override
    public int getThreadPoolQueueRemainingCapacityMin()
    {
      return _threadPoolQueueRemainingCapacityMin;
    }
  }
}
