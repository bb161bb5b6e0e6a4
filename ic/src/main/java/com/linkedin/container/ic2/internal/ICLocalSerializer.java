package com.linkedin.container.ic2.internal;

/**
 * Serializes an IC local to and from an external object.<p/>
 *
 * To add functionality to IC 2.0, a developer needs to implement
 * an ICLocal and the corresponding ICLocalSerializer. Use
 * {@link ICSerializer#registerICLocalSerializer} to register the
 * ICLocalSerializer with the ICDispatcher prior to the code block
 * that will use the ICLocal.
 *
 */
public interface ICLocalSerializer
{
  /**
   * Sets the current IC value for an ICLocal. The input value is
   * an external object that will be parsed and converted to the value
   * stored in the ICLocal.
   *
   * @param value external object corresponding to the value to set.
   * This value may not be null.
   */
  void initializeICValue(String value);

  /**
   * Returns the current IC value for the ICLocal. The output is
   * an external object that corresponds to the value stored in the
   * ICLocal.
   *
   * @return an external object corresponding to the value stored
   * in the ICLocal.  This value must not be null.
   */
  String serializeICValue();
}
