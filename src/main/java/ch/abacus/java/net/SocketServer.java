/*
 * Runs an accept loop on its own thread and hands each accepted connection to a Client handler,
 * which runs on a thread pool. Handlers come from a shared pool that is filled by replicating a
 * prototype Client. After communicating, each handler closes its socket and puts itself back into
 * that pool, which the loop and the worker threads both lock. The Death callback hears when the
 * loop ends. kill stops the server by interrupting the thread and closing the server socket. No
 * constructor starts the thread, so callers must call start().
 */
package ch.abacus.java.net;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.PropertiesUtil;
import ch.abacus.java.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class SocketServer extends Thread
{
	private final static Logger LOG = Logger.getLogger(SocketServer.class.getSimpleName());
	private ServerSocket mServerSocket;
	private ThreadPoolExecutor mThreadsExecutor;
	private Client mPrototypeClient;
	private Death mShutdownOperation;
	public abstract static class Client implements Runnable
	{
		/**
		 * Set by createClientFromPrototype to the server's pool so the handler can return itself
		 * after running; shared across threads and guarded by locking the list itself.
		 */
		private LinkedList<Client> mClientHandlers;
		protected abstract void communicate(Socket inSocket);
		/**
		 * Assigned by the accept loop just before the handler is submitted to the executor.
		 */
		private Socket mSocket;
		@Override public void run()
		{
			try
			{
				// Only RuntimeException is caught, so the socket is still closed and the handler
				// recycled after a failing communicate; an Error skips both.
				communicate(mSocket);
			}
			catch (RuntimeException t)
			{
				LOG.log(Level.SEVERE, "Fatal", t);
			}
			try
			{
				mSocket.close();
				// Reached only when close succeeds; if close throws, this handler is not returned
				// to the pool.
				synchronized (mClientHandlers)
				{
					mClientHandlers.addLast(this);
				}
			}
			catch (IOException e)
			{
				LOG.log(Level.FINE, "socket close failed", e);
			}
		}
		/**
		 * Each call should yield a distinct instance, since the server sets the socket and pool on
		 * every replica and a shared object would have its socket overwritten by the next
		 * connection.
		 */
		public abstract Client replicate();
	}

	public interface Death
	{
		/**
		 * The loop calls this with the cause when it ends by an Exception, then again with null
		 * from its finally block, so one exit can produce two calls.
		 */
		void onExit(Exception shutdownCause);
	}

	private final LinkedList<Client> mClientHandlers = new LinkedList<>();

	public static class SocketNotCreatedException extends RuntimeException
	{
		SocketNotCreatedException(int inPort, String inName, Exception inCause)
		{
			super("Couldn't create socket (" + inName + ") and bind to port " + inPort, inCause);
		}
	}

	/**
	 * A null factory falls back to AbaSocketFactory; the tls constructor passes the default
	 * SSLServerSocketFactory instead.
	 */
	private static ServerSocket create(int inPort, int inLimit, InetAddress inBindAddress, ServerSocketFactory socketFactory) throws IOException
	{
		if (socketFactory != null)
		{
			return socketFactory.createServerSocket(inPort, inLimit, inBindAddress);
		}
		return AbaSocketFactory.newServerSocket(inPort, inLimit, inBindAddress);
	}

	public SocketServer(int inPort, int inInitialQueueSize, int inConcurrency, SocketServer.Client inClient, SocketServer.Death inShutdownOperation) throws SocketNotCreatedException
	{
		// Defaults: backlog 50, no bind address, plain socket, daemon thread.
		this(inPort, inInitialQueueSize, inConcurrency, inClient, inShutdownOperation, 50, null, false, true);
	}

	public SocketServer(int inPort, int inInitialQueueSize, int inConcurrency, SocketServer.Client inClient, SocketServer.Death inShutdownOperation, boolean asDaemon) throws SocketNotCreatedException
	{
		this(inPort, inInitialQueueSize, inConcurrency, inClient, inShutdownOperation, 50, null, false, asDaemon);
	}

	public SocketServer(int inPort, int inInitialQueueSize, int inConcurrency, SocketServer.Client inClient, SocketServer.Death inShutdownOperation, int inBacklogSize, InetAddress ownAddress, boolean asDaemon) throws SocketNotCreatedException
	{
		this(inPort, inInitialQueueSize, inConcurrency, inClient, inShutdownOperation, inBacklogSize, ownAddress, false, asDaemon);
	}

	public SocketServer(int inPort, int inInitialQueueSize, int inConcurrency, SocketServer.Client inClient, SocketServer.Death inShutdownOperation, int inBacklogSize, InetAddress ownAddress) throws SocketNotCreatedException
	{
		this(inPort, inInitialQueueSize, inConcurrency, inClient, inShutdownOperation, inBacklogSize, ownAddress, false, true);
	}

	public SocketServer(int inPort, int inInitialQueueSize, int inConcurrency, SocketServer.Client inClient, SocketServer.Death inShutdownOperation, int inBacklogSize, InetAddress ownAddress, boolean tls, boolean asDaemon) throws SocketNotCreatedException
	{
		this(inPort, inInitialQueueSize, inConcurrency, inClient, inShutdownOperation, inBacklogSize, ownAddress, tls ? SSLServerSocketFactory.getDefault() : null, asDaemon);
	}

	public SocketServer(int inPort, int inInitialQueueSize, int inConcurrency, SocketServer.Client inClient, SocketServer.Death inShutdownOperation, int inBacklogSize, InetAddress ownAddress, ServerSocketFactory inServerSocketFactory, boolean asDaemon) throws SocketNotCreatedException
	{
		try
		{
			mServerSocket = create(inPort, inBacklogSize, ownAddress, inServerSocketFactory);
			if (PropertiesUtil.isInfiniteNetworkTimeout())
			{
				// Zero makes accept block without limit; otherwise the timeout the created socket
				// already has is kept.
				mServerSocket.setSoTimeout(0);
			}
			LOG.info("start '" + inClient.getClass().getName() + "' on port " + getLocalPort());
			// Core size is the initial pool size and the maximum is inConcurrency, so core must
			// not exceed it or construction fails. The SynchronousQueue stores no tasks, so with
			// concurrency 5 a sixth simultaneous connection makes execute throw
			// RejectedExecutionException.
			mThreadsExecutor = new ThreadPoolExecutor(inInitialQueueSize, inConcurrency, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), new DefaultThreadFactory("SocketServer" + inPort, asDaemon));
			mPrototypeClient = inClient;
			mShutdownOperation = inShutdownOperation;
			// Pre-fills the handler pool; this must come after mPrototypeClient is assigned.
			for (int i = inInitialQueueSize; --i >= 0; )
			{
				mClientHandlers.addLast(createClientFromPrototype());
			}
			setDaemon(asDaemon);
			setPriority(Thread.MAX_PRIORITY);
			setName("SocketServer_" + mServerSocket.getLocalSocketAddress() + ".MainThread");
		}
		catch (Exception e)
		{
			// getName may still be the default thread name if the failure happened before setName.
			throw new SocketNotCreatedException(inPort, getName(), e);
		}
	}

	private Client createClientFromPrototype()
	{
		SocketServer.Client replica = mPrototypeClient.replicate();
		replica.mClientHandlers = mClientHandlers;
		return replica;
	}

	@Override public void run()
	{
		try
		{
			while (!isInterrupted())
			{
				Client client;
				synchronized (mClientHandlers)
				{
					// An empty pool yields a fresh replica, so the number of handlers grows with
					// peak concurrency.
					client = mClientHandlers.size() > 0 ? mClientHandlers.removeLast() : createClientFromPrototype();
				}
				try
				{
					client.mSocket = mServerSocket.accept();
				}
				catch (SocketException e)
				{
					if (!mServerSocket.isClosed())
					{
						LOG.log(Level.WARNING, "accept", e);
					}
					break;
				}
				// Interrupting does not unblock accept, so this is rechecked and a connection
				// accepted after interrupt is closed rather than served.
				if (!isInterrupted())
				{
					try
					{
						mThreadsExecutor.execute(client);
					}
					catch (RejectedExecutionException e)
					{
						LOG.log(Level.WARNING, "Connection (" + client.mSocket.getInetAddress() + ") rejected because server queue is full!\nTry to increase 'maxConcurrentConnections' if this occurs frequently.", e);
						try
						{
							client.mSocket.close();
						}
						catch (IOException e1)
						{
							LOG.log(Level.FINE, "socket close failed", e1);
						}
					}

				}
				else
				{
					client.mSocket.close();
					break;
				}
			}
			LOG.info("Server loop terminated normally.");
		}
		catch (Exception e)
		{
			// Any other exception, such as a failing close at shutdown, reaches the callback with
			// its cause before finally calls it again with null.
			LOG.log(Level.WARNING, "Server loop terminated with exception", e);
			if (mShutdownOperation != null)
			{
				mShutdownOperation.onExit(e);
			}
		}
		catch (Throwable t)
		{
			LOG.log(Level.SEVERE, "Server loop terminated with throwable", t);
		}
		finally
		{
			// Queued handlers may finish, but no new work is accepted.
			mThreadsExecutor.shutdown();
			if (mShutdownOperation != null)
			{
				mShutdownOperation.onExit(null);
			}
		}
	}

	public void kill()
	{
		LOG.info("SocketServer kill " + mServerSocket.getLocalSocketAddress());
		try
		{
			// The executor is shut down first; closing the socket last unblocks a pending accept
			// so the loop can see the interrupt.
			mThreadsExecutor.shutdown();
			interrupt();
			mServerSocket.close();
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, "kill failed", e);
		}
	}

	public int getLocalPort()
	{
		return mServerSocket.getLocalPort();
	}

	public static SocketServer create(int inPort, int inInitialThreadPoolSize, int inMaxThreadPoolSize, Client inClient, int inBacklogSize, InetAddress ownAddress)
	{
		// The Death callback only logs the cause; the server runs as a daemon and must still be
		// started by the caller.
		return new SocketServer(inPort, inInitialThreadPoolSize, inMaxThreadPoolSize, inClient, culprit -> LOG.log(Level.FINE, "", culprit), inBacklogSize, ownAddress, true);
	}

	public static SocketServer createDynamicForLocalhost(int inFixedPort, Client inClient)
	{
		try
		{
			SocketServer server;
			try
			{
				// If the fixed loopback port cannot be bound, port 0 lets the system pick a free
				// one; getLocalPort tells the caller which port was used.
				server = SocketServer.create(inFixedPort, 2, 5, inClient, 50, InetAddress.getByName("127.0.0.1"));
			}
			catch (SocketServer.SocketNotCreatedException e)
			{
				server = SocketServer.create(0, 2, 5, inClient, 50, InetAddress.getByName("127.0.0.1"));
			}
			return server;
		}
		catch (UnknownHostException e)
		{
			throw ExceptionUtil.toUnchecked(e, "localhost(127.0.0.1)");
		}
	}
}
