/*
 * Canonicalizes strings so equal values share one instance: intern goes through String.intern,
 * while internValue only swaps in an instance from a fixed lookup table built once at class load.
 * The table holds a list of common literals, the numbers -128 to 255, "1.1" to "1.32", runs of one
 * to nine spaces and every one-, two- and three-letter uppercase and lowercase combination, many
 * also wrapped in single or double quotes. internProperties and internMap apply these to every key
 * and value of a table in place.
 */
package ch.abacus.java;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StringCache {

  public static String intern(String string) {
    if (string == null) {
      return null;
    }
    return string.intern();
  }

  /**
   * Only values whose class is exactly String are interned; any other object is returned
   * unchanged.
   */
  public static <T> T intern(T value) {
    if (value == null) {
      return null;
    }
    if (String.class != value.getClass()) {
      return value;
    }
    return (T) intern((String) value);
  }

  // ####################################################################
  // ## Intern common values
  // ####################################################################

  private static final String[] INTERNED_VALUES = new String[]{
      "",
      "\"", "\"\"",
      "'", "''",
      "+", "-", ".", ",", ". ", ", ", "\\", "/", "(", ")", "true", "false", "%", "@", "$", "*", "1.0",
      "ISO-8859-1","UTF-8", "UTF-16", "long", "bool", "pchar", "native",
      "http:\\www.vendor.example", "de", "de_DE", "fr", "en", "it", "es", "DE", "DE_DE", "FR", "EN", "IT", "ES", "Administrator", "Service",
      "AbaWrapService", "java", "Windows", "Unix", "Windows,Unix", "Server,WorkstationFat", "Server", "Server,WorkstationFat,WorkstationLight",
      "Multiple", "127.0.0.1", "Single", "main", "key$", "recnum$", "0.0", "recap_begin", "Rekap", "recap_end", "No Data", "intro_begin", "Intro",
      "intro_end", "Page Background Section", "Page Top", "Report Header", "Page Header", "Page Title", "Page Total", "Page Footer", "Report Footer", "Page Bottom", "Detail", "Calc Only", "calc_only", "Date", "date", "String", "string", "number",
      "empty", "export-type:detail;", "export-type:title;", "VALUE", "PROPERTY", "CH", "CHF", "EUR", "USD", "SFr", "Stk", "Variable", "Standard", "Ja", "Nein", "Yes", "No", "Oui", "Non", "0.00", "2011.00", "2012.00", "2013.00", "2014.00", "2015.00", "Nr", "Kd", "definition", "abav", "Df", "prl", "prlx", "Integer"
  };


  private static final String[] INTERNED_LETTERS = new String[]{
      "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
  };


  /**
   * Maps each string to its canonical interned instance; the map is read-only once built.
   */
  private static final Map<String, String> VALUES_LOOKUP = initInternedValues();

  /**
   * Strings longer than this cannot be in VALUES_LOOKUP, so internValue skips the lookup for them.
   */
  private static final int MAX_INTERN_LEN = initMaxInternLen();

  // longest interned value including the surrounding quotes
  private static int initMaxInternLen() {
    int result = 0;
    for (String s: INTERNED_VALUES)
      if (s.length() + 2 > result) result = s.length() + 2;
    return result;
  }

  /**
   * With _WithQuotes, the value is also added wrapped in single and in double quotes, e.g. "42"
   * adds "42", "'42'" and "\"42\"".
   */
  private static final void addInternedToMap(Map<String, String> values, boolean _WithQuotes, String value) {
    String s = StringCache.intern(value);
    values.put(s, s);
    if (_WithQuotes) {
      s =  StringCache.intern("'" + value + "'");
      values.put(s, s);
      s =  StringCache.intern("\"" + value + "\"");
      values.put(s, s);
    }
  }

  private static final Map<String, String> initInternedValues() {
    Map<String, String> values = New.hashMap();
    for(String s : INTERNED_VALUES) {
      addInternedToMap(values, true, s);
    }
    // The numeric, space and letter entries are generated here rather than listed in
    // INTERNED_VALUES.
    for(int i = -128; i <= 255; i++) {
      addInternedToMap(values, true, Integer.toString(i));
    }
    for(int i = 1; i <= 32; i++) {
      addInternedToMap(values, false, "1." + Integer.toString(i));
    }

    for(int i = 1; i < 10; i++) {
      addInternedToMap(values, true, StringUtil.fill(" ", i));
    }
    for (String first : INTERNED_LETTERS) {
      addInternedToMap(values, true, first);
      addInternedToMap(values, false, first.toLowerCase());
      for (String second : INTERNED_LETTERS) {
        String two =  first + second;
        addInternedToMap(values, true, two);
        addInternedToMap(values, false, two.toLowerCase());
        for (String third : INTERNED_LETTERS) {
          String three = first + second + third;
          addInternedToMap(values, false, three);
          addInternedToMap(values, false, three.toLowerCase());
        }
      }
    }
    return Collections.unmodifiableMap(values);
  }


  /**
   * Returns the table instance equal to string, or string itself when there is none; unlike intern
   * it never adds to the JVM string pool.
   */
  public static String internValue(String string) {
    if (string == null) {
      return null;
    }
    if (string.length() > MAX_INTERN_LEN) return string;
    String result = VALUES_LOOKUP.get(string);
    if (result != null) return result;
    return string;
  }

  public static <T> T internValue(T value) {
    if (value == null) {
      return null;
    }
    if (String.class != value.getClass()) {
      return value;
    }
    return (T) internValue((String) value);
  }

  /**
   * Returns a new array of interned strings, keeping nulls; null and empty arrays are returned as
   * they are.
   */
  public static String[] intern(String[] values) {
    if (values == null) return null;
    if (values.length == 0) return values;
    String result[] = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = StringCache.intern(values[i]);
    }
    return result;
  }

  /**
   * Keys whose values internProperties sends through String.intern when asked to, instead of the
   * lookup table.
   */
  private static final Set<String> MAGIC_PROPERTIES_KEYS;

  static {
    Set<String> keys = New.hashSet();
    keys.add("Scope");
    keys.add("base-url");
    keys.add("carrier-stream-provider");
    keys.add("AbacusUrlString");
    keys.add("AbaComInitOwner");
    keys.add("keep-alive-interval");
    keys.add("client-coder-registry-provider");
    keys.add("data-stream-provider");
    keys.add("AbacusCFWMainClass");
    keys.add("log-level");
    MAGIC_PROPERTIES_KEYS = Collections.<String>unmodifiableSet(keys);
  }

  public static void internProperties(Properties _Properties, boolean _InternMagicKeys) {
    if (_Properties == null) return;
    // The keys are copied first so the loop does not run over the live key view while put writes
    // into the same table.
    Set<Object> keys = New.set();
    keys.addAll(_Properties.keySet());
    for (Object key: keys) {
      boolean internVal;
      if (_InternMagicKeys) {
        internVal = MAGIC_PROPERTIES_KEYS.contains(key);
      }
      else {
        internVal = false;
      }
      // Magic keys get their value interned in the JVM pool; every other value is only replaced if
      // the lookup table holds it. Keys are always interned.
      if (internVal) {
        _Properties.put(intern(key), intern(_Properties.get(key)));
      }
      else {
        _Properties.put(intern(key), StringCache.internValue(_Properties.get(key)));
      }
    }
  }

  /**
   * Same treatment as internProperties without magic keys: each key is interned and each value
   * passed through internValue.
   */
  public static void internMap(Map _Map) {
    Set<Object> keys = New.set();
    keys.addAll(_Map.keySet());
    for (Object key: keys) {
      _Map.put(intern(key), StringCache.internValue(_Map.get(key)));
    }
  }

}
