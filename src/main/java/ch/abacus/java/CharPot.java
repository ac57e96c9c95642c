package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**Specifies a set of characters and provides several methods to perform common string operations by using this character set.
 * <p>
 * This class uses a sorted char array to hold its content.<br/>
 * Because of the structure of the char array this way is only possible to reduce the characters based on the current state.<br/>
 */
@Reviewed("CR-ATK-186")
@Immutable
public final class CharPot implements Comparable<CharPot>, CharSequence
{
    /**The empty {@link CharPot}, using a static and shared content array.*/
    public static final CharPot EMPTY = new CharPot(ArrayUtil.EMPTY_CHAR_ARRAY);

    /**The current set storage as a sorted char array.*/
    private final char[] mCharacters;

    /**Private constructor to setup the set specifying the content array directly.
     * @param characters    the content array.
     */
    private CharPot(char[] characters)
    {
        // Stores the array as given without copying, so callers must pass an array that is already
        // sorted and is not changed afterwards.
        mCharacters = characters;
    }

    /**Create a set based on the characters that are found within the directly specified string.
     *
     * @param chars         the source of the characters to build the char set.
     */
    public CharPot(String chars)
    {
        // Sorted but not purged: "abca" is stored as "aabc". Only create and of remove duplicates.
        mCharacters = chars.toCharArray();
        Arrays.sort(mCharacters);
    }

    /**Creates a set based on a existing one and the characters that are found within the specified string.
     *
     * @param other         the base set.
     * @param chars         the characters that must be added to the base set.
     */
    public CharPot(CharPot other, String chars)
    {
        // The two sources are concatenated and sorted, keeping duplicates: "ab" plus "bc" gives
        // "abbc".
        mCharacters = new char[other.length() + chars.length()];
        other.getChars(0, other.length(), mCharacters, 0);
        chars.getChars(0, chars.length(), mCharacters, other.length());
        Arrays.sort(mCharacters);
    }

    /**Creates a set based on a existing one and the specified character.
     *
     * @param other         the base set.
     * @param c             the character that must be added to the base set.
     */
    public CharPot(CharPot other, char c)
    {
        // Puts c in the last slot and sorts again, so it moves into place: "ac" plus 'b' gives
        // "abc".
        mCharacters = new char[other.length() + 1];
        other.getChars(0, other.length(), mCharacters, 0);
        mCharacters[mCharacters.length - 1] = c;
        Arrays.sort(mCharacters);
    }

    /**Creates a set based on two existing ones.
     *
     * @param other         the first  set.
     * @param other2        the second set.
     */
    public CharPot(CharPot other, CharPot other2)
    {
        // Same scheme for two pots; characters present in both appear twice.
        mCharacters = new char[other.length() + other2.length()];
        other.getChars(0, other.length(), mCharacters, 0);
        other2.getChars(0, other2.length(), mCharacters, other.length());
        Arrays.sort(mCharacters);
    }

    /**
     * Return a set that holds all possible digits 0-9
     */
    public static CharPot digits()
    {
        // Sorted on creation, so the content is "0123456789".
        return of("1234567890");
    }

    /**
     * Return a set that holds all lower characters a-z
     */
    public static CharPot a_z()
    {
        return of(A_TO_Z_LOWERCASE);
    }

    /**
     * Return a set that holds all upper characters A-Z
     */
    public static CharPot A_Z()
    {
        return of(A_TO_Z_LOWERCASE.toUpperCase());
    }

    /**
     * A compile-time constant, so placing it after the methods that use it has no effect on
     * initialisation order.
     */
    private static final String A_TO_Z_LOWERCASE = "abcdefghijklmnopqrstuvwxyz";

    /**Shows whether a specified character is a member of the set.
     *
     * @param c         the character of interest.
     *
     * @return          <code>true</code> if the character is a member of the set, otherwise <code>false</code>.
     */
    public boolean contains(char c)
    {
        // Binary search needs the sorted order that every constructor sets up. Duplicates may be
        // present and still give a hit.
        return Arrays.binarySearch(mCharacters, c) >= 0;
    }

    /**Shows whether a specified character is a member of the set.
     *
     * @param c         the character of interest.
     *
     * @return          <code>true</code> if the character is a member of the set, otherwise <code>false</code>.
     */
    public boolean contains(int c)
    {
        // The cast keeps only the low 16 bits: 0x10041 is looked up as 0x0041 ('A').
        return contains((char)c);
    }

    /**The size of the char pot.*/
    @Override
    public int length()
    {
        return mCharacters.length;
    }

    /**Copy the character content to the specified array.
     *
     * @param srcBegin      the begin of the range to be copied.
     * @param srcEnd        the end of the range to be copied.
     * @param dst           the target.
     * @param dstBegin      the result offset.
     */
    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin)
    {
        // Copies srcEnd - srcBegin chars in sorted order. Invalid ranges fail with the exception
        // thrown by System.arraycopy.
        System.arraycopy(mCharacters, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }

    /**Convert this pot into a string representation of it.*/
    @Override
    @Nonnull
    public String toString()
    {
        return new String(mCharacters);
    }

    /**Compares this pot with the specified pot.
     * @return  a negative integer, zero, or a positive integer as this pot
     *          is lexicographically less than, equal to, or greater than the
     *          specified pot.
     */
    @Override
    public int compareTo(@Nonnull CharPot o)
    {
        // Compares the sorted contents char by char, then by length: "ab" against "abc" gives 2 -
        // 3 = -1, and "ac" against "ab" gives 'c' - 'b' = 1.
        int len1 = mCharacters.length;
        int len2 = o.mCharacters.length;
        int n = Math.min(len1, len2);
        int i = 0;
        int lim = n + i;
        for (int k = i; k < lim; k++)
        {
            char c1 = mCharacters[k];
            char c2 = o.mCharacters[k];
            if (c1 != c2)
            {
                return c1 - c2;
            }
        }

        return len1 - len2;
    }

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

        CharPot charPot = (CharPot)o;

        // Duplicates count here: a pot holding "aab" is not equal to one holding "ab".
        return Arrays.equals(mCharacters, charPot.mCharacters);

    }

    @Override
    public int hashCode()
    {
        // Built from the same array as equals, so equal pots get equal hashes.
        return Arrays.hashCode(mCharacters);
    }

    /**Access method for the specified pos in the pot.*/
    @Override
    public char charAt(int index)
    {
        // Indexes the sorted content, not the input order: new CharPot("cab").charAt(0) is 'a'.
        return mCharacters[index];
    }

    /**Special implementation of a {@link CharSequence} holding the char pot content instead of using a string.
     */
    private static class CharArraySequence implements CharSequence
    {
        /**
         * Shares the array it is given; no copy is made.
         */
        private final char[] mBuffer;
        private final int mStart;
        private final int mEnd;

        private CharArraySequence(char[] buffer, int start, int end)
        {
            // Only a negative start and an end past the buffer are rejected here.
            if(start < 0)
            {
                throw new IllegalArgumentException("start must not be negative (" + start + ")");
            }
            if(end > buffer.length)
            {
                throw new IllegalArgumentException("end must be within the buffer (" + end + ")");
            }
            mBuffer = buffer;
            mStart = start;
            mEnd = end;
        }

        @Override
        public int length()
        {
            return mEnd - mStart;
        }

        @Override
        public char charAt(int index)
        {
            // An out-of-range index throws IllegalArgumentException, not
            // IndexOutOfBoundsException.
            if (index >= 0 && index < length())
            {
                return mBuffer[mStart + index];
            }

            throw new IllegalArgumentException(index + " is out of bounds");
        }

        @Override
        @Nonnull
        public CharSequence subSequence(int start, int end)
        {
            // Offsets are relative to this view: a view of [2, 6) asked for (1, 3) covers buffer
            // [3, 5).
            return new CharArraySequence(mBuffer, mStart + start, mStart + end);
        }

        @Override
        @Nonnull
        public String toString()
        {
            return new String(mBuffer, mStart, mEnd - mStart);
        }
    }

    /**Returns a {@link CharSequence} as a special implementation if a begin to end range is targeted.
     *
     * @param start         the start of the element of the initial pot to be included.
     * @param end           the end of the element of the initial pot that will be the last one that is included.
     *
     * @return Returns a {@link CharSequence} as a special implementation if a begin to end range is targeted.
     */
    @Override
    @Nonnull
    public CharSequence subSequence(int start, int end)
    {
        // Returns a view on the internal array instead of a copy. The view has no methods that
        // write to it.
        return new CharArraySequence(mCharacters, start, end);
    }

    /**Adds a specified character to this pot and returns a new pot or this if the char is already included.
     *
     * @param c         the character to be added.
     *
     * @return          the new pot instance or the unchanged pot instance.
     */
    @Nonnull
    public CharPot add(char c)
    {
        // Skips the copy when c is already present, so this method never adds a duplicate.
        if (contains(c))
        {
            return this;
        }
        return new CharPot(this, c);
    }

    /**Adds a characters of a specified other pot to this instance instance and returns a new pot instance
     * that contains chars of the set of both pots.<br/>
     * If <code>null</code> or an empty pot is specified, this same instance will be returned.
     *
     * @param charPot   the char pot, that must be merged with.
     *
     * @return          this pot instance or a new pot instance that holds the merged content.
     */
    @Nonnull
    public CharPot add(@Nullable CharPot charPot)
    {
        if (charPot == null)
        {
            return this;
        }

        if (charPot.isEmpty())
        {
            return this;
        }

        // The merged pot is not purged; characters found in both pots appear twice.
        return new CharPot(this, charPot);

    }

    /**Removes all duplicates of the current pot content and returns a new pot instance.
     * The purged char pot instance will be returned or <code>this</code> instance if the content was already unique before.
     * <p>
     * By this a rare case will not handled efficiently if there will not be any duplicated char within the content.
     *
     * @return          the purged instance or <code>this</code> instance (if not changed).
     */
    @Nonnull
    public CharPot purge()
    {
        // Returns the shared EMPTY for an empty pot, because the code below reads the first
        // element.
        if(mCharacters.length == 0)
        {
            return EMPTY;
        }
        char[] nc = new char[mCharacters.length];
        int i = 0;
        int pos = 0;

        char c = mCharacters[i++];

        nc[pos++] = c;

        // Because the content is sorted, equal chars are adjacent, so comparing with the previous
        // char finds every duplicate: "aabccc" gives "abc".
        for (; i < mCharacters.length; i++)
        {
            if (mCharacters[i] != c)
            {
                nc[pos++] = mCharacters[i];
            }

            c = mCharacters[i];
        }

        // No duplicate was dropped, so this pot is returned instead of a copy.
        if (pos == nc.length)
        {
            return this;
        }
        // Trims the work array to the number of unique chars kept.
        char[] rc = new char[pos];
        System.arraycopy(nc, 0, rc, 0, rc.length);

        return new CharPot(rc);
    }

    /**Create a pot of characters specified as an array
     * @param c         the characters that must be included into the pot.
     * @return          the pot instance based on the container.
     */
    @Nonnull
    public static CharPot create(char... c)
    {
        if(c == null || c.length == 0)
        {
            return EMPTY;
        }
        // Sorts the caller's array in place, so the caller sees it reordered. Purge needs this
        // sorted order.
        Arrays.sort(c);
        return new CharPot(c).purge();
    }

    /**Create a pot based on the specified content container.
     *
     * @param s         the characters.
     *
     * @return          a new instance holding the character set.
     */
    @Nonnull
    public static CharPot create(@Nullable String s)
    {
        if(s == null)
        {
            return EMPTY;
        }
        // toCharArray gives a fresh array, so the in-place sort does not touch s.
        return create(s.toCharArray());
    }

    /**Create a pot based on the specified content container.
     *
     * @param s         the characters.
     *
     * @return          a new instance holding the character set.
     */
    @Nonnull
    public static CharPot of(@Nullable String s)
    {
        if(s == null)
        {
            return EMPTY;
        }
        return create(s.toCharArray());
    }

    /**Create a pot based on one or more specified char pots that will be merged.
     *
     * @param pots         more char pots.
     *
     * @return          a new instance holding the character set.
     */
    @Nonnull
    public static CharPot of(CharPot... pots)
    {
        if(pots == null)
        {
            return EMPTY;
        }

        CharPot result = EMPTY;

        // Null entries are skipped, and empty pots leave result unchanged through add. The result
        // is not purged, so of(a_z(), a_z()) holds each letter twice.
        for (CharPot charPot : pots)
        {
            if(charPot != null)
            {
                result = result.add(charPot);
            }
        }

        return result;
    }

    /**Tests for each character of the specified string if it is contained within this pot.<br/>
     * If so this character will be replaced by the specified replacement character.
     *
     * @param value             the test value.
     * @param replacementChar   the replacement character.
     *
     * @return      the value with all characters replaced or <code>value</code> parameter not changed.
     */
    @Nonnull
    public String replaceCharsTo(@Nullable String value, char replacementChar)
    {
        if (value == null)
        {
            return "";
        }
        // pos counts the chars already read. The builder is created only on the first hit, and at
        // that point the unchanged prefix value[0, pos) is copied into it.
        int pos = 0;
        StringBuilder sb = null;
        for (char cin : value.toCharArray())
        {
            if (contains(cin))
            {
                //special char
                if (sb == null)
                {
                    sb = new StringBuilder();
                    sb.append(value, 0, pos);
                }

                // With pot "-", value "a-b" and replacement '_', the result is "a_b"; the builder
                // starts with "a".
                sb.append(replacementChar);
            }
            else if (sb != null)
            {
                //normal char and sb is active
                sb.append(cin);
            }
            //fast branch no sb creation is needed if nothing contains any of the characters.
            pos++;
        }
        // If nothing matched, the same value instance is returned without a copy.
        return sb != null ? sb.toString() : value;
    }

    /**Tests for each character of the specified string if it is contained within this pot.<br/>
     * If so this character will be omitted from the resulting string.
     *
     * @param value             the test value.
     *
     * @return      the value with all characters replaced or <code>value</code> parameter not changed.
     */
    @Nonnull
    public String removeChars(@Nullable String value)
    {
        if (value == null)
        {
            return "";
        }
        int pos = 0;
        StringBuilder sb = null;
        // Same scheme as replaceCharsTo, but matching chars are dropped: pot "-" turns "a-b" into
        // "ab".
        for (char cin : value.toCharArray())
        {
            if (contains(cin))
            {
                //special char
                if (sb == null)
                {
                    sb = new StringBuilder();
                    sb.append(value, 0, pos);
                }
            }
            else if (sb != null)
            {
                //normal char and sb is active
                sb.append(cin);
            }
            //fast branch no sb creation is needed if nothing contains any of the characters.
            pos++;
        }
        return sb != null ? sb.toString() : value;
    }

    /**Tests for each character of the specified string if it is contained within this pot.<br/>
     * If not this character will be replaced by the specified replacement character.
     *
     * @param value             the test value.
     * @param replacementChar   the replacement character.
     *
     * @return      the value with all characters replaced or <code>value</code> parameter not changed.
     */
    @Nonnull
    public String replaceMissingCharsTo(@Nullable String value, char replacementChar)
    {
        if (value == null)
        {
            return "";
        }
        int pos = 0;
        StringBuilder sb = null;
        for (char cin : value.toCharArray())
        {
            // Inverse test: chars not in the pot are replaced. Pot "ab" with '?' turns "abc" into
            // "ab?".
            if (!contains(cin))
            {
                //special char
                if (sb == null)
                {
                    sb = new StringBuilder();
                    sb.append(value, 0, pos);
                }

                sb.append(replacementChar);
            }
            else if (sb != null)
            {
                //normal char and sb is active
                sb.append(cin);
            }
            //fast branch no sb creation is needed if nothing contains any of the characters.
            pos++;
        }
        return sb != null ? sb.toString() : value;
    }

    /**Tests for each character of the specified string if it is contained within this pot.<br/>
     * If not this character will removed from the result.
     *
     * @param value             the test value.
     *
     * @return      the value with all characters removed or <code>value</code> parameter not changed.
     */
    @Nonnull
    public String removeMissingChars(@Nullable String value)
    {
        if (value == null)
        {
            return "";
        }
        int pos = 0;
        StringBuilder sb = null;
        for (char cin : value.toCharArray())
        {
            // Keeps only pot chars: pot "ab" turns "abc" into "ab".
            if (!contains(cin))
            {
                //special char
                if (sb == null)
                {
                    sb = new StringBuilder();
                    sb.append(value, 0, pos);
                }
            }
            else if (sb != null)
            {
                //normal char and sb is active
                sb.append(cin);
            }
            //fast branch no sb creation is needed if nothing contains any of the characters.
            pos++;
        }
        return sb != null ? sb.toString() : value;
    }

    /**Tests if any character of the specified string is contained within this pot.<br/>
     *
     * @param text             the test value.
     *
     * @return      <code>true</code> if the specified string contains at least one of the pot character, otherwise <code>false</code>.
     */
    public boolean containsAny(@Nullable String text)
    {
        if (text == null)
        {
            return false;
        }
        // Each char is tested on its own, so a surrogate pair counts as two chars. An empty text
        // gives false.
        for (char c : text.toCharArray())
        {
            if (contains(c))
            {
                return true;
            }
        }
        return false;
    }

    /**Tests whether the specified string contains only characters of this pot.<br/>
     * If the string is empty (or <code>null</code>) the default result will be used.
     *
     * @param text      the test value.
     * @param resultOnEmpty the result if the specified string is empty or <code>null</code>.
     *
     * @return          <code>true</code> if only this pot specified the possible characters, otherwise <code>false</code>.
     */
    public boolean containsOnly(@Nullable String text, boolean resultOnEmpty)
    {
        // Null and empty text give resultOnEmpty without looking at the pot.
        if (StringUtil.isEmpty(text))
        {
            return resultOnEmpty;
        }
        for (char c : text.toCharArray())
        {
            if (!contains(c))
            {
                return false;
            }
        }
        return true;

    }

    /**Checks the specified character string as a method argument value to result in <code>false</code> for {@link #containsAny(String)} method otherwise an IAE is thrown.
     *
     * @param text      the string to be tested.
     *
     * @throws IllegalArgumentException if the specified string does contain at least one illegal character.
     */
    public void checkStringArgumentBlack(@Nullable String text) throws IllegalArgumentException
    {
        // Null or empty text never throws, because containsAny returns false for them. The message
        // lists the whole pot content.
        if(containsAny(text))
        {
            throw new IllegalArgumentException("Value contains any of the following illegal character: [" + this + "]");
        }
    }

    /**Checks the specified character string as a method argument value to result in <code>true</code> for {@link #containsOnly(String, boolean)} method otherwise an IAE is thrown.
     *
     * @param text      the string to be tested.
     *
     * @throws IllegalArgumentException if the specified string does contain at least one illegal character.
     */
    public void checkStringArgumentWhite(@Nullable String text) throws IllegalArgumentException
    {
        // Null or empty text passes, because resultOnEmpty is true.
        if(!containsOnly(text, true))
        {
            throw new IllegalArgumentException("Value contains invalid characters");
        }
    }
}
