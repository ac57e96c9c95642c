/*
 * Keeps a byte array whose first mSize bytes are in use; the array may be longer, and it is null
 * when nothing is allocated. insert and remove shift the used bytes, growing the array by doubling
 * and halving it once less than a third is used. The content can be written raw or prefixed with
 * its length.
 */
package ch.abacus.java;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ByteBuffer
	{
	protected byte[] mBuffer;
	protected int mSize;

	public void clear()
		{
		mBuffer = null;
		mSize = 0;
		}

	public int getSize()
		{
		return mSize;
		}

	public int getCapacity()
		{
		return mBuffer != null ? mBuffer.length : 0;
		}

	public void setCapacity(int capacity)
		{
		if (capacity < 0)
			throw new IllegalArgumentException("Negative capacity is not allowed");
		// The capacity is never set below the used size, so no content is lost.
		if (capacity < mSize)
			capacity = mSize;
		_setCapacity(capacity);
		}

	/**
	 * Returns true only when an existing array was copied into a new one; a capacity of 0 drops
	 * the array.
	 */
	private boolean _setCapacity(int capacity)
		{
		if (mBuffer == null)
			{
			mBuffer = capacity > 0 ? new byte[capacity] : null;
			return false;
			}
		else if (capacity > 0)
			{
			byte[] newBuffer = new byte[capacity];
			System.arraycopy(mBuffer, 0, newBuffer, 0, Math.min(mBuffer.length, newBuffer.length));
			mBuffer = newBuffer;
			return true;
			}
		else
			{
			mBuffer = null;
			return false;
			}
		}

	public void trimToSize()
		{
		_setCapacity(mSize);
		}

	public void insert(int index, int size)
		{
		if (index < 0)
			throw new IllegalArgumentException("Negative index is not allowed");
		if (size < 0)
			throw new IllegalArgumentException("Negative size is not allowed");
		if (size == 0)
			return;
		_insert(index, size);
		}

	/**
	 * Called only when more room is needed. The first allocation is at least 16, and later ones
	 * double unless more is needed: length 16 asked for 20 gives 32, asked for 40 gives 40.
	 */
	private boolean _grow(int capacity)
		{
		if (mBuffer == null)
			return _setCapacity(Math.max(16, capacity));
		else if (capacity < mBuffer.length * 2)
			return _setCapacity(mBuffer.length * 2);
		else
			return _setCapacity(capacity);
		}

	private void _shrink()
		{
		// Halving only below a third leaves room to spare: an array of length 48 with 15 bytes
		// used becomes 24.
		if (mBuffer != null && mSize < mBuffer.length / 3)
			_setCapacity(mBuffer.length / 2);
		}

	private void _insert(int index, int size)
		{
		// Inserting past the end extends the buffer without shifting: with size 4, insert(10, 2)
		// gives size 12.
		int newSize = index < mSize ? mSize + size : index + size;
		if (newSize > getCapacity())
			_grow(newSize);
		// The bytes from index move up by size and the gap is cleared.
		if (index < mSize)
			{
			System.arraycopy(mBuffer, index, mBuffer, index + size, mSize - index);
			Arrays.fill(mBuffer, index, index + size, (byte)0);
			}
		mSize = newSize;
		}

	public void remove(int index, int size)
		{
		if (index < 0)
			throw new IllegalArgumentException("Negative index is not allowed");
		if (size < 0)
			throw new IllegalArgumentException("Negative size is not allowed");
		if (size == 0)
			return;
		_remove(index, size);
		}

	private void _remove(int index, int size)
		{
		// A range reaching past the end removes up to the end; the freed tail is cleared.
		if (index < mSize)
			{
			size = Math.min(size, mSize - index);
			System.arraycopy(mBuffer, index + size, mBuffer, index, mSize - index - size);
			Arrays.fill(mBuffer, mSize - size, mSize, (byte)0);
			mSize -= size;
			_shrink();
			}
		}

	public byte[] toBytes()
		{
		// An empty buffer returns ArrayUtil.emptyByteArray() instead of copying.
		return mSize != 0 ? Arrays.copyOf(mBuffer, mSize) : ArrayUtil.emptyByteArray();
		}

	public void writeTo(DataOutput dout) throws IOException
		{
		// The int length prefix is what BitSet.create reads back.
		dout.writeInt(mSize);
		if (mSize > 0)
			dout.write(mBuffer, 0, mSize);
		}

	public void writeTo(OutputStream out) throws IOException
		{
		if (mSize > 0)
			out.write(mBuffer, 0, mSize);
		}

	public boolean isEmpty()
		{
		// Counts as empty when every used byte is zero, not only when the size is 0.
		if (mSize == 0)
			return true;
		for (var i = 0; i < mSize; i++)
			if (mBuffer[i] != 0)
				return false;
		return true;
		}
	}
