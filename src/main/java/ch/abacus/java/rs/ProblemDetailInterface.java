package ch.abacus.java.rs;

/**
 * A summary interface that covers {@link ProblemTypeInterface} and {@link ProblemExceptionDetail}.
 */
public interface ProblemDetailInterface extends ProblemTypeInterface, ProblemExceptionDetail {

}
