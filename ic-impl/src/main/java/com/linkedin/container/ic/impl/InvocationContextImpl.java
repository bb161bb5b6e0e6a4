/*
 * Keeps a key/value context in three maps: one-way values, init values, and set values held as
 * ICValue, where a cleared key keeps an entry holding null. An effective lookup checks set values
 * first and falls back to init values, and getValues folds both into one read-only snapshot. Each
 * mutation builds its ValueChangedEvent while holding _lock and notifies listeners only after the
 * lock is released. mergeValues applies another context's values onto this one, either fully or,
 * given a parent snapshot, only the changes made since it.
 */
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ValueChangedEvent;
import com.linkedin.container.ic.api.ValueChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xeril.log.Log;

/**
 * Basic implementation of InvocationContext.
 *
 */
public class InvocationContextImpl implements InternalIC
{	
	public static final String MODULE = InvocationContextImpl.class.getName();
  public static final Log log = Log.getLog(MODULE);
  
  /**
   * Guards reads and writes across the three value maps so a lookup or merge sees them together;
   * listener registration uses the listener list's own monitor instead.
   */
  private final Object _lock = new Object();
  private final Map<String, String> _oneWayValues = new ConcurrentHashMap<String, String>();
  /**
   * Filled by initValue; an entry here is hidden by any entry in _setValues for the same key.
   */
  private final Map<String, String> _initValues = new ConcurrentHashMap<String, String>();
  /**
   * Filled by setValue and clearValue; a cleared key stays here with a null ICValue, which hides
   * any init value and lets a merge carry the clear to another context.
   */
  private final Map<String, ICValue> _setValues = new ConcurrentHashMap<String, ICValue>();
  private final long _creationTime;
  private final List<ValueChangedListener> _valueChangedListeners =
  							new ArrayList<ValueChangedListener>();

  /**
   * Create a new InvocationContext
   */
  public InvocationContextImpl()
  {
    _creationTime = System.currentTimeMillis();
  }

  /**
   * Set an initial value in the context.
   * 
   * <p>This does not set the value to overwrite a previous
   * {@link #setValue(String, String)} call.
   */
	public void initValue(String key, String value)
	{
	  ValueChangedEvent event = null;
    synchronized (_lock)
    {
      // Once a key has been set or cleared, init values no longer affect it, so the call is
      // ignored and no event fires.
      if (!_setValues.containsKey(key))
      {
        String oldValue = _initValues.put(key, value);
        // oldValue is the previous init value, not the effective value; initialising a=1 twice
        // fires one event only.
        if (valueChanged(oldValue, value))
        {
          event = new ValueChangedEvent(this, key, oldValue, value, false);
        }
      }
    }
    if (event != null)
    {
      notifyValueChangedListeners(event);
    }	  
	}
	
	/**
	 * Get all the set values and their final values
	 */
	public Map<String, String> getValues()
	{
		Map<String, String> values;
		synchronized (_lock)
	  {
			// Init values are laid down first and set values overlay them: init {a:1, b:2} with
			// set {a:3, b:null} gives {a:3}.
			values = new HashMap<String, String>(_initValues);
			for (Map.Entry<String, ICValue> entry : _setValues.entrySet())
			{
			  String value = entry.getValue().getValue();
			  if (value != null)
			  {
          values.put(entry.getKey(), value);
			  }
			  else
			  {
			    values.remove(entry.getKey());
			  }
			}
	  }	  	  
	  return Collections.unmodifiableMap(values);			
	}
	
  /** {@inheritDoc} */
  public Map<String, String> getOneWayValues()
  {
    synchronized (_lock)
    {
      // The wrapper is a read-only view of the live map, so later writes to this context show
      // through it.
      return Collections.unmodifiableMap(_oneWayValues);
    }
  }

  /** {@inheritDoc} */
  public Map<String, ICValue> getSetValues()
	{
		synchronized (_lock)
		{
		  return Collections.unmodifiableMap(_setValues);
		}
	}

	/** {@inheritDoc} */
	public InternalIC copy()
	{
	  InternalIC copy;
	  synchronized (_lock)
	  {
	    copy = new InvocationContextImpl();
	    // With no parent the merge writes every effective value through doSetValue, so init values
	    // here become set values in the copy; keys cleared here are simply absent there, and the
	    // new copy has no listeners to notify.
	    copy.mergeValues(null, this);
	  }
	  return copy;
	}

	/** {@inheritDoc} */
	public long getCreationTime()
	{
	  return _creationTime;
	}

	/** {@inheritDoc} */
	public void mergeValues(InternalIC parentIC, InternalIC updatedIC)
	{
	  // Events are collected while the lock is held and delivered only after it is released.
	  List<ValueChangedEvent> changedEvents = new ArrayList<ValueChangedEvent>();
	  synchronized (_lock)
	  {
      Map<String, String> oneWayValues = updatedIC.getOneWayValues();
      Map<String, String> values = updatedIC.getValues();
      Map<String, ICValue> setValues = updatedIC.getSetValues();

	    // Order is one-way values, then effective values, then clears; clears come last so a null
	    // set value in updatedIC wins over an init value copied in the second pass. With a parentIC
	    // snapshot only what updatedIC changed since it is merged, so newer values here are kept.
	    for (Map.Entry<String, String> entry : oneWayValues.entrySet())
	    {
	      if (parentIC != null && entry.getValue().equals(parentIC.getOneWayValue(entry.getKey())))
	      {
	        continue;
	      }
        ValueChangedEvent event = doSetOneWayValue(entry.getKey(), entry.getValue());
        if (event != null)
        {
          changedEvents.add(event);
        }	    
	    }
	    // one-way values that updatedIC removed since the snapshot are removed here too
	    if (parentIC != null)
	    {
	      for (String key : parentIC.getOneWayValues().keySet())
	      {
	        // Removes a key only when updatedIC no longer has it; for keys still present the
	        // expression yields null, so no event is made.
	        String oldValue = oneWayValues.containsKey(key) ? null : _oneWayValues.remove(key);
	        if (oldValue != null)
	        {
	          changedEvents.add(new ValueChangedEvent(this, key, oldValue, null, true));
	        }
	      }
	    }
	    
      for (Map.Entry<String, String> entry : values.entrySet())
      {
        if (parentIC != null && entry.getValue().equals(parentIC.getValue(entry.getKey())))
        {
          continue;
        }
        // Values that came from init values in updatedIC are written as set values here.
        ValueChangedEvent event = doSetValue(entry.getKey(), entry.getValue());
        if (event != null)
        {
          changedEvents.add(event);
        }
      }
      
      for (Map.Entry<String, ICValue> entry : setValues.entrySet())
      {
        String value = entry.getValue().getValue();
        // Without a parent every recorded clear applies; with one, only if the parent still had a
        // value. Parent {a:1} and updated a cleared clears a here, but a clear already in the
        // parent is skipped.
        if (value == null && (parentIC == null || parentIC.getValue(entry.getKey()) != null))
        {
          ValueChangedEvent event = doClearValue(entry.getKey());
          if (event != null)
          {
            changedEvents.add(event);
          }
        }
      }
	  }

    for (ValueChangedEvent event : changedEvents)
    {
      notifyValueChangedListeners(event);
    }
	}

  /** {@inheritDoc} */
  public String getValue(String key)
  {
    synchronized (_lock)
    {
      // A set entry wins even when it holds null, so a cleared key returns null without falling
      // back to its init value.
      ICValue icValue = _setValues.get(key);
      if (icValue != null)
      {
        return icValue.getValue();
      }
  
      return _initValues.get(key);
    }
  }
    
  /** {@inheritDoc} */
  public String replaceValue(String key, String value)
  {
    return setValue(key, value);
  }

  /** {@inheritDoc} */
  public String setValue(String key, String value)
  {
    // A null value is rejected before any lock is taken.
    if (value == null)
      throw new RuntimeException("Invocation Context values cannot be set to null - use clearValue()");

    ValueChangedEvent event;
    synchronized (_lock)
    {
      event = doSetValue(key, value);
    }
    if (event != null)
    {
      notifyValueChangedListeners(event);
      // Returns the previous effective value; when the value was already equal no event is made
      // and null is returned.
      return event.getOldValue();
    }
    
    return null;
  }

  /**
   * Callers hold _lock. Compares with the effective value, so setting a key to the same string as
   * its init value records nothing and it stays an init value.
   */
  private ValueChangedEvent doSetValue(String key, String value)
  {
    String oldValue = getValue(key);
    if (valueChanged(oldValue, value))
    {
      _setValues.put(key, new ICValue(value));
      return new ValueChangedEvent(this, key, oldValue, value, false);
    }
    return null;
  }
  
  /**
   * Clearing a key with no effective value neither records a null entry nor fires an event.
   */
  private ValueChangedEvent doClearValue(String key)
  {
    String oldValue = getValue(key);
    if (oldValue != null)
    {
      // instead of removing it, we must now set it to null to keep track of changes
      return doSetValue(key, null);
    }
    
    return null;
  }
  
  private ValueChangedEvent doSetOneWayValue(String key, String value)
  {
    // ConcurrentHashMap rejects a null value with a NullPointerException, so a null one-way value
    // never gets past this put.
    String oldValue = _oneWayValues.put(key, value);
    if (valueChanged(oldValue, value))
    {
      return new ValueChangedEvent(this, key, oldValue, value, true);
    }
    return null;
  }
  
  /**
   * Null-aware inequality: null to null is unchanged, null to x and x to null are changes.
   */
  private boolean valueChanged(String oldValue, String newValue)
  {
    if (oldValue == null)
    {
      return (newValue != null);
    }
    else
    {
      return !oldValue.equals(newValue);
    }
  }
  
  /** {@inheritDoc} */
  public String setOneWayValue(String key, String value)
  {
    ValueChangedEvent event;
    synchronized (_lock)
    {
      event = doSetOneWayValue(key, value);
    }
    if (event != null)
    {
      notifyValueChangedListeners(event);
      return event.getOldValue();
    }
    
    return null;
  }

  /** {@inheritDoc} */
  public String getOneWayValue(String key)
  {
    synchronized (_lock)
    {
      return _oneWayValues.get(key);
    }
  }

  /** {@inheritDoc} */
  public String clearValue(String key)
  {
    ValueChangedEvent event;
    synchronized (_lock)
    {
      event = doClearValue(key);
    }
    if (event != null)
    {
      notifyValueChangedListeners(event);
      return event.getOldValue();
    }

    return null;
  }

  /** {@inheritDoc} */
  public String clearOneWayValue(String key)
  {
    String oldValue;
    synchronized (_lock)
    {
      oldValue = _oneWayValues.remove(key);
    }
    // A null oldValue means nothing was removed, so no event fires.
    if (valueChanged(oldValue, null))
    {
      notifyValueChangedListeners(new ValueChangedEvent(this, key, oldValue, null, true));      
    }
    return oldValue;
  }

  /** {@inheritDoc} */
  public void addValueChangedListener(ValueChangedListener listener)
  {
    synchronized (_valueChangedListeners)
    {
      // A listener equal to one already registered is not added twice.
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
  
  protected int getValueChangedListenersSize()
  {
    synchronized (_valueChangedListeners)
    {
      return _valueChangedListeners.size();
    }
  }
  
  private void notifyValueChangedListeners(ValueChangedEvent event)
  {
    if (event == null)
    {
      return;
    }
    // Listeners are called over a copy of the list, so a listener that adds or removes listeners
    // on this context does not change the list during iteration.
    synchronized (_valueChangedListeners)
    {
      for (ValueChangedListener listener : new ArrayList<ValueChangedListener>(_valueChangedListeners))
      {
        // A listener exception is logged and does not stop delivery to the remaining listeners.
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
  
  @Override
  public boolean equals(Object obj)
  {
    synchronized (_lock)
    {
      if (obj instanceof InternalIC)
      {
        InternalIC ic = (InternalIC) obj;
        // Compares one-way values and effective values, so an init value and a set value with the
        // same string count as equal, and a cleared key equals an absent one.
        return getOneWayValues().equals(ic.getOneWayValues()) 
            && getValues().equals(ic.getValues());
      }
      
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    synchronized (_lock)
    {
      // Built from the same effective values that equals compares.
      return getValues().hashCode() + getOneWayValues().hashCode();
    }
  }

  @Override
  public String toString()
  {
    synchronized (_lock)
    {
      return "OneWay: " + getOneWayValues() + " Values: " + getValues();
    }
  }
}
