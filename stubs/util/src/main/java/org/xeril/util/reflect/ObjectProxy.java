/*
 * Stand-in for the org.xeril reflection library, which no registry serves. Written from its
 * callers.
 */
package org.xeril.util.reflect;

public interface ObjectProxy
{
  Object getProxiedObject();
}
