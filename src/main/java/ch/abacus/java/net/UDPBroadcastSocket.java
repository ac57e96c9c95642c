/*
 * Wraps a multicast socket that joins one group on construction and sends every packet to that
 * group and port. A volatile closing flag, set once by close, makes later sends and receives fail
 * with an IOException and makes getLocalAddress return null.
 */
package ch.abacus.java.net;

import ch.abacus.java.ExceptionUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UDPBroadcastSocket
{
    protected static final Logger LOG = Logger.getLogger(UDPBroadcastSocket.class.getSimpleName());

    private final InetAddress mGroupAddress;
    private final int mPort;

    private final MulticastSocket mSocket;
    private volatile boolean mClosing;

    //--- constructor

    public UDPBroadcastSocket(@Nonnull InetAddress groupAddress, int port, @Nullable SocketAddress bindAddress)
    {
        // Assigned before the socket is opened so that toString can describe a failed
        // construction.
        mGroupAddress = groupAddress;
        mPort = port;
        try
        {
            // Without a bind address the socket binds to port itself; with one, port serves only
            // as the send destination.
            mSocket = bindAddress == null ? new MulticastSocket(port) : new MulticastSocket(bindAddress);
            mSocket.joinGroup(mGroupAddress);
        }
        catch(IOException e)
        {
            throw ExceptionUtil.toUnchecked(e, toString());
        }
    }

    //--- normal methods

    public void send(DatagramPacket packet) throws IOException
    {
        if (mClosing)
        {
            throw new IOException(toString());
        }
        // Overwrites any address and port already set on the packet.
        packet.setAddress(mGroupAddress);
        packet.setPort(mPort);
        mSocket.send(packet);
    }

    @Nullable public String getLocalAddress()
    {
        return mClosing ? null : mSocket.getLocalSocketAddress().toString();
    }

    public void receive(DatagramPacket packet) throws IOException
    {
        if (mClosing)
        {
            throw new IOException(toString());
        }
        mSocket.receive(packet);
    }

    public void close()
    {
        // Repeated calls do nothing. A failure to leave the group is logged, and the socket is
        // still closed.
        if (!mClosing)
        {
            mClosing = true;
            try
            {
                mSocket.leaveGroup(mGroupAddress);
            }
            catch(IOException e)
            {
                LOG.log(Level.WARNING, toString(), e);
            }
            mSocket.close();
        }
    }

    public boolean isAlive()
    {
        return !mClosing && !mSocket.isClosed();
    }

    //--- object overrides

    @Override public String toString()
    {
        return "UDPBroadcastSocket " + mGroupAddress.toString() + ":" + mPort;
    }

    //--- static helper

    public static DatagramPacket getDatagram(byte[] buffer)
    {
        // The packet covers the whole buffer, so a received datagram is cut to buffer.length
        // bytes.
        return new DatagramPacket(buffer, 0, buffer.length);
    }
}
