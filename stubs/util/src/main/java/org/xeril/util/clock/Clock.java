/*
 * Stand-in for the org.xeril clock, which no registry serves. Written from its callers.
 */
package org.xeril.util.clock;

import java.util.Date;

public interface Clock
{
  long currentTimeMillis();

  Date currentDate();
}
