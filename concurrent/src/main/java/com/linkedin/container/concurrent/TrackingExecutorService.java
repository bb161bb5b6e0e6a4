/*
 * Presents an executor through two interfaces. ExecutorService calls go to the current tracking
 * state, while the management bean reads peaks from that state's latest snapshot and current
 * values directly from the state. setEnabled swaps the volatile _state field, so each call uses
 * whichever state is current when it runs. Wait-time and request figures come from the inherited
 * queue instrumentation.
 */
package com.linkedin.container.concurrent;

import com.linkedin.util.AbstractCallTrackerQueueInstrumentation;
import com.linkedin.util.CallTracker;
import com.linkedin.util.CallTrackerStats;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xeril.util.config.ConfigHelper;

/*
 *  ExecutorService that delegates every call to either the enabled or the
 *  disabled tracking state, switchable at runtime.
 */

public class TrackingExecutorService 
  extends AbstractCallTrackerQueueInstrumentation 
  implements ExecutorService, TrackingExecutorServiceMBean
{
  /**
   * Both states are kept for the object's whole life, so a switch only repoints _state.
   */
  private final EnabledTrackingExecutorServiceState _enabledTracking;
  private final DisabledTrackingExecutorServiceState _disabledTracking;
  /**
   * Volatile so that a switch made in the synchronized setEnabled is seen by callers that read the
   * field without locking.
   */
  private volatile TrackingExecutorServiceState _state;
  
  public TrackingExecutorService(Config config)
  {
    this(config.getEnabledTracking(),
         config.getDisabledTracking(),
         config.isEnabled());
  }
  
  public TrackingExecutorService(EnabledTrackingExecutorServiceState enabledTracking,
                                 DisabledTrackingExecutorServiceState disabledTracking,
                                 boolean enabled)
  {
    _enabledTracking = enabledTracking;
    _disabledTracking = disabledTracking;
    // Runs the same reset-and-publish step as a later switch, so the first state also starts from
    // fresh statistics.
    setEnabled(enabled);
  }
  
  @Override
  public synchronized void setEnabled(boolean enabled)
  {
    // The chosen state is reset before it is published, so readers do not see figures left from an
    // earlier period when it was current. Synchronization keeps two concurrent switches from
    // interleaving their reset and assignment.
    TrackingExecutorServiceState state = (enabled) ? _enabledTracking : _disabledTracking;
    state.reset();
    _state = state;
  }
  
  @Override
  public boolean isEnabled()
  {
    // Derived from the current state's type rather than a separate flag, so it cannot disagree
    // with what _state points at.
    return _state instanceof EnabledTrackingExecutorServiceState;
  }
  
  @Override
  public void reset()
  {
    // Resets only the current state. The other keeps its figures until setEnabled selects it,
    // which resets it then.
    _state.reset();
  }
  
  private TrackingExecutorServiceState.Stats getStats()
  {
    return _state.getStats();
  }

  /**
   * Follows the current state, so after a switch the tracker and its stats change with it.
   */
  protected CallTracker getCallTracker()
  {
    return _state.getCallTracker();
  }
  
  protected CallTrackerStats getCallTrackerStats()
  {
    return getStats().getCallTrackerStats();
  }

  /**
   * Each of the four Max and Min getters fetches the stats anew through getStats, so two of them
   * called in a row can read different snapshots.
   */
  @Override
  public int getThreadPoolSizeMax()
  {
    return getStats().getThreadPoolSizeMax();
  }
  
  @Override
  public int getThreadPoolActiveCountMax()
  {
    return getStats().getThreadPoolActiveCountMax();
  }
  
  @Override
  public int getThreadPoolQueueSizeMax()
  {
    return getStats().getThreadPoolQueueSizeMax();
  }
  
  @Override
  public int getThreadPoolQueueRemainingCapacityMin()
  {
    return getStats().getThreadPoolQueueRemainingCapacityMin();
  }
  
  @Override
  public int getCurrentThreadPoolQueueSize()
  {
    return _state.getCurrentThreadPoolQueueSize();
  }
  
  @Override
  public int getCurrentThreadPoolQueueRemainingCapacity()
  {
    return _state.getCurrentThreadPoolQueueRemainingCapacity();
  }
  
  @Override
  public int getCurrentThreadPoolSize()
  {
    return _state.getCurrentThreadPoolSize();
  }
  
  @Override
  public int getCurrentThreadPoolActiveCount()
  {
    return _state.getCurrentThreadPoolActiveCount();
  }
  
  @Override
  public int getCurrentThreadPoolMaximumSize()
  {
    return _state.getCurrentThreadPoolMaximumSize();
  }
  
  /**
   * These six getters delegate to inherited instrumentation methods, under the names the bean
   * exposes.
   */
  @Override
  public double getAverageWaitTime()
  {
    return getWaitTimeAvg();
  }
  
  @Override
  public double getAverageWaitTimeStandardDeviation()
  {
    return getWaitTimeStdDev();
  }
  
  @Override
  public long getTotalNumberOfRequests()
  {
    return getCurrentEnqueueCountTotal();
  }
  
  @Override
  public long getTotalNumberOfErrors()
  {
    return getCurrentErrorCountTotal();
  }
  
  @Override
  public long getNumberOfRequestsInLastSecond()
  {
    return getEnqueuesInLastSecond();
  }
  
  @Override
  public long getTimeSinceLastRequest()
  {
    return getTimeSinceLastEnqueue();
  }
  
  /**
   * These are aliases under the bean's other names; each returns the same current value as its
   * getCurrent counterpart.
   */
  @Override
  public int getQueueSize()
  {
    return getCurrentThreadPoolQueueSize();
  }
  
  @Override
  public int getQueueRemainingCapacity()
  {
    return getCurrentThreadPoolQueueRemainingCapacity();
  }
  
  @Override
  public int getThreadPoolSize()
  {
    return getCurrentThreadPoolSize();
  }
  
  @Override
  public int getThreadPoolActiveCount()
  {
    return getCurrentThreadPoolActiveCount();
  }
  
  @Override
  public int getThreadPoolMaximumSize()
  {
    return getCurrentThreadPoolMaximumSize();
  }
  
  @Override
  public boolean isLogEnabled()
  {
    return _state.isLogEnabled();
  }
  
  @Override
  public void setLogEnabled(boolean logEnabled)
  {
    _state.setLogEnabled(logEnabled);
  }
  
  /**
   * Lifecycle, submission and invocation calls are forwarded to whichever state is current. A task
   * keeps the CallCompletion of the state it entered through, even if tracking is switched
   * afterwards.
   */
  @Override
  public void shutdown()
  {
    _state.shutdown();
  }
  
  @Override
  public List<Runnable> shutdownNow()
  {
    return _state.shutdownNow();
  }
  
  @Override
  public boolean isShutdown()
  {
    return _state.isShutdown();
  }
  
  @Override
  public boolean isTerminated()
  {
    return _state.isTerminated();
  }
  
  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
  {
    return _state.awaitTermination(timeout, unit);
  }
  
  @Override
  public <T> Future<T> submit(Callable<T> task)
  {
    return _state.submit(task);
  }
  
  @Override
  public <T> Future<T> submit(Runnable task, T result)
  {
    return _state.submit(task, result);
  }
  
  @Override
  public Future<?> submit(Runnable task)
  {
    return _state.submit(task);
  }
  
  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException
  {
    return _state.invokeAll(tasks);
  }
  
  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
                                       long timeout, TimeUnit unit)
  throws InterruptedException
  {
    return _state.invokeAll(tasks, timeout, unit);
  }
  
  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
  throws InterruptedException, ExecutionException
  {
    return _state.invokeAny(tasks);
  }
  
  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
                         long timeout, TimeUnit unit)
  throws InterruptedException, ExecutionException, TimeoutException
  {
    return _state.invokeAny(tasks, timeout, unit);
  }
  
  @Override
  public void execute(Runnable command)
  {
    _state.execute(command);
  }
  
  /**
   * Settings for the first constructor. _enabled is a Boolean, so an unset flag stays null, and
   * isEnabled returns it boxed for the constructor to unbox.
   */
  public static class Config
  {
    private EnabledTrackingExecutorServiceState _enabledTracking;
    private DisabledTrackingExecutorServiceState _disabledTracking;
    private Boolean _enabled;
    
    public EnabledTrackingExecutorServiceState getEnabledTracking()
    {
      return ConfigHelper.getRequired(_enabledTracking);
    }
    
    public void setEnabledTracking(EnabledTrackingExecutorServiceState enabledTracking)
    {
      _enabledTracking = enabledTracking;
    }
    
    public DisabledTrackingExecutorServiceState getDisabledTracking()
    {
      return ConfigHelper.getRequired(_disabledTracking);
    }
    
    public void setDisabledTracking(DisabledTrackingExecutorServiceState disabledTracking)
    {
      _disabledTracking = disabledTracking;
    }
    
    public Boolean isEnabled()
    {
      return ConfigHelper.getRequired(_enabled);
    }
    
    public void setEnabled(Boolean enabled)
    {
      _enabled = enabled;
    }
  }
}
