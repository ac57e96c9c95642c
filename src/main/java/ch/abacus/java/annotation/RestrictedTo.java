package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({
    // ANNOTATION_TYPE lets other annotation types, such as ExternalImmutable, declare where they
    // may be used.
    ElementType.PACKAGE,
    ElementType.TYPE,
    ElementType.ANNOTATION_TYPE,
    ElementType.FIELD,
    ElementType.METHOD,
    ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface RestrictedTo {

    /**
     * Marker used by value() to state that any reviewed access is allowed.
     * @see Reviewed
     */
    String REVIEWED = "@Reviewed";

    // May list REVIEWED; defaults to one empty string.
    String[] value() default "";
    String due() default "";
    String comment() default "";
    boolean fail() default true;
}
