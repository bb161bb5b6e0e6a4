/*
 * Checks that an event header is filled from the ServiceInfo given to AbstractEvent and that its
 * 16-byte GUID differs between events. It also checks that a generator registered with
 * EventGuidGenerator supplies the GUID until the random generator is put back.
 */
package com.linkedin.container.eventbus.api;

import com.linkedin.util.ServiceInfo;

import java.util.Arrays;

import org.junit.Test;
import org.xeril.util.version.VersionNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class AbstractEventTest {

    private static final ServiceInfo SERVICE_INFO =
        new ServiceInfo("prod", "container", "service", new VersionNumber("2.1"), "host", "7");

    @Test
    public void eventGetsItsHeaderFromServiceInfoAndARandomOrRegisteredGuid() {
        Event.EventHeader header = new AbstractEvent("type", 3, SERVICE_INFO) {}.getEventHeader();
        assertEquals("type", header.getEventType());
        assertEquals(3, header.getEventVersion());
        assertEquals("prod", header.getEnvironment());
        assertEquals("container", header.getContainerName());
        assertEquals("service", header.getServiceName());
        assertEquals("2.1", header.getVersionNumber().toString());
        assertEquals("host", header.getMachineName());
        assertEquals("7", header.getInstanceId());
        assertEquals(16, header.getEventGuid().length);
        byte[] otherGuid = new AbstractEvent("type", 3, SERVICE_INFO) {}.getEventHeader().getEventGuid();
        assertFalse(Arrays.equals(header.getEventGuid(), otherGuid));

        final byte[] registered = new byte[16];
        // The registered generator applies to all later events, so the finally block puts a random
        // one back for other tests.
        EventGuidGenerator.registerIdGenerator(() -> registered);
        try {
            // assertSame shows the generator's array is used as returned.
            assertSame(registered, new AbstractEvent("type", 3, SERVICE_INFO) {}.getEventHeader().getEventGuid());
        } finally {
            EventGuidGenerator.registerIdGenerator(new EventGuidGenerator.RandomGuidGenerator());
        }
    }
}
