package ch.abacus.java;

/**
 * Function Interface to run parameterless methods throwing an Exception.
 */
@FunctionalInterface
public interface Exceptionable<T extends Exception> {
   /**
    * Lets a lambda throw the checked exception T without wrapping it.
    */
   void run() throws T;
}
