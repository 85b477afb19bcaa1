// Stands in for the app's back end: starts the API server (ApiServer) and the VPN gateway (GatewayServer)
// on 127.0.0.1 and holds what both share: data.json, the accounts, the kept requests and reports.
package stubs.backend;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
	final JSONObject data;
	final Path logPath;
	final Map<String, JSONObject> accounts = new LinkedHashMap<>();
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
	private ApiServer api;
	private GatewayServer gw;

	/** Settings: -Dapi.port (8080), -Dgw.port (8443), -Dbackend.data (stubs/backend/data.json),
	 * -Dbackend.log (target/backend-reports.log); args [apiPort [gwPort]] win; port 0 = any free port. */
	public static void main(String[] args) throws Exception {
		int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("api.port", 8080);
		int gwPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("gw.port", 8443);
		Backend b = start(apiPort, gwPort);
		System.out.println("api " + b.apiBase() + " (port " + b.apiPort() + "), gateway port " + b.gwPort());
	}

	public static Backend start(int apiPort, int gwPort) throws Exception {
		Backend b = new Backend(Paths.get(System.getProperty("backend.data", "stubs/backend/data.json")),
				Paths.get(System.getProperty("backend.log", "target/backend-reports.log")));
		b.gw = new GatewayServer(b, gwPort);
		b.api = new ApiServer(b, apiPort);
		return b;
	}

	Backend(Path dataPath, Path logPath) throws IOException, JSONException {
		this.data = new JSONObject(new String(Files.readAllBytes(dataPath), "UTF-8"));
		this.logPath = logPath;
		JSONArray list = data.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = new JSONObject(list.getJSONObject(i).toString());
			if (a.has("vipDays")) {
				a.put("vipEndSec", now() + a.getLong("vipDays") * 86400);
				a.remove("vipDays");
			}
			addAccount(a);
		}
	}

	public int apiPort() { return api.port(); }
	public int gwPort() { return gw.port(); }
	public String apiBase() { return "http://127.0.0.1:" + apiPort(); }
	public void stop() { api.stop(); gw.stop(); }
	String gwCertPem() { return gw.certPem; }
	/** Each API request as "METHOD path?params" in arrival order. */
	public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }
	/** Each report kept: {"type": connection|error|speeds, "time": ms, ...the request params}. */
	public List<JSONObject> reports() { synchronized (reports) { return new ArrayList<>(reports); } }
	/** Gateway sessions, started ones included (their packetsIn grows while they run). */
	public List<GatewayServer.Session> sessions() { return gw.sessions(); }

	/** The live account (UserInfo keys plus deviceId, messages, deleteRequestedSec), or null. */
	public synchronized JSONObject account(String username) { return accounts.get(username); }
	public synchronized void addAccount(JSONObject a) throws JSONException {
		a.put("sessionTime", a.optLong("sessionTime", data.getLong("sessionTime")));
		a.put("loginType", a.optInt("loginType", 0));
		a.put("vipType", a.optInt("vipType", 0));
		a.put("vipEndSec", a.optLong("vipEndSec", 0));
		a.put("created", a.optLong("created", System.currentTimeMillis()));
		if (!a.has("messages")) {
			JSONArray seed = data.getJSONArray("supportMessages"), m = new JSONArray();
			for (int i = 0; i < seed.length(); i++) {
				JSONObject s = seed.getJSONObject(i);
				m.put(new JSONObject().put("id", i + 1).put("isTicket", i == 0).put("fromUser", false).put("viewed", false)
						.put("content", s.getString("content"))
						.put("createTimeMills", System.currentTimeMillis() - s.getLong("minutesAgo") * 60000));
			}
			a.put("messages", m);
		}
		accounts.put(a.getString("username"), a);
	}

	synchronized JSONObject location(String name) throws JSONException {
		JSONArray l = data.getJSONArray("locations");
		for (int i = 0; i < l.length(); i++) {
			if (l.getJSONObject(i).getString("location").equals(name)) return l.getJSONObject(i);
		}
		return null;
	}

	/** Register: the account for this username, made with a fresh password on first sight. */
	synchronized JSONObject register(Map<String, String> p) throws JSONException {
		JSONObject a = accounts.get(p.get("username"));
		if (a == null) {
			a = new JSONObject().put("username", p.get("username"))
					.put("password", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
			a.put("channel", p.getOrDefault("channel", "")).put("alias", p.getOrDefault("alias", ""));
			addAccount(a);
		}
		a.put("deviceId", p.getOrDefault("deviceId", ""));
		return a;
	}

	/** The account whose sign-in pair (when both given) or username/password pair matches, or null. */
	synchronized JSONObject findAccount(String user, String pass, String signInUser, String signInPass) throws JSONException {
		boolean signIn = notEmpty(signInUser) && notEmpty(signInPass);
		for (JSONObject a : accounts.values()) {
			if (signIn ? signInUser.equals(a.optString("signInUsername")) && signInPass.equals(a.optString("signInPassword"))
					: notEmpty(user) && user.equals(a.optString("username")) && a.optString("password").equals(pass)) {
				return a;
			}
		}
		return null;
	}

	/** The gateway's check: u/p matches an account's own pair or its sign-in pair. */
	synchronized boolean checkTunnelLogin(String u, String p) throws JSONException {
		return findAccount(u, p, null, null) != null || findAccount(null, null, u, p) != null;
	}

	synchronized boolean isExpired(JSONObject a) throws JSONException {
		long subsEnd = a.optLong("subsEndSec", 0);
		return (a.getInt("vipType") > 0 && a.getLong("vipEndSec") <= now()) || (subsEnd > 0 && subsEnd <= now());
	}

	synchronized boolean isPaying(JSONObject a) throws JSONException {
		return (a.getInt("vipType") > 0 && a.getLong("vipEndSec") > now()) || a.optLong("subsEndSec", 0) > now();
	}

	/** The account as UserInfo reads it, with the server's clock and the remaining VIP time. */
	synchronized JSONObject userJson(JSONObject a) throws JSONException {
		JSONObject u = new JSONObject();
		for (String k : new String[] {"username", "password", "channel", "alias", "signInUsername", "signInPassword",
				"loginType", "vipType", "vipEndSec", "email", "sessionTime", "subsId", "subsEndSec"}) {
			if (a.has(k)) u.put(k, a.get(k));
		}
		return u.put("dataTimeSec", now()).put("vipRemainSec", Math.max(0, a.getLong("vipEndSec") - now()));
	}

	void report(String type, Map<String, String> params) throws JSONException {
		JSONObject r = new JSONObject(params).put("type", type).put("time", System.currentTimeMillis());
		reports.add(r);
		try {
			if (logPath.getParent() != null) Files.createDirectories(logPath.getParent());
			try (Writer w = new FileWriter(logPath.toFile(), true)) {
				w.write(r + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static long now() { return System.currentTimeMillis() / 1000; }
	static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }
}
