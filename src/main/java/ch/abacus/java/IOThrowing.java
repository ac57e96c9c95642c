/*
 * Runnable-like callback whose body may throw IOException.
 */
package ch.abacus.java;

import java.io.IOException;

@FunctionalInterface
public interface IOThrowing {

    void run() throws IOException;
}
