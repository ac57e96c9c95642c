package ch.abacus.java;

import ch.abacus.java.annotation.TestOnly;

import java.util.logging.Level;

import javax.annotation.Nonnull;

public final class LogLevel extends Level {

    /**
     * DEBUG_INFO equals INFO (800) when isDeepV is true. Otherwise it comes from the system
     * property, defaulting to 950, which lies between WARNING (900) and SEVERE (1000).
     */
    private static int DEBUG_INFO_value() {
        if (IDEUtil.isDeepV()) {
            return INFO.intValue();
        }
        return StringUtil.parseInt(System.getProperty(DEBUG_INFO_value), 950);
    }

    /**
     * Declared after the method that reads it; as a compile-time constant it is inlined, so
     * declaration order does not matter.
     */
    private static final String DEBUG_INFO_value = "ch.abacus.java.LogLevel.DEBUG_INFO_value";

    private static final String defaultBundle = "sun.util.logging.resources.logging";

    /**
     * ALWAYS - Auf jeden Fall Loggen. Die Überprüfung auf isLoggable
     * wird immer erfolgreich sein
     */
    public static final LogLevel ALWAYS = new LogLevel("ALWAYS", 10000, defaultBundle);
    /**
     * At 9999, just below ALWAYS (10000), so both pass every standard logger level except OFF.
     */
    @TestOnly
    public static final LogLevel JUNIT = new LogLevel("JUNIT", 9999, defaultBundle);

    /**
     * DEBUG_INFO - Level für Ausgaben in der Debugging-Phase
     */
    public static final LogLevel DEBUG_INFO = new LogLevel("DEBUG_INFO", DEBUG_INFO_value(), defaultBundle);


    /**
     * Creates a named Level with the given resource bundle and the given integer
     * value.
     *
     * @param name           the name of the new Level, which must be non-null.
     * @param value          an integer value for the level.
     * @param resourceBundle name of a resource bundle to use for
     *                       localizing the given name. If the resourceBundle is
     *                       non-null and the name is non-null then this name is
     *                       a key in the bundle for the localized level name.
     * @throws NullPointerException     if the name is null
     */
    private LogLevel(String name, int value, String resourceBundle) {
        // The Level constructor registers the new level, so Level.parse accepts "ALWAYS", "JUNIT"
        // and "DEBUG_INFO" once this class is initialized.
        super(name, value, resourceBundle);
    }

    /**
     * Convenience wrapper converting {@code String} to {@code java.util.logging.Level}.
     *
     * @param name string representation of the expected {@code Level}
     * @return the parsed value
     * @throws IllegalArgumentException if the name was invalid
     */
    public static Level parseLevel(String name) throws IllegalArgumentException {
        // Calling this initializes LogLevel first, so its own level names resolve here; numeric
        // strings such as "950" are accepted too.
        return Level.parse(name);
    }

    /**
     * Convenience wrapper.
     *
     * @param name         the name of the expected {@code Level}
     * @param defaultLevel default value if unparseable or not set
     * @return the corresponding level, or {@code defaultLevel}
     */
    @Nonnull
    public static Level parseLevel(String name, @Nonnull Level defaultLevel) {
        // Null or empty input returns the default without calling Level.parse, which would throw
        // for null.
        if (StringUtil.isEmpty(name)) {
            return defaultLevel;
        }
        try {
            return Level.parse(name);
        } catch (IllegalArgumentException e) {
            return defaultLevel;
        }
    }


}
