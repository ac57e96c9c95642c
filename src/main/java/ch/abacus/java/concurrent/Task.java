package ch.abacus.java.concurrent;

import ch.abacus.java.Throwing;

/**
 * Das Gegenstück zu {@code Runnable}, das checked Exceptions werfen kann.
 */
@FunctionalInterface
public interface Task extends Throwing {
}
