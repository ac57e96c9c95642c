package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names external types to be treated as thread safe.
 */
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.CLASS)
@Documented
@RestrictedTo("ch.abacus.package-info")
public @interface ExternalThreadSafe {
    /**
     * Type names are plain strings, so renaming a named type does not update them.
     */
    String[] value();
}
