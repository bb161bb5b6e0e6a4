package com.linkedin.container.rpc.trace;

import java.lang.reflect.Method;

/**
 * A generator for the RPC trace token. Since an RPC token can potentially travel through
 * multiple machines the generated token should contain information about where it was generated.
 */
public interface RpcTraceTokenGenerator
{
   /**
    * Generates the token for the start of the trace (e.g. origination of an HTTP or RPC request).
    * The context parameters should be similar to {@link #getCallDetails} so they can provide useful
    * information about why the call started.
    *
    * @param context an optional series of strings that will be used to provide additional information
    *                about this call (similar to {@link #getCallDetails})
    *
    * @return the RPC token
    */
   String getTraceToken(String... context);

   /**
    * Provide additional details about where the server was when this call was generated. This is
    * for providing additional details in the RPC token that can help when matching this RPC to other
    * distributed traces.
    *
    * @param context an optional series of strings that will be used to provide additional information
    *                about this call
    *
    * @return the call details
    */
   String getCallDetails(String... context);

   /**
    * Details for a reflected method call, in the same form as getCallDetails(String...).
    */
   String getCallDetails(Method method);

   /**
    * Details for a call named by class and method; the class name may be fully qualified.
    */
   String getMethodCallDetails(String className, String methodName);
}
