/*
 * Reads os.name and os.arch once, when the class is initialized. The OS and architecture tests are
 * prefix, suffix or substring checks on their lower-case forms. getPlatformString and isWin32Bit
 * instead read a system property or environment variable on each call.
 */
package ch.abacus.java;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Tells the operating system and processor architecture the JVM runs on, read from the system
 * properties os.name, os.version and os.arch.
 */
public final class OSUtil {

    private static final String OS_NAME = System.getProperty("os.name", "");
    /**
     * Locale.ROOT makes the lower-casing independent of the default locale, so the tests answer
     * the same under every locale.
     */
    private static final String OS_NAME_LC = OS_NAME.toLowerCase(Locale.ROOT);
    private static final String OS_ARCH_LC = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private OSUtil() {
    }

    /**
     * @return the value of os.name, e.g. "Windows 11", "Linux" or "Mac OS X"
     */
    @Nonnull
    public static String getOSName() {
        return OS_NAME;
    }

    /**
     * @return name, version and architecture of the system, e.g. "Linux 6.1.0 amd64"
     */
    @Nonnull
    public static String getPlatformString() {
        // os.version and os.arch are read on each call, unlike the cached os.name, so a later
        // change to those two properties shows here.
        return OS_NAME + " " + System.getProperty("os.version", "") + " " + System.getProperty("os.arch", "");
    }

    /**
     * True on Windows.
     */
    public static boolean isWindows() {
        return OS_NAME_LC.startsWith("windows");
    }

    /**
     * True on Linux.
     */
    public static boolean isLinux() {
        return OS_NAME_LC.startsWith("linux");
    }

    /**
     * True on macOS.
     */
    public static boolean isMac() {
        return OS_NAME_LC.startsWith("mac");
    }

    /**
     * True on Linux, macOS and the other Unix systems (BSD, Solaris, AIX, HP-UX).
     */
    public static boolean isUnixDerivate() {
        return isLinux() || isMac() || OS_NAME_LC.contains("bsd") || OS_NAME_LC.contains("sunos")
                || OS_NAME_LC.contains("solaris") || OS_NAME_LC.contains("aix") || OS_NAME_LC.contains("hp-ux")
                || OS_NAME_LC.contains("unix");
    }

    /**
     * True when the JVM runs with a 64-bit architecture (os.arch amd64, x86_64, aarch64, ...).
     */
    public static boolean isX64() {
        // Any name ending in 64 counts, so aarch64 answers true as well as amd64, while x86
        // answers false.
        return OS_ARCH_LC.endsWith("64");
    }

    /**
     * True when the JVM runs on a 64-bit ARM processor (os.arch aarch64 or arm64).
     */
    public static boolean isArm64() {
        return OS_ARCH_LC.equals("aarch64") || OS_ARCH_LC.equals("arm64");
    }

    /**
     * True when the Windows system itself is 32-bit: neither PROCESSOR_ARCHITECTURE nor, for a
     * 32-bit process on a 64-bit system, PROCESSOR_ARCHITEW6432 names a 64-bit processor. Only
     * meaningful on Windows.
     */
    public static boolean isWin32Bit() {
        // A 32-bit process on 64-bit Windows sees PROCESSOR_ARCHITECTURE as x86 but
        // PROCESSOR_ARCHITEW6432 as AMD64, giving false. Where neither variable is set, as off
        // Windows, both tests fail and the result is true.
        return !is64BitName(System.getenv("PROCESSOR_ARCHITECTURE")) && !is64BitName(System.getenv("PROCESSOR_ARCHITEW6432"));
    }

    private static boolean is64BitName(String arch) {
        return arch != null && arch.endsWith("64");
    }
}
