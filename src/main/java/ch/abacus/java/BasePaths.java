/*
 * Names the directories and files of an installation as string constants and finds where that
 * installation lives. getRoot picks the root by operating system: a value read from the current
 * user's Windows registry, or a fixed directory on macOS and on other Unix-like systems. getPath
 * appends child segments to that root. getAbacServerLocation reads through a LazyLoaded holder
 * built on getAbacServerLocationImpl, which tries the abac.home property, then the fixed roots,
 * then user.dir, java.home and each java.library.path entry, and keeps the first candidate that
 * checkAbacLocation accepts.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BasePaths
    {
    public static final String ABAC = "abac";
    public static final String MAC_ABACUS = "Abacus";
    public static final String UNIX_ABACUS = "abacus";
    public static final String KD = "kd";
    public static final String NR = "nr";
    public static final String SYSTEM = "system";
    public static final String STYLES = "styles";
    public static final String OUT = "out";
    public static final String JAVA = "java";
    public static final String MENU = "menu";
    public static final String DB = "db";
    public static final String KSE = "kse";
    public static final String DF = "df";
    /**
     * Holds the same value as DF, so both constants name the same directory.
     */
    public static final String BIN_WIN_32 = "df";
    public static final String BIN_WIN_64 = "df_win64";
    public static final String BIN_UNIX = "bin";
    public static final String TMP = "tmp";
    public static final String TMP_SERVER = "tmp_server";
    public static final String LOG = "log";
    public static final String BIN = "bin";
    public static final String EXPORT = "export";
    public static final String CONVERSION = "conversion";
    public static final String BOOKS = "books";
    public static final String DOCUMENTS = "documents";
    /**
     * A relative path joined with the platform separator, for example java/cache where the
     * separator is a slash.
     */
    public static final String CLASSCACHE_PATH = JAVA + File.separator + "cache";
    public static final String HTTP_ROOT = "http_root";
    public static final String DATA_SCOPE = "data_scope";
    public static final String IMAGES_SCOPE = "images_scope";
    public static final String HELP = "help";
    public static final String PVSW = "pvsw";
    public static final String FONTS = "fonts";
    public static final String ETC = "etc";
    public static final String DOC = "doc";
    public static final String JRE = "jre";
    public static final String ABAVISION = "abavision";
    public static final String DEFINITION = "definition";
    public static final String ABAHOOKDATA = "abahookdata";
    public static final String CTREE = "ctree";
    public static final String CTREEDATA = "ctreedata";
    public static final String ABAHOOKCTREE = "abahookctree";
    public static final String SETUP = "setup";
    public static final String CUBESQL = "cubesql";
	public static final String PROMETHEUS = "prometheus";
	public static final String PROMETHEUSDATA = "prometheusdata";
	public static final String GRAFANA = "grafana";
	public static final String SYNCTHING = "syncthing";
    public static final String MONETDBDATA = "monetdbdata";
    public static final String VECTOR = "vector";
	public static final String TEMPO = "tempo";
	public static final String TEMPODATA = "tempodata";
    public static final String SERVERMANAGER = "servermanager";
    public static final String SERVERMANAGERDATA = "servermanagerdata";
    public static final String SERVERMANAGER_DB_FILE = "data.db";
    /**
     * Separator-wrapped forms for matching a whole directory name inside a longer path, e.g.
     * /abac/ on Unix and \abac\ on Windows.
     */
    public static final String ABAC_TAG = File.separator + ABAC + File.separator;
    public static final String ABACUS_TAG = File.separator + UNIX_ABACUS + File.separator;
    public static final String ABAC_HOME_PROPERTY = "abac.home";
    public static final String JAVA_HOME_PROPERTY = "java.home";
    public static final String STARTUP_DIR_PROPERTY = "user.dir";
    public static final String SYSTEM_PATH_PROPERTY = "java.library.path";
    public static final String SCOPES = "scopes";
    public static final String USER_DOCUMENTS = "userdocuments";
    public static final String TRIGGERS = "triggers";
    public static final String USERS = "users";
    public static final String CATEGORIES = "categories";
    public static final String SHARED = "shared";
    public static final String SEARCH = "search";
    public static final String TABLES = "tables";
    public static final String SPOOL = "spool";
    public static final String PW = "pw";
    public static final String CERT = "cert";
    public static final String PRIVATE = "private";
    public static final String TRUSTED = "trusted";
    public static final String CACERTS = "cacerts";
    public static final String PROPERTIES_EXT = ".properties";
    public static final String DATABASE_INI = "database.ini";
    public static final String ABADB_INI = "abadb.ini";
    public static final String ATK_INI = "atk.ini";
    /**
     * Always uses a forward slash, because checkAbacLocation turns Windows separators into slashes
     * before it searches for this token.
     */
    public static final String ABAC_TOKEN = "/abac";
    public static final String EXTERNAL_PATHS = "externalpaths.filter";
    public static final String INTERNAL_PATHS = "internalpaths.filter";
    public static final String EXTERNAL_PATHS_DEFAULT = "externalpathdefaults.filter";
    public static final String AUDIT = "audit";
    public static final String LOG_PROCESSOR = "logprocessor";
    public static final String CLIENTS = "clients";
    public static final String WRAPPER = "wrapper";
    public static final String ABAREG_XML = "abareg.xml";
    public static final String RS_DISCOVERY_FILE_NAME = "apis_v1.json";
    public static final String AVOID_SERVICE_RESTART_FILE_NAME = "avoidServiceRestart";
    public static final String MAPS = "maps";
    public static final String JAR_LOCATION_MAP_FILE_NAME = "jarlocation.map";
	public static final String ABACUS_LOCATION_PROPERTY = "ch.abacus.location";
    public static final String EXCEPTIONS = "exceptions";
    /**
     * Resolves to log/exceptions with a slash separator, relative to whatever base it is later
     * joined with.
     */
    public static final String EXCEPTIONS_LOG = LOG + File.separator + EXCEPTIONS;
    public static final String JETTY_PROPERTIES = "jetty.properties";

    public enum LogProcessorClient
    {
        audit,
        notify,
        replication,
        search
    }

    @Nonnull
    public static File getMACOSXRoot()
        {
        // A fixed location; nothing here checks that the directory exists.
        return new File("/Library/Abacus");
        }

    @Nonnull
    public static File getUnixRoot()
        {
        return new File("/opt/abacus");
        }

    @Nullable
    @RestrictedTo("abaclient")
    public static File getWindowsRoot()
        {
        // Try-with-resources closes the opened user registry key on every exit path, including the
        // early return.
        try (var root = WindowsRegistry.openUserKeyRead("Software\\ABACUS Research AG"))
            {
            var abacLocation = WindowsRegistry.readString(root, "ABAC Location", null);
            // A missing or empty value falls through to the null return.
            if (!StringUtil.isEmpty(abacLocation))
                return new File(abacLocation);
            }
        catch (IOException ex)
            {
            // A failing registry read is logged and then treated like an absent value.
            LogUtil.strange(ex);
            }
        return null;
        }

    @Nullable
    @RestrictedTo("abaclient")
    public static File getRoot()
        {
        // Windows is tested first; a system that none of the three checks recognises yields null.
        if (OSUtil.isWindows())
            return getWindowsRoot();

        if (OSUtil.isMac())
            return getMACOSXRoot();

        if (OSUtil.isUnixDerivate())
            return getUnixRoot();

        return null;
        }

    @Nullable
    @RestrictedTo("abaclient")
    public static File getPath(String ... segments)
        {
        // Without a root the segments are ignored and null is returned, and a null segments array
        // returns the bare root. Otherwise each segment becomes a child of the previous one, so
        // getPath("kd", "log") on Unix gives the Unix root followed by kd/log.
        File result = getRoot();
        if (result == null)
            return null;

        if (segments == null)
            return result;

        for (var segment : segments)
            {
            result = new File(result, segment);
            }
        return result;
        }

    public static @TestOnly void initAbacLocationToUserHome()
        {
        // Points abac.home at an abac directory under FileUtil.getUserHomeAbacus(); it only
        // affects lookups that read the property after this call.
        System.setProperty("ch.abacus.noide", "true");
        System.setProperty(ABAC_HOME_PROPERTY, new File(FileUtil.getUserHomeAbacus(), "/abac").getPath());
        }

    @RestrictedTo("ch.abacus.lib.system.AbaSystemPaths")
    public static String checkAbacLocation(String aPath)
        {
        // A null or empty path is rejected with null. On systems other than Windows, any other
        // path is accepted unchanged.
        if (StringUtil.isEmpty(aPath))
            return null;
        if (OSUtil.isWindows())
            {
            // Normalises the path to lower case with slashes and no trailing slash, then keeps it
            // up to the last /abac segment. Example: C:\Prog\abac\kd\ becomes c:/prog/abac/kd,
            // /abac sits at 7, the character at 12 is '/', so c:/prog/abac is returned.
            aPath = aPath.replace(File.separatorChar, '/');
            aPath = StringUtil.rightTrim(aPath, '/').toLowerCase();
            int pos = aPath.lastIndexOf(ABAC_TOKEN);
            if (pos < 0)
                return null;
            if (pos + ABAC_TOKEN.length() == aPath.length())
                return aPath;
            // Only a whole segment counts: for c:/x/abacus the last /abac is followed by 'u', so
            // the result is null. Because lastIndexOf finds the last match, such a path is
            // rejected even if an earlier, whole /abac segment exists.
            return aPath.charAt(pos + ABAC_TOKEN.length()) == '/' ? aPath.substring(0, pos + ABAC_TOKEN.length()) : null;
            }
        return aPath;
        }

    @RestrictedTo({"ch.abacus.abapatch.BuildInfoClient", "ch.abacus.java.VirtualClassIndex"})
    public static boolean isAbacServerLocationAvailable()
        {
        return getAbacServerLocation() != null;
        }

    @Nullable
    @RestrictedTo({
			"ch.abacus.abapatch.*",
			"ch.abacus.lib.system.AbaSystemPaths",
            "ch.abacus.java.VirtualClassIndex",
            "ch.abacus.lib.db.util.TableBackup"
			})
    public static File getAbacServerLocation()
        {
        return ABAC_SERVER_LOCATION.get();
        }
    
    @Reviewed("CR-ATK-183")
    private static final LazyLoaded<File> ABAC_SERVER_LOCATION = ObjectUtil.lazyLoaded(BasePaths::getAbacServerLocationImpl);

    @Nullable
    private static File getAbacServerLocationImpl()
        {
        // Inside the IDE the abac.home property is ignored by passing null, which
        // checkAbacLocation rejects.
        String result = checkAbacLocation(IDEUtil.isInIdeaRunning() ? null : System.getProperty(ABAC_HOME_PROPERTY));
        if (result != null)
            LogUtil.throttleLog(LogUtil.getLogger(), Level.INFO, "abac.home=%s", result);

        // On macOS and Unix-like systems an unset or rejected abac.home ends the search at the
        // fixed root, which is returned without canonicalisation. The later fallbacks run only on
        // Windows or on unrecognised systems.
        if (result == null && OSUtil.isMac())
            return getMACOSXRoot();

        if (result == null && OSUtil.isUnixDerivate())
            return getUnixRoot();

		if (result == null)
			result = checkAbacLocation(System.getProperty(STARTUP_DIR_PROPERTY));

		if (result == null)
			result = checkAbacLocation(System.getProperty(JAVA_HOME_PROPERTY));

		if (result == null)
			{
            // Entries are split on ';', the Windows path-list separator, and the first accepted
            // entry stops the loop.
            var st = new StringTokenizer(System.getProperty(SYSTEM_PATH_PROPERTY), ";");
            while (st.hasMoreTokens() && result == null)
                result = checkAbacLocation(st.nextToken());
			}

        // Only paths found through the property or the fallbacks are canonicalised; null means
        // that no candidate matched.
        return result == null ? null : FileUtil.getCanonical(new File(result));
        }

    public static Path getThisJREPath()
        {
        // The home directory of the running JVM, as reported by java.home.
        return Paths.get(System.getProperty(JAVA_HOME_PROPERTY));
        }

    }
