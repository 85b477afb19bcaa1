/*
 * Checks that ApiClient.send tries the request's hosts in order and skips any that fail. Each
 * failure is added to the request's error gateways, and the first host to return usable JSON
 * supplies the response. A local HttpServer has one context per outcome, and a released loopback
 * port stands in for a refused connection. Each handler records the last request's method and body
 * so the test can check the form encoding.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    /**
     * A loopback host:port whose socket was bound and then closed, so the request to it is
     * expected to fail on connect.
     */
    private String closedHost;
    /**
     * Written on the server's handler thread and read on the test thread, so an AtomicReference is
     * used; it holds only the latest request.
     */
    private final AtomicReference<String> lastBody = new AtomicReference<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by longest prefix, so base + /api/acquire.json lands here while a path
        // like /err/api/acquire.json goes to the /err context.
        server.createContext("/", answer(200, "{\"code\":0,\"message\":\"ok\",\"data\":{\"gateways\":[]}}"));
        // The body carries code 0, so this host must be rejected for its 500 status alone.
        server.createContext("/err", answer(500, "{\"code\":0}"));
        server.createContext("/text", answer(200, "<html>not json</html>"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Backlog 1 on loopback only; the try block releases the port before any request is sent.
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
                // The declared length must equal the bytes written below; closing the stream
                // completes the exchange.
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
        // Five hosts, three recorded failures: the empty host is skipped but is not listed among
        // the errors.
        ApiRequest request = request("", closedHost, base + "/err", base + "/text", base);

        ApiResponse response = ApiClient.send(request);

        assertTrue(response.isSuccess());
        assertEquals("", response.getNotice());
        assertTrue(response.getData() instanceof GatewayList);
        assertEquals(Arrays.asList(closedHost, base + "/err", base + "/text"), request.getErrorGateways());
        // Only the final, successful host's request is left here; it was a form-encoded POST.
        assertEquals("POST username=speed_a+b&signInUsername=", lastBody.get());
    }
}
