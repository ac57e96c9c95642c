/*
 * Declares the reading side of the format that DataWriter produces; callers read the values back
 * in the same order and with the same types as they were written.
 */
package ch.abacus.java.io;

import javax.annotation.Nonnull;

/**
 * Implement this interface to read data back that a {@link DataWriter} has written. The methods
 * throw no checked exception; the end of the data is signalled by an {@link EOFRuntimeException}.
 */
public interface DataReader {
	public byte readByte();
	public short readShort();
	public int readInt();
	/**
	 * Fills the whole array, or throws an {@link EOFRuntimeException} if the data ends before.
	 */
	public void readFully(@Nonnull byte[] bytes);
	/**
	 * Reads the two-byte length and the modified UTF-8 form of {@link DataWriter#writeUTF(String)}.
	 */
	@Nonnull
	public String readUTF();
}
