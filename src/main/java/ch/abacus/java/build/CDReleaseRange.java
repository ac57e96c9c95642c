/*
 * Models an inclusive span of CDRelease constants, where a null end means unbounded, and answers
 * membership for a release or a year. Ranges are built from explicit releases or from year
 * numbers. Bounds compare by enum declaration order, and the constructor rejects a start later
 * than the end. The year-based factories return null when no constant falls within the requested
 * years.
 */
package ch.abacus.java.build;

import ch.abacus.java.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CDReleaseRange
  {
  /**
   * Both ends are null, so isAvailable accepts any non-null release. LATEST is the same instance.
   */
  public final static CDReleaseRange ALL = new CDReleaseRange(null, null);
  public final static CDReleaseRange LATEST = ALL;
  /**
   * createFromYear may return null, but each of these years has declared constants.
   */
  public final static CDReleaseRange v2011 = createFromYear(2011);
  public final static CDReleaseRange v2012 = createFromYear(2012);
  public final static CDReleaseRange v2013 = createFromYear(2013);
  public final static CDReleaseRange Until_v2015_r3 = create(null, CDRelease.v2015_01_r3);
  private final CDRelease mFrom;
  private final CDRelease mTo;

  private CDReleaseRange(final @Nullable CDRelease from, final @Nullable CDRelease to)
    {
    if (from != null && to != null && from.compareTo(to) > 0) throw new IllegalArgumentException("From release must be lesser or equal to toRelease");
    mFrom = from;
    mTo = to;
    }

  public @Nullable CDRelease getFrom() {return mFrom;}
  public @Nullable CDRelease getTo() {return mTo;}

  /**
   * Both bounds are inclusive. A range from v2012_00_r1 to v2012_04_r11 accepts each 2012 constant
   * and rejects v2011_02_r7 and v2013_00_r1.
   */
  public boolean isAvailable(@Nullable final CDRelease release)
    {
    if (release == null)
      return false;
    if (mFrom == null)
      return mTo == null || mTo.compareTo(release) >= 0;
    else if (mTo == null)
      return mFrom.compareTo(release) <= 0;
    else
      return mTo.compareTo(release) >= 0 && mFrom.compareTo(release) <= 0;
    }

  /**
   * Compares only bound years. Until_v2015_r3 therefore reports 2015 as available even though
   * later 2015 releases fail isAvailable.
   */
  public boolean isYearAvailable(final int year)
    {
    if (mFrom == null)
      return mTo == null || year <= mTo.getYear();
    else if (mTo == null)
      return year >= mFrom.getYear();
    else
      return year <= mTo.getYear() && year >= mFrom.getYear();
    }

  @Nonnull
  public static CDReleaseRange create(final @Nullable CDRelease from, final @Nullable CDRelease to)
    {
    return new CDReleaseRange(from, to);
    }

  /**
   * Keeps the constants of the year and spans from the first to the last in sorted order.
   */
  public static @Nullable CDReleaseRange createFromYear(final int year)
    {
    final Set<CDRelease> set = EnumSet.allOf(CDRelease.class);
    set.removeIf(cdRelease -> cdRelease.getYear() != year);
    if (set.size() == 0)
      return null;
    final ArrayList<CDRelease> asList = new ArrayList<>(set);
    Collections.sort(asList);
    return new CDReleaseRange(CollectionUtil.first(asList), CollectionUtil.last(asList));
    }

  /**
   * 0 passes as the unbounded marker; any other value must lie in 2000..3000.
   */
  private static void checkYearValue(final int year)
    {
    if (year != 0 && (year < 2000 || year > 3000))
      throw new IllegalArgumentException(year+" is not a valid year value");
    }

  /**@return the range of the years - or null if there is no release available.
   * 0 is treated as unbound*/
  public static @Nullable CDReleaseRange createFromYearRange(final int yearFrom, final int yearTo)
    {
    if (yearFrom == 0 && yearTo == 0)
      return ALL;
    checkYearValue(yearFrom);
    checkYearValue(yearTo);
    if (yearFrom != 0 && yearTo != 0 && yearTo < yearFrom)
      throw new IllegalArgumentException("yearTo must be greater or equal to yearFrom");
    final Set<CDRelease> set = EnumSet.allOf(CDRelease.class);
    // Example: (2024, 0) keeps constants from 2024 on and yields from v2024_00_r1 with an open
    // end. A zero side stays null even when releases exist before or after.
    set.removeIf(cdRelease -> cdRelease.getYear() < yearFrom || (cdRelease.getYear() > yearTo && yearTo != 0));
    if (set.size() == 0)
      return null;
    final ArrayList<CDRelease> asList = new ArrayList<>(set);
    Collections.sort(asList);
    return new CDReleaseRange(yearFrom != 0 ? CollectionUtil.first(asList) : null, yearTo != 0 ? CollectionUtil.last(asList) : null);
    }

  @Override
  public String toString()
    {
    if (mFrom == null)
      return mTo == null ? "All" : "until "+mTo;
    else if (mTo == null)
      return "from "+mFrom;
    else if (mFrom == mTo)
      return mFrom.name();
    else
      return mFrom+" until "+mTo;
    }

  /**
   * Spans the newest declared year and the three years before it: with latest v2028_00_r1 it runs
   * from v2025_00_r1 to v2028_00_r1.
   */
  public static CDReleaseRange latestSupportedRange()
    {
    final CDRelease latest = CDRelease.latestKnown();
    return createFromYearRange(latest.getYear() - 3, latest.getYear());
    }
  }
