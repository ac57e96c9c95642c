/*
 * Formats each log record as one line. The line holds the timestamp, the optional load-balancer
 * id, the logger name, the source class and method, then " -> ", subclass data from
 * addSpecificData, the bracketed level name and the formatted message. A stack trace follows when
 * an exception is attached. The load-balancer id is fixed once, when the class loads.
 */
package ch.abacus.java;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatterBase extends Formatter {

    public static final String LOG_TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS Z";
    public static final String LOG_LOADBALANCER_PREFIX = "LB-";

    private final Date                   DATE           = new Date();
    private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(LOG_TIMESTAMP_FORMAT);
    private static final String LB_ID;

    static {
        // The id comes from PropertiesUtil when IDEUtil.isNewLB() holds, and otherwise from the
        // ch.abacus.loadbalancing.instance system property; null there means no id is written.
        String s = IDEUtil.isNewLB() ? Integer.toString(PropertiesUtil.getLoadBalancingNumber()) : System.getProperty("ch.abacus.loadbalancing.instance");
        LB_ID = s != null ? LOG_LOADBALANCER_PREFIX + s : null;
    }

    public LogFormatterBase() {
        super();
    }

    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();

        //Timestamp
        DATE.setTime(record.getMillis());
        sb.append(DATE_FORMATTER.format(DATE)).append(" ");

        if (LB_ID != null) {
            sb.append(LB_ID).append(" ");
        }

        String name = record.getLoggerName();
        if(name != null) sb.append(name).append(" ");
        if(record.getSourceClassName() != null) sb.append(record.getSourceClassName());
        if(record.getSourceMethodName() != null) {
            sb.append(".");
            sb.append(record.getSourceMethodName());
        }
        sb.append(" -> ");

        //Subclasses may make some custom stuff...
        addSpecificData(sb);

        String message = formatMessage(record);
        sb.append("[").append(record.getLevel().getName()).append("]: ");
        sb.append(message).append("\n");

        //throws exception?
        if (record.getThrown() != null) {
            sb.append(ExceptionUtil.stackTrace(record.getThrown()));
        }

        return sb.toString();
    }

    protected void addSpecificData(final StringBuilder sb) {
    }

    public static String getLBId() {
        return LB_ID;
    }

    public static String prefixLBId(String value) {
        // With LB_ID "LB-3", the value "cache" becomes "_LB-3_cache"; without an id, the value is
        // returned unchanged.
        return LB_ID != null ? "_" + LB_ID + "_" + value : value;
    }

}
