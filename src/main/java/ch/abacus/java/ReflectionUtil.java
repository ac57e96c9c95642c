/*
 * Static reflection helpers for the rest of the program. They look up methods, fields,
 * constructors and nested classes by name, call static methods, create instances, read and write
 * field values, and map primitive types to their wrappers. Lookups come in three styles: strict
 * ones wrap failures in unchecked exceptions, logging ones write to the class logger and return
 * null, and lenient or silent ones return null or a default without logging. Most lookups call
 * setAccessible(true) on what they find, so later get, set and invoke calls can reach private
 * members. The bean helpers build FieldProperty objects from getters, setters and fields, and
 * those objects drive the Properties and CSV output.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds only static members plus the nested FieldProperty type; the static initializer below must
 * finish before any wrapper-type or isClassLoaded call can work.
 */
@Reviewed("dp")
public final class ReflectionUtil {

	private static final Logger LOG = Logger.getLogger(ReflectionUtil.class.getName());

	/**
	 * Maps each of the nine primitive types, including void, to its wrapper class; it is the
	 * single source for isPrimitiveType, getPrimitiveWrapperType and getPrimitiveTypes.
	 */
	private static final Map<Class<?>, Class<?>> WRAPPER_TYPE_MAP;
	/**
	 * Inverse of WRAPPER_TYPE_MAP (wrapper to primitive), so the lookups in both directions are
	 * constant-time map hits.
	 */
	private static final Map<Class<?>, Class<?>> WRAPPER_TYPE_MAP_REVERT;
	/**
	 * Resolved on the first get() rather than at class load, so a failing lookup only surfaces
	 * when isClassLoaded is actually used.
	 */
	private static final Lazy<Method> FIND_LOADED_CLASS_METHOD;

	static {
		// Runs before anything else in the initializer, ahead of every setAccessible call this
		// class makes.
		JREUtil.disableIllegalAccessWarning();
		// Arguments alternate key and value, pairing each primitive class with its wrapper, e.g.
		// int.class with Integer.class.
		Map<Class<?>, Class<?>> hashMap = New.hashMap(int.class, Integer.class, byte.class, Byte.class, short.class,
				Short.class, char.class, Character.class, boolean.class, Boolean.class, float.class, Float.class,
				double.class, Double.class, long.class, Long.class, void.class, Void.class);
		WRAPPER_TYPE_MAP = Collections.unmodifiableMap(hashMap);
		// Built from the finished forward map, so both maps always hold the same nine pairs.
		WRAPPER_TYPE_MAP_REVERT = Collections.unmodifiableMap(CollectionUtil.revertedMap(WRAPPER_TYPE_MAP));
		// requireNonNull turns a missing ClassLoader.findLoadedClass into a NullPointerException
		// on first use instead of a null Method passed on to invoke.
		FIND_LOADED_CLASS_METHOD = ObjectUtil.lazy(() -> Objects
				.requireNonNull(ReflectionUtil.getAccessibleMethod(ClassLoader.class, "findLoadedClass", String.class)));
	}

    /**
     * Searches cls and then its superclasses for a method with exactly these parameter types. The
     * first declared match wins, so a subclass override hides the parent's method. It returns null
     * once Object has been checked without a match.
     */
    @Nullable
    private static Method getAccessibleMethodInternal(Class<?> cls, String method, Class<?>... methodArgTypes) {
        Method result = null;
        try {
            result = cls.getDeclaredMethod(method, methodArgTypes);
            // The method may be private or protected, so it is made accessible before being handed
            // to invoke.
            result.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // Stops the recursion at Object, leaving result null for a name no class in the chain
            // declares.
            if (cls != Object.class) {
                return getAccessibleMethodInternal(cls.getSuperclass(), method, methodArgTypes);
            }
        }
        return result;
    }

    /**
     * Same search as getAccessibleMethod but without the log line, and a null class yields null
     * instead of failing.
     */
    @Nullable
    public static Method getAccessibleMethodSilent(@Nullable Class<?> cls, String method, Class<?>... methodArgTypes) {
        if (cls == null) {
            return null;
        }
        return getAccessibleMethodInternal(cls, method, methodArgTypes);
    }
	
	/**
	 * Strips one trailing ".class", e.g. "a.b.Foo.class" becomes "a.b.Foo"; "Foo.java" and null
	 * come back unchanged.
	 */
	@Nullable
	public static String removeClassExtension(@Nullable String className) {
		if ((className != null) && className.endsWith(".class")) {
			className = className.substring(0, className.length() - ".class".length());
		}
		return className;
	}

	/**
	 * Walks the superclass chain like the internal lookup and logs at info level when nothing is
	 * found; callers still have to handle the null result.
	 */
	public static Method getAccessibleMethod(Class<?> cls, String method, Class<?>... methodArgTypes) {
        Method result = getAccessibleMethodInternal(cls, method, methodArgTypes);
        if (result == null) {
            LOG.info("'"+cls.getName() +'.'+method +"' not found.");
        }
        return result;
    }
	
	/**
	 * Prefers the thread's context loader, which can see classes the system loader cannot, and
	 * falls back to the system loader when none is set.
	 */
	@Nullable
	private static ClassLoader getContextClassLoader() {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		return contextClassLoader == null ? ClassLoader.getSystemClassLoader() : contextClassLoader; 
	}
	
	/**
	 * Loads the class by name through the context (or system) loader and then does the logging
	 * superclass search; a class that cannot be loaded gives null and an info log.
	 */
	public static Method getAccessibleMethod(String className, String method, Class<?>... methodArgTypes) {
		try {
			ClassLoader cl = getContextClassLoader();
			if (cl == null) {
				LOG.info("No classLoader for class '" + className + "' found.");
				return null;
			}
			Class<?> clz = cl.loadClass(className);
			return getAccessibleMethod(clz, method, methodArgTypes);
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			LOG.info(e.getClass().getSimpleName() + ": " + className);
			return null;
		}
	}

	/**
	 * Looks only at fields declared by cls itself, not inherited ones, and logs when the field is
	 * absent.
	 */
	public static Field getAccessibleField(Class<?> cls, String fieldName) {
		Field result = getAccessibleFieldLenient(cls, fieldName);
		if (result == null) {
			LOG.info("'"+cls.getName() +'.'+fieldName+"' not found.");
		}
		return result;
	}

	/**
	 * Same as getAccessibleField but climbs superclasses until one declares the field; the log
	 * names the class passed in, not the class where the search stopped.
	 */
	public static Field getAccessibleFieldSuper(Class<?> cls, String fieldName) {
		Field result = getAccessibleFieldLenient(cls, fieldName);
		Class<?> superClass = cls;
		// Each pass moves one level up, and getSuperclass returning null after Object ends the
		// search with result still null.
		while (result == null) {
			superClass = superClass.getSuperclass();
			if (superClass == null) {
				break;
			}
			result = getAccessibleFieldLenient(superClass, fieldName);
		}
		if (result == null) {
			LOG.info("'"+cls.getName() +'.'+fieldName+"' not found.");
		}
		return result;
	}
	
	@Nullable
	public static Field getAccessibleFieldLenient(Class<?> cls, String fieldName) {
		return getAccessibleFieldIntern(cls, fieldName);
	}
	
	/**
	 * Tries four spellings on cls alone (no superclasses). For "Name" the order is "Name",
	 * "mName", "name", then "Name" again, and the first hit wins.
	 */
	public static Field getFieldSmart(Class<?> cls, String fieldName) {
	    Field field = getAccessibleFieldLenient(cls, fieldName);
	    if (field == null) {
	        field = getAccessibleFieldLenient(cls, "m" + fieldName);
	    }
	    if (field == null) {
	        field = getAccessibleFieldLenient(cls, StringUtil.firstCharToLowerCase(fieldName));
	    }
	    if (field == null) {
	        field = getAccessibleFieldLenient(cls, StringUtil.firstCharToUpperCase(fieldName));
	    }
	    return field;
	}
	
	/**
	 * Single-class declared lookup shared by the lenient, smart, JSON and two-name helpers; a null
	 * class or missing field gives null, and a found field is made accessible.
	 */
	private static Field getAccessibleFieldIntern(Class<?> cls, String fieldName) {
		if (cls == null) {
			return null;
		}
		try {
			Field result = cls.getDeclaredField(fieldName);
			result.setAccessible(true);
			return result;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
	
	/**
	 * getField only finds public fields, but it does include those inherited from superclasses and
	 * interfaces, unlike the declared lookups above.
	 */
	@Nullable
	public static Field getVisibleField(@Nullable Class<?> cls, String fieldName) {
		if (cls == null) {
			return null;
		}
		try {
			Field result = cls.getField(fieldName);
			result.setAccessible(true);
			return result;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * Tries fieldName first and the alternate name second, both on cls alone, and logs both names
	 * when neither exists.
	 */
	@Nullable
	@RestrictedTo("ch.abacus.ulc.client.tree.UIATreeSelectionModel")
	public static Field getAccessibleFieldULC(@Nullable Class<?> cls, String fieldName, String obfuscatedFieldName) {
		if (cls == null) {
			return null;
		}
		Field result = getAccessibleFieldIntern(cls, fieldName);
		if (result == null) {
			result = getAccessibleFieldIntern(cls, obfuscatedFieldName);
		}
		if (result == null) {
			LOG.info("'"+cls.getName() +'.'+fieldName+" ("+obfuscatedFieldName+")' not found.");
		}
		return result;
	}
	
	/**
	 * Passes null as the receiver, so the method must be static. An access failure is logged at
	 * info level and a failure thrown by the method at warning level with its cause, and both
	 * return null. An IllegalArgumentException for wrong arguments is not caught.
	 */
	public static Object callStatic(Method method, Object... params) {
		try {
			return method.invoke(null, params);
		} catch (IllegalAccessException e) {
			LOG.info(method + ": " + e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			LOG.log(Level.WARNING, method.toString(), e.getCause());
			return null;
		}
	}

	/**
	 * Same call as callStatic but every reflective failure is swallowed, so a null result can mean
	 * a null return value or an error.
	 */
	public static Object callStaticSilent(Method method, Object... params) {
	    try {
            return method.invoke(null, params);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return null;
        }
	}
	

	/**
	 * Uses Class.forName with the caller's loader, not the context loader, and only finds a
	 * no-argument method. ExceptionInInitializerError is caught because forName initializes the
	 * class and its static initializer may throw.
	 */
	public static Object callStatic(String className, String method) {
		try {
			Class<?> cls = Class.forName(className);
			Method m = getAccessibleMethod(cls, method);
			if (m == null) {
				return null;
			}
			return callStatic(m);
		} catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
			LOG.log(Level.WARNING, className, e);
			return null;
		}
	}

	/**
	 * Builds the parameter types from the runtime classes of the arguments, so the target must
	 * declare exactly those types. For example, passing 5 looks for an Integer parameter and will
	 * not match an int one.
	 */
	public static Object callStaticP(String className, String method, Object... params) {
		try {
			Class<?> cls = Class.forName(className);
			// A null params array is treated as no arguments.
			Class<?>[] argTypes = new Class[params != null ? params.length : 0];
			for (int i = 0; i < argTypes.length; i++) {
				argTypes[i] = params[i].getClass();
			}
			Method m = getAccessibleMethod(cls, method, argTypes);
			if (m == null) {
				return null;
			}
			return callStatic(m, params);
		} catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
			LOG.log(Level.WARNING, className, e);
			return null;
		}
	}

	/**
	 * Silent counterpart of callStatic(String, String): it uses the non-logging lookup and
	 * swallows load and initializer errors as well.
	 */
	public static Object callStaticSilent(String className, String method) {
		try {
			Class<?> cls = Class.forName(className);
			Method m = getAccessibleMethodInternal(cls, method);
			if (m == null) {
				return null;
			}
			return callStaticSilent(m);
        } catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
            return null;
		}
	}
	
	/**
	 * Strict path: getStaticMethod throws for a missing class or method, and invocation failures
	 * are rethrown unchecked, so null is returned only when the method itself returns null.
	 */
	public static Object callStaticMethod(String className, String methodName) {
		try {
			return getStaticMethod(className, methodName).invoke(null);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw ExceptionUtil.toUnchecked(e);
		}
	}
	
	/**
	 * Any failure, a null result or a non-Boolean result gives false, so false cannot be told
	 * apart from "not callable".
	 */
	public static boolean callStaticBoolean(String className, String method) {
	    Object o = callStaticSilent(className, method);
	    return (o instanceof Boolean) && ((Boolean) o).booleanValue();
	}

    /**
     * Gives defaultValue for failure, null or any non-Integer result; a Long or Short return does
     * not count.
     */
    public static int callStaticInt(String className, String method, int defaultValue) {
        Object o = callStaticSilent(className, method);
        return (o instanceof Integer) ? ((Integer) o).intValue() : defaultValue;
    }

	/**
	 * Expects a reference of the form class name, '#', method name; the two parts go to
	 * callStatic(String, String), including its logging and null on failure.
	 */
	public static Object callStaticJavaRef(String javaRef) {
		return callStatic(StringUtil.leftOf(javaRef, "#"), StringUtil.rightOf(javaRef, "#"));
	}
	
	/**
	 * Unlike the other callStatic variants it looks only at methods declared by the named class,
	 * and every failure is raised as an unchecked exception carrying the class name or
	 * class#method.
	 */
	@SuppressWarnings("nls")
	public static Object callStaticSafe(String className, String methodName) {
		try {
			Class<?> cls = Class.forName(className);
			Method m = cls.getDeclaredMethod(methodName);
			m.setAccessible(true);
			return m.invoke(null);
		} catch (ClassNotFoundException e) {
			throw ExceptionUtil.toUnchecked(e, className);
		} catch (NoSuchMethodException e) {
			throw ExceptionUtil.toUnchecked(e, className + "#" + methodName);
		} catch (InvocationTargetException | IllegalAccessException e) {
		    throw ExceptionUtil.toUnchecked(e);
		}
	}

	/**
	 * Lookup the given int field, or return the default value if not found.
	 */
	public static int getStaticFieldInt(String className, String constant, int defaultValue) {
		// Only an Integer value is accepted: a field of another type, such as long, fails the cast
		// and yields defaultValue, just like a missing class or field.
		try {
			Class<?> cls = Class.forName(className);
			Field f = cls.getDeclaredField(constant);
			f.setAccessible(true);
			return ((Integer) f.get(null)).intValue();
	    } catch (NoClassDefFoundError | ClassNotFoundException | NoSuchFieldException | IllegalAccessException | ClassCastException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the field's Boolean value, and false for every caught failure, including a
	 * non-Boolean field.
	 */
	public static boolean getStaticFieldBoolean(String className, String constant) {
        try {
            Class<?> cls = Class.forName(className);
            Field f = cls.getDeclaredField(constant);
            f.setAccessible(true);
            return ((Boolean) f.get(null)).booleanValue();
        } catch (NoClassDefFoundError | ReflectiveOperationException | ClassCastException e) {
        }
        return false;
    }
	
	/**
	 * Looks only at fields declared by clazz itself; a missing field gives defaultValue, but a
	 * field whose value is null returns null.
	 */
	public static Object getStaticFieldObject(Class<?> clazz, String constant, @Nullable Object defaultValue) {
		try {
			Field f = clazz.getDeclaredField(constant);
			f.setAccessible(true);
			return f.get(null);
	    } catch (NoClassDefFoundError | NoSuchFieldException | IllegalAccessException | ClassCastException e) {
		}
		return defaultValue;
	}
	
	/**
	 * The cast to Class<T> is unchecked, so a wrong T only fails later where the class is used. A
	 * missing class becomes an unchecked exception, while linkage errors propagate as they are.
	 */
	@Nonnull
	public static<T> Class<T> classForName(String name) {
		try {
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
	}

	/**
	 * Null or empty names give null without calling Class.forName; missing classes and linkage
	 * errors also give null.
	 */
	@Nullable
	public static Class classForNameLenient(@Nullable String name) {
	    if (StringUtil.isEmpty(name)){
	        return null;
	    }
		try {
            return Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
	}

    /**
     * Loading the class here also initializes it, because Class.forName runs static initializers.
     */
    public static boolean isClassAvailable(String name) {
        return classForNameLenient(name) != null;
    }

	/**
	 * Needs an accessible no-argument constructor; it is not made accessible here, so a private
	 * one fails with an unchecked exception rather than null.
	 */
	public static <T> T newInstance(Class<T> cls) {
		try {
		    return cls.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
		    throw  ExceptionUtil.toUnchecked(e);
		}
	}

	@Nullable
    public static <T> T newInstanceLenient(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            return null;
        }
    }

	/**
	 * Resolves the name leniently, so an empty or unknown class name gives null instead of an
	 * exception.
	 */
	@Nullable
	public static<T> T newInstanceLenient(String className) {
		Class<T> cls = classForNameLenient(className);
		return cls != null ? newInstanceLenient(cls) : null;
	}

	/**
	 * Class.newInstance needs a no-argument constructor the caller can access; a missing class
	 * surfaces through classForName as an unchecked exception.
	 */
	public static Object newInstance(String cls) {
        try {
            return classForName(cls).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
			throw ExceptionUtil.toUnchecked(e);
        }
    }

	/**
	 * Null or empty args use the no-argument path. Otherwise only a public constructor whose
	 * parameter types equal the arguments' runtime classes is found, so an ArrayList argument does
	 * not match a List parameter.
	 */
	public static <T> T newInstanceArgs(Class<T> cls, Object... args) {
		if (args == null || args.length == 0) {
			 return newInstance(cls);
		}
		try {
			Class<?>[] argTypes = new Class[args.length];
			for (int i = 0; i < argTypes.length; i++) {
				argTypes[i] = args[i].getClass();
			}
			Constructor<T> c = cls.getConstructor(argTypes);
			return c.newInstance(args);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | InstantiationException e) {
			throw ExceptionUtil.toUnchecked(e);
        }
	}

    /**
     * Loads the class strictly, then delegates to the Class-based variant with the same exact-type
     * matching.
     */
    public static Object newInstanceArgs(String cls, Object... args) {
		Class<?> c = classForName(cls);
		return newInstanceArgs(c, args);
    }

	/**
	 * Public constructors only, matched on exact parameter types; a missing one becomes an
	 * unchecked exception.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Constructor<T> getConstructor(Class<T> klass, Class<?>... parametersTypes) {
		try {
			return klass.getConstructor(parametersTypes);
        } catch (NoSuchMethodException e) {
			throw ExceptionUtil.toUnchecked(e);
        }
	}

    @SuppressWarnings("nls")
	public static Constructor getConstructor(String className, Class<?>... parametersTypes) {
		try {
			return classForName(className).getConstructor(parametersTypes);
        } catch (NoSuchMethodException e) {
			throw ExceptionUtil.toUnchecked(e);
        }
	}

	/**
	 * Central invoke used by the typed helpers and FieldProperty; an exception thrown by the
	 * target arrives wrapped in InvocationTargetException and is rethrown unchecked.
	 */
	public static Object invoke(Method method, Object obj, Object... args) {
		try {
			return method.invoke(obj, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
			throw ExceptionUtil.toUnchecked(e);
        }	
	}

	/**
	 * Looks only at methods declared by the named class, with exact parameter types, and makes the
	 * method accessible; nothing checks that it is actually static.
	 */
	@Nonnull
    public static Method getStaticMethod(String className, String methodName, Class<?>... parameterTypes) {
		try {
			Method result = classForName(className).getDeclaredMethod(methodName, parameterTypes);
			result.setAccessible(true);
			return result;
		} catch (NoSuchMethodException e) {
		    throw ExceptionUtil.toUnchecked(e);
		}
	}
	
	/**
	 * Lenient twin of getStaticMethod: an unknown class or missing method gives null.
	 */
	@Nullable
	public static Method getStaticMethodLenient(String className, String methodName, Class<?>... parameterTypes) {
        try {
            Class<?> cls = classForNameLenient(className);
            if (cls == null) {
                return null;
            }
            Method result = cls.getDeclaredMethod(methodName, parameterTypes);
            result.setAccessible(true);
            return result;
        } catch (NoSuchMethodException e) {
        }
        return null;
    }

    /**
     * Scans the public fields of constantsClass and returns the first whose static value is the
     * very same object (identity, not equals), e.g. to find which constant holds a given instance.
     */
    public static Field getStaticFieldFromInstance(Class<?> constantsClass, Object instance) {
		Field[] fields = constantsClass.getFields();
		for (Field field : fields) {
			field.setAccessible(true);
			try {
				Object c = field.get(null);
				if (c != instance) {
					continue;
				}
				return field;
            } catch (IllegalAccessException e) {
            	throw ExceptionUtil.toUnchecked(e, constantsClass.getName() + "#" +field.getName());
            }
		}
		return null;
	}

    /**
     * Looks up a no-argument method on the instance's runtime class or its superclasses and
     * unboxes the result; the call fails unless the method returns a Boolean.
     */
    public static boolean invokeBoolean(Object instance, String methodName) {
        Method method = getAccessibleMethod(instance.getClass(), methodName);
        return ((Boolean) invoke(method, instance)).booleanValue();
    }

    /**
     * Same lookup as invokeBoolean; the result must be an Integer to unbox.
     */
    public static int invokeInt(Object instance, String methodName) {
        Method method = getAccessibleMethod(instance.getClass(), methodName);
        return ((Integer) invoke(method, instance)).intValue();
    }

    public static String invokeString(Object instance, String methodName) {
        Method method = getAccessibleMethod(instance.getClass(), methodName);
        return (String) invoke(method, instance);
    }

    /**
     * Needs a method taking exactly one String; when none exists, requireNonNull fails with a
     * message of the form class#method.
     */
    public static void setString(Object instance, String methodName, String value) {
        Method method = getAccessibleMethodSilent(instance.getClass(), methodName, String.class);
        Objects.requireNonNull(method, instance.getClass().getName()+"#"+methodName);
        invoke(method, instance, value);    
    }

    public static Object invokeObject(Object instance, String methodName) {
        Method method = getAccessibleMethod(instance.getClass(), methodName);
        return invoke(method, instance);
    }

    /**
     * Matches only classes declared directly in clazz by simple name, e.g. "Entry" for a nested
     * Entry, and returns the first match or null.
     */
    public static Class<?> getAccessibleInnerClass(Class<?> clazz, String name) {
		for (Class<?> cls : clazz.getDeclaredClasses()) {
			if (cls.getSimpleName().equals(name)) {
				return cls;
			}
		}
		return null;
	}

	@Nullable
	public static Object getAccessibleFieldValue(@Nonnull Object o, @Nonnull String fieldName) {
		Class<?> cls = o.getClass();
		Field field;
		try {
			field = cls.getDeclaredField(fieldName);
			if (Modifier.isStatic(field.getModifiers())) {
				field = null;
			} else {
				field.setAccessible(true);
			}
		} catch (NoSuchFieldException e) {
			field = null;
		}
		// Loops until a non-static field is found. Passing Object without a match throws an
		// UncheckedException with the field name, so this method never returns because of a
		// missing field.
		while (field == null) {
			cls = cls.getSuperclass();
			if (cls == null) {
				throw new UncheckedException(fieldName, new NoSuchFieldException());
			}
			try {
				field = cls.getDeclaredField(fieldName);
				if (Modifier.isStatic(field.getModifiers())) {
					field = null;
				} else {
					field.setAccessible(true);
				}
			} catch (NoSuchFieldException e) {
			}
		}
		try {
			return field.get(o);
		} catch (IllegalAccessException e) {
			throw ExceptionUtil.toUnchecked(e, fieldName);
		}
	}

	/**
	 * getMethods lists public methods including inherited ones, so annotated superclass methods
	 * are returned too; non-public methods are never included.
	 */
	public static List<Method> getAnnotatedMethods(Class<?> _Class, Class<? extends Annotation> _Annotation) {
		List<Method> result = New.arrayList();
		for (Method m : _Class.getMethods()) {
			if (m.isAnnotationPresent(_Annotation)) {
				result.add(m);
			}
		}
		return result;
	}

    /**
     * Public fields only, including inherited ones; the order follows getFields, which is
     * unspecified.
     */
    public static List<Field> getAnnotatedFields(Class<?> _Class, Class<? extends Annotation> _Annotation) {
        List<Field> result = New.arrayList();
        for (Field f : _Class.getFields()) {
            if (f.isAnnotationPresent(_Annotation)) {
                result.add(f);
            }
        }
        return result;
    }

	/**
	 * The field must be static (null receiver) and already accessible; an access failure becomes
	 * an unchecked exception.
	 */
	public static Object getStaticField(@Nonnull Field field) {
		try {
			return field.get(null);
		} catch (IllegalAccessException e) {
			throw ExceptionUtil.toUnchecked(e);
		}
	}

	@SuppressWarnings("nls")
	public static Object setStaticField(String className, String fieldName, Object value) {
		try {
			Class<?> cls = Class.forName(className);
			Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true);
			Object result = field.get(null);
			field.set(null, value);
			return result;
		} catch (IllegalAccessException | ClassNotFoundException | NoSuchFieldException e) {
			LOG.warning(className + "." + fieldName + ": " + e.getMessage());
		}
		return null;
	}

	/**
	 * An access failure is only logged, so a write to an inaccessible field silently has no
	 * effect; the caller must make the field accessible first.
	 */
	public static void setField(@Nonnull Field field, Object owner, Object value) {
		try {
			field.set(owner, value);
		} catch (IllegalAccessException e) {
			LOG.warning(field + ": " + e.getMessage());
		}
	}

	/**
	 * Finds a class declared directly in cls by simple name; classes declared in its superclasses
	 * are not searched.
	 */
	public static Class<?> getAccessibleDeclaredClass(Class<?> cls, String name) {
		Class<?>[] classes = cls.getDeclaredClasses();
		for (Class<?> dClass : classes) {
			if (dClass.getSimpleName().equals(name)) {
				return dClass;
			}
		}
		return null; 
	}

	/**
	 * Strict read: the field must already be accessible, and a failure is raised as
	 * IllegalStateException naming the field and the instance.
	 */
	public static Object getFieldValue(@Nullable Object instance, @Nonnull Field field) {
		try {
			return field.get(instance);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot access field '" + field.getName() + "' on '" + instance + "'", e);
		}
	}
	
	@Nullable
	public static<T, X extends T> T getFieldValue(@Nullable Object instance, @Nonnull Field field, @Nullable X defaultValue) {
		try {
			return (T) field.get(instance);
		} catch (IllegalAccessException e) {
			return defaultValue;
		}
	}

    /**
     * Cuts the simple name plus its dot from the full name. For java.util.Map, 13 − 3 − 1 = 9
     * characters remain, giving "java.util". A class in the default package, whose two names are
     * equal, and a null class both give "".
     */
    @Nonnull
    public static String getPackageName(@Nullable Class<?> cls) {
        if (cls == null) {
            return "";
        }
        String c = cls.getName();
        String s = cls.getSimpleName();
        return c.equals(s) ? "" : StringUtil.substring(c, 0, c.length() - s.length() - 1);
    }
    
	/**
	 * Accepts any no-argument, non-void method whose name begins with "get" or "is"; only the
	 * prefix is checked, and static methods qualify too.
	 */
	public static boolean isJavaGetter(@Nonnull Method m) {
	    return m.getParameterTypes().length == 0
                && (m.getReturnType() != Void.class
                && m.getReturnType() != void.class)
                && (m.getName().startsWith("get") || m.getName().startsWith("is"));
	}

    /**
     * Strips the prefix and keeps the capital letter, e.g. "getName" gives "Name" and "isValid"
     * gives "Valid"; these ids are used as property names and as setter suffixes.
     */
    @Nonnull
    public static String getJavaGetterId(@Nonnull Method m) {
	    //getter are in camel case
	    if (m.getName().startsWith("get")) {
	        return m.getName().substring(3);
	    }
	    if (m.getName().startsWith("is")) {
            return m.getName().substring(2);
        }
	    throw new IllegalArgumentException("'"+m.getName()+"' is not a getter");
	}
	
	
    /**
     * Strips "set", e.g. "setName" gives "Name", so the result lines up with getJavaGetterId and
     * the getter and setter of a property share an id.
     */
    @Nonnull
    public static String getJavaSetterId(@Nonnull Method m) {
        //setter are in camel case
        if (m.getName().startsWith("set")) {
            return m.getName().substring(3);
        }
        throw new IllegalArgumentException("'"+m.getName()+"' is not a getter");
    }
    
    /**
     * Only the parameter count and the prefix are checked; the return type is ignored.
     */
    public static boolean isJavaSetter(@Nonnull Method m) {
        return m.getParameterCount() == 1 
                && m.getName().startsWith("set");
    }

    /**
	 * List all public getters and is methods of a class with no parameters.
	 * @return the amount of methods added.
	 */
	public static int listJavaGetters(@Nullable Class<?> cls, @Nonnull Collection<Method> methods) {
	    // Because getMethods includes inherited public methods, Object.getClass() is listed as
	    // well, as a getter with the id "Class".
	    if (cls != null) {
            int size = methods.size();
            for (Method m : cls.getMethods()) {
                if (isJavaGetter(m)) {
                    methods.add(m);
                }
            }
            // The count is the growth of the collection, so a Set that already holds some getters
            // reports fewer than were matched.
            return methods.size() - size;
	    }
	    return 0;
	}

    /**
     * List all declared getters and is methods of a class with no parameters.
     * @return the amount of methods added.
     */
    public static int listJavaDeclaredGetters(@Nullable Class<?> cls, @Nonnull Collection<Method> methods) {
        // Declared methods include private and protected ones but no inherited ones; unlike the
        // public variant, getClass() is not listed.
        if (cls != null) {
            int size = methods.size();
            for (Method m : cls.getDeclaredMethods()) {
                if (isJavaGetter(m)) {
                    methods.add(m);
                }
            }
            return methods.size() - size;
        }
        return 0;
    }

    @Nullable
	@SuppressWarnings("unchecked")
	public static <T extends Annotation> T getAnnotation(@Nonnull Class<T> ac, @Nullable Annotation[] annotations) {
		if (annotations != null) {
    		for (Annotation a : annotations) {
    			if (a.annotationType() == ac) {
    				return (T) a;
    			}
    		}
		}
		return null;
	}

	/**
	 * Maps a field name to its serialized id using the "m" prefix rule below.
	 */
	@Nonnull
    public static String getSerializableId(@Nonnull Field f) {
		return getSerializableFieldId(f.getName());
    }

    @Nonnull
    public static String getSerializableFieldId(@NonEmpty @Nonnull String fieldName) {
        if (StringUtil.isEmpty(fieldName)) {
    		throw new IllegalArgumentException("field name must not be empty"); 
        }
    	// Strips "m" only when it is followed by an uppercase letter. "mName" gives "name", while
    	// "model" and "m" stay unchanged.
    	if (fieldName.startsWith("m") && fieldName.length() > 1 && Character.isUpperCase(fieldName.charAt(1))) {
    		 return Character.toLowerCase(fieldName.charAt(1)) + fieldName.substring(2);
    	}
    	return fieldName;
    }

	/**
	 * True for the nine primitive classes, void included, and false for wrappers such as Integer.
	 */
	public static boolean isPrimitiveType(Class<?> cls) {
		return WRAPPER_TYPE_MAP.containsKey(cls);
	}
	
	public static boolean isPrimitiveWrapperType(Class<?> cls) {
		return WRAPPER_TYPE_MAP_REVERT.containsKey(cls);
	}
	
	@Nullable
	public static Class<?> getPrimitiveWrapperType(Class<?> cls) {
		return WRAPPER_TYPE_MAP.get(cls);
	}
	
	@Nullable
	public static Class<?> getPrimitiveType(Class<?> cls) {
		return WRAPPER_TYPE_MAP_REVERT.get(cls);
	}
	
	/**
	 * This is the key set of an unmodifiable map, so callers cannot add or remove entries through
	 * it.
	 */
	@Nonnull
	public static Set<Class<?>> getPrimitiveTypes() {
		return WRAPPER_TYPE_MAP.keySet();
	}

    /**
     * Same search as getAccessibleDeclaredClass, but with the comparison written so that a null
     * innerClassName gives null instead of failing.
     */
    @Nullable
    public static Class<?> getInnerClass(@Nonnull Class<?> cls, @Nonnull String innerClassName) {
		for (Class<?> c : cls.getDeclaredClasses()) {
			if (innerClassName.equals(c.getSimpleName())) {
				return c;
			}
		}
		return null;
    }
    
    /**
     * Looks up a public field first, then a declared field, each by name and by name with an "m" prefix.
     */
	@Nullable
    public static Field getAccessibleJSONField(@Nonnull Class<?> cls, String name) {
        // A null or empty name gives null before any lookup is made.
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        Field f = getVisibleField(cls, name);
        if (f != null) {
            return f;
        }
        // For "name" the prefixed form is "mName", matching the naming that getSerializableFieldId
        // strips again.
        f = getVisibleField(cls, "m" + StringUtil.firstCharToUpperCase(name));
        if (f != null) {
            return f;
        }
        // The declared lookups check only cls itself, so a non-public field of a superclass is
        // never found here.
        f = getAccessibleFieldIntern(cls, name);
        if (f != null) {
            return f;
        }
        return getAccessibleFieldIntern(cls, "m" + StringUtil.firstCharToUpperCase(name));
    }

    /**
     * Finds the setter whose parameter type matches the return type of the get or is getter of the given name.
     */
    @Nullable
    public static Method getAccessibleJSONSetter(Class<?> cls, String name) {
        // Capitalizes once so that "active" yields getActive or isActive and then setActive, with
        // the getter's return type as the setter's parameter.
        name = StringUtil.firstCharToUpperCase(name);
        Method getter = ReflectionUtil.getAccessibleMethodInternal(cls, "get" + name);
        if (getter == null) {
            getter = ReflectionUtil.getAccessibleMethodInternal(cls, "is" + name);
        }
        if (getter == null) {
            return null;
        }
        return ReflectionUtil.getAccessibleMethodInternal(cls, "set" + name, getter.getReturnType());
    }

    /**
     * Returns the first non-static field of exactly the expected type, made accessible.
     */
    @Nullable
    public static Field getFirstAccessibleJSONField(@Nonnull Class<?> cls, @Nonnull Class<?> expectedType) {
        // Matching uses == on the type, so a subclass of expectedType or its wrapper (Integer for
        // int) does not count.
        for (Field field : getAccessibleJSONFields(cls)) {
            if (field.getType() == expectedType) {
                // Fields from the declared-field pass are not made accessible by
                // getAccessibleJSONFields, so this has to happen here before the caller reads or
                // writes the field.
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * Collects the non-static public fields, then the non-static declared fields up the class hierarchy,
     * each field name only once.
     */
    @SuppressWarnings("nls")
    @Nonnull
    public static List<Field> getAccessibleJSONFields(@Nonnull Class<?> cls) {
        // The name set makes the first occurrence of each name win. Public fields, including
        // inherited ones, come first; after that a subclass field hides a superclass field with
        // the same name.
        ArrayList<Field> result  = new ArrayList<>();
        Set<String> fieldNames = new HashSet<>();
        for (Field f : cls.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || fieldNames.contains(f.getName())) {
                continue;
            }
            result.add(f);
            fieldNames.add(f.getName());
        }
        // Declared fields are gathered from cls up to Object; public fields seen in the first pass
        // reappear here and are skipped by name.
        while (cls != null) {
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || fieldNames.contains(f.getName())) {
                    continue;
                }
                result.add(f);
                fieldNames.add(f.getName());
            }
            cls = cls.getSuperclass();
        }
        return result;
    }

    /**
     * Returns the setter of the first public get or is getter returning exactly the expected type.
     */
    @SuppressWarnings("nls")
    @Nullable
    public static Method getFirstAccessibleJSONSetter(@Nonnull Class<?> cls, @Nonnull Class<?> expectedType) {
        // getMethods returns methods in no particular order, so when several getters return
        // expectedType, which setter is found first is not fixed.
        Method[] methods = cls.getMethods();
        if (ArrayUtil.isEmpty(methods)) {
            return null;
        }
        for (Method method : methods) {
            if (method.getParameterCount() == 0 
                    && method.getReturnType() == expectedType) {
                Method found;
                if (method.getName().startsWith("is")) {
                    // For "isActive" with boolean this looks up setActive(boolean) on cls or its
                    // superclasses; getters without a matching setter are passed over.
                    found = getAccessibleMethodInternal(cls, "set" + method.getName().substring(2), expectedType);
                } else if (method.getName().startsWith("get")) {
                    found = getAccessibleMethodInternal(cls, "set" + method.getName().substring(3), expectedType);
                } else {
                    found = null;
                }
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

	@Nullable
	@SuppressWarnings("nls")
    public static Object getValue(@Nullable Object instance, @Nullable String fieldName) {
	    // A null instance or an empty field name gives null straight away.
	    if (instance == null || StringUtil.isEmpty(fieldName)) {
	        return null;
	    }
	    // try simples field access first
	    Field f = getAccessibleJSONField(instance.getClass(), fieldName);
	    if (f != null) {
	        return getFieldValue(instance, f);
	    }
	    // try public is or get getters
        Method[] methods = instance.getClass().getMethods();
        if (ArrayUtil.isEmpty(methods)) {
            return null;
        }
        for (Method method : methods) {
            if (method.getParameterCount() == 0) {
                Method found;
                // For "enabled" this matches public isEnabled() or getEnabled() with no
                // parameters. An exception thrown by the getter gives null rather than
                // propagating.
                if (method.getName().equals("is" + StringUtil.firstCharToUpperCase(fieldName))) {
                    found = method;
                } else if (method.getName().equals("get" + StringUtil.firstCharToUpperCase(fieldName))) {
                    found = method;
                } else {
                    found = null;
                }
                if (found != null) {
                    try {
                        found.setAccessible(true);
                        return found.invoke(instance);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
	
	/**
	 * A null or empty class name does nothing. A missing class or main method only logs a warning,
	 * and an exception thrown by main is logged with its cause instead of being rethrown.
	 */
	public static void callMain(@Nullable String className, @Nullable String[] args) {
		if (StringUtil.isEmpty(className)) {
			return;
		}
		Class<?> cls = classForNameLenient(className);
		if (cls == null) {
			LOG.warning(className + " not found!");
			return;
		}
		Method m;
		try {
			// getDeclaredMethod does not check that main is public or static; a non-static main
			// would fail at invoke with the null receiver.
			m = cls.getDeclaredMethod("main", String[].class);
		} catch (NoSuchMethodException e) {
			LOG.warning("Missing 'public static void main(String[] args)' on '" + className + "!");
			return;
		}
		try {
			if (args == null) {
				args = ArrayUtil.emptyStringArray();
			}
			// The cast to Object makes invoke pass the array as main's single argument rather than
			// spreading its elements as separate varargs.
			m.invoke(null, (Object) args);
		} catch (IllegalAccessException e) {
			LOG.warning("Cannot access 'public static void main(String[] args)' on '" + className + "!");
		} catch (InvocationTargetException e) {
			LOG.log(Level.WARNING, m.toString(), e.getCause());
		}
	}
	
	/**
	 * Returns the class type arguments of the directly implemented generic interfaces that are assignable to the
	 * given interface. Type arguments that are not plain classes are skipped.
	 */
	@Nonnull
	public static List<Class> getInterfaceGenerics(@Nonnull Class<?> concreteClass, @Nonnull Class<?> interfaceToSearch) {
	    // For a class declaring implements Comparable<Foo>, searching Comparable gives [Foo]. Only
	    // interfaces written on concreteClass itself are inspected, not those declared on its
	    // superclasses.
	    ArrayList<Class> result = new ArrayList<>();
	    Type rt;
	    for (Type t : concreteClass.getGenericInterfaces()) {
	        if (t instanceof ParameterizedType) {
	            ParameterizedType pt = (ParameterizedType) t;
	            rt = pt.getRawType(); 
                // A raw, non-generic interface is never a ParameterizedType, so it contributes
                // nothing even when it is assignable.
                if ((rt instanceof Class) && interfaceToSearch.isAssignableFrom((Class) rt)) {
                    final Type[] ata = pt.getActualTypeArguments();
                    for (Type gt : ata) {
                        if (gt instanceof Class) {
                            result.add((Class) gt);
                        }
                    }
                }
	        }
        }
	    result.trimToSize();
	    return result;
	}
	
	/**
	 * returns -1 if not a real child
	 */
	public static int getInheritanceLevel(@Nonnull Class<?> parent, @Nonnull Class<?> child) {
	    int result = 0;
        while (child != parent) {
            result++;
            child = child.getSuperclass();
            if (child == null) {
                return -1; // not a child
            }
        }
        return result;
	}

    /**
     * Takes the part after the last dot, passing the whole name as the third argument for names
     * without a dot.
     */
    public static String getSimpleName(String className) {
        return StringUtil.rightOfLast(className, ".", className);
    }

    public static void readFieldsAsProperties(@Nullable Object object, @Nonnull Properties properties) {
        // FIXME serialize arrays
        if (object != null) {
            // Only public getters are used, including the inherited getClass(), so a property
            // "Class" is written as well. Getters returning null are left out of the Properties.
            List<Method> getters = new ArrayList<>();
            listJavaGetters(object.getClass(), getters);
            for (Method m : getters) {
                String name = getJavaGetterId(m);
                // Every listed getter is actually invoked, so an exception thrown by any getter
                // aborts the whole call as an unchecked exception.
                final Object value = invoke(m, object);
                if (value != null) {
                    properties.setProperty(name, String.valueOf(value));
                }
            }
        }
    }
    
    /**
     * Combines the accessor of a property. The properties is treated as a pair getValue() - setValue().
     */
    public static class FieldProperty {
        
        /**
         * Public final fields duplicate the getters below; any of Getter, Setter and Field may be
         * null, as built by getPropertyNamesAndMethods.
         */
        public final String Name;
        public final Method Getter, Setter;
        public final Field Field;
        
        public FieldProperty(String name, Method getter, Method setter, Field field) {
            this.Name = name;
            this.Getter = getter;
            this.Setter = setter;
            this.Field = field;
        }

        /**
         * @return the name
         */
        public String getName() {
            return Name;
        }

        /**
         * @return the getter
         */
        public Method getGetter() {
            return Getter;
        }

        /**
         * @return the setter
         */
        public Method getSetter() {
            return Setter;
        }

        /**
         * @return the field
         */
        public Field getField() {
            return Field;
        }
        
        /**
         * The type is taken from the getter first, then the field, then the setter's single
         * parameter. It throws when all three are null, which also makes toString throw.
         */
        @Nonnull
        public Class<?> getPropertyClass() {
            if (this.Getter != null) {
                return this.Getter.getReturnType();
            }
            if (this.Field != null) {
                return this.Field.getType();
            }
            if (this.Setter != null) {
                return this.Setter.getParameterTypes()[0];
            }
            throw new IllegalStateException("no info available");
        }
        
        /**
         * A getter returning null gives null. Through the field path, String.valueOf turns a null
         * value into the text "null", and an access failure gives null.
         */
        @Nullable
        public String getValueAsString(Object object) {
            if (this.Getter != null) {
                Object value = ReflectionUtil.invoke(this.Getter, object);
                return value != null ? String.valueOf(value) : null;
            }
            if (this.Field != null) {
                try {
                    return String.valueOf(this.Field.get(object));
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    return null;
                }
            }
            return null;
        }
        
        /**
         * When both a setter and a field exist, both are written, the setter first; a null object
         * is ignored.
         */
        public void setValue(Object object, Object value) {
            if (object != null) {
                if (this.Setter != null) {
                    ReflectionUtil.invoke(this.Setter, object, value);
                }
                if (this.Field != null) {
                    ReflectionUtil.setField(this.Field, object, value);
                }
            }
        }
        
        @Override
        public String toString() {
            return this.Name+" ("+getPropertyClass()+")";
        }
    }

    /**
     * @return a property for each getter, the fields found will be set accessible
     */
    @Nonnull
    public static List<FieldProperty> getPropertyNamesAndMethods(@Nonnull Class<?> cls) {
        // For a getter getName this pairs setName with the getter's return type and the field
        // found by getFieldSmart ("Name", "mName", "name"). Either may be null when absent.
        List<FieldProperty> result = new ArrayList<>();
        List<Method> getters = new ArrayList<>();
        listJavaGetters(cls, getters);
        for (Method m : getters) {
            String name = getJavaGetterId(m);
            result.add(new FieldProperty(
                    name, 
                    m, 
                    ReflectionUtil.getAccessibleMethodSilent(cls, "set"+name, m.getReturnType()),
                    getFieldSmart(cls, name)
                    ));
        }
        return result;
    }

    /**
     * CSV headers
     */
    @Nonnull
    public static String toCSVHeaders(@Nonnull Collection<FieldProperty> methods) {
        // Names containing a comma go through escapeQuotes; a separating comma is written before
        // every entry except the first.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (FieldProperty p : methods) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            if (p.Name.indexOf(',') != -1) {
                sb.append(StringUtil.escapeQuotes(p.Name));
            } else {
                sb.append(p.Name);
            }
        }
        return sb.toString();
    }

    /**
     * CSV values for the given bean object. Line breaks are escaped as \n and \r.
     */
    @Nonnull
    public static String toCSV(@Nonnull Collection<FieldProperty> methods, @Nullable Object object) {
        // Every property still gets its separator when object is null or a value is null, so the
        // column count always matches the headers from toCSVHeaders.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (FieldProperty p : methods) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            if (object != null) {
                String vs = p.getValueAsString(object);
                if (vs != null) {
                    // Line breaks become the two characters backslash-n or backslash-r, so each
                    // object stays on a single CSV line, e.g. "a\nb" is written as a\nb.
                    vs = StringUtil.replace(vs, "\n", "\\n");
                    vs = StringUtil.replace(vs, "\r", "\\r");
                    // Values containing a comma have their quotes escaped and are wrapped in
                    // double quotes, so "a,b" becomes one quoted field.
                    if (vs.indexOf(',') != -1) {
                        sb.append('"').append(StringUtil.escapeQuotes(vs)).append('"');
                    } else {
                        sb.append(vs);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Asks the system class loader through its protected findLoadedClass, which does not load the
     * class, so the answer reflects only classes that loader has already loaded.
     */
    public static boolean isClassLoaded(String fullClassName) {
        return invoke(FIND_LOADED_CLASS_METHOD.get(), ClassLoader.getSystemClassLoader(), 
                fullClassName)!= null;
    } 
    
    /**
     * Return a list of all classes in an objects class hierarchy starting with
     * this class, super class and super super class and so on to Object.
     */
    @Nonnull
    public static List<Class> getSuperClasses(Object o) {
        // The list starts with the object's runtime class; a null object fails at getClass().
        return getSuperClassesForClass(o.getClass());
    }
    
    /**
     * Return a list of the given class and all its super classes starting with
     * the class itself, super class, super super class and so on to Object.
     */
    @Nonnull
    public static List<Class> getSuperClassesForClass(Class o) {
        List<Class> result = New.arrayList();
        result.add(o);
        Class<?> superclass = o.getSuperclass();
        result.add(superclass);
        // Appends each further superclass until getSuperclass returns null; for String the result
        // is [String, Object].
        while (superclass != null) {
            Class<?> c = superclass;
            superclass = c.getSuperclass();
            if (superclass == null) {
                break;
            }
            result.add(superclass);
        }
        return result ;
    }

    /**
     * Decodes the one-letter JVM descriptors of the primitives and void, e.g. 'J' gives long and
     * 'Z' boolean; object and array descriptors ('L', '[') give null.
     */
    @Nullable
    public static Class<?> getClassByJavaSignatureChar(char descriptor) {
        switch (descriptor) {
        case 'I':
            return int.class;    
        case 'D':
            return double.class;    
        case 'F':
            return float.class;    
        case 'Z':
            return boolean.class;    
        case 'J':
            return long.class;    
        case 'S':
            return short.class;    
        case 'B':
            return byte.class;    
        case 'C':
            return char.class;    
        case 'V':
            return void.class;    
        default:
            return null;
        }
    }

    /**
     * Returns false and logs a warning if a non-static declared field is null
     */
    public static boolean checkDeclaredMembersNotNull(@Nullable Object o) {
        if (o == null)  {
            return false;
        }
        Class<?> c = o.getClass();
        // Only fields declared by the runtime class are checked, not inherited ones, and the check
        // stops at the first null field.
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                try {
                    if (f.get(o) == null) {
                        LogUtil.warning(c.getName()+'#'+f.getName()+" is null");
                        return false;
                    }
                } catch (IllegalAccessException e) {
                    LogUtil.strange(e, c.getName()+'#'+f.getName());
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Returns false and logs a warning if a public non-static declared getter returns null
     */
    public static boolean checkDeclaredGettersNotNull(@Nullable Object o) {
        if (o == null)  {
            return false;
        }
        Class<?> c = o.getClass();
        // Every public, non-static, no-argument, non-void declared method is invoked, whatever its
        // name, so any side effects it has take place here.
        for (Method m : c.getDeclaredMethods()) {
            final int mod = m.getModifiers();
            if (m.getReturnType() != void.class 
                    && m.getParameterCount() == 0
                    && !Modifier.isStatic(mod)
                    && Modifier.isPublic(mod)) {
                try {
                    if (m.invoke(o) == null) {
                        LogUtil.warning(c.getName()+'#'+m.getName()+" returned null");
                        return false;
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    LogUtil.strange(e, c.getName()+'#'+m.getName());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks from cls to Object and makes each instance field accessible. Same-named fields from
     * different levels all appear, subclass fields first.
     */
    @Nonnull
    public static List<Field> getAllNonStaticAccessibleFields(@Nonnull Class<?> cls) {
        ArrayList<Field> result = new ArrayList<>();
        Set<String> fieldNames = new HashSet<>();
        while (cls != null) {
            for (Field f : cls.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    result.add(f);   
                }
            }
            cls = cls.getSuperclass();
        }
        return result;
    }
    
    /**
     * Static fields are included unless the filter rejects them. At each level the fields of the
     * interfaces that level implements directly are added after its own, and a null filter accepts
     * everything.
     */
    @Nonnull
    public static List<Field> getAllFields(@Nonnull Class<?> cls, @Nullable Acceptable<Field> acceptable) {
        ArrayList<Field> result = new ArrayList<>();
        Set<String> fieldNames = new HashSet<>();
        while (cls != null) {
            collectFields(cls, result, acceptable);
            for (Class<?> ic : cls.getInterfaces()) {
                collectFields(ic, result, acceptable);
            }
            cls = cls.getSuperclass();
        }
        return result;
    }

    /**
     * Adds the declared fields of one class or interface that pass the filter, in
     * getDeclaredFields order, without making them accessible.
     */
    private static void collectFields(@Nonnull Class<?> cls, @Nonnull Collection<Field> result, @Nullable Acceptable<Field> acceptable) {
        for (Field f : cls.getDeclaredFields()) {
            if (acceptable == null || acceptable.accept(f)) {
                result.add(f);
            }
        }
    }
}
