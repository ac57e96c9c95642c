/*
 * Defines a fixed, ordered catalogue of releases and converts between the constants and several
 * text forms: database strings, build and ini-file versions, short "yyrN" codes and
 * underscore-joined names. Each constant carries a year, CD number, branch, minor and a hotfix
 * digit. Ordering comes from the enum itself, so compareTo, every TreeSet result, latestKnown and
 * getPrevious all depend on the constants being declared oldest first. A hotfix digit of 9 marks
 * the year's base or root version, and getBuild, getRoot, getVersion and the short-string methods
 * branch on it. Most lookups scan values() linearly and return the first match in declaration
 * order.
 */
package ch.abacus.java.build;

import ch.abacus.java.IntSet;
import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Declaration order is the release order, because compareTo follows ordinals. A new constant must
 * go after every older one and inside its year group; otherwise getPrevious, latestKnown and the
 * ordinal offset in getRelease change their results.
 */
public enum CDRelease implements Comparable<CDRelease>
  {
    v2002(2002, 1, 0,0),
    v2003(2003, 1, 0,0),
    v2004(2004, 1, 0,0),
    v2005(2005, 1, 0,0),
    v2006(2006, 1, 0,0),
    v2007(2007, 1, 0,0),
    v2008(2008, 1, 0,0),
    v2009(2009, 1, 0,0),
    v2010_01(2010, 0, 1,0),
    v2010_02(2010, 1, 2,0),

    v2011_00_r1(2011, 0, 1,0),
    v2011_01_r2(2011, 1, 2,0),
    v2011_02_r3(2011, 2, 3,0),
    v2011_02_r4(2011, 2, 4,0),
    v2011_02_r5(2011, 2, 5,0),
    v2011_02_r6(2011, 2, 6,0),
    v2011_02_r7(2011, 2, 7,0),
    v2012_00_r1(2012, 0, 1,100),
    v2012_01_r2(2012, 1, 2,200),
    v2012_02_r3(2012, 2, 3,300),
    v2012_02_r4(2012, 2, 4,301),
    v2012_03_r5(2012, 3, 5,400),
    v2012_03_r6(2012, 3, 6,401),
    v2012_04_r7(2012, 4, 7,402),
    v2012_04_r8(2012, 4, 8,403),
    v2012_04_r9(2012, 4, 9,404),
    v2012_04_r10(2012, 4, 10,405),
    v2012_04_r11(2012, 4, 11,406),

    v2013_00_r1(2013, 0, 1,100),
    v2013_01_r2(2013, 1, 2,200),
    v2013_01_r3(2013, 1, 3,201),
    v2013_01_r4(2013, 1, 4,202),
    v2013_01_r5(2013, 1, 5,203),
    v2013_01_r6(2013, 1, 6,204),
    v2013_01_r7(2013, 1, 7,205),
    v2013_01_r8(2013, 1, 8,206),
    v2014_00_r1(2014, 0, 1,100),
    v2014_01_r2(2014, 1, 2,200),
    v2014_01_r3(2014, 1, 3,201),
    v2014_01_r4(2014, 1, 4,202),
    v2014_01_r5(2014, 1, 5,203),
    v2014_01_r6(2014, 1, 6,204),
    v2014_01_r7(2014, 1, 7,205),
    v2014_01_r8(2014, 1, 8,206),
    v2015_00_r1(2015, 0, 1,100),
    v2015_01_r2(2015, 1, 2,200),
    v2015_01_r3(2015, 1, 3,201),
    v2015_01_r4(2015, 1, 4,202),
    v2015_01_r5(2015, 1, 5,203),
    v2015_01_r6(2015, 1, 6,204),
    v2015_01_r7(2015, 1, 7,205),
    v2015_01_r8(2015, 1, 8,206),
    v2016_00_r1(2016, 0, 1,100),
    v2016_01_r2(2016, 1, 2,200),
    v2016_01_r3(2016, 1, 3,201),
    v2016_01_r4(2016, 1, 4,202),
    v2016_01_r5(2016, 1, 5,203),
    v2016_01_r6(2016, 1, 6,204),
    v2016_01_r7(2016, 1, 7,205),
    v2017_00_r1(2017, 0, 1,100),
    v2017_01_r2(2017, 1, 2,200),
    v2017_01_r3(2017, 1, 3,201),
    v2017_01_r4(2017, 1, 4,202),
    v2017_01_r5(2017, 1, 5,203),
    v2017_01_r6(2017, 1, 6,204),
    v2017_01_r7(2017, 1, 7,205),
    v2018_00_r1(2018, 0, 1,100),
    v2018_01_r2(2018, 1, 2,200),
    v2018_01_r3(2018, 1, 3,201),
    v2018_01_r4(2018, 1, 4,203),
    v2018_01_r5(2018, 1, 5,204),
    v2018_01_r6(2018, 1, 6,205),
    v2018_01_r7(2018, 1, 7,206),
    v2018_01_r8(2018, 1, 7, 206, 9),
    v2019_00_r1(2019, 0, 1,100),
    v2019_01_r2(2019, 1, 2,200),
    v2019_01_r3(2019, 1, 3,201),
    v2019_01_r4(2019, 1, 4,202),
    v2019_01_r5(2019, 1, 5,203),
    v2019_01_r6(2019, 1, 6,204),
    v2019_01_r7(2019, 1, 7,205),
    v2019_01_r8(2019, 1, 7,205, 9),

    v2020_00_r1(2020, 0, 1,100),
    v2020_01_r2(2020, 1, 2,200),
    v2020_01_r3(2020, 1, 3,201),
    v2020_01_r4(2020, 1, 4,203),
    v2020_01_r5(2020, 1, 5,204),
    v2020_01_r6(2020, 1, 6,205),
    v2020_01_r7(2020, 1, 7,206),
    v2020_01_r8(2020, 1, 7,206, 9),

    v2021_00_r1(2021, 0, 1,100),
    v2021_01_r2(2021, 1, 2,200),
    v2021_01_r3(2021, 1, 3,201),
    v2021_01_r4(2021, 1, 4,202),
    v2021_01_r5(2021, 1, 5,204),
    v2021_01_r6(2021, 1, 6,205),
    v2021_01_r7(2021, 1, 7,206),
    v2021_01_r8(2021, 1, 8,207),
    v2021_01_r9(2021, 1, 8,207, 9),

    v2022_00_r1(2022, 0, 1,100),
    v2022_01_r2(2022, 1, 2,200),
    v2022_01_r3(2022, 1, 3,201),
    v2022_01_r4(2022, 1, 4,202),
    v2022_01_r5(2022, 1, 5,203),
    v2022_01_r6(2022, 1, 6,204),
    v2022_01_r7(2022, 1, 7,205),
    v2022_01_r8(2022, 1, 7,205, 9),

    v2023_00_r1(2023, 0, 1,100),
    v2023_01_r2(2023, 1, 2,200),
    v2023_01_r3(2023, 1, 3,201),
    v2023_01_r4(2023, 1, 4,203),
    v2023_01_r5(2023, 1, 5,205),
    v2023_01_r6(2023, 1, 6,206),
    v2023_01_r7(2023, 1, 7,207),
    v2023_01_r8(2023, 1, 7,207, 9),

    v2024_00_r1(2024, 0, 1,100),
    v2024_01_r2(2024, 1, 2,200),
    v2024_01_r3(2024, 1, 3,201),
    v2024_01_r4(2024, 1, 4,202),
    v2024_01_r5(2024, 1, 5,203),
    v2024_01_r6(2024, 1, 6,204),
    v2024_01_r7(2024, 1, 7,205),
    v2024_01_r8(2024, 1, 7,205, 9),

    v2025_00_r1(2025, 0, 1,100),
    v2025_01_r2(2025, 1, 2,200),
    v2025_01_r3(2025, 1, 3,201),
    v2025_01_r4(2025, 1, 4,203),
    v2025_01_r5(2025, 1, 4,203, 9),

    v2026_00_r1(2026, 0, 1,100),
    v2026_01_r2(2026, 1, 2,200),
    v2026_01_r3(2026, 1, 3,201),
    v2026_01_r4(2026, 1, 4,202),
    v2026_01_r5(2026, 1, 4,202, 9),

    v2027_00_r1(2027, 0, 0,0, 9),
    v2028_00_r1(2028, 0, 0,0, 9)  ;

  /**
   * Points at the last declared constant. isTrunk is true only while this stays the newest
   * constant and keeps a hotfix digit of 9.
   */
  public static final CDRelease THIS = v2028_00_r1;

  private final int mYear;
  /**
   * A value of 0 is what isReleaseCandidate reports. getYearBaseVersion searches only among
   * constants with 0 here.
   */
  private final int mCDNr;
  private final int mBranch;
  private final int mMinor;      // If minor != 0, it represents the version minor. For a minor of 0, use the "release" method instead!!!!
  /**
   * Only the five-argument constructor checks the 0..9 range. The shown constants use 0 or 9, and
   * 9 marks the base version.
   */
  private final int mHotfixUpdate;

  /**
   * Runs the hotfix digit through checkHFU, so a constant declared outside 0..9 makes
   * initialisation of the enum class fail.
   */
  CDRelease(int year, int cdNr, int branch, int minor, int hotfixUpdate)
    {
    mYear = year;
    mCDNr = cdNr;
    mBranch = branch;
    mMinor = minor;
    mHotfixUpdate = checkHFU(hotfixUpdate);
    }

  /**
   * Fixes the hotfix digit at 0, so no range check is needed.
   */
  CDRelease(int year, int cdNr, int branch, int minor)
    {
    mYear = year;
    mCDNr = cdNr;
    mBranch = branch;
    mMinor = minor;
    mHotfixUpdate = 0;
    }

  /**
   * One range guard shared by the constructor and getDatabaseVersionString(int); it accepts 0
   * through 9 inclusive.
   */
  private static int checkHFU(final int hotfixUpdate)
    {
    if (hotfixUpdate < 0 || hotfixUpdate > 9)
      throw new IllegalArgumentException("hotfixUpdate must be between 0 and 9");
    return hotfixUpdate;
    }

  public int getYear() {return mYear;}

  public int getMajor() {return getYear();}

  public int getCDNr() {return mCDNr;}

  public String getYearString() {return "v"+mYear;}

  /**
   * Returns mMinor when it is non-zero. Otherwise the result is (CD number + 1) * 100 plus the
   * ordinal distance to the year's base version. Example: v2011_02_r4 has minor 0 and its base
   * v2011_00_r1 is three constants earlier, giving 300 + 3 = 303; v2010_02 gives 200 + 1 = 201. A
   * year with no CD 0 constant yields 0.
   */
  public int getRelease()
    {
    if (mMinor != 0)
      return mMinor;
    final CDRelease baseRelease = getYearBaseVersion(mYear);
    return baseRelease == null ? 0 : ((mCDNr + 1) * 100) + (ordinal() - baseRelease.ordinal());
    }

  public String getReleaseString()
    {
    return String.valueOf(getRelease());
    }


  public int getBranch() {return mBranch;}

  public boolean isReleaseCandidate() {return mCDNr == 0;}

  public String toMajorMinorString()
    {
    return mYear + "." + getRelease();
    }
  /**
   * Uses getRelease rather than mMinor, so for constants with minor 0 the text differs from
   * getDatabaseVersionString.
   */
  public String toMajorMinorStringHF()
    {
    return mYear + "." + StringUtil.zeroPad(getRelease(),3) + getHotfixUpdate();
    }

  public int getMinor()
    {
     return mMinor;
    }
  public int getHotfixUpdate() {return mHotfixUpdate;}

  public boolean isBaseVersion() {return mHotfixUpdate == 9;}

  /**
   * Accepts a leading "v" in either case, so "v2012", "V2012" and "2012" parse alike. Empty input
   * returns the default, and unparsable digits fall to StringUtil.parseInt with that same default.
   */
  public static int parseYear(final @Nullable String s, final int defaultValue)
    {
    if (StringUtil.isEmpty(s))
      return defaultValue;
    else
      return s.toLowerCase().startsWith("v") ? StringUtil.parseInt(s.substring(1), defaultValue) : StringUtil.parseInt(s, defaultValue);
    }

  /**
   * Wraps Enum.valueOf so that an empty or unknown name yields null instead of throwing.
   */
  public static @Nullable CDRelease valueOfNoException(final @Nullable String name)
    {
    if (StringUtil.isEmpty(name))
      return null;
    try
      {
      return valueOf(name);
      }
    catch (IllegalArgumentException e)
      {
      return null;
      }
    }

  /**
   * Matches the year against getYear and the minor against getRelease, not mMinor. So "2011" with
   * "303" finds v2011_02_r4 even though its stored minor is 0. Returns null when either part fails
   * to parse or nothing matches.
   */
  public static @Nullable CDRelease parse(final @Nullable String major, final @Nullable String minor)
    {
    final int i = parseYear(major, -1);
    if (i == -1)
      return null;
    final int min = StringUtil.parseInt(minor, -1);
    if (min == -1)
      return null;
    for (final CDRelease cdr : values())
      if (cdr.getYear() == i && cdr.getRelease() == min)
        return cdr;
    return null;
    }

  public static @Nullable CDRelease getYearBaseVersion(final int year)
    {
    //Base version is normally found with the Branch 1, otherwise the first CD 0 release of the year is taken
    for (final CDRelease cdr : values())
      if (cdr.mYear == year && cdr.mCDNr == 0 && cdr.mBranch == 1)
        return cdr;

    // Fallback pass for years without a branch-1 CD 0 constant, for example v2027_00_r1, whose
    // branch is 0.
    for (final CDRelease cdr : values())
      if (cdr.mYear == year && cdr.mCDNr == 0)
        return cdr;

    // With no constant for the year, getRelease returns 0 for minor-0 constants.
    return null;
    }

  /**
   * Joins the year, the minor passed through zeroPad to width 3, and the hotfix digit, with no
   * separator between the last two. v2012_04_r10 gives "2012.4050" and v2018_01_r8 gives
   * "2018.2069", and fromDatabaseVersionString maps both back.
   */
  public String getDatabaseVersionString()
    {
    return mYear + "." + StringUtil.zeroPad(String.valueOf(mMinor), 3) + mHotfixUpdate;
    }

  /**
   * Same layout, but the trailing digit comes from the argument after checkHFU validates it.
   */
  public String getDatabaseVersionString(final int hfOverride)
    {
    return mYear + "." + StringUtil.zeroPad(String.valueOf(mMinor), 3) + checkHFU(hfOverride);
    }

  @Nonnull
  public static CDRelease fromDatabaseVersionString(final String v)
    {
    // Integer.parseInt throws NumberFormatException when the text left of the dot is not a number.
    final int year = Integer.parseInt(StringUtil.leftOf(v, "."));
    final int dbv = StringUtil.parseInt(StringUtil.rightOf(v, "."), 0);
    // The last digit of the right part is the hotfix digit and the rest is the minor: "2012.4050"
    // splits into 405 and 0.
    final int minor = dbv / 10;
    int hfu = dbv % 10;
    if (hfu > 0 && hfu < 9) // valid values for hfu are only 0 and 9 - everything between is treated as 0
      hfu = 0;
    // Compares the stored mMinor. When several constants share year, minor and hotfix (for example
    // minor 0 in the older years), the first declared one wins. No match throws.
    for (final CDRelease cdr : values())
      if (cdr.mYear == year && cdr.mMinor == minor && cdr.mHotfixUpdate == hfu)
        return cdr;

    throw new IllegalArgumentException("CDRelease for '" + v + "' not available!");
    }

  @Nonnull
  public static IntSet getAvailableYears()
    {
    final IntSet years = new IntSet();
    for (final CDRelease cdr : values())
      years.add(cdr.getYear());
    return years;
    }

  /**
   * Compares by declaration order only.
   */
  public boolean isLessThan(final @Nonnull CDRelease other)
    {
    return this.compareTo(other) < 0;
    }

  @Nonnull
  public static TreeSet<CDRelease> releasesForYear(final int year)
    {
    // The TreeSet keeps the results in declaration order, so callers iterate oldest first.
    final TreeSet<CDRelease> result = new TreeSet<>();
    for (final CDRelease cdr : values())
      if (cdr.getYear() == year)
        result.add(cdr);
    return result;
    }

  public String toStringFull()
    {
    return "Year " + mYear + " CD " + mCDNr + " Minor " + mMinor + " BR " + mBranch + " HF " + mHotfixUpdate;
    }

  @Nonnull
  public static CDRelease latestKnown()
    {
    // Sorting the values() copy reproduces declaration order, so the last element is the last
    // declared constant.
    final CDRelease[] i = values();
    if (i.length == 0)
      throw new IllegalStateException("No CDRelease available!");
    Arrays.sort(i);
    return i[i.length - 1];
    }

  public String getMinorString()
    {
    return StringUtil.zeroPad(String.valueOf(mMinor), 3);
    }

  /**
   * Base versions report 9999 in the middle and 0 at the end; all others report year.minor.hotfix.
   * getBuild and parseIniFileVersion use the same 9999 marker.
   */
  public String getBuildVersionString()
    {
    return isBaseVersion() ?
                  getYear() + ".9999.0":
                  getYear() + "." + getMinorString() + "." + getHotfixUpdate();
    }

  public int getBuild()
    {
    return isBaseVersion() ? 9999 : getRelease();
    }

  /**
   * Reads only the first two dot-separated parts: the year, and a build compared against getBuild.
   * "2024.9999.0" finds v2024_01_r8 and "2024.205.0" finds v2024_01_r7. Further parts are ignored,
   * and fewer than two parts or non-numeric values give null.
   */
  public static @Nullable CDRelease parseIniFileVersion(final String version)
    {
    final List<String> splitted = StringUtil.split(version, '.');

    if (splitted.size() < 2)
      return null;

    final int year = StringUtil.parseInt(splitted.get(0), -1);
    if (year == -1)
      return null;

    final TreeSet<CDRelease> releases = releasesForYear(year);

    final int build = StringUtil.parseInt(splitted.get(1), -1);
    if (build == -1)
      return null;

    for (final CDRelease r : releases)
      if (r.getBuild() == build)
        return r;

    return null;
    }

  /**
   * Steps back one year while the clock's current year is still before the newest release year.
   * For example, with latest year 2028 and a current year of 2026, it returns 2027.
   */
  public static int getCopyrightYear()
    {
    final int i = latestKnown().getYear();
    return LocalDate.now().getYear() < i ? i - 1 : i;
    }
  public static String getCopyrightString() { return getCopyrightYear()+" \u00A9 Example Software Corp";}

  /**
   * Declaration order matters: name(until) includes every segment up to and including the given
   * one.
   */
  public enum Segment
    {
    Year,
    CDNr,
    Branch,
    Minor,
    HotfixUpdate
    }
  /**
   * Appends each segment whose ordinal is at or before until, separated by underscores.
   * v2012_04_r10 with Branch gives "v2012", then the CD number zero-padded to 2, then "r10";
   * HotfixUpdate adds the padded minor and the hotfix digit.
   */
  public String name(final @Nonnull Segment until)
    {
    final StringBuilder result = new StringBuilder();

    EnumSet.allOf(CDRelease.Segment.class).stream().sorted().forEach((s) ->
    {
      if (s.ordinal() <= until.ordinal())
        {
        if (!result.isEmpty())
          result.append('_');
        switch (s)
          {
          case Year: result.append(getYearString());break;
          case CDNr: result.append(StringUtil.zeroPad(getCDNr(),2));break;
          case Branch: result.append('r').append(getBranch());break;
          case Minor: result.append(getMinorString()) ;break;
          case HotfixUpdate: result.append(getHotfixUpdate());break;
          }
        }
    });
    return result.toString();
    }

  public boolean isBranchAvailable()
    {
    return mBranch > 0;
    }

  /**
   * Returns the first constant of this year with hotfix 9. Years whose constants all have hotfix
   * 0, such as 2012, throw.
   */
  @Nonnull
  public CDRelease getRoot()
    {
    for (final CDRelease cdr : values())
      if (cdr.getYear() == getYear() && cdr.getHotfixUpdate()==9)
        return cdr;
    throw new IllegalStateException("Root version for '"+getYear()+"' is not available");
    }

  /**
   * Steps back exactly one ordinal and refuses to cross into another year, so the first constant
   * of each year throws.
   */
  @Nonnull
  public CDRelease getPrevious()
    {
    final int ordinal = ordinal();
    if (ordinal < 1)
      throw new IllegalStateException("Previous version for '"+this+"' is not available");
    final CDRelease result = values()[ordinal-1];
    if (result.getYear() != getYear())
      throw new IllegalStateException("Previous version for '"+this+"' is not available");
    return result;
    }

  /**
   * Null-returning counterpart of getRoot.
   */
  public static @Nullable CDRelease getYearRoot(final int year)
    {
    for (final CDRelease cdr : values())
      if (cdr.getYear() == year && cdr.getHotfixUpdate()==9)
        return cdr;
    return null;
    }


  /**
   * Tries in order: empty or "trunk" gives latestKnown, then an exact constant name, then the root
   * of a parsed year ("v2020" gives v2020_01_r8). Anything else, including a year without a root,
   * falls back to latestKnown, so the result is never null.
   */
  @Nonnull
  public static CDRelease of(final String v)
    {
    if (StringUtil.isEmpty(v) || "trunk".equals(v))
      return latestKnown();
    else
      try
        {
        return valueOf(v);
        }
      catch (IllegalArgumentException e)
        {
        final int i = parseYear(v, 0);
        if (i != 0)
          {
          final CDRelease yearRoot = getYearRoot(i);
          if (yearRoot != null)
            return yearRoot;
          }
        return latestKnown();
        }
    }

  /**
   * Returns null for names that are not constants, with no empty check beforehand.
   */
  public static @Nullable CDRelease vof(final String v)
    {
    try
      {
      return valueOf(v);
      }
    catch (IllegalArgumentException e)
      {
      return null;
      }
    }

  /**
   * The second component is the hotfix digit 9 for base versions and the stored minor otherwise.
   */
  @Nonnull
  public Version getVersion()
    {
    return new Version(getYear(), isBaseVersion() ? getHotfixUpdate() : getMinor());
    }

  public static boolean isTrunk()
    {
    return latestKnown() == THIS && THIS.isBaseVersion();
    }

  @Nonnull
  public String getBuildVersionSnapshot()
    {
    return getBuildVersionString()+"-SNAPSHOT";
    }

  @Nonnull
  public Set<CDRelease> allOfThisYear()
    {
    final TreeSet<CDRelease> result = new TreeSet<>();
    for (final CDRelease cdr : values()) if (cdr.getYear() == getYear())result.add(cdr);
    return result;
    }

  /**
   * Expands each given release to every constant of its year, skipping a null array and null
   * elements. The TreeSet drops duplicates when two inputs share a year.
   */
  @Nonnull
  public static Set<CDRelease> collectAllOfYears(final @Nullable CDRelease... releases)
    {
    final TreeSet<CDRelease> result = new TreeSet<>();
    if (releases != null)
      for (CDRelease cdr : releases)
        if (cdr != null)  result.addAll(cdr.allOfThisYear());
    return result;
    }

  @Nonnull
  public static Set<CDRelease> collectAllOfYears(final @Nullable Set<CDRelease> releases)
    {
    final TreeSet<CDRelease> result = new TreeSet<>();
    if (releases != null)
      for (CDRelease cdr : releases)
        if (cdr != null)  result.addAll(cdr.allOfThisYear());
    return result;
    }

  /**
   * Adds getYearRoot for each year from 2023 through the latest year. Every such year needs a
   * hotfix-9 constant, because a naturally ordered TreeSet rejects null.
   */
  @Nonnull
  public static Set<CDRelease> rootsOfSHFYears()
    {
    final TreeSet<CDRelease> result = new TreeSet<>();
    for (int i = 2023; i <= latestKnown().getYear(); i++)
      result.add(getYearRoot(i));
    return result;
    }

  public static Set<CDRelease> all() { return EnumSet.allOf(CDRelease.class); }

  /** Format will be <yearSuffix>r<branch> with a two-digit year; for base versions the branch is incremented by one.
   * for example 25r4, 20r1*/
  public String toShortString()
    {
    // substring(2) keeps the last two year digits. v2025_01_r5 (branch 4, hotfix 9) gives "25r5"
    // and v2025_01_r4 gives "25r4", so a base version does not collide with its own branch.
    return String.valueOf(mYear).substring(2)+'r'+(mHotfixUpdate == 9 ? mBranch + 1 : mBranch);
    }

  /**
   * Reverses toShortString. It prefixes "20" to the first two characters and reads the branch from
   * index 3, so exactly one separator character is expected at index 2. Hotfix-9 constants match
   * on stored branch plus one, so "25r5" yields v2025_01_r5 and "25r4" yields v2025_01_r4; the
   * first match in declaration order wins.
   */
  public static @Nullable CDRelease fromShortString(final String s)
    {
    final int year = StringUtil.parseInt("20"+StringUtil.substring(s,0,2), -1);
    if (year==-1)
      return null;
    final TreeSet<CDRelease> yearReleases = releasesForYear(year);
    if (yearReleases.isEmpty())
      return null;
    final int branch = StringUtil.parseInt(StringUtil.substring(s,3), -1);
    if (branch == -1)
      return null;
    for (final CDRelease cdr : yearReleases)
      if (cdr.getHotfixUpdate()==9)
        {
        if (cdr.getBranch()+1 == branch)
          return cdr;
        }
      else
        if (cdr.getBranch() == branch)
          return cdr;
    return null;
    }

  /**
   * Stricter than isReleaseCandidate because it also requires minor 100, which excludes CD 0
   * constants stored with minor 0 such as v2011_00_r1.
   */
  public boolean isCandidate(){return mCDNr == 0 && mMinor == 100;}


  }
