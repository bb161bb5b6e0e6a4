/*
 * Lets a component be handed the EventBus it should send events through.
 */
package com.linkedin.container.eventbus.api;

public interface EventBusAware {

    void setEventBus(EventBus eventBus);
}
