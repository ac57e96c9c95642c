/*
 * Builds a two-way mapping between short generated keys and class names, read line by line from a
 * list of text resources, and hands out lookup functions over it. The constructor loads each
 * resource in turn through buildMap, whose counter runs across all resources, so keys stay unique
 * overall and a name seen before keeps its first key. Both maps are frozen once loading ends.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ClassMapper
{
  private static final Logger LOG = Logger.getLogger(ClassMapper.class.getSimpleName());

  private final Map<String, String> stringToClassMap;
  private final Map<String, String> classToStringMap;

  public ClassMapper(@Nonnull List<ClassResource> resources)
  {
    TreeMap<String, String> stringToClass = new TreeMap<>();
    TreeMap<String, String> classToString = new TreeMap<>();

    // Running entry count across all resources, which seeds the numbering of the next resource. If
    // the first resource adds three names, counting for the second starts after 3.
    int baseCount = 0;
    for (ClassResource classResource : resources) {
      LOG.info("Loading: " + classResource);
      try (InputStream in = classResource.getResourceAsStream()) {
        if (in != null) {
          int countBefore = baseCount;
          baseCount = buildMap(in, stringToClass, classToString, baseCount);
          // The difference is the number of new names this resource added; lines repeating names
          // that are already mapped are not counted.
          int count = baseCount - countBefore;
          if (count > 0) {
            LOG.info(count + " entries loaded");
          } else {
            LOG.info("empty");
          }
        } else {
          LOG.info("not found");
        }
      } catch (IOException e) {
        // A failing resource is logged and skipped, and loading goes on with the next one.
        LOG.warning(classResource + ": " + e);
      }
    }

    // The getters hand out these read-only views, so writes through them throw
    // UnsupportedOperationException.
    this.stringToClassMap = Collections.unmodifiableMap(stringToClass);
    this.classToStringMap = Collections.unmodifiableMap(classToString);
  }

  public Function<String, Class<?>> getStringToClassMapper()
  {
    return s -> {
      String className = stringToClassMap.get(s);
      if (className == null) {
        return null;
      }

      // Primitive names such as int are not resolved by Class.forName, so they come from the fixed
      // table instead.
      Class<?> primitive = PRIMITIVE_STRING_TO_CLASS.get(className);
      if (primitive != null) {
        return primitive;
      }

      // An unknown key and a class that cannot be loaded both yield null.
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException | NoClassDefFoundError _ignored) {
        return null;
      }
    };
  }

  public Function<String, String> getDebugStringMapper()
  {
    return s -> {
      String className = stringToClassMap.get(s);
      if (className == null) {
        return "not found";
      }

      Class<?> primitive = PRIMITIVE_STRING_TO_CLASS.get(className);
      if (primitive != null) {
        return "ok";
      }

      // Resolves the name the same way as the class mapper, but returns the loading error's text
      // instead of null.
      try {
        Class.forName(className);
      } catch (ClassNotFoundException | NoClassDefFoundError ex) {
        return String.valueOf(ex);
      }

      return "ok";
    };
  }

  public Function<Class<?>, String> getClassToStringMapper()
  {
    // Looks up by Class.getName, so int.class is found through the name int like any other entry.
    return clazz -> classToStringMap.get(clazz.getName());
  }

  private static int buildMap(InputStream in,
                              TreeMap<String, String> stringToClass,
                              TreeMap<String, String> classToString,
                              int baseCount)
  {
    // Counts up from the running total, and each kept line gets the counter's next value in
    // base-32 text as its key.
    MutableInt count = new MutableInt(baseCount);
    StreamUtil.lines(in, "UTF-8")
              .forEach(l -> {
                // Empty lines and names already mapped are skipped, so a name keeps the first key
                // it was given.
                if (!StringUtil.isEmpty(l) && !classToString.containsKey(l)) {
                  count.increment();
                  String key = count.toStringBase32();
                  stringToClass.put(key, l);
                  classToString.put(l, key);
                }
              });
    return count.get();
  }

  /**
   * Maps the names of the eight primitive types to their class objects.
   */
  @Reviewed("false positive")
  private static final Map<String, Class<?>> PRIMITIVE_STRING_TO_CLASS = Map.of(
                                                                                "int", int.class,
                                                                                "long", long.class,
                                                                                "char", char.class,
                                                                                "boolean", boolean.class,
                                                                                "short", short.class,
                                                                                "byte", byte.class,
                                                                                "float", float.class,
                                                                                "double", double.class);

  public Map<String, String> getStringToClassMap()
  {
    return stringToClassMap;
  }

  public Map<String, String> getClassToStringMap()
  {
    return classToStringMap;
  }
}
