/*
 * Checks whether a byte array plausibly holds text in a given charset, and re-encodes legacy data
 * to UTF-8 when it fails the UTF-8 check. getValidityUsingCharset dispatches per charset; UTF-8
 * goes through a structural decoder that also rejects control bytes. The conversion methods call
 * that check first, and decode and re-encode only when it fails.
 */
package ch.abacus.java;

import java.nio.charset.UnsupportedCharsetException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AbaCharsetConverter
{
   /**
    * Returns true when every byte in [start, end) has the form 10xxxxxx; an empty range is true.
    */
   private static boolean checkIfLegalUTF8ContinuationBytes( @Nonnull byte[] bytes, int start, int end )
   {
      for ( int i = start; i < end; ++i )
         if ( ( bytes[i] & 192 ) != 128 )
            return false;

      return true;
   }

   private static boolean getIsLegalUTF8( @Nonnull byte[] bytes )
   {
      boolean result = true;

      for ( int i = 0; i < bytes.length; ++i )
      {
         byte oneByte = bytes[i];
         if ( ( oneByte < 32 || oneByte >= 127 ) && oneByte != 13 && oneByte != 10 )
         {
            // Bytes are signed here: -11..-1 are 0xF5..0xFF, and -64 and -63 are 0xC0 and 0xC1.
            // The range also covers the control bytes 0..31 and 127 that reach this branch.
            if ( oneByte >= -11 || oneByte == -64 || oneByte == -63 )
            {
               result = false;
               break;
            }

            // len is the number of continuation bytes announced by the lead byte
            byte mask = (byte) -8;
            int len = 3;

            for ( ; len != 0; --len )
            {
               // Both sides are promoted to int with sign extension, so the tests match the 0xF0,
               // 0xE0 and 0xC0 patterns for 3, 2 and 1 continuation bytes. For example, 0xC3 0xA9
               // fails the first two, matches 0xC0 with len 1, and i then skips the 0xA9.
               if ( ( oneByte & mask ) == mask << 1 )
               {
                  if ( i + len >= bytes.length )
                  {
                     result = false;
                     break;
                  }

                  if ( checkIfLegalUTF8ContinuationBytes( bytes, i + 1, i + len + 1 ) )
                  {
                     i += len;
                     break;
                  }
               }

               mask <<= 1;
            }

            // len reaches 0 when no lead pattern matched together with valid continuation bytes,
            // for example a lone 0x80.
            if ( len == 0 )
               result = false;

            if ( !result )
            {
               break;
            }
         }
      }

      return result;
   }

   /**
    * prueft ob die bytes gueltige daten im angegebenen charset sind
    */
   public static boolean getValidityUsingCharset( @Nonnull byte[] bytes, @Nonnull AbaCharset abaCharset )
   {
      boolean result = true;

      // An empty array is valid for every charset handled here, while UTF_16 and UTF_32 reach the
      // default and throw.
      switch ( abaCharset )
      {
         case UTF_8:
            result = getIsLegalUTF8( bytes );
            break;
         case IBM437:
         case WINDOWS_1252:
         case MAC_ROMAN:
            for ( byte oneByte : bytes )
            {
               // check if there are any control characters other than CR and LF
               if ( ( oneByte >= 0 && oneByte < 32 ) && oneByte != 13 && oneByte != 10 )
               {
                  result = false;
                  break;
               }
            }
            break;
         case US_ASCII:
            // Because bytes are signed, oneByte < 32 also rejects every byte from 0x80 upward.
            for ( byte oneByte : bytes )
            {
               if ( ( oneByte < 32 && oneByte != 13 && oneByte != 10 ) || oneByte == 127 )
               {
                  result = false;
                  break;
               }
            }
            break;
         case ISO_8859_1:
            for ( byte oneByte : bytes )
            {
               // (byte) 0x9F is -97, so this rejects 0x80..0x9F along with control bytes and 0x7F,
               // while 0xA0..0xFF pass.
               if ( ( ( oneByte >= 0 && oneByte < 32 ) && oneByte != 13 && oneByte != 10 ) || oneByte == 0x7F || oneByte <= ( byte ) 0x9F )
               {
                  result = false;
                  break;
               }
            }
            break;
         default:
            throw new UnsupportedCharsetException( abaCharset.getAsString() );
      }

      return result;
   }

   /**
    * prueft ob die bytes illegale daten enthalten und es
    * sich so um binaer daten handelt
    */
   public static boolean getAreBytesBinary( @Nonnull byte[] bytes )
   {
      // Tab and the other bytes below 32 count as binary, but bytes from 0x80 up do not; an empty
      // array is not binary.
      for ( byte oneByte : bytes )
      {
         // check if there are any control characters other than CR and LF
         if ( ( oneByte >= 0 && oneByte < 32 ) && oneByte != 13 && oneByte != 10 )
         {
            return true;
         }
      }

      return false;
   }

   public static byte[] getAsByteArray( @Nonnull String string, @Nonnull AbaCharset abaCharset )
   {
      return string.getBytes( abaCharset.getCharset() );
   }

   /**
    * Herstellung des Strings aus den bytes mit der jeweiligen Kodierung
    */
   public static String getAsString( @Nonnull byte[] bytes, @Nonnull AbaCharset abaCharset )
   {
      return new String( bytes, abaCharset.getCharset() );
   }

   public static String getAsStringUsingOldVardataDefaultEncoding( @Nonnull byte[] bytes )
   {
      return new String( bytes, AbaCharset.ISO_8859_1.getCharset() );
   }

   public static byte[] getOldVardataConvertedToUTF8IfNecessary( @Nonnull byte[] bytes,
                                                                 @Nullable MutableBoolean converted )
   {
      return getOldVardataConvertedToUTF8IfNecessary( bytes, converted, null );
   }

   public static byte[] getOldVardataConvertedToUTF8IfNecessary( @Nonnull byte[] bytes,
                                                                 @Nullable MutableBoolean converted,
                                                                 @Nullable AbaCharset vardataCharset )
   {
      byte[] result = bytes;
      // Any byte below 32 other than CR or LF fails the UTF-8 check, so such input is re-encoded
      // even when it is plain ASCII. Valid input is returned as the same array object.
      if ( getValidityUsingCharset( bytes, AbaCharset.UTF_8 ) )
      {
         if ( converted != null )
            converted.set( false );
      }
      else
      {
         // Without an explicit charset the bytes are read as ISO-8859-1, which maps each byte to
         // one character, and are then encoded as UTF-8; for example, 0xE9 becomes 0xC3 0xA9.
         if ( vardataCharset == null )
            result = getAsStringUsingOldVardataDefaultEncoding( bytes ).getBytes( AbaCharset.UTF_8.getCharset() );
         else
            result = getAsString( bytes, vardataCharset ).getBytes( AbaCharset.UTF_8.getCharset() );

         if ( converted != null )
            converted.set( true );
      }

      return result;
   }
}
