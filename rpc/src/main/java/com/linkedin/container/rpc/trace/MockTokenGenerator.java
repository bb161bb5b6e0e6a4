/*
 * Builds predictable trace strings for tests: each start token carries a counter that rises by one
 * per call, and call details simply echo the method or context strings given. No host name or
 * timestamp is included, so the output depends only on call order and arguments.
 */
package com.linkedin.container.rpc.trace;

import java.lang.reflect.Method;

/**
 * A simple TokenGenerator for testing. Uses a monotonically increasing counter.
 */
public class MockTokenGenerator implements RpcTraceTokenGenerator
{
   /**
    * Starts at zero, so the first token generated is numbered 0.
    */
   private int _count;

   public MockTokenGenerator()
   {
   }

   @Override
   public String getTraceToken(String... context)
   {
      StringBuilder sb = new StringBuilder("Token");
      // Post-increment puts the current count into the token before raising it; for example, a
      // first call with "a","b" gives "Token0(a,b)".
      sb.append(_count++).append('(');

      // A null or empty context puts NO_CONTEXT_MESSAGE inside the parentheses, which is the
      // marker RpcTraceHandlerImpl.startNewTrace checks before it replaces an existing token.
      if (context == null || context.length == 0)
      {
         sb.append(RpcTraceHandler.NO_CONTEXT_MESSAGE);
      }
      else
      {
         for (int x = 0; x < context.length; x++)
         {
            if (x != 0)
            {
               sb.append(',');
            }

            sb.append(context[x]);
         }
      }

      sb.append(')');
      return sb.toString();
   }

   @Override
   public String getCallDetails(Method method)
   {
      return "MethodCall(" + method.getDeclaringClass().getSimpleName() + "." +
             method.getName() + ')';
   }

   @Override
   public String getMethodCallDetails(String className, String methodName)
   {
      return "ClassMethodCall(" + className + "." + methodName + ")";
   }

   @Override
   public String getCallDetails(String... context)
   {
      StringBuilder sb = new StringBuilder("MethodCall(");

      // Both null and empty context give "MethodCall()"; unlike getTraceToken, no
      // NO_CONTEXT_MESSAGE is added here.
      if (context != null)
      {
         for (int x = 0; x < context.length; x++)
         {
            if (x != 0)
            {
               sb.append(',');
            }
            sb.append(context[x]);
         }
      }

      return sb.append(')').toString();
   }
}
