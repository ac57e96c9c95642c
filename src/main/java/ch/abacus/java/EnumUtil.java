package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Standard helper utilities for {@link Enum}.
 */
@Reviewed("dp")
public class EnumUtil {

   /**
    * Next value following in the enum iteration.
    * See {@link EnumUtil#next(Enum[], Enum)}
    */
   @Nonnull
   public static <T extends Enum<T>> T next(@Nonnull final T enumValue) {
      // getDeclaringClass() is used rather than getClass() because a constant with its own body is
      // an anonymous subclass, and getEnumConstants() on that subclass returns null.
      return next(enumValue.getDeclaringClass().getEnumConstants(), enumValue);
   }


   /**
    * Return next value from values following in the enum iteration. If the supplied value is the last value, the
    * first one is returned. Return value is never null, only if values.length == 0 and IllegalArgumentException is emitted.
    *
    * @param values to iterate through
    * @param value to obtain successor
    * @return next value in value list
    */
   @Nonnull
   public static <T extends Enum<T>> T next(@Nonnull T[] values, @Nullable final T value) {
      // An empty array has no value to return, so it fails rather than returning null.
      if (values.length == 0) {
         throw new IllegalArgumentException("Emtpy values");
      }
      int index = -1;
      for (int i = 0; i < values.length; i++) {
         // Identity comparison is enough because each enum constant exists once.
         if (values[i] == value) {
            index = i;
            break;
         }
      }
      // A value not found in values, including null, yields the first element, the same as
      // wrapping past the last one. Example with {A, B, C}: B gives C, C gives A, null gives A.
      if (index < 0 || index == values.length - 1) {
         return values[0];
      } else {
         return values[index + 1];
      }
   }


   /**
    * Test if source is in given set
    *
    * @param source what we are looking for
    * @param set    of elements to test
    * @return true, if source is in set
    */
   public static <T extends Enum> boolean in(@Nonnull final T source, @Nullable final T... set) {
      // A null or empty set never contains source.
      if (set == null  ||  set.length < 1) {
         return false;
      }
      // A single element is compared directly, skipping the loop.
      if (set.length == 1) {
         return source == set[0];
      }

      for (final T element : set) {
         if (source == element) {
            return true;
         }
      }
      return false;
   }

   /**
    * Has the enum a {@link Deprecated} annotation?
    *
    * @param enumValue input
    * @return true if annotated
    */
   public static <T extends Enum> boolean isDeprecated(@Nonnull final T enumValue) {
      return hasAnnotation(enumValue, Deprecated.class);
   }


   /**
    * Has the enum the given annotation?
    *
    * @param enumValue input
    * @param c annotation type to find
    * @return true if annotated
    */
   public static <T extends Enum> boolean hasAnnotation(@Nonnull final T enumValue, final Class<? extends Annotation> c) {
      try {
         // Each enum constant is a public field named after name(), so only annotations on the
         // constant's declaration count, not those on the enum type. A missing field is rethrown
         // unchecked.
         final Field field = enumValue.getClass().getField(enumValue.name());
         return field.getAnnotation(c) != null;
      } catch (NoSuchFieldException e) {
         throw ExceptionUtil.toUnchecked(e);
      }
   }

   /**
    * Has the enum a {@link TestOnly} annotation?
    *
    * @param enumValue input
    * @return true if annotated
    */
   public static <T extends Enum> boolean isTestOnly(@Nonnull final T enumValue) {
      return hasAnnotation(enumValue, TestOnly.class);
   }

   /**
    * Convert enum to its string db representation
    *
    * @param t input, might be null
    * @return string representation or null if input is null
    */
   @Nullable
   public static String enumToString(@Nullable final Enum t) {
      if (t == null) {
         return null;
      }
      // Uses name(), not toString(), so a toString() override never changes the stored form, and
      // stringToEnum() can read it back.
      return t.name();
   }

   /**
    * Convert string to its database representation to a enum
    *
    * @param valueString
    * @return enum or null if null
    */
   @Nullable
   public static <T extends Enum<T>> T stringToEnum(@Nonnull Class<T> enumClass, @Nullable final String valueString) {
      if (valueString == null) {
         return null;
      }
      // Matches the exact constant name and throws IllegalArgumentException for an unknown name.
      // Use valueOf(Class, String, T) to get a fallback instead.
      return Enum.valueOf(enumClass, valueString);
   }

   /**
    * Convert string to its database representation to a enum
    *
    * @param enumClass     class of enum
    * @param valueString   string representation
    * @param defaultValue  returned on failure
    * @return enum instance
    */
   @Nullable
   public static <T extends Enum<T>> T valueOf(@Nonnull final Class<T> enumClass, @Nullable final String valueString, @Nullable final T defaultValue) {
      // Both empty input and an unknown name return defaultValue, which may be null.
      if (StringUtil.isEmpty(valueString)) {
         return defaultValue;
      }

      try {
         return Enum.valueOf(enumClass, valueString);
      } catch (final IllegalArgumentException e) {
         return defaultValue;
      }
   }

   /**
    * Converts enum array to string array
    *
    * @param t input, might be null
    * @return string array or null if input is null
    */
   @Nullable
   public static String[] enumArrayToStringArray(@Nullable final Enum[] t) {
      if (t == null) {
         return null;
      }

      final String[] stringArray = new String[t.length];
      for (int i = 0, n = t.length; i < n; i++) {
         // Null elements stay null in the result.
         stringArray[i] = enumToString(t[i]);
      }

      return stringArray;
   }

   /**
    * Convert string to its database representation to a enum array
    *
    * @param string
    * @return enum arrays or null if null
    */
   @Nullable
   public static <T extends Enum<T>> T[] stringArrayToEnumArray(@Nonnull Class<T> enumClass, @Nullable final String[] string) {
      if (string == null) {
         return null;
      }

      // Array.newInstance gives a real array of the enum type, which a generic new T[] cannot.
      // Null strings become null elements, and unknown names throw.
      final T[] enumArray = (T[]) Array.newInstance(enumClass, string.length);
      for (int i = 0, n = string.length; i < n; i++) {
         enumArray[i] = stringToEnum(enumClass, string[i]);
      }

      return enumArray;
   }


   /**
    * Does the enum contain a toString() method implementation?
    * @param c class to test
    * @return true if class is an enum and toString() has an implementation.
    */
   public static boolean isEnumToStringOverloaded(@Nonnull final Class<?> c) {
      if (!c.isEnum()) {
         return false;
      } else {
         final Method toStringMethod = ReflectionUtil.getAccessibleMethod(c, "toString");
         // Enum itself declares toString(), so any override in the enum leaves a different
         // declaring class. A missing method counts as not overloaded.
         return toStringMethod != null  &&  toStringMethod.getDeclaringClass() != Enum.class;
      }
   }

   /**
    * For enum value, get the index for array access.
    * If enum value is of class {@link Indexed}, the index is
    * {@link Indexed#getIndex}, else it is {@link Enum#ordinal}
    * @param enumValue to test
    * @return index
    */
   public static <T extends Enum> int getIndex(@Nonnull final T enumValue) {
      // An Indexed value's own index always takes precedence over its ordinal.
      return enumValue instanceof Indexed ? ((Indexed)enumValue).getIndex() : enumValue.ordinal();
   }

   /**
    * Get the maximum index of all enum values.
    *
    * See {@link #getIndex} for the index of one instance.
    *
    * @param c enum class
    * @return max index
    */
   public static <T extends Enum<T>> int getMaxIndex(final Class<T> c) {
      // Starting at 0 means the result is never negative, even for an empty enum. An array of
      // length maxIndex + 1 holds every index. Example: indices 2, 7, 5 give 7.
      int maxIndex = 0;
      for (final Enum<T> enumValue : EnumSet.allOf(c)) {
         final int i = getIndex(enumValue);
         if (i > maxIndex) {
            maxIndex = i;
         }
      }

      return maxIndex;
   }

   // ---------------------------------------------------------------------------------------------
   // IntConst: conversion to String
   // ---------------------------------------------------------------------------------------------

   /** Cache key: constant class and name pattern */
   private static final class ConversionItemKey {
      private final Class<?> mConstClass;
      private final String mConstNamePattern;

      /**
       * Equality uses both class and pattern, so each pattern of a class gets its own cache entry.
       * Both fields must be non-null for equals().
       */
      public ConversionItemKey(@Nonnull final Class<?> constClass, @Nonnull final String constNamePattern) {
         mConstClass = constClass;
         mConstNamePattern = constNamePattern;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         final ConversionItemKey that = (ConversionItemKey) o;
         return mConstClass.equals(that.mConstClass) && mConstNamePattern.equals(that.mConstNamePattern);
      }

      @Override
      public int hashCode() {
         return Objects.hash(mConstClass, mConstNamePattern);
      }
   }

   /** Cache for all item -> string conversions. */
   private static final ConcurrentHashMap<ConversionItemKey, HashMap<Object, String>> mIntConstItems = new ConcurrentHashMap<>();

   /**
    * Get the name of a public static final constant by its int value.
    *
    * @param constClass      helper class containing the int constants
    * @param constNamePattern name pattern
    * @param constValue       int value of constant
    * @return String value of int constant
    */
   @Nullable
   public static String intConstToString(@Nonnull final Class<?> constClass, @Nullable final String constNamePattern, final int constValue) {
      // A null pattern is stored as "", so null and "" share one cache entry.
      final ConversionItemKey key = new ConversionItemKey(constClass, (constNamePattern != null) ? constNamePattern : "");

      // affect cache for given key on first use
      return mIntConstItems.computeIfAbsent(key, cik -> {
         // The lambda runs at most once per key, and the map it builds is only read afterwards.
         final HashMap<Object, String> result = new HashMap<>();
         // Only fields declared in constClass itself are scanned, not inherited ones.
         Field[] fields = constClass.getDeclaredFields();

         for (Field f : fields) {
            int mod = f.getModifiers();

            if (Modifier.isPublic(mod) &&  Modifier.isStatic(mod) &&  Modifier.isFinal(mod)
                   && StringUtil.strLike(f.getName(), cik.mConstNamePattern, false)) {
               try {
                  // Keys are boxed field values, and get(constValue) looks up an Integer, so only
                  // int constants can match. When two constants share a value, the one put last
                  // wins. The result is null when no constant matches.
                  result.put(f.get(null), f.getName());
               } catch (IllegalAccessException ignored) {
               }
            }
         }

         return result;
      }).get(constValue);
   }
}
