/*
 * Supplies template lines one at a time, returning null at end of input.
 */
package ch.abacus.java.tagrep;

import java.io.IOException;

public interface LineConsumer {
    String readLine() throws IOException;
}
