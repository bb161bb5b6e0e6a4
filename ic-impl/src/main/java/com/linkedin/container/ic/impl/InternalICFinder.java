package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICFinder;
import com.linkedin.container.ic.api.InvocationContext;

/**
 * Extends the {@link ICFinder} interface for interal configuration of invocation
 * context finders used for management of the invocation context associated with
 * a container handled thread.
 */
public interface InternalICFinder extends ICFinder {

    /**
     * Sets the specified invocation context as the current invocation context and
     * returns the replaced invocation context, if any.
     *
     * @param invocationContext The invocation context that should be associated with the thread.
     * @return The replaced invocation context.
     */
    public InvocationContext setCurrent(InvocationContext invocationContext);

    /**
     * Checks if a {@link InvocationContext} is available for the current thread.
     *
     * @return true if an {@link InvocationContext} can be obtained via {@link #findCurrent()},
     *         otherwise false.
     */
    public boolean hasCurrent();
}
