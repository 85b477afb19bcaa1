/*
 * Stands in for the device's TUN interface behind android.net.VpnService.Builder, which
 * Robolectric lacks: its String overloads fail there (InetAddress.parseNumericAddress is
 * Android-only) and establish() gives null. This shadow records the configuration and hands out
 * a packet channel in place of the TUN device: two UDP sockets on 127.0.0.1, the app end (what
 * establish() returns; each read blocks for one packet, each write sends one) connected to the
 * peer end, which a test or the start uses as "the network side of the TUN" through
 * ShadowVpnServiceBuilder.lastTun(). Registered in src/test/resources/robolectric.properties.
 * Static state survives between tests (no resetter for shadows registered there): call reset().
 * Needs --add-opens java.base/java.io=ALL-UNNAMED; the socket's descriptor number comes from /proc
 * (Linux).
 */
package stubs.tun;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile Tun sLastTun;

    @RealObject
    private VpnService.Builder mRealBuilder;
    private final Tun mTun = new Tun();

    /** The TUN the last successful establish() made, or null. */
    public static Tun lastTun() {
        return sLastTun;
    }

    /** Closes the last TUN's peer end and forgets it. */
    public static void reset() {
        Tun tun = sLastTun;
        sLastTun = null;
        if (tun != null) {
            tun.closePeer();
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        mTun.addresses.add(checked(address, prefixLength));
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        mTun.routes.add(checked(address, prefixLength));
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        mTun.dnsServers.add(checked(address, 0).split("/")[0]);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        mTun.mtu = mtu;
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!mTun.disallowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        mTun.allowedApps.add(packageName);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!mTun.allowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        mTun.disallowedApps.add(packageName);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        mTun.blocking = blocking;
        return mRealBuilder;
    }

    /**
     * Like the platform: null while the app is not prepared (VpnService.prepare gives an Intent).
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            Tun tun = mTun.copy();
            ParcelFileDescriptor fd = tun.open();
            sLastTun = tun;
            return fd;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "a.b.c.d/n" for a numeric address; IllegalArgumentException otherwise, like the platform. */
    private static String checked(String address, int prefixLength) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*") || prefixLength < 0
                || prefixLength > (address.contains(":") ? 128 : 32)) {
            throw new IllegalArgumentException("Bad address " + address + "/" + prefixLength);
        }
        return address + "/" + prefixLength;
    }

    /** One TUN: the configuration it was built with and its network-side (peer) end. */
    public static class Tun {
        public final List<String> addresses = Collections.synchronizedList(new ArrayList<>());
        public final List<String> routes = Collections.synchronizedList(new ArrayList<>());
        public final List<String> dnsServers = Collections.synchronizedList(new ArrayList<>());
        public final List<String> allowedApps = Collections.synchronizedList(new ArrayList<>());
        public final List<String> disallowedApps = Collections.synchronizedList(new ArrayList<>());
        public volatile int mtu;
        public volatile boolean blocking;
        private DatagramChannel mApp;
        private DatagramChannel mPeer;
        private SocketAddress mAppAddress;
        private volatile boolean mAppClosed;
        private FileDescriptor mFd;
        private Field mFdNumber;

        private Tun copy() {
            Tun tun = new Tun();
            tun.addresses.addAll(addresses);
            tun.routes.addAll(routes);
            tun.dnsServers.addAll(dnsServers);
            tun.allowedApps.addAll(allowedApps);
            tun.disallowedApps.addAll(disallowedApps);
            tun.mtu = mtu;
            tun.blocking = blocking;
            return tun;
        }

        private ParcelFileDescriptor open() throws IOException {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            mPeer = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
            mApp = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
            mApp.connect(mPeer.getLocalAddress());
            mAppAddress = mApp.getLocalAddress();
            try {
                // The app gets its own FileDescriptor object for the socket's descriptor, so that
                // close() can void it before the descriptor number is closed and reused.
                mFdNumber = FileDescriptor.class.getDeclaredField("fd");
                mFdNumber.setAccessible(true);
                mFd = new FileDescriptor();
                mFdNumber.setInt(mFd, descriptorOf(mApp));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("needs --add-opens java.base/java.io=ALL-UNNAMED", e);
            }
            return new TunFd(this, mFd);
        }

        /** The descriptor number of a channel: the /proc/self/fd entry of the socket bound to its port. */
        private static int descriptorOf(DatagramChannel channel) throws IOException {
            String port = String.format(":%04X", ((InetSocketAddress) channel.getLocalAddress()).getPort());
            String socket = null;
            List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("/proc/self/net/udp")));
            lines.addAll(Files.readAllLines(Paths.get("/proc/self/net/udp6")));
            for (String line : lines) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 9 && f[1].endsWith(port)) {
                    socket = "socket:[" + f[9] + "]";
                }
            }
            try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path fd : fds) {
                    try {
                        if (Files.readSymbolicLink(fd).toString().equals(socket)) {
                            return Integer.parseInt(fd.getFileName().toString());
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            throw new IOException("no descriptor found for the TUN socket");
        }

        /** Hands a packet to the app side, as if an app on the device had sent it into the TUN. */
        public void send(byte[] packet) throws IOException {
            mPeer.send(ByteBuffer.wrap(packet), mAppAddress);
        }

        /**
         * The next packet the tunnel delivered to the device, or null if none came within
         * timeoutMs.
         */
        public byte[] receive(long timeoutMs) throws IOException {
            mPeer.socket().setSoTimeout((int) Math.max(1, timeoutMs));
            byte[] buf = new byte[65536];
            java.net.DatagramPacket packet = new java.net.DatagramPacket(buf, buf.length);
            try {
                mPeer.socket().receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return Arrays.copyOf(buf, packet.getLength());
        }

        /** True once the app closed its end (the VPN went down). */
        public boolean isClosed() {
            return mAppClosed;
        }

        private synchronized void closeApp() {
            if (mAppClosed) {
                return;
            }
            mAppClosed = true;
            try {
                mFdNumber.setInt(mFd, -1);
                mApp.close();
                // A read blocked in another thread outlives close(); an empty datagram wakes it
                // and its next read fails on the voided descriptor.
                mPeer.send(ByteBuffer.allocate(0), mAppAddress);
            } catch (IOException | IllegalAccessException ignored) {
            }
        }

        private void closePeer() {
            closeApp();
            try {
                mPeer.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The descriptor establish() returns: the app end of the packet channel. */
    private static class TunFd extends ParcelFileDescriptor {
        private final Tun mTun;
        private final FileDescriptor mFd;

        TunFd(Tun tun, FileDescriptor fd) {
            super(fd);
            mTun = tun;
            mFd = fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return mFd;
        }

        @Override
        public void close() {
            mTun.closeApp();
        }
    }
}
