/*
 * Tests InvocationContextHelper on a plain InvocationContextImpl. Storing a long value splits it
 * over numbered one-way keys, and restoring joins them again. A TTL value is read only until its
 * time runs out.
 */
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.InvocationContext;
import com.linkedin.container.ic.api.InvocationContextHelper;

import org.junit.Test;
import org.xeril.util.clock.SystemClock;
import org.xeril.util.clock.Timespan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class InvocationContextHelperTest
{
  private final InvocationContext _ic = new InvocationContextImpl();

  @Test
  public void objectIsSplitOverOneWayPartsRestoredAndCleanedAway()
  {
    // 3000 characters are too many for one part, so obj.0 takes 2000 and obj.1 is also written.
    String value = new String(new char[3000]).replace('\0', 'x');
    InvocationContextHelper.storeInContext(_ic, "obj", value);
    assertEquals(2000, _ic.getOneWayValue("obj.0").length());
    assertNotNull(_ic.getOneWayValue("obj.1"));
    assertEquals(value, InvocationContextHelper.restoreFromContext(_ic, "obj"));
    // a shorter value stored under the same name leaves no parts of the longer one behind
    InvocationContextHelper.storeInContext(_ic, "obj", "shorter");
    assertEquals("shorter", InvocationContextHelper.restoreFromContext(_ic, "obj"));

    InvocationContextHelper.cleanContext(_ic, "obj");
    assertNull(_ic.getOneWayValue("obj.0"));
    assertNull(_ic.getOneWayValue("obj.1"));
    assertNull(InvocationContextHelper.restoreFromContext(_ic, "obj"));
  }

  @Test
  public void ttlValueIsReadUntilItExpiresAndAValueWithoutTtlIsNotRead()
  {
    InvocationContextHelper.storeWithTTL(_ic, "live", "v", SystemClock.INSTANCE, Timespan.parse("1h"));
    assertEquals("v", InvocationContextHelper.restoreWithTTL(_ic, "live", SystemClock.INSTANCE));

    // A zero TTL reads back as already expired.
    InvocationContextHelper.storeWithTTL(_ic, "expired", "v", SystemClock.INSTANCE, Timespan.parse("0ms"));
    assertNull(InvocationContextHelper.restoreWithTTL(_ic, "expired", SystemClock.INSTANCE));
    assertNull(_ic.getValue("expired"));

    _ic.setValue("plain", "v");
    // A value stored without a TTL is not read by restoreWithTTL and stays in place.
    assertNull(InvocationContextHelper.restoreWithTTL(_ic, "plain", SystemClock.INSTANCE));
    assertEquals("v", _ic.getValue("plain"));
  }
}
