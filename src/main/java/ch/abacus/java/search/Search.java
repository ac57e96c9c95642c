package ch.abacus.java.search;

import ch.abacus.java.IntMap;
import ch.abacus.java.Mutable;
import ch.abacus.java.MutableInt;
import ch.abacus.java.StringUtil;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Very simple, but fast search implementation for simple pattern or multiple pattern.<br>
 * See {@link #match(CharSequence)} for more details.
 */
public class Search {

  /**
   * Keyed by each token's 0-based position in the searched text.
   */
  private final IntMap<Token> mTokenMap;

  public Search(CharSequence text) {
    SearchTokenizer st = new SearchTokenizer(text);
    mTokenMap = new IntMap<>();
    st.forEach(t -> mTokenMap.put(t.getIndex(), t));
  }

  /**
   * One per pattern token. The found map is keyed by match weight, and the first text token to
   * reach a weight keeps it.
   */
  static class Matched {
    Token token;
    IntMap<Token> found;
    int weight;

    public Matched(@Nonnull final Token token, @Nonnull final IntMap<Token> found) {
      this.token = token;
      this.found = found;
    }

    @Override
    public String toString() {
      return token + " [" + found.size() + " -> " + weight + "]";
    }
  }

  /**
   * True only when token directly follows last in the text. A null on either side gives false.
   */
  private boolean isNext(Token token, Token last) {
    return token != null && last != null && token.getIndex() == last.getIndex() + 1;
  }

  /**
   * Matches a set of search pattern (see {@link SearchTokenizer#SearchTokenizer(CharSequence)}) for string based search.
   *
   * @param searchPattern a list of word delimited by white spaces
   * @return match weight from 0 to 100
   */
  public int match(CharSequence searchPattern) {
    ArrayList<Matched> foundMaps = getMatched(searchPattern);
    Mutable<Matched> last = new Mutable<>();
    MutableInt orderMatchCount = new MutableInt();
    MutableInt count = new MutableInt();
    MutableInt sum = new MutableInt();
    foundMaps.forEach(p -> {
          if (last.isNull()) {
            // The first pattern token takes the last key of its found map, or 0 when nothing
            // matched.
            p.weight = p.found.lastKey(0);
          } else {
            /* not the first one */
            if (!p.found.isEmpty()) {
              // Consecutive pattern tokens that also sit next to each other in the text score the
              // full 100.
              if (isNext(p.found.getLast(), last.get().found.getLast())) {
                orderMatchCount.increment();
                p.weight = 100;
              } else {
                // Otherwise averages the best key with an order bonus of 50 plus 50 times the
                // share of earlier in-order hits. For example, 1 of 2 gives 75. count is at least
                // 1 here.
                p.weight = avg(p.found.getKeyByIndex(p.found.size() - 1), (orderMatchCount.get() * 50 / count.get()) + 50);
              }
            } else {
              p.weight = 0;
            }
          }
          sum.increment(p.weight);
          last.set(p);
          count.increment();
        }
    );
    // An empty or all-whitespace pattern gives no entries and matches nothing.
    if (foundMaps.isEmpty()) {
      return 0;
    }
    MutableInt result = new MutableInt(sum.get() / foundMaps.size());
    // The whole pattern, with spaces removed, is also tried against each single text token. The
    // best score wins.
    String search = StringUtil.removeChar(searchPattern.toString(), ' ');
    mTokenMap.forEach(toSearch -> {
      int m = toSearch.match(search);
      if (m > result.get()) {
        result.set(m);
      }
    });
    return result.get();
  }

  private ArrayList<Matched> getMatched(CharSequence searchPattern) {
    final SearchTokenizer st = new SearchTokenizer(searchPattern);
    ArrayList<Matched> foundMaps = new ArrayList<>();
    st.forEach(toFind -> {
          final IntMap<Token> found = new IntMap<>();
          // A weight already present keeps its first token, so later tokens with an equal score
          // are dropped.
          mTokenMap.forEach(toSearch -> {
            final int m = toSearch.match(toFind);
            if (m > 0 && !found.contains(m)) {
              found.put(m, toSearch);
            }
          });
          foundMaps.add(new Matched(toFind, found));
        }
    );
    return foundMaps;
  }

  /**
   * Returns a weight for a String to match, depending on its length
   *
   * @param s the string to match
   * @return a weight
   */
  public static int weight(String s) {
    // Null weighs 0, which makes match return 0. Shorter strings weigh less, for example 2 chars
    // give 80.
    if (s == null) {
      return 0;
    } else {
      return switch (s.length()) {
        // @formatter:off
        /* 0 */ case 0 -> 60;
        /* 1 */ case 1 -> 70;
        /* 2 */ case 2 -> 80;
        /* 3 */ case 3 -> 95;
        /* 4 */ default -> 100;
        // @formatter:on
      };
    }
  }

  /**
   * Integer division truncates, for example avg(95, 88) = 91.
   */
  public static int avg(int i1, int i2) {
    return (i1 + i2) / 2;
  }

  /**
   * Weighted mean (i1 + i2*weight) / (weight + 1). For example avg(60, 90, 2) = 240 / 3 = 80. A
   * weight of 0 or less falls back to a plain average.
   */
  public static int avg(int i1, int i2, int weight) {
    return (weight > 0) ? (i1 + (i2 * weight)) / (2 + weight - 1) : avg(i1, i2);
  }

  /**
   * Matches 2 strings for best matches.
   *
   * @param s1 first string (self) to match
   * @param s2 second string (pattern) to match with s1
   * @return match weight from 0 to 100
   */
  public static int match(final String s1, final String s2) {
    // s1 is looked for at the start or end of s2. For example s1 "ab" and s2 "abcd" give w =
    // avg(80, 100) = 90, and the prefix hit returns avg(90, 90) = 90. An empty s1 is a prefix of
    // any s2.
    int w1 = weight(s1);
    int w2 = weight(s2);
    if (w1 == 0 || w2 == 0) {
      // very simple excluding since we're looking for the character length match....
      return 0;
    } else {
      int w = avg(w1, w2);
      if (s1.equals(s2)) {
        // perfect match
        return avg(100, w);
      }
      if (s1.equalsIgnoreCase(s2)) {
        return avg(95, w);
      }
      if (s2.startsWith(s1)) {
        return avg(90, w);
      }
      if (s2.endsWith(s1)) {
        return avg(85, w);
      }
      if (StringUtil.startsWithIgnoreCase(s2, s1)) {
        return avg(80, w);
      }
      if (StringUtil.endsWithIgnoreCase(s2, s1)) {
        return avg(75, w);
      }
      return 0;
    }
  }

  public static String normalize(String s) {
    return StringUtil.normalizeUmlautsForSearch(s);
  }

  /**
   * Drops non-letters and collapses directly repeated letters, case-sensitively. A non-letter
   * breaks the run, so "bb-b" gives "bb".
   */
  public static String normalizeDuplicateChars(String s) {
    if (s == null || s.isEmpty()) {
      return s;
    }
    StringBuilder result = new StringBuilder();
    char lastChar = 0;
    for (char c : s.toCharArray()) {
      if (Character.isLetter(c)) {
        if (lastChar != c) {
          result.append(c);
        }
        lastChar = c;
      } else {
        lastChar = 0;
      }
    }
    return result.toString();
  }

}
