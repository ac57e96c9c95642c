/*
 * Combines the to-string and from-string converter contracts for T into one type.
 */
package ch.abacus.java;

public interface StringConverter<T> extends ToStringConverter<T>, FromStringConverter<T> { }
