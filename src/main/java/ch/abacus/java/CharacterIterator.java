package ch.abacus.java;

import ch.abacus.java.annotation.NonEmpty;

import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**Special iteration interface that is used to iterate over text characters<br/>
 * and provides some more comfort methods than the usual {@link java.util.Iterator} interface does.
 */
public interface CharacterIterator
{
    /**
     * An iterator without any characters.
     */
    CharacterIterator EMPTY = new CharacterIterator()
    {
        @Override
        public boolean hasNext()
        {
            return false;
        }

        @Override
        public char next()
        {
            // hasNext is always false here, so every call fails.
            throw new NoSuchElementException();
        }

        @Override
        public int getPosition()
        {
            // The position stays 0 because nothing is ever consumed.
            return 0;
        }

        @Override
        public String until(char c)
        {
            // Returns null, not an empty string, so callers must handle null on this iterator.
            return null;
        }

        @Override
        public char peek()
        {
            // The char 0 cannot be told apart from a real NUL character; check hasNext first.
            return 0;
        }

        @Override
        public String untilOneOf(@Nonnull @NonEmpty String s)
        {
            return null;
        }

        @Override
        public char beforeNext()
        {
            // Same as peek: always the char 0.
            return 0;
        }

        @Override
        public char current()
        {
            return 0;
        }
    };

    /**Shows whether the underlying char source contains more characters.*/
    boolean hasNext();

    /**Return the next character of the iteration.
     *
     * @throws  java.util.NoSuchElementException when the end of the string has been reached.
     */
    char next();

    /**The current position of the iteration.*/
    int getPosition();

    /** As an extra service of the iterator this method provides a access method
     * to itreate until a specified character occurs.
     *
     * @param   c       the character token where the iteration will be break.
     *
     * @return  the string from the position of the iterator to the next occurrence of the specified token.
     *          If the token cannot be found, the full content will be returned.
     */
    String until(char c);

    /** As an extra feature of the iterator, this method provides an access method
     * to iterate until one of these occurs.
     *
     * @param   s       the character tokens one of them where the iteration will be break.
     *
     * @return  the string from the position of the iterator to the next occurrence of one of the specified tokens.
     *          If the token cannot be found, the full content will be returned.
     */
    String untilOneOf(@Nonnull @NonEmpty String s);

    /**Peek in the next character without forwarding the iterator.*/
    char peek();

    /**Peek the before next character without forwarding the iterator.*/
    char beforeNext();

    /**The current character, that has been returned by the last next invocation.*/
    char current();


}
