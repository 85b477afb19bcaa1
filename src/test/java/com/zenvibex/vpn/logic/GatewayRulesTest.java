/*
 * Each test puts a fixed acquire answer into the fake API, toggles the VPN through the rig and
 * waits for the state service's error. It then reads the error reports the app posted back to that
 * same fake API. setUp builds a fresh API and rig for every test, and tearDown closes the rig
 * before stopping the API.
 */
package com.zenvibex.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * What the service makes of acquire's answer: error codes, no gateways, the ranking and per-type
 * caps of the candidates and the order they are tried in. Against a fixed-answer API.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {
    private VpnRig.FakeApi api;
    private VpnRig rig;

    @Before
    public void setUp() throws Exception {
        api = new VpnRig.FakeApi();
        rig = new VpnRig(api.base(), "user1", "pass1");
    }

    @After
    public void tearDown() {
        rig.close();
        api.stop();
    }

    /**
     * Each call replaces the stored answer for the acquire path. With null data, the answer
     * carries no data field at all.
     */
    private void answerAcquire(int code, JSONObject data) throws Exception {
        JSONObject answer = new JSONObject().put("code", code).put("message", "").put("notice", "");
        api.answers.put("/api/acquire.json", (data == null ? answer : answer.put("data", data)).toString());
    }

    /**
     * Every gateway in the list shares the same port and gwType.
     */
    private static JSONArray gateways(int gwType, int port, String... ips) throws Exception {
        JSONArray list = new JSONArray();
        for (String ip : ips) {
            list.put(new JSONObject().put("ip", ip).put("port", port).put("gwType", gwType));
        }
        return list;
    }

    /**
     * The copy is made under the reports lock because the API's thread adds reports concurrently.
     * Only entries for the error.json path are kept.
     */
    private List<Map<String, String>> errorReports() {
        List<Map<String, String>> list;
        synchronized (api.reports) {
            list = new ArrayList<>(api.reports);
        }
        list.removeIf(r -> !"/api/report/error.json".equals(r.get("path")));
        return list;
    }

    @Test
    public void acquireFailuresReachTheStateServiceAsTheirErrors() throws Exception {
        // Each case lists the acquire code, the data and the expected error. Code 0 with empty
        // data succeeds but offers no gateway list.
        Object[][] cases = {
                {-11, null, VpnStateService.ErrorState.VIP_EXPIRED},
                {-15, null, VpnStateService.ErrorState.PURCHASE_REQUIRED},
                {-3, null, VpnStateService.ErrorState.ACQUIRE_FAIL},
                {0, new JSONObject(), VpnStateService.ErrorState.ACQUIRE_FAIL}, // no gateways at all
        };
        for (Object[] c : cases) {
            answerAcquire((Integer) c[0], (JSONObject) c[1]);
            // The same rig is toggled again for each case, which relies on the previous case
            // having left it DISABLED.
            rig.toggle("us");
            rig.waitFor(c[2] + " for code " + c[0], () -> rig.state.getErrorState() == c[2], 10000);
            assertEquals(VpnStateService.State.DISABLED, rig.state.getState());
        }
        // Each failure but "purchase required" is reported to the API.
        rig.waitFor("error reports", () -> errorReports().size() == 3, 5000);
        List<String> codes = new ArrayList<>();
        for (Map<String, String> r : errorReports()) {
            codes.add(r.get("errorCode"));
        }
        Collections.sort(codes);
        // The codes are sorted because the tests do not assert the order in which reports arrive:
        // two "7" reports and one "8" are expected.
        assertEquals(Arrays.asList("7", "7", "8"), codes);
    }

    @Test
    public void fasterGatewaysFirstCappedPerTypeAndTcpTriedLast() throws Exception {
        // The port comes from a socket that is closed at once, so the TCP gateways point at a port
        // with no listener.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Three gateways of each type are offered, so the caps per type decide how many of each
        // are tried.
        answerAcquire(0, new JSONObject()
                .put("gateways", gateways(0, 500, "127.0.0.11", "127.0.0.12", "127.0.0.13"))
                .put("relayGateways", gateways(1, 4500, "127.0.0.21", "127.0.0.22", "127.0.0.23"))
                .put("tcpGateways", gateways(2, closedPort, "127.0.0.31", "127.0.0.32", "127.0.0.33")));
        rig.toggle("us");
        rig.waitFor("UNREACHABLE", () -> rig.state.getErrorState() == VpnStateService.ErrorState.UNREACHABLE, 20000);
        assertEquals(VpnStateService.State.DISABLED, rig.state.getState());

        // One main, one relay and two TCP candidates, each failure reported; only the last
        // candidate's failure reaches the user, and that is the second TCP gateway.
        rig.waitFor("error reports", () -> errorReports().size() == 4, 5000);
        List<String> types = new ArrayList<>();
        for (Map<String, String> r : errorReports()) {
            types.add(r.get("gwType") + (r.get("notify").equals("true") ? "!" + r.get("gateway") : ""));
            // The third TCP gateway is never tried, because TCP is capped at two candidates.
            assertFalse(r.get("gateway").equals("127.0.0.33"));
        }
        Collections.sort(types);
        assertEquals(Arrays.asList("0", "1", "2", "2!127.0.0.32"), types);
        assertEquals(new HashSet<>(Collections.singletonList("127.0.0.31")), tcpTried(errorReports(), "false"));
    }

    /**
     * Collects the gateway IPs of TCP (gwType "2") reports whose notify field equals the given
     * value.
     */
    private static java.util.Set<String> tcpTried(List<Map<String, String>> reports, String notify) {
        java.util.Set<String> ips = new HashSet<>();
        for (Map<String, String> r : reports) {
            if ("2".equals(r.get("gwType")) && notify.equals(r.get("notify"))) {
                ips.add(r.get("gateway"));
            }
        }
        return ips;
    }
}
