/*
 * Opens a TLS tunnel to the profile's gateway, performs a JSON login over length-prefixed frames,
 * and turns the server's reply into an Android VPN interface. The thread's run method connects,
 * then calls handshake, which sends the login frame, reads the reply with readMsg and passes it to
 * configure and configAllowApps to build the interface. It then starts a send job, a receive job
 * and a heartbeat job that share the interface and tunnel, and waits for all three. A failing job
 * calls stopConnection, which closes the others so the waits return. The stopFromUser flag, set
 * through stopConnection(boolean), then decides between reporting the VPN as disabled and asking
 * the service to reconnect.
 */
package com.zenvibex.vpn.logic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.config.AppPrefs;

import com.zenvibex.vpn.activity.MainActivity;
import com.zenvibex.vpn.data.VpnProfile;

import tunnel.SslTunnel;
import tunnel.TunnelException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import util.AdLog;
import util.AllowedAppsDefaults;
import util.SslContexts;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpConnection extends Thread {
    private final CharonVpnService mVpnService;
    private final VpnProfile vpnProfile;
    private ParcelFileDescriptor iface = null;
    /**
     * Set to true only after all three jobs have started; run(SocketAddress) returns it and
     * isConnected reports it.
     */
    private boolean connected = false;
    /**
     * Read once the jobs have ended: true leads to the DISABLED state, false to a reconnect
     * attempt.
     */
    private boolean stopFromUser = false;
    private TunnelSendJob tunnelSendThread = null;
    private TunnelReceiveJob tunnelReceiveThread = null;
    private TunnelHeartbeatJob tunnelHeartbeatThread = null;
    private  AppPrefs config;

    public TcpConnection(CharonVpnService service, VpnProfile vpnProfile,AppPrefs config) {
        this.mVpnService = service;
        this.vpnProfile = vpnProfile;
        // Registers this connection on the profile before any thread starts.
        this.vpnProfile.setTcpConnection(this);
        this.config = config;
    }

    /**
     * Fills the buffer, which must be in write mode, until its position reaches length bytes. A
     * read of zero bytes simply loops again, while a negative count throws a RuntimeException.
     */
    public static void readMoreDataIfNotEnough(SslTunnel sslTunnel, ByteBuffer byteBuffer, int length) throws
            TunnelException, ClosedChannelException, SSLException {
        while (byteBuffer.position() < length) {
            int bytesRead = sslTunnel.read(byteBuffer);
            if (bytesRead < 0) {
                throw new RuntimeException("no data to read, disconnecting...");
            }
        }
    }

    // A frame is a 4-byte length (type byte plus payload), the type byte and the payload.
    public static SuperMsg readMsg(SslTunnel sslTunnel, ByteBuffer eb) throws IOException {
        SuperMsg msg = new SuperMsg();
        // The buffer may still hold bytes left by the previous compact, so only the shortfall is
        // read. getInt(0) reads the length without moving the position. Example: the bytes 00 00
        // 00 05, then 02 and four payload bytes, give mLen 5, so reading continues until 9 bytes
        // are held; the type is 2 and data has 4 bytes.
        readMoreDataIfNotEnough(sslTunnel, eb, 4);
        int mLen = eb.getInt(0);

        // Lengths outside 1 to 1800 are rejected, which keeps a whole frame within the 1804-byte
        // buffers the callers allocate.
        if (mLen <= 0) {
            throw new IOException("msg length exception " + mLen);
        }
        if (mLen > 1800) {
            throw new IOException("msg length exception " + mLen);
        }

        readMoreDataIfNotEnough(sslTunnel, eb, 4 + mLen);
        // Switches to read mode, skips the length already parsed, then takes the type byte and the
        // mLen - 1 payload bytes.
        eb.flip();
        eb.getInt();
        msg.msgType = eb.get();
        byte[] data = new byte[mLen - 1];
        eb.get(data);
        msg.data = data;
        // compact moves any bytes read past this frame to the start and returns the buffer to
        // write mode, which is the state the next readMsg call expects.
        eb.compact();
        return msg;
    }

    @Override
    public void run() {
        // Errors thrown here are only logged, such as an out-of-range port rejected by
        // InetSocketAddress; most failures inside run(SocketAddress) are turned into service
        // states there instead.
        try {
            AdLog.log("TcpConnection starting");
            run(new InetSocketAddress(vpnProfile.getGateway(), vpnProfile.getPort()));
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            AdLog.log("Connection failed, exiting");
            AdLog.logError(e);
        }
    }

    /**
     * Closes each job that exists and skips any not yet created. Closing the send or receive job
     * also closes the shared interface and tunnel, so blocking reads in the other jobs fail and
     * those jobs end too.
     */
    public void stopConnection() {
        if (tunnelSendThread != null) {
            tunnelSendThread.close();
        }

        if (tunnelReceiveThread != null) {
            tunnelReceiveThread.close();
        }

        if (tunnelHeartbeatThread != null) {
            tunnelHeartbeatThread.close();
        }
    }

    private boolean run(SocketAddress server) throws IOException, InterruptedException {
        connected = false;
        // Starts a ConnectTimeoutJob with 15000 ms before the connect begins.
        new ConnectTimeoutJob(this, 15000L).start();

        try {
            SocketChannel tunnel = SocketChannel.open();
            try {
                SSLContext ctx = SslContexts.createContext();


                // protect keeps this socket's traffic outside the VPN, so the tunnel is not routed
                // through itself. If protect fails, the IllegalStateException ends in the generic
                // error branch below.
                if (!this.mVpnService.protect(tunnel.socket())) {
                    throw new IllegalStateException("Cannot protect the tunnel");
                } else {
                    tunnel.connect(server);
                    tunnel.configureBlocking(true);
                    // try-with-resources closes the TLS tunnel once all jobs have finished or an
                    // exception leaves the block.
                    try (SslTunnel sslTunnel = SslTunnel.create(tunnel, ctx).build()) {

                        // The handshake must finish before any job starts, since the jobs read and
                        // write the interface it returns. The buffer holds the longest frame
                        // readMsg accepts: the 4-byte length and 1800 bytes.
                        iface = handshake(sslTunnel, ByteBuffer.allocate(4 + 1800));

                        tunnelSendThread = new TunnelSendJob(this, iface, sslTunnel);
                        tunnelSendThread.start();

                        tunnelReceiveThread = new TunnelReceiveJob(this, iface, sslTunnel);
                        tunnelReceiveThread.start();

                        tunnelHeartbeatThread = new TunnelHeartbeatJob(sslTunnel);
                        tunnelHeartbeatThread.start();

                        // Because this is set only after the jobs start, a failure during connect
                        // or handshake leaves connected false.
                        connected = true;
                        mVpnService.setState(VpnStateService.State.CONNECTED);
                        mVpnService.setLastConnectionTime(System.currentTimeMillis());
                        // Blocks until each job has ended; the jobs end only through an error or
                        // stopConnection.
                        tunnelReceiveThread.join();
                        tunnelSendThread.join();
                        tunnelHeartbeatThread.join();

                        if (stopFromUser) {
                            mVpnService.setState(VpnStateService.State.DISABLED);
                        } else {
                            mVpnService.tryReconnectTcp();
                        }
                    }
                }


            } catch (Throwable throwable) {
                // Closes the channel on any failure and keeps a close error as suppressed, so the
                // original throwable reaches the outer handlers.
                try {
                    tunnel.close();
                } catch (Throwable closeError) {
                    throwable.addSuppressed(closeError);
                }
                throw throwable;
            }
            tunnel.close();

        } catch (SocketException e) {
            // A SocketException, such as a refused connect, triggers a fallback gateway attempt
            // marked UNREACHABLE. Any other throwable reports a generic error and disconnects.
            AdLog.logError(e);
            this.mVpnService.tryFallbackGateway(VpnStateService.ErrorState.UNREACHABLE);
        } catch (Throwable t) {
            AdLog.logError(t);
            this.mVpnService.setErrorDisconnect(VpnStateService.ErrorState.GENERIC_ERROR, true);
        } finally {
            // The interface is closed however the session ended; it stays null if the handshake
            // never completed.
            if (iface != null) {
                try {
                    iface.close();
                } catch (IOException e) {
                    AdLog.logError(e);
                }
            }
        }

        return connected;
    }

    public void stopConnection(boolean isStopFromUser) {
        // The flag is recorded before the jobs are closed, so run(SocketAddress) sees it once its
        // waits return.
        stopFromUser = isStopFromUser;
        stopConnection();
    }

    private ParcelFileDescriptor handshake(SslTunnel sslTunnel, ByteBuffer byteBuffer) throws IOException, JSONException {
        // Example: a 40-byte UTF-8 request is framed as length 41, type 1 and the 40 bytes, and
        // all 45 bytes are written in one call.
        String request = buildRequest();
        byte[] reqByte = request.getBytes(StandardCharsets.UTF_8);
        byte[] lenByte = ByteBuffer.allocate(4).putInt(reqByte.length + 1).array();
        byte msgType = 1;
        byteBuffer.put(lenByte).put(msgType).put(reqByte).flip();
        byteBuffer.position(0);
        sslTunnel.write(byteBuffer);
        byteBuffer.clear();

        // A reply of any type other than 1 aborts with an IOException. The reply's payload is the
        // JSON settings text passed to configure.
        SuperMsg response = readMsg(sslTunnel, byteBuffer);
        if (response.msgType != 1) {
            throw new IOException("Error message type");
        } else {
            return configure(new String(response.data, StandardCharsets.UTF_8));
        }
    }

    private String buildRequest() throws JSONException {
        // The login is a JSON object with the profile's username under "u", its password under "p"
        // and "v" fixed at "1".
        JSONObject object = new JSONObject();
        object.put("u", vpnProfile.getUsername());
        object.put("p", vpnProfile.getPassword());
        object.put("v", "1");
        return object.toString();
    }

    private synchronized void configAllowApps(VpnService.Builder builder) {
        // VpnService.Builder refuses a mix of allowed and disallowed apps, so each branch uses
        // only one kind, and packages that are not installed are skipped. Without smart proxy,
        // every app uses the VPN except the default list and, unless proxy-self is set, this app
        // itself.
        if (!config.isSmartProxyActive()) {
            Iterator<String> defaultIterator = AllowedAppsDefaults.getDefaultApps().iterator();

            String disApp;
            while(defaultIterator.hasNext()) {
                disApp = defaultIterator.next();

                try {
                    builder.addDisallowedApplication(disApp);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            if (!config.isProxySelf()) {
                try {
                    builder.addDisallowedApplication(this.mVpnService.getPackageName());
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

        } else {
            // With smart proxy, only the configured apps use the VPN, minus those in the default
            // list, plus a fixed set of system and service packages added below.
            Set<String> defaultApps = AllowedAppsDefaults.getDefaultApps();
            Iterator allowIterator = config.getAllowApps().iterator();

            String app;
            while(allowIterator.hasNext()) {
                app = (String)allowIterator.next();
                if (!defaultApps.contains(app)) {
                    try {
                        builder.addAllowedApplication(app);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }

            try {
                builder.addAllowedApplication("android");
            } catch (Exception ignored) {
            }

            try {
                builder.addAllowedApplication("com.google.android.gsf.login");
            } catch (Exception ignored) {
            }

            try {
                builder.addAllowedApplication("com.google.android.gsf");
            } catch (Exception ignored) {
            }

            try {
                builder.addAllowedApplication("com.google.android.gms");
            } catch (Exception ignored) {
            }

            try {
                builder.addAllowedApplication("com.android.providers.downloads");
            } catch (Exception ignored) {
            }

            try {
                builder.addAllowedApplication("com.android.providers.downloads.ui");
            } catch (Exception ignored) {
            }

        }
    }


    private ParcelFileDescriptor configure(String response) throws JSONException {
        VpnService.Builder builder = mVpnService.new Builder();
        JSONObject settings = new JSONObject(response);
        // The assigned address is a single host (/32) taken from "ip"; if the key is missing, a
        // JSONException is thrown.
        builder.addAddress(settings.getString("ip"), 32);

        if (settings.has("route")) {
            for (String route : settings.getString("route").split(" ")) {
                if (route.length() > 0) {
                    String[] parts = route.split("/");
                    builder.addRoute(parts[0], Integer.parseInt(parts[1]));
                }
            }
        } else {
            builder.addRoute("0.0.0.0", 0);
        }

        if (settings.has("dns")) {
            // "dns" is also space-separated; a fixed server is used when the key is absent.
            for (String dns : settings.getString("dns").split(" ")) {
                if (dns.length() > 0) {
                    builder.addDnsServer(dns);
                }
            }
        } else {
            builder.addDnsServer("8.8.8.8");
        }

        if (settings.has("mtu")) {
            // The MTU arrives as a string and is parsed; without it, the builder's default
            // applies.
            builder.setMtu(Integer.parseInt(settings.getString("mtu")));
        }
        // Blocking mode makes the send job's read on the interface wait for a packet instead of
        // returning with nothing.
        builder.setBlocking(true);
        configAllowApps(builder);

        Context context = mVpnService.getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // The system VPN settings open MainActivity through this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setSession(vpnProfile.getName()).setConfigureIntent(pendingIntent);
        // setMetered exists from API 29 (Q) onward; false marks the network as unmetered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }

        // establish runs while holding the service's monitor, so it is serialized with other code
        // that locks on the service.
        synchronized (mVpnService) {
            return builder.establish();
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
