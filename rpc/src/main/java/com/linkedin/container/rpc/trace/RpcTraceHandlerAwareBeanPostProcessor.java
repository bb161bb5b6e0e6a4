/*
 * Spring post-processor that hands one configured RpcTraceHandler to every bean implementing
 * RpcTraceHandlerAware. The handler is injected before the bean's initialization callbacks run, so
 * those callbacks can already use it, and after initialization the bean passes through unchanged.
 * Config exposes the handler through getRequired, so construction fails when none was configured.
 */
package com.linkedin.container.rpc.trace;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

import static org.xeril.util.config.ConfigHelper.getRequired;

public class RpcTraceHandlerAwareBeanPostProcessor implements BeanPostProcessor
{
   private final RpcTraceHandler _rpcTraceHandler;

   public RpcTraceHandlerAwareBeanPostProcessor(Config config)
   {
      this(config.getRpcTraceHandler());
   }

   public RpcTraceHandlerAwareBeanPostProcessor(RpcTraceHandler rpcTraceHandler)
   {
      _rpcTraceHandler = rpcTraceHandler;
   }

   @Override
   public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
   {
      // Beans of other types are returned as they are; returning the same instance keeps Spring
      // from swapping the bean.
      if (bean instanceof RpcTraceHandlerAware)
      {
         RpcTraceHandlerAware rpcTraceHandlerAware = (RpcTraceHandlerAware) bean;
         rpcTraceHandlerAware.setRpcTraceHandler(_rpcTraceHandler);
      }
      return bean;
   }

   @Override
   public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
   {
      return bean;
   }

   public static class Config
   {
      private RpcTraceHandler _rpcTraceHandler;

      public RpcTraceHandler getRpcTraceHandler()
      {
          return getRequired(_rpcTraceHandler);
      }

      public void setRpcTraceHandler(RpcTraceHandler rpcTraceHandler)
      {
          _rpcTraceHandler = rpcTraceHandler;
      }
   }
}
