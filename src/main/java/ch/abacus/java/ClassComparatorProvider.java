package ch.abacus.java;

import java.util.Comparator;

/**
 * A must be in context capable to provide a comparator for a class.
 * <br/>Used by comparators to provide a comparator that is able to create reliable order between class comparisons.
 */
public interface ClassComparatorProvider
{
    /**Gets the comparator for the class.*/
    <T> Comparator<T> getComparator(Class<T> target);
}
