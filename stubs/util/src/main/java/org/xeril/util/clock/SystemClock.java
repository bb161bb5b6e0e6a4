/*
 * Stand-in for the org.xeril system clock, which no registry serves. It reads the system time.
 */
package org.xeril.util.clock;

import java.util.Date;

public class SystemClock implements Clock
{
  public static final SystemClock INSTANCE = new SystemClock();

  public long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }

  public Date currentDate()
  {
    return new Date(currentTimeMillis());
  }
}
