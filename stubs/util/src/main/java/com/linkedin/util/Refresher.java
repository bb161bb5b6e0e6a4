/*
 * Stand-in for the container util library's rate limiter, which no registry serves. Written from
 * its callers: refresh() is true on the first call and then at most once per span.
 */
package com.linkedin.util;

import org.xeril.util.clock.Timespan;

public class Refresher
{
  private final long _spanMillis;
  private long _nextRefresh = Long.MIN_VALUE;

  public Refresher(Timespan span)
  {
    _spanMillis = span.getDurationInMilliseconds();
  }

  public synchronized boolean refresh()
  {
    long now = System.currentTimeMillis();
    if (now < _nextRefresh)
    {
      return false;
    }
    _nextRefresh = now + _spanMillis;
    return true;
  }
}
