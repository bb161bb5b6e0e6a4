package com.linkedin.container.ic2.internal;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents a simple ICValue. Subclasses should provide conversion
 * methods between a string (the value serializable over RPC) and
 * an object (the internal representation of the IC value).
 *
 */
public abstract class SharedICValue<T>
{
  /**
   * An immutable wrapper to hold ic values and their metadata.
   *
   * @param <T> the type of the ic value
   */
  protected class ICValueHolder<T>
  {
    /**
     * The cached serialized string is null whenever the value has changed since it was last
     * serialized.
     */
    private final T _icValue;
    private final T _initialValue;
    private final String _serializedICValue;

    // Private constructor to ensure immutability
    private ICValueHolder(final T icValue, final T initialValue, final String serializedICValue)
    {
      _icValue = icValue;
      _initialValue = initialValue;
      _serializedICValue = serializedICValue;
    }

    public T getIcValue()
    {
      return _icValue;
    }

    public T getInitialValue()
    {
      return _initialValue;
    }

    public String getSerializedICValue()
    {
      return _serializedICValue;
    }
  }

  private final ICManager _icManager;
  protected final ICLocal<AtomicReference<ICValueHolder<T>>> _icLocal;

  public SharedICValue(final ICManager icManager, final ICSerializer icSerializer, final String externalKey)
  {
    _icManager = icManager;

    _icLocal = icManager.createICLocal(new ICManager.InitialValueFactory<AtomicReference<ICValueHolder<T>>>()
    {
      @Override
      public AtomicReference<ICValueHolder<T>> createInitialICValue()
      {
        // The initial value should only be set once. Call createInitialValue to get the initial value and then
        // initialize an ICValueHolder with both the icValue and the initialValue to that value.
        T initialValue = createInitialValue();
        // A new holder starts with the same object as both value and initial value, and with no
        // serialized form.
        return new AtomicReference<ICValueHolder<T>>(new ICValueHolder<T>(initialValue, initialValue, null));
      }
    });
    icSerializer.registerICLocalSerializer(externalKey, createICValueSerializer());
  }

  /**
   * Obtains the initial value of this SharedICValue. This method is called by the ICLocal
   * initializer when setting the initial value.
   *
   * @return the initial value of this SharedICValue. Can be null.
   */
  protected T createInitialValue()
  {
    return null;
  }

  /**
   * This method should convert a String value to the type of this object. Should
   * implement the inverse operation of {@link #serializeICValue}.
   *
   * @param icValue IC value to convert
   * @return  object representation of the IC value
   */
  protected abstract T parseICValue(final String icValue);

  /**
   * This method should convert an object set as the IC value to a String.
   *
   * @param icValue object to convert to a String
   * @return  String representation of the object
   */
  protected abstract String serializeICValue(final T icValue);

  /**
   * Returns the value in the current thread's IC local copy of this
   * thread-local variable, or null if there is no current IC.
   *
   * @return the current thread's value of this thread-local
   */
  public T get()
  {
    // The hasCurrentIC check avoids the missing-IC failure that _icLocal.get() raises with
    // ICManagerImpl. set and compareAndSet have no such check.
    return _icManager.hasCurrentIC() ? _icLocal.get().get().getIcValue() : null;
  }

  /**
   * Sets the current thread's IC local copy of this IC value to the specified
   * value.
   *
   * @param icValue the value to be stored in the current thread's
   * IC value.
   */
  public void set(T icValue)
  {
    final AtomicReference<ICValueHolder<T>> value = _icLocal.get();

    // Set the icValue but keep the holder's initial value as the initialValue
    final ICValueHolder<T> icValueHolder = value.get();
    // The new holder has a null serialized form, which drops the cached string for the old value.
    value.set(new ICValueHolder<T>(icValue, icValueHolder.getInitialValue(), null));
  }

  /**
   * Offers an atomic compareAndSet operation for the SharedICValue. If the current value of the SharedICValue
   * is the same as oldICValue, it will be set to newICValue. If they are not the same, no value is set.
   *
   * @param oldICValue the expected ic value
   * @param newICValue the new ic value
   * @return {@code true} if successful. False return indicates that
   *         the actual value was not equal to the expected value.
   */
  public boolean compareAndSet(T oldICValue, T newICValue)
  {
    final AtomicReference<ICValueHolder<T>> holderReference = _icLocal.get();
    final ICValueHolder<T> currentHolder = holderReference.get();
    // The comparison is by reference, not equals, so an equal but distinct object fails.
    if (oldICValue != currentHolder.getIcValue())
    {
      return false;
    }
    // The swap fails if the holder was replaced after it was read, even when the replacement holds
    // the same value, for example after a serialized string was cached.
    return holderReference.compareAndSet(currentHolder, new ICValueHolder<T>(newICValue, currentHolder.getInitialValue(), null));
  }

  /**
   * Get the ICLocalSerializer for this type of SharedICValue. Override
   * this method if you are creating an extension of SharedICValue.
   *
   * @return a serializer for this type of ICValue.
   */
  protected ICLocalSerializer createICValueSerializer()
  {
    return new ICValueSerializer();
  }

  /**
   * Manages the state of this ICValue.
   */
  protected class ICValueSerializer implements ICLocalSerializer
  {

    @Override
    public void initializeICValue(final String icValue)
    {
      final T initialValue = parseICValue(icValue);
      SharedICValue.this.set(initialValue); // changes the icValue and clears the serializedICValue
      _icLocal.get().set(new ICValueHolder<T>(initialValue, initialValue, icValue)); // sets both the icValue and initialValue and sets the serializedICValue
    }

    @Override
    public String serializeICValue()
    {
      final AtomicReference<ICValueHolder<T>> value = _icLocal.get();

      ICValueHolder<T> icValueHolder = value.get();
      String icValueStr = icValueHolder.getSerializedICValue();
      // Serialization happens only when no string is cached.
      if (icValueStr == null)
      {
        // Retry until the string is stored with the same holder it was computed from, so a
        // concurrent set is never overwritten with a stale value.
        do
        {
          icValueHolder = value.get();
          icValueStr = SharedICValue.this.serializeICValue(icValueHolder.getIcValue());
        } while (!value.compareAndSet(icValueHolder, new ICValueHolder<T>(icValueHolder.getIcValue(), icValueHolder.getInitialValue(), icValueStr)));
      }
      return icValueStr;
    }
  }
}
