/*
 * Reads the running JVM's version properties once at class load and compares the specification
 * version numerically as a BigDecimal, so "1.8" ranks below "9" and "17". Along with the version
 * checks it offers a minor-version extractor, a text that contrasts the build and runtime
 * versions, a way to silence the runtime's illegal-access logger, and a 32-bit check.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.TestOnly;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.annotation.Nonnull;

import sun.misc.Unsafe;

public class JREUtil {
	
	/**
	 * Class loading fails with NumberFormatException if the property is not a plain decimal
	 * number.
	 */
	public static final BigDecimal JAVA_CURRENT = new BigDecimal(System.getProperty("java.specification.version"));
	public static final String JAVA_VERSION = System.getProperty("java.version");
	public static final Version JAVA_SPEC_VERSION = new Version(System.getProperty("java.specification.version"));
	public static final Version JAVA_CLASS_VERSION = new Version(System.getProperty("java.class.version"));
	
	@Deprecated
	public static final BigDecimal JAVA_8 = new BigDecimal("1.8");
	private static final BigDecimal JAVA_9 = new BigDecimal("9");
	public static final BigDecimal JAVA_11 = new BigDecimal("11");
	public static final BigDecimal JAVA_17 = new BigDecimal("17");
	
	@Deprecated
	public static boolean isJava9OrLater() {
		return JAVA_CURRENT.compareTo(JAVA_9) >= 0;
	}
	// LTS
	public static boolean isJava11OrLater() {
		return JAVA_CURRENT.compareTo(JAVA_11) >= 0;
	}

	public static boolean isJava17OrLater() {
		return JAVA_CURRENT.compareTo(JAVA_17) >= 0;
	}

	@Deprecated
	public static boolean isJava8OrLater() {
		return JAVA_CURRENT.compareTo(JAVA_8) >= 0;
	}

	@TestOnly
	static String extractMinorVersion(String _Version) {
		// text between '_' (or the first '-') and the next '-'
		int posStart = _Version.indexOf("_");
		if (-1 != posStart) {
			int posEnd = _Version.indexOf("-", posStart + 1);
			if (-1 != posEnd) {
				return _Version.substring(posStart + 1, posEnd);
			}
		} else {
			posStart = _Version.indexOf("-");
			if (-1 != posStart) {
				int posEnd = _Version.indexOf("-", posStart + 1);
				if (-1 != posEnd) {
					return _Version.substring(posStart + 1, posEnd);
				}
			}
		}
		return _Version;
	}
	public static String getJDKvJavaVersion(@Nonnull Class<?> baseClass){
		return "VersionInfo\n   Build JDK Version: " + ManifestUtil.getBuildJDKVersionForClass(baseClass) +
				'\n' + "Running Java Version: " + JAVA_VERSION;
	}
	
	public static void disableIllegalAccessWarning() {
		try {
			// Silence the illegal reflective access logger
			Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			Unsafe u = (Unsafe) theUnsafe.get(null);

			Class<?> cls = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field logger = cls.getDeclaredField("logger");
			// Any failure, such as the logger class being absent on this runtime, is caught and
			// ignored, so the call never throws.
			u.putObjectVolatile(cls, u.staticFieldOffset(logger), null);
		} catch (Exception ex) {
			// ignorieren
		}
	}
	
	public static boolean isJvm32Bit() {
		// Simply the opposite of OSUtil.isX64().
		return !OSUtil.isX64();
	}
 
}
