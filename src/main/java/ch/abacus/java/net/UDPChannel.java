/*
 * Splits serialized objects into UDP datagrams sent to a group address and port, and reassembles
 * them on the receiving side. send serializes an object, cuts it into chunks that fit mMTU along
 * with a header from createPacketBuffer, and sends each chunk through one lazily created shared
 * socket. A DatagramReceiver thread queues raw datagrams that start with this channel's encoded
 * name. A Receiver thread takes them, checks the trailing CRC byte and parses them with
 * readPacketBuffer. It delivers single-part messages at once and collects multi-part ones per
 * source id and message id until every part has arrived.
 */
package ch.abacus.java.net;

import ch.abacus.java.ArrayUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.HexUtil;
import ch.abacus.java.IntMap;
import ch.abacus.java.IntUtil;
import ch.abacus.java.LogUtil;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.ThreadUtil;
import ch.abacus.java.ValueRunnable;
import ch.abacus.java.annotation.TestOnly;
import ch.abacus.java.concurrent.AtomicUtil;
import ch.abacus.java.concurrent.ConcurrentCachedItem;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.MultipleInputStream;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An UDP Messaging Channel. This enables to send object to a multicast ip address.
 * you need at least one reader Thread, that reads the socket input and gives the data to
 * this channel.
 * This class does only the packetizing of objects.
 */
public class UDPChannel implements Closeable
{
	private static final Logger LOG = Logger.getLogger(UDPChannel.class.getSimpleName());
	/**
	 * Fills mSourceId once per instance, so each channel tags its packets with a random 16-byte id
	 * that receivers use to group parts by sender.
	 */
	private static final SecureRandom RAND = new SecureRandom();
	private static final int SOURCE_ID_SIZE = 16;
	private final String mName;
	private final InetAddress mGroupAddress;
	private final int mPort;
	private final int mMTU;
	private final SocketAddress mBindAddress;
	/**
	 * Must stay exactly SOURCE_ID_SIZE long; createPacketBuffer rejects any other length and
	 * readPacketBuffer always reads that many bytes.
	 */
	private final byte[] mSourceId = new byte[SOURCE_ID_SIZE];
	private final byte[] mNameBuffer;
	/**
	 * Header plus CRC size with no payload, measured once in the constructor by building an empty
	 * packet; send subtracts it from mMTU to get the chunk size.
	 */
	private final int mPacketInfoSize;
	/**
	 * Shared by all send calls; readPacketBuffer drops negative ids, so the ids it hands out must
	 * stay non-negative.
	 */
	private final AtomicInteger mMessageIdProvider = new AtomicInteger();
	private static final byte TYPE_MESSAGE = 0;
	private static final byte TYPE_REQ_MESSAGE = 1;
	/**
	 * Counter used only to give each logged received packet a distinct file name; it is unrelated
	 * to the ids inside the packets.
	 */
	private final AtomicInteger mReceivedMessageId = new AtomicInteger();
	private File mSendPacketLogDir;
	private File mReceivePacketLogDir;

	public static class ReceiveMessage
	{
		public final byte[] mSourceId;
		public final byte[] mData;
		public final int mMessageId;
		public final byte mType;
		public final short mMessagePart;
		public final short mPartCount;

		/**
		 * Built only by readPacketBuffer, after every header field has passed its range checks.
		 */
		ReceiveMessage(byte[] sourceId, byte[] data, int messageId, byte type, short messagePart, short partCount)
		{
			mSourceId = sourceId;
			mData = data;
			mMessageId = messageId;
			mType = type;
			mMessagePart = messagePart;
			mPartCount = partCount;
		}

		public String getSourceId()
		{
			return HexUtil.bytesToHexString(mSourceId);
		}

		@Override
		public String toString()
		{
			// Example: a three-part message shows as "<hex source>#7(1/3) len 1365"; single-part
			// messages leave out the part suffix.
			String result = getSourceId() + "#" + mMessageId;
			if (mPartCount != 1)
			{
				result += "(" + mMessagePart + "/" + mPartCount + ")";
			}
			result += " len " + mData.length;
			return result;
		}
	}

	public static class SendMessage
	{
		public final int mMessageId;
		public final short mMessagePart;
		public final short mPartCount;
		public final byte[] mBuffer;

		/**
		 * Passed to preMessageSend for every first send, and accepted by resend, which resends
		 * mBuffer unchanged.
		 */
		SendMessage(int messageId, short messagePart, short partCount, byte[] buffer)
		{
			mMessageId = messageId;
			mMessagePart = messagePart;
			mPartCount = partCount;
			mBuffer = buffer;
		}

		@Override
		public String toString()
		{
			String result = String.valueOf(mMessageId);
			if (mPartCount != 1)
			{
				result += "(" + mMessagePart + "/" + mPartCount + ")";
			}
			result += " len " + mBuffer.length;
			return result;
		}
	}

	/**
	 * Serialized payload that pairs a string id with optional data; IDReceiver unpacks it into
	 * separate arguments.
	 */
	public static class IDMessage implements Serializable
	{
		private final String mId;
		private final Serializable mData;

		public IDMessage(String id, Serializable data)
		{
			mId = id;
			mData = data;
		}

		public String getId()
		{
			return mId;
		}

		public Object getData()
		{
			return mData;
		}

		public <T> T getDataAs(Class<T> cls)
		{
			// Returns null both when mData is null and when it is not an instance of cls, so
			// callers can't tell the two apart.
			return cls.isInstance(mData) ? cls.cast(mData) : null;
		}

		@Override
		public String toString()
		{
			return mData != null ? mId + "{" + mData + "}" : mId;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!(o instanceof IDMessage))
			{
				return false;
			}

			IDMessage idMessage = (IDMessage) o;

			// Null data equals only null data; mId is dereferenced directly, so both ids must be
			// non-null.
			return (mData != null ? mData.equals(idMessage.mData) : idMessage.mData == null) && mId.equals(idMessage.mId);
		}

		@Override
		public int hashCode()
		{
			int result = mId.hashCode();
			result = 31 * result + (mData != null ? mData.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Copies only the received bytes from the start of the packet's array, because the array is
	 * reused and sized to the MTU; an empty datagram gives null so it is never queued.
	 */
	@Nullable
	public static byte[] getBuffer(DatagramPacket dp)
	{
		if (dp.getLength() == 0)
		{
			return null;
		}
		byte[] result = new byte[dp.getLength()];
		System.arraycopy(dp.getData(), 0, result, 0, result.length);
		return result;
	}

	/**
	 * Producer side of the receive path: run owns a socket and fills a bounded queue that Receiver
	 * threads drain through take.
	 */
	public final class DatagramReceiver implements Runnable
	{
		private final ArrayBlockingQueue<byte[]> mBuffers;
		private final int mMaxBufferItems;

		/**
		 * Only getDatagramReceiver calls this, with 1000 slots; a capacity below one is rejected.
		 */
		private DatagramReceiver(int maxBufferItems)
		{
			if (maxBufferItems < 1)
			{
				throw new IllegalArgumentException(String.valueOf(maxBufferItems));
			}
			mMaxBufferItems = maxBufferItems;
			mBuffers = new ArrayBlockingQueue<byte[]>(mMaxBufferItems);
		}

		public void run()
		{
			while (!Thread.interrupted())
			{
				// A new socket is made on every pass of the outer loop, so after a receive failure
				// the channel rejoins with a fresh socket.
				UDPBroadcastSocket socket = new UDPBroadcastSocket(mGroupAddress, mPort, mBindAddress);
				try
				{
					// One buffer of mMTU bytes is reused for every receive, so datagrams longer
					// than mMTU are cut to mMTU bytes.
					byte[] buffer = new byte[mMTU];
					DatagramPacket dp = new DatagramPacket(buffer, 0, buffer.length);

					LOOP_RECEIVE:
					while (!Thread.currentThread().isInterrupted())
					{
						try
						{
							socket.receive(dp);
							// Filters out datagrams from channels with a different name before
							// anything is copied; the name buffer is always the first field of a
							// packet.
							if (ArrayUtil.startsWith(dp.getData(), mNameBuffer))
							{
								byte[] newBuffer = getBuffer(dp);
								if (newBuffer != null)
								{
									// When the queue is full the oldest datagrams are dropped
									// until there is room, so a slow consumer loses old packets
									// rather than blocking the socket thread.
									while (mBuffers.size() >= mMaxBufferItems)
									{
										if (mBuffers.poll() == null)
										{
											break;
										}
									}
									mBuffers.add(newBuffer);
								}
							}
						}
						catch (IOException e)
						{
							LogUtil.throttleLog(LOG, Level.FINE, getName() + ":" + getSourceId(), e);
							// Pauses briefly before the socket is rebuilt, so a persistent error
							// does not spin the loop.
							ThreadUtil.sleepSafe(100);
							break LOOP_RECEIVE; //recreate socket
						}
					}
				}
				finally
				{
					socket.close();
				}
			}
		}

		public int getBufferCount()
		{
			return mBuffers.size();
		}

		public byte[] take() throws InterruptedException
		{
			return mBuffers.take();
		}
	}

	/**
	 * Created on first use by sendDatagram and shared by all senders; close frees it through
	 * releaseItem.
	 */
	private final ConcurrentCachedItem<UDPBroadcastSocket> mSendSocket = new ConcurrentCachedItem<UDPBroadcastSocket>()
	{
		@Override
		protected UDPBroadcastSocket createItem()
		{
			return new UDPBroadcastSocket(mGroupAddress, mPort, mBindAddress);
		}

		@Override
		protected void releaseItem(UDPBroadcastSocket item)
		{
			item.close();
		}
	};


	/**
	 * Consumer side: runs on its own thread, pulls datagrams from its DatagramReceiver and turns
	 * them into delivered objects, calling the channel's hooks around each packet.
	 */
	public abstract static class Receiver implements Runnable
	{
		private final UDPChannel mChannel;
		/**
		 * Incomplete multi-part messages, keyed by hex source id, then message id, then part
		 * index; only runOnce changes it.
		 */
		private final HashMap<String, IntMap<IntMap<ReceiveMessage>>> mChunkedMessages = new HashMap<String, IntMap<IntMap<ReceiveMessage>>>();
		private final DatagramReceiver mDatagramReceiver;

		public Receiver(UDPChannel channel, DatagramReceiver dr)
		{
			mChannel = channel;
			mDatagramReceiver = dr;
		}

		public final UDPChannel getChannel()
		{
			return mChannel;
		}

		public HashMap<String, IntMap<IntMap<ReceiveMessage>>> getChunkedMessages()
		{
			return mChunkedMessages;
		}

		protected abstract void messageReceived(String sourceId, int messageId, Object data);

		protected void started()
		{
		}

		protected void done()
		{
		}

		/**
		 * Loops until the thread is interrupted or take throws InterruptedException; done runs in
		 * both cases, and also when started or messageReceived-related code throws.
		 */
		public final void run()
		{
			try
			{
				started();
				while (!Thread.currentThread().isInterrupted())
				{
					try
					{
						runOnce();
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
			finally
			{
				done();
			}
		}

		@TestOnly
		public final void runOnce() throws InterruptedException
		{
			// Blocks in take until a datagram arrives; a null result means a bad CRC or header,
			// and that datagram is skipped without any hooks being called.
			ReceiveMessage rm = getChannel().receive(mDatagramReceiver);
			LOG.fine(String.valueOf(rm));
			if (rm != null)
			{
				getChannel().preMessageProcessing(rm, this);
				switch (rm.mType)
				{
					case TYPE_MESSAGE:
						if (rm.mPartCount == 1)
						{
							try
							{
								// A deserialization error or an exception from the subclass goes
								// to throwableWhileProcessingMessage, so one bad message does not
								// stop the loop.
								messageReceived(rm.getSourceId(), rm.mMessageId, ObjectUtil.toJavaObject(rm.mData));
							}
							catch (Throwable t)
							{
								getChannel().throwableWhileProcessingMessage(t);
							}
						}
						else
						{
							IntMap<IntMap<ReceiveMessage>> sourceList = mChunkedMessages.get(rm.getSourceId());
							if (sourceList == null)
							{
								sourceList = new IntMap<IntMap<ReceiveMessage>>();
								mChunkedMessages.put(rm.getSourceId(), sourceList);
							}
							IntMap<ReceiveMessage> list = sourceList.get(rm.mMessageId);
							if (list == null)
							{
								list = new IntMap<ReceiveMessage>();
								sourceList.put(rm.mMessageId, list);
							}
							// A repeated part replaces the earlier copy, so list.size() counts
							// only distinct part indices and duplicates cannot complete a message
							// early.
							list.put(rm.mMessagePart, rm);
							// Example: with partCount 3, delivery happens when the third distinct
							// index of 0, 1 and 2 arrives, in any order.
							if (rm.mPartCount == list.size())
							{
								sourceList.remove(rm.mMessageId);
								ArrayList<InputStream> allBuffers = new ArrayList<InputStream>();
								for (ReceiveMessage msg : list.values())
								{
									// Parts are joined in the order list.values() yields them and
									// read as one stream for deserialization.
									allBuffers.add(new ByteArrayInputStream(msg.mData));
								}
								try
								{
									messageReceived(rm.getSourceId(), rm.mMessageId, ObjectUtil.toJavaObject(new MultipleInputStream(allBuffers.iterator())));
								}
								catch (Throwable t)
								{
									getChannel().throwableWhileProcessingMessage(t);
								}
							}
							// Keeps at most 100 unfinished message ids per source, so parts of
							// messages that never complete don't pile up.
							while (sourceList.size() > 100)
							{
								sourceList.removeFirst(); // prevent unlimited growing
							}
							if (sourceList.size() == 0)
							{ // prevent unlimited growing
								mChunkedMessages.remove(rm.getSourceId());
							}
						}
						break;
					case TYPE_REQ_MESSAGE:
						// Only requests that carry this channel's own source id are handled, since
						// sendRequestMessage puts the id of the sender being asked into the
						// packet.
						if (rm.getSourceId().equals(getChannel().getSourceId()))
						{
							getChannel().requestMessageProcessing(rm);
						}
						break;
				}
				getChannel().postMessageProcessing(this);
			}
		}
	}

	public static abstract class IDReceiver extends Receiver
	{
		protected IDReceiver(UDPChannel channel, DatagramReceiver dr)
		{
			super(channel, dr);
		}

		/**
		 * Payloads that are not IDMessage are dropped silently; errors from the four-argument
		 * method go to the channel's error hook.
		 */
		@Override
		protected final void messageReceived(String sourceId, int messageId, Object data)
		{
			if (data instanceof IDMessage)
			{
				try
				{
					messageReceived(sourceId, messageId, ((IDMessage) data).getId(), ((IDMessage) data).getData());
				}
				catch (Throwable t)
				{
					getChannel().throwableWhileProcessingMessage(t);
				}
			}
		}

		protected abstract void messageReceived(String sourceId, int messageId, String id, Object data);
	}

	public UDPChannel(@Nonnull String name, @Nonnull InetAddress groupAddress, int port, int mtu, @Nullable SocketAddress bindAddress)
	{
		// mName becomes a length-prefixed prefix of every packet, so a short name keeps both the
		// header and the receive filter small.
		mName = name; // only several chars for quick filtering on receive
		mGroupAddress = groupAddress;
		mPort = port;
		mMTU = mtu;
		RAND.nextBytes(mSourceId);
		mNameBuffer = nameToBuffer(mName);
		// Measured before the mtu checks; the header depends only on the name length, because the
		// source id, ids and counts have fixed sizes.
		mPacketInfoSize = createPacketBuffer(mNameBuffer, mSourceId, 0, (byte)0, (short)0, (short)0,
				ArrayUtil.emptyByteArray(), 0, 0).length;
		mBindAddress = bindAddress;
		// Chunk lengths are written as a short, so mtu must stay below Short.MAX_VALUE.
		if (mtu >= Short.MAX_VALUE)
		{
			throw new IllegalArgumentException("mtu (" + mtu + ") too big. max " + Short.MAX_VALUE);
		}
		// An mtu of mPacketInfoSize or less would leave no room for payload and make the chunk
		// size zero or negative.
		if (mPacketInfoSize >= mtu)
		{
			throw new IllegalArgumentException(("mtu (" + mtu + ") too small. need at least " + mPacketInfoSize));
		}
	}

	/**
	 * Layout is a 4-byte big-endian length followed by the ISO-8859-1 bytes, so readPacketBuffer
	 * can skip the name by reading the int.
	 */
	public static byte[] nameToBuffer(String name)
	{
		ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(nameBuffer);
		try
		{
			byte[] bytes = StringUtil.toISO_8859_1(name);
			dout.writeInt(bytes.length);
			dout.write(bytes);
			dout.flush();
		}
		catch (IOException e)
		{
			LogUtil.strange(e);
		}
		return nameBuffer.toByteArray();
	}

	/**
	 * Sums into a byte, which wraps, adding each byte and its distance from the end. Example: for
	 * {1, 2} with len 2, 31 + 2 + 1 = 34, then 34 + 1 + 2 = 37. A len of -1 means the whole
	 * buffer.
	 */
	private static byte getDataCRC(byte[] buffer, int off, int len)
	{
		byte crc = 0x1f;
		if (len == -1)
		{
			len = buffer.length;
		}
		for (int i = 0; i < len; i++)
		{
			crc += len - i;
			crc += buffer[i + off];
		}
		return crc;
	}

	/**
	 * The last byte is the checksum written by createPacketBuffer and covers every byte before it.
	 */
	private static boolean crcOk(byte[] buffer)
	{
		int len = buffer.length;
		byte crc = getDataCRC(buffer, 0, len - 1);
		return crc == buffer[len - 1];
	}

	public String getName()
	{
		return mName;
	}

	public InetAddress getGroupAddress()
	{
		return mGroupAddress;
	}

	public int getPort()
	{
		return mPort;
	}

	/**
	 * Default handling for exceptions thrown while a message is deserialized or delivered: log and
	 * continue.
	 */
	protected void throwableWhileProcessingMessage(Throwable t)
	{
		LOG.log(Level.WARNING, "", t);
	}

	/**
	 * The hooks below do nothing here; subclasses override them to watch packets and sends or to
	 * answer request packets.
	 */
	protected void preMessageProcessing(ReceiveMessage receiveMessage, Receiver receiver)
	{
	}

	protected void postMessageProcessing(Receiver receiver)
	{
	}

	protected void requestMessageProcessing(ReceiveMessage receiveMessage)
	{
	}

	protected void preMessageSend(SendMessage sendMessage)
	{
	}

	public void sendId(String id)
	{
		sendId(id, null);
	}

	public void sendId(String id, Serializable object)
	{
		// A null object is replaced by an empty string, so receivers of sendId always get non-null
		// data.
		send(new IDMessage(id, object == null ? "" : object));
	}

	protected void sendDatagram(final byte[] buffer)
	{
		mSendSocket.run(new ValueRunnable<UDPBroadcastSocket>()
		{
			public void run(UDPBroadcastSocket t)
			{
				try
				{
					t.send(new DatagramPacket(buffer, 0, buffer.length));
				}
				catch (IOException e)
				{
					// The checked IOException is rethrown unchecked, so a send failure reaches the
					// caller of send.
					throw ExceptionUtil.toUnchecked(e);
				}
			}
		});
	}

	private int getNextMessageId()
	{
		return AtomicUtil.unsignedIncrementAndGet(mMessageIdProvider);
	}

	/**
	 * Only first sends go through preMessageSend; resend skips it and marks its log file with
	 * "_R".
	 */
	private void sendPacket(int messageId, short index, short count, byte[] buffer)
	{
		logSendPacket(messageId, index, count, buffer, false);
		preMessageSend(new SendMessage(messageId, index, count, buffer));
		sendDatagram(buffer);
	}

	protected void resend(SendMessage sendMessage)
	{
		logSendPacket(sendMessage.mMessageId, sendMessage.mMessagePart, sendMessage.mPartCount, sendMessage.mBuffer, true);
		sendDatagram(sendMessage.mBuffer);
	}

	/**
	 * Builds a request packet with the given source id, the wanted message id and part, a
	 * partCount of 0 and no payload; readPacketBuffer skips the part-versus-count check for this
	 * type.
	 */
	protected void sendRequestMessage(byte[] sourceId, int messageId, short part)
	{
		byte[] packetBuffer = createPacketBuffer(mNameBuffer, sourceId, messageId, TYPE_REQ_MESSAGE, part, (short) 0,
				ArrayUtil.emptyByteArray(), 0, 0);
		sendDatagram(packetBuffer);
	}

	public void send(@Nonnull Serializable object)
	{
		byte[] objectBuffer = ObjectUtil.toJavaBuffer(object);
		// Example: name "abc" gives a 7-byte name buffer, so mPacketInfoSize is 7+16+4+1+2+2+2+1 =
		// 35. With mtu 1400 the chunk size is 1365, and a 3000-byte object becomes 3 packets of
		// 1365, 1365 and 270 bytes.
		if (objectBuffer.length + mPacketInfoSize > mMTU)
		{
			int dataChunkSize = mMTU - mPacketInfoSize;
			int pc = IntUtil.roundUpDiv(objectBuffer.length, dataChunkSize);
			// Part indices and counts are shorts, so a message needing Short.MAX_VALUE parts or
			// more is rejected before anything is sent.
			if (pc >= Short.MAX_VALUE)
			{
				throw new IllegalArgumentException("Message too big! (" + objectBuffer.length + " bytes)");
			}
			else if (pc < 0)
			{
				throw new IllegalStateException("strange result " + pc + " for IntUtil.roundUpDiv(" + objectBuffer.length + "," + dataChunkSize + ")");
			}
			short packetCount = (short) pc;
			// All parts of one message share one id; the receiver uses it with the source id to
			// group them.
			int messageId = getNextMessageId();
			int offset = 0;
			for (short i = 0; i < packetCount; i++)
			{
				int len = objectBuffer.length - offset;
				if (len > dataChunkSize)
				{
					len = dataChunkSize;
				}
				byte[] packetBuffer = createPacketBuffer(mNameBuffer, mSourceId, messageId, TYPE_MESSAGE, i, packetCount,
						objectBuffer, offset, len);
				sendPacket(messageId, i, packetCount, packetBuffer);
				offset += dataChunkSize;
				Thread.yield();
			}
		}
		else
		{
			int messageId = getNextMessageId();
			byte[] packetBuffer = createPacketBuffer(mNameBuffer, mSourceId, messageId, TYPE_MESSAGE, (short) 0, (short) 1,
					objectBuffer, 0, objectBuffer.length);
			sendPacket(messageId, (short) 0, (short) 1, packetBuffer);
		}
	}

	private void logSendPacket(int messageId, int part, int partCount, byte[] buffer, boolean resend)
	{
		// Logging is on only while a directory is set and exists; one file is written per packet.
		if (mSendPacketLogDir != null &&
			mSendPacketLogDir.exists() && mSendPacketLogDir.isDirectory())
		{
			File f = new File(mSendPacketLogDir, mName + "_" + getSourceId() + "_" +
					HexUtil.intToHex(messageId) + "(" + part + "_" + partCount + ")" + (resend ? "_R" : "") + ".bin");
			try
			{
				FileUtil.writeFile(f, buffer);
			}
			catch (IOException e)
			{
				LOG.log(Level.WARNING, f.getPath(), e);
			}
		}
	}

	private void logReceivePacket(byte[] data)
	{
		if (mReceivePacketLogDir != null &&
			mReceivePacketLogDir.exists() && mReceivePacketLogDir.isDirectory())
		{
			// The file name uses this channel's own source id and a local counter, not the
			// sender's id.
			File f = new File(mReceivePacketLogDir, mName + "_" + getSourceId() + "_" + HexUtil.intToHex(mReceivedMessageId.incrementAndGet()) + ".bin");
			try
			{
				FileUtil.writeFile(f, data);
			}
			catch (IOException e)
			{
				LOG.log(Level.WARNING, f.getPath(), e);
			}
		}
	}

	@Nonnull
	private static byte[] createPacketBuffer(@Nonnull byte[] nameBuffer,
											 @Nonnull byte[] sourceId,
											 int messageId, byte type, short messagePart, short partCount,
											 @Nonnull byte[] data, int off, int len)
	{
		if (sourceId.length != SOURCE_ID_SIZE)
		{
			throw new IllegalArgumentException("SourceId must be exactly " + SOURCE_ID_SIZE + " bytes long");
		}
		ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(messageBuffer);
		try
		{
			dout.write(nameBuffer);
			dout.write(sourceId);
			dout.writeInt(messageId);
			dout.writeByte(type);
			dout.writeShort(messagePart);
			dout.writeShort(partCount);
			dout.writeShort(len);
			dout.write(data, off, len);
			dout.flush();
			// The CRC covers everything written so far, including the name buffer, and is appended
			// as the last byte.
			byte crc = getDataCRC(messageBuffer.toByteArray(), 0, -1);
			dout.writeByte(crc);
			dout.flush();
		}
		catch (IOException e)
		{
			throw ExceptionUtil.toUnchecked(e);
		}
		return messageBuffer.toByteArray();
	}

	@Nullable
	public static ReceiveMessage readPacketBuffer(@Nonnull byte[] data)
	{
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			// The first int is the name length from nameToBuffer; skipping that many bytes reaches
			// the source id.
			int srcOffset = din.readInt();
			if (srcOffset < 0 || srcOffset >= data.length)
			{
				LOG.warning("bad srcOffset: " + srcOffset + " data buffer len: " + data.length);
				return null;
			}
			din.skipBytes(srcOffset);
			byte[] sourceId = new byte[SOURCE_ID_SIZE];
			din.readFully(sourceId);
			int messageId = din.readInt();
			if (messageId < 0)
			{
				LOG.warning("bad messageId: " + messageId);
				return null;
			}
			byte type = din.readByte();
			if (type < 0)
			{
				LOG.warning("bad type: " + type);
				return null;
			}
			short messagePart = din.readShort();
			if (messagePart < 0)
			{
				LOG.warning("bad messagePart: " + messagePart);
				return null;
			}
			short partCount = din.readShort();
			if (partCount < 0)
			{
				LOG.warning("bad partCount: " + partCount);
				return null;
			}
			// Data packets need a part index below the count; request packets carry a count of 0
			// and are exempt.
			if (type != TYPE_REQ_MESSAGE && messagePart >= partCount)
			{
				LOG.warning("messagePart " + messagePart + " exceeds partCount " + partCount);
				return null;
			}
			short len = din.readShort();
			if (len < 0)
			{
				LOG.warning("negative data len: " + len);
				return null;
			}
			// The trailing CRC byte is still unread here, so available() is the payload plus one
			// and a valid len always fits.
			if (len > din.available())
			{
				LOG.warning("len " + len + " exceeds available data " + din.available());
				return null;
			}
			byte[] buffer = new byte[len];
			din.readFully(buffer);
			return new ReceiveMessage(sourceId, buffer, messageId, type, messagePart, partCount);
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, HexUtil.bytesToHexString(data), e);
			return null;
		}
	}

	public DatagramReceiver getDatagramReceiver()
	{
		// Each call creates a new receiver with its own queue of up to 1000 datagrams; it does
		// nothing until run is started on a thread.
		return new DatagramReceiver(1000);
	}

	protected byte[] receivePacket(DatagramReceiver dr) throws InterruptedException
	{
		return dr.take();
	}

	@Nullable
	private ReceiveMessage receive(DatagramReceiver dr) throws InterruptedException
	{
		byte[] data = receivePacket(dr);
		// Never empty here, because DatagramReceiver queues only non-empty datagrams.
		if (!crcOk(data))
		{
			LOG.info("Bad CRC Message ignored");
			return null;
		}
		logReceivePacket(data);
		return readPacketBuffer(data);
	}

	public void close() throws IOException
	{
		// Releases only the shared send socket; DatagramReceiver sockets close when their threads
		// stop.
		mSendSocket.free();
	}

	public final String getSourceId()
	{
		return HexUtil.bytesToHexString(mSourceId);
	}

	public File getSendPacketLogDir()
	{
		return mSendPacketLogDir;
	}

	public void setSendPacketLogDir(File sendPacketLogDir)
	{
		mSendPacketLogDir = sendPacketLogDir;
	}

	public File getReceivePacketLogDir()
	{
		return mReceivePacketLogDir;
	}

	public void setReceivePacketLogDir(File receivePacketLogDir)
	{
		mReceivePacketLogDir = receivePacketLogDir;
	}

}
