/*
 * Drives TraceDataHandlerImpl through the TraceDataHandler interface and checks its per-thread
 * trace stack: nesting and ending traces, sampling and disabling, and the Base64 round trip of
 * resumeTrace. Every call runs on the test thread. Each test builds its own handler, and the
 * ThreadLocal belongs to the handler instance, so the tests' stacks stay apart.
 */
package com.linkedin.container.service.trace;

import com.linkedin.exceptions.InternalException;
import com.linkedin.util.ServiceInfo;

import java.io.Serializable;

import org.junit.Test;
import org.xeril.util.base64.Base64;
import org.xeril.util.version.VersionNumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TraceDataHandlerImplTest
{
    private static final ServiceInfo SERVICE_INFO =
        new ServiceInfo("test", "container", "service", new VersionNumber("1.0"), "host", "1");

    /**
     * Goes through Config rather than the two-argument constructor, so the service info and rate
     * pass through its required-value getters.
     */
    private static TraceDataHandler createHandler(Double samplingRate)
    {
        TraceDataHandlerImpl.Config config = new TraceDataHandlerImpl.Config();
        config.setServiceInfo(SERVICE_INFO);
        config.setSamplingRate(samplingRate);
        return new TraceDataHandlerImpl(config);
    }

    @Test
    public void endTracePutsTheParentTraceBack()
    {
        TraceDataHandler handler = createHandler(1.0);
        assertNull(handler.getCurrentTraceData());
        assertFalse(handler.isTraceEnabled());
        // poll on an empty ArrayDeque returns null instead of throwing, so ending with no current
        // trace does nothing.
        handler.endTrace();

        TraceData parent = handler.startTrace();
        TraceData child = handler.startTrace();
        // The two longs of a random UUID, 8 bytes each.
        assertEquals(16, child.getTreeId().length);
        assertSame(SERVICE_INFO, child.getCaller());
        assertSame(child, handler.getCurrentTraceData());
        handler.endTrace();
        assertSame(parent, handler.getCurrentTraceData());
        handler.endTrace();
        assertFalse(handler.hasCurrentTraceData());
    }

    @Test
    public void samplingDecidesCaptureAndDisablingKeepsTheTraceCurrent()
    {
        // nextDouble is in [0, 1), so it is never below 0.0 and always below 1.0, which makes both
        // sampling outcomes certain despite the Random.
        TraceDataHandler never = createHandler(0.0);
        never.startTrace();
        assertFalse(never.isTraceEnabled());
        assertEquals(0.0, never.getScaleFactor(), 0);

        TraceDataHandler always = createHandler(1.0);
        TraceData traceData = always.startTrace();
        assertTrue(always.isTraceEnabled());
        // The flag is turned off on the top trace, but the trace stays on the stack and remains
        // current.
        always.disableCurrentTrace();
        assertFalse(always.isTraceEnabled());
        assertSame(traceData, always.getCurrentTraceData());
    }

    @Test
    public void resumeTraceDecodesAnEncodedTraceWithoutItsContextAndRejectsGarbage()
    {
        TraceDataHandler handler = createHandler(1.0);
        TraceData traceData = handler.startTrace();
        traceData.setContext("long", new String(new char[300]).replace('\0', 'x'));
        assertEquals(TraceData.MAXIMUM_CONTEXT_VALUE_LENGTH, traceData.getContext().get("long").length());
        String encoded = Base64.encodeObject((Serializable) traceData, 8);
        // Ending first leaves the stack empty, so the next assertSame shows that resumeTrace
        // pushed the decoded trace.
        handler.endTrace();

        TraceData resumed = handler.resumeTrace(encoded);
        assertSame(resumed, handler.getCurrentTraceData());
        assertArrayEquals(traceData.getTreeId(), resumed.getTreeId());
        assertEquals("service", resumed.getCaller().getServiceName());
        // The context held an entry when it was encoded, so an empty map here shows resumeTrace
        // cleared it.
        assertTrue(resumed.getContext().isEmpty());
        int requestId = resumed.getRequestId();
        // Draws a new random request id for the current trace, which here is the resumed one.
        handler.startServiceCall();
        assertTrue(requestId != resumed.getRequestId());

        try
        {
            // A string that is not an encoded trace must come out of resumeTrace as
            // InternalException; fail is reached only if nothing was thrown.
            handler.resumeTrace("not a trace");
            fail("garbage should not decode");
        }
        catch (InternalException expected)
        {
        }
    }
}
