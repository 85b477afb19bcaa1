/*
 * Drives AboutActivity against a stub backend. Two stored states are compared: with the installed
 * version stored and the Screens.saveUser account, the upgrade button and the data-deletion link
 * are both hidden. With a newer stored version and a user that has sign-in credentials, both are
 * shown. The upgrade button must then open the stored upgrade URL. Confirming deletion must reach
 * the backend, hide the link and show a toast.
 */
package com.zenvibex.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.AppPrefs;
import app.config.UserInfo;
import app.config.VersionInfo;
import stubs.backend.Backend;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static VersionInfo version(int code) throws Exception {
        // Only versionCode and upgradeUrl are set; the upgrade button's intent is expected to
        // carry this URL.
        return new VersionInfo(new JSONObject().put("versionCode", code).put("upgradeUrl", "market://details?id=x"));
    }

    @Test
    public void upgradeOnlyForNewerVersionAndDeletionOnlyForSignedInUser() throws Exception {
        Backend backend = Backend.start(0, 0);
        try {
            AppPrefs prefs = Screens.prefs(backend.apiBase());
            Screens.saveUser(prefs);
            prefs.saveVersion(version(1)); // the installed versionCode
            // Visibility is decided when the screen is set up, so each stored state needs a fresh
            // activity.
            AboutActivity plain = Robolectric.buildActivity(AboutActivity.class).setup().get();
            assertEquals("Version 1.0", ((TextView) plain.findViewById(R.id.textVersion)).getText().toString());
            assertEquals(View.GONE, plain.findViewById(R.id.btnUpgrade).getVisibility());
            assertEquals(View.GONE, plain.findViewById(R.id.textDataDelete).getVisibility());

            prefs.saveVersion(version(2));
            // The deletion request is later found under the plain username demo_vip, not the
            // sign-in name.
            prefs.saveUserInfo(new UserInfo(new JSONObject().put("username", "demo_vip").put("password", "demo-pass")
                    .put("signInUsername", "vip@example.com").put("signInPassword", "vip-pass").put("loginType", 1)));
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            View upgrade = about.findViewById(R.id.btnUpgrade);
            assertEquals(View.VISIBLE, upgrade.getVisibility());
            upgrade.performClick();
            Intent market = shadowOf(about).getNextStartedActivity();
            assertEquals("market://details?id=x", market.getDataString());

            View delete = about.findViewById(R.id.textDataDelete);
            assertEquals(View.VISIBLE, delete.getVisibility());
            delete.performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The request completes off the click, so the test waits for the link to hide instead
            // of asserting at once.
            Screens.waitFor(() -> delete.getVisibility() == View.GONE);
            assertTrue(backend.account("demo_vip").has("deleteRequestedSec"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your deletion request was received."));
        } finally {
            // Stops the backend even when an assertion fails, so it does not outlive the test.
            backend.stop();
        }
    }
}
