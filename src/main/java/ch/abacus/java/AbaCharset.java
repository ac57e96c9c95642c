/*
 * Maps a fixed set of charset names to Java Charset objects and an optional byte order mark, and
 * converts names or content-type headers back to constants. Each constant resolves its Charset
 * once in the constructor. The static block then indexes every constant by its exact name for
 * lookups.
 */
package ch.abacus.java;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum AbaCharset
{
   /**
    * UTF_8 is the only constant with a byte order mark, so getByteOrderMark returns null for every
    * other constant.
    */
   UTF_8( "UTF-8", new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF } ),
   ISO_8859_1( "ISO-8859-1", null ),
   WINDOWS_1252( "windows-1252", null ),
   UTF_16( "UTF-16", null ),
   UTF_32( "UTF-32", null ),
   US_ASCII( "US-ASCII", null ),
   IBM437( "IBM437", null ),
   MAC_ROMAN( "x-MacRoman", null );

   private AbaCharset( @Nonnull String asString, @Nullable byte[] byteOrderMark )
   {
      mAsString = asString;
      mByteOrderMark = byteOrderMark;

      //Charset.forName -> UnsupportedCharsetException wird geworfen wenn kein charset gefunden werden konnte.
      mCharset = Charset.forName( mAsString );
   }

   /**
    * konvertiert den string der {@link AbaCharset} zurueck in den enum type
    */
   @Nullable
   public static AbaCharset getAbaCharsetFromString( @Nullable String charsetAsString )
   {
      // Lookup is exact and case-sensitive against the names above, so "UTF-8" finds UTF_8 while
      // "utf-8" returns null.
      if ( StringUtil.isEmpty( charsetAsString ) )
         return null;

      return mAbaCharsetByString.get( charsetAsString );
   }

   @Nonnull
   public static Set<AbaCharset> getAllAbaCharsets()
   {
      return EnumSet.allOf( AbaCharset.class );
   }

   @Nullable
   public byte[] getByteOrderMark()
   {
      return mByteOrderMark;
   }

   @Nonnull
   public Charset getCharset()
   {
      return mCharset;
   }

   @Nonnull
   public String getAsString()
   {
      return mAsString;
   }

   @Nullable
   public static AbaCharset getAbaCharsetFromContentType( String contentType )
   {
      AbaCharset result = null;
      if ( contentType != null )
      {
         int index = contentType.indexOf( ';' );
         if ( index >= 0 )
         {
            // The search for "charset=" starts at the first semicolon, and everything after the
            // equals sign is looked up as is. For example, "text/html; charset=UTF-8" yields
            // UTF_8, while a quoted value or a trailing parameter yields null.
            index = contentType.indexOf( "charset=", index );
            if ( index >= 0 ) {
               String charsetAsString = contentType.substring( index + "charset=".length() );
               result = getAbaCharsetFromString( charsetAsString );
            }
         }
      }

      return result;
   }

   private final String mAsString;
   private final byte[] mByteOrderMark;
   private final Charset mCharset;

   private final static Map<String, AbaCharset> mAbaCharsetByString;
   static
   {
      // Runs after all constants are constructed, so values() is complete here.
      Map<String, AbaCharset> newMap = new HashMap<String, AbaCharset>();
      for ( AbaCharset abaCharset : AbaCharset.values() )
         newMap.put( abaCharset.mAsString, abaCharset );

      mAbaCharsetByString = Collections.unmodifiableMap( newMap );
   }
}
