package ch.abacus.java;

import java.io.File;
import java.io.IOException;

/**Simple java application stub to setup the class loader in the right manner, so that
 * the specified main class is loaded by the configured class loader.<br/>
 */
public final class ClassLoaderStub
{
    /**
     * The properties for additional class path definition.
     * @see ClassLoaderUtil#addClassPathDefinition(String)
     */
    private static final String CLASSPATH = "ch.abacus.classpath";

    /**
     * An optional file name with additional class path definitions.
     * @see ClassLoaderUtil#processClassPathFile(java.io.File)
     */
    private static final String CLASSPATH_FILE = "ch.abacus.classpath.file";

    /**
     * Provides the main class.
     * @see #main(String[])
     */
    static final String MAINCLASS = "ch.abacus.mainclass";

    /**
     * An export file for the current classpath definitions.
     * @see ClassLoaderUtil#exportSystemClassPathFile(java.io.File)
     */
    private static final String CLASSPATH_EXPORT_FILE = "ch.abacus.classpath.export.file";

    /**
     * Is used to resolve jar directories.
     * <br/> The value of this property is a comma separated list of directories that hold jar files to be added implicit.
     */
    static final String JAR_DIRS = "ch.abacus.jar.dirs";

    /**
     * Specifies the base directory to resolve the jar directories.
     * <br/> This property is optional, the current directory is used otherwise.
     */
    private static final String BASE_DIR = "ch.abacus.base.dir";

    /**
     * Private constructor for utility class.
     */
    private ClassLoaderStub()
    {
    }

    /**
     * Starts the specified main class after setting up the class loader.
     * @param  args the arguments that must be forwarded to the main class with the given name.
     * @throws Exception when something is worse.
     */
    public static void main(String[] args) throws Exception
    {
        String mainClass = System.getProperty(MAINCLASS);

        if(StringUtil.isEmpty(mainClass))
        {
            System.err.println("[ERROR] Missing mainclass");
            // Exits with status 1; the main class is never loaded.
            System.exit(1);
        }
        else
        {
            // Must run before Class.forName so that the main class can be loaded from the added
            // entries.
            initAdditionalClassPath();

            // The String[] is wrapped in an Object[] so that invoke passes it as the single main
            // argument instead of spreading it as varargs. Passing null as the target needs a
            // static main. Exceptions thrown by main arrive wrapped in InvocationTargetException.
            Class.forName(mainClass).getDeclaredMethod("main", String[].class).invoke(null,
                    new Object[]{args});
        }
    }

    /**
     * Reads system properties and initialized the class path with the defined elements.
     * This method should be called in preparation on startup.
     * @see ClassLoaderUtil#addClassPathDefinition(String)
     */
    public static void initAdditionalClassPath()
    {
        //grab the classpath passed in via a system property
        //initialize current application class loader
        //with additional class paths
        String classPath = System.getProperty(CLASSPATH);
        if (!StringUtil.isEmpty(classPath))
        {
            ClassLoaderUtil.addClassPathDefinition(classPath);
        }

        String classPathFile = System.getProperty(CLASSPATH_FILE);
        if (!StringUtil.isEmpty(classPathFile))
        {
            File f = new File(classPathFile);
            // A missing path or a directory only prints a warning, and startup continues.
            if (f.exists() && f.isFile())
            {
                try
                {
                    ClassLoaderUtil.processClassPathFile(f);
                }
                catch (IOException e)
                {
                    System.err.println("[WARNING] Could not read additional classpath from file '" + classPathFile +
                             "': " + e.getMessage());
                }
            }
            else
            {
                System.err.println("[WARNING] Could not read '" + classPathFile + "'");
            }
        }

        String classPathExportFile = System.getProperty(CLASSPATH_EXPORT_FILE);
        if (!StringUtil.isEmpty(classPathExportFile))
        {
            try
            {
                ClassLoaderUtil.exportSystemClassPathFile(new File(
                        classPathExportFile));
            }
            catch (IOException e)
            {
                System.err.println("[WARNING] Could not write classpath to file '" + classPathExportFile +
                         "': " + e.getMessage());
            }
        }

        // With no base dir property, the empty path resolves to the current working directory once
        // it is canonicalised.
        File baseDir = new File("");
        String baseDirs = System.getProperty(BASE_DIR);
        if(! StringUtil.isEmpty(baseDirs))
        {
            baseDir = new File(baseDirs);
        }


        try
        {
            baseDir = baseDir.getCanonicalFile();
        }
        catch (IOException e)
        {
            // A base dir that cannot be canonicalised aborts initialisation with an unchecked
            // exception.
            throw ExceptionUtil.toUnchecked(e, baseDir);
        }

        String jarDirs = System.getProperty(JAR_DIRS);
        if(! StringUtil.isEmpty(jarDirs))
        {
            // The list is comma-separated, and each entry is resolved against baseDir. Empty
            // entries are skipped.
            for (String item : StringUtil.split(jarDirs, ','))
            {
                if(!StringUtil.isEmpty(item))
                {
                    item = item.trim();

                    File jarDir = new File(baseDir,  item);
                    // Directories that do not exist are skipped without a warning.
                    if (jarDir.exists() && jarDir.isDirectory())
                    {
                        for (File jar : FileUtil.listFiles(jarDir))
                        {
                            // The suffix test is case-sensitive, so "lib.JAR" is not added.
                            if (jar.getName().endsWith(".jar"))
                            {
                                ClassLoaderUtil.addFileToSystemClassLoader(jar);
                            }
                        }
                    }
                }
            }
        }
    }
}
