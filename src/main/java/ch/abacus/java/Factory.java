/*
 * Joins the Creator and Disposer contracts into a single interface.
 */
package ch.abacus.java;

public interface Factory<T> extends Creator<T>, Disposer<T> {
}
