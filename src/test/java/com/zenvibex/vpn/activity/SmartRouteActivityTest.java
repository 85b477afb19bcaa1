package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.AppPrefs;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class SmartRouteActivityTest {

    @Test
    public void switchTurnsSmartRouteOnAndOffAtOnce() throws Exception {
        AppPrefs prefs = Screens.prefs("http://127.0.0.1:1");
        SmartRouteActivity activity = Robolectric.buildActivity(SmartRouteActivity.class).setup().get();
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
    }
}
