/*
 * Runtime annotation for methods, types and packages that carries an application name (default
 * "lohn") and a list of program numbers (empty by default).
 */
package ch.abacus.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AbaSalaryOnlyAccess {
    enum AccessForbiddenType {
        NONE,
        ABASALARY_SWISS21,
        ABASALARY_TRUSTEE
    }

    String application() default "lohn";
    int[] programNumbers() default {};
    // Defaults to NONE, which is one of the three constants of AccessForbiddenType.
    AccessForbiddenType accessForbidenForType() default AccessForbiddenType.NONE;
}
