package ch.abacus.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark REST service method with the response http status code,
 * e.g. <code>@ResponseStatus(value = 201)</code> for HTTP Created.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseStatus {

	/**
	 * The wanted HTTP status code to be used
	 * @return The status code
	 */
	int value();

}
