/*
 * Type and method annotation kept in class files but not at runtime, holding names, a due value, a
 * comment and a fail flag.
 */
package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface DerivationRestrictedTo {
    // Defaults to a one-element array holding the empty string.
    String[] value() default "";
    String due() default "";
    String comment() default "";
    boolean fail() default true;
}
