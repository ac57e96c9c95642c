package ch.abacus.java.net;

import ch.abacus.java.StringUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A query parameter consisting of a key and a value. The key and value are saved with
 * an URL decoding.
 *<p>
 * This class is immutable.
 */
public final class QueryParam implements Comparable<QueryParam> {
  @Nonnull private final String mKey;
  @Nullable private final String mValue;

  /**
   * Construct a query parameter. <code>key</code> must be
   * <code>non-null</code>, but <code>value</code> may be
   * <code>null</code>. Null values indicate flags. The
   * difference between an empty string as value
   * (<code>value.equals("")</code> is true) and a null value
   * is that "key=" is produced by the former and "key" is
   * produced by the latter.
   * @param key The URL encoded parameter name.
   * @param value The URL encoded parameter value.
   */
  public QueryParam(@Nonnull String key, String value) {
    this(key, value, true);
  }

  /**
   * Construct a query parameter. <code>key</code> must be
   * <code>non-null</code>, but <code>value</code> may be
   * <code>null</code>. Null values indicate flags. The
   * difference between an empty string as value
   *  (<code>value.equals("")</code> is true) and a null value
   * is that "key=" is produced by the former and
   * "key" is produced by the latter.
   * @param key The parameter name.
   * @param value The parameter value. Dependent on the decode parameter, this is already decoded or not.
   * @param decode If true, key and value are URL decoded before they are used within the QueryParam, otherwise used directly.
   */
  public QueryParam(@Nonnull String key, String value, boolean decode) {
    Objects.requireNonNull(key);
    mKey = decode ? decode(key) : key;
    // With decode, a null value stays null. Without decode, key and value are stored exactly as
    // given.
    mValue = decode ? value != null ? decode(value) : null : value;
  }

  @Nonnull
  public static String encode(@Nonnull String value) {
    // Form encoding turns a space into '+'. Example: "a b&c" becomes "a+b%26c".
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  @Nonnull
  public static String decode(@Nonnull String value) {
    // '+' decodes to a space. A malformed % escape throws IllegalArgumentException.
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  /** Return the key. */
  @Nonnull
  public String getKey() {
    return mKey;
  }

  /** Return the value, or an empty string if there is none. */
  @Nonnull
  public String getValue() {
    // A flag and an empty value both read as "" here. Only toString, equals and compareTo tell
    // them apart.
    return mValue != null ? mValue : "";
  }

  /** Return URL encoded string representation of key=value. */
  @Override
  public String toString() {
    return mValue != null ?
        encode(mKey) + "=" + encode(mValue) :
        encode(mKey);
  }

  /** Return hashcode based on key and value. */
  @Override
  public int hashCode() {
    // Combines the same fields equals compares, so equal params hash alike.
    return mKey.hashCode() + 123 * (mValue != null ? mValue.hashCode() : 0);
  }

  /**
   * Check, if obj is equal to this. an object is equal, iff it
   * has equal key and value.
   * @param pi The param to compare.
   * @return true, if this is equal to obj.
   */
  public boolean equals(QueryParam pi) {
    return mKey.equals(pi.mKey) && StringUtil.equals(mValue, pi.mValue);
  }

  /**
   * Check, if obj is equal to this. an object is equal, iff it
   * has equal key and value.
   * @param obj The object to compare.
   * @return true, if this is equal to obj.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof QueryParam && equals((QueryParam) obj);
  }

  @Override
  public int compareTo(@Nonnull QueryParam pi) {
    // Sorts by key first; within one key, a null value (flag) sorts before non-null values.
    int res = mKey.compareTo(pi.mKey);
    if (res == 0) {
      if (mValue == null) {
        res = pi.mValue == null ? 0 : -1;
      } else if (pi.mValue == null) {
        res = 1;
      } else {
        res = mValue.compareTo(pi.mValue);
      }
    }
    return res;
  }

  /**
   * Parse a QueryParam from an urlEncoded string.
   * @param s The string to parse.
   * @return The QueryParam (if s started with a '=' it is referred as no query param and null is returned).
   */
  @Nullable
  public static QueryParam parseQueryParam(@Nonnull String s) {
    Objects.requireNonNull(s);
    int eqpos = s.indexOf("=");
    if (eqpos < 0) {
      // No '=' means a flag with a null value. Example: "debug".
      return new QueryParam(s, null);
    }
    if (eqpos == 0) {
      // A leading '=' drops the whole token, e.g. "=x".
      return null;
    }
    String key = s.substring(0, eqpos);
    // Example: "a=b" gives value "b", while "a=" gives "" rather than a flag.
    return new QueryParam(key,
        s.length() - 1 > eqpos ?
            s.substring(eqpos + 1) :
            "");
  }
}
