package ru.pelraro.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that sends an analytics event, naming the event and its parameters. The event
 * itself is sent by the code in the method, through AnalyticsLogger.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Analytics {

    enum Type {
        ACTION, VIEW, ERROR, RESULT, EVENT
    }

    String name() default "";

    Type type() default Type.EVENT;

    Param[] params() default {};

    /**
     * Name of a method that gives the event name, for events named at run time.
     */
    String nameGetter() default "";

    /**
     * One parameter of the event: a fixed value, a getter's result or the marked argument, the
     * latter optionally passed through an evaluator class (named by its full name).
     */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
    @interface Param {
        String name();

        String value() default "";

        String getter() default "";

        String evaluatorClass() default "";
    }

    /**
     * Marks the argument that carries the event name.
     */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.PARAMETER)
    @interface Name {
    }
}
