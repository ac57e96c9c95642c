/*
 * Package annotation kept in class files that holds an array of ExternalRestriction entries, so
 * several can sit on one package.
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
public @interface ExternalRestrictions {
    ExternalRestriction[] value();
}
