/*
 * Tests MainActivity against a stub backend and a bound VpnStateService whose state is set
 * directly. Covered cases: without a saved user it hands off to registration; with one it loads
 * and stores the config and shows the banner. Connect and disconnect clicks send the right
 * CharonVpnService intents, and state changes update the button, status text and report screen.
 * Service errors reach the status, and a changed location or smart-route setting reconnects.
 * Service and activity starts come from shadow queues that each read consumes, so tests drain them
 * before the step they check.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvibex.vpn.logic.CharonVpnService;
import com.zenvibex.vpn.logic.VpnStateService;
import com.zenvibex.vpn.logic.VpnStateService.State;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import app.config.AppPrefs;
import app.config.Location;
import stubs.backend.Backend;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new backend per test, stopped in tearDown.
     */
    private Backend backend;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0, 0);
        prefs = Screens.prefs(backend.apiBase());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Pops started services until it finds a CharonVpnService intent, discarding other services'
     * intents; returns null once the queue is empty.
     */
    private static Intent nextVpnStart() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (CharonVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Needs a saved user and two locations, us then jp. It returns only after the connected state
     * is shown and the activity that state starts has been taken off the queue.
     */
    private MainActivity connectedMain(VpnStateService state) throws Exception {
        Screens.saveUser(prefs);
        prefs.setLocationList(Arrays.asList(
                new Location(new JSONObject().put("location", "us").put("name", "United States")),
                new Location(new JSONObject().put("location", "jp").put("name", "Japan"))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        state.setState(State.CONNECTED, main);
        Screens.waitFor(main::isConnected);
        // getNextStartedActivity removes the intent, so later reads see only starts made after
        // this point.
        Screens.waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
        return main;
    }

    @Test
    public void withoutAccountOpensRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no saved user the screen closes itself and opens registration.
        assertTrue(main.isFinishing());
        assertEquals(AutoRegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadsConfigCountsRunAndShowsLocationAndBanner() throws Exception {
        Screens.saveUser(prefs);
        prefs.setBannerAd1Enabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView location = main.findViewById(R.id.textLocation);

        Screens.waitFor(() -> location.getText().length() > 0);
        assertEquals("United States", location.getText().toString());
        // Sizes and versionCode come from the backend's config response, which the prefs did not
        // hold before launch.
        assertEquals(3, prefs.getLocationList().size());
        assertEquals(2, prefs.getProductList().size());
        assertEquals(2, prefs.getVersion().getVersionCode());
        // The first launch counts as one run.
        assertEquals(1, prefs.getRunCount());
        // The ad SDK stand-in's banner loads at once.
        Screens.waitFor(() -> main.findViewById(R.id.banner_wrapper).getVisibility() == View.VISIBLE);
    }

    @Test
    public void connectShowsStatesReportsAndErrors() throws Exception {
        VpnStateService state = Screens.bindState();
        // A null prepare result means VPN consent is already granted, so connecting opens no
        // consent screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = connectedMain(state);
        // Goes back to disconnected so the click below is a connect.
        state.setState(State.DISABLED, main);
        Screens.waitFor(() -> !main.isConnected());
        Button button = main.findViewById(R.id.btnConnect);
        TextView status = main.findViewById(R.id.textStatus);
        // Discards earlier service starts so the next read belongs to the click.
        nextVpnStart();

        button.performClick();
        Intent connect = nextVpnStart();
        assertTrue(connect.getBooleanExtra(CharonVpnService.KEY_CONNECT_OR_DISCONNECT, false));
        // us is the first listed location.
        assertEquals("us", connect.getStringExtra(CharonVpnService.KEY_LOCATION));

        state.setState(State.CONNECTING, main);
        state.setState(State.CONNECTED, main);
        Screens.waitFor(main::isConnected);
        assertEquals(main.getString(R.string.vpn_connected), status.getText().toString());
        assertEquals(main.getString(R.string.main_disconnect), button.getText().toString());
        // Reaching CONNECTED starts the report screen with connected set to true.
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("connected", false));

        // A user's disconnect: no toggle key, so the service takes it as a disconnect with report.
        button.performClick();
        Intent disconnect = nextVpnStart();
        assertTrue(disconnect.getBooleanExtra(CharonVpnService.KEY_DISCONNECT_FROM_USER, false));
        assertFalse(disconnect.hasExtra(CharonVpnService.KEY_CONNECT_OR_DISCONNECT));
        // The connection is set to have started 5 seconds earlier, so the report duration must be
        // at least 5000 ms.
        state.setLastConnectionTime(System.currentTimeMillis() - 5000);
        state.setState(State.DISCONNECTING_SHOW_REPORT, main);
        state.setState(State.DISABLED, main);
        Screens.waitFor(() -> !main.isConnected());
        report = shadowOf(main).getNextStartedActivity();
        assertFalse(report.getBooleanExtra("connected", true));
        assertTrue(report.getLongExtra("duration", 0) >= 5000);

        // The service's refusals reach the screen; a purchase one opens the products.
        state.setError(VpnStateService.ErrorState.PURCHASE_REQUIRED);
        Screens.waitFor(() -> status.getText().toString().equals(main.getString(R.string.main_purchase_required)));
        assertEquals(ProductActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        state.setError(VpnStateService.ErrorState.ACQUIRE_FAIL);
        Screens.waitFor(() -> status.getText().toString().equals(main.getString(R.string.try_another)));
        // ACQUIRE_FAIL only changes the status text and starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void newLocationOrSmartRouteWhileConnectedReconnects() throws Exception {
        MainActivity main = connectedMain(Screens.bindState());
        // Discards the service start from the initial connection.
        nextVpnStart();

        main.findViewById(R.id.locationWrap).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LocationActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        // RESULT_OK alone does not reconnect when the chosen location is unchanged.
        assertNull("same location: no reconnect", nextVpnStart());

        // The result arrives after the change is applied to prefs, so the screen compares stored
        // state, not the result data.
        prefs.applyLocation((Location) prefs.getLocationList().get(1));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals("Japan", ((TextView) main.findViewById(R.id.textLocation)).getText().toString());
        assertTrue(nextVpnStart().getBooleanExtra(CharonVpnService.KEY_RECONNECT, false));

        // 108: the drawer's smart-route screen; only a change reconnects.
        shadowOf(main).callOnActivityResult(108, Activity.RESULT_CANCELED, null);
        assertNull(nextVpnStart());
        // After a smart-proxy and allowed-app change, even a cancelled 108 result triggers a
        // reconnect.
        prefs.setSmartProxyEnable(true);
        prefs.addAllowApp("com.example.browser");
        shadowOf(main).callOnActivityResult(108, Activity.RESULT_CANCELED, null);
        assertTrue(nextVpnStart().getBooleanExtra(CharonVpnService.KEY_RECONNECT, false));
    }
}
