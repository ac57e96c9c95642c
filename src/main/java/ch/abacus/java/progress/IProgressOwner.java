package ch.abacus.java.progress;

import javax.annotation.Nonnull;

/**
 * {@link IProgressOwner} allows to be updated about the progress of a running process.<br>
 * For all methods, empty implementations are provided and it's not necessary to implement these.
 */
public interface IProgressOwner {

  /**
   * This is the default implementation of the {@link IProgressOwner} without any specific implementation.
   */
  IProgressOwner NOOP = new IProgressOwner() {
    // NOOP keeps every default, so it never cancels and ignores all updates. Only toString is
    // overridden, to give it a readable name.
    @Override
    public String toString() {
      return "NOOP";
    }
  };

  /**
   * Any process that uses that owner can ask for cancel the process.<br>
   * It is up to the process to do this by querying this method.
   *
   * @return true, if the "owner" decides to cancel the running process
   */
  default boolean isCanceled() {
    // A process that polls this owner keeps running until it finishes by itself.
    return false;
  }

  /**
   * Displays the current operation on {@link IProgressOwner}'s UI.
   *
   * @param text the current operation being displayed in the {@link IProgressOwner}'s UI
   */
  default void setText(@Nonnull final String text) {
  }

  /**
   * Displays the current operation... on {@link IProgressOwner}'s UI.
   *
   * @param text the current operation being displayed in the {@link IProgressOwner}'s UI
   */
  default void setProgressBarText(@Nonnull final String text) {
  }

  /**
   * Sets the progress indeterminate or determinate on a {@link IProgressOwner}'s UI.
   *
   * @param indeterminate true, if indeterminate progress, else false
   */
  default void setIndeterminate(final boolean indeterminate) {
  }

  /**
   * Sets the minimum and maximum value of {@link IProgressOwner}'s UI
   *
   * @param min minimum value
   * @param max maximum value
   */
  default void setValueRange(final int min, final int max) {
  }

  /**
   * Sets the actual progress value on a {@link IProgressOwner}'s UI.
   *
   * @param progress the actual progress value
   */
  default void setValue(final int progress) {
  }
}
