/*
 * Filters java.util.logging records by logger name, level, message text and source method. Each
 * criterion is configured as a comma-separated LogManager property named after the runtime class.
 * The exclusive property, true unless set otherwise, chooses the mode: a record passes when it
 * matches every configured criterion, or, when false, only when it matches none of them. Names,
 * messages and sources are compared through StringUtil.strLike, optionally ignoring case, while
 * levels are compared by identity.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import javax.annotation.Nullable;

public class LogFilter implements Filter {

    private final String[] mNameFilters;
    private final String[] mMessageFilters;
    private final Level[]  mLevelFilters;
    private final String[] mSourceFilters;

    /**
     * getClass() makes a subclass read its properties under its own class name, as in
     * <subclass>.exclusive.
     */
    private final boolean mExclusive  = StringUtil.parseBoolean(LogManager.getLogManager().getProperty(getClass().getName() + ".exclusive"), true);
    private final boolean mIgnoreCase = StringUtil.parseBoolean(LogManager.getLogManager().getProperty(getClass().getName() + ".ignoreCase"));

    public LogFilter() {
        // An absent or empty property becomes null, which the match methods treat as no filter.
        mNameFilters = ArrayUtil.nullOnEmpty(StringUtil.splitToArrayTrimmed(LogManager.getLogManager().getProperty(getClass().getName() + ".name"), ','));
        mMessageFilters = ArrayUtil.nullOnEmpty(StringUtil.splitToArrayTrimmed(LogManager.getLogManager().getProperty(getClass().getName() + ".message"), ','));
        mSourceFilters = ArrayUtil.nullOnEmpty(StringUtil.splitToArrayTrimmed(LogManager.getLogManager().getProperty(getClass().getName() + ".source"), ','));
        Collection<Level> levels = CollectionUtil.convert(
                StringUtil.splitTrimmed(LogManager.getLogManager().getProperty(getClass().getName() + ".levels"), ',', new ArrayList<>()),
                new Converter<String, Level>() {
                    @Override
                    public Level convert(String sourceValue) {
                        try {
                            // Level.parse accepts a level name or an integer value; an unparseable
                            // entry is converted to null rather than failing the constructor.
                            return Level.parse(sourceValue.trim());
                        } catch (IllegalArgumentException e) {
                            return null;
                        }
                    }
                }
        );
        if (levels.size() != 0) {
            mLevelFilters = levels.toArray(new Level[levels.size()]);
        } else {
            mLevelFilters = null;
        }
    }

    private boolean matchName(@Nullable final String loggerName) {
        // In exclusive mode, a missing filter or value returns true so it does not block the AND.
        // In inclusive mode it returns false, so its negation lets the record pass.
        if (mNameFilters == null || loggerName == null) {
            // no filters or nothing to match
            return mExclusive;
        }
        for (String nameFilter : mNameFilters) {
            if (StringUtil.strLike(loggerName, nameFilter, mIgnoreCase)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchLevel(@Nullable final Level level) {
        if (mLevelFilters == null || level == null) {
            // no filters or nothing to match
            return mExclusive;
        }
        for (Level levelFilter : mLevelFilters) {
            // Identity comparison: a record matches only if it carries the same Level instance the
            // filter parsed, as standard levels parsed by name are.
            if (level == levelFilter) {
                return true;
            }
        }
        return false;
    }

    private boolean matchMessage(@Nullable final String message) {
        if (mMessageFilters == null || message == null) {
            // no filters or nothing to match
            return mExclusive;
        }
        for (String messageFilter : mMessageFilters) {
            if (StringUtil.strLike(message, messageFilter, mIgnoreCase)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchSource(@Nullable final String source) {
        if (mSourceFilters == null || source == null) {
            // no filters or nothing to match
            return mExclusive;
        }
        for (String sourceFilter : mSourceFilters) {
            if (StringUtil.strLike(source, sourceFilter, mIgnoreCase)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if (mExclusive) {
            // The source is built as class + "." + method, so a missing part appears as the text
            // "null" and matchSource never receives null here.
            return matchName(record.getLoggerName()) &&
                   matchLevel(record.getLevel()) &&
                   matchMessage(record.getMessage()) &&
                   matchSource(record.getSourceClassName() + "." + record.getSourceMethodName());
        }
        // With exclusive=false and only a name filter set, a record whose logger name matches it
        // is dropped. Any other record passes, because the three unconfigured checks return false.
        return !matchName(record.getLoggerName()) &&
               !matchLevel(record.getLevel()) &&
               !matchMessage(record.getMessage()) &&
               !matchSource(record.getSourceClassName() + "." + record.getSourceMethodName());
    }

}
