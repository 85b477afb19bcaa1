/*
 * Opens LocationActivity with one stored location and starts a speed test from the menu. It waits
 * until the backend has seen the speed-test list request and a test-file download. The speed
 * thread's queue is then drained, and the location must have a positive pingMs. Destroying the
 * activity must end the speed thread.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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
        // With one location, list position 0 below is this entry.
        prefs.setLocationList(java.util.Collections.singletonList(
                new Location(new JSONObject().put("location", "us").put("name", "United States"))));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void speedTestMenuStoresTheMeasuredSpeedOnTheLocation() throws Exception {
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity activity = controller.get();

        // clickMenuItem returns true only if the menu item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_speed_test));
        Screens.waitFor(() -> {
            List<String> requests = backend.requests();
            // The list request and at least one file fetch both show that the test reached the
            // download stage.
            return requests.stream().anyMatch(r -> r.startsWith("POST /api/speedTestList.json"))
                    && requests.stream().anyMatch(r -> r.contains("/api/speedTest.file"));
        });
        // The tests run one after another on the speed thread: once a later task has run, they have ended.
        HandlerThread speedThread = ReflectionHelpers.getField(activity, "speedThread");
        CountDownLatch ended = new CountDownLatch(1);
        new Handler(speedThread.getLooper()).post(ended::countDown);
        // Fails after 30 seconds instead of hanging if the queue never drains.
        assertTrue(ended.await(30, TimeUnit.SECONDS));

        Location us = (Location) ((ListView) activity.findViewById(R.id.listLocation)).getItemAtPosition(0);
        // The measured value is stored in the pingMs field, read here by reflection.
        double speed = ReflectionHelpers.getField(us, "pingMs");
        assertTrue("measured speed " + speed, speed > 0);

        // The speed thread ends with the screen.
        controller.destroy();
        // The join is bounded; isAlive then tells whether the thread actually quit.
        speedThread.join(5000);
        assertFalse(speedThread.isAlive());
    }
}
