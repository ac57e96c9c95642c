/*
 * Signals that a requested year is not available, with that year in the message.
 */
package ch.abacus.java.build;

public class MissingYearException extends IllegalArgumentException {

    public MissingYearException(int year) {
        super("Year '" + year + "' is not available.");
    }

}
