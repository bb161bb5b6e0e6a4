package com.linkedin.container.ic.api;

import java.util.EventListener;

/**
 * Listener that is notified by an {@link InvocationContext} when the state of one
 * of its values has changed. Events include adding, modifying, and removing values.
 *
 */
public interface ValueChangedListener extends EventListener
{
  /**
   * Dispatched when values in the invocation context are set or cleared. Clearing
   * a value will also dispatch the event but with oldValue set and newValue set
   * to null.
   *
   * @param event details about the changed value
   */
  void valueChanged(ValueChangedEvent event);
}
