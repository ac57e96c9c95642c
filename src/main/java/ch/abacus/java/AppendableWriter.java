/*
 * Adapts any Appendable to the Writer API, forwarding every write and append straight to the
 * wrapped target with no buffering of its own. Flush and close reach the target only when it
 * implements Flushable or Closeable; otherwise they do nothing.
 */
package ch.abacus.java;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writer that forwards all output to an Appendable
 */
public final class AppendableWriter extends Writer
{
   public AppendableWriter(@Nonnull Appendable _Appendable)
   {
      app = _Appendable; 
   }

   @Override
   public void write(int c) throws IOException
   {
      // The int is cast to char, so only its low 16 bits are written.
      app.append((char)c);
   }

   @Override
   public void write(@Nonnull char[] cbuf, int off, int len) throws IOException
   {
      app.append(new String(cbuf, off, len));
   }

   @Override
   public void write(@Nonnull String str) throws IOException
   {
      app.append(str);
   }

   @Override
   public void write(@Nonnull String str, int off, int len) throws IOException
   {
      // Writer passes an offset and a length while Appendable expects start and end, so off 2 with
      // len 3 appends characters 2 to 4.
      app.append(str, off, off+len);
   }

   @Override
   @Nonnull
   public AppendableWriter append(@Nullable CharSequence csq) throws IOException
   {
      app.append( csq );
      return this;
   }

   @Override
   @Nonnull
   public AppendableWriter append( @Nullable CharSequence csq, int start, int end) throws IOException
   {
      app.append( csq, start, end );
      return this;
   }

   @Override
   @Nonnull
   public AppendableWriter append( char c) throws IOException
   {
      app.append(c);
      return this;
   }

   @Override
   public void flush() throws IOException
   {
      if (app instanceof Flushable)
         ((Flushable) app).flush();
   }

   @Override
   public void close() throws IOException
   {
      if (app instanceof Closeable)
         ((Closeable) app).close();
   }

   @Nonnull private final Appendable app;
}
