/*
 * Stand-in for the org.xeril timespan, which no registry serves. Written from its callers: a
 * duration parsed from text such as "15m", in ms, s, m, h or d.
 */
package org.xeril.util.clock;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Timespan
{
  private static final Pattern FORMAT = Pattern.compile("(\\d+)(ms|s|m|h|d)");

  private final long _durationInMilliseconds;

  private Timespan(long durationInMilliseconds)
  {
    _durationInMilliseconds = durationInMilliseconds;
  }

  public static Timespan parse(String timespan)
  {
    Matcher matcher = FORMAT.matcher(timespan.trim());
    if (!matcher.matches())
    {
      throw new IllegalArgumentException("Not a timespan: " + timespan);
    }
    long amount = Long.parseLong(matcher.group(1));
    String unit = matcher.group(2);
    TimeUnit timeUnit;
    if (unit.equals("ms"))
    {
      timeUnit = TimeUnit.MILLISECONDS;
    }
    else if (unit.equals("s"))
    {
      timeUnit = TimeUnit.SECONDS;
    }
    else if (unit.equals("m"))
    {
      timeUnit = TimeUnit.MINUTES;
    }
    else if (unit.equals("h"))
    {
      timeUnit = TimeUnit.HOURS;
    }
    else
    {
      timeUnit = TimeUnit.DAYS;
    }
    return new Timespan(timeUnit.toMillis(amount));
  }

  public long getDurationInMilliseconds()
  {
    return _durationInMilliseconds;
  }

  /**
   * The clock's time plus this span.
   */
  public long futureTimeMillis(Clock clock)
  {
    return clock.currentTimeMillis() + _durationInMilliseconds;
  }
}
