package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICMergeCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This callback is used for merging meta-data values that are stored in the
 * following format:
 *   <code>
 *     key:value;   
 *   </code>
 * where value must be an integer. It will return the max of the integers
 * for each unique key that was found.
 * 
 *
 */
public class MergeCallback implements ICMergeCallback
{
  private final AtomicInteger _mergeCount = new AtomicInteger();
  
  public String mergeValue(String parentValue, String currentValue, String updatedValue)
  {
    // Counts every call, including ones whose inputs are both null.
    _mergeCount.incrementAndGet();
    Map<String, Integer> oldValues = parseValue(currentValue);
    Map<String, Integer> newValues = parseValue(updatedValue);
    for (Map.Entry<String, Integer> oldEntry : oldValues.entrySet())
    {
      if (newValues.containsKey(oldEntry.getKey()))
      {
        // use the max
        if (oldEntry.getValue() > newValues.get(oldEntry.getKey()))
        {
          newValues.put(oldEntry.getKey(), oldEntry.getValue());
        }
      }
      else
      {
        // if it is missing just keep the old one
        newValues.put(oldEntry.getKey(), oldEntry.getValue());
      }
    }

    return toString(newValues);
  }
  
  /**
   * Get the number of merges requested since the last resetMergeCount()
   */
  public int getMergeCount()
  {
    return _mergeCount.get();
  }
  
  /**
   * Reset the merge count to 0
   */
  public void resetMergeCount()
  {
    _mergeCount.set(0);
  }
  
  public static Map<String, Integer> parseValue(String value)
  {
    Map<String, Integer> values = new HashMap<String, Integer>();
    if (value != null && value.length() > 0)
    {
      // Tokens split on ';' plus trailing whitespace; the trailing ';' leaves no empty token
      // because split drops trailing empties. The empty string, which split would turn into one
      // empty token, is skipped. A token without ':' or a non-integer value throws.
      for (String token : value.split(";\\s*"))
      {
        String[] keyvalue = token.split(":");
        values.put(keyvalue[0], Integer.parseInt(keyvalue[1]));
      }
    }
    return values;
  }
  
  private String toString(Map<String, Integer> values)
  {
    List<String> keys = new ArrayList<String>(values.keySet());
    StringBuilder builder = new StringBuilder();
    
    // sort the keys for equality after the merge
    Collections.sort(keys);
    for (String key : keys)
    {
      if (builder.length() != 0)
        builder.append(' ');
      // Output format "k:v;" joined by a space matches what parseValue accepts, so results can be
      // merged again.
      builder.append(key).append(":").append(values.get(key)).append(';');
    }
    return builder.toString();
  }
}
