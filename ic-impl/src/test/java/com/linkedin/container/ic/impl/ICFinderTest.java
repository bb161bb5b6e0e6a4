/*
 * Tests the finders that hold the current invocation context. ThreadLocalICFinder creates a
 * context only on demand and swaps or removes it per thread. Separate StaticICFinder instances
 * share one context within a thread but not across threads. MergingICFinder gives contexts in
 * which keys with a merge callback combine old and new values.
 */
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICMergeCallback;
import com.linkedin.container.ic.api.InvocationContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ICFinderTest
{
  @Test
  public void threadLocalFinderCreatesAContextOnDemandAndStaticFindersShareOne() throws Exception
  {
    ThreadLocalICFinder finder = new ThreadLocalICFinder();
    assertFalse(finder.hasCurrent());
    InvocationContext created = finder.findCurrent();
    assertSame(created, finder.findCurrent());
    InvocationContext other = new InvocationContextImpl();
    assertSame(created, finder.setCurrent(other));
    assertSame(other, finder.findCurrent());
    finder.removeCurrent();
    assertFalse(finder.hasCurrent());

    final StaticICFinder second = new StaticICFinder();
    new StaticICFinder().setCurrent(other);
    // Set through one instance and found through another, so the current context is not held per
    // instance.
    assertSame(other, second.findCurrent());
    final boolean[] otherThreadHasContext = new boolean[1];
    // Runs on a new thread, which does not see the context set on this one.
    Thread thread = new Thread(() -> otherThreadHasContext[0] = second.hasCurrent());
    thread.start();
    thread.join();
    assertFalse(otherThreadHasContext[0]);
    second.removeCurrent();
    assertFalse(second.hasCurrent());
  }

  @Test
  public void mergingContextKeepsTheMaximumPerKeyForKeysWithACallback()
  {
    Map<String, ICMergeCallback> callbacks = new HashMap<String, ICMergeCallback>();
    callbacks.put("meta", new MergeCallback());
    MergingICFinder.Config config = new MergingICFinder.Config();
    config.setCallbacks(callbacks);
    MergingICFinder finder = new MergingICFinder(config);
    InternalIC ic = (InternalIC) finder.findCurrent();
    assertTrue(ic instanceof MergingInvocationContext);

    ic.setValue("meta", "a:1; b:5;");
    // Keeps the larger number per key: a is max(1, 3) = 3, b is max(5, 2) = 5, and c is new,
    // giving a:3; b:5; c:1;.
    ic.setValue("meta", "a:3; b:2; c:1;");
    assertEquals("a:3; b:5; c:1;", ic.getValue("meta"));
    ic.setValue("plain", "x");
    ic.setValue("plain", "y");
    assertEquals("y", ic.getValue("plain"));

    InternalIC snapshot = ic.copy();
    InternalIC branch = snapshot.copy();
    branch.setValue("meta", "a:9;");
    ic.setValue("meta", "b:7;");
    ic.setValue("plain", "z");
    // The branch made meta a:9; b:5; c:1; while this context made it a:3; b:7; c:1;. The merge
    // keeps a:9, b:7 and c:1.
    ic.mergeValues(snapshot, branch);
    assertEquals("a:9; b:7; c:1;", ic.getValue("meta"));
    // a key the branch left alone keeps the value set here after the branch
    assertEquals("z", ic.getValue("plain"));

    // a branch that clears a key this context does not hold leaves it cleared, and an empty
    // value merges like no value
    ic.clearValue("meta");
    branch = ic.copy();
    branch.setValue("meta", "a:1;");
    branch.clearValue("meta");
    ic.mergeValues(null, branch);
    assertNull(ic.getValue("meta"));
    ic.setValue("meta", "");
    ic.setValue("meta", "a:2;");
    assertEquals("a:2;", ic.getValue("meta"));
    // a one-way set merges with the key's one-way value, not its two-way value
    ic.setOneWayValue("meta", "x:5;");
    ic.setOneWayValue("meta", "x:3;");
    // Keeps 5 as the larger of 5 and 3.
    assertEquals("x:5;", ic.getOneWayValue("meta"));
    finder.removeCurrent();
  }
}
