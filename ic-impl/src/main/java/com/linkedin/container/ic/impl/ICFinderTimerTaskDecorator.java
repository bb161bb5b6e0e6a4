package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICFinder;

import java.util.TimerTask;

import org.xeril.util.config.ConfigHelper;

/**
 * A decorator that manages the used invocation context of a timer task - the invocation context declared in the
 * scheduling thread should not be used by the actual task invocation.
 */
public class ICFinderTimerTaskDecorator extends TimerTask {

    /**
     * Only run is forwarded. cancel and scheduledExecutionTime act on this decorator, not on the
     * wrapped task.
     */
    private final TimerTask _timerTask;
    private final ICFinder _icFinder;

    /**
     * Rather use our DI-methods
     *
     * @param config Configuration
     */
    public ICFinderTimerTaskDecorator(Config config) {
        // Both the task and the finder are required, and the config getters enforce this.
        this(config.getTimerTask(), config.getIcFinder());
    }

    /**
     * Decorates the specified timer task with another timer task that removes the current invocation
     * context before and after the task runs. This ensures that the invocation context of the timer task
     * is not affected by the invocation context of the scheduling thread.
     *
     * @param timerTask the timer task to decorate
     * @param icFinder  the finder used to remove the current invocation context
     */
    public ICFinderTimerTaskDecorator(TimerTask timerTask, ICFinder icFinder) {
        this._timerTask = timerTask;
        this._icFinder = icFinder;
    }

    @Override
    public void run() {

        // Clears the context before and after the task, and the finally block means the context is
        // cleared even if the task throws.
        try {
            //Ensure there is no current invocation context by removing it in case one was grabbed from another thread.
            this._icFinder.removeCurrent();

            //Run the taks on the current thread ensuring there is no unintended sharing of the timer threads invocation context and the invocation context of the creating thread.
            this._timerTask.run();
        }
        finally {
            //Remove current context in case the thread was registered in a thread pool for use by another thread.
            this._icFinder.removeCurrent();
        }
    }


    /**
     * Finder injection is possible through ICFinderAware.
     */
    public static class Config implements com.linkedin.container.ic.api.ICFinderAware {
        private TimerTask _timerTask;
        private ICFinder _icFinder;


        /**
         * Gets the timer task to decorate.
         *
         * @return the decorated timer task
         */
        public TimerTask getTimerTask() {
            return ConfigHelper.getRequired(this._timerTask);
        }

        /**
         * Sets the actual timer task to decorate.
         *
         * @param timerTask the timer task to decorate
         */
        public void setTimerTask(TimerTask timerTask) {
            this._timerTask = timerTask;
        }

        /**
         * Gets the invocation context finder that is used to get and manage the
         * invocation context registered to the thread.
         *
         * @return the invocation context finder
         */
        public ICFinder getIcFinder() {
            return ConfigHelper.getRequired(this._icFinder);
        }

        /**
         * Sets the invocation context finder that is used to get and manage the
         * invocation context registered to the thread.
         *
         * @param icFinder the invocation context finder
         */
        public void setIcFinder(ICFinder icFinder) {
            this._icFinder = icFinder;
        }
    }
}
