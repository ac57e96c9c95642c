/*
 * Formats a log record into one line of text plus an optional stack trace, using a String.format
 * pattern that a logging property can replace. A source label is built from the record's class and
 * method names, each switchable by property, or from the logger name when no class is known, then
 * padded to sourcePad when that is positive.
 */
package ch.abacus.java;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleLogFormatter extends Formatter {

    private final Date mDate;

    public SimpleLogFormatter() {
        mDate = new Date();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized String format(LogRecord record) {
        // mDate is reused for every record, which is why format is synchronized.
        mDate.setTime(record.getMillis());

        String source = "";
        if (record.getSourceClassName() != null) {
            if (LogUtil.getBooleanProperty("java.util.logging.SimpleFormatter.class", true)) {
                source = record.getSourceClassName();
            }
            if (LogUtil.getBooleanProperty("java.util.logging.SimpleFormatter.method", true)) {
                if (record.getSourceMethodName() != null) {
                    if (source.length() > 0) {
                        source = source + "#";
                    }
                    source = source + record.getSourceMethodName();
                }
            }
        } else {
            source = record.getLoggerName();
        }
        int sourcePad = LogUtil.getIntProperty("java.util.logging.SimpleFormatter.sourcePad", 0);
        if (sourcePad > 0) {
            source = StringUtil.rightPad(source, ' ', sourcePad);
        }
        String message = formatMessage(record);
        String throwable = "";

        // The trace starts on a new line so it sits below the message.
        Throwable t = record.getThrown();
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println();
            pw.print(ExceptionUtil.stackTrace(t));
            pw.close();
            throwable = sw.toString();
        }
        // Pattern positions: 1 date, 2 source, 3 logger name, 4 localized level, 5 message, 6 line
        // break plus stack trace or empty.
        return String.format(
                LogUtil.getStringProperty(
                        "java.util.logging.SimpleFormatter.format", "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL][%4$s] %2$s %5$s%n"),
                mDate,
                source,
                record.getLoggerName(),
                record.getLevel().getLocalizedName(),
                message,
                throwable
        );
    }
}
