/*
 * Thread-local finder whose new contexts are MergingInvocationContext instances that all share one
 * key-to-callback map. The map, given directly or through Config, is kept by reference and passed
 * to every context created, and registerCallback writes into that same map, so a callback
 * registered later also applies to contexts that already hold the map.
 */
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICMergeCallback;
import com.linkedin.container.ic.api.InvocationContext;

import java.util.HashMap;
import java.util.Map;

import org.xeril.log.Log;
import org.xeril.util.config.ConfigHelper;

public class MergingICFinder extends ThreadLocalICFinder
{
  public static final String MODULE = MergingICFinder.class.getName();
  
  private static final Log log = Log.getLog(MODULE);
  private final Map<String, ICMergeCallback> _callbacks;

  public MergingICFinder(Config config)
  {
    this(config.getCallbacks());
  }
  
  /**
   * Create the MergingICFinder passing in a map of keys to callbacks
   *
   */
  public MergingICFinder(Map<String, ICMergeCallback> callbacks)
  {
    // Stored without copying, so changes to the caller's map are seen by this finder and its
    // contexts.
    _callbacks = callbacks;
    log.info("Callbacks=" + _callbacks);
  }

  public Map<String, ICMergeCallback> getCallbacks()
  {
    return _callbacks;
  }
  
  @Override
  protected InvocationContext createInvocationContext()
  {
    // Replaces the plain context the parent finder would create.
    return new MergingInvocationContext(_callbacks);
  }
  
  /**
   * Add a callback to a particular key. If one is already registered, then
   * it will be replaced
   */
  public void registerCallback(String key, ICMergeCallback callback)
  {
    _callbacks.put(key, callback);
  }
  
  public static class Config
  {
    private Map<String, ICMergeCallback> _callbacks = new HashMap<String, ICMergeCallback>();

    public Map<String, ICMergeCallback> getCallbacks()
    {
      return ConfigHelper.getRequired(_callbacks);
    }
    public void setCallbacks(Map<String, ICMergeCallback> callbacks)
    {
      _callbacks = callbacks;
    }
  }
}
