/*
 * Stand-in for the org.xeril reflection library, which no registry serves. Written from its
 * callers.
 */
package org.xeril.util.reflect;

public class ReflectUtils
{
  private ReflectUtils()
  {
  }

  /**
   * Loads the class through the current thread's context class loader.
   */
  public static Class<?> forName(String className) throws ClassNotFoundException
  {
    return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
  }
}
