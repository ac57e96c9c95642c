/*
 * Class loader that reverses parent-first delegation for chosen names. Classes whose names match
 * one of the configured package patterns are loaded from this loader's own URLs; all other names
 * go through normal parent delegation. create turns file-system paths into those URLs.
 */
package ch.abacus.java;

import ch.abacus.java.build.BuildUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class loader that overrides certain packages
 */
@SuppressWarnings("WeakerAccess")
public class OverridingClassLoader extends URLClassLoader {
  private final Set<String> mPatterns;

  public OverridingClassLoader(@Nonnull URL[] urls, @Nullable ClassLoader parent, @Nonnull Set<String> overridingPatterns) {
    super(urls, parent);
    // Copied into an unmodifiable sorted set, so later changes to the caller's set have no effect,
    // and patterns are tried in sorted order.
    mPatterns = Collections.unmodifiableSet(new TreeSet<>(overridingPatterns));
  }

  private Class<?> loadClassFromThis(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      // An already defined class must be reused, because defining the same name twice in one
      // loader fails with LinkageError.
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        // There is no parent fallback here: a matching name that is absent from this loader's URLs
        // ends in ClassNotFoundException.
        c = findClass(name);
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    for (String pattern : mPatterns) {
      if (BuildUtil.matchPackage(pattern, name)) {
        return loadClassFromThis(name, resolve);
      }
    }
    return super.loadClass(name, resolve);
  }

  /**
   * Create OverridingClassLoader
   * @param paths paths where to find the classes/jars
   * @param parent parent class loader
   * @param overridingPatterns class name patterns to override
   * @return the classloader
   */
  @Nonnull 
  public static OverridingClassLoader create(Set<Path> paths, ClassLoader parent, @Nonnull Set<String> overridingPatterns) {
    ArrayList<URL> urls = new ArrayList<>();

    for (Path subPath : paths) {
      try {
        urls.add(new URL(subPath.toUri().toString()));
      }
      catch (MalformedURLException e) {
        // A path whose URI cannot form a URL aborts the whole creation, with an unchecked
        // exception naming that URI.
        throw ExceptionUtil.toUnchecked(e, subPath.toUri().toString());
      }
    }
    URL[] classLoaderUrls = urls.toArray(new URL[0]);

    return new OverridingClassLoader(classLoaderUrls, parent, overridingPatterns);
  }
}
