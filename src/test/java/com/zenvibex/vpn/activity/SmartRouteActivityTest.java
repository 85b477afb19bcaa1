package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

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
        assertEquals(View.VISIBLE, overlay.getVisibility());

        check.performClick();
        assertTrue(prefs.isSmartProxyEnable());
        assertEquals(View.GONE, overlay.getVisibility());
        check.performClick();
        assertFalse(prefs.isSmartProxyEnable());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        check.performClick();

        // The all-apps tab lists this app; its row's box picks it.
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(1);
        String picked = ((AppEntry) list.getItemAtPosition(0)).appInfo.packageName;
        list.getChildAt(0).findViewById(R.id.checkApp).performClick();
        controller.pause();

        // A fresh read of the stored settings, as the tunnel's app filter makes.
        AppPrefs stored = Screens.prefs("http://127.0.0.1:1");
        assertTrue(stored.isAppAllowed(picked));
        assertTrue(stored.isSmartProxyEnable());
    }
}
