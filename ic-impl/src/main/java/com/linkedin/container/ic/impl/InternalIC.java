package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.InvocationContext;

import java.util.Map;

/**
 * Interface for internal usage and modification of an {@link InvocationContext invocation context}.
 */
public interface InternalIC extends InvocationContext {

    /**
     * Initializes the value of the specified key.
     *
     * @param key   the key
     * @param value the value
     */
    public void initValue(String key, String value);

    /**
     * Gets the outgoing request data.
     *
     * @return outgoing requests
     */
    public Map<String, String> getValues();

    /**
     * Gets the outgoing request data for one way requests.
     *
     * @return outgoing one way requests
     */
    public Map<String, String> getOneWayValues();

    /**
     * Gets the outgoing "set" requests.
     *
     * @return set requests.
     */
    public Map<String, ICValue> getSetValues();

    /**
     * Creates a copy of the invocation context.
     *
     * @return the copy
     */
    public InternalIC copy();

    /**
     * Gets the time this IC was instantiated
     *
     * @return the timestamp
     */
    public long getCreationTime();

    /**
     * Merges the values defined in the specified invocation contexts to this one.
     * The original {@code original} invocation context is the snapshot of this invocation
     * context when the current invocation context branched off as an independent invocation context
     * for asynchronous processing. {@code current} is the current snaphost of the invocation
     * context that have been modified during asynchronous processing and that should now be
     * merged to the invocation context.
     *
     * @param original The original snapshot of this invocation context.
     * @param current  The current snapshot of the invocation context that should be merged to this one
     */
    public void mergeValues(InternalIC original, InternalIC current);

    /**
     * Invocation context value.
     */
    public static class ICValue {
        private final String _value;

        public ICValue(String value) {
            _value = value;
        }

        /**
         * Gets the ic value.
         *
         * @return the ic value
         */
        public String getValue() {
            return _value;
        }
    }


}
