package com.linkedin.container.ic.internal;

/**
 * Keys used for marking tracing the IC1.1 propagation.
 * NOT to be used by application code.
 *
 */
public class ICRepairedConstants
{
  /**
   * Key used for tracking that IC1 was repaired and might be used to detect 
   * that IC1.1 got lost.
   */
  public static final String IC1_REPAIRED_EXTERNAL_KEY = "ic1Repaired";

  /**
   * Private so this holder of constants is never instantiated.
   */
  private ICRepairedConstants()
  {
    // Utility class
  }
}
