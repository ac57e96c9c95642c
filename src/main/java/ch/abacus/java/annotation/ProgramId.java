package ch.abacus.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods or classes to set the program id either via program nr, from a request
 * header or request parameter.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ProgramId {

	/**
	 * @return Identifier for the abacus application
	 */
	String application() default "*";

	/**
	 * @return Program id of the method or class (-1 = undefined)
	 */
	int programNr() default -1;

	/**
	 * @return Name of an HTTP header parameter used as program nr
	 */
	String fromHeader() default "";

	/**
	 * @return True if the default header shall be used as program nr
	 */
	boolean fromDefaultHeader() default false;

	/**
	 * @return Name of an HTTP request parameter used as program nr
	 */
	String fromParam() default "";

	/**
	 * @return True if the default request parameter shall be used as program nr
	 */
	boolean fromDefaultParam() default false;

	/**
	 * Description to be shown in UIs of tools.
	 */
	String description() default "";

}
