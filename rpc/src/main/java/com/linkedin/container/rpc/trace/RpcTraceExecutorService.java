/*
 * Decorates an ExecutorService so that each task runs inside a trace. Lifecycle calls pass
 * straight through, while every submit, execute, invokeAll and invokeAny call first wraps its
 * tasks with wrapRunnable or wrapCallable. A wrapper reads the handler's current token when it is
 * built, which is on the submitting thread. On the worker thread it either restores that token or
 * starts a fresh trace, and it stops the trace when the task ends. The optional trace context,
 * fixed at construction, is passed to fresh traces when no token was captured.
 */
package com.linkedin.container.rpc.trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xeril.util.config.ConfigHelper;

/**
 * Wrapper around an ExecutorService that propagates the trace context to child threads.
 *
 *
 */
public class RpcTraceExecutorService implements ExecutorService
{
  private final ExecutorService _executorService;
  private final RpcTraceHandler _rpcTraceHandler;
  private final String _traceContext;
  private final boolean _contextExists;

  public RpcTraceExecutorService(ExecutorService executorService, RpcTraceHandler rpcTraceHandler,
                                 final String traceContext)
  {
    _executorService = executorService;
    _rpcTraceHandler = rpcTraceHandler;
    _traceContext = traceContext;
    // Blank text counts as no context: null, "" and "  " all give false, so such tasks start a
    // trace with no arguments instead of one with a blank value.
    _contextExists = _traceContext != null && _traceContext.trim().length() > 0;
  }

  public RpcTraceExecutorService(final Config config)
  {
    this(config.getExecutorService(), config.getRpcTraceHandler(), config.getTraceContext());
  }

  public void shutdown()
  {
    _executorService.shutdown();
  }

  public List<Runnable> shutdownNow()
  {
    return _executorService.shutdownNow();
  }

  public boolean isShutdown()
  {
    return _executorService.isShutdown();
  }

  public boolean isTerminated()
  {
    return _executorService.isTerminated();
  }

  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
  {
    return _executorService.awaitTermination(timeout, unit);
  }

  /**
   * The wrapper is built here on the caller's thread, which is what lets it capture the caller's
   * token before the task changes threads.
   */
  public <T> Future<T> submit(Callable<T> task)
  {
    return _executorService.submit(wrapCallable(task));
  }

  public <T> Future<T> submit(Runnable task, T result)
  {
    return _executorService.submit(wrapRunnable(task), result);
  }

  public Future<?> submit(Runnable task)
  {
    return _executorService.submit(wrapRunnable(task));
  }

  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException
  {
    return _executorService.invokeAll(wrapCollection(tasks));
  }

  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws
      InterruptedException
  {
    return _executorService.invokeAll(wrapCollection(tasks), timeout, unit);
  }

  public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException
  {
    return _executorService.invokeAny(wrapCollection(tasks));
  }

  public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws
      InterruptedException, ExecutionException, TimeoutException
  {
    return _executorService.invokeAny(wrapCollection(tasks), timeout, unit);
  }

  public void execute(Runnable command)
  {
    _executorService.execute(wrapRunnable(command));
  }

  /**
   * Allow child classes to double wrap a tasks.
   *
   * @param command the task to wrap
   * @return the wrapped task
   */
  protected Runnable wrapRunnable(Runnable command)
  {
    return new RunnableWithIC(command);
  }

  /**
   * Allow child classes to double wrap task.
   *
   * @param callable the task to wrap
   * @return the wrapped task
   */
  protected <T> Callable<T> wrapCallable(Callable<T> callable)
  {
    return new CallableWithIC<T>(callable);
  }

  /**
   * Copies into a new list so the caller's collection is left unchanged; each callable is wrapped
   * before the delegate sees it, so every task captures the token of the thread calling invokeAll
   * or invokeAny.
   */
  private <T> Collection<? extends Callable<T>> wrapCollection(Collection<? extends Callable<T>> tasks)
  {
    Collection<Callable<T>> wrappedCollection = new ArrayList<Callable<T>>(tasks.size());

    for (Callable<T> callable : tasks)
    {
      wrappedCollection.add(wrapCallable(callable));
    }
    return wrappedCollection;
  }

  private class RunnableWithIC implements Runnable
  {
    private final Runnable _runnable;
    private final String _traceToken;

    /**
     * The token is read now, at submission, not when the task later runs on a pool thread.
     */
    public RunnableWithIC(Runnable runnable)
    {
      _runnable = runnable;
      _traceToken = _rpcTraceHandler.getTraceToken();
    }

    /**
     * Picks one of three starts. A captured token is reused, so the task joins the submitter's
     * trace. Otherwise a non-blank context starts a trace with that value, and with neither a
     * trace starts with no arguments.
     */
    public void run()
    {
      if (_traceToken != null)
      {
        _rpcTraceHandler.setTraceToken(_traceToken);
      }
      else if (_contextExists)
      {
        _rpcTraceHandler.startNewTrace(_traceContext);
      }
      else
      {
        _rpcTraceHandler.startNewTrace();
      }
      try
      {
        _runnable.run();
      }
      finally
      {
        // Runs even when the task throws, so the worker thread does not carry this task's trace
        // into the next task it picks up.
        _rpcTraceHandler.stopTrace();
      }
    }

    @Override
    public String toString()
    {
      // Delegates so that logs and pool diagnostics show the wrapped task rather than this
      // wrapper.
      return _runnable.toString();
    }
  }

  private class CallableWithIC<T> implements Callable<T>
  {
    private final Callable<T> _callable;
    private final String _traceToken;

    public CallableWithIC(Callable<T> callable)
    {
      _callable = callable;
      _traceToken = _rpcTraceHandler.getTraceToken();
    }

    /**
     * Uses the same three-way start and the same stop in finally as RunnableWithIC.run, but
     * returns the callable's result or passes on its exception.
     */
    public T call() throws Exception
    {
      if (_traceToken != null)
      {
        _rpcTraceHandler.setTraceToken(_traceToken);
      }
      else if (_contextExists)
      {
        _rpcTraceHandler.startNewTrace(_traceContext);
      }
      else
      {
        _rpcTraceHandler.startNewTrace();
      }
      try
      {
        return _callable.call();
      }
      finally
      {
        _rpcTraceHandler.stopTrace();
      }
    }

    @Override
    public String toString()
    {
      return _callable.toString();
    }
  }

  /**
   * Bean-style settings for the constructor that takes a Config; the executor and the handler go
   * through ConfigHelper.getRequired, while the trace context may stay null.
   */
  public static class Config implements RpcTraceHandlerAware
  {
    private ExecutorService _executorService;
    private RpcTraceHandler _rpcTraceHandler;
    private String _traceContext;

    public ExecutorService getExecutorService()
    {
      return ConfigHelper.getRequired(_executorService);
    }

    public void setExecutorService(ExecutorService executorService)
    {
      _executorService = executorService;
    }

    public RpcTraceHandler getRpcTraceHandler()
    {
      return ConfigHelper.getRequired(_rpcTraceHandler);
    }

    public void setRpcTraceHandler(RpcTraceHandler rpcTraceHandler)
    {
      _rpcTraceHandler = rpcTraceHandler;
    }

    public String getTraceContext()
    {
      return _traceContext;
    }

    public void setTraceContext(String traceContext)
    {
      _traceContext = traceContext;
    }
  }
}
