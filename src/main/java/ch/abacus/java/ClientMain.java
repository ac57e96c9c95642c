package ch.abacus.java;

import java.io.Console;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for command-line entry points. Subclasses implement run(); exit and the stream accessors
 * are protected so subclasses can replace them.
 */
public abstract class ClientMain
{
  private static final Logger LOG = Logger.getLogger(StringUtil.shortenedPackageName(ClientMain.class));

  private final String[] mArgs;
  private final List<String> mArguments;
  private volatile boolean mRunningSafe;
  private volatile int mAltExitCode;

  /**
   * Creates an instance of ClientMain
   *
   * @param args the arguments given by the command line
   */
  public ClientMain(String[] args)
  {
    // A null argument array is treated as no arguments.
    this.mArgs = args != null ? args : ArrayUtil.emptyStringArray();
    // List.of rejects null elements, so an args array containing null fails here.
    this.mArguments = List.of(mArgs);
    resetAltExitCode();
  }

  public void resetAltExitCode()
  {
    // -1 marks "no alternative code", so setting -1 explicitly is the same as leaving it unset.
    this.mAltExitCode = -1;
  }

  public void setAltExitCode(int altExitCode)
  {
    this.mAltExitCode = altExitCode;
  }

  public boolean isAltExitCodeAvailable()
  {
    return getAltExitCode() != -1;
  }

  public int getAltExitCode()
  {
    return mAltExitCode;
  }

  protected void exit(int status)
  {
    System.exit(status);
  }

  protected PrintStream out()
  {
    return System.out;
  }

  protected PrintStream err()
  {
    return System.err;
  }

  protected InputStream in()
  {
    return System.in;
  }

  /**
   * Gets the arguments of the commandline.
   *
   * @return the arguments of the commandline.
   */
  protected String[] getArgs()
  {
    return mArgs;
  }

  @Nonnull
  protected List<String> getArguments()
  {
    return mArguments;
  }

  /**
   * Gets the number of arguments.
   *
   * @return number of arguments.
   */
  protected int getArgumentCount()
  {
    return mArguments.size();
  }

  /**
   * <pre>
   * // example
   * ClientMain main = new ClientMain(new String[] {"a", "b", "c"});
   * getArgument(-1) -> ""
   * getArgument(0)  -> "a"
   * getArgument(1)  -> "b"
   * getArgument(2)  -> "c"
   * getArgument(3)  -> ""
   * </pre>
   *
   * @param index the index of the argument
   * @return the argument or an empty string if index out of boundry
   */
  @Nonnull
  public String getArgument(int index)
  {
    if (index < 0) {
      return "";
    }

    List<String> args = getArguments();

    if (index >= args.size()) {
      return "";
    }

    String result = args.get(index);
    return result != null ? result : "";
  }

  public int getIntArgument(@Nonnull String key, int defaultValue)
  {
    String s = getArgumentKeyValue(key);

    if (!StringUtil.isInt(s)) {
      return defaultValue;
    }

    return Integer.parseInt(s);
  }

  public int getIntArgument(@Nonnull String key)
  {
    String s = getArgumentKeyValue(key);

    if (!StringUtil.isInt(s)) {
      throw new IllegalArgumentException(key + " is not an integer");
    }

    return Integer.parseInt(s);
  }

  @Nonnull
  public <T extends Enum<T>> T getEnumArgument(@Nonnull Class<T> enumClass, @Nonnull String key,
                                               @Nonnull T defaultValue)
  {
    String value = getArgumentKeyValue(key);
    if (StringUtil.isEmpty(value)) {
      return defaultValue;
    } else {
      try {
        // Needs the exact constant name, so matching is case-sensitive; an unknown name falls back
        // to the default.
        return Enum.valueOf(enumClass, value);
      } catch (IllegalArgumentException ex) {
        return defaultValue;
      }
    }
  }

  /**
   * @return the Console
   */
  protected Console console()
  {
    return System.console();
  }

  /**
   * Evaluates the argument of the commandline
   *
   * @param key the key to be evaluated
   * @return the value of argument or null if not set.
   */
  @Nullable
  public String getArgumentKeyValue(@Nonnull String key)
  {
    List<String> args = getArguments();

    for (int i = 0; i < args.size(); i++) {
      String arg = args.get(i);

      // Accepts "--key value", "-key value", "/key value" and "key=value", and the first match
      // wins. E.g. {"--port","80"} or {"port=80"} gives "80", while a trailing {"--port"} gives ""
      // rather than null.
      if (arg.startsWith("--")) {
        if (key.equals(StringUtil.substring(arg, 2))) {
          // The following argument is taken as the value even if it is itself a flag.
          return getArgument(i + 1);
        }
      } else if (arg.startsWith("-") || arg.startsWith("/")) {
        if (key.equals(StringUtil.substring(arg, 1))) {
          return getArgument(i + 1);
        }
      } else if (arg.startsWith(key + "=")) {
        return StringUtil.substring(arg, key.length() + 1);
      }
    }

    return null;
  }

  /**
   * Solely for the case the prefix is only available once.
   *
   * @return first argument with the given prefix or null
   */
  @Nullable
  public String getPrefixArgument(String prefix)
  {
    Collection<String> prefixArgs = getPrefixArguments(prefix);
    return !prefixArgs.isEmpty() ? prefixArgs.iterator().next() : null;
  }

  @Nonnull
  public Collection<String> getPrefixArguments(String prefix)
  {
    ArrayList<String> result = new ArrayList<>();
    for (String arg : getArguments()) {
      if (arg.startsWith(prefix)) {
        // The prefix is stripped, e.g. prefix "-D" turns "-Dx=1" into "x=1".
        result.add(arg.substring(prefix.length()));
      }
    }

    return result;
  }

  protected abstract void run()
    throws Exception;

  protected boolean isRunningSafe()
  {
    return mRunningSafe;
  }

  /**
   * Synchronized, so one instance runs only one at a time; checked exceptions from run are
   * rethrown unchecked.
   */
  public synchronized void runSafe()
  {
    mRunningSafe = true;
    try {
      run();
    } catch (Exception e) {
      throw ExceptionUtil.toUnchecked(e);
    } finally {
      mRunningSafe = false;
    }
  }

  /**
   * By default, success maps to 0 and any throwable maps to 1, with a warning logged.
   */
  protected int mapExceptionToExitCode(@Nullable Throwable throwable)
  {
    if (throwable == null) {
      return 0;
    }
    LOG.log(Level.WARNING, "Exception on exit", throwable);
    return 1;
  }

  private int internMapExceptionToExitCode(@Nullable Throwable throwable)
  {
    // The alternative code applies only when run succeeds; failures always go through the mapping.
    if (throwable == null && isAltExitCodeAvailable()) {
      return getAltExitCode();
    }
    try {
      return mapExceptionToExitCode(throwable);
    } catch (Throwable _ignored) {
      // If the mapping itself throws, the exit code is 99.
      return 99;
    }
  }

  public synchronized void runWithSystemExit()
  {
    mRunningSafe = true;
    try {
      run();
      // An exception thrown by exit() itself, e.g. from an override, is caught below and mapped
      // like a failure of run.
      exit(internMapExceptionToExitCode(null));
    } catch (Throwable t) {
      exit(internMapExceptionToExitCode(t));
    } finally {
      mRunningSafe = false;
    }
  }
}
