/*
 * Tests when the report screen shows its rating prompt and what a low rating does, depending on
 * the run count and the stored geo. Each screen is built only after reportAtRun has raised the run
 * count, because the screen reads it when created.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.AppPrefs;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        // Port 1 is not expected to answer, and these tests need no API.
        prefs = Screens.prefs("http://127.0.0.1:1");
        Screens.saveUser(prefs);
    }

    /**
     * The helper only ever raises the count, so calls within one test must ask for rising runs. A
     * second call at 6, after one at 6, increments nothing.
     */
    private ReportActivity reportAtRun(int run) {
        while (prefs.getRunCount() < run) {
            prefs.incrementRunCount();
        }
        return Robolectric.buildActivity(ReportActivity.class).setup().get();
    }

    private static int ratingVisibility(ReportActivity report) {
        return report.findViewById(R.id.ratingView).getVisibility();
    }

    @Test
    public void ratingPromptShowsOnRunsSixToFifteen() {
        // The prompt window is runs 6 to 15 inclusive: it is hidden at 5 and 16.
        assertEquals(View.GONE, ratingVisibility(reportAtRun(5)));
        assertEquals(View.VISIBLE, ratingVisibility(reportAtRun(6)));
        assertEquals(View.VISIBLE, ratingVisibility(reportAtRun(15)));
        assertEquals(View.GONE, ratingVisibility(reportAtRun(16)));
    }

    @Test
    public void underFiveStarsOutsideUsMarksRatedButUsGoesToReview() {
        prefs.setGeo("us");
        ReportActivity report = reportAtRun(6);
        RatingBar bar = report.findViewById(R.id.reportRatingBar);
        // Invokes the listener directly with a 3-star rating and fromUser set to true, as a touch
        // on the bar would.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3f, true);
        // The review flow fails without a Play Store: nothing is marked.
        assertFalse(prefs.isRated());

        // The run count is already 6 here, so only the geo differs from the first case.
        prefs.setGeo("de");
        report = reportAtRun(6);
        bar = report.findViewById(R.id.reportRatingBar);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3f, true);
        assertTrue(prefs.isRated());
        assertEquals(View.GONE, ratingVisibility(report));
        // Once rated, a new screen within the window no longer shows the prompt.
        assertEquals(View.GONE, ratingVisibility(reportAtRun(6)));
    }
}
