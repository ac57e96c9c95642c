/*
 * Locates the file of a native library by repeating a library search through reflective calls to
 * non-public ClassLoader methods, and returns the first file that a load attempt accepts. The
 * method handles are resolved once in static fields. The boot and user search paths are read
 * lazily on the first search and kept in shared static arrays. Candidates are tried in a fixed
 * order: an absolute name, then the class loader's own findLibrary answer, then each boot path,
 * then each user path when a class loader exists. A command-line entry point prints the result for
 * one library name.
 */
package ch.abacus.java;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JniLibUtil
{
    private static final Logger LOG = Logger.getLogger(JniLibUtil.class.getSimpleName());

    private static final Method INITIALIZE_PATH_METHOD = ReflectionUtil.getAccessibleMethod(ClassLoader.class, "initializePath", String.class);

    private static final Method LOAD_LIBRARY_0_METHOD = ReflectionUtil.getAccessibleMethod(ClassLoader.class, "loadLibrary0", Class.class, File.class);

    private static final Method FIND_LIBRARY_METHOD = ReflectionUtil.getAccessibleMethod(ClassLoader.class, "findLibrary", String.class);

    /**
     * Both arrays are filled together on the first loadLibrary call, which tests only sys_paths
     * for null, and every later search reuses them.
     */
    private static String[] usr_paths;

    private static String[] sys_paths;

    //--- implementation

    private static String[] initializePath(final String propname)
    {
        return (String[])ReflectionUtil.callStatic(INITIALIZE_PATH_METHOD, propname);
    }


    /**
     * Invokes the static method with a null receiver. A load that fails with UnsatisfiedLinkError
     * is logged and reported as false so the caller can try the next candidate, while any other
     * failure is rethrown unchecked.
     */
    private static boolean loadLibrary0(final Class fromClass, final File file)
    {
        try
        {
            return (Boolean)LOAD_LIBRARY_0_METHOD.invoke(null, fromClass, file);
        }
        catch(InvocationTargetException e)
        {
            if (e.getCause() instanceof UnsatisfiedLinkError)
            {
                LOG.warning(e.getCause().getMessage());
                return false;
            }
            else
            {
                throw ExceptionUtil.toUnchecked(e);
            }
        }
        catch(IllegalAccessException e)
        {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    @Nullable private static File loadLibrary(@Nullable Class fromClass, @Nonnull String name, boolean isAbsolute)
    {
        File libFile;
        // A null class means there is no loader, which skips both the findLibrary step and the
        // user path loop below.
        ClassLoader loader = fromClass == null ? null : fromClass.getClassLoader();
        if (sys_paths == null)
        {
            usr_paths = initializePath("java.library.path");
            sys_paths = initializePath("sun.boot.library.path");
        }
        if (isAbsolute)
        {
            libFile = new File(name);
            if (loadLibrary0(fromClass, libFile))
            {
                return libFile;
            }
            else
            {
                return null;
            }
        }
        if (loader != null)
        {
            String libFilename = (String)ReflectionUtil.invoke(FIND_LIBRARY_METHOD, loader, name);
            if (libFilename != null)
            {
                libFile = new File(libFilename);
                // A relative answer from findLibrary ends the search with null rather than falling
                // through to the path lists.
                if (!libFile.isAbsolute())
                {
                    return null;
                }
                if (loadLibrary0(fromClass, libFile))
                {
                    return libFile;
                }
                else
                {
                    return null;
                }
            }
        }

        for(String sys_path : sys_paths)
        {
            // mapLibraryName adds the platform prefix and suffix; for example, foo becomes
            // libfoo.so on Linux or foo.dll on Windows.
            libFile = new File(sys_path, System.mapLibraryName(name));
            if (loadLibrary0(fromClass, libFile))
            {
                return libFile;
            }
        }
        if (loader != null)
        {
            for(String usr_path : usr_paths)
            {
                libFile = new File(usr_path, System.mapLibraryName(name));
                if (loadLibrary0(fromClass, libFile))
                {
                    return libFile;
                }
            }
        }
        return null;

    }

    ////////////////////////////////////
    // Public methods
    ////////////////////////////////////

    /**
     * Retrieves the library file for a loaded library, looked up through the class loader of the calling class.
     * A relative result is turned into a canonical file.
     *
     * @param libName the library name
     * @return the library file, or null if none was found.
     */
    @Nullable public static File getLoadedLibraryFile(@Nonnull String libName)
    {
        // Searches relative to the class reported by ExceptionUtil.getCallerSourceClass and never
        // with an absolute name.
        File file = loadLibrary(
                ExceptionUtil.getCallerSourceClass(),
                libName,
                false);
        // A relative file can only come from a relative entry in the path lists. It is resolved
        // against the working directory, and an IOException there yields null.
        if (file != null && !file.isAbsolute())
        {
            try
            {
                return file.getCanonicalFile();
            }
            catch(IOException e)
            {
                return null;
            }
        }
        else
        {
            return file;
        }
    }

    public static void main(String[] args)
    {
        if (args.length == 1)
        {
            File libFile = getLoadedLibraryFile(args[0]);
            if (libFile != null)
            {
                System.out.println("Path for module '" + args[0] + "' is '" + libFile.getPath() + "'.");
            }
            else
            {
                System.out.println("No libfile found for module '" + args[0] + "'");
            }
        }
        else
        {
            System.err.println("Specify a module.");
        }
    }
}
