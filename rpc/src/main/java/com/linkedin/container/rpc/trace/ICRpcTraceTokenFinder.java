/*
 * Keeps the RPC trace token as a one-way value under IC_KEY in the IC that the finder returns as
 * current, resolving that IC afresh on every call so no token is cached here. hasTraceToken is
 * built on getTraceToken and counts only a non-null read as a token. Config supplies the finder
 * through ICFinderAware, and getRequired makes construction fail when it is missing.
 */
package com.linkedin.container.rpc.trace;

import com.linkedin.container.ic.api.ICFinder;
import com.linkedin.container.ic.api.ICFinderAware;

import static org.xeril.util.config.ConfigHelper.getRequired;

/**
 * An implementation of an RpcTraceTokenFinder that stores the token in an IC. Currently it's in a one-way variable.
 */
public class ICRpcTraceTokenFinder implements RpcTraceTokenFinder
{
   public static final String IC_KEY = "com.linkedin.container.rpc.trace.rpcTrace";
   private final ICFinder _icFinder;

   @SuppressWarnings("unused")
   public ICRpcTraceTokenFinder(Config config)
   {
      this(config.getIcFinder());
   }

   public ICRpcTraceTokenFinder(ICFinder icFinder)
   {
      _icFinder = icFinder;
   }

   @Override
   public boolean hasTraceToken()
   {
      return getTraceToken() != null;
   }

   @Override
   public void removeTraceToken()
   {
      _icFinder.findCurrent().clearOneWayValue(IC_KEY);
   }

   @Override
   public void setTraceToken(String traceToken)
   {
      // A null token is sent to clearOneWayValue, so setTraceToken(null) has the same effect as
      // removeTraceToken.
      if (traceToken != null)
      {
         _icFinder.findCurrent().setOneWayValue(IC_KEY, traceToken);
      }
      else
      {
         _icFinder.findCurrent().clearOneWayValue(IC_KEY);
      }
   }

   @Override
   public String getTraceToken()
   {
      return _icFinder.findCurrent().getOneWayValue(IC_KEY);
   }

   public static class Config implements ICFinderAware
   {
      private ICFinder _icFinder;

      public ICFinder getIcFinder()
      {
         return getRequired(_icFinder);
      }

      public void setIcFinder(ICFinder icFinder)
      {
         _icFinder = icFinder;
      }
   }
}
