package com.linkedin.container.ic2.internal;

/**
 * Objects able to use an {@link ICManager} should implement this interface. This way
 * they can hold a reference of the manager and have the container set it.
 *
 */
public interface ICManagerAware
{
  /**
   * Sets the ICManager for the implementing object to capture and use external 
   * ICManagers.
   *
   * @param icManager instance to resolve and manage IC objects
   */
  void setIcManager(ICManager icManager);
}
