package com.linkedin.container.rpc.trace;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.log4j.MDC;
import org.xeril.util.config.ConfigHelper;
import org.xeril.util.reflect.ObjectProxy;
import org.xeril.util.reflect.ReflectUtils;

/**
 * Proxy object for sending the Rpc Trace Context of the application to the MDC.
 *
 *
 */
public class RpcTraceMdcProxy implements InvocationHandler, ObjectProxy
{
  public static final String DEFAULT_MDC_KEY = "rpcTrace";
  public static final String MODULE = RpcTraceMdcProxy.class.getName();
  private final Object _proxiedObject;
  private final RpcTraceHandler _traceHandler;
  private final String _mdcKey;

  /**
   * Creates the RPC Trace Proxy instance from the passed in configuration.
   *
   * @param config The configuration to create the proxy from.
   *
   * @return The proxy instance of the object to proxy.
   *
   * @throws ClassNotFoundException when an interface to be proxied is not in the classpath.
   */
  public static Object createProxy(final Config config) throws ClassNotFoundException
  {
    // Each name must resolve to a class; the first that does not aborts with
    // ClassNotFoundException.
    List<String> interfaceNames = config.getInterfaces();
    Class[] interfaces = new Class[interfaceNames.size()];

    int arrayIndex = 0;
    for (String interfaceName : interfaceNames)
    {
      interfaces[arrayIndex++] = ReflectUtils.forName(interfaceName);
    }

    return createProxy(config.getObjectToProxy(), interfaces, config.getTraceHandler(), config.getMdcKey());
  }

  /**
   * Creates the MDC proxy instance; returns the object itself when no trace handler is given.
   *
   * @param objectToProxy The object to proxy.
   * @param interfaces    The interfaces to proxy on the object.
   * @param traceHandler  The rpc trace handler to get the trace context from.
   * @param mdcKey        The MDC key to put the trace token under.
   *
   * @return The proxy instance of the object to proxy.
   */
  public static Object createProxy(
      final Object objectToProxy,
      final Class[] interfaces,
      final RpcTraceHandler traceHandler,
      final String mdcKey)
  {
    // No handler means no tracing: the caller gets the original object, not a proxy.
    if (traceHandler == null)
    {
      return objectToProxy;
    }
    // Uses the proxied object's class loader, so the interfaces must be visible to it.
    return Proxy.newProxyInstance(
        objectToProxy.getClass().getClassLoader(),
        interfaces,
        new RpcTraceMdcProxy(objectToProxy, traceHandler, mdcKey));
  }

  private RpcTraceMdcProxy(final Object proxied, final RpcTraceHandler traceHandler, final String mdcKey)
  {
    _proxiedObject = proxied;
    _traceHandler = traceHandler;
    _mdcKey = mdcKey;
  }

  public Object getProxiedObject()
  {
    return _proxiedObject;
  }

  public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
  {
    String traceToken = _traceHandler.getTraceToken();
    Object previousToken = MDC.get(_mdcKey);

    // With no token the MDC key is left untouched before the call.
    if (traceToken != null)
    {
      MDC.put(_mdcKey, traceToken);
    }

    try
    {
      return method.invoke(_proxiedObject, args);
    }
    catch (InvocationTargetException e)
    {
      // Rethrows the real exception from the target so callers see it unwrapped, not as
      // InvocationTargetException.
      throw e.getTargetException();
    }
    finally
    {
      // The key gets back what it held before the call, so an outer call keeps its token.
      if (previousToken != null)
      {
        MDC.put(_mdcKey, previousToken);
      }
      else
      {
        MDC.remove(_mdcKey);
      }
    }
  }

  public static class Config
  {
    private RpcTraceHandler _traceHandler;
    private List<String> _interfaces;
    private Object _objectToProxy;
    /**
     * Defaults to DEFAULT_MDC_KEY; setting it to null makes getMdcKey fail as required.
     */
    private String _mdcKey = DEFAULT_MDC_KEY;

    public RpcTraceHandler getTraceHandler()
    {
      return ConfigHelper.getRequired(_traceHandler);
    }

    public void setTraceHandler(RpcTraceHandler traceHandler)
    {
      _traceHandler = traceHandler;
    }

    public Object getObjectToProxy()
    {
      return ConfigHelper.getRequired(_objectToProxy);
    }

    public void setObjectToProxy(Object objectToProxy)
    {
      _objectToProxy = objectToProxy;
    }

    public List<String> getInterfaces()
    {
      return ConfigHelper.getRequired(_interfaces);
    }

    public void setInterfaces(List<String> interfaces)
    {
      _interfaces = interfaces;
    }

    public String getMdcKey()
    {
      return ConfigHelper.getRequired(_mdcKey);
    }

    public void setMdcKey(String mdcKey)
    {
      _mdcKey = mdcKey;
    }
  }
}
