package ch.abacus.java.rs;

import ch.abacus.java.StringUtil;
import ch.abacus.java.SystemUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specification of {@link Exception} information from {@link ProblemDetailInterface}:<br/>
 * {@link #getDetail()}, {@link #getInstance()} and {@link #getInvalidParams()}.
 */
public interface ProblemExceptionDetail {

  /**
   * A human-readable explanation specific to this occurrence of the problem.
   *
   * @return detail message
   */
  String getDetail();

  /**
   * An arbitrary string for identifying the instance of the problem that occurred.<br>
   * This is NOT an URI that points to the instance.<br>
   * Note: This is null OK.
   *
   * @return instance identifier
   */
  String getInstance();

  /**
   * A list of all invalid parameters and their reasons.<br>
   * Note: This is null OK.
   *
   * @return list of invalid parameters
   */
  List<? extends InvalidParamInterface> getInvalidParams();

  /**
   * Returns the current timestamp.
   *
   * @return timestamp as string
   */
  default @Nonnull
  String getTimestamp() {
    // Each call reads the clock again, so two calls for the same problem can return different
    // values.
    return SystemUtil.getTimeStamp();
  }

  /**
   * Returns the given timestamp, or the current timestamp if none is given.
   *
   * @param timestamp the given timestamp
   * @return timestamp as string
   */
  static @Nonnull
  String getTimestamp(@Nullable String timestamp) {
    // Falls back to the current time whenever StringUtil.is rejects the given value.
    return StringUtil.is(timestamp) ? timestamp : SystemUtil.getTimeStamp();
  }
}
