package com.linkedin.container.rpc.trace;

/**
 * Interface to be used if some class is {@link RpcTraceHandler} Aware.
 *
 *
 */
public interface RpcTraceHandlerAware
{
  /**
   * Pass in the {@link RpcTraceHandler}.
   *
   * @param rpcTraceHandler A rpc trace handler
   */
  void setRpcTraceHandler(RpcTraceHandler rpcTraceHandler);

  /**
   * Get the rpc trace handler.
   *
   * @return The rpc trace handler
   */
  RpcTraceHandler getRpcTraceHandler();
}
