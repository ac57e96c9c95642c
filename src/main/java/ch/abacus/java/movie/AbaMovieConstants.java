/*
 * Shared string keys for movie data, plus lookup of a development module directory named by the
 * developmentserver.vaadinmodule system property. The property is read once at class
 * initialisation, so later changes to it are not seen.
 */
package ch.abacus.java.movie;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.SpecificObject;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

@SuppressWarnings({ "WeakerAccess", "unused" })
public final class AbaMovieConstants {
  public static final String MOVIE_ID_KEY = "movie-id";
  public static final String MOVIE_ID_SCOPE_KEY = "movie-id-scope";
  public static final String MOVIE_MSG_SCREENSHOT = "screenshot: ";
  public static final String MOVIE_ITEM_ID = "movie-item-id";
  public static final String MOVIE_INITIALIZED = "movie-initialized";

  private AbaMovieConstants() {}

  public static final SpecificObject ANY_VALUE = new SpecificObject();

  private static final String DEV_VAADIN_MODULE_PROPERTY = "developmentserver.vaadinmodule";
  private static final String DEV_VAADIN_MODULE = System.getProperty(DEV_VAADIN_MODULE_PROPERTY);
  public static final boolean HAS_DEV_VAADIN_MODULE = !StringUtil.isEmpty(DEV_VAADIN_MODULE);

  @Nonnull
  public static File getDevVaadinModule() {
    // With the property unset, DEV_VAADIN_MODULE is null and new File throws NullPointerException,
    // so callers check HAS_DEV_VAADIN_MODULE first.
    File ret = new File(DEV_VAADIN_MODULE);
    if (!ret.isDirectory()) {
      throw new IllegalStateException(
          "Invalid " + DEV_VAADIN_MODULE_PROPERTY + " property. Path is not a directory: " + ret);
    }
    return ret;
  }

  @Nonnull
  public static String getDevVaadinWebApp() {
    // Resolves src/main/webapp below the module and returns its canonical path, wrapping an
    // IOException together with that path.
    File ret = new File(getDevVaadinModule(), "src/main/webapp");
    if (!ret.isDirectory()) {
      throw new IllegalStateException("Webapp not exists: " + ret);
    }
    try {
      return ret.getCanonicalPath();
    } catch (IOException e) {
      throw ExceptionUtil.toUnchecked(e, ret);
    }
  }
}
