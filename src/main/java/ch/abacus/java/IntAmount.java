package ch.abacus.java;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores an integer and an unit.
 */
public final class IntAmount
{
    /**
     * Represents an empty amount having the value -1 and an empty string as unit.
     */
    public static final IntAmount EMPTY = new IntAmount( -1, "" );

    private final int mValue;

    private final String mUnit;

    /**
     * Creates a new amount from a value and unit.
     *
     * @param value amount value
     * @param unit amount unit
     */
    public IntAmount( int value, @Nonnull String unit )
    {
        mValue = value;
        // Whitespace is trimmed before the digit check, so " kg" becomes "kg".
        unit = unit.trim();
        if ( (unit.length() > 0) && Character.isDigit( unit.charAt( 0 ) ) )
        {
            throw new IllegalArgumentException( "Unit cannot start with digit" );
        }
        mUnit = unit;
    }

    /**
     * Returns the amounts value.
     *
     * @return The amounts value
     */
    public int getValue()
    {
        return mValue;
    }

    /**
     * Returns the unit.
     *
     * @return unit
     */
    public String getUnit()
    {
        return mUnit;
    }

    @Override
    public String toString()
    {
        // EMPTY prints as -1.
        return mValue + mUnit;
    }

    /**
     * Creates a new IntAmount instance from a string. An empty or null string returns {@link #EMPTY}.
     * <p>
     * The leading digits are separated from the unit and stored in a new IntAmount
     * instance. The returned instance might have an empty unit if the string contained no non-digit characters after
     * the numeric value.
     *
     * @param s string
     * @return intamount instance
     */
    @Nonnull
    public static IntAmount valueOf( @Nullable String s )
    {
        if ( StringUtil.isEmpty( s ) )
        {
            return EMPTY;
        }
        int pos = 0;
        // Only leading digits form the value. A sign is not a digit.
        while ((pos < s.length()) && Character.isDigit( s.charAt( pos ) ))
        {
            pos++;
        }
        try
        {
            return new IntAmount( StringUtil.parseInt( s.substring( 0, pos ), -1 ), s.substring( pos ) );
        }
        catch ( IllegalArgumentException e )
        {
            // Catches parse failures and units that start with a digit after trimming. For
            // example, "12 3" leaves " 3", which trims to "3".
            return EMPTY;
        }
    }
}
