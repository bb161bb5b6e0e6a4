package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICFinder;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * This Bean Post Processor sets the used {@link ICFinder ICFinder} on all beans of type
 * {@link com.linkedin.container.ic.api.ICFinderAware com.linkedin.container.ic.api.ICFinderAware} that has been
 * defined by the Spring container.
 */
public class ICFinderAwareBeanPostProcessor implements BeanPostProcessor {
    private final ICFinder _icFinder;

    /**
     * Reads the finder from the config once, at construction; a later call to Config.setIcFinder
     * does not reach this processor.
     */
    public ICFinderAwareBeanPostProcessor(Config config) {
        this(config.getIcFinder());
    }

    /**
     * Creates a new processor that sets the specified invocation context finder on
     * {@link com.linkedin.container.ic.api.ICFinderAware com.linkedin.container.ic.api.ICFinderAware} beans before
     * they are initialized by Spring.
     *
     * @param icFinder the invocation context finder to set on the beans
     */
    public ICFinderAwareBeanPostProcessor(ICFinder icFinder) {
        _icFinder = icFinder;
    }

    /**
     * Runs before Spring's init callbacks, so a bean can already use its finder inside its own
     * initialization method.
     */
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof com.linkedin.container.ic.api.ICFinderAware) {
            com.linkedin.container.ic.api.ICFinderAware icFinderAware = (com.linkedin.container.ic.api.ICFinderAware) bean;
            // Every matching bean gets this same finder instance, which may be null if none was
            // configured.
            icFinderAware.setIcFinder(_icFinder);
        }
        // The bean itself is returned, not a wrapper, so the bean's type and identity stay
        // unchanged.
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    public static class Config {

        private ICFinder _icFinder;

        /**
         * Gets the invocation context finder to set on the beans that implement
         * {@link com.linkedin.container.ic.api.ICFinderAware com.linkedin.container.ic.api.ICFinderAware}.
         *
         * @return the invocation context finder to set on the beans
         */
        public ICFinder getIcFinder() {
            return _icFinder;
        }

        /**
         * Sets the invocation context finder to set on the beans that implement
         * {@link com.linkedin.container.ic.api.ICFinderAware com.linkedin.container.ic.api.ICFinderAware}.
         *
         * @param icFinder the invocation context finder to set on the beans
         */
        public void setIcFinder(ICFinder icFinder) {
            this._icFinder = icFinder;
        }
    }
}
