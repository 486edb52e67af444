package com.calvovik.android.data.network.retrofit.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks interface methods with the type used for the error response body.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ErrorType {
    // Methods that omit a value get Error.class as their error body type.
    Class value() default Error.class;
}
