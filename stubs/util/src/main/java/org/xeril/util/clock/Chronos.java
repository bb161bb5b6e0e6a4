/*
 * Stand-in for the org.xeril stopwatch, which no registry serves. Written from its callers.
 */
package org.xeril.util.clock;

public class Chronos
{
  private final Clock _clock;
  private final long _start;

  public Chronos(Clock clock)
  {
    _clock = clock;
    _start = clock.currentTimeMillis();
  }

  /**
   * Milliseconds since this was made.
   */
  public long getTotalTime()
  {
    return _clock.currentTimeMillis() - _start;
  }
}
