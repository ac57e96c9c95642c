/*
 * Builds regular expressions that match strings starting with a literal prefix, optionally
 * ignoring case.
 */
package ch.abacus.java;

import java.util.regex.Pattern;

public class RegexUtil {
  public static final String IGNORE_CASE_PATTERN_FLAG = "(?i)";

  public static String startsWithRegex(String text) {
    // Quoting makes regex characters in text literal, so "a.b" matches only a real dot.
    return Pattern.quote(text) + ".*";
  }

  public static String startsWithRegexCaseInsensitive(String text) {
    return IGNORE_CASE_PATTERN_FLAG + startsWithRegex(text);
  }
}
