/*
 * Maps object graphs to and from java.util.prefs nodes by reflection, and also stores and loads
 * numbered string lists. Adapters in two static tables decide the format: a simple adapter turns a
 * value into one key of a node, and a complex adapter reads or writes a whole node. Both are found
 * by walking the value's class up through its superclasses. storeObject walks the non-static,
 * non-transient declared fields. It writes simple values as keys, and arrays, iterables, maps and
 * other objects as child nodes. It records each object's node path, so an object met again is
 * written as a "reference" entry. loadObject mirrors this on an existing instance: it creates
 * child objects through their constructors and resolves references from the paths already loaded.
 */
package ch.abacus.java.prefs;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.IntMap;
import ch.abacus.java.ReflectionUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.Reviewed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed("dp")
public class PreferencesUtil {
  private static final Logger LOG = Logger.getLogger(PreferencesUtil.class.getSimpleName());
  /**
   * Adapters that turn one value into one key of a node, keyed by exact class. getSimpleAdapter
   * walks superclasses, so an entry also serves subclasses that have none of their own, and the
   * single Enum entry covers each enum type.
   */
  private final static HashMap<Class, SimplePrefsType> mSimpleTypes;
  /**
   * Adapters that read or write a whole node at once, such as Properties mapped onto all keys of a
   * node. They are looked up by the same superclass walk as the simple ones.
   */
  private final static HashMap<Class, ComplexPrefsType> mComplexTypes;

  static {
    mSimpleTypes = new HashMap<>();
    mComplexTypes = new HashMap<>();

    // An absent key reads as null, so loading leaves a String field unchanged.
    mSimpleTypes.put(String.class, new SimplePrefsType<String>() {
      @Nullable
      @Override
      public String read(Preferences preferences, String name, @Nonnull Class targetType) {
        return preferences.get(name, null);
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull String value) {
        preferences.put(name, value);
      }
    });
    final SimplePrefsType<Integer> spt = new SimplePrefsType<Integer>() {
      @Override
      public Integer read(Preferences preferences, String name, @Nonnull Class targetType) {
        // An absent or unparsable key reads as 0, so unlike the text adapters, an int field is
        // always set when loaded.
        return preferences.getInt(name, 0);
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull Integer value) {
        preferences.putInt(name, value);
      }
    };
    mSimpleTypes.put(Integer.class, spt); //boxed type for parameter passing
    // Both keys are needed because a primitive class has no superclass, so the superclass walk in
    // getSimpleAdapter cannot reach Integer from int.
    mSimpleTypes.put(int.class, spt); //primitive type (unboxed)

    mSimpleTypes.put(int[].class, new SimplePrefsType<int[]>() {
      @Override
      public int[] read(Preferences preferences, String name, @Nonnull Class targetType) {
        // The list is kept as comma-separated text in one key. An absent key reads as empty text,
        // and entries that StringUtil.isInt rejects are dropped, so the result can be shorter than
        // what was written.
        List<String> items = StringUtil.split(preferences.get(name, ""), ',');
        items = items.stream().filter(StringUtil::isInt).collect(Collectors.toList());
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = StringUtil.parseInt(items.get(i), 0);
        }
        return result;
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull int[] value) {
        StringBuilder sb = new StringBuilder();
        if (value.length > 0) {
          // Writes {4, 5, 6} as "4,5,6": the separator goes before every element but the first,
          // and an empty array writes an empty string.
          for (int i : value) {
            if (sb.length() > 0) {
              sb.append(',');
            }
            sb.append(i);
          }
        }
        preferences.put(name, sb.toString());
      }
    });

    mSimpleTypes.put(Integer[].class, new SimplePrefsType<Integer[]>() {
      @Override
      public Integer[] read(Preferences preferences, String name, @Nonnull Class targetType) {
        // Same text format as int[], producing boxed elements.
        List<String> items = StringUtil.split(preferences.get(name, ""), ',');
        items = items.stream().filter(StringUtil::isInt).collect(Collectors.toList());
        Integer[] result = new Integer[items.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = StringUtil.parseInt(items.get(i), 0);
        }
        return result;
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull Integer[] value) {
        StringBuilder sb = new StringBuilder();
        if (value.length > 0) {
          for (Integer i : value) {
            if (sb.length() > 0) {
              sb.append(',');
            }
            sb.append(i);
          }
        }
        preferences.put(name, sb.toString());
      }
    });

    final SimplePrefsType<Long> lpt = new SimplePrefsType<Long>() {
      @Override
      public Long read(Preferences preferences, String name, @Nonnull Class targetType) {
        // As with int, an absent key reads as 0L rather than null, so a long field is always
        // overwritten on load.
        return preferences.getLong(name, 0L);
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull Long value) {
        preferences.putLong(name, value);
      }
    };
    mSimpleTypes.put(Long.class, lpt); //boxed type for parameter passing
    mSimpleTypes.put(long.class, lpt); //primitive type (unboxed)

    mSimpleTypes.put(long[].class, new SimplePrefsType<long[]>() {
      @Override
      public long[] read(Preferences preferences, String name, @Nonnull Class targetType) {
        List<String> items = StringUtil.split(preferences.get(name, ""), ',');
        items = items.stream().filter(StringUtil::isLong).collect(Collectors.toList());
        long[] result = new long[items.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = StringUtil.parseLong(items.get(i), 0L);
        }
        return result;
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull long[] value) {
        StringBuilder sb = new StringBuilder();
        if (value.length > 0) {
          for (long i : value) {
            if (sb.length() > 0) {
              sb.append(',');
            }
            sb.append(i);
          }
        }
        preferences.put(name, sb.toString());
      }
    });

    mSimpleTypes.put(Long[].class, new SimplePrefsType<Long[]>() {
      @Override
      public Long[] read(Preferences preferences, String name, @Nonnull Class targetType) {
        List<String> items = StringUtil.split(preferences.get(name, ""), ',');
        items = items.stream().filter(StringUtil::isLong).collect(Collectors.toList());
        Long[] result = new Long[items.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = StringUtil.parseLong(items.get(i), 0L);
        }
        return result;
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull Long[] value) {
        StringBuilder sb = new StringBuilder();
        if (value.length > 0) {
          for (Long i : value) {
            if (sb.length() > 0) {
              sb.append(',');
            }
            sb.append(i);
          }
        }
        preferences.put(name, sb.toString());
      }
    });

    final SimplePrefsType<Boolean> bpt = new SimplePrefsType<Boolean>() {
      @Override
      public Boolean read(Preferences preferences, String name, @Nonnull Class targetType) {
        // An absent key reads as false, so a boolean field is always overwritten on load.
        return preferences.getBoolean(name, false);
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull Boolean value) {
        preferences.putBoolean(name, value);
      }
    };
    mSimpleTypes.put(Boolean.class, bpt); //boxed type for parameter passing
    mSimpleTypes.put(boolean.class, bpt); //primitive type (unboxed)

    // The other primitives need adapters too: without one, storing would go into the fields of
    // their wrapper class.
    putTextAdapter(Double.class, double.class, Double::valueOf);
    putTextAdapter(Float.class, float.class, Float::valueOf);
    putTextAdapter(Short.class, short.class, Short::valueOf);
    putTextAdapter(Byte.class, byte.class, Byte::valueOf);
    // Only the first character of the stored text is read back.
    putTextAdapter(Character.class, char.class, text -> text.charAt(0));

    mSimpleTypes.put(byte[].class, new SimplePrefsType<byte[]>() {
      @Nullable
      @Override
      public byte[] read(Preferences preferences, String name, @Nonnull Class targetType) {
        // Preferences keeps byte arrays as Base64 text. An absent key reads as null, which leaves
        // the field unchanged.
        return preferences.getByteArray(name, null);
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull byte[] value) {
        preferences.putByteArray(name, value);
      }
    });

    mSimpleTypes.put(LocalDateTime.class, new SimplePrefsType<LocalDateTime>() {
      @Override
      public LocalDateTime read(Preferences preferences, String name, @Nullable Class targetType) {
        final String value = preferences.get(name, null);
        // ISO_DATE_TIME parses the text that write produces. Absent or empty text yields null, so
        // loading leaves the field as it is.
        return !StringUtil.isEmpty(value) ? LocalDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME) : null;
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull LocalDateTime value) {
        preferences.put(name, value.format(DateTimeFormatter.ISO_DATE_TIME));
      }
    });

    // Registered under Enum so that every enum class reaches it through the superclass walk; each
    // constant is stored by its name.
    mSimpleTypes.put(Enum.class, new SimplePrefsType<Enum>() {
      @Override
      public Enum read(Preferences preferences, String name, @Nonnull Class targetType) {
        final String value = preferences.get(name, null);
        // targetType is the field or component class, which Enum.valueOf needs to find the
        // constant. A stored name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return !StringUtil.isEmpty(value) ? Enum.valueOf(targetType, value) : null;
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull Enum value) {
        preferences.put(name, value.name());
      }
    });

    mSimpleTypes.put(URI.class, new SimplePrefsType<URI>() {
      @Override
      public URI read(Preferences preferences, String name, @Nonnull Class targetType) {
        final String value = preferences.get(name, null);
        return !StringUtil.isEmpty(value) ? URI.create(value) : null;
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull URI value) {
        preferences.put(name, value.toString());
      }
    });

    mSimpleTypes.put(InetSocketAddress.class, new SimplePrefsType<InetSocketAddress>() {
      @Nullable
      @Override
      public InetSocketAddress read(Preferences preferences, String name, @Nonnull Class targetType) {
        final String item = preferences.get(name, null);
        if (StringUtil.isEmpty(item)) {
          return null;
        }
        // Splitting at the last colon separates the port: "host:8080" gives host "host" and port
        // 8080. Any part from a slash on is cut from the host, and when rightOfLast falls back to
        // its empty default, the port parses as 0.
        String hostname = StringUtil.leftOfLast(item, ":");
        hostname = StringUtil.leftOf(hostname, "/");
        final int port = StringUtil.parseInt(StringUtil.rightOfLast(item, ":", ""), 0);
        // An unresolved address is returned, so reading does no name lookup.
        return InetSocketAddress.createUnresolved(hostname, port);
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull InetSocketAddress value) {
        // getHostString gives the host as given, without a reverse lookup, in the form read splits
        // at the last colon.
        preferences.put(name, value.getHostString() + ":" + value.getPort());
      }
    });

    mComplexTypes.put(Properties.class, new ComplexPrefsType<Properties>() {
      @Override
      public void read(Preferences preferences, @Nonnull Properties value) {
        try {
          // Every key of the node is copied into the given Properties; entries it already holds
          // under other keys stay.
          for (String key : preferences.keys()) {
            final String v = preferences.get(key, null);
            if (v != null) {
              value.setProperty(key, v);
            }
          }
        } catch (BackingStoreException e) {
          // The checked exception is rethrown unchecked, carrying the node path.
          throw ExceptionUtil.toUnchecked(e, preferences.absolutePath());
        }
      }

      @Override
      public void write(Preferences preferences, @Nonnull Properties value) {
        // stringPropertyNames also includes keys from the Properties' defaults, so those are
        // written too. Keys in the node that the Properties lack are left in place.
        for (String key : value.stringPropertyNames()) {
          final String v = value.getProperty(key);
          if (v != null) {
            preferences.put(key, v);
          } else {
            preferences.remove(key);
          }
        }
      }
    });
  }

  /**
   * Adds or replaces the simple adapter for a class. It is synchronized on the class, like both
   * lookups, so registration and lookup never run at the same time.
   */
  public synchronized static <T> void register(Class<T> cls, SimplePrefsType<T> adapter) {
    mSimpleTypes.put(cls, adapter);
  }

  /**
   * Stores values of the boxed and the primitive class as their text, which the parser reads back.
   * An absent or empty value reads as null and leaves the field unchanged.
   */
  private static <T> void putTextAdapter(@Nonnull Class<T> boxed, @Nonnull Class<?> primitive, @Nonnull Function<String, T> parser) {
    final SimplePrefsType<T> adapter = new SimplePrefsType<T>() {
      @Nullable
      @Override
      public T read(Preferences preferences, String name, @Nonnull Class targetType) {
        final String value = preferences.get(name, null);
        return !StringUtil.isEmpty(value) ? parser.apply(value) : null;
      }

      @Override
      public void write(Preferences preferences, String name, @Nonnull T value) {
        preferences.put(name, value.toString());
      }
    };
    mSimpleTypes.put(boxed, adapter); //boxed type for parameter passing
    mSimpleTypes.put(primitive, adapter); //primitive type (unboxed)
  }

  /**
   * A null object writes nothing. A type with a complex adapter is written straight into this node
   * rather than a child, matching loadObject. Otherwise its fields are stored with a fresh
   * reference table, so shared objects are detected only within one call.
   */
  public static void storeObject(@Nonnull Preferences preferences, @Nullable Object o) {
    if (o != null) {
      final ComplexPrefsType complex = getComplexAdapter(o.getClass());
      if (complex != null) {
        complex.write(preferences, o);
      } else {
        internalStoreObject(preferences, collectFields(o.getClass()), o, new IntMap<>());
      }
    }
  }

  @Nonnull
  private static Iterable<Field> collectFields(Class... classes) {
    // Only fields declared by the given classes are taken, not inherited ones, so superclass
    // fields are neither stored nor loaded. The HashSet gives no fixed order.
    if (classes != null) {
      final HashSet<Field> fields = new HashSet<>();
      for (Class c : classes) {
        for (Field f : c.getDeclaredFields()) {
          if ((!Modifier.isStatic(f.getModifiers())) && (!Modifier.isTransient(f.getModifiers()))) {
            // Made accessible so private fields can be read and set by reflection.
            f.setAccessible(true);
            fields.add(f);
          }
        }
      }
      return fields;
    }
    return CollectionUtil.emptyIterable();
  }

  /** Looks up the adapter for the class or, failing that, for its nearest registered superclass. */
  @Nullable
  private synchronized static SimplePrefsType getSimpleAdapter(@Nonnull Class cls) {
    // Checks the exact class first, then superclasses only, never interfaces. An ArrayList finds
    // nothing unless one of its superclasses is registered, which sends it to the iterable
    // handling. An array class goes straight on to Object.
    SimplePrefsType result = mSimpleTypes.get(cls);
    while (result == null) {
      cls = cls.getSuperclass();
      if (cls == null) {
        break;
      }
      result = mSimpleTypes.get(cls);
    }
    return result;
  }

  @Nullable
  private synchronized static ComplexPrefsType getComplexAdapter(@Nonnull Class cls) {
    // Same walk over the complex table, so a Properties subclass finds the Properties adapter.
    ComplexPrefsType result = mComplexTypes.get(cls);
    while (result == null) {
      cls = cls.getSuperclass();
      if (cls == null) {
        break;
      }
      result = mComplexTypes.get(cls);
    }
    return result;
  }

  @Nonnull
  private static String getName(Field f) {
    // A Name annotation replaces the field name as the key or child-node name. Storing and loading
    // both go through here, so the two stay in step.
    final Name name = f.getAnnotation(Name.class);
    return name != null ? name.value() : f.getName();
  }

  @SuppressWarnings("unchecked")
  private static void internalStoreObject(@Nonnull Preferences preferences, @Nonnull Iterable<Field> fields, @Nullable Object o, @Nonnull IntMap<String> refs) {
    if (o != null) {
      // Objects are tracked by identity hash code. The first visit records this node's path; a
      // later object with the same identity hash writes only a "reference" entry holding that
      // path.
      final int hc = System.identityHashCode(o);
      final String path = refs.get(hc);
      if (path != null) {
        preferences.put("reference", path);
      } else {
        // Recorded before the fields are walked, so a field that points back to this object,
        // directly or further down, becomes a reference rather than endless recursion.
        refs.put(hc, preferences.absolutePath());
        for (final Field f : fields) {
          final Object value = ReflectionUtil.getFieldValue(o, f);
          // Null field values write nothing.
          if (value != null) {
            final ComplexPrefsType cpt = getComplexAdapter(value.getClass());
            if (cpt != null) {
              // A complex adapter writes into a child named after the field, where loading reads it.
              cpt.write(preferences.node(getName(f)), value);
            } else {
              String name = getName(f);
              ComponentType componentType = f.getAnnotation(ComponentType.class);
              storeValue(preferences, name, value, componentType != null ? componentType.value() : null, refs);
            }
          }
        }
      }
    }
  }

  /**
   * Chooses the format by the value's class. A simple adapter gives one key; arrays, iterables and
   * maps become a child node with one entry per item; any other object becomes a child node
   * holding its own fields.
   */
  @SuppressWarnings("unchecked")
  private static void storeValue(@Nonnull Preferences preferences, String name, Object value, @Nullable Class componentType, @Nonnull IntMap<String> refs) {
    if (value == null) {
      preferences.remove(name);
      return;
    }
    final SimplePrefsType prefsAdapter = getSimpleAdapter(value.getClass());
    if (prefsAdapter != null) {
      prefsAdapter.write(preferences, name, value);
    } else if (value.getClass().isArray()) {
      // Writes "size", then "[i]" for each non-null element: a key if the element has a simple
      // adapter, else a child node. A null element leaves no entry, so String[]{"a", null} gives
      // size 2 and only "[0]".
      final Preferences container = preferences.node(name);
      final int len = Array.getLength(value);
      container.putInt("size", len);
      for (int i = 0; i < len; i++) {
        final Object item = Array.get(value, i);
        if (item != null) {
          final SimplePrefsType itemPrefsAdapter = getSimpleAdapter(item.getClass());
          if (itemPrefsAdapter != null) {
            itemPrefsAdapter.write(container, "[" + i + "]", item);
          } else {
            internalStoreObject(container.node("[" + i + "]"), collectFields(item.getClass()), item, refs);
          }
        }
      }
    } else if (value instanceof Iterable) {
      final Preferences container = preferences.node(name);
      int index = 0;
      // index also advances for nulls and skipped items, so positions keep their list index. ["a",
      // null, "b"] writes "[0]" and "[2]" with size 3, and loading asks the adapter for "[1]" as
      // well.
      for (Object item : (Iterable) value) {
        if (item != null) {
          final SimplePrefsType itemPrefsAdapter = getSimpleAdapter(item.getClass());
          if (itemPrefsAdapter != null) {
            itemPrefsAdapter.write(container, "[" + index + "]", item);
          } else {
            // Items without a simple adapter are written only when the field has a ComponentType
            // annotation, which loading needs in order to create them.
            if (componentType != null) {
              internalStoreObject(container.node("[" + index + "]"), collectFields(item.getClass()), item, refs);
            }
          }
        }
        index++;
      }
      container.putInt("size", index);
    } else if (value instanceof Map) {
      final Preferences container = preferences.node(name);
      // Keys are each entry's toString text. Entries with a null key or value, or with empty key
      // text, are skipped. No size is written, because loading enumerates keys or child nodes
      // instead.
      for (Object item : ((Map) value).entrySet()) {
        Map.Entry me = (Map.Entry) item;
        if ((me.getValue() != null) && (me.getKey() != null)) {
          final String key = me.getKey().toString();
          if (!StringUtil.isEmpty(key)) {
            final SimplePrefsType itemPrefsAdapter = getSimpleAdapter(me.getValue().getClass());
            if (itemPrefsAdapter != null) {
              itemPrefsAdapter.write(container, key, me.getValue());
            } else {
              if (componentType != null) {
                internalStoreObject(container.node(key), collectFields(me.getValue().getClass()), me.getValue(), refs);
              }
            }
          }
        }
      }
    } else {
      // Any other object gets its own child node and is walked field by field, sharing refs with
      // the caller.
      internalStoreObject(preferences.node(name), collectFields(value.getClass()), value, refs);
    }
  }

  /**
   * Converts the checked BackingStoreException into an unchecked one that names the queried path.
   */
  public static boolean isNodeAvailable(@Nonnull Preferences preferences, @Nonnull String name) {
    try {
      return preferences.nodeExists(name);
    } catch (BackingStoreException e) {
      throw ExceptionUtil.toUnchecked(e, preferences.absolutePath() + "/" + name);
    }
  }

  @Nullable
  private static <T> T newInstance(Class<T> cls) {
    // A class that cannot be instantiated yields null after a warning, and callers then skip that
    // field or item.
    final T result = ReflectionUtil.newInstanceLenient(cls);
    if (result == null) {
      LOG.warning("Cannot create: " + cls.getName());
    }
    return result;
  }

  /**
   * Fills o from the node field by field. A field whose type has a simple adapter is read from a
   * key. Otherwise it is read from a child node, but only if that node exists; if not, a warning
   * is logged and the field stays unchanged. The object is registered under its path before its
   * fields, so references back to it, cycles included, resolve to this instance.
   */
  @SuppressWarnings("unchecked")
  private static void internalLoadObject(@Nonnull Preferences preferences, @Nonnull Iterable<Field> fields, @Nonnull Object o, @Nonnull Map<String, Object> loaded) {
    // objects by node path, for the "reference" entries that storing writes for an object met again
    loaded.put(preferences.absolutePath(), o);
    for (Field f : fields) {
      final String name = getName(f);
      SimplePrefsType<?> simplePrefsType = getSimpleAdapter(f.getType());
      // The simple adapter wins even when a child node of the same name exists, so an int[] field
      // is always read from its comma text key.
      final boolean complex = simplePrefsType == null && isNodeAvailable(preferences, name);
      if (complex) {
        final Preferences node = preferences.node(name);
        if (f.getType().isArray()) {
          // A missing or zero size leaves the array field unchanged; otherwise a new array of that
          // length replaces it.
          final int size = node.getInt("size", 0);
          if (size > 0) {
            final Object array = Array.newInstance(f.getType().getComponentType(), size);
            final SimplePrefsType<?> spt = getSimpleAdapter(f.getType().getComponentType());
            if (spt != null) {
              for (int i = 0; i < size; i++) {
                // An element with no entry gets whatever the adapter returns for an absent key,
                // such as null for String.
                Array.set(array, i, spt.read(node, "[" + i + "]", f.getType().getComponentType()));
              }
            } else {
              for (int i = 0; i < size; i++) {
                final String key = "[" + i + "]";
                // A missing node, written for a null element, leaves that slot at its default
                // null.
                if (isNodeAvailable(node, key)) {
                  final Object item = newInstance(f.getType().getComponentType());
                  if (item != null) {
                    Array.set(array, i, loadItem(node.node(key), item, loaded));
                  }
                }
              }
            }
            ReflectionUtil.setField(f, o, array);
          }
        } else {
          // Maps, collections and plain objects are loaded into a new instance of the field's
          // declared type, not into the field's current value. If that type cannot be created,
          // nothing is set.
          final Object child = newInstance(f.getType());
          if (child != null) {
            final ComplexPrefsType cpt = getComplexAdapter(f.getType());
            if (cpt != null) {
              cpt.read(node, child);
              ReflectionUtil.setField(f, o, child);
            } else {
              if (child instanceof Collection) {
                final int size = node.getInt("size", 0);
                @SuppressWarnings("unchecked")
                Collection collection = (Collection) child;
                final ComponentType componentType = f.getAnnotation(ComponentType.class);
                // Without a ComponentType annotation the collection stays empty and the field
                // keeps its old value.
                if (componentType != null) {
                  final SimplePrefsType<?> spt = getSimpleAdapter(componentType.value());
                  if (spt != null) {
                    for (int i = 0; i < size; i++) {
                      collection.add(spt.read(node, "[" + i + "]", componentType.value()));
                    }
                  } else {
                    for (int i = 0; i < size; i++) {
                      final String key = "[" + i + "]";
                      if (isNodeAvailable(node, key)) {
                        Object item = newInstance(componentType.value());
                        if (item != null) {
                          collection.add(loadItem(node.node(key), item, loaded));
                        }
                      }
                    }
                  }
                  ReflectionUtil.setField(f, o, collection);
                }
              } else if (child instanceof Map) {
                final ComponentType componentType = f.getAnnotation(ComponentType.class);
                if (componentType != null) {
                  try {
                    final SimplePrefsType<?> spt = getSimpleAdapter(componentType.value());
                    if (spt != null) {
                      // Simple values sit as keys of the node, so every key is read with the
                      // component adapter. Map keys always come back as strings, because storing
                      // used their toString text.
                      for (String key : node.keys()) {
                        ((Map) child).put(key, spt.read(node, key, componentType.value()));
                      }
                    } else {
                      // complex values are stored as child nodes, not as keys
                      for (String key : node.childrenNames()) {
                        if (isNodeAvailable(node, key)) {
                          Object item = newInstance(componentType.value());
                          if (item != null) {
                            ((Map) child).put(key, loadItem(node.node(key), item, loaded));
                          }
                        }
                      }
                    }
                    ReflectionUtil.setField(f, o, child);
                  } catch (BackingStoreException e) {
                    throw ExceptionUtil.toUnchecked(e);
                  }
                }
              } else {
                // A "reference" entry names the path of an object already loaded in this call, and
                // that object is assigned instead of the fresh child, keeping shared and cyclic
                // links. Without the entry the lookup uses empty text, which no absolute node path
                // equals.
                final Object ref = loaded.get(node.get("reference", ""));
                if (ref == null) {
                  internalLoadObject(node, collectFields(f.getType()), child, loaded);
                }
                ReflectionUtil.setField(f, o, ref != null ? ref : child);
              }
            }
          }
        }
      } else {
        if (simplePrefsType != null) {
          // Text-based adapters return null for an absent key, which leaves the field unchanged.
          // The int, long and boolean adapters return 0 or false instead, so those fields are
          // overwritten.
          final Object value = simplePrefsType.read(preferences, name, f.getType());
          if (value != null) {
            ReflectionUtil.setField(f, o, value);
          }
        } else {
          LOG.warning("Cannot read field " + f.getDeclaringClass().getName() + "." + f.getName() + " @ " + preferences.absolutePath() + "/" + name);
        }
      }
    }
  }

  /** Loads the node into item, or returns the object that its "reference" entry names. */
  @Nonnull
  private static Object loadItem(@Nonnull Preferences node, @Nonnull Object item, @Nonnull Map<String, Object> loaded) {
    // Used for array, collection and map elements. When a reference matches, the referenced object
    // replaces item and item is dropped.
    final Object ref = loaded.get(node.get("reference", ""));
    if (ref != null) {
      return ref;
    }
    internalLoadObject(node, collectFields(item.getClass()), item, loaded);
    return item;
  }

  /**
   * Counterpart of storeObject: fills the given instance in place using a fresh path table, so
   * references resolve only to objects loaded by this call.
   */
  public static void loadObject(@Nonnull Preferences preferences, @Nonnull Object o) {
    final ComplexPrefsType cpt = getComplexAdapter(o.getClass());
    if (cpt != null) {
      cpt.read(preferences, o);
    } else {
      internalLoadObject(preferences, collectFields(o.getClass()), o, new HashMap<>());
    }
  }

  public static List<String> loadStringList(@Nonnull Preferences prefs, String prefix) throws BackingStoreException {
    return loadStringList(prefs, prefix, false);
  }

  public static List<String> loadStringList(@Nonnull Preferences prefs, String prefix, boolean removeDuplicates) throws BackingStoreException {
    final ArrayList<String> result = new ArrayList<>();
    // Keys are sorted as strings, which matches numeric order only because storeStringList pads to
    // three digits. With 1000 or more items, "p_1000" sorts before "p_101".
    for (String s : Arrays.stream(prefs.keys()).filter(s -> s.startsWith(prefix + "_")).sorted().collect(Collectors.toList())) {
      // With removeDuplicates, only the first occurrence of each value is kept, so stored a, b, a
      // loads as a, b.
      if (removeDuplicates && result.contains(prefs.get(s, ""))) {
        continue;
      }
      result.add(prefs.get(s, ""));
    }
    return result;
  }

  public static void storeStringList(@Nonnull Preferences prefs, String prefix, List<String> list) throws BackingStoreException {
    storeStringList(prefs, prefix, list, false);
  }

  /**
   * Each item goes to prefix_NNN counting from 1, so prefix "recent" gives "recent_001",
   * "recent_002". Without cleanupOld, keys from a longer earlier list remain: storing two items
   * over three leaves "recent_003", which loadStringList still returns.
   */
  public static void storeStringList(@Nonnull Preferences prefs, String prefix, List<String> list, boolean cleanupOld) throws BackingStoreException {
    if (cleanupOld) {
      for (String s : prefs.keys()) {
        if (s.startsWith(prefix + "_")) prefs.remove(s);
      }
    }
    int count = 1;
    for (String s : list) {
      prefs.put(prefix + "_" + StringUtil.zeroPad(count++, 3), s);
    }
  }
}
