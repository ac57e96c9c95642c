package ch.abacus.java;

import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.TestOnly;
import ch.abacus.java.build.BuildInfo;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.DeflaterByteArrayOutputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * util for dealing with exceptions
 */
public final class ExceptionUtil {

    private static final Logger LOG = Logger.getLogger(ExceptionUtil.class.getSimpleName());

    /**
     * to be thrown to break the current method control flow,E.g. catch will provide info about break
     *
     * @throws ControlFlowBreakException exception, mainly for breaking up control flows
     */
    public static void breakControlFlow() throws ControlFlowBreakException {
        ControlFlowBreakException.throwIt();
    }

    /**
     * convenience for wrapping exceptions for invocations. does nothing
     * if given exception is already an unchecked exception
     *
     * @param t exception to transform
     * @return transformed exception, information is lost if it is an instance of
     * {@link ThreadUtil.InterruptedRuntimeException} (original exception is kept as cause)
     */
    public static RuntimeException toUnchecked(Throwable t) {
        // Wrappers from reflection and futures are unwrapped recursively so the result reflects
        // the real failure; a wrapper without a cause ends as an UncheckedException around null.
        if (t instanceof InvocationTargetException) {
            return toUnchecked(t.getCause());
        } else if (t instanceof ExecutionException) {
            return toUnchecked(t.getCause());
        } else if (t instanceof InterruptedException) {
            return new ThreadUtil.InterruptedRuntimeException(t);
        } else if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        } else if (t instanceof Error) {
            // Errors are thrown here rather than returned, so throw toUnchecked(e) lets an Error
            // escape unchanged.
            throw (Error) t;
        } else {
            return new UncheckedException(t);
        }
    }

    /**
     * convenience for wrapping exceptions for invocations, the given message is used as message of the
     * {@link UncheckedException}
     *
     * @param t   exception to transform
     * @param msg message to add in {@link UncheckedException}
     * @return transformed exception, original exception is kept as cause
     */
    public static UncheckedException toUnchecked(Throwable t, @Nonnull String msg) {
        // Only InvocationTargetException is unwrapped here; ExecutionException,
        // InterruptedException and Errors are all wrapped together with msg.
        if (t instanceof InvocationTargetException) {
            return toUnchecked(t.getCause(), msg);
        } else {
            return new UncheckedException(msg, t);
        }
    }

    /**
     * convert ioexception to unchecked, path is in message
     *
     * @param ie   exception to convert
     * @param file file to be used in exception message
     * @return unchecked
     */
    public static UncheckedException toUnchecked(IOException ie, @Nonnull File file) {
        return new UncheckedException(file.toString(), ie);
    }

    /**
     * convert ioexception to unchecked, path is in message
     *
     * @param ie   exception to convert
     * @param path directory or file path to be used in exception message
     * @return unchecked
     */
    public static UncheckedException toUnchecked(IOException ie, @Nonnull Path path) {
        return new UncheckedException(path.toString(), ie);
    }

    /**
     * convert ioexception to unchecked, uri is in message
     *
     * @param ie  exception to convert
     * @param uri uri to be used in exception message
     * @return unchecked
     */
    public static RuntimeException toUnchecked(IOException ie, String uri) {
        return new UncheckedException(uri, ie);
    }

    /**
     * @return stack trace from the caller
     */
    public static StackTraceElement[] getStackTrace() {
        return new Throwable().getStackTrace();
    }

    /**
     * @param methodStackPos counted from caller of this method
     * @return stack trace element of specified method (< 0 means before calling this method)
     */
    public static StackTraceElement getStackTraceElement(int methodStackPos) {
        // Shifts past stack[0] (getStackTrace) and stack[1] (this method), so 0 is the caller and
        // -1 this method; positions outside the trace throw ArrayIndexOutOfBoundsException.
        methodStackPos += METHOD_STACK_POSITION_OFFSET;
        StackTraceElement[] stack = getStackTrace();
        return stack[methodStackPos];
    }

    /**
     * Gets the first {@link StackTraceElement} that is not from the same class that called this method.
     *
     * @return a stack trace element which is not from the calling object.
     */
    @Nonnull
    public static StackTraceElement getFirstStackTraceElementOutsideThis() {
        // stack[0] is getStackTrace, stack[1] this method and stack[2] the caller whose class is
        // to be skipped.
        StackTraceElement[] stack = getStackTrace();
        // The virtual machine may omit frames, so the trace can be empty.
        if (stack.length < 1) {
            return new StackTraceElement("n/a", "n/a", "", -1);
        }
        if (stack.length > 2) {
            String className = stack[2].getClassName();
            for (int i = 3; i < stack.length; i++) {
                if (!stack[i].getClassName().equals(className)) {
                    return stack[i];
                }
            }
        }
        // Reached when every frame above the caller belongs to the caller's class, or the trace is
        // too short; the outermost frame is returned then.
        return stack[stack.length - 1];
    }

    /**
     * @return calling position of this method
     */
    public static StackTraceElement getStackTraceElement() {
        // Index 0 is getStackTrace and 1 this method; a trace with fewer than three frames throws
        // ArrayIndexOutOfBoundsException.
        return getStackTrace()[2];
    }

    /**
     * set detailed message in the exception. example need for refined error reports
     *
     * @param t       throwable to modify
     * @param message message to be replaced in exception
     * @param <T>     exception type
     * @return exception passed in (to have immediate throwing code): <P>
     * <code>throw setExceptionMessage(iobe, path.toString());</code>
     */
    public static <T extends Throwable> T setExceptionMessage(final T t, final String message) {
        try {
            // Writes the private detailMessage field through reflection, so a subclass that
            // overrides getMessage may not show the new text.
            mDetailMessageField.get().set(t, message);
            return t;
        } catch (IllegalAccessException e) {
            throw toUnchecked(e);
        }
    }

    /**
     * @param throwable throwable to work on
     * @return nice formatted stack trace with causes, each showing only the elements that differ from its cause
     */
    @Nonnull
    public static String getDetailDescription(final @Nullable Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        stackTrace(throwable, sb);
        return sb.toString();
    }

    /**
     * @param throwable throwable to work on
     * @return formatted stack trace with all detailed information, as printed by
     * {@link Throwable#printStackTrace(PrintWriter)}
     */
    @Nonnull
    public static String getFullDetailDescription(final @Nullable Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        fullStackTrace(throwable, sb);
        return sb.toString();
    }

    /**
     * get cause message from given throwable. If message is empty, return the simple name of
     * its class.
     *
     * @param throwable thrown throwable
     * @return cause message to show
     * @see #getDetailDescription(Throwable)
     */
    public static String getMessage(final Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String result = throwable.getMessage();
        // Anonymous classes have an empty simple name, so the result can still be empty.
        if (StringUtil.isEmpty(result)) {
            result = throwable.getClass().getSimpleName();
        }
        return result;
    }

    /**
     * produces a stack trace starting from the code you call this method, all elements are printed
     *
     * @return stack trace
     */
    public static String stackTraceFromHere() {
        final StringBuilder sb = new StringBuilder();
        stackTrace(Thread.currentThread().getStackTrace(), sb);
        return sb.toString();
    }

    /**
     * produces a stack trace starting from the code you call this method, skipping the first lines
     *
     * @param linesToSkip skip number for removing first lines from trace
     * @return stack trace
     */
    public static String stackTraceFromHere(final int linesToSkip) {
        final StringBuilder sb = new StringBuilder();
        // Thread.getStackTrace normally lists itself as the first element, so indexes here do not
        // line up with those of the Throwable based methods.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The trace is kept whole when linesToSkip is not positive or not below the trace length.
        if (linesToSkip > 0 && linesToSkip < stack.length) {
            stack = Arrays.copyOfRange(stack, linesToSkip, stack.length);
        }
        stackTrace(stack, sb);
        return sb.toString();
    }

    /**
     * produces a stack trace starting from the code you call this method
     *
     * @param linesToSkip     skip number for removing first lines from trace (default is <0, from beginning)
     * @param numberOfElement expected number of elements to print, 1 is the current method (default is <= 0, to the end)
     * @return stack trace
     */
    public static String stackTraceFromHere(final int linesToSkip, final int numberOfElement) {
        final StringBuilder sb = new StringBuilder();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (linesToSkip > 0 && linesToSkip < stack.length) {
            // The count is only applied together with a positive skip; with linesToSkip <= 0 the
            // full trace is printed whatever numberOfElement says. Example: 10 frames, skip 3,
            // count 20 copies the range 3..10.
            stack = Arrays.copyOfRange(stack, linesToSkip, numberOfElement > 0 ? linesToSkip + Math.min(numberOfElement, stack.length - linesToSkip) : stack.length);
        }
        stackTrace(stack, sb);
        return sb.toString();
    }

    /**
     * produces a stack trace from parameter
     *
     * @param throwable       thrown exception
     * @param linesToSkip     skip number for removing first lines from trace
     * @param numberOfElement maximum number of elements to print (<= 0, to the end)
     * @return stack trace
     */
    public static String stackTrace(@Nullable final Throwable throwable, final int linesToSkip, final int numberOfElement) {
        if (throwable == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        StackTraceElement[] stack = throwable.getStackTrace();
        // Unlike stackTraceFromHere, a skip of 0 is accepted here, so numberOfElement alone can
        // trim the trace.
        if (linesToSkip >= 0 && linesToSkip < stack.length) {
            stack = Arrays.copyOfRange(stack, linesToSkip, numberOfElement > 0 ? linesToSkip + Math.min(numberOfElement, stack.length - linesToSkip) : stack.length);
        }
        stackTrace(stack, sb);
        return sb.toString();
    }

    /**
     * @param throwable throwable to work on
     * @return formatted stack trace
     */
    @Nonnull
    public static String stackTrace(@Nullable final Throwable throwable) {
        final StringBuilder sb = new StringBuilder();
        stackTrace(throwable, sb);
        return sb.toString();
    }

    /**
     * @param throwable throwable to work on
     * @return formatted stack trace
     */
    @Nonnull
    public static String fullStackTrace(@Nullable final Throwable throwable) {
        final StringBuilder sb = new StringBuilder();
        fullStackTrace(throwable, sb);
        return sb.toString();
    }

    public static String stackTrace(@Nullable final StackTraceElement[] trace) {
        return stackTrace(trace, (StackInfoProvider) null);
    }

    public static String stackTrace(@Nullable final StackTraceElement[] trace, @Nullable StackInfoProvider sip) {
        final StringBuilder sb = new StringBuilder();
        if (trace != null) {
            stackTrace(trace, sb, sip);
        }
        return sb.toString();
    }

    @Contract("null -> null; !null -> !null")
    public static Throwable getRootCause(@Nullable Throwable throwable) {
        if (throwable != null) {
            // Each step re-reads the cause of the element just reached, so the walk ends at the
            // deepest cause, following getNestedThrowable as well.
            for (Throwable cause = getCause(throwable); cause != null; cause = getCause(throwable)) {
                throwable = cause;
            }
        }
        return throwable;
    }

    /**
     * @return cause of exception, meaning {@link Throwable#getCause()} or maybe nested
     */
    @Nullable
    public static Throwable getCause(@Nonnull Throwable throwable) {
        Throwable result = throwable.getCause();
        if (result == null) {
            // fall back to a getNestedThrowable method, if the exception class offers one
            try {
                // getMethod only finds public methods, inherited ones included; exceptions without
                // such a method keep a null cause.
                Method m = throwable.getClass().getMethod("getNestedThrowable");
                try {
                    Object o = m.invoke(throwable);
                    if (o instanceof Throwable) {
                        result = (Throwable) o;
                    }
                } catch (IllegalAccessException ignored) {
                } catch (InvocationTargetException e) {
                    // A failure inside getNestedThrowable itself is propagated, unwrapped from the
                    // InvocationTargetException by toUnchecked.
                    throw toUnchecked(e);
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        return result;
    }

    /**
     * @param trace given trace
     * @param cause cause to diff
     * @return the elements of trace not shared with the end of the cause's trace, or trace itself if nothing is shared
     */
    public static StackTraceElement[] getTraceDiff(final StackTraceElement[] trace, final Throwable cause) {
        if (cause == null) {
            return trace;
        } else {
            final StackTraceElement[] causeList = cause.getStackTrace();
            if (causeList == null || causeList.length == 0) {
                return trace;
            }
            final ArrayList<StackTraceElement> result = new ArrayList<>();
            StackTraceElement t;
            StackTraceElement c;
            for (int i = 0; i < trace.length; i++) {
                // Walks both traces from the outermost frame inward, pairing elements at the same
                // distance from the end. Example: trace [a,b,x,y] and cause [c,x,y] give [a,b]; y
                // and x are shared and dropped.
                t = trace[trace.length - i - 1];
                final int ic = causeList.length - i - 1;
                if (ic >= 0) {
                    c = causeList[ic];
                    if (!t.equals(c)) {
                        if (i == 0) {
                            // When even the outermost frames differ, nothing is shared and the
                            // very same array instance is returned; stackTrace(Throwable,
                            // StringBuilder) relies on that identity to print no "from cause"
                            // line.
                            return trace;
                        } else {
                            result.add(0, t);
                        }
                    }
                } else {
                    result.add(0, t);
                }
            }
            // If every frame matches, this is an empty array that is still a different instance
            // from trace.
            return result.toArray(new StackTraceElement[0]);
        }
    }

    public static void stackTrace(@Nullable final Throwable cause, @Nonnull final StringBuilder sb) {
        if (cause != null) {
            // Only the first throwable written into an empty builder goes without the "Caused by:
            // " prefix; a builder passed in with content gets the prefix on its first line too.
            if (!sb.isEmpty()) {
                sb.append("Caused by: ");
            }
            sb.append(cause);
            // Checked after the throwable line is appended, so the text may pass 16384 characters
            // by one line plus "..."; once over, the remaining causes are not printed.
            if (sb.length() > 16384) {
                sb.append("...");
                return;
            }
            sb.append("\n");
            final Throwable ourCause = getCause(cause);
            final StackTraceElement[] trace = cause.getStackTrace();
            final StackTraceElement[] traceDiff = getTraceDiff(trace, ourCause);
            stackTrace(traceDiff, sb);
            // Identity comparison is intended here: getTraceDiff returns trace itself only when no
            // frame is shared with the cause.
            if (trace != traceDiff) {
                final int diff = trace.length - traceDiff.length;
                // With a single shared frame, that frame is printed itself instead of a "first 1
                // from cause" summary.
                if (diff > 1) {
                    sb.append("\t... first ").append(diff).append(" from cause\n");
                } else if (trace.length > 0) {
                    sb.append("\tat ").append(trace[trace.length - 1]).append("\n");
                }
            }
            if (ourCause != null) {
                stackTrace(ourCause, sb);
            }
        }
    }

    public static void fullStackTrace(@Nullable final Throwable cause, @Nonnull final Appendable app) {
        if (cause != null) {
            cause.printStackTrace(new PrintWriter(new AppendableWriter(app)));
        }
    }

    public static StringBuilder stackTrace(@Nonnull final StackTraceElement[] trace, final StringBuilder sb) {
        return stackTrace(trace, sb, null);
    }

    public static StringBuilder stackTrace(@Nonnull final StackTraceElement[] trace, final StringBuilder sb, @Nullable StackInfoProvider sip) {
        StackTraceElement ste;
        int recursionCount = 0;
        StackTraceElement lastElement = null;
        for (int i = 0; i < trace.length; i++) {
            ste = trace[i];
            // Consecutive equal frames are collapsed: [a,a,a,b] prints "at a", "... 2 recursions",
            // "at b". The index given to sip is the position in trace, so it stays aligned even
            // when frames are folded.
            if (ste.equals(lastElement)) {
                recursionCount++;
            } else {
                if (recursionCount > 0) {
                    sb.append("\t... ").append(recursionCount).append(" recursions\n");
                    recursionCount = 0;
                }
                sb.append("\tat ").append(ste);
                if (sip != null) {
                    String stackInfo = sip.getInfo(i);
                    if (!StringUtil.isEmpty(stackInfo)) {
                        sb.append(" -> ").append(stackInfo);
                    }
                }
                sb.append("\n");
            }
            lastElement = ste;
        }
        // Flushes a run of repeats that reaches the end of the trace.
        if (recursionCount > 0) {
            sb.append("\t... ").append(recursionCount).append(" recursions\n");
        }
        return sb;
    }

    /**
     * assert not null
     *
     * @param o object to check
     * @throws NullPointerException if object is null
     */
    public static void assertNotNull(Object o) throws NullPointerException {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    /**
     * this is a costly method call to investigate current source location, but used i.e. for unsolved error or traces when debugging
     *
     * @return current source stack position
     */
    public static String getCurrentSourceLocation() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack != null && stack.length > 1) {
            return stack[1].toString();
        } else {
            return "Unknown";
        }
    }

    /**
     * this is a costly method call to investigate caller source location, but used i.e. for unsolved error or traces when debugging, same as <code>getCallerSourceLocation(3)</code>
     *
     * @return caller source stack position
     * @see #getCallerSourceLocation(int)
     */
    public static String getCallerSourceLocation() {
        // Seen from getCallerSourceLocation(int), 0 is itself, 1 this method, 2 its caller and 3
        // the caller's caller, which is what gets returned.
        return getCallerSourceLocation(3);
    }

    /**
     * station 0 is here, 1 is caller, 2 one up, 3 up..
     *
     * @param linesToSkip lines to skip
     * @return caller source stack pos string
     */
    public static String getCallerSourceLocation(int linesToSkip) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack != null && stack.length > linesToSkip) {
            return stack[linesToSkip].toString();
        } else {
            return "Unknown";
        }
    }

    /**
     * station 0 is here, 1 is caller, 2 one up, 3 up..
     *
     * @param linesToSkip lines to skip
     * @param count       count 1 = single line
     * @return caller source stack pos string
     */
    public static String getCallerSourceLocation(int linesToSkip, int count) {
        // Thread.getStackTrace normally lists itself first, so linesToSkip counts one frame more
        // than in getCallerSourceLocation(int).
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        return getStackSourceLocationElements(linesToSkip, count, stack);
    }

    /**
     * StackTraceElement string array with return supported, count == 1 <=> no return at end
     *
     * @param linesToSkip lines to skip
     * @param count       count 1 = single line
     * @param stack       stack to format
     * @return string
     */
    public static String getStackSourceLocationElements(int linesToSkip, int count, StackTraceElement[] stack) {
        if (stack != null && stack.length > linesToSkip) {
            StringBuilder sb = new StringBuilder();
            while (linesToSkip < stack.length) {
                if (!sb.isEmpty()) {
                    sb.append("\n");
                }
                sb.append(stack[linesToSkip++]);
                // Counting down only stops at exactly zero, so a count of 0 or less prints every
                // frame from linesToSkip on; a negative linesToSkip throws
                // ArrayIndexOutOfBoundsException.
                if (--count == 0) {
                    break;
                }
            }
            return sb.toString();
        } else {
            return "Unknown";
        }
    }

    /**
     * this is a costly method call to investigate source class name, but used i.e. for unsolved
     * error or traces when debugging
     *
     * @return source class name
     */
    @Nullable
    public static Class<?> getCurrentSourceClass() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack != null && stack.length > 1) {
            try {
                // Class.forName resolves through this class's loader, so a caller's class visible
                // only to another loader yields null.
                return Class.forName(stack[1].getClassName());
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * this is a costly method call to investigate source method name, but used i.e. for unsolved
     * error or traces when debugging
     *
     * @return current source method
     */
    @Nullable
    public static String getCurrentSourceMethodName() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack != null && stack.length > 1) {
            return stack[1].getMethodName();
        }
        return null;
    }

    /**
     * this is a costly method call to investigate caller source class name
     *
     * @return caller source class name
     */
    @Nullable
    public static Class<?> getCallerSourceClass() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack != null && stack.length > 2) {
            try {
                return Class.forName(stack[2].getClassName());
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * this is a costly method call to investigate caller source class name
     *
     * @return caller source class name
     */
    @Nullable
    public static String getCallerSourceClassName() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack != null && stack.length > 2) {
            return stack[2].getClassName();
        }
        return null;
    }

    /**
     * this is a costly method call to investigate caller source method, but used i.e. for unsolved error or traces when debugging
     *
     * @return caller source method
     */
    @Nullable
    public static String getCallerSourceMethodName() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack != null && stack.length > 2) {
            return stack[2].getMethodName();
        }
        return null;
    }

    /**
     * fill caller to log record
     *
     * @param lr record to fill
     */
    public static void fillCallerSource(LogRecord lr) {
        // stack[0] is this method and stack[1] its direct caller, so the record gets the frame one
        // further up, the caller of whoever called fillCallerSource.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack != null && stack.length > 2) {
            StackTraceElement ste = stack[2];
            lr.setSourceClassName(ste.getClassName());
            lr.setSourceMethodName(ste.getMethodName());
        }
    }

    /**
     * add injection: String: exception message<br>
     * Injected exceptions are only thrown after {@link #initExceptionInjection()} was called
     *
     * @param className  full class name
     * @param methodName method name
     * @param message    exception message
     */
    public static void injectError(final String className, final String methodName, final String message) {
        // putIfAbsent followed by get makes concurrent injectors for the same class or method
        // share one map and one queue instead of replacing each other's.
        ConcurrentHashMap<String, ConcurrentLinkedQueue<String>> methods = mInjections.get(className);
        if (methods == null) {
            mInjections.putIfAbsent(className, new ConcurrentHashMap<>());
            methods = mInjections.get(className);
        }
        ConcurrentLinkedQueue<String> exceptions = methods.get(methodName);
        if (exceptions == null) {
            methods.putIfAbsent(methodName, new ConcurrentLinkedQueue<>());
            exceptions = methods.get(methodName);
        }
        // Messages queue in order and each fires once at the next matching test point; they may be
        // added before initExceptionInjection and wait there.
        exceptions.add(message);
    }

    @TestOnly
    public static void throwRuntimeException(String message) {
        throw new RuntimeException(message);
    }

    @SuppressFBWarnings("NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE")
    public static void checkNPE(@Nullable Object o) throws NullPointerException {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    @Nonnull
    @SuppressFBWarnings("NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE")
    public static <T> T nonNull(@Nullable T t) {
        if (t == null) {
            throw new NullPointerException();
        }
        return t;
    }

    /**
     * @param t        exception to check
     * @param messagePart part of the message to check at the beginning
     * @return true message is not empty and starts with messagePart, false otherwise. Don't call
     * t.getMessage()+"" !
     */
    public static boolean messageStartsWith(final @Nullable Throwable t, final @Nonnull String messagePart) {
        if (t == null) {
            return false;
        }
        final String msg = t.getMessage();
        return !StringUtil.isEmpty(msg) && msg.startsWith(messagePart);
    }

    /**
     * runs the given code, checked exceptions are converted to unchecked ones
     *
     * @param t unchecked execution
     */
    public static void unchecked(Throwing t) {
        try {
            t.run();
        } catch (Exception e) {
            throw toUnchecked(e);
        }
    }

    /**
     * gets the value from the supplier, checked exceptions are converted to unchecked ones
     *
     * @param t   supplier
     * @param <T> type
     * @return supplied value
     */
    public static <T> T unchecked(ThrowingSupplier<T> t) {
        try {
            return t.get();
        } catch (Exception e) {
            throw toUnchecked(e);
        }
    }

    public static void ignoreChecked(Throwing t) {
        try {
            // Swallows every Exception, unchecked ones included; Errors still propagate.
            t.run();
        } catch (Exception ignored) {
        }
    }

    /**
     * A convenience method for reading something from a supplier without reacting to an exception
     *
     * @param supplier the potentially failing supplier
     * @param <T>      return type
     * @return null if exception thrown, otherwise the object
     */
    public static <T> T nullOnException(@Nonnull Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            // A null result cannot be told apart from a failure.
            return null;
        }
    }

    /**
     * Makes XML error with additional info
     *
     * @param programId    program id
     * @param user         user
     * @param mandant      mandant
     * @param title        title of the error
     * @param message      thrown message
     * @param reason       reason if available (and cause)
     * @param detail       detailed message if available
     * @param location     dialog location
     * @param showingDate  showing date of error
     * @param licenceInfo  licence info
     * @param instance     instance currently used
     * @param atkVersion   current atk version
     * @param clientJarRev client jar revision and version info
     * @param clientJVM    client full jvm version
     * @param clientOS     client operating system name/version/arch tuple
     * @param stackTrace   stack trace, only added if not empty
     * @return error xml content as string with linefeeds
     */
    public static String makeErrorXML(final Object programId, final Object user, final Object mandant,
                                      String title,
                                      String message, String reason, String detail,
                                      String location,
                                      Date showingDate, String licenceInfo,
                                      String instance,
                                      String atkVersion,
                                      String clientJarRev,
                                      String clientJVM,
                                      String clientOS,
                                      @Nullable String stackTrace) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
        sb.append("<Error>\n");
        if (showingDate != null) {
            // SimpleDateFormat is not thread-safe, so a new one is created per call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS Z");
            StringUtil.appendXMLTag(sb, "TimeStamp", sdf.format(showingDate));
        }
        // Licence, Program, User, Mandant, Title, Message, Reason, Detail and DialogLocation are
        // always written, even when empty; the other tags only when they have a value.
        StringUtil.appendXMLTag(sb, "Licence", licenceInfo);
        if (!StringUtil.isEmpty(atkVersion)) {
            StringUtil.appendXMLTag(sb, "ATKVersion", atkVersion);
        }
        if (!StringUtil.isEmpty(clientJarRev)) {
            StringUtil.appendXMLTag(sb, "ClientJarInfo", clientJarRev);
            // LocalClientJarInfo is added only when this side's build revision is known and
            // differs from the client's, making a version mismatch visible.
            String localClientJarRev = BuildInfo.REVISION_STRING;
            if (!StringUtil.isEmpty(localClientJarRev) && !StringUtil.equals(clientJarRev, localClientJarRev)) {
                StringUtil.appendXMLTag(sb, "LocalClientJarInfo", localClientJarRev);
            }
        }
        if (!StringUtil.isEmpty(clientJVM)) {
            StringUtil.appendXMLTag(sb, "ClientJVM", clientJVM);
        }
        if (!StringUtil.isEmpty(clientOS)) {
            StringUtil.appendXMLTag(sb, "ClientOS", clientOS);
        }
        StringUtil.appendXMLTag(sb, "Program", programId);
        StringUtil.appendXMLTag(sb, "User", user);
        StringUtil.appendXMLTag(sb, "Mandant", mandant);
        if (!StringUtil.isEmpty(instance)) {
            StringUtil.appendXMLTag(sb, "AppServer", instance);
        }
        StringUtil.appendXMLTag(sb, "Title", title);
        StringUtil.appendXMLTag(sb, "Message", message);
        StringUtil.appendXMLTag(sb, "Reason", reason);
        StringUtil.appendXMLTag(sb, "Detail", detail);
        StringUtil.appendXMLTag(sb, "DialogLocation", location);
        if (!StringUtil.isEmpty(stackTrace)) {
            StringUtil.appendXMLTag(sb, "StackTrace", stackTrace);
        }
        sb.append("</Error>\n");
        return sb.toString();
    }

    /**
     * Is socket connection reset
     *
     * @param t to check
     * @return true if socket connection is reset
     */
    public static boolean isConnectionReset(@Nullable Throwable t) {
        return is(t, SocketException.class, "Connection reset");
    }

    /**
     * is throwable of given type with message matching pattern
     *
     * @param t              to check
     * @param tc             class to check
     * @param messagePattern message pattern
     * @return true if type and message match
     */
    public static boolean is(@Nullable Throwable t, @Nonnull Class<? extends Throwable> tc, @Nonnull String messagePattern) {
        // isAssignableFrom also accepts subclasses of tc.
        return t != null
                && tc.isAssignableFrom(t.getClass())
                && StringUtil.strLike(t.getMessage(), messagePattern, false);
    }

    /**
     * method to add exception text from exception type in current layer and message from below - may be used for various extension for exceptions
     *
     * @param exceptionText      text from current exception layer
     * @param additionalMessage text from lower exception layer
     * @return exptText+": "+add
     */
    @Nonnull
    public static String addMessage(@Nullable final String exceptionText, @Nullable String additionalMessage) {
        if (StringUtil.isEmpty(exceptionText)) {
            return additionalMessage != null ? additionalMessage : "";
        } else {
            // Example: ("Read failed", "disk full") gives "Read failed: disk full"; (null, "x")
            // gives "x"; ("a", null) gives "a".
            return StringUtil.isEmpty(additionalMessage) ? exceptionText : exceptionText + ": " + additionalMessage;
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <V extends Throwable> V asException(@Nullable Throwable throwable, @Nonnull Class<V> type) {
        if (throwable == null) {
            return null;
        }
        if (type.isAssignableFrom(throwable.getClass())) {
            return (V) throwable;
        }
        int count = 0;
        // Limits the walk to 1000 causes so a cyclic cause chain cannot loop forever; unlike
        // getRootCause, only getCause is followed, not getNestedThrowable.
        while (throwable.getCause() != null) {
            if (++count > 1000) {
                return null;
            }
            throwable = throwable.getCause();
            if (type.isAssignableFrom(throwable.getClass())) {
                return (V) throwable;
            }
        }
        return null;
    }

    /**
     * compresses the given stack trace, e.g. for caching it
     *
     * @param cause found cause/stack trace
     * @return compressed holder
     */
    @Nonnull
    public static StackTraceHolder stackTraceCompressed(@Nullable StackTraceElement[] cause) {
        return new StackTraceHolder(cause);
    }

    public static String stackTraceShort(@Nonnull StackTraceElement[] trace) {
        final StringBuilder sb = new StringBuilder();
        int count = 0;
        for (StackTraceElement stackTraceElement : trace) {
            if (stackTraceElement != null) {
                final String s1 = stackTraceElement.toString();
                // A frame whose text matches the end of the buffer counts as a repeat instead of
                // being printed; [a,a,a,b] yields "a x2" and "b" on two lines.
                if (StringUtil.endsWith(sb, s1)) {
                    count++;
                    continue;
                }
                if (count > 0) {
                    sb.append(" x").append(count);
                }
                if (!sb.isEmpty()) {
                    sb.append('\n');
                }
                sb.append(stackTraceElement);
                count = 0;
            }
        }
        return sb.toString();
    }

    /**
     * int supplier that may throw an exception
     */
    @FunctionalInterface
    public interface IntExSupplier {
        int getAsInt() throws Exception;
    }

    /**
     * long supplier that may throw an exception
     */
    @FunctionalInterface
    public interface LongExSupplier {
        long getAsLong() throws Exception;
    }

    /**
     * Immutable compressed stack trace holder.
     */
    public static final class StackTraceHolder {
        private final byte[] mBuffer;

        private StackTraceHolder(@Nullable StackTraceElement[] cause) {
            if (cause == null) {
                mBuffer = null;
            } else {
                try (final DeflaterByteArrayOutputStream stream = new DeflaterByteArrayOutputStream()) {
                    // ISO-8859-1 encoding turns characters outside Latin-1 into '?', so
                    // bufferToString gives those back as '?'.
                    stream.write(ExceptionUtil.stackTraceShort(cause).getBytes(StandardCharsets.ISO_8859_1));
                    mBuffer = stream.toByteArray();
                }
            }
        }

        @TestOnly
        public int getSize() {
            return mBuffer != null ? mBuffer.length : 0;
        }

        /**
         * intern manually this stack
         *
         * @return interned ref
         */
        @Nonnull
        public StackTraceHolder intern() {
            // The cache is cleared wholesale once it passes 2000 entries to bound memory, so
            // holders interned before a clear are no longer identical to later ones; compare with
            // equals, not ==.
            if (mInternalStacksHolder.size() > 2000) {
                mInternalStacksHolder.clear();
            }
            return mInternalStacksHolder.computeIfAbsent(this, k -> k);
        }

        @Nonnull
        public String bufferToString() {
            if (mBuffer == null) {
                return "";
            }
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final Inflater inflater = new Inflater();
            try {
                inflater.setInput(mBuffer);
                final byte[] b = new byte[512];
                try {
                    int n;
                    // inflate returns 0 once the data is finished or more input is needed, which
                    // ends the loop; a dictionary request stops it too. Corrupt data ends decoding
                    // through the ignored DataFormatException, keeping the text decoded so far.
                    while ((n = inflater.inflate(b, 0, b.length)) > 0) {
                        if (inflater.needsDictionary()) {
                            break;
                        }
                        bout.write(b, 0, n);
                    }
                } catch (DataFormatException ignored) {
                }
            } finally {
                // Releases the inflater's native memory right away instead of leaving it to the
                // garbage collector.
                inflater.end();
            }
            return bout.toString(StandardCharsets.ISO_8859_1);
        }

        @Override
        public String toString() {
            return bufferToString();
        }

        @Override
        public int hashCode() {
            // Hashes the same compressed bytes that equals compares, keeping both consistent.
            return ArrayUtil.xorIntHash(mBuffer);
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof StackTraceHolder && equals((StackTraceHolder) o);
        }

        public boolean equals(final StackTraceHolder o) {
            // Equality compares the compressed bytes; two holders built from null traces are
            // equal.
            return Arrays.equals(mBuffer, o.mBuffer);
        }
    }

    /**
     * stack frames between the stack trace of {@link #getStackTrace()} and its caller
     */
    private static final int METHOD_STACK_POSITION_OFFSET = 2;
    private static final ConcurrentHashMap<StackTraceHolder, StackTraceHolder> mInternalStacksHolder = new ConcurrentHashMap<>();
    private static final Lazy<Field> mDetailMessageField = ObjectUtil.lazy(() -> {
        try {
            final Field detailMessageField = Throwable.class.getDeclaredField("detailMessage");
            // Under the module system this needs java.base to open java.lang to this code;
            // otherwise setAccessible throws InaccessibleObjectException, which the catch below
            // does not handle.
            detailMessageField.setAccessible(true);
            return detailMessageField;
        } catch (NoSuchFieldException e) {
            throw toUnchecked(e);
        }
    });

    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>> mInjections = new ConcurrentHashMap<>();

    /**
     * checks the pending exceptions to be thrown at given position
     */
    private static final Runnable INJECT_RUNNABLE = () -> {
        if (!mInjections.isEmpty()) {
            // stack[0] is this lambda, stack[1] exceptionTestPoint and stack[2] the method holding
            // the test point; matching uses only its class and method name, so overloads share one
            // queue.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            if (stack == null || stack.length <= 2) {
                return;
            }
            StackTraceElement sourceElement = stack[2];
            String className = sourceElement.getClassName();
            ConcurrentHashMap<String, ConcurrentLinkedQueue<String>> methods = mInjections.get(className);
            if (methods != null) {
                String methodName = stack[2].getMethodName();
                ConcurrentLinkedQueue<String> exceptions = methods.get(methodName);
                if (exceptions != null) {
                    // The head is taken and removed, so each injected message is thrown at most
                    // once.
                    final Iterator<String> i = exceptions.iterator();
                    if (i.hasNext()) {
                        String t = i.next();
                        i.remove();
                        if (t != null) {
                            LOG.warning("Exception '" + t + "' injected @ " + className + "." + methodName);
                            // A message starting with "ERROR" is thrown as an Error, since
                            // toUnchecked rethrows Errors as they are; any other becomes a
                            // RuntimeException.
                            if (t.startsWith("ERROR")) {
                                throw toUnchecked(new Error(t));
                            } else {
                                throw new RuntimeException(t);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Volatile so that enabling injection on one thread is seen by test points on others; nothing
     * here resets it.
     */
    private static volatile Runnable mInjectorRunnable;

    public static void initExceptionInjection() {
        mInjectorRunnable = INJECT_RUNNABLE;
    }

    /**
     * Test point: throws the next exception injected via {@link #injectError(String, String, String)} for the
     * calling method. Does nothing until {@link #initExceptionInjection()} was called.
     */
    public static void exceptionTestPoint() {
        // While injection is off, a test point costs only a read of the volatile field.
        if (mInjectorRunnable != null) {
            mInjectorRunnable.run();
        }
    }

    @RestrictedTo("ch.abacus.ulc.server.util.scp.DialogTests")
    public static RuntimeException create(String text, int i) // NOSONAR
    {
        if (i <= 0) {
            return new RuntimeException(text);
        } else {
            // Each step adds one create frame, so the returned exception's trace has i extra
            // frames above the caller.
            return create(text, i - 1);
        }
    }

    public static int onException(@Nonnull IntExSupplier supplier, int defaultValue) {
        try {
            return supplier.getAsInt();
        } catch (Exception re) {
            // Any Exception, unchecked ones too, yields defaultValue; Errors still propagate.
            return defaultValue;
        }
    }

    public static long onException(@Nonnull LongExSupplier supplier, long defaultValue) {
        try {
            return supplier.getAsLong();
        } catch (Exception re) {
            return defaultValue;
        }
    }

    public static void uncheckedIO(@Nonnull IOThrowing ioThrowing) {
        try {
            ioThrowing.run();
        } catch (IOException e) {
            // Single-argument overload, so the IOException becomes an UncheckedException without a
            // path in its message.
            throw toUnchecked(e);
        }
    }

    @Nullable
    public static String extractAddOpens(IllegalAccessError illegalAccessError) {
        /*
    java.lang.IllegalAccessError: class org.h2.jmx.DatabaseInfo (in module com.h2database.h2) cannot access class com.sun.management.internal.HotSpotDiagnostic (in module jdk.management) because module jdk.management does not export com.sun.management.internal to module com.h2database.h2
         */
        String message = illegalAccessError.getMessage();
        // A null message throws NullPointerException here.
        if (!message.contains("cannot access")) {
            return null;
        }
        if (!message.contains("(in module ")) {
            return null;
        }
        // With the message in the comment above, moduleFrom becomes jdk.management and moduleTo
        // com.sun.management.internal, giving
        // --add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED.
        int index = message.indexOf(MOD_TAG);
        if (index == -1) {
            return null;
        }
        String moduleFrom = message.substring(index + MOD_TAG.length());
        moduleFrom = StringUtil.leftOf(moduleFrom, " ");
        // The export phrase is searched only after the first tag, so module names earlier in the
        // message cannot match it.
        int index2 = message.indexOf(NO_EXP_TAG, index + MOD_TAG.length());
        if (index2 == -1) {
            return null;
        }
        String moduleTo = message.substring(index2 + NO_EXP_TAG.length());
        moduleTo = StringUtil.leftOf(moduleTo, " ");
        // The opening always targets ALL-UNNAMED, not the module named as requester in the
        // message.
        return "--add-opens=" + moduleFrom + "/" + moduleTo + "=ALL-UNNAMED";
    }

    public static void rethrowIllegalAccessError(@Nonnull IllegalAccessError illegalAccessError) throws IllegalStateException {
        // When the message cannot be parsed, the text ends with "null".
        throw new IllegalStateException("Missing java parameter: " + extractAddOpens(illegalAccessError), illegalAccessError);
    }

    /**
     * Compile-time constants, so declaring them after the method that uses them has no effect on
     * initialization.
     */
    private static final String MOD_TAG = ") because module ";
    private static final String NO_EXP_TAG = " does not export ";

}
