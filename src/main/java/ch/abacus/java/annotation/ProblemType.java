/*
 * Runtime type annotation that requires a title and a type string, with a status integer that
 * defaults to 0 when omitted.
 */
package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ProblemType {
    String title();
    String type();
    int status() default 0;
}
