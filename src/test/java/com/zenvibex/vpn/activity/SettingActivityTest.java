/*
 * Checks that the settings screen's two check boxes show the stored values when it opens, and that
 * each click is written into AppPrefs straight away, without pausing or closing the screen.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.AppPrefs;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void switchesShowAndSaveAtOnce() {
        AppPrefs prefs = Screens.prefs("http://127.0.0.1:1");
        // Set before the screen is built so that it reads the value at creation.
        prefs.setProxyGmsEnable(true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox tcp = activity.findViewById(R.id.tcp_mode_check);
        CheckBox gms = activity.findViewById(R.id.proxy_gms_check);
        assertFalse(tcp.isChecked());
        assertTrue(gms.isChecked());

        tcp.performClick();
        gms.performClick();
        assertTrue(prefs.isTcpModeEnable());
        assertFalse(prefs.isProxyGmsEnable());
    }
}
