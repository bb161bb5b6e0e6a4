package com.linkedin.container.ic2.internal;

import java.util.concurrent.Callable;

/**
 * Container for an IC object within a virtual {@link IC.class} object. All IC
 * objects are captured by an ICManager.
 *
 */
public interface ICManager
{
  /**
   * Used by the concrete implementation of ICLocal to
   * create a new value prior to its first use.
   *
   * @see #createICLocal()
   */
  static interface InitialValueFactory<T>
  {
    /**
     * Called once per thread, before that thread first uses an ICLocal built with
     * createICLocal(InitialValueFactory). The result becomes that thread's starting value. It must
     * not be null, because that overload promises a non-null initial value, and returning null
     * would make it act like createICLocal(). When T is mutable, return a new object on each call.
     * Returning one shared instance lets a change made under one thread's IC show up under every
     * other thread.
     */
    T createInitialICValue();
  }

  /**
   * A marker interface for classes that are capable of capturing
   * internal representation of IC objects. The actual content
   * of these objects is not relevant for external use.
   *
   * @see #save()
   * @see #runWithIC(IC, Runnable) 
   * @see #callWithIC(IC, Callable)
   */
  static interface IC {}

  /**
   * Creates an {@link ICLocal} with a null initial value for every thread.
   *
   * @param <T> value type that will be stored in the ICLocal
   * @return new ICLocal with a null initial value
   */
  <T> ICLocal<T> createICLocal();

  /**
   * Creates an {@link ICLocal} with a non-null initial value for every thread
   * prior to first access.
   *
   * @param <T> value type that will be stored in the ICLocal
   * @param initializer  invoked once a thread before its first use
   * @return new ICLocal with a non-null initial value
   */
  <T> ICLocal<T> createICLocal(InitialValueFactory<T> initializer);

  /**
   * Returns true if there is a current IC associated with this thread or false
   * when there is no current IC for this thread.
   *
   * @return true if there is a current IC associated with this thread, false otherwise
   */
  boolean hasCurrentIC();

  /**
   * Executes a runnable with a new IC on the current thread. Once completed,
   * the initial IC is restored on the thread. The initial IC may be null or non-null.<p/>
   *
   * A <tt>null</tt> {@code task} parameter is accepted but will have no effect.
   *
   * @param task {@link Runnable} that is executed using the new IC.
   */
  void runWithNewIC(Runnable task);

  /**
   * Executes a callable with a new IC on the current thread. Once completed,
   * the initial IC is restored on the thread. The initial IC may be null or non-null.
   *
   * @param <C> object type that is returned as the result of call.
   * @param task {@link Callable} that is executed using the new IC. must not be <tt>null</tt>.
   * @return the result of the Callable
   * @throws Exception thrown by the <tt>task</tt> parameter if there is an issue.
   */
  <C> C callWithNewIC(Callable<C> task) throws Exception;

  /**
   * Saves the current IC state for the current thread. The current IC for the
   * current thread may be null or non-null. If it is null, a valid IC object
   * will still be returned that is associated with no IC state.<p/>
   *
   * After a thread saves its current state, the IC will be determined by the
   * operations that are performed with new or previous IC objects.
   *
   * @return a valid IC object
   * @see #runWithIC(IC, Runnable)
   * @see #callWithIC(IC, Callable)
   */
  IC save();

  /**
   * Executes a runnable with a given IC on the current thread. Once completed,
   * the current system IC is restored on the thread. An IC object is be created
   * with the {@link #save} method. If the <tt>ic</tt> parameter null, no IC will
   * be loaded for the duration of the method called by the runnable task.<p/>
   *
   * A <tt>null</tt> <tt>task</tt> parameter is accepted but will have no effect.
   *
   * @param ic The IC state that the current thread should be initialized to.
   * Must not be <tt>null</tt>.
   * @param task The runnable to execute within the given IC scope.
   * @see #save()
   * @see #callWithIC(IC, Callable)
   */
  void runWithIC(IC ic, Runnable task);

  /**
   * Executes a callable with the given IC on the current thread. Once completed,
   * the current system IC is restored on the thread.  An IC object is be created
   * with the {@link #save} method. If the <tt>ic</tt> parameter null, no IC will
   * be loaded for the duration of the method called by the runnable task.<p/>
   *
   * @param ic The IC state that the current thread should be initialized to.
   * Must not be <tt>null</tt>.
   * @param task The callable to execute within the given IC scope. Must not
   * be <tt>null</tt>.
   * @param <C> object type that is returned as the result of the call
   * @return the result of the Callable
   * @throws Exception thrown by the <tt>task</tt> parameter if there is an issue.
   * @see #save()
   * @see #runWithIC(IC, Runnable)
   */
  <C> C callWithIC(IC ic, Callable<C> task) throws Exception;
}
