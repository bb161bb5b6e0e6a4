/*
 * Keeps the trace token per thread, so each thread sees only what it set; removeTraceToken drops
 * the thread's entry instead of storing null.
 */
package com.linkedin.container.rpc.trace;

public class ThreadLocalTraceTokenFinder implements RpcTraceTokenFinder
{
   private final ThreadLocal<String> _threadLocal = new ThreadLocal<String>();

   public void setTraceToken(String token)
   {
      _threadLocal.set(token);
   }

   public String getTraceToken()
   {
      return _threadLocal.get();
   }

   public void removeTraceToken()
   {
      _threadLocal.remove();
   }
   
   public boolean hasTraceToken()
   {
      return _threadLocal.get() != null;
   }
}
