/*
 * Wiring helper whose constructor does all of its work: it reads the proxy and the real handler
 * from Config and assigns the handler to the proxy. Both values are required, and building a
 * second factory against the same proxy throws, because the proxy accepts only one handler.
 */
package com.linkedin.container.rpc.trace;

import static org.xeril.util.config.ConfigHelper.getRequired;

public class RpcTraceHandlerProxyFactory
{
   public RpcTraceHandlerProxyFactory(Config config)
   {
      config.getRpcTraceHandlerProxy().setRpcTraceHandler(config.getRpcTraceHandler());
   }

   public static class Config
   {
      private RpcTraceHandler _rpcTraceHandler;
      private RpcTraceHandlerProxy _rpcTraceHandlerProxy;

      public RpcTraceHandler getRpcTraceHandler()
      {
         return getRequired(_rpcTraceHandler);
      }

      public void setRpcTraceHandler(RpcTraceHandler rpcTraceHandler)
      {
         _rpcTraceHandler = rpcTraceHandler;
      }

      public RpcTraceHandlerProxy getRpcTraceHandlerProxy()
      {
         return getRequired(_rpcTraceHandlerProxy);
      }

      public void setRpcTraceHandlerProxy(RpcTraceHandlerProxy rpcTraceHandlerProxy)
      {
         _rpcTraceHandlerProxy = rpcTraceHandlerProxy;
      }
   }
}
