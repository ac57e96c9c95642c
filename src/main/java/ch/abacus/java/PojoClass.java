/*
 * Describes a bean-style class as a sorted list of properties, each backed by a matching public
 * getter and setter found by reflection. The constructor pairs getters with setters of the same id
 * and exactly equal type, names each pair, and sorts the list by name so that getFieldByName can
 * binary-search it. Field wraps one pair and reads or writes values on instances reflectively,
 * converting reflection failures into unchecked exceptions.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Serialized;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a POJO class
 */
public final class PojoClass {
  private final Class<?> mClazz;
  /**
   * Sorted by name once construction finishes; getFieldByName depends on that order.
   */
  private final ArrayList<Field> mFields = new ArrayList<>();

  public static class Field implements Comparable<Field> {
    private final String mName;
    private final Method mGetter;
    private final Method mSetter;

    /**
     * Getter and setter are null only in the search probe built by getFieldByName, which works
     * because compareTo reads just the name.
     */
    public Field(@Nonnull String name, Method getter, Method setter) {
      mName = name;
      mGetter = getter;
      mSetter = setter;
    }

    @Nonnull
    public String getName() {
      return mName;
    }

    @Nonnull
    public Method getGetter() {
      return mGetter;
    }

    @Nonnull
    public Method getSetter() {
      return mSetter;
    }

    @Nonnull
    public Class<?> getSetterType() {
      return mSetter.getParameterTypes()[0];
    }

    @Nonnull
    public Class<?> getGetterType() {
      return mGetter.getReturnType();
    }

    public boolean canSet(@Nonnull Class<?> cls) {
      return getSetterType().isAssignableFrom(cls);
    }

    public Object getValue(@Nonnull Object instance) {
      try {
        // setAccessible allows the call even when the method is public but its declaring class is
        // not accessible from here.
        mGetter.setAccessible(true);
        return mGetter.invoke(instance);
      }
      catch (IllegalAccessException | InvocationTargetException e) {
        // Checked reflection failures, including an exception thrown by the getter itself, are
        // rethrown unchecked with the method name as context.
        throw ExceptionUtil.toUnchecked(e, mGetter.getName());
      }
    }

    public void setValue(@Nonnull Object instance, @Nonnull Object value) {
      try {
        mSetter.setAccessible(true);
        mSetter.invoke(instance, value);
      }
      catch (IllegalAccessException | InvocationTargetException e) {
        throw ExceptionUtil.toUnchecked(e, mSetter.getName());
      }
    }

    @Override
    @Nonnull
    public String toString() {
      return mName;
    }

    @Override
    public int compareTo(@Nonnull Field o) {
      return mName.compareTo(o.getName());
    }

    @SuppressWarnings("unused")
    public Object newInstance() {
      return ReflectionUtil.newInstance(mSetter.getParameterTypes()[0]);
    }

    public String propertyName(@Nullable String context) {
      // Builds a dotted path. Context "address" with name "city" gives "address.city", while a
      // null or empty context gives just "city".
      return StringUtil.isEmpty(context) ? getName() : context + "." + getName();
    }
  }

  public PojoClass(@Nonnull Class<?> c) {
    mClazz = c;

    HashMap<String, Method> setters = new HashMap<>();
    ArrayList<Method> getters = new ArrayList<>();

    // getMethods yields public methods, including inherited ones. Setters are keyed by id, so a
    // later setter with the same id replaces an earlier one in the map.
    for (Method m : c.getMethods()) {
      if (Modifier.isPublic(m.getModifiers())) {
        if (ReflectionUtil.isJavaGetter(m)) {
          getters.add(m);
        } else if (ReflectionUtil.isJavaSetter(m)) {
          setters.put(ReflectionUtil.getJavaSetterId(m), m);
        }
      }
    }
    for (Method getter : getters) {
      String id = ReflectionUtil.getJavaGetterId(getter);
      if (!StringUtil.isEmpty(id)) {
        Method setter = setters.get(id);
        // Only a setter whose parameter type exactly equals the getter's return type forms a
        // property, so an int getter with an Integer setter is skipped.
        if (setter != null && getter.getReturnType().equals(setter.getParameterTypes()[0])) {
          Serialized sg = getter.getAnnotation(Serialized.class);
          Serialized ss = setter.getAnnotation(Serialized.class);

          // The @Serialized name is used only when both methods carry it with the same value.
          // Otherwise the id with a lower-case first letter becomes the name, so id "Name" gives
          // "name".
          if (sg != null && ss != null && sg.value().equals(ss.value())) {
            mFields.add(new Field(sg.value(), getter, setter));
          }
          else {
            mFields.add(new Field(StringUtil.firstCharToLowerCase(id), getter, setter));
          }
        }
      }
    }
    Collections.sort(mFields);
  }

  public int getFieldCount() {
    return mFields.size();
  }
  
  @Nonnull 
  public Iterable<Field> fields() {
    return Collections.unmodifiableCollection(mFields);
  }

  @Nonnull 
  public Class<?> getClazz() {
    return mClazz;
  }

  @SuppressWarnings("NullableProblems")
  @Nullable 
  public Field getFieldByName(@Nullable String name) {
    if (StringUtil.isEmpty(name)) {
      return null;
    } else {
      // The probe Field carries only the name, which is all compareTo reads. A negative index
      // means no property has that exact, case-sensitive name.
      int index = Collections.binarySearch(mFields, new Field(name, null, null));
      return index < 0 ? null : mFields.get(index);
    }
  }

  public boolean isValid() {
    // Valid only when the class itself is public and at least one getter/setter pair was found.
    return Modifier.isPublic(getClazz().getModifiers()) && !mFields.isEmpty();
  }
}
