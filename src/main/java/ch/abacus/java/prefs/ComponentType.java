/*
 * Marks a field with a class that reflection can read at runtime.
 */
package ch.abacus.java.prefs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

/**
 * Component class of the annotated field.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentType {
	/**
	 * Java never allows null annotation values, so this only documents the rule.
	 */
	@Nonnull
	Class value();
}
