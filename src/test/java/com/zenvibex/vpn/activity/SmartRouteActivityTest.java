/*
 * Tests of the smart-route screen. They cover the master switch and its list overlay, the saving
 * of an app picked on the all-apps tab when the screen pauses, and that tab fragments restored by
 * recreate() still list apps and refresh each other. The check box gaining a click listener is
 * taken as the sign that the installed-app list has loaded. A new AppPrefs from Screens.prefs
 * reads back what the screen stored.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.config.AppEntry;
import app.config.AppPrefs;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class SmartRouteActivityTest {

    @Test
    public void switchSavesAtOnceAndAnAppPickedOnATabIsSavedOnPause() throws Exception {
        AppPrefs prefs = Screens.prefs("http://127.0.0.1:1");
        ActivityController<SmartRouteActivity> controller = Robolectric.buildActivity(SmartRouteActivity.class).setup();
        SmartRouteActivity activity = controller.get();
        CheckBox check = activity.findViewById(R.id.smart_proxy_check);
        View overlay = activity.findViewById(R.id.list_overlay);
        // The switch is live once the installed apps are listed.
        Screens.waitFor(check::hasOnClickListeners);
        // The overlay covers the list while smart proxy is off.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        check.performClick();
        assertTrue(prefs.isSmartProxyEnable());
        assertEquals(View.GONE, overlay.getVisibility());
        check.performClick();
        assertFalse(prefs.isSmartProxyEnable());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The third click leaves smart proxy on, which the final isSmartProxyEnable assertion
        // relies on.
        check.performClick();

        // The all-apps tab lists this app; its row's box picks it.
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Idling lets the pager build the newly selected tab's view.
        shadowOf(Looper.getMainLooper()).idle();
        // The pager's second child is taken as the all-apps tab's ListView.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(1);
        // The package of the first row is kept so it can be checked later in the stored settings.
        String picked = ((AppEntry) list.getItemAtPosition(0)).appInfo.packageName;
        list.getChildAt(0).findViewById(R.id.checkApp).performClick();
        // The pick is expected to be saved only on pause, so pausing must come before the settings
        // are reread.
        controller.pause();

        // A fresh read of the stored settings, as the tunnel's app filter makes.
        AppPrefs stored = Screens.prefs("http://127.0.0.1:1");
        // These reads go through a new AppPrefs instance, not the one the screen used.
        assertTrue(stored.isAppAllowed(picked));
        assertTrue(stored.isSmartProxyEnable());
    }

    @Test
    public void aRecreatedScreenListsTheAppsInTheTabsItRestored() throws Exception {
        // Only the reset matters here, so the returned prefs are not used.
        Screens.prefs("http://127.0.0.1:1");
        ActivityController<SmartRouteActivity> controller = Robolectric.buildActivity(SmartRouteActivity.class).setup();
        // Waiting for the first load to finish keeps it from overlapping the recreation.
        Screens.waitFor(((CheckBox) controller.get().findViewById(R.id.smart_proxy_check))::hasOnClickListeners);

        // As after a rotation: the fragment manager restores both tab fragments.
        controller.recreate();
        SmartRouteActivity activity = controller.get();
        Screens.waitFor(((CheckBox) activity.findViewById(R.id.smart_proxy_check))::hasOnClickListeners);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Fragment 0 is taken as the most-used tab and fragment 1 as the all-apps tab.
        List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
        ListView mostUsed = tabs.get(0).getView().findViewById(R.id.list_app);
        ListView allApps = tabs.get(1).getView().findViewById(R.id.list_app);
        // A non-empty list shows that the restored fragment received its apps.
        assertTrue(allApps.getCount() > 0);

        // A pick on one tab refreshes the other.
        AtomicBoolean refreshed = new AtomicBoolean();
        // The observer sets the flag on any data-set change notification from the most-used tab's
        // adapter.
        mostUsed.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed.set(true);
            }
        });
        allApps.getChildAt(0).findViewById(R.id.checkApp).performClick();
        // Idling lets any refresh posted to the main looper run before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshed.get());
    }
}
