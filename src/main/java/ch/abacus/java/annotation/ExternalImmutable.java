package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RestrictedTo names ch.abacus.package-info as the only permitted place for this package
 * annotation.
 */
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.CLASS)
@Documented
@RestrictedTo("ch.abacus.package-info")
public @interface ExternalImmutable {
    /**
     * Names of external types to be treated as immutable.
     */
    String[] value();
}
