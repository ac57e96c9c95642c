/*
 * Lists the MIME types the program knows, each with its file extensions, and converts between
 * constants and MIME strings, extensions, database keys, file names and content-type headers. The
 * first extension of each constant is its default and, upper-cased, its database key. The
 * constructor rejects a first extension longer than four characters, which fails initialization of
 * the whole enum. Lookups by MIME string and by extension use two static maps that are built on
 * first use and then reused, and all of them match case-insensitively.
 */
package ch.abacus.java;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enthaelt alle uns bekannten MimeTypes.
 *
 */
public enum AbaMimeType
{
   TEXT_HTML( "text/html", "html", "htm" ),
   TEXT_PLAIN( "text/plain", "txt", "asc", "csv", "text", "res" ),
   TEXT_XML( "text/xml", "xml" ),
   TEXT_CSS( "text/css", "css" ),
   TEXT_XSL( "text/xsl", "xsl", "xslt" ),
   TEXT_JAVASCRIPT( "text/javascript", "js" ),

   APPLICATION_PDF( "application/pdf", "pdf" ),
   APPLICATION_ZIP( "application/zip", "zip", "adz" ),

   APPLICATION_POSTSCRIPT( "application/postscript", "ps", "ai", "eps" ),
   /**
    * "js" is also listed for TEXT_JAVASCRIPT. The extension map is filled in declaration order and
    * later entries overwrite earlier ones, so "js" resolves to this constant.
    */
   APPLICATION_X_JAVASCRIPT( "application/x-javascript", "js" ),

   APPLICATION_RTF( "application/rtf", "rtf" ),

   APPLICATION_OCTET_STREAM( "application/octet-stream", "bin" ), // Generic binary data

   AUDIO_MPEGURL( "audio/mpegurl", "m3u" ),
   AUDIO_AAC( "audio/aac", "aac" ),
   AUDIO_MP3( "audio/mp3", "mp3" ),
   AUDIO_WAV( "audio/wav", "wav" ),

   VIDEO_QUICKTIME( "video/quicktime", "mov" ),
   VIDEO_FLASH( "video/x-flv", "flv" ),
   VIDEO_MP4( "video/mp4", "mp4" ),

   /**
    * Mixed-case strings such as "application/x-mpegURL" still match, because lookups lower-case
    * both sides.
    */
   VIDEO_IPHONE_IDX( "application/x-mpegURL", "m3u8" ),
   VIDEO_IPHONE_SEG( "video/MP2T", "ts" ),

   VIDEO_3GP( "video/3gpp", "3gp" ),
   VIDEO_AVI( "video/x-msvideo", "avi" ),
   VIDEO_WMV( "video/x-ms-wmv", "wmv" ),

   IMAGE_GIF( "image/gif", "gif" ),
   IMAGE_JPEG( "image/jpeg", "jpg", "jpeg", "jfif", "pjp", "pjpeg" ),
   IMAGE_PNG( "image/png", "png" ),
   IMAGE_TIFF( "image/tiff", "tif", "tiff" ),
   IMAGE_BMP( "image/bmp", "bmp" ),
   IMAGE_SVG( "image/svg+xml", "svg" ),
   IMAGE_ICO( "image/x-icon", "ico" ),

   APPLICATION_MSWORD_DOC( "application/msword", "doc", "dot" ),
   APPLICATION_WORD_DOCX( "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx" ),
   APPLICATION_WORD_DOTX( "application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx" ),
   APPLICATION_WORD_DOCM( "application/vnd.ms-word.document.macroEnabled.12", "docm" ),
   APPLICATION_WORD_DOTM( "application/vnd.ms-word.template.macroEnabled.12", "dotm" ),

   APPLICATION_MSEXCEL( "application/vnd.ms-excel", "xls", "xlt", "xla" ),
   APPLICATION_EXCEL_XLSX( "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx" ),
   APPLICATION_EXCEL_XLTX( "application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx" ),
   APPLICATION_EXCEL_XLSM( "application/vnd.ms-excel.sheet.macroEnabled.12", "xlsm" ),
   APPLICATION_EXCEL_XLTM( "application/vnd.ms-excel.template.macroEnabled.12", "xltm" ),
   APPLICATION_EXCEL_XLAM( "application/vnd.ms-excel.addin.macroEnabled.12", "xlam" ),
   APPLICATION_EXCEL_XLSB( "application/vnd.ms-excel.sheet.binary.macroEnabled.12", "xlsb" ),

   APPLICATION_MSPOWERPOINT( "application/vnd.ms-powerpoint", "ppt", "pot", "pps", "ppa" ),
   APPLICATION_POWERPOINT_PPTX( "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx" ),
   APPLICATION_POWERPOINT_POTX( "application/vnd.openxmlformats-officedocument.presentationml.template", "potx" ),
   APPLICATION_POWERPOINT_PPSX( "application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx" ),

   APPLICATION_MSPROJECT( "application/vnd.ms-project", "mpp" ),
   APPLICATION_OUTLOOK( "application/vnd.ms-outlook", "msg" ),
   MESSAGE_RFC822( "message/rfc822", "eml" ),

   APPLICATION_JSON( "application/json", "json" ),

   APPLICATION_PROBLEM_JSON( "application/problem+json", "pj" ),

   ABACUS_ASR( "application/x-abacus-asr", "asr" ),
   ;

   AbaMimeType( @Nonnull String mimeTypeAsString,
                @Nonnull String fileExtension,
                String... additionalFileExtensions )
   {
      mMimeTypeAsString = mimeTypeAsString;
      // The database key is the first extension in upper case, so "pdf" becomes "PDF";
      // getAbaMimeTypeFromDBString reverses it by lower-casing.
      mDBKey = fileExtension.toUpperCase();


      boolean check = fileExtension.length() <= 4;
      if ( !check )
         throw new IllegalArgumentException( "The first extension must not be longer than 4 characters." );

      // Only types starting with "text/" count as text, so APPLICATION_JSON and IMAGE_SVG do not.
      mIsTextMimeType = mMimeTypeAsString.startsWith( "text/" );
      mFileExtensions = ArrayUtil.insertAtStart( fileExtension, additionalFileExtensions );
      mDefaultFileExtension = fileExtension;
   }

   /**
    * Liefert eine Liste mit allen bekannten MimeTypes
    */
   @Nonnull
   public static Set<AbaMimeType> getAllAbaMimeTypes()
   {
      return EnumSet.allOf( AbaMimeType.class );
   }

   /**
    * Liefert den Schluessel, um den MimeType effizient in der Datenbank abspeichern zu koennen.
    */
   @Nonnull
   public String getDBKey()
   {
      return mDBKey;
   }

   @Nullable
   public static AbaMimeType getAbaMimeTypeFromString( @Nullable String mimeTypeString )
   {
      if ( StringUtil.isEmpty( mimeTypeString ) )
         return null;

      // The map is created on the first call, keyed by each lower-cased MIME string, and kept for
      // later calls.
      if ( mMimeTypesByString == null )
      {
         HashMap<String, AbaMimeType> newMap = new HashMap<String, AbaMimeType>();
         for ( AbaMimeType mimeType : values() )
            newMap.put( mimeType.getMimeTypeAsString().toLowerCase(), mimeType );

         mMimeTypesByString = newMap;
      }

      return mMimeTypesByString.get( mimeTypeString.toLowerCase() );
   }

   @Nullable
   public static AbaMimeType getAbaMimeTypeFromFileExtension( @Nullable String fileExtension )
   {
      if ( fileExtension == null )
         return null;

      // Every extension of every constant becomes a key, and for a duplicate extension the
      // constant declared last wins.
      if ( mMimeTypesByFileExtension == null )
      {
         Map<String, AbaMimeType> newMap = new HashMap<String, AbaMimeType>();
         for ( AbaMimeType mimeType : values() )
         {
            if ( mimeType.mFileExtensions != null )
            {
               for ( String s : mimeType.mFileExtensions )
                  newMap.put( s.toLowerCase(), mimeType );
            }
         }

         mMimeTypesByFileExtension = newMap;
      }

      return mMimeTypesByFileExtension.get( fileExtension.toLowerCase() );
   }

   @Nullable
   public static AbaMimeType getAbaMimeTypeFromDBString( @Nullable String dbString )
   {
      if ( dbString == null )
         return null;

      // The key is resolved as an extension, so a key shared by two constants resolves the same
      // way; for example, "JS" gives APPLICATION_X_JAVASCRIPT.
      return getAbaMimeTypeFromFileExtension( dbString.toLowerCase() );
   }

   @Nullable
   public static AbaMimeType getAbaMimeTypeFromFile( @Nullable String file )
   {
      if ( file == null )
         return null;

      int i = -1;
      AbaMimeType result = null;
      String ext = null;
      // Tries the text after each dot from left to right and stops at the first match. For
      // example, "a.b.pdf" tries "b.pdf" and then "pdf", giving APPLICATION_PDF; a name without
      // any dot gives null.
      while ( result == null )
      {
         i = file.indexOf( ".", i + 1 );
         if ( i < 0 || i >= file.length() )
            break;

         ext = StringUtil.substring( file, i + 1 ).toLowerCase();
         result = getAbaMimeTypeFromFileExtension( ext );
      }

      return result;
   }

   @Nonnull
   public static AbaMimeType getAbaMimeTypeFromFile( @Nonnull File file, @Nonnull AbaMimeType defaultMimeType )
   {
      String fileExt = FileUtil.getExtensionFromFile( file );
      AbaMimeType type = getAbaMimeTypeFromFileExtension( fileExt );

      // An unknown or missing extension returns the caller's defaultMimeType instead of null.
      return type != null ? type : defaultMimeType;
   }

   @Nullable
   public static AbaMimeType getAbaMimeTypeFromContentType( String contentType )
   {
      if ( StringUtil.is( contentType ) )
      {
         // Parameters after the first semicolon are dropped and nothing is trimmed. So "text/html;
         // charset=UTF-8" gives TEXT_HTML, but "text/html ;charset=UTF-8" gives null.
         int index = contentType.indexOf( ';' );
         String mimeTypeAsString;
         if ( index >= 0 )
            mimeTypeAsString = contentType.substring( 0, index );
         else
            mimeTypeAsString = contentType;

         return getAbaMimeTypeFromString( mimeTypeAsString );
      }

      return null;
   }

   @Override
   public String toString()
   {
      // Returns the MIME string, so concatenation and logging show "text/html" rather than the
      // constant name.
      return mMimeTypeAsString;
   }

   public String getMimeTypeAsString()
   {
      return mMimeTypeAsString;
   }

   @Deprecated
   public boolean getIsTextMimeType() { return mIsTextMimeType; }
   public boolean isTextMimeType() { return mIsTextMimeType; }

   public String getDefaultFileExtension() { return mDefaultFileExtension; }

   public List<String> getFileExtensions() { return ArrayUtil.asUnmodifiableList( mFileExtensions ); }

   private final String mMimeTypeAsString;
   private final boolean mIsTextMimeType;
   private final String mDefaultFileExtension;
   private final String[] mFileExtensions;
   private final String mDBKey;

   /**
    * Lazily built lookup caches that stay null until the matching lookup method first runs.
    */
   private static Map<String, AbaMimeType> mMimeTypesByString;
   private static Map<String, AbaMimeType> mMimeTypesByFileExtension;
}
