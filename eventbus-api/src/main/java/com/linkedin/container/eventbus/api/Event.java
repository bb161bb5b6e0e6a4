/*
 * Declares the event contract: every event exposes an EventHeader. Annotations on the header type
 * and its getters record serialization metadata such as field names, documentation, fixed sizes
 * and whether a value is required.
 */
package com.linkedin.container.eventbus.api;

import org.xeril.util.version.VersionNumber;

public interface Event {

    @EventSerialization(documentation = "basic header for every eventbus event")
    public interface EventHeader {
        @EventFieldSerialization(documentation = "event bus event type")
        String getEventType();

        @EventFieldSerialization(documentation = "event bus event version")
        int getEventVersion();

        /**
         * Declared with a fixed size of 16 bytes, which matches the length of the array that
         * RandomGuidGenerator fills.
         */
        @EventFieldSerialization(name = "guid", fixedSize = 16, documentation = "event unique id")
        byte[] getEventGuid();

        @EventFieldSerialization(documentation = "service environment")
        String getEnvironment();

        @EventFieldSerialization(name = "container", documentation = "service container name")
        String getContainerName();

        @EventFieldSerialization(name = "service", documentation = "service name")
        String getServiceName();

        @EventFieldSerialization(name = "version", useToString = true, documentation = "service version number")
        VersionNumber getVersionNumber();

        @EventFieldSerialization(name = "server", documentation = "service machine name")
        String getMachineName();

        @EventFieldSerialization(name = "instance", documentation = "service instance id")
        String getInstanceId();

        // unit: milliseconds
        @EventFieldSerialization(name = "time", documentation = "event timestamp")
        long getTimestamp();

        /**
         * No documentation is given here, so this element keeps the NULL_DEFAULT_VALUE default.
         */
        @EventFieldSerialization(name = "nano")
        long getNanoseconds();
    }

    /**
     * The header is marked optional, and its default value is given as the string "null".
     */
    @EventFieldSerialization(name = "header", defaultValue = "null", required = false, documentation = "event info")
    EventHeader getEventHeader();
}
