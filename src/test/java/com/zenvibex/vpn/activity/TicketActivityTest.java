/*
 * Runs the support-message screen against the stub backend. The test expects two messages, and
 * opening the first one must mark it viewed, show a dialog and set the result to RESULT_OK.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppPrefs;
import app.config.SupportMessage;
import stubs.backend.Backend;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class TicketActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The backend is started first because its apiBase() is what the settings point at.
        backend = Backend.start(0, 0);
        AppPrefs prefs = Screens.prefs(backend.apiBase());
        Screens.saveUser(prefs);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void listsMessagesAndOpeningOneMarksItRead() throws Exception {
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listTicket);

        // The messages come from a background API call that answers through the main looper, hence
        // the wait.
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);
        SupportMessage first = (SupportMessage) list.getAdapter().getItem(0);
        assertFalse(first.isViewed());

        // Clicks position 0 with a row view built by the adapter and an id of 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // first is the adapter's own object, so the change made by the click is visible through
        // it.
        assertTrue(first.isViewed());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(TicketActivity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }
}
