/*
 * Converts between a Map and text of pairs written "key"=>"value" and separated by a comma and a
 * space. Quotes and backslashes are escaped with a backslash, and null is written NULL. fromString
 * scans from quote to quote through appendUntilQuote and returns a HashMap.
 */
package ch.abacus.java;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HStore {
    public static String toString(@Nullable Map<?, ?> map) {
        if (map == null) {
            // A null map gives null, and an empty map gives an empty string.
            return null;
        }
        if (map.isEmpty()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder(map.size() * 8);
        map.forEach((key, value) -> {
            appendEscaped(stringBuilder, key);
            stringBuilder.append("=>");
            appendEscaped(stringBuilder, value);
            stringBuilder.append(", ");
        });
        // Drops the trailing ", " after the last pair; the map is non-empty here, so one always
        // exists.
        stringBuilder.setLength(stringBuilder.length() - 2);
        return stringBuilder.toString();
    }

    private static void appendEscaped(StringBuilder stringBuilder, Object value) {
        if (value != null) {
            stringBuilder.append('"');
            final String s = value.toString();
            char ch;
            for (int pos = 0; pos < s.length(); pos++) {
                ch = s.charAt(pos);
                if (ch == '"' || ch == '\\') {
                    stringBuilder.append('\\');
                }
                stringBuilder.append(ch);
            }
            stringBuilder.append('"');
        } else {
            // A null key or value is written unquoted, e.g. {a=null} gives "a"=>NULL.
            stringBuilder.append("NULL");
        }
    }

    @Nonnull
    public static Map<String, String> fromString(@Nullable String hStoreText) {
        Map<String, String> result = new HashMap<>();
        if (hStoreText != null) {
            String key;
            String val;
            StringBuilder sb = new StringBuilder();
            int start, end;
            int pos = 0;
            while (pos < hStoreText.length()) {
                sb.setLength(0);
                start = hStoreText.indexOf('"', pos);
                // No further key: trailing text after the last pair is ignored.
                if (start < 0) {
                    break;
                }
                end = appendUntilQuote(sb, hStoreText, start);
                key = sb.toString();
                // skip the closing quote and "=>"
                pos = end + 3;
                // For the text "a"=>NULL, the key ends at 2, pos 5 holds N, pos moves to 9, and
                // the value is null.
                if (pos < hStoreText.length() && hStoreText.charAt(pos) == 'N') {
                    val = null;
                    pos += 4;

                } else {
                    sb.setLength(0);
                    end = appendUntilQuote(sb, hStoreText, pos);
                    val = sb.toString();
                    pos = end;
                }
                // Steps past the value's closing quote; the next indexOf then skips the ", "
                // separator.
                pos++;
                result.put(key, val);
            }
        }
        return result;
    }

    /**
     * Copies the characters after the opening quote at pos, dropping each escaping backslash.
     * Returns the index of the closing quote, or the text length if no closing quote is found.
     */
    private static int appendUntilQuote(StringBuilder stringBuilder, String text, int pos) {
        char ch;
        pos++;
        while (pos < text.length()) {
            ch = text.charAt(pos);
            if (ch == '"') {
                break;

            } else {
                if (ch == '\\') {
                    pos++;
                    ch = text.charAt(pos);
                }
                stringBuilder.append(ch);
            }
            pos++;
        }
        return pos;
    }
}
