/*
 * Method annotation kept at runtime that supplies two status names: "NotFound" for bad arguments
 * and "OK" for empty results by default.
 */
package ch.abacus.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AbaRSProperties {
    String badArgumentStatus() default "NotFound";
    String emptyResultStatus() default "OK";
}
