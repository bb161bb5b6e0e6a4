package com.linkedin.container.ic2.internal;

/**
 * Represents a 2-way ICValue. Subclasses should provide conversion
 * methods between a string (the value serializable over RPC) and
 * an object (the internal representation of the IC value).<p/>
 *
 * Two-way values will be passed from one service to another as part
 * of an IC 2.0 request. They will also be propagated to twoway IC
 * value handlers as part of another response, as described below:
 *
 * <ul>
 *   <li>If local mid-way (one-way) values need to be maintained both in the
 *   service that captured this one-way value and in the next service to which
 *   the request is propagated, the developer must implement a full IC value
 *   that consists of two-way IC keys (initialized, updated and transferred to
 *   the next service as part of the IC 2.0 request). In such cases, better
 *   performance is achieved when the developer specifies all external one-way
 *   keys in the input && output IC filters to remove these values from the
 *   propagated request. Not specifying input and output filters for these one-way
 *   values will cause them to be returned in the response, causing additional
 *   processing downstream to merge them with existing keys and initialize
 *   twoway IC values.</li>
 *   <li>If a mid-way value is produced again in the second service, using a
 *   new external one-way key, then no merge is necessary in that service,
 *   assuming the client was not looking to update this value in any way. In
 *   this case, it is also recommended to remove the old key using the
 *   output filter only. Otherwise, the old key will persist until a new
 *   caller (such as the application entry point), and the developer will
 *   be obliged to merge the old and new one-way values into a new 2-way
 *   value (400-level), as the two-way value is not guaranteed to be
 *   initialized by an updated filter server-side.</li>
 *   <li>For one-way response-only values, consider using back-channel metadata
 *   when applicable.</li>
 * </ul>
 *
 */
public abstract class SharedTwoWayICValue<T> extends SharedICValue<T>
{

  public SharedTwoWayICValue(final ICManager icManager, final ICSerializer icSerializer, final String externalKey)
  {
    super(icManager, icSerializer, externalKey);
  }

  /**
   * This method should merge two IC values. The first parameter is an IC value
   * that already exists integrated within the current context. The second parameter
   * is the new IC value that should be merged with the current value.
   *
   * @param icValue the IC value set previously
   * @param newICValue an IC value to merge with the current value
   * @return merge combination of the two values
   */
  protected abstract T mergeICValues(final T icValue, final T newICValue);

  /**
   * Clears the IC value.
   */
  protected void clearICValue()
  {
    set(null);
  }

  /**
   * Compare two ic values. If one of the params is null then change
   * is detected via a non-null equals method.
   *
   * @param initialValue the initial IC value
   * @param icValue the current IC value
   * @return true if they are different, false if they are the same
   */
  protected boolean isChanged(final T initialValue, final T icValue)
  {
    // A null-safe inequality check. Examples: initial "a" and current "a" gives false, initial
    // null and current "a" gives true, and null with null gives false. It relies on T having a
    // value-based equals; with identity equals, an equal but distinct object counts as changed.
    return (initialValue != null ? !initialValue.equals(icValue) : icValue != null);
  }

  @Override
  protected ICLocalSerializer createICValueSerializer()
  {
    // Overridden so this value gets a serializer that also implements TwoWayICLocalHandler, which
    // provides the two-way update and updated-value check.
    return new TwoWayICValueSerializer();
  }

  /**
   * Manages the state of this ICValue.
   */
  protected class TwoWayICValueSerializer extends ICValueSerializer implements TwoWayICLocalHandler
  {
    protected TwoWayICValueSerializer()
    {
      // Construct an ICValueSerializer.
    }

    /**
     * Updates the IC value with an existing IC 2.0 value. Will clear the
     * value if newICValueStr is null, otherwise merges it with the current
     * value by calling {@link #mergeICValues}.
     *
     * Should be overridden by subclasses that provide other merging
     * functionality.
     *
     * @param newICValueStr newValue string to be merged with the current value.
     */
    @Override
    public void updateTwoWayICValue(final String newICValueStr)
    {
      // A null string means the value was cleared, so it is cleared here instead of merged.
      if (newICValueStr == null)
      {
        clearICValue();
      }
      else
      {
        // Parsed once, outside the retry loop, so a retry does not parse the string again.
        T newICValue = parseICValue(newICValueStr);

        T oldICValue;
        T mergedICValue;
        // Optimistic retry. If the value changes between get() and compareAndSet, the merge is
        // redone against the newer value, so a concurrent update is not lost. mergeICValues may
        // therefore run several times and must not have side effects. oldICValue is null when
        // nothing has been set yet.
        do {
          oldICValue = get();
          mergedICValue = mergeICValues(oldICValue, newICValue);
        } while(!compareAndSet(oldICValue, mergedICValue));
      }
    }

    /**
     * Check if the icValue has been changed.
     *
     * @return true if the ic value has been set or updated
     */
    @Override
    public boolean isTwoWayICValueUpdated()
    {
      // Compares the value held at initialization with the current one. A value that is changed
      // and then set back to an equal value reports no update.
      final ICValueHolder<T> icValueHolder = _icLocal.get().get();
      return isChanged(icValueHolder.getInitialValue(), icValueHolder.getIcValue());
    }
  }
}
