package com.linkedin.container.ic.api;

import java.util.EventObject;

/**
 * The {@link InvocationContext} dispatches when values are set or cleared.
 *
 */
public class ValueChangedEvent extends EventObject
{
  /**
   * Nothing in the constructor checks the key or either value, so any of them may be null.
   */
  private final String _key;
  private final String _oldValue;
  private final String _newValue;
  private final boolean _isOneWayValue;

  /**
   * Constructs a prototypical Event.
   *
   * @param source The object on which the Event initially occurred.
   * @throws IllegalArgumentException if source is null.
   */
  public ValueChangedEvent(final InvocationContext source, final String key, final String oldValue, final String newValue, final boolean isOneWayValue)
  {
    super(source);

    _key = key;
    _oldValue = oldValue;
    _newValue = newValue;
    _isOneWayValue = isOneWayValue;
  }

  public InvocationContext getInvocationContext()
  {
    // This cast always succeeds for events built here, because the only constructor takes an
    // InvocationContext as the source.
    return (InvocationContext)getSource();
  }

  public String getKey()
  {
    return _key;
  }

  public String getOldValue()
  {
    return _oldValue;
  }

  public String getNewValue()
  {
    return _newValue;
  }

  /**
   * Tells listeners whether the change hit the one-way values or the regular ones.
   */
  public boolean isOneWayValue()
  {
    return _isOneWayValue;
  }
}
