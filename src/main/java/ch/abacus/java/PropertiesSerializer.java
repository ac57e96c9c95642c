package ch.abacus.java;

import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts Java objects to serialized String and back<br/> Use {@link #add(Object, Object)} or {@link #addMap(Map)} to
 * add properties to this object then call {@link #toString()} to retrieve the serialization / or {@link
 * #setResultConsumer(Consumer)} for a custom Consumer.<br/> Values may contain any character; delimiters and the
 * {@link #mEscapeCharacter} are escaped.<br />  Key names should be some kind of variable
 * identifier to refrain from using these separators. <br />  Character for separating name/value pairs can be set
 * through {@link #setPairDelimiter} character for separating lists (several value pairs as a whole)
 * through {@link #setListDelimiter} and character for escaping  through {@link #setEscapeCharacter} <br
 * />  Values may not be null but can be empty. If a value is null, an empty one is added<br/> Keys may be null. In that
 * case nothing is added
 */
@SuppressWarnings({"WeakerAccess"})
public class PropertiesSerializer {
  // Mutable settings; parse must use the same three characters that were used when writing.
  private char mPairDelimiter, mListDelimiter, mEscapeCharacter;

  private boolean mAppend;

  private Consumer<String> mResultConsumer;

  /**
   * Converts Java objects to String and back<br/> Use {@link #add} to add properties<br/> Use {@link
   * #parse(String, KeyValueHandler)} to parse<br/> {@link #mEscapeCharacter} used to escape escapeChar, pairDelimiter,
   * valueDelimiter<br/> Use {@link #toString()} to convert to serialized string
   * @param pairDelimiter between name and value
   * @param listDelimiter between name/value pairs
   * @param escapeCharacter is used to escape the three above characters if they occur
   */
  public PropertiesSerializer(char pairDelimiter, char listDelimiter, char escapeCharacter) {
    mPairDelimiter = pairDelimiter;
    mListDelimiter = listDelimiter;
    mEscapeCharacter = escapeCharacter;
  }

  /**
   * Converts Java objects to String and back<br/> Use {@link #add} to add properties<br/> Use {@link
   * #parse(String, KeyValueHandler)} to parse<br/> Default delimiters are used
   */
  public PropertiesSerializer() {
    // Example with defaults: key "k", value "a=b" serializes as "k=a;=b".
    this('=', '&', ';');
  }

  @SuppressWarnings("unused")
  public char getPairDelimiter() {
    return mPairDelimiter;
  }

  public PropertiesSerializer setPairDelimiter(char pairDelimiter) {
    mPairDelimiter = pairDelimiter;
    return this;
  }

  @SuppressWarnings("unused")
  public char getListDelimiter() {
    return mListDelimiter;
  }

  public PropertiesSerializer setListDelimiter(char listDelimiter) {
    mListDelimiter = listDelimiter;
    return this;
  }

  @SuppressWarnings("unused")
  public char getEscapeCharacter() {
    return mEscapeCharacter;
  }

  public PropertiesSerializer setEscapeCharacter(char escapeCharacter) {
    mEscapeCharacter = escapeCharacter;
    return this;
  }

  public PropertiesSerializer add(@Nullable Object key, @Nullable Object value) {
    if (key != null) {
      // A null value is written as an empty string, so the key is still present.
      addString(String.valueOf(key), value != null ? String.valueOf(value) : "");
    }
    return this;
  }

  public PropertiesSerializer addMap(@Nullable Map<? extends Object, ? extends Object> map) {
    if (map != null) {
      // Pairs are written in the map's iteration order.
      for (Map.Entry me : map.entrySet()) {
        add(me.getKey(), me.getValue());
      }
    }
    return this;
  }

  @SuppressWarnings("unused")
  public boolean isAppend() {
    return mAppend;
  }

  /**
   * Append new pairs to an existing one
   * @param append whether new pairs should be appended in the existing serialization
   */
  public void setAppend(boolean append) {
    mAppend = append;
  }

  private void addString(String key, String value) {
    // mAppend becomes true after the first pair, so every pair except the first is preceded by the
    // list delimiter. setAppend(true) puts a delimiter before the first pair too, for continuing
    // existing output.
    if (mAppend) {
      append(String.valueOf(mListDelimiter));
    }
    append(escapeString(key));
    append(String.valueOf(mPairDelimiter));
    append(escapeString(value));
    mAppend = true;
  }

  @Nullable
  public Consumer<String> getResultConsumer() {
    return mResultConsumer;
  }

  public void setResultConsumer(Consumer<String> resultConsumer) {
    // A new consumer starts fresh, so its first pair gets no leading delimiter.
    mAppend = false;
    mResultConsumer = resultConsumer;
  }

  private Consumer<String> getInitializedResultConsumer() {
    if (mResultConsumer == null) {
      // The default consumer collects into a StringBuilder that toString returns. For a custom
      // consumer, that consumer's own toString is used.
      mResultConsumer = new Consumer<>() {
        final StringBuilder result = new StringBuilder();

        @Override
        public void accept(String s) {
          result.append(s);
        }

        @Override
        public String toString() {
          return result.toString();
        }
      };
    }
    return mResultConsumer;
  }

  private void append(String s) {
    getInitializedResultConsumer().accept(s);
  }

  private String escapeString(String s) {
    // The escape character must be doubled first; otherwise the escapes added for the delimiters
    // would be doubled again. Example with defaults: "a=b;c" becomes "a;=b;;c".
    s = StringUtil.replace(s, String.valueOf(mEscapeCharacter), String.valueOf(mEscapeCharacter) + mEscapeCharacter);
    s = StringUtil.replace(s, String.valueOf(mPairDelimiter), String.valueOf(mEscapeCharacter) + mPairDelimiter);
    s = StringUtil.replace(s, String.valueOf(mListDelimiter), String.valueOf(mEscapeCharacter) + mListDelimiter);
    return s;
  }

  @Override
  public String toString() {
    // Empty until a pair is added or a consumer is set.
    return mResultConsumer!=null? mResultConsumer.toString(): "";
  }

  /**
   * Parse a string for easy use of a {@link KeyValueHandler}
   * @param string the string to parse
   * @param properties the handler to take the key-value pairs
   * @param <T> the type of the returned handler to allow method chaining
   * @return the handler after filling
   * @throws IllegalArgumentException when the string has a wrong length or contains escape characters at a wrong place
   */
  
  public <T extends KeyValueHandler<String, String>> T parse(@Nullable String string, @Nonnull T properties) throws IllegalArgumentException {
    // A null or empty string leaves the handler untouched.
    if (!StringUtil.isEmpty(string)) {
      StringBuilder
        value = new StringBuilder(),
        key = new StringBuilder(),
        current = key;
      char[] chars = string.toCharArray();
      for (int i = 0; i < chars.length; ) {
        char c = chars[i++];
        if (c == mEscapeCharacter) {
          // A lone escape at the end cannot be decoded.
          if (i >= chars.length) {
            throw new IllegalArgumentException("String length wrong");
          }
          c = chars[i++];
          // Only the three special characters may follow an escape; anything else is rejected.
          if (c == mEscapeCharacter || c == mPairDelimiter || c == mListDelimiter) {
            current.append(c);
          }
          else {
            throw new IllegalArgumentException("String format wrong");
          }
        }
        else if (c == mListDelimiter) {
          // Every list delimiter passes the pair on, even with an empty key or value: "a=&b=2"
          // yields a to "" and b to "2".
          properties.handle(key.toString(), value.toString());
          key = new StringBuilder();
          value = new StringBuilder();
          current = key;
        }
        else if (c == mPairDelimiter) {
          current = value;
        }
        else {
          current.append(c);
        }
      }
      // The final pair is passed when its key is non-empty, so "a=1&b=" yields a to "1" and b to
      // "", while a trailing list delimiter adds nothing.
      if (key.length() > 0) {
        properties.handle(key.toString(), value.toString());
      }
    }
    return properties;
  }

}
