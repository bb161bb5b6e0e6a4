package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICFinder;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.xeril.util.config.ConfigHelper;

/**
 * A decorator of a {@link DynamicMBean dynamic mbean} that removes the current
 * {@link com.linkedin.container.ic.api.InvocationContext invocation context} of the thread before and after
 * any operation is invoked on the decorated mbean.
 */
public class ICFinderMBeanDecorator implements DynamicMBean {

    /**
     * Only invoke is wrapped. Attribute reads and writes run with whatever context the calling
     * thread already has.
     */
    private final DynamicMBean _decoratedMBean;
    private final ICFinder _icFinder;

    /**
     * Rather use our DI-methods
     *
     * @param config Configuration
     */
    public ICFinderMBeanDecorator(Config config) {
        // Both the mbean and the finder are required, and the config getters enforce this through
        // ConfigHelper.getRequired.
        this(config.getMbean(), config.getIcFinder());
    }

    /**
     * Creates a decorator that manages the invocation context of the specified DynamicMBean.
     * Operations invoked on the decorated mbean use the specified finder to remove the
     * current invocation context.
     *
     * @param decoratedMBean The decorated MBean.
     * @param icFinder       The finder to use to manage the current invocation context.
     */
    public ICFinderMBeanDecorator(DynamicMBean decoratedMBean, ICFinder icFinder) {
        this._decoratedMBean = decoratedMBean;
        this._icFinder = icFinder;
    }

    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        return this._decoratedMBean.getAttribute(attributeName);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        this._decoratedMBean.setAttribute(attribute);
    }

    public AttributeList getAttributes(String[] attributeNames) {
        return this._decoratedMBean.getAttributes(attributeNames);
    }

    public AttributeList setAttributes(AttributeList attributeList) {
        return this._decoratedMBean.setAttributes(attributeList);
    }

    /**
     * Every operation runs with no context, and the thread is left with none, even when the
     * operation throws.
     */
    public Object invoke(String operation, Object[] args, String[] argTypes) throws MBeanException, ReflectionException {

        try {
            //Ensure there is no current invocation context by removing it in case one was grabbed from another thread.
            this._icFinder.removeCurrent();

            //Invoke the operation on the decorated mbean
            return this._decoratedMBean.invoke(operation, args, argTypes);
        }
        finally {
            //Remove current context in case the thread was registered in a thread pool for use by another thread.
            this._icFinder.removeCurrent();
        }
    }

    public MBeanInfo getMBeanInfo() {
        return this._decoratedMBean.getMBeanInfo();
    }

    /**
     * Finder injection is possible through ICFinderAware, for example by
     * ICFinderAwareBeanPostProcessor.
     */
    public static class Config implements com.linkedin.container.ic.api.ICFinderAware {
        private DynamicMBean _mbean;
        private ICFinder _icFinder;


        /**
         * Gets the decorated DynamicMBean.
         *
         * @return the decorated mbean
         */
        public DynamicMBean getMbean() {
            return ConfigHelper.getRequired(this._mbean);
        }

        /**
         * Sets the mbean to decorate.
         *
         * @param mbean the decorated mbean
         */
        public void setMbean(DynamicMBean mbean) {
            this._mbean = mbean;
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
