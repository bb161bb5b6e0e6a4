/*
 * Routes serialized IC values between string maps keyed by external key and the local serializers
 * registered under those keys. Any key not in the whitelist is skipped. Registration fills a
 * concurrent map. Each bulk operation first takes a filtered snapshot through getSerializers,
 * which can narrow it to two-way handlers, and then initializes, serializes or updates each entry
 * in it. A serializer takes part only once it is registered. Keys in an input map that have no
 * registered serializer are ignored.
 */
package com.linkedin.container.ic2.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.xeril.util.config.ConfigHelper;

/**
 * ICSerializer that keeps one ICLocalSerializer per external key. Only whitelisted keys are
 * initialized, updated or serialized.
 */
public class ICSerializerImpl implements ICSerializer
{
  /**
   * Checked on every bulk operation, not at registration, so a serializer registered under a key
   * outside the whitelist is stored but never used.
   */
  private final Set<String> _whiteList;
  /**
   * Concurrent so registration can run while other threads iterate; registering again under the
   * same key replaces the earlier serializer.
   */
  private final Map<String, ICLocalSerializer> _serializers = new ConcurrentHashMap<String, ICLocalSerializer>();

  public ICSerializerImpl(Config config)
  {
    this(config.getWhiteList());
  }

  public ICSerializerImpl(Set<String> whiteList)
  {
    _whiteList = whiteList;
  }

  public void registerICLocalSerializer(String externalKey, ICLocalSerializer serializer)
  {
    // No whitelist check here; filtering happens when the serializers are read.
    _serializers.put(externalKey, serializer);
  }

  public boolean isWhiteListedExternalKey(String externalKey)
  {
    return _whiteList.contains(externalKey);
  }

  /**
   * The whitelisted serializers, all of them or only the two-way ones.
   */
  private Map<String, ICLocalSerializer> getSerializers(boolean twoWayOnly)
  {
    // A fresh HashMap snapshot, so callers loop over a fixed set even if registrations continue
    // meanwhile.
    Map<String, ICLocalSerializer> serializers = new HashMap<String, ICLocalSerializer>();
    for (Map.Entry<String, ICLocalSerializer> entry : _serializers.entrySet())
    {
      // With twoWayOnly false every whitelisted entry passes; with true only serializers that also
      // implement TwoWayICLocalHandler pass, which is what the casts in serialize and
      // updateTwoWayICValues depend on.
      if (isWhiteListedExternalKey(entry.getKey()) && (!twoWayOnly || entry.getValue() instanceof TwoWayICLocalHandler))
      {
        serializers.put(entry.getKey(), entry.getValue());
      }
    }
    return serializers;
  }

  private void initialize(Map<String, String> serializedICValues, boolean twoWayOnly)
  {
    for (Map.Entry<String, ICLocalSerializer> entry : getSerializers(twoWayOnly).entrySet())
    {
      String value = serializedICValues.get(entry.getKey());
      // A missing key or a key mapped to null leaves that serializer untouched, unlike
      // updateTwoWayICValues, where null clears the value.
      if (value != null)
      {
        entry.getValue().initializeICValue(value);
      }
    }
  }

  private Map<String, String> serialize(boolean twoWayOnly, boolean updatedOnly)
  {
    Map<String, String> serializedICValues = new HashMap<String, String>();
    for (Map.Entry<String, ICLocalSerializer> entry : getSerializers(twoWayOnly).entrySet())
    {
      // The cast holds only because updatedOnly is passed together with twoWayOnly, as in
      // serializeUpdatedTwoWayICValues. Example: with whitelist {max, other} and serializers max,
      // other and hidden, serializeICValues returns keys max and other only.
      if (!updatedOnly || ((TwoWayICLocalHandler) entry.getValue()).isTwoWayICValueUpdated())
      {
        serializedICValues.put(entry.getKey(), entry.getValue().serializeICValue());
      }
    }
    return serializedICValues;
  }

  public void initializeICValues(Map<String, String> serializedICValues)
  {
    initialize(serializedICValues, false);
  }

  public Map<String, String> serializeICValues()
  {
    return serialize(false, false);
  }

  public void initializeTwoWayICValues(Map<String, String> serializedICValues)
  {
    initialize(serializedICValues, true);
  }

  public Map<String, String> serializeTwoWayICValues()
  {
    return serialize(true, false);
  }

  public Map<String, String> serializeUpdatedTwoWayICValues()
  {
    return serialize(true, true);
  }

  /**
   * A key mapped to null clears that value.
   */
  public void updateTwoWayICValues(Map<String, String> serializedICValues)
  {
    for (Map.Entry<String, ICLocalSerializer> entry : getSerializers(true).entrySet())
    {
      // containsKey rather than a null check on get, so a key present with a null value still
      // reaches updateTwoWayICValue and clears it, while an absent key leaves the value alone.
      if (serializedICValues.containsKey(entry.getKey()))
      {
        ((TwoWayICLocalHandler) entry.getValue()).updateTwoWayICValue(serializedICValues.get(entry.getKey()));
      }
    }
  }

  /**
   * Bean-style holder for the whitelist, read by the ICSerializerImpl(Config) constructor.
   */
  public static class Config
  {
    private Set<String> _whiteList;

    public Set<String> getWhiteList()
    {
      return ConfigHelper.getRequired(_whiteList);
    }

    public void setWhiteList(Set<String> whiteList)
    {
      _whiteList = whiteList;
    }
  }
}
