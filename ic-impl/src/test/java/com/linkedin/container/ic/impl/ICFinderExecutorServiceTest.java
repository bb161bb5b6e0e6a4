/*
 * Runs ICFinderExecutorService over a single-thread pool and a ThreadLocalICFinder. With the
 * worker thread type, a task runs with the submitter's context, and its changes merge back even
 * when it throws. With the timer type, the task runs with no context. Direct submissions to the
 * plain pool check that its thread keeps no context.
 */
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.InvocationContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ICFinderExecutorServiceTest
{
  private final ThreadLocalICFinder _finder = new ThreadLocalICFinder();
  private final ExecutorService _pool = Executors.newSingleThreadExecutor();

  @After
  public void tearDown()
  {
    _pool.shutdownNow();
  }

  private ExecutorService create(String threadType)
  {
    ICFinderExecutorService.Config config = new ICFinderExecutorService.Config();
    config.setExecutorService(_pool);
    config.setIcFinder(_finder);
    config.setThreadType(threadType);
    return new ICFinderExecutorService(config);
  }

  @Test
  public void workerTaskGetsTheSubmittersContextAndItsChangesMergeBackEvenWhenItThrows() throws Exception
  {
    _finder.findCurrent().setValue("k", "submitter");
    ExecutorService service = create("worker");
    // The task runs on the pool thread yet reads the value set on the test thread.
    assertEquals("submitter", service.submit(() -> _finder.findCurrent().getValue("k")).get());

    Future<Object> failed = service.submit(() -> {
      _finder.findCurrent().setValue("k", "task");
      throw new IllegalStateException("task failed");
    });
    try
    {
      failed.get();
      fail("the task failed");
    }
    catch (ExecutionException expected)
    {
    }
    assertEquals("task", _finder.findCurrent().getValue("k"));
    // Submitted straight to the pool, not through the service, so this shows the pool thread was
    // left with no context.
    assertFalse(_pool.submit(() -> _finder.hasCurrent()).get());
  }

  @Test
  public void workerTaskMergesOnlyItsOwnChangesOverTheSubmittersNewerValues() throws Exception
  {
    InvocationContext submitter = _finder.findCurrent();
    submitter.setValue("k", "submitter");
    submitter.setOneWayValue("gone", "x");
    CountDownLatch changed = new CountDownLatch(1);
    CountDownLatch started = new CountDownLatch(1);
    Future<?> task = create("worker").submit(() -> {
      _finder.findCurrent().setValue("t", "task");
      _finder.findCurrent().clearOneWayValue("gone");
      started.countDown();
      // Holds the task here until the submitter has changed k, so that change is newer than the
      // task's copy.
      changed.await();
      return null;
    });
    started.await();
    submitter.setValue("k", "newer");
    changed.countDown();
    task.get();
    // The task never touched k, so the submitter's newer value stays. The task's own set of t and
    // its clear of the one-way key are merged in.
    assertEquals("newer", submitter.getValue("k"));
    assertEquals("task", submitter.getValue("t"));
    assertNull(submitter.getOneWayValue("gone"));
  }

  @Test
  public void timerTaskRunsWithoutAContextAndTheThreadTypeIgnoresCase() throws Exception
  {
    _finder.findCurrent().setValue("k", "submitter");
    // The capital T shows the thread type is matched without regard to case.
    assertFalse(create("Timer").submit(() -> _finder.hasCurrent()).get());
  }
}
