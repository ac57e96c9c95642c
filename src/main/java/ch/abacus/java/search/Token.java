/*
 * Marks one word of a text by its offset and length in the shared source sequence, and by its
 * position among that text's words. Matching scores the raw, umlaut-normalized and
 * duplicate-letter-collapsed forms and keeps the highest.
 */
package ch.abacus.java.search;

import ch.abacus.java.IntMap;
import ch.abacus.java.StringUtil;

public class Token {
  private final CharSequence mSequence;
  private final int mIndex;
  private final int mStart;
  private final int mCount;
  /**
   * Caches filled on first use; the collapsed form is built from the umlaut-normalized one.
   */
  private transient String mUmlautNormalized;
  private transient String mDupNormalized;

  Token(final CharSequence sequence, final int index, final int start, final int count) {
    mSequence = sequence;
    mIndex = index;
    mStart = start;
    mCount = count;
  }

  public int getStart() {
    return mStart;
  }

  public int getCount() {
    return mCount;
  }

  public int getIndex() {
    return mIndex;
  }

  @Override
  public String toString() {
    return mSequence.subSequence(mStart, mStart + mCount).toString();
  }

  public CharSequence getSequence() {
    return mSequence;
  }

  public String toStringUmlautNormalized() {
    if (mUmlautNormalized == null) {
      mUmlautNormalized = StringUtil.normalizeUmlautsForSearch(toString());
    }
    return mUmlautNormalized;
  }

  public String toStringDupNormalized() {
    if (mDupNormalized == null) {
      mDupNormalized = Search.normalizeDuplicateChars(toStringUmlautNormalized());
    }
    return mDupNormalized;
  }


  public int match(String other) {
    // The other string goes in as the first argument, so the prefix and suffix checks ask whether
    // this token's text starts or ends with it.
    int m1 = Search.match(other, toString());
    String noUmlauts = StringUtil.normalizeUmlautsForSearch(other);
    // Averaging with 90 or 80 caps these scores: a raw best of 100 becomes 95 here and 90 below,
    // so exact raw matches rank first.
    int m2 = avgIfMatched(Search.match(noUmlauts, toStringUmlautNormalized()), 90);
    int m3 = avgIfMatched(Search.match(Search.normalizeDuplicateChars(noUmlauts), toStringDupNormalized()), 80);
    return Math.max(m1, Math.max(m2, m3));
  }

  public int match(final Token other) {
    int m1 = Search.match(other.toString(), toString());
    int m2 = avgIfMatched(Search.match(other.toStringUmlautNormalized(), toStringUmlautNormalized()), 90);
    int m3 = avgIfMatched(Search.match(other.toStringDupNormalized(), toStringDupNormalized()), 80);
    return Math.max(m1, Math.max(m2, m3));
  }

  /** A normalized score averaged with its cap; no match stays 0. */
  private static int avgIfMatched(int m, int cap) {
    return m > 0 ? Search.avg(m, cap) : 0;
  }

  public boolean isNextToAnyOf(IntMap<Token> tokens) {
    if (tokens == null) {
      return false;
    }
    for (Token token : tokens) {
      if (isNextTo(token)) {
        return true;
      }
    }
    return false;
  }

  public boolean isNextTo(Token token) {
    if (token == null) {
      return false;
    }
    // Reference comparison, so only tokens from the same sequence object can be neighbours; a
    // token at index 2 checked against index 1 gives true.
    if (token.mSequence != this.mSequence) {
      return false;
    }
    return (this.mIndex == (token.mIndex + 1));
  }

}
