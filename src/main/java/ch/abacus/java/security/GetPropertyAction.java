/*
 * Looks up one system property when run and returns the configured default, which is null with the
 * one-argument constructor, if the property is unset.
 */
package ch.abacus.java.security;

import java.security.PrivilegedAction;

public class GetPropertyAction implements PrivilegedAction<String> {

    private final String mProperty;

    private final String mDefaultValue;

    public GetPropertyAction(String property) {
        mProperty = property;
        mDefaultValue = null;
    }

    public GetPropertyAction(String property, String defaultValue) {
        mProperty = property;
        mDefaultValue = defaultValue;
    }

    @Override
    public String run() {
        String value = System.getProperty(mProperty);

        return value == null
                ? mDefaultValue
                : value;
    }

}
