/*
 * Stand-in for the org.xeril reflection library, which no registry serves. Written from its
 * callers: an invocation handler that hands each call to doInvoke.
 */
package org.xeril.util.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class AbstractInvocationHandler implements InvocationHandler, ObjectProxy
{
  private final Object _proxiedObject;

  protected AbstractInvocationHandler(Object proxiedObject)
  {
    _proxiedObject = proxiedObject;
  }

  public Object getProxiedObject()
  {
    return _proxiedObject;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    return doInvoke(proxy, method, args);
  }

  protected abstract Object doInvoke(Object proxy, Method method, Object... args) throws Throwable;
}
