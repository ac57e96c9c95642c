package ch.abacus.java;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Helper to handle escapes.
 * <ul>
 *    <li>Each character to escape (and the escape character itself) is written as escape character followed by its mapped character.</li>
 *    <li>unescape reverts escape.</li>
 * </ul>
 */
@Immutable
public class Escaper {
   /** Global marker character e.g. '\' */
   private final char mEscapeCharacter;

   /** Map to convert characters to its escaped correspondence */
   private final CharCharMap mMap;

   /** Map to convert escaped characters back to the original ones */
   private final CharCharMap mMapReverted;

   /** Characters to escape, including the escape character */
   private final CharPot mToEscape;

   public Escaper(char escapeCharacter, @Nonnull final String charsToEscape, @Nonnull final String escapeMap) {
      mEscapeCharacter = escapeCharacter;
      mMap = CharCharMap.create(charsToEscape, escapeMap);
      // The reverse map is built once so unescape() never has to search mMap.
      mMapReverted = mMap.reverted();
      // The escape character is always escaped, so a literal escape character in the text cannot
      // be read as a marker.
      mToEscape = CharPot.create(charsToEscape).add(escapeCharacter);
   }

   @Nonnull
   public String escape(@Nonnull final String text) {
      final StringBuilder result = new StringBuilder();

      boolean any = false;
      for (char c : text.toCharArray()) {
         if (mToEscape.contains(c)) {
            any = true;
            result.append(mEscapeCharacter);
            result.append(mMap.map(c));
         } else {
            result.append(c);
         }
      }

      // When nothing needed escaping, the input instance is returned and the built copy is
      // dropped.
      if (!any) {
         // Optimization....
         return text;
      }
      return result.toString();
   }

   @Nonnull
   public String unescape(@Nonnull final String text) {
      final StringBuilder result = new StringBuilder();
      boolean convertNext = false;
      boolean any = false;
      for (char c : text.toCharArray()) {
         // The character following an escape character is mapped back. The escape character itself
         // is never copied to the output.
         if (convertNext) {
            any = true;
            result.append(mMapReverted.map(c));
            convertNext = false;
         } else if (c == mEscapeCharacter) {
            convertNext = true;
         } else {
            result.append(c);
         }
      }
      // The input instance is returned unless at least one escape pair was converted.
      if (!any) {
         // Optimization....
         return text;
      } else {
         return result.toString();
      }
   }
}
