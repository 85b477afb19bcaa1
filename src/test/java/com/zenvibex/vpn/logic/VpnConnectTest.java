package com.zenvibex.vpn.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.GatewayServer;
import stubs.tun.ShadowVpnServiceBuilder;
import util.AllowedAppsDefaults;

/**
 * Connecting through the service against the backend replacement: acquire, the UDP gateways
 * falling through (no native library), the TCP gateway carrying the tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    private Backend backend;
    private VpnRig rig;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0, 0);
        backend.addAccount(new JSONObject().put("username", "h4user").put("password", "h4pass"));
        rig = new VpnRig(backend.apiBase(), "h4user", "h4pass");
        rig.prefs.saveCurrentLocation("us", "United States");
        rig.prefs.setSendSpeedStat(true); // as the backend's config sets it
    }

    @After
    public void tearDown() {
        rig.close();
        backend.stop();
    }

    private List<JSONObject> reports(String type) {
        List<JSONObject> list = backend.reports();
        list.removeIf(r -> !type.equals(r.optString("type")));
        return list;
    }

    @Test
    public void connectsThroughTcpGatewayCarriesPacketsAndDisconnects() throws Exception {
        rig.toggle("us");
        rig.waitForState(VpnStateService.State.CONNECTED, 30000);

        // The main and the relay gateway were tried first and failed over without telling the user.
        rig.waitFor("error reports", () -> reports("error").size() == 2, 5000);
        List<JSONObject> errors = reports("error");
        assertEquals(new HashSet<>(Arrays.asList("0", "1")),
                new HashSet<>(Arrays.asList(errors.get(0).getString("gwType"), errors.get(1).getString("gwType"))));
        assertEquals("false", errors.get(0).getString("notify"));
        assertEquals("false", errors.get(1).getString("notify"));
        rig.waitFor("connection report", () -> reports("connection").size() == 1, 5000);
        assertEquals("127.0.0.1", reports("connection").get(0).getString("gateway"));
        assertEquals("0", reports("connection").get(0).getString("status"));
        // The ranking's measured speeds: the main, the relay and the TCP gateway.
        rig.waitFor("speeds report", () -> reports("speeds").size() == 1, 5000);
        assertEquals(3, new JSONArray(reports("speeds").get(0).getString("speeds")).length());

        // The TUN is set up from the gateway's handshake answer.
        GatewayServer.Session session = backend.sessions().get(0);
        assertEquals("h4user", session.user);
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.lastTun();
        assertEquals(Collections.singletonList(session.ip + "/32"), tun.addresses);
        assertEquals(Collections.singletonList("0.0.0.0/0"), tun.routes);
        assertEquals(Collections.singletonList("10.8.0.1"), tun.dnsServers);
        assertEquals(1400, tun.mtu);
        assertTrue(tun.blocking);
        assertTrue(rig.state.getLastConnectionTime() > 0);

        // An app's ping goes out through the tunnel and its answer comes back into the TUN.
        tun.send(VpnRig.echoRequest(session.ip, "10.8.0.1"));
        byte[] reply = tun.receive(10000);
        assertNotNull("no reply through the tunnel", reply);
        assertEquals(28, reply.length);
        assertEquals(0, reply[20]); // echo reply
        assertArrayEquals(InetAddress.getByName("10.8.0.1").getAddress(), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(InetAddress.getByName(session.ip).getAddress(), Arrays.copyOfRange(reply, 16, 20));
        assertEquals(1, session.packetsIn.get());

        // The button again: the tunnel goes down and the gateway session ends.
        rig.toggle(null);
        rig.waitForState(VpnStateService.State.DISABLED, 10000);
        assertEquals(VpnStateService.ErrorState.NO_ERROR, rig.state.getErrorState());
        assertTrue(tun.isClosed());
        rig.waitFor("gateway session end", () -> session.closed, 10000);
    }

    @Test
    public void reconnectAppliesTheSmartRouteAppFilter() throws Exception {
        String self = rig.app.getPackageName();
        rig.toggle("us");
        rig.waitForState(VpnStateService.State.CONNECTED, 30000);
        ShadowVpnServiceBuilder.Tun off = ShadowVpnServiceBuilder.lastTun();
        // Smart route off: every app but the defaults and this app itself.
        assertTrue(off.allowedApps.isEmpty());
        assertTrue(off.disallowedApps.containsAll(AllowedAppsDefaults.getDefaultApps()));
        assertTrue(off.disallowedApps.contains(self));

        // Smart route on with two chosen apps, one of them a default: only the other one and the
        // system packages the tunnel needs.
        String defaultApp = AllowedAppsDefaults.getDefaultApps().iterator().next();
        rig.prefs.setSmartProxyEnable(true);
        rig.prefs.addAllowApp("org.example.browser");
        rig.prefs.addAllowApp(defaultApp);
        rig.reconnect();
        rig.waitFor("a new TUN", () -> ShadowVpnServiceBuilder.lastTun() != off, 30000);
        rig.waitForState(VpnStateService.State.CONNECTED, 30000);
        ShadowVpnServiceBuilder.Tun on = ShadowVpnServiceBuilder.lastTun();
        assertNotSame(off, on);
        assertTrue(off.isClosed());
        assertTrue(on.disallowedApps.isEmpty());
        assertEquals(Arrays.asList("org.example.browser", "android", "com.google.android.gsf.login",
                "com.google.android.gsf", "com.google.android.gms", "com.android.providers.downloads",
                "com.android.providers.downloads.ui"), on.allowedApps);
        assertFalse(on.allowedApps.contains(self));
        assertEquals(2, backend.sessions().size());
    }

    @Test
    public void sessionTimeFromServerEndsTheConnection() throws Exception {
        backend.account("h4user").put("sessionTime", 60);
        rig.toggle("us");
        rig.waitForState(VpnStateService.State.CONNECTED, 30000);
        // The service sets its session timer just before it sends this report.
        rig.waitFor("connection report", () -> reports("connection").size() == 1, 5000);
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.lastTun();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(VpnStateService.State.CONNECTED, rig.state.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        rig.waitForState(VpnStateService.State.DISABLED, 10000);
        assertEquals(VpnStateService.ErrorState.NO_ERROR, rig.state.getErrorState());
        assertTrue(tun.isClosed());
    }
}
