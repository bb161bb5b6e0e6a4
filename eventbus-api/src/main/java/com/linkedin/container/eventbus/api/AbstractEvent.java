/*
 * Base class for events that builds each event's header once, at construction, from the event type
 * and version, a GUID from EventGuidGenerator, the service's ServiceInfo and two clock readings.
 * The header never changes after that, and getEventHeader returns it. Subclasses supply only type,
 * version and service info, and may pass explicit times.
 */
package com.linkedin.container.eventbus.api;

import com.linkedin.util.ServiceInfo;

import org.xeril.util.version.VersionNumber;

public abstract class AbstractEvent implements Event {
    private final EventHeader _header;

    public AbstractEvent(String eventType, int eventVersion, ServiceInfo serviceInfo) {
        // Reads wall-clock milliseconds and System.nanoTime together. nanoTime has an arbitrary
        // origin, so it only means something when compared with other readings in the same JVM.
        this(eventType, eventVersion, serviceInfo, System.currentTimeMillis(), System.nanoTime());
    }

    public AbstractEvent(String eventType, int eventVersion, ServiceInfo serviceInfo, long timestamp, long nanoseconds) {
        // The GUID comes from whichever generator is registered with EventGuidGenerator at this
        // moment, so registering a generator later does not change events already built.
        _header = new EventHeaderImpl(eventType, eventVersion, EventGuidGenerator.generateEventGuid(), serviceInfo, timestamp, nanoseconds);
    }

    @Override
    public Event.EventHeader getEventHeader() {
        return _header;
    }

    /**
     * This is an inner class, so each header holds a reference to the event that encloses it.
     */
    protected class EventHeaderImpl implements EventHeader {
        private final String _eventType;
        private final int _eventVersion;
        private final byte[] _eventGuid;
        private final ServiceInfo _serviceInfo;
        private final long _timestamp;
        private final long _nanoseconds;

        public EventHeaderImpl(String eventType, int eventVersion, byte[] eventGuid, ServiceInfo serviceInfo, long timestamp, long nanoseconds) {
            super();
            _eventType = eventType;
            _eventVersion = eventVersion;
            _eventGuid = eventGuid;
            _serviceInfo = serviceInfo;
            _timestamp = timestamp;
            _nanoseconds = nanoseconds;
        }

        @Override
        public String getEventType() {
            return _eventType;
        }

        @Override
        public int getEventVersion() {
            return _eventVersion;
        }

        @Override
        public byte[] getEventGuid() {
            return _eventGuid;
        }

        @Override
        public String getEnvironment() {
            // The header keeps the ServiceInfo reference and reads service fields from it on each
            // call, rather than copying them at construction.
            return _serviceInfo.getEnvironment();
        }

        @Override
        public String getContainerName() {
            return _serviceInfo.getContainerName();
        }

        @Override
        public String getServiceName() {
            return _serviceInfo.getServiceName();
        }

        @Override
        public VersionNumber getVersionNumber() {
            return _serviceInfo.getVersionNumber();
        }

        @Override
        public String getMachineName() {
            return _serviceInfo.getMachineName();
        }

        @Override
        public String getInstanceId() {
            return _serviceInfo.getInstanceID();
        }

        @Override
        public long getTimestamp() {
            return _timestamp;
        }

        @Override
        public long getNanoseconds() {
            return _nanoseconds;
        }
    }
}
