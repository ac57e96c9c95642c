/*
 * Represents a patch identifier made of a creation timestamp and a name, written as the timestamp
 * in the TIMESTAMP_FORMAT pattern, one separator character, then the name. Instances come only
 * from parse, and createNew, createManual and createNewTest all format the current time in the
 * fixed zone and pass the result back through parse, so the same length and emptiness checks apply
 * to every id. Equality and hashing use both timestamp and name, while ordering uses the timestamp
 * alone. A static block list maps selected ids to a due date, and the isBlackListed variants check
 * it against an optional due date or one taken from a build tag.
 */
package ch.abacus.java.build;

import ch.abacus.java.CharPot;
import ch.abacus.java.Comparer;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.TestOnly;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Patch-Id has the following format: YYYYMMDD_HHmmss_<patchname>
 */
public final class PatchId implements Comparable<PatchId>
{
    private static final ZoneId ZONE = ZoneId.of("Europe/Zurich");
    public static final String TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";
    /**
     * BLACK_LIST below is built by calling parse during class initialisation, so this formatter
     * and ZONE must stay declared above it; otherwise parse would see an uninitialised formatter.
     */
    public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT).withZone(ZONE);
    public static final DateTimeFormatter BUILD_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZONE);
    /**
     * createNew rejects names containing a slash or a backslash, so a name can safely be used as a
     * single path segment.
     */
    public static final CharPot INVALID_PATH_CHARACTERS = CharPot.create("/\\");

    /**
     * Shared by createNewTest, which adds this prefix, and isTestPatch, which looks for it.
     */
    public static final String JUNIT_TEST_PREFIX = "junitITTest_";

    private final ZonedDateTime mTimeStamp;
    private final String mName;

    /**
     * A PatchId added to the black list will not be installed in builds with a dueDate greater or
     * equals as specified for the patch in this list.
     */
    static final Map<PatchId, String> BLACK_LIST = Map.of(
            PatchId.parse("20251205_090707_server_mailing_20251203"), "2025-12-03");

    private PatchId(@Nonnull ZonedDateTime timeStamp, @Nonnull String name)
    {
        mTimeStamp = timeStamp;
        mName = name;
    }

    @Nonnull
    public ZonedDateTime getTimeStamp()
    {
        return mTimeStamp;
    }

    @Nonnull
    public String getName()
    {
        return mName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        PatchId patchId = (PatchId) o;
        if (!Objects.equals(mTimeStamp, patchId.mTimeStamp))
        {
            return false;
        }
        return Objects.equals(mName, patchId.mName);
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields that equals compares, so equal ids give equal hash codes.
        int result = mTimeStamp.hashCode();
        result = 31 * result + mName.hashCode();
        return result;
    }

    @Override
    public int compareTo(PatchId o)
    {
        // Only the timestamp takes part, so two ids created in the same second with different
        // names compare as 0 here even though equals is false.
        return mTimeStamp.compareTo(o.mTimeStamp);
    }

    @Override
    @Nonnull
    public String toString()
    {
        return mTimeStamp.format(TIMESTAMP_FORMATTER) + "_" + mName;
    }

    @Nonnull
    public static PatchId parse(String pValue) throws IllegalArgumentException
    {
        // The first 15 characters are the timestamp in yyyyMMdd_HHmmss form, index 15 is the
        // separator, which is not checked, and the name starts at index 16.
        if (StringUtil.isEmpty(pValue))
        {
            throw new IllegalArgumentException("patch id is empty");
        }
        String name = StringUtil.substring(pValue, 16);
        if (StringUtil.isEmpty(name))
        {
            throw new IllegalArgumentException("patch id name is empty");
        }
        // Names longer than 200 characters are rejected, and this limit also covers every create
        // method because they all end in parse.
        if (name.length() > 200)
        {
            throw new IllegalArgumentException("patch id name is too long");
        }
        ZonedDateTime time;
        final String timestamp = pValue.substring(0, 15);
        try
        {
            time = ZonedDateTime.parse(timestamp, TIMESTAMP_FORMATTER);
        }
        catch (DateTimeParseException pE)
        {
            // The DateTimeParseException is turned into IllegalArgumentException, so callers only
            // need to handle the exception type declared by the method.
            throw new IllegalArgumentException("'" + pValue + "' is not a valid patch id");
        }
        return new PatchId(time, name);
    }

    public String getBuildDateString()
    {
        return mTimeStamp.format(BUILD_DATE_FORMATTER);
    }

    @Nonnull
    public static PatchId createNew(@Nonnull String name) throws IllegalArgumentException
    {
        if (StringUtil.isEmpty(name))
        {
            throw new IllegalArgumentException("name is empty");
        }
        // Only the exact reserved name is refused here; createManual builds manual ids by adding
        // the prefix.
        if (MAN_PATCH_ID.equals(name))
        {
            throw new IllegalArgumentException(
                    "name is reserved for manual patches (use createManual instead)");
        }
        INVALID_PATH_CHARACTERS.checkStringArgumentBlack(name);
        // Formatting and then parsing drops sub-second precision, so the stored timestamp matches
        // exactly what toString prints.
        return parse(ZonedDateTime.now(ZONE).format(TIMESTAMP_FORMATTER) + "_" + name);
    }

    @Nonnull
    public static PatchId createManual(String name)
    {
        return parse(ZonedDateTime.now(ZONE).format(TIMESTAMP_FORMATTER) + "_" + MAN_PATCH_ID_PREFIX + name);
    }

    public boolean isManualPatch()
    {
        return MAN_PATCH_ID.equals(mName) || mName.startsWith(MAN_PATCH_ID_PREFIX);
    }

    public boolean isTestPatch()
    {
        return mName.startsWith(PatchId.JUNIT_TEST_PREFIX);
    }

    @TestOnly
    @Nonnull
    public static PatchId createNewTest(@Nullable String name) throws IllegalArgumentException
    {
        // A null name becomes an empty suffix, so the resulting name is the prefix alone and still
        // passes the emptiness check in parse.
        return PatchId.createNew(PatchId.JUNIT_TEST_PREFIX + (name != null ? name : ""));
    }

    /** converts for example patch_2014_087 to ch.abacus.patch.Patch_2014_087 */
    public static String projectNameToClassName(String projectName)
    {
        return "ch.abacus.patch." + projectNameToName(projectName);
    }

    public static String projectNameToName(String projectName)
    {
        StringBuilder sb = new StringBuilder();
        char[] pnc = projectName.trim().toCharArray();
        for (int i = 0; i < pnc.length; i++)
        {
            char c = pnc[i];
            // A character at the start or right after an underscore is upper-cased, for example
            // "abc_def" becomes "AbcDef".
            if (i == 0 || pnc[i - 1] == '_')
            {
                if (Character.isLowerCase(c))
                {
                    sb.append(Character.toUpperCase(c));
                }
                else
                {
                    sb.append(c);
                }
            }
            else
            {
                int nextCharPos = i + 1;
                // An underscore is dropped only if the next character is not a digit and the
                // character three positions back exists and is not a digit. In "abc_def" the
                // underscore at index 3 is dropped because 'd' and 'a' are not digits, but in
                // "patch_2014_087" every underscore is followed by a digit and is kept, giving
                // "Patch_2014_087".
                if (c == '_' && nextCharPos < pnc.length && !Character.isDigit(pnc[nextCharPos]) && i >= 3 && !Character.isDigit(pnc[i - 3]))
                {
                    continue;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * expects <pid>_<dueDate>_shf<patch-clusterid>
     *
     * @return or null if id is not conform
     */
    @Nullable
    public static CDRelease fromSHFClassNameOfPatchIdString(String className)
    {
        // Each underscore-separated part is tried in order, and the first one
        // CDRelease.fromShortString turns into a release wins; if no part matches, the result is
        // null.
        List<String> pidItems = StringUtil.split(className, '_');
        if (pidItems.isEmpty())
        {
            return null;
        }
        for (String pidItem : pidItems)
        {
            CDRelease result = CDRelease.fromShortString(pidItem);
            if (result != null)
            {
                return result;
            }
        }
        return null;
    }

    public boolean isBlackListed()
    {
        return isBlackListed(null);
    }

    public boolean isBlackListedDueBuildTag(@Nonnull String buildTag)
    {
        // The whole tag must match RELEASE_TAG_NAME_PATTERN, otherwise IllegalArgumentException is
        // thrown; a match with an empty date group is treated as not block-listed.
        Matcher matcher = PatchBuilder.RELEASE_TAG_NAME_PATTERN.matcher(buildTag);
        if (!matcher.matches())
        {
            throw new IllegalArgumentException(buildTag + " is not a build tag");
        }
        String date = matcher.group("date");
        if (StringUtil.isEmpty(date))
        {
            return false;
        }
        // Turns the 8-character yyyyMMdd group into yyyy-MM-dd by cutting it at positions 4 and 6,
        // which is the form the block list stores.
        return isBlackListed(StringUtil.substring(date, 0, 4) + "-" + StringUtil.substring(date, 4, 6) + "-" + StringUtil.substring(date, 6, 8));
    }

    public boolean isBlackListed(@Nullable String dueDate)
    {
        if (StringUtil.is(dueDate))
        {
            // Parsing with the build date formatter rejects a due date that is not yyyy-MM-dd by
            // throwing DateTimeParseException before the lookup.
            BUILD_DATE_FORMATTER.parse(dueDate);
            String listDueDate = BLACK_LIST.get(this);
            if (StringUtil.isEmpty(listDueDate))
            {
                return false;
            }
            // Both strings use the yyyy-MM-dd form, so the comparison runs from year down to day;
            // an id is block-listed from its listed date on.
            return Comparer.isGreaterOrEqual(dueDate, listDueDate);
        }
        // Without a due date, an id counts as block-listed as soon as it is in the list, whatever
        // its date.
        return BLACK_LIST.containsKey(this);
    }

    private static final String MAN_PATCH_ID = "ManualPatch";
    private static final String MAN_PATCH_ID_PREFIX = "ManualPatch_";

}
