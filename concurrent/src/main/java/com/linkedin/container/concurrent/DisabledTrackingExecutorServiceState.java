/*
 * Passes every ExecutorService call straight to the wrapped ThreadPoolExecutor and records
 * nothing. getStats builds an empty stats object each time, and the current pool and queue figures
 * are read live from the executor. The one-argument constructor reads the executor, CallTracker
 * and log flag from the nested Config through ConfigHelper.getRequired. The log flag is the only
 * state that can change after construction.
 */
package com.linkedin.container.concurrent;

import com.linkedin.util.CallTracker;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xeril.util.config.ConfigHelper;

/**
 * Executor state used while tracking is off: every call goes straight to the ThreadPoolExecutor
 * with no CallTracker call, and the stats stay zero. The current pool figures are still read live.
 */
public class DisabledTrackingExecutorServiceState 
  implements TrackingExecutorServiceState
{
  private final ThreadPoolExecutor _executor;
  private final CallTracker _callTracker;
  /**
   * Volatile, so a value set on one thread is seen by isLogEnabled on any other.
   */
  private volatile boolean _logEnabled;
  
  public DisabledTrackingExecutorServiceState(Config config)
  {
    this(config.getExecutor(),
         config.getCallTracker(),
         config.isLogEnabled());
  }
  
  public DisabledTrackingExecutorServiceState(ThreadPoolExecutor executor,
                                              CallTracker callTracker,
                                              boolean logEnabled)
  {
    _executor = executor;
    _callTracker = callTracker;
    _logEnabled = logEnabled;
  }
  
  /**
   * Builds a new empty ImmutableStats on each call, since no call is ever recorded here.
   */
  @Override
  public TrackingExecutorServiceState.Stats getStats()
  {
    return new TrackingExecutorServiceState.ImmutableStats();
  }
  
  /**
   * Returned untouched, so the MBean getters that ask for it still answer.
   */
  @Override
  public CallTracker getCallTracker()
  {
    return _callTracker;
  }
  
  /**
   * If the executor rejects the task, its handler's outcome reaches the caller unchanged and no
   * error is counted. Under the default AbortPolicy, that outcome is a RejectedExecutionException.
   */
  @Override
  public Future<?> submit(Runnable task)
  {
    return _executor.submit(task);
  }
  
  @Override
  public <T> Future<T> submit(Runnable task, T result)
  {
    return _executor.submit(task, result);
  }
  
  @Override
  public <T> Future<T> submit(Callable<T> task)
  {
    return _executor.submit(task);
  }
  
  @Override
  public void execute(Runnable command)
  {
    _executor.execute(command);
  }
  
  @Override
  public void shutdown()
  {
    _executor.shutdown();
  }
  
  @Override
  public List<Runnable> shutdownNow()
  {
    return _executor.shutdownNow();
  }
  
  @Override
  public boolean isShutdown()
  {
    return _executor.isShutdown();
  }
  
  @Override
  public boolean isTerminated()
  {
    return _executor.isTerminated();
  }
  
  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
  {
    return _executor.awaitTermination(timeout, unit);
  }
  
  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
  throws InterruptedException, ExecutionException
  {
    return _executor.invokeAny(tasks);
  }
  
  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
                         long timeout, TimeUnit unit)
  throws InterruptedException, ExecutionException, TimeoutException
  {
    return _executor.invokeAny(tasks, timeout, unit);
  }
  
  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
  throws InterruptedException
  {
    return _executor.invokeAll(tasks);
  }
  
  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
                                       long timeout, TimeUnit unit)
  throws InterruptedException
  {
    return _executor.invokeAll(tasks, timeout, unit);
  }
  
  /**
   * Read from the executor's queue on each call, so two calls can differ and the figure is not a
   * maximum.
   */
  @Override
  public int getCurrentThreadPoolQueueSize()
  {
    return _executor.getQueue().size();
  }
  
  /**
   * For an unbounded LinkedBlockingQueue this is Integer.MAX_VALUE. For a one-slot
   * ArrayBlockingQueue it is 1 when empty and 0 when full.
   */
  @Override
  public int getCurrentThreadPoolQueueRemainingCapacity()
  {
    return _executor.getQueue().remainingCapacity();
  }
  
  @Override
  public int getCurrentThreadPoolSize()
  {
    return _executor.getPoolSize();
  }
  
  @Override
  public int getCurrentThreadPoolActiveCount()
  {
    return _executor.getActiveCount();
  }
  
  @Override
  public int getCurrentThreadPoolMaximumSize()
  {
    return _executor.getMaximumPoolSize();
  }
  
  /**
   * Nothing is tracked, so there is nothing to clear.
   */
  @Override
  public void reset()
  {
  }
  
  @Override
  public boolean isLogEnabled()
  {
    return _logEnabled;
  }
  
  @Override
  public void setLogEnabled(boolean logEnabled)
  {
    _logEnabled = logEnabled;
  }
  
  /**
   * Mutable holder filled through setters. Each getter passes its field through
   * ConfigHelper.getRequired, so the values are checked when the constructor reads them, not when
   * they are set.
   */
  public static class Config
  {
    private ThreadPoolExecutor _executor;
    private CallTracker _callTracker;
    /**
     * Boxed, so a flag that was never set stays null rather than reading as false.
     */
    private Boolean _logEnabled;
    
    public ThreadPoolExecutor getExecutor()
    {
      return ConfigHelper.getRequired(_executor);
    }
    
    public void setExecutor(ThreadPoolExecutor executor)
    {
      _executor = executor;
    }
    
    public CallTracker getCallTracker()
    {
      return ConfigHelper.getRequired(_callTracker);
    }
    
    public void setCallTracker(CallTracker callTracker)
    {
      _callTracker = callTracker;
    }
    
    /**
     * The Boolean returned by getRequired is unboxed here into the primitive result.
     */
    public boolean isLogEnabled()
    {
      return ConfigHelper.getRequired(_logEnabled);
    }
    
    public void setDefaultLogEnabled(boolean logEnabled)
    {
      _logEnabled = logEnabled;
    }
  }
}
