/*
 * Interface whose implementations return a non-null iterable of classes through classes().
 */
package ch.abacus.java.spi;

import javax.annotation.Nonnull;

public interface ClassProvider {
    @Nonnull
    public Iterable<Class> classes();
}
