/*
 * Opens MainActivity's drawer and checks its five rows. Only the about row shows a dot, and only
 * when the stored versionCode is newer than the installed one. Each row must start its screen:
 * smart route (for result, code 108), a share chooser that also marks sharing done in prefs, the
 * store rating page, settings and about. The shadow's started-activity queue is read after each
 * click, so rows are checked in order.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.config.AppPrefs;
import app.config.VersionInfo;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    /**
     * The drawer fills asynchronously; waiting for all five child views means getChildAt(0..4)
     * below are real rows.
     */
    private static MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.waitFor(() -> ((ListView) main.findViewById(R.id.drawer_list)).getChildCount() == 5);
        return main;
    }

    @Test
    public void rowsOpenTheirScreensShareRateAndAboutDotFollowsUpgrade() throws Exception {
        AppPrefs prefs = Screens.prefs("http://127.0.0.1:1");
        Screens.saveUser(prefs);
        // Version 1 equals the installed code, so no row should show a dot.
        prefs.saveVersion(new VersionInfo(new JSONObject().put("versionCode", 1)));
        ListView plain = main().findViewById(R.id.drawer_list);
        assertEquals(View.GONE, plain.getChildAt(4).findViewById(R.id.imgDot).getVisibility());

        // Version 2 stored while 1 is installed: the about row gets its dot.
        prefs.saveVersion(new VersionInfo(new JSONObject().put("versionCode", 2)));
        MainActivity main = main();
        ListView list = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 4 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.imgDot).getVisibility());
        }

        // Row by row: smart route, share, rate, settings, about.
        ShadowActivity shadow = shadowOf(main);
        // performItemClick takes the row view, its position and its id; here position and id are
        // the same.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult smart = shadow.getNextStartedActivityForResult();
        assertEquals(SmartRouteActivity.class.getName(), smart.intent.getComponent().getClassName());
        // MainActivityTest passes this same 108 back to onActivityResult for the smart-route case.
        assertEquals(108, smart.requestCode);

        list.performItemClick(list.getChildAt(1), 1, 1);
        // The share row starts a chooser whose EXTRA_INTENT holds the actual ACTION_SEND intent.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=us.brarolio.speedvpn"));
        assertTrue(prefs.isShared());

        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("market://details?id=us.brarolio.speedvpn", shadow.getNextStartedActivity().getDataString());
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
