/*
 * Stores a growable set of bits on top of ByteBuffer: bit i lives in byte i/8 at position i%8,
 * lowest bit first. Setting a bit past the current size extends the buffer, while reading a bit
 * there gives false. The bits convert to and from a comma-separated range text, and serialize as
 * an int byte count followed by the bytes, with trailing zero bytes dropped.
 */
package ch.abacus.java;

import ch.abacus.java.io.ByteArrayInputStream;
import ch.abacus.java.io.ByteArrayOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

public class BitSet extends ByteBuffer
	{
	public int getMaxLength()
		{
		return mMaxLength;
		}

	public void setMaxLength(int value)
		{
		mMaxLength = value;
		}

	/**
	 * Zero or less means there is no upper bound on bit indexes; a positive value rejects indexes
	 * at or above it.
	 */
	private int mMaxLength;

	public BitSet set(int index)
		{
		setBit(index, true);
		return this;
		}

	private void checkIndex(int index)
		{
		if (index < 0)
			throw new IllegalArgumentException("negative index is not allowed");
		if (mMaxLength > 0 && index >= mMaxLength)
			throw new IllegalArgumentException("overflow "+index+" max "+mMaxLength);
		}

	public BitSet reset(int index)
		{
		setBit(index, false);
		return this;
		}

	public void setBit(int index, boolean value)
		{
		checkIndex(index);
		// Example: index 13 goes to byte 1 with mask 1 << 5. When bi >= mSize, insert(bi, 1) sets
		// the size to bi + 1, so the target byte exists.
		int bi = index / 8;
		if (bi >= mSize)
			insert(bi, 1);
		if (value)
			mBuffer[bi] |= (1 << (byte)(index % 8));
		else
			mBuffer[bi] &= ~(1 << (byte)(index % 8));
		}

	public boolean getBit(int index)
		{
		// Negative indexes read as false here, whereas setBit throws for them.
		if (index < 0)
			return false;
		int bi = index / 8;
		return bi < mSize && (1 << (byte)(index % 8) & mBuffer[bi]) != 0;
		}

	public void write(OutputStream out) throws IOException
		{
		purge();
		writeTo((DataOutput)new DataOutputStream(out));
		}

	public void purge()
		{
		// Only trailing zero bytes are cut. The capacity is kept unless the set becomes empty, in
		// which case the buffer is released.
		while (mSize > 0 && mBuffer[mSize - 1] == 0)
			mSize -= 1;
		if (mSize == 0)
			mBuffer = null;
		}

	public static BitSet create(byte[] bytes) throws IOException
		{
		return create(new ByteArrayInputStream(bytes));
		}

	@Nonnull
	public static BitSet create(DataInput din) throws IOException
		{
		BitSet result = new BitSet();
		// The byte count is read as stored; the max length is not serialized and stays 0.
		result.mSize = din.readInt();
		result.mBuffer = new byte[result.mSize];
		din.readFully(result.mBuffer);
		return result;
		}

	public String getRange()
		{
		StringBuilder sb = new StringBuilder();
		// Each run of set bits prints as its first index, plus -last when the run is longer than
		// one bit, so bits 1, 2, 3 and 7 give 1-3,7.
		int lastBitSet = -1;
		int lastBitWritten = -1;
		boolean lastBit = false;
		for (var i = 0; i < mSize * 8; i++)
			{
			boolean bit = getBit(i);
			if (lastBit != bit)
				{
				lastBit = bit;
				if (bit)
					{
					if (sb.length() > 0)
						sb.append(',');
					sb.append(i);
					lastBitWritten = i;
					}
				else if (lastBitSet != -1 && lastBitSet != lastBitWritten)
					sb.append('-').append(lastBitSet);
				}
			if (bit)
				lastBitSet = i;
			else
				lastBitSet = -1;
			}
		if (lastBitSet != -1 && lastBitSet != lastBitWritten)
			sb.append('-').append(lastBitSet);
		return sb.toString();
		}

	public void setRange(String range, boolean value)
		{
		if (StringUtil.isEmpty(range))
			return;
		for (var seg : range.split(","))
			{
			// Endpoints may come in either order and both are included, so 5-2 sets bits 2 to 5.
			// Segments are applied in turn, so an invalid segment throws after earlier segments
			// have already changed the set.
			String[] fromTo = seg.split("-");
			if (fromTo.length == 1)
				{
				int index1 = StringUtil.parseInt(fromTo[0], -1);
				if (index1 == -1)
					throw new IllegalArgumentException(range+" is not a valid range");
				setBit(index1, value);
				}
			else if (fromTo.length == 2)
				{
				int index1 = StringUtil.parseInt(fromTo[0], -1);
				if (index1 == -1)
					throw new IllegalArgumentException(range+" is not a valid range");
				int index2 = StringUtil.parseInt(fromTo[1], -1);
				if (index2 == -1)
					throw new IllegalArgumentException(range+" is not a valid range");
				if (index1 < index2)
					for (var i = index1; i <= index2; i++)
						setBit(i, value);
				else
					for (var i = index2; i <= index1; i++)
						setBit(i, value);
				}
			else
				throw new IllegalArgumentException(range+" is not a valid range");
			}
		}
	
	public BitSet setRange(String range)
		{
		setRange(range, true);
		return this;
		}
	
	public BitSet resetRange(String range)
		{
		setRange(range, false);
		return this;
		}
	
	public @Override String toString()
		{
		return getRange();
		}

	@Override
	public byte[] toBytes()
		{
		// The form write() produces (int length, then the bytes without trailing zero bytes), so
		// create(byte[]) reads it back.
		trimToSize();
		purge();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.writeInt(mSize);
		if (mSize > 0)
			bout.write(mBuffer, 0, mSize);
		return bout.toByteArray();
		}
	}
