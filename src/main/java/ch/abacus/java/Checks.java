package ch.abacus.java;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.Contract;

/**A class that provides methods including checks.<br/>
 * This methods provides often-using checks.
 * <p/>
 * It is recommended to implement the used outsourced methods also in own or other classes.<br/>
 * So performance can be enhanced in special situations
 * (e.g. exclude overhead of creating temporary objects or read of property content etc.).
 */
public class Checks
{
    /**Static methods-only pattern only.*/
    protected Checks()
    {
    }

    /**Check if the specified reference is {@code null} and throw an {@code IllegalStateException} with the specified
     * error message if it is not.
     *
     * @param _Reference the object to check
     * @param _ExceptionMessage the error message
     * @throws IllegalStateException if {@code _Reference} is not null
     */
    @Contract("!null,_ -> fail")
    public static void checkNull(Object _Reference, String _ExceptionMessage)
    {
        // This is the inverse of checkNotNull: it throws when the reference is not null.
        if (null != _Reference)
        {
            // Every check throws IllegalStateException, not IllegalArgumentException, even for
            // argument values. The message is passed on as given and may be null.
            throw new IllegalStateException(_ExceptionMessage);
        }
    }

    /**Check if the specified reference is not {@code null} and throw an {@code IllegalStateException} with the specified
     * error message if it is not.
     *
     * @param _Reference the object to check
     * @param _ExceptionMessage the error message
     * @throws IllegalStateException if {@code _Reference} is null
     */
    @Contract("null,_ -> fail")
    public static void checkNotNull(Object _Reference, String _ExceptionMessage)
    {
        if (null == _Reference)
        {
            throw new IllegalStateException(_ExceptionMessage);
        }
    }

    /**Check if the specified String is not {@code null} and not empty and throw an {@code IllegalStateException} with the specified
     * error message if it is not.
     *
     * @param _Value the string value to check
     * @param _ExceptionMessage the error message
     * @throws IllegalStateException if {@code _Value} is {@code null} or is empty
     */
    @Contract("null,_ -> fail")
    public static void checkNotEmpty(String _Value, String _ExceptionMessage)
    {
        // StringUtil.isEmpty decides what counts as empty. The contract states only the null case,
        // but an empty value fails too.
        if (StringUtil.isEmpty(_Value))
        {
            throw new IllegalStateException(_ExceptionMessage);
        }
    }

    /**Check if the specified array is not {@code null} and not empty of length 0 and throw an {@code IllegalStateException} with the specified
     * error message if it is not.
     *
     * @param _Value the array to check
     * @param _ExceptionMessage the error message
     * @throws IllegalStateException if {@code _Value} is {@code null} or is empty
     */
    @Contract("null,_ -> fail")
    public static void checkArrayNotEmpty(Object[] _Value, String _ExceptionMessage)
    {
        // Only Object[] is accepted, so primitive arrays cannot be passed. An array that holds
        // only null elements still passes.
        if (null == _Value || 0 == _Value.length)
        {
            throw new IllegalStateException(_ExceptionMessage);
        }
    }

    /**Check if the specified collection is not {@code null} and not empty and throw an {@code IllegalStateException} with the specified
     * error message if it is not.
     *
     * @param _Value the collection to check
     * @param _ExceptionMessage the error message
     * @throws IllegalStateException if {@code _Value} is {@code null} or is empty
     */
    @Contract("null,_ -> fail")
    public static void checkCollectionNotEmpty(Collection<?> _Value, String _ExceptionMessage)
    {
        // Only emptiness is tested, so a collection of null elements passes.
        if (null == _Value || _Value.isEmpty())
        {
            throw new IllegalStateException(_ExceptionMessage);
        }
    }

    /**Check if the specified map is not {@code null} and not empty and throw an {@code IllegalStateException} with the specified
     * error message if it is not.
     *
     * @param _Value the map to check
     * @param _ExceptionMessage the error message
     * @throws IllegalStateException if {@code _Value} is {@code null} or is empty
     */
    @Contract("null,_ -> fail")
    public static void checkMapNotEmpty(Map<?,?> _Value, String _ExceptionMessage)
    {
        // Only emptiness is tested; null keys or values are not checked.
        if (null == _Value || _Value.isEmpty())
        {
            throw new IllegalStateException(_ExceptionMessage);
        }
    }

    /**Check if the specified boolean value is {@code false} and throw an {@code IllegalStateException} with the specified
     * error message if it is {@code true}.
     *
     * @param _Value the value to check
     * @param _ExceptionMessage the error message
     * @throws IllegalStateException if {@code _Value} is {@code true}
     */
    @Contract("true,_ -> fail")
    public static void checkFalse(boolean _Value, String _ExceptionMessage)
    {
        // Throws on true; checkTrue is the opposite.
        if (_Value)
        {
            throw new IllegalStateException(_ExceptionMessage);
        }
    }

    /**Check if the specified boolean value is {@code true} and throw an {@code IllegalStateException} with the specified
     * error message if it is {@code false}.
     *
     * @param _Value the value to check
     * @param _ExceptionMessage the error message
     * @throws IllegalStateException if {@code _Value} is {@code false}
     */
    @Contract("false,_ -> fail")
    public static void checkTrue(boolean _Value, String _ExceptionMessage)
    {
        if (! _Value)
        {
            throw new IllegalStateException(_ExceptionMessage);
        }
    }

}//Checks
