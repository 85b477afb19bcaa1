// Stands in for the VPN's TCP gateway (TcpConnection's peer): TLS with a self-signed certificate made at
// start, TcpConnection's frames (a 4-byte length that counts the type byte, then type 1 handshake JSON,
// 0 keepalive or 2 packet), and the network beyond it answering IPv4 packets (ICMP echo -> reply, others
// sent back with source and destination swapped).
package stubs.backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONObject;

public final class GatewayServer {
	/** One client session; packetsIn grows while it runs. */
	public static final class Session {
		public volatile String user, ip;
		public final AtomicInteger packetsIn = new AtomicInteger();
		public volatile boolean closed;
	}

	private final Backend b;
	private final SSLServerSocket server;
	private final List<Session> sessions = new ArrayList<>();
	private final AtomicInteger nextHost = new AtomicInteger(2);
	final String certPem;

	GatewayServer(Backend b, int port) throws Exception {
		this.b = b;
		char[] pass = "changeit".toCharArray();
		KeyStore store = keyStore(pass);
		certPem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
				.encodeToString(store.getCertificate("gw").getEncoded()) + "\n-----END CERTIFICATE-----\n";
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread accept = new Thread(this::acceptLoop, "gateway-accept");
		accept.setDaemon(true);
		accept.start();
	}

	private static KeyStore cached; // one certificate per JVM: keytool takes a second or two

	private static synchronized KeyStore keyStore(char[] pass) throws Exception {
		if (cached != null) return cached;
		File ks = File.createTempFile("gateway", ".p12");
		ks.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-keysize", "2048", "-alias", "gw", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, pass);
		} finally {
			ks.delete();
		}
		return cached = store;
	}

	int port() { return server.getLocalPort(); }

	void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	List<Session> sessions() {
		synchronized (sessions) {
			return new ArrayList<>(sessions);
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "gateway-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) e.printStackTrace();
			}
		}
	}

	private void serve(Socket socket) {
		Session session = new Session();
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			byte[] frame = read(in);
			if (frame == null || frame[0] != 1) return;
			JSONObject hello = new JSONObject(new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8));
			if (!b.checkTunnelLogin(hello.optString("u"), hello.optString("p"))) return;
			session.user = hello.optString("u");
			session.ip = "10.8.0." + (2 + (nextHost.getAndIncrement() - 2) % 253);
			synchronized (sessions) {
				sessions.add(session);
			}
			write(out, 1, new JSONObject().put("ip", session.ip).put("route", "0.0.0.0/0").put("dns", "10.8.0.1")
					.put("mtu", "1400").toString().getBytes(StandardCharsets.UTF_8));
			while ((frame = read(in)) != null) {
				if (frame[0] == 0) {
					write(out, 0, new byte[] {1, 1, 1});
				} else if (frame[0] == 2) {
					session.packetsIn.incrementAndGet();
					byte[] reply = answer(java.util.Arrays.copyOfRange(frame, 1, frame.length));
					if (reply != null) write(out, 2, reply);
				}
			}
		} catch (Exception e) {
			// the session ends with its socket
		} finally {
			session.closed = true;
		}
	}

	/** The type byte and payload of the next frame; null at the end of the stream or on a bad length. */
	private static byte[] read(DataInputStream in) throws IOException {
		int len;
		try {
			len = in.readInt();
		} catch (java.io.EOFException e) {
			return null;
		}
		if (len < 1 || len > 1800) return null;
		byte[] frame = new byte[len];
		in.readFully(frame);
		return frame;
	}

	private static void write(DataOutputStream out, int type, byte[] payload) throws IOException {
		out.writeInt(payload.length + 1);
		out.writeByte(type);
		out.write(payload);
		out.flush();
	}

	/** The far side's answer to one IP packet, or null for what it drops (not IPv4, malformed). */
	static byte[] answer(byte[] p) {
		if (p.length < 20 || (p[0] >> 4) != 4) return null;
		int ihl = (p[0] & 15) * 4, total = ((p[2] & 255) << 8) | (p[3] & 255);
		if (ihl < 20 || total < ihl || total > p.length) return null;
		p = java.util.Arrays.copyOf(p, total);
		for (int i = 12; i < 16; i++) { // swap source and destination
			byte t = p[i];
			p[i] = p[i + 4];
			p[i + 4] = t;
		}
		if (p[9] == 1 && total >= ihl + 8 && p[ihl] == 8) { // ICMP echo request -> echo reply
			p[ihl] = 0;
			checksum(p, ihl, total - ihl, ihl + 2);
		}
		checksum(p, 0, ihl, 10);
		return p;
	}

	/** Writes the internet checksum of p[off, off+len) at p[at] (its field zeroed first). */
	private static void checksum(byte[] p, int off, int len, int at) {
		p[at] = 0;
		p[at + 1] = 0;
		long sum = 0;
		for (int i = 0; i < len; i += 2) {
			sum += ((p[off + i] & 255) << 8) | (i + 1 < len ? p[off + i + 1] & 255 : 0);
		}
		while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
		p[at] = (byte) (~sum >> 8);
		p[at + 1] = (byte) ~sum;
	}
}
