package com.linkedin.container.ic2.internal;

/**
 * Like a {@link java.lang.ThreadLocal}, ICLocal has one value per thread
 * within each {@link IC} object. But once the current thread finishes
 * processing the current IC, ICLocal will restore the value.
 * <p/>
 * Like a {@link java.lang.ThreadLocal}, ICLocal is generally declared in
 * static scope so that it can be accessed in a convenient manner without 
 * additional parameter-passing.
 *
 */
public interface ICLocal<T>
{
  /**
   * Returns the value in the current thread's IC local copy of this
   * thread-local variable.
   *
   * @return the current thread's value of this thread-local
   */
  T get();

  /**
   * Sets the current thread's IC local copy of this thread-local variable
   * to the specified value.
   *
   * @param item the value to be stored in the current thread's IC local copy
   *             of this thread-local variable.
   */
  void set(T item);
}
