/*
 * Holds T entries, each naming a type and setting immutability, thread-safety, derivation and
 * mutable-bounds values.
 */
package ch.abacus.java.annotation;

public @interface ExternalTypeInfo {
    T[] value();

    public @interface T {
        String value();
        boolean immutable() default false;
        boolean threadSafe() default false;
        boolean derivationPossible() default true;
        String[] mutableBounds() default {};
    }
}
