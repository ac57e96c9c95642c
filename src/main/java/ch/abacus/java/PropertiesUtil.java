/*
 * Reads typed values from Properties objects and from the JVM system properties, and falls back to
 * the caller's default whenever a value is missing or malformed instead of throwing. The int and
 * boolean readers trim the text first. The two named settings are thin wrappers over these
 * readers, so they follow the same parsing rules. The printing helpers share one formatter that
 * sorts the keys, so the output does not depend on the hash order inside Properties.
 */
package ch.abacus.java;

import java.util.Properties;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed access to Properties and to system properties. It reads System.getProperty directly, so
 * the static initializers of SystemUtil may use it.
 */
public final class PropertiesUtil {

    /**
     * System property with the load-balancing instance number of this server.
     */
    private static final String LOAD_BALANCING_INSTANCE = "ch.abacus.loadbalancing.instance";

    /**
     * System property that, when "true", switches network timeouts off (e.g. while debugging).
     */
    private static final String INFINITE_NETWORK_TIMEOUT = "ch.abacus.net.infiniteTimeout";

    private PropertiesUtil() {
    }

    /**
     * @return the value of the key as an int, or defaultValue if it is missing or no int
     */
    public static int getPropertyInt(@Nonnull Properties properties, @Nonnull String key, int defaultValue) {
        // getProperty also searches the defaults table of the Properties, so a key that is set
        // only there still counts.
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Trimming first lets " 42 " parse as 42. Text such as "4.2", "" or a number beyond
            // the int range throws NumberFormatException and falls back to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Stores the int as decimal text under the key.
     */
    public static void setPropertyInt(@Nonnull Properties properties, @Nonnull String key, int value) {
        properties.setProperty(key, Integer.toString(value));
    }

    /**
     * @return true if the system property is "true", ignoring case; false otherwise
     */
    public static boolean getSystemPropertyBool(@Nonnull String name) {
        return getSystemPropertyBool(name, false);
    }

    /**
     * @return true for "true" and false for "false" (ignoring case and surrounding blanks),
     * defaultValue if the system property is missing or holds anything else
     */
    public static boolean getSystemPropertyBool(@Nonnull String name, boolean defaultValue) {
        String value = System.getProperty(name);
        if (value != null) {
            value = value.trim();
            // Only these two words count. "yes", "1" or "on" give the default, unlike
            // StringUtil.parseBoolean, which accepts them. Example: " TRUE " gives true.
            if (value.equalsIgnoreCase("true")) {
                return true;
            }
            if (value.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * @return the load-balancing instance number from the system property
     * ch.abacus.loadbalancing.instance, 0 if it is missing or no int
     */
    public static int getLoadBalancingNumber() {
        // System.getProperties() is the live system table, so a later System.setProperty is seen
        // on the next call. Example: "2" gives 2, "x" gives 0.
        return getPropertyInt(System.getProperties(), LOAD_BALANCING_INSTANCE, 0);
    }

    /**
     * @return true if the system property ch.abacus.net.infiniteTimeout is "true"
     */
    public static boolean isInfiniteNetworkTimeout() {
        return getSystemPropertyBool(INFINITE_NETWORK_TIMEOUT);
    }

    /**
     * @return a converter that looks a key up in the properties; unknown keys give null
     */
    @Nonnull
    public static Converter<String, String> asConverter(@Nonnull Properties properties) {
        // The method reference is bound to this Properties object and looks the key up on every
        // call, so changes made afterwards are seen. A missing key gives null, and
        // StringUtil.replaceTag keeps such a tag as it is.
        return properties::getProperty;
    }

    /**
     * Prints the properties to System.out, one "key=value" line each, sorted by key.
     */
    public static void list(@Nonnull Properties properties) {
        // print rather than println, because toString already ends every entry with '\n'. An empty
        // Properties prints nothing.
        System.out.print(toString(properties));
    }

    /**
     * @return one "key=value" line per entry, sorted by key; "" for null
     */
    @Nonnull
    public static String toString(@Nullable Properties properties) {
        if (properties == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // stringPropertyNames takes only entries whose key and value are both Strings, including
        // those of the defaults table. The TreeSet orders them by natural String order, so "B"
        // comes before "a".
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            sb.append(key).append('=').append(properties.getProperty(key)).append('\n');
        }
        return sb.toString();
    }
}
