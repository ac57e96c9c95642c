/*
 * Fans each write, flush and close out to every registered OutputStream in the order the streams
 * were added, and counts written bytes once, however many targets receive them. The target list is
 * only created by the first addStream call. Until a stream is added, and again after the last one
 * is removed, write, flush and close throw a RuntimeException. The addSystemOut and addFile
 * helpers append targets and return this for chaining.
 */
package ch.abacus.java.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ForkedOutputStream extends OutputStream {

  // Fields .////////////////////////////////////////////////////////////////////////////////////////////////////////

  private ArrayList<OutputStream> mStreams;

  /**
   * Bytes passed through this fork, counted once per write rather than once per target; being an
   * int, it wraps past Integer.MAX_VALUE.
   */
  private int mSize;


  // Constructors .///////////////////////////////////////////////////////////////////////////////////////////////////

  public ForkedOutputStream() {
  }

  public ForkedOutputStream(OutputStream out) {
    addStream(out);
  }

  public ForkedOutputStream(OutputStream out1, OutputStream out2) {
    addStream(out1);
    addStream(out2);
  }

  public ForkedOutputStream(OutputStream[] out) {
    for (OutputStream anOut : out) {
      addStream(anOut);
    }
  }


  // Private Methods .////////////////////////////////////////////////////////////////////////////////////////////////

  private void checkStreams() {
    if (mStreams == null || mStreams.size() == 0) {
      throw new RuntimeException("No mStreams in list");
    }
  }


  // Implementation of OutputStream .////////////////////////////////////////////////////////////////////////////////

  @Override
  public void write(int b) throws IOException {
    checkStreams();
    // Targets are written in list order; if one throws, the later targets miss the data and mSize
    // is not advanced.
    for (OutputStream stream : mStreams) {
      stream.write(b);
    }
    ++mSize;
  }

  @Override
  public void write(byte[] b) throws IOException {
    checkStreams();
    for (OutputStream stream : mStreams) {
      stream.write(b);
    }
    mSize += b.length;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    checkStreams();
    for (OutputStream stream : mStreams) {
      stream.write(b, off, len);
    }
    // Only len is counted, so writing off 2 and len 3 from a 10-byte array adds 3.
    mSize += len;
  }

  @Override
  public void flush() throws IOException {
    checkStreams();
    for (OutputStream stream : mStreams) {
      stream.flush();
    }
  }

  @Override
  public void close() throws IOException {
    checkStreams();
    // Targets are closed but stay listed, so getStreamCount still reports them afterwards.
    for (OutputStream stream : mStreams) {
      stream.close();
    }
  }


  // Published Methods .//////////////////////////////////////////////////////////////////////////////////////////

  public int size() {
    return mSize;
  }

  public int getStreamCount() {
    return mStreams == null ? 0 : mStreams.size();
  }

  public OutputStream getStream(int index) {
    return mStreams == null ? null : mStreams.get(index);
  }

  /**
   * Look for the first stream with exactly the expected class.
   *
   * @param cls the expected class
   * @param <X> the expected class
   * @return stream in the list with the expected class
   */
  public @Nonnull
  <X extends OutputStream> X getStream(Class<X> cls) {
    if (mStreams == null) {
      throw new IllegalStateException("not streams defined");
    }

    for (OutputStream out : mStreams) {
      // Exact class comparison: a subclass of cls does not match, and the first match in add order
      // wins.
      if (out.getClass() == cls) {
        return (X) out;
      }
    }
    throw new IllegalArgumentException("no stream of this type available");
  }


  public int addStream(OutputStream out) {
    if (mStreams == null) {
      mStreams = new ArrayList<OutputStream>();
    }
    // Duplicates are kept, so a stream added twice receives every byte twice; the returned index
    // holds for getStream(int) until an earlier stream is removed.
    if (mStreams.add(out)) {
      return mStreams.size() - 1;
    }

    return -1;
  }

  public void removeStream(OutputStream out) {
    if (mStreams != null) {
      // Removes only the first equal entry, so a stream added twice still receives data once.
      mStreams.remove(out);
    }
  }

  /**
   * Convenience method for add System.out to the fork
   *
   */
  public ForkedOutputStream addSystemOut() {
    addStream(NoCloseOutputStream.systemOut());
    return this;
  }

  public ForkedOutputStream addFile(@Nullable File file) {

    // A null file adds no target and still returns this.
    if (file != null) {
      addStream(new BufferedOutputStream(new LazyFileOutputStream(file)));
    }
    return this;
  }
}
