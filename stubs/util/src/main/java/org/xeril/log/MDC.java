/*
 * Stand-in for the org.xeril logging library's MDC, which no registry serves. It hands on to
 * log4j 1.2's MDC, so both names share one per-thread map.
 */
package org.xeril.log;

public class MDC
{
  private MDC()
  {
  }

  public static void put(String key, Object value)
  {
    org.apache.log4j.MDC.put(key, value);
  }

  public static void remove(String key)
  {
    org.apache.log4j.MDC.remove(key);
  }
}
