/*
 * Stand-in for the org.xeril config helper, which no registry serves. Written from its callers.
 */
package org.xeril.util.config;

public class ConfigHelper
{
  private ConfigHelper()
  {
  }

  /**
   * Returns the value, or throws when a required setting was never given.
   */
  public static <T> T getRequired(T value)
  {
    if (value == null)
    {
      throw new IllegalStateException("A required configuration value is not set");
    }
    return value;
  }
}
