/*
 * Formats each log record as one line: timestamp, whole seconds since this formatter was created,
 * a three-letter level, the logger name cut to 30 characters, the message and any full stack trace
 * on the following lines.
 */
package ch.abacus.java.text;

import ch.abacus.java.ExceptionUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.annotation.Nonnull;

/**
 * Small Formatter for JUL-Handler
 * Uses Date, Level, Logger, Message, Exception
 */
public final class TightFormatter extends Formatter {

    /**
     * Reference point for the elapsed-seconds column, taken from nanoTime so that wall-clock
     * changes do not affect it.
     */
    private final long timeOrigin = System.nanoTime();

    public TightFormatter() {
    }

    @Override
    public String format(@Nonnull LogRecord record) {
        Date date = new Date(record.getMillis());
        Level level = record.getLevel();
        String levelName;
        if (Level.INFO == level) {
            levelName = "INF";
        } else if (Level.WARNING == level) {
            levelName = "WRN";
        } else if (Level.SEVERE == level) {
            levelName = "ERR";
        } else {
            // Levels are compared by identity, so every other level, such as FINE, CONFIG or a
            // custom one, is shown as DBG.
            levelName = "DBG";
        }

        String throwable = "";
        Throwable thrown = record.getThrown( );
        if( thrown != null ) {
            StringBuilder sb = new StringBuilder(2048);
            sb.append( "\n" );
            ExceptionUtil.fullStackTrace( thrown, sb );
            throwable = sb.toString( );
        }

        String loggerName = record.getLoggerName( );
        if (loggerName != null && loggerName.length() > 30) {
            // Keeps the last 30 characters, so a 45-character name loses its first 15; the pattern
            // pads shorter names to 30.
            loggerName = loggerName.substring(loggerName.length() - 30);
        }

        return String.format("%1$tY-%1$tm-%1$td %1$tT.%1$tL [%2$5d] %3$s - %4$30.30s - %5$s%6$s%n",
                date,
                TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - timeOrigin),
                levelName,
                loggerName,
                formatMessage( record ),
                throwable
        );
    }
}
