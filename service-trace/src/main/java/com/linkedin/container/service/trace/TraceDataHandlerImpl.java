package com.linkedin.container.service.trace;

import com.linkedin.util.ServiceInfo;
import com.linkedin.util.ServiceInfoAware;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;
import java.util.UUID;

import org.xeril.util.base64.Base64;
import org.xeril.util.config.ConfigHelper;

/**
 * Keeps the current trace of each thread. A started or resumed trace covers the one that was current
 * before it, which becomes current again when the trace ends. Each new trace is captured with the
 * probability of the sampling rate, and the rate is its scale factor.
 */
public class TraceDataHandlerImpl implements TraceDataHandler
{
    private final ServiceInfo _serviceInfo;
    private final double _samplingRate;
    /**
     * java.util.Random is thread-safe, so every thread shares this one instance to draw sampling
     * decisions and request ids.
     */
    private final Random _random = new Random();
    /**
     * Each thread has its own stack of traces. A trace started on one thread is never current on
     * another, and the most recent push is the current trace.
     */
    private final ThreadLocal<Deque<TraceDataImpl>> _traces = new ThreadLocal<Deque<TraceDataImpl>>()
    {
        @Override
        protected Deque<TraceDataImpl> initialValue()
        {
            return new ArrayDeque<TraceDataImpl>();
        }
    };

    public TraceDataHandlerImpl(Config config)
    {
        this(config.getServiceInfo(), config.getSamplingRate());
    }

    public TraceDataHandlerImpl(ServiceInfo serviceInfo, double samplingRate)
    {
        _serviceInfo = serviceInfo;
        _samplingRate = samplingRate;
    }

    public boolean isTraceEnabled()
    {
        TraceData traceData = getCurrentTraceData();
        return traceData != null && traceData.isTraceEnabled();
    }

    /**
     * The current trace's scale factor, or the sampling rate when there is none.
     */
    public double getScaleFactor()
    {
        TraceData traceData = getCurrentTraceData();
        // The rate stands in for the scale factor when no trace is current. For example, a 0.0
        // handler reports 0.0 even when nothing is running.
        return (traceData != null) ? traceData.getScaleFactor() : _samplingRate;
    }

    public TraceData startTrace()
    {
        UUID uuid = UUID.randomUUID();
        // The 16-byte tree id is the UUID's two longs, most significant first, since ByteBuffer
        // writes big-endian by default.
        byte[] treeId = ByteBuffer.allocate(16)
            .putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits())
            .array();
        // nextDouble() lies in [0, 1), so a rate of 0.0 never captures and 1.0 always does. A rate
        // of 0.25 captures about one trace in four. The scale factor is the rate whether or not
        // this trace was captured.
        TraceDataImpl traceData = new TraceDataImpl(treeId, _random.nextInt(), _serviceInfo, _samplingRate,
                                                    _random.nextDouble() < _samplingRate);
        _traces.get().push(traceData);
        return traceData;
    }

    public void endTrace()
    {
        // push and poll both work on the head of the deque, so this drops the newest trace. On an
        // empty stack poll returns null, so ending with no trace does nothing.
        _traces.get().poll();
    }

    public boolean hasCurrentTraceData()
    {
        return !_traces.get().isEmpty();
    }

    public TraceData getCurrentTraceData()
    {
        // Null when this thread has no trace.
        return _traces.get().peek();
    }

    public void startServiceCall()
    {
        TraceDataImpl traceData = _traces.get().peek();
        if (traceData != null)
        {
            // Each outgoing call gets a fresh random request id on the same tree id.
            traceData.setRequestId(_random.nextInt());
        }
    }

    public void disableCurrentTrace()
    {
        TraceDataImpl traceData = _traces.get().peek();
        if (traceData != null)
        {
            // The trace stays current so nested calls still find it; they only see it as not
            // enabled.
            traceData.disable();
        }
    }

    /**
     * Decodes a trace written with Base64.encodeObject; a string that does not decode throws.
     */
    public TraceData resumeTrace(String encodedString)
    {
        // A decoded object of any other class fails this cast with ClassCastException.
        TraceDataImpl traceData = (TraceDataImpl) Base64.decodeToObject(encodedString);
        // Context attributes are not propagated in service calls.
        traceData.getContext().clear();
        _traces.get().push(traceData);
        return traceData;
    }

    public static class Config implements ServiceInfoAware
    {
        private ServiceInfo _serviceInfo;
        /**
         * Unless set, every trace is captured.
         */
        private Double _samplingRate = 1.0;

        public ServiceInfo getServiceInfo()
        {
            return ConfigHelper.getRequired(_serviceInfo);
        }

        public void setServiceInfo(ServiceInfo serviceInfo)
        {
            _serviceInfo = serviceInfo;
        }

        public Double getSamplingRate()
        {
            return ConfigHelper.getRequired(_samplingRate);
        }

        public void setSamplingRate(Double samplingRate)
        {
            _samplingRate = samplingRate;
        }
    }
}
