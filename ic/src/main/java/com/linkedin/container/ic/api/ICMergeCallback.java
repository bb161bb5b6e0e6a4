package com.linkedin.container.ic.api;

public interface ICMergeCallback
{
  /**
   * Called when this IC key has been set in a container.
   *
   * @param parentValue value of the key in the snapshot the updated context branched from, or null
   * @param currentValue current value prior to the merger of updatedValue
   * @param updatedValue updated value to merge with currentValue
   * @return merged value of (currentValue, updatedValue) - may differ depending on implementation.
   *         Should never be null
   */
  String mergeValue(final String parentValue, final String currentValue, final String updatedValue);
}
