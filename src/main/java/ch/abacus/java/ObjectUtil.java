/*
 * Collects static helpers that work on arbitrary objects through reflection, serialization and a
 * few shared maps. The equality helpers compare values: equals descends into arrays element by
 * element, equalsInterface reuses it on getter results, and equalsMapContent reads fields by name.
 * The listMembers family walks fields and getter methods recursively into a StringBuilder,
 * indenting two spaces per level. membersToMap and mapToMembers copy declared fields to and from a
 * map. Lazy holders wrap a Creator, and the serialization helpers turn objects into bytes,
 * optionally deflated, and back. Shared process-wide state is the mock map, the intern map and the
 * read-only architecture size table used by sizeOf.
 */
package ch.abacus.java;

import ch.abacus.java.io.ByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Common object utilities
 */
@SuppressWarnings({"WeakerAccess", "unchecked", "unused"})
public final class ObjectUtil
{
   // Shared marker instance; as a plain Object its equals is identity, so it matches only itself.
   public static final Object DUMMY = new Object();

   // Mock instances keyed by their full id, written by registerPropertyMock and read by
   // propertyMock; a ConcurrentHashMap, so tests may register while other threads read, and it
   // rejects null ids and null instances.
   private static final ConcurrentHashMap<String, Object> mPropertyMockers = new ConcurrentHashMap<>();
   // One inner map per runtime class, each mapping an interned object to itself; only intern
   // touches it, and nothing here ever removes an entry.
   private static final Map<Class<?>, Map<Object,Object>> mInternedObjects = new ConcurrentHashMap<>();

   /**
    * Compares 2 objects, handles null and array cases
    * @param o1 First object
    * @param o2 Second object
    * @return true if both object are equal
    */
   public static boolean equals(@Nullable Object o1,
                                @Nullable Object o2)
   {
      // Identity first: this covers two nulls and the same instance, so the checks below can rely
      // on at least one side being non-null.
      if (o1 == o2)
      {
         return true;
      }

      // here, at least one of both objects not null
      if  (o1 == null)
      {
         return false;
      }

      if  (o2 == null)
      {
         return false;
      }

      Class<?> c;

      // Classes must match exactly, so Integer 1 and Long 1 differ, and an Integer[] never equals
      // an Object[] even with the same elements.
      if  ((c = o1.getClass()) != o2.getClass())
      {
         return false;
      }

      // Object.equals on arrays is identity, so elements are compared here instead; Array.get
      // boxes primitive elements, which lets int[] and Object[] share one loop.
      if  (c.isArray())
      {
         int len;

         if  ((len = Array.getLength(o1)) !=
            Array.getLength(o2))
         {
            return false;
         }

         for (int i = 0; i < len; i++)
         {
            // Recursing handles nested arrays: new int[][]{{1,2}} equals another {{1,2}} because
            // the inner int[] pair goes through this element-wise path again.
            if  (!equals(Array.get(o1, i),
               Array.get(o2, i)))
            {
               return false;
            }
         }

         return true;
      }

      // Non-array values fall back to the class's own equals, which always receives an object of
      // the same class here.
      return o1.equals(o2);
   }

   /**
    * Gets simplified classname of object
    *
    * @param object object to get classname of
    * @return simplified classname or "null"
    */
   @Nonnull
   public static String getSimpleClassName(@Nullable Object object)
   {
      return object != null ? object.getClass().getSimpleName() : "null";
   }

   /**
    * Gets classname of object
    *
    * @param object object to get classname of
    * @return classname or "null"
    */
   @Nonnull
   public static String getClassName(@Nullable Object object)
   {
      return object != null ? object.getClass().getName() : "null";
   }

   /**
    * Interprets object as boolean value.
    *
    * Objects of type boolean will return their boolean value. Everything else is evaluated
    * using the String conversion and StringUtil.parseBoolean
    *
    * @param object object to interpret as boolean
    * @return object is treated TRUE or not
    * @see StringUtil#parseBoolean(String)
    */
   public static boolean toBoolean(@Nullable Object object)
   {
      // Null reads as false before any string conversion happens.
      if (object == null)
      {
         return false;
      }

      if (object instanceof Boolean)
      {
         return (Boolean) object;
      }

      // Any other type goes through its toString, so a Number or custom object counts as true only
      // when StringUtil.parseBoolean accepts its text.
      return StringUtil.parseBoolean(object.toString());
   }

   /**
    * Object to java buffer (byte-array)
    *
    * @param o object to convert
    * @return buffer
    */
   @Nonnull
   public static byte[] toJavaBuffer(@Nonnull Object o)
   {
      // Serialized bytes collect in memory; this ByteArrayOutputStream is the project's class from
      // ch.abacus.java.io, not the one in java.io.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      try
      {
         // The ObjectOutputStream constructor already writes the stream header into the buffer.
         ObjectOutputStream out = new ObjectOutputStream(buffer);

         out.writeObject(o);
         // Flushing is needed before toByteArray because ObjectOutputStream buffers block data;
         // without it trailing bytes would be missing. The stream is left open.
         out.flush();
      }
      catch (IOException e)
      {
         // The failure is rethrown unchecked together with the value's text, shortened by
         // StringUtil.truncate, so the message names the object that could not be written, for
         // example one reaching a non-Serializable field.
         throw ExceptionUtil.toUnchecked(e,
            StringUtil.truncate(String.valueOf(o),
               180));
      }

      return buffer.toByteArray();
   }

   /**
    * Java buffer (byte-array) to object
    *
    * @param buffer buffer to build object from
    * @return object
    */
   @Nonnull
   public static Object toJavaObject(@Nonnull byte[] buffer)
   {
      // Reads exactly one object, as written by toJavaBuffer; any bytes after it are ignored.
      ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
      try
      {
         // The constructor reads and checks the stream header, so a buffer not produced by
         // ObjectOutputStream fails here with an IOException that is rethrown unchecked.
         ObjectInputStream in = new ObjectInputStream(bin);
         return in.readObject();
      }
      catch (IOException | ClassNotFoundException e)
      {
         throw ExceptionUtil.toUnchecked(e);
      }
   }

   /**
    * Input stream to object
    *
    * @param bin stream to read object from
    * @return object
    */
   @Nonnull
   public static Object toJavaObject(@Nonnull InputStream bin)
   {
      // The caller owns the stream; it is not closed here.
      try
      {
         ObjectInputStream in = new ObjectInputStream(bin);
         return in.readObject();
      }
      catch (IOException | ClassNotFoundException e)
      {
         throw ExceptionUtil.toUnchecked(e);
      }
   }

   // Appends two spaces per indentation level and returns the same builder for chaining; negative
   // levels are clamped to zero, so level 3 gives six spaces and level -1 gives none.
   @Nonnull
   private static StringBuilder padStringBuilder(@Nonnull StringBuilder sb,
                                                 int level)
   {
      sb.append("  ".repeat(Math.max(0, level)));

      return sb;
   }

   /**
    * Adds content of given object to given {@link StringBuilder}. Note, that this could be a potentially large string.
    * <b>Attention: Use this very carefully!</b>
    *
    * @param o      object to list
    * @param sb     {@link StringBuilder} to add values to
    * @param deepen how many level to add (recursive)
    */
   public static void listMembers(@Nullable Object o,
                                  @Nonnull StringBuilder sb,
                                  int deepen)
   {
      // Starts the recursion at level 0 with no member name, so the top line carries only the
      // value or the type.
      listMembers(o, null, sb, deepen, 0);
   }

   // Decides whether a value is printed inline rather than expanded. Strings qualify directly;
   // other classes qualify when they declare a field named TYPE holding a primitive Class, which
   // is how wrappers such as Integer (Integer.TYPE is int.class) are recognized.
   private static boolean isPrimitive(@Nullable Object o)
   {
      if (o == null)
      {
         return false;
      }

      Class<?> c = o.getClass();

      if (c.isPrimitive())
      {
         return true;
      }

      if (c == String.class)
      {
         return true;
      }

      Field	f;

      try
      {
         // getDeclaredField looks only at the class itself, so a subclass of a class with TYPE is
         // not matched.
         f = c.getDeclaredField("TYPE");
      }
      catch (NoSuchFieldException e)
      {
         return false;
      }

      try
      {
         // Read with a null target because TYPE is static on the wrapper classes; an inaccessible
         // field yields false.
         o = f.get(null);
      }
      catch (IllegalAccessException e)
      {
         return false;
      }

      return o instanceof Class && ((Class<?>) o).isPrimitive();
   }

   // Recursive worker behind listMembers. Each call writes one entry at the given indent: null and
   // primitive-like values on one line ending in a newline, arrays as an 'array N [' block closed
   // by ']', other objects as a 'ClassName {' block closed by '}', both closers without a trailing
   // newline. deepen counts how many more levels may be expanded; at 0 nested values are printed
   // inline with StringUtil.valueOf.
   private static void listMembers(@Nullable Object o,
                                   @Nullable String memberName,
                                   @Nonnull StringBuilder sb,
                                   int deepen,
                                   int _level)
   {
      // Held in a mutable holder because the field and method lambdas below read the level after
      // it was incremented, and a lambda can only capture effectively final locals.
      MutableInt level = new MutableInt(_level);

      if (memberName == null)
      {
         memberName = "";
      }
      else
      {
         // Member names get one trailing space so a field 'count' prints as 'count 5'; a name
         // already ending in a space is left alone.
         if (!memberName.endsWith(" "))
         {
            memberName += " ";
         }
      }

      if (o == null)
      {
         padStringBuilder(sb, level.get());
         sb.append(memberName).append("null").append("\n");
      }
      else if (isPrimitive(o))
      {
         padStringBuilder(sb, level.get());
         sb.append(memberName).append(StringUtil.valueOf(o)).append("\n");
      }
      else if (o.getClass().isArray())
      {
         padStringBuilder(sb, level.get());
         sb.append(memberName);

         // For an int[] {1, 2} at level 0 with deepen 0 this produces 'array 2 [', then '  1,' and
         // '  2' on their own lines, then ']' on a new line.
         int length = Array.getLength(o);
         sb.append("array ").append(length).append(" [").append("\n");

         level.increment();

         for (int i = 0; i < length; i++)
         {
            if (i > 0)
            {
               sb.append(",\n");
            }

            // With no depth left each element is printed inline under its own indent; otherwise it
            // is expanded one level deeper with the remaining depth.
            if (deepen <= 0)
            {
               padStringBuilder(sb, level.get());
               sb.append(StringUtil.valueOf(Array.get(o, i)));
            }
            else
            {
               // Expanded elements indent themselves from level.get(), which is already one deeper
               // than the array line.
               listMembers(Array.get(o, i), null, sb, deepen - 1, level.get());
            }
         }

         // The closing bracket must start a new line; null and primitive-like elements already end
         // with one, while expanded ones and the last inline element do not.
         if (!StringUtil.endsWith(sb, "\n"))
         {
            sb.append("\n");
         }

         // Restores the outer level so the closing bracket lines up with the opening line.
         level.decrement();
         padStringBuilder(sb, level.get()).append("]");
      }
      else
      {
         // Objects list three groups in order: every non-static field the runtime class declares,
         // inherited public non-static fields, and public non-static parameterless get/is methods,
         // inherited ones included.
         padStringBuilder(sb, level.get());
         sb.append(memberName).append(o.getClass().getName()).append(" {").append("\n");

         level.increment();

         Arrays.stream(o.getClass().getDeclaredFields()).
            filter(field -> !Modifier.isStatic(field.getModifiers())).
            forEach(field ->
            {
               // Each entry starts on a fresh line, since the previous entry may have ended with a
               // bracket, a brace or an inline value.
               if (!StringUtil.endsWith(sb, "\n"))
               {
                  sb.append("\n");
               }

               try
               {
                  // setAccessible lets private fields be read; for classes in packages not opened
                  // to this module it throws InaccessibleObjectException, which propagates to the
                  // caller.
                  field.setAccessible(true);

                  if (deepen <= 0)
                  {
                     padStringBuilder(sb, level.get());
                     sb.append(field.getName()).append(" ").append(StringUtil.valueOf(field.get(o)));
                  }
                  else
                  {
                     // The field name becomes the label of the nested entry, so an expanded field
                     // prints as 'name ClassName {' or 'name value'.
                     listMembers(field.get(o), field.getName(), sb, deepen - 1, level.get());
                  }
               }
               catch (IllegalAccessException e)
               {
                  // can't be!
               }
            });

         // Public fields declared by the class itself were listed above; only inherited ones
         // follow.
         Arrays.stream(o.getClass().getFields()).
            filter(field -> !Modifier.isStatic(field.getModifiers()) && field.getDeclaringClass() != o.getClass()).
            forEach(field ->
            {
               if (!StringUtil.endsWith(sb, "\n"))
               {
                  sb.append("\n");
               }

               try
               {
                  field.setAccessible(true);

                  if (deepen <= 0)
                  {
                     padStringBuilder(sb, level.get());
                     sb.append(field.getName()).append(" ").append(StringUtil.valueOf(field.get(o)));
                  }
                  else
                  {
                     listMembers(field.get(o), field.getName(), sb, deepen - 1, level.get());
                  }
               }
               catch (IllegalAccessException e)
               {
                  // can't be!
               }
            });

         // Getter-like methods are invoked, so listing runs their code with whatever cost or side
         // effects it has; getClass matches the 'get' prefix and is listed too.
         Arrays.stream(o.getClass().getMethods()).
            filter(method -> !Modifier.isStatic(method.getModifiers())).
            filter(method -> method.getName().startsWith("get") || method.getName().startsWith("is")).
            filter(method -> method.getParameterTypes().length == 0 && !method.getReturnType().equals(Void.class)).
            forEach(method ->
            {
               if (!StringUtil.endsWith(sb, "\n"))
               {
                  sb.append("\n");
               }

               try
               {
                  method.setAccessible(true);

                  if (deepen <= 0)
                  {
                     padStringBuilder(sb, level.get());
                     // Methods are labeled with '()' to set them apart from fields, e.g.
                     // 'getSize() 3'.
                     sb.append(method.getName()).append("() ").append(StringUtil.valueOf(method.invoke(o)));
                  }
                  else
                  {
                     listMembers(method.invoke(o), method.getName(), sb, deepen - 1, level.get());
                  }
               }
               catch (IllegalAccessException e)
               {
                  // can't be!
               }
               catch (InvocationTargetException e)
               {
                  // A getter that throws does not stop the listing: its entry shows the cause's
                  // message instead of a value.
                  padStringBuilder(sb, level.get());
                  sb.append(method.getName()).append(" InvocationTargetException: ").append(e.getCause().getMessage());
               }
            });

         // The final newline and the decremented level place the closing brace under the opening
         // line, as for arrays.
         if (!StringUtil.endsWith(sb, "\n"))
         {
            sb.append("\n");
         }

         level.decrement();
         padStringBuilder(sb, level.get()).append("}");
      }
   }

   /**
    * Adds content of given object to a new StringBuilder. Note, that this could be a potentially large string.
    * <b>Attention: Use this very carefully!</b>
    *
    * @param o      object to list
    * @param deepen how many level to add (recursive)
    * @return string with listed values
    */
   @Nonnull
   public static String listMembers(Object o,
                                    int deepen)
   {
      // Collects into a fresh builder, so the result holds only this object's listing.
      StringBuilder sb = new StringBuilder();

      listMembers(o, sb, deepen);

      return sb.toString();
   }

   /**
    * Adds content of given object to a new StringBuilder. Note, that this could be a potentially large string.
    * <b>Attention: Use this very carefully!</b>
    *
    * @param o object to list
    * @return string with listed values
    */
   @Nonnull
   public static String listMembers(Object o)
   {
      // Depth 0 lists only the top object's members, each value printed inline.
      return listMembers(o, 0);
   }

   // Maps each primitive class to its wrapper; void has no entry. New.hashMap supplies the map
   // that the static block below fills once at class load.
   private static final Map<Class<?>, Class<?>> PRIMITIVE_TYPE_MAPPING = New.hashMap();

   static
   {
      PRIMITIVE_TYPE_MAPPING.put(byte.class,    Byte.class);
      PRIMITIVE_TYPE_MAPPING.put(short.class,   Short.class);
      PRIMITIVE_TYPE_MAPPING.put(int.class,     Integer.class);
      PRIMITIVE_TYPE_MAPPING.put(long.class,    Long.class);
      PRIMITIVE_TYPE_MAPPING.put(float.class,   Float.class);
      PRIMITIVE_TYPE_MAPPING.put(double.class,  Double.class);
      PRIMITIVE_TYPE_MAPPING.put(char.class,    Character.class);
      PRIMITIVE_TYPE_MAPPING.put(boolean.class, Boolean.class);
   }

   /**
    * Gets class from primitive type.
    *
    * If type is primitive the appropriate Objects wrapper will be returned. If it's not primitive
    * the passed type is returned
    *
    * @param type type to resolve wrapper from
    * @return classtype of wrapper or given type if it's not primitive
    */
   @Nonnull
   public static Class<?> getClassFromPrimitive(@Nonnull Class<?> type)
   {
      // void.class is primitive but absent from the map, so it is returned unchanged; int.class
      // yields Integer.class.
      if (type.isPrimitive())
      {
         Class<?> result = PRIMITIVE_TYPE_MAPPING.get(type);

         if (result == null)
         {
            return type;
         }

         return result;
      }

      return type;
   }

   /**
    * Gets values from String and given type
    *
    * @param value value in textual representation
    * @param type type must have 'public static valueOf(String)' method
    * @return created object
    */
   @Nullable
   public static Object valueOf(@Nullable String value, @Nonnull Class<?> type)
   {
      // A null text yields null for every type, without looking up any valueOf method.
      if (value == null)
      {
         return null;
      }

      // Strings need no conversion and are returned as given.
      if (type == String.class)
      {
         return value;
      }

      // Primitive targets are widened to their wrapper, so int.class with '42' calls
      // Integer.valueOf("42") and returns an Integer 42.
      type = getClassFromPrimitive(type);

      Method valueOf;

      try
      {
         // getDeclaredMethod searches only the class itself, so a valueOf(String) declared only in
         // a superclass is not found.
         valueOf = type.getDeclaredMethod("valueOf", String.class);
      }
      catch (NoSuchMethodException e)
      {
         throw new IllegalArgumentException("Missing static valueOf(String) method in class " + type.getName());
      }

      try
      {
         return valueOf.invoke(null, value);
      }
      catch (IllegalAccessException e)
      {
         throw new IllegalArgumentException("Static valueOf(String) method in class " + type.getName() + " is not accessible");
      }
      catch (InvocationTargetException e)
      {
         // Exceptions thrown inside valueOf, such as NumberFormatException for Integer and 'abc',
         // arrive wrapped in InvocationTargetException and are rethrown through
         // ExceptionUtil.toUnchecked.
         throw ExceptionUtil.toUnchecked(e);
      }
   }

   /**
    * Checks if given object can be treated as empty
    *
    * It's empty in One of the following cases:
    * <ul>
    *    <li>object is null</li>
    *    <li>object is an instance of CharSequence or String and StringUtil.isEmpty(..) returns true</li>
    *    <li>object is an array and .length is less than 1</li>
    *    <li>object is an {@link Collection} instance and it's empty</li>
    *    <li>object is an {@link Iterable} instance and its iterator hasn't any element</li>
    *    <li>object is an instance of Emptyable and its isEmpty method returns true</li>
    * </ul>
    *
    * @param value value to check for empty
    * @return true if object can be treated as empty
    */
   public static boolean isEmpty(@Nullable Object value)
   {
      if (value == null)
      {
         return true;
      }

      // Emptyable is checked first, so such a type decides for itself even if it is also a
      // Collection or CharSequence.
      if (value instanceof Emptyable)
      {
         return ((Emptyable) value).isEmpty();
      }

      Class<?> cls = value.getClass();

      // Any CharSequence, StringBuilder included, is judged by StringUtil.isEmpty.
      if (cls == String.class || value instanceof CharSequence)
      {
         return StringUtil.isEmpty((CharSequence) value);
      }

      // Any array type, primitive or not, is empty only at length 0; elements are not inspected,
      // so new Object[]{null} is not empty.
      if (cls.isArray())
      {
         return Array.getLength(value) < 1;
      }

      if (value instanceof Collection)
      {
         return ((Collection<?>) value).isEmpty();
      }

      // Iterables that are not Collections are tested by creating one iterator and asking hasNext.
      if (value instanceof Iterable)
      {
         return !((Iterable<?>) value).iterator().hasNext();
      }

      // Everything else, including numbers and Boolean false, is never empty.
      return false;
   }

   /**
    * Getting a property mock for test purposes.
    *
    * So be aware to respect naming and use this method <b>only</b> in test environment
    *
    * @param id id of property in the form Parentclassname + '.' + FieldName, e.g. "StringUtil.EMPTY_STRING"
    * @param instance real prod-instance which be used if there is no matching mock
    * @param <T> generic type of instance. The mock must have the same type
    * @return mocker or prod-instance
    */
   @SuppressWarnings("unchecked")
   public static <T> T propertyMock(@Nonnull String id,
                                    @Nonnull T instance)
   {
      // The id is qualified by the calling class name: a caller resolved as 'Foo' asking for 'BAR'
      // looks up 'Foo.BAR', which is the key registerPropertyMock must have received.
      String context = ExceptionUtil.getCallerSourceClassName();

      if (!StringUtil.isEmpty(context))
      {
         id = context + "." + id;
      }

      // Without a registered mock the production instance is returned; the cast is unchecked, so a
      // mock of another type fails only where the caller uses it.
      Object result = mPropertyMockers.get(id);

      return result != null ? (T) result : instance;
   }

   /**
    * Adds a property mock to internal mock map
    *
    * @param idWithClassId id of property
    * @param instance mock instance
    *
    * @see #propertyMock(String, Object)
    */
   public static void registerPropertyMock(@Nonnull String idWithClassId,
                                           @Nonnull Object instance)
   {
      // The key is stored as given, so it must already carry the class prefix that propertyMock
      // adds; registering the same key again replaces the earlier mock.
      mPropertyMockers.put(idWithClassId, instance);
   }

   /**
    * Extracts values of object members and store it into a map with key as member name and value as member content
    *
    * @param object object to extract member values
    * @param map map to store member vaules
    * @return map with all member values
    */
   @Nonnull
   public static Map<String, Object> membersToMap(@Nonnull Object object,
                                                  @Nonnull Map<String, Object> map)
   {
      // Only fields declared by the runtime class itself are copied, not those of superclasses;
      // existing map entries with the same name are overwritten.
      Arrays.stream(object.getClass().getDeclaredFields()).
         filter(field -> !Modifier.isStatic(field.getModifiers())).
         forEach(field ->
         {
            try
            {
               field.setAccessible(true);

               // Null field values are put as null entries, so for maps that accept nulls the key
               // set names every non-static declared field.
               map.put(field.getName(), field.get(object));
            }
            catch (IllegalAccessException e)
            {
               // can't be
            }
         });

      // The same map instance is returned for chaining.
      return map;
   }

   /**
    * Assign map values to object members.
    *
    * If map has no values for any of the object members, it is left unchanged.
    *
    * @param object object to set member values
    * @param map values to set to object. Map key must be the same as member name.
    */
   public static void mapToMembers(@Nonnull Object object,
                                   @Nullable Map<String, Object> map)
   {
      // A null map leaves every field unchanged.
      if (map == null)
      {
         // nothing to do
         return;
      }

      // Fields are matched by name against the runtime class's own non-static fields; map keys
      // without a matching field are ignored.
      Arrays.stream(object.getClass().getDeclaredFields()).
         filter(field -> !Modifier.isStatic(field.getModifiers())).
         forEach(field ->
         {
            try
            {
               field.setAccessible(true);

               // containsKey rather than a null test, so a key mapped to null still sets the field
               // to null; Field.set throws IllegalArgumentException when the value does not fit
               // the field type, such as null for an int field.
               if (map.containsKey(field.getName()))
                  field.set(object, map.get(field.getName()));
            }
            catch (IllegalAccessException e)
            {
               // can't be
            }
         });
   }

   /**
    * Identity comparison (==) without compiler warnings
    *
    * @param object1 first object
    * @param object2 second object
    * @return true if same, false else
    */
   public static boolean same(@Nullable Object object1,
                              @Nullable Object object2)
   {
      return object1 == object2;
   }

   /**
    * Identity comparison (!=) without compiler warnings
    *
    * @param object1 first object
    * @param object2 second object
    * @return true if not same, false else
    */
   public static boolean notSame(@Nullable Object object1,
                                 @Nullable Object object2)
   {
      return object1 != object2;
   }

   // One mismatch found by equalsInterface: the compared method's name and the values it returned
   // for the first and the second object.
   public static class ValueDifference
   {
      private final String mMethodName;
      private final Object mValue1;
      private final Object mValue2;

      public ValueDifference(String methodName, Object value1, Object value2)
      {
         mMethodName = methodName;
         mValue1 = value1;
         mValue2 = value2;
      }

      public String getMethodName()
      {
         return mMethodName;
      }

      public Object getValue1()
      {
         return mValue1;
      }

      public Object getValue2()
      {
         return mValue2;
      }
   }

   // Ready-made handler that prints each mismatch to standard output as 'DIFF name [value1] !=
   // [value2]'.
   public static final Handler<ValueDifference> SYSTEM_OUT_DIFF_HANDLER = valueDifference -> System.out.println("DIFF " + valueDifference.getMethodName() + " [" + valueDifference.getValue1() + "] != [" + valueDifference.getValue2() + "]");

   /**
    * Tests if object content of both objects is equal
    *
    * Equals with just interface use for comparison.
    *
    * @param intf Interface to use for comparison
    * @param o1 first object to compare
    * @param o2 second object to compare
    * @return result
    */
   public static boolean equalsInterface(@Nonnull Class<?> intf,
                                         @Nullable Object o1,
                                         @Nullable Object o2)
   {
      // Without excludes or a handler, comparison stops at the first differing method.
      return equalsInterface(intf, o1, o2, null, null);
   }

   /**
    * Tests if object content of both objects is equal
    *
    * Equals with just interface use for comparison.
    *
    * @param intf Interface to use for comparison
    * @param o1 first object to compare
    * @param o2 second object to compare
    * @param excludes method names to exclude
    * @param diff Handler for differences
    * @return result
    */
   public static boolean equalsInterface(@Nonnull Class<?> intf,
                                         @Nullable Object o1,
                                         @Nullable Object o2,
                                         @Nullable Set<String> excludes,
                                         @Nullable Handler<ValueDifference> diff)
   {
      // The null test comes before the identity test, so two nulls compare as not equal here.
      if  (o1 == null || o2 == null)
      {
         return false;
      }

      if (o1 == o2)
      {
         return true;
      }

      // Both objects must implement intf but may be of different classes, since only the
      // interface's methods are compared.
      if (!intf.isAssignableFrom(o1.getClass()) || !intf.isAssignableFrom(o2.getClass()))
      {
         return false;
      }

      boolean         result = true;

      // getMethods returns the interface's public methods, inherited ones included, in no
      // particular order, so a handler may see mismatches in any order.
      for (Method m : intf.getMethods())
      {
         if (m.isAnnotationPresent(Deprecated.class))
         {
            // Deprecated
            continue;
         }

         m.setAccessible(true);

         // it is not an exclude method and it is not void return type
         if  (excludes != null && excludes.contains(m.getName()))
         {
            continue;
         }

         // Only parameterless methods with a return value are compared, so a getter such as
         // getName() is called on both objects.
         if  (m.getReturnType() == Void.TYPE)
         {
            continue;
         }

         if  (m.getParameterTypes().length != 0)
         {
            continue;
         }

         try
         {
            Object v1 = m.invoke(o1);
            Object v2 = m.invoke(o2);

            // Results are compared with this class's equals, so array results are compared element
            // by element.
            if  (equals(v1, v2))
            {
               continue;
            }

            // With a handler the loop goes on after a mismatch so every difference is reported;
            // the result stays false.
            result = false;

            if  (diff != null)
            {
               diff.handle(new ValueDifference(m.getName(), v1, v2));
            }
            else
            {
               // fast no
               return false;
            }
         }
         catch (IllegalAccessException | InvocationTargetException e)
         {
            // A getter that throws ends the comparison with an unchecked exception rather than a
            // false result.
            throw ExceptionUtil.toUnchecked(e);
         }
      }

      return result;
   }

   /**
    * Extra method for cast fix. Simplifies Object[] result = ...;.
    *
    * final Object[] x = capture(result);
    *
    * @param value value to cast
    * @param <T> desired type
    * @return value
    */
   @SuppressWarnings("unchecked")
   public static <T> T capture(Object value)
   {
      // Only the compile-time type changes; a wrong T surfaces as a ClassCastException where the
      // result is assigned or used.
      return (T) value;
   }

   /**
    * Returns true when compareTo() result is less than 0
    *
    * @param compareToResult result of an compareTo call
    * @return result
    */
   public static boolean isLess(int compareToResult)
   {
      // A compareTo result of -3 gives true; 0 and positive values give false.
      return compareToResult < 0;
   }

   /**
    * Returns true when compareTo() result is less than or equal 0
    *
    * @param compareToResult result of an compareTo call
    * @return result
    */
   public static boolean isLessOrEqual(int compareToResult)
   {
      return compareToResult <= 0;
   }

   /**
    * Returns true when compareTo() result is greater than 0
    *
    * @param compareToResult result of an compareTo call
    * @return result
    */
   public static boolean isGreater(int compareToResult)
   {
      return compareToResult > 0;
   }

   /**
    * Returns true when compareTo() result is greater than or equal 0
    *
    * @param compareToResult result of an compareTo call
    * @return result
    */
   public static boolean isGreaterOrEqual(int compareToResult)
   {
      return compareToResult >= 0;
   }

   /**
    * Returns true when comparable less than comparison object
    *
    * @param comparable comparable base for compare
    * @param with object to compare with
    * @param <T> type of object to compare
    * @return result
    */
   public static <T> boolean isLess(Comparable<T> comparable, T with)
   {
      // compareTo is called on the first argument, so a null comparable throws
      // NullPointerException.
      return isLess(comparable.compareTo(with));
   }

   /**
    * Return true when comparable less than or equal comparison object
    *
    * @param comparable comparable base for compare
    * @param with object to compare with
    * @param <T> type of object to compare with
    * @return result
    */
   public static <T> boolean isLessOrEqual(Comparable<T> comparable, T with)
   {
      return isLessOrEqual(comparable.compareTo(with));
   }

   /**
    * Returns true when comparable greater than comparison object
    *
    * @param comparable comparable base for compare
    * @param with object to compare with
    * @param <T> type of object to compare with
    * @return result
    */
   public static <T> boolean isGreater(Comparable<T> comparable, T with)
   {
      return isGreater(comparable.compareTo(with));
   }

   /**
    * Return true when comparable greater than or equal comparison object
    *
    * @param comparable comparable base for compare
    * @param with object to compare with
    * @param <T> type of object to compare with
    * @return result
    */
   public static <T> boolean isGreaterOrEqual(Comparable<T> comparable, T with)
   {
      return isGreaterOrEqual(comparable.compareTo(with));
   }

   /**
    * Checks for change and overrides old value by new value on change
    *
    * @param newValue new value
    * @param oldValue old value
    * @param <T> type of value
    * @return new value
    */
   @Nullable
   public static <T> T updateOnChange(@Nullable T newValue, @Nullable T oldValue)
   {
      // No callback, so the call only returns the new value.
      return updateOnChange(newValue, oldValue, null);
   }

   /**
    * Checks for change and overrides old value by new value on change
    *
    * @param newValue new value
    * @param oldValue old value
    * @param onChange runnable to execute when values differ
    * @param <T> type of value
    * @return new value
    */
   @Nullable
   public static <T> T updateOnChange(@Nullable T newValue, @Nullable T oldValue, @Nullable Runnable onChange)
   {
      // Identity short-circuit: the same instance, or two nulls, never triggers onChange.
      if (oldValue == newValue)
      {
         return newValue;
      }

      // A null old value always counts as a change; otherwise equals decides, so old 'x' with new
      // null runs onChange because 'x'.equals(null) is false.
      if (oldValue == null || !oldValue.equals(newValue))
      {
         if (onChange != null)
         {
            onChange.run();
         }
      }

      // The new value is returned whether or not it changed, so callers can write field =
      // updateOnChange(value, field, ...).
      return newValue;
   }

   /**
    * Creates a lazy initializing object, which wraps an instance and lazy loads it on first get() call
    *
    * @param creator function for object creation
    * @param <T> type of object to create
    * @return created {@link LazyLoaded} instance
    */
   @Nonnull
   public static <T> Lazy<T> lazy(@Nonnull Creator<T> creator)
   {
      // Returns the same holder lazyLoaded builds, typed as Lazy.
      return lazyLoaded(creator);
   }

   /**
    * Creates a lazy initializing object, which wraps an instance and lazy loads it on first get() call
    *
    * @param creator function for object creation
    * @param <T> type of object to create
    * @return created {@link LazyLoaded} instance
    */
   @Nonnull
   public static <T> LazyLoaded<T> lazyLoaded(@Nonnull Creator<T> creator)
   {
      // Lock-free holder: the reference stays null until the first non-null creation.
      return new LazyLoaded<T>()
      {
         private final AtomicReference<T> mReference = new AtomicReference<>();

         @Nonnull
         @Override
         public T get()
         {
            T result = mReference.get();

            if (result != null)
            {
               return result;
            }

            // Threads arriving here together each run the creator, but compareAndSet keeps only
            // the first stored value and every caller returns that one. A creator returning null
            // leaves the reference empty, so this call returns null and the next get runs the
            // creator again.
            mReference.compareAndSet(null, creator.create());

            return mReference.get();
         }

         @Override
         public boolean isLoaded()
         {
            // True once a non-null value is stored; nothing clears the reference, so it never
            // turns false again.
            return mReference.get() != null;
         }
      };
   }

   /**
    * Creates a lazy initializing object, which wraps an instance and lazy loads it on first get() call
    *
    * @param creator function for object creation
    * @param <T> type of object to create
    * @return created {@link Lazy} instance
    */
   @Nonnull
   public static <T> Lazy<T> lazySynchronized(@Nonnull Creator<T> creator)
   {
      // Locking variant: creation runs under a lock, so concurrent first callers wait and share
      // one created value.
      return new Lazy<T>()
      {
         // Private lock object, so outside code cannot synchronize on it and hold up get().
         private final SpecificObject    MUTEX = new SpecificObject();

         private T                       mValue;

         @Nonnull
         @Override
         public T get()
         {
            // Every read takes the lock, which also makes the write of mValue visible to other
            // threads without volatile.
            synchronized (MUTEX)
            {
               if  (mValue != null)
               {
                  return mValue;
               }

               // A null result is stored as null and causes another creation on the next call.
               return mValue = creator.create();
            }
         }
      };
   }

   /**
    * Returns default value when value is null
    *
    * @param value value to check for null
    * @param defaultValue default to return when value is null
    * @param <T> type of objects
    * @return resulting object
    */
   @Nonnull
   public static <T> T onNull(@Nullable T value, @Nonnull T defaultValue)
   {
      return value != null ? value : defaultValue;
   }

   /**
    * Returns default value generated by default value provider when value is null.
    *
    * @param value value to check for null
    * @param defaultProvider function called to create new value when value is null
    * @param <T> type of objects
    * @return resulting object
    */
   @Nonnull
   public static <T> T onNull(@Nullable T value, @Nonnull NonnullSupplier<T> defaultProvider)
   {
      // The provider is only called when value is null, so an expensive default costs nothing
      // otherwise.
      return value != null ? value : defaultProvider.get();
   }

   /**
    * Shortcut for closing and/or converting any "closable" object
    *
    * @param t object to close
    * @param <T> type of object
    * @return given object
    */
   @Contract("null -> null; !null -> !null")
   public static <T> T close(@Nullable T t)
   {
      // Non-closeable values pass through untouched; instanceof is false for null, so null passes
      // too.
      if (t instanceof Closeable)
      {
         // IOException from close is swallowed, so the caller cannot tell whether closing
         // succeeded; unchecked exceptions still propagate.
         try
         {
            ((Closeable) t).close();
         }
         catch (IOException e)
         {
            // ignore it
         }
      }

      // Returning the argument allows chaining, e.g. closing a stream inside an expression.
      return t;
   }

   /**
    * Compares object field and map keys.
    *
    * Over this it does
    * <ul>
    *    <li>number to number compare with double support</li>
    *    <li>string to number compare</li>
    * </ul>
    *
    * @param object object to compare content with map
    * @param map map to compare content with object
    * @return content equal or not
    */
   public static boolean equalsMapContent(@Nonnull Object object, @Nullable Map<?, ?> map)
   {
      // A map that CollectionUtil.isEmpty reports as empty yields false rather than a vacuous
      // true.
      if (CollectionUtil.isEmpty(map))
      {
         return false;
      }

      for (Object key : map.keySet())
      {
         String   field = key.toString();
         // Each key's text names a member read through ReflectionUtil.getValue, so a key 'count'
         // is compared with the object's count value.
         Object   objectValue = ReflectionUtil.getValue(object, field);
         Object   mapValue = map.get(key);

         // Two nulls match; null on only one side fails.
         if (objectValue == null)
         {
            if (mapValue == null)
            {
               continue;
            }

            return false;
         }

         if (mapValue == null)
         {
            return false;
         }

         // Same class: plain equals, e.g. Integer 5 against Integer 5.
         if (objectValue.getClass() == mapValue.getClass())
         {
            if (!objectValue.equals(mapValue))
            {
               return false;
            }

            continue;
         }

         // both are numbers
         if (mapValue instanceof Number && objectValue instanceof Number)
         {
            // Different numeric classes compare as doubles, so an Integer 5 field matches a Long 5
            // or Double 5.0 in the map.
            if (((Number) mapValue).doubleValue() != ((Number) objectValue).doubleValue())
            {
               return false;
            }

            continue;
         }

         // A String or Number map value of another class than the field compares by text, so map
         // '5' matches an Integer 5 field; with equal texts neither this nor the next test fails
         // and the key passes.
         if ((mapValue instanceof String || mapValue instanceof Number) && !mapValue.toString().equals(objectValue.toString()))
         {
            return false;
         }

         // Other map value types need equals to accept the field value, so Boolean.TRUE against a
         // String 'true' field fails.
         if (!(mapValue instanceof String) && !(mapValue instanceof Number) && !mapValue.equals(objectValue))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Compress given object with deflate compression
    *
    * @param object object to compress
    * @return compressed object
    */
   @Nonnull
   public static ByteArrayOutputStream deflate(@Nullable Serializable object)
   {
      // A null object yields an empty stream, which inflate reads back as null.
      ByteArrayOutputStream result = new ByteArrayOutputStream();

      if (object != null)
      {
         // Layers: the ObjectOutputStream writes into the DeflaterOutputStream, which compresses
         // into result.
         DeflaterOutputStream dos = new DeflaterOutputStream(result);

         try
         {
            ObjectOutputStream oout = new ObjectOutputStream(dos);

            oout.writeObject(object);
            oout.flush();

            // Order matters: flushing the object stream pushes its buffered bytes into the
            // deflater, then finish compresses the rest and writes the trailer; without finish the
            // data could not be fully inflated.
            dos.finish();
            dos.flush();
         }
         catch (IOException e)
         {
            throw ExceptionUtil.toUnchecked(e);
         }
      }

      // Streams are left open; the returned buffer already holds the complete compressed form.
      return result;
   }

   /**
    * Inflates Object referenced by input stream
    *
    * @param input input stream
    * @return inflated object
    */
   @Nullable
   public static Serializable inflate(@Nullable InputStream input)
   {
      // Null input yields null without reading.
      if (input == null)
      {
         return null;
      }

      // Decompresses data written by deflate before deserialization.
      InputStream bin = new InflaterInputStream(input);

      try
      {
         // The stream header is read here, so empty input fails with EOFException before
         // readObject is reached.
         ObjectInputStream in = new ObjectInputStream(bin);

         return (Serializable) in.readObject();
      }
      catch (EOFException eof)
      {
         // Running out of data, as with the empty output of deflate(null), maps to null rather
         // than an exception.
         return null;
      }
      catch (IOException | ClassNotFoundException e)
      {
         throw ExceptionUtil.toUnchecked(e);
      }
   }

   /**
    * Returns unique ID of a given object still with transformation to hex string.
    *
    * It's an shortcut of object's internal {@link System#identityHashCode(Object)} result
    *
    * @param object object to get id of
    * @return unique ID of object
    */
   @Nonnull
   public static String getObjectId(@Nullable Object object)
   {
      // Format is the simple class name, '@', then the identity hash in lowercase hex; null gives
      // 'null'.
      return object != null ? object.getClass().getSimpleName() + "@" + HexUtil.intToHex(System.identityHashCode(object)).toLowerCase() : "null";
   }

   /**
    * Unboxing an Integer with default when Object is null
    *
    * @param object Integer object to unbox
    * @param onNullValue value to return on null object
    * @return unboxing int
    */
   public static int unbox(@Nullable Object object, int onNullValue)
   {
      // The cast is to Integer, so any other non-null type, such as a Long, throws
      // ClassCastException.
      return object != null ? (Integer) object : onNullValue;
   }

   /**
    * Creates a lazy evaluated and usually lazy loaded BooleanSupplier
    *
    * It's used when the boolean value supplier call is connected to a heavy load task or is number cruncher.
    *
    * @param supplier BooleanSupplier instance to wrap
    *
    * @return supplier which wraps given supplier instance
    */
   public static BooleanSupplier lazyBool(@Nullable BooleanSupplier supplier)
   {
      // A null supplier becomes a constant false supplier.
      if (supplier == null)
      {
         return () -> false;
      }

      // Memoizing wrapper: the wrapped supplier runs on the first call and its result is replayed
      // afterwards.
      return new BooleanSupplier()
      {
         final AtomicBoolean   loaded = new AtomicBoolean();
         final AtomicBoolean   value = new AtomicBoolean();

         @Override
         public boolean getAsBoolean()
         {
            // Concurrent first calls can each run the wrapped supplier before loaded is set; each
            // returns its own result and the last stored one is replayed later.
            if (!loaded.get())
            {
               boolean result = supplier.getAsBoolean();

               // value is written before loaded, so a thread that sees loaded as true also sees
               // the stored value.
               value.set(result);
               loaded.set(true);

               return result;
            }

            return value.get();
         }
      };
   }

   /**
    * Run given object if it's an instance of {@link Runnable}
    *
    * @param runnable run object if possible
    */
   public static void run(@Nullable Object runnable)
   {
      // Non-Runnable values, null included, are ignored; overload resolution sends arguments typed
      // as Runnable to the method below.
      if (runnable instanceof Runnable)
      {
         ((Runnable)runnable).run();
      }
   }

   /**
    * Run given object if it's not null
    *
    * @param runnable run object if possible
    */
   public static void run(@Nullable Runnable runnable)
   {
      if (runnable != null)
         runnable.run();
   }

   /**
    * Interns object returning previous instance based on equals information
    *
    * Objects could be equals but don't identities. In most cases this doesn't matter. Consider you need for example
    * hundreds of Files filtered by a special criteria (e.g. by extension), which are all equals; <b>internally</b> the
    * Filter uses only the name for equals() and hashCode(). In this case, you get a single instance of the first occurence
    * of this File-name and use it always even if you have millions of differed File-instances in first place.
    *
    * <p>Do pay attention on using this method
    * <ul>
    *    <li>it consume heap! So you should know, what you are doing</li>
    *    <li>it needs equals() and hashCode() overridden</li>
    *    <li>it create additional overhead every interning call to return the resulting object</li>
    *    <li>it makes sense only for object in multiple use</li>
    * </ul>
    *
    * <p>This intern is multi thread safe, meaning you could intern parallel without any trouble
    *
    * @param object object to intern
    *
    * @return intern object
    *
    * @param <T> type of Object
    */
   @Contract("null -> null; !null -> !null")
   public static <T> T intern(T object)
   {
      // Null is returned as is and never stored, since ConcurrentHashMap rejects null keys.
      if (object == null)
         return null;

      // Objects are grouped by exact runtime class, so equal objects of different classes are
      // interned apart. The inner computeIfAbsent stores the first object seen and returns it for
      // every later equal one, atomically per key; entries are never removed, so the maps grow
      // with each distinct value.
      return (T) mInternedObjects.computeIfAbsent(object.getClass(), k -> new ConcurrentHashMap<>()).computeIfAbsent(object, k -> object);
   }

   /**
    * Creates a lazy initializing object with a given timeout, which wraps an instance and lazy loads it on first get() call
    *
    * When timeout is reached then the object becomes reloaded on next get() call
    *
    * @param creator function for object creation
    * @param reloadTimeMS timeout for reload
    * @param <T> type of object to create
    * @return created {@link LazyLoaded} instance
    */
   @Nonnull
   public static <T> Lazy<T> lazyReload(@Nonnull final Creator<T> creator, final long reloadTimeMS)
   {
      // Time-based variant: a value older than reloadTimeMS is replaced on the next get.
      return new LazyLoaded<T>()
      {
         private final AtomicReference<T> mReference = new AtomicReference<>();
         // Time of the last creation in epoch milliseconds, 0 before anything is created.
         private final AtomicLong mLastCreationTime = new AtomicLong();

         @Nonnull
         @Override
         public T get()
         {
            T result = mReference.get();

            // With reloadTimeMS 1000 and a creation at time 5000, a call at 5999 returns the
            // cached value while one at 6000 creates a new one; a reloadTimeMS of 0 or less
            // recreates on every call.
            if (result != null && (System.currentTimeMillis() - mLastCreationTime.get()) < reloadTimeMS)
            {
               return result;
            }

            // Plain set, not compareAndSet: concurrent callers past the expiry test each create,
            // the last write wins, and the value read back may come from another thread.
            mReference.set(creator.create());
            mLastCreationTime.set(System.currentTimeMillis());

            return mReference.get();
         }

         @Override
         public boolean isLoaded()
         {
            return mReference.get() != null;
         }
      };
   }

   /**
    * Creates a lazy initializing object with a given timeout, which wraps an instance and lazy loads it on first get() call
    *
    * When timeout is reached then the object becomes reloaded on next get() call
    *
    * @param creator function for object creation
    * @param reloadTimeMS timeout for reload
    * @param <T> type of object to create
    * @return created {@link LazyLoaded} instance
    */
   @Nonnull
   public static <T> Lazy<T> lazyReloadSynchronized(@Nonnull final Creator<T> creator, final long reloadTimeMS)
   {
      // Same expiry rule, with creation done under this holder's own lock.
      return new LazyLoaded<T>()
      {
         private T mReference;
         // volatile and written after mReference, so a reader that sees the new timestamp also
         // sees the value written before it.
         private volatile long mLastCreationTime;

         @Nonnull
         @Override
         public T get()
         {
            // The fast path reads without the lock; only an empty or expired state reaches the
            // synchronized block.
            T result = mReference;

            if (result != null && (System.currentTimeMillis() - mLastCreationTime) < reloadTimeMS)
            {
               return result;
            }

            // Threads that passed the test together create one after another here, each storing
            // and returning its own result.
            synchronized (this)
            {
               result = creator.create();

               mReference = result;
               mLastCreationTime = System.currentTimeMillis();
            }

            return result;
         }

         @Override
         public boolean isLoaded()
         {
            // Locked read, so the answer reflects the latest write made under the lock.
            synchronized (this)
            {
               return mReference != null;
            }
         }
      };
   }

   /**
    * Tries to identify the approximate size of an object in memory (RAM) in bytes
    *
    * Be aware of the following:
    *
    * <ul>
    *    <li>Only supports Commodity machines with architectures "amd64"</li>
    *    <li>It takes also everything in consideration like memory alignment and object headers</li>
    * </ul>
    *
    * <p><b>Do not use this method if you don't know exactly what you are doing!</b>
    *
    * @param object object to get size of
    *
    * @return size in bytes
    */
   public static long sizeOf(@Nullable Object object)
   {
      // A null reference occupies no object memory and counts as 0.
      if (object == null)
      {
         return 0;
      }

      // Size tables are keyed by the os.arch system property; only 'amd64' has an entry, and any
      // other value throws IllegalStateException.
      final SizeInfos sizeInfos = archSizeInfos.get(System.getProperty("os.arch"));

      if (sizeInfos == null)
      {
         throw new IllegalStateException("Architecture '" + System.getProperty("os.arch") + "' is not supported");
      }

      // A fresh identity set per call tracks visited objects across the whole graph.
      return getSizeIntern(object, new IdentitySet(), sizeInfos);
   }

   // Recursive size estimate: each object counts once per sizeOf call; its own size plus that of
   // every reachable, not yet visited, non-null reference is added and rounded up to 8 bytes.
   private static long getSizeIntern(@Nonnull Object o,
                                     @Nonnull IdentitySet is,
                                     @Nonnull SizeInfos sizeInfos)
   {
      // Already visited objects add 0, so shared references count once and cycles terminate.
      if (!is.tryPut(o))
      {
         return 0;
      }

      long result;
      // Get the NumberOfBytesUsed by object based on its Type
      if (o.getClass().isArray())
      {
         int len = Array.getLength(o);

         // An empty array is charged the plain header, 16 bytes on amd64, and returns before
         // padding.
         if (len == 0)
         {
            return sizeInfos.objectHeaderSize;
         }

         Class<?> componentType = o.getClass().getComponentType();

         if (ReflectionUtil.isPrimitiveType(componentType))
         {
            long itemSize = sizeInfos.getFieldSize(componentType);

            // For int[3] on amd64: 3 * 4 + 16 = 28, padded below to 32. len is widened to long in
            // this product, so large arrays cannot overflow it.
            result = len * itemSize + sizeInfos.objectHeaderSize;
         }
         else
         {
            // Object arrays charge 4 bytes per slot plus the size of each distinct non-null
            // element.
            result = sizeInfos.objectHeaderSize + len * sizeInfos.getFieldSize(Object.class);

            for (int i = 0; i < len; i++)
            {
               Object item = Array.get(o, i);

               if (item != null)
               {
                  result += getSizeIntern(item, is, sizeInfos);
               }
            }
         }
      }
      else
      {
         // shallow = Object header size + visible Field (int = 4, bool = 1, float = 4...)
         result = 8L + 4L;

         // Non-array objects start at 12 bytes and add the fields that
         // ReflectionUtil.getAllNonStaticAccessibleFields returns for the class.
         List<Field> fields = ReflectionUtil.getAllNonStaticAccessibleFields(o.getClass());

         for (Field f : fields)
         {
            if (!ReflectionUtil.isPrimitiveType(f.getType()))
            {
               try
               {
                  // A reference field costs 4 bytes whether or not it is null; its target is added
                  // only when present and not yet visited.
                  result += sizeInfos.getFieldSize(Object.class);
                  Object fieldValue = f.get(o);

                  if (fieldValue == null)
                     continue;

                  result += getSizeIntern(fieldValue, is, sizeInfos);
               }
               catch (IllegalAccessException e)
               {
                  throw ExceptionUtil.toUnchecked(e, f.getName());
               }
            }
            else
            {
               // Primitive fields add their table size: one int and one boolean give 12 + 4 + 1 =
               // 17, padded to 24.
               result += sizeInfos.getFieldSize(f.getType());
            }
         }
      }

      // pad to a multiple of 8 bytes
      long mod = result % 8;

      // Rounds up to a multiple of 8: 20 becomes 24, while 24 stays.
      if (mod > 0)
      {
         result += 8 - mod;
      }

      // Floor at the header size; an object with no fields gives 12, padded to 16, which meets it
      // exactly on amd64.
      if (result < sizeInfos.objectHeaderSize)
      {
         result = sizeInfos.objectHeaderSize;
      }

      return result;
   }

   // Per-architecture sizes: objectHeaderSize in bytes and a byte count per field type, where
   // Object.class stands for any reference.
   record SizeInfos(int objectHeaderSize, Map<Class<?>, Long> sizes)
   {
      long getFieldSize(@Nonnull Class<?> c)
      {
         Long result = sizes().get(c);

         // Types missing from the table, such as void or any class other than Object, count as 0
         // bytes.
         return result != null ? result : 0;
      }
   }
   // Immutable table built with Map.of and read by sizeOf; supporting another architecture means
   // adding an entry keyed by its os.arch value.
   private static final Map<String, SizeInfos> archSizeInfos = Map.of(
      "amd64", new SizeInfos(16,
            Map.of(Object.class, 4L,
                   boolean.class, 1L,
                   byte.class, 1L,
                   char.class, 2L,
                   double.class, 8L,
                   float.class, 4L,
                   int.class, 4L,
                   long.class, 8L,
                   short.class, 2L)));
}
