/*
 * Stand-in for the org.xeril version number, which no registry serves. Written from its callers,
 * which only print it.
 */
package org.xeril.util.version;

import java.io.Serializable;

public class VersionNumber implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String _version;

  public VersionNumber(String version)
  {
    _version = version;
  }

  @Override
  public String toString()
  {
    return _version;
  }
}
