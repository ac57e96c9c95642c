/*
 * Single-argument callback; asAcceptable wraps it as an Acceptable that returns true after each
 * handled value.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;

public interface Handler<T> {
    void handle(T param);

    @Nonnull
    default Acceptable<T> asAcceptable() {
        return t -> {
            handle(t);
            return true;
        };
    }
}
