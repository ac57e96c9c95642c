/*
 * Has no @Target or @Retention, so the language defaults apply; value lists names.
 */
package ch.abacus.java.annotation;

public @interface ExternalImmutableFactory {
    String[] value();
}
