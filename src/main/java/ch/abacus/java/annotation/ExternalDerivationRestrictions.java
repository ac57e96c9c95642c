/*
 * Package annotation kept in class files that groups several ExternalDerivationRestriction entries
 * in one array; @RestrictedTo limits its use to package-info.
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
@RestrictedTo("ch.abacus.package-info")
public @interface ExternalDerivationRestrictions {
    ExternalDerivationRestriction[] value();
}
