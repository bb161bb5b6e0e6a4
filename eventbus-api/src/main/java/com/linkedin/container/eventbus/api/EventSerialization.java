/*
 * Type annotation retained at runtime that gives the namespace and documentation for a serialized
 * event type. The namespace defaults to DEFAULT_NAMESPACE.
 */
package com.linkedin.container.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
public @interface EventSerialization {
    public static final String DEFAULT_NAMESPACE = "com.linkedin.events.monitoring";
    public static final String NULL_DEFAULT_VALUE = "NULL_DEFAULT_VALUE";

    String namespace() default DEFAULT_NAMESPACE;
    String documentation() default NULL_DEFAULT_VALUE;
}
