/*
 * Checks the length limits ServiceCallEvent applies. A 1100-character request target, request-data
 * value and error each come back cut to its maximum. With JSON data, a short response entry is
 * kept, but an overlong request entry is missing. The trace comes from a real handler at rate 1.0.
 */
package com.linkedin.container.service.trace.event;

import com.linkedin.container.service.trace.TraceData;
import com.linkedin.container.service.trace.TraceDataHandlerImpl;
import com.linkedin.util.ServiceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.xeril.util.version.VersionNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ServiceCallEventTest
{
    /**
     * Made by replacing the NUL characters of a new 1100-character array; it is long enough that
     * each length assertion sees a cut value.
     */
    private static final String LONG_VALUE = new String(new char[1100]).replace('\0', 'x');

    @Test
    public void longValuesAreShortenedAndOverlongJsonValuesLeftOut()
    {
        ServiceInfo serviceInfo = new ServiceInfo("test", "container", "service", new VersionNumber("1.0"), "host", "1");
        TraceData traceData = new TraceDataHandlerImpl(serviceInfo, 1.0).startTrace();
        Map<String, String> requestData = new HashMap<String, String>();
        requestData.put("data", LONG_VALUE);
        ServiceCallEvent event = new ServiceCallEvent(traceData, serviceInfo, 1, ServiceCallEvent.Protocol.HTTP,
                                                      LONG_VALUE, "GET", requestData, 500, 10, LONG_VALUE);
        assertEquals(ServiceCallEvent.MAXIMUM_DATA_VALUE_LENGTH, event.getRequestTarget().length());
        assertEquals(ServiceCallEvent.MAXIMUM_DATA_VALUE_LENGTH, event.getRequestData().get("data").length());
        assertEquals(ServiceCallEvent.MAXIMUM_ERROR_LENGTH, event.getError().length());

        // JSONObject.put returns the same object, so the puts chain. The same object is then
        // passed as both request and response data.
        JSONObject json = new JSONObject().put("long", LONG_VALUE).put("short", "v");
        event = new ServiceCallEvent(traceData, serviceInfo, 1, ServiceCallEvent.Protocol.HTTP, "/", "GET", json, 200,
                                     json, 10, null);
        assertEquals("v", event.getResponseData().get("short"));
        // An overlong JSON value is left out rather than shortened, unlike the map value "data"
        // above.
        assertFalse(event.getRequestData().containsKey("long"));
    }
}
