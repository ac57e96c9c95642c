/*
 * Provides date and time helpers: it turns strings into Dates, reads zone-suffixed timestamps,
 * shifts wall-clock fields between GMT and the default zone, moves calendars back to Monday, and
 * formats epoch seconds. String parsing goes through three shared SimpleDateFormat instances.
 * Zone-suffixed stamps are matched against a table of zone abbreviations, and the GMT/local shift
 * works through two shared GregorianCalendars. Static state is built once, in textual order, when
 * the class initializes: locales, formatters, the GMT zone, the calendars, then the abbreviation
 * table and its length-sorted copy. Each shared formatter or calendar is touched only inside a
 * block synchronized on itself, and no method holds two of these locks at once.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.Reviewed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * <h1>Functions</h1>
 * <ul>
 * <li>{@link #de_CH}, {@link #de_DE}, {@link #getLocaleLanguageCode(java.lang.String)}, {@link #new_GMT_de_CH()}</li>
 * <li>{@link #toJavaDate(java.lang.String)}</li>
 * </ul>
 */
public final class DateUtil
{
    /**
     * Matches a 4-digit year, then a 1–2 digit month and day, each preceded by '/' or '-'. The
     * separators may be mixed and no ranges are checked, so "0000/9-99" matches. Whether the whole
     * input must match depends on whether a caller uses matches() or find().
     */
    public final static Pattern MIL_DATE_PATTERN = Pattern.compile("\\d{4}[/-]\\d{1,2}[/-]\\d{1,2}");
    /**
     * The logger is named after the simple class name, not the fully qualified one, so logging
     * configuration must use "DateUtil".
     */
    private final static Logger LOG = Logger.getLogger(DateUtil.class.getSimpleName());

    /**
     * The TimeZone is pulled-out of the {@code user.timezone} system property and adopted
     * if it differs from the current default.
     */
    public static void workAroundForJavaPack200TimeZoneBug()
    {
        // The property is read fresh on each call, so a value changed after startup is picked up
        // as well.
        final String zoneID = System.getProperty("user.timezone");
        // When the default already carries this ID, the method does nothing and logs nothing, so
        // repeated calls stay quiet.
        if (!TimeZone.getDefault().getID().equals(zoneID))
        {
            // This replaces the JVM-wide default, which affects every later default-zone operation
            // in the process. Calling this static method first initializes the class, so the three
            // static formatters below are built, and capture a zone, before this line runs. An ID
            // the platform does not recognise yields GMT from getTimeZone, and its ID then keeps
            // differing from the property on later calls.
            TimeZone.setDefault(TimeZone.getTimeZone(zoneID));
            LOG.info("Invalid TimeZone corrected to '" + zoneID + "'.");
        }
    }

    /**
     * The lookup runs during class initialization, before the fields declared below it exist. It
     * only uses StringUtil and Locale, so that order is harmless. The value is null when the
     * runtime offers no locale whose toString() is exactly "de_CH".
     */
    public final static Locale de_CH = getLocaleLanguageCode("de_CH");
    /**
     * Resolved the same way as de_CH, so it is null when "de_DE" is not among the available
     * locales.
     */
    public final static Locale de_DE = getLocaleLanguageCode("de_DE");

    /**
     * SimpleDateFormat keeps mutable parse state, so this shared instance is used only inside
     * synchronized (EU_DATE_FORMAT). The pattern puts the day first, separated by dots, with a
     * 4-digit year.
     */
    @GuardedBy("EU_DATE_FORMAT")
    private final static SimpleDateFormat EU_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Locked on itself like EU_DATE_FORMAT. The pattern is year-month-day with dashes, and it is
     * the second pattern smartDateParse tries.
     */
    @GuardedBy("MILITARY_DATE_FORMAT")
    private final static SimpleDateFormat MILITARY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Locked on itself. Despite the field name, the pattern reads day before month, each with one
     * or more digits, separated by slashes. It is tried last.
     */
    @GuardedBy("US_DATE_FORMAT")
    private final static SimpleDateFormat US_DATE_FORMAT = new SimpleDateFormat("d/M/yyyy");

    /**
     * The order runs from most to least precise and must stay so. DateFormat.parse(String) may
     * stop before the end of the text, so a shorter pattern tried first could accept a longer
     * stamp and silently drop its time part.
     */
    private final static List<String> XML_DATE_FORMATS = List.of(
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd'T'HH",
        "yyyy-MM-dd");

    /**
     * Wraps another TimeZone and forwards every read to it. The two setters overridden here, setID
     * and setRawOffset, throw instead of changing anything. Methods not overridden fall back to
     * TimeZone's own implementations.
     */
    public static class ImmutableTimeZone extends TimeZone
    {
        /**
         * Held by reference, not copied: whoever still holds this base object can change what the
         * wrapper reports.
         */
        private final TimeZone mBase;

        /**
         * The base is not checked, so a null base only fails at the first delegated call.
         */
        public ImmutableTimeZone(@Nonnull TimeZone base)
        {
            mBase = base;
        }

        /**
         * Rejects renaming. Without this override, the inherited setter would change the ID of the
         * shared public GMT instance.
         */
        @Override
        public void setID(String ID)
        {
            throw new UnsupportedOperationException("not mutable");
        }

        @Override
        public String getID()
        {
            return mBase.getID();
        }

        /**
         * Forwards the field-based offset lookup that calendar arithmetic relies on, so results
         * match the base zone exactly.
         */
        @Override
        public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds)
        {
            return mBase.getOffset(era, year, month, day, dayOfWeek, milliseconds);
        }

        /**
         * Rejects changing the offset, for the same reason as setID.
         */
        @Override
        public void setRawOffset(int offsetMillis)
        {
            throw new UnsupportedOperationException("not mutable");
        }

        @Override
        public int getRawOffset()
        {
            return mBase.getRawOffset();
        }

        @Override
        public boolean useDaylightTime()
        {
            return mBase.useDaylightTime();
        }

        @Override
        public boolean inDaylightTime(Date date)
        {
            return mBase.inDaylightTime(date);
        }

        /**
         * Forwards the instant-based lookup. For the GMT base, this and getRawOffset both return
         * 0.
         */
        @Override
        public int getOffset(long date)
        {
            return mBase.getOffset(date);
        }

        @Override
        public String getDisplayName(boolean daylight, int style, Locale locale)
        {
            return mBase.getDisplayName(daylight, style, locale);
        }

        @Override
        public int getDSTSavings()
        {
            return mBase.getDSTSavings();
        }
    }

    /**
     * The raw platform zone stays private, so outside code reaches GMT only through the wrapper
     * below, whose setters throw.
     */
    @Reviewed("CR-ATK-182")
    private final static TimeZone PRIVATE_GMT = TimeZone.getTimeZone("GMT");

    /**
     * Shared GMT zone for GMT_CALENDAR and new_GMT_de_CH. Its ID and offsets come from
     * PRIVATE_GMT.
     */
    @Reviewed("CR-ATK-182")
    public final static TimeZone GMT = new ImmutableTimeZone(PRIVATE_GMT);

    /**
     * Records a wall-clock instant and a monotonic nano reading together. Later "now" values are
     * derived from the start instant plus elapsed monotonic time, so wall-clock adjustments after
     * construction do not affect them.
     */
    public static class StartRef
    {
        /**
         * Wall-clock milliseconds at construction. This is the base for getRunningTimeMillis.
         */
        private final long mStartMillis;
        /**
         * The monotonic reference. It is only meaningful as a difference against a later
         * System.nanoTime() in the same JVM.
         */
        private final long mStartNanos;

        public StartRef()
        {
            mStartMillis = System.currentTimeMillis();
            mStartNanos = System.nanoTime();
        }

        public long getStartMillis()
        {
            return mStartMillis;
        }

        public long getStartNanos()
        {
            return mStartNanos;
        }

        /**
         * Estimated current time: the start instant plus elapsed monotonic milliseconds. For a
         * start of 1,000,000 ms and 2,500,000,000 ns elapsed, this returns 1,002,500.
         */
        public long getRunningTimeMillis()
        {
            return mStartMillis + getMSAge();
        }

        /**
         * A new Date on each call, built from getRunningTimeMillis rather than the system clock.
         */
        public Date getNow()
        {
            return new Date(getRunningTimeMillis());
        }

        /**
         * Elapsed nanoseconds since construction, read from the monotonic clock at call time.
         */
        public long getNanoAge()
        {
            return System.nanoTime() - mStartNanos;
        }

        public long getMSAge()
        {
            // Integer division truncates, so 1,999,999 ns of age reports 1 ms.
            return getNanoAge() / 1000000;
        }

        public long getSecondsAge()
        {
            // Also truncated: 2,999 ms reports 2 seconds.
            return getMSAge() / 1000;
        }
    }

    /**
     * The shared calendar in the immutable GMT zone, used only by toLocal and toGMT inside
     * synchronized (GMT_CALENDAR). Locale.US fixes its week rules, which the field reads below do
     * not depend on.
     */
    @GuardedBy("GMT_CALENDAR")
    private final static GregorianCalendar GMT_CALENDAR = new GregorianCalendar(GMT, Locale.US);

    /**
     * Uses the default zone and locale as of class initialization. It is shared by toLocal and
     * toGMT and locked on itself.
     */
    @GuardedBy("LOCAL_CALENDAR")
    private final static GregorianCalendar LOCAL_CALENDAR = new GregorianCalendar();

    /**
     * Formats and parses a slash-separated year/month/day in that order. Because of EXCEEDS_PAD,
     * years up to 4 digits are zero-padded with no sign: 812 prints as 0812. Longer years, up to
     * 10 digits, get a sign: 12345 prints as +12345. Month and day always take exactly two digits,
     * so month 3 prints as 03.
     */
    public final static DateTimeFormatter LEGACY_DATE = new DateTimeFormatterBuilder()
        .appendValue(ChronoField.YEAR, 4, 10, SignStyle.EXCEEDS_PAD)
        .appendLiteral('/')
        .appendValue(ChronoField.MONTH_OF_YEAR, 2)
        .appendLiteral('/')
        .appendValue(ChronoField.DAY_OF_MONTH, 2)
        .toFormatter(Locale.US);

    /**
     * Returns a new Date with the same millisecond value, or null for null, so the caller can
     * modify the copy without touching the original.
     */
    public static Date clone(Date date)
    {
        return date != null ? new Date(date.getTime()) : null;
    }

    /**
     * Tries the three shared formatters in fixed order: dotted day-first, then dashed year-first,
     * then slashed day-first. It returns the first success and null when all three throw. Each
     * lock is released when its parse throws, before the next format is locked, so only one
     * formatter lock is ever held. Parsing uses each formatter's captured zone and lenient
     * default, so out-of-range fields roll over rather than fail.
     */
    @Nullable
    private static Date smartDateParse(String dateString)
    {
        try
        {
            synchronized (EU_DATE_FORMAT)
            {
                // A dashed year-first string fails here: the day field reads the four year digits
                // and then finds '-' where '.' is required. Control then moves to the next
                // pattern.
                return EU_DATE_FORMAT.parse(dateString);
            }
        }
        catch (ParseException e1)
        {
            try
            {
                synchronized (MILITARY_DATE_FORMAT)
                {
                    // A slashed input fails here at its first '/', because this pattern requires
                    // '-' after the year field. It then falls through to the last format.
                    return MILITARY_DATE_FORMAT.parse(dateString);
                }
            }
            catch (ParseException e2)
            {
                try
                {
                    synchronized (US_DATE_FORMAT)
                    {
                        return US_DATE_FORMAT.parse(dateString);
                    }
                }
                catch (ParseException e3)
                {
                    // Null, not an exception, signals that no pattern fit. Callers must handle it.
                    return null;
                }
            }
        }
    }

    /**
     * Public entry point for the three-pattern parse. It returns null for text that none of the
     * patterns accepts.
     */
    public static Date toJavaDate(String text)
    {
        return smartDateParse(text);
    }

    /**
     * Parses with the same three patterns. Text none of them accepts makes this return false, not
     * throw.
     */
    public static boolean isBefore(@NonEmpty String dateString)
    {
        Date date = smartDateParse(dateString);

        // The Date is compared against a new Date taken at call time, so two calls can disagree
        // near the boundary.
        return date != null && date.compareTo(new Date()) > 0;
    }

    /**
     * Reinterprets an instant: it reads its wall-clock fields in GMT and rebuilds the same fields
     * in the default zone. With a default zone at GMT+01:00, an instant showing 12:00 in GMT
     * becomes one showing 12:00 locally, which is 3,600,000 ms earlier. Day-of-year carries month
     * and day together. The GMT lock is released before the local lock is taken, and toGMT takes
     * the two locks in the opposite order, so the two methods cannot deadlock on each other.
     */
    public static Date toLocal(long gmtTime)
    {
        // These locals carry the fields out of the first lock and into the second, so that no lock
        // is nested inside another.
        int y, d, h, m, s, ms;

        synchronized (GMT_CALENDAR)
        {
            // Clearing first ensures no field left over from a previous caller affects the
            // computation.
            GMT_CALENDAR.clear();
            // Setting the instant makes the calendar recompute all fields in GMT, which the get
            // calls below read.
            GMT_CALENDAR.setTimeInMillis(gmtTime);
            y = GMT_CALENDAR.get(Calendar.YEAR);
            d = GMT_CALENDAR.get(Calendar.DAY_OF_YEAR);
            h = GMT_CALENDAR.get(Calendar.HOUR_OF_DAY);
            m = GMT_CALENDAR.get(Calendar.MINUTE);
            s = GMT_CALENDAR.get(Calendar.SECOND);
            ms = GMT_CALENDAR.get(Calendar.MILLISECOND);
        }
        // Taken only after the GMT lock has been released; see the method comment.
        synchronized (LOCAL_CALENDAR)
        {
            // Clearing matters here: fields not set below, such as MONTH, would otherwise be left
            // over from an earlier caller.
            LOCAL_CALENDAR.clear();
            // With month fields cleared, YEAR plus DAY_OF_YEAR fully fix the date. Day 60 of a
            // leap year, for example, resolves to the 29th of February.
            LOCAL_CALENDAR.set(Calendar.YEAR, y);
            LOCAL_CALENDAR.set(Calendar.DAY_OF_YEAR, d);
            LOCAL_CALENDAR.set(Calendar.HOUR_OF_DAY, h);
            LOCAL_CALENDAR.set(Calendar.MINUTE, m);
            LOCAL_CALENDAR.set(Calendar.SECOND, s);
            LOCAL_CALENDAR.set(Calendar.MILLISECOND, ms);

            // Resolves the set fields in the calendar's zone into a new Date. A wall time that
            // falls into a local daylight-saving gap is normalised by the lenient calendar.
            return LOCAL_CALENDAR.getTime();
        }
    }

    /**
     * The inverse of toLocal: it reads the Date's fields in the default zone and returns the GMT
     * millisecond value that shows the same fields. With a default zone at GMT+01:00, a Date
     * showing 12:00 locally yields a value 3,600,000 ms larger than its getTime(). The locks are
     * taken one after the other, never nested.
     */
    public static long toGMT(Date localDate)
    {
        int y, d, h, m, s, ms;

        synchronized (LOCAL_CALENDAR)
        {
            LOCAL_CALENDAR.clear();
            // setTime recomputes every field in LOCAL_CALENDAR's zone. A null Date is not guarded
            // here.
            LOCAL_CALENDAR.setTime(localDate);
            y = LOCAL_CALENDAR.get(Calendar.YEAR);
            d = LOCAL_CALENDAR.get(Calendar.DAY_OF_YEAR);
            h = LOCAL_CALENDAR.get(Calendar.HOUR_OF_DAY);
            m = LOCAL_CALENDAR.get(Calendar.MINUTE);
            s = LOCAL_CALENDAR.get(Calendar.SECOND);
            ms = LOCAL_CALENDAR.get(Calendar.MILLISECOND);
        }
        // Taken only after the local lock has been released, in the opposite order from toLocal.
        synchronized (GMT_CALENDAR)
        {
            // Cleared so that only the six fields set below, plus era defaults, determine the
            // result.
            GMT_CALENDAR.clear();
            GMT_CALENDAR.set(Calendar.YEAR, y);
            GMT_CALENDAR.set(Calendar.DAY_OF_YEAR, d);
            GMT_CALENDAR.set(Calendar.HOUR_OF_DAY, h);
            GMT_CALENDAR.set(Calendar.MINUTE, m);
            GMT_CALENDAR.set(Calendar.SECOND, s);
            GMT_CALENDAR.set(Calendar.MILLISECOND, ms);

            // Returns raw milliseconds, not a Date, so the caller decides how to wrap the value.
            return GMT_CALENDAR.getTimeInMillis();
        }
    }

    /**
     * Scans every locale the runtime reports on each call and returns the first whose toString()
     * equals the argument exactly. The match is case-sensitive and needs the underscore form:
     * "de_CH" can match, but "de-CH" and "de_ch" cannot.
     */
    @Nullable
    public static Locale getLocaleLanguageCode(String languageCode)
    {
        // Input that StringUtil.isEmpty accepts returns null before the scan starts.
        if (StringUtil.isEmpty(languageCode)) return null;
        for (Locale locale : Locale.getAvailableLocales()) if (languageCode.equals(locale.toString())) return locale;

        // Null also signals a code the runtime does not offer, so callers cannot tell empty input
        // from an unknown code.
        return null;
    }

    /**
     * Each call returns a new calendar, so callers may change it freely. It shares only the
     * immutable GMT zone and the de_CH locale resolved at class initialization.
     */
    public static GregorianCalendar new_GMT_de_CH()
    {
        return new GregorianCalendar(GMT, de_CH);
    }

    //
    // TIME ZONES
    // ==========
    public enum TimeZoneLocation
    {
        /**
         * Declaration order defines each constant's ordinal. That order sets the iteration order
         * of the TreeSet returned by parseTimeZoneLocations, and the order in which its scan tries
         * the names.
         */
        Africa,
        Antarctica,
        Asia,
        Atlantic,
        Australia,
        Caribbean,
        Europe,
        IndianOcean,
        Military,
        NorthAmerica,
        CentralAmerica,
        Pacific,
        SouthAmerica,
        Worldwide;

        /**
         * Computed once per constant when the enum initializes, from
         * StringUtil.extendCamelWithSpace(name()). parseTimeZoneLocations matches against this
         * text, not against name().
         */
        private final String toString = StringUtil.extendCamelWithSpace(name());

        /**
         * Returns the cached text, so both printing and prefix matching use the same string.
         */
        @Override
        public String toString()
        {
            return toString;
        }
    }

    /**
     * Collects all locations whose display names follow each other at the start of the given text.
     */
    @Nonnull
    public static Set<TimeZoneLocation> parseTimeZoneLocations(String locations)
    {
        // A TreeSet of enum constants orders them by declaration, whatever order they appear in
        // the text, and collapses repeated names into one entry.
        final Set<TimeZoneLocation> result = new TreeSet<TimeZoneLocation>();

        // A null argument fails here with NullPointerException. Surrounding whitespace is ignored.
        locations = locations.trim();

        // Each pass scans every constant in ordinal order and strips any that prefixes the
        // remaining text. Passes repeat until one strips nothing. Take Europe's name followed by
        // Asia's: the first pass tests Asia too early to match, then strips Europe. The second
        // pass strips Asia, and the third finds nothing and stops, giving {Asia, Europe}.
        boolean repeat = true;
        while (repeat)
        {
            repeat = false;
            // EnumSet.allOf iterates by ordinal. Within one pass, constants after a stripped one
            // are tested against the already shortened text.
            for (TimeZoneLocation tzl : EnumSet.allOf(TimeZoneLocation.class)) if (locations.startsWith(tzl.toString))
            {
                result.add(tzl);
                // Trimming after each cut lets names separated by any amount of whitespace follow
                // one another.
                locations = locations.substring(tzl.toString.length()).trim();
                // A match asks for another full pass, because constants earlier in the order may
                // now prefix the remainder.
                repeat = true;
            }
        }

        // Text that no name prefixes is dropped without error, and everything after it is ignored.
        // Input that starts with no name at all gives an empty set.
        return result;
    }

    /**
     * One row of the zone-abbreviation table: an abbreviation, its main name, optional alternative
     * names, the regions where it is used, and a fixed-offset zone. The fields are public and
     * final.
     */
    public static class TimeZoneInfo
    {
        /**
         * Not unique across the table: the same abbreviation can appear on several rows with
         * different names or offsets.
         */
        public final String Id;
        public final String Name;
        /**
         * Null when a row has no alternative names. Otherwise it holds one or more lines, each an
         * alternative abbreviation and name.
         */
        public final String Info;
        /**
         * Wrapped unmodifiable in both constructors, so changes cannot be made through this field.
         * Changes to the passed set itself would still show through the view.
         */
        public final Set<TimeZoneLocation> Locations;
        public final TimeZone TZ;

        /**
         * Builds Name and Info from one multi-line text: StringUtil.leftOf and StringUtil.rightOf
         * split the trimmed text at "\n", with null as the rightOf default for Info.
         */
        public TimeZoneInfo(String id, String name, Set<TimeZoneLocation> locations, TimeZone tz)
        {
            this.Id = id;
            this.Name = StringUtil.leftOf(name.trim(), "\n");
            this.Info = StringUtil.rightOf(name.trim(), "\n", null);
            this.Locations = Collections.unmodifiableSet(locations);
            this.TZ = tz;
        }

        /**
         * The form the table uses, with Name and Info already separated. Values are stored as
         * given, without trimming.
         */
        public TimeZoneInfo(String id, String name, String info, Set<TimeZoneLocation> locations, TimeZone tz)
        {
            this.Id = id;
            this.Name = name;
            this.Info = info;
            this.Locations = Collections.unmodifiableSet(locations);
            this.TZ = tz;
        }

        @Override
        public String toString()
        {
            // Shows the zone through getDisplayName(), which uses the default locale, so this text
            // can vary between machines.
            return Id + " " + Locations + " " + TZ.getDisplayName() + " " + Name;
        }

        /**
         * Builds the source text of a constructor call shaped like the table rows, ending in "),",
         * so the output can be pasted into a table. Info and Locations go through
         * StringUtil.toJavaLiteral, while Id and Name are inserted between quotes as they are.
         */
        public String toJava()
        {
            return "new " + getClass().getSimpleName() + "(\"" + Id + "\", \"" + Name + "\", " +
                StringUtil.toJavaLiteral(Info) + ", " +
                StringUtil.toJavaLiteral(Locations) + ", " +
                "TimeZone.getTimeZone(\"" + TZ.getDisplayName() + "\")),";
        }
    }

    /**
     * The only reader in this class is the length-sorted copy used by parseXMLDateStamp.
     * Abbreviations are case-sensitive ("AoE", "ChST") and some repeat with different offsets, for
     * example "ACT" appears three times. Each zone comes from a "GMT±hh:mm" ID, which gives a
     * fixed offset with no daylight-saving rules. The "UTC" row passes "Greenwich Mean Time",
     * which getTimeZone does not recognise as an ID, so that row falls back to the GMT zone.
     */
    @Reviewed("array is private, no writes")
    private final static TimeZoneInfo[] TIME_ZONE_INFOS = new TimeZoneInfo[]
        {
            new TimeZoneInfo("Z", "Zulu Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+00:00")),
            new TimeZoneInfo("A", "Alpha Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+01:00")),
            new TimeZoneInfo("ACDT", "Australian Central Daylight Time", "CDT - Central Daylight Time\n" +
                "CDST - Central Daylight Savings Time", Set.of(TimeZoneLocation.Australia),
                TimeZone.getTimeZone("GMT+10:30")),
            new TimeZoneInfo("ACST", "Australian Central Standard Time", "CST - Central Standard Time", Set.of(TimeZoneLocation.Australia),
                TimeZone.getTimeZone("GMT+09:30")),
            new TimeZoneInfo("ACT", "Acre Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("ACT", "Australian Central Time", null, Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+09:30")),
            new TimeZoneInfo("ACT", "Australian Central Time", null, Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+10:30")),
            new TimeZoneInfo("ACWST", "Australian Central Western Standard Time", null, Set.of(TimeZoneLocation.Australia),
                TimeZone.getTimeZone("GMT+08:45")),
            new TimeZoneInfo("ADT", "Arabia Daylight Time", "AST - Arabia Summer Time", Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("ADT", "Atlantic Daylight Time", "ADST - Atlantic Daylight Saving Time\n" + "AST - Atlantic Summer Time\n" +
                "HAA - Heure Avancée de l'Atlantique (French)", Set.of(TimeZoneLocation.Atlantic, TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("AEDT", "Australian Eastern Daylight Time", "EDT - Eastern Daylight Time\n" + "EDST - Eastern Daylight Saving Time",
                Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("AEST", "Australian Eastern Standard Time", "EST - Eastern Standard Time\n" + "AET - Australian Eastern Time",
                Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("AET", "Australian Eastern Time", null, Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("AET", "Australian Eastern Time", null, Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("AFT", "Afghanistan Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+04:30")),
            new TimeZoneInfo("AKDT", "Alaska Daylight Time", "ADST - Alaska Daylight Saving Time", Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-08:00")),
            new TimeZoneInfo("AKST", "Alaska Standard Time", "AT - Alaska Time", Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-09:00")),
            new TimeZoneInfo("ALMT", "Alma-Ata Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("AMST", "Amazon Summer Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("AMST", "Armenia Summer Time", "AMDT - Armenia Daylight Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("AMT", "Amazon Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("AMT", "Armenia Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("ANAST", "Anadyr Summer Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("ANAT", "Anadyr Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("AQTT", "Aqtobe Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("ART", "Argentina Time", null, Set.of(TimeZoneLocation.Antarctica, TimeZoneLocation.SouthAmerica),
                TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("AST", "Arabia Standard Time", "AST - Arabic Standard Time\n" + "AST - Al Manamah Standard Time",
                Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("AST", "Atlantic Standard Time", "AT - Atlantic Time\n" + "AST - Tiempo Estándar del Atlántico (Spanish)\n" +
                "HNA - Heure Normale de l'Atlantique (French)", Set.of(TimeZoneLocation.Atlantic, TimeZoneLocation.Caribbean,
                TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("AT", "Atlantic Time", null, Set.of(TimeZoneLocation.Atlantic, TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("AT", "Atlantic Time", null, Set.of(TimeZoneLocation.Atlantic, TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("AWDT", "Australian Western Daylight Time", "WDT - Western Daylight Time\n" + "WST - Western Summer Time",
                Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("AWST", "Australian Western Standard Time", "WST - Western Standard Time\n" + "WAT - Western Australia Time",
                Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("AZOST", "Azores Summer Time", "AZODT - Azores Daylight Time", Set.of(TimeZoneLocation.Atlantic),
                TimeZone.getTimeZone("GMT+00:00")),
            new TimeZoneInfo("AZOT", "Azores Time", "AZOST - Azores Standard Time", Set.of(TimeZoneLocation.Atlantic),
                TimeZone.getTimeZone("GMT-01:00")),
            new TimeZoneInfo("AZST", "Azerbaijan Summer Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("AZT", "Azerbaijan Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("AoE", "Anywhere on Earth", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-12:00")),
            new TimeZoneInfo("B", "Bravo Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+02:00")),
            new TimeZoneInfo("BNT", "Brunei Darussalam Time", "BDT - Brunei Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("BOT", "Bolivia Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("BRST", "Brasília Summer Time", "BST - Brazil Summer Time\n" + "BST - Brazilian Summer Time",
                Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-02:00")),
            new TimeZoneInfo("BRT", "Brasília Time", "BT - Brazil Time\n" + "BT - Brazilian Time", Set.of(TimeZoneLocation.SouthAmerica),
                TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("BST", "Bangladesh Standard Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("BST", "Bougainville Standard Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("BST", "British Summer Time", "BDT - British Daylight Time\n" + "BDST - British Daylight Saving Time",
                Set.of(TimeZoneLocation.Europe), TimeZone.getTimeZone("GMT+01:00")),
            new TimeZoneInfo("BTT", "Bhutan Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("C", "Charlie Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("CAST", "Casey Time", null, Set.of(TimeZoneLocation.Antarctica), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("CAT", "Central Africa Time", null, Set.of(TimeZoneLocation.Africa), TimeZone.getTimeZone("GMT+02:00")),
            new TimeZoneInfo("CCT", "Cocos Islands Time", null, Set.of(TimeZoneLocation.IndianOcean), TimeZone.getTimeZone("GMT+06:30")),
            new TimeZoneInfo("CDT", "Central Daylight Time", "CDST - Central Daylight Saving Time\n" +
                "NACDT - North American Central Daylight Time\n" + "HAC - Heure Avancée du Centre (French)",
                Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("CDT", "Cuba Daylight Time", null, Set.of(TimeZoneLocation.Caribbean), TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("CEST", "Central European Summer Time", "CEDT - Central European Daylight Time\n" +
                "ECST - European Central Summer Time\n" + "MESZ - Mitteleuropäische Sommerzeit (German)",
                Set.of(TimeZoneLocation.Antarctica, TimeZoneLocation.Europe), TimeZone.getTimeZone("GMT+02:00")),
            new TimeZoneInfo("CET", "Central European Time", "ECT - European Central Time\n" + "CET - Central Europe Time\n" +
                "MEZ - Mitteleuropäische Zeit (German)", Set.of(TimeZoneLocation.Africa, TimeZoneLocation.Europe), TimeZone.getTimeZone("GMT+01:00")),
            new TimeZoneInfo("CHADT", "Chatham Island Daylight Time", "CDT - Chatham Daylight Time", Set.of(TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT+13:45")),
            new TimeZoneInfo("CHAST", "Chatham Island Standard Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+12:45")),
            new TimeZoneInfo("CHOST", "Choibalsan Summer Time", "CHODT - Choibalsan Daylight Time\n" +
                "CHODST - Choibalsan Daylight Saving Time", Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("CHOT", "Choibalsan Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("CHUT", "Chuuk Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("CIDST", "Cayman Islands Daylight Saving Time", null, Set.of(TimeZoneLocation.Caribbean),
                TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("CIST", "Cayman Islands Standard Time", "CIT - Cayman Islands Time", Set.of(TimeZoneLocation.Caribbean),
                TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("CKT", "Cook Island Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-10:00")),
            new TimeZoneInfo("CLST", "Chile Summer Time", "CLDT - Chile Daylight Time", Set.of(TimeZoneLocation.Antarctica,
                TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("CLT", "Chile Standard Time", "CT - Chile Time\n" + "CLST - Chile Standard Time",
                Set.of(TimeZoneLocation.Antarctica, TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("COT", "Colombia Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("CST", "Central Standard Time", "CT - Central Time\n" + "NACST - North American Central Standard Time\n" +
                "CST - Tiempo Central Estándar (Spanish)\n" + "HNC - Heure Normale du Centre (French)",
                Set.of(TimeZoneLocation.NorthAmerica, TimeZoneLocation.CentralAmerica), TimeZone.getTimeZone("GMT-06:00")),
            new TimeZoneInfo("CST", "China Standard Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("CST", "Cuba Standard Time", null, Set.of(TimeZoneLocation.Caribbean), TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("CT", "Central Time", null, Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-06:00")),
            new TimeZoneInfo("CT", "Central Time", null, Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("CVT", "Cape Verde Time", null, Set.of(TimeZoneLocation.Africa), TimeZone.getTimeZone("GMT-01:00")),
            new TimeZoneInfo("CXT", "Christmas Island Time", null, Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("ChST", "Chamorro Standard Time", "GST - Guam Standard Time", Set.of(TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("D", "Delta Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("DAVT", "Davis Time", null, Set.of(TimeZoneLocation.Antarctica), TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("DDUT", "Dumont-d'Urville Time", null, Set.of(TimeZoneLocation.Antarctica), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("E", "Echo Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("EASST", "Easter Island Summer Time", "EADT - Easter Island Daylight Time", Set.of(TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("EAST", "Easter Island Standard Time", null, Set.of(TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT-06:00")),
            new TimeZoneInfo("EAT", "Eastern Africa Time", "EAT - East Africa Time",
                Set.of(TimeZoneLocation.Africa, TimeZoneLocation.IndianOcean), TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("ECT", "Ecuador Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("EDT", "Eastern Daylight Time", "EDST - Eastern Daylight Savings Time\n" +
                "NAEDT - North American Eastern Daylight Time\n" + "HAE - Heure Avancée de l'Est (French)\n" +
                "EDT - Tiempo de verano del Este (Spanish)", Set.of(TimeZoneLocation.Caribbean, TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("EEST", "Eastern European Summer Time", "EEDT - Eastern European Daylight Time\n" +
                "OESZ - Osteuropäische Sommerzeit (German)", Set.of(TimeZoneLocation.Asia, TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("EET", "Eastern European Time", "OEZ - Osteuropäische Zeit (German)",
                Set.of(TimeZoneLocation.Africa, TimeZoneLocation.Asia, TimeZoneLocation.Europe), TimeZone.getTimeZone("GMT+02:00")),
            new TimeZoneInfo("EGST", "Eastern Greenland Summer Time", "EGST - East Greenland Summer Time", Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT+00:00")),
            new TimeZoneInfo("EGT", "East Greenland Time", "EGT - Eastern Greenland Time", Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-01:00")),
            new TimeZoneInfo("EST", "Eastern Standard Time", "ET - Eastern Time\n" + "NAEST - North American Eastern Standard Time\n" +
                "ET - Tiempo del Este (Spanish)\n" + "HNE - Heure Normale de l'Est (French)",
                Set.of(TimeZoneLocation.Caribbean, TimeZoneLocation.NorthAmerica, TimeZoneLocation.CentralAmerica),
                TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("ET", "Eastern Time", null, Set.of(TimeZoneLocation.Caribbean, TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("ET", "Eastern Time", null, Set.of(TimeZoneLocation.Caribbean, TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("F", "Foxtrot Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("FET", "Further-Eastern European Time", null, Set.of(TimeZoneLocation.Europe), TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("FJST", "Fiji Summer Time", "FJDT - Fiji Daylight Time", Set.of(TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT+13:00")),
            new TimeZoneInfo("FJT", "Fiji Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("FKST", "Falkland Islands Summer Time", "FKDT - Falkland Island Daylight Time", Set.of(TimeZoneLocation.SouthAmerica),
                TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("FKT", "Falkland Island Time", "FKST - Falkland Island Standard Time", Set.of(TimeZoneLocation.SouthAmerica),
                TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("FNT", "Fernando de Noronha Time", null, Set.of(TimeZoneLocation.SouthAmerica),
                TimeZone.getTimeZone("GMT-02:00")),
            new TimeZoneInfo("G", "Golf Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("GALT", "Galapagos Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-06:00")),
            new TimeZoneInfo("GAMT", "Gambier Time", "GAMT - Gambier Islands Time", Set.of(TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT-09:00")),
            new TimeZoneInfo("GET", "Georgia Standard Time", null, Set.of(TimeZoneLocation.Asia, TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("GFT", "French Guiana Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("GILT", "Gilbert Island Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("GMT", "Greenwich Mean Time", "UTC - Coordinated Universal Time\n" + "GT - Greenwich Time",
                Set.of(TimeZoneLocation.Africa, TimeZoneLocation.Antarctica, TimeZoneLocation.Europe, TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT+00:00")),
            new TimeZoneInfo("GST", "Gulf Standard Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("GST", "South Georgia Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-02:00")),
            new TimeZoneInfo("GYT", "Guyana Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("H", "Hotel Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("HDT", "Hawaii-Aleutian Daylight Time", "HADT - Hawaii Daylight Time", Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-09:00")),
            new TimeZoneInfo("HKT", "Hong Kong Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("HOVST", "Hovd Summer Time", "HOVDT - Hovd Daylight Time\n" + "HOVDST - Hovd Daylight Saving Time",
                Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("HOVT", "Hovd Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("HST", "Hawaii Standard Time", "HAST - Hawaii-Aleutian Standard Time",
                Set.of(TimeZoneLocation.NorthAmerica, TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-10:00")),
            new TimeZoneInfo("I", "India Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("ICT", "Indochina Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("IDT", "Israel Daylight Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("IOT", "Indian Chagos Time", null, Set.of(TimeZoneLocation.IndianOcean), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("IRDT", "Iran Daylight Time", "IRST - Iran Summer Time\n" + "IDT - Iran Daylight Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+04:30")),
            new TimeZoneInfo("IRKST", "Irkutsk Summer Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("IRKT", "Irkutsk Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("IRST", "Iran Standard Time", "IT - Iran Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+03:30")),
            new TimeZoneInfo("IST", "India Standard Time", "IT - India Time\n" + "IST - Indian Standard Time",
                Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:30")),
            new TimeZoneInfo("IST", "Irish Standard Time", "IST - Irish Summer Time", Set.of(TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+01:00")),
            new TimeZoneInfo("IST", "Israel Standard Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+02:00")),
            new TimeZoneInfo("JST", "Japan Standard Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("K", "Kilo Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("KGT", "Kyrgyzstan Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("KOST", "Kosrae Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("KRAST", "Krasnoyarsk Summer Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("KRAT", "Krasnoyarsk Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("KST", "Korea Standard Time", "KST - Korean Standard Time\n" + "KT - Korea Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("KUYT", "Kuybyshev Time", "SAMST - Samara Summer Time", Set.of(TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("L", "Lima Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("LHDT", "Lord Howe Daylight Time", null, Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("LHST", "Lord Howe Standard Time", null, Set.of(TimeZoneLocation.Australia), TimeZone.getTimeZone("GMT+10:30")),
            new TimeZoneInfo("LINT", "Line Islands Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+14:00")),
            new TimeZoneInfo("M", "Mike Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("MAGST", "Magadan Summer Time", "MAGST - Magadan Island Summer Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("MAGT", "Magadan Time", "MAGT - Magadan Island Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("MART", "Marquesas Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-09:30")),
            new TimeZoneInfo("MAWT", "Mawson Time", null, Set.of(TimeZoneLocation.Antarctica), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("MDT", "Mountain Daylight Time", "MDST - Mountain Daylight Saving Time\n" +
                "NAMDT - North American Mountain Daylight Time\n" + "HAR - Heure Avancée des Rocheuses (French)",
                Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-06:00")),
            new TimeZoneInfo("MHT", "Marshall Islands Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("MMT", "Myanmar Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+06:30")),
            new TimeZoneInfo("MSD", "Moscow Daylight Time", "Moscow Summer Time", Set.of(TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("MSK", "Moscow Standard Time", "MCK - Moscow Time", Set.of(TimeZoneLocation.Asia, TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("MST", "Mountain Standard Time", "MT - Mountain Time\n" + "NAMST - North American Mountain Standard Time\n" +
                "HNR - Heure Normale des Rocheuses (French)", Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-07:00")),
            new TimeZoneInfo("MT", "Mountain Time", null, Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-07:00")),
            new TimeZoneInfo("MT", "Mountain Time", null, Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-06:00")),
            new TimeZoneInfo("MUT", "Mauritius Time", null, Set.of(TimeZoneLocation.Africa), TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("MVT", "Maldives Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("MYT", "Malaysia Time", "MST - Malaysian Standard Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("N", "November Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-01:00")),
            new TimeZoneInfo("NCT", "New Caledonia Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("NDT", "Newfoundland Daylight Time", "HAT - Heure Avancée de Terre-Neuve (French)",
                Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-02:30")),
            new TimeZoneInfo("NFDT", "Norfolk Daylight Time", "NFDT - Norfolk Island Daylight Time", Set.of(TimeZoneLocation.Australia),
                TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("NFT", "Norfolk Time", "NFT - Norfolk Island Time", Set.of(TimeZoneLocation.Australia),
                TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("NOVST", "Novosibirsk Summer Time", "OMSST - Omsk Summer Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("NOVT", "Novosibirsk Time", "OMST - Omsk Standard Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("NPT", "Nepal Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:45")),
            new TimeZoneInfo("NRT", "Nauru Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("NST", "Newfoundland Standard Time", "HNT - Heure Normale de Terre-Neuve (French)",
                Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-03:30")),
            new TimeZoneInfo("NUT", "Niue Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-11:00")),
            new TimeZoneInfo("NZDT", "New Zealand Daylight Time", null, Set.of(TimeZoneLocation.Antarctica, TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT+13:00")),
            new TimeZoneInfo("NZST", "New Zealand Standard Time", null, Set.of(TimeZoneLocation.Antarctica, TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("O", "Oscar Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-02:00")),
            new TimeZoneInfo("OMSST", "Omsk Summer Time", "NOVST - Novosibirsk Summer Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("OMST", "Omsk Standard Time", "OMST - Omsk Time\n" + "NOVT - Novosibirsk Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("ORAT", "Oral Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("P", "Papa Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("PDT", "Pacific Daylight Time", "PDST - Pacific Daylight Saving Time\n" +
                "NAPDT - North American Pacific Daylight Time\n" + "HAP - Heure Avancée du Pacifique (French)",
                Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-07:00")),
            new TimeZoneInfo("PET", "Peru Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("PETST", "Kamchatka Summer Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("PETT", "Kamchatka Time", "PETT - Petropavlovsk-Kamchatski Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("PGT", "Papua New Guinea Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("PHOT", "Phoenix Island Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+13:00")),
            new TimeZoneInfo("PHT", "Philippine Time", "PST - Philippine Standard Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("PKT", "Pakistan Standard Time", "PKT - Pakistan Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("PMDT", "Pierre & Miquelon Daylight Time", null, Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-02:00")),
            new TimeZoneInfo("PMST", "Pierre & Miquelon Standard Time", null, Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("PONT", "Pohnpei Standard Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("PST", "Pacific Standard Time", "PT - Pacific Time\n" + "NAPST - North American Pacific Standard Time\n" +
                "PT - Tiempo del Pacífico (Spanish)\n" + "HNP - Heure Normale du Pacifique (French)", Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-08:00")),
            new TimeZoneInfo("PST", "Pitcairn Standard Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-08:00")),
            new TimeZoneInfo("PT", "Pacific Time", null, Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-08:00")),
            new TimeZoneInfo("PT", "Pacific Time", null, Set.of(TimeZoneLocation.NorthAmerica), TimeZone.getTimeZone("GMT-07:00")),
            new TimeZoneInfo("PWT", "Palau Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("PYST", "Paraguay Summer Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("PYT", "Paraguay Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("PYT", "Pyongyang Time", "PYST - Pyongyang Standard Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+08:30")),
            new TimeZoneInfo("Q", "Quebec Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("QYZT", "Qyzylorda Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("R", "Romeo Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-05:00")),
            new TimeZoneInfo("RET", "Reunion Time", null, Set.of(TimeZoneLocation.Africa), TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("ROTT", "Rothera Time", null, Set.of(TimeZoneLocation.Antarctica), TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("S", "Sierra Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-06:00")),
            new TimeZoneInfo("SAKT", "Sakhalin Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("SAMT", "Samara Time", "SAMT - Samara Standard Time", Set.of(TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("SAST", "South Africa Standard Time", "SAST - South African Standard Time", Set.of(TimeZoneLocation.Africa),
                TimeZone.getTimeZone("GMT+02:00")),
            new TimeZoneInfo("SBT", "Solomon Islands Time", "SBT - Solomon Island Time", Set.of(TimeZoneLocation.Pacific),
                TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("SCT", "Seychelles Time", null, Set.of(TimeZoneLocation.Africa), TimeZone.getTimeZone("GMT+04:00")),
            new TimeZoneInfo("SGT", "Singapore Time", "SST - Singapore Standard Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("SRET", "Srednekolymsk Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("SRT", "Suriname Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("SST", "Samoa Standard Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-11:00")),
            new TimeZoneInfo("SYOT", "Syowa Time", null, Set.of(TimeZoneLocation.Antarctica), TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("T", "Tango Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-07:00")),
            new TimeZoneInfo("TAHT", "Tahiti Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT-10:00")),
            new TimeZoneInfo("TFT", "French Southern and Antarctic Time", "KIT - Kerguelen (Islands) Time", Set.of(TimeZoneLocation.IndianOcean),
                TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("TJT", "Tajikistan Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("TKT", "Tokelau Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+13:00")),
            new TimeZoneInfo("TLT", "East Timor Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("TMT", "Turkmenistan Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("TOST", "Tonga Summer Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+14:00")),
            new TimeZoneInfo("TOT", "Tonga Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+13:00")),
            new TimeZoneInfo("TRT", "Turkey Time", null, Set.of(TimeZoneLocation.Asia, TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+03:00")),
            new TimeZoneInfo("TVT", "Tuvalu Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("U", "Uniform Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-08:00")),
            new TimeZoneInfo("ULAST", "Ulaanbaatar Summer Time", "ULAST - Ulan Bator Summer Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("ULAT", "Ulaanbaatar Time", "ULAT - Ulan Bator Time", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("UTC", "Coordinated Universal Time", null, Set.of(TimeZoneLocation.Worldwide),
                TimeZone.getTimeZone("Greenwich Mean Time")),
            new TimeZoneInfo("UYST", "Uruguay Summer Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-02:00")),
            new TimeZoneInfo("UYT", "Uruguay Time", null, Set.of(TimeZoneLocation.SouthAmerica), TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("UZT", "Uzbekistan Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:00")),
            new TimeZoneInfo("V", "Victor Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-09:00")),
            new TimeZoneInfo("VET", "Venezuelan Standard Time", "HLV - Hora Legal de Venezuela (Spanish)", Set.of(TimeZoneLocation.SouthAmerica),
                TimeZone.getTimeZone("GMT-04:00")),
            new TimeZoneInfo("VLAST", "Vladivostok Summer Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("VLAT", "Vladivostok Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("VOST", "Vostok Time", null, Set.of(TimeZoneLocation.Antarctica), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("VUT", "Vanuatu Time", "EFATE - Efate Time", Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+11:00")),
            new TimeZoneInfo("W", "Whiskey Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-10:00")),
            new TimeZoneInfo("WAKT", "Wake Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("WARST", "Western Argentine Summer Time", null, Set.of(TimeZoneLocation.SouthAmerica),
                TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("WAST", "West Africa Summer Time", null, Set.of(TimeZoneLocation.Africa), TimeZone.getTimeZone("GMT+02:00")),
            new TimeZoneInfo("WAT", "West Africa Time", null, Set.of(TimeZoneLocation.Africa), TimeZone.getTimeZone("GMT+01:00")),
            new TimeZoneInfo("WEST", "Western European Summer Time", "WEDT - Western European Daylight Time\n" +
                "WESZ - Westeuropäische Sommerzeit (German)", Set.of(TimeZoneLocation.Africa, TimeZoneLocation.Europe),
                TimeZone.getTimeZone("GMT+01:00")),
            new TimeZoneInfo("WET", "Western European Time", "GMT - Greenwich Mean Time\n" + "WEZ - Westeuropäische Zeit (German)",
                Set.of(TimeZoneLocation.Africa, TimeZoneLocation.Europe), TimeZone.getTimeZone("GMT+00:00")),
            new TimeZoneInfo("WFT", "Wallis and Futuna Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+12:00")),
            new TimeZoneInfo("WGST", "Western Greenland Summer Time", "WGST - West Greenland Summer Time", Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-02:00")),
            new TimeZoneInfo("WGT", "West Greenland Time", "WGT - Western Greenland Time", Set.of(TimeZoneLocation.NorthAmerica),
                TimeZone.getTimeZone("GMT-03:00")),
            new TimeZoneInfo("WIB", "Western Indonesian Time", "WIB - Waktu Indonesia Barat", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+07:00")),
            new TimeZoneInfo("WIT", "Eastern Indonesian Time", "WIT - Waktu Indonesia Timur", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("WITA", "Central Indonesian Time", "WITA - Waktu Indonesia Tengah", Set.of(TimeZoneLocation.Asia),
                TimeZone.getTimeZone("GMT+08:00")),
            new TimeZoneInfo("WST", "West Samoa Time", "ST - Samoa Time", Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+13:00")),
            new TimeZoneInfo("WST", "Western Sahara Summer Time", null, Set.of(TimeZoneLocation.Africa), TimeZone.getTimeZone("GMT+01:00")),
            new TimeZoneInfo("WT", "Western Sahara Standard Time", "WT - Western Sahara Time", Set.of(TimeZoneLocation.Africa),
                TimeZone.getTimeZone("GMT+00:00")),
            new TimeZoneInfo("X", "X-ray Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-11:00")),
            new TimeZoneInfo("Y", "Yankee Time Zone", null, Set.of(TimeZoneLocation.Military), TimeZone.getTimeZone("GMT-12:00")),
            new TimeZoneInfo("YAKST", "Yakutsk Summer Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("YAKT", "Yakutsk Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+09:00")),
            new TimeZoneInfo("YAPT", "Yap Time", null, Set.of(TimeZoneLocation.Pacific), TimeZone.getTimeZone("GMT+10:00")),
            new TimeZoneInfo("YEKST", "Yekaterinburg Summer Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+06:00")),
            new TimeZoneInfo("YEKT", "Yekaterinburg Time", null, Set.of(TimeZoneLocation.Asia), TimeZone.getTimeZone("GMT+05:00")),
        };

    /**
     * TIME_ZONE_INFOS with longer Ids first; the sort is stable, so Ids of equal length keep the
     * table order.
     */
    private final static TimeZoneInfo[] TIME_ZONE_INFOS_LONGEST_FIRST = Arrays.stream(TIME_ZONE_INFOS)
        .sorted(Comparator.comparingInt(tzi -> -tzi.Id.length())).toArray(TimeZoneInfo[]::new);

    /**
     * Splits a stamp into a date-time part and a trailing zone abbreviation, and parses the
     * date-time part in that zone's fixed offset. Take a stamp of a date, "T10:20", then "Z":
     * after "Z" is stripped, the seconds-with-milliseconds and seconds patterns both fail on the
     * missing ":ss", and the minutes pattern succeeds. A stamp that ends in a digit, or in a
     * numeric offset such as "+01:00", matches no abbreviation and yields null.
     */
    @Nullable
    public static Date parseXMLDateStamp(String xmlStamp)
    {
        // The stamp is matched against the table with longer Ids first, and in array order among
        // Ids of equal length. The first entry whose Id ends the stamp and whose remaining text
        // parses decides the zone, so "UTC" wins over the military "C" and "MSK" over "K". An Id
        // that matches but whose remainder fails every format does not stop the search; later
        // entries are still tried. A trailing "Z" hits the first entry, GMT+00:00. A null stamp
        // throws NullPointerException here.
        for (TimeZoneInfo tzi : TIME_ZONE_INFOS_LONGEST_FIRST) if (xmlStamp.endsWith(tzi.Id))
        {
            // Removes exactly the matched abbreviation. The remaining text may still carry
            // whitespace or other characters, which the patterns then have to accept.
            String s = xmlStamp.substring(0, xmlStamp.length() - tzi.Id.length());

            // The formats are tried from most to least precise, for the reason given at
            // XML_DATE_FORMATS.
            for (String sdf : XML_DATE_FORMATS)
            {
                try
                {
                    // A new formatter is built for each attempt, so this path shares no formatter
                    // state and needs no locking, at the cost of one allocation per try.
                    SimpleDateFormat sf = new SimpleDateFormat(sdf);
                    // The zone must be set before parsing, because the entry's offset is what
                    // turns the wall-clock fields into an instant.
                    sf.setTimeZone(tzi.TZ);

                    // The first successful parse ends the whole search, including the outer loop
                    // over the table.
                    return sf.parse(s);
                }
                catch (ParseException e)
                {
                    // ignore
                }
            }
        }

        // Reached only when no abbreviation both ends the stamp and leaves a parsable remainder.
        return null;
    }

    /**
     * Moves the given calendar in place back to the Monday of its week, or leaves it unchanged on
     * a Monday. The time of day is not touched. The calendar's own first-day-of-week setting plays
     * no part, because the offset comes from the Calendar day constants (SUNDAY 1 through SATURDAY
     * 7).
     */
    public static void setToWeekStart(GregorianCalendar cal)
    {
        final int dow = cal.get(Calendar.DAY_OF_WEEK);

        // The early return skips the add call and its field recalculation when no move is needed.
        if (dow == Calendar.MONDAY) return;

        // Days to go back. Days after Monday give dow - 2: Tuesday (3) gives 1 and Saturday (7)
        // gives 5. Only SUNDAY (1) reaches the other branch, where 5 + 1 = 6 lands on the previous
        // Monday.
        final int delta = dow > Calendar.MONDAY
            ? dow - Calendar.MONDAY
            : 5 + dow;

        // Calendar.add carries into the year when the move crosses day 1 of the year, so a Sunday
        // early in a year can end up in the previous year.
        cal.add(Calendar.DAY_OF_YEAR, -delta);
    }

    /**
     * Treats the argument as seconds since the epoch in UTC and formats it as year-month-day
     * hours:minutes:seconds, independent of the default zone. 86,399 gives the epoch's first day
     * at 23:59:59, and negative values give earlier times. A new formatter is built on each call.
     */
    public static String secondsToTime(long secondsOfEpoch)
    {
        return LocalDateTime.ofEpochSecond(secondsOfEpoch, 0, ZoneOffset.UTC)
            .format(new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").toFormatter());
    }
}
