package ch.abacus.java.security;

/**
 * Marker interface for exceptions to allow reauthentication.
 * Mostly that means, re-enter of the password.
 *
 */
public interface ReAuthExceptionInterface {
}
