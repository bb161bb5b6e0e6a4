/*
 * Method annotation retained at runtime, so reflection can read its per-field serialization
 * settings.
 */
package com.linkedin.container.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface EventFieldSerialization {

    /**
     * Java does not allow null as an annotation default, so string elements default to this
     * constant, and a reader can compare against it to detect an omitted value.
     */
    public static final String NULL_DEFAULT_VALUE = "NULL_DEFAULT_VALUE";

    String name() default NULL_DEFAULT_VALUE;
    String documentation() default NULL_DEFAULT_VALUE;
    boolean useToString() default false;
    Class valueType() default Void.class;
    boolean required() default true;
    String defaultValue() default NULL_DEFAULT_VALUE;
    boolean isTransient() default false;

    int fixedSize() default -1;

}
