/*
 * Relates Java class-file format versions to JDK releases. Public Version constants hold the major
 * and minor numbers each JDK writes; fromStream reads those numbers from a class file header,
 * getJDK turns a Version back into a JDK label by scanning the constants reflectively, and
 * byCDRelease picks the class version that a CD release targets. getJDK relies on the naming
 * pattern JDK_ followed by the release number with underscores in place of dots.
 */
package ch.abacus.java.build;

import ch.abacus.java.StreamUtil;
import ch.abacus.java.Version;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JavaClassVersion {

    /**
     * Versions are given as (major, minor), and only JDK_1_1 has a nonzero minor.
     */
    public static final Version JDK_1_1 = new Version(45, 3);
    public static final Version JDK_1_2 = new Version(46, 0);
    public static final Version JDK_1_3 = new Version(47, 0);
    public static final Version JDK_1_4 = new Version(48, 0);
    public static final Version JDK_5 = new Version(49, 0);
    public static final Version JDK_6 = new Version(50, 0);
    public static final Version JDK_7 = new Version(51, 0);
    public static final Version JDK_8 = new Version(52, 0);
    public static final Version JDK_9 = new Version(53, 0);
    public static final Version JDK_10 = new Version(54, 0);
    public static final Version JDK_11 = new Version(55, 0);
    public static final Version JDK_12 = new Version(56, 0);
    public static final Version JDK_13 = new Version(57, 0);
    public static final Version JDK_14 = new Version(58, 0);
    public static final Version JDK_15 = new Version(59, 0);
    public static final Version JDK_16 = new Version(60, 0);
    public static final Version JDK_17 = new Version(61, 0);
    public static final Version JDK_18 = new Version(62, 0);
    public static final Version JDK_19 = new Version(63, 0);
    public static final Version JDK_20 = new Version(64, 0);
    public static final Version JDK_21 = new Version(65, 0);
    public static final Version JDK_22 = new Version(66, 0);
    public static final Version JDK_23 = new Version(67, 0);
    public static final Version JDK_24 = new Version(68, 0);
    public static final Version JDK_25 = new Version(69, 0);
    public static final Version JDK_26 = new Version(70, 0);

    /**
     * extract version number from a JavaClass file stream
     *
     * @param in the stream
     * @return the version number or Version.EMPTY
     */
    @Nonnull
    public static Version fromStream(@Nullable final InputStream in) {
        if (in == null) {
            return Version.EMPTY;
        }
        final int minor, major;
        try {
            if (0xcafebabe != StreamUtil.readInt(in)) {
                return Version.EMPTY;
            }
            minor = StreamUtil.readUnsignedShort(in);
            major = StreamUtil.readUnsignedShort(in);
        } catch (IOException e) {
            return Version.EMPTY;
        }
        return new Version(major, minor);
    }

    /**
     * Scans public fields named JDK_* for one equal to version and returns the rest of the name
     * with underscores turned into dots, so (48, 0) gives "1.4" and (61, 0) gives "17"; null,
     * empty or unlisted versions give an empty string.
     */
    public static String getJDK(Version version) {
        if (version == null || version.isEmpty()) {
            return "";
        }
        for (Field f : JavaClassVersion.class.getDeclaredFields()) {
            if (Modifier.isPublic(f.getModifiers()) && f.getName().startsWith("JDK_")) {
                try {
                    Version v = (Version) f.get(null);
                    if (v.equals(version)) {
                        return f.getName().substring(4).replace('_', '.');
                    }
                } catch (IllegalAccessException e) { /* should never happen */ }
            }
        }
        // no matching JDK constant
        return "";
    }

    /**
     * get the JDK class version together with the CDRelease
     *
     * @param cdRelease the CDRelease
     * @return the version for the CDRelease
     */
    public static Version byCDRelease(final @Nonnull CDRelease cdRelease) {
        if (cdRelease.getYear() < 2006) {
            throw new IllegalArgumentException("CD release is older than 2006");
        }
        final Version version;
        switch (cdRelease.getMajor()) {
            case 2006:
            case 2007:
                version = JavaClassVersion.JDK_5;
                break;
            case 2008:
            case 2009:
            case 2010:
            case 2011:
            case 2012: {
                version = JavaClassVersion.JDK_6;
                break;
            }
            case 2013:
            case 2014:
            case 2015:
                version = JavaClassVersion.JDK_7;
                break;
            case 2016:
            case 2017:
            case 2018:
            case 2019:
            case 2020:
                version = JavaClassVersion.JDK_8;
                break;
            case 2021:
            case 2022:
            case 2023:
                version = JavaClassVersion.JDK_11;
                break;
            case 2024:
            case 2025:
                version = JavaClassVersion.JDK_17;
                break;
            case 2026:
            case 2027:
                version = JavaClassVersion.JDK_21;
                break;
            default:
                throw new IllegalArgumentException("Unknown release " + cdRelease.getMajor());
        }
        return version;
    }
}
