package ch.abacus.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods, classes or packages that get the current mandant automatically.
 */
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoMandant {
    // Defaults to a single entry, Enabled, not an empty array, so a bare @AutoMandant still
    // carries one value.
    String[] value() default {"Enabled"};

    /**
     * Defines whether the mandant is optional and <b>may</b> be null if it is not available.
     */
    boolean optional() default false;

    /**
     * Defines whether the request will be checked if the current user has access to the mandant.
     */
    boolean accessCheck() default true;
}
