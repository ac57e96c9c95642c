package ch.abacus.java;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger to log repeatedly the same message, but only allowing batches of n messages at most every t milliseconds.
 * The batches are logged with the provided level, and messages suppressed by a throttled batch are announced to
 * not be logged over the next t milliseconds (with throttlingLevel, which may be the same as the logging level).
 *
 * @see ch.abacus.java.Throttle
 */
public class ThrottledLogMessage {
  private final Logger logger;
  private final Level level;
  private final String message;
  private final Level throttlingLevel;
  private final String throttlingMessage;
  private final Throttle throttle;

  public ThrottledLogMessage(Logger logger, int allowBatchesOf, long allowBatchEveryMs, Level level, Level throttlingLevel, String message) {
    this.logger = logger;
    this.level = level;
    this.message = message;
    this.throttlingLevel = throttlingLevel;
    // E.g. message "X" and 1000 give "X; suppressing this message for 1000 ms."
    this.throttlingMessage = message + "; suppressing this message for " + allowBatchEveryMs + " ms.";
    this.throttle = new Throttle(allowBatchesOf, allowBatchEveryMs);
  }

  public void log() {
    if (pass()) {
      logger.log(level, message);
    }
  }

  public void log(String additionalInfo) {
    // A null extra falls back to log() instead of appending the text null.
    if (null == additionalInfo) {
      log();
    } else if (pass()) {
      logger.log(level, message + additionalInfo);
    }
  }

  /**
   * Passes through the throttle, logs the throttling message iff we start throttling for the entire batch at hand.
   */
  private boolean pass() {
    if (throttle.pass()) {
      return true;
    }
    // Only the first rejected call after a full batch logs the notice; further rejections in the
    // same window stay silent.
    if (throttle.startedThrottling()) {
      logger.log(throttlingLevel, throttlingMessage);
    }
    return false;
  }
}
