/*
 * Growable UTF-16 char buffer in the style of StringBuilder that adds indentation-aware output and
 * simple field formatting, with the mutators returning this for chaining. mValue holds the
 * characters and mCount how many are in use, and appends and inserts reserve room through
 * ensureCapacityInternal, which grows the array when needed. mLevel counts indent levels: newLine
 * writes the configured line separator and then one indent string per level, while the checkIndent
 * call at the start of the append methods writes the indent when text arrives in an empty buffer.
 * The Config in mConfig supplies the line separator, the indent string and the separators used by
 * append(fieldName, value).
 */
package ch.abacus.java;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StrBuilder implements Appendable, CharSequence, Serializable {
    /**
     * The value is used for character storage.
     */
    private char[] mValue;

    /**
     * The count is the number of characters used.
     */
    private int mCount;

    /**
     * Number of indent strings written after each newLine; indent raises it (up to
     * Short.MAX_VALUE) and unindent lowers it.
     */
    private int mLevel = 0;

    /**
     * Fixed set of separators; instances come only from create, which always sets the field
     * separator to "," and the name/value separator to "=".
     */
    public static class Config {
        final String mNewLine;
        final String mIndentPerLevel;
        final String mFieldSeparator;
        final String mFieldNameValueSeparator;

        private Config(String newLine, String indentString, String fieldSeparator, String fieldNameValueSeparator) {
            this.mNewLine = newLine;
            this.mIndentPerLevel = indentString;
            this.mFieldSeparator = fieldSeparator;
            this.mFieldNameValueSeparator = fieldNameValueSeparator;
        }

        public static Config create(String newLine, String indentString) {
            return new Config(newLine, indentString, ",", "=");
        }
    }

    /**
     * Uses StringUtil.SYSTEM_LINE_SEPARATOR as the line break and two spaces per indent level.
     */
    public static final Config DEFAULT_CONFIG = Config.create(StringUtil.SYSTEM_LINE_SEPARATOR, "  ");

    /**
     * Shared by every builder until setConfig replaces the reference; the annotation on setConfig
     * expects it never to be null.
     */
    private Config mConfig = DEFAULT_CONFIG;

    /**
     * Constructs a string buffer with no characters in it and an
     * initial capacity of 16 characters.
     */
    public StrBuilder() {
        this(16);
    }

    /**
     * Constructs a string buffer with no characters in it and
     * the specified initial capacity.
     *
     */
    public StrBuilder(int capacity) {
        // A capacity of 0 is accepted, and the first append then grows the array; a negative
        // capacity fails at array creation with NegativeArraySizeException.
        mValue = new char[capacity];
    }

    public Config getConfig() {
        return mConfig;
    }

    public StrBuilder setConfig(@Nonnull Config config) {
        this.mConfig = config;
        return this;
    }

    /**
     * Constructs a string buffer initialized to the contents of the
     * specified string. The initial capacity of the string buffer is
     * {@code 16} plus the length of the string argument.
     *
     */
    public StrBuilder(String str) {
        // A null str fails here on str.length() before append could substitute "null".
        this(str.length() + 16);
        append(str);
    }

    /**
     * Constructs a string buffer that contains the same characters
     * as the specified {@code CharSequence}. The initial capacity of
     * the string buffer is {@code 16} plus the length of the
     * {@code CharSequence} argument.
     * <p>
     * If the length of the specified {@code CharSequence} is
     * less than or equal to zero, then an empty buffer of capacity
     * {@code 16} is returned.
     *
     */
    public StrBuilder(CharSequence seq) {
        this(seq.length() + 16);
        append(seq);
    }


    public String getNewLine() {
        return mConfig.mNewLine;
    }

    /**
     * Uses internalAppend rather than append: append calls checkIndent, which on an empty buffer
     * with a positive level would call appendIndent again before anything was written and recurse
     * without end.
     */
    private void appendIndent(){
        for(int i = 0; i < mLevel; i++) {
            internalAppend(getIndentPerLevel());
        }
    }

    /**
     * The indent follows the separator so the next text starts at the current depth, e.g. at level
     * 2 with the default config the result is a line break followed by four spaces.
     */
    public StrBuilder newLine() {
        internalAppend(getNewLine());
        if(mLevel > 0) appendIndent();
        return this;
    }

    /**
     * Covers text written to an empty buffer while indented, where no newLine has put the indent
     * in front of it.
     */
    private void checkIndent() {
        if(mLevel > 0 && mCount == 0) appendIndent();
    }

    public String getIndentPerLevel() {
        return mConfig.mIndentPerLevel;
    }

    /**
     * The level is raised before newLine so the new line already carries the deeper indent, e.g.
     * going from level 0 to 1 writes a line break and one indent string.
     */
    public StrBuilder indent() {
        if (mLevel >= Short.MAX_VALUE) throw new IllegalStateException("Cannot indent more then " + Short.MAX_VALUE);
        mLevel++;
        newLine();
        return this;
    }

    /**
     * Writes the simple class name, '@' and the identity hash code through append(int), so the
     * hash appears in decimal; null yields "null".
     */
    public StrBuilder ref(@Nullable Object o) {
        if (o == null) {
           append("null");
        } else {
           append(o.getClass().getSimpleName()).append('@').append(System.identityHashCode(o));
        }
        return this;
    }

    /**
     * Keeps runs of spaces to one: appends only when the last character is not already a space,
     * and always appends on an empty buffer.
     */
    public StrBuilder space() {
        if (endsWith(' ')) return this;
        append(' ');
        return this;
    }

    public boolean endsWith(char c) {
        return mCount > 0 && mValue[mCount - 1] == c;
    }

    /**
     * An offset below zero (suffix longer than the content) makes startsWith return false; an
     * empty suffix gives offset mCount and matches.
     */
    public boolean endsWith(String suffix) {
        return startsWith(suffix, mCount - suffix.length());
    }

    /**
     * Compares prefix against mValue starting at toffset, looking only at the used part up to
     * mCount, e.g. content "abcd" with prefix "cd" at offset 2 matches.
     */
    public boolean startsWith(String prefix, int toffset) {
        char ta[] = mValue;
        int to = toffset;
        int po = 0;
        int pc = prefix.length();
        // Note: toffset might be near -1>>>1.
        if ((toffset < 0) || (toffset > mCount - pc)) {
            return false;
        }
        while (--pc >= 0) {
            if (ta[to++] != prefix.charAt(po++)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like space: appends '.' only if the content does not already end with one.
     */
    public StrBuilder dot() {
        if(endsWith('.')) return this;
        append('.');
        return this;
    }


    /**
     * The level is lowered before newLine, so the line break is followed by the indent of the
     * outer level.
     */
    public StrBuilder unindent() {
        if(mLevel < 0) throw new IllegalStateException("Cannot unindent without indent");
        mLevel--;
        newLine();
        return this;
    }


    /**
     * Non-positive requests are ignored.
     */
    public void ensureCapacity(int minimumCapacity) {
        if (minimumCapacity > 0)
            ensureCapacityInternal(minimumCapacity);
    }


    private void ensureCapacityInternal(int minimumCapacity) {
        // overflow-conscious code
        if (minimumCapacity - mValue.length > 0) {
            // The difference form stays correct near Integer.MAX_VALUE, where comparing the raw
            // values could flip after overflow.
            expandCapacity(minimumCapacity);
        }
    }


    /**
     * New size is twice the old plus two, or the requested minimum if that is larger: with 16
     * slots, a need of 20 gives 34 and a need of 40 gives 40. A negative doubled size falls back
     * to Integer.MAX_VALUE, while a negative minimum means mCount plus the added length overflowed
     * and ends in OutOfMemoryError.
     */
    void expandCapacity(int minimumCapacity) {
        int newCapacity = (mValue.length * 2) + 2;
        if (newCapacity - minimumCapacity < 0) {
            newCapacity = minimumCapacity;
        }
        if (newCapacity < 0) {
            if (minimumCapacity < 0) // overflow
                throw new OutOfMemoryError();
            newCapacity = Integer.MAX_VALUE;
        }
        mValue = Arrays.copyOf(mValue, newCapacity);
    }

    /**
     * Shrinks the array to exactly mCount characters; the next append grows it again through
     * expandCapacity.
     */
    public void trimToSize() {
        if (mCount < mValue.length) {
            mValue = Arrays.copyOf(mValue, mCount);
        }
    }

    /**
     * String.valueOf turns null into "null".
     */
    public StrBuilder append(Object obj) {
        return append(String.valueOf(obj));
    }

    /**
     * Copies without checkIndent; it is the path used to write the line separator and indent
     * strings themselves.
     */
    private void internalAppend(@Nonnull String str) {
        int len = str.length();
        ensureCapacityInternal(mCount + len);
        str.getChars(0, len, mValue, mCount);
        mCount += len;
    }

    public StrBuilder append(String str) {
        // Runs before the null substitution, so an indent also precedes "null".
        checkIndent();
        if (str == null) str = "null";
        internalAppend(str);
        return this;
    }

    /**
     * Reached from append(CharSequence) for StringBuilder arguments; it calls expandCapacity
     * directly once the new count exceeds the array length.
     */
    private StrBuilder append(StringBuilder sb) {
        checkIndent();
        if (sb == null) return append("null");
        int len = sb.length();
        int newcount = mCount + len;
        if (newcount > mValue.length)
            expandCapacity(newcount);
        sb.getChars(0, len, mValue, mCount);
        mCount = newcount;
        return this;
    }

    public StrBuilder append(StringBuffer sb) {
        checkIndent();
        if (sb == null) return append("null");
        int len = sb.length();
        ensureCapacityInternal(mCount + len);
        sb.getChars(0, len, mValue, mCount);
        mCount += len;
        return this;
    }

    /**
     * Dispatches on the runtime type so String, StringBuffer and StringBuilder are copied in bulk;
     * any other CharSequence, including another StrBuilder, is copied char by char through the
     * ranged overload.
     */
    @Override
    public StrBuilder append(CharSequence s) {
        if (s == null)
            s = "null";
        if (s instanceof String)
            return append((String) s);
        if (s instanceof StringBuffer)
            return append((StringBuffer) s);
        if (s instanceof StringBuilder)
            return append((StringBuilder) s);
        return append(s, 0, s.length());
    }

    @Override
    public StrBuilder append(CharSequence s, int start, int end) {
        checkIndent();
        if (s == null)
            s = "null";
        if ((start < 0) || (start > end) || (end > s.length()))
            throw new IndexOutOfBoundsException(
                    "start " + start + ", end " + end + ", s.length() "
                            + s.length());
        int len = end - start;
        ensureCapacityInternal(mCount + len);
        // j starts at mCount so the range lands after the current content; mCount is raised only
        // after the copy.
        for (int i = start, j = mCount; i < end; i++, j++)
            mValue[j] = s.charAt(i);
        mCount += len;
        return this;
    }

    public StrBuilder append(@Nonnull  char[] str) {
        checkIndent();
        int len = str.length;
        ensureCapacityInternal(mCount + len);
        System.arraycopy(str, 0, mValue, mCount, len);
        mCount += len;
        return this;
    }

    /**
     * A bad offset or a negative len is rejected by System.arraycopy, which throws before mCount
     * changes.
     */
    public StrBuilder append(@Nonnull  char[] str, int offset, int len) {
        checkIndent();
        if(len > 0) ensureCapacityInternal(mCount + len);
        System.arraycopy(str, offset, mValue, mCount, len);
        mCount += len;
        return this;
    }

    /**
     * Writes the letters directly after reserving 4 or 5 slots, avoiding an intermediate String.
     */
    public StrBuilder append(boolean b) {
        checkIndent();
        if (b) {
            ensureCapacityInternal(mCount + 4);
            mValue[mCount++] = 't';
            mValue[mCount++] = 'r';
            mValue[mCount++] = 'u';
            mValue[mCount++] = 'e';
        } else {
            ensureCapacityInternal(mCount + 5);
            mValue[mCount++] = 'f';
            mValue[mCount++] = 'a';
            mValue[mCount++] = 'l';
            mValue[mCount++] = 's';
            mValue[mCount++] = 'e';
        }
        return this;
    }

    @Override
    public StrBuilder append(char c) {
        checkIndent();
        ensureCapacityInternal(mCount + 1);
        mValue[mCount++] = c;
        return this;
    }

    public StrBuilder append(int i) {
        checkIndent();
        // Integer.MIN_VALUE is handled apart because -i overflows and stays negative, which would
        // break the length calculation below.
        if (i == Integer.MIN_VALUE) {
            append("-2147483648");
            return this;
        }
        // Length is what IntUtil.stringSize reports for the absolute value, plus one for the minus
        // sign when negative.
        int appendedLength = (i < 0) ? IntUtil.stringSize(-i) + 1
                : IntUtil.stringSize(i);
        int spaceNeeded = mCount + appendedLength;
        ensureCapacityInternal(spaceNeeded);
        // IntUtil.getChars receives the end index spaceNeeded rather than the start index mCount.
        IntUtil.getChars(i, spaceNeeded, mValue);
        mCount = spaceNeeded;
        return this;
    }

    public StrBuilder append(long l) {
        checkIndent();
        // Long.MIN_VALUE is handled apart because -l overflows and stays negative.
        if (l == Long.MIN_VALUE) {
            append("-9223372036854775808");
            return this;
        }
        int appendedLength = (l < 0) ? IntUtil.stringSize(-l) + 1
                : IntUtil.stringSize(l);
        int spaceNeeded = mCount + appendedLength;
        ensureCapacityInternal(spaceNeeded);
        IntUtil.getChars(l, spaceNeeded, mValue);
        mCount = spaceNeeded;
        return this;
    }

    public StrBuilder append(float f) {
        checkIndent();
        append(String.valueOf(f));
        return this;
    }

    public StrBuilder append(double d) {
        checkIndent();
        append(String.valueOf(d));
        return this;
    }

    /**
     * Writes the UTF-16 pair for a supplementary code point, high surrogate at index and low at
     * index + 1.
     */
    private static void toSurrogates(int codePoint, char[] dst, int index) {
        dst[index+1] = Character.lowSurrogate(codePoint);
        dst[index] = Character.highSurrogate(codePoint);
    }

    /**
     * Code points in the Basic Multilingual Plane take one char, others up to U+10FFFF take a
     * surrogate pair of two chars; negative or larger values throw IllegalArgumentException.
     */
    public StrBuilder appendCodePoint(int codePoint) {
        checkIndent();
        int count = mCount;

        if (Character.isBmpCodePoint(codePoint)) {
            ensureCapacityInternal(count + 1);
            mValue[count] = (char) codePoint;
            mCount = count + 1;
        } else if (Character.isValidCodePoint(codePoint)) {
            ensureCapacityInternal(count + 2);
            toSurrogates(codePoint, mValue, count);
            mCount = count + 2;
        } else {
            throw new IllegalArgumentException();
        }
        return this;
    }

    /**
     * end is clamped to mCount and start == end changes nothing; e.g. with 10 chars, delete(2, 5)
     * moves chars 5 to 9 down to index 2 and leaves 7.
     */
    public StrBuilder delete(int start, int end) {
        if (start < 0)
            throw new StringIndexOutOfBoundsException(start);
        if (end > mCount)
            end = mCount;
        if (start > end)
            throw new StringIndexOutOfBoundsException();
        int len = end - start;
        if (len > 0) {
            System.arraycopy(mValue, start + len, mValue, start, mCount - end);
            mCount -= len;
        }
        return this;
    }

    /**
     * Shifts everything after index one slot left.
     */
    public StrBuilder deleteCharAt(int index) {
        if ((index < 0) || (index >= mCount))
            throw new StringIndexOutOfBoundsException(index);
        System.arraycopy(mValue, index + 1, mValue, index, mCount - index - 1);
        mCount--;
        return this;
    }

    /**
     * end is clamped to mCount; the tail is moved first to make room, then str is written.
     * Example: 10 chars, replace(2, 5, "ab") gives 10 + 2 - 3 = 9 chars with the tail from index 5
     * moved to index 4. A null str throws NullPointerException on str.length().
     */
    public StrBuilder replace(int start, int end, String str) {
        if (start < 0)
            throw new StringIndexOutOfBoundsException(start);
        if (start > mCount)
            throw new StringIndexOutOfBoundsException("start > length()");
        if (start > end)
            throw new StringIndexOutOfBoundsException("start > end");

        if (end > mCount)
            end = mCount;
        int len = str.length();
        int newCount = mCount + len - (end - start);
        ensureCapacityInternal(newCount);

        System.arraycopy(mValue, end, mValue, start + len, mCount - end);
        str.getChars(0, len, mValue, start);
        mCount = newCount;
        return this;
    }

    /**
     * After the range checks, the content from index is shifted right by len to open a gap, then
     * the requested part of str fills it.
     */
    public StrBuilder insert(int index, char[] str, int offset, int len) {
        if ((index < 0) || (index > length()))
            throw new StringIndexOutOfBoundsException(index);
        if ((offset < 0) || (len < 0) || (offset > str.length - len))
            throw new StringIndexOutOfBoundsException(
                    "offset " + offset + ", len " + len + ", str.length "
                            + str.length);
        ensureCapacityInternal(mCount + len);
        System.arraycopy(mValue, index, mValue, index + len, mCount - index);
        System.arraycopy(str, offset, mValue, index, len);
        mCount += len;
        return this;
    }

    public StrBuilder insert(int offset, Object obj) {
        return insert(offset, String.valueOf(obj));
    }

    /**
     * Unlike the append methods, the insert methods do not call checkIndent.
     */
    public StrBuilder insert(int offset, String str) {
        if ((offset < 0) || (offset > length()))
            throw new StringIndexOutOfBoundsException(offset);
        if (str == null)
            str = "null";
        int len = str.length();
        ensureCapacityInternal(mCount + len);
        System.arraycopy(mValue, offset, mValue, offset + len, mCount - offset);
        str.getChars(0, len, mValue, offset);
        mCount += len;
        return this;
    }

    public StrBuilder insert(int offset, char[] str) {
        if ((offset < 0) || (offset > length()))
            throw new StringIndexOutOfBoundsException(offset);
        int len = str.length;
        ensureCapacityInternal(mCount + len);
        System.arraycopy(mValue, offset, mValue, offset + len, mCount - offset);
        System.arraycopy(str, 0, mValue, offset, len);
        mCount += len;
        return this;
    }

    /**
     * Strings go through the bulk insert; other CharSequences are copied char by char.
     */
    public StrBuilder insert(int dstOffset, CharSequence s) {
        if (s == null)
            s = "null";
        if (s instanceof String)
            return this.insert(dstOffset, (String) s);
        return this.insert(dstOffset, s, 0, s.length());
    }

    public StrBuilder insert(int dstOffset, CharSequence s, int start, int end) {
        if (s == null)
            s = "null";
        if ((dstOffset < 0) || (dstOffset > this.length()))
            throw new IndexOutOfBoundsException("dstOffset " + dstOffset);
        if ((start < 0) || (end < 0) || (start > end) || (end > s.length()))
            throw new IndexOutOfBoundsException(
                    "start " + start + ", end " + end + ", s.length() "
                            + s.length());
        int len = end - start;
        ensureCapacityInternal(mCount + len);
        System.arraycopy(mValue, dstOffset, mValue, dstOffset + len, mCount
                - dstOffset);
        for (int i = start; i < end; i++)
            mValue[dstOffset++] = s.charAt(i);
        mCount += len;
        return this;
    }

    public StrBuilder insert(int offset, boolean b) {
        return insert(offset, String.valueOf(b));
    }

    /**
     * There is no explicit range check here; an offset below 0 or above mCount makes
     * System.arraycopy throw IndexOutOfBoundsException before mCount changes.
     */
    public StrBuilder insert(int offset, char c) {
        ensureCapacityInternal(mCount + 1);
        System.arraycopy(mValue, offset, mValue, offset + 1, mCount - offset);
        mValue[offset] = c;
        mCount += 1;
        return this;
    }

    /**
     * Numbers and booleans are inserted as their String.valueOf text.
     */
    public StrBuilder insert(int offset, int i) {
        return insert(offset, String.valueOf(i));
    }

    public StrBuilder insert(int offset, long l) {
        return insert(offset, String.valueOf(l));
    }

    public StrBuilder insert(int offset, float f) {
        return insert(offset, String.valueOf(f));
    }

    public StrBuilder insert(int offset, double d) {
        return insert(offset, String.valueOf(d));
    }

    public int indexOf(@Nonnull String str) {
        return indexOf(str, 0);
    }

    /**
     * Searches only the used part of mValue, starting at fromIndex, through StringUtil.indexOf; a
     * null str throws NullPointerException on toCharArray.
     */
    public int indexOf(String str, int fromIndex) {
        return StringUtil.indexOf(mValue, 0, mCount,
                str.toCharArray(), 0, str.length(), fromIndex);
    }

    public int lastIndexOf(@Nonnull String str) {
        // Starts the backward search at mCount, the end of the content.
        return lastIndexOf(str, mCount);
    }

    public int lastIndexOf(@Nonnull String str, int fromIndex) {
        return StringUtil.lastIndexOf(mValue, 0, mCount,
                str.toCharArray(), 0, str.length(), fromIndex);
    }

    @Override
    @Nonnull
    public String toString() {
        // Copies the used part, so later changes to the builder do not affect the returned String.
        return new String(mValue, 0, mCount);
    }

    @Override
    public int length() {
        return mCount;
    }

    @Override
    public char charAt(int index) {
        if ((index < 0) || (index >= mCount))
            throw new StringIndexOutOfBoundsException(index);
        return mValue[index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Returns a new String copy, not a view into the buffer.
        return substring(start, end);
    }

    public String substring(int start, int end) {
        if (start < 0)
            throw new StringIndexOutOfBoundsException(start);
        if (end > mCount)
            throw new StringIndexOutOfBoundsException(end);
        if (start > end)
            throw new StringIndexOutOfBoundsException(end - start);
        return new String(mValue, start, end - start);
    }

    /**
     * Writes only the count and then each used char; the config, the indent level and spare
     * capacity are not stored, which is why readObject sets DEFAULT_CONFIG.
     */
    private void writeObject(ObjectOutputStream s)
            throws IOException {
        s.writeInt(mCount);
        for(int i = 0; i < mCount; i++) {
            s.writeChar(mValue[i]);
        }
    }


    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException {
        // writeObject writes no default fields, and no constructor runs here, so the buffer and the
        // config are set up before the count and then that many chars are read.
        mValue = new char[16];
        mConfig = DEFAULT_CONFIG;
        int count = s.readInt();
        // mCount is still 0 here, so this reserves exactly count slots; a count of 0 or less is
        // ignored and the loop reads nothing.
        ensureCapacity(mCount + count);
        for(int i = 0; i < count; i++) {
            mValue[mCount++] = s.readChar();
        }
    }

    /**
     * Bounds in dst are left to System.arraycopy, which throws IndexOutOfBoundsException if the
     * range does not fit.
     */
    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        if (srcBegin < 0)
            throw new StringIndexOutOfBoundsException(srcBegin);
        if ((srcEnd < 0) || (srcEnd > mCount))
            throw new StringIndexOutOfBoundsException(srcEnd);
        if (srcBegin > srcEnd)
            throw new StringIndexOutOfBoundsException("srcBegin > srcEnd");
        System.arraycopy(mValue, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }

    /**
     * Returns a builder holding the ref text of o, not a String.
     */
    public static StrBuilder toString(Object o) {
        return new StrBuilder().ref(o);
    }

    /**
     * Writes one field with its trailing separator; with the default config, append("size", 5L)
     * gives "size=5," and a null fieldName gives just "5,".
     */
    public StrBuilder append(String fieldName, long value) {
        appendFieldStart(fieldName);
        appendDetail(fieldName, value);
        appendFieldEnd(fieldName);
        return this;
    }

    /**
     * The protected appendX methods are the points a subclass overrides to change how fields are
     * formatted.
     */
    protected void appendDetail(String fieldName, long value) {
        append(value);
    }

    protected void appendFieldSeparator() {
        append(mConfig.mFieldSeparator);
    }

    protected void appendFieldStart(String fieldName) {
        if (fieldName != null) {
            append(fieldName);
            append(mConfig.mFieldNameValueSeparator);
        }
    }

    /**
     * fieldName is not used; the separator follows every field, the last one included.
     */
    protected void appendFieldEnd(String fieldName) {
        appendFieldSeparator();
    }

}
