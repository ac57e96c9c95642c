/*
 * Package annotation kept in class files, with a required value, optional excludes and a fail
 * flag; its @RestrictedTo allows package-info and ExternalDerivationRestrictions, which holds an
 * array of it.
 */
package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.CLASS)
@Documented
@RestrictedTo({"ch.abacus.package-info", "ch.abacus.java.annotation.ExternalDerivationRestrictions"})
public @interface ExternalDerivationRestriction {
    String value();
    String[] excludes() default {};
    boolean fail() default true;
}
