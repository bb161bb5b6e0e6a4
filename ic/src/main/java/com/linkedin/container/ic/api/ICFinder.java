package com.linkedin.container.ic.api;

/**
 * Interface for a class that is able to find the current InvocationContext in a container.
 *
 * This is meant only to be used when writing container integrations - i.e., code for connecting
 * the IC library to specific container types - and should not be used by application developers.
 *
 */
public interface ICFinder
{
  /**
   * Returns the current InvocationContext that is associated with a given thread.
   *
   * @return the InvocationContext instance if it exists, or null if not
   */
  InvocationContext findCurrent();

  /**
   * Removes the current InvocationContext associated with a given thread. It's up to the user
   * to determine the correctness of such request.
   */
  void removeCurrent();
}
