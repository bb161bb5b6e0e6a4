package com.linkedin.container.ic.api;

/**
 * Implemented by classes that need the container to inject an ICFinder.
 */
public interface ICFinderAware
{
  /**
   * Called by the container after instantiating it.
   *
   * @param icFinder reference to an ICFinder object for this class if it uses an InvocationContext
   */
  void setIcFinder(ICFinder icFinder);
}
