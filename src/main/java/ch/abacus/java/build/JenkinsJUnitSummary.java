/*
 * Turns Maven Surefire console lines of the form "Tests run: …, Time elapsed: … in <class>" into
 * Info records and can print them with the slowest average first. scanLine matches one line
 * against JUNIT_PAT and hands the named groups to read, which fills a new Info; a line that
 * doesn't match gives null. scanFile and scanLines wrap that per-line scan in a Filterator over
 * the line source and expose it as a sequential stream of unknown size, so lines are read only as
 * the stream is consumed. main runs scanFile on the path given as its first argument.
 */
package ch.abacus.java.build;

import ch.abacus.java.FileUtil;
import ch.abacus.java.Filterator;
import ch.abacus.java.IntUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Spliterators;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JenkinsJUnitSummary
   {
   public static class Info implements Comparable<Info>
      {
      private int    testCount;
      private int    failureCount;
      private int    errorCount;
      private int    skipCount;
      /**
       * Elapsed time in whole milliseconds, left at 0 when read does not recognise the unit; file
       * holds the text after "in", usually the test class name.
       */
      private int    timeMS;
      private String file;

      public int getTestCount()
         {
         return testCount;
         }

      public void setTestCount(int testCount)
         {
         this.testCount = testCount;
         }

      public int getFailureCount()
         {
         return failureCount;
         }

      public void setFailureCount(int failureCount)
         {
         this.failureCount = failureCount;
         }

      public int getErrorCount()
         {
         return errorCount;
         }

      public void setErrorCount(int errorCount)
         {
         this.errorCount = errorCount;
         }

      public int getSkipCount()
         {
         return skipCount;
         }

      public void setSkipCount(int skipCount)
         {
         this.skipCount = skipCount;
         }

      public int getTimeMS()
         {
         return timeMS;
         }

      public void setTimeMS(int timeMS)
         {
         this.timeMS = timeMS;
         }

      public String getFile()
         {
         return file;
         }

      public void setFile(String file)
         {
         this.file = file;
         }

      @Override public String toString()
         {
         return "Tests: " + testCount + " Fails: " + failureCount + " Errors: " + errorCount + " Skipped: " + skipCount + " Time: " +
                StringUtil.timeToStringMS(timeMS) + " AVG: " + avgMicroSeconds() + " File: " + file;
         }

      /**
       * Average time per test in microseconds: 250 ms over 4 tests gives 250 * 1000 / 4 = 62500.
       * Integer division drops the remainder, and zero tests give 0 instead of dividing by zero.
       */
      public int avgMicroSeconds()
         {
         if (testCount == 0)
            {
            return 0;
            }
         return (timeMS * 1000) / testCount;
         }

      @Override public int compareTo(@Nonnull Info o)
         {
         // The sign is negated so larger averages sort first: averages 500 and 200 give
         // signum(300) = 1, negated to -1, so the 500 entry comes first. Equal averages fall back
         // to the file name so distinct files do not compare as equal.
         int result = -IntUtil.signum(avgMicroSeconds() - o.avgMicroSeconds());
         if (result == 0)
            {
            result = file.compareTo(o.file);
            }
         return result;
         }
      }

   @Nonnull private static Info read(@Nonnull Matcher m, @Nonnull Info info)
      {
      // Each count falls back to the 0 passed to StringUtil.parseInt; the pattern lets these
      // groups contain dots and dashes as well as digits.
      info.setTestCount(StringUtil.parseInt(m.group("tests"), 0));
      info.setFailureCount(StringUtil.parseInt(m.group("failures"), 0));
      info.setErrorCount(StringUtil.parseInt(m.group("errors"), 0));
      info.setSkipCount(StringUtil.parseInt(m.group("skipped"), 0));
      // Time is only stored when the unit is "sec" (older surefire) or "s" (newer); for any other
      // unit timeMS stays 0. BigDecimal keeps the decimal seconds exact before scaling, and
      // intValue drops the remaining fraction. Example: "0.25 sec" gives 250 ms.
      if ("sec".equals(m.group("timeunit")) || "s".equals(m.group("timeunit")))
         {
         BigDecimal time = new BigDecimal(m.group("time"));
         info.setTimeMS(time.multiply(_1000).intValue());
         }
      info.setFile(m.group("file"));

      return info;
      }

   /**
    * The group names are read by name in read(), so renaming a group means changing both places.
    * Each number must start with a digit and may go on with digits, dots or dashes. Surefire marks
    * a failed class with "<<< FAILURE!" or "<<< ERROR!" before "- in" (newer versions: "-- in").
    */
   private static final String    JUNIT_LINE_REX =
         ".*Tests run: (?<tests>\\d[\\d.-]*), Failures: (?<failures>\\d[\\d.-]*), Errors: (?<errors>\\d[\\d.-]*)," +
         " Skipped: (?<skipped>\\d[\\d.-]*), Time elapsed: (?<time>\\d[\\d.-]*) (?<timeunit>\\S*)(?: <<< \\S+!)? --? in (?<file>.*)";
   private static final Pattern   JUNIT_PAT      = Pattern.compile(JUNIT_LINE_REX);

   @Nullable public Info scanLine(@Nullable String text)
      {
      if (StringUtil.is(text))
         {
         // matches() needs the whole line to fit, and the leading ".*" in the pattern lets any
         // prefix, such as a log level, stand before "Tests run:".
         Matcher m = JUNIT_PAT.matcher(text);
         if (m.matches())
            {
            return read(m, new Info());
            }
         }
      return null;
      }

   @Nonnull public Stream<Info> scanFile(File file)
      {
      return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new Filterator<>(FileUtil.lines(file), this::scanLine), 0), false);
      }

   public Stream<Info> scanLines(Iterator<String> lines)
      {
      return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new Filterator<>(lines, this::scanLine), 0), false);
      }

   public static void main(String[] args)
      {
      JenkinsJUnitSummary jus = new JenkinsJUnitSummary();
      // sorted() uses Info.compareTo, so the highest average time per test is printed first;
      // args[0] must hold the file path.
      jus.scanFile(new File(args[0])).sorted().forEach(System.out::println);
      }

   private static final BigDecimal _1000 = new BigDecimal("1000");

   }
