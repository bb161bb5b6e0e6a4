/*
 * Tests IC-scoped values and the serializer through MaxValue, a SharedTwoWayICValue that parses
 * integers and merges updates by keeping the larger one. All three values share one ICManagerImpl
 * and one ICSerializerImpl. The serializer's whitelist holds max and other but not hidden, so
 * hidden shows how keys outside it are treated. The tests cover value lifetime across new, nested
 * and saved ICs, which two-way values are reported as updated, merging and clearing through
 * updates, behaviour with no current IC, and whitelist filtering.
 */
package com.linkedin.container.ic2.internal;

import com.linkedin.container.ic.exception.ICMissingException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class SharedTwoWayICValueTest
{
  /**
   * A two-way value as a library caller writes one: an integer that merges to the maximum.
   */
  private static class MaxValue extends SharedTwoWayICValue<Integer>
  {
    MaxValue(ICManager icManager, ICSerializer icSerializer, String externalKey)
    {
      super(icManager, icSerializer, externalKey);
    }

    @Override
    protected Integer parseICValue(String icValue)
    {
      return Integer.valueOf(icValue);
    }

    @Override
    protected String serializeICValue(Integer icValue)
    {
      return String.valueOf(icValue);
    }

    @Override
    protected Integer mergeICValues(Integer icValue, Integer newICValue)
    {
      // A null current value takes the incoming one as is; otherwise current 9 and incoming 4
      // stays 9, which the update test checks.
      return (icValue == null) ? newICValue : Math.max(icValue, newICValue);
    }
  }

  private final ICManager _icManager = new ICManagerImpl();
  private final ICSerializer _icSerializer;
  private final MaxValue _max;
  private final MaxValue _other;
  private final MaxValue _hidden;

  public SharedTwoWayICValueTest()
  {
    ICSerializerImpl.Config config = new ICSerializerImpl.Config();
    config.setWhiteList(new HashSet<String>(Arrays.asList("max", "other")));
    _icSerializer = new ICSerializerImpl(config);
    _max = new MaxValue(_icManager, _icSerializer, "max");
    _other = new MaxValue(_icManager, _icSerializer, "other");
    // hidden is built with the same serializer, but its key is outside the whitelist, so the
    // serializer skips it.
    _hidden = new MaxValue(_icManager, _icSerializer, "hidden");
  }

  @Test
  public void valueSetInANewICIsGoneOutsideItAndComesBackWithTheSavedIC()
  {
    // A one-element array lets the lambda hand the saved IC out, since a lambda can only capture
    // effectively final locals.
    final ICManager.IC[] saved = new ICManager.IC[1];
    _icManager.runWithNewIC(() -> {
      _max.set(5);
      // Saves the IC that holds max = 5, before the nested IC runs.
      saved[0] = _icManager.save();
      try
      {
        // The task in the nested new IC throws. The exception must reach the caller, and the outer
        // IC must still hold 5 afterwards, so the nested IC neither leaks into the outer one nor
        // wipes it.
        _icManager.runWithNewIC(() -> {
          throw new IllegalStateException("task failed");
        });
        fail("the task's exception should pass through");
      }
      catch (IllegalStateException expected)
      {
      }
      assertEquals(Integer.valueOf(5), _max.get());
    });

    // Outside runWithNewIC there is no current IC, and the value reads as null rather than
    // throwing.
    assertFalse(_icManager.hasCurrentIC());
    assertNull(_max.get());
    // Running with the saved IC brings back 5. An IC saved while none is current runs with
    // hasCurrentIC still false.
    _icManager.runWithIC(saved[0], () -> assertEquals(Integer.valueOf(5), _max.get()));
    _icManager.runWithIC(_icManager.save(), () -> assertFalse(_icManager.hasCurrentIC()));
  }

  @Test
  public void onlyTheChangedTwoWayValueIsReportedAsUpdated() throws Exception
  {
    Map<String, String> updated = _icManager.callWithNewIC(() -> {
      Map<String, String> initial = new HashMap<String, String>();
      initial.put("max", "1");
      initial.put("other", "2");
      // Both whitelisted keys start from serialized values, and then only max is set.
      _icSerializer.initializeTwoWayICValues(initial);
      _max.set(7);
      // The full two-way map holds both keys, while the updated map holds only max, serialized as
      // 7.
      assertEquals(2, _icSerializer.serializeTwoWayICValues().size());
      return _icSerializer.serializeUpdatedTwoWayICValues();
    });

    assertEquals(Collections.singletonMap("max", "7"), updated);
  }

  @Test
  public void updateMergesTwoWayValuesAndNullClearsThem()
  {
    _icManager.runWithNewIC(() -> {
      _icSerializer.initializeTwoWayICValues(Collections.singletonMap("max", "3"));
      // An update of 3 with 9 gives max(3, 9) = 9, and a later 4 gives max(9, 4) = 9, so updates
      // merge rather than overwrite.
      _icSerializer.updateTwoWayICValues(Collections.singletonMap("max", "9"));
      assertEquals(Integer.valueOf(9), _max.get());
      _icSerializer.updateTwoWayICValues(Collections.singletonMap("max", "4"));
      assertEquals(Integer.valueOf(9), _max.get());
      // The cast gives singletonMap a null String value, and that null clears max.
      _icSerializer.updateTwoWayICValues(Collections.singletonMap("max", (String) null));
      assertNull(_max.get());
    });
  }

  @Test
  public void withoutAnICTheValueIsNullAndABareICLocalThrows()
  {
    // Without an IC, a shared value reads as null, while a bare ICLocal from createICLocal throws
    // ICMissingException with the IC2 message.
    assertNull(_max.get());
    try
    {
      _icManager.createICLocal().get();
      fail("an ICLocal needs a current IC");
    }
    catch (ICMissingException expected)
    {
      assertEquals(ICMissingException.IC2_EXCEPTION_MESSAGE, expected.getMessage());
    }
  }

  @Test
  public void keyOutsideTheWhitelistIsNeitherInitializedNorSerialized()
  {
    _icManager.runWithNewIC(() -> {
      Map<String, String> initial = new HashMap<String, String>();
      initial.put("hidden", "1");
      initial.put("other", "2");
      // The hidden entry is ignored and other gets 2. serializeICValues still lists max, which was
      // never set, because it is registered and whitelisted.
      _icSerializer.initializeICValues(initial);
      assertNull(_hidden.get());
      assertEquals(Integer.valueOf(2), _other.get());
      assertEquals(new HashSet<String>(Arrays.asList("max", "other")), _icSerializer.serializeICValues().keySet());
    });
  }
}
