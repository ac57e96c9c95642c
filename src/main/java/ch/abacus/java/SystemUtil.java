/*
 * Static helpers for the running JVM and its host: start-argument lookup, heap and OS memory
 * figures, timestamps, environment and system properties, child processes, clipboard, system-info
 * files, hardware addresses, socket records and annotation-driven command-line parsing. Class
 * initialisation also starts a daemon thread that sleeps one second at a time. It measures how
 * long each sleep really took, reports the deviation to registered TimeChangeListeners and
 * advances the coarse clock read by unpreciseCurrentTimeMillis. The cached environment copy, the
 * start arguments and the random generator are stored in static AtomicReferences by
 * compare-and-set, so the first stored value wins, until clearStartArguments resets the start
 * arguments. Start-argument getters return only empty or absent results until
 * registerStartArguments has run. Several OS-dependent methods branch on OSUtil and throw
 * UnsupportedOperationException on platforms they do not handle.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.CommandLineOption;
import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.build.BuildUtil;
import ch.abacus.java.concurrent.ConcurrentWeakQueue;
import ch.abacus.java.io.AsynchronousStreamCopy;
import ch.abacus.java.io.AsynchronousStreamCopyProcess;
import ch.abacus.java.io.LazyFileOutputStream;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.management.MBeanServer;

/**
 * Loading this class starts the timer thread unless it is disabled by system property, so even a
 * call to a trivial helper here has that side effect.
 */
@Reviewed("dp")
public class SystemUtil
{

  private final static Logger LOG = Logger.getLogger(SystemUtil.class.getSimpleName());

  /**
   * The two %s slots receive the deviation in milliseconds and the reason text; the same string is
   * handed both to setThrottle and to throttleLog.
   */
  private static final String TIME_CHANGE_LOG_MESSAGE = "System Time Change: %sms offset (%s)";

  /**
   * Static initialisers run in textual order, so this block runs before the timer-thread block
   * further down and the throttle is configured before the first time-change message can be
   * logged.
   */
  static
  {
    LogUtil.setThrottle(LOG, TIME_CHANGE_LOG_MESSAGE, 1, 30_000);
  }

  /**
   * Deviations in milliseconds below this negative value get the NTP reason. With the default -20,
   * a sleep that ended 25 ms short is logged and one 10 ms short is not. Like the two thresholds
   * below, it is read once at class load from a system property.
   */
  private static final int NEG_TIME_THRESHOLD = PropertiesUtil.getPropertyInt(System.getProperties(), "ch.abacus.time.NegTimeThresholdMS", -20);
  /**
   * Positive deviations above this value but below SYSTEM_SLEEP_TIME_THRESHOLD get the long-GC
   * reason. With the defaults, anything from -20 to 2000 inclusive is not logged at all.
   */
  private static final int GC_TIME_THRESHOLD = PropertiesUtil.getPropertyInt(System.getProperties(), "ch.abacus.time.GCTimeThresholdMS", 2000);
  /**
   * Deviations at or above this value (default 120000 ms, two minutes) get the sleep or hibernate
   * reason.
   */
  private static final int SYSTEM_SLEEP_TIME_THRESHOLD = PropertiesUtil.getPropertyInt(System.getProperties(), "ch.abacus.time.SystemSleepTimeThresholdMS", 120000);

  /**
   * Length of one timer tick and step of the coarse clock; currentTimeSeconds also divides by it.
   */
  private static final int ONE_SECOND_MS = 1000;

  /**
   * Shared by the java.time formatter and the SimpleDateFormat instances. Its length of 23
   * characters is what parseTimeStamp cuts its input to.
   */
  public static final String TIME_STAMP_FORMAT = "yyyy-MM-dd_HH-mm-ss-SSS";

  /**
   * DateTimeFormatter is immutable, so this single instance can serve getTimeStamp() from any
   * thread, while the SimpleDateFormat paths build a new formatter per call.
   */
  public static final DateTimeFormatter TIME_STAMP_FORMATTER = DateTimeFormatter.ofPattern(TIME_STAMP_FORMAT);

  /**
   * Lazily built copy of the process environment; it stays null until getEnvironment first runs.
   */
  private final static AtomicReference<Properties> mEnvironment = new AtomicReference<>();

  /**
   * Listeners are called on the CurrentTimeThread, not on the thread that registered them.
   */
  private final static ConcurrentWeakQueue<TimeChangeListener> mTimeChangeListeners = new ConcurrentWeakQueue<>();

  /**
   * Callback receiving one tick's deviation in milliseconds. It runs on the CurrentTimeThread for
   * every non-zero deviation, whether or not that deviation was logged.
   */
  public interface TimeChangeListener
  {
    void timeChange(long diff);
  }

  /**
   * Snapshot of the coarse clock: unprecise is the value handed out by unpreciseCurrentTimeMillis
   * and lastUnprecise is the previous tick's value. Every tick replaces the whole object through
   * the AtomicReference, so a reader never sees fields from two different ticks.
   */
  static class CurrentTimeMillisInformation
  {

    private final long unprecise;
    private final long lastUnprecise;
    private final long original;

    CurrentTimeMillisInformation(long unprecise, long original, long lastUnprecise)
    {
      this.unprecise = unprecise;
      this.original = original;
      this.lastUnprecise = lastUnprecise;
    }

    /**
     * Starting snapshot taken from the wall clock. All three fields are equal, so getOffset() is 0
     * and isOverflow() is false.
     */
    CurrentTimeMillisInformation()
    {
      long now = System.currentTimeMillis();
      this.original = this.unprecise = now;
      this.lastUnprecise = now;
    }

    public long getOffset()
    {
      return original - unprecise;
    }

    /**
     * Each tick sets lastUnprecise to the old value and unprecise to the old value plus 1000. This
     * comparison can therefore only be true if that long addition wraps past Long.MAX_VALUE.
     */
    public boolean isOverflow()
    {
      return unprecise < lastUnprecise;
    }

  }

  /**
   * Initialised before the timer-thread static block, so the reference is non-null when the first
   * tick reads it. If the thread is disabled, unpreciseCurrentTimeMillis keeps returning this
   * load-time value.
   */
  private final static AtomicReference<CurrentTimeMillisInformation> mCurrentTimeMillisInfo = new AtomicReference<>(new CurrentTimeMillisInformation());

  /**
   * Start reference read by getRunningTimeStamp and getRunningTimeMillis; it is created during
   * class initialisation.
   */
  private final static DateUtil.StartRef mStartDate = new DateUtil.StartRef();

  /**
   * Logging and notification are independent: a null reason suppresses only the log entry, while
   * any non-zero diff still reaches every listener. For example, a diff of 5 notifies the
   * listeners without logging, and a diff of 0 does neither.
   */
  private static void logTimeChange(@Nullable String reason, long diff)
  {

    if (reason != null)
    {
      LogUtil.throttleLog(LOG, LogLevel.DEBUG_INFO, TIME_CHANGE_LOG_MESSAGE, String.valueOf(diff), reason);
    }

    if (diff != 0)
    {
      // Each listener call catches Throwable, so one failing listener neither skips the remaining
      // listeners nor ends the timer thread.
      for (TimeChangeListener tcl : mTimeChangeListeners)
      {
        try
        {
          tcl.timeChange(diff);
        }
        catch (Throwable t)
        {
          LOG.log(Level.SEVERE, String.valueOf(tcl), t);
        }
      }
    }
  }

  /**
   * The listener is only ever called from the CurrentTimeThread. While that thread is disabled,
   * registering has no visible effect because nothing calls logTimeChange.
   */
  public static void addTimeChangeListener(TimeChangeListener listener)
  {
    mTimeChangeListeners.add(listener);
  }

  public static void removeTimeChangeListener(TimeChangeListener listener)
  {
    mTimeChangeListeners.remove(listener);
  }

  /**
   * The thread runs by default. Setting ch.abacus.CheckLocalTimerThread to a false value disables
   * it, which leaves unpreciseCurrentTimeMillis frozen and the listeners uncalled.
   */
  static
  {
    if (StringUtil.parseBoolean(System.getProperty("ch.abacus.CheckLocalTimerThread"), true))
    {
      Thread currentTimeThread = new Thread(() -> {
        // Resets the snapshot to the wall clock at the moment the thread actually starts, so the
        // 1000 ms steps build on a fresh reading rather than the one taken at field
        // initialisation.
        mCurrentTimeMillisInfo.set(new CurrentTimeMillisInformation());
        while (true)
        {
          CurrentTimeMillisInformation info = mCurrentTimeMillisInfo.get();
          // nanoTime is used because wall-clock adjustments do not affect it, so the measured
          // interval is the time the thread was really away.
          final long start = System.nanoTime();
          try
          {
            // Requests 1 s plus 1 ns. The extra nanosecond is subtracted again below, so the
            // expected elapsed time is exactly 1_000_000_001 ns.
            Thread.sleep(ONE_SECOND_MS, 1);
          }
          catch (InterruptedException e)
          {
            // Outside the service, an interrupt ends the thread. Inside it, the interrupt is
            // logged and the loop carries on, and the shortened sleep is measured like any other
            // tick.
            if (!IDEUtil.isInAbacusServiceRunning())
            {
              LOG.warning("Someone interrupted the CurrentTimeThread (not in service)");
              return;
            }
            LOG.warning("Someone tried to interrupt CurrentTimeThread");
          }
          final long end = System.nanoTime();

          // Deviation in whole milliseconds from the requested sleep, truncated toward zero by
          // long division. For example, 1_500_000_000 ns elapsed gives (1_500_000_000 -
          // 1_000_000_001) / 1_000_000 = 499. An elapsed 3_000_000_000 ns gives 1999, still
          // unlogged, while 3_100_000_000 ns gives 2099 and is logged as a long GC.
          long diff = (end - start - (1000000000 + 1)) / 1000000;
          // The negative case is tested first, and the GC band is bounded above so that 120000 and
          // more falls to the sleep branch. Anything else, including small positive jitter, only
          // notifies the listeners.
          if (diff < NEG_TIME_THRESHOLD)
          {
            logTimeChange("NTP server or manual change", diff);
          }
          else if (diff > GC_TIME_THRESHOLD && diff < SYSTEM_SLEEP_TIME_THRESHOLD)
          {
            logTimeChange("Long GC run or manual change", diff);
          }
          else if (diff >= SYSTEM_SLEEP_TIME_THRESHOLD)
          {
            logTimeChange("System sleep, hibernate or manual change", diff);
          }
          else
          {
            logTimeChange(null, diff);
          }
          // The coarse clock advances by exactly 1000 per tick whatever the measured deviation.
          // After a ten-minute pause it therefore lags the wall clock by roughly ten minutes. The
          // previous value is kept as lastUnprecise for isOverflow.
          mCurrentTimeMillisInfo.set(new CurrentTimeMillisInformation(info.unprecise + ONE_SECOND_MS, end, info.unprecise));
        }
      }, "CurrentTimeThread");
      // As a daemon, the thread never keeps the JVM alive. Maximum priority reduces scheduling
      // delay that would otherwise show up in the measured deviation.
      currentTimeThread.setDaemon(true);
      currentTimeThread.setPriority(Thread.MAX_PRIORITY);
      currentTimeThread.start();
    }
  }

  /**
   * Heap figures read from Runtime at construction. They do not change afterwards; call
   * getMemoryInfo again for fresh numbers.
   */
  public static class MemoryInfo
  {

    private final long mMaxMemory;
    private final long mTotalMemory;
    private final long mFreeMemory;
    private final long mUsedMemory;
    private final int mUsedPercentage;

    private MemoryInfo()
    {
      Runtime rt = Runtime.getRuntime();
      mMaxMemory = rt.maxMemory();
      mTotalMemory = rt.totalMemory();
      mFreeMemory = rt.freeMemory();
      // Used is committed heap minus free heap. The percentage below relates it to the maximum
      // heap, not to the committed total: max 1000, total 500 and free 100 give used 400 and 40%.
      mUsedMemory = mTotalMemory - mFreeMemory;
      mUsedPercentage = (int)(mUsedMemory * 100 / mMaxMemory);
    }

    public long getMaxMemory()
    {
      return mMaxMemory;
    }

    public long getTotalMemory()
    {
      return mTotalMemory;
    }

    public long getFreeMemory()
    {
      return mFreeMemory;
    }

    public long getUsedMemory()
    {
      return mUsedMemory;
    }

    public int getUsedPercentage()
    {
      return mUsedPercentage;
    }

    /**
     * Room the heap can still grow into, computed as maximum minus used; max 1000 and used 400
     * give 600. Runtime.maxMemory reports Long.MAX_VALUE when there is no limit, and that value is
     * passed through unchanged.
     */
    public long getTotalAvailableMemory()
    {
      return Long.MAX_VALUE == mMaxMemory ? Long.MAX_VALUE : mMaxMemory - mUsedMemory;
    }

    /**
     * Prints a '--- title ---' line followed by the toString block; the PrintStream overload below
     * does the same.
     */
    public void list(String title, PrintWriter out)
    {
      out.println("--- " + title + " ---\n" + this);
    }

    public void list(String title, PrintStream out)
    {
      out.println("--- " + title + " ---\n" + this);
    }

    /**
     * Four lines, each with the raw byte count padded to 14 characters and a readable size in
     * parentheses; the last line ends with the used percentage.
     */
    @Override
    public String toString()
    {
      return "Max:  "
          + StringUtil.numPad(mMaxMemory, 14)
          + " (" + StringUtil.sizeToString(mMaxMemory) + ")"
          + "\nTotal:"
          + StringUtil.numPad(mTotalMemory, 14)
          + " (" + StringUtil.sizeToString(mTotalMemory) + ")"
          + "\nFree: "
          + StringUtil.numPad(mFreeMemory, 14)
          + " (" + StringUtil.sizeToString(mFreeMemory) + ")"
          + "\nUsed: "
          + StringUtil.numPad(mUsedMemory, 14)
          + " (" + StringUtil.sizeToString(mUsedMemory) + ")  =>  "
          + mUsedPercentage
          + "%";
    }

  }

  /**
   * Holds an unmodifiable view of the registered arguments. Null means nothing is registered,
   * which the getters below map to an empty or absent result.
   */
  private final static AtomicReference<List<String>> mStartArguments = new AtomicReference<>();

  /**
   * Only the first registration sticks: the null check skips the work when a list is already
   * stored, and compareAndSet settles a race so neither caller overwrites the other. Arrays.asList
   * wraps the array without copying, so later writes to the elements of args show through the
   * list.
   */
  public static void registerStartArguments(String[] args)
  {
    if (mStartArguments.get() == null)
    {
      mStartArguments.compareAndSet(null, Collections.unmodifiableList(Arrays.asList(args)));
    }
  }

  /**
   * Resets to unregistered, so a later registerStartArguments call can store a new list.
   */
  public static void clearStartArguments()
  {
    mStartArguments.set(null);
  }

  @Nonnull
  public static List<String> getStartArguments()
  {
    List<String> result = mStartArguments.get();
    return result != null ? result : CollectionUtil.emptyList();
  }

  public boolean isStartArgumentsRegistered()
  {
    return mStartArguments.get() != null;
  }

  public int getStartArgumentCount()
  {
    List<String> result = mStartArguments.get();
    return result != null ? result.size() : 0;
  }

  /**
   * Returns an empty string, never null, for a negative index, an index past the end, no
   * registered arguments or a null element. Callers therefore cannot tell a missing value from an
   * empty one.
   */
  @Nonnull
  public static String getStartArgument(int index)
  {
    if (index < 0)
    {
      return "";
    }
    List<String> args = mStartArguments.get();
    if (args == null)
    {
      return "";
    }
    if (index >= args.size())
    {
      return "";
    }
    String result = args.get(index);
    return result != null ? result : "";
  }

  /**
   * Accepts the key in three spellings and returns the first match in argument order: '--key
   * value' or '--key=value'; the same two forms with a single '-' or '/'; and a bare 'key=value'.
   * For key 'port', the arguments ['-port', '8080'], ['--port=8080'] and ['port=8080'] all give
   * '8080'. Null means no argument matched. The separate-value form as the last argument gives the
   * empty string from getStartArgument.
   */
  @Nullable
  public static String getStartKeyValue(@Nonnull String key)
  {
    List<String> args = mStartArguments.get();
    if (args == null)
    {
      return null;
    }
    for (int i = 0; i < args.size(); i++)
    {
      String arg = args.get(i);
      // The double-dash test comes first because such an argument also starts with '-' and would
      // otherwise lose only one character.
      if (arg.startsWith("--"))
      {
        String argNoPrefix = StringUtil.substring(arg, 2);
        if (key.equals(argNoPrefix))
        {
          // The value is the following argument, whatever it looks like: '--port --debug' yields
          // '--debug' for key 'port'.
          return getStartArgument(i + 1);
        }
        else if (argNoPrefix.startsWith(key + "="))
        {
          return StringUtil.rightOf(argNoPrefix, '=', "");
        }
      }
      else if (arg.startsWith("-") || arg.startsWith("/"))
      {
        String argNoPrefix = StringUtil.substring(arg, 1);
        if (key.equals(argNoPrefix))
        {
          return getStartArgument(i + 1);
        }
        else if (argNoPrefix.startsWith(key + "="))
        {
          return StringUtil.rightOf(argNoPrefix, '=', "");
        }
      }
      else
      {
        // Without a prefix only 'key=value' is recognised; a bare 'key' followed by a value does
        // not match.
        if (arg.startsWith(key + "="))
        {
          // Cuts after the key plus '=', so 'port=8080' gives '8080' and 'port=' gives an empty
          // string.
          return StringUtil.substring(arg, key.length() + 1);
        }
      }
    }
    return null;
  }

  /**
   * A missing key and an empty value both fall back to defaultValue. Non-numeric text goes to
   * StringUtil.parseInt with the same default.
   */
  public static int getStartKeyValueInt(@Nonnull String key, int defaultValue)
  {
    String value = getStartKeyValue(key);
    if (StringUtil.isEmpty(value))
    {
      return defaultValue;
    }
    return StringUtil.parseInt(value, defaultValue);
  }

  /**
   * Matches the bare flag forms '--key', '-key' and '/key', plus a prefix-less 'key=...'. Unlike
   * getStartKeyValue, '-key=value' does not count here, because the whole remainder after the
   * prefix must equal the key.
   */
  public static boolean hasStartArgument(@Nonnull String key)
  {
    List<String> args = mStartArguments.get();
    if (args == null)
    {
      return false;
    }
    for (String arg : args)
    {
      if (arg.startsWith("--"))
      {
        if (key.equals(StringUtil.substring(arg, 2)))
        {
          return true;
        }
      }
      else if (arg.startsWith("-") || arg.startsWith("/"))
      {
        if (key.equals(StringUtil.substring(arg, 1)))
        {
          return true;
        }
      }
      else
      {
        if (arg.startsWith(key + "="))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Name of the runtime MXBean, which HotSpot JVMs commonly report as pid@hostname.
   */
  public static String getProcessName()
  {
    return ManagementFactory.getRuntimeMXBean().getName();
  }

  /**
   * Takes the text before '@' in the process name; without an '@' the whole name is returned.
   */
  public static String getPID()
  {
    String processName = SystemUtil.getProcessName();
    return StringUtil.leftOf(processName, "@", processName);
  }

  public static MemoryInfo getMemoryInfo()
  {
    return new MemoryInfo();
  }

  /**
   * Physical-memory snapshot from the operating-system MXBean. Unlike MemoryInfo, the percentage
   * relates used memory to the machine's total.
   */
  public static class OSMemoryInfo
  {

    private final long mTotalMemory;
    private final long mFreeMemory;
    private final long mUsedMemory;
    private final int mUsedPercentage;

    private OSMemoryInfo()
    {
      // The cast to the com.sun.management subtype is needed for the memory-size getters, which
      // the java.lang.management interface does not declare.
      OperatingSystemMXBean osMem = (OperatingSystemMXBean)ManagementFactory.getPlatformMXBean(java.lang.management.OperatingSystemMXBean.class);
      mTotalMemory = osMem.getTotalMemorySize();
      mFreeMemory = osMem.getFreeMemorySize();
      mUsedMemory = mTotalMemory - mFreeMemory;
      // Total 16000 and free 4000 give used 12000 and 75%.
      mUsedPercentage = (int)(mUsedMemory * 100 / mTotalMemory);
    }

    public long getTotalMemory()
    {
      return mTotalMemory;
    }

    public long getFreeMemory()
    {
      return mFreeMemory;
    }

    public long getUsedMemory()
    {
      return mUsedMemory;
    }

    public int getUsedPercentage()
    {
      return mUsedPercentage;
    }

    public void list(String title, PrintWriter out)
    {
      out.println("--- " + title + " ---\n" + this);
    }

    public void list(String title, PrintStream out)
    {
      out.println("--- " + title + " ---\n" + this);
    }

    @Override
    public String toString()
    {
      return "Total:"
          + StringUtil.numPad(mTotalMemory, 14)
          + " (" + StringUtil.sizeToString(mTotalMemory) + ")"
          + "\nFree: "
          + StringUtil.numPad(mFreeMemory, 14)
          + " (" + StringUtil.sizeToString(mFreeMemory) + ")"
          + "\nUsed: "
          + StringUtil.numPad(mUsedMemory, 14)
          + " (" + StringUtil.sizeToString(mUsedMemory) + ")  =>  "
          + mUsedPercentage
          + "%";
    }

  }

  public static OSMemoryInfo getOSMemoryInfo()
  {
    return new OSMemoryInfo();
  }

  /**
   * Cheap read of the coarse clock kept by the CurrentTimeThread. It moves in 1000 ms steps and
   * does not follow wall-clock jumps or pauses, so it suits only rough age checks.
   */
  public static long unpreciseCurrentTimeMillis()
  {
    return mCurrentTimeMillisInfo.get().unprecise;
  }

  /**
   * Writes an HPROF dump of this JVM through the HotSpot diagnostic MXBean proxy, creating the
   * parent directories first. The argument true limits the dump to live objects. An IOException,
   * for instance when the file already exists, is rethrown unchecked.
   */
  public static void dumpHeap(String filename)
  {
    try
    {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(server,
          "com.sun.management:type=HotSpotDiagnostic",
          HotSpotDiagnosticMXBean.class);
      FileUtil.mkdirs(new File(filename).getParentFile());
      bean.dumpHeap(filename, true);
    }
    catch (IOException e)
    {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  /**
   * The file is named from getTimeStamp and placed in the 'dumps' folder under
   * FileUtil.getUserHomeAbacus(), so names repeat only within the same millisecond. The returned
   * path lets the caller report where the dump went.
   */
  public static String dumpHeapToClientTemp()
  {
    String memDumpPath = new File(FileUtil.getUserHomeAbacus(), "dumps/JavaClientHeapDump_" + getTimeStamp() + ".hprof").getPath();
    dumpHeap(memDumpPath);
    return memDumpPath;
  }

  /**
   * Falls back to the literal 'UnknownHost' when the local host cannot be resolved, so the result
   * is never null.
   */
  public static String getHostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      return "UnknownHost";
    }
  }

  /**
   * Current local time in TIME_STAMP_FORMAT. All fields have fixed width, so within one time zone
   * the stamps sort as text in time order.
   */
  @Nonnull
  public static String getTimeStamp()
  {
    return TIME_STAMP_FORMATTER.format(LocalDateTime.now());
  }

  public static String getRunningTimeStamp()
  {
    return getTimeStamp(mStartDate.getNow());
  }

  public static long getRunningTimeMillis()
  {
    return mStartDate.getRunningTimeMillis();
  }

  /**
   * @return same as TIME_STAMP_FORMAT
   */
  @Nonnull
  public static SimpleDateFormat getTimeStampFormat()
  {
    // Returns a new instance on each call because SimpleDateFormat keeps mutable parse state and
    // is not thread-safe; a caller may keep the instance and reuse it on one thread.
    return new SimpleDateFormat(TIME_STAMP_FORMAT);
  }

  /**
   * Returns epoch milliseconds, or -1 for empty or unparseable input. Only the first 23 characters
   * are parsed, so a file name made of a stamp plus '.hprof' still yields the stamp's time. The
   * text is read in the default time zone, the same zone getTimeStamp(long) formats in.
   */
  public static long parseTimeStamp(String timeStamp)
  {
    if (StringUtil.isEmpty(timeStamp))
    {
      return -1;
    }
    timeStamp = StringUtil.substring(timeStamp, 0, TIME_STAMP_FORMAT.length());
    try
    {
      return getTimeStampFormat().parse(timeStamp).getTime();
    }
    catch (java.text.ParseException e)
    {
      return -1;
    }
  }

  /**
   * A null date gives the text 'null' instead of an exception, so the result can go straight into
   * log messages.
   */
  @SuppressWarnings("deprecation")
  public static String getTimeStamp(Date date)
  {
    return date != null ? getTimeStampFormat().format(date) : "null";
  }

  /**
   * Interprets millis as epoch milliseconds and formats them in the default time zone.
   */
  public static String getTimeStamp(long millis)
  {
    return getTimeStampFormat().format(new Date(millis));
  }

  /**
   * Empty or unparseable stamps give an age of 0 and so look brand new.
   */
  public static long getTimeStampAge(@Nullable String timeStamp)
  {
    return getTimeStampAge(timeStamp, 0);
  }

  /**
   * Milliseconds between now and the parsed stamp; the result is negative for stamps in the
   * future. Unlike parseTimeStamp, the input is not truncated first.
   */
  public static long getTimeStampAge(@Nullable String timeStamp, long defaultValue)
  {
    if (StringUtil.isEmpty(timeStamp))
    {
      return defaultValue;
    }
    try
    {
      SimpleDateFormat sdf = getTimeStampFormat();
      Date date = sdf.parse(timeStamp);
      return new Date().getTime() - date.getTime();
    }
    catch (ParseException ex)
    {
      return defaultValue;
    }
  }

  public static String getDateStamp()
  {
    return getDateStamp("");
  }

  /**
   * Date part only, with separator placed between the fields: '' gives yyyyMMdd and '-' gives
   * yyyy-MM-dd. The separator goes into the pattern as is, so a letter in it would be read as a
   * pattern letter.
   */
  public static String getDateStamp(String separator)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd");
    return sdf.format(new Date());
  }

  /**
   * Copies System.getenv() once into a Properties object and caches it; every environment lookup
   * in this class reads that copy. If two threads race here, each may build a copy, but
   * compareAndSet keeps the first and the loser returns its own equal copy this once. The cached
   * object is shared and mutable, so setProperty on it is seen by every later caller.
   */
  public static Properties getEnvironment()
  {
    Properties result = mEnvironment.get();
    if (result == null)
    {
      result = new Properties();
      for (Map.Entry<String, String> me : System.getenv().entrySet())
      {
        result.setProperty(me.getKey(), me.getValue());
      }
      mEnvironment.compareAndSet(null, result);
    }
    return result;
  }

  /**
   * Starts two background copiers that drain the child's output into dir/name.out and its error
   * stream into dir/name.err, so the child cannot stall on full pipes. The returned wrapper
   * forwards the overridden calls, and its waitFor also waits for both copiers. Other Process
   * methods, such as pid(), keep Process's default behaviour instead of reaching the child.
   */
  @Nonnull
  public static Process processOutputToFile(File dir, String name, @Nonnull Process process)
  {
    LazyFileOutputStream fout = new LazyFileOutputStream(new File(dir, name + ".out"));
    AsynchronousStreamCopy<?, ?> inSync = new AsynchronousStreamCopy<>(process.getInputStream(), true, fout, true);
    inSync.start();
    LazyFileOutputStream ferr = new LazyFileOutputStream(new File(dir, name + ".err"));
    AsynchronousStreamCopy<?, ?> errSync = new AsynchronousStreamCopy<>(process.getErrorStream(), true, ferr, true);
    errSync.start();
    return new Process()
    {

      @Override
      public OutputStream getOutputStream()
      {
        return process.getOutputStream();
      }

      @Override
      public InputStream getInputStream()
      {
        return process.getInputStream();
      }

      @Override
      public InputStream getErrorStream()
      {
        return process.getErrorStream();
      }

      @Override
      public int waitFor() throws InterruptedException
      {
        int result = process.waitFor();
        inSync.waitFor();
        errSync.waitFor();
        return result;
      }

      @Override
      public int exitValue()
      {
        return process.exitValue();
      }

      @Override
      public void destroy()
      {
        process.destroy();
      }

    };
  }

  /**
   * Uses the same draining scheme as processOutputToFile, but copies to this JVM's System.out and
   * System.err instead of files.
   */
  @Nonnull
  public static Process processOutputToConsole(@Nonnull Process process)
  {
    AsynchronousStreamCopy<?, ?> inSync = new AsynchronousStreamCopy<>(process.getInputStream(), true, System.out, false);
    inSync.start();
    AsynchronousStreamCopy<?, ?> errSync = new AsynchronousStreamCopy<>(process.getErrorStream(), true, System.err, false);
    errSync.start();
    return new Process()
    {

      @Override
      public OutputStream getOutputStream()
      {
        return process.getOutputStream();
      }

      @Override
      public InputStream getInputStream()
      {
        return process.getInputStream();
      }

      @Override
      public InputStream getErrorStream()
      {
        return process.getErrorStream();
      }

      @Override
      public int waitFor() throws InterruptedException
      {
        int result = process.waitFor();
        inSync.waitFor();
        errSync.waitFor();
        return result;
      }

      @Override
      public int exitValue()
      {
        return process.exitValue();
      }

      @Override
      public void destroy()
      {
        process.destroy();
      }

    };
  }

  /**
   * Appends one labelled line per item and returns the same builder for chaining. A missing system
   * property appears as the text 'null'.
   */
  @Nonnull
  public static StringBuilder fillinSystemInfo(@Nonnull StringBuilder sb)
  {
    sb.append("Platform:    ").append(OSUtil.getPlatformString()).append("\n");
    sb.append("Language:    ").append(System.getProperty("user.language")).append("\n");
    sb.append("Timezone:    ").append(System.getProperty("user.timezone")).append("\n");
    sb.append("Country:     ").append(System.getProperty("user.country")).append("\n");
    sb.append("User:        ").append(System.getProperty("user.name")).append("\n");
    sb.append("WorkingDir:  ").append(FileUtil.getWorkingDir()).append("\n");
    sb.append("UserHome:    ").append(FileUtil.getUserHome()).append("\n");
    sb.append("UserDesktop: ").append(FileUtil.getUserDesktop()).append("\n");
    sb.append("TempDir:     ").append(FileUtil.getSystemTempDir()).append("\n");
    sb.append("JavaHome:    ").append(FileUtil.getJavaHome()).append("\n");
    sb.append(System.getProperty("java.runtime.name")).append(" ")
        .append(System.getProperty("java.runtime.version")).append(" (")
        .append(System.getProperty("java.vm.name")).append(")").append("\n");

    return sb;
  }

  public static void redirectOutput(@Nullable String outputFile, @Nonnull Runnable code)
  {
    redirectOutput(outputFile, null, code);
  }

  public static void redirectOutput(@Nullable String outputFile, @Nullable String errorFile, @Nonnull Runnable code)
  {
    redirectOutput(StreamUtil.createPrintStreamForFile(outputFile), StreamUtil.createPrintStreamForFile(errorFile), code);
  }

  /**
   * Runs code with both System.out and System.err discarded, and restores them afterwards.
   */
  public static void noOutput(@Nonnull Runnable code)
  {
    redirectOutput(new PrintStream(StreamUtil.nullOutputStream()), new PrintStream(StreamUtil.nullOutputStream()), code);
  }

  /**
   * A null stream leaves that System stream untouched, and only replaced streams are backed up.
   * The nested finally blocks ensure, even when code throws, that both System streams are flushed,
   * the passed streams closed and the originals restored, error before output. The passed streams
   * are closed here, so callers cannot reuse them afterwards.
   */
  public static void redirectOutput(@Nullable PrintStream out, @Nullable PrintStream err, @Nonnull Runnable code)
  {
    PrintStream backupOutputStream = out != null ? System.out : null;
    try
    {
      PrintStream backupErrorStream = err != null ? System.err : null;
      try
      {
        try
        {
          if (out != null)
          {
            System.setOut(out);
          }
          if (err != null)
          {
            System.setErr(err);
          }
          code.run();
        }
        finally
        {
          // Flushes whatever the System streams currently point to before the passed streams are
          // closed below.
          System.out.flush();
          System.err.flush();
          if (out != null)
          {
            out.close();
          }
          if (err != null)
          {
            err.close();
          }
        }
      }
      finally
      {
        if (backupErrorStream != null)
        {
          System.setErr(backupErrorStream);
        }
      }
    }
    finally
    {
      if (backupOutputStream != null)
      {
        System.setOut(backupOutputStream);
      }
    }
  }

  /**
   * Splits the command on whitespace with StringTokenizer, so no quoting is understood and an
   * argument containing a space becomes two. Blocks until the child exits and returns its exit
   * code.
   */
  private static int exec(String command) throws IOException, InterruptedException
  {
    StringTokenizer st = new StringTokenizer(command);
    String[] cmdArray = new String[st.countTokens()];
    for (int i = 0; st.hasMoreTokens(); i++)
    {
      cmdArray[i] = st.nextToken();
    }
    return new ProcessBuilder(cmdArray).start().waitFor();
  }

  /**
   * SimpleDateFormat is not thread-safe. These three instances are used only inside the static
   * synchronized setSystemDateTime, which holds the SystemUtil class lock.
   */
  @GuardedBy("this")
  private final static SimpleDateFormat WIN_DATE_FORMAT = new SimpleDateFormat("dd-MM-yy");

  @GuardedBy("this")
  private final static SimpleDateFormat WIN_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

  @GuardedBy("this")
  private final static SimpleDateFormat LINUX_DATETIME_FORMAT = new SimpleDateFormat("MMddHHmmyyyy");

  /**
   * On Windows this runs 'cmd /C date' with dd-MM-yy and then 'cmd /C time' with HH:mm:ss. On
   * every other OS it runs a single 'date MMddHHmmyyyy', which carries no seconds. A non-zero exit
   * code becomes an IOException; on Windows, a failing time command comes after the date has
   * already been changed.
   */
  public static synchronized void setSystemDateTime(Date date) throws IOException, InterruptedException
  {
    if (OSUtil.isWindows())
    {
      String s = WIN_DATE_FORMAT.format(date);
      String cmd = "cmd /C date " + s;
      LOG.info("setSystemDateTime " + cmd);
      int result = exec(cmd);
      if (result != 0)
      {
        throw new IOException("date " + s + " returned: " + result);
      }
      s = WIN_TIME_FORMAT.format(date);
      cmd = "cmd /C time " + s;
      LOG.info("setSystemDateTime " + cmd);
      result = exec(cmd);
      if (result != 0)
      {
        throw new IOException("time " + s + " returned: " + result);
      }
    }
    else
    {
      String s = LINUX_DATETIME_FORMAT.format(date);
      String cmd = "date " + s;
      LOG.info("setSystemDateTime " + cmd);
      int result = exec(cmd);
      if (result != 0)
      {
        throw new IOException("date " + s + " returned: " + result);
      }
    }
  }

  /**
   * Turns an InterruptedException into an unchecked one through ExceptionUtil, so callers need no
   * checked handling.
   */
  public static int waitForForced(@Nonnull Process p)
  {
    try
    {
      return p.waitFor();
    }
    catch (InterruptedException e)
    {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  //---------------------------------------------------------------------
  //- Process stuff -----------------------------------------------------
  //---------------------------------------------------------------------
  public static class ProcessInfo
  {

    /**
     * Command and PID kept as text, exactly as parsed from the OS process listing.
     */
    private final String mCmd;
    private final String mPID;

    ProcessInfo(String cmd, String PID)
    {
      mCmd = cmd;
      mPID = PID;
    }

    public String getCmd()
    {
      return mCmd;
    }

    public String getPID()
    {
      return mPID;
    }

    @Override
    public String toString()
    {
      return mPID + " " + mCmd;
    }

    /**
     * Kills by PID through SystemUtil.kill and throws the same exceptions.
     */
    public void kill() throws IOException, InterruptedException
    {
      SystemUtil.kill(mPID);
    }

  }

  /**
   * Adds one ProcessInfo per running process to list, when list is given, and returns how many
   * were found; passing null just counts. Windows parses tasklist output here, macOS and Linux are
   * delegated, and any other OS gets UnsupportedOperationException.
   */
  public static int listAllProcesses(@Nullable Collection<ProcessInfo> list) throws IOException, InterruptedException
  {
    if (OSUtil.isWindows())
    {
      ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "tasklist");
      // The child's output is gathered into a string. A non-zero exit code aborts with
      // IllegalStateException.
      AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
      int cmdResult = ap.waitFor();
      if (cmdResult != 0)
      {
        throw new IllegalStateException(pb.command() + " returned " + cmdResult);
      }
      String cmd = null;
      int count = 0;
      for (Iterator<String> i = StringUtil.lines(ap.getInputResult()).iterator(); i.hasNext();)
      {
        String line = i.next();
        // Header lines are skipped until the separator line of '=' runs that tasklist prints under
        // its column titles.
        if (!line.startsWith("=="))
        {
          continue;
        }
        // The widths of the first two '=' runs give the fixed widths of the name and PID columns.
        // A separator starting '===== ====' gives cmdCol 5 and pidCol 4, so the row 'java  1234
        // ...' yields name 'java' from characters 0-4 and PID '1234' from characters 6-9.
        String[] cols = StringUtil.splitToArray(line, ' ');
        int cmdCol = cols[0].length();
        int pidCol = cols[1].length();
        while (i.hasNext())
        {
          line = i.next();
          // Rows too short to hold both columns, such as a trailing blank line, are skipped. Rows
          // whose name or PID is empty after trimming are not counted.
          if (line.length() < cmdCol + 1 + pidCol)
          {
            continue;
          }
          ProcessInfo pi = new ProcessInfo(line.substring(0, cmdCol).trim(), line.substring(cmdCol + 1, cmdCol + 1 + pidCol).trim());
          if (!StringUtil.isEmpty(pi.getCmd())
              && !StringUtil.isEmpty(pi.getPID()))
          {
            count++;
            if (list != null)
            {
              list.add(pi);
            }
          }
        }
        // All data rows follow the one separator line, so the outer loop ends once they are
        // consumed.
        break;
      }
      return count;
    }
    if (OSUtil.isMac())
    {
      return OSXUtil.listAllProcesses(list);
    }
    if (OSUtil.isLinux())
    {
      return LinuxUtil.listAllProcesses(list);
    }
    throw new UnsupportedOperationException(OSUtil.getOSName() + " is not supported");
  }

  /**
   * IOException and InterruptedException from the listing are only logged, and whatever was
   * gathered is returned; IllegalStateException and UnsupportedOperationException still propagate.
   * A non-empty filter keeps only entries whose command passes StringUtil.strLike; an empty or
   * null filter keeps all.
   */
  @Nonnull
  public static ArrayList<ProcessInfo> getProcessList(@Nullable String filter)
  {
    ArrayList<ProcessInfo> result = new ArrayList<>();
    try
    {
      SystemUtil.listAllProcesses(result);
    }
    catch (IOException | InterruptedException e)
    {
      LOG.warning(e.getMessage());
    }
    if (!StringUtil.isEmpty(filter))
    {
      result.removeIf(pi -> !StringUtil.strLike(pi.getCmd(), filter, true));
    }
    return result;
  }

  /**
   * Windows uses taskkill with /f, which forces termination; Unix-like systems send kill's default
   * signal. A non-zero exit code raises IllegalStateException that includes the command's error
   * output.
   */
  public static void kill(@Nonnull String pid) throws IOException, InterruptedException
  {
    LOG.info("killing process " + pid);
    ProcessBuilder pb;
    if (OSUtil.isWindows())
    {
      pb = new ProcessBuilder("cmd", "/c", "taskkill", "/f", "/pid", pid);
    }
    else if (OSUtil.isUnixDerivate())
    {
      pb = new ProcessBuilder("kill", pid);
    }
    else
    {
      throw new UnsupportedOperationException(OSUtil.getOSName() + " is not supported");
    }
    AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
    int cmdResult = ap.waitFor();
    if (cmdResult != 0)
    {
      throw new IllegalStateException(pb.command() + " returned " + cmdResult + "\n" + ap.getErrorResult());
    }
  }

  /**
   * Kills every process whose command matches nameFilter; an empty filter matches every listed
   * process. IOException and InterruptedException are logged per process and the loop goes on. An
   * IllegalStateException from a failed kill command propagates and stops the remaining kills.
   */
  public static void killByName(@Nonnull String nameFilter)
  {
    for (ProcessInfo pi : getProcessList(nameFilter))
    {
      try
      {
        pi.kill();
      }
      catch (IOException | InterruptedException e)
      {
        LOG.warning("Could not kill '" + pi + "' ('" + nameFilter + "'): " + e.getMessage());
      }
    }
  }

  //---------------------------------------------------------------------
  //- Clipboard stuff ---------------------------------------------------
  //---------------------------------------------------------------------
  public static String getClipboardString()
  {
    // Content without a plain-text flavour, or an I/O failure while reading it, yields the empty
    // string. In a headless JVM, getSystemClipboard throws HeadlessException, which is not caught
    // here.
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable t = cb.getContents(null);
    try
    {
      return (String)t.getTransferData(DataFlavor.stringFlavor);
    }
    catch (UnsupportedFlavorException | IOException e)
    {
      return "";
    }
  }

  public static void setClipboardString(String value)
  {
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    // No clipboard owner is registered, so nothing is notified when another application takes the
    // clipboard over.
    cb.setContents(new StringSelection(value), null);
  }

  //---------------------------------------------------------------------
  //- System Info stuff -------------------------------------------------
  //---------------------------------------------------------------------
  private static File getTargetFile(@Nonnull File fileOrDirectory, String filename)
  {
    // An existing directory gets filename appended and an existing regular file is used as is. A
    // path that is neither, for example one that does not exist, is rejected with
    // IllegalArgumentException.
    if (fileOrDirectory.isDirectory())
    {
      return new File(fileOrDirectory, filename);
    }
    if (fileOrDirectory.isFile())
    {
      return fileOrDirectory;
    }
    throw new IllegalArgumentException("'" + fileOrDirectory + "' is not a supported target");
  }

  /**
   * Property keys read by writeSystemInfo. The two 'ms' keys switch on extra Windows reports just
   * by being present, whatever their value. 'prefix' is prepended to the file names with a dot,
   * and 'header' becomes the first line of the main report.
   */
  public static final String KEY_SYSINFO_MS = "ms.sysinfo";
  public static final String KEY_SYSINFO_MS_CMD = "ms.sysinfo.cmd";
  public static final String KEY_SYSINFO_PREFIX = "prefix";
  public static final String KEY_SYSINFO_HEADER = "header";

  /**
   * Writes system reports for the current OS into target. A directory gets one file per report;
   * with an existing file, every report is directed at that one file. Errors in one report are
   * logged and do not stop the others. On an OS that is neither Windows, Linux nor macOS, nothing
   * is written.
   */
  public static void writeSystemInfo(@Nonnull File target, @Nullable Properties properties)
  {
    FileUtil.mkdirsLenient(target);
    String prefix = "";
    boolean msSysInfo = false;
    boolean msSysInfoCmd = false;
    String header = null;
    if (properties != null)
    {
      prefix = properties.getProperty(KEY_SYSINFO_PREFIX, "");
      // A dot is added only to a non-empty prefix: prefix 'host1' gives names like
      // 'host1.windows.sysinfo.txt', and no prefix gives 'windows.sysinfo.txt'.
      if (!StringUtil.isEmpty(prefix))
      {
        prefix += ".";
      }
      // An empty header is turned into null, so no blank first line is written.
      header = StringUtil.onEmpty(properties.getProperty(KEY_SYSINFO_HEADER), null);
      msSysInfo = properties.containsKey(KEY_SYSINFO_MS);
      msSysInfoCmd = properties.containsKey(KEY_SYSINFO_MS_CMD);
    }
    if (OSUtil.isWindows())
    {
      if (msSysInfo)
      {
        File file = getTargetFile(target, prefix + "ms." + "sysinfo.txt");
        // With a directory target, the Windows report is created straight in its own file. With a
        // file target, it is generated into a temporary file whose text is then written to the
        // target, and the temporary file is deleted afterwards.
        if (target.isDirectory())
        {
          try
          {
            WindowsUtil.createSystemInfoFile(file);
          }
          catch (IOException | InterruptedException e1)
          {
            LOG.log(Level.WARNING, file.toString(), e1);
          }
        }
        else
        {
          File tempFile = FileUtil.createTempFile();
          try
          {
            WindowsUtil.createSystemInfoFile(tempFile);
          }
          catch (IOException | InterruptedException e1)
          {
            LOG.log(Level.WARNING, tempFile.toString(), e1);
          }
          try (Writer w = FileUtil.getLazyBufferedWriter(file))
          {
            String s = FileUtil.readStringFromFile(tempFile.getPath(), Charset.defaultCharset().name(), null);
            // An empty or unreadable temporary report, for instance after a failed generation,
            // leads to nothing being written.
            if (!StringUtil.isEmpty(s))
            {
              w.write(s + "\n");
            }
          }
          catch (IOException e1)
          {
            LOG.log(Level.WARNING, file.toString(), e1);
          }
          FileUtil.delete(tempFile);
        }
      }
      if (msSysInfoCmd)
      {
        File file = getTargetFile(target, prefix + "windows." + "sysinfo.cmd.txt");
        try (Writer w = FileUtil.getLazyBufferedWriter(file))
        {
          w.write(WindowsUtil.getSysInfo());
        }
        catch (IOException | InterruptedException e1)
        {
          LOG.log(Level.WARNING, file.toString(), e1);
        }
      }
      File file = getTargetFile(target, prefix + "windows." + "sysinfo.txt");
      try (Writer w = FileUtil.getLazyBufferedWriter(file))
      {
        if (header != null)
        {
          w.write(header + "\n");
        }
        WindowsUtil.writeSysInfo(w);
      }
      catch (IOException | InterruptedException e1)
      {
        LOG.log(Level.WARNING, file.toString(), e1);
      }
    }
    else if (OSUtil.isLinux())
    {
      File file = getTargetFile(target, prefix + "linux." + "sysinfo.txt");
      try (Writer w = FileUtil.getLazyBufferedWriter(file))
      {
        if (header != null)
        {
          w.write(header + "\n");
        }
        LinuxUtil.writeSysInfo(w);
      }
      catch (IOException | InterruptedException e1)
      {
        LOG.log(Level.WARNING, file.toString(), e1);
      }
    }
    else if (OSUtil.isMac())
    {
      File file = getTargetFile(target, prefix + "osx." + "sysinfo.txt");
      try (Writer w = FileUtil.getLazyBufferedWriter(file))
      {
        if (header != null)
        {
          w.write(header + "\n");
        }
        OSXUtil.writeSysInfo(w);
      }
      catch (IOException | InterruptedException e1)
      {
        LOG.log(Level.WARNING, file.toString(), e1);
      }
    }
  }

  //---------------------------------------------------------------------
  //- HWInfo stuff ----------------------------------------------------
  //---------------------------------------------------------------------
  public static class HWInfo
  {

    /**
     * A separate logger named 'HWInfo' that shadows the outer LOG inside this class.
     */
    private final static Logger LOG = Logger.getLogger("HWInfo");

    /**
     * Same result as getEthernetAddress, including the copy of the cached array.
     */
    @Deprecated
    public static byte[] getEthernetAddressAsBytes()
    {
      return getEthernetAddress();
    }

    /**
     * Colon-separated hex bytes in upper case, one HexUtil.byteToHex call per byte. Null gives the
     * text 'null' and an empty array gives an empty string.
     */
    public static String ethernetAddressToString(byte[] address)
    {
      if (address == null)
      {
        return "null";
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : address)
      {
        if (sb.length() > 0)
        {
          sb.append(':');
        }
        sb.append(HexUtil.byteToHex(b));
      }
      return sb.toString().toUpperCase();
    }

    /**
     * Walks the interfaces in enumeration order and returns the first hardware address of exactly
     * six bytes, the usual MAC length; interfaces reporting none, typically loopback, are passed
     * over. Returns null when there are no interfaces, none has such an address, or the
     * enumeration throws SocketException.
     */
    public static synchronized byte[] getEthernetAddressUncached()
    {
      try
      {
        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
        if (!nis.hasMoreElements())
        {
          LOG.log(Level.INFO, "No NetworkInterfaces available!");
          return null;
        }
        while (nis.hasMoreElements())
        {
          NetworkInterface ni = nis.nextElement();
          byte[] hwAddr = ni.getHardwareAddress();
          if (hwAddr != null && hwAddr.length == 6)
          {
            return hwAddr;
          }
        }
        LOG.log(Level.INFO, "No MAC Address available!");
        return null;
      }
      catch (SocketException e)
      {
        LOG.log(Level.SEVERE, "Problem getting NetworkInterfaces", e);
        return null;
      }
    }

    /**
     * Written only under the class lock in getEthernetAddress; once set, whether real or random,
     * it does not change for the life of the JVM.
     */
    private static byte[] ETHERNET_ADDRESS = null;

    /**
     * Computes the address once: the first real six-byte address, or a random dummy when none
     * exists. A clone is returned so callers cannot alter the cached array.
     */
    public static synchronized byte[] getEthernetAddress()
    {
      if (ETHERNET_ADDRESS == null)
      {
        ETHERNET_ADDRESS = getEthernetAddressUncached();
        if (ETHERNET_ADDRESS == null)
        {
          ETHERNET_ADDRESS = getDummyAddress();
        }
      }
      return ETHERNET_ADDRESS.clone();
    }

    private final static AtomicReference<Random> RANDOM = new AtomicReference<>();

    /**
     * Lazily creates one SecureRandom. After compareAndSet the reference is read again, so a
     * caller that lost the race returns the winner's instance and all callers share one generator.
     */
    public static Random getRandomNumberGenerator()
    {
      Random result = RANDOM.get();
      if (result == null)
      {
        RANDOM.compareAndSet(null, new SecureRandom());
        result = RANDOM.get();
      }
      return result;
    }

    /**
     * Six random bytes with the lowest bit of the first byte set. That bit marks the address as
     * multicast, so it cannot equal any adapter's real unicast address.
     */
    private static synchronized byte[] getDummyAddress()
    {
      Random rnd = getRandomNumberGenerator();
      byte[] dummy = new byte[6];
      rnd.nextBytes(dummy);
      dummy[0] |= 1;
      return dummy;
    }

  }

  //---------------------------------------------------------------------
  //- Port stuff --------------------------------------------------------
  //---------------------------------------------------------------------
  public static class PortInfo
  {

    /**
     * Immutable record of one socket entry. Each address field holds IP and port in one string,
     * and the getters below split it at the last colon.
     */
    private final String mProto;

    private final String mLocalAddress; // <ip> <sep> <port>

    private final String mForeignAddress; // <ip> <sep> <port>

    private final String mState;

    private final String mService;

    private final String mExecutable;

    private final String mPID;

    public PortInfo(String proto,
        String localAddress,
        String foreignAddress,
        String state,
        String service,
        String executable,
        String PID)
    {
      mProto = proto;
      mLocalAddress = localAddress;
      mForeignAddress = foreignAddress;
      mState = state;
      mService = service;
      mExecutable = executable;
      mPID = PID;
    }

    public String getProto()
    {
      return mProto;
    }

    public String getLocalAddress()
    {
      return mLocalAddress;
    }

    /**
     * The port is the text after the last ':', so an IPv6 form like '[::1]:8080' still gives 8080.
     * A missing or non-numeric port gives -1.
     */
    public int getLocalPort()
    {
      return StringUtil.parseInt(StringUtil.rightOfLast(mLocalAddress, ":"), -1);
    }

    public String getLocalIP()
    {
      return StringUtil.leftOfLast(mLocalAddress, ":");
    }

    public String getForeignAddress()
    {
      return mForeignAddress;
    }

    public int getForeignPort()
    {
      return StringUtil.parseInt(StringUtil.rightOfLast(mForeignAddress, ":"), -1);
    }

    public String getForeignIP()
    {
      return StringUtil.leftOfLast(mForeignAddress, ":");
    }

    public String getState()
    {
      return mState;
    }

    public String getService()
    {
      return mService;
    }

    public String getExecutable()
    {
      return mExecutable;
    }

    public String getPID()
    {
      return mPID;
    }

    /**
     * Returns a modified copy and leaves the receiver unchanged, so instances can be shared
     * freely.
     */
    public PortInfo changeExecutable(String exe)
    {
      return new PortInfo(mProto, mLocalAddress, mForeignAddress, mState, mService, exe, mPID);
    }

    public PortInfo changeService(String srv)
    {
      return new PortInfo(mProto, mLocalAddress, mForeignAddress, mState, srv, mExecutable, mPID);
    }

    /**
     * True when protocol, local address and foreign address are all non-empty; state, service,
     * executable and PID may be missing.
     */
    public boolean isReasonable()
    {
      return !StringUtil.isEmpty(mProto)
          && !StringUtil.isEmpty(mLocalAddress)
          && !StringUtil.isEmpty(mForeignAddress);
    }

    @Override
    public String toString()
    {
      return "PortInfo{mProto='" + mProto + '\'' + ", mLocalAddress='" + mLocalAddress + '\'' + ", mForeignAddress='" + mForeignAddress + '\'' + ", mState='"
          + mState + '\'' + ", mService='" + mService + '\'' + ", mExecutable='" + mExecutable + '\'' + ", mPID='" + mPID + '\'' + '}';
    }

    /**
     * Compares all seven fields, treating nulls as equal to each other, in step with hashCode
     * below. Two records that differ only in PID or executable are therefore distinct.
     */
    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (o == null || getClass() != o.getClass())
      {
        return false;
      }

      PortInfo portInfo = (PortInfo)o;

      if (mProto != null ? !mProto.equals(portInfo.mProto) : portInfo.mProto != null)
      {
        return false;
      }
      if (mLocalAddress != null ? !mLocalAddress.equals(portInfo.mLocalAddress) : portInfo.mLocalAddress != null)
      {
        return false;
      }
      if (mForeignAddress != null ? !mForeignAddress.equals(portInfo.mForeignAddress) : portInfo.mForeignAddress != null)
      {
        return false;
      }
      if (mState != null ? !mState.equals(portInfo.mState) : portInfo.mState != null)
      {
        return false;
      }
      if (mService != null ? !mService.equals(portInfo.mService) : portInfo.mService != null)
      {
        return false;
      }
      if (mExecutable != null ? !mExecutable.equals(portInfo.mExecutable) : portInfo.mExecutable != null)
      {
        return false;
      }
      return mPID != null ? mPID.equals(portInfo.mPID) : portInfo.mPID == null;

    }

    /**
     * Folds the same seven fields as equals with the factor 31, using 0 for null fields.
     */
    @Override
    public int hashCode()
    {
      int result = mProto != null ? mProto.hashCode() : 0;
      result = 31 * result + (mLocalAddress != null ? mLocalAddress.hashCode() : 0);
      result = 31 * result + (mForeignAddress != null ? mForeignAddress.hashCode() : 0);
      result = 31 * result + (mState != null ? mState.hashCode() : 0);
      result = 31 * result + (mService != null ? mService.hashCode() : 0);
      result = 31 * result + (mExecutable != null ? mExecutable.hashCode() : 0);
      result = 31 * result + (mPID != null ? mPID.hashCode() : 0);
      return result;
    }

  }

  /**
   * Windows reads COMPUTERNAME from the cached environment copy and gives null if it is absent.
   * macOS and other Unix-like systems delegate to their helpers, and any other platform throws
   * UnsupportedOperationException.
   */
  public static String getComputerName()
  {
    if (OSUtil.isWindows())
    {
      return getEnvironment().getProperty("COMPUTERNAME");
    }
    if (OSUtil.isMac())
    {
      return OSXUtil.getComputerName();
    }
    if (OSUtil.isUnixDerivate())
    {
      return UnixUtil.getEtcHostName();
    }
    throw new UnsupportedOperationException(OSUtil.getPlatformString());
  }

  //---------------------------------------------------------------------
  //- Misc stuff --------------------------------------------------------
  //---------------------------------------------------------------------
  public static void showProperties()
  {
    // Prints all JVM system properties through PropertiesUtil.list.
    PropertiesUtil.list(System.getProperties());
  }

  public static void showEnvironment()
  {
    // Prints the cached environment copy from getEnvironment the same way.
    PropertiesUtil.list(getEnvironment());
  }

  /**
   * Elapsed wall-clock milliseconds since startMillis; the result can be negative after the system
   * clock is set back.
   */
  public static long currentTimeMillisDiff(long startMillis)
  {
    return System.currentTimeMillis() - startMillis;
  }

  public static String currentTimeMillisDiffString(long startMillis)
  {
    return StringUtil.millisecondsToSecondsStringPrecise(currentTimeMillisDiff(startMillis));
  }

  /**
   * Whole seconds since the epoch, truncated: 1999 ms gives 1.
   */
  public static long currentTimeSeconds()
  {
    return System.currentTimeMillis() / ONE_SECOND_MS;
  }

  @Nonnull
  public static File getSystemRoot()
  {
    // Uses the SystemDrive environment variable, falling back to 'c:', and appends the platform
    // separator.
    return new File(SystemUtil.getEnvironment().getProperty("SystemDrive", "c:") + File.separator);
  }

  // elevated if a file can be written to the system drive root
  private static final BooleanSupplier IS_ELEVATED = ObjectUtil.lazyBool(() -> {
    // Non-Windows processes are reported as not elevated without any probe.
    if (!OSUtil.isWindows()) return Boolean.FALSE;
    int count = 0;
    // Picks the first unused probe name by counting up: with aba_che_0.txt and aba_che_1.txt
    // present, aba_che_2.txt is used, so no existing file is appended to or deleted.
    File dummyFile = new File(getSystemRoot(), "aba_che_" + count++ + ".txt");
    while (dummyFile.exists())
    {
      dummyFile = new File(getSystemRoot(), "aba_che_" + count++ + ".txt");
    }

    try
    {
      // Writes one character in append mode. Any IOException, for instance access denied, means
      // not elevated. The finally block removes the probe whether or not the write succeeded.
      try (FileWriter fw = new FileWriter(dummyFile, true))
      {
        fw.write('X');
      }
      return Boolean.TRUE;
    }
    catch (IOException ex)
    {
      return Boolean.FALSE;
    }
    finally
    {
      FileUtil.delete(dummyFile);
    }
  });

  public static boolean isCurrentProcessElevated()
  {
    return IS_ELEVATED.getAsBoolean();
  }

  @Nullable
  public static PasswordAuthentication getCurlAuthFromNTFSUserSignerRc()
  {
    return getCurlAuthFromNTFSUserSignerRc("signerrc");
  }

  /**
   * Reads the named file in the user's home with FileUtil.getCurlUserPwdFromNTFSStream; the
   * no-argument overload uses 'signerrc'.
   */
  @Nullable
  public static PasswordAuthentication getCurlAuthFromNTFSUserSignerRc(String rcName)
  {
    return FileUtil.getCurlUserPwdFromNTFSStream(new File(FileUtil.getUserHome(), rcName));
  }

  /**
   * Prefers '.netrc' in the user home and falls back to '_netrc' only when '.netrc' does not
   * exist.
   */
  @Nonnull
  public static Map<String, PasswordAuthentication> getNetrcAuth()
  {
    File f = new File(FileUtil.getUserHome(), ".netrc");
    if (f.exists())
    {
      return FileUtil.readNetrcFile(f);
    }
    return FileUtil.readNetrcFile(new File(FileUtil.getUserHome(), "_netrc"));
  }

  /**
   * Writes '_netrc' on Windows and '.netrc' elsewhere. On Windows, a '.netrc' that getNetrcAuth
   * preferred is therefore not the file being updated.
   */
  public static void storeNetrcAuth(Map<String, PasswordAuthentication> pwds) throws IOException
  {
    FileUtil.writeNetrcFile(new File(FileUtil.getUserHome(), OSUtil.isWindows() ? "_netrc" : ".netrc"), pwds);
  }

  //---------------------------------------------------------------------
  //- command line parsing ---------------------------------------------
  //---------------------------------------------------------------------
  @SuppressWarnings("unchecked")
  private static void applyValue(@Nonnull Object target, @Nonnull Field field, int index, @Nonnull String[] args)
  {
    // For a non-boolean field, the value is the argument after the option at index, if there is
    // one; otherwise the field is left unchanged. A Boolean or boolean field is set to true and
    // consumes nothing, so '-verbose' alone switches a flag on.
    if (field.getType() != Boolean.class && field.getType() != Boolean.TYPE)
    {
      if (args.length > index + 1)
      {
        applyValue(target, field, args[index + 1]);
      }
    }
    else
    {
      // boolean option without value -> enable it
      applyValue(target, field, Boolean.TRUE.toString());
    }
  }

  /**
   * Converts the text to the field's type and stores it. A field whose type List can be assigned
   * to, such as List or Collection, collects repeated options into a list, with an ArrayList
   * created if the field is null. A Map field collects 'key=value' pairs into a TreeMap created on
   * demand. Any other field is overwritten with ObjectUtil.valueOf(value, type). Reflection
   * failures become unchecked exceptions that carry the field name.
   */
  @SuppressWarnings("unchecked")
  private static void applyValue(@Nonnull Object target, @Nonnull Field field, String value)
  {
    try
    {
      // Lets private fields of the target be written.
      field.setAccessible(true);
      if (field.getType().isAssignableFrom(List.class))
      {
        List list = (List)field.get(target);
        if (list == null)
        {
          list = new ArrayList();
          field.set(target, list);
        }
        // Elements are converted only when the list's type argument is a concrete class, so
        // List<Integer> turns '5' into 5. A type variable, a wildcard or a raw List stores the
        // plain string.
        if (field.getGenericType() instanceof ParameterizedType pt)
        {
          if (pt.getActualTypeArguments()[0] instanceof Class)
          {
            list.add(ObjectUtil.valueOf(value, (Class)pt.getActualTypeArguments()[0]));
          }
          else
          {
            // pure generic param types not supported
            list.add(value);
          }
        }
        else
        {
          list.add(value);
        }
      }
      else if (field.getType().isAssignableFrom(Map.class))
      {
        Map map = (Map)field.get(target);
        if (map == null)
        {
          map = new TreeMap();
          field.set(target, map);
        }
        // 'level=3' splits into key 'level' and value '3'; without an '=' the value part falls
        // back to the empty string. Key and value are converted separately, each according to
        // whether its type argument is a concrete class.
        String v1 = StringUtil.leftOf(value, "=");
        String v2 = StringUtil.rightOf(value, '=', "");
        if (field.getGenericType() instanceof ParameterizedType pt)
        {
          if (pt.getActualTypeArguments()[0] instanceof Class)
          {
            if (pt.getActualTypeArguments()[1] instanceof Class)
            {
              map.put(ObjectUtil.valueOf(v1, (Class)pt.getActualTypeArguments()[0]), ObjectUtil.valueOf(v2, (Class)pt.getActualTypeArguments()[1]));
            }
            else
            {
              map.put(ObjectUtil.valueOf(v1, (Class)pt.getActualTypeArguments()[0]), v2);
            }
          }
          else
          {
            if (pt.getActualTypeArguments()[1] instanceof Class)
            {
              map.put(v1, ObjectUtil.valueOf(v2, (Class)pt.getActualTypeArguments()[1]));
            }
            else
            {
              map.put(v1, v2);
            }
          }
        }
        else
        {
          map.put(v1, v2);
        }
      }
      else
      {
        field.set(target, ObjectUtil.valueOf(value, field.getType()));
      }
    }
    catch (ClassCastException cce)
    {
      throw ExceptionUtil.toUnchecked(cce, field.getName() + " -> " + value);
    }
    catch (IllegalAccessException e)
    {
      throw ExceptionUtil.toUnchecked(e, field.getName());
    }
  }

  private static void applyValue(@Nonnull Object target, @Nonnull Method method, int index, @Nonnull String[] args)
  {
    applyValue(target, method, index, args, null);
  }

  /**
   * Invokes an annotated method according to its parameter count. With none it is just called;
   * with one it gets key, or else args[index], converted to the parameter type; with two it gets a
   * key and a value. A non-null key replaces reading args[index], as for prefix matches. Methods
   * with more than two parameters give IllegalStateException.
   */
  private static void applyValue(@Nonnull Object target, @Nonnull Method method, int index, @Nonnull String[] args, @Nullable String key)
  {
    try
    {
      method.setAccessible(true);
      switch (method.getParameterCount())
      {
      case 0 ->
      {
        method.invoke(target);
      }
      case 1 ->
      {
        // try setting args[index] value
        String value = (key != null) ? key : (index < args.length) ? args[index] : null;
        method.invoke(target, ObjectUtil.valueOf(value, method.getParameterTypes()[0]));
      }
      case 2 ->
      {
        // try setting key=value or key value
        String v1 = key;
        // For '--set a=b' the caller passes the next index, so v1 is 'a=b' and is split into 'a'
        // and 'b'. For '--set a b', v1 is 'a' and index moves on, so v2 reads 'b'. When a key from
        // a prefix match is given, index is not advanced.
        if (v1 == null)
        {
          v1 = (index < args.length) ? args[index] : null;
          index++;
        }
        String v2;
        // if v1 is of format key=value use that, else use the following argument
        if (v1 != null && v1.contains("="))
        {
          v2 = StringUtil.rightOf(v1, '=', "");
          v1 = StringUtil.leftOf(v1, "=");
        }
        else
        {
          v2 = (index < args.length) ? args[index] : null;
        }
        method.invoke(target, ObjectUtil.valueOf(v1, method.getParameterTypes()[0]), ObjectUtil.valueOf(v2, method.getParameterTypes()[1]));
      }
      default -> throw new IllegalStateException("Methods with more then 2 params are not supported (" + method.getName() + ")");
      }
    }
    catch (IllegalAccessException | InvocationTargetException e)
    {
      throw ExceptionUtil.toUnchecked(e, method.getName());
    }
  }

  /**
   * Marks the option as seen for the mandatory check. For a stopProcessing option it throws
   * ControlFlowBreakException to abandon the remaining arguments; parseCommandLine catches it and
   * still runs the mandatory check.
   */
  private static void checkProcessing(@Nonnull CommandLineOption co, @Nonnull HashSet<CommandLineOption> processeds) throws ControlFlowBreakException
  {
    processeds.add(co);
    // special option stops further parameter processing
    if (co.stopProcessing())
    {
      ExceptionUtil.breakControlFlow();
    }
  }

  @SuppressWarnings(
  {
      "ValueOfIncrementOrDecrementUsed", "ControlFlowStatementWithoutBraces"
  })
  public static void parseCommandLine(@Nullable String[] args, @Nullable Object target)
  {
    // A null target is a no-op; even the mandatory check is skipped.
    if (target == null)
    {
      return;
    }
    // Mandatory options are collected before the loop, so options whose arguments never appear are
    // still checked.
    HashSet<CommandLineOption> mandatoryOptions = new HashSet<>();
    for (Field field : target.getClass().getDeclaredFields())
    {
      CommandLineOption co = field.getAnnotation(CommandLineOption.class);
      if (co != null)
      {
        if (co.mandatory())
        {
          mandatoryOptions.add(co);
        }
      }
    }
    for (Method method : target.getClass().getDeclaredMethods())
    {
      CommandLineOption co = method.getAnnotation(CommandLineOption.class);
      if (co != null)
      {
        if (co.mandatory())
        {
          mandatoryOptions.add(co);
        }
      }
    }
    if (args == null)
    {
      // no arguments: only the mandatory check below applies
      args = new String[0];
    }
    HashSet<CommandLineOption> processedOptions = new HashSet<>();
    try
    {
      int index = 0;
      for (String arg : args)
      {
        for (Field field : target.getClass().getDeclaredFields())
        {
          CommandLineOption co = field.getAnnotation(CommandLineOption.class);
          if (co != null)
          {
            if (co.mandatory())
            {
              mandatoryOptions.add(co);
            }
            // Positional match: the option's index equals this argument's position, and the
            // argument itself is the value.
            if (co.index() == index)
            {
              applyValue(target, field, arg);
              checkProcessing(co, processedOptions);
            }
            else
            {
              if (StringUtil.is(co.value()))
              {
                // Exact name match: the value is the next argument, or true for booleans. The
                // continue moves on to the next field, skipping this field's prefix checks; it
                // does not move to the next argument.
                if (!co.ignoreCase() && arg.equals(co.value()))
                {
                  applyValue(target, field, index, args);
                  checkProcessing(co, processedOptions);
                  continue;
                }
                if (co.ignoreCase() && arg.equalsIgnoreCase(co.value()))
                {
                  applyValue(target, field, index, args);
                  checkProcessing(co, processedOptions);
                  continue;
                }
                // Aliases are consulted only when the option has a primary name. The break leaves
                // only the alias loop, so the same field's prefix checks still run afterwards.
                if (co.aliases() != null)
                {
                  for (String alias : co.aliases())
                  {
                    // The default alias "" stands for none; it must not match an empty argument.
                    if (StringUtil.isEmpty(alias))
                      continue;
                    if (!co.ignoreCase() && arg.equals(alias))
                    {
                      applyValue(target, field, index, args);
                      checkProcessing(co, processedOptions);
                      break;
                    }
                    if (co.ignoreCase() && arg.equalsIgnoreCase(alias))
                    {
                      applyValue(target, field, index, args);
                      checkProcessing(co, processedOptions);
                      break;
                    }
                  }
                }
              }
              // Prefix match: the rest of the argument is the value, so prefix '-D' on '-Dlevel=3'
              // gives 'level=3'. These checks run whether or not a name matched, except after a
              // continue above.
              if (StringUtil.is(co.prefix()))
              {
                if (co.ignoreCase())
                {
                  if (arg.regionMatches(true, 0, co.prefix(), 0, co.prefix().length()))
                  {
                    applyValue(target, field, arg.substring(co.prefix().length()));
                    checkProcessing(co, processedOptions);
                    continue;
                  }
                }
                else
                {
                  if (arg.startsWith(co.prefix()))
                  {
                    applyValue(target, field, arg.substring(co.prefix().length()));
                    checkProcessing(co, processedOptions);
                    continue;
                  }
                }
                if (co.prefixes() != null)
                {
                  for (String prefix : co.prefixes())
                  {
                    if (StringUtil.is(prefix))
                    {
                      if (co.ignoreCase())
                      {
                        if (arg.regionMatches(true, 0, prefix, 0, prefix.length()))
                        {
                          applyValue(target, field, arg.substring(prefix.length()));
                          checkProcessing(co, processedOptions);
                          break;
                        }
                      }
                      else
                      {
                        if (arg.startsWith(prefix))
                        {
                          applyValue(target, field, arg.substring(prefix.length()));
                          checkProcessing(co, processedOptions);
                          break;
                        }
                      }
                    }
                  }
                }
              }
              // Catch-all option: with no index, name or prefix it receives every argument,
              // including those other options already used.
              if (co.index() == -1 && StringUtil.isEmpty(co.value()) && StringUtil.isEmpty(co.prefix()))
              {
                applyValue(target, field, arg);
                checkProcessing(co, processedOptions);
              }
            }
          }
        }
        // Method options are filtered and sorted again for each argument, so order() decides which
        // annotated method sees an argument first.
        List<Method> methods = New.asArrayList(target.getClass().getDeclaredMethods());
        // filter and order
        methods.removeIf(m -> !m.isAnnotationPresent(CommandLineOption.class));
        methods.sort(Comparator.comparingInt(m -> m.getAnnotation(CommandLineOption.class).order()));
        for (Method method : methods)
        {
          CommandLineOption co = method.getAnnotation(CommandLineOption.class);
          if (co != null)
          {
            if (co.mandatory())
            {
              mandatoryOptions.add(co);
            }
            if (co.index() == index)
            {
              // Unlike a field, a positional method option goes through the method form of
              // applyValue, which reads args[index] itself.
              applyValue(target, method, index, args);
              checkProcessing(co, processedOptions);
            }
            else
            {
              if (StringUtil.is(co.value()))
              {
                if (!co.ignoreCase() && arg.equals(co.value()))
                {
                  // A name match on a method passes index + 1, so a one-parameter method receives
                  // the argument after the name, and a zero-parameter method is simply invoked.
                  applyValue(target, method, index + 1, args);
                  checkProcessing(co, processedOptions);
                  continue;
                }
                if (co.ignoreCase() && arg.equalsIgnoreCase(co.value()))
                {
                  applyValue(target, method, index + 1, args);
                  checkProcessing(co, processedOptions);
                  continue;
                }
                if (co.aliases() != null)
                {
                  for (String alias : co.aliases())
                  {
                    // The default alias "" stands for none; it must not match an empty argument.
                    if (StringUtil.isEmpty(alias))
                      continue;
                    if (!co.ignoreCase() && arg.equals(alias))
                    {
                      applyValue(target, method, index + 1, args);
                      checkProcessing(co, processedOptions);
                      break;
                    }
                    if (co.ignoreCase() && arg.equalsIgnoreCase(alias))
                    {
                      applyValue(target, method, index + 1, args);
                      checkProcessing(co, processedOptions);
                      break;
                    }
                  }
                }
              }
              if (StringUtil.is(co.prefix()))
              {
                if (co.ignoreCase())
                {
                  if (arg.regionMatches(true, 0, co.prefix(), 0, co.prefix().length()))
                  {
                    // For prefix matches the remainder is passed as key, so a two-parameter method
                    // gets 'level' and '3' from '-Dlevel=3'.
                    applyValue(target, method, index, args, arg.substring(co.prefix().length()));
                    checkProcessing(co, processedOptions);
                    continue;
                  }
                }
                else
                {
                  if (arg.startsWith(co.prefix()))
                  {
                    applyValue(target, method, index, args, arg.substring(co.prefix().length()));
                    checkProcessing(co, processedOptions);
                    continue;
                  }
                }
                if (co.prefixes() != null)
                {
                  for (String prefix : co.prefixes())
                  {
                    if (StringUtil.is(prefix))
                    {
                      if (co.ignoreCase())
                      {
                        if (arg.regionMatches(true, 0, prefix, 0, prefix.length()))
                        {
                          applyValue(target, method, index, args, arg.substring(prefix.length()));
                          checkProcessing(co, processedOptions);
                          break;
                        }
                      }
                      else
                      {
                        if (arg.startsWith(prefix))
                        {
                          applyValue(target, method, index, args, arg.substring(prefix.length()));
                          checkProcessing(co, processedOptions);
                          break;
                        }
                      }
                    }
                  }
                }
              }
              // The method catch-all is invoked with the current argument at index.
              if (co.index() == -1 && StringUtil.isEmpty(co.value()) && StringUtil.isEmpty(co.prefix()))
              {
                applyValue(target, method, index, args);
                checkProcessing(co, processedOptions);
              }
            }
          }
        }
        // Counts every argument, including those consumed as values of a preceding option.
        index++;
      }
    }
    catch (ControlFlowBreakException e)
    {
      // intended stop of the option processing
    }
    // Any mandatory option that no argument reached, or that lay after a stopProcessing option, is
    // reported; the message names only the first one left.
    mandatoryOptions.removeAll(processedOptions);
    if (!mandatoryOptions.isEmpty())
    {
      throw new IllegalArgumentException("Missing option: " + mandatoryOptions.iterator().next());
    }
  }

  /**
   * Reads the cached environment copy, not the live System.getenv. An unset variable gives
   * IllegalArgumentException rather than null.
   */
  @Nonnull
  public static String getEnvironmentProperty(@Nonnull String name) throws IllegalArgumentException
  {
    String value = getEnvironment().getProperty(name);
    if (value == null)
    {
      throw new IllegalArgumentException("ENV Variable '" + name + "' is not available.");
    }
    return value;
  }

  /**
   * The variable must exist and pass StringUtil.isInt; otherwise IllegalArgumentException is
   * thrown.
   */
  public static int getEnvironmentPropertyInt(@Nonnull String name) throws IllegalArgumentException
  {
    String value = getEnvironmentProperty(name);
    if (!StringUtil.isInt(value))
    {
      throw new IllegalArgumentException("ENV Variable '" + name + "' does not contain an int.");
    }
    return Integer.parseInt(value);
  }

  /**
   * An unset variable is read as the empty string, which StringUtil.parseInt resolves to
   * defaultValue.
   */
  public static int getEnvironmentPropertyInt(@Nonnull String name, int defaultValue) throws IllegalArgumentException
  {
    return StringUtil.parseInt(getEnvironmentProperty(name, ""), defaultValue);
  }

  /**
   * An unset or empty variable gives IllegalArgumentException; any other text is left to
   * StringUtil.parseBoolean.
   */
  public static boolean getEnvironmentPropertyBool(@Nonnull String name) throws IllegalArgumentException
  {
    String value = getEnvironmentProperty(name);
    if (StringUtil.isEmpty(value))
    {
      throw new IllegalArgumentException("ENV Variable '" + name + "' does not contain a boolean.");
    }
    return StringUtil.parseBoolean(value);
  }

  /**
   * An unset variable is read as the empty string and left to StringUtil.parseBoolean with
   * defaultValue.
   */
  public static boolean getEnvironmentPropertyBool(@Nonnull String name, boolean defaultValue) throws IllegalArgumentException
  {
    return StringUtil.parseBoolean(getEnvironmentProperty(name, ""), defaultValue);
  }

  @Nonnull
  public static String getEnvironmentProperty(@Nonnull String name, @Nonnull String defaultValue)
  {
    String value = getEnvironment().getProperty(name);
    return value == null ? defaultValue : value;
  }

  /**
   * Returns a new instance of type from its no-arg constructor, unless the system property
   * '<memberClass name>.<propertyName>' names another class and the build runs in a testing
   * environment. In that case the named class is loaded and instantiated instead. If loading or
   * constructing it fails, this is logged and the default type is used. Outside testing the
   * property is ignored with a warning. A failure to construct the default type is rethrown
   * unchecked.
   */
  @Nonnull
  public static <T> T createTestingOverrideable(@Nonnull @NonEmpty String propertyName, @Nonnull Class<T> type, @Nonnull Class<?> memberClass)
  {
    String propertyValue = System.getProperty(memberClass.getName() + "." + propertyName);
    if (StringUtil.is(propertyValue))
    {
      if (BuildUtil.isInAnyTestingEnvironment())
      {
        // testing+
        Class<T> alternativeClass = null;
        try
        {
          alternativeClass = (Class<T>)Class.forName(propertyValue);
        }
        catch (ClassNotFoundException | NoClassDefFoundError e)
        {
          LOG.warning("Could not load class '" + propertyValue + "' declared for '" + memberClass.getName() + "." + propertyName + "' !");
        }
        if (alternativeClass != null)
        {
          try
          {
            T result = alternativeClass.getConstructor().newInstance();
            LOG.info("Alternative instance '" + propertyValue + "' loaded for '" + memberClass.getName() + "." + propertyName + "'");
            return result;
          }
          catch (Throwable e)
          {
            LOG.log(Level.WARNING, "Could not create class '" + propertyValue + "' declared for '" + memberClass.getName() + "." + propertyName + "' !", e);
          }
        }
      }
      else
      {
        // not testing-
        LOG.warning("NOT IN TESTING: Alternative instance '" + propertyValue + "' NOT loaded for '" + memberClass.getName() + "." + propertyName + "' ! Using default implementation !");
      }
    }
    try
    {
      return type.getConstructor().newInstance();
    }
    catch (Throwable e)
    {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  /**
   * A system property wins over an environment variable of the same name. If neither is present,
   * IllegalArgumentException is thrown.
   */
  @Nonnull
  public static String getSysOrEnvProperty(@Nonnull String name) throws IllegalArgumentException
  {
    String value = System.getProperty(name);
    if (value == null)
    {
      value = getEnvironment().getProperty(name);
    }
    if (value == null)
    {
      throw new IllegalArgumentException("SYS or ENV Variable '" + name + "' is not available.");
    }
    return value;
  }

  /**
   * The value, from either source, must pass StringUtil.isInt; otherwise IllegalArgumentException
   * is thrown.
   */
  public static int getSysOrEnvPropertyInt(@Nonnull String name) throws IllegalArgumentException
  {
    String value = getSysOrEnvProperty(name);
    if (!StringUtil.isInt(value))
    {
      throw new IllegalArgumentException("SYS or ENV Variable '" + name + "' does not contain an int.");
    }
    return Integer.parseInt(value);
  }

  /**
   * A name absent from both sources is read as the empty string, which StringUtil.parseInt
   * resolves to defaultValue.
   */
  public static int getSysOrEnvPropertyInt(@Nonnull String name, int defaultValue) throws IllegalArgumentException
  {
    return StringUtil.parseInt(getSysOrEnvProperty(name, ""), defaultValue);
  }

  /**
   * A missing or empty value gives IllegalArgumentException; any other text is left to
   * StringUtil.parseBoolean.
   */
  public static boolean getSysOrEnvPropertyBool(@Nonnull String name) throws IllegalArgumentException
  {
    String value = getSysOrEnvProperty(name);
    if (StringUtil.isEmpty(value))
    {
      throw new IllegalArgumentException("SYS or ENV Variable '" + name + "' does not contain a boolean.");
    }
    return StringUtil.parseBoolean(value);
  }

  public static boolean getSysOrEnvPropertyBool(@Nonnull String name, boolean defaultValue) throws IllegalArgumentException
  {
    return StringUtil.parseBoolean(getSysOrEnvProperty(name, ""), defaultValue);
  }

  /**
   * A missing property is read as the empty string, which StringUtil.parseBoolean then decides.
   */
  public static boolean getSystemPropertyBool(@Nonnull String name)
  {
    String value = getSystemProperty(name, "");
    return StringUtil.parseBoolean(value);
  }

  /**
   * A missing property falls back to the text of defaultValue, and unparseable text to
   * defaultValue itself.
   */
  public static boolean getSystemPropertyBool(@Nonnull String name, boolean defaultValue)
  {
    return StringUtil.parseBoolean(getSystemProperty(name, String.valueOf(defaultValue)), defaultValue);
  }

  @Nonnull
  public static String getSysOrEnvProperty(@Nonnull String name, @Nonnull String defaultValue)
  {
    String value = System.getProperty(name);
    if (value == null)
    {
      value = getEnvironment().getProperty(name);
    }
    return value == null ? defaultValue : value;
  }

  @Nonnull
  public static String getSystemProperty(@Nonnull String name, @Nonnull String defaultValue)
  {
    String value = System.getProperty(name);
    return value == null ? defaultValue : value;
  }

  /**
   * Fills the tags in taggedString with values from the cached environment copy, using
   * StringUtil.replaceTag's tag syntax.
   */
  public static String replaceEnvironmentTags(String taggedString)
  {
    return StringUtil.replaceTag(taggedString, SystemUtil.getEnvironment());
  }

  /**
   * The JDK reads this property when building Windows command lines from ProcessBuilder arguments.
   * Unset counts as allowed, and only 'false' in any letter case disallows: 'FALSE' is disallowed,
   * while 'no' is allowed.
   */
  private static boolean isAmbiguousCommandsForProcessAllowed()
  {
    String value = System.getProperty("jdk.lang.Process.allowAmbiguousCommands", "true");
    return !"false".equalsIgnoreCase(value);
  }

  /**
   * Throws if the system property jdk.lang.Process.allowAmbiguousCommands is set to false.
   */
  public static void checkAmbiguousCommandsForProcessAllowed()
  {
    if (!isAmbiguousCommandsForProcessAllowed())
    {
      throw new IllegalStateException("Mandatory system property for this process is not set: -Djdk.lang.Process.allowAmbiguousCommands=true");
    }
  }

  /**
   * Create a heap dump of another JVM process with <em>jmap</em>.
   *
   * @param pid The process ID of the JVM, which shall be dumped
   * @return filename The new dump file
   */
  @Nonnull
  public static Path dumpExternal(long pid)
  {
    // jmap is taken from the bin folder of the runtime this JVM itself runs on.
    Path jmapPath = BasePaths.getThisJREPath().resolve("bin").resolve("jmap");
    if (OSUtil.isWindows()
        || OSUtil.isMac()
        || OSUtil.isLinux())
    {
      // The name is relative, so jmap writes the file into its working directory, which
      // ProcessBuilder inherits from this process; the returned Path is relative in the same way.
      // Pid 4711 gives 'dump.<stamp>.4711.heap.hprof'.
      String fileName = "dump." + getTimeStamp() + "." + pid + ".heap.hprof";
      ProcessBuilder pb = new ProcessBuilder(jmapPath.toAbsolutePath().toString(), "-dump:format=b,file=" + fileName, String.valueOf(pid));
      AsynchronousStreamCopyProcess ap;
      try
      {
        ap = AsynchronousStreamCopy.toString(pb.start());
      }
      catch (IOException e)
      {
        throw ExceptionUtil.toUnchecked(e, pb.command().toString());
      }
      int cmdResult;
      try
      {
        cmdResult = ap.waitFor();
      }
      catch (InterruptedException e)
      {
        throw ExceptionUtil.toUnchecked(e, pb.command().toString());
      }
      if (cmdResult != 0)
      {
        // A failing jmap run raises IllegalStateException carrying its trimmed error output; on
        // success its standard output is logged.
        throw new IllegalStateException(pb.command() + " returned " + cmdResult + "\n" + ap.getErrorResult().trim());
      }
      LOG.info(ap.getInputResult().trim());
      return Paths.get(fileName);
    }
    // Platforms other than Windows, macOS and Linux end here with UnsupportedOperationException.
    throw new UnsupportedOperationException(OSUtil.getOSName() + " is not supported");
  }
}
