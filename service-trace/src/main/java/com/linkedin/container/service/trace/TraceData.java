/*
 * Declares what one trace exposes: identifiers, caller, a string context map, the sampling scale
 * factor and enabled flag, plus a context setter.
 */
package com.linkedin.container.service.trace;

import com.linkedin.util.ServiceInfo;

import java.util.Map;

/**
 * Interface for the trace data.
 */
public interface TraceData {
    /**
     * TraceDataHandler documents this as the maximum context value length, in characters.
     */
    int MAXIMUM_CONTEXT_VALUE_LENGTH = 256;

    byte[] getTreeId();
    int getRequestId();
    ServiceInfo getCaller();
    Map<String, String> getContext();

    double getScaleFactor();
    boolean isTraceEnabled();

    void setContext(String key, String value);
}
