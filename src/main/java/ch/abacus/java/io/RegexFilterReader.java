/*
 * Reads text line by line through a BufferedReader and offers each line to the registered regex
 * items in the order they were added. Each item whose pattern matches the whole line gets its
 * callback with the pattern, the line and the matcher. A callback that returns false makes
 * readLine return null, which readAll treats like the end of input. A reader must be set through
 * reader, inputStream or setReader before reading; otherwise readLine returns null at once.
 */
package ch.abacus.java.io;

import ch.abacus.java.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads line wise and filters by regex pattern.
 * Lines matching a pattern will be passed to its MatcherInterface;
 * if that returns false, reading stops.
 */
public class RegexFilterReader {
    private Reader mReader;
    private BufferedReader mBufferedReader;

    /**
     * Kept in registration order, so one line can trigger several callbacks, earlier ones first.
     */
    private final ArrayList<RegexItem> mItems = new ArrayList<>();

    class RegexItem {
        final Pattern mPattern;
        final MatcherInterface mMatcherInterface;

        RegexItem(Pattern pattern, MatcherInterface matcherInterface) {
            mPattern = pattern;
            mMatcherInterface = matcherInterface;
        }
    }

    public interface MatcherInterface {
        boolean match(@Nonnull Pattern pattern, @Nonnull String line, @Nonnull Matcher matcher);
    }

    public Reader getReader() {
        return mReader;
    }

    public RegexFilterReader reader(Reader reader) {
        setReader(reader);
        return this;
    }

    public RegexFilterReader inputStream(InputStream inputStream) {
        // InputStreamReader is created without a charset, so the platform default charset decodes
        // the bytes.
        setReader(new InputStreamReader(inputStream));
        return this;
    }

    public void setReader(Reader reader) {
        mReader = reader;
        if (reader != null) {
            // A new BufferedReader is built on each call, so characters buffered by the previous
            // wrapper are dropped; passing null clears both fields.
            mBufferedReader = new BufferedReader(mReader);
        } else {
            mBufferedReader = null;
        }
    }

    public RegexFilterReader add(@Nullable String pattern, @Nonnull MatcherInterface matcher) {
        // A pattern that StringUtil.isEmpty accepts is skipped without registering anything, and
        // this is still returned for chaining.
        if (!StringUtil.isEmpty(pattern)) {
            add(Pattern.compile(pattern), matcher);
        }
        return this;
    }

    public RegexFilterReader add(@Nonnull Pattern pattern, @Nonnull MatcherInterface matcher) {
        mItems.add(new RegexItem(pattern, matcher));
        return this;
    }

    public void readAll() throws IOException {
        String line = readLine();
        // Lines are discarded; only the callbacks' side effects count. The loop stops at end of
        // input or at the first callback that returns false.
        while (line != null) {
            line  = readLine();
        }
    }

    @Nullable
    public String readLine() throws IOException {
        if (mBufferedReader == null) {
            return null;
        }
        String line = mBufferedReader.readLine();
        if (line == null) {
            return null;
        }

        for (RegexItem regexItem : mItems) {
            Matcher matcher = regexItem.mPattern.matcher(line);
            // matches() needs the entire line to match, so the pattern "a" fires for "a" but not
            // for "abc".
            if (matcher.matches()) {
                boolean ok = regexItem.mMatcherInterface.match(regexItem.mPattern, line, matcher);
                if (!ok) {
                    // The remaining items are not asked about this line and the caller never
                    // receives it, yet a later readLine call continues with the next line.
                    return null;
                }
            }
        }

        return line;
    }
}
