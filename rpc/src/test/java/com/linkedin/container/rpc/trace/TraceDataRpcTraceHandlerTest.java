/*
 * Checks that TraceDataRpcTraceHandler ties an RpcTraceHandlerImpl to a TraceDataHandlerImpl.
 * Starting an RPC trace also starts trace data carrying its contexts, and stopping it ends both,
 * leaving no token and no current trace data.
 */
package com.linkedin.container.rpc.trace;

import com.linkedin.container.service.trace.TraceDataHandlerImpl;
import com.linkedin.util.ServiceInfo;

import org.junit.Test;
import org.xeril.util.version.VersionNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class TraceDataRpcTraceHandlerTest
{
  @Test
  public void newRpcTraceStartsTraceDataWithItsContextAndStopEndsIt()
  {
    TraceDataHandlerImpl traceDataHandler = new TraceDataHandlerImpl(
        new ServiceInfo("test", "container", "service", new VersionNumber("1.0"), "host", "1"), 1.0);
    TraceDataRpcTraceHandler.Config config = new TraceDataRpcTraceHandler.Config();
    config.setRpcTraceHandler(new RpcTraceHandlerImpl("X-Trace", new ThreadLocalTraceTokenFinder(),
                                                      new MockTokenGenerator(), RpcTraceHandler.RestartNotification.NONE));
    config.setTraceDataHandler(traceDataHandler);
    TraceDataRpcTraceHandler handler = new TraceDataRpcTraceHandler(config);

    assertEquals("Token0(a,b)", handler.startNewTrace("a", "b"));
    // Contexts are stored by position: a under key0 and b under key1.
    assertEquals("a", traceDataHandler.getCurrentTraceData().getContext().get("key0"));
    assertEquals("b", traceDataHandler.getCurrentTraceData().getContext().get("key1"));

    handler.stopTrace();
    assertNull(handler.getTraceToken());
    assertFalse(traceDataHandler.hasCurrentTraceData());
  }
}
