package ch.abacus.java.rs;

import java.util.List;

/**
 * Specification of a reduced {@link Exception} with information from {@link ProblemDetailInterface}:<br/>
 * {@link #getDetail()}, {@link #getInstance()} and {@link #getInvalidParams()}.
 */
public interface ProblemExceptionDefault extends ProblemExceptionDetail {

  /**
   * A human-readable explanation specific to this occurrence of the problem.
   *
   * @return default implementation returns null.
   */
  @Override
  default String getDetail() {
    // Implementers override only the fields they can supply. The rest stay null.
    return null;
  }


  /**
   * An arbitrary string for identifying the instance of the problem that occurred.<br/>
   * This is NOT an URI that points to the instance.
   *
   * @return default implementation returns null.
   */
  @Override
  default String getInstance() {
    return null;
  }

  /**
   * A list of all invalid parameters and their reasons.
   *
   * @return default implementation returns null.
   */
  @Override
  default List<? extends InvalidParamInterface> getInvalidParams() {
    // Null, not an empty list, means no invalid params, so callers must check for null before
    // iterating.
    return null;
  }
}
