/*
 * Lists the supported byte order marks with their charset names, and checks, detects, writes or
 * copies them. detect() tries the constants in declaration order and returns the first whose mark
 * matches at the offset.
 */
package ch.abacus.java.io;

import ch.abacus.java.ArrayUtil;
import ch.abacus.java.HexUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum BOMType {

  /**
   * Order matters: the UTF-32LE mark starts with the UTF-16LE one, so UTF-32LE must be tried first
   * or it would be reported as UTF-16LE.
   */
  UTF32BE("UTF-32BE", HexUtil.bytes("0000FEFF")),
  UTF32LE("UTF-32LE", HexUtil.bytes("FFFE0000")),
  UTF8("UTF-8", HexUtil.bytes("EFBBBF")),
  UTF16BE("UTF-16BE", HexUtil.bytes("FEFF")),
  UTF16LE("UTF-16LE", HexUtil.bytes("FFFE")),
  ;

  /**
   * Length of the longest mark, four bytes here; it is declared after the constants, so they exist
   * when it is computed. BOMReader sizes its probe buffer with it.
   */
  public static final int MAX_BOM_LENGTH = getMaxBOMLen();
  private final String mCharsetName;
  private final byte[] mBOM;

  BOMType(@Nonnull String charsetName, @Nonnull byte[] buffer) {
    mCharsetName = charsetName;
    mBOM = buffer;
  }

  public int getLength() {
    return mBOM.length;
  }

  @Nonnull
  public String getCharsetName() {
    return mCharsetName;
  }

  private static int getMaxBOMLen() {
    int max = 0;
    for (BOMType bt : EnumSet.allOf(BOMType.class)) {
      int len = bt.getLength();
      if (len > max) {
        max = len;
      }
    }
    return max;
  }

  public boolean check(@Nullable byte[] buffer) {
    return check(buffer, 0);
  }

  /**
   * False for null or empty buffers; otherwise compares mBOM.length bytes starting at off.
   */
  public boolean check(@Nullable byte[] buffer, int off) {
    return buffer != null && buffer.length != 0 && ArrayUtil.equals(buffer, off, mBOM.length, mBOM);
  }

  public void write(@Nullable OutputStream out) throws IOException {
    if (out != null) {
      out.write(mBOM);
    }
  }

  /**
   * Skipped for null or empty buffers; otherwise the buffer needs mBOM.length bytes of room after
   * off, or System.arraycopy throws.
   */
  public void copyTo(@Nullable byte[] buffer, int off) {
    if (buffer != null && buffer.length > 0) {
      System.arraycopy(mBOM, 0, buffer, off, mBOM.length);
    }
  }

  @Nullable
  public static BOMType detect(@Nullable byte[] buffer) {
    return detect(buffer, 0);
  }

  @Nullable
  public static BOMType detect(@Nullable byte[] buffer, int off) {
    if (buffer != null && buffer.length != 0) {
      for (BOMType bt : EnumSet.allOf(BOMType.class)) {
        if (bt.check(buffer, off)) {
          return bt;
        }
      }
      return null;
    }
    return null;
  }
}
