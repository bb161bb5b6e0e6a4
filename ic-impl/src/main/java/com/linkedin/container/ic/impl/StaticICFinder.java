package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.InvocationContext;

/**
 * A static version of the ICFinder; all instances share one
 * thread-local finder.
 *
 */
public class StaticICFinder implements InternalICFinder
{
  /**
   * Static, so all StaticICFinder instances share the same per-thread contexts.
   */
  private static final InternalICFinder _icFinder = new ThreadLocalICFinder();

  /** {@inheritDoc} */
  public InvocationContext setCurrent(InvocationContext ic)
  {
    return _icFinder.setCurrent(ic);
  }
  
  /** {@inheritDoc} */
  public InvocationContext findCurrent()
  {
    return _icFinder.findCurrent();
  }
  
  /** {@inheritDoc} */
  public void removeCurrent()
  {
    _icFinder.removeCurrent();
  }
  
  /** {@inheritDoc} */
  public boolean hasCurrent()
  {
    return _icFinder.hasCurrent();
  }
}
