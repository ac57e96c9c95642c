/*
 * Declares a factory interface whose single method create yields an object, plus asCreator, which
 * wraps an existing Supplier.
 */
package ch.abacus.java;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Creates (or fetches) an object on demand, e.g. the value of a lazy reference of ObjectUtil,
 * which calls {@link #create()} only when the value is first needed.
 *
 * @param <T> the type of the created objects
 */
@FunctionalInterface
public interface Creator<T> {
    /**
     * @return the newly created object
     */
    T create();

    /**
     * Adapts a {@link Supplier} (e.g. a method reference already typed as one) to a Creator.
     *
     * @param supplier the supplier whose get is called by create
     * @return a Creator delegating to the supplier
     */
    @Nonnull
    static <T> Creator<T> asCreator(@Nonnull Supplier<T> supplier) {
        // The returned Creator calls supplier.get once per create, so it creates exactly as often
        // as the supplier does.
        return supplier::get;
    }
}
