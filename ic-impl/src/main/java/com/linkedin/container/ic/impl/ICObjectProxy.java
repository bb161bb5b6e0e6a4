package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.ICFinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

import org.xeril.util.config.ConfigHelper;
import org.xeril.util.reflect.AbstractInvocationHandler;

/**
 * Utility class for creating IC aware proxies.
 */
public class ICObjectProxy {

    /**
     * Creates a proxy for the specified object using the given
     * {@code config}.
     *
     * @param config The configuration.
     * @param <T>    The type of the proxy class.
     * @return The proxy object.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T createProxy(Config config) {
        return (T) createProxy(config.getProxiedObject(), config.getInterfaces(), config.getIcFinder());
    }

    /**
     * Creates a proxy for the specified object. If no finder is given the
     * object itself is returned.
     *
     * @param proxiedObject The object that should be proxied.
     * @param interfaces    The interfaces that the proxied object should implement.
     * @param icFinder      The invocation context finder in context of which
     *                      the method should be invoked.
     * @param <T>           The type of the proxy class.
     * @return The proxy object.
     * @see java.lang.reflect.InvocationHandler
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T createProxy(T proxiedObject, Collection<Class<?>> interfaces,
                                    ICFinder icFinder) {
        // A null finder turns proxying off, and the same object is returned unchanged. This is
        // possible from Config, whose finder getter, unlike the others, does not require a value.
        if (icFinder == null) {
            return proxiedObject;
        }

        ICProxy icProxy = new ICProxy(proxiedObject, icFinder);

        // Uses the class loader of the proxied object, so the listed interfaces must be visible
        // from it. The proxy exposes only those interfaces, not the object's concrete class.
        return (T) Proxy.newProxyInstance(proxiedObject.getClass().getClassLoader(),
                interfaces.toArray(new Class[interfaces.size()]), icProxy);
    }

    /**
     * Dynamic proxy implementation that removes the current invocation context before
     * and after the method invocation.
     */
    private static class ICProxy extends AbstractInvocationHandler {
        private final ICFinder _icFinder;

        private ICProxy(Object proxiedObject, ICFinder icFinder) {
            super(proxiedObject);
            this._icFinder = icFinder;
        }

        /**
         * The context is cleared before the call and again after it, even when the method throws.
         */
        protected Object doInvoke(Object proxy, Method method, Object... args) throws Throwable {
            try {
                //Ensure there is no current invocation context by removing it in case one was grabbed from another thread.
                this._icFinder.removeCurrent();

                //Invoke the method on the proxied object
                return method.invoke(getProxiedObject(), args);
            } catch (InvocationTargetException exc) {
                // Unwraps the reflection wrapper so that callers see the method's own exception,
                // just as they would in a direct call.
                throw exc.getTargetException();
            } finally {
                //Remove current context in case the thread was registered in a thread pool for use by another thread.
                this._icFinder.removeCurrent();
            }
        }
    }


    /**
     * A configuration class for an ICObjectProxy.
     */
    public static class Config implements com.linkedin.container.ic.api.ICFinderAware {
        private Object _proxiedObject;
        private ICFinder _icFinder;
        private Collection<Class<?>> _interfaces;

        public Object getProxiedObject() {
            return ConfigHelper.getRequired(_proxiedObject);
        }

        /**
         * Specifies the object that shall be proxied.
         *
         * @param proxiedObject The object that shall be proxied.
         */
        public void setProxiedObject(Object proxiedObject) {
            _proxiedObject = proxiedObject;
        }

        public Collection<Class<?>> getInterfaces() {
            return ConfigHelper.getRequired(_interfaces);
        }

        /**
         * Specifies the interfaces of the object that shall be proxied.
         *
         * @param interfaces The interfaces of the object that shall be proxied.
         */
        public void setInterfaces(Collection<Class<?>> interfaces) {
            _interfaces = interfaces;
        }

        /**
         * Not required, unlike the other getters, so a missing finder turns the proxy off instead
         * of failing.
         */
        public ICFinder getIcFinder() {
            return _icFinder;
        }

        /**
         * Specifies the IC-finder which shall be used to set-up/tear-down
         * the invocation context.
         *
         * @param icFinder The IC-finder which shall be used to set-up/tear-down
         *                 the invocation context.
         */
        public void setIcFinder(ICFinder icFinder) {
            _icFinder = icFinder;
        }
    }
}
