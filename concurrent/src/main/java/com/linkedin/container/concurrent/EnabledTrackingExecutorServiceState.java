/*
 * Tracks how long tasks wait in a ThreadPoolExecutor's queue, and records the pool's peaks while
 * they wait. Each submission starts a CallTracker call. A wrapper ends that call when a worker
 * starts the task, or ends it with an error when the pool rejects the task. Every end samples the
 * pool, raising the stored maxima or lowering the capacity minimum. When the tracker snaps, its
 * listener freezes those extremes together with the tracker stats into an immutable snapshot and
 * starts a fresh window, and getStats hands out that snapshot.
 */
package com.linkedin.container.concurrent;

import com.linkedin.util.CallCompletion;
import com.linkedin.util.CallTracker;
import com.linkedin.util.CallTrackerListener;
import com.linkedin.util.CallTrackerStats;
import com.linkedin.util.TrackerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xeril.log.Log;
import org.xeril.util.config.ConfigHelper;

public class EnabledTrackingExecutorServiceState 
  implements TrackingExecutorServiceState
{
  private static final Log _log = Log.getLog(EnabledTrackingExecutorServiceState.class.getName());
  
  private final String _uniqueName;
  private final ThreadPoolExecutor _executor;
  private final BlockingQueue<Runnable> _queue;
  private final CallTracker _callTracker;
  /**
   * Volatile so that a change made through setLogEnabled on one thread is seen by the thread that
   * logs after a snap.
   */
  private volatile boolean _logEnabled;
  /**
   * The four extremes below cover the window since the last snap. Only resetStats and update write
   * them, and both do so under the instance lock, except for the one resetStats call in the
   * constructor.
   */
  private int _threadPoolActiveCountMax;
  private int _threadPoolSizeMax;
  private int _threadPoolQueueSizeMax;
  private int _threadPoolQueueRemainingCapacityMin;
  private boolean _samplingFailed;
  /**
   * The last published snapshot; it is volatile so getStats can return it without taking the lock.
   */
  private volatile TrackingExecutorServiceState.Stats _stats;
  private final CallTrackerListener _listener;
  
  public EnabledTrackingExecutorServiceState(Config config)
  {
    this(config.getUniqueName(),
         config.getExecutor(),
         config.getCallTracker(),
         config.isLogEnabled());
  }
  
  public EnabledTrackingExecutorServiceState(String uniqueName,
                                             ThreadPoolExecutor executor,
                                             CallTracker callTracker,
                                             boolean logEnabled)
  {
    _uniqueName = uniqueName;
    _executor = executor;
    // The queue is fetched once, and its size and remaining capacity feed every later sample.
    _queue = executor.getQueue();
    _logEnabled = logEnabled;
    _callTracker = callTracker;
    // Seeds the extremes from the pool as it stands and publishes a first snapshot, so getStats
    // has a non-null value before the tracker's first snap.
    resetStats();
    _stats = new TrackingExecutorServiceState.ImmutableStats(_callTracker.getStats(),
                                                             _threadPoolActiveCountMax,
                                                             _threadPoolSizeMax,
                                                             _threadPoolQueueSizeMax,
                                                             _threadPoolQueueRemainingCapacityMin);
    // The pool's existing handler is kept and wrapped, so a rejected tracked task ends its call
    // with an error before the original policy runs.
    RejectedExecutionHandler rejectionHandler = _executor.getRejectedExecutionHandler();
    _executor.setRejectedExecutionHandler(wrapRejectionHandler(rejectionHandler));
    _listener = new CallTrackerListener() {
      @Override public void onSnap(SnapEvent event) 
      {
        snapStats(event.getStats(), event.isReset());
      }
    };
    // Registered last, after every field is set, so a snap delivered to the listener finds the
    // state fully built.
    _callTracker.addListener(_listener);
  }
  
  @Override
  public TrackingExecutorServiceState.Stats getStats()
  {
    // take a snap of the call tracker to force a stats computation
    // we really don't need this value; this is just to force _stats to get updated
    _callTracker.getStats();
    return _stats;
  }
  
  @Override
  public CallTracker getCallTracker()
  {
    return _callTracker;
  }
  
  private void resetStats()
  {
    try
    {
      _threadPoolActiveCountMax = getCurrentThreadPoolActiveCount();
      _threadPoolSizeMax = getCurrentThreadPoolSize();
      _threadPoolQueueSizeMax = getCurrentThreadPoolQueueSize();
      _threadPoolQueueRemainingCapacityMin = getCurrentThreadPoolQueueRemainingCapacity();
      _samplingFailed = false;
    }
    catch(Exception ex)
    {
      // fall back to neutral values; _samplingFailed makes the next snap reset the stats again
      _samplingFailed = true;
      _threadPoolActiveCountMax = 0;
      _threadPoolSizeMax = 0;
      _threadPoolQueueSizeMax = 0;
      // MAX_VALUE lets the first real sample in update lower the minimum at once; for example, a
      // later reading of 40 replaces it.
      _threadPoolQueueRemainingCapacityMin = Integer.MAX_VALUE;
    }
  }
  
  private void snapStats(CallTrackerStats callTrackerStats,
                         boolean reset)
  {
    TrackingExecutorServiceState.Stats stats;
    // The lock keeps update from changing the extremes between building this snapshot and
    // resetting them.
    synchronized(this)
    {
      // When the last sampling threw, sample again before publishing so the fallback values are
      // not reported.
      if(reset || _samplingFailed)
      {
        resetStats();
      }
      stats = new TrackingExecutorServiceState.ImmutableStats(callTrackerStats,
                                                              _threadPoolActiveCountMax,
                                                              _threadPoolSizeMax,
                                                              _threadPoolQueueSizeMax,
                                                              _threadPoolQueueRemainingCapacityMin);
      // if reset, then the stats were already reset above
      if(!reset)
      {
        // Without a reset request, the extremes just captured are restarted from current pool
        // values, so the next snapshot covers only the next window. For example, a peak active
        // count of 7 is published now; if 2 threads are active at this moment, the next window
        // starts from 2.
        resetStats();
      }
      _stats = stats;
    }
    // Logging runs outside the lock and uses the snapshot just built.
    logCallData(stats);
  }
  
  @Override
  public Future<?> submit(Runnable task)
  {
    return submit(task, null);
  }
  
  @Override
  public <T> Future<T> submit(Runnable task, T result)
  {
    // Goes through execute so the pool, and a rejection, sees the WrappedRunnable.
    FutureTask<T> future = new FutureTask<T>(task, result);
    execute(future);
    return future;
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
    return _executor.awaitTermination(timeout,unit);
  }
  
  @Override
  public void execute(Runnable command)
  {
    // The call starts at submission, and WrappedRunnable ends it when a worker picks the task up,
    // so the tracker times the queue wait and not the run time. If the pool rejects the task, the
    // wrapped handler ends the call with an error instead.
    CallCompletion done = _callTracker.startCall();
    _executor.execute(wrapTask(command, done));
  }
  
  @Override
  public <T> Future<T> submit(Callable<T> task)
  {
    // Like the Runnable forms, this goes through execute, so the FutureTask is wrapped and tracked
    // the same way.
    FutureTask<T> future = new FutureTask<T>(task);
    execute(future);
    return future;
  }
  
  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
  throws InterruptedException, ExecutionException
  {
    // One call is started per task before any task reaches the pool. The finally block then passes
    // every completion to endCallWithError, whether the invocation returned or threw.
    Collection<CallCompletion> dones = startCalls(tasks);
    try
    {
      return _executor.invokeAny(wrapTasks(tasks, dones));
    }
    finally
    {
      endUncompletedTasks(dones);
    }
  }
  
  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
                         long timeout, TimeUnit unit)
  throws InterruptedException, ExecutionException, TimeoutException
  {
    // Same start, wrap and finally pattern as the untimed invokeAny, with the timeout passed to
    // the pool.
    Collection<CallCompletion> dones = startCalls(tasks);
    try
    {
      return _executor.invokeAny(wrapTasks(tasks, dones), timeout, unit);
    }
    finally
    {
      endUncompletedTasks(dones);
    }
  }
    
  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
  throws InterruptedException
  {
    // Same pattern again; the pool's futures are returned unchanged.
    Collection<CallCompletion> dones = startCalls(tasks);
    try
    {
      return _executor.invokeAll(wrapTasks(tasks, dones));
    }
    finally
    {
      endUncompletedTasks(dones);
    }
  }
  
  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
                                       long timeout, TimeUnit unit)
  throws InterruptedException
  {
    Collection<CallCompletion> dones = startCalls(tasks);
    try
    {
      return _executor.invokeAll(wrapTasks(tasks, dones), timeout, unit);
    }
    finally
    {
      endUncompletedTasks(dones);
    }
  }
  
  @Override
  public int getCurrentThreadPoolQueueSize()
  {
    return _queue.size();
  }
  
  @Override
  public int getCurrentThreadPoolQueueRemainingCapacity()
  {
    return _queue.remainingCapacity();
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
  
  @Override
  public void reset()
  {
    // Only the tracker is reset here. The pool extremes are reset when a snap arrives with its
    // reset flag set.
    _callTracker.reset();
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
  
  private RejectedExecutionHandler wrapRejectionHandler(final RejectedExecutionHandler rejectionHandler)
  {
    return new RejectedExecutionHandler() {
      @Override
      public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
      {
        // execute and submit hand the pool a WrappedRunnable, which carries the CallCompletion;
        // anything else passes straight to the original handler.
        if(r instanceof WrappedRunnable)
        {
          WrappedRunnable wr = (WrappedRunnable)r;
          wr.rejected();
        }
        // The original handler runs for every rejected task, tracked or not, and only after the
        // call has been ended, so the call is closed even when that policy throws.
        rejectionHandler.rejectedExecution(r, executor);
      }
    };
  }
  
  private Runnable wrapTask(Runnable task, CallCompletion done)
  {
    return new WrappedRunnable(task, done);
  }
  
  private <T> Callable<T> wrapTask(final Callable<T> task, final CallCompletion done)
  {
    // Mirrors WrappedRunnable for invokeAny and invokeAll: the call ends as the callable starts,
    // before its work, and toString shows the underlying task.
    return new Callable<T>() {
      @Override
      public T call()
        throws Exception
      {
        endCall(done);
        return task.call();
      }
      
      @Override
      public String toString()
      {
        return task.toString();
      }
    };
  }
    
  /**
   * Builds one fresh call per task, in a list sized to the collection; an empty collection yields
   * an empty list.
   */
  private <T> Collection<CallCompletion> startCalls(Collection<? extends Callable<T>> tasks)
  {
    Collection<CallCompletion> dones = new ArrayList<CallCompletion>(tasks.size());
    for(int i = 0; i < tasks.size(); i++)
    {
      dones.add(_callTracker.startCall());
    }
    return dones;
  }
  
  /**
   * Pairs the i-th task with the i-th completion. The loop stops at the shorter of the two, and
   * the asserts check that the lengths match when assertions are enabled.
   */
  private <T> Collection<? extends Callable<T>> wrapTasks(Collection<? extends Callable<T>> tasks,
      Collection<CallCompletion> dones)
  {
    assert(tasks.size() == dones.size());
    Collection<Callable<T>> wrappedTasks = new ArrayList<Callable<T>>(tasks.size());
    Iterator<? extends Callable<T>> taskIt = tasks.iterator();
    Iterator<CallCompletion> doneIt = dones.iterator();
    while(taskIt.hasNext() && doneIt.hasNext())
    {
      Callable<T> task = taskIt.next();
      CallCompletion done = doneIt.next();
      wrappedTasks.add(wrapTask(task, done));
    }
    assert(wrappedTasks.size() == tasks.size());
    return wrappedTasks;      
  }
  
  /**
   * Reads the four pool values and keeps only new extremes. For example, with a stored active
   * maximum of 3, a reading of 5 makes it 5, while a reading of 2 leaves it at 3. It is
   * synchronized against snapStats, which reads and resets the same fields.
   */
  private synchronized void update()
  {
    int threadPoolActiveCount = getCurrentThreadPoolActiveCount();
    int threadPoolSize = getCurrentThreadPoolSize();
    int threadPoolQueueSize = getCurrentThreadPoolQueueSize();
    int threadPoolQueueRemainingCapacity = getCurrentThreadPoolQueueRemainingCapacity();
    if(threadPoolActiveCount > _threadPoolActiveCountMax)
    {
      _threadPoolActiveCountMax = threadPoolActiveCount;
    }
    if(threadPoolSize > _threadPoolSizeMax)
    {
      _threadPoolSizeMax = threadPoolSize;
    }
    if(threadPoolQueueSize > _threadPoolQueueSizeMax)
    {
      _threadPoolQueueSizeMax = threadPoolQueueSize;
    }
    if(threadPoolQueueRemainingCapacity < _threadPoolQueueRemainingCapacityMin)
    {
      _threadPoolQueueRemainingCapacityMin = threadPoolQueueRemainingCapacity;
    }
  }
      
  private void endCall(CallCompletion done)
  {
    done.endCall();
    // the task has left the queue; refresh the pool maxima
    update();
  }
  
  private void endCallWithError(CallCompletion done)
  {
    done.endCallWithError();
    // the task did not run normally; refresh the pool maxima anyway
    update();
  }
  
  /**
   * Ends each completion in the list with an error and samples the pool after each one.
   */
  private void endUncompletedTasks(Collection<CallCompletion> dones)
  {
    for(CallCompletion done : dones)
    {
      endCallWithError(done);
    }
  }
  
  /**
   * The Runnable that execute hands to the pool; it carries the task's CallCompletion so that both
   * run and a rejection can end it.
   */
  private class WrappedRunnable implements Runnable
  {
    private final Runnable _task;
    private final CallCompletion _done;
    
    public WrappedRunnable(Runnable task, CallCompletion done)
    {
      _task = task;
      _done = done;
    }
    
    @Override
    public void run()
    {
      // Ending the call first stops the recorded time when the task is picked up, not when it
      // finishes; a task that later throws has already been counted as a normal end.
      endCall(_done);
      _task.run();
    }
    
    /**
     * Reached only from the wrapped rejection handler, which is the one caller this private class
     * can have.
     */
    protected void rejected()
    {
      endCallWithError(_done);
    }
    
    @Override
    public String toString()
    {
      // Delegating lets pool and rejection messages show the caller's task rather than the
      // wrapper.
      return _task.toString();
    }
  }
  
  private void logCallData(TrackingExecutorServiceState.Stats stats)
  {
    // The flag is read on each snap, so toggling it takes effect at the next snapshot.
    if(isLogEnabled())
    {
      CallTrackerStats callTrackerStats = stats.getCallTrackerStats();
      _log.debug("ThreadPool: " + 
                 _uniqueName + ": " + 
                 TrackerUtil.toWaitTimeString(callTrackerStats) + ", " + 
                 "ThreadPoolActiveCountMax=" + stats.getThreadPoolActiveCountMax() + ", " +
                 "ThreadPoolSizeMax=" + stats.getThreadPoolSizeMax() + ", " +
                 "ThreadPoolQueueSizeMax=" + stats.getThreadPoolQueueSizeMax() + ", " +
                 "ThreadPoolQueueRemainingCapacityMin=" + stats.getThreadPoolQueueRemainingCapacityMin());
    }
  }
  
  /**
   * Settings for the first constructor. _logEnabled is a Boolean, so it stays null until
   * setDefaultLogEnabled is called, and each getter passes its field through
   * ConfigHelper.getRequired.
   */
  public static class Config
  {
    private String _uniqueName;
    private ThreadPoolExecutor _executor;
    private CallTracker _callTracker;
    private Boolean _logEnabled;
    
    public String getUniqueName()
    {
      return ConfigHelper.getRequired(_uniqueName);
    }
    
    public void setUniqueName(String uniqueName)
    {
      _uniqueName = uniqueName;
    }
    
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
