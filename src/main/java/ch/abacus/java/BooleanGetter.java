/*
 * Deprecated functional callback that supplies a boolean value on each call to get.
 */
package ch.abacus.java;

@FunctionalInterface
@Deprecated
public interface BooleanGetter
{
    boolean get();
}
