/*
 * Type annotation kept in class files but not at runtime, with an optional comment and a fail flag
 * that defaults to true.
 */
package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface DerivationMustBeReviewed {
    String comment() default "";
    boolean fail() default true;
}
