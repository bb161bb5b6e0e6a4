package com.linkedin.container.eventbus.api;

import java.util.List;

/**
 * The EventBus provides a unified interface which can be used by groups of loosely coupled service components to
 * broadcast events to each other without any direct knowledge or reference.
 */
public interface EventBus {

    /**
     * Dispatch an event on this event bus.
     *
     * @param event to be consumed by zero or more event subscribers
     */
    void sendEvent(Event event);

    /**
     * Dispatch a list of events on this event bus.
     *
     * @param events to be consumed by zero or more event subscribers
     */
    void sendEvents(List<Event> events);

}
