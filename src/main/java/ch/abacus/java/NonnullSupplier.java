package ch.abacus.java;

import javax.annotation.Nonnull;

/**
 * Like {@link java.util.function.Supplier}, but get never returns null.
 *
 * @param <T> the type of the supplied values
 */
@FunctionalInterface
public interface NonnullSupplier<T> {
    /**
     * @return the supplied value, never null
     */
    @Nonnull
    T get();
}
