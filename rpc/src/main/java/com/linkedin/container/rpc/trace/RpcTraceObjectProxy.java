/*
 * Builds dynamic proxies whose method calls each run inside a fresh trace. createProxy either
 * returns the object unchanged, when no handler is given, or wraps it in an RpcTraceProxy. On
 * every call, RpcTraceProxy clears any trace on the calling thread, starts a new one from the
 * context and the method name, invokes the target by reflection and stops the trace in finally.
 * The Config form reads its settings from a bean-style Config.
 */
package com.linkedin.container.rpc.trace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

import org.xeril.util.config.ConfigHelper;
import org.xeril.util.reflect.AbstractInvocationHandler;

/**
 * Wraps a class/interface so that its methods gets a unique call trace context when
 * it is called.
 *
 */
public class RpcTraceObjectProxy
{
  @SuppressWarnings("unchecked")
  public static <T> T createProxy(final Config config)
  {
    return (T)createProxy(config.getProxiedObject(),
                          config.getInterfaces(),
                          config.getRpcTraceHandler(),
                          config.getTraceContext());
  }

  /**
   * A null handler returns the original object, so tracing can be switched off by leaving the
   * handler unset; Config's getter allows that because it does not use getRequired.
   */
  public static <T> T createProxy(final T proxiedObject,
                                  final Collection<Class<?>> interfaces,
                                  final RpcTraceHandler rpcTraceHandler,
                                  final String traceContext)
  {
    if (rpcTraceHandler == null)
    {
      return proxiedObject;
    }
    final RpcTraceProxy rpcTraceProxy =
        new RpcTraceProxy(proxiedObject, rpcTraceHandler, traceContext);

    // The proxy implements only the listed interfaces, not the object's class, so callers must use
    // it through one of those interfaces.
    @SuppressWarnings("unchecked")
    final T proxy = (T)Proxy.newProxyInstance(proxiedObject.getClass().getClassLoader(),
                                            interfaces.toArray(new Class<?>[interfaces.size()]),
                                            rpcTraceProxy);
    return proxy;
  }

  private static class RpcTraceProxy extends AbstractInvocationHandler
  {
    private final String _traceContext;
    private final RpcTraceHandler _rpcTraceHandler;

    private RpcTraceProxy(final Object proxiedObject,
                          final RpcTraceHandler rpcTraceHandler,
                          final String traceContext)
    {
      super(proxiedObject);

      // A null context falls back to the target's class name, so a call to method "save" starts a
      // trace with that class name and "save".
      _traceContext = traceContext != null ? traceContext : proxiedObject.getClass().getName();
      _rpcTraceHandler = rpcTraceHandler;
    }

    @Override
    protected Object doInvoke(final Object proxy, final Method method, final Object... args) throws Throwable
    {
      try
      {
        // Stopping first discards any trace the calling thread already holds, so each proxied call
        // gets its own trace rather than joining the caller's.
        _rpcTraceHandler.stopTrace();
        _rpcTraceHandler.startNewTrace(_traceContext, method.getName());

        return method.invoke(getProxiedObject(), args);
      }
      catch(InvocationTargetException exc)
      {
        // Rethrows the target's own exception instead of the reflection wrapper, so callers see
        // the same exception types as without the proxy.
        throw exc.getTargetException();
      }
      finally
      {
        // Runs after both returns and exceptions, so the thread ends every proxied call with no
        // trace.
        _rpcTraceHandler.stopTrace();
      }
    }
  }

  public static class Config implements RpcTraceHandlerAware
  {
    private Object _proxiedObject;
    private RpcTraceHandler _rpcTraceHandler;
    private String _traceContext;
    private Collection<Class<?>> _interfaces;


    public Object getProxiedObject()
    {
      return ConfigHelper.getRequired(_proxiedObject);
    }

    public void setProxiedObject(Object proxiedObject)
    {
      _proxiedObject = proxiedObject;
    }

    public Collection<Class<?>> getInterfaces()
    {
      return ConfigHelper.getRequired(_interfaces);
    }

    public void setInterfaces(Collection<Class<?>> interfaces)
    {
      _interfaces = interfaces;
    }

    public RpcTraceHandler getRpcTraceHandler()
    {
      return _rpcTraceHandler;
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
