/*
 * Holds a fixed argument array and looks up CmdArg definitions in it. Each lookup scans the
 * arguments in order and asks CmdArg.match about each one. The value comes from the next argument
 * when the CmdArg expects following arguments, otherwise from the matched string itself.
 * Single-value lookups stop at the first match, while getValues collects every match. The typed,
 * required and file lookups build on getValue and throw IllegalArgumentException when nothing
 * usable is found.
 */
package ch.abacus.java;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings({"WeakerAccess"})
public class CmdLine
{

  private final List<String> mArguments;

  public CmdLine(String[] arguments)
  {
    // List.of gives an immutable list and throws NullPointerException on a null array or a null
    // element.
    this.mArguments = List.of(arguments);
  }

  public List<String> arguments()
  {
    return this.mArguments;
  }

  @Nonnull
  public String getArgument(int index)
  {
    // Out-of-range indexes give "" instead of throwing, which getValue relies on when the matched
    // argument is the last one.
    return index >= 0 && index < this.mArguments.size() ? this.mArguments.get(index) : "";
  }

  public String getArgument(int index, String defaultValue)
  {
    return index >= 0 && index < this.mArguments.size() ? this.mArguments.get(index) : defaultValue;
  }

  @Nullable
  public String getValue(CmdArg arg)
  {
    for (int i = 0; i < this.mArguments.size(); i++)
    {
      String s = this.mArguments.get(i);
      if (arg.match(s))
      {
        if (arg.hasFollows())
        {
          // Only the single next argument is returned, whatever the configured count; getValues
          // returns several.
          return this.getArgument(i + 1);
        }
        return arg.extractStringValue(s);
      }
    }
    return null;
  }

  @Nullable
  public String getValue(CmdArg arg, String key)
  {
    for (String s : this.mArguments)
    {
      if (arg.match(s))
      {
        String v = arg.extractKeyValue(s, key);
        if (v != null)
        {
          return v;
        }
      }
    }
    return null;
  }

  @Nonnull
  public <T> T get(CmdArg arg, @Nonnull Class<T> cls)
  {
    // An absent argument passes null to fromString, and any null result ends in the exception
    // below.
    T result = StringUtil.fromString(cls, this.getValue(arg));
    if (result != null)
    {
      return result;
    }
    throw new IllegalArgumentException(arg + " is not available for type: " + cls.getName());
  }

  @Nonnull
  public <T> T get(CmdArg arg, String key, @Nonnull Class<T> cls)
  {
    T result = StringUtil.fromString(cls, this.getValue(arg, key));
    if (result != null)
    {
      return result;
    }
    throw new IllegalArgumentException(arg + " " + key + " is not available for type: " + cls.getName());
  }

  public boolean is(CmdArg arg, String key)
  {
    // Unboxes the Boolean from get, which throws rather than returning null.
    return this.get(arg, key, boolean.class);
  }


  @Nonnull
  public List<String> getValues(CmdArg arg)
  {
    ArrayList<String> result = new ArrayList<>();
    for (int i = 0; i < this.mArguments.size(); i++)
    {
      String s = this.mArguments.get(i);
      if (arg.match(s))
      {
        if (arg.hasFollows())
        {
          // collect the arguments following the matched one
          for (int j = 0; j < arg.getNumberOfFollowingArgs() && i + 1 < this.mArguments.size(); j++, i++)
          {
            result.add(this.getArgument(i + 1));
          }
        }
        else
        {
          result.add(arg.extractStringValue(s));
        }
      }
    }
    return result;
  }

  @Nonnull
  public String requireValue(CmdArg arg)
  {
    String result = this.getValue(arg);
    if (result == null)
    {
      throw new IllegalArgumentException("Missing required argument '" + arg + "'");
    }
    return result;
  }

  public boolean isAvailable(CmdArg arg)
  {
    for (String s : this.mArguments)
    {
      if (arg.match(s))
      {
        return true;
      }
    }
    return false;
  }

  public static CmdLine create(String... args)
  {
    return new CmdLine(args);
  }


  @Nullable
  public File getFile(CmdArg arg)
  {
    String file = this.getValue(arg);
    return StringUtil.is(file) ? new File(file) : null;
  }

  @Nonnull
  public File getFile(CmdArg arg, @Nonnull File defaultFile)
  {
    String file = this.getValue(arg);
    return StringUtil.is(file) ? new File(file) : defaultFile;
  }

  @Nonnull
  public File requireFile(CmdArg arg)
  {
    return this.requireFile(arg, null);
  }

  @Nonnull
  public File requireFile(CmdArg arg, @Nullable Iterable<Supplier<File>> alternatives)
  {
    // The file named by the argument must exist. Otherwise each alternative supplier is asked in
    // order, and the first non-null file that exists is returned.
    String file = this.getValue(arg);
    if (StringUtil.is(file))
    {
      File result = new File(file);
      if (result.exists())
      {
        return result;
      }
    }
    if (alternatives != null)
    {
      for (Supplier<File> sf : alternatives)
      {
        File f = sf.get();
        if (f != null && f.exists())
        {
          return f;
        }
      }
    }
    throw new IllegalArgumentException("missing: " + arg);
  }
}
