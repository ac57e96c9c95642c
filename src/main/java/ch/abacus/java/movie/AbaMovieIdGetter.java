/*
 * Supplies a non-null movie id; being a functional interface, it can be given as a lambda.
 */
package ch.abacus.java.movie;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface AbaMovieIdGetter {
  @Nonnull
  String getMovieId();
}
