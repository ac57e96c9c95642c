package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Defines a three-level version consisting of major, minor and (optional) build numbers 
 */
@XmlJavaTypeAdapter(Version.Adapter.class)
@Reviewed("CR-ATK-186")
@Immutable
public final class Version implements Comparable<Version>, Serializable, Emptyable {
    
    private static final long serialVersionUID = 384172725182350307L;
    
    public static final Version EMPTY = new Version(0,0);
    public static final Version ONE = new Version(1,0);
    public static final Version TWO = new Version(2,0);

    public static final Version V1 = ONE;
    public static final Version V2 = TWO;
    
    /**
     * Each shared constant maps to itself, so known() can swap any equal instance for the shared
     * one. Map.of rejects duplicate keys, so every entry must be a distinct version.
     */
    private static final Map<Version, Version> KNOWN_VERSIONS = Map.of(EMPTY, EMPTY, ONE, ONE, TWO, TWO);
    
    private final int mMajor;
    
    private final int mMinor;
    
    private final int mBuild;

    
    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    
    public Version(int major, int minor, int build) {
        mMajor = major;
        mMinor = minor;
        mBuild = build;
    }

    
    public Version(@Nonnull String s) throws IllegalArgumentException {
        // A null argument fails here with NullPointerException, not IllegalArgumentException.
        Objects.requireNonNull(s);
        
        StringTokenizer token = new StringTokenizer(s, ".");
        
        // Empty text or text with only dots has no tokens and is rejected.
        if (!token.hasMoreTokens()) {
            throw new IllegalArgumentException("Version '" + s + "' is invalid!");
        }
        
        try {
            mMajor = Integer.parseInt(token.nextToken());
            mMinor = token.hasMoreTokens() ? Integer.parseInt(token.nextToken()) : 0;
            mBuild = token.hasMoreTokens() ? Integer.parseInt(token.nextToken()) : 0;
        } catch (NumberFormatException e) {
            // Non-numeric parts surface as IllegalArgumentException, so callers such as parse()
            // need to catch only that one type.
            throw new IllegalArgumentException("Version '" + s + "' is invalid!");
        }
    }

    
    @Override
    public String toString() {
        // EMPTY prints as "" so that Adapter.unmarshal can turn the text back into EMPTY.
        if (isEmpty()) {
            return "";
        }
        
        // A zero build is omitted: 1.2.0 gives "1.2" and 1.2.5 gives "1.2.5". Parsing either
        // string yields an equal version again.
        if (getBuild() > 0) {
            return getMajor() + "." + getMinor() + "." + getBuild();
        }
        return getMajor() + "." + getMinor();
    }

    
    /**
     * Liefert die Version als Text, mit Build-Nummer falls vorhanden
     * @return Text
     */
    public String getText() {
        // Display form such as "1.2 Build 5". The String constructor cannot parse it back, and
        // EMPTY shows as "0.0" here.
        if (getBuild() > 0) {
            return getMajor() + "." + getMinor() + " Build " + getBuild();
        }
        return getMajor() + "." + getMinor();
    }


    public int getMajor() {
        return mMajor;
    }

    
    public int getMinor() {
        return mMinor;
    }


    public int getBuild() {
        return mBuild;
    }
    
    
    public Version getVersionWithoutBuild() {
        return new Version(getMajor(), getMinor());
    }

    
    @Override
    public boolean equals(Object o) {
        // Compares all three numbers, matching compareTo == 0 and hashCode, so 1.2 and 1.2.0 are
        // equal.
        return this == o || (o instanceof Version && ((Version)o).getMajor() == getMajor()
            && ((Version)o).getMinor() == getMinor()
            && ((Version)o).getBuild() == getBuild());
    }
    
    
    @Override
    public int compareTo(Version anotherVersion) {
        // Numbers are ordered numerically, major first, then minor, then build. For example, 1.10
        // is greater than 1.9 because the minors differ by 10 - 9 = 1.
        int i = getMajor() - anotherVersion.getMajor();
        if (i == 0) {
            i = getMinor() - anotherVersion.getMinor();
            if (i == 0) {
                i = getBuild() - anotherVersion.getBuild();
            }
        }
        return IntUtil.signum(i);
    }

    
    @Override
    public int hashCode() {
        return getMajor() ^ getMinor() ^ getBuild();
    }


    /**
     * Parses the passed String into a version instance (format: &lt;major&gt;[.&lt;minor&gt;[.&lt;build&gt;]]).
     * In case that the passed string is invalid, {@link Version#EMPTY} is returned.
     *
     * @param version string to parse
     * @return parsed version or {@link Version#EMPTY} if the string is invalid
     */
    @Nonnull
    public static Version parse(String version) {
        try {
            // Canonicalised through known(), so "1" and "1.0" both return the ONE instance. Only
            // IllegalArgumentException is mapped to EMPTY.
            return known(new Version(version));
        } catch (IllegalArgumentException e) {
            return EMPTY;
        }
    }

    
    @Override
    public boolean isEmpty() {
        // Any 0.0.0 instance counts as empty and equals EMPTY.
        return mMajor == 0 && mMinor == 0 && mBuild == 0;
    }

    
    public boolean isGreaterOrEqual(@Nonnull Version newVersion) {
        return compareTo(newVersion) >= 0;
    }
    
    
    public boolean isGreater(@Nonnull Version newVersion) {
        return compareTo(newVersion) > 0;
    }
    
    
    public boolean isLess(Version newVersion) {
        return compareTo(newVersion) < 0;
    }
    

    /**
     * Adapter für Marshalling für Version
     */
    public static class Adapter extends XmlAdapter<String, Version> {
        @Override
        public Version unmarshal(String s) throws Exception {
            // Empty text maps to EMPTY, mirroring marshal(). Any other invalid text throws, unlike
            // parse().
            if (StringUtil.isEmpty(s)) {
                return EMPTY;
            }
            return new Version(s);
        }

        @Override
        public String marshal(Version v) {
            // null is written as "", which unmarshals to EMPTY, not back to null.
            return v != null ? v.toString() : "";
        }
    }

    /**
     * Finds the first version number within a string (format: &lt;major&gt;.&lt;minor&gt;.&lt;build&gt;).
     * Stops at the first character after the number that is neither a digit nor a separating dot.
     *
     * @param s the char sequence to inspect
     * @return the version found or {@code null} if no version was found
     */
    @Nullable
    public static Version findVersion(@Nullable CharSequence s) {
        if (s == null) {
            return null;
        }

        final int VERSION_TOO_LONG = 32;

        StringBuilder sb = new StringBuilder();
        int state = 0;
        for (int i=0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                if (state == 0) {
                     state = 1;  // first digit found, the number starts here
                }
                sb.append(c);
                // A run of digits too large for an int makes parsing fail, and the method then
                // returns null.
                if (sb.length() > VERSION_TOO_LONG) {  // break if we scanned a long sequence to reduce (seldom) memory overuse
                    break;
                }
            } else if (state > 0) {
                if (c == '.' && state < 3) {
                    sb.append(c);
                    ++state;
                } else {
                    break;
                }
            }
        }

        // No digit found gives null, not EMPTY.
        if (StringUtil.isEmpty(sb)) {
            return null;
        }

        try {
            return new Version(sb.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }


    /**
     * Liefert die Version von einem Pfadsegment, welches mit <code>v</code> beginnt.
     * @param pathSegment Pfadsegment, welches mit <code>v</code> beginnt
     * @return Version oder {@link #EMPTY}, wenn nicht ermittelbar
     */
    @Nonnull
    public static Version parsePathSegment(@Nullable String pathSegment) {

        if (StringUtil.isEmpty(pathSegment)) {
            return EMPTY;
        }

        // Only a lower-case prefix is accepted: "v2" gives TWO, while "V2" gives EMPTY.
        if (!pathSegment.startsWith("v")) {
            return EMPTY;
        }

        return parse(pathSegment.substring(1));
    }


    /**
     * Liefert eine Version mit der angegebenen Major-Version.<br>
     * Minor und Build sind 0.
     * @param major Major-Version
     * @return Version
     */
    @Nonnull
    public static Version of(int major) {

        if (major == 0) {
            return EMPTY;
        }

        return known(new Version(major, 0));
    }


    /**
     * Liefert eine Version mit der angegebenen Major- und Minor-Version.<br>
     * Build ist 0.
     * @param major Major-Version
     * @param minor Minor-Version
     * @return Version
     */
    @Nonnull
    public static Version of(int major, int minor) {
        if (major == 0 && minor == 0) {
            return EMPTY;
        }

        return known(new Version(major, minor));
    }


    /**
     * Liefert eine Version mit der angegebenen Major-, Minor- und Build-Version.
     * @param major Major-Version
     * @param minor Minor-Version
     * @param build Build-Version
     * @return Version
     */
    @Nonnull
    public static Version of(int major, int minor, int build) {
        if (major == 0 && minor == 0 && build == 0) {
            return EMPTY;
        }

        return known(new Version(major, minor, build));
    }


    /**
     * Liefert die Version für den String.
     * @param s String mit oder ohne Versionsinformation
     * @return Version ({@link #EMPTY}, wenn nicht ermittelbar)
     */
    @Nonnull
    public static Version of(@Nullable String s) {
        // Unlike parse(), null or empty input yields EMPTY instead of a NullPointerException.
        if (StringUtil.isEmpty(s)) {
            return EMPTY;
        }

        return parse(s);
    }


    /**
     * Liefert {@code version} als bekannte Version, falls {@code version} bekannt ist; ansonsten wird version zurückgeliefert.
     * <p>Dadurch werden einen Reihe von Versionen speicheroptimiert, da für diese dadurch immer die gleichen Instanzen verwendet werden.</p>
     * @param version Version, die als bekannte Version geholt werden soll.
     * @return bekannte Version oder unverändertes {@code version}.
     */
    @Nonnull
    public static Version known(@Nonnull Version version) {
        // The lookup uses equals and hashCode, so any equal instance maps to the shared constant.
        // Other versions are returned unchanged.
        Version result = KNOWN_VERSIONS.get(version);
        return result != null ? result : version;
    }
}
