/*
 * Runs the JDK keytool entry point by reflection, passing keytool's own exceptions out of main;
 * execute reports success as a boolean and logs failures.
 */
package ch.abacus.java.security;

import ch.abacus.java.ArrayUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls the JDK keytool main class via reflection
 */
public class KeyTool {

    private static final Logger LOG = Logger.getLogger(KeyTool.class.getSimpleName());

    public static void main(String[] args) throws Exception {
        Method main = ReflectionUtil.getStaticMethod("sun.security.tools.keytool.Main", "main", String[].class);
        try {
            // The args array is wrapped in an Object[] so that invoke passes it as the single
            // String[] argument instead of spreading its elements.
            main.invoke(null, new Object[] { args });
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw ExceptionUtil.toUnchecked(e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see keytool's own exception; a cause that
            // is an Error leaves the InvocationTargetException to be converted to unchecked.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    public static boolean execute(String[] args) {
        try {
            main(args);
            return true;
        } catch (Exception e) {
            // Any exception, including keytool's own, is logged with the arguments and reported as
            // false.
            LOG.log(Level.WARNING, ArrayUtil.toString(args), e);
        }
        return false;
    }
}
