// Stands in for the app's HTTP API server (ApiClient's hosts): the /api/* paths the app calls, answered
// from the request and data.json as {"code","message","notice","data"}.
package stubs.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiServer {
	private static final String[] AD_KEYS = {"connectAd", "splashAd", "bannerAd1", "bannerAd1Size", "bannerAd2",
			"splashTime", "checkingTime", "fullAd1", "fullAd2", "fullAdOn1", "fullAdOn2", "nativeAd1", "nativeAd2",
			"nativeAdOn1", "nativeAdOn2", "baAd1", "baAd2", "baAdOn1", "baAdOn2", "fullGapTime", "showContinueScreen",
			"proxySelf", "subsSku", "subsTxt"};
	private final Backend b;
	private final HttpServer server;

	ApiServer(Backend b, int port) throws IOException {
		this.b = b;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	int port() { return server.getAddress().getPort(); }
	void stop() { server.stop(0); }

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String raw = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!body.isEmpty()) raw = raw.isEmpty() ? body : raw + "&" + body;
			b.requests.add(ex.getRequestMethod() + " " + path + "?" + raw);
			Map<String, String> p = params(raw);
			if (path.equals("/api/speedTest.file")) {
				byte[] bytes = new byte[b.data.getInt("speedTestBytes")];
				new Random(bytes.length).nextBytes(bytes);
				send(ex, 200, "application/octet-stream", bytes);
			} else if (path.equals("/api/faq.html")) {
				send(ex, 200, "text/html; charset=utf-8", faq(p).getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject answer = answer(path, p, ex);
				if (answer == null) {
					send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(String path, Map<String, String> p, HttpExchange ex) throws JSONException {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) host = "127.0.0.1:" + port();
		JSONObject account = b.findAccount(p.get("username"), p.get("password"), p.get("signInUsername"), p.get("signInPassword"));
		switch (path) {
		case "/api/register.json": {
			if (!Backend.notEmpty(p.get("username"))) return error(-1, "username is required");
			JSONObject d = settings().put("preferGw2", "http://" + host).put("user", b.userJson(b.register(p)));
			return ok(d.put("products", b.data.getJSONArray("products")));
		}
		case "/api/config.json": {
			JSONObject d = settings().put("preferGw2", "http://" + host).put("products", b.data.getJSONArray("products"));
			d.put("locations", b.data.getJSONArray("locations")).put("version", b.data.getJSONObject("version"));
			d.put("notice", b.data.getString("notice")).put("activity", b.data.getJSONObject("activity"));
			if (account != null) d.put("user", b.userJson(account));
			return ok(d);
		}
		case "/api/acquire.json":
			return acquire(p, account, ex);
		case "/api/speedTestList.json": {
			JSONArray list = new JSONArray(), locations = b.data.getJSONArray("locations");
			for (int i = 0; i < locations.length(); i++) {
				JSONObject l = locations.getJSONObject(i);
				JSONObject g = new JSONObject().put("ip", host).put("location", l.getString("location")).put("gwType", 0);
				list.put(new JSONObject().put("location", l).put("gateways", new JSONArray().put(g)));
			}
			return ok(new JSONObject().put("speedTest", list));
		}
		case "/api/supportMessages.json":
			if (account == null) return error(-1, "unknown account");
			synchronized (b) {
				return ok(new JSONObject().put("tickets", new JSONArray(account.getJSONArray("messages").toString())));
			}
		case "/api/accountDeleteRequest.json":
			if (account == null) return error(-1, "unknown account");
			synchronized (b) {
				account.put("deleteRequestedSec", Backend.now());
			}
			return error(0, "Your deletion request was received. Your account and its data will be deleted within 30 days.");
		case "/api/payment/applyGooglePayment.json":
		case "/api/payment/applyGoogleSubs.json":
			if (account == null) return error(-1, "unknown account");
			return error(-20, "Purchase " + p.getOrDefault("productId", "") + " could not be verified.");
		case "/api/report/connection.json":
		case "/api/report/error.json":
		case "/api/report/speeds.json":
			b.report(path.substring(12, path.length() - 5), p);
			return ok(null);
		default:
			return null;
		}
	}

	private JSONObject acquire(Map<String, String> p, JSONObject account, HttpExchange ex) throws JSONException {
		if (account == null) return error(-1, "Unknown account or wrong password, please register again.");
		String name = p.getOrDefault("location", "");
		JSONObject location = name.isEmpty() ? b.data.getJSONArray("locations").getJSONObject(0) : b.location(name);
		if (location == null) return error(-2, "Unknown location " + name);
		if (b.isExpired(account)) return error(-11, "VIP expired");
		if (location.optBoolean("paidOnly") && !b.isPaying(account)) return error(-15, "purchase required");
		name = location.getString("location");
		JSONObject d = new JSONObject().put("geo", p.getOrDefault("localGeo", "").isEmpty() ? b.data.getString("geo") : p.get("localGeo"));
		d.put("userIp", ex.getRemoteAddress().getAddress().getHostAddress()).put("user", b.userJson(account));
		boolean tcpOnly = "true".equals(p.get("tcpOnly"));
		d.put("gateways", gateways(tcpOnly ? new JSONArray() : b.data.getJSONArray("udpGateways"), name, 500, 0));
		d.put("relayGateways", gateways(tcpOnly ? new JSONArray() : b.data.getJSONArray("relayGateways"), name, 4500, 1));
		JSONArray tcp = new JSONArray();
		if ("true".equals(p.get("tcp")) || tcpOnly) {
			tcp.put(new JSONObject().put("ip", "127.0.0.1").put("port", b.gwPort()).put("location", name).put("gwType", 2)
					.put("cert", b.gwCertPem()));
		}
		return ok(d.put("tcpGateways", tcp));
	}

	private static JSONArray gateways(JSONArray ips, String location, int port, int type) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < ips.length(); i++) {
			out.put(new JSONObject().put("ip", ips.getString(i)).put("port", port).put("location", location).put("gwType", type));
		}
		return out;
	}

	private JSONObject settings() throws JSONException {
		JSONObject s = b.data.getJSONObject("settings"), d = new JSONObject();
		for (String k : AD_KEYS) d.put(k, s.get(k));
		for (String k : new String[] {"sendSpeedStat", "adTitle", "adLink"}) d.put(k, s.get(k));
		return d;
	}

	private String faq(Map<String, String> p) throws JSONException {
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>FAQ</title></head><body><h1>FAQ</h1>");
		JSONArray faq = b.data.getJSONArray("faq");
		for (int i = 0; i < faq.length(); i++) {
			h.append("<h3>").append(esc(faq.getJSONObject(i).getString("q"))).append("</h3><p>")
					.append(esc(faq.getJSONObject(i).getString("a"))).append("</p>");
		}
		return h.append("<p id=\"app\">alias: ").append(esc(p.getOrDefault("alias", ""))).append(", channel: ")
				.append(esc(p.getOrDefault("channel", ""))).append("</p></body></html>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		JSONObject r = error(0, "");
		return data == null ? r : r.put("data", data);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message).put("notice", "");
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
