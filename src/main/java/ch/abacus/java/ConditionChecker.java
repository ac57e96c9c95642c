/*
 * Callback contract that checks an input and reports output to a Handler.
 */
package ch.abacus.java;

@SuppressWarnings({"unused"})
public interface ConditionChecker<INPUT,OUTPUT>
{
  boolean checkCondition(INPUT input, Handler<OUTPUT> outputHandler);
}
