package ch.abacus.java.io;

import javax.annotation.Nullable;

/**
 * Class ByteArrayDataProvider
 *
 * byte[] data provider
 */
public class ByteArrayDataProvider implements DataProvider {

  private byte[] buffer;

  protected final int maxBytes;

/**
   * constructor
   *
   * @param buffer
   * @param maxBytes
   */
  public ByteArrayDataProvider(@Nullable byte[] buffer, int maxBytes) {
    // maxBytes must be positive. It also fixes the width of the length prefix.
    if (maxBytes <= 0) {
      throw new IllegalArgumentException("maxBytes must be > 0");
    }
    this.buffer = buffer;
    this.maxBytes = maxBytes;
  }

  /**
   * writeData
   *
   * @param out
   */
  @Override
  public void writeData(DataWriter<?> out) {
    writeData(buffer, maxBytes, out);
  }

/**
   * writeData
   *
   * @param buffer
   * @param maxBytes
   * @param out
   */
  public static void writeData(
      @Nullable byte[] buffer,
      int maxBytes,
      DataWriter<?> out) {

    // A null buffer writes only a length prefix of maxBytes + 1, which readData returns as null.
    if (buffer != null && buffer.length > maxBytes) {
      throw new IllegalArgumentException("buffer length exceeds max bytes");
    }
    int len = buffer != null ? buffer.length : maxBytes + 1;
    // The prefix width depends on maxBytes: one byte below 127, a short below Short.MAX_VALUE,
    // otherwise an int. For example, 100 gives one byte and 1000 a short. Reader and writer must
    // use the same maxBytes.
    if (maxBytes < 127) {
      out.writeByte(len);
    }
    else if (maxBytes < Short.MAX_VALUE) {
      out.writeShort(len);
    }
    else {
      out.writeInt(len);
    }
    if (buffer != null) {
      out.writeBytes(buffer);
    }
  }

  /**
   * resetBuffer
   */
  protected void resetBuffer() {
    buffer = null;
  }

  /**
   * readData
   *
   * @param in
   */
  @Override
  public void readData(DataReader in) {
    buffer = readData(maxBytes, in);
  }

/**
   * readData
   *
   * @param maxBytes
   * @param in
   * @return byte[]
   */
  @Nullable
  public static byte[] readData(int maxBytes, DataReader in) {
    int len;
    if (maxBytes < 127) {
      len = in.readByte();
    }
    else if (maxBytes < Short.MAX_VALUE) {
      len = in.readShort();
    }
    else {
      len = in.readInt();
    }
    // A length above maxBytes returns null without reading the payload.
    if (len > maxBytes) {
      return null;
    }
    byte[] buffer = new byte[len];
    in.readFully(buffer);
    return buffer;
  }

  /**
   * getBuffer
   *
   * @return byte[]
   */
  @Nullable
  public byte[] getBuffer() {
    return buffer;
  }

  /**
   * isDataAvailable
   *
   * @return boolean
   */
  public boolean isDataAvailable() {
    return buffer != null && buffer.length > 0;
  }
}
