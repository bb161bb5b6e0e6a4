/*
 * Declares the management view of a tracking executor service: switching tracking on or off,
 * resetting, toggling logging, and reading pool figures beyond the queue instrumentation it
 * extends.
 */
package com.linkedin.container.concurrent;

import com.linkedin.util.CallTrackerQueueInstrumentation;

public interface TrackingExecutorServiceMBean 
  extends CallTrackerQueueInstrumentation
{
  public void setEnabled(boolean enabled);
  
  public boolean isEnabled();
  
  /**
   * The Max and Min getters report extremes from the last snapshot window, while the Current
   * getters read the pool as it is now.
   */
  public int getThreadPoolSizeMax();
  
  public int getThreadPoolActiveCountMax();
  
  public int getThreadPoolQueueSizeMax();
  
  public int getThreadPoolQueueRemainingCapacityMin();
  
  public int getCurrentThreadPoolQueueSize();
  
  public int getCurrentThreadPoolQueueRemainingCapacity();
  
  public int getCurrentThreadPoolSize();
  
  public int getCurrentThreadPoolActiveCount();
  
  public int getCurrentThreadPoolMaximumSize();
  
  public double getAverageWaitTime();
  
  public double getAverageWaitTimeStandardDeviation();
  
  public long getTotalNumberOfRequests();
  
  public long getTotalNumberOfErrors();
  
  public long getNumberOfRequestsInLastSecond();
  
  public long getTimeSinceLastRequest();
  
  public int getQueueSize();
  
  public int getQueueRemainingCapacity();
  
  public int getThreadPoolSize();
  
  public int getThreadPoolActiveCount();
  
  public int getThreadPoolMaximumSize();
  
  public void reset();
  
  public boolean isLogEnabled();
  
  public void setLogEnabled(boolean logEnabled);
}
