package ch.abacus.java.net;

import static org.junit.jupiter.api.Assertions.*;

import ch.abacus.java.HexUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

/** SocketServer, AbaSocketFactory and UDPChannel packets, on 127.0.0.1 only. */
class SocketsTest {

    /**
     * Reads one line and answers "echo " plus that line. replicate hands out a new Echo with no
     * shared state.
     */
    private static final class Echo extends SocketServer.Client {
        @Override
        protected void communicate(Socket s) {
            try {
                s.getOutputStream().write(("echo " + new BufferedReader(new InputStreamReader(s.getInputStream())).readLine() + "\n").getBytes());
            } catch (IOException e) {
                // communicate cannot throw IOException, so the error is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public SocketServer.Client replicate() {
            return new Echo();
        }
    }

    /**
     * The factory counts open client sockets: 1 while this socket is open, and back to 0 once
     * try-with-resources has closed it.
     */
    private static String ask(int port, String msg) throws IOException {
        try (Socket s = AbaSocketFactory.newClientSocket(InetAddress.getByName("127.0.0.1"), port)) {
            assertEquals(1, AbaSocketFactory.getClientSocketCount());
            s.getOutputStream().write((msg + "\n").getBytes());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    @Test
    void serverEchoesAndCountsSockets() throws Exception {
        // createDynamicForLocalhost moves to another port when the one asked for is taken. The
        // tests on the fallback server below depend on that.
        SocketServer srv = SocketServer.createDynamicForLocalhost(0, new Echo());
        srv.start();
        int port = srv.getLocalPort();
        try {
            assertEquals("echo one", ask(port, "one"));
            assertEquals("echo two", ask(port, "two"));
            assertEquals(0, AbaSocketFactory.getClientSocketCount());
            SocketServer fallback = SocketServer.createDynamicForLocalhost(port, new Echo()); // port taken
            assertNotEquals(port, fallback.getLocalPort());
            fallback.kill();
            // The plain constructor does not fall back to another port and throws when the port is
            // in use.
            assertThrows(SocketServer.SocketNotCreatedException.class,
                    () -> new SocketServer(port, 1, 2, new Echo(), null, 50, InetAddress.getByName("127.0.0.1")));
        } finally {
            // kill stops the server, and join waits up to 2 seconds for its thread to end.
            srv.kill();
            srv.join(2000);
        }
    }

    @Test
    void channelSplitsAndJoinsLargeMessages() throws Exception {
        // The datagrams go through an in-memory queue instead of a multicast group.
        BlockingQueue<byte[]> wire = new LinkedBlockingQueue<>();
        List<String> requests = new ArrayList<>();
        // The overrides route datagrams through the queue and record part requests instead of
        // handling them. Setting the fourth argument to 20 is rejected at the end of the test.
        UDPChannel channel = new UDPChannel("chan", InetAddress.getByName("239.255.12.34"), 1, 300, null) {
            @Override
            protected void sendDatagram(byte[] buffer) {
                wire.add(buffer);
            }

            @Override
            protected byte[] receivePacket(DatagramReceiver dr) throws InterruptedException {
                return wire.take();
            }

            @Override
            protected void requestMessageProcessing(ReceiveMessage rm) {
                requests.add(rm.mMessageId + "/" + rm.mMessagePart);
            }
        };
        List<String> got = new ArrayList<>();
        // The receiver reads from the channel's own DatagramReceiver, so it takes packets from the
        // same queue.
        UDPChannel.IDReceiver receiver = new UDPChannel.IDReceiver(channel, channel.getDatagramReceiver()) {
            @Override
            protected void messageReceived(String sourceId, int messageId, String id, Object data) {
                got.add(id + "=" + data);
            }
        };
        // A send with only an id arrives with empty data, shown as "hello=".
        channel.sendId("hello");
        channel.sendId("big", "x".repeat(2000));
        assertTrue(wire.size() > 2, "the big message is split");
        wire.add(new byte[] {1, 2, 3}); // a bad packet is dropped
        // A request for part 2 of message 7, addressed to the channel's own source id, must reach
        // requestMessageProcessing.
        channel.sendRequestMessage(HexUtil.bytes(channel.getSourceId()), 7, (short) 2);
        // isEmpty is checked before each runOnce, so the blocking take never waits on an empty
        // queue.
        while (!wire.isEmpty()) {
            receiver.runOnce();
        }
        // The 2000-character message comes back whole from its parts, in send order, and the bad
        // packet adds nothing.
        assertEquals(List.of("hello=", "big=" + "x".repeat(2000)), got);
        assertEquals(List.of("7/2"), requests, "a request packet carries part count 0");
        assertThrows(IllegalArgumentException.class, () -> new UDPChannel("x", InetAddress.getByName("239.255.12.34"), 1, 20, null));
    }
}
