package ch.abacus.java.search;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits a {@link CharSequence} into tokens, separated by one or more consecutive whitespace characters.<br>
 * Note: multiple, consecutive white spaces are handled as a single white space.
 * <pre>
 *   foreach (Token t : new SearchTokenizer("This is"))
 *      &hellip;
 * </pre>
 * <p>Tokens are characters separated by one or more consecutive whitespace characters.</p>
 */

public class SearchTokenizer implements Iterable<Token> {

  private final CharSequence mSequence;

  /**
   * Splits the given character sequence into tokens.
   *
   * @param chars a sequence of characters, null is treated as an empty sequence
   */
  public SearchTokenizer(@Nullable final CharSequence chars) {
    // Null yields no tokens.
    mSequence = (chars != null) ? chars : "";
  }

  @Override
  @Nonnull
  public Iterator<Token> iterator() {
    return new Iterator<Token>() {

      // start is the scan position. index numbers the tokens from 0 in the order they are found.
      int start;
      Token next;
      int index;

      /**
       * Returns {@code true} if the iteration has more elements.
       * (In other words, returns {@code true} if {@link #next()} would
       * return an element rather than null.)
       *
       * @return {@code true} if the iteration has more elements
       */
      @Override
      public boolean hasNext() {
        // The found token is cached, so repeated hasNext calls do not advance.
        if (next != null) {
          return true;
        } else {
          findNext();
          return next != null;
        }
      }

      private boolean nextNonWhiteSpace() {
        // findNext checked start < length before this, so charAt is in range. Returns false when
        // only whitespace remains.
        for (char c = mSequence.charAt(start); Character.isWhitespace(c); c = mSequence.charAt(start)) {
          start += 1;
          if (start >= mSequence.length()) {
            return false;
          }
        }
        return true;
      }

      private void nextWhiteSpace() {
        for (char c = mSequence.charAt(start); !Character.isWhitespace(c); c = mSequence.charAt(start)) {
          start += 1;
          if (start >= mSequence.length()) {
            // The last token runs to the end of the sequence.
            return;
          }
        }
      }

      private void resetNext() {
        if (next != null) {
          next = null;
        }
      }

      private void findNext() {
        resetNext();
        if (start < mSequence.length()) {
          if (nextNonWhiteSpace()) {
            int s = start;
            nextWhiteSpace();
            // start now points at the whitespace after the token, or at the end, so start - s is
            // the token length.
            next = new Token(mSequence, index++, s, start - s);
          }
        }
      }

      @Override
      public Token next() {
        // Hands out the cached token and clears it. Without a preceding hasNext this returns null
        // rather than throwing.
        try {
          return next;
        } finally {
          resetNext();
        }
      }

    };
  }
}
