/*
 * Describes one command-line argument (an optional prefix such as "-" or "--", a name, an optional
 * value separator and a count of following arguments) and decides whether a raw argument string
 * matches it and what value it carries. Instances are immutable and are made through the nested
 * Builder, which can chain aliases. match tries the argument's own forms first, then each alias in
 * order. Value extraction only works on strings that begin with this argument's own prefix and
 * name, so CmdLine calls match first and then extractStringValue or extractKeyValue.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CmdArg
{

  public static final String SLASH = "/";
  public static final String COLON = ":";
  public static final String DASH = "-";
  public static final String DOUBLE_DASH = "--";

  private final String mName;
  private final String mPrefix;
  /**
   * '\0' means no separator. It is the Builder's default and is what isValueSeparatorAvailable
   * tests for.
   */
  private final char mValueSeparator;
  private final String mDescription;
  private final boolean mRequired;
  private final boolean mOptional;
  /**
   * Zero means the value is embedded in the matched string; any other count makes callers take the
   * value from the following argument(s) instead, see hasFollows.
   */
  private final int mNumberOfFollowingArgs;
  private final Class<?> mType;
  private final boolean mUnique;
  private final boolean mCaseSensitive;
  /**
   * Alternative forms tried by match after this one; never null, since the constructor replaces
   * null with an empty list.
   */
  private final List<CmdArg> mAliases;

  private CmdArg(String name, String prefix, char valueSeparator, String description, boolean required, boolean optional, int numberOfFollowingArgs, Class<?> type, boolean unique, boolean caseSensitive, @Nullable List<CmdArg> aliases)
  {
    this.mName = name;
    this.mPrefix = prefix;
    this.mValueSeparator = valueSeparator;
    this.mDescription = description;
    this.mRequired = required;
    this.mOptional = optional;
    this.mNumberOfFollowingArgs = numberOfFollowingArgs;
    this.mType = type;
    this.mUnique = unique;
    this.mCaseSensitive = caseSensitive;
    // The unmodifiable view keeps callers of getAliases from changing the list through this
    // instance.
    this.mAliases = aliases != null ? Collections.unmodifiableList(aliases) : Collections.emptyList();
  }

  public String getName()
  {
    return this.mName;
  }


  public List<CmdArg> getAliases()
  {
    return mAliases;
  }

  public String getPrefix()
  {
    return this.mPrefix;
  }

  public char getValueSeparator()
  {
    return this.mValueSeparator;
  }

  public String getDescription()
  {
    return this.mDescription;
  }

  public boolean isRequired()
  {
    return this.mRequired;
  }

  public boolean isOptional()
  {
    return this.mOptional;
  }

  public int getNumberOfFollowingArgs()
  {
    return this.mNumberOfFollowingArgs;
  }

  public Class<?> getType()
  {
    return this.mType;
  }


  public boolean isUnique()
  {
    return this.mUnique;
  }


  public boolean isCaseSensitive()
  {
    return this.mCaseSensitive;
  }

  @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
  public boolean hasFollows()
  {
    return this.mNumberOfFollowingArgs != 0;
  }

  /**
   * Returns true when str is this argument in one of its accepted forms. If prefix and name are
   * set and there are following arguments but no separator, str must equal prefix+name exactly,
   * e.g. "--file". Otherwise it is enough for str to start with prefix+name, so "--file" also
   * accepts "--filename" or "--file:x". With only a prefix, any str starting with it matches. An
   * empty str never matches.
   */
  public boolean match(String str)
  {
    if (StringUtil.isEmpty(str))
    {
      return false;
    }
    // wenn prefix vorhanden, muss ein value folgen, wenn ein name vorhanden ist
    // also wird geprüft, ob name+prefix übereinstimmen
    // wenn ein name vorhanden ist, werden nur die entsprechenden strings erkannt
    // wenn kein name vorhanden ist, wird der praefix gesucht, könnte ja Java Option
    if (StringUtil.is(this.mPrefix))
    {
      if (StringUtil.is(this.mName))
      {
        if (this.hasFollows() && !this.isValueSeparatorAvailable())
        {
          // wenn ein oder mehrere args folgen und kein Separator definiert ist, folgt in einem extra Element
          // auf den gefundenen dash.
          if (this.isCaseSensitive())
          {
            if (str.equals(this.mPrefix + this.mName))
            {
              return true;
            }
          }
          else
          {
            if (str.equalsIgnoreCase(this.mPrefix + this.mName))
            {
              return true;
            }
          }
        }
        else
        {
          // wenn kein value separator definiert, wird z.B. benötigt
          // name: MXN
          // /msg dbload
          // /msgf dbload
          // /msgfile dbload (mit --)
          // wenn value separator definiert ist, wird z.B. benötigt
          // --key:value
          // --name:value
          // --f:
          String fullCmd = this.mPrefix + this.mName;
          if (this.isCaseSensitive())
          {
            if (str.startsWith(fullCmd))
            {
              return true;
            }
          }
          else
          {
            // This is the case-insensitive form of the startsWith test: only the leading
            // fullCmd.length() characters of str are compared.
            if (StringUtil.substring(str, 0, fullCmd.length()).equalsIgnoreCase(fullCmd))
            {
              return true;
            }
          }
        }
      }
      else
      {
        if (this.isCaseSensitive())
        {
          if (str.startsWith(this.mPrefix))
          {
            return true;
          }
        }
        else
        {
          if (StringUtil.substring(str, 0, this.mPrefix.length()).equalsIgnoreCase(this.mPrefix))
          {
            return true;
          }
        }
      }
    }
    // This runs whether or not a prefix is set, so the name without its prefix is accepted too.
    // For example, an argument with prefix "--", name "mode" and separator '=' also matches
    // "mode=x".
    if (StringUtil.is(this.mName))
    {
      if (this.isValueSeparatorAvailable())
      {
        if (this.isCaseSensitive())
        {
          if (str.startsWith(this.mName + this.getValueSeparator()))
          {
            return true;
          }
        }
        else
        {
          // Compares the first name length + 1 characters, that is, the name followed by exactly
          // one separator character.
          if (StringUtil.substring(str, 0, this.mName.length() + 1).equalsIgnoreCase(this.mName + this.getValueSeparator()))
          {
            return true;
          }
        }
      }
      else
      {
        if (this.isCaseSensitive())
        {
          if (this.mName.equals(str))
          {
            return true;
          }
        }
        else
        {
          if (this.mName.equalsIgnoreCase(str))
          {
            return true;
          }
        }
      }
    }

    // check aliases
    if (mAliases != null && mAliases.size() > 0)
    {
      // Each alias applies its own prefix, separator and case rules, and checks its own aliases
      // recursively.
      for (CmdArg curArg : mAliases)
      {
        if (curArg.match(str))
        {
          return true;
        }
      }

    }


    return false;
  }

  /**
   * Returns the text after prefix+name with one leading separator removed, or "" when str is empty
   * or does not begin with prefix+name. Example: prefix "--", name "f" and separator ':' turn
   * "--f:abc" into "abc". A string that match accepted only through an alias or the bare name
   * therefore yields "".
   */
  @Nonnull
  public String extractStringValue(String str)
  {
    if (StringUtil.isEmpty(str))
    {
      return "";
    }
    // An unset prefix or name contributes nothing, so with neither set the whole str is the value.
    String fullCmd = "";
    if (StringUtil.is(this.mPrefix))
    {
      fullCmd += this.mPrefix;
    }
    if (StringUtil.is(this.mName))
    {
      fullCmd += this.mName;
    }
    if (this.isCaseSensitive())
    {
      if (str.startsWith(fullCmd))
      {
        return this.normalizeSep(StringUtil.substring(str, fullCmd.length()));
      }
    }
    else
    {
      if (StringUtil.substring(str, 0, fullCmd.length()).equalsIgnoreCase(fullCmd))
      {
        return this.normalizeSep(StringUtil.substring(str, fullCmd.length()));
      }
    }
    return "";
  }

  /**
   * Removes a single leading separator. If no separator is configured, or the remainder is empty,
   * the input comes back unchanged.
   */
  private String normalizeSep(String str)
  {
    if (!this.isValueSeparatorAvailable())
    {
      return str;
    }
    if (StringUtil.isEmpty(str))
    {
      return str;
    }
    return str.charAt(0) == this.getValueSeparator() ? str.substring(1) : str;
  }

  /**
   * Treats the extracted value as key, separator, rest and returns the rest. Example: prefix "-",
   * name "D", separator '=' and key "level": "-D=level=3" gives the value "level=3", the search
   * key "level=" and the result "3". A key that does not match gives ""; when key is not set, the
   * whole value is returned.
   */
  public String extractKeyValue(String str, String key)
  {
    String value = this.extractStringValue(str);
    if (StringUtil.is(key))
    {
      String searchKey = key;
      if (this.isValueSeparatorAvailable())
      {
        searchKey += this.getValueSeparator();
      }
      if (this.isCaseSensitive())
      {
        if (value.startsWith(searchKey))
        {
          return StringUtil.substring(value, searchKey.length());
        }
        return "";
      }
      else
      {
        if (StringUtil.substring(value, 0, searchKey.length()).equalsIgnoreCase(searchKey))
        {
          return StringUtil.substring(value, searchKey.length());
        }
        return "";
      }
    }
    return value;
  }

  /**
   * '\0' is the char default, so a Builder that never called valueSeparator, key or dashKey
   * produces an argument without a separator.
   */
  public boolean isValueSeparatorAvailable()
  {
    return this.getValueSeparator() != '\0';
  }

  /**
   * Mutable staging for a CmdArg; setters return this for chaining. A builder made from a CmdArg
   * (via CmdArg.alias) has mOwner set, and it rebuilds that owner with one more alias. A builder
   * made by alias() or alias(name) links to its parent through mBuilderOwner, and build() turns
   * each builder up that chain into an alias of the one being built.
   */
  @SuppressWarnings({"UnusedReturnValue", "NullableProblems"})
  public static class Builder
  {
    private String mName;
    private String mPrefix;
    private char mValueSeparator;
    private String mDescription;
    private boolean mRequired;
    private boolean mOptional;
    private int mNumberOfFollowingArgs;
    private Class<?> mType;
    private boolean mUnique;
    // Matching is case-sensitive unless ignoreCase is called.
    private boolean mCaseSensitive = true;
    // Set only by the CmdArg-based constructor; it marks this builder as adding an alias to an
    // existing CmdArg.
    private CmdArg mOwner;
    // Parent in an alias chain; null for the root builder.
    private Builder mBuilderOwner;
    private List<CmdArg> mAliases;

    private Builder()
    {
    }

    private Builder(@Nonnull CmdArg owner)
    {
      this.mOwner = owner;
      this.mName = owner.mName;
      this.mPrefix = owner.mPrefix;
      this.mValueSeparator = owner.mValueSeparator;
      this.mDescription = owner.mDescription;
      this.mRequired = owner.mRequired;
      this.mOptional = owner.mOptional;
      this.mNumberOfFollowingArgs = owner.mNumberOfFollowingArgs;
      this.mType = owner.mType;
      this.mUnique = owner.mUnique;
      this.mCaseSensitive = owner.mCaseSensitive;
      // Copied into a mutable list, because add appends to it and the owner's list is
      // unmodifiable.
      this.mAliases = new ArrayList<>(owner.getAliases());
    }

    private Builder(@Nonnull Builder owner)
    {
      this.mBuilderOwner = owner;
      this.mName = owner.mName;
      this.mPrefix = owner.mPrefix;
      this.mValueSeparator = owner.mValueSeparator;
      this.mDescription = owner.mDescription;
      this.mRequired = owner.mRequired;
      this.mOptional = owner.mOptional;
      this.mNumberOfFollowingArgs = owner.mNumberOfFollowingArgs;
      this.mType = owner.mType;
      this.mUnique = owner.mUnique;
      this.mCaseSensitive = owner.mCaseSensitive;
      // Starts from the parent's settings, including a copy of its alias list; mOwner stays null
      // here.
      this.mAliases = owner.mAliases != null ? new ArrayList<>(owner.mAliases) : new ArrayList<>();
    }

    public boolean isAlias()
    {
      return this.mOwner != null;
    }

    public Builder name(String name)
    {
      this.mName = name;
      return this;
    }

    public Builder prefix(String prefix)
    {
      this.mPrefix = prefix;
      return this;
    }

    public Builder dash()
    {
      return this.prefix(DASH);
    }

    public Builder dash(char option)
    {
      return this.prefix(DASH).name(String.valueOf(option));
    }

    // A short option with an attached value; for example dashKey('D') accepts "-D=value".
    public Builder dashKey(char option)
    {
      return this.prefix(DASH).name(String.valueOf(option)).valueSeparator('=');
    }

    public Builder doubleDash()
    {
      return this.prefix(DOUBLE_DASH);
    }

    public Builder slash()
    {
      return this.prefix(SLASH);
    }

    public Builder option(String command)
    {
      return this.doubleDash().name(command);
    }

    public Builder shortOption(String command)
    {
      return this.dash().name(command);
    }

    public Builder valueSeparator(char sep)
    {
      this.mValueSeparator = sep;
      return this;
    }


    // Name with '=' as separator and no prefix set here, so "key=value" matches.
    public Builder key(String key)
    {
      return this.name(key).valueSeparator('=');
    }

    public Builder description(String description)
    {
      this.mDescription = description;
      return this;
    }

    public Builder required()
    {
      this.mRequired = true;
      return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public Builder optional()
    {
      this.mOptional = true;
      return this;
    }

    // Ignored for builders created from an existing CmdArg, so an added alias keeps the count
    // copied from its owner.
    public Builder numberOfFollowingArgs(int count)
    {
      if (this.isAlias())
      {
        // ignore
        return this;
      }
      this.mNumberOfFollowingArgs = count;
      return this;
    }

    public Builder type(Class<?> cls)
    {
      this.mType = cls;
      return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public Builder unique()
    {
      this.mUnique = true;
      return this;
    }

    public Builder ignoreCase()
    {
      this.mCaseSensitive = false;
      return this;
    }

    // Appends to the alias list, creating the list first if needed.
    private Builder add(CmdArg alias)
    {
      if (this.mAliases == null)
      {
        this.mAliases = new ArrayList<>();
      }
      this.mAliases.add(alias);
      return this;
    }

    // Returns a child builder with this builder's current settings. Building the child makes this
    // builder's result one of the child's aliases.
    public Builder alias()
    {
      return new Builder(this);
    }

    // Follows mBuilderOwner links up to the root builder of an alias chain.
    private Builder getBuilderOwner()
    {
      Builder result = this;
      while (result.mBuilderOwner != null)
      {
        result = result.mBuilderOwner;
      }
      return result;
    }

    // The new builder copies the settings of the root of the chain, not of the builder this is
    // called on, but links back to the builder this is called on.
    public Builder alias(String name)
    {
      Builder child = new Builder(this.getBuilderOwner()).name(name);
      child.mBuilderOwner = this;
      return child;
    }


    // Builds each ancestor, nearest first, as a plain CmdArg with no aliases of its own. Example:
    // builder().option("file").alias("f").build() yields "--f" with the single alias "--file".
    private List<CmdArg> buildAliases()
    {
      ArrayList<CmdArg> aliases = new ArrayList<>();
      Builder result = this;
      while (result.mBuilderOwner != null)
      {
        result = result.mBuilderOwner;
        aliases.add(result.build(null));
      }
      return aliases;
    }

    public CmdArg build()
    {
      return this.build(this.buildAliases());
    }

    // When mOwner is set, returns a new CmdArg equal to the owner but with this builder's argument
    // appended to its aliases; the owner instance itself is left unchanged. Otherwise the CmdArg
    // is built directly from the current settings.
    private CmdArg build(List<CmdArg> aliases)
    {
      if (this.mOwner != null)
      {
        // The owner is rebuilt with its own aliases plus this one; the copy has no owner, so the
        // build ends there.
        Builder ownerCopy = this.mOwner.alias();
        ownerCopy.mOwner = null;
        ownerCopy.add(new CmdArg(this.mName, this.mPrefix, this.mValueSeparator, this.mDescription, this.mRequired, this.mOptional, this.mNumberOfFollowingArgs, this.mType, this.mUnique, this.mCaseSensitive, aliases));
        return ownerCopy.build(ownerCopy.mAliases);
      }
      return new CmdArg(this.mName, this.mPrefix, this.mValueSeparator, this.mDescription, this.mRequired, this.mOptional, this.mNumberOfFollowingArgs, this.mType, this.mUnique, this.mCaseSensitive, aliases);
    }


  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Starts a builder for an extra alias of this argument. Its build() returns a copy of this
   * argument with that alias added.
   */
  public Builder alias()
  {
    return new Builder(this);
  }

  @Override
  public String toString()
  {
    // The description takes precedence; CmdLine puts this text into its exception messages.
    if (StringUtil.is(this.mDescription))
    {
      return this.mDescription;
    }
    return StringUtil.is(this.mPrefix) ? this.mPrefix + this.mName : this.mName;
  }


  /**
   * Shorthand for a "-" prefixed argument without a separator or following arguments.
   */
  public static CmdArg shortOption(String command)
  {
    return builder().shortOption(command).build();
  }
}
