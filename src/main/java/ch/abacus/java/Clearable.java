/*
 * Something whose contents can be reset by a single no-argument clear call.
 */
package ch.abacus.java;

public interface Clearable
{
  void clear();
}
