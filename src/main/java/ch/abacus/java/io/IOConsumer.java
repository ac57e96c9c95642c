package ch.abacus.java.io;

import ch.abacus.java.ThrowingConsumer;

import java.io.IOException;

/**
 * A consumer whose accept may throw an {@link IOException}.
 *
 * @see java.util.function.Consumer
 */
@FunctionalInterface
public interface IOConsumer<T> extends ThrowingConsumer<T, IOException> {
}
