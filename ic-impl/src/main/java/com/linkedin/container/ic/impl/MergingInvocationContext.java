/*
 * Wraps an InvocationContextImpl and runs a per-key ICMergeCallback when setting or merging
 * values, so keys that have a callback combine their current and new values instead of being
 * overwritten. Each mutation runs under _lock, lets the inner context fire its events into the
 * capturing listener, drains them before leaving the lock, and delivers them, re-sourced to this
 * object, to its own listeners afterwards. Reads delegate to the inner context. mergeValues
 * follows the inner context's merge order, but sends each key that has a callback through it,
 * including keys the updated context cleared.
 */
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICMergeCallback;
import com.linkedin.container.ic.api.ValueChangedEvent;
import com.linkedin.container.ic.api.ValueChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xeril.log.Log;

public class MergingInvocationContext implements InternalIC
{
	public static final String MODULE = MergingInvocationContext.class.getName();
  public static final Log log = Log.getLog(MODULE);
  
  private final Object _lock = new Object();
  private final InternalIC _ic;
  private final Map<String, ICMergeCallback> _callbacks;
  /**
   * Registered on _ic in the constructor so every inner change is captured; its event list is
   * touched only while _lock is held.
   */
  private final CapturingValueChangedListener _icEventListener;
  private final List<ValueChangedListener> _valueChangedListeners;
  
  /**
   * Create the MergingInvocationContext and pass in the callbacks
   * @param callbacks
   */
  public MergingInvocationContext(Map<String, ICMergeCallback> callbacks)
  {
  	// Kept by reference, so callbacks added to this map later apply here too.
  	_callbacks = callbacks;
  	_ic = new InvocationContextImpl();
  	_valueChangedListeners = new ArrayList<ValueChangedListener>();
  	_icEventListener = new CapturingValueChangedListener();
  	_ic.addValueChangedListener(_icEventListener);
  }
  
  private String getMergedValue(String key, String value, boolean oneWay)
  {
  	return getMergedValue(key, null, value, oneWay);
  }
  
  private String getMergedValue(String key, String parentValue, String updatedValue, boolean oneWay)
  {
    ICMergeCallback callback = _callbacks.get(key);
    if (callback != null)
    {
      // The callback sees the key's current value of the same kind (one-way or effective two-way)
      // as its second argument; keys without a callback are stored unchanged.
      updatedValue = callback.mergeValue(parentValue, oneWay ? getOneWayValue(key) : getValue(key), updatedValue);
    }
    return updatedValue;
  }

  /** {@inheritDoc} */
	public String getValue(String key) 
	{		
    synchronized (_lock)
    {
      return _ic.getValue(key);
    }
	}

	/** {@inheritDoc} */
	@Override
	public String setValue(String key, String value) 
	{
    String oldValue;
    List<ValueChangedEvent> events;
    synchronized (_lock)
    {
      // first merge using the callback
      String mergedValue = getMergedValue(key, value, false);
      // With MergeCallback on the key, a current "x:5;" and a new "x:2; y:1;" store "x:5; y:1;". A
      // callback returning null makes the inner setValue throw.
      oldValue = _ic.setValue(key, mergedValue);
      // Draining inside the lock keeps events from another thread's call out of this call's batch.
      events = _icEventListener.getAndClearEvents();
    }
    notifyValueChangedListeners(events);
    
    return oldValue;
	}

	/** {@inheritDoc} */
	@Override
  public String replaceValue(String key, String value)
  {
    String oldValue;
    List<ValueChangedEvent> events;
    synchronized (_lock)
    {
      // no merge using the callback
      oldValue = _ic.replaceValue(key, value);
      events = _icEventListener.getAndClearEvents();
    }
    notifyValueChangedListeners(events);
    
    return oldValue;
  }
	
	/** {@inheritDoc} */
  public String setOneWayValue(String key, String value)
	{
		String oldValue;
		List<ValueChangedEvent> events;
		synchronized (_lock)
		{
      // first merge using the callback
      String mergedValue = getMergedValue(key, value, true);
      // A null from the callback reaches the inner one-way map, which rejects null values.
      oldValue = _ic.setOneWayValue(key, mergedValue);
      events = _icEventListener.getAndClearEvents();
		}
		notifyValueChangedListeners(events);
	  
	  return oldValue;
	}
	
	/** {@inheritDoc} */
  public String getOneWayValue(String key)
  {
    synchronized (_lock)
    {
      return _ic.getOneWayValue(key);
    }
  }
  
  /** {@inheritDoc} */
  public String clearValue(String key)
  {
    String oldValue;
    List<ValueChangedEvent> events;
    synchronized (_lock)
    {
      // Clears go straight to the inner context without consulting a callback.
      oldValue = _ic.clearValue(key);
      events = _icEventListener.getAndClearEvents();
    }
    notifyValueChangedListeners(events);

    return oldValue;
  }
  
  /** {@inheritDoc} */
  public String clearOneWayValue(String key)
  {
    String oldValue;
    List<ValueChangedEvent> events;
    synchronized (_lock)
    {
      oldValue = _ic.clearOneWayValue(key);
      events = _icEventListener.getAndClearEvents();
    }
    notifyValueChangedListeners(events);
    
    return oldValue;
  }
	
  /** {@inheritDoc} */
	@Override
  public void initValue(String key, String value)
  {
    List<ValueChangedEvent> events;
    synchronized (_lock)
    {
      // Init values also bypass callbacks.
      _ic.initValue(key, value);
      events = _icEventListener.getAndClearEvents();
    }
    notifyValueChangedListeners(events);
  }	
	
	/** {@inheritDoc} */
	@Override
	public Map<String, String> getValues()
	{	  
	  synchronized (_lock)
    {
	    return _ic.getValues();
    }
	}
  
	/** {@inheritDoc} */
  @Override
  public Map<String, ICValue> getSetValues()
  {
    synchronized (_lock)
    {
      return _ic.getSetValues();
    }
  }
	
	/** {@inheritDoc} */
  public Map<String, String> getOneWayValues()
  {
    synchronized (_lock)
    {
      return _ic.getOneWayValues();
    }
  }
	
	/** {@inheritDoc} */
  public InternalIC copy()
	{
	  synchronized (_lock)
	  {
	    // The copy shares the callback map; with no parent and an empty copy, each callback key's
	    // value passes through its callback with null parent and current values, and the copy
	    // starts with no listeners.
	    MergingInvocationContext copy = new MergingInvocationContext(_callbacks);
      copy.mergeValues(null, this);
	    return copy;
	  }
	}

  /** {@inheritDoc} */
	public long getCreationTime()
	{
	  return _ic.getCreationTime();
	}
	
  /** {@inheritDoc} */
	public void mergeValues(InternalIC parentIC, InternalIC updatedIC)
	{
	  // Every inner change made by the three passes is captured and drained once at the end.
	  List<ValueChangedEvent> events;
		synchronized (_lock)
		{
      Map<String, String> oneWayValues = updatedIC.getOneWayValues();
      Map<String, String> values = updatedIC.getValues();
      Map<String, ICValue> setValues = updatedIC.getSetValues();
      
      // iterate over each of the values that have been added up the chain and then
      // merge values one-by-one using a callback
      for (Map.Entry<String, String> entry : oneWayValues.entrySet())
      {
        String key = entry.getKey();
        String newValue;
        ICMergeCallback callback = _callbacks.get(key);
        if (callback != null)
        {
          String parentValue = (parentIC != null) ? parentIC.getOneWayValue(key) : null;
          // With a callback the merge runs even if the value is unchanged since the snapshot;
          // parent, current and updated values are its three arguments.
          newValue = callback.mergeValue(parentValue, _ic.getOneWayValue(key), entry.getValue());
        }
        else if (parentIC != null && entry.getValue().equals(parentIC.getOneWayValue(key)))
        {
          // unchanged since the parentIC snapshot, so a newer value here is kept
          continue;
        }
        else
        {
          newValue = entry.getValue();
        }
        // A callback returning null clears the one-way value instead of storing it.
        if (newValue != null)
        {
          _ic.setOneWayValue(key, newValue);
        }
        else
        {
          _ic.clearOneWayValue(key);
        }
      }
      // one-way values without a callback that updatedIC removed since the snapshot
      if (parentIC != null)
      {
        for (String key : parentIC.getOneWayValues().keySet())
        {
          // Keys with a callback are left as they are when updatedIC dropped them.
          if (_callbacks.get(key) == null && !oneWayValues.containsKey(key))
          {
            _ic.clearOneWayValue(key);
          }
        }
      }
      
      for (Map.Entry<String, String> entry : values.entrySet())
      {
        String key = entry.getKey();
        String newValue;
        ICMergeCallback callback = _callbacks.get(key);
        if (callback != null)
        {
          String parentValue = (parentIC != null) ? parentIC.getValue(key) : null;
          // Same rules as the one-way pass, applied to effective two-way values.
          newValue = callback.mergeValue(parentValue, _ic.getValue(key), entry.getValue());
        }
        else if (parentIC != null && entry.getValue().equals(parentIC.getValue(key)))
        {
          continue;
        }
        else
        {
          newValue = entry.getValue();
        }
        if (newValue != null)
        {
          _ic.setValue(key, newValue);
        }
        else
        {
          _ic.clearValue(key);
        }               
      }
      
      // Cleared keys are still offered to the callback with a null update, which may keep a merged
      // value instead of clearing; an empty merged value clears the key.
      for (Map.Entry<String, ICValue> entry : setValues.entrySet())
      {
        String value = entry.getValue().getValue();
        if (value == null)
        {
          String key = entry.getKey();
          String newValue = null;
          ICMergeCallback callback = _callbacks.get(key);
          if (callback != null)
          {
            String parentValue = (parentIC != null) ? parentIC.getValue(key) : null;
            // With MergeCallback, a current "a:1;" and a null update return "a:1;" so the key is
            // kept, while a null current value returns "" and the key is cleared.
            newValue = callback.mergeValue(parentValue, _ic.getValue(key), null);
          }
          else if (parentIC != null && parentIC.getValue(key) == null)
          {
            // already cleared at the snapshot, so a newer value here is kept
            continue;
          }
          if (newValue != null && newValue.length() > 0)
          {
            _ic.setValue(key, newValue);
          }
          else
          {
            // Clearing a key with no effective value changes nothing and fires no event.
            _ic.clearValue(entry.getKey());
          }
        }
      }
      events = _icEventListener.getAndClearEvents();
		}
		notifyValueChangedListeners(events);
	}
	
	/** {@inheritDoc} */
	@Override
	public void addValueChangedListener(ValueChangedListener listener)
	{
		synchronized (_valueChangedListeners)
	  {
			if (!_valueChangedListeners.contains(listener))
			{
				_valueChangedListeners.add(listener);
			}
	  }
	}
	
	public void removeValueChangedListener(ValueChangedListener listener)
	{
		synchronized (_valueChangedListeners)
	  {
	  	_valueChangedListeners.remove(listener);
	  }
	}
	
	/**
	 * Listeners are copied under the list's monitor and called outside it, each event going to
	 * every listener in order.
	 */
	private void notifyValueChangedListeners(List<ValueChangedEvent> events)
	{
	  if (events.isEmpty())
	  {
	    return;
	  }
		List<ValueChangedListener> listeners;

		synchronized (_valueChangedListeners)
		{
			listeners = new ArrayList<ValueChangedListener>(_valueChangedListeners);
		}
		
		// optimization
		if (listeners.isEmpty())
		{
			return;
		}
		
	  for (ValueChangedEvent event : events)
	  {
	  	for (ValueChangedListener listener : listeners)
	  	{
	  	  // be paranoid regarding other ValueChangedListeners
	  		try
	  		{
	  			listener.valueChanged(event);
	  		}
	  		catch (Exception exc)
	  		{
	  			log.warn("ValueChangedListener threw an exception during valueChanged()", exc);
	  		}
	  	}
	  }
	}
	
	/**
	 * Collects the inner context's events so they can be delivered after _lock is released.
	 */
	private class CapturingValueChangedListener implements ValueChangedListener
	{
	  private final List<ValueChangedEvent> _events = new ArrayList<ValueChangedEvent>();
	  
    public void valueChanged(ValueChangedEvent event)
    {
      // convert events so that they are from us
      ValueChangedEvent myEvent = new ValueChangedEvent(MergingInvocationContext.this,
                                                        event.getKey(),
                                                        event.getOldValue(),
                                                        event.getNewValue(),
                                                        event.isOneWayValue());
      // No lock of its own: this class makes every inner mutation while holding _lock.
      _events.add(myEvent);
    }
    
    /**
     * Get the list of events that have been captured and reset the event list
     * so that events will come in freshly
     */
    public List<ValueChangedEvent> getAndClearEvents()
    {
      // Copy first so clearing the capture list does not empty the returned batch.
      List<ValueChangedEvent> events = new ArrayList<ValueChangedEvent>(_events);
      _events.clear();
      return events;
    }
	}
	
  @Override
  public boolean equals(Object obj)
  {
    // The inner equals compares one-way and effective values with obj, which works for any
    // InternalIC; a MergingInvocationContext must also hold an equal callback map.
    if (_ic.equals(obj) && obj instanceof MergingInvocationContext)
    {
      MergingInvocationContext ic = (MergingInvocationContext) obj;
      return _callbacks.equals(ic._callbacks);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Combines the callback map with the inner context's value-based hash, matching what equals
    // compares.
    return _callbacks.hashCode() + _ic.hashCode();
  }

  /**
   * Delegated to the associated ic and doesn't include callback map.
   */
  @Override
  public String toString()
  {
    return _ic.toString();
  }
}
