package com.linkedin.container.ic.api;

public interface ICMergeCallback
{
  /**
   * Called when this IC key has been set in a container.
   *
   * @param key key for which a value merge should occur
   * @param currentValue current value prior to the merger of updatedValue
   * @param updatedValue updated value to merge with currentValue
   * @return merged value of (currentValue, updatedValue) - may differ depending on implementation.
   *         Should never be null
   */
  String mergeValue(final String key, final String currentValue, final String updatedValue);
}
