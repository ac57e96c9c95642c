/*
 * Runtime annotation for methods and fields that describes a command-line option by name, aliases,
 * prefixes, position, case handling and flags.
 */
package ch.abacus.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CommandLineOption {
    String value() default "";
    // Like prefixes, this defaults to a one-element array holding an empty string rather than to
    // an empty array.
    String[] aliases() default {""};
    String prefix() default "";
    String[] prefixes() default {""};
    // Both index and order default to -1 when not set.
    int index() default -1;
    boolean ignoreCase() default false;
    boolean stopProcessing() default false;
    int order() default -1;
    boolean mandatory() default false;
}
