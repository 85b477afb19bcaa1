package com.zenvibex.vpn.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenvibex.vpn.logic.VpnStateService;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.config.AppPrefs;
import app.config.UserInfo;

/** What the screen tests share: fresh settings, a saved account, the bound state service, waiting. */
final class Screens {
    private Screens() {
    }

    /** A new AppPrefs for this test's application (the singleton outlives a test otherwise). */
    static AppPrefs prefs(String apiHost) {
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        AppPrefs prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setPreferGateway(apiHost);
        return prefs;
    }

    /** The account data.json of stubs.backend holds. */
    static void saveUser(AppPrefs prefs) throws Exception {
        prefs.saveUserInfo(new UserInfo(new JSONObject().put("username", "demo_vip").put("password", "demo-pass")));
    }

    /** The VpnStateService that bindService hands to the app, as the system would. */
    static VpnStateService bindState() {
        VpnStateService state = Robolectric.buildService(VpnStateService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), VpnStateService.class);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), state.onBind(bind));
        return state;
    }

    /** Runs the main looper until done holds (background API calls answer through it). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
