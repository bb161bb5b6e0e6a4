/*
 * Stands in for an RpcTraceHandler that is supplied later and forwards every call to it. The
 * target can be set only once, and any forwarded call made before then fails through getRequired,
 * so wiring must be finished before tracing starts. RpcTraceHandlerProxyFactory is one place that
 * makes that single assignment.
 */
package com.linkedin.container.rpc.trace;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;

import static org.xeril.util.config.ConfigHelper.getRequired;

public class RpcTraceHandlerProxy implements RpcTraceHandler
{
   private RpcTraceHandler _rpcTraceHandler;

   private RpcTraceHandler getRpcTraceHandler()
   {
      // getRequired rejects a missing handler at call time instead of letting a null target
      // through.
      return getRequired(_rpcTraceHandler);
   }

   public void setRpcTraceHandler(RpcTraceHandler rpcTraceHandler)
   {
      // Any second assignment throws IllegalStateException, even one with the same handler, so the
      // delegate cannot be swapped once wired.
      if (_rpcTraceHandler != null)
      {
         throw new IllegalStateException("RpcTraceHandler is already defined");
      }
      _rpcTraceHandler = rpcTraceHandler;
   }
   
   public String startNewTrace(String... context)
   {
      return getRpcTraceHandler().startNewTrace(context);
   }

   public String addCallDetails(String... context)
   {
      return getRpcTraceHandler().addCallDetails(context);
   }

   public String addCallDetails(Method method)
   {
      return getRpcTraceHandler().addCallDetails(method);
   }

   public String addMethodCallDetails(String className, String method)
   {
      return getRpcTraceHandler().addMethodCallDetails(className, method);
   }

   public void stopTrace()
   {
      getRpcTraceHandler().stopTrace();
   }

   public String getTraceToken()
   {
      return getRpcTraceHandler().getTraceToken();
   }

   public void setTraceToken(String traceToken)
   {
      getRpcTraceHandler().setTraceToken(traceToken);
   }

   public void processHttpMethod(HttpMethod httpMethod)
   {
      getRpcTraceHandler().processHttpMethod(httpMethod);
   }

   public boolean processServletRequest(HttpServletRequest request)
   {
      return getRpcTraceHandler().processServletRequest(request);
   }
}
