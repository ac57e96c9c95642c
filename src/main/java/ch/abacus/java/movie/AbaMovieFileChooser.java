/*
 * A JFileChooser that on Windows replaces its UI with a Metal-based one whose file view picks
 * icons and names itself, plus static helpers that keep a last-used directory in the user-root
 * Preferences under a caller-chosen key. Callers load the stored directory into a chooser before
 * showing it and store the chooser's current directory afterwards; a stored path that is no longer
 * a directory is ignored.
 */
package ch.abacus.java.movie;

import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * Special JFileChooser which has some special icons on Windows.
 */
@SuppressWarnings("unused")
public final class AbaMovieFileChooser extends JFileChooser {
  public AbaMovieFileChooser() {
  }

  public AbaMovieFileChooser(String currentDirectoryPath) {
    super(currentDirectoryPath);
  }

  public AbaMovieFileChooser(File currentDirectory) {
    super(currentDirectory);
  }

  /**
   * JFileChooser constructors call setup, so the Windows UI is installed for every instance; other
   * systems keep the default UI.
   */
  @Override
  protected void setup(FileSystemView view) {
    super.setup(view);
    if (OSUtil.isWindows()) {
      setUI(new WindowsUI(this));
    }
  }

  public static void loadCurrentDirectory(@Nonnull final JFileChooser fileChooser, @Nonnull final String prefName) {
    loadCurrentDirectory(fileChooser, prefName, null);
  }

  /**
   * Precedence is the stored directory, then defaultDir, and otherwise the chooser's directory
   * stays untouched.
   */
  public static void loadCurrentDirectory(
      @Nonnull final JFileChooser fileChooser, @Nonnull final String prefName, @Nullable final File defaultDir) {
    File dir = getStoredDirectory(prefName);
    if (null == dir) {
      dir = defaultDir;
    }
    if (null != dir) {
      fileChooser.setCurrentDirectory(dir);
    }
  }

  @Nullable
  public static File getStoredDirectory(@Nonnull final String prefName) {
    // A missing key yields null, which is treated the same as an empty stored value.
    String lastPathString = Preferences.userRoot().get(prefName, null);
    if (StringUtil.isEmpty(lastPathString)) {
      return null;
    }
    File lastPath = new File(lastPathString);
    if (!lastPath.isDirectory()) {
      return null;
    }
    return lastPath;
  }

  public static void storeCurrentDirectory(@Nonnull final JFileChooser fileChooser, @Nonnull final String prefName) {
    File currentDir = fileChooser.getCurrentDirectory();
    if (null == currentDir) {
      return;
    }
    Preferences.userRoot().put(prefName, currentDir.getPath());
  }

  private static class WindowsUI extends MetalFileChooserUI {
    private ViewImpl view;

    WindowsUI(JFileChooser chooser) {
      super(chooser);
    }

    @Override
    public FileView getFileView(JFileChooser fc) {
      // One view per UI is created lazily and reused, so the icons it caches persist across calls.
      if (view == null) {
        view = new ViewImpl();
      }

      return view;
    }

    private class ViewImpl extends BasicFileView {
      @Override
      public Icon getIcon(File f) {
        // Checks the icon cache first; only on a miss is an icon chosen by file type and then
        // cached for f.
        Icon icon = getCachedIcon(f);

        if (icon != null) {
          return icon;
        } else if (f.isDirectory()) {
          String parent = f.getParent();

          if ((parent != null) && parent.startsWith("::{") && "".equals(f.getName())) {
            // Nameless directories below a "::{" shell folder get the hard drive icon
            icon = hardDriveIcon;
          } else {
            icon = directoryIcon;
          }
        } else {
          icon = fileIcon;
        }

        cacheIcon(f, icon);

        return icon;
      }

      @Override
      public String getName(File f) {
        // Directories whose name is empty, such as filesystem roots, show their full path instead
        // of a blank label.
        if (f.isDirectory() && "".equals(f.getName())) {
          return f.getPath();
        } else {
          return super.getName(f);
        }
      }
    }
  }

  @Nonnull
  public static File getDefaultLoadDirectory() {
    // Only builds the path under user.home; the directory is not created here.
    return new File(System.getProperty("user.home"), "abamovie-vaadin-load-recordings");
  }
}
