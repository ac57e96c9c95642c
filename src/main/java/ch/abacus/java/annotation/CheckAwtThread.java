package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which flags an element to be run in the current AWT Thread (EDT).
 */
@Target({
    // CLASS retention keeps this in class files for bytecode tools, but reflection cannot read it
    // at runtime.
    ElementType.PACKAGE,
    ElementType.TYPE,
    ElementType.FIELD,
    ElementType.METHOD,
    ElementType.CONSTRUCTOR
})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface CheckAwtThread {
}
