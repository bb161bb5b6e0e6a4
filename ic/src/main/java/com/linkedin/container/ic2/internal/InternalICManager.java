package com.linkedin.container.ic2.internal;

import java.util.concurrent.Callable;

/**
 * Manager of operations that replace an IC with another IC context.
 *
 */
public interface InternalICManager
{
  /**
   * Replaces the current system IC with a new IC and executes a runnable with
   * the new IC on the current thread. Once completed, the current thread's
   * original IC is restored. The initial thread IC may be null or non-null.
   * <p/>
   * A <tt>null</tt> {@code task} parameter is accepted but will have no effect.
   *
   * @param task {@link Runnable} that is executed using the new IC.
   */
  void replaceWithNewIC(Runnable task);

  /**
   * Replaces the current system IC with a new IC and executes a callable with
   * the new IC on the current thread. Once completed, the current thread's
   * original IC is restored. The initial thread IC may be null or non-null.
   * <p/>
   *
   * @param <C> object type that is returned as the result of the call
   * @param task {@link Callable} that is executed using the new IC. must not be
   * <tt>null</tt>.
   * @return the result of the Callable
   * @throws Exception thrown by the <tt>task</tt> parameter if there is an issue.
   */
  <C> C replaceWithNewIC(Callable<C> task) throws Exception;

  /**
   * Replaces the current system IC with the given IC, and executes a runnable
   * with this new scoped IC on the current thread. Once completed, the current
   * thread's original IC is restored. The initial thread IC may be null or non-null.
   * An IC object is be created with the {@link ICManager#save} method. If the
   * <tt>ic</tt> parameter is null, no IC will be loaded for the duration of the
   * method called by the runnable task.
   * <p/>
   *
   * A <tt>null</tt> <tt>task</tt> parameter is accepted but will have no effect.
   *
   * @param ic The IC state that the current thread should be initialized to.
   * Must not be <tt>null</tt>.
   * @param task The runnable to execute within the given IC scope.
   * @see ICManager#save()
   * @see ICManager#callWithIC(com.linkedin.container.ic2.internal.ICManager.IC, Callable) 
   */
  void replaceWithIC(ICManager.IC ic, Runnable task);

  /**
   * Replaces the current system IC with the given IC, and executes a callable
   * with this new scoped IC on the current thread. Once completed, the current
   * thread's original IC is restored. The initial thread IC may be null or non-null.
   * An IC object is be created with the {@link ICManager#save} method. If the
   * <tt>ic</tt> parameter is null, no IC will be loaded for the duration of the
   * method called by the runnable task.
   * <p/>
   *
   * @param ic The IC state that the current thread should be initialized to.
   * Must not be <tt>null</tt>.
   * @param task The callable to execute within the given IC scope. Must not
   * be <tt>null</tt>.
   * @param <C> object type that is returned as the result of the call
   * @return the result of the Callable
   * @throws Exception thrown by the <tt>task</tt> parameter if there is an issue.
   * @see ICManager#save()
   * @see ICManager#runWithIC(com.linkedin.container.ic2.internal.ICManager.IC, Runnable)
   */
  <C> C replaceWithIC(ICManager.IC ic, Callable<C> task) throws Exception;
}
