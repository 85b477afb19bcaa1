/*
 * The first test runs a full VPN start against a FakeGateway that drops every TCP session. It
 * counts the reconnects and checks the TUN that configure() built from an acquire answer holding
 * only one TCP gateway. The second test feeds raw bytes to TcpConnection.readMsg through a TLS
 * Peer. Frames are laid out as frame() writes them: a 4-byte length that counts the type byte plus
 * the payload, then the type byte, then the payload.
 */
package com.zenvibex.vpn.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLServerSocket;

import stubs.tun.ShadowVpnServiceBuilder;
import tunnel.SslTunnel;
import util.SslContexts;

/**
 * The TCP tunnel against a gateway that drops each session: reconnecting and the TUN that
 * configure() builds from a bare answer; and reading frames.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpTunnelTest {
    private VpnRig.FakeApi api;
    private VpnRig.FakeGateway gateway;
    private VpnRig rig;

    @Before
    public void setUp() throws Exception {
        api = new VpnRig.FakeApi();
        gateway = new VpnRig.FakeGateway();
        // gwType 2 marks this entry as a TCP gateway pointing at the fake gateway's port.
        JSONObject tcp = new JSONObject().put("ip", "127.0.0.1").put("port", gateway.port()).put("gwType", 2);
        // The answer carries no routes, DNS or MTU, so the TUN shows the defaults configure()
        // falls back to.
        api.answers.put("/api/acquire.json", new JSONObject().put("code", 0).put("message", "").put("notice", "")
                .put("data", new JSONObject().put("tcpGateways", new JSONArray().put(tcp))).toString());
        rig = new VpnRig(api.base(), "user1", "pass1");
    }

    @After
    public void tearDown() throws Exception {
        // The rig is closed before the gateway and the API it talks to are stopped.
        rig.close();
        gateway.stop();
        api.stop();
    }

    @Test
    public void droppedSessionIsReconnectedThreeTimesThenTheVpnIsOff() throws Exception {
        rig.toggle("us");
        // Four sessions means the first connection plus three reconnects.
        rig.waitFor("four sessions", () -> gateway.sessions.get() == 4, 30000);
        rig.waitForState(VpnStateService.State.DISABLED, 10000);
        // The pause and the idle give any fifth session a chance to appear before the count is
        // checked again.
        Thread.sleep(500);
        rig.idle();
        assertEquals(4, gateway.sessions.get());
        assertEquals(VpnStateService.State.DISABLED, rig.state.getState());
        // A bare answer: everything through the tunnel, the default DNS server, the platform MTU.
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.lastTun();
        assertEquals(Collections.singletonList("0.0.0.0/0"), tun.routes);
        assertEquals(Collections.singletonList("8.8.8.8"), tun.dnsServers);
        assertEquals(0, tun.mtu);
        // The TUN is closed once the VPN is off.
        assertTrue(tun.isClosed());
    }

    @Test
    public void readMsgTakesSplitAndJoinedFramesAndRefusesBadLengths() throws Exception {
        // A 1799-byte payload plus the type byte gives a length of 1800.
        byte[] big = new byte[1799];
        Arrays.fill(big, (byte) 5);
        try (Peer peer = new Peer()) {
            // The same 3360-byte buffer is kept across reads, so bytes left over after one frame
            // must carry over to the next read.
            ByteBuffer buffer = ByteBuffer.allocate(1680 * 2);
            // One frame in three pieces, then two frames in one write.
            byte[] first = frame(2, new byte[] {1, 2, 3});
            // The first frame is 8 bytes with a length of 4. The pieces are bytes 0-1 (half the
            // length), bytes 2-5 (the rest of the length, the type and the first payload byte) and
            // bytes 6-7.
            peer.write(Arrays.copyOfRange(first, 0, 2));
            peer.write(Arrays.copyOfRange(first, 2, 6));
            peer.write(Arrays.copyOfRange(first, 6, first.length));
            SuperMsg msg = TcpConnection.readMsg(peer.tunnel, buffer);
            assertEquals(2, msg.msgType);
            assertArrayEquals(new byte[] {1, 2, 3}, msg.data);
            // Two frames arrive in one 1812-byte write, which readMsg has to split across two
            // calls.
            peer.write(concat(frame(0, new byte[] {1, 1, 1}), frame(2, big)));
            msg = TcpConnection.readMsg(peer.tunnel, buffer);
            assertEquals(0, msg.msgType);
            assertArrayEquals(new byte[] {1, 1, 1}, msg.data);
            msg = TcpConnection.readMsg(peer.tunnel, buffer); // length 1800, the largest allowed
            assertEquals(2, msg.msgType);
            assertArrayEquals(big, msg.data);
            // Position 0 means nothing is left in the buffer after the last frame.
            assertEquals(0, buffer.position());
        }
        for (int badLength : new int[] {0, 1801}) {
            try (Peer peer = new Peer()) {
                // A 5-byte header with the bad length and type 2, but no payload.
                peer.write(ByteBuffer.allocate(5).putInt(badLength).put((byte) 2).array());
                try {
                    TcpConnection.readMsg(peer.tunnel, ByteBuffer.allocate(1680));
                    fail("length " + badLength + " accepted");
                } catch (IOException expected) {
                    // The error message has to name the refused length.
                    assertTrue(expected.getMessage().contains(String.valueOf(badLength)));
                }
            }
        }
    }

    private static byte[] frame(int type, byte[] payload) {
        // The length field is the payload size plus one for the type byte. For example, payload
        // {1,2,3} gives a length of 4 and 8 bytes in total.
        return ByteBuffer.allocate(5 + payload.length).putInt(payload.length + 1).put((byte) type).put(payload).array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads the copy with zeros up to the combined size, and arraycopy then fills in b.
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * A TLS server socket and the app's tunnel to it. write() sends raw bytes to the app from a
     * writer thread, since the server's TLS handshake waits for the app's first read.
     */
    private static final class Peer implements AutoCloseable {
        final SSLServerSocket server;
        final Socket accepted;
        final SslTunnel tunnel;
        /**
         * A single thread keeps the writes in the order they were issued.
         */
        final ExecutorService writer = Executors.newSingleThreadExecutor();

        Peer() throws Exception {
            server = (SSLServerSocket) VpnRig.serverContext().getServerSocketFactory()
                    .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            // The blocking connect completes against the bound server's backlog of 1, so the
            // accept after it returns this connection.
            SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
            accepted = server.accept();
            // The tunnel wraps the client channel with the app's SSL context, while the server
            // side uses VpnRig's server context.
            tunnel = SslTunnel.create(channel, SslContexts.createContext()).build();
        }

        void write(final byte[] bytes) {
            writer.execute(() -> {
                try {
                    OutputStream out = accepted.getOutputStream();
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void close() throws IOException {
            // Pending writes are stopped before the tunnel and the sockets they use are closed.
            writer.shutdownNow();
            tunnel.close();
            accepted.close();
            server.close();
        }
    }
}
