/*
 * Package annotation kept in class files whose required value lists names; its own @RestrictedTo
 * allows it only on the four package-info names listed.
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
@RestrictedTo({"ch.abacus.package-info", "de.tu_darmstadt.informatik.rbg.package-info", "org.json.package-info", "org.tanukisoftware.wrapper.package-info"})
public @interface ToBeReviewed {
    String[] value();
}
