package ch.abacus.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for limiting the maximum length of a content.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentLengthLimited {
    /**
     * Maximum allowed content length
     * @return Returns the maximum allowed length of the content
     */
    int value();
}
