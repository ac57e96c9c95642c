package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for elements to be used from external modules through reflection.
 */
@Target({
    ElementType.TYPE,
    ElementType.FIELD,
    ElementType.METHOD
})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface OpenAccessByReflection {
    // Defaults to one empty string, not an empty array, when no value is given.
    String[] value() default "";
}
