package com.linkedin.container.ic2.internal;

/**
 * A two-way ic value's state can only be updated if the IC2.0 request is being
 * called by a client that is expecting a two-way (400-level) value. If
 * a new two-way value occurs, but it is not expected the request will be
 * silently ignored.
 *
 * In order to update a two-way value, the most suitable ICSerializer needs
 * to be located and its {@link #updateTwoWayICValue(String)} method needs
 * to be called. The {@link #updateTwoWayICValue(String)} method needs to implement
 * setter for setting the two-way value.
 *
 */
public interface TwoWayICLocalHandler
{
  /**
   * Checks whether a two-way IC value has been changed from the
   * value set in {@link ICLocalSerializer#initializeICValue(String)}.
   *
   * @return true if the ic value has been set or updated
   */
  boolean isTwoWayICValueUpdated();

  /**
   * Update a two-way IC value so that it can be passed back in the
   * IC 2.0 response to the caller expecting the value. If an existing
   * two-way IC value already exists in the current environment, the
   * {@link #updateTwoWayICValue} should also merge with that value.
   *
   * @param icValue serialized two-way IC value, or null to clear it
   */
  void updateTwoWayICValue(String icValue);
}
