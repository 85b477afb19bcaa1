/*
 * Builds the harness the VPN service tests drive: the constructor resets the AppPrefs singleton
 * and the TUN shadow, stores a user and the API base, and makes binds to VpnStateService reach one
 * instance the test can read. toggle and reconnect turn button presses into start intents for a
 * single CharonVpnService controller, created on the first start and reused after that. waitFor
 * polls a condition while stepping the paused main looper in 20 ms slices with a real 20 ms sleep
 * between them, so both background threads and delayed posts make progress. close must run after
 * each test to destroy the service and clear the shadow. FakeApi and FakeGateway are local HTTP
 * and TLS servers on ports the OS picks.
 */
package com.zenvibex.vpn.logic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import app.config.AppPrefs;
import app.config.UserInfo;
import stubs.tun.ShadowVpnServiceBuilder;

/**
 * Set-up shared by the VPN service tests: fresh prefs with a signed-in user and the API at
 * apiBase, VpnStateService bound as the system would, CharonVpnService started per intent, and
 * waiting that runs the paused main looper. Also two small in-test stand-ins: FakeApi (a fixed
 * answer per path, such as gateway lists of any shape, and the reports it gets) and FakeGateway
 * (a TLS gateway that drops each session after a long handshake answer).
 */
final class VpnRig {
    final Application app = RuntimeEnvironment.getApplication();
    final AppPrefs prefs;
    /**
     * The bound VpnStateService; tests read its state, error state and last connection time.
     */
    final VpnStateService state;
    /**
     * Null until the first start; later starts reuse it with a new intent, so each test has at
     * most one service instance.
     */
    private ServiceController<CharonVpnService> service;
    /**
     * Incremented before each start, so every onStartCommand gets a new id, as successive system
     * starts would.
     */
    private int startId;

    VpnRig(String apiBase, String username, String password) throws Exception {
        // AppPrefs keeps a static instance; setting it to null through reflection makes
        // getInstance below build fresh prefs for this test instead of reusing the previous
        // test's.
        Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A null prepare result makes VpnService.prepare report the VPN as already permitted, so
        // connecting needs no consent screen.
        ShadowVpnService.setPrepareResult(null);
        ShadowVpnServiceBuilder.reset();
        prefs = AppPrefs.getInstance(app);
        prefs.setPreferGateway(apiBase);
        prefs.saveUserInfo(new UserInfo(new JSONObject().put("username", username).put("password", password)));
        state = Robolectric.buildService(VpnStateService.class).create().get();
        Intent bind = new Intent(app, VpnStateService.class);
        // From here on, a bindService call for this intent's component connects to the same state
        // instance the test reads, rather than to a second service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), state.onBind(bind));
    }

    /** The main screen's connect/disconnect button. */
    void toggle(String location) {
        // One flag serves both directions; the tests pass a null location for the press that
        // disconnects.
        start(new Intent().putExtra(CharonVpnService.KEY_CONNECT_OR_DISCONNECT, true)
                .putExtra(CharonVpnService.KEY_LOCATION, location));
    }

    void reconnect() {
        start(new Intent().putExtra(CharonVpnService.KEY_RECONNECT, true));
    }

    private void start(Intent intent) {
        intent.setClass(app, CharonVpnService.class);
        // The first start creates the service with its intent; later starts only swap the intent,
        // so onCreate runs once per test.
        if (service == null) {
            service = Robolectric.buildService(CharonVpnService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        // Idling right after the start lets the work it posted to the main looper run before the
        // caller checks anything.
        service.startCommand(0, ++startId);
        idle();
    }

    void waitForState(VpnStateService.State expected, long ms) {
        waitFor("state " + expected, () -> state.getState() == expected, ms);
    }

    /** Runs the main looper, its clock moving with real time so delayed posts come due too. */
    void idle() {
        // Moves the paused looper's clock forward by 20 ms and runs every task that is due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void waitFor(String what, BooleanSupplier condition, long ms) {
        // The condition is checked after each idle and before the deadline test, so it is
        // evaluated at least once even with ms 0; on timeout the message carries the current state
        // and error state.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + state.getState() + ", error "
                        + state.getErrorState() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the waiting test as a failure instead of leaving it to spin
                // on.
                throw new AssertionError(e);
            }
        }
    }

    void close() {
        if (service != null) {
            // Only a service that was started is destroyed; the shadow reset then clears the
            // recorded TUNs, so the next test's lastTun sees only its own.
            service.destroy();
        }
        ShadowVpnServiceBuilder.reset();
    }

    /** An IPv4 ICMP echo request from src to dst (checksums left 0: the gateway stand-in sets them). */
    static byte[] echoRequest(String src, String dst) throws Exception {
        // 28 bytes: a 20-byte IPv4 header and then an 8-byte ICMP message. The source and
        // destination go at offsets 12 and 16, the same offsets VpnConnectTest reads back from the
        // reply with the two addresses swapped.
        byte[] p = new byte[28];
        p[0] = 0x45;
        p[3] = 28;
        p[8] = 64;
        p[9] = 1;
        System.arraycopy(InetAddress.getByName(src).getAddress(), 0, p, 12, 4);
        System.arraycopy(InetAddress.getByName(dst).getAddress(), 0, p, 16, 4);
        // Offset 20 starts the ICMP part; in the reply VpnConnectTest expects 0 there instead of
        // this 8.
        p[20] = 8;
        p[27] = 7;
        return p;
    }

    /** An API server answering each path with a fixed JSON text and keeping the reports it gets. */
    static final class FakeApi {
        final Map<String, String> answers = new ConcurrentHashMap<>();
        final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;

        FakeApi() throws Exception {
            // Port 0 lets the OS choose a free port on loopback, and base() reads it back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                Map<String, String> params = new LinkedHashMap<>();
                // The body is parsed as form fields split on & and the first =; a field without =
                // maps to an empty string, and an empty body yields a single entry with an empty
                // key.
                for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                // Only paths under /api/report/ are kept, each with its path added so tests can
                // tell report kinds apart.
                if (path.startsWith("/api/report/")) {
                    params.put("path", path);
                    reports.add(params);
                }
                // A path with no fixed answer gets a default JSON body with code 0.
                byte[] body = answers.getOrDefault(path, "{\"code\":0,\"message\":\"\",\"notice\":\"\"}")
                        .getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
        }

        String base() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        void stop() {
            server.stop(0);
        }
    }

    /**
     * A TLS gateway on 127.0.0.1 speaking the frame format: it answers the handshake frame with a
     * bare address, then closes the session.
     */
    static final class FakeGateway {
        final AtomicInteger sessions = new AtomicInteger();
        final SSLServerSocket server;

        FakeGateway() throws Exception {
            server = (SSLServerSocket) serverContext().getServerSocketFactory()
                    .createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            // Each accepted socket is served on its own daemon thread, so a slow session never
            // holds up the next accept or JVM exit; the loop ends once stop closes the server
            // socket and accept throws.
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        Thread t = new Thread(() -> serve(s));
                        t.setDaemon(true);
                        t.start();
                    } catch (Exception ignored) {
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        private void serve(Socket socket) {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // A frame is a 4-byte big-endian length followed by that many bytes, the first of
                // which is the frame type. A zero-length frame throws on hello[0] and, like any
                // read error, is swallowed, which closes the socket.
                byte[] hello = new byte[in.readInt()];
                in.readFully(hello);
                // Only type 1 counts as a handshake and increments the session count.
                if (hello[0] != 1) {
                    return;
                }
                sessions.incrementAndGet();
                // A bare answer, padded to a 1700-byte frame (lengths up to 1800 are allowed).
                byte[] r = ("{\"ip\":\"10.9.0.2\",\"pad\":\"" + " ".repeat(1673) + "\"}").getBytes(StandardCharsets.UTF_8);
                out.writeInt(r.length + 1);
                out.writeByte(1);
                out.write(r);
                out.flush();
            } catch (Exception ignored) {
            }
        }

        int port() {
            return server.getLocalPort();
        }

        void stop() throws Exception {
            server.close();
        }
    }

    /**
     * One context is shared by every FakeGateway in the run; the synchronized getter makes
     * concurrent first calls create it only once.
     */
    private static SSLContext sServerContext;

    /** A server TLS context with a self-signed certificate made once per run by keytool. */
    static synchronized SSLContext serverContext() throws Exception {
        if (sServerContext == null) {
            // createTempFile only reserves a unique name; deleting the empty file leaves a fresh
            // path for keytool to create the keystore at.
            File ks = File.createTempFile("fakegw", ".p12");
            ks.delete();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "EC", "-alias", "gw", "-dname", "CN=gw", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
            // The merged output is drained before waitFor, so keytool cannot stall on a full pipe.
            p.getInputStream().readAllBytes();
            p.waitFor();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, "changeit".toCharArray());
            }
            // The file can go once it is loaded; the key stays in the in-memory store.
            ks.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "changeit".toCharArray());
            sServerContext = SSLContext.getInstance("TLS");
            // Null trust managers and random select the defaults; as a server, this context only
            // presents its key.
            sServerContext.init(kmf.getKeyManagers(), null, null);
        }
        return sServerContext;
    }
}
