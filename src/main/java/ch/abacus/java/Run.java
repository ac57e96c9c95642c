/*
 * Calls a static method named on the command line and prints what it returns. main registers the
 * arguments and, unless the first names an Action, splits it at the last dot into a class (or
 * alias) and a method name. It then picks a same-named declared method that can take the remaining
 * arguments, converts each string to its parameter type and prints the result to the stream held
 * in OUT. mainArgString sends that output into a string instead.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.StringPrintStream;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility to run a java class or object.
 */
@Reviewed("dp")
public class Run {

    /**
     * Output target shared by every run; setOut with null restores System.out rather than storing
     * null.
     */
    private static final AtomicReference<PrintStream> OUT = new AtomicReference<>(System.out);

    public static void setOut(@Nullable PrintStream out) {
        if (out != null) {
            OUT.set(out);
        } else {
            OUT.set(System.out);
        }
    }

    enum Action {
        New
    }

    /**
     * Converters for parameter types that declare no static valueOf(String), here Class resolved
     * by name.
     */
    private static final Map<Class, Function<String, Object>> valueOfs = Map.of(
        Class.class, ReflectionUtil::classForName
    );

    private static final Map<String, Class> classAliases = Map.of(
        "System", System.class
    );

    /**
     * Case-sensitive match against the Action constants; null, empty or unknown text gives null,
     * which main treats as a Class.method path.
     */
    @Nullable
    public static Action getAction(@Nullable String action) {
        if (StringUtil.isEmpty(action)) {
            return null;
        }
        try {
            return Enum.valueOf(Action.class, action);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Keeps start arguments not starting with "-" and drops the first offset of them: "Math.max -v
     * 3 5" with offset 1 returns ["3", "5"]. An offset at or past the size gives an empty list.
     */
    private static List<String> getArguments(int offset) {
        List<String> result = SystemUtil.getStartArguments().stream()
            .filter(s -> !s.startsWith("-"))
            .collect(Collectors.toList());
        if (offset >= result.size()) {
            return CollectionUtil.emptyList();
        }
        if (offset > 0) {
            result.subList(0, offset).clear();
        }
        return result;
    }


    /**
     * Strings pass through as they are, even null; other types use their static valueOf(String),
     * primitives via their wrappers, so int and "12" give Integer.valueOf("12"). Without valueOf,
     * valueOfs is tried, else IllegalArgumentException; exceptions from valueOf are rethrown
     * unchecked.
     */
    private static Object convert(@Nonnull Class type, String value) {
        if (type == String.class) {
            return value;
        }
        if (value == null) {
            return null;
        }
        if (ReflectionUtil.isPrimitiveType(type)) {
            type = ReflectionUtil.getPrimitiveWrapperType(type);
        }
        Method m;
        try {
            m = type.getDeclaredMethod("valueOf", String.class);
        } catch (NoSuchMethodException e) {
            Function<String, Object> f = valueOfs.get(type);
            if (f != null) {
                return f.apply(value);
            }
            throw new IllegalArgumentException();
        }
        try {
            return m.invoke(null, value);
        } catch (IllegalAccessException e) {
            throw ExceptionUtil.toUnchecked(e);
        } catch (InvocationTargetException e) {
            throw ExceptionUtil.toUnchecked(e.getTargetException());
        }
    }

    /**
     * Parameters past the last argument get "", so a String parameter receives an empty string
     * while Integer.valueOf("") throws and main moves on to the next method.
     */
    private static Object[] getConvertedArguments(Class[] types, List<String> arguments) {
        Object[] result = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            result[i] = convert(types[i], CollectionUtil.get(arguments, i, ""));
        }
        return result;
    }

    public static void mainArg(String... args) {
        main(args);
    }

    /**
     * Output is captured in a UTF-8 string stream, System.out is restored in finally even when
     * main throws, and the line separator that println appended is cut off.
     */
    public static String mainArgString(String... args) {
        StringPrintStream sps = StringPrintStream.createUTF8();
        setOut(sps);
        try {
            main(args);
        } finally {
            setOut(null);
        }
        String result = sps.toString();
        return StringUtil.substring(result, 0, result.length() - StringUtil.SYSTEM_LINE_SEPARATOR.length());
    }

    /**
     * Clearing before registering keeps a previous run's arguments out of this one.
     */
    public static void main(String[] args) {
        SystemUtil.clearStartArguments();
        SystemUtil.registerStartArguments(args);
        String actionString = SystemUtil.getStartArgument(0);

        Action action = getAction(actionString);
        if (action == null) {
            String className = StringUtil.leftOfLast(actionString, ".");
            String methodName = StringUtil.rightOfLast(actionString, ".");
            Class cls = classAliases.get(className);
            if (cls == null) {
                cls = ReflectionUtil.classForName(className);
            }
            List<String> arguments = getArguments(1);
            Method[] methods = cls.getDeclaredMethods();
            // The method with that name and the fewest parameters that still takes all arguments is
            // used, so "Integer.parseInt 12" picks parseInt(String); a method whose parameter types
            // can't take the arguments is passed over for the next one.
            Arrays.sort(methods, Comparator.comparingInt(Method::getParameterCount));
            RuntimeException failure = null;
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    if (method.getParameterCount() >= arguments.size()) {
                        // Lets non-public methods be called.
                        method.setAccessible(true);
                        Object[] converted;
                        try {
                            converted = getConvertedArguments(method.getParameterTypes(), arguments);
                        } catch (RuntimeException e) {
                            failure = failure != null ? failure : e;
                            continue;
                        }
                        try {
                            // A null receiver calls it as a static method; a void method prints
                            // null.
                            Object result = method.invoke(null, converted);
                            OUT.get().println(result);
                            OUT.get().flush();
                        } catch (IllegalAccessException e) {
                            throw ExceptionUtil.toUnchecked(e);
                        } catch (InvocationTargetException e) {
                            throw ExceptionUtil.toUnchecked(e.getTargetException());
                        }
                        return;
                    }
                }
            }
            // When no method could take the arguments, the first conversion failure ends the run.
            if (failure != null) {
                throw failure;
            }
            return;
        }
    }

}
