/*
 * Starts AutoRegisterActivity with its API pointed at a port where nothing is running, and checks
 * that it shows the network-error retry. A backend is then started on that same port and the retry
 * is pressed. The test checks that the generated username, password, banner ad id and preferred
 * gateway are saved. The notification permission request and the move to MainActivity must follow,
 * even after a refusal.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.config.AppPrefs;
import stubs.backend.Backend;
import us.brarolio.speedvpn.R;
import util.StringCipher;

@RunWith(RobolectricTestRunner.class)
public class AutoRegisterActivityTest {

    @Test
    public void failedCallOffersRetryThenRegistersSavesAsksPermissionAndOpensMain() throws Exception {
        int port;
        // Takes a free port and releases it at once, so the first registration call fails to
        // connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AppPrefs prefs = Screens.prefs("http://127.0.0.1:" + port);
        AutoRegisterActivity activity = Robolectric.buildActivity(AutoRegisterActivity.class).setup().get();
        View retry = activity.findViewById(R.id.retry_wrapper);
        // The failure arrives asynchronously, so the test waits for the retry panel.
        Screens.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.network_error_retry),
                ((TextView) activity.findViewById(R.id.textError)).getText().toString());

        // The API comes up on that port; the retry button posts the registration again.
        Backend backend = Backend.start(port, 0);
        try {
            activity.findViewById(R.id.btn_retry).performClick();
            // The panel hides as part of the click itself, before any response.
            assertEquals(View.GONE, retry.getVisibility());
            // The permission request is asked only after registration has been saved, so it marks
            // the point where the stored values can be read.
            Screens.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
            // No advertising id here: the name comes from the stored device id.
            String username = "speed_" + StringCipher.encode(prefs.getDeviceId());
            assertEquals(username, prefs.getUserInfo().getUsername());
            // The saved password must match the one the backend generated for that account.
            assertEquals(backend.account(username).getString("password"), prefs.getUserInfo().getPassword());
            assertEquals("banner-unit-1", prefs.getBannerAd1Id());
            // The host that answered becomes the preferred gateway.
            assertEquals(backend.apiBase(), prefs.getPreferGateway());

            ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
            // Request code 101 is passed back unchanged below, so the activity matches its own
            // request.
            assertEquals(101, ask.requestCode);
            assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, ask.requestedPermissions);
            // A refusal still goes on through consent (not required here) to the main screen.
            activity.onRequestPermissionsResult(101, ask.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            // Finishing is asynchronous after the result, hence the wait before reading the
            // started activity.
            Screens.waitFor(activity::isFinishing);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            backend.stop();
        }
    }
}
