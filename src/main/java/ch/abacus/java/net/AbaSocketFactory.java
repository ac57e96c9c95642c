/*
 * Hands out client, server and datagram sockets whose subclasses keep process-wide counts of how
 * many are currently open, along with the highest count seen for each kind. Each subclass calls
 * increment once its socket is connected or bound. It decrements in close only while the socket is
 * still open, so a second close changes nothing, and finalize routes through close so a collected
 * socket that was never closed still leaves the count. The getters read the shared atomic counters
 * without locking. findFreeListeningPorts stands apart and uses plain, uncounted server sockets.
 */
package ch.abacus.java.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

public final class AbaSocketFactory
{

	/**
	 * Sockets currently open per kind; raised by increment and lowered only in each subclass's
	 * close.
	 */
	private static final AtomicInteger CLIENT_SOCKETS = new AtomicInteger(0);
	private static final AtomicInteger SERVER_SOCKETS = new AtomicInteger(0);
	private static final AtomicInteger DATAGRAM_SOCKETS = new AtomicInteger(0);

	/**
	 * Highest open count recorded per kind; these are only ever moved upward by increment.
	 */
	private static final AtomicInteger CLIENT_PEAK = new AtomicInteger(0);
	private static final AtomicInteger SERVER_PEAK = new AtomicInteger(0);
	private static final AtomicInteger DATAGRAM_PEAK = new AtomicInteger(0);

	private AbaSocketFactory()
	{
	}

	public static int getClientSocketCount()
	{
		return CLIENT_SOCKETS.get();
	}

	public static int getServerSocketCount()
	{
		return SERVER_SOCKETS.get();
	}

	public static int getDatagramSocketCount()
	{
		return DATAGRAM_SOCKETS.get();
	}

	public static int getClientSocketPeak()
	{
		return CLIENT_PEAK.get();
	}

	public static int getServerSocketPeak()
	{
		return SERVER_PEAK.get();
	}

	public static int getDatagramSocketPeak()
	{
		return DATAGRAM_PEAK.get();
	}

	public static Socket newClientSocket(InetAddress _Host, int _Port) throws IOException
	{
		return new CountedClientSocket(_Host, _Port);
	}

	public static Socket newClientSocket(String _Host, int _Port) throws IOException
	{
		return new CountedClientSocket(_Host, _Port);
	}

	public static ServerSocket newServerSocket(int _Port) throws IOException
	{
		return new CountedServerSocket(_Port);
	}

	public static ServerSocket newServerSocket(int _Port, int _Backlog, InetAddress _BindAddress) throws IOException
	{
		return new CountedServerSocket(_Port, _Backlog, _BindAddress);
	}

	public static DatagramSocket newDatagramSocket() throws SocketException
	{
		return new CountedDatagramSocket();
	}

	/**
	 * Raises the count and, when the new count is above the peak read just before, stores it as
	 * the new peak. Example: peak 3 and count going from 3 to 4 makes the peak 4. The
	 * compareAndSet succeeds only if the peak still holds the value read at the start.
	 */
	private static void increment(AtomicInteger _Count, AtomicInteger _Peak)
	{
		int peak = _Peak.get();
		int count = _Count.incrementAndGet();

		if(count > peak)
		{
			_Peak.compareAndSet(peak, count);
		}
	}

	private static class CountedClientSocket extends Socket
	{

		private CountedClientSocket(InetAddress address, int port) throws IOException
		{
			super(address, port);
		}

		private CountedClientSocket(String host, int port) throws IOException
		{
			super(host, port);
		}

		@Override
		public void connect(SocketAddress endpoint) throws IOException
		{
			// Socket.connect(endpoint) goes through connect(endpoint, 0), which counts
			super.connect(endpoint);
		}

		@Override
		public void connect(SocketAddress endpoint, int timeout) throws IOException
		{
			// Counting after super.connect means a connect that throws leaves the count untouched.
			super.connect(endpoint, timeout);
			AbaSocketFactory.increment(CLIENT_SOCKETS, CLIENT_PEAK);
		}

		@Override
		public void close() throws IOException
		{
			// Only a socket that got through connect and is still open was counted, so only that
			// case decrements, and repeated close calls decrement once.
			if(isConnected() && isClosed() == false)
			{
				CLIENT_SOCKETS.decrementAndGet();
			}
			super.close();
		}

		@Override
		protected void finalize() throws Throwable
		{
			close();
			super.finalize();
		}

	}

	private static class CountedServerSocket extends ServerSocket
	{

		private CountedServerSocket(int port) throws IOException
		{
			// Counted after the superclass constructor has bound the port, so a failed bind throws
			// before anything is counted.
			super(port);
			AbaSocketFactory.increment(SERVER_SOCKETS, SERVER_PEAK);
		}

		private CountedServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException
		{
			super(port, backlog, bindAddr);
			AbaSocketFactory.increment(SERVER_SOCKETS, SERVER_PEAK);
		}

		@Override
		public void close() throws IOException
		{
			// Bound and still open means the constructor counted it, so repeated close calls
			// decrement once.
			if(isBound() && isClosed() == false)
			{
				SERVER_SOCKETS.decrementAndGet();
			}
			super.close();
		}

		@Override
		public Socket accept() throws IOException
		{
			return super.accept();
		}

		@Override
		protected void finalize() throws Throwable
		{
			close();
			super.finalize();
		}

	}

	private static class CountedDatagramSocket extends DatagramSocket
	{

		private CountedDatagramSocket() throws SocketException
		{
			// The superclass constructor has already bound the socket here; the open check decides
			// whether it is counted.
			if(!this.isClosed())
			{
				AbaSocketFactory.increment(DATAGRAM_SOCKETS, DATAGRAM_PEAK);
			}
		}

		@Override
		public void close()
		{
			// Bound or connected and still open means it was counted, so repeated close calls
			// decrement once.
			if((isConnected() || isBound()) && isClosed() == false)
			{
				DATAGRAM_SOCKETS.decrementAndGet();
			}
			super.close();
		}

		@Override
		protected void finalize() throws Throwable
		{
			close();
			super.finalize();
		}

	}

	/**
	 * Returns up to count port numbers the system handed out as free at call time. All sockets are
	 * held open together before any is closed, so the returned ports are distinct. The first
	 * failure ends the search, so the array may be shorter than count, and a count of zero or less
	 * gives an empty array.
	 */
	@Nonnull
	public static int[] findFreeListeningPorts(int count)
	{
		ArrayList<ServerSocket> sockets = new ArrayList<>();
		for(int i = 0; i < count; i++)
		{
			try
			{
				sockets.add(new ServerSocket(0)); // zero means ephemeral port
			}
			catch(IOException e)
			{

				break;
			}
		}
		// Each port is read before its socket is closed; close failures are ignored because only
		// the number is needed.
		int[] result = new int[sockets.size()];
		int index = 0;
		for(ServerSocket ss : sockets)
		{
			result[index++] = ss.getLocalPort();
			try
			{
				ss.close();
			}
			catch(IOException ignore)
			{
			}
		}

		return result;
	}

}
