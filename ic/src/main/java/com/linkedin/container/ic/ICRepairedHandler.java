package com.linkedin.container.ic;

/**
 * Interface to check if any variations of IC has been repaired.
 */
public interface ICRepairedHandler
{
  /**
   * Check IC2 (and IC1) has been repaired, if so the IC has been lost
   * somewhere in the flow.
   *
   * @return true if the IC has been repaired
   */
  boolean isICRepaired();

  /**
   * Check IC2 (and IC1) has been repaired locally, if so the IC has been
   * dropped somewhere in the flow.
   *
   * @return true if the IC was repaired locally
   */
  boolean isICRepairedLocally();

  /**
   * Check IC1 has been repaired, if so the IC2 might have been lost
   * somewhere in the flow.
   *
   * @return true if IC1 has been repaired
   */
  boolean isIC1Repaired();
}
