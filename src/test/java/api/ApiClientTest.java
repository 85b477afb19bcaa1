package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.GatewayList;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private HttpServer server;
    private String base;
    private String closedHost;
    private final AtomicReference<String> lastBody = new AtomicReference<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", answer(200, "{\"code\":0,\"message\":\"ok\",\"data\":{\"gateways\":[]}}"));
        server.createContext("/err", answer(500, "{\"code\":0}"));
        server.createContext("/text", answer(200, "<html>not json</html>"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedHost = "127.0.0.1:" + socket.getLocalPort();
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpHandler answer(final int status, final String body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream in = exchange.getRequestBody()) {
                    lastBody.set(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        };
    }

    private ApiRequest request(String... hosts) {
        ApiRequest request = new ApiRequest();
        request.setHosts(Arrays.asList(hosts));
        request.setPath("/api/acquire.json");
        request.put("username", "speed_a b");
        request.put("signInUsername", null);
        return request;
    }

    /** Refused (no scheme: gets http://), 500 and non-JSON hosts are passed over and recorded. */
    @Test
    public void sendPassesOverFailingHostsAndRecordsThem() throws Exception {
        ApiRequest request = request("", closedHost, base + "/err", base + "/text", base);

        ApiResponse response = ApiClient.send(request);

        assertTrue(response.isSuccess());
        assertEquals("", response.getNotice());
        assertTrue(response.getData() instanceof GatewayList);
        assertEquals(Arrays.asList(closedHost, base + "/err", base + "/text"), request.getErrorGateways());
        assertEquals("POST username=speed_a+b&signInUsername=", lastBody.get());
    }

    @Test
    public void sendThrowsWhenEveryHostFails() {
        ApiRequest request = request(closedHost, base + "/err");
        try {
            ApiClient.send(request);
            fail("expected IOException");
        } catch (IOException expected) {
            assertEquals(2, request.getErrorGateways().size());
        }
    }

    /** post answers on the main thread: onSuccess for a parsed answer, onError when all fail. */
    @Test
    public void postCallsBackOnTheMainThread() throws Exception {
        final AtomicReference<Object> success = new AtomicReference<>();
        final AtomicReference<Object> error = new AtomicReference<>();
        ApiClient.post(request(closedHost, base), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                success.set(Thread.currentThread());
            }

            @Override
            public void onError() {
                fail("first request has a working host");
            }
        });
        ApiClient.post(request(closedHost), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                fail("second request has no working host");
            }

            @Override
            public void onError() {
                error.set(Thread.currentThread());
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while ((success.get() == null || error.get() == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(Looper.getMainLooper().getThread(), success.get());
        assertSame(Looper.getMainLooper().getThread(), error.get());
    }

    /** A gateway given as "ip:port" (no scheme) is reached over http://. */
    @Test
    public void openStreamReturnsTheFirstWorkingBodyOrNull() throws Exception {
        String gateway = base.substring("http://".length()) + "/text";
        try (InputStream in = ApiClient.openStream(request(base + "/err", gateway))) {
            assertEquals("<html>not json</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertNull(ApiClient.openStream(request(closedHost)));
    }
}
