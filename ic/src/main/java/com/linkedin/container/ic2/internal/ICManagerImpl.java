/*
 * Gives each thread at most one current IC, a synchronized map from ICLocal to value, in a
 * ThreadLocal owned by this manager. ICLocal get and set act on the calling thread's current IC
 * and throw ICMissingException when it has none. runWithIC and callWithIC make an IC current for
 * one task and restore the previous one in finally, so nested calls unwind level by level. save
 * returns the current IC, or NO_IC, for handing to another thread.
 */
package com.linkedin.container.ic2.internal;

import com.linkedin.container.ic.exception.ICMissingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * ICManager that keeps each thread's current IC in a ThreadLocal. An IC holds one value for each
 * ICLocal.
 */
public class ICManagerImpl implements ICManager
{
  /**
   * The saved state of a thread that has no current IC.
   */
  private static final IC NO_IC = new IC() {};

  private final ThreadLocal<ICValues> _currentIC = new ThreadLocal<ICValues>();

  private static class ICValues implements IC
  {
    /**
     * Synchronized because save and runWithIC let one IC be current on several threads at once.
     */
    private final Map<ICLocal<?>, Object> _values = Collections.synchronizedMap(new HashMap<ICLocal<?>, Object>());
  }

  private class ICLocalImpl<T> implements ICLocal<T>
  {
    private final InitialValueFactory<T> _initializer;

    private ICLocalImpl(InitialValueFactory<T> initializer)
    {
      _initializer = initializer;
    }

    @SuppressWarnings("unchecked")
    public T get()
    {
      Map<ICLocal<?>, Object> values = getCurrentValues();
      // Collections.synchronizedMap locks on the map itself. This block therefore makes the check
      // and the put one step, and the initializer runs at most once per IC.
      synchronized (values)
      {
        // containsKey, not a null test, so a stored null counts as set and is not replaced by a
        // fresh initial value.
        if (!values.containsKey(this))
        {
          values.put(this, (_initializer != null) ? _initializer.createInitialICValue() : null);
        }
        return (T) values.get(this);
      }
    }

    public void set(T item)
    {
      getCurrentValues().put(this, item);
    }
  }

  private Map<ICLocal<?>, Object> getCurrentValues()
  {
    ICValues ic = _currentIC.get();
    if (ic == null)
    {
      throw new ICMissingException(ICMissingException.IC2_EXCEPTION_MESSAGE);
    }
    return ic._values;
  }

  public <T> ICLocal<T> createICLocal()
  {
    return createICLocal(null);
  }

  public <T> ICLocal<T> createICLocal(InitialValueFactory<T> initializer)
  {
    return new ICLocalImpl<T>(initializer);
  }

  public boolean hasCurrentIC()
  {
    return _currentIC.get() != null;
  }

  public void runWithNewIC(Runnable task)
  {
    runWithIC(new ICValues(), task);
  }

  public <C> C callWithNewIC(Callable<C> task) throws Exception
  {
    return callWithIC(new ICValues(), task);
  }

  public IC save()
  {
    ICValues ic = _currentIC.get();
    return (ic != null) ? ic : NO_IC;
  }

  public void runWithIC(IC ic, Runnable task)
  {
    // A null task returns at once, without changing the current IC.
    if (task == null)
    {
      return;
    }
    ICValues previous = enter(ic);
    try
    {
      task.run();
    }
    finally
    {
      // previous may be null, which puts the thread back to having no IC.
      _currentIC.set(previous);
    }
  }

  public <C> C callWithIC(IC ic, Callable<C> task) throws Exception
  {
    ICValues previous = enter(ic);
    try
    {
      return task.call();
    }
    finally
    {
      _currentIC.set(previous);
    }
  }

  /**
   * Makes the given IC current, or none for a saved "none" or null, and returns the one it replaced.
   */
  private ICValues enter(IC ic)
  {
    ICValues previous = _currentIC.get();
    _currentIC.set((ic instanceof ICValues) ? (ICValues) ic : null);
    return previous;
  }
}
