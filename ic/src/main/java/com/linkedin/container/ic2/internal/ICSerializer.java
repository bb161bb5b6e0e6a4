package com.linkedin.container.ic2.internal;

import java.util.Map;

/**
 * Bridges ICLocal values and the string maps passed between services. Each external key is bound
 * to one ICLocalSerializer through registerICLocalSerializer. The plain methods handle one-way
 * values and the TwoWay methods handle two-way values. serializeUpdatedTwoWayICValues returns only
 * values whose handler reports isTwoWayICValueUpdated(), so unchanged values are not sent back.
 * Keys that fail isWhiteListedExternalKey are filtered out and not propagated.
 */
public interface ICSerializer
{
  /**
   * Registers an ICLocalSerializer with the ICDispatcher. The ICDispatcher
   * will call the initializeIC and updateIC methods on the ICLocalSerializer.
   * It will also call the serializeIC and serializeUpdatedIC methods on the
   * ICDispatcher.
   *
   * @param externalKey key that will be associated with the serializer
   * @param serializer object that will serialize/deserialize the IC local object
   */
  void registerICLocalSerializer(String externalKey, ICLocalSerializer serializer);

  /**
   * Called in order to verify that the given externalKey is part of
   * the IC filter whitelist. Non-whitelisted keys are filtered and not
   * serialized and propagated to the next service.
   *
   * @param externalKey external key for which to check the whitelist
   * @return true if the external key is whitelisted; false otherwise
   */
  boolean isWhiteListedExternalKey(String externalKey);

  /**
   * Parses serialized IC keys and values and returns a map of map of one-way keys and
   * values and mid-way keys and values. Serializers and initializers are called to update
   * the IC local values.
   *
   * @param serializedICValues map of serialized values
   */
  void initializeICValues(Map<String, String> serializedICValues);

  /**
   * Serializes all mid-way (one-way) keys and values and returns a Map of the one-way keys
   * and their values.
   *
   * @return map of serialized keys and values
   */
  Map<String, String> serializeICValues();

  /**
   * Similar to {@link #initializeICValues(java.util.Map)}, but only operates on 2-way values.
   *
   * @param serializedICValues map of serialized values
   */
  void initializeTwoWayICValues(Map<String, String> serializedICValues);

  /**
   * Similar to {@link #serializeICValues()}, but only serializes 2-way values.
   *
   * @return map of serialized keys and values
   */
  Map<String, String> serializeTwoWayICValues();

  /**
   * A TwoWayICValue should be returned only if it {@link TwoWayICLocalHandler#isTwoWayICValueUpdated()}.
   *
   * @return map of serialized keys and values
   */
  Map<String, String> serializeUpdatedTwoWayICValues();

  /**
   * Run all of the updateTwoWayIC methods of the TwoWayICLocalHandler interface.
   *
   * @param serializedICValues map of serialized values
   */
  void updateTwoWayICValues(Map<String, String> serializedICValues);
}
