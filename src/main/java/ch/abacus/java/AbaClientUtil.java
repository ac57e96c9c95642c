/*
 * Builds the client's user agent string and reads flags back from it, resolves the client's
 * folders under the user home, and assembles JVM --add-opens arguments. Folder paths chain from
 * userDirectory to userAbaClientFolder to abaLaunchConfigDirectory, and system properties can
 * override the first two levels. The server jars folder lives below the launch config folder under
 * a random name, stored in user Preferences on first use so later runs reuse it.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.TestOnly;

import java.io.File;
import java.security.SecureRandom;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AbaClientUtil
{
   public static final String USER_HOME_SUB = "abaclient.user.home.root.sub";
   public static final String USER_HOME_ROOT = "abaclient.user.home.root.usb";

   /**
    * Creates the user agent string from the given version and operating system.
    */
   @Nonnull
   public static String createUserAgentString( Version version )
   {
      // The platform part comes from OSUtil and gets " win32bit" appended only on 32-bit Windows,
      // which isWindows32BitUserAgent later detects.
      return "AbaClient/" + version + " (" + OSUtil.getPlatformString() + getWin32BitString() + ")";
   }

   @Nonnull
   private static String getWin32BitString()
   {
      return OSUtil.isWindows() && OSUtil.isWin32Bit() ? " win32bit" : "";
   }

   public static boolean isWindows32BitUserAgent( @Nullable String userAgent )
   {
      // This is a case-insensitive substring match, so "win32bit" anywhere in the string counts;
      // null gives false.
      return userAgent != null && userAgent.toLowerCase().contains( "win32bit" );
   }

   public static boolean isArm64UserAgent( @Nullable String userAgent )
   {
      return userAgent != null && userAgent.toLowerCase().contains( "aarch64" );
   }

   /**
    * Liefert true ab der Abacus Major-Version 2023
    */
   public static boolean hasAbacusArmJXBrowser(Version abacusVersion)
   {
      // Only the major number is compared: 2023 or later gives true, and 2022 gives false.
      return abacusVersion.getMajor() >= 2023;
   }

   public static boolean isMacOSArm64()
   {
      return OSUtil.isArm64();
   }

   @Nonnull
   public static File serverJarsMainFolder()
   {
      // JAR_KEY names both the Preferences node and the key inside it that stores the folder name.
      Preferences jarKey = Preferences.userRoot().node( JAR_KEY );
      // The folder name is read, or generated and stored, even when a JAR_PATH override replaces
      // this default below.
      File serverJarsMainFolder = new File( abaLaunchConfigDirectory(), getJarsMainFolderName( jarKey ) );

      // ein in den Preferences gesetzter Pfad hat Vorrang vor dem Standardordner
      String path = jarKey.get( JAR_PATH, null );
      if ( StringUtil.isNotEmpty( path ) )
         serverJarsMainFolder = new File( path );

      // Creates the folder and any missing parents before returning it.
      if ( !serverJarsMainFolder.exists() )
         serverJarsMainFolder.mkdirs();

      return serverJarsMainFolder;
   }

   /**
    * returns the user home folder, which may be overridden by the USER_HOME_ROOT property
    */
   public static File userDirectory()
   {
      return new File( System.getProperty( USER_HOME_ROOT, System.getProperty( "user.home" ) ) );
   }

   /**
    * returns the root folder were config and cache files should be stored like
    * .abacus
    */
   @Nonnull
   public static File userAbaClientFolder()
   {
      return new File( userDirectory(), System.getProperty( USER_HOME_SUB, ".abacus" ) );
   }

   /**
    * returns the abaclient subfolder of the user folder to store configuration files like launch configurations
    */
   @Nonnull
   public static File abaLaunchConfigDirectory()
   {
      return new File( userAbaClientFolder(), "abaclient" );
   }

   private static String getJarsMainFolderName( Preferences jarKey )
   {
      // A name is generated and persisted only when none is stored, so every later call returns
      // the same name.
      if ( jarKey.get( JAR_KEY, null ) == null )
      {
         String folderName = createRandomJarFolder();
         jarKey.put( JAR_KEY, folderName );
      }
      return jarKey.get( JAR_KEY, null );
   }

   private static String createRandomJarFolder()
   {
      SecureRandom random = new SecureRandom();
      int randomVal = random.nextInt();
      // Math.abs(Integer.MIN_VALUE) stays negative, so that value is mapped to 0; the result is a
      // decimal string from "0" to "2147483647".
      if ( randomVal == Integer.MIN_VALUE )
         randomVal = 0;
      else
         randomVal = Math.abs( randomVal );

      return String.valueOf( randomVal );
   }

   @Nonnull
   public static Set<String> getAddOpensJvmArgs( boolean includeWindows )
   {
      // Adds arguments common to all platforms, plus one Windows look-and-feel entry when
      // includeWindows is set and two entries that depend on running on macOS.
      Set<String> ret = New.hashSet( 32 );

      ret.add( "--add-opens=java.base/java.io=ALL-UNNAMED" );
      ret.add( "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED" );
      ret.add( "--add-opens=java.base/java.lang=ALL-UNNAMED" );
      ret.add( "--add-opens=java.base/java.util.regex=ALL-UNNAMED" );
      ret.add( "--add-opens=java.base/java.util.zip=ALL-UNNAMED" );
      ret.add( "--add-opens=java.base/java.util=ALL-UNNAMED" );
      ret.add( "--add-opens=java.base/sun.net.www.protocol.http=ALL-UNNAMED" );
      ret.add( "--add-opens=java.base/sun.nio.cs=ALL-UNNAMED" );

      if ( includeWindows )
         ret.add( "--add-opens=java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED" );

      // Unlike the Windows entry, the macOS entries depend on the current OS rather than on a
      // parameter.
      if ( OSUtil.isMac() )
      {
         ret.add( "--add-opens=java.desktop/sun.lwawt.macosx=ALL-UNNAMED" );
         ret.add( "--add-opens=java.desktop/java.awt.dnd=ALL-UNNAMED" );
      }

      ret.add( "--add-opens=java.desktop/java.awt.color=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/java.awt.event=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/java.awt=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/javax.swing.plaf.basic=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/javax.swing.text=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/javax.swing=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/sun.awt.shell=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/sun.awt=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/sun.font=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/sun.swing=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/sun.print=ALL-UNNAMED" );
      ret.add( "--add-opens=java.logging/java.util.logging=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/javax.swing.colorchooser=ALL-UNNAMED" );
      ret.add( "--add-opens=java.desktop/javax.swing.text.html=ALL-UNNAMED" );

      return ret;
   }

   /**
    * Key inside the jars node that holds the generated folder name; the same string is also the
    * node's path under the user root.
    */
   private static final String JAR_KEY = "abaclientserverjars";
   /**
    * Key for an optional folder path that replaces the generated default folder.
    */
   private static final String JAR_PATH = "jarpath";

   @TestOnly
   public static void main( String[] args ) {
       System.out.println( AbaClientUtil.createUserAgentString( new Version( 1, 2 ) ) );
   }
}
