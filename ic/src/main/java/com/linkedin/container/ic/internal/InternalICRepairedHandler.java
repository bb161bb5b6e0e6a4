package com.linkedin.container.ic.internal;

import com.linkedin.container.ic.ICRepairedHandler;

/**
 * An internal interface to manage the repair of IC1/IC2 .
 */
public interface InternalICRepairedHandler extends ICRepairedHandler
{
  /**
   * Set the IC1/IC2 has been repaired.
   */
  void setICRepaired();

  /**
   * Set IC1 has been repaired, if so the IC2 might have been lost
   * somewhere in the flow.
   */
  void setIC1Repaired();
}
