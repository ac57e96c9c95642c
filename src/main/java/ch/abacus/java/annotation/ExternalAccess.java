package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.meta.TypeQualifier;

/**
 * Marks access methods, types and/or packages as external accessible.
 */
@Target({ElementType.PACKAGE, ElementType.TYPE, ElementType.METHOD})
@Documented
@TypeQualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface ExternalAccess {
}
