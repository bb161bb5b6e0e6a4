/*
 * Decorates a TimerTask so that each run of it happens inside a new trace, started with the trace
 * context and stopped when the run ends, even if it throws. The decorator is what gets scheduled,
 * and it delegates only run to the wrapped task. The Config form takes the same three values from
 * a bean-style Config.
 */
package com.linkedin.container.rpc.trace;

import java.util.TimerTask;

import org.xeril.util.config.ConfigHelper;

/**
 * Decorate a {@link java.util.TimerTask} so that when run it enters an unique trace context.
 *
 *
 */
public class RpcTraceTimerTaskDecorator extends TimerTask
{
  private final TimerTask _timerTask;
  private final RpcTraceHandler _rpcTraceHandler;
  private final String _traceContext;

  public RpcTraceTimerTaskDecorator(Config config)
  {
    this(config.getTimerTask(), config.getRpcTraceHandler(), config.getTraceContext());
  }

  public RpcTraceTimerTaskDecorator(final TimerTask timerTask,
                                    final RpcTraceHandler rpcTraceHandler,
                                    final String traceContext)
  {
    _timerTask = timerTask;
    _rpcTraceHandler = rpcTraceHandler;
    // A null context falls back to the wrapped task's class name, so each trace still has a value.
    _traceContext = traceContext != null ? traceContext : timerTask.getClass().getName();
  }

  /**
   * The Timer tracks only this decorator's own state, so cancel the decorator, not the wrapped
   * task, to stop further runs.
   */
  @Override
  public void run()
  {
    try
    {
      _rpcTraceHandler.startNewTrace(_traceContext);
      _timerTask.run();
    }
    finally
    {
      _rpcTraceHandler.stopTrace();
    }
  }

  /**
   * Settings for the Config constructor; the task and the handler go through
   * ConfigHelper.getRequired, and the trace context is optional.
   */
  public static class Config implements RpcTraceHandlerAware
  {
    private TimerTask _timerTask;
    private RpcTraceHandler _rpcTraceHandler;
    private String _traceContext;

    public TimerTask getTimerTask()
    {
      return ConfigHelper.getRequired(_timerTask);
    }

    public void setTimerTask(TimerTask timerTask)
    {
      _timerTask = timerTask;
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
