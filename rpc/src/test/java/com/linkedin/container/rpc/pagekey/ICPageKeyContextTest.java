/*
 * Checks that ICPageKeyContext, wired to a thread-local IC finder, stores the page key as the
 * current IC's one-way value under the page key external key. The test also reads the key back and
 * expects null after it is set to null.
 */
package com.linkedin.container.rpc.pagekey;

import com.linkedin.container.ic.impl.ThreadLocalICFinder;
import com.linkedin.container.ic2.internal.ICExternalKeys;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ICPageKeyContextTest
{
  @Test
  public void pageKeyIsKeptInTheCurrentContextUntilCleared()
  {
    ThreadLocalICFinder finder = new ThreadLocalICFinder();
    ICPageKeyContext.Config config = new ICPageKeyContext.Config();
    config.setIcFinder(finder);
    PageKeyContext pageKeyContext = new ICPageKeyContext(config);

    pageKeyContext.setPageKey("home");
    assertEquals("home", finder.findCurrent().getOneWayValue(ICExternalKeys.PAGE_KEY_EXTERNAL_KEY));
    assertEquals("home", pageKeyContext.getPageKey());
    pageKeyContext.setPageKey(null);
    assertNull(pageKeyContext.getPageKey());
  }
}
