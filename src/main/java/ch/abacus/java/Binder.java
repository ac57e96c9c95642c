/*
 * Turns a named boolean property of an object into a getter or setter callback by reflection. The
 * method is looked up once, at binding time. Each later call invokes it on the same object and
 * rethrows reflective failures as unchecked exceptions.
 */
package ch.abacus.java;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

public final class Binder
    {
    private Binder()
        {
            //no instances
        }

    public static @Nonnull BooleanSupplier bindBooleanGetter(@Nonnull Object o, String propertyName) throws IllegalArgumentException
        {
        Method method;
        try
            {
            // The name is appended as given, so "Enabled" finds isEnabled() or, failing that,
            // getEnabled(). getMethod sees only public methods, inherited ones included.
            method = o.getClass().getMethod("is" + propertyName);
            }
        catch (@SuppressWarnings("unused") NoSuchMethodException ex)
            {
            try
                {
                method = o.getClass().getMethod("get" + propertyName);
                }
            catch (@SuppressWarnings("unused") NoSuchMethodException ex1)
                {
                throw new IllegalArgumentException("'" + propertyName + "' property not found");
                }
            }
        method.setAccessible(true);
        var m = method;
        return (BooleanSupplier)() ->
            {
            try
                {
                // The cast unboxes the result, so a getter that returns a null Boolean throws
                // NullPointerException, and one that returns another type throws
                // ClassCastException.
                return (boolean)m.invoke(o);
                }
            catch (ReflectiveOperationException ex)
                {
                throw ExceptionUtil.toUnchecked(ex);
                }
            };
        }

    public static @Nonnull SetInterface<Boolean> bindBooleanSetter(@Nonnull Object o, String propertyName) throws IllegalArgumentException
        {
        Method method;
        try
            {
            // The primitive parameter type is tried before the boxed one.
            method = o.getClass().getMethod("set" + propertyName, boolean.class);
            }
        catch (@SuppressWarnings("unused") NoSuchMethodException ex)
            {
            try
                {
                method = o.getClass().getMethod("set" + propertyName, Boolean.class);
                }
            catch (@SuppressWarnings("unused") NoSuchMethodException ex1)
                {
                throw new IllegalArgumentException("'" + propertyName + "' property not found");
                }
            }
        method.setAccessible(true);
        var m = method;
        return (SetInterface<Boolean>)value ->
            {
            try
                {
                // A null value passed to a primitive boolean setter fails inside invoke with
                // IllegalArgumentException, which is not caught here.
                m.invoke(o, value);
                }
            catch (ReflectiveOperationException ex)
                {
                throw ExceptionUtil.toUnchecked(ex);
                }
            };
        }
    }
