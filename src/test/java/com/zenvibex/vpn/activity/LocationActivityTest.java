package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.AppPrefs;
import app.config.Location;
import stubs.backend.Backend;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0, 0);
        AppPrefs prefs = Screens.prefs(backend.apiBase());
        Screens.saveUser(prefs);
        prefs.setLocationList(java.util.Collections.singletonList(
                new Location(new JSONObject().put("location", "us").put("name", "United States"))));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void speedTestMenuFetchesListThenDownloadsFromGateways() throws Exception {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_speed_test));
        Screens.waitFor(() -> {
            List<String> requests = backend.requests();
            return requests.stream().anyMatch(r -> r.startsWith("POST /api/speedTestList.json"))
                    && requests.stream().anyMatch(r -> r.contains("/api/speedTest.file"));
        });
    }
}
