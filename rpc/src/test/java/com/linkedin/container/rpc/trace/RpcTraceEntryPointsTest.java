/*
 * Tests the entry points that start or carry a trace around work: an executor service wrapper, a
 * timer task decorator, an MBean decorator, an object proxy, an MDC proxy and the Spring wiring of
 * a handler proxy. Each test instance builds one RpcTraceHandlerImpl with a thread-local token
 * finder, a mock token generator and restart notification NONE. The asserts show the mock tokens
 * reading TokenN(contexts), with N counting up for each new trace, so the expected tokens depend
 * on how many traces a test starts and in what order.
 */
package com.linkedin.container.rpc.trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.StandardMBean;

import org.apache.log4j.MDC;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class RpcTraceEntryPointsTest
{
  /**
   * Serves both as the management interface for StandardMBean and as the interface the object
   * proxy exposes.
   */
  public interface ProbeMBean
  {
    void probe();
  }

  private final RpcTraceHandler _handler = new RpcTraceHandlerImpl(
      "X-Trace", new ThreadLocalTraceTokenFinder(), new MockTokenGenerator(), RpcTraceHandler.RestartNotification.NONE);

  @Test
  public void executorCarriesTheSubmittersTokenAndStartsOneOtherwise() throws Exception
  {
    ExecutorService pool = Executors.newSingleThreadExecutor();
    RpcTraceExecutorService.Config config = new RpcTraceExecutorService.Config();
    config.setExecutorService(pool);
    config.setRpcTraceHandler(_handler);
    config.setTraceContext("worker");
    // Records each callable that passes through wrapCallable, so the test can count how many
    // submissions were wrapped.
    final List<Callable<?>> wrapped = new ArrayList<Callable<?>>();
    ExecutorService service = new RpcTraceExecutorService(config)
    {
      @Override
      protected <T> Callable<T> wrapCallable(Callable<T> callable)
      {
        wrapped.add(callable);
        return super.wrapCallable(callable);
      }
    };
    try
    {
      _handler.startNewTrace("main");
      // With a trace running on the submitting thread, the task sees the submitter's token
      // Token0(main).
      assertEquals("Token0(main)", service.submit(_handler::getTraceToken).get());
      _handler.stopTrace();
      // After stopTrace the submitter has no token, so the wrapper starts a new trace with the
      // configured worker context and the next number, Token1.
      assertEquals("Token1(worker)", service.submit(_handler::getTraceToken).get());
      // Submitting straight to the pool skips the wrapper, and the worker thread has no token, so
      // the earlier worker trace did not stay on that thread.
      assertNull(pool.submit(_handler::getTraceToken).get());
      // Only the two submissions made through the wrapper reached wrapCallable.
      assertEquals(2, wrapped.size());
    }
    finally
    {
      pool.shutdownNow();
    }
  }

  @Test
  public void timerMBeanAndProxyCallsEachRunInTheirOwnTrace() throws Exception
  {
    final List<String> tokens = new ArrayList<String>();
    // Each call records the token current on the calling thread.
    final ProbeMBean probe = () -> tokens.add(_handler.getTraceToken());
    // The timer decorator runs the task in a fresh trace with context timer, giving Token0(timer).
    new RpcTraceTimerTaskDecorator(new TimerTask()
    {
      @Override
      public void run()
      {
        probe.probe();
      }
    }, _handler, "timer").run();
    // The MBean decorator starts a trace whose contexts are bean and the operation name, giving
    // Token1(bean,probe).
    new RpcTraceMBeanDecorator(new StandardMBean(probe, ProbeMBean.class), _handler, "bean")
        .invoke("probe", new Object[0], new String[0]);
    // The caller's trace takes Token2, yet the proxied call records Token3(service,probe), so the
    // proxy starts its own trace even while one is running.
    _handler.startNewTrace("caller");
    RpcTraceObjectProxy.createProxy(probe, Collections.<Class<?>>singletonList(ProbeMBean.class), _handler, "service")
        .probe();

    assertEquals(Arrays.asList("Token0(timer)", "Token1(bean,probe)", "Token3(service,probe)"), tokens);
    // After the proxied call no token is current, not even the caller's Token2.
    assertNull(_handler.getTraceToken());
  }

  @Test
  public void mdcProxyPutsTheTokenInTheMdcForTheCallOnly() throws Exception
  {
    RpcTraceMdcProxy.Config config = new RpcTraceMdcProxy.Config();
    config.setTraceHandler(_handler);
    // The proxied callable returns whatever the MDC holds under the default key while the call
    // runs.
    config.setObjectToProxy((Callable<Object>) () -> MDC.get(RpcTraceMdcProxy.DEFAULT_MDC_KEY));
    config.setInterfaces(Collections.singletonList(Callable.class.getName()));
    Callable<?> proxy = (Callable<?>) RpcTraceMdcProxy.createProxy(config);

    _handler.startNewTrace("mdc");
    // During the call the MDC holds the current token, and the key is gone once the call returns.
    assertEquals("Token0(mdc)", proxy.call());
    assertNull(MDC.get(RpcTraceMdcProxy.DEFAULT_MDC_KEY));
    // Ends the trace so its thread-local token does not stay on this thread.
    _handler.stopTrace();
  }

  @Test
  public void springBindsTheHandlerProxyOnceAndHandsItToAwareBeans()
  {
    GenericApplicationContext context = new GenericApplicationContext();
    // Registers the handler proxy, a post-processor that hands the proxy to handler-aware beans, a
    // factory that binds the real handler into the proxy, and a timer config bean that receives a
    // handler.
    context.registerBean(RpcTraceHandlerProxy.class);
    context.registerBean(RpcTraceHandlerAwareBeanPostProcessor.class,
                         () -> new RpcTraceHandlerAwareBeanPostProcessor(context.getBean(RpcTraceHandlerProxy.class)));
    context.registerBean(RpcTraceHandlerProxyFactory.class, () -> {
      RpcTraceHandlerProxyFactory.Config config = new RpcTraceHandlerProxyFactory.Config();
      config.setRpcTraceHandler(_handler);
      config.setRpcTraceHandlerProxy(context.getBean(RpcTraceHandlerProxy.class));
      return new RpcTraceHandlerProxyFactory(config);
    });
    context.registerBean("timerConfig", RpcTraceTimerTaskDecorator.Config.class);
    context.refresh();

    RpcTraceHandlerProxy proxy = context.getBean(RpcTraceHandlerProxy.class);
    RpcTraceHandler wired = context.getBean("timerConfig", RpcTraceTimerTaskDecorator.Config.class).getRpcTraceHandler();
    // The config bean received the proxy itself, and calls through the proxy reach the bound
    // handler.
    assertSame(proxy, wired);
    assertEquals("Token0(spring)", wired.startNewTrace("spring"));
    wired.stopTrace();
    try
    {
      // A second binding is refused with IllegalStateException.
      proxy.setRpcTraceHandler(_handler);
      fail("the proxy takes one handler");
    }
    catch (IllegalStateException expected)
    {
    }
    context.close();
  }
}
