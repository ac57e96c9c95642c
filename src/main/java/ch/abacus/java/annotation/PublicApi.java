package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.meta.TypeQualifier;

/**
 * Indicates which packages, classes and methods belong to the public API of this
 * library and can be used by clients. Everything else should be considered as private even if they
 * have public access.
 */
@Deprecated
@Target({ElementType.PACKAGE, ElementType.TYPE, ElementType.METHOD})
@Documented
@TypeQualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApi {}
