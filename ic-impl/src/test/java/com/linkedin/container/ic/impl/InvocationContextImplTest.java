/*
 * Tests InvocationContextImpl: which calls fire change events and what they return, and how copy
 * and mergeValues carry values and one-way values across. It also tests the rules for initValue
 * and null values.
 */
package com.linkedin.container.ic.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.linkedin.container.ic.api.ValueChangedEvent;
import com.linkedin.container.ic.api.ValueChangedListener;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class InvocationContextImplTest
{
  private final InvocationContextImpl _ic = new InvocationContextImpl();

  @Test
  public void valueChangesReachListenersAndSurviveCopyAndMerge()
  {
    final List<String> changes = new ArrayList<String>();
    // a listener that removes itself must not keep the next one from the event
    _ic.addValueChangedListener(new ValueChangedListener()
    {
      public void valueChanged(ValueChangedEvent event)
      {
        _ic.removeValueChangedListener(this);
      }
    });
    _ic.addValueChangedListener(event -> changes.add(event.getKey() + ":" + event.getOldValue() + "->"
                                                     + event.getNewValue() + (event.isOneWayValue() ? " one-way" : "")));
    _ic.initValue("a", "1");
    assertEquals("1", _ic.setValue("a", "2"));
    // Replacing a with the value it already holds returns null and adds no event.
    assertNull(_ic.replaceValue("a", "2"));
    _ic.setOneWayValue("o", "x");
    assertEquals("2", _ic.clearValue("a"));
    assertEquals("x", _ic.clearOneWayValue("o"));
    assertEquals(Arrays.asList("a:null->1", "a:1->2", "o:null->x one-way", "a:2->null", "o:x->null one-way"), changes);

    _ic.setValue("b", "1");
    InternalIC copy = _ic.copy();
    assertEquals(_ic, copy);
    // An unchanged copy equals its source and hashes the same.
    assertEquals(_ic.hashCode(), copy.hashCode());
    copy.setValue("b", "2");
    copy.setOneWayValue("o", "y");
    // The snapshot is taken from this context now, so only the copy's changes are merged: b to 2
    // and o to y.
    _ic.mergeValues(_ic.copy(), copy);
    assertEquals("2", _ic.getValue("b"));
    assertEquals("y", _ic.getOneWayValue("o"));
  }

  @Test
  public void initValueNeverOverridesASetOrClearedKeyAndNullCannotBeSet()
  {
    _ic.setValue("set", "1");
    _ic.initValue("set", "0");
    assertEquals("1", _ic.getValue("set"));
    _ic.initValue("cleared", "1");
    _ic.clearValue("cleared");
    // initValue after a clear does not bring a value back.
    _ic.initValue("cleared", "2");
    assertNull(_ic.getValue("cleared"));
    try
    {
      // Null is refused with a RuntimeException.
      _ic.setValue("key", null);
      fail("null is not a value");
    }
    catch (RuntimeException expected)
    {
    }
  }
}
