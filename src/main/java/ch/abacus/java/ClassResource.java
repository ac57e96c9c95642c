/*
 * Describes a readable resource that may be missing: a nullable open method, plus helpers that
 * either fail or just test availability. The three factories find resources relative to a class,
 * relative to a class named by string, or inside a zip archive. Each factory's open method turns
 * any Throwable into null, so a missing resource and a broken one look the same to callers.
 */
package ch.abacus.java;

import ch.abacus.java.io.OnCloseInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ClassResource
{
  @Nonnull
  default InputStream getInputStream()
  {
    // A missing resource becomes an IllegalStateException that names it.
    InputStream result = getResourceAsStream();
    if (result == null) {
      throw new IllegalStateException("Resource '" + this + "' not available");
    }
    return result;
  }

  @Nullable
  InputStream getResourceAsStream();

  default boolean isAvailable()
  {
    // Availability is checked by actually opening the stream and closing it again.
    InputStream in = getResourceAsStream();
    if (in != null) {
      try {
        in.close();
      } catch (IOException _ignored) {
        // ignore
      }
      return true;
    } else {
      return false;
    }
  }

  @Nonnull
  static ClassResource create(@Nonnull Class<?> cls, @Nonnull String id)
  {
    return new ClassResource()
    {
      @Override
      public String toString()
      {
        return cls.getPackageName() + "." + id;
      }

      @Override
      @Nullable
      public InputStream getResourceAsStream()
      {
        try {
          // Resolved through Class.getResourceAsStream, so a relative id is looked up in the
          // class's package.
          return cls.getResourceAsStream(id);
        } catch (Throwable _ignored) {
          return null;
        }
      }
    };
  }

  @Nonnull
  static ClassResource create(@Nonnull String className, @Nonnull String id)
  {
    return new ClassResource()
    {
      @Nonnull
      public Class<?> getResourceClass()
      {
        try {
          return Class.forName(className);
        } catch (ClassNotFoundException | NoClassDefFoundError ex) {
          throw ExceptionUtil.toUnchecked(ex, className);
        }
      }

      @Override
      @Nullable
      public InputStream getResourceAsStream()
      {
        try {
          // The class is loaded again on each open. A load failure is made unchecked in
          // getResourceClass and then caught here, giving null.
          return getResourceClass().getResourceAsStream(id);
        } catch (Throwable _ignored) {
          return null;
        }
      }

      @Override
      public String toString()
      {
        return StringUtil.packageName(className) + "." + id;
      }
    };
  }

  @Nonnull
  static ClassResource create(@Nonnull Path zipFile, @Nonnull String path)
  {
    return new ClassResource()
    {
      @Override
      @Nullable
      public InputStream getResourceAsStream()
      {
        try {
          // A new jar file system is opened on each call, so it has to be closed on every path
          // out.
          FileSystem fs = FileUtil.newJarFileSystem(zipFile);
          Path indexPath = fs.getPath(path);
          if (!Files.exists(indexPath)) {
            fs.close();
            return null;
          }
          // Closing the returned stream also closes the file system, so callers must close it.
          return new OnCloseInputStream(Files.newInputStream(indexPath), () -> {
            try {
              fs.close();
            } catch (IOException _ignored) {
              // ignore
            }
          });
        } catch (Throwable _ignored) {
          return null;
        }
      }

      @Override
      public String toString()
      {
        return zipFile + ":" + path;
      }
    };
  }
}
