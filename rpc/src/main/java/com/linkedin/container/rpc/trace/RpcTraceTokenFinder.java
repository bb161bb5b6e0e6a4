package com.linkedin.container.rpc.trace;

/**
 * Stores/retrieves the RPC trace string. An implementation may, for example, use a ThreadLocal to store and
 * retrieve the token. For support with IC this would need to use an implementation that provides access to the IC.
 */
public interface RpcTraceTokenFinder
{
   /**
    * Stores the trace token.
    */
   void setTraceToken(String traceToken);

   /**
    * Retrieves the trace token or null if not set.
    */
   String getTraceToken();

   /**
    * Checks if the current scope has a token.
    */
   boolean hasTraceToken();

   /**
    * Removes any existing trace token in the current scope.
    */
   void removeTraceToken();
}
