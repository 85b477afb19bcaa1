/*
 * Checks that FaqActivity loads faq.html from the first API host, with alias and the stored
 * channel as query parameters.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.AppPrefs;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

    @Test
    public void loadsFaqPageOfFirstApiHostWithAliasAndChannel() {
        // Robolectric's WebView only records the loaded URL, so nothing needs to listen on port 8.
        AppPrefs prefs = Screens.prefs("http://127.0.0.1:8");
        prefs.setChannel("play");
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();

        WebView web = activity.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8/api/faq.html?alias=speedvpn&channel=play",
                shadowOf(web).getLastLoadedUrl());
    }
}
