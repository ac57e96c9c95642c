/*
 * Type qualifier for parameters, fields and methods stating that a value is not empty; the nested
 * Checker turns a constant value into a When verdict. It tests in order for null, Emptyable,
 * character sequences, arrays, collections and other iterables, giving NEVER when empty, ALWAYS
 * when not, and MAYBE for any other type.
 */
package ch.abacus.java.annotation;

import ch.abacus.java.Emptyable;
import ch.abacus.java.StringUtil;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifier;
import javax.annotation.meta.TypeQualifierValidator;
import javax.annotation.meta.When;

@Documented
@TypeQualifier
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface NonEmpty {
    When when() default When.ALWAYS;

    class Checker implements TypeQualifierValidator<NonEmpty> {
        @Override
        @Nonnull
        public When forConstantValue(@Nonnull NonEmpty annotation, Object value) {
            if (value == null) {
                return When.NEVER;
            } else if (value instanceof Emptyable) {
                return ((Emptyable) value).isEmpty() ? When.NEVER : When.ALWAYS;
            }
            Class<?> cls = value.getClass();
            if (cls == String.class || value instanceof CharSequence) {
                return StringUtil.isEmpty((CharSequence) value) ? When.NEVER : When.ALWAYS;
            } else if (cls.isArray()) {
                // An array of length 0 gives NEVER; an array of length 3 gives ALWAYS.
                return Array.getLength(value) < 1 ? When.NEVER : When.ALWAYS;
            } else if (value instanceof Collection<?>) {
                return ((Collection<?>) value).size() < 1 ? When.NEVER : When.ALWAYS;
            } else if (value instanceof Iterable<?>) {
                // Only one iterator is taken and hasNext is called once, so no element is read.
                Iterator<?> it = ((Iterable<?>) value).iterator();
                return !it.hasNext() ? When.NEVER : When.ALWAYS;
            }
            // Values of other types, such as a number, cannot be judged here and yield MAYBE.
            return When.MAYBE;
        }
    }
}
