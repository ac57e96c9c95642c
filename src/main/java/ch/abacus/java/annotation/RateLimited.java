package ch.abacus.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Annotation for methods, classes to limit the number of calls per time unit.
 * E.g. max. two calls per minute: <code>@RateLimited(2)</code>
 * <br>
 * E.g. max. 200 calls per second: <code>@RateLimited(value = 200, timeUnit = TimeUnit.SECONDS)</code>
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RateLimited {

	/**
	 * How many calls per TimeUnit
	 * @return The number of allowed calls
	 */
	int value();

	/**
	 * TimeUnit for the <tt>value()</tt>
	 * @return The time unit
	 */
	TimeUnit timeUnit() default TimeUnit.MINUTES;

}
