/*
 * Holds one call tree's identity: a 16-byte tree id, a request id, the caller's service identity,
 * a scale factor and a capture flag, plus string context entries. Only code in the same package
 * can change the request id or turn capture off, through setRequestId and disable; everyone else
 * only reads. The whole object, context included, goes through Java serialization, and
 * TraceDataHandlerImpl.resumeTrace empties the context after decoding.
 */
package com.linkedin.container.service.trace;

import com.linkedin.container.service.trace.event.ServiceCallEvent;
import com.linkedin.util.ServiceInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The trace data of one call tree, as TraceDataHandlerImpl starts it. Serializable, so a trace can
 * be encoded into a header and resumed by the next service.
 */
public class TraceDataImpl implements TraceData, Serializable
{
    /**
     * Java deserialization compares this value, so changing it makes traces encoded with the old
     * value fail to resume.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored and returned as given, with no copy, so changing the returned array changes this
     * trace's id.
     */
    private final byte[] _treeId;
    /**
     * Not final because startServiceCall replaces it with a new random int for each outgoing call
     * while the tree id stays the same.
     */
    private int _requestId;
    private final ServiceInfo _caller;
    /**
     * Deserialization restores this map from the stream with its encoded entries, which is why
     * resumeTrace has to clear it.
     */
    private final Map<String, String> _context = new HashMap<String, String>();
    private final double _scaleFactor;
    /**
     * Starts as the sampling result; disable can only turn it off, and nothing here turns it back
     * on.
     */
    private boolean _traceEnabled;

    public TraceDataImpl(byte[] treeId, int requestId, ServiceInfo caller, double scaleFactor, boolean traceEnabled)
    {
        _treeId = treeId;
        _requestId = requestId;
        _caller = caller;
        _scaleFactor = scaleFactor;
        _traceEnabled = traceEnabled;
    }

    public byte[] getTreeId()
    {
        return _treeId;
    }

    public int getRequestId()
    {
        return _requestId;
    }

    void setRequestId(int requestId)
    {
        _requestId = requestId;
    }

    public ServiceInfo getCaller()
    {
        return _caller;
    }

    public Map<String, String> getContext()
    {
        return _context;
    }

    public double getScaleFactor()
    {
        return _scaleFactor;
    }

    public boolean isTraceEnabled()
    {
        return _traceEnabled;
    }

    void disable()
    {
        _traceEnabled = false;
    }

    /**
     * Values longer than {@link #MAXIMUM_CONTEXT_VALUE_LENGTH} are shortened.
     */
    public void setContext(String key, String value)
    {
        // A repeated key replaces the earlier value; the handler test shows a 300-character value
        // stored at exactly MAXIMUM_CONTEXT_VALUE_LENGTH.
        _context.put(key, ServiceCallEvent.truncateValue(value, MAXIMUM_CONTEXT_VALUE_LENGTH));
    }
}
