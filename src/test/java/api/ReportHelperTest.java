package api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvibex.vpn.logic.GatewaySpeed;
import com.zenvibex.vpn.logic.VpnStateService.ErrorState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.config.AppPrefs;
import app.config.Gateway;
import app.config.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class ReportHelperTest {
    private HttpServer server;
    /** Request path -> its form parameters (decoded). */
    private final Map<String, Uri> received = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream in = exchange.getRequestBody()) {
                    String form = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("+", "%20");
                    received.put(exchange.getRequestURI().getPath(), Uri.parse("http://x/?" + form));
                }
                byte[] bytes = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The three reports reach the API with the user, the device and the error code. */
    @Test
    public void reportsReachTheApiWithUserAndDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        AppPrefs prefs = AppPrefs.getInstance(context);
        prefs.setPreferGateway("http://127.0.0.1:" + server.getAddress().getPort());
        prefs.saveUserInfo(new UserInfo(new JSONObject().put("username", "speed_u1")));
        Handler handler = new Handler(Looper.getMainLooper());
        GatewaySpeed speed = new GatewaySpeed();
        speed.setGatewayVo(new Gateway(new JSONObject().put("ip", "127.0.0.1:9000")));
        speed.setSpeed(1234);
        speed.setGwType(2);

        ReportHelper.reportConnection(context, handler, prefs, "127.0.0.1:9000", 1,
                ReportHelper.errorCode(ErrorState.VIP_EXPIRED, context));
        ReportHelper.reportError(context, handler, prefs, "127.0.0.1:9000", 1,
                ReportHelper.errorCode(ErrorState.UNREACHABLE, context), "2", "true");
        ReportHelper.reportSpeeds(context, handler, prefs, Collections.singletonList(speed));
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        Uri connection = received.get("/api/report/connection.json");
        assertEquals("speed_u1", connection.getQueryParameter("username"));
        assertEquals(prefs.getDeviceId(), connection.getQueryParameter("deviceId"));
        assertEquals("8", connection.getQueryParameter("errorCode"));
        Uri error = received.get("/api/report/error.json");
        assertEquals("4", error.getQueryParameter("errorCode"));
        assertEquals("2", error.getQueryParameter("gwType"));
        assertEquals("true", error.getQueryParameter("notify"));
        JSONObject measured = new JSONArray(received.get("/api/report/speeds.json").getQueryParameter("speeds")).getJSONObject(0);
        assertEquals("127.0.0.1:9000", measured.getString("ip"));
        assertEquals(1234, measured.getLong("speed"));
    }

    /** Each error state has its own code; NO_ERROR is 0. */
    @Test
    public void errorCodesAreDistinct() {
        Set<Integer> codes = new HashSet<>();
        for (ErrorState state : ErrorState.values()) {
            codes.add(ReportHelper.errorCode(state, RuntimeEnvironment.getApplication()));
        }
        assertEquals(ErrorState.values().length, codes.size());
        assertEquals(0, ReportHelper.errorCode(ErrorState.NO_ERROR, RuntimeEnvironment.getApplication()));
    }
}
