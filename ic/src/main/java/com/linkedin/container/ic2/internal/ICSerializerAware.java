package com.linkedin.container.ic2.internal;

/**
 * Objects able to use an {@link ICSerializer} should implement this interface. This way
 * they can hold a reference of the manager and have the container set it.
 *
 */
public interface ICSerializerAware
{
  /**
   * Sets the ICSerializer for the implementing object to capture and use external
   * ICSerializers.
   *
   * @param icSerializer instance to resolve and manage IC objects
   */
  void setIcSerializer(ICSerializer icSerializer);
}
