package ch.abacus.java.io;

/**
 * Line writing beside the stream write methods.
 */
public interface InfoWriterInterface {

  /**
   * Receives one line of information, separate from the stream's write methods.
   */
  public void writeInfo(String line);

}
