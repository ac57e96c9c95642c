package ch.abacus.java.io;

import javax.annotation.Nullable;

/**
 * Class ByteArrayDataProviderCompressed
 *
 * byte[] data provider with compression
 */
public class ByteArrayDataProviderCompressed extends ByteArrayDataProvider {

/**
   * constructor
   *
   * @param buffer
   * @param maxBytes
   */
  public ByteArrayDataProviderCompressed(@Nullable byte[] buffer, int maxBytes) {
    super(buffer, maxBytes);
  }

/**
   * writeData
   *
   * @param out
   */
  @Override
  public void writeData(DataWriter<?> out) {
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // Writes the plain length-prefixed form into memory, then writes its zipped bytes with their
    // own prefix. maxBytes also limits the zipped size.
    super.writeData(bout);
    writeData(
        bout.getZipped(),
        maxBytes,
        out);
  }

/**
   * readData
   *
   * @param in
   */
  @Override
  public void readData(DataReader in) {
    byte[] buffer = readData(maxBytes, in);
    if (buffer != null) {
      // Reverses writeData: unzips, then reads the inner length-prefixed payload.
      super.readData(ByteArrayOutputStream.unZipped(buffer).getInputStream());
    }
    else {
      resetBuffer();
    }
  }
}
