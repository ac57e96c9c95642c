package ch.abacus.java.net;

import ch.abacus.java.ArraySet;
import ch.abacus.java.Converter;
import ch.abacus.java.ReflectionUtil;
import ch.abacus.java.StringUtil;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A regular expression wrapper for path patterns with path parameters in curly braces. The
 * following parameters are recognized: {paramName} or { paramName } or {paramName:regex}. Each
 * paramName may appear only once within a pattern.
 *
 */
public class PathPattern implements Comparable<PathPattern> {
  private static final String URI_PARAM_NAME_REGEX = "\\w[\\w.-]*";
  private static final String URI_PARAM_REGEX_REGEX = "[^{}][^{}]*";
  private static final String URI_PARAM_REGEX = "\\{\\s*(" + URI_PARAM_NAME_REGEX + ")\\s*(:\\s*(" + URI_PARAM_REGEX_REGEX + "))?}";
  private static final String URI_PARAM_WITH_REGEX = "\\{\\s*(?<param>" + URI_PARAM_NAME_REGEX + ")\\s*(:\\s*(?<regex>" + URI_PARAM_REGEX_REGEX + "))}";
  private static final String URI_PARAM_WITHOUT_REGEX = "\\{\\s*(" + URI_PARAM_NAME_REGEX + ")\\s*}";
  private static final Pattern URI_PARAM_PATTERN = Pattern.compile(URI_PARAM_REGEX);
  private static final Pattern URI_PARAM_WITH_REGEX_PATTERN = Pattern.compile(URI_PARAM_WITH_REGEX);
  private static final Pattern URI_PARAM_WITHOUT_REGEX_PATTERN = Pattern.compile(URI_PARAM_WITHOUT_REGEX);

  private static final char START_REPLACE_CHAR = '\u0006';
  private static final char END_REPLACE_CHAR = '\u0007';
  private static final char START_CHAR = '{';
  private static final char END_CHAR = '}';

  private final Pattern mPattern;
  private final Map<String, String> mParams;
  private final Set<String> mParamNames;

  private PathPattern(@Nonnull Pattern pattern, Map<String, String> params, Set<String> paramNames) {
    mPattern = pattern;
    mParams = (params == null || params.isEmpty()) ? Collections.emptyMap() : Collections.unmodifiableMap(params);
    mParamNames = (paramNames == null || paramNames.isEmpty()) ? Collections.emptySet() : Collections.unmodifiableSet(paramNames);
  }

  @Nonnull
  public Set<String> getParams() {
    return mParamNames;
  }

  /** Return the pattern. */
  @Nonnull
  public Pattern getPattern() {
    return mPattern;
  }

  /**
   * Get a matcher for the given path string.
   * @param pathString The path string to which the pattern is matched.
   * @return The matcher for the path string (a match operation is needed before matcher.group may be used).
   */
  @Nonnull
  public Matcher getMatcher(String pathString) {
    return getPattern().matcher(pathString);
  }

  /**
   * Get the value of a path parameter of the most recent match of the matcher.
   * @param paramName The path parameter name.
   * @param matcher The matcher for the most recently matched path.
   * @return The value of the given path parameter of the most recently matched path.
   * @throws IllegalArgumentException If the given param name is not available in the pattern.
   * @throws IllegalStateException - If no match has yet been attempted, or if the previous match operation failed.
   */
  @Nonnull
  public String getMatcherValue(@Nonnull String paramName, @Nonnull Matcher matcher) {
    String groupName = mParams.get(paramName);
    if (groupName == null) {
      throw new IllegalArgumentException("Param name '" + paramName + "' not available");
    }
    return matcher.group(groupName);
  }

  /**
   * Get the value of a path parameter of the most recent match of the matcher.
   * @param paramName The path parameter name.
   * @param matcher The matcher for the most recently matched path.
   * @param defaultValue The value to return if paramName is unknown.
   * @return The value of the given path parameter of the most recently matched path.
   * @throws IllegalStateException - If no match has yet been attempted, or if the previous match operation failed.
   */
  @Nullable
  public String getMatcherValue(@Nonnull String paramName, @Nonnull Matcher matcher, @Nullable String defaultValue) {
    String groupName = mParams.get(paramName);
    if (groupName == null) {
      return defaultValue;
    }
    return matcher.group(groupName);
  }

  /** {@inheritDoc} */
  @Override
  public int compareTo(@Nonnull PathPattern o) {
    return getPattern().pattern().compareTo(o.getPattern().pattern());
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return mPattern.pattern();
  }

  /**
   * Check, if this pattern contains the given path parameter (case sensitive).
   * @param paramName The path parameter name.
   * @return True, if this path contains the given parameter, false otherwise.
   */
  public boolean containsParam(String paramName) {
    return mParams.containsKey(paramName);
  }

  /**
   * Clear out curly braces within a path parameter regular expression, to enable the interpretation of pattern and other.
   * @param src The pattern to clear out.
   * @return The cleared out string.
   * @see #recoverInnerCurlyBraces(java.lang.String)
   */
  private static String replaceInnerCurlyBraces(String src) {
    char[] chars = src.toCharArray();
    int open = 0;
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == START_CHAR) {
        if (open != 0) {
          chars[i] = START_REPLACE_CHAR;
        }
        open++;
      } else if (chars[i] == END_CHAR) {
        if (--open != 0) {
          chars[i] = END_REPLACE_CHAR;
        }
      }
    }
    return new String(chars);
  }

  /** Recover the in pattern replaced inner curly braces. see replaceInnerCurlyBraces. */
  private static String recoverInnerCurlyBraces(String src) {
    return src.replace(START_REPLACE_CHAR, START_CHAR).replace(END_REPLACE_CHAR, END_CHAR);
  }

  /**
   * Creates a PathPattern from a path with parameters in curly braces which can optionally have a regular expression for a later validation.
   * Example: /api/rest/{realm}/{username:'\w[-\w.]*'}/update
   * @param pathString The path string.
   * @return The PathPattern or null, if no path string was set as path parameter.
   */
  @Nullable
  public static PathPattern create(@Nullable String pathString) {
    if (StringUtil.isEmpty(pathString)) { return null; }
    pathString = replaceInnerCurlyBraces(pathString);
    StringBuilder sb = new StringBuilder();
    if (!pathString.startsWith("/")) { sb.append("/?"); }
    int lastPos = 0;
    Matcher m = URI_PARAM_PATTERN.matcher(pathString);
    Map<String, String> params = new HashMap<>();
    ArraySet<String> paramNames = new ArraySet<>();
    int count = 1;
    while (m.find()) {
      sb.append(Pattern.quote(pathString.substring(lastPos, m.start())));
      lastPos = m.end();
      String paramPattern = pathString.substring(m.start(), m.end());
      Matcher rem = URI_PARAM_WITH_REGEX_PATTERN.matcher(paramPattern);
      if (rem.matches()) {
        String paramId = rem.group("param");
        String groupId = "g" + count++;
        sb.append("(?<").append(groupId).append(">").append(recoverInnerCurlyBraces(rem.group("regex")).trim()).append(")");
        params.put(paramId, groupId);
        paramNames.add(paramId);
      } else if (URI_PARAM_WITHOUT_REGEX_PATTERN.matcher(paramPattern).matches()) {
        // a path parameter without regex: [^/]+?
        String paramId = StringUtil.crop(paramPattern).trim();
        String groupId = "g" + count++;
        sb.append("(?<").append(groupId).append(">[^/]+?)");
        params.put(paramId, groupId);
        paramNames.add(paramId);
      }
    }
    sb.append(Pattern.quote(pathString.substring(lastPos)));
    return new PathPattern(Pattern.compile(sb.toString()), params, paramNames);
  }

  /**
   * Resolve the PathPatter of pathStringWithParams with the result of resolver.
   * @param pathString The source string with path parameters (either pure, like {paramName} or including pattern like {paramName:'[a-z]*'}.
   * @param resolver The resolver where a path parameter name can be provided and which returns the resolved parameter name (or null if the name has no resolvement).
   * @return The resolved pathStringWithParams or the unchanged source string, if no parameters resolvement was possible.
   */
  @Nonnull
  public static String resolveParams(@Nullable String pathString, @Nonnull Converter<String, String> resolver) {
    if (StringUtil.isEmpty(pathString)) { return ""; }
    if (pathString.indexOf('{') == -1) { return pathString; }
    String path = replaceInnerCurlyBraces(pathString);
    StringBuilder sb = new StringBuilder();
    int lastPos = 0;
    Matcher m = URI_PARAM_PATTERN.matcher(path);
    while (m.find()) {
      sb.append(path, lastPos, m.start());
      lastPos = m.end();
      String paramPattern = path.substring(m.start(), m.end());
      Matcher rem = URI_PARAM_WITH_REGEX_PATTERN.matcher(paramPattern);
      if (rem.matches()) {
        String paramId = rem.group("param");
        String value = resolver.convert(paramId);
        if (value == null) {
          // the original text keeps the inner curly braces
          sb.append(pathString, m.start(), m.end());
        } else {
          sb.append(value);
        }
      } else if (URI_PARAM_WITHOUT_REGEX_PATTERN.matcher(paramPattern).matches()) {
        // a path parameter without regex: [^/]+?
        String paramId = StringUtil.crop(paramPattern).trim();
        String value = resolver.convert(paramId);
        if (value == null) {
          sb.append('{').append(paramId).append('}');
        } else {
          sb.append(value);
        }
      }
    }
    sb.append(path.substring(lastPos));
    return sb.toString();
  }

  /** Return the minimum result length of matching pattern. */
  public static int getMinLength(@Nonnull Pattern pattern) {
    Field rootField = ReflectionUtil.getAccessibleField(Pattern.class, "root");
    Objects.requireNonNull(rootField);
    Object root = ReflectionUtil.getFieldValue(pattern, rootField);
    Objects.requireNonNull(root);
    Field minLengthField = ReflectionUtil.getAccessibleFieldSuper(root.getClass(), "minLength");
    Objects.requireNonNull(minLengthField);
    Object result = ReflectionUtil.getFieldValue(root, minLengthField);
    return (int) result;
  }
}
