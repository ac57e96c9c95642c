/*
 * Annotation for packages, types, methods and constructors, kept in class files only, with
 * excludes (empty by default) and a fail flag that defaults to true.
 */
package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PACKAGE, ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface Enclosed {
    String[] excludes() default {};
    boolean fail() default true;
}
