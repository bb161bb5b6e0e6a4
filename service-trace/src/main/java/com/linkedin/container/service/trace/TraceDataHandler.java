package com.linkedin.container.service.trace;

/**
 * The main interface to manage the trace data for a service call.
 * <p>
 * Traces must be explicitly started and ended in order to capture events and complete the trace.
 * The trace can be obtained via {@link #getCurrentTraceData()}
 * </p>
 * <p>
 * Traces can be disabled, causing all capturing to cease, but the current {@link TraceData} is still valid.
 * {@link #isTraceEnabled()} can be invoked to return the current trace disabled state.
 * </p>
 * <p>
 * Traces can be sampled using a scale factor. Beware of measurements or multipliers that do not account for the
 * sampling. For example, instead of counting the number of service calls, the measurement should be the "service call
 * percent". Dividing the number of calls by the scale factor yields an estimate of the actual number of calls.
 * </p>
 * <p>
 * Trace contexts are used to annotate traces with user-defined information. The trace context is a map of string-string
 * attributes with a maximum value size of {@value TraceData#MAXIMUM_CONTEXT_VALUE_LENGTH} characters. Context attributes
 * are not propagated in service calls.
 * </p>
 */
public interface TraceDataHandler
{
    /** Header key to override the target of a server side request. */
    String OVERRIDE_REQUEST_TARGET = "overrideRequestTarget";
    /** Header key to override the operation of a server side request. */
    String OVERRIDE_REQUEST_OPERATION = "overrideRequestOperation";

    /**
     * Determine if trace events should be captured or suppressed based on the probabilistic sampling settings.
     *
     * @return true if trace events should be captured.
     */
    boolean isTraceEnabled();

    /**
     * Return the current scale factor.
     */
    double getScaleFactor();

    /**
     * Starts a new trace.
     *
     * @return a new trace, never {@code null}
     */
    TraceData startTrace();

    /**
     * Ends a trace. Events associated with this trace will not be captured.
     * Events that are submitted after this call will be associated with the parent trace, if there is one.
     */
    void endTrace();

    /**
     * Determine if there is an existing trace.
     *
     * @return true if there is a current trace.
     */
    boolean hasCurrentTraceData();

    /**
     * Return the current trace data.
     *
     * @return the current {@link TraceData} or {@code null}
     */
    TraceData getCurrentTraceData();

    /**
     * Use to start new service call within the current trace.
     */
    void startServiceCall();

    /**
     * Disable the current trace.
     *
     * The current trace data will still be valid until the trace completes, but events for the current trace will not
     * be captured.
     */
    void disableCurrentTrace();

    /**
     * Resumes trace.
     * <p>
     * Call this method to resume trace.
     * <p>
     * <pre>
     * try {
     *     traceDataHandler.resumeTrace(String encodedTraceData);
     *     // application logic during which to resume trace
     * } finally {
     *     traceDataHandler.endTrace();
     * }
     * </pre>
     * @param encodedString a string that encodes to a {@link TraceData} instance.
     * @return a {@link TraceData} instance resumed from the passed-in encodedString.
     */
    TraceData resumeTrace(String encodedString);

    /**
     * Indicates if the trace should be restarted.
     */
    enum RestartNotification {
        /** No restart needed. */
        NONE,

        WARNING,

        EXCEPTION
    }
}
