package ch.abacus.java.io;

import javax.annotation.Nonnull;

/**
 * Implement this interface to write some data to somewhere.
 * The data is extracted from an object in some object specific way.
 */
public interface DataWriter<T extends DataWriter<?>> {
	/**
	 * Each method returns T, the implementing type, so calls can be chained.
	 */
	public T writeBytes(@Nonnull byte[] bytes);
	public T writeBytes(@Nonnull byte[] bytes, int startOff, int endOff);
	public T writeBoolean(boolean b);
	public T writeByte(int i);
	public T writeShort(int s);
	public T writeChar(int c);
	public T writeInt(int i);
	public T writeLong(long l);
	public T writeUTF(@Nonnull String s);
}
