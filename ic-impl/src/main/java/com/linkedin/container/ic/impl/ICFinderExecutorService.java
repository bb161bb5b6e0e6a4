package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xeril.util.config.ConfigHelper;

/**
 * Implementation of an {@link ExecutorService executor service} that manages the
 * invocation context of tasks submitted to the service.
 */
public class ICFinderExecutorService implements ExecutorService {
    /**
     * Different types of threads that may execute the tasks.
     */
    public enum ThreadType {

        /**
         * Thread is a timer thread.
         */
        TIMER,

        /**
         * Thread is a worker thread.
         */
        WORKER
    }

    private final ExecutorService _executorService;
    private final InternalICFinder _icFinder;
    private final ThreadType _threadType;

    /**
     * Constructor for Spring injection.
     *
     * @param config config
     */
    public ICFinderExecutorService(Config config) {
        // The thread type is matched without regard to case, so "timer" and "Timer" both select
        // TIMER. Any other name makes valueOf throw IllegalArgumentException. The cast fails if
        // the finder is not an InternalICFinder.
        this(config.getExecutorService(), (InternalICFinder) config.getIcFinder(), ThreadType.valueOf(config.getThreadType().toUpperCase()));
    }

    /**
     * Creates an executor service that will copy the current invocation context to any
     * tasks submitted to the service.
     *
     * @param executorService The {@link ExecutorService} that will execute the tasks.
     * @param icFinder        The finder used to get the current invocation context.
     */
    public ICFinderExecutorService(ExecutorService executorService, InternalICFinder icFinder) {
        // The two-argument form always copies the context into tasks, because it uses WORKER.
        this(executorService, icFinder, ThreadType.WORKER);
    }

    /**
     * Creates an executor service that will manage the invocation context of the tasks.
     *
     * @param executorService The {@link ExecutorService executor service} that will execute the tasks.
     * @param icFinder        The finder used to get and modify the current invocation contexts.
     * @param threadType      Specifies how to execute tasks with regards to the invocation context. For
     *                        instace it may be desired to not copy the invocation context for tasks submitted
     *                        to a timer thread.
     */
    public ICFinderExecutorService(ExecutorService executorService, InternalICFinder icFinder, ThreadType threadType) {
        _executorService = executorService;
        _icFinder = icFinder;
        _threadType = threadType;
    }

    public void shutdown() {
        this._executorService.shutdown();
    }

    /**
     * May not invoke any previously submitted tasks that have not had the chance of executing.
     */
    public List<Runnable> shutdownNow() {
        return this._executorService.shutdownNow();
    }

    public boolean isShutdown() {
        return this._executorService.isShutdown();
    }

    public boolean isTerminated() {
        return this._executorService.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return this._executorService.awaitTermination(timeout, unit);
    }

    public <T> Future<T> submit(Callable<T> task) {
        // Wrapping happens here, on the submitting thread, so the snapshot is of the submitter's
        // context and not the executing thread's.
        return this._executorService.submit(wrapCallable(task));
    }

    public <T> Future<T> submit(Runnable task, T result) {
        // The wrapper returns nothing itself; the future reports the given result, as
        // ExecutorService defines.
        return this._executorService.submit(wrapRunnable(task), result);
    }

    public Future<?> submit(Runnable task) {
        return this._executorService.submit(wrapRunnable(task));
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        // Every task is wrapped on the calling thread before the delegate sees the collection, so
        // all tasks share the caller's context.
        return this._executorService.invokeAll(wrapCollection(tasks));
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return this._executorService.invokeAll(wrapCollection(tasks), timeout, unit);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return this._executorService.invokeAny(wrapCollection(tasks));
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return this._executorService.invokeAny(wrapCollection(tasks), timeout, unit);
    }

    public void execute(Runnable command) {
        this._executorService.execute(wrapRunnable(command));
    }

    /**
     * Wraps a runnable that should be executed with regards to the invocation context.
     * The invocation context is copied from the thread creating the wrapped runnable to
     * the thread that executes it.
     *
     * @param task the runnable that should be executed with regards to the invocation context
     * @return a wrapped runnable
     */
    protected Runnable wrapRunnable(Runnable task) {

        // A TIMER service never passes the submitter's context to tasks; each task starts with no
        // context at all.
        if (this._threadType == ThreadType.TIMER) {
            return new RunnableWithoutIC(task);
        }
        else {
            return new RunnableWithIC(task);
        }
    }

    /**
     * Wraps a callable that should be executed with regards to the invocation context.
     * The invocation context is copied from the thread creating the wrapped callable to
     * the thread that executes it.
     *
     * @param task the callable that should be executed with regards to the invocation context
     * @return a wrapped callable
     */
    protected <T> Callable<T> wrapCallable(Callable<T> task) {

        if (this._threadType == ThreadType.TIMER) {
            return new CallableWithoutIC<T>(task);
        }
        else {
            return new CallableWithIC<T>(task);
        }
    }

    private <T> Collection<? extends Callable<T>> wrapCollection(Collection<? extends Callable<T>> tasks) {

        // An empty input gives an empty list, so the delegate's own empty-collection rule still
        // applies, for example invokeAny throwing IllegalArgumentException.
        Collection<Callable<T>> wrappedCollection = new ArrayList<Callable<T>>(tasks.size());

        for (Callable<T> callable : tasks) {

            wrappedCollection.add(wrapCallable(callable));
        }

        return wrappedCollection;
    }

    /**
     * Carries the submitter's context to the executing thread and merges the task's changes back
     * into it afterwards.
     */
    private class RunnableWithIC implements Runnable {
        private final Runnable _runnable;
        private final InternalIC _ic;

        public RunnableWithIC(Runnable runnable) {

            this._runnable = runnable;

            //Take a snapshot of the invocation context
            this._ic = (InternalIC) _icFinder.findCurrent();
        }

        public void run() {

            /*
             Copy the snapshot of the invocation context. This ensures that the thread
             always starts with a clean copy that is unrelated to any other threads -
             the copy is also used for merging.
             */
            InternalIC copy = this._ic.copy();

            /*
             Copy the copied invocation context again and use it as the invocation context running this
             thread, this ensures that any modification to the invocation context done
             by this thread is done on an invocation context that is unrelated to both
             the original snapshot and to the snapshots used by other threads.
             */
            InternalIC ic = copy.copy();
            // The previous context returned by setCurrent is dropped. It is not restored later:
            // removeCurrent clears the thread no matter what was there before.
            _icFinder.setCurrent(ic);

            //Run the task on the current thread
            try {
                this._runnable.run();
            }
            finally {
                // Merging and clearing run even if the task throws, so a failed task still
                // publishes its changes and still leaves the pool thread with no context.
                try {
                    //Merge invocation context modifications done by this thread with the main invocation context.
                    this._ic.mergeValues(copy, ic);
                }
                finally {
                    //Remove the invocation context from the thread - if the thread will be reused in a thread pool we don't want to leave potentially large objects in the threads.
                    _icFinder.removeCurrent();
                }
            }
        }

        @Override
        public String toString() {
            // Delegates so thread dumps and logs show the wrapped task, not the wrapper.
            return this._runnable.toString();
        }
    }

    /**
     * Runs the task with no context. No snapshot is taken, so nothing is merged back.
     */
    private class RunnableWithoutIC implements Runnable {
        private final Runnable _runnable;

        public RunnableWithoutIC(Runnable runnable) {
            this._runnable = runnable;
        }

        public void run() {

            //Ensure there is no current invocation context by removing it in case one was inherited from the creating thread.
            _icFinder.removeCurrent();

            //Run the task on the current thread with the current invocation context being unset
            try {
                this._runnable.run();
            }
            finally {
                //Remove any potential current context in case the thread was timed out and may be reused in a thread pool by another execution.
                _icFinder.removeCurrent();
            }
        }

        @Override
        public String toString() {
            return this._runnable.toString();
        }
    }

    /**
     * Same steps as RunnableWithIC. The result or exception of call is returned only after the
     * merge and the clearing are done.
     */
    private class CallableWithIC<T> implements Callable<T> {
        private final Callable<T> _callable;
        private final InternalIC _ic;

        public CallableWithIC(Callable<T> callable) {

            this._callable = callable;

            //Take a snapshot of the invocation context
            this._ic = (InternalIC) _icFinder.findCurrent();
        }

        public T call() throws Exception {

            /*
             Copy the snapshot of the invocation context. This ensures that the thread
             always starts with a clean copy that is unrelated to any other threads -
             the copy is also used for merging.
             */
            InternalIC copy = this._ic.copy();

            /*
             Copy the copied invocation context again and use it as the invocation context running this
             thread, this ensures that any modification to the invocation context done
             by this thread is done on an invocation context that is unrelated to both
             the original snapshot and to the snapshots used by other threads.
             */
            InternalIC ic = copy.copy();
            _icFinder.setCurrent(ic);

            //Run the task on the current thread
            try {
                return this._callable.call();
            }
            finally {
                try {
                    //Merge invocation context modifications done by this thread with the main invocation context.
                    this._ic.mergeValues(copy, ic);
                }
                finally {
                    //Remove the invocation context from the thread - if the thread will be reused in a thread pool we don't want to leave potentially large objects in the threads.
                    _icFinder.removeCurrent();
                }
            }
        }

        @Override
        public String toString() {
            return this._callable.toString();
        }
    }

    /**
     * Same steps as RunnableWithoutIC. The task's result or exception passes through unchanged.
     */
    private class CallableWithoutIC<T> implements Callable<T> {
        private final Callable<T> _callable;

        public CallableWithoutIC(Callable<T> callable) {
            this._callable = callable;
        }

        public T call() throws Exception {

            //Ensure there is no current invocation context by removing it in case one was inherited from the creating thread.
            _icFinder.removeCurrent();

            //Run the task on the current thread with the current invocation context being unset - this is to ensure that any values declared by the tasks exists only on the thread running the current task.
            try {
                return this._callable.call();
            }
            finally {
                //Remove any potential current context in case the thread was timed out and may be reused in a thread pool by another execution.
                _icFinder.removeCurrent();
            }
        }

        @Override
        public String toString() {
            return this._callable.toString();
        }
    }


    public static class Config implements com.linkedin.container.ic.api.ICFinderAware {

        private ExecutorService _executorService;
        private ICFinder _icFinder;
        private String _threadType;

        /**
         * Creates a config for use by the constructor.
         */
        public Config() {
            // Defaults to WORKER, so contexts are copied unless TIMER is set explicitly.
            this._threadType = ThreadType.WORKER.toString();
        }

        /**
         * Gets the actual executor that will executed the tasks.
         *
         * @return the actual executor that will executed the tasks
         */
        public ExecutorService getExecutorService() {
            return ConfigHelper.getRequired(this._executorService);
        }

        /**
         * Sets the actual executor that will executed the tasks.
         *
         * @param executorService the actual executor that will executed the tasks
         */
        public void setExecutorService(ExecutorService executorService) {
            this._executorService = executorService;
        }

        /**
         * Gets the finder used to get and modify the current invocation contexts.
         *
         * @return the finder used to get and modify the current invocation contexts
         */
        public ICFinder getIcFinder() {
            return ConfigHelper.getRequired(this._icFinder);
        }

        /**
         * Sets the finder used to get and modify the current invocation contexts.
         *
         * @param icFinder the finder used to get and modify the current invocation contexts
         */
        public void setIcFinder(ICFinder icFinder) {
            this._icFinder = icFinder;
        }

        /**
         * Gets the thread type that defines how to execute tasks with regards to the
         * invocation context. By default invocation contexts are copied to the executing
         * threads. For instace it may be desired to not copy the invocation context for
         * tasks submitted to a timer thread.
         *
         * @return the thread type.
         */
        public String getThreadType() {
            return ConfigHelper.getRequired(this._threadType);
        }

        /**
         * Sets the thread type that defines how to execute tasks with regards to the
         * invocation context. By default invocation contexts are copied to the executing
         * threads. For instace it may be desired to not copy the invocation context for
         * tasks submitted to a timer thread.
         *
         * @param threadType the thread type
         */
        public void setThreadType(String threadType) {
            this._threadType = threadType;
        }
    }
}
