/*
 * Registers a TrackingExecutorService as an MBean on the platform server, with a CallTracker on a
 * hand-driven clock, and reads its figures back as JMX attributes. The first test fills a
 * one-thread, one-slot executor so that two calls are rejected and checks counts and wait times.
 * It then turns tracking off through the Enabled attribute; the stats drop to zero while live pool
 * figures remain. The second test keeps two threads busy at once. Latches decide which task runs
 * or waits, so results do not depend on timing.
 */
package com.linkedin.container.concurrent;

import com.linkedin.util.CallTracker;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.xeril.util.clock.Clock;
import org.xeril.util.clock.Timespan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TrackingExecutorServiceTest
{
  /**
   * Volatile, so any thread that reads the fake clock sees the test thread's latest advance.
   */
  private volatile long _now = 1000;
  private final Clock _clock = new Clock()
  {
    public long currentTimeMillis()
    {
      return _now;
    }

    public Date currentDate()
    {
      return new Date(_now);
    }
  };
  /**
   * One core thread, one maximum thread and a one-slot queue: one task runs, one waits and a third
   * is rejected. The field is not final because the second test swaps in another executor before
   * registering.
   */
  private ThreadPoolExecutor _executor =
      new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1));
  private final MBeanServer _mbeanServer = ManagementFactory.getPlatformMBeanServer();
  private final ObjectName _name;

  public TrackingExecutorServiceTest() throws Exception
  {
    _name = new ObjectName("test:type=TrackingExecutorService");
  }

  @After
  public void tearDown() throws Exception
  {
    _executor.shutdownNow();
    // Both tests register under the same name, so the MBean must be removed here. Otherwise the
    // next registerMBean fails with InstanceAlreadyExistsException.
    _mbeanServer.unregisterMBean(_name);
  }

  @Test
  public void tracksQueueWaitPoolMaximaAndRejectionsThroughJmxUntilSwitchedOff() throws Exception
  {
    TrackingExecutorService service = registerService();

    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch queuedTaskRan = new CountDownLatch(1);
    service.execute(new Runnable()
    {
      public void run()
      {
        started.countDown();
        awaitQuietly(release);
      }
    });
    // Waiting until the first task holds the only thread makes the next task go into the queue
    // instead of running.
    started.await(10, TimeUnit.SECONDS);
    service.execute(new Runnable()
    {
      public void run()
      {
        queuedTaskRan.countDown();
      }
    });
    // The queued task now waits 40 ms by the fake clock, while the first task started at once with
    // a wait of 0. That gives an average of (0 + 40) / 2 = 20 and a standard deviation of 20.
    _now += 40;
    try
    {
      service.execute(new Runnable()
      {
        public void run()
        {
        }
      });
      fail("the full queue should reject the task");
    }
    catch (RejectedExecutionException expected)
    {
    }
    try
    {
      service.submit(new Callable<Object>()
      {
        public Object call()
        {
          return null;
        }
      });
      fail("the full queue should reject the submitted task");
    }
    catch (RejectedExecutionException expected)
    {
    }
    release.countDown();
    queuedTaskRan.await(10, TimeUnit.SECONDS);
    // Moves the clock a full minute, the span the CallTracker was built with, before any figure is
    // read.
    _now += 60000;

    // Four calls reached the service: two ran, and the two rejections count as errors.
    assertEquals(4L, _mbeanServer.getAttribute(_name, "TotalNumberOfRequests"));
    assertEquals(2L, _mbeanServer.getAttribute(_name, "TotalNumberOfErrors"));
    assertEquals(20.0, _mbeanServer.getAttribute(_name, "AverageWaitTime"));
    assertEquals(20.0, _mbeanServer.getAttribute(_name, "AverageWaitTimeStandardDeviation"));
    assertEquals(1, _mbeanServer.getAttribute(_name, "ThreadPoolSizeMax"));
    assertEquals(1, _mbeanServer.getAttribute(_name, "ThreadPoolActiveCountMax"));
    // The queue held one task at most, leaving 0 of its one slot free.
    assertEquals(1, _mbeanServer.getAttribute(_name, "ThreadPoolQueueSizeMax"));
    assertEquals(0, _mbeanServer.getAttribute(_name, "ThreadPoolQueueRemainingCapacityMin"));

    _mbeanServer.setAttribute(_name, new Attribute("Enabled", false));
    assertEquals("done", service.submit(new Runnable()
    {
      public void run()
      {
      }
    }, "done").get(10, TimeUnit.SECONDS));
    _now += 60000;
    assertEquals(false, _mbeanServer.getAttribute(_name, "Enabled"));
    assertEquals(0L, _mbeanServer.getAttribute(_name, "TotalNumberOfRequests"));
    assertEquals(0.0, _mbeanServer.getAttribute(_name, "AverageWaitTime"));
    assertEquals(0, _mbeanServer.getAttribute(_name, "ThreadPoolSizeMax"));
    // Still 1, because current pool figures come from the executor even while tracking is off.
    assertEquals(1, _mbeanServer.getAttribute(_name, "ThreadPoolMaximumSize"));
  }

  @Test
  public void keepsPoolMaximaWithAnUnboundedQueue() throws Exception
  {
    _executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    TrackingExecutorService service = registerService();
    final CountDownLatch bothRunning = new CountDownLatch(2);
    // Each task counts down and then waits for the other, so both threads are active at the same
    // moment and the maximum reaches 2.
    Runnable task = new Runnable()
    {
      public void run()
      {
        bothRunning.countDown();
        awaitQuietly(bothRunning);
      }
    };
    Future<?> first = service.submit(task);
    service.submit(task).get(10, TimeUnit.SECONDS);
    first.get(10, TimeUnit.SECONDS);
    _now += 60000;
    assertEquals(2, _mbeanServer.getAttribute(_name, "ThreadPoolActiveCountMax"));
  }

  private TrackingExecutorService registerService() throws Exception
  {
    // One tracker with a one-minute span on the fake clock is shared by the enabled and disabled
    // states.
    CallTracker callTracker = new CallTracker(Timespan.parse("1m"), _clock);
    EnabledTrackingExecutorServiceState.Config enabledConfig = new EnabledTrackingExecutorServiceState.Config();
    enabledConfig.setUniqueName("test");
    enabledConfig.setExecutor(_executor);
    enabledConfig.setCallTracker(callTracker);
    enabledConfig.setDefaultLogEnabled(true);
    DisabledTrackingExecutorServiceState.Config disabledConfig = new DisabledTrackingExecutorServiceState.Config();
    disabledConfig.setExecutor(_executor);
    disabledConfig.setCallTracker(callTracker);
    disabledConfig.setDefaultLogEnabled(false);
    TrackingExecutorService.Config config = new TrackingExecutorService.Config();
    config.setEnabledTracking(new EnabledTrackingExecutorServiceState(enabledConfig));
    config.setDisabledTracking(new DisabledTrackingExecutorServiceState(disabledConfig));
    config.setEnabled(true);
    TrackingExecutorService service = new TrackingExecutorService(config);
    _mbeanServer.registerMBean(service, _name);
    return service;
  }

  private static void awaitQuietly(CountDownLatch latch)
  {
    try
    {
      latch.await(10, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag so the thread still shows it was interrupted.
      Thread.currentThread().interrupt();
    }
  }
}
