package com.linkedin.container.ic.api;

/**
 * Interface for an invocation context object that holds two-way (regular) and one-way
 * (stateless) values, which may be defined by users of the container and associated in
 * some way with the "current request" human intuition.
 *
 */
public interface InvocationContext
{
  /**
   * Associates the specified context value with the key in this context.
   *
   * @param key key with which the specified context value is to be associated
   * @param value context value to be associated with the specified key or NULL to clear
   *              the value
   * @return the value previously associated with <tt>key</tt>, or <tt>null</tt>
   *         if there was no mapping for <tt>key</tt>.
   */
  String setValue(final String key, final String value);

  /**
   * Associates the specified context value with <tt>key</tt> in this context. If
   * the previous value is the same as the new value, the same value is retained
   * within the existing entry and no notification occurs.
   *
   * @param key key with which the specified context value is to be associated
   * @param value context value to be associated with the specified key or NULL to clear
   *              the value
   * @return the value previously associated with <tt>key</tt>, or <tt>null</tt>
   *         if there was no mapping for <tt>key</tt>.
   */
  String replaceValue(final String key, final String value);

  /**
   * Returns the value to which this context maps the specified key. Returns null
   * if the context contains no mapping for this key.
   *
   * @param key key to retrieve the context value for
   * @return value to which this context maps the specified key
   */
  String getValue(final String key);

  /**
   * Associates the specified context value with the key in this one-way context. One-way
   * values provide a means to associate existing values with a context after the context
   * has been copied from one location to another.
   *
   * @param key key with which the specified context value is to be associated
   * @param value context value to be associated with the specified key or NULL to clear
   *              the value
   * @return the value previously associated with <tt>key</tt>, or <tt>null</tt>
   *         if there was no mapping for <tt>key</tt>.
   */
  String setOneWayValue(final String key, final String value);

  /**
   * Returns the one-way value to which this context maps the specified key. Returns null
   * if this one-way context contains no mapping for this key.
   *
   * @param key key to retrieve the one-way context value for
   * @return value to which this context maps the specified key
   */
  String getOneWayValue(final String key);

  /**
   * Clears the context value for the specified key in this context.
   *
   * @param key key to clear the context value for
   * @return the value that was cleared or <tt>null</tt> if a previous value was not
   *         present for the specified key
   */
  String clearValue(final String key);

  /**
   * Clears the one-way context value for the specified key in this context.
   *
   * @param key key to clear the one-way context value for
   * @return the one-way value that was cleared or <tt>null</tt> if a previous value
   * was not present for the specified key
   */
  String clearOneWayValue(final String key);

  /**
   * Adds listener to this invocation context so it is notified whenever values
   * are added, modified, or removed via the setValue() and clearValue() calls.
   * Multiple listeners can be added to an invocation context but the order of
   * notification is not provided.
   *
   * @param listener listener that is registered with the invocation context
   */
  void addValueChangedListener(ValueChangedListener listener);

  /**
   * Removes listener from this invocation context. If the listener was added multiple
   * times then this method will remove only one registered listener.
   *
   * @param listener listener that is to be removed from the invocation context
   */
  void removeValueChangedListener(ValueChangedListener listener);
}
