/*
 * Decorates another RpcTraceHandler so that starting and stopping a trace also starts and ends a
 * TraceData record through a TraceDataHandler. Every other call is forwarded unchanged to the
 * wrapped handler. Config implements RpcTraceHandlerAware, so if it is a Spring bean,
 * RpcTraceHandlerAwareBeanPostProcessor fills in its handler.
 */
package com.linkedin.container.rpc.trace;

import com.linkedin.container.service.trace.TraceData;
import com.linkedin.container.service.trace.TraceDataHandler;
import com.linkedin.container.service.trace.TraceDataHandlerAware;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;

import static org.xeril.util.config.ConfigHelper.getRequired;

public class TraceDataRpcTraceHandler implements RpcTraceHandler
{
   private final RpcTraceHandler _traceHandler;
   private final TraceDataHandler _traceDataHandler;

   public TraceDataRpcTraceHandler(Config config)
   {
      this(config.getRpcTraceHandler(), config.getTraceDataHandler());
   }

   public TraceDataRpcTraceHandler(RpcTraceHandler traceHandler, TraceDataHandler traceDataHandler)
   {
      _traceHandler = traceHandler;
      _traceDataHandler = traceDataHandler;
   }

   public String startNewTrace(String... context)
   {
      // The token comes first, so the wrapped handler's restart rules apply before any TraceData
      // is touched; if it throws, no TraceData is started.
      String rpcTrace = _traceHandler.startNewTrace(context);

      // Start the TraceData if needed and add each parameter as a context, using
      // key<i> = <parameter value>
      // Note: the checks may not seem necessary, but TraceHandlers can be nested and so
      // initializers may already have set the context.
      if (!_traceDataHandler.hasCurrentTraceData())
      {
         final TraceData traceData = _traceDataHandler.startTrace();

         // Context entries become keys "key0", "key1" and so on; for example
         // startNewTrace("GET","/home") sets key0=GET and key1=/home. TraceData that already
         // exists gets none of these entries.
         for (int x = 0; x < context.length; x++)
         {
            traceData.setContext("key" + x, context[x]);
         }
      }

      return rpcTrace;
   }

   public String addCallDetails(String... context)
   {
      return _traceHandler.addCallDetails(context);
   }

   public String addCallDetails(Method method)
   {
      return _traceHandler.addCallDetails(method);
   }
   
   public String addMethodCallDetails(String className, String method)
   {
      return _traceHandler.addMethodCallDetails(className, method);
   }

   public void stopTrace()
   {
      // Both are ended together whether or not this handler started the TraceData.
      _traceHandler.stopTrace();
      _traceDataHandler.endTrace();
   }

   public String getTraceToken()
   {
      return _traceHandler.getTraceToken();
   }

   public void setTraceToken(String traceToken)
   {
      _traceHandler.setTraceToken(traceToken);
   }

   public void processHttpMethod(HttpMethod httpMethod)
   {
      _traceHandler.processHttpMethod(httpMethod);
   }

   public boolean processServletRequest(HttpServletRequest request)
   {
      // When no header arrives, the wrapped handler calls its own startNewTrace, so no TraceData
      // is started on that path.
      return _traceHandler.processServletRequest(request);
   }

   public static class Config implements RpcTraceHandlerAware, TraceDataHandlerAware
   {
      private RpcTraceHandler _rpcTraceHandler;
      private TraceDataHandler _traceDataHandler;

      public RpcTraceHandler getRpcTraceHandler()
      {
         return getRequired(_rpcTraceHandler);
      }

      public void setRpcTraceHandler(RpcTraceHandler rpcTraceHandler)
      {
         _rpcTraceHandler = rpcTraceHandler;
      }

      public TraceDataHandler getTraceDataHandler()
      {
         return getRequired(_traceDataHandler);
      }

      public void setTraceDataHandler(TraceDataHandler traceDataHandler)
      {
         _traceDataHandler = traceDataHandler;
      }
   }
}
