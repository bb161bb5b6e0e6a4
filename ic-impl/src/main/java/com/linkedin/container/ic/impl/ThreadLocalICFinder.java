package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.InvocationContext;

/**
 * InvocationContextFinder which stores the current context in a ThreadLocal.
 *
 */
public class ThreadLocalICFinder implements InternalICFinder
{
  private final ThreadLocal<InvocationContext> _threadLocal = new ThreadLocal<InvocationContext>();
  
  /**
   * Get the InvocationContext that is currently associated with this thread.
   * If there is no context, then one will be created and set for this thread.
   */
  public InvocationContext findCurrent()
  {
    InvocationContext ic = _threadLocal.get();    
    if (ic == null)
    {
      // if the IC is not set yet, then create one and set it
      ic = createInvocationContext();
      // The created context is stored, so later calls on this thread return the same instance
      // until removeCurrent.
      setCurrent(ic);
    }
    return ic;
  }
  
  protected InvocationContext createInvocationContext()
  {
  	return new InvocationContextImpl();
  }
  
  /** {@inheritDoc} */
  public void removeCurrent()
  {
    _threadLocal.remove();
  }
  
  /** {@inheritDoc} */
  public boolean hasCurrent()
  {
    // Unlike findCurrent, this never creates a context.
    return (_threadLocal.get() != null);
  }

  /** {@inheritDoc} */
  public InvocationContext setCurrent(InvocationContext ic)
  {
    InvocationContext previous = _threadLocal.get();
    // Setting null is allowed; findCurrent then creates a new context.
    _threadLocal.set(ic);
    return previous;
  }
}
