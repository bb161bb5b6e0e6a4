/*
 * Shows that an MBean decorator, a TimerTask decorator and an object proxy each run the wrapped
 * call with no current context on a ThreadLocalICFinder. Each also leaves no context behind, even
 * when one existed before the call. A second test wires the finder into Spring beans through a
 * post processor and a factory bean.
 */
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import javax.management.StandardMBean;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class ContextFreeEntryPointsTest
{
  public interface ProbeMBean
  {
    void probe();
  }

  @Test
  public void decoratorsAndProxyClearTheContextAroundEachCall() throws Exception
  {
    final ThreadLocalICFinder finder = new ThreadLocalICFinder();
    final List<Boolean> hadContext = new ArrayList<Boolean>();
    // Records, on every call, whether the finder had a context at that moment.
    final ProbeMBean probe = () -> hadContext.add(finder.hasCurrent());

    // Creates a context first, so the assertions show the wrapper removed one that was present.
    finder.findCurrent();
    new ICFinderMBeanDecorator(new StandardMBean(probe, ProbeMBean.class), finder)
        .invoke("probe", new Object[0], new String[0]);
    assertFalse(finder.hasCurrent());
    finder.findCurrent();
    new ICFinderTimerTaskDecorator(new TimerTask()
    {
      @Override
      public void run()
      {
        probe.probe();
      }
    }, finder).run();
    assertFalse(finder.hasCurrent());
    finder.findCurrent();
    ICObjectProxy.createProxy(probe, Collections.<Class<?>>singletonList(ProbeMBean.class), finder).probe();
    assertFalse(finder.hasCurrent());
    assertEquals(Arrays.asList(false, false, false), hadContext);
  }

  @Test
  public void springPostProcessorSetsTheFinderOnAwareBeansAndTheFactoryExposesIt()
  {
    ICFinder finder = new StaticICFinder();
    GenericApplicationContext context = new GenericApplicationContext();
    // The finder is passed as the post processor's constructor argument.
    context.registerBean(ICFinderAwareBeanPostProcessor.class, finder);
    context.registerBean("executorConfig", ICFinderExecutorService.Config.class);
    context.registerBean(ICFinderBeanFactory.Config.class);
    context.registerBean("icFinder", ICFinderBeanFactory.class,
                         () -> new ICFinderBeanFactory(context.getBean(ICFinderBeanFactory.Config.class)));
    context.refresh();

    assertSame(finder, context.getBean("executorConfig", ICFinderExecutorService.Config.class).getIcFinder());
    // Asking for the factory bean by name yields the finder it exposes, not the factory itself.
    assertSame(finder, context.getBean("icFinder"));
    context.close();
  }
}
