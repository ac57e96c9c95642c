/*
 * Has no @Target or @Retention, so the language defaults apply; value holds E entries.
 */
package ch.abacus.java.annotation;

public @interface DerivationMustBeStateless {
    E[] value();

    @interface E {
        String value();
        String[] excludes() default {};
        boolean fail() default true;
    }
}
