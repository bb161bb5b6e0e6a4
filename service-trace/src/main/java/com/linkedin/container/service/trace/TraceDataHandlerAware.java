package com.linkedin.container.service.trace;

/**
 * Interface used to detect if an object implements {@link TraceDataHandler} and if so, set or get it.
 */
public interface TraceDataHandlerAware
{
    /**
     * A paired setter and getter, so a handler can be attached to the implementing object and read
     * back from it.
     */
    void setTraceDataHandler(TraceDataHandler traceDataHandler);
    TraceDataHandler getTraceDataHandler();
}
